// Stand-in for the host (Minecraft/NeoForge): only what the mod calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.RegistryAccess;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * A world of block states, block entities and entities kept in maps: air wherever nothing was
 * set, every position inside the build height loaded.
 */
public abstract class Level implements LevelAccessor {
    public final boolean isClientSide;
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    protected long gameTime;

    protected Level(boolean clientSide) {
        this.isClientSide = clientSide;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    public abstract List<? extends Player> players();

    public RegistryAccess registryAccess() {
        // Gives an empty access, where the game gives the world's registries.
        return RegistryAccess.EMPTY;
    }

    public long getGameTime() {
        return gameTime;
    }

    /**
     * Fixed to the overworld range here; the game reads the range from the dimension type.
     */
    public int getMinBuildHeight() { return -64; }
    public int getMaxBuildHeight() { return 320; }

    @Override
    public boolean isOutsideBuildHeight(BlockPos pos) {
        return pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight();
    }

    public boolean isLoaded(BlockPos pos) {
        // Every position inside the build height counts as loaded; the game asks whether its chunk
        // is loaded.
        return !isOutsideBuildHeight(pos);
    }

    public LevelChunk getChunkAt(BlockPos pos) {
        // A new chunk object on each call, unlike the game, which hands back the one loaded chunk,
        // so two calls never give the same object.
        return new LevelChunk(this, pos.getX() >> 4, pos.getZ() >> 4);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState s = states.get(pos);
        return s != null ? s : Blocks.AIR.defaultBlockState();
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    /** The loaded block entities (host: the render step walks them). */
    public Collection<BlockEntity> allBlockEntities() {
        return Collections.unmodifiableCollection(new ArrayList<>(blockEntities.values()));
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        if (state.isAir()) {
            states.remove(pos);
        } else {
            states.put(pos, state);
        }
        // The old state learns of its removal while its block entity is still in place; on the
        // server it may change other blocks from there (re-entrant). The client only drops the
        // block entity of a block that went.
        if (!isClientSide) {
            old.onRemove(this, pos, state, false);
        } else if (!old.is(state.getBlock())) {
            removeBlockEntity(pos);
        }
        if (getBlockState(pos) == state && state.hasBlockEntity()) {
            BlockEntity be = blockEntities.get(pos);
            if (be != null && be.getType().isValid(state)) {
                be.setBlockState(state);
            } else {
                if (be != null) removeBlockEntity(pos);
                BlockEntity created = ((EntityBlock) state.getBlock()).newBlockEntity(pos, state);
                if (created != null) addBlockEntity(created);
            }
        }
        // Only the client bit is honoured: unlike the game, the new state's onPlace never runs, no
        // neighbours are notified and no shapes or light update.
        if ((flags & Block.UPDATE_CLIENTS) != 0) blockChanged(pos);
        return true;
    }

    /** Host: puts a block entity in place and loads it. */
    public void addBlockEntity(BlockEntity be) {
        BlockEntity previous = blockEntities.put(be.getBlockPos(), be);
        if (previous != null && previous != be) previous.setRemoved();
        be.setLevel(this);
        be.clearRemoved();
        be.onLoad();
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) be.setRemoved();
    }

    /** Host: a block or block entity at pos changed; the server sends it to clients. */
    protected void blockChanged(BlockPos pos) {
    }

    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
        blockChanged(pos);
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return setBlock(pos, getBlockState(pos).getFluidState().createLegacyBlock(), Block.UPDATE_ALL | (isMoving ? 64 : 0));
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return destroyBlock(pos, dropBlock, null);
    }

