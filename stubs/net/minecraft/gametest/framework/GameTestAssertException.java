// Stand-in for the host (Minecraft/NeoForge): only what the mod calls.
package net.minecraft.gametest.framework;

/** A failed game-test check; ends the test. */
public class GameTestAssertException extends RuntimeException {
    public GameTestAssertException(String message) {
        super(message);
    }
}
