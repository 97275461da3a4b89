/*
 * Registers the television, boombox and speaker blocks through a deferred block register for
 * "functionaltvs", each with its own behaviour properties. All three skip occlusion, so
 * neighbouring faces still render behind them. The boombox and speaker use hardness 1.0 and blast
 * resistance 4.0 and are destroyed when a piston pushes them; wood or metal sound and grey or
 * black map colour set them apart.
 */
package net.valreren.functionaltvs.registry;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.valreren.functionaltvs.block.BoomboxBlock;
import net.valreren.functionaltvs.block.SpeakerBlock;
import net.valreren.functionaltvs.block.TvBlock;

public final class ModBlocks {

    /**
     * A DeferredBlock holds no block until this register fires, so get() is only valid after that;
     * ModBlockEntities and ModItems call it inside their own suppliers.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("functionaltvs");

    /**
     * Hardness 1.5 and blast resistance 6.0 make it the toughest of the three. PushReaction.BLOCK
     * keeps pistons from moving it, and the light function returns 0 for every state, so it never
     * emits light.
     */
    public static final DeferredBlock<TvBlock> TELEVISION =
            BLOCKS.registerBlock("television",
                    TvBlock::new,
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_BLACK)
                            .strength(1.5f, 6.0f)
                            .sound(SoundType.METAL)
                            .noOcclusion()
                            .pushReaction(PushReaction.BLOCK)
                            .lightLevel(state -> 0));

    /**
     * Boombox — a portable audio block.
     */
    public static final DeferredBlock<BoomboxBlock> BOOMBOX =
            BLOCKS.registerBlock("boombox",
                    BoomboxBlock::new,
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_GRAY)
                            .strength(1.0f, 4.0f)
                            .sound(SoundType.METAL)
                            .noOcclusion()
                            .pushReaction(PushReaction.DESTROY));

    /**
     * Speaker — a wooden audio block, linked with a
     * {@link net.valreren.functionaltvs.item.SpeakerCableItem}.
     */
    public static final DeferredBlock<SpeakerBlock> SPEAKER =
            BLOCKS.registerBlock("speaker",
                    SpeakerBlock::new,
                    BlockBehaviour.Properties.of()
                            .mapColor(MapColor.COLOR_BLACK)
                            .strength(1.0f, 4.0f)
                            .sound(SoundType.WOOD)
                            .noOcclusion()
                            .pushReaction(PushReaction.DESTROY));

    private ModBlocks() {}
}
