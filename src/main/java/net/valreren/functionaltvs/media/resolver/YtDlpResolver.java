package net.valreren.functionaltvs.media.resolver;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.valreren.functionaltvs.media.MediaException;
import net.valreren.functionaltvs.media.MediaFormat;
import net.valreren.functionaltvs.media.MediaSource;
import net.valreren.functionaltvs.media.provider.YouTubeProvider;
import net.valreren.functionaltvs.media.tools.ToolSet;

import org.jetbrains.annotations.Nullable;

/**
 * Resolves through yt-dlp, run by {@link CommandResolver#run} as the user's command is (same
 * error keys, timeout and failure reason). yt-dlp describes every stream it found
 * ({@code -J}); the choice among them is made here (see {@link #choose}), and so is the format.
 */
public final class YtDlpResolver implements ExternalResolver {
	public static final YtDlpResolver INSTANCE = new YtDlpResolver();

	private YtDlpResolver() {
	}

	/**
	 * One stream on offer, from yt-dlp or a Piped API. A null codec is unknown and may be
	 * anything; {@code "none"} means the stream has no such part.
	 */
	record Stream(String url, MediaFormat format, @Nullable String videoCodec,
			@Nullable String audioCodec, int height, double bitrate, Map<String, String> headers) {
		boolean hasVideo() {
			// A null codec counts as present, so a stream of unknown make is treated as having
			// video.
			return !"none".equals(videoCodec);
		}

		boolean hasAudio() {
			return !"none".equals(audioCodec);
		}
	}

	@Override
	public String id() {
		return "yt-dlp";
	}

	@Override
	public boolean isAvailable(String providerId, ResolveContext context) {
		// Without a tool set this resolver is unavailable, and resolve relies on that check and
		// reads the tools without testing for null.
		return context.tools() != null && context.tools().hasYtDlp();
	}

	@Override
	public Optional<MediaSource> resolve(String providerId, URI original, ResolveContext context)
			throws MediaException {
		ToolSet tools = context.tools();
		List<String> command = new ArrayList<>(List.of(tools.ytDlp().toString(), "-J", "--no-playlist"));
		// Only YouTube needs the JavaScript runtime (its player challenge); other sites get none.
		if (YouTubeProvider.ID.equals(providerId) && tools.hasJsRuntime()) {
			command.add("--js-runtimes");
			command.add(tools.jsRuntime().name() + ":" + tools.jsRuntime().path());
		}
		// "--" ends the options, so a link starting with "-" is read as a link and not as an
		// option.
		command.add("--");
		command.add(original.toString());

		JsonObject info;
		try {
			info = JsonParser.parseString(CommandResolver.run(command, context.resolverTimeoutSeconds())).getAsJsonObject();
			// A page holding several videos answers as a playlist; its first entry is played.
			if (info.has("entries")) {
				// An empty entries array throws here and is reported as no usable answer.
				info = info.getAsJsonArray("entries").get(0).getAsJsonObject();
			}
		} catch (RuntimeException e) {
			throw new MediaException("media.functionaltvs.error.resolver_failed", "yt-dlp gave no usable answer",
					"no usable answer");
		}

		// An answer without a format list is itself the one format.
		JsonArray formats = info.has("formats") ? info.getAsJsonArray("formats") : new JsonArray();
		if (formats.isEmpty()) {
			formats.add(info);
		}
		List<Stream> streams = new ArrayList<>();
		for (JsonElement e : formats) {
			JsonObject f = e.getAsJsonObject();
			String url = string(f, "url");
			String protocol = string(f, "protocol");
			// Plain HTTP and HLS only; DASH manifests, storyboards and the like are skipped.
			if (url == null || protocol != null && !protocol.equals("http") && !protocol.equals("https") && !protocol.startsWith("m3u8")) {
				continue;
			}
			Map<String, String> headers = new HashMap<>();
			if (f.has("http_headers") && f.get("http_headers").isJsonObject()) {
				f.getAsJsonObject("http_headers").entrySet().forEach(h -> headers.put(h.getKey(), h.getValue().getAsString()));
			}
			MediaFormat format = protocol != null && protocol.startsWith("m3u8") ? MediaFormat.HLS
					: MediaFormat.fromPath("." + string(f, "ext"));
			streams.add(new Stream(url, format, string(f, "vcodec"), string(f, "acodec"),
					(int) number(f, "height"), number(f, "tbr"), Map.copyOf(headers)));
		}
		return Optional.of(choose(streams, original, providerId, string(info, "title"),
				info.has("is_live") && !info.get("is_live").isJsonNull() && info.get("is_live").getAsBoolean(), context));
	}

