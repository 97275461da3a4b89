package net.valreren.functionaltvs.media.playback;

import java.nio.file.Path;
import java.util.function.Supplier;

import net.valreren.functionaltvs.media.http.HttpSettings;

import org.jetbrains.annotations.Nullable;

/**
 * Immutable playback configuration. {@link #defaults()} returns values sized for an in-game TV
 * (low resolution, modest framerate, no FFmpeg path).
 */
public record PlaybackOptions(HttpSettings http,
                              /** Maximum output height. */
                              int maxOutputHeight,
                              /** Maximum decode height. */
                              int maxDecodeHeight,
                              /** Target video framerate cap. */
                              int maxFps,
                              /** Whether video is enabled. */
                              boolean videoEnabled,
                              /** Whether finite streams should loop back to start and replay. Live is unaffected. */
                              boolean loop,
                              /** Start position in ms. 0 = start at the beginning. */
                              long startPositionMs,
                              /** Audio sink factory. */
                              Supplier<AudioSink> audioSinkFactory,
                              /** Initial volume \u2208 [0,1]. */
                              float volume,
                              /** Optional path to a FFmpeg executable. null = FFmpeg backend unavailable. */
                              @Nullable Path ffmpeg)
{
    /** Convenience constructor with ffmpeg = null. */
    public PlaybackOptions(HttpSettings http, int maxOutputHeight, int maxDecodeHeight, int maxFps,
                           boolean videoEnabled, boolean loop, long startPositionMs,
                           Supplier<AudioSink> audioSinkFactory, float volume)
    {
        // Leaves ffmpeg null, so sources that only the ffmpeg factory supports will be rejected.
        this(http, maxOutputHeight, maxDecodeHeight, maxFps, videoEnabled, loop, startPositionMs,
             audioSinkFactory, volume, null);
    }

    public static PlaybackOptions defaults()
    {
        // Decode height 720 is above output height 480. Loop is off, playback starts at 0 ms,
        // volume is full, audio goes to a NullAudioSink, and ffmpeg is disabled.
        return new PlaybackOptions(HttpSettings.DEFAULT, 480, 720, 30, true, false, 0L, NullAudioSink::new, 1f, null);
    }

    /** Returns a new options with the start position set to {@code ms}. */
    public PlaybackOptions withStartPosition(long ms)
    {
        // Every other component, including ffmpeg, is carried over, because a record cannot be
        // partly changed.
        return new PlaybackOptions(http, maxOutputHeight, maxDecodeHeight, maxFps,
            videoEnabled, loop, ms, audioSinkFactory, volume, ffmpeg);
    }

    /** Returns a new options with the finite-stream loop flag set to {@code loop}. */
    public PlaybackOptions withLoop(boolean loop)
    {
        return new PlaybackOptions(http, maxOutputHeight, maxDecodeHeight, maxFps,
            videoEnabled, loop, startPositionMs, audioSinkFactory, volume, ffmpeg);
    }

    /** Returns a new options with the FFmpeg path set to {@code path} (use {@code null} to disable FFmpeg). */
    public PlaybackOptions withFfmpeg(@Nullable Path path)
    {
        // Passing null here makes hasFfmpeg() false, which PlaybackBackends uses to skip the
        // ffmpeg factory.
        return new PlaybackOptions(http, maxOutputHeight, maxDecodeHeight, maxFps,
            videoEnabled, loop, startPositionMs, audioSinkFactory, volume, path);
    }

    /**
     * Checks only that a path is set, not that the file exists or can run.
     */
    public boolean hasFfmpeg()
    {
        return ffmpeg != null;
    }

    @Nullable
    public Path ffmpeg()
    {
        return ffmpeg;
    }
}
