// Stand-in for the host (Minecraft/NeoForge): only what the mod calls.
package net.minecraft.network.protocol;

/** A packet to a listener of type T. */
public interface Packet<T> {
}
