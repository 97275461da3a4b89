/*
 * Streams 16-bit PCM to OpenAL, copying the same audio to one OpenAL source per emitter. A
 * producer calls write, which splits interleaved samples into 50 ms direct buffers on a Java queue
 * under lock and blocks while 2.5 s or more is waiting. The render thread calls pump, which
 * reclaims played buffers, moves chunks from the Java queue into every source, applies gain,
 * position and low-pass filtering, and caches the first source's sample offset. playedFrames adds
 * time elapsed since that cache, and flush only sets a flag that pump acts on. If OpenAL cannot be
 * set up, playSilently drains the queue at real-time rate instead.
 */
package net.valreren.functionaltvs.client.media;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.valreren.functionaltvs.FunctionalTVs;
import net.valreren.functionaltvs.config.ClientConfig;
import net.valreren.functionaltvs.media.playback.AudioSink;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.openal.AL;
import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.openal.EXTEfx;

/** OpenAL audio sink: PCM is queued on the Java side and streamed into one OpenAL source per emitter. */
public final class OpenAlAudioSink implements AudioSink {
    /**
     * Chunk length for write; at 48000 Hz each chunk holds 2400 frames.
     */
    private static final int CHUNK_FRAMES_MS = 50;
    /**
     * write blocks while the Java queue holds at least this much audio.
     */
    private static final long MAX_JAVA_QUEUE_MS = 2500;
    /**
     * pump stops feeding once the primary source has this much queued; with 50 ms chunks that is
     * 16 buffers.
     */
    private static final long MAX_AL_QUEUE_MS = 800;
    /**
     * Buffers generated per source; feeding also stops when any source runs out of free buffers.
     */
    private static final int AL_BUFFER_COUNT = 24;
    /**
     * Passed to alSourcei as a per-source parameter; applySpatial sets it to 0 for
     * listener-relative emitters and to inverse-distance-clamped for positioned ones.
     */
    private static final int AL_DISTANCE_MODEL = 0xD000;

    /** One sound source: a world position with its volume and muffling gains, or player-local when {@code position} is null. */
    public record Emitter(@Nullable Vec3 position, float gain, float occlusion) {
        /**
         * Full gain and no occlusion, played relative to the listener.
         */
        public static final Emitter AT_LISTENER = new Emitter(null, 1f, 0f);
    }

    /**
     * A buffer on a source, with its frame count and the chunk it was filled from, so catchUp can
     * upload the same data to a new source.
     */
    private record Queued(int buffer, long frames, ByteBuffer data) {
    }

    /**
     * OpenAL state for one emitter; index 0 in sources is the primary whose progress drives
     * position reporting.
     */
    private static final class AlSource {
        int source = -1;
        int filter = -1;
        final ArrayDeque<Integer> freeBuffers = new ArrayDeque<>();
        final ArrayDeque<Queued> queued = new ArrayDeque<>();
        /**
         * Sum of frames in queued; reduced as pump reclaims processed buffers.
         */
        long queuedFrames;
        Emitter emitter = Emitter.AT_LISTENER;
        /**
         * Forces applySpatial to resend position and distance parameters.
         */
        boolean dirty = true;
    }

    /**
     * Guards javaQueue and javaQueuedFrames, and carries wait/notify between blocked writers and
     * the consumers.
     */
    private final Object lock = new Object();
    private final ArrayDeque<ByteBuffer> javaQueue = new ArrayDeque<>();
    private long javaQueuedFrames;
    private volatile int sampleRate;
    private volatile int channels;
    private volatile boolean paused;
    private volatile boolean finished;
    private volatile boolean closed;
    /**
     * Set by flushLocked; pump clears it after stopping and emptying every OpenAL source.
     */
    private volatile boolean flushRequested;

    private final List<AlSource> sources = new ArrayList<>();
    private volatile List<Emitter> emitters = List.of(Emitter.AT_LISTENER);
    /**
     * Once set it stays set, and pump only runs playSilently.
     */
    private boolean alFailed;
    private boolean efxChecked;
    private boolean efxAvailable;

    /**
     * Frames of primary buffers fully played; with cachedOffset, the offset inside the current
     * buffer at the last pump, it gives the position.
     */
    private volatile long playedBase;
    private volatile long cachedOffset;
    private volatile long cachedAtNanos;
    private volatile boolean sourcePlaying;