    /** Drops what the block's loot table gives (server only), then clears the block. */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        // The breaker is not passed on and no break particles or sound are made, unlike the game.
        if (dropBlock) Block.dropResources(state, this, pos, getBlockEntity(pos));
        return setBlock(pos, state.getFluidState().createLegacyBlock(), Block.UPDATE_ALL);
    }

    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // Silent: the stand-in plays no world sounds.
    }

    /**
     * Always keeps the entity and gives true; the game can refuse it.
     */
    public boolean addFreshEntity(Entity entity) {
        entities.add(entity);
        return true;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities) {
            // Tests only the entity's position against the box; the game tests its bounding box.
            if (type.isInstance(e) && box.contains(e.position())) out.add(type.cast(e));
        }
        for (Player p : players()) {
            if (type.isInstance(p) && box.contains(p.position())) out.add(type.cast(p));
        }
        return out;
    }

    public Player getPlayerByUUID(UUID id) {
        for (Player p : players()) {
            if (p.getUUID().equals(id)) return p;
        }
        return null;
    }

    /** The first block shape the ray meets, walking the blocks it crosses in order. */
    public BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        Vec3 d = to.subtract(from);
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int endX = (int) Math.floor(to.x), endY = (int) Math.floor(to.y), endZ = (int) Math.floor(to.z);
        int sx = (int) Math.signum(d.x), sy = (int) Math.signum(d.y), sz = (int) Math.signum(d.z);
        double tDx = sx == 0 ? Double.MAX_VALUE : Math.abs(1 / d.x);
        double tDy = sy == 0 ? Double.MAX_VALUE : Math.abs(1 / d.y);
        double tDz = sz == 0 ? Double.MAX_VALUE : Math.abs(1 / d.z);
        double tx = sx == 0 ? Double.MAX_VALUE : tDx * (sx > 0 ? x + 1 - from.x : from.x - x);
        double ty = sy == 0 ? Double.MAX_VALUE : tDy * (sy > 0 ? y + 1 - from.y : from.y - y);
        double tz = sz == 0 ? Double.MAX_VALUE : tDz * (sz > 0 ? z + 1 - from.z : from.z - z);
        for (int steps = 0; steps < 4096; steps++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = getBlockState(pos);
            if (!state.isAir()) {
                BlockHitResult hit = clipShape(ctx, pos, state, from, to);
                if (hit != null) return hit;
            }
            // Stop in the voxel where the segment ends.
            if (x == endX && y == endY && z == endZ || Math.min(tx, Math.min(ty, tz)) > 1.0) break;
            if (tx <= ty && tx <= tz) {
                x += sx;
                tx += tDx;
            } else if (ty <= tz) {
                y += sy;
                ty += tDy;
            } else {
                z += sz;
                tz += tDz;
            }
        }
        Vec3 back = from.subtract(to);
        return BlockHitResult.miss(to, Direction.getNearest(back.x, back.y, back.z), BlockPos.containing(to.x, to.y, to.z));
    }

    private BlockHitResult clipShape(ClipContext ctx, BlockPos pos, BlockState state, Vec3 from, Vec3 to) {
        BlockHitResult best = null;
        double bestDist = Double.MAX_VALUE;
        for (AABB box : ctx.getBlockShape(state, this, pos).toAabbs()) {
            AABB world = box.move(pos.getX(), pos.getY(), pos.getZ());
            var hit = world.clip(from, to);
            if (hit.isPresent() && hit.get().distanceToSqr(from) < bestDist) {
                Vec3 h = hit.get();
                bestDist = h.distanceToSqr(from);
                best = new BlockHitResult(h, faceOf(world, h), pos, world.contains(from));
            }
        }
        return best;
    }

    private static Direction faceOf(AABB b, Vec3 h) {
        double e = 1.0E-7;
        if (Math.abs(h.x - b.minX) < e) return Direction.WEST;
        if (Math.abs(h.x - b.maxX) < e) return Direction.EAST;
        if (Math.abs(h.y - b.minY) < e) return Direction.DOWN;
        if (Math.abs(h.y - b.maxY) < e) return Direction.UP;
        if (Math.abs(h.z - b.minZ) < e) return Direction.NORTH;
        return Direction.SOUTH;
    }
}
