/*
 * Sends a status or error message to one client as a translation key plus string arguments, and
 * the client builds the localized text from them. The codec writes the key, the argument count,
 * each argument and then the error flag, and reads them back in that order. The error and info
 * factories differ only in that flag.
 */
package net.valreren.functionaltvs.network;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.valreren.functionaltvs.FunctionalTVs;

/**
 * S2C – mensaje de estado hacia el cliente que hizo la petición. Se envía una clave de
 * traducción con sus argumentos; el texto lo forma el cliente.
 */
public record MediaFeedbackPayload(String translationKey, List<String> args, boolean error)
        implements CustomPacketPayload {

    public static final Type<MediaFeedbackPayload> TYPE = new Type<>(FunctionalTVs.id("media_feedback"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MediaFeedbackPayload> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeUtf(p.translationKey);
                buf.writeVarInt(p.args.size());
                for (String arg : p.args) {
                    // Each argument is limited to 1024 characters and the decoder reads with the
                    // same limit, so the two values must stay equal.
                    buf.writeUtf(arg, 1024);
                }
                buf.writeBoolean(p.error);
            },
            buf -> {
                String key = buf.readUtf();
                int n = buf.readVarInt();
                List<String> args = new ArrayList<>(Math.min(n, 8));
                for (int i = 0; i < n; i++) {
                    args.add(buf.readUtf(1024));
                }
                return new MediaFeedbackPayload(key, args, buf.readBoolean());
            });

    /**
     * List.of rejects null elements, so passing a null argument throws here rather than when the
     * packet is written.
     */
    public static MediaFeedbackPayload error(String translationKey, String... args) {
        return new MediaFeedbackPayload(translationKey, List.of(args), true);
    }

    public static MediaFeedbackPayload info(String translationKey, String... args) {
        return new MediaFeedbackPayload(translationKey, List.of(args), false);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