    private volatile float volume = 1f;
    private volatile float maxDistance = 32f;
    private volatile SoundSource category = SoundSource.RECORDS;
    private volatile Vec3 listener = Vec3.ZERO;

    @Override
    public void configure(int sampleRate, int channels) {
        synchronized (lock) {
            // An unchanged format returns early, so repeated configure calls do not flush.
            if (this.sampleRate == sampleRate && this.channels == channels) {
                return;
            }
            this.sampleRate = sampleRate;
            // Clamped to 1 or 2 because only MONO16 and STEREO16 formats are used.
            this.channels = Math.max(1, Math.min(2, channels));
            // Queued audio in the old format is discarded.
            flushLocked();
        }
    }

    @Override
    public boolean isConfigured() {
        return sampleRate > 0;
    }

    @Override
    public int sampleRate() {
        return sampleRate;
    }

    @Override
    public int channels() {
        return channels;
    }

    @Override
    public boolean write(short[] pcm, int offset, int frames) {
        // Zero or negative frame counts write nothing and report success unless closed.
        if (frames <= 0) {
            return !closed;
        }
        int ch = channels;
        int rate = sampleRate;
        if (rate <= 0) {
            return false;
        }
        // For example 44100 Hz gives 2205 frames per chunk.
        int chunkFrames = rate * CHUNK_FRAMES_MS / 1000;
        int done = 0;
        while (done < frames) {
            int n = Math.min(chunkFrames, frames - done);
            ByteBuffer buf = ByteBuffer.allocateDirect(n * ch * Short.BYTES).order(ByteOrder.nativeOrder());
            // pcm is interleaved, so frame index times channels gives the sample index.
            int start = offset + done * ch;
            for (int i = 0; i < n * ch; i++) {
                buf.putShort(pcm[start + i]);
            }
            buf.flip();
            synchronized (lock) {
                // At 48000 Hz this waits while 120000 or more frames are queued; the 40 ms timeout
                // rechecks even without a notify from pump, flush or close.
                while (!closed && javaQueuedFrames * 1000 / rate >= MAX_JAVA_QUEUE_MS) {
                    try {
                        lock.wait(40);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag; chunks already queued by this call stay
                        // queued.
                        Thread.currentThread().interrupt();
                        return false;
                    }
                }
                // A close during the wait drops this chunk.
                if (closed) {
                    return false;
                }
                javaQueue.addLast(buf);
                javaQueuedFrames += n;
                done += n;
            }
        }
        return true;
    }

    @Override
    public long playedFrames() {
        if (sampleRate <= 0) {
            return 0;
        }
        // Position as of the last pump.
        long played = playedBase + cachedOffset;
        if (sourcePlaying && !paused) {
            // Extrapolates since the last pump, capped at a quarter second (12000 frames at 48000
            // Hz), so a stalled pump cannot run the clock far ahead.
            long elapsed = (System.nanoTime() - cachedAtNanos) * sampleRate / 1_000_000_000L;
            played += Math.min(elapsed, sampleRate / 4);
        }
        return played;
    }

    @Override
    public long bufferedMs() {
        if (sampleRate <= 0) {
            return 0;
        }
        long queued;
        synchronized (lock) {
            queued = javaQueuedFrames;
        }
        // Primary frames queued in OpenAL minus the offset already played within its current
        // buffer, as of the last pump.
        long alRemaining = sources.isEmpty() ? 0 : Math.max(0, sources.get(0).queuedFrames - cachedOffset);
        // For example 24000 Java frames plus 24000 OpenAL frames at 48000 Hz gives 1000 ms.
        return (queued + alRemaining) * 1000 / sampleRate;
    }

    @Override
    public void finish() {
        // Only marks end of input; isDrained decides when playback has caught up.
        finished = true;
    }

    @Override
    public boolean isDrained() {
        // Drained requires finish, an empty Java queue, and the primary either idle with nothing
        // queued or its played position at the end of its queued frames.
        if (!finished) {
            return false;
        }
        synchronized (lock) {
            if (!javaQueue.isEmpty()) {
                return false;
            }
        }
        if (sources.isEmpty()) {
            return true;
        }
        AlSource main = sources.get(0);
        return (!sourcePlaying && main.queued.isEmpty()) || playedFrames() >= playedBase + main.queuedFrames;
    }

    @Override
    public void flush() {
        synchronized (lock) {
            flushLocked();
        }
    }