	/**
	 * Chooses what to play. With video wanted: the tallest picture within {@code maxHeight} (the
	 * smallest when none fits), either a stream with sound or a video-only one paired with the
	 * best audio-only stream; one stream wins a tie. Without video: the best audio-only stream,
	 * else the smallest stream with sound. Without ffmpeg only what the built-in decoders play
	 * counts: H.264/AAC in MP4 (unknown codecs are given the benefit of the doubt), and MP3, Ogg
	 * or WAV for sound alone. The source's format is the chosen (video) stream's.
	 */
	static MediaSource choose(List<Stream> streams, URI original, String providerId, @Nullable String title,
			boolean live, ResolveContext context) throws MediaException {
		boolean ffmpeg = context.hasFfmpeg();
		// A wanted height below 144 is raised to 144.
		int maxHeight = Math.max(144, context.maxHeight());
		Stream audio = null;
		Stream pairAudio = null;
		for (Stream s : streams) {
			// Only audio-only streams that can be played are counted here.
			if (s.hasVideo() || !s.hasAudio() || !playable(s, ffmpeg)) {
				continue;
			}
			if (audio == null || s.bitrate() > audio.bitrate()) {
				audio = s;
			}
			// Without ffmpeg the built-in MP4 backend reads the separate audio, so it must be MP4.
			if ((ffmpeg || s.format() == MediaFormat.MP4) && (pairAudio == null || s.bitrate() > pairAudio.bitrate())) {
				pairAudio = s;
			}
		}
		Stream video = null;
		for (Stream s : streams) {
			// A video-only stream needs a pair audio stream and needs video to be wanted.
			if (!s.hasVideo() || !playable(s, ffmpeg) || (!s.hasAudio() && (pairAudio == null || !context.wantVideo()))) {
				continue;
			}
			if (!context.wantVideo()) {
				// Sound only: the smallest stream that carries it.
				if (video == null || s.height() < video.height()) {
					video = s;
				}
			} else if (video == null || better(s, video, maxHeight)) {
				video = s;
			}
		}
		// Without video wanted, an audio-only stream is preferred; with no usable video stream,
		// the audio stream is played.
		Stream main = (!context.wantVideo() && audio != null) || video == null ? audio : video;
		if (main == null) {
			throw new MediaException("media.functionaltvs.error.resolver_failed", "No playable stream offered",
					"no playable stream");
		}
		try {
			// pairAudio is never null here, because a video-only stream is kept only when a pair
			// audio stream exists.
			URI audioUri = main == video && !video.hasAudio() ? new URI(pairAudio.url()) : null;
			return new MediaSource(original.toString(), new URI(main.url()), audioUri, main.format(), providerId,
					title, main.headers(), live);
		} catch (URISyntaxException e) {
			throw new MediaException("media.functionaltvs.error.resolver_failed", "Resolver returned an invalid URL",
					"invalid URL");
		}
	}

	private static boolean playable(Stream s, boolean ffmpeg) {
		if (ffmpeg) {
			return s.format().ffmpegPlayable();
		}
		if (s.format() == MediaFormat.MP4) {
			// For example, avc1.64001F with mp4a.40.2 passes, while vp9 fails.
			return (s.videoCodec() == null || s.videoCodec().equals("none") || s.videoCodec().startsWith("avc1")
					|| s.videoCodec().startsWith("h264"))
					&& (s.audioCodec() == null || s.audioCodec().equals("none") || s.audioCodec().startsWith("mp4a")
					|| s.audioCodec().startsWith("aac"));
		}
		// MJPEG pictures, or MP3/Ogg/WAV sound.
		return s.format().isPlayable() && s.format() != MediaFormat.IMAGE;
	}

	/**
	 * With a maximum height of 720, a 720 stream beats a 480 one, 480 beats 1080, and 1080 beats
	 * 1440.
	 */
	private static boolean better(Stream s, Stream best, int maxHeight) {
		boolean fits = s.height() <= maxHeight;
		if (fits != best.height() <= maxHeight) {
			return fits;
		}
		if (s.height() != best.height()) {
			// The taller stream wins when both fit the maximum height, and the shorter one wins
			// when neither does.
			return fits == s.height() > best.height();
		}
		if (s.hasAudio() != best.hasAudio()) {
			return s.hasAudio();
		}
		return s.bitrate() > best.bitrate();
	}

	/** A string member, or null when absent or not a plain value. */
	static @Nullable String string(JsonObject o, String key) {
		JsonElement e = o.get(key);
		// Numbers and booleans come back as text; for example, 5 gives "5".
		return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
	}

	/** A number member, or 0 when absent or not a number. */
	static double number(JsonObject o, String key) {
		JsonElement e = o.get(key);
		// A number sent as a string, such as "720", gives 0.
		return e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber() ? e.getAsDouble() : 0;
	}
}
