/*
 * Runs every game test in FunctionalTvsGameTests with the host's game-test runner, placed far from
 * the origin at 1000, 0, 1000 and ticking the host between steps. It asserts there are five
 * results and that all passed, printing the results on failure.
 */
package net.valreren.functionaltvs.gametest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTestRunner;
import net.valreren.functionaltvs.FunctionalTVs;
import org.junit.jupiter.api.Test;
import standin.GameHost;

/** The mod's own game tests, run by the host's game-test runner. */
class FunctionalTvsGameTestsTest {

    @Test
    void allGameTestsPass() {
        GameHost host = GameHost.start(FunctionalTVs.class);
        List<GameTestRunner.Result> results = new GameTestRunner(host.serverLevel, new BlockPos(1000, 0, 1000), host::tick)
                .runAll(FunctionalTvsGameTests.class);
        // A count other than five fails even when every result passed.
        assertEquals(5, results.size(), results::toString);
        assertTrue(results.stream().allMatch(GameTestRunner.Result::passed), results::toString);
    }
}