    /**
     * Caller must hold lock. Counters reset at once for position reporting, and finished is
     * cleared; OpenAL buffers are dropped later by pump through flushRequested. notifyAll wakes
     * writers blocked on the cap.
     */
    private void flushLocked() {
        javaQueue.clear();
        javaQueuedFrames = 0;
        playedBase = 0;
        cachedOffset = 0;
        cachedAtNanos = System.nanoTime();
        sourcePlaying = false;
        finished = false;
        flushRequested = true;
        lock.notifyAll();
    }

    @Override
    public void pause() {
        // Only flags; pump pauses or resumes the sources.
        paused = true;
    }

    @Override
    public void resume() {
        paused = false;
    }

    @Override
    public void setVolume(float volume) {
        this.volume = Math.max(0f, Math.min(1f, volume));
        // Gain is reapplied every pump; dirty additionally resends position parameters.
        for (AlSource s : sources) {
            s.dirty = true;
        }
    }

    @Override
    public void close() {
        synchronized (lock) {
            // After this write returns false and pump does nothing; notifyAll releases blocked
            // writers.
            closed = true;
            javaQueue.clear();
            javaQueuedFrames = 0;
            lock.notifyAll();
        }
        Minecraft mc = Minecraft.getInstance();
        // OpenAL objects are deleted on the game thread; other callers hand destroyAl to it.
        if (mc.isSameThread()) {
            destroyAl();
        } else {
            mc.execute(this::destroyAl);
        }
    }

    public void setWorldPosition(@Nullable Vec3 pos) {
        // A single full-gain emitter at pos, or at the listener when pos is null.
        setEmitters(List.of(new Emitter(pos, 1f, 0f)));
    }

    /** Replaces the emitter set; the sink plays every emitter's mix so all loudspeakers carry the audio. */
    public void setEmitters(List<Emitter> list) {
        // An empty list falls back to the listener, so there is always at least one emitter.
        emitters = list.isEmpty() ? List.of(Emitter.AT_LISTENER) : List.copyOf(list);
    }

    public void setMaxDistance(float distance) {
        // Sources are marked dirty only when the distance changes.
        if (distance != maxDistance) {
            for (AlSource s : sources) {
                s.dirty = true;
            }
        }
        maxDistance = distance;
    }

    public void setCategory(SoundSource category) {
        this.category = category;
        for (AlSource s : sources) {
            s.dirty = true;
        }
    }

    public void setListenerPosition(Vec3 pos) {
        // Used only for distance fade and muffling in applySpatial.
        listener = pos;
    }

