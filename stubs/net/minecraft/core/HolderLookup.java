// Stand-in for the host (Minecraft/NeoForge): only what the mod calls.
package net.minecraft.core;

public interface HolderLookup {
    /** Registry access handed to saving and loading; the stand-in keeps its registries static. */
    interface Provider {
    }
}
