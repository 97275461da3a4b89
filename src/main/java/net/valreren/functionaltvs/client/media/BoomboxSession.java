/*
 * Drives one boombox's media player from the synced BoomboxData. tick() restarts the player when
 * the url or epoch changes, or when helper tools arrive after a tools error. It then applies
 * play/pause, volume and loop, feeds the listener position, emitter and smoothed occlusion to the
 * OpenAL sink, and periodically seeks toward the position derived from game time. The sink is
 * built by the player through the createSink factory passed in start(), which is how this session
 * gets its reference. release() closes the player so the next tick with media starts fresh.
 */
package net.valreren.functionaltvs.client.media;

import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.valreren.functionaltvs.boombox.BoomboxData;
import net.valreren.functionaltvs.client.screen.ToolInstallScreen;
import net.valreren.functionaltvs.config.ClientConfig;
import net.valreren.functionaltvs.config.ServerConfig;
import net.valreren.functionaltvs.media.MediaException;
import net.valreren.functionaltvs.media.playback.MediaPlayer;
import net.valreren.functionaltvs.media.playback.PlaybackStatus;
import net.valreren.functionaltvs.tv.PlaybackState;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side playback session bound to one boombox. Each boombox owns its
 * own {@link OpenAlAudioSink} (they emit from different positions). The
 * source position is set each tick from the boombox's world position (or the
 * carrying player for 3rd-person handheld audio).
 */
public final class BoomboxSession {
    /**
     * Differences of up to 3 seconds between expected and actual position are tolerated without
     * seeking.
     */
    private static final long DRIFT_TOLERANCE_MS = 3000;
    /** Drift checks seek; run them at most once every 6 seconds. */
    private static final long DRIFT_CHECK_INTERVAL_MS = 6000;

    private final UUID id;
    private @Nullable MediaPlayer player;
    /**
     * Set only when the player invokes createSink; null before that and after release.
     */
    private @Nullable OpenAlAudioSink sink;
    private String url = "";
    /**
     * A changed epoch restarts playback from the server-derived position even when the url is the
     * same.
     */
    private int epoch = -1;
    /**
     * Wall-clock milliseconds; start() resets it, so the first drift check waits a full interval
     * after a restart.
     */
    private long lastDriftCheck;
    /**
     * Kept even after release, so lastData() still reports what was last applied.
     */
    private @Nullable BoomboxData lastData;
    /// Tools generation at the last auto-install attempt; a new generation
    /// (tools just arrived) lets the next retry succeed.
    private int toolsGenerationAtError = -1;
    /// Smoothed occlusion so doors don't click the audio.
    private float smoothedOcclusion;

    public BoomboxSession(UUID id) {
        this.id = id;
    }

    public UUID id() {
        return id;
    }

    /**
     * @param position emitter position (null = relative/1st-person, full volume)
     */
    public void tick(BoomboxData data, @Nullable Vec3 position, long gameTime) {
        this.lastData = data;
        if (!data.hasMedia() || data.state() == PlaybackState.STOPPED) {
            release();
            return;
        }
        // Restart triggers: no player yet, a new url, a new epoch, or a tools error that can now
        // be retried.
        if (player == null || !url.equals(data.url()) || epoch != data.epoch()
                || toolsArrived()) {
            start(data, gameTime);
        }
        MediaPlayer p = player;
        if (p == null) {
            return;
        }

        if (data.state() == PlaybackState.PLAYING) {
            // An ended track (loop off) stays ended until the user presses Play again.
            if (p.status() != PlaybackStatus.ENDED) {
                p.play();
            }
        } else {
            // Any state reaching here other than PLAYING pauses, since STOPPED already returned
            // above.
            p.pause();
        }
        // Volume and loop are reapplied every tick, so setting changes take effect without a
        // restart.
        p.setVolume(data.volume());
        p.setLoop(data.loop());
        p.tick();

        if (sink != null) {
            Minecraft mc = Minecraft.getInstance();
            Vec3 listener = mc.gameRenderer.getMainCamera().getPosition();
            sink.setListenerPosition(listener);
            float occlusion = 0f;
            // Held audio (null position) and a disabled config stay unoccluded. Example: going
            // from 0 to blocked gives 0.25, then 0.4375, then 0.578 on later ticks.
            if (position != null && mc.level != null && ClientConfig.audioOcclusion()) {
                occlusion = AudioOcclusion.smooth(smoothedOcclusion,
                        AudioOcclusion.occlusion(mc.level, listener, position));
            }
            // Resets to 0 whenever occlusion is not computed, so re-enabling starts from fully
            // audible.
            smoothedOcclusion = occlusion;
            sink.setEmitters(List.of(new OpenAlAudioSink.Emitter(position, 1f, occlusion)));
            // Reapplied each tick so a changed server range reaches an existing sink.
            sink.setMaxDistance(ServerConfig.boomboxAudioRange());
            sink.pump();
        }
        correctDrift(p, data, gameTime);
    }

