/*
 * Turns user text into a MediaSource in a fixed order: validate against length and host lists,
 * normalize, pick a provider, resolve, then reject formats that cannot be played. The async
 * variant runs the same blocking chain on the media executor.
 */
package net.valreren.functionaltvs.media.resolver;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.valreren.functionaltvs.media.MediaException;
import net.valreren.functionaltvs.media.MediaSource;
import net.valreren.functionaltvs.media.provider.MediaProvider;
import net.valreren.functionaltvs.media.provider.MediaProviders;
import net.valreren.functionaltvs.media.util.LinkNormalizer;
import net.valreren.functionaltvs.media.util.MediaExecutor;
import net.valreren.functionaltvs.media.util.UrlValidator;

/**
 * The entry point: validate → normalize → provider → source.
 * Failures surface as a {@link MediaException} (always with a translation key).
 */
public final class MediaResolver {
	private MediaResolver() {
	}

	/** Async resolve on the media executor. Errors are wrapped in {@link CompletionException}. */
	public static CompletableFuture<MediaSource> resolve(String text,
			ResolveContext context, int maxUrlLength, List<String> allowedHosts,
			List<String> blockedHosts) {
		// MediaException is checked, so it is wrapped in a CompletionException; callers read the
		// original from getCause.
		return CompletableFuture.supplyAsync(() -> {
			try {
				return resolveBlocking(text, context, maxUrlLength, allowedHosts, blockedHosts);
			} catch (MediaException e) {
				throw new CompletionException(e);
			}
		}, MediaExecutor.get());
	}

	/** Blocking resolve. */
	public static MediaSource resolveBlocking(String text, ResolveContext context,
			int maxUrlLength, List<String> allowedHosts,
			List<String> blockedHosts) throws MediaException {
		UrlValidator.Result validation = UrlValidator.validate(text, maxUrlLength, allowedHosts,
				blockedHosts);
		if (!validation.isOk()) {
			// This is the fallback key when the validator reports failure without giving a key of
			// its own.
			String key = validation.errorKey().orElse("media.functionaltvs.error.invalid");
			throw new MediaException(key, "Invalid URL (" + key + ")");
		}
		// A successful validation is expected to carry a URI; otherwise orElseThrow throws
		// NoSuchElementException rather than a MediaException.
		URI uri = LinkNormalizer.normalize(validation.uri().orElseThrow());
		// This never yields null, because find falls back to the direct provider.
		MediaProvider provider = MediaProviders.find(uri);
		MediaSource source = provider.resolve(uri, context);
		// A source passes if its format plays natively, or if ffmpeg is available and the format
		// is ffmpeg-playable; an ffmpeg-only format without ffmpeg is rejected as unsupported.
		if (!source.format().isPlayable()
				&& !(context.hasFfmpeg() && source.format().ffmpegPlayable())) {
			throw MediaException.unsupported(source.format());
		}
		return source;
	}
}
