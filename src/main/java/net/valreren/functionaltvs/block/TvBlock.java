package net.valreren.functionaltvs.block;

import com.mojang.serialization.MapCodec;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.valreren.functionaltvs.blockentity.TvBlockEntity;
import net.valreren.functionaltvs.config.ServerConfig;
import net.valreren.functionaltvs.item.SpeakerCableItem;
import net.valreren.functionaltvs.item.TvItem;
import net.valreren.functionaltvs.platform.Proxy;
import net.valreren.functionaltvs.tv.SpeakerLinks;
import net.valreren.functionaltvs.tv.TvGeometry;
import net.valreren.functionaltvs.tv.TvSize;

import org.jetbrains.annotations.Nullable;

/**
 * One TV footprint. A 1x1 TV occupies a single block; a wider/taller TV occupies several. Every
 * block of a footprint shares the footprint facing; only the anchor (the block the player placed)
 * is the master that holds the size and owner — the other blocks are {@code #part} blocks that
 * point back to the anchor. The shape is a thin slab against one face of the block.
 */
public class TvBlock extends BaseEntityBlock {

    public static final MapCodec<TvBlock> CODEC = simpleCodec(TvBlock::new);
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    /** False on the anchor (master); true on every other block of the footprint. */
    public static final BooleanProperty PART = BooleanProperty.create("part");

    private static final VoxelShape SHAPE_NORTH = box(0, 0, 12, 16, 16, 16);
    private static final VoxelShape SHAPE_SOUTH = box(0, 0, 0, 16, 16, 4);
    private static final VoxelShape SHAPE_WEST = box(12, 0, 0, 16, 16, 16);
    private static final VoxelShape SHAPE_EAST = box(0, 0, 0, 4, 16, 16);

