package net.valreren.functionaltvs.media.playback;

import org.jetbrains.annotations.Nullable;

/**
 * {@link PlaybackBackend} that can produce video frames.
 */
public interface VideoPlaybackBackend extends PlaybackBackend
{
    /**
     * Returns the frame that should be displayed at the current playback position. Consumers
     * should compare {@link VideoFrame#serial} against the last value they uploaded to decide
     * whether to re-upload.
     *
     * <p>If no new frame is currently due, the previously-latched frame is returned
     * (or {@code null} before the first frame arrives).</p>
     *
     * <p><b>Caller responsibility:</b> the returned reference must not be held past the next
     * call, since the underlying buffer may be reused.</p>
     */
    @Nullable VideoFrame getCurrentFrame();

    /** Source video width in pixels, or 0 if unknown. */
    int videoWidth();

    /** Source video height in pixels, or 0 if unknown. */
    int videoHeight();
}
