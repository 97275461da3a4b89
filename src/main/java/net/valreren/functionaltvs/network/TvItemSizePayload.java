/*
 * Defines a payload made of a hand and two integer dimensions. Its stream codec writes and reads
 * them in the same order, under the "tv_item_size" type id.
 */
package net.valreren.functionaltvs.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.InteractionHand;
import net.valreren.functionaltvs.FunctionalTVs;

/**
 * Client → server to change the size of the TV item held in the given hand.
 *
 * <p>{@code width} / {@code height} are the new dimensions.
 */
public record TvItemSizePayload(InteractionHand hand, int width, int height) implements CustomPacketPayload {

    public static final Type<TvItemSizePayload> TYPE =
            new Type<>(FunctionalTVs.id("tv_item_size"));

    /**
     * The encoder and decoder must keep the same field order (hand, width, height); a mismatch
     * would misread every field after it.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, TvItemSizePayload> STREAM_CODEC =
            StreamCodec.of(
                    (buf, p) -> {
                        buf.writeEnum(p.hand);
                        // Width and height go as varints with no range check in the codec, so
                        // zero, negative or huge values arrive exactly as sent.
                        buf.writeVarInt(p.width);
                        buf.writeVarInt(p.height);
                    },
                    buf -> new TvItemSizePayload(
                            buf.readEnum(InteractionHand.class),
                            buf.readVarInt(),
                            buf.readVarInt()));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
