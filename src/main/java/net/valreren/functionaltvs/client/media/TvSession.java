package net.valreren.functionaltvs.client.media;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.valreren.functionaltvs.FunctionalTVs;
import net.valreren.functionaltvs.blockentity.SpeakerBlockEntity;
import net.valreren.functionaltvs.blockentity.TvBlockEntity;
import net.valreren.functionaltvs.client.render.VideoTexture;
import net.valreren.functionaltvs.client.screen.ToolInstallScreen;
import net.valreren.functionaltvs.config.ClientConfig;
import net.valreren.functionaltvs.config.ServerConfig;
import net.valreren.functionaltvs.media.MediaException;
import net.valreren.functionaltvs.media.playback.MediaPlayer;
import net.valreren.functionaltvs.media.playback.PlaybackOptions;
import net.valreren.functionaltvs.media.playback.PlaybackStatus;
import net.valreren.functionaltvs.media.playback.VideoFrame;
import net.valreren.functionaltvs.tv.PlaybackState;
import net.valreren.functionaltvs.tv.SpeakerLinks;
import net.valreren.functionaltvs.tv.TvQuality;

import org.jetbrains.annotations.Nullable;

/**
 * Owns everything one TV needs on the client: a registered texture and, while the TV has media and
 * is not stopped, a {@link MediaPlayer} with a positional {@link OpenAlAudioSink}. {@link #tick()}
 * keeps the player in line with the block entity's state.
 */
public final class TvSession {

    private static final AtomicInteger TEXTURE_COUNTER = new AtomicInteger();
    /** Re-sync after this much drift between media time and the BE's clock. */
    private static final long DRIFT_TOLERANCE_MS = 2_500;
    private static final long DRIFT_CHECK_INTERVAL_MS = 5_000;

    private final TvBlockEntity tv;
    private final ResourceLocation textureId;
    private final VideoTexture texture;

    private MediaPlayer player;
    private OpenAlAudioSink sink;
    private String url = "";
    private int epoch = -1;
    private TvQuality quality;
    private long lastDriftCheck;
    /** When this session last drew a frame. */
    private long lastRenderedNanos;
    /** Tools generation at which an offers-install error was first seen (-1 = none pending). */
    private int toolsGenerationAtError = -1;

    /** Last occlusion factor smoothed per block, plus the positions seen in the current tick. */
    private final Map<BlockPos, Float> occlusionByPos = new HashMap<>();
    private final Set<BlockPos> seenThisTick = new HashSet<>();

    public TvSession(TvBlockEntity tv) {
        this.tv = tv;
        // Each session takes a fresh number from a shared counter, so two TVs never register under
        // the same texture id; the id is never reused after release.
        this.textureId = FunctionalTVs.id("tv/" + TEXTURE_COUNTER.incrementAndGet());
        this.texture = new VideoTexture();
        Minecraft.getInstance().getTextureManager().register(textureId, texture);
    }

    public TvBlockEntity tv() {
        return tv;
    }

    public ResourceLocation textureId() {
        return textureId;
    }

    public VideoTexture texture() {
        return texture;
    }

    /**
     * Runs every client tick. With no media or a stopped TV the player is closed; otherwise any
     * change of url, media epoch or quality, or tools arriving after an install error, reopens the
     * stream before play state, volume and loop are pushed.
     */
    public void tick() {
        PlaybackState state = tv.getState();
        if (!tv.hasMedia() || state == PlaybackState.STOPPED) {
            releasePlayer();
            return;
        }
        // Bumping the media epoch forces a reopen even when url and quality are unchanged.
        boolean restart = player == null
                || !url.equals(tv.getUrl())
                || epoch != tv.getMediaEpoch()
                || quality != tv.getQuality()
                || toolsArrived();
        if (restart) {
            start();
        }
        // start() may leave player null only if openPlayer returns null, so the local copy is
        // checked before use.
        MediaPlayer p = player;
        if (p == null) {
            return;
        }

        if (state == PlaybackState.PLAYING) {
            // An ended track (loop off) stays ended until the user presses Play again.
            if (p.status() != PlaybackStatus.ENDED) {
                p.play();
            }
        } else {
            p.pause();
        }
        p.setVolume(tv.getVolume());
        p.setLoop(tv.isLoop());
        p.tick();
        // The sink only exists once the player has asked for one through createSink, so emitters
        // and pumping wait until then.
        if (sink != null) {
            updateEmitters();
            sink.setMaxDistance(ServerConfig.tvAudioRange());
            sink.pump();
        }
        // Drift is checked last, after play/pause and tick, so the status it reads matches this
        // tick's state.
        correctDrift(p, state);
    }

