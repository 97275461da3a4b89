package net.valreren.functionaltvs.media.playback.backend;

import java.util.ArrayDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import net.valreren.functionaltvs.media.MediaException;
import net.valreren.functionaltvs.media.MediaSource;
import net.valreren.functionaltvs.media.playback.AudioPlaybackBackend;
import net.valreren.functionaltvs.media.playback.AudioSink;
import net.valreren.functionaltvs.media.playback.PlaybackOptions;
import net.valreren.functionaltvs.media.playback.PlaybackStatus;
import net.valreren.functionaltvs.media.playback.VideoFrame;
import net.valreren.functionaltvs.media.playback.VideoPlaybackBackend;
import net.valreren.functionaltvs.media.util.MediaExecutor;

import org.jetbrains.annotations.Nullable;

/**
 * Shared bookkeeping for decode backends: the frame pool, the pending/current frame queue, the
 * playback clock ({@code positionMs}), audio-clock resolution, play/pause/seek handling, looping
 * and the {@link PlaybackStatus} state machine.
 *
 * <p><b>Phase semantics:</b></p>
 * <ul>
 *   <li>{@link PlaybackStatus#IDLE} — constructed, never opened.</li>
 *   <li>{@link PlaybackStatus#LOADING} — opening the source.</li>
 *   <li>{@link PlaybackStatus#BUFFERING} — after open / seek; waiting for play or data.</li>
 *   <li>{@link PlaybackStatus#PLAYING} — not paused.</li>
 *   <li>{@link PlaybackStatus#PAUSED} — {@link #play} / {@link #pause} toggles between PLAYING and PAUSED.</li>
 *   <li>{@link PlaybackStatus#ENDED} — finite source ran to end.</li>
 *   <li>{@link PlaybackStatus#STOPPED} — explicit {@link #stop}; decode thread exits.</li>
 *   <li>{@link PlaybackStatus#ERROR} — terminal.</li>
 * </ul>
 *
 * <p><b>Threading.</b> {@link #play}, {@link #pause}, {@link #seek}, {@link #stop} may be
 * called from any thread. They never touch the decoder — they set volatiles and notify.</p>
 */
public abstract class AbstractPlaybackBackend implements VideoPlaybackBackend, AudioPlaybackBackend
{
    /** Default number of pooled frames. */
    private static final int POOL_SIZE = 3;

    /* ---- subclass plumbing ---- */
    protected volatile MediaSource source;
    /**
     * Null until load; getCurrentFrame falls back to 30 fps when this is null.
     */
    protected volatile PlaybackOptions options;
    private volatile PlaybackStatus status = PlaybackStatus.IDLE;
    private volatile MediaException error;
    /** Whether finite streams should loop back to start and replay. Ignored for live. */
    private volatile boolean loop;
    private volatile float volume = 1f;
    /** Signalled by user controls (play/pause/seek/stop) and the decode thread. */
    private final Object gate = new Object();
    private volatile boolean stopRequested;
    private volatile boolean paused;
    /** Pending seek target in ms (-1 = none). */
    private volatile long seekRequestMs = -1L;
    /**
     * Assigned by load and read by stop. It is null if stop runs before load.
     */
    private Thread decodeThread;

    /* ---- frame pool ---- */
    private final LinkedBlockingDeque<VideoFrame> pool = new LinkedBlockingDeque<>();
    /** Decoded frames whose PTS has not been reached yet (PTS-ascending). */
    private final ArrayDeque<VideoFrame> pending = new ArrayDeque<>();
    /** The frame currently latched for display. */
    private VideoFrame current;
    /** Wall time at which {@link #current} was latched. */
    private long lastSwitchNanos;

    /* ---- source dimensions (subclass-set) ---- */
    protected volatile int nativeWidth;
    protected volatile int nativeHeight;

    /* ---- audio ---- */
    private volatile AudioSink audioSink;

    /* ---- clock ----
     * Once audio has been written, the position follows the audio sink (first written PTS
     * plus played frames). Before that, a wall clock ({@code wallBaseMs + elapsed}) is used,
     * frozen while paused. Both are reset on every load/seek. The decode thread tags frames
     * with their PTS and the consumer side latches them when due ({@link #getCurrentFrame}).
     */
    private volatile boolean audioClock;
    private volatile long audioBasePtsMs;
    private volatile long wallBaseMs;
    private volatile long wallStartNanos;
    private volatile boolean clockRunning;

