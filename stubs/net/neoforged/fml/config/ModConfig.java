// Stand-in for the host (Minecraft/NeoForge/Mojang): only what the mod calls.
package net.neoforged.fml.config;

public final class ModConfig {
    private ModConfig() {
    }

    /** Which side reads a config; its file is {@code <modid>-<type>.toml}. */
    public enum Type {
        COMMON,
        CLIENT,
        SERVER
    }
}
