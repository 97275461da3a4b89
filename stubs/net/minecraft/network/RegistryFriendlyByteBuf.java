// Stand-in for the host (Minecraft/NeoForge/Mojang): only what the mod calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.RegistryAccess;

/** The packet buffer that play-phase payloads and item data are encoded with. */
public class RegistryFriendlyByteBuf extends FriendlyByteBuf {
    public RegistryFriendlyByteBuf(ByteBuf source) {
        super(source);
    }

    /** The registries are not consulted by this stand-in. */
    public RegistryFriendlyByteBuf(ByteBuf source, RegistryAccess registries) {
        this(source);
    }
}
