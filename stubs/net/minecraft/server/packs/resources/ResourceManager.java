// Stand-in for the host (Minecraft/NeoForge): only what the mod calls.
package net.minecraft.server.packs.resources;

/** Where textures and other assets are read from; the stand-in reads the classpath. */
public interface ResourceManager {
}
