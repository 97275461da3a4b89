package net.valreren.functionaltvs.media.playback;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.valreren.functionaltvs.media.MediaException;
import net.valreren.functionaltvs.media.MediaSource;
import net.valreren.functionaltvs.media.resolver.MediaResolver;
import net.valreren.functionaltvs.media.resolver.ResolveContext;
import net.valreren.functionaltvs.media.util.MediaExecutor;

import org.jetbrains.annotations.Nullable;

/**
 * The entry point for playing media.
 *
 * <p>The resolving, the backend choice and the fallback chain all live behind
 * this class.
 *
 * <p>The player is created immediately but resolves <em>asynchronously</em> on a
 * background executor. Until then {@link #status()} is {@code LOADING} and there
 * is nothing to draw.
 *
 * <p>Control methods are synchronized; {@link #status()} can be polled from
 * anywhere, and {@link #tick()} advances the backend.
 */
public final class MediaPlayer implements AutoCloseable {
    /**
     * RESOLVING and LOADING both report LOADING; CLOSED is terminal and is checked at every async
     * step so a late callback cannot revive the player.
     */
    private enum Phase { RESOLVING, LOADING, READY, FAILED, CLOSED }

    private final PlaybackOptions options;

    private volatile Phase phase = Phase.RESOLVING;
    private volatile @Nullable MediaSource source;
    private volatile @Nullable PlaybackBackend backend;
    private volatile @Nullable MediaException error;
    private volatile String backendId = "";

    // What the caller asked for, remembered until a backend exists to receive it.
    private volatile boolean wantPlaying;
    private volatile float volume;
    private volatile boolean loop;
    /**
     * Minus one means no seek pending; any value of zero or more is applied once a backend loads.
     */
    private volatile long pendingSeekMs = -1;

    private MediaPlayer(PlaybackOptions options) {
        this.options = options;
        this.volume = options.volume();
        this.loop = options.loop();
    }

    /**
     * Start playing the source a locator points at. Returns immediately;
     * resolution and backend selection happen on a background thread.
     */
    public static MediaPlayer open(String url, ResolveContext resolveContext, PlaybackOptions options,
                                   int maxUrlLength, List<String> allowedHosts,
                                   List<String> blockedHosts) {
        var player = new MediaPlayer(options);
        // Failures in resolving or in onResolved itself both land in onFailed, wrapped in
        // CompletionException.
        MediaResolver.resolve(url, resolveContext, maxUrlLength, allowedHosts, blockedHosts)
            .thenAcceptAsync(player::onResolved, MediaExecutor.get())
            .exceptionally(t -> { player.onFailed(t); return null; });
        return player;
    }

    /** Open an already-resolved source; loading happens on a background thread. */
    public static MediaPlayer open(MediaSource source, PlaybackOptions options) {
        var player = new MediaPlayer(options);
        // A failure in onResolved lands in onFailed, as it does for the resolving open above.
        CompletableFuture.runAsync(() -> player.onResolved(source), MediaExecutor.get())
            .exceptionally(t -> { player.onFailed(t); return null; });
        return player;
    }

    private void onResolved(MediaSource resolved) {
        // This unlocked check is only an early exit; the locked check below decides whether to
        // keep a backend.
        if (phase == Phase.CLOSED) return; // closed while we were resolving
        this.source = resolved;
        phase = Phase.LOADING;

        // Walk the backend chain; if none loads, the last backend's error is the error.
        PlaybackBackend created = null;
        Throwable lastError = null;
        List<PlaybackBackends.Factory> candidates = PlaybackBackends.candidates(resolved, options);
        if (candidates.isEmpty()) {
            onFailed(MediaException.unsupported(resolved.format()));
            return;
        }
        for (var factory : candidates) {
            if (phase == Phase.CLOSED) return;
            // Each candidate that fails to load is closed before the next is tried, so only the
            // chosen backend stays open.
            PlaybackBackend candidate = factory.create();
            try {
                candidate.load(resolved, options);
                created = candidate;
                backendId = factory.id();
                break;
            } catch (Throwable t) {
                lastError = t;
                try { candidate.close(); } catch (RuntimeException ignored) {}
            }
        }
        if (created == null) {
            onFailed(lastError != null ? lastError : MediaException.unsupported(resolved.format()));
            return;
        }

        // Lock shared with the control methods so no play, seek or volume call slips between
        // installing the backend and replaying the saved state.
        synchronized (this) {
            if (phase == Phase.CLOSED) { created.close(); return; }
            backend = created;
            phase = Phase.READY;
            // Apply everything the caller asked for before the backend existed.
            created.setVolume(volume);
            created.setLoop(loop);
            // The seek is applied before play so playback starts at the requested position.
            if (pendingSeekMs >= 0) {
                created.seek(pendingSeekMs);
                pendingSeekMs = -1;
            }
            if (wantPlaying) created.play();
        }
    }

