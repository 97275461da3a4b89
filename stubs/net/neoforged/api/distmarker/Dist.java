// Stand-in for the host (Minecraft/NeoForge/Mojang): only what the mod calls.
package net.neoforged.api.distmarker;

/** Which side this process is: a game client (with its integrated server) or a dedicated server. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }
}
