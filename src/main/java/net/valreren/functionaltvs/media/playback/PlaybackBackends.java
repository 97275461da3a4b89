package net.valreren.functionaltvs.media.playback;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.valreren.functionaltvs.media.MediaException;
import net.valreren.functionaltvs.media.MediaFormat;
import net.valreren.functionaltvs.media.MediaSource;
import net.valreren.functionaltvs.media.playback.backend.AudioStreamBackend;
import net.valreren.functionaltvs.media.playback.backend.FfmpegBackend;
import net.valreren.functionaltvs.media.playback.backend.ImageBackend;
import net.valreren.functionaltvs.media.playback.backend.MjpegBackend;
import net.valreren.functionaltvs.media.playback.backend.Mp4Backend;

/**
 * Ordered registry of {@link PlaybackBackend} factories. {@link #create} walks the list, picks
 * the first factory whose {@link Factory#supports} returns {@code true}, and creates a
 * fresh backend instance.
 *
 * <p>Register custom backends at any time with {@link #registerFirst} (priority) or
 * {@link #register} (fallback). The list is global to the JVM instance.</p>
 */
public final class PlaybackBackends
{
    /** Factory for one backend type. Each {@link #create} returns a new backend. */
    public interface Factory
    {
        /** Short, human-readable id. */
        String id();

        /** Whether this backend can play {@code source} given {@code options}. */
        boolean supports(MediaSource source, PlaybackOptions options);

        /** Construct a fresh, non-loaded backend instance. */
        PlaybackBackend create();
    }

    /**
     * Order is priority: create, candidates and supports all scan front to back and the first
     * match wins. Guarded by the class monitor; every reader and writer is a static synchronized
     * method.
     */
    private static final List<Factory> FACTORIES = new ArrayList<>();

    /**
     * Built once at class load. Entries are never removed, so registered factories live for the
     * rest of the JVM.
     */
    static
    {
        // FFmpeg is registered first so it takes priority whenever a binary is configured.
        FACTORIES.add(new Factory()
        {
            @Override public String id()
            {
                return "ffmpeg";
            }

            @Override public boolean supports(MediaSource source, PlaybackOptions options)
            {
                // A null ffmpeg path disables this factory entirely, letting the dedicated
                // backends below handle MP4 and MJPEG.
                if (!options.hasFfmpeg()) return false;
                MediaFormat f = source.format();
                // DASH sources report UNKNOWN as their format, so they are claimed only when
                // isDash() is true. FLAC, WEBM and HLS have no other backend here, so without
                // ffmpeg they fail with unsupported.
                return f == MediaFormat.MP4 || f == MediaFormat.WEBM || f == MediaFormat.HLS
                    || f == MediaFormat.FLAC || f == MediaFormat.MJPEG
                    || (f == MediaFormat.UNKNOWN && source.isDash());
            }

            @Override public PlaybackBackend create()
            {
                return new FfmpegBackend();
            }
        });

        // Dedicated paths used when no ffmpeg binary is configured.
        FACTORIES.add(simple("mp4",   Mp4Backend::new,   MediaFormat.MP4));
        // Reached for MJPEG only when the ffmpeg factory declined, or when something was
        // registered ahead of it.
        FACTORIES.add(simple("mjpeg", MjpegBackend::new, MediaFormat.MJPEG));
        FACTORIES.add(simple("image", ImageBackend::new, MediaFormat.IMAGE));
        // Sends the same three formats to one backend; any format not listed falls through to the
        // unsupported error.
        FACTORIES.add(simple("audio", AudioStreamBackend::new,
            MediaFormat.MP3, MediaFormat.OGG_VORBIS, MediaFormat.WAV));
    }

    private PlaybackBackends() {}

    public static synchronized void registerFirst(Factory factory)
    {
        // Inserting at index 0 places this ahead of ffmpeg and every earlier registration, so the
        // most recent registerFirst wins.
        FACTORIES.add(0, factory);
    }

    public static synchronized void register(Factory factory)
    {
        FACTORIES.add(factory);
    }

    /** Resolve a fresh backend for {@code source} or throw {@link MediaException#unsupported}. */
    public static synchronized PlaybackBackend create(MediaSource source, PlaybackOptions options) throws MediaException
    {
        for (Factory f : FACTORIES)
        {
            // Only the first match is created, so a factory placed later is never tried even if
            // the first backend fails to load.
            if (f.supports(source, options)) return f.create();
        }
        // An UNKNOWN format also ends up here, for example a non-DASH source with no ffmpeg
        // configured.
        throw MediaException.unsupported(source.format());
    }

    /** Snapshot of factories that claim to support {@code source}, in priority order. */
    public static synchronized List<Factory> candidates(MediaSource source, PlaybackOptions options)
    {
        List<Factory> list = new ArrayList<>();
        // The returned list is a new copy, so later registrations do not change it.
        for (Factory f : FACTORIES) if (f.supports(source, options)) list.add(f);
        return list;
    }

    /** Whether any registered factory claims to support {@code source}. */
    public static synchronized boolean supports(MediaSource source, PlaybackOptions options)
    {
        for (Factory f : FACTORIES) if (f.supports(source, options)) return true;
        return false;
    }

    /**
     * Compares by identity, which is exact for enum constants. An empty formats array makes a
     * factory that never matches.
     */
    private static Factory simple(String id, Supplier<PlaybackBackend> supplier, MediaFormat... formats)
    {
        return new Factory()
        {
            @Override public String id()
            {
                return id;
            }

            @Override public boolean supports(MediaSource source, PlaybackOptions options)
            {
                for (MediaFormat f : formats) if (f == source.format()) return true;
                return false;
            }

            @Override public PlaybackBackend create()
            {
                return supplier.get();
            }
        };
    }
}
