// Stand-in for the host (Minecraft/NeoForge/Mojang): only what the mod calls.
package net.minecraft.util;

/** Text laid out for drawing, in visual order. */
@FunctionalInterface
public interface FormattedCharSequence {
    /** The characters in visual order. */
    String text();

    static FormattedCharSequence forward(String text) {
        return () -> text;
    }
}
