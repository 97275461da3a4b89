// Stand-in for the host (Minecraft/NeoForge): only what the mod calls.
package net.neoforged.neoforge.network.registration;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import io.netty.buffer.Unpooled;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Registered payload types and the host's routing: each payload is encoded with its stream codec
 * into a netty buffer, decoded again, and handed to the other side's handler.
 */
public final class NetworkRegistry {
    private record Entry<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                        IPayloadHandler<T> handler) {
    }

    /** Host: who is on the other end of the connection. */
    public interface Link {
        /** The server player of this process's client, the sender of what the client sends. */
        ServerPlayer clientSender();

        /** This process's client player for a server player, or null if that player's client is elsewhere. */
        Player clientPlayerOf(ServerPlayer player);
    }

    private static final Map<ResourceLocation, Entry<?>> TO_SERVER = new HashMap<>();
    private static final Map<ResourceLocation, Entry<?>> TO_CLIENT = new HashMap<>();
    private static Link link;

    private NetworkRegistry() {}

    static <T extends CustomPacketPayload> void register(boolean toServer, CustomPacketPayload.Type<T> type,
                                                         StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
                                                         IPayloadHandler<T> handler) {
        Map<ResourceLocation, Entry<?>> table = toServer ? TO_SERVER : TO_CLIENT;
        if (table.putIfAbsent(type.id(), new Entry<>(codec, handler)) != null) {
            throw new IllegalStateException("Payload " + type.id() + " registered twice");
        }
    }

    public static void setLink(Link newLink) {
        link = newLink;
    }

    public static void sendToServer(CustomPacketPayload payload) {
        ServerPlayer sender = link == null ? null : link.clientSender();
        if (sender == null) throw new IllegalStateException("No connection to a server");
        deliver(TO_SERVER, payload, sender, null);
    }

    /** Host: a payload from the client of the given player (a player whose client is elsewhere). */
    public static void sendToServer(ServerPlayer sender, CustomPacketPayload payload) {
        deliver(TO_SERVER, payload, sender, null);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        deliver(TO_CLIENT, payload, link == null ? null : link.clientPlayerOf(player), player);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void deliver(Map<ResourceLocation, Entry<?>> table, CustomPacketPayload payload, Player receiver,
                                ServerPlayer recordFor) {
        Entry entry = table.get(payload.type().id());
        if (entry == null) throw new IllegalStateException("Unregistered payload " + payload.type().id());
        // Codecs get an empty registry access here; a real connection's buffer carries the world's
        // registries.
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.EMPTY);
        entry.codec().encode(buf, payload);
        CustomPacketPayload decoded = (CustomPacketPayload) entry.codec().decode(buf);
        if (buf.readableBytes() != 0) {
            throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes() + " bytes unread");
        }
        if (recordFor != null) recordFor.received.add(decoded);
        // The handler runs before the send returns; in the game the payload arrives later, on the
        // other side.
        if (receiver != null) entry.handler().handle(decoded, contextOf(receiver));
    }

    private static IPayloadContext contextOf(Player player) {
        return new IPayloadContext() {
            @Override
            public Player player() {
                return player;
            }

            @Override
            public CompletableFuture<Void> enqueueWork(Runnable task) {
                // The host runs both sides on one thread, so the work runs right away.
                task.run();
                return CompletableFuture.completedFuture(null);
            }
        };
    }
}