    protected volatile long durationMs = -1L;
    protected volatile boolean live;

    /**
     * With the default of three frames, acquireFrame blocks once all three are pending or current.
     */
    protected AbstractPlaybackBackend()
    {
        this(POOL_SIZE);
    }

    protected AbstractPlaybackBackend(int poolSize)
    {
        // The pool stays fixed in size; frames are recycled, never newly allocated.
        for (int i = 0; i < poolSize; i++) pool.add(new VideoFrame());
    }

    /* ---- subclass hooks ---- */

    /** Open the source (connect, probe streams). Called before the decode thread starts. */
    protected abstract void open(MediaSource source, PlaybackOptions options) throws MediaException;

    /**
     * Decode until end of stream; returning normally signals end of stream. Should respect
     * {@link #isStopRequested} and call {@link #waitIfPaused} to block cooperatively when paused.
     * Throw {@link Exception} to terminate the decode loop with an error.
     */
    protected abstract void decodeLoop() throws Exception;

    /** Seek the underlying source to {@code positionMs}. Called only for on-demand streams. */
    protected void performSeek(long positionMs) throws Exception
    {
    }

    /** Whether this source has a finite duration and supports looping. */
    protected boolean isFinite()
    {
        // Only the flag set by the subclass counts; durationMs is not consulted.
        return !live;
    }

    /* ---- lifecycle driver ---- */

    /** Opens the source and spawns the decode thread once {@link #open} returns. */
    @Override public final void load(MediaSource source, PlaybackOptions options) throws MediaException
    {
        // These fields must be set before open(), because openStream and audioSink read options.
        this.source = source;
        this.options = options;
        this.loop = options.loop();
        this.volume = options.volume();
        setStatus(PlaybackStatus.LOADING);
        try
        {
            open(source, options);
        }
        catch (MediaException e)
        {
            fail(e);
            throw e;
        }
        catch (RuntimeException e)
        {
            // Runtime errors from open are wrapped so callers see only MediaException and the
            // status becomes ERROR.
            MediaException me = MediaException.decode(e);
            fail(me);
            throw me;
        }

        // Reset playback bookkeeping to the start position.
        resetClock(live ? 0L : options.startPositionMs());
        setStatus(PlaybackStatus.BUFFERING);

        // Start paused; play() clears this.
        paused = true;
        // The decode thread starts only after the paused flag is set, so decodeLoop blocks in
        // waitIfPaused until play().
        decodeThread = MediaExecutor.newDecodeThread(this::runDecode, getClass().getSimpleName());
        decodeThread.start();
    }

    private void runDecode()
    {
        try
        {
            // Normal return means end of stream. The loop keeps running only to replay, either by
            // looping or after a seek or play from ENDED.
            while (!stopRequested)
            {
                decodeLoop();
                if (stopRequested) return;

                // End-of-stream reached. Drain queued audio before signalling end (or looping).
                AudioSink sink = this.audioSink;
                // finish() goes before the drain check, so the tail of the audio is heard before
                // ENDED or the loop restart.
                if (sink != null) sink.finish();
                while (!stopRequested && sink != null && !sink.isDrained()) Thread.sleep(20);
                if (stopRequested) return;

                // Looping skips ENDED, so status stays PLAYING across restarts.
                if (loop && isFinite())
                {
                    // Clear pending frames and restart the clock from 0.
                    restartFromStart();
                    // A set seekRequestMs wakes this wait. The next decodeLoop runs waitIfPaused,
                    // which performs the seek.
                    continue;
                }

                setStatus(PlaybackStatus.ENDED);
                // Park the decode thread until a seek or stop signals `gate`.
                synchronized (gate)
                {
                    while (!stopRequested && seekRequestMs < 0) gate.wait(200);
                }
            }
        }
        catch (InterruptedException ignored)
        {
            /* stopping */
        }
        catch (MediaException e)
        {
            // MediaException is reported even during a stop, unlike the Throwable branch below.
            fail(e);
        }
        catch (Throwable t)
        {
            // Errors that happen while stopping are dropped, so stop() wins over ERROR.
            if (!stopRequested) fail(MediaException.decode(t));
        }
    }

