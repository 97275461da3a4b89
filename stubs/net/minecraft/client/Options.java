// Stand-in for the host (Minecraft/NeoForge): only what the mod calls.
package net.minecraft.client;

import net.minecraft.sounds.SoundSource;

/** The player's settings; every sound category stays at its default, full volume. */
public class Options {
    public float getSoundSourceVolume(SoundSource source) {
        return 1.0f;
    }
}