    /**
     * Updates the OpenAL listener and the emitter set: the screen plus every active speaker linked
     * to this TV. Each emitter's muffling is computed on the client world and smoothed per block.
     */
    private void updateEmitters() {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) {
            return;
        }
        Vec3 listener = mc.gameRenderer.getMainCamera().getPosition();
        sink.setListenerPosition(listener);
        List<OpenAlAudioSink.Emitter> emitters = new ArrayList<>();
        Vec3 screen = tv.getScreenCenter();
        emitters.add(new OpenAlAudioSink.Emitter(screen, 1.0f,
                occlusion(tv.getBlockPos(), listener, screen)));
        for (SpeakerBlockEntity speaker : SpeakerLinks.activeSpeakers(mc.level, tv)) {
            Vec3 pos = speaker.soundPosition();
            emitters.add(new OpenAlAudioSink.Emitter(pos, speaker.getVolume(),
                    occlusion(speaker.getBlockPos(), listener, pos)));
        }
        // Keep only the entries of emitters that still exist, otherwise every speaker ever seen
        // would leave an entry behind.
        occlusionByPos.keySet().retainAll(seenThisTick);
        seenThisTick.clear();
        sink.setEmitters(emitters);
    }

    /** Smoothed muffling for one emitter. */
    private float occlusion(BlockPos key, Vec3 listener, Vec3 emitter) {
        // Recorded before the config check so the retain step keeps a consistent set even while
        // occlusion is switched off.
        seenThisTick.add(key);
        if (!ClientConfig.audioOcclusion()) {
            return 0.0f; // switched off: skip the per-source rays
        }
        float target = AudioOcclusion.occlusion(Minecraft.getInstance().level, listener, emitter);
        // A block with no history starts from its own target, so the first value is not smoothed
        // up from zero.
        float smoothed = AudioOcclusion.smooth(occlusionByPos.getOrDefault(key, target), target);
        occlusionByPos.put(key, smoothed);
        return smoothed;
    }

    /** (Re)opens the stream from the BE state. */
    private void start() {
        // The old player is closed first; releasePlayer also clears url and epoch, which are then
        // refilled from the block entity.
        releasePlayer();
        url = tv.getUrl();
        epoch = tv.getMediaEpoch();
        quality = tv.getQuality();
        // Decode only at the size the quality setting can actually show.
        int maxHeight = ClientMediaContext.outputHeightFor(quality);
        PlaybackOptions options = ClientMediaContext.playbackOptions(
                true, maxHeight, tv.isLoop(), tv.currentPositionMs(), this::createSink, tv.getVolume());
        player = ClientMediaContext.openPlayer(
                url, ClientMediaContext.resolveContext(true, maxHeight), options);
        if (tv.getState() == PlaybackState.PLAYING) {
            player.play();
        }
        // Reset here so the first drift check comes a full interval after opening, not while the
        // stream is still loading.
        lastDriftCheck = System.currentTimeMillis();
    }

    /**
     * True once the tools arrived after an offers-install error: the error is pending and the tools
     * generation moved past the one seen at first contact, with the current tools complete.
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
        int gen = ClientTools.get().generation();
        // First tick that sees this error: remember the generation, try an automatic install, and
        // wait for a later generation instead of restarting now.
        if (toolsGenerationAtError < 0) {
            toolsGenerationAtError = gen;
            ClientTools.get().maybeAutoInstall();
            return false;
        }
        // Both a new generation and a complete tool set are required; clearing the marker lets a
        // later error start the cycle again.
        if (gen != toolsGenerationAtError && ClientTools.get().current().complete()) {
            toolsGenerationAtError = -1;
            return true;
        }
        return false;
    }

    /** Creates the positional sink for a fresh player, placed at the screen center. */
    private OpenAlAudioSink createSink() {
        OpenAlAudioSink s = new OpenAlAudioSink();
        s.setCategory(SoundSource.RECORDS);
        s.setWorldPosition(tv.getScreenCenter());
        s.setMaxDistance(ServerConfig.tvAudioRange());
        // Stored so tick() can drive the sink the player was built with; releasePlayer drops the
        // reference.
        sink = s;
        return s;
    }

    /** Resyncs when the media clock drifts away from the server's clock. */
    private void correctDrift(MediaPlayer p, PlaybackState state) {
        if (state != PlaybackState.PLAYING || p.status() != PlaybackStatus.PLAYING) {
            return;
        }
        long duration = p.durationMs();
        if (duration <= 0) {
            return; // no known length: no timeline to resync to
        }
        long now = System.currentTimeMillis();
        if (now - lastDriftCheck < DRIFT_CHECK_INTERVAL_MS) {
            return;
        }
        lastDriftCheck = now;
        long serverPos = tv.currentPositionMs();
        if (tv.isLoop()) {
            // With loop on, the server clock keeps running past the end, so it is folded into one
            // track length. Example: 130000 ms over a 60000 ms track gives 10000 ms.
            serverPos %= duration;
        } else if (serverPos >= duration) {
            return; // server time is past the end of the track
        }
        long drift = Math.abs(serverPos - p.positionMs());
        // Small drift is left alone; a seek happens only beyond 2.5 s, at most once every 5 s.
        if (drift > DRIFT_TOLERANCE_MS) {
            p.seek(serverPos);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.close();
            player = null;
        }
        sink = null;
        url = "";
        epoch = -1;
    }

    public void close() {
        releasePlayer();
        Minecraft.getInstance().getTextureManager().release(textureId);
    }

    /**
     * Uploads the current frame into the texture; called at render time. Also records when this
     * session was last rendered. Returns whether the texture holds an image of the current media.
     */
    public boolean prepareForRender() {
        // Stamped before the null check, so a TV in view counts as rendered even while it has no
        // player.
        lastRenderedNanos = System.nanoTime();
        MediaPlayer p = player;
        if (p == null) {
            return false;
        }
        VideoFrame frame = p.getCurrentFrame();
        if (frame != null) {
            texture.setLinearFiltering(ClientConfig.smoothScaling());
            texture.upload(frame);
        }
        return texture.hasImage() && p.hasVideo();
    }

    /** True if this session was rendered within the last two seconds. */
    public boolean wasRenderedRecently() {
        // Compared as a nanoTime difference, which stays correct across counter wrap-around.
        return System.nanoTime() - lastRenderedNanos < 2_000_000_000L;
    }

    @Nullable
    public MediaPlayer player() {
        return player;
    }

    public PlaybackStatus status() {
        MediaPlayer p = player;
        return p == null ? PlaybackStatus.IDLE : p.status();
    }

    @Nullable
    public MediaException error() {
        MediaPlayer p = player;
        return p == null ? null : p.error();
    }

    public boolean hasVideo() {
        MediaPlayer p = player;
        return p != null && p.hasVideo();
    }

    /** Localized one-line status for the overlay (loading / paused / errors). */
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
                MediaException e = p.error();
                yield e == null
                        ? Component.translatable("media.functionaltvs.error.generic")
                        : Component.translatable(e.translationKey(), e.args().toArray());
            }
        };
    }
}