    /** Reset the clock and the subclass's decoder state to start over from 0. */
    protected void restartFromStart() throws Exception
    {
        resetClock(0L);
        performSeek(0L);
    }

    /* ---- controls ---- */

    @Override public void play()
    {
        // Play on an ENDED source is allowed here; it requests a seek to 0 further down.
        if (status == PlaybackStatus.ERROR || status == PlaybackStatus.STOPPED) return;
        synchronized (gate)
        {
            paused = false;
            // Re-anchor the wall clock so paused time isn't counted.
            if (!clockRunning)
            {
                // Only the start instant moves; wallBaseMs still holds the position frozen by
                // pause.
                wallStartNanos = System.nanoTime();
                clockRunning = true;
            }
            AudioSink sink = audioSink;
            if (sink != null) sink.resume();
            // A finished source replays from the start when play is pressed again.
            if (status == PlaybackStatus.ENDED) seekRequestMs = 0L;
            // Status is set to PLAYING even before data arrives, though waitIfPaused may briefly
            // set it back to BUFFERING.
            setStatus(PlaybackStatus.PLAYING);
            gate.notifyAll();
        }
    }

    /**
     * Does nothing when IDLE, ENDED, STOPPED or ERROR.
     */
    @Override public void pause()
    {
        if (!status.isActive()) return;
        synchronized (gate)
        {
            // Freeze the wall clock so paused time doesn't count toward playback.
            if (clockRunning)
            {
                // Read before clockRunning is cleared, so the frozen value includes time elapsed
                // until now.
                wallBaseMs = clockMs();
                clockRunning = false;
            }
            paused = true;
            AudioSink sink = audioSink;
            if (sink != null) sink.pause();
            setStatus(PlaybackStatus.PAUSED);
        }
    }

    /**
     * Non-blocking; it does not join the decode thread.
     */
    @Override public void stop()
    {
        // Set before notifying and interrupting, so a woken decode thread sees the stop request.
        stopRequested = true;
        synchronized (gate)
        {
            // Clearing paused lets waitIfPaused leave its wait loop and throw
            // InterruptedException.
            paused = false;
            gate.notifyAll();
        }
        Thread t = decodeThread;
        if (t != null) t.interrupt();
        AudioSink sink = this.audioSink;
        if (sink != null) sink.close();
        if (status != PlaybackStatus.ERROR) setStatus(PlaybackStatus.STOPPED);
    }

    @Override public void seek(long positionMs)
    {
        // Live streams ignore seeks. Negative targets are clamped to 0, because -1 means "no
        // seek".
        if (live) return;
        synchronized (gate)
        {
            seekRequestMs = Math.max(0L, positionMs);
            gate.notifyAll();
        }
    }

    @Override public void tick()
    {
        // Nothing to advance; frames are latched in getCurrentFrame.
    }

    /**
     * The pool is emptied, so any later acquireFrame only times out with null.
     */
    @Override public void close()
    {
        stop();
        synchronized (pending) { pending.clear(); current = null; }
        pool.clear();
    }

    /* ---- subclass utilities ---- */

    /** Whether the decode loop should exit at its next checkpoint. */
    protected final boolean isStopRequested()
    {
        // An interrupt from stop() also counts as a stop request.
        return stopRequested || Thread.currentThread().isInterrupted();
    }

