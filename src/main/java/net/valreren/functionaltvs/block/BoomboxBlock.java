/*
 * Places a boombox and ties it to a BoomboxBlockEntity, which holds all of its data. Placement
 * turns the block to face the player, and on the server it records the placer as owner. A plain
 * use opens the stereo screen on the client only. A sneak-use runs only on the server: it turns
 * the block entity back into an item, removes the block and gives the item to the player, so the
 * data goes from the block entity to the stack and back again.
 */
package net.valreren.functionaltvs.block;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.valreren.functionaltvs.blockentity.BoomboxBlockEntity;
import net.valreren.functionaltvs.platform.Proxy;

import org.jetbrains.annotations.Nullable;

/**
 * A placed boombox, facing the player who placed it. Use opens its stereo panel; sneak-use picks
 * it up into the inventory with its data, leaving no drop.
 */
public class BoomboxBlock extends BaseEntityBlock {

    /**
     * Rebuilds the block from its properties alone, since FACING lives in the state and needs no
     * codec field; codec() returns it.
     */
    public static final MapCodec<BoomboxBlock> CODEC = simpleCodec(BoomboxBlock::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;

    public BoomboxBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // NORTH is only the default, because getStateForPlacement always sets a facing when the
        // block is placed.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // FACING must be declared here, or setting it on the default state in the constructor
        // would fail.
        builder.add(FACING);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // MODEL is needed because BaseEntityBlock otherwise renders nothing, which would leave the
        // boombox invisible.
        return RenderShape.MODEL;
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The boombox faces the player, the opposite of the direction the player looks.
        return defaultBlockState().setValue(FACING, ctx.getHorizontalDirection().getOpposite());
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
                            ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The data already came from the item's components; only the owner is set here.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof BoomboxBlockEntity be) {
            // A placer that is not a player, or a null placer, leaves the boombox with a null
            // owner.
            be.setOwner(placer instanceof Player p ? p : null);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof BoomboxBlockEntity be)) {
            // Without the block entity there is no data to pick up and no screen to open, so the
            // click passes to other handling.
            return InteractionResult.PASS;
        }
        if (player.isShiftKeyDown()) {
            // The item is built before the block goes, while the block entity still holds the data.
            if (!level.isClientSide) {
                ItemStack item = be.toItem();
                // Removing the block also removes its block entity, which is why toItem() runs
                // first.
                level.removeBlock(pos, false);
                // Whatever does not fit in the inventory is dropped near the player instead of
                // being lost.
                player.getInventory().placeItemBackInInventory(item);
            }
        } else if (level.isClientSide) {
            Proxy.get().openBoomboxBlockScreen(pos);
        }
        // SUCCESS on the client swings the arm, and CONSUME on the server ends the interaction;
        // this happens in both branches.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new BoomboxBlockEntity(pos, state);
    }
}
