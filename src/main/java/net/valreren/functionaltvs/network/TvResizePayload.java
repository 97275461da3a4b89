/*
 * Defines a payload of a block position plus a new width and height. It is serialized as position,
 * width, height under the "tv_resize" id.
 */
package net.valreren.functionaltvs.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.valreren.functionaltvs.FunctionalTVs;

public record TvResizePayload(BlockPos pos, int width, int height) implements CustomPacketPayload {

    public static final Type<TvResizePayload> TYPE =
            new Type<>(FunctionalTVs.id("tv_resize"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TvResizePayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeBlockPos(p.pos);
                        // Dimensions are sent as varints with no bounds check here, so zero or
                        // negative values pass through unchanged; negatives cost the full five
                        // bytes.
                        buf.writeVarInt(p.width);
                        buf.writeVarInt(p.height);
                    },
                    buf -> new TvResizePayload(
                            buf.readBlockPos(),
                            buf.readVarInt(),
                            buf.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