    /**
     * Block while paused. Returns on play/seek/stop. If a seek is pending, performs it and
     * resets the pending queue. Subclasses should call this once per decode-loop iteration.
     *
     * @return {@code true} if a seek was just executed (caller should reset any pending packets)
     */
    protected final boolean waitIfPaused() throws Exception
    {
        // Loops so that a seek arriving during performSeek is handled before returning.
        boolean sought = false;
        while (true)
        {
            long seekTo;
            synchronized (gate)
            {
                while (paused && seekRequestMs < 0 && !stopRequested)
                {
                    gate.wait(200);
                }
                // Thrown so the stop leaves decodeLoop through runDecode's InterruptedException
                // handler.
                if (stopRequested) throw new InterruptedException();
                seekTo = seekRequestMs;
                // The request is taken and cleared under the gate, so each seek runs once.
                seekRequestMs = -1L;
            }
            if (seekTo < 0) return sought;

            setStatus(PlaybackStatus.BUFFERING);
            // The clock is reset before performSeek, so stale queued frames and audio are flushed
            // first.
            resetClock(seekTo);
            performSeek(seekTo);
            sought = true;
            if (!paused) setStatus(PlaybackStatus.PLAYING);
            // Loop back; we may have been seeked while still paused, in which case sit paused.
        }
    }

    /** Promote BUFFERING \u2192 PLAYING when not paused. Idempotent. */
    protected final void markPlaying()
    {
        // Called by subclasses after output, so a seek or load leaves BUFFERING only once data
        // flows.
        if (status == PlaybackStatus.BUFFERING && !paused) setStatus(PlaybackStatus.PLAYING);
    }

    /** Acquire a frame buffer from the pool, blocking up to {@code timeoutMs}. */
    protected final @Nullable VideoFrame acquireFrame(long timeoutMs) throws InterruptedException
    {
        // Returns null on timeout, so callers must handle having no frame.
        return pool.poll(timeoutMs, TimeUnit.MILLISECONDS);
    }

    /** Return a frame to the pool without presenting it (e.g. a stale packet during seek). */
    protected final void releaseFrame(VideoFrame frame)
    {
        pool.offer(frame);
    }

    /**
     * Push a fully-prepared frame onto the pending queue. Subclass is responsible for setting
     * {@link VideoFrame#ptsMs}.
     */
    protected final void submitFrame(VideoFrame frame)
    {
        // Subclasses must submit frames in ascending PTS order, because getCurrentFrame stops at
        // the first frame that is not yet due.
        synchronized (pending)
        {
            pending.addLast(frame);
        }
    }

    /** Return all pending frames (decoded but not yet due) to the pool. Used on seek. */
    protected final void clearPendingFrames()
    {
        synchronized (pending)
        {
            VideoFrame f;
            while ((f = pending.pollFirst()) != null) pool.offer(f);
        }
    }

    /** Returns the shared {@link AudioSink}, creating and configuring it for the given PCM format as needed. */
    protected final AudioSink audioSink(int sampleRate, int channels)
    {
        AudioSink sink = this.audioSink;
        if (sink == null)
        {
            // Created lazily on first use; its volume and pause state are copied from the backend.
            sink = options.audioSinkFactory().get();
            sink.setVolume(volume);
            this.audioSink = sink;
            // A stop that ran before the sink existed could not close it, so it is closed here.
            if (stopRequested) sink.close();
            // An AudioSink created while paused must not start playing.
            if (paused) sink.pause();
        }
        // Configuration is repeated only when the format changes or the sink is not yet
        // configured.
        if (!sink.isConfigured() || sink.sampleRate() != sampleRate || sink.channels() != channels)
        {
            sink.configure(sampleRate, channels);
        }
        return sink;
    }

    /** Push PCM audio to the sink; the first write anchors the audio clock at {@code ptsMs}. */
    protected final boolean writeAudio(AudioSink sink, short[] pcm, int offset, int frames, long ptsMs)
    {
        // Only the first write after a reset sets the base. Later PTS values are ignored and the
        // position comes from playedFrames.
        if (!audioClock)
        {
            audioBasePtsMs = ptsMs;
            audioClock = true;
        }
        return sink.write(pcm, offset, frames);
    }

    /** Reset all clock state and flush pending frames and audio — the backend's next read starts at {@code positionMs}. */
    protected final void resetClock(long positionMs)
    {
        // Holding the gate keeps the clock fields consistent with play and pause.
        synchronized (gate)
        {
            wallBaseMs = positionMs;
            wallStartNanos = System.nanoTime();
            audioClock = false;
            audioBasePtsMs = positionMs;
            AudioSink sink = audioSink;
            if (sink != null) sink.flush();
            clearPendingFrames();
        }
    }

