// Stand-in for the host (Minecraft/NeoForge): only what the mod calls.
package net.minecraft.gametest.framework;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.gametest.GameTestHolder;

/**
 * Runs each {@code @GameTest} method of {@code @GameTestHolder} classes in a fresh area of the
 * empty template (a stone floor with air above), ticking the world until the test succeeds, fails
 * or times out, and reports each result.
 */
public final class GameTestRunner {
    /** Size of the empty template. */
    private static final int SIZE = 16, HEIGHT = 8;

    public record Result(String name, boolean passed, String message) {
    }

    private final ServerLevel level;
    private final Runnable tick;
    private BlockPos nextOrigin;

    /** Tests go into the level from {@code start} on, one area after another along x; {@code tick} ticks the game. */
    public GameTestRunner(ServerLevel level, BlockPos start, Runnable tick) {
        this.level = level;
        this.nextOrigin = start;
        this.tick = tick;
    }

    public List<Result> runAll(Class<?>... holders) {
        List<Result> results = new ArrayList<>();
        for (Class<?> holder : holders) {
            if (!holder.isAnnotationPresent(GameTestHolder.class)) continue;
            List<Method> methods = new ArrayList<>();
            for (Method m : holder.getDeclaredMethods()) {
                if (m.isAnnotationPresent(GameTest.class) && Modifier.isStatic(m.getModifiers())) methods.add(m);
            }
            methods.sort(Comparator.comparing(Method::getName));
            for (Method m : methods) {
                Result r = run(m);
                System.out.println("[gametest] " + r.name() + (r.passed() ? ": passed" : ": FAILED - " + r.message()));
                results.add(r);
            }
        }
        return results;
    }

    private Result run(Method method) {
        String name = method.getDeclaringClass().getSimpleName().toLowerCase() + "." + method.getName().toLowerCase();
        BlockPos origin = nextOrigin;
        nextOrigin = nextOrigin.offset(SIZE * 2, 0, 0);
        // The test's template() is ignored: every test gets this bare stone floor, where Minecraft
        // loads the named structure.
        for (int x = 0; x < SIZE; x++) {
            for (int z = 0; z < SIZE; z++) {
                level.setBlock(origin.offset(x, 0, z), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            }
        }
        AABB bounds = new AABB(origin.getX(), origin.getY(), origin.getZ(),
                origin.getX() + SIZE, origin.getY() + HEIGHT, origin.getZ() + SIZE);
        GameTestHelper helper = new GameTestHelper(level, origin, bounds);
        int timeout = method.getAnnotation(GameTest.class).timeoutTicks();
        try {
            method.invoke(null, helper);
            while (!helper.succeeded) {
                // A test that has not succeeded fails at once when nothing is left scheduled;
                // Minecraft keeps ticking until the timeout.
                if (helper.scheduled.isEmpty() || helper.tick >= timeout) {
                    return new Result(name, false, "Didn't succeed or fail within " + timeout + " ticks");
                }
                tick.run();
                helper.tick++;
                for (GameTestHelper.Scheduled s : new ArrayList<>(helper.scheduled)) {
                    if (s.at() <= helper.tick) {
                        helper.scheduled.remove(s);
                        s.task().run();
                    }
                }
            }
            return new Result(name, true, "");
        } catch (InvocationTargetException e) {
            return failure(name, e.getCause());
        } catch (IllegalAccessException | RuntimeException e) {
            return failure(name, e);
        }
    }

    private static Result failure(String name, Throwable t) {
        String msg = t instanceof GameTestAssertException ? t.getMessage() : t.toString();
        if (!(t instanceof GameTestAssertException)) t.printStackTrace();
        return new Result(name, false, msg);
    }
}
