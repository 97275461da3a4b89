package net.valreren.functionaltvs.media.resolver;

import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import net.valreren.functionaltvs.media.MediaException;
import net.valreren.functionaltvs.media.MediaFormat;
import net.valreren.functionaltvs.media.MediaSource;
import net.valreren.functionaltvs.media.http.MediaHttp;

/**
 * Decides a {@link MediaFormat} for a {@link MediaSource} by going to the server:
 * Content-Type header first, then the first 4096 bytes via a ranged GET, whose
 * magic bytes win over headers. HLS, WebM and FLAC header answers skip the
 * sniff, and a hint from the provider is kept when the GET fails.
 */
public final class MediaProbe {
	private static final int SNIFF_BYTES = 4096;

	private MediaProbe() {
	}

	/**
	 * Failures on HEAD are not fatal; only a failing GET with no hint ends in an exception.
	 */
	public static MediaSource probe(MediaSource source, ResolveContext context)
			throws MediaException {
		MediaFormat hint = source.format();

		// 1. HEAD — cheap header-only answer.
		MediaFormat fromHeaders = MediaFormat.UNKNOWN;
		MediaException headError = null;
		try {
			HttpResponse<InputStream> head = MediaHttp.send(source.streamUri(), "HEAD",
					source.headers(), context.http());
			fromHeaders = MediaFormat.fromContentType(MediaHttp.contentType(head).orElse(null));
			MediaHttp.closeQuietly(head);
		} catch (MediaException e) {
			// Some servers refuse HEAD; fall through to the GET sniff.
			headError = e;
		}
		// Playable header answers are trusted, except images, which still get
		// the magic-byte pass below.
		if (fromHeaders.isPlayable() && fromHeaders != MediaFormat.IMAGE) {
			return source.withFormat(fromHeaders);
		}

		// 2. Ranged GET: read the first bytes to trust the magic bytes over a
		// missing or misleading header.
		if (!(fromHeaders == MediaFormat.HLS
				|| fromHeaders == MediaFormat.WEBM
				|| fromHeaders == MediaFormat.FLAC)) {
			Map<String, String> headers = new HashMap<>(source.headers());
			// Range bytes=0-4095 asks for exactly SNIFF_BYTES; a server that ignores Range still
			// has only the first 4096 bytes read.
			headers.put("Range", "bytes=0-" + (SNIFF_BYTES - 1));
			MediaException getError = null;
			try {
				HttpResponse<InputStream> get = MediaHttp.send(source.streamUri(), "GET", headers,
						context.http());
				MediaFormat fromGetHeaders = MediaFormat.fromContentType(
						MediaHttp.contentType(get).orElse(null));
				byte[] buf = new byte[SNIFF_BYTES];
				int len = 0;
				try (InputStream in = get.body()) {
					int n;
					// Reads until the buffer is full or the stream ends; a short read is sniffed
					// as is.
					while (len < buf.length && (n = in.read(buf, len, buf.length - len)) > 0) {
						len += n;
					}
				} catch (IOException ignored) {
					// We still have whatever arrived; sniff that.
				}
				MediaFormat sniffed = MediaFormat.fromMagic(buf, len);
				// Order of trust: magic bytes, then GET Content-Type, then HEAD Content-Type, then
				// the provider hint.
				MediaFormat decided = sniffed != MediaFormat.UNKNOWN ? sniffed
						: fromGetHeaders != MediaFormat.UNKNOWN ? fromGetHeaders
						: fromHeaders != MediaFormat.UNKNOWN ? fromHeaders : hint;
				return source.withFormat(decided);
			} catch (MediaException e) {
				getError = e;
				// 3. Network failed — trust a provider hint over an opaque error.
				if (hint != MediaFormat.UNKNOWN) {
					return source.withFormat(hint);
				}
				throw getError != null ? getError
						: headError != null ? headError
						: new MediaException("media.functionaltvs.error.unknown_format",
								"Could not determine the media type");
			}
		}
		// HLS, WebM and FLAC keep the header answer.
		return source.withFormat(fromHeaders);
	}
}