    private void start(BoomboxData data, long gameTime) {
        // Closes any previous player before the fields are overwritten.
        release();
        url = data.url();
        epoch = data.epoch();
        // Audio only at height 240, starting from the server-derived position so a late joiner
        // resumes mid-track.
        var options = ClientMediaContext.playbackOptions(false, 240,
                data.loop(), data.currentPositionMs(gameTime), this::createSink,
                data.volume());
        var resolve = ClientMediaContext.resolveContext(false, 240);
        this.player = ClientMediaContext.openPlayer(url, resolve, options);
        if (data.state() == PlaybackState.PLAYING) {
            player.play();
        }
        lastDriftCheck = System.currentTimeMillis();
    }

    /**
     * On the first qualifying error it records the tools generation and requests an auto-install,
     * returning false. It returns true only once the generation has changed and the tools are
     * complete, clearing the marker so a later error repeats the cycle.
     */
    private boolean toolsArrived() {
        MediaPlayer p = player;
        if (p == null || p.status() != PlaybackStatus.ERROR) {
            return false;
        }
        MediaException e = p.error();
        if (e == null || !ToolInstallScreen.offersInstall(e.translationKey())) {
            return false;
        }
        // Auto-install once per tools generation; boombox playback never
        // opens the install dialog itself.
        int gen = ClientTools.get().generation();
        if (toolsGenerationAtError < 0) {
            toolsGenerationAtError = gen;
            ClientTools.get().maybeAutoInstall();
            return false;
        }
        if (gen != toolsGenerationAtError && ClientTools.get().current().complete()) {
            // Tools arrived: restart against the complete tool set.
            toolsGenerationAtError = -1;
            return true;
        }
        return false;
    }

    /**
     * Called by the player when it needs output; storing the sink here is what lets tick()
     * position it.
     */
    private OpenAlAudioSink createSink() {
        OpenAlAudioSink s = new OpenAlAudioSink();
        s.setCategory(SoundSource.RECORDS);
        s.setMaxDistance(ServerConfig.boomboxAudioRange());
        this.sink = s;
        return s;
    }

    private void correctDrift(MediaPlayer p, BoomboxData data, long gameTime) {
        if (data.state() != PlaybackState.PLAYING || p.status() != PlaybackStatus.PLAYING) {
            return;
        }
        long duration = p.durationMs();
        // A zero or unknown duration skips correction entirely.
        if (duration <= 0) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastDriftCheck < DRIFT_CHECK_INTERVAL_MS) {
            return;
        }
        lastDriftCheck = now;
        long serverPos = data.currentPositionMs(gameTime);
        // Example with looping: duration 180000 and server position 200000 give 20000. Without
        // looping, a position past the end is left alone.
        if (data.loop()) {
            serverPos %= duration;
        } else if (serverPos >= duration) {
            return;
        }
        if (Math.abs(serverPos - p.positionMs()) > DRIFT_TOLERANCE_MS) {
            p.seek(serverPos);
        }
    }

    /**
     * toolsGenerationAtError, smoothedOcclusion and lastData survive release.
     */
    public void release() {
        if (player != null) {
            player.close();
            player = null;
        }
        sink = null;
        url = "";
        epoch = -1;
    }

    public boolean isIdle() {
        return player == null;
    }

    public PlaybackStatus status() {
        MediaPlayer p = player;
        return p == null ? PlaybackStatus.IDLE : p.status();
    }

    public @Nullable MediaException error() {
        MediaPlayer p = player;
        return p == null ? null : p.error();
    }

    public @Nullable String title() {
        MediaPlayer p = player;
        return p == null ? null : p.title();
    }

    public @Nullable BoomboxData lastData() {
        return lastData;
    }

    /**
     * Maps the player status to a translatable status line; an ERROR uses the exception's key and
     * arguments, or a generic key when there is none.
     */
    public Component statusText() {
        MediaPlayer p = player;
        if (p == null) {
            return Component.translatable("media.functionaltvs.status.idle");
        }
        return switch (p.status()) {
            case IDLE -> Component.translatable("media.functionaltvs.status.idle");
            case LOADING -> Component.translatable(p.isResolving()
                    ? "media.functionaltvs.status.resolving"
                    : "media.functionaltvs.status.loading");
            case BUFFERING -> Component.translatable("media.functionaltvs.status.buffering");
            case PLAYING -> Component.translatable("media.functionaltvs.status.playing");
            case PAUSED -> Component.translatable("media.functionaltvs.status.paused");
            case ENDED -> Component.translatable("media.functionaltvs.status.ended");
            case STOPPED -> Component.translatable("media.functionaltvs.status.stopped");
            case ERROR -> {
                var e = p.error();
                yield e == null ? Component.translatable("media.functionaltvs.error.generic")
                        : Component.translatable(e.translationKey(), e.args().toArray());
            }
        };
    }
}