    /** Render-thread pump: drain JavaQueue -> buffers -> OpenAL. */
    public void pump() {
        if (closed || sampleRate <= 0) {
            return;
        }
        // After an OpenAL failure playback keeps advancing silently.
        if (alFailed || !ensureAl()) {
            playSilently();
            return;
        }
        // Emitters are synced first so sources created this pump are also cleared by a pending
        // flush.
        syncEmitters();
        if (flushRequested) {
            flushRequested = false;
            for (AlSource s : sources) {
                AL10.alSourceStop(s.source);
                unqueueAll(s);
            }
            sourcePlaying = false;
            playedBase = 0;
            cachedOffset = 0;
            // Discards error state left by stopping and unqueuing.
            AL10.alGetError();
        }
        // Reclaim processed buffers; only the primary's contents count toward the reported position.
        for (int i = 0; i < sources.size(); i++) {
            AlSource s = sources.get(i);
            int processed = AL10.alGetSourcei(s.source, AL10.AL_BUFFERS_PROCESSED);
            for (int k = 0; k < processed; k++) {
                int id = AL10.alSourceUnqueueBuffers(s.source);
                if (id <= 0) {
                    break;
                }
                Queued q = s.queued.pollFirst();
                if (q != null) {
                    s.queuedFrames -= q.frames();
                    // Only the primary's reclaimed frames advance playedBase.
                    if (i == 0) {
                        playedBase += q.frames();
                    }
                }
                s.freeBuffers.addLast(id);
            }
        }
        int format = channels == 1 ? AL10.AL_FORMAT_MONO16 : AL10.AL_FORMAT_STEREO16;
        AlSource main = sources.get(0);
        // Each chunk goes to every source, keeping them in step; feeding ends when the Java queue
        // empties, a source has no free buffer, or the primary holds 800 ms.
        while (allHaveFreeBuffers() && main.queuedFrames * 1000 / sampleRate < MAX_AL_QUEUE_MS) {
            ByteBuffer chunk;
            synchronized (lock) {
                chunk = javaQueue.pollFirst();
                if (chunk == null) {
                    break;
                }
                // Bytes over two bytes per sample times channels; 9600 stereo bytes is 2400
                // frames.
                long frames = chunk.remaining() / (2L * channels);
                javaQueuedFrames -= frames;
                // Wakes writers waiting for queue space.
                lock.notifyAll();
            }
            long frames = chunk.remaining() / (2L * channels);
            for (AlSource s : sources) {
                // allHaveFreeBuffers ensured every pool is non-empty before this chunk was taken.
                int id = s.freeBuffers.pollFirst();
                // A duplicate leaves the chunk's position untouched, so it can be uploaded to each
                // source and later by catchUp.
                AL10.alBufferData(id, format, chunk.duplicate(), sampleRate);
                AL10.alSourceQueueBuffers(s.source, id);
                s.queued.addLast(new Queued(id, frames, chunk));
                s.queuedFrames += frames;
            }
        }
        // All sources pause while the game is paused.
        Minecraft mc = Minecraft.getInstance();
        boolean gamePaused = mc.isPaused();
        // The game's volume for the category times the configured multiplier.
        float categoryGain = mc.options.getSoundSourceVolume(category) * ClientConfig.volumeMultiplier();
        for (AlSource s : sources) {
            applySpatial(s, categoryGain);
        }
        int state = AL10.alGetSourcei(main.source, AL10.AL_SOURCE_STATE);
        // Whether to play is decided once, from the primary's queue, for all sources.
        boolean shouldPlay = !paused && !gamePaused && !main.queued.isEmpty();
        for (AlSource s : sources) {
            int st = s == main ? state : AL10.alGetSourcei(s.source, AL10.AL_SOURCE_STATE);
            if (shouldPlay && st != AL10.AL_PLAYING && !s.queued.isEmpty()) {
                AL10.alSourcePlay(s.source);
            } else if (!shouldPlay && st == AL10.AL_PLAYING) {
                AL10.alSourcePause(s.source);
            }
        }
        // Cached for playedFrames and bufferedMs on other threads.
        sourcePlaying = shouldPlay;
        cachedOffset = Math.max(0, AL10.alGetSourcei(main.source, AL11.AL_SAMPLE_OFFSET));
        cachedAtNanos = System.nanoTime();
        AL10.alGetError();
    }

    /** Without OpenAL, queued audio is let go as its time passes, so playback goes on without sound. */
    private void playSilently() {
        // Playing while neither this sink nor the game is paused.
        long now = System.nanoTime();
        boolean running = !paused && !Minecraft.getInstance().isPaused();
        synchronized (lock) {
            if (!sourcePlaying) {
                // A clock that waited (nothing queued, or paused) starts the next chunk from now.
                cachedAtNanos = now;
            }
            ByteBuffer chunk;
            while (running && (chunk = javaQueue.peekFirst()) != null) {
                long frames = chunk.remaining() / (2L * channels);
                // For example 2400 frames at 48000 Hz ends 50 ms after cachedAtNanos.
                long ends = cachedAtNanos + frames * 1_000_000_000L / sampleRate;
                if (ends > now) {
                    break;
                }
                javaQueue.pollFirst();
                javaQueuedFrames -= frames;
                playedBase += frames;
                // The next chunk starts where this one ended, so pump lateness does not drift the
                // clock.
                cachedAtNanos = ends;
                lock.notifyAll();
            }
            // playedFrames moves on within the first chunk; with nothing queued, or paused, it waits.
            sourcePlaying = running && !javaQueue.isEmpty();
        }
    }

