// Stand-in for the host (Minecraft/NeoForge): only what the mod calls.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;

/** A running game test's view of its area: positions relative to the area's origin. */
public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;
    private final AABB bounds;
    final List<Scheduled> scheduled = new ArrayList<>();
    long tick;
    boolean succeeded;

    record Scheduled(long at, Runnable task) {
    }

    GameTestHelper(ServerLevel level, BlockPos origin, AABB bounds) {
        this.level = level;
        this.origin = origin;
        this.bounds = bounds;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public BlockPos absolutePos(BlockPos relative) {
        return origin.offset(relative.getX(), relative.getY(), relative.getZ());
    }

    public BlockState getBlockState(BlockPos relative) {
        return level.getBlockState(absolutePos(relative));
    }

    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> T getBlockEntity(BlockPos relative) {
        BlockEntity be = level.getBlockEntity(absolutePos(relative));
        if (be == null) throw new GameTestAssertException("Missing block entity at " + relative);
        return (T) be;
    }

    public void setBlock(BlockPos relative, Block block) {
        level.setBlock(absolutePos(relative), block.defaultBlockState(), Block.UPDATE_ALL);
    }

    /** A player standing in the test's level (not joined to the server) with the given game mode. */
    public Player makeMockPlayer(GameType gameType) {
        return new Player(level, new GameProfile(UUID.randomUUID(), "test-mock-player")) {
            {
                gameMode = gameType;
            }
        };
    }

    public void assertBlockPresent(Block block, BlockPos relative) {
        BlockState state = getBlockState(relative);
        if (!state.is(block)) throw new GameTestAssertException("Expected " + block + ", got " + state + " at " + relative);
    }

    public <T extends Comparable<T>> void assertBlockProperty(BlockPos relative, Property<T> property, T value) {
        BlockState state = getBlockState(relative);
        if (!state.hasProperty(property) || !state.getValue(property).equals(value)) {
            throw new GameTestAssertException("Expected " + property + "=" + value + " in " + state + " at " + relative);
        }
    }

    public void assertItemEntityPresent(Item item, BlockPos relative, double range) {
        AABB box = new AABB(absolutePos(relative)).inflate(range);
        if (level.getEntitiesOfClass(ItemEntity.class, box).stream().noneMatch(e -> e.getItem().is(item))) {
            throw new GameTestAssertException("Expected " + item + " item entity near " + relative);
        }
    }

    public void assertItemEntityNotPresent(Item item) {
        if (level.getEntitiesOfClass(ItemEntity.class, bounds).stream().anyMatch(e -> e.getItem().is(item))) {
            throw new GameTestAssertException("Did not expect " + item + " item entity");
        }
    }

    public void fail(String message) {
        throw new GameTestAssertException(message);
    }

    public void fail(String message, BlockPos relative) {
        // Minecraft throws a GameTestAssertPosException that carries the position; this stub
        // throws a plain GameTestAssertException and only appends the relative position to the
        // message.
        throw new GameTestAssertException(message + " at " + relative);
    }

    public void succeed() {
        succeeded = true;
    }

    public void runAfterDelay(long ticks, Runnable task) {
        scheduled.add(new Scheduled(tick + ticks, task));
    }
}
