/*
 * Immutable boombox state with two serialisers: a named-field Codec for saved data and a
 * fixed-order StreamCodec for the network. Every transition returns a new record instead of
 * mutating. The play and pause methods rebase playStartGameTime and positionMs so that
 * currentPositionMs can work out the live position from game time. The withUrl and stop methods
 * raise epoch, so sameStream can tell a restarted stream from the previous one.
 */
package net.valreren.functionaltvs.boombox;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.valreren.functionaltvs.tv.PlaybackState;

/**
 * Persistent + networked state of a boombox.
 *
 * <p>{@code sessionId} + {@code epoch} identify one "stream": the epoch
 * increments on every URL or stop change so listeners can tell a new stream
 * from a mere play/pause.</p>
 *
 * <p>While {@link PlaybackState#PLAYING}, {@code playStartGameTime} marks the
 * tick at which {@code positionMs} was current, and the live position is
 * derived from it.</p>
 */
public record BoomboxData(
        String url,
        PlaybackState state,
        float volume,
        boolean loop,
        BoomboxShareMode shareMode,
        UUID sessionId,
        long playStartGameTime,
        long positionMs,
        int epoch
) {
    /**
     * Every field except session falls back to a default when absent, so saved data that lacks a
     * field still loads; a record without a session id fails to decode.
     */
    public static final Codec<BoomboxData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.optionalFieldOf("url", "").forGetter(BoomboxData::url),
            PlaybackState.CODEC.optionalFieldOf("state", PlaybackState.STOPPED).forGetter(BoomboxData::state),
            Codec.FLOAT.optionalFieldOf("volume", 0.7f).forGetter(BoomboxData::volume),
            Codec.BOOL.optionalFieldOf("loop", true).forGetter(BoomboxData::loop),
            BoomboxShareMode.CODEC.optionalFieldOf("share", BoomboxShareMode.EVERYONE).forGetter(BoomboxData::shareMode),
            UUIDUtil.CODEC.fieldOf("session").forGetter(BoomboxData::sessionId),
            Codec.LONG.optionalFieldOf("start", 0L).forGetter(BoomboxData::playStartGameTime),
            Codec.LONG.optionalFieldOf("position", 0L).forGetter(BoomboxData::positionMs),
            Codec.INT.optionalFieldOf("epoch", 0).forGetter(BoomboxData::epoch)
    ).apply(i, BoomboxData::new));

    /**
     * The reader must consume fields in exactly the order the writer emits them; changing one side
     * alone corrupts every later field.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BoomboxData> STREAM_CODEC = StreamCodec.of(
            (b, d) -> {
                // The URL is limited to 4096 characters on both write and read.
                b.writeUtf(d.url, 4096);
                b.writeEnum(d.state);
                b.writeFloat(d.volume);
                b.writeBoolean(d.loop);
                b.writeEnum(d.shareMode);
                b.writeUUID(d.sessionId);
                b.writeVarLong(d.playStartGameTime);
                b.writeVarLong(d.positionMs);
                b.writeVarInt(d.epoch);
            },
            b -> new BoomboxData(
                    b.readUtf(4096),
                    b.readEnum(PlaybackState.class),
                    b.readFloat(),
                    b.readBoolean(),
                    b.readEnum(BoomboxShareMode.class),
                    b.readUUID(),
                    b.readVarLong(),
                    b.readVarLong(),
                    b.readVarInt()
            )
    );

    /** An empty, stopped boombox with a fresh session. */
    public static BoomboxData fresh() {
        // The defaults here match the Codec's optional-field defaults.
        return new BoomboxData("", PlaybackState.STOPPED, 0.7f, true,
                BoomboxShareMode.EVERYONE, UUID.randomUUID(), 0L, 0L, 0);
    }

    public boolean hasMedia() {
        return !url.isEmpty();
    }

    /**
     * A PLAYING state with an empty URL still counts as not playing.
     */
    public boolean isPlaying() {
        return state == PlaybackState.PLAYING && hasMedia();
    }

    /**
     * Each game tick adds 50 ms. For example, with positionMs 1000, start 100 and gameTime 140,
     * the result is 1000 + 40 × 50 = 3000; the max clamps a gameTime earlier than start to no
     * advance.
     */
    public long currentPositionMs(long gameTime) {
        if (state == PlaybackState.PLAYING) {
            return positionMs + Math.max(0L, gameTime - playStartGameTime) * 50L;
        }
        return positionMs;
    }

    // --- transitions ---------------------------------------------------------

    public BoomboxData withUrl(String newUrl, long gameTime) {
        // A new URL restarts from position 0 at gameTime, and an empty URL forces STOPPED.
        return new BoomboxData(newUrl,
                newUrl.isEmpty() ? PlaybackState.STOPPED : PlaybackState.PLAYING,
                volume, loop, shareMode, sessionId, gameTime, 0L, epoch + 1);
    }

    public BoomboxData play(long gameTime) {
        // Without media there is nothing to start, and an already playing record keeps its
        // original start tick.
        if (!hasMedia()) return this;
        if (state == PlaybackState.PLAYING) return this;
        return new BoomboxData(url, PlaybackState.PLAYING, volume, loop, shareMode,
                sessionId, gameTime, positionMs, epoch);
    }

    public BoomboxData pause(long gameTime) {
        if (state != PlaybackState.PLAYING) return this;
        // The live position is frozen into positionMs; playStartGameTime is ignored until play
        // rebases it.
        return new BoomboxData(url, PlaybackState.PAUSED, volume, loop, shareMode,
                sessionId, gameTime, currentPositionMs(gameTime), epoch);
    }

    public BoomboxData stop() {
        // Stop keeps the URL but rewinds to 0 and raises epoch, so a later play counts as a new
        // stream.
        return new BoomboxData(url, PlaybackState.STOPPED, volume, loop, shareMode,
                sessionId, 0L, 0L, epoch + 1);
    }

    public BoomboxData withVolume(float v) {
        // Volume is clamped to 0–1, so 1.3 becomes 1.0 and -0.2 becomes 0.0.
        return new BoomboxData(url, state, Math.max(0f, Math.min(1f, v)), loop, shareMode,
                sessionId, playStartGameTime, positionMs, epoch);
    }

    public BoomboxData withLoop(boolean l) {
        return new BoomboxData(url, state, volume, l, shareMode, sessionId,
                playStartGameTime, positionMs, epoch);
    }

    public BoomboxData withShareMode(BoomboxShareMode mode) {
        return new BoomboxData(url, state, volume, loop, mode, sessionId,
                playStartGameTime, positionMs, epoch);
    }

    /** Whether two records are the same live stream. */
    public boolean sameStream(BoomboxData other) {
        // Play, pause, volume, loop and share-mode changes leave all three compared fields
        // untouched.
        return other != null && url.equals(other.url) && epoch == other.epoch
                && sessionId.equals(other.sessionId);
    }
}
