// Stand-in for the host (Minecraft/NeoForge/Mojang): only what the mod calls.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    /** Set by the host before it loads the mod. */
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
