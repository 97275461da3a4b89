/*
 * Carries, from server to client, every boombox session held by one player in a single packet. The
 * encoder writes the player's UUID, a VarInt count, then each BoomboxData through that type's own
 * codec. The decoder reads the same fields in the same order, so the two lambdas must change
 * together. The payload is registered client-bound, and the client handler runs it on the client's
 * main thread.
 */
package net.valreren.functionaltvs.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.valreren.functionaltvs.FunctionalTVs;
import net.valreren.functionaltvs.boombox.BoomboxData;

/**
 * S2C – todas las sesiones boombox de un jugador portador, en un solo paquete.
 * El id identifica al jugador que las lleva.
 */
public record BoomboxCarrierSyncPayload(UUID player, List<BoomboxData> sessions) implements CustomPacketPayload {

    public static final Type<BoomboxCarrierSyncPayload> TYPE =
            new Type<>(FunctionalTVs.id("boombox_carriers"));

    public static final StreamCodec<RegistryFriendlyByteBuf, BoomboxCarrierSyncPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeUUID(p.player);
                // The count must come before the entries because the decoder reads it first to
                // learn how many sessions follow; two sessions give a count of 2 followed by two
                // encoded entries.
                buf.writeVarInt(p.sessions.size());
                for (BoomboxData d : p.sessions) {
                    BoomboxData.STREAM_CODEC.encode(buf, d);
                }
            },
            buf -> {
                UUID id = buf.readUUID();
                int n = buf.readVarInt();
                // capacidad inicial acotada; el número real lo da el paquete
                List<BoomboxData> list = new ArrayList<>(Math.min(n, 64));
                for (int i = 0; i < n; i++) {
                    list.add(BoomboxData.STREAM_CODEC.decode(buf));
                }
                return new BoomboxCarrierSyncPayload(id, list);
            });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
