/*
 * Classifies media into formats, each tagged with a kind that the predicates test. A format can be
 * derived three ways: from the extension of a URL path, from a Content-Type header, or by matching
 * leading bytes. Each classifier returns UNKNOWN when nothing matches or the input is null.
 */
package net.valreren.functionaltvs.media;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Container / codec classification shared by all decoders.
 */
public enum MediaFormat {
	// video
	MP4(Kind.VIDEO),
	MJPEG(Kind.VIDEO),
	// still image (a single fixed frame)
	IMAGE(Kind.IMAGE),
	// audio
	MP3(Kind.AUDIO),
	OGG_VORBIS(Kind.AUDIO),
	WAV(Kind.AUDIO),
	// recognized, but not natively decodable
	HLS(Kind.UNSUPPORTED),
	WEBM(Kind.UNSUPPORTED),
	FLAC(Kind.UNSUPPORTED),
	HTML(Kind.UNSUPPORTED),
	// not recognized
	UNKNOWN(Kind.UNKNOWN);

	/**
	 * UNSUPPORTED marks formats that are recognized, while UNKNOWN marks those that are not.
	 */
	public enum Kind {VIDEO, AUDIO, IMAGE, UNSUPPORTED, UNKNOWN}

	public final Kind kind;

	MediaFormat(final Kind kind) {
		this.kind = kind;
	}

	/**
	 * Only video, audio and image kinds count as playable; HLS, WEBM, FLAC and HTML do not.
	 */
	public boolean isPlayable() {
		return kind == Kind.VIDEO || kind == Kind.AUDIO || kind == Kind.IMAGE;
	}

	/** True if this format can be handed to FFmpeg. */
	public boolean ffmpegPlayable() {
		// This differs from isPlayable: it adds HLS, WEBM and FLAC, and it leaves out IMAGE.
		return this == HLS || this == WEBM || this == FLAC || kind == Kind.VIDEO || kind == Kind.AUDIO;
	}

	/** True if the format may carry pictures (video or still image). */
	public boolean mayHaveVideo() {
		return kind == Kind.VIDEO || kind == Kind.IMAGE;
	}

	/** Classify by URL/path extension. */
	public static MediaFormat fromPath(final String path) {
		if (path == null) return UNKNOWN;
		String p = path.toLowerCase(Locale.ROOT);
		final int q = p.indexOf('?');
		// Stripping the query keeps parameters out of the extension: "/a/Video.MP4?t=3" becomes
		// "/a/video.mp4", giving "mp4" and MP4.
		if (q >= 0) p = p.substring(0, q);
		final int dot = p.lastIndexOf('.');
		final int slash = p.lastIndexOf('/');
		// A dot before the last slash belongs to a directory name, so "/dir.v2/file" gives
		// UNKNOWN.
		if (dot < 0 || dot < slash) return UNKNOWN;
		final String ext = p.substring(dot + 1);
		return switch (ext) {
			case "mp4", "m4v", "mov", "m4a" -> MP4;
			case "mjpg", "mjpeg" -> MJPEG;
			case "png", "jpg", "jpeg", "gif", "bmp" -> IMAGE;
			case "mp3" -> MP3;
			case "ogg", "oga" -> OGG_VORBIS;
			case "wav", "wave" -> WAV;
			case "m3u8", "m3u" -> HLS;
			case "webm", "mkv" -> WEBM;
			case "flac" -> FLAC;
			case "html", "htm", "php", "aspx" -> HTML;
			default -> UNKNOWN;
		};
	}

