package net.valreren.functionaltvs.media;

import java.net.URI;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The result of resolving a pasted URL into something a decoder can open: a concrete
 * media stream plus its container format. The original URL is kept for display.
 *
 * <p>For DASH, {@link #streamUri()} is the video stream and {@link #audioStreamUri()}
 * its companion audio; a plain source has a null audio URL and a single stream in
 * {@code streamUri}.
 */
public record MediaSource(
	String originalUrl,
	URI streamUri,
	@Nullable URI audioStreamUri,
	MediaFormat format,
	String providerId,
	@Nullable String title,
	Map<String, String> headers,
	boolean live
) {
	/** Single-stream source. */
	public MediaSource(final String originalUrl, final URI streamUri, final MediaFormat format,
					   final String providerId, @Nullable final String title,
					   final Map<String, String> headers, final boolean live) {
		// Single-stream sources always have a null audio URL, so isDash() is false.
		this(originalUrl, streamUri, null, format, providerId, title, headers, live);
	}

	public static MediaSource direct(final String originalUrl, final URI uri) {
		// Format comes from the raw path extension alone; the query never counts, and the source
		// is never live and has no headers.
		return new MediaSource(originalUrl, uri, null, MediaFormat.fromPath(uri.getRawPath()),
			"direct", null, Map.of(), false);
	}

	/**
	 * Each with method returns a new record with one field replaced; the rest, including the
	 * original URL, is kept.
	 */
	public MediaSource withFormat(final MediaFormat newFormat) {
		return new MediaSource(originalUrl, streamUri, audioStreamUri, newFormat, providerId, title, headers, live);
	}

	public MediaSource withTitle(@Nullable final String newTitle) {
		return new MediaSource(originalUrl, streamUri, audioStreamUri, format, providerId, newTitle, headers, live);
	}

	public MediaSource withStream(final URI uri, final MediaFormat newFormat) {
		return new MediaSource(originalUrl, uri, audioStreamUri, newFormat, providerId, title, headers, live);
	}

	public MediaSource withAudioStream(@Nullable final URI audio) {
		return new MediaSource(originalUrl, streamUri, audio, format, providerId, title, headers, live);
	}

	public MediaSource withHeaders(final Map<String, String> newHeaders) {
		return new MediaSource(originalUrl, streamUri, audioStreamUri, format, providerId, title, newHeaders, live);
	}

	/** True when video and audio arrive as separate streams ({@link #audioStreamUri()}). */
	public boolean isDash() {
		// Any non-null audio URL counts as DASH.
		return audioStreamUri != null;
	}

	/** The title to show: the title if present and not blank, else the original URL. */
	public String displayTitle() {
		// A blank title counts as absent, so "   " shows the original URL.
		return title == null || title.isBlank() ? originalUrl : title;
	}

	@Nullable
	public URI audioStreamUri() {
		return audioStreamUri;
	}

	@Nullable
	public String title() {
		return title;
	}
}
