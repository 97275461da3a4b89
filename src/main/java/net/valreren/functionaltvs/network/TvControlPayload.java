/*
 * Wraps a TV command as a custom packet payload: a block position, an action and a long argument.
 * The codec below turns it into bytes and back, and type() ties it to the "tv_control" id.
 */
package net.valreren.functionaltvs.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.valreren.functionaltvs.FunctionalTVs;

public record TvControlPayload(BlockPos pos, Action action, long value) implements CustomPacketPayload {

    /**
     * Shortcut for actions that carry no argument; value is sent as 0L.
     */
    public TvControlPayload(BlockPos pos, Action action) {
        this(pos, action, 0L);
    }

    /**
     * writeEnum sends the ordinal, so reordering or inserting constants changes what the other
     * side decodes.
     */
    public enum Action { PLAY, PAUSE, STOP, SEEK }

    public static final Type<TvControlPayload> TYPE =
            new Type<>(FunctionalTVs.id("tv_control"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TvControlPayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, payload) -> {
                        buf.writeBlockPos(payload.pos);
                        buf.writeEnum(payload.action);
                        // A varlong takes fewer bytes for small non-negative values; negative
                        // values cost the full ten bytes.
                        buf.writeVarLong(payload.value);
                    },
                    buf -> new TvControlPayload(
                            buf.readBlockPos(),
                            buf.readEnum(Action.class),
                            buf.readVarLong()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
