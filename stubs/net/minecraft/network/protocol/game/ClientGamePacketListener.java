// Stand-in for the host (Minecraft/NeoForge): only what the mod calls.
package net.minecraft.network.protocol.game;

public interface ClientGamePacketListener {
}
