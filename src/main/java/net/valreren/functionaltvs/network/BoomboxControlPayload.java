package net.valreren.functionaltvs.network;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.InteractionHand;
import net.valreren.functionaltvs.FunctionalTVs;

/**
 * C2S – manejo de una boombox. Una sola clase con acción; el servidor valida cada petición.
 *
 * Blanco:
 *  - bloque en el mundo: {@code isBlock=true}, se usa {@link #pos};
 *  - ítem en la mano: {@code isBlock=false}, la mano viaja en {@link #hand} y el servidor
 *    comprueba que en esa mano siga habiendo una boombox.
 *
 * {@link #value} (volumen) y {@link #flag} (loop/share) según la acción.
 */
public record BoomboxControlPayload(
        boolean isBlock,
        BlockPos pos,
        InteractionHand hand,
        BoomboxControlPayload.Action action,
        String url,
        float value,
        boolean flag
) implements CustomPacketPayload {

    public static final Type<BoomboxControlPayload> TYPE = new Type<>(FunctionalTVs.id("boombox_control"));

    /**
     * Every field is written whatever the action, so block payloads still carry a hand and item
     * payloads still carry a position. The decoder reads the fields in exactly this order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BoomboxControlPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeBoolean(p.isBlock);
                buf.writeBlockPos(p.pos);
                buf.writeEnum(p.hand);
                buf.writeEnum(p.action);
                // The URL is capped at 4096 characters on both sides. A longer string fails to
                // encode here and fails to decode on the server.
                buf.writeUtf(p.url, 4096);
                buf.writeFloat(p.value);
                buf.writeBoolean(p.flag);
            },
            buf -> new BoomboxControlPayload(buf.readBoolean(), buf.readBlockPos(), buf.readEnum(InteractionHand.class),
                    buf.readEnum(Action.class),
                    buf.readUtf(4096), buf.readFloat(), buf.readBoolean()));

    /** Acciones que tocan {@link #url} / {@link #value} / {@link #flag}. */
    public enum Action { SET_MEDIA, PLAY, PAUSE, STOP, SET_VOLUME, SET_LOOP, SET_SHARE }

    /** Fábrica para una boombox de bloque. No valida; eso lo hace el servidor. */
    public static BoomboxControlPayload forBlock(BlockPos pos, Action action, String url, float value, boolean flag) {
        // The hand is ignored for block targets but cannot be null, because writeEnum needs a
        // value. MAIN_HAND only fills the slot.
        return new BoomboxControlPayload(true, pos, InteractionHand.MAIN_HAND, action, url, value, flag);
    }

    /** Fábrica para una boombox en la mano. El servidor valida el ítem en esa mano. */
    public static BoomboxControlPayload forItem(InteractionHand hand, Action action, String url, float value, boolean flag) {
        // BlockPos.ZERO fills the position for item targets. The server reads pos only when
        // isBlock is true.
        return new BoomboxControlPayload(false, BlockPos.ZERO, hand, action, url, value, flag);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
