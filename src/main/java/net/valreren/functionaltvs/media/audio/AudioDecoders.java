package net.valreren.functionaltvs.media.audio;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

import net.valreren.functionaltvs.media.MediaFormat;

/**
 * Format → decoder dispatch. Built-ins are MP3 and WAV; further formats can be added with
 * {@link #register}.
 */
public final class AudioDecoders {

    /** Opens a decoder over the given input stream. */
    @FunctionalInterface
    public interface Factory {
        AudioDecoder open(InputStream in) throws IOException;
    }

    private static final Map<MediaFormat, Factory> FACTORIES = new EnumMap<>(MediaFormat.class);

    static {
        // Built-ins are registered once at class load; register may later replace them for the
        // same format.
        FACTORIES.put(MediaFormat.MP3, Mp3Decoder::new);
        FACTORIES.put(MediaFormat.WAV, WavDecoder::new);
    }

    private AudioDecoders() {}

    /** Register an external decoder for a format. */
    public static synchronized void register(MediaFormat format, Factory factory) {
        FACTORIES.put(format, factory);
    }

    public static synchronized boolean supports(MediaFormat format) {
        return FACTORIES.containsKey(format);
    }

    /**
     * Holds the class lock only for the lookup and the factory call; the decoder's own reads are
     * not synchronized here.
     */
    public static synchronized AudioDecoder open(MediaFormat format, InputStream in) throws IOException {
        Factory f = FACTORIES.get(format);
        if (f == null) {
            throw new IOException("No audio decoder for " + format);
        }
        return f.open(in);
    }
}
