/*
 * Turns the client config, server config and detected tools into the value objects the media layer
 * needs. http() builds the HttpSettings that both resolveContext() and playbackOptions() embed.
 * outputHeightFor() picks a video height, and openPlayer() passes the url and both objects to
 * MediaPlayer.open together with the server's url length limit and domain lists. Every call reads
 * config and ClientTools afresh, so results follow current settings.
 */
package net.valreren.functionaltvs.client.media;

import java.util.function.Supplier;

import net.valreren.functionaltvs.config.ClientConfig;
import net.valreren.functionaltvs.config.ServerConfig;
import net.valreren.functionaltvs.media.http.HttpSettings;
import net.valreren.functionaltvs.media.playback.MediaPlayer;
import net.valreren.functionaltvs.media.playback.PlaybackOptions;
import net.valreren.functionaltvs.media.resolver.ResolveContext;
import net.valreren.functionaltvs.tv.TvQuality;

/** Builds media playback options from the client config. */
public final class ClientMediaContext {
    private ClientMediaContext() {
    }

    /** The user-configured HTTP settings. */
    public static HttpSettings http() {
        // The stream cache setting is in megabytes and is converted to bytes, e.g. 64 becomes
        // 67108864.
        return new HttpSettings(
                ClientConfig.connectTimeoutSeconds(),
                20,
                ClientConfig.userAgent(),
                ClientConfig.allowLocalNetworkMedia(),
                ClientConfig.maxImageBytes(),
                ClientConfig.streamCacheMb() * 1024L * 1024L);
    }

    /**
     * Output height for a quality selection, capped by
     * {@link ClientConfig#maxVideoHeight()}. Without ffmpeg an unrestricted
     * quality is further capped at 480.
     */
    public static int outputHeightFor(TvQuality quality) {
        // Examples: with a ceiling of 1080, a quality capped at 720 gives 720; an unrestricted
        // quality gives 1080 with ffmpeg and 480 without it; a ceiling of 360 always wins.
        int ceiling = ClientConfig.maxVideoHeight();
        // A maxHeight of zero or less means the quality imposes no cap.
        if (quality.maxHeight > 0) {
            return Math.min(ceiling, quality.maxHeight);
        }
        return ClientTools.get().ffmpeg() != null
                ? ceiling
                : Math.min(ceiling, 480);
    }

    /** Resolve context for the given wanted height. */
    public static ResolveContext resolveContext(
            boolean wantVideo, int maxHeight) {
        // ClientTools.get().current() may re-run tool detection if its refresh interval has
        // passed.
        return new ResolveContext(
                http(),
                maxHeight,
                ClientConfig.resolverCommand(),
                ClientConfig.resolverCommandForUnknownPages(),
                ClientConfig.pipedApiInstance(),
                ClientConfig.resolverTimeoutSeconds(),
                wantVideo,
                ClientTools.get().current());
    }

    public static PlaybackOptions playbackOptions(
            boolean video, int maxHeight, boolean loop, long startupPositionMs,
            Supplier<OpenAlAudioSink> sinkFactory,
            float volume) {
        // The sink factory is adapted through a method reference; ffmpeg is null when the
        // useFfmpeg switch is off.
        return new PlaybackOptions(
                http(),
                maxHeight,
                ClientConfig.maxDecodeHeight(),
                ClientConfig.maxFps(),
                video,
                loop,
                startupPositionMs,
                sinkFactory::get,
                volume,
                ClientTools.get().ffmpeg());
    }

    public static MediaPlayer openPlayer(
            String url, ResolveContext resolve,
            PlaybackOptions options) {
        return MediaPlayer.open(
                url,
                resolve,
                options,
                ServerConfig.maxUrlLength(),
                ServerConfig.allowedDomains(),
                ServerConfig.blockedDomains());
    }
}
