// Stand-in for the host (Minecraft/NeoForge/Mojang): only what the mod calls.
package net.minecraft;

/** Text colours the mod applies. */
public enum ChatFormatting {
    DARK_GRAY,
    GRAY,
    GREEN,
    AQUA,
    YELLOW
}
