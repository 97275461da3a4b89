/*
 * Describes a failure to open media as a translation key plus string arguments, keeping an English
 * fallback as the exception message. Static factories build each case with a fixed key, and
 * callers read the key and arguments through the accessors.
 */
package net.valreren.functionaltvs.media;

import java.util.List;

/**
 * Thrown when media can't be opened. Carries a translation key so the UI can render
 * the message in the player's language.
 */
public class MediaException extends Exception {

	private final String translationKey;
	private final List<String> args;

	public MediaException(final String translationKey, final String fallbackMessage, final String... args) {
		super(fallbackMessage);
		this.translationKey = translationKey;
		// List.of copies the varargs into an immutable list and rejects null elements, so every
		// argument must be non-null.
		this.args = List.of(args);
	}

	public MediaException(final String translationKey, final String fallbackMessage, final Throwable cause, final String... args) {
		super(fallbackMessage, cause);
		this.translationKey = translationKey;
		this.args = List.of(args);
	}

	public String translationKey() {
		return translationKey;
	}

	public List<String> args() {
		return args;
	}

	public static MediaException unsupported(final MediaFormat format) {
		return new MediaException("media.functionaltvs.error.unsupported_format", "Unsupported media format: " + format, format.name());
	}

	public static MediaException network(final Throwable cause) {
		// If the cause has no message, its simple class name is used, so the argument is never
		// null.
		final String msg = cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage();
		return new MediaException("media.functionaltvs.error.network", "Network error: " + msg, cause, msg);
	}

	public static MediaException httpStatus(final int status) {
		return new MediaException("media.functionaltvs.error.http_status", "HTTP " + status, Integer.toString(status));
	}

	public static MediaException decode(final Throwable cause) {
		final String msg = cause.getMessage() == null ? cause.getClass().getSimpleName() : cause.getMessage();
		return new MediaException("media.functionaltvs.error.decode", "Decoding failed: " + msg, cause, msg);
	}

	/**
	 * The fallback message states the limit in bytes, while the argument is whole MiB by integer
	 * division: 52428800 gives "50", and 1000000 gives "0".
	 */
	public static MediaException tooLarge(final long limit) {
		return new MediaException("media.functionaltvs.error.too_large", "File exceeds " + limit + " bytes",
			Long.toString(limit / (1024 * 1024)));
	}

	/**
	 * No arguments are passed, so args() returns an empty list.
	 */
	public static MediaException privateAddress() {
		return new MediaException("media.functionaltvs.error.private_address",
			"Refusing to load media from a local/private network address (see client config)");
	}
}
