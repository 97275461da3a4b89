/*
 * Pairs a block position with a URL string in a payload registered as "tv_media". It is encoded as
 * the position, then the string.
 */
package net.valreren.functionaltvs.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.valreren.functionaltvs.FunctionalTVs;

public record TvMediaChangePayload(BlockPos pos, String url) implements CustomPacketPayload {

    public static final Type<TvMediaChangePayload> TYPE =
            new Type<>(FunctionalTVs.id("tv_media"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TvMediaChangePayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, payload) -> {
                        buf.writeBlockPos(payload.pos);
                        // The 4096 limit applies both ways: writeUtf fails on a longer string when
                        // encoding, and readUtf rejects one when decoding.
                        buf.writeUtf(payload.url, 4096);
                    },
                    buf -> new TvMediaChangePayload(
                            buf.readBlockPos(),
                            buf.readUtf(4096)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