    /**
     * Example: base 5000 ms, 88200 frames played at 44100 Hz gives 5000 + 2000 = 7000 ms.
     */
    protected final long clockMs()
    {
        AudioSink sink = audioSink;
        if (audioClock && sink != null && sink.isConfigured())
        {
            // Uses the sink's sample rate at call time; a rate of 0 would throw.
            return audioBasePtsMs + (sink.playedFrames() * 1000L) / sink.sampleRate();
        }
        // A paused wall clock and one never started both read the frozen base.
        if (!clockRunning) return wallBaseMs;
        return wallBaseMs + (System.nanoTime() - wallStartNanos) / 1_000_000L;
    }

    protected final void setStatus(PlaybackStatus s)
    {
        this.status = s;
    }

    protected final void fail(MediaException e)
    {
        this.error = e;
        this.status = PlaybackStatus.ERROR;
        AudioSink sink = this.audioSink;
        if (sink != null) sink.close();
    }

    /* ---- accessors ---- */

    /**
     * Returns the frame that should be displayed at the clock's current position.
     * The best available frame is the <em>latest</em> head whose PTS ≤ position; older due
     * frames are recycled to the pool.
     *
     * <p>Pacing: a due frame that is newer than the current one but less than
     * {@code 1000 / maxFps - 2} ms ahead of it is dropped, capping how fast frames switch.</p>
     */
    @Override public @Nullable VideoFrame getCurrentFrame()
    {
        // Read once, so every frame in this call is compared against the same instant.
        long clock = clockMs();
        // ~2 ms margin so small jitter doesn't cause dropped frames.
        long minIntervalMs = 1000L / Math.max(1, options != null ? options.maxFps() : 30) - 2L;
        synchronized (pending)
        {
            VideoFrame due = null;
            while (!pending.isEmpty())
            {
                VideoFrame head = pending.peekFirst();
                // Untimed (PTS = -1) frames pass immediately. Timed frames wait until due.
                if (head.ptsMs < 0 || head.ptsMs <= clock) {
                    // Only the newest due frame is kept; older due frames go back to the pool.
                    if (due != null) pool.offer(due);
                    due = pending.pollFirst();
                } else {
                    break;
                }
            }
            if (due != null)
            {
                // Drop a timed frame that follows the current one too closely.
                boolean tooSoon = current != null && due.ptsMs >= 0 && current.ptsMs >= 0
                    && (due.ptsMs - current.ptsMs) < minIntervalMs
                    && due.ptsMs > current.ptsMs;
                // A frame dropped here is not shown, and current stays latched.
                if (tooSoon)
                {
                    pool.offer(due);
                }
                else
                {
                    // The previous frame is recycled only after it has been replaced.
                    if (current != null) pool.offer(current);
                    current = due;
                    lastSwitchNanos = System.nanoTime();
                }
            }
            return current;
        }
    }

    @Override public PlaybackStatus status()
    {
        return status;
    }

    @Override public @Nullable MediaException error()
    {
        return error;
    }

    @Override public long positionMs()
    {
        // Live sources always report position 0. Negative clock values are clamped to 0.
        return live ? 0L : Math.max(0L, clockMs());
    }

    @Override public long durationMs()
    {
        return durationMs;
    }

    @Override public boolean hasVideo()
    {
        // Depends on the subclass setting nativeWidth; audio-only backends report false.
        return nativeWidth > 0;
    }

    @Override public boolean hasAudio()
    {
        // Audio counts as present only after the first audioSink() call.
        return audioSink != null;
    }

    @Override public AudioSink audioSink()
    {
        return audioSink;
    }

    @Override public int videoWidth()
    {
        return nativeWidth;
    }

    @Override public int videoHeight()
    {
        return nativeHeight;
    }

    @Override public void setVolume(float volume)
    {
        this.volume = volume;
        AudioSink sink = this.audioSink;
        if (sink != null) sink.setVolume(volume);
    }

    @Override public void setLoop(boolean loop)
    {
        this.loop = loop;
    }

    protected final boolean isLoop()
    {
        return loop;
    }

    protected final boolean isPaused()
    {
        return paused;
    }
}
