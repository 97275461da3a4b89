package net.valreren.functionaltvs.media.playback;

/**
 * A sink that accepts everything, invents a clock from wall time, and plays nothing.
 *
 * <p>The invented clock is clamped to what was actually written, so it never
 * claims to have played more than it was given.
 */
public final class NullAudioSink implements AudioSink {
    private int sampleRate;
    private int channels;
    private long framesWritten;
    /**
     * Minus one means the clock is not running, either paused or not yet started.
     */
    private long playStartNanos = -1;
    /**
     * Frames counted as played up to the last pause or flush; the wall clock adds on top of this.
     */
    private long pausedFrames;
    private boolean paused;
    private boolean finished;
    private boolean closed;

    @Override
    public synchronized void configure(int sampleRate, int channels) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        // Reconfiguring resets all counters, so the clock restarts at zero for the new format.
        flush();
    }

    @Override
    public synchronized boolean isConfigured() {
        return sampleRate > 0;
    }

    @Override
    public synchronized int sampleRate() {
        return sampleRate;
    }

    @Override
    public synchronized int channels() {
        return channels;
    }

    @Override
    public boolean write(short[] pcm, int offset, int frames) {
        // Apply backpressure like a real sink so writes follow the clock.
        while (true) {
            synchronized (this) {
                if (closed) return false;
                // The clock starts on the first write if flush did not start it and the sink is
                // not paused.
                if (playStartNanos < 0 && !paused) playStartNanos = System.nanoTime();
                // A clock that has caught up with everything written stalls there, as a real sink
                // does, so audio written late plays from now rather than counting as played.
                if (!paused && playedFrames() >= framesWritten) {
                    pausedFrames = framesWritten;
                    playStartNanos = System.nanoTime();
                }
                long ahead = framesWritten - playedFrames();
                // At 48000 Hz writes block once 72000 frames are ahead of the clock. Before
                // configure the limit is zero, so write blocks until closed or interrupted.
                if (ahead < sampleRate * 3L / 2) { // keep ~1.5s ahead, like a real buffer
                    framesWritten += frames;
                    return true;
                }
            }
            // Sleeping happens outside the lock so the clock and other calls stay usable while a
            // writer waits.
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // Interruption is reported as a refused write, with the flag restored for the
                // caller.
                return false;
            }
        }
    }

    @Override
    public synchronized long playedFrames() {
        if (sampleRate <= 0) return 0;
        long played = paused || playStartNanos < 0
            ? pausedFrames
            : pausedFrames + (System.nanoTime() - playStartNanos) * sampleRate / 1_000_000_000L;
        // Clamping stops the wall clock from running past the written audio, so an underrun looks
        // like a stall.
        return Math.min(played, framesWritten);
    }

    @Override
    public synchronized long bufferedMs() {
        return sampleRate <= 0 ? 0 : (framesWritten - playedFrames()) * 1000 / sampleRate;
    }

    @Override
    public synchronized void finish() {
        finished = true;
    }

    @Override
    public synchronized boolean isDrained() {
        return finished && playedFrames() >= framesWritten;
    }

    @Override
    public synchronized void flush() {
        framesWritten = 0;
        pausedFrames = 0;
        // While paused the clock stays stopped; otherwise it restarts now from zero.
        playStartNanos = paused ? -1 : System.nanoTime();
        finished = false;
    }

    @Override
    public synchronized void pause() {
        if (paused) return;
        // The position is frozen at pause time, so resume continues from there.
        pausedFrames = playedFrames();
        paused = true;
        playStartNanos = -1;
    }

    @Override
    public synchronized void resume() {
        if (!paused) return;
        paused = false;
        playStartNanos = System.nanoTime();
    }

    @Override
    public void setVolume(float volume) {
        // Nothing to attenuate.
    }

    @Override
    public synchronized void close() {
        // Only makes later writes fail; counters and the clock stay readable.
        closed = true;
    }
}
