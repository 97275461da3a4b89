/*
 * Registers the block entity types for the television, boombox and speaker in a deferred register
 * under the "functionaltvs" namespace. Each supplier runs only when the register fires, and only
 * then are the ModBlocks entries looked up through get().
 */
package net.valreren.functionaltvs.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.valreren.functionaltvs.blockentity.BoomboxBlockEntity;
import net.valreren.functionaltvs.blockentity.SpeakerBlockEntity;
import net.valreren.functionaltvs.blockentity.TvBlockEntity;

public final class ModBlockEntities {

    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "functionaltvs");

    /**
     * Builder.of lists the blocks allowed to host this entity type; only the television block is
     * given. build(null) passes no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TvBlockEntity>> TELEVISION =
            BLOCK_ENTITIES.register("television", () -> BlockEntityType.Builder.of(
                    TvBlockEntity::new, ModBlocks.TELEVISION.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<BoomboxBlockEntity>> BOOMBOX =
            BLOCK_ENTITIES.register("boombox", () -> BlockEntityType.Builder.of(
                    BoomboxBlockEntity::new, ModBlocks.BOOMBOX.get()).build(null));

    /**
     * As with the other two, a speaker entity is valid only on ModBlocks.SPEAKER.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SpeakerBlockEntity>> SPEAKER =
            BLOCK_ENTITIES.register("speaker", () -> BlockEntityType.Builder.of(
                    SpeakerBlockEntity::new, ModBlocks.SPEAKER.get()).build(null));

    private ModBlockEntities() {}
}
