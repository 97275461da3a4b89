/*
 * Bundles volume, brightness, a loop flag, a quality and an access mode for the TV at a block
 * position into one "tv_settings" payload. Its codec writes the six fields in declaration order
 * and reads them back in that same order.
 */
package net.valreren.functionaltvs.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.valreren.functionaltvs.FunctionalTVs;
import net.valreren.functionaltvs.tv.TvAccess;
import net.valreren.functionaltvs.tv.TvQuality;

public record TvSettingsPayload(BlockPos pos, float volume, float brightness,
                                boolean loop, TvQuality quality,
                                TvAccess access) implements CustomPacketPayload {

    public static final Type<TvSettingsPayload> TYPE =
            new Type<>(FunctionalTVs.id("tv_settings"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TvSettingsPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeBlockPos(p.pos);
                        // Floats are written as raw four-byte values with no clamping, so
                        // out-of-range or NaN volume and brightness arrive as sent.
                        buf.writeFloat(p.volume);
                        buf.writeFloat(p.brightness);
                        buf.writeBoolean(p.loop);
                        // Both enums travel as ordinals, so TvQuality and TvAccess must keep their
                        // constant order for both sides to agree.
                        buf.writeEnum(p.quality);
                        buf.writeEnum(p.access);
                    },
                    buf -> new TvSettingsPayload(
                            buf.readBlockPos(),
                            buf.readFloat(),
                            buf.readFloat(),
                            buf.readBoolean(),
                            buf.readEnum(TvQuality.class),
                            buf.readEnum(TvAccess.class)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
