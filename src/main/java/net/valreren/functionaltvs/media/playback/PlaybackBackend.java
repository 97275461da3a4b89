package net.valreren.functionaltvs.media.playback;

import net.valreren.functionaltvs.media.MediaException;
import net.valreren.functionaltvs.media.MediaSource;

import org.jetbrains.annotations.Nullable;

/**
 * One way of turning a {@link MediaSource} into motion.
 *
 * <p>Callers use a {@link MediaPlayer}, which picks and drives a backend.
 */
public interface PlaybackBackend extends AutoCloseable {
    /**
     * Acquire the source: open files, start decoders. Throws on failure —
     * {@link MediaPlayer} turns that into a {@code FAILED} state, so callers see a
     * state and never an exception from the playback path.
     */
    void load(MediaSource source, PlaybackOptions options) throws MediaException;

    void play();

    void pause();

    void stop();

    /**
     * Called once after load even when the caller seeked earlier, and before play.
     */
    void seek(long positionMs);

    /** Advance decoding to the current position. */
    void tick();

    PlaybackStatus status();

    @Nullable
    MediaException error();

    /** Current position in ms. */
    long positionMs();

    /** Duration in ms. */
    long durationMs();

    boolean hasVideo();

    boolean hasAudio();

    void setVolume(float volume);

    /**
     * Also applied right after load, before any play.
     */
    void setLoop(boolean loop);

    /**
     * May be called after a failed load, so it must cope with partially acquired resources.
     */
    @Override
    void close();
}