    public TvBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(PART, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, PART);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Any facing other than SOUTH, WEST or EAST falls back to the north slab. The slab is 4
        // pixels thick against the face opposite FACING.
        return switch (state.getValue(FACING)) {
            case SOUTH -> SHAPE_SOUTH;
            case WEST -> SHAPE_WEST;
            case EAST -> SHAPE_EAST;
            default -> SHAPE_NORTH;
        };
    }

    @Override
    @Nullable
    public BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The TV faces the player, the opposite of the direction the player looks.
        Direction facing = ctx.getHorizontalDirection().getOpposite();
        TvSize size = TvItem.sizeOf(ctx.getItemInHand());
        Level level = ctx.getLevel();
        BlockPos anchor = ctx.getClickedPos();
        Player player = ctx.getPlayer();

        // Oversized items are refused before the footprint is scanned. The message is shown only
        // on the client, because both sides run placement and the server copy would duplicate it.
        if (size.width() > ServerConfig.maxTvWidth() || size.height() > ServerConfig.maxTvHeight()) {
            if (player != null && level.isClientSide) {
                player.displayClientMessage(Component.translatable("message.functionaltvs.tv.too_large",
                        size.id(), ServerConfig.maxTvWidth() + "x" + ServerConfig.maxTvHeight()), true);
            }
            return null;
        }

        if (!footprintFree(level, anchor, facing, size, ctx)) {
            if (player != null && level.isClientSide) {
                player.displayClientMessage(Component.translatable(
                        "message.functionaltvs.tv.no_space", size.id()), true);
            }
            return null;
        }
        return defaultBlockState().setValue(FACING, facing).setValue(PART, false);
    }

    /** True if every position of the footprint is inside the build height and replaceable. */
    public static boolean footprintFree(LevelReader level, BlockPos anchor, Direction facing, TvSize size,
                                        @Nullable BlockPlaceContext ctx) {
        List<BlockPos> positions = new ArrayList<>(size.area());
        TvGeometry.forEachPosition(anchor, facing, size, positions::add);
        for (BlockPos p : positions) {
            if (level.isOutsideBuildHeight(p)) {
                return false;
            }
            BlockState existing = level.getBlockState(p);
            // Only the anchor uses the context-aware check. That lets the clicked block, for
            // example tall grass, be replaced the same way vanilla placement would, while other
            // positions use the context-free check.
            boolean replaceable = ctx != null && p.equals(anchor)
                    ? existing.canBeReplaced(ctx) : existing.canBeReplaced();
            if (!replaceable) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer,
                            ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Parts and block-entity data are set up only on the server; the client receives them
        // through block updates and sync.
        if (level.isClientSide) {
            return;
        }
        TvSize size = TvItem.sizeOf(stack);
        Direction facing = state.getValue(FACING);

        if (level.getBlockEntity(pos) instanceof TvBlockEntity master) {
            master.setSize(size);
            // A non-player placer, such as a dispenser, leaves the TV with no owner.
            master.setOwner(placer instanceof Player p ? p : null);
            master.sync();
        }
        final BlockState partState = state.setValue(PART, true);
        // The anchor is skipped because it is already placed as the master. Every other footprint
        // position is overwritten without checking, which relies on getStateForPlacement having
        // already verified the space.
        TvGeometry.forEachPosition(pos, facing, size, target -> {
            if (target.equals(pos)) {
                return;
            }
            level.setBlock(target, partState, Block.UPDATE_ALL);
            // The part's block entity is created by the setBlock call above, so its master
            // position can be linked right after.
            if (level.getBlockEntity(target) instanceof TvBlockEntity part) {
                part.setMasterPos(pos);
            }
        });
    }

    /**
     * Resize a TV in place: reshape to {@code newSize} (the footprint from {@link TvGeometry}),
     * keeping facing. Positions gained by growing must be replaceable; parts that drop out of the
     * footprint by shrinking are cleared.
     * @return null on success, or the translation key describing why not.
     */
    @Nullable
    public static String resize(Level level, BlockPos masterPos, TvSize newSize) {
        if (!(level.getBlockEntity(masterPos) instanceof TvBlockEntity master) || !master.isMaster()) {
            return "media.functionaltvs.error.generic";
        }
        BlockState masterState = level.getBlockState(masterPos);
        Direction facing = masterState.getValue(FACING);
        TvSize oldSize = master.getSize();
        // An unchanged size is a successful no-op, checked before the size limit so a TV already
        // over a since-lowered limit can still be "resized" to its own size.
        if (oldSize.equals(newSize)) {
            return null;
        }
        if (newSize.width() > ServerConfig.maxTvWidth() || newSize.height() > ServerConfig.maxTvHeight()) {
            return "message.functionaltvs.tv.too_large";
        }

        // The old positions are collected before setSize, since TvGeometry derives the footprint
        // from the size. A size going from 2x1 to 3x2 has 2 old positions and 6 new ones sharing
        // the master position.
        List<BlockPos> oldPositions = new ArrayList<>(oldSize.area());
        TvGeometry.forEachPosition(masterPos, facing, oldSize, oldPositions::add);
        List<BlockPos> newPositions = new ArrayList<>(newSize.area());
        TvGeometry.forEachPosition(masterPos, facing, newSize, newPositions::add);
        Set<BlockPos> oldSet = new HashSet<>(oldPositions);

        for (BlockPos p : newPositions) {
            if (!oldSet.contains(p)
                    && !(!level.isOutsideBuildHeight(p) && level.getBlockState(p).canBeReplaced())) {
                return "message.functionaltvs.tv.no_space";
            }
        }

        // Suppress onRemove's "part broke -> destroy the master" logic while footprints reshape.
        master.setResizing(true);
        try {
            Set<BlockPos> newSet = new HashSet<>(newPositions);
            // Vacate parts that drop out of the new footprint.
            for (BlockPos p : oldPositions) {
                if (!p.equals(masterPos) && !newSet.contains(p)) {
                    BlockState existing = level.getBlockState(p);
                    if (existing.is(masterState.getBlock()) && existing.getValue(PART)) {
                        // Flag 35 is UPDATE_ALL plus UPDATE_SUPPRESS_DROPS, so a vacated part
                        // drops nothing. Clearing to the fluid's legacy block keeps a waterlogged
                        // position's water instead of leaving air.
                        level.setBlock(p, existing.getFluidState().createLegacyBlock(), 35);
                    }
                }
            }
            // The size is set before placing new parts, so a new part that points at the master
            // sees the grown size.
            master.setSize(newSize);
            BlockState partState = masterState.setValue(PART, true);
            for (BlockPos p : newPositions) {
                if (p.equals(masterPos) || oldSet.contains(p)) {
                    continue;
                }
                level.setBlock(p, partState, Block.UPDATE_ALL);
                if (level.getBlockEntity(p) instanceof TvBlockEntity part) {
                    part.setMasterPos(masterPos);
                }
            }
        } finally {
            // Resizing is reset in finally, so a failed setBlock cannot leave the master ignoring
            // future part breaks.
            master.setResizing(false);
        }
        // The master is synced once after every block has changed, not once per part.
        master.sync();
        return null;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A state change that keeps the same block, such as a FACING or PART update, is not a
        // removal, so the footprint is left alone.
        if (!state.is(newState.getBlock())) {
            if (level.getBlockEntity(pos) instanceof TvBlockEntity tv) {
                if (tv.isMaster()) {
                    // Speaker links are dropped before the parts go, while the master block entity
                    // still holds its size and position.
                    SpeakerLinks.tvRemoved(level, tv);
                    Direction facing = state.getValue(FACING);
                    TvGeometry.forEachPosition(pos, facing, tv.getSize(), p -> {
                        if (p.equals(pos)) {
                            return;
                        }
                        BlockState other = level.getBlockState(p);
                        // Only blocks still marked PART are removed, so unrelated blocks that
                        // later took a footprint position are untouched. The removeBlock calls
                        // re-enter onRemove for each part, and since each part's master is already
                        // gone, the destroy branch finds no master and does nothing.
                        if (other.is(this) && other.getValue(PART)) {
                            level.removeBlock(p, false);
                        }
                    });
                } else {
                    // A part broke: take the whole TV with it if the master is still there,
                    // unless it's being resized (which reshapes parts on purpose).
                    BlockPos masterPos = tv.getMasterPos();
                    if (masterPos != null) {
                        BlockState master = level.getBlockState(masterPos);
                        boolean resizing = level.getBlockEntity(masterPos) instanceof TvBlockEntity m
                                && m.isResizing();
                        // Only a surviving master that is not mid-resize is destroyed. That
                        // destroy removes the master, and its onRemove clears the other parts,
                        // including this one if it is still present.
                        if (master.is(this) && !master.getValue(PART) && !resizing) {
                            level.destroyBlock(masterPos, true); // drops the item + removes parts via onRemove
                        }
                    }
                }
            }
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // In creative, breaking a part removes the master without drops, which takes the parts with it.
        if (!level.isClientSide && player.isCreative() && state.getValue(PART)) {
            // The master is found through this part's block entity. A part with no master, or one
            // pointing at itself, is left to the normal break.
            BlockPos masterPos = masterPosOf(level, pos);
            if (masterPos != null && !masterPos.equals(pos)) {
                BlockState master = level.getBlockState(masterPos);
                if (master.is(this) && !master.getValue(PART)) {
                    // Removing the master without drops triggers its onRemove, which clears the
                    // remaining parts. The part being broken is then removed by the normal
                    // creative break, so the TV yields no item at all.
                    level.setBlock(masterPos, master.getFluidState().createLegacyBlock(), 35);
                }
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
                                              InteractionHand hand, BlockHitResult hit) {
        // The cable's own useOn takes the TV as its source, so the screen must not take the click.
        if (stack.getItem() instanceof SpeakerCableItem) {
            return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
        }
        return super.useItemOn(stack, state, level, pos, player, hand, hit);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        // A click on any block of the footprint opens the screen for the master. The only case
        // that passes is a block with no TvBlockEntity.
        BlockPos masterPos = masterPosOf(level, pos);
        if (masterPos == null) {
            return InteractionResult.PASS;
        }
        // The screen is opened on the client only.
        if (level.isClientSide) {
            Proxy.get().openTvScreen(masterPos);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /** The master position for any block of the TV at {@code pos}, or null if not a TV. */
    @Nullable
    public static BlockPos masterPosOf(BlockGetter level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof TvBlockEntity tv ? tv.getMasterPos() : null;
    }

    @Nullable
    public static TvBlockEntity masterOf(BlockGetter level, BlockPos pos) {
        // Resolves through the block entity's own master lookup; returns null when the position
        // holds no TV block entity.
        return level.getBlockEntity(pos) instanceof TvBlockEntity tv ? tv.getMaster() : null;
    }

    /** Picking the screen yields a TV item of the master's size, not a single block. */
    @Override
    public ItemStack getCloneItemStack(BlockState state, HitResult target, LevelReader level, BlockPos pos,
                                       Player player) {
        TvBlockEntity master = masterOf(level, pos);
        return master != null ? TvItem.create(master.getSize())
                : super.getCloneItemStack(state, target, level, pos, player);
    }

    @Override
    @Nullable
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new TvBlockEntity(pos, state);
    }

}