	/** Classify by Content-Type header. */
	public static MediaFormat fromContentType(final String contentType) {
		if (contentType == null) return UNKNOWN;
		String ct = contentType.toLowerCase(Locale.ROOT);
		final int semi = ct.indexOf(';');
		// Parameters after ';' are dropped: "Video/MP4; codecs=x" becomes "video/mp4" and maps to
		// MP4.
		if (semi >= 0) ct = ct.substring(0, semi);
		ct = ct.trim();
		// This check runs before the switch because the full header carries a boundary parameter
		// and only its prefix is compared.
		if (ct.startsWith("multipart/x-mixed-replace")) return MJPEG;
		// WebP/SVG/AVIF images are left unknown
		if (ct.startsWith("image/")) {
			// Any other image/ subtype maps to IMAGE.
			return (ct.contains("webp") || ct.contains("svg") || ct.contains("avif")) ? UNKNOWN : IMAGE;
		}
		return switch (ct) {
			case "video/mp4", "video/x-m4v", "video/quicktime", "audio/mp4", "audio/x-m4a", "application/mp4" -> MP4;
			case "audio/mpeg", "audio/mp3", "audio/mpa", "audio/x-mpeg" -> MP3;
			case "audio/ogg", "application/ogg", "audio/vorbis" -> OGG_VORBIS;
			case "audio/wav", "audio/x-wav", "audio/wave", "audio/vnd.wave" -> WAV;
			case "application/vnd.apple.mpegurl", "application/x-mpegurl", "audio/mpegurl", "audio/x-mpegurl" -> HLS;
			case "video/webm", "audio/webm", "video/x-matroska" -> WEBM;
			case "audio/flac", "audio/x-flac" -> FLAC;
			case "text/html", "application/xhtml+xml" -> HTML;
			default -> UNKNOWN;
		};
	}

	/** Sniff the first bytes for magic numbers. */
	public static MediaFormat fromMagic(final byte[] b, final int len) {
		// Each test first checks len so no index reads beyond the valid bytes; the order decides
		// which match wins.
		if (len >= 12 && b[4] == 'f' && b[5] == 't' && b[6] == 'y' && b[7] == 'p') return MP4;
		if (len >= 8 && b[4] == 'm' && b[5] == 'o' && b[6] == 'o' && b[7] == 'v') return MP4;
		// MP3 with ID3 tag, or raw frame sync (11 bits set)
		if (len >= 3 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') return MP3;
		// A leading 0xFF followed by 0xD8 does not match here, because 0xD8 & 0xE0 is 0xC0, so
		// such data reaches the IMAGE test further down.
		if (len >= 2 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xE0) == 0xE0 && (b[1] & 0x06) != 0) return MP3;
		// Ogg
		if (len >= 4 && b[0] == 'O' && b[1] == 'g' && b[2] == 'g' && b[3] == 'S') return OGG_VORBIS;
		// RIFF....WAVE
		if (len >= 12 && b[0] == 'R' && b[1] == 'I' && b[2] == 'F' && b[3] == 'F' && b[8] == 'W' && b[9] == 'A' && b[10] == 'V' && b[11] == 'E') return WAV;
		// still images
		if (len >= 8 && (b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return IMAGE;
		if (len >= 3 && (b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8 && (b[2] & 0xFF) == 0xFF) return IMAGE;
		if (len >= 6 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F' && b[3] == '8') return IMAGE;
		if (len >= 2 && b[0] == 'B' && b[1] == 'M') return IMAGE;
		// FLAC, EBML
		if (len >= 4 && b[0] == 'f' && b[1] == 'L' && b[2] == 'a' && b[3] == 'C') return FLAC;
		if (len >= 4 && (b[0] & 0xFF) == 0x1A && (b[1] & 0xFF) == 0x45 && (b[2] & 0xFF) == 0xDF && (b[3] & 0xFF) == 0xA3) return WEBM;
		// HLS
		if (len >= 7 && new String(b, 0, Math.min(len, 16), StandardCharsets.US_ASCII).startsWith("#EXTM3U")) return HLS;
		// HTML
		final String head = new String(b, 0, Math.min(len, 64), StandardCharsets.ISO_8859_1).trim().toLowerCase(Locale.ROOT);
		if (head.startsWith("<!doctype html") || head.startsWith("<html")) return HTML;
		return UNKNOWN;
	}
}