    private boolean allHaveFreeBuffers() {
        for (AlSource s : sources) {
            if (s.freeBuffers.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shrinks from the end, so the primary at index 0 survives; grows until a creation fails, then
     * assigns emitters by index.
     */
    private void syncEmitters() {
        List<Emitter> wanted = emitters;
        while (sources.size() > wanted.size()) {
            destroySource(sources.remove(sources.size() - 1));
        }
        while (sources.size() < wanted.size()) {
            AlSource s = createSource();
            if (s == null) {
                break;
            }
            // Only non-primary sources copy the primary's queue.
            if (!sources.isEmpty()) {
                catchUp(s, sources.get(0));
            }
            sources.add(s);
        }
        for (int i = 0; i < sources.size() && i < wanted.size(); i++) {
            AlSource s = sources.get(i);
            Emitter e = wanted.get(i);
            // Records compare by value; a changed emitter forces its parameters to be resent.
            if (!e.equals(s.emitter)) {
                s.emitter = e;
                s.dirty = true;
            }
        }
    }

    /** A new emitter joins mid-track: copy the primary's queued audio so it's in sync, then start it. */
    private void catchUp(AlSource s, AlSource from) {
        int format = channels == 1 ? AL10.AL_FORMAT_MONO16 : AL10.AL_FORMAT_STEREO16;
        // Copies as many queued buffers as the new source has free.
        for (Queued q : from.queued) {
            Integer id = s.freeBuffers.pollFirst();
            if (id == null) {
                break;
            }
            AL10.alBufferData(id, format, q.data().duplicate(), sampleRate);
            AL10.alSourceQueueBuffers(s.source, id);
            s.queued.addLast(new Queued(id, q.frames(), q.data()));
            s.queuedFrames += q.frames();
        }
        if (!s.queued.isEmpty() && sourcePlaying && !paused) {
            AL10.alSourcePlay(s.source);
            // Aligns the new source with the primary's sample offset in its current buffer.
            int offset = AL10.alGetSourcei(from.source, AL11.AL_SAMPLE_OFFSET);
            if (offset > 0) {
                AL10.alSourcei(s.source, AL11.AL_SAMPLE_OFFSET, offset);
            }
        }
        AL10.alGetError();
    }

    /**
     * With maxDistance 32, fade starts at 24; at distance 28 fade is (32-28)/8 = 0.5 and muffle 1
     * - 0.55*28/32 ≈ 0.52, and occlusion 0.5 scales gain by 0.7.
     */
    private void applySpatial(AlSource s, float categoryGain) {
        Emitter e = s.emitter;
        float distanceFade = 1f;
        float distanceMuffle = 1f;
        if (e.position() != null) {
            double d = e.position().distanceTo(listener);
            double fadeStart = maxDistance * 0.75;
            distanceFade = d <= fadeStart ? 1f : (float) Math.max(0, (maxDistance - d) / (maxDistance - fadeStart));
            // Far sources sound duller, so HF gain falls off with distance.
            distanceMuffle = (float) Math.max(0.35, 1.0 - 0.55 * Math.min(1.0, d / maxDistance));
        }
        float gain = volume * categoryGain * e.gain() * distanceFade * (1f - 0.6f * e.occlusion());
        AL10.alSourcef(s.source, AL10.AL_GAIN, Math.max(0f, gain));
        // Positioned emitters resend parameters every pump so config changes apply;
        // listener-relative ones only when dirty.
        if (s.dirty || e.position() != null) {
            if (e.position() == null) {
                // Relative at the origin keeps the sound on the listener.
                AL10.alSourcei(s.source, AL10.AL_SOURCE_RELATIVE, AL10.AL_TRUE);
                AL10.alSource3f(s.source, AL10.AL_POSITION, 0f, 0f, 0f);
                AL10.alSourcei(s.source, AL_DISTANCE_MODEL, 0);
            } else {
                Vec3 p = e.position();
                AL10.alSourcei(s.source, AL10.AL_SOURCE_RELATIVE, AL10.AL_FALSE);
                AL10.alSource3f(s.source, AL10.AL_POSITION, (float) p.x, (float) p.y, (float) p.z);
                AL10.alSourcei(s.source, AL_DISTANCE_MODEL, AL10.AL_INVERSE_DISTANCE_CLAMPED);
                AL10.alSourcef(s.source, AL10.AL_REFERENCE_DISTANCE, (float) ClientConfig.audioReferenceDistance());
                AL10.alSourcef(s.source, AL10.AL_ROLLOFF_FACTOR, (float) ClientConfig.audioRolloff());
                AL10.alSourcef(s.source, AL10.AL_MAX_DISTANCE, maxDistance);
            }
            s.dirty = false;
        }
        if (efxAvailable && s.filter > 0 && ClientConfig.audioMuffling()) {
            // For example muffle 0.8 and occlusion 0.5 give 0.8 * 0.575 = 0.46; the floor is 0.05.
            float hf = e.position() == null ? 1f : distanceMuffle * (1f - 0.85f * e.occlusion());
            EXTEfx.alFilterf(s.filter, EXTEfx.AL_LOWPASS_GAINHF, Math.max(0.05f, hf));
            AL10.alSourcei(s.source, EXTEfx.AL_DIRECT_FILTER, s.filter);
        }
    }

    private boolean ensureAl() {
        // An existing primary means OpenAL is already set up.
        if (!sources.isEmpty()) {
            return true;
        }
        try {
            // Any throwable from the capability lookup or setup marks OpenAL as failed for this
            // sink.
            AL.getCapabilities();
            AL10.alGetError();
            // EFX support is checked once per sink.
            if (!efxChecked) {
                efxChecked = true;
                try {
                    efxAvailable = AL.getCapabilities().ALC_EXT_EFX;
                } catch (Throwable t) {
                    efxAvailable = false;
                }
            }
            AlSource s = createSource();
            if (s == null) {
                alFailed = true;
                FunctionalTVs.LOGGER.warn("Could not create an OpenAL source; media audio disabled for this session");
                return false;
            }
            sources.add(s);
            return true;
        } catch (Throwable t) {
            alFailed = true;
            FunctionalTVs.LOGGER.warn("OpenAL unavailable; media audio disabled: {}", t.toString());
            return false;
        }
    }

    @Nullable
    private AlSource createSource() {
        AL10.alGetError();
        int id = AL10.alGenSources();
        if (AL10.alGetError() != AL10.AL_NO_ERROR || id <= 0) {
            return null;
        }
        AlSource s = new AlSource();
        s.source = id;
        for (int i = 0; i < AL_BUFFER_COUNT; i++) {
            int b = AL10.alGenBuffers();
            if (b > 0) {
                s.freeBuffers.addLast(b);
            }
        }
        // Normal pitch, no looping.
        AL10.alSourcef(id, AL10.AL_PITCH, 1f);
        AL10.alSourcei(id, AL10.AL_LOOPING, AL10.AL_FALSE);
        if (efxAvailable) {
            try {
                int f = EXTEfx.alGenFilters();
                // The filter is kept only if generation and setup raised no OpenAL error.
                if (f > 0 && AL10.alGetError() == AL10.AL_NO_ERROR) {
                    EXTEfx.alFilteri(f, EXTEfx.AL_FILTER_TYPE, EXTEfx.AL_FILTER_LOWPASS);
                    EXTEfx.alFilterf(f, EXTEfx.AL_LOWPASS_GAIN, 1f);
                    EXTEfx.alFilterf(f, EXTEfx.AL_LOWPASS_GAINHF, 1f);
                    if (AL10.alGetError() == AL10.AL_NO_ERROR) {
                        s.filter = f;
                    }
                }
            } catch (Throwable t) {
                // Turns EFX off for this and later sources of the sink.
                efxAvailable = false;
            }
        }
        // Drain any error left by best-effort EFX setup so the pump's periodic alGetError stays clean.
        AL10.alGetError();
        return s;
    }

    /**
     * Expects a stopped source; unqueued buffers return to the pool, and tracking of any that
     * could not be unqueued is cleared with queuedFrames.
     */
    private void unqueueAll(AlSource s) {
        while (!s.queued.isEmpty()) {
            int id = AL10.alSourceUnqueueBuffers(s.source);
            if (id <= 0) {
                break;
            }
            s.freeBuffers.addLast(id);
            s.queued.pollFirst();
        }
        s.queued.clear();
        s.queuedFrames = 0;
    }

    private void destroySource(AlSource s) {
        try {
            AL10.alSourceStop(s.source);
            // Detaches all buffers so they can be deleted.
            AL10.alSourcei(s.source, AL10.AL_BUFFER, 0);
            if (s.filter > 0) {
                AL10.alSourcei(s.source, EXTEfx.AL_DIRECT_FILTER, 0);
                EXTEfx.alDeleteFilters(s.filter);
            }
            AL10.alDeleteSources(s.source);
            for (Queued q : s.queued) {
                AL10.alDeleteBuffers(q.buffer());
            }
            for (int id : s.freeBuffers) {
                AL10.alDeleteBuffers(id);
            }
            AL10.alGetError();
        } catch (Throwable ignored) {
            // The OpenAL context may already be gone.
        }
        s.queued.clear();
        s.freeBuffers.clear();
        // Java-side state is reset even if the OpenAL calls threw.
        s.source = -1;
    }

    private void destroyAl() {
        for (AlSource s : sources) {
            destroySource(s);
        }
        sources.clear();
    }
}