    private void onFailed(Throwable t) {
        // Exceptions arriving through the future chain are unwrapped to their real cause.
        Throwable cause = t instanceof CompletionException && t.getCause() != null
            ? t.getCause() : t;
        this.error = cause instanceof MediaException me ? me : MediaException.decode(cause);
        // A failure after close leaves the phase at CLOSED, but the error is still recorded.
        if (phase != Phase.CLOSED) phase = Phase.FAILED;
    }

    // --- Control — safe to call at any phase --------------------------------

    public synchronized void play() {
        wantPlaying = true;
        var b = backend;
        if (b != null) b.play();
    }

    public synchronized void pause() {
        wantPlaying = false;
        var b = backend;
        if (b != null) b.pause();
    }

    public synchronized void seek(long positionMs) {
        var b = backend;
        if (b != null) b.seek(positionMs);
        else pendingSeekMs = positionMs;
    }

    public synchronized void setVolume(float v) {
        volume = v;
        var b = backend;
        if (b != null) b.setVolume(v);
    }

    public synchronized void setLoop(boolean l) {
        loop = l;
        var b = backend;
        if (b != null) b.setLoop(l);
    }

    /** Advance one tick. No-op until a backend is loaded. */
    public void tick() {
        var b = backend;
        if (b != null) b.tick();
    }

    @Override
    public void close() {
        // The backend is closed outside the lock so a slow close cannot block the control methods.
        PlaybackBackend b;
        synchronized (this) {
            phase = Phase.CLOSED;
            b = backend;
            backend = null;
        }
        if (b != null) b.close();
    }

    // --- Queries ------------------------------------------------------------

    public PlaybackStatus status() {
        return switch (phase) {
            case RESOLVING, LOADING -> PlaybackStatus.LOADING;
            // A backend can be null here only if close raced in; it reports STOPPED.
            case READY -> { var b = backend; yield b != null ? b.status() : PlaybackStatus.STOPPED; }
            case FAILED -> PlaybackStatus.ERROR;
            case CLOSED -> PlaybackStatus.STOPPED;
        };
    }

    /** True only while the resolver is still working. */
    public boolean isResolving() { return phase == Phase.RESOLVING; }

    public @Nullable MediaException error() {
        var e = error;
        // A player-level error wins over the backend's own error.
        if (e != null) return e;
        var b = backend;
        return b != null ? b.error() : null;
    }

    public @Nullable MediaSource source() { return source; }

    public @Nullable String title() {
        var s = source;
        return s != null ? s.title() : null;
    }

    /** The frame to draw now, or null when there is none. */
    public @Nullable VideoFrame getCurrentFrame() {
        var b = backend;
        return b instanceof VideoPlaybackBackend v ? v.getCurrentFrame() : null;
    }

    public boolean hasVideo() {
        var b = backend;
        return b != null && b.hasVideo();
    }

    public boolean hasAudio() {
        var b = backend;
        return b != null && b.hasAudio();
    }

    public int videoWidth() {
        var b = backend;
        return b instanceof VideoPlaybackBackend v ? v.videoWidth() : 0;
    }

    public int videoHeight() {
        var b = backend;
        return b instanceof VideoPlaybackBackend v ? v.videoHeight() : 0;
    }

    public long positionMs() {
        var b = backend;
        return b != null ? b.positionMs() : 0;
    }

    /** Duration in ms, or -1 when there is no backend yet. */
    public long durationMs() {
        var b = backend;
        return b != null ? b.durationMs() : -1;
    }

    /** The sink audio renderers feed, or null when the backend has none. */
    public @Nullable AudioSink audioSink() {
        var b = backend;
        return b instanceof AudioPlaybackBackend a ? a.audioSink() : null;
    }

    public PlaybackOptions options() { return options; }

    /** Which backend is actually in use. Empty until one has loaded. */
    public String backendId() { return backendId; }
}
