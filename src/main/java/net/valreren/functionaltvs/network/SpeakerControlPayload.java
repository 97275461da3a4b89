/*
 * Asks the server to link a speaker to the nearest TV, unlink it, or set its volume. The codec
 * writes the block position, the action and a float value in that order, and the decoder reads
 * them back the same way.
 */
package net.valreren.functionaltvs.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.valreren.functionaltvs.FunctionalTVs;

/**
 * C2S – altavoces: enlazar con la TV más cercana, desenlazar o ajustar su volumen.
 */
public record SpeakerControlPayload(BlockPos pos, SpeakerControlPayload.Action action, float value) implements CustomPacketPayload {

    public static final Type<SpeakerControlPayload> TYPE = new Type<>(FunctionalTVs.id("speaker_control"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SpeakerControlPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeBlockPos(p.pos);
                buf.writeEnum(p.action);
                buf.writeFloat(p.value);
            },
            buf -> new SpeakerControlPayload(buf.readBlockPos(), buf.readEnum(Action.class), buf.readFloat()));

    /**
     * writeEnum sends the constant's ordinal, so reordering or inserting constants changes what
     * existing values mean once sent.
     */
    public enum Action {
        LINK_NEAREST,
        UNLINK,
        SET_VOLUME
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
