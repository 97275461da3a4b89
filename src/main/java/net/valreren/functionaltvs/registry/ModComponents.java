/*
 * Registers three item data component types: a TV size, boombox data and a block position holding
 * a speaker cable's source. Each gets one codec for saving with the item stack and one stream
 * codec for syncing it over the network.
 */
package net.valreren.functionaltvs.registry;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.valreren.functionaltvs.boombox.BoomboxData;
import net.valreren.functionaltvs.tv.TvSize;

public final class ModComponents {

    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "functionaltvs");

    /**
     * persistent makes the value part of saved stack data, and networkSynchronized lets it be sent
     * to clients, so both TvSize codecs have to describe the same data.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<TvSize>> TV_SIZE =
            COMPONENTS.registerComponentType("tv_size",
                    builder -> builder
                            .persistent(TvSize.CODEC)
                            .networkSynchronized(TvSize.STREAM_CODEC));

    /**
     * BoomboxData follows the same pattern with its own CODEC and STREAM_CODEC.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<BoomboxData>> BOOMBOX_DATA =
            COMPONENTS.registerComponentType("boombox_data",
                    builder -> builder
                            .persistent(BoomboxData.CODEC)
                            .networkSynchronized(BoomboxData.STREAM_CODEC));

    /**
     * Source {@link BlockPos} stored on a speaker cable.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<BlockPos>> CABLE_SOURCE =
            COMPONENTS.registerComponentType("cable_source",
                    builder -> builder
                            .persistent(BlockPos.CODEC)
                            .networkSynchronized(BlockPos.STREAM_CODEC));

    private ModComponents() {}
}
