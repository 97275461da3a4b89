package net.valreren.functionaltvs.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.valreren.functionaltvs.blockentity.SpeakerBlockEntity;
import net.valreren.functionaltvs.item.SpeakerCableItem;
import net.valreren.functionaltvs.platform.Proxy;
import net.valreren.functionaltvs.tv.SpeakerLinks;

import org.jetbrains.annotations.Nullable;

/**
 * A speaker block. Use opens the speaker screen; a click with the speaker cable belongs to the
 * cable, which links or unlinks the speaker.
 */
public class SpeakerBlock extends BaseEntityBlock {

    /**
     * The codec rebuilds the block from its properties alone, as every block's codec must.
     */
    public static final MapCodec<SpeakerBlock> CODEC = simpleCodec(SpeakerBlock::new);

    public SpeakerBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                              InteractionHand hand, BlockHitResult hit) {
        // The cable's own useOn links the speaker, so the screen must not take the click.
        if (stack.getItem() instanceof SpeakerCableItem) {
            // Skipping the default interaction lets the item's own use run without the block's
            // useWithoutItem opening the screen.
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        // Any other held item takes the default path, which goes on to useWithoutItem and opens
        // the screen.
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // The screen is opened on the client only.
        if (level.isClientSide) {
            Proxy.get().openSpeakerScreen(pos);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // The link is dropped on both sides while the block entity still holds its source.
        if (!state.is(newState.getBlock())) {
            SpeakerLinks.unlink(level, pos);
        }
        // The base call removes the block entity, so the unlink has to run before it.
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SpeakerBlockEntity(pos, state);
    }
}
