package net.valreren.functionaltvs.media.resolver;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.valreren.functionaltvs.media.MediaException;
import net.valreren.functionaltvs.media.MediaFormat;
import net.valreren.functionaltvs.media.MediaSource;
import net.valreren.functionaltvs.media.http.MediaHttp;
import net.valreren.functionaltvs.media.provider.YouTubeProvider;

/**
 * Resolves YouTube links through a Piped API instance, used when one is configured and no
 * resolver command is set: {@code GET {instance}/streams/{videoId}}, then the same stream
 * choice as {@link YtDlpResolver}.
 */
public final class PipedApiResolver implements ExternalResolver {
	public static final PipedApiResolver INSTANCE = new PipedApiResolver();
	/** A Piped answer is some tens of kilobytes; anything past 4 MiB is refused. */
	private static final long MAX_ANSWER_BYTES = 4L * 1024 * 1024;
	/**
	 * This provider instance is used only to read the video id from the link.
	 */
	private static final YouTubeProvider YOUTUBE = new YouTubeProvider();

	private PipedApiResolver() {
	}

	@Override
	public String id() {
		return "piped";
	}

	@Override
	public boolean isAvailable(String providerId, ResolveContext context) {
		// A resolver command takes precedence: Piped is never used while a command is set.
		return YouTubeProvider.ID.equals(providerId) && !context.pipedApiInstance().isBlank()
				&& !context.hasResolverCommand();
	}

	@Override
	public Optional<MediaSource> resolve(String providerId, URI original, ResolveContext context)
			throws MediaException {
		Optional<String> videoId = YOUTUBE.extractContentId(original);
		// A link without a video id gives an empty answer rather than an error.
		if (!YouTubeProvider.ID.equals(providerId) || videoId.isEmpty()) {
			return Optional.empty();
		}
		URI api;
		try {
			// Trailing slashes of the configured base are dropped so the path never doubles them.
			api = new URI(context.pipedApiInstance().trim().replaceAll("/+$", "") + "/streams/" + videoId.get());
		} catch (URISyntaxException e) {
			throw new MediaException("media.functionaltvs.error.resolver_failed", "Invalid Piped API instance",
					"invalid Piped API instance");
		}
		// The byte cap is passed on to the read, so an oversized answer is refused.
		byte[] body = MediaHttp.readAll(api, Map.of("Accept", "application/json"), context.http(), MAX_ANSWER_BYTES);

		List<YtDlpResolver.Stream> streams = new ArrayList<>();
		JsonObject answer;
		try {
			answer = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
			// Muxed video streams carry sound (codec unknown); video-only ones none.
			for (JsonElement e : answer.getAsJsonArray("videoStreams")) {
				JsonObject v = e.getAsJsonObject();
				streams.add(stream(v, YtDlpResolver.string(v, "codec"),
						v.has("videoOnly") && v.get("videoOnly").getAsBoolean() ? "none" : null));
			}
			for (JsonElement e : answer.getAsJsonArray("audioStreams")) {
				JsonObject a = e.getAsJsonObject();
				streams.add(stream(a, "none", YtDlpResolver.string(a, "codec")));
			}
		} catch (RuntimeException e) {
			throw new MediaException("media.functionaltvs.error.resolver_failed", "Piped API gave no usable answer",
					"no usable answer");
		}
		boolean live = answer.has("livestream") && answer.get("livestream").getAsBoolean();
		// A live stream is offered as HLS, which ffmpeg plays.
		String hls = YtDlpResolver.string(answer, "hls");
		if (live && hls != null && !hls.isBlank()) {
			// The HLS entry has unknown codecs and a height and bitrate of 0, so it counts as
			// having sound and picture.
			streams.add(new YtDlpResolver.Stream(hls, MediaFormat.HLS, null, null, 0, 0, Map.of()));
		}
		return Optional.of(YtDlpResolver.choose(streams, original, providerId,
				YtDlpResolver.string(answer, "title"), live, context));
	}

	private static YtDlpResolver.Stream stream(JsonObject o, String videoCodec, String audioCodec) {
		return new YtDlpResolver.Stream(YtDlpResolver.string(o, "url"),
				MediaFormat.fromContentType(YtDlpResolver.string(o, "mimeType")), videoCodec, audioCodec,
				(int) YtDlpResolver.number(o, "height"), YtDlpResolver.number(o, "bitrate"), Map.of());
	}
}
