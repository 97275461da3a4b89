/*
 * Probes any URL over HTTP and returns it unchanged when the probe reports a concrete format. When
 * the probe reports an HTML page or an unknown format, and the context allows resolvers for
 * unknown pages, the link goes to the command resolver and then yt-dlp. A keyed error is thrown
 * only if none of that yields a source.
 */
package net.valreren.functionaltvs.media.provider;

import java.net.URI;
import java.util.Optional;

import net.valreren.functionaltvs.media.MediaException;
import net.valreren.functionaltvs.media.MediaFormat;
import net.valreren.functionaltvs.media.MediaSource;
import net.valreren.functionaltvs.media.resolver.CommandResolver;
import net.valreren.functionaltvs.media.resolver.ExternalResolver;
import net.valreren.functionaltvs.media.resolver.MediaProbe;
import net.valreren.functionaltvs.media.resolver.ResolveContext;
import net.valreren.functionaltvs.media.resolver.YtDlpResolver;

/** Fallback for any URL that no platform provider matches. */
public final class DirectMediaProvider implements MediaProvider {
	public static final String ID = "direct";

	@Override
	public String id() {
		return ID;
	}

	@Override
	public String displayName() {
		return "Direct link";
	}

	@Override
	public boolean matches(URI uri) {
		return true;
	}

	@Override
	public MediaSource resolve(URI uri, ResolveContext context) throws MediaException {
		// MediaSource.direct wraps the raw link, and the probe fills in its format.
		MediaSource source = MediaProbe.probe(MediaSource.direct(uri.toString(), uri), context);
		MediaFormat format = source.format();
		// Any concrete format returns here, even one that is not playable; MediaResolver decides
		// playability afterwards.
		if (format != MediaFormat.HTML && format != MediaFormat.UNKNOWN) {
			return source;
		}

		if (context.resolverForUnknownPages()) {
			MediaException resolverError = null;
			// This is a fixed pair in this order, not the MediaResolvers registry, so the Piped
			// resolver and registered resolvers are never tried for direct links.
			for (ExternalResolver resolver : new ExternalResolver[]{CommandResolver.INSTANCE,
					YtDlpResolver.INSTANCE}) {
				if (!resolver.isAvailable(ID, context)) {
					continue;
				}
				try {
					Optional<MediaSource> resolved = resolver.resolve(ID, uri, context);
					if (resolved.isEmpty()) {
						continue;
					}
					MediaSource r = resolved.get();
					// A resolver answer still marked UNKNOWN is probed again so that callers
					// receive a decided format.
					return r.format() == MediaFormat.UNKNOWN ? MediaProbe.probe(r, context) : r;
				} catch (MediaException e) {
					// The error is kept and the loop moves on; a later success discards it.
					resolverError = e;
				}
			}
			// Only the last resolver error is thrown; if every resolver was unavailable or
			// returned empty, the HTML or unknown-format error below applies instead.
			if (resolverError != null) {
				throw resolverError;
			}
		}
		if (format == MediaFormat.HTML) {
			throw new MediaException("media.functionaltvs.error.html_page",
					"This is a web page, not a media file."
							+ " Use a direct link to an .mp4/.mp3/.ogg/.png/.gif file");
		}
		throw new MediaException("media.functionaltvs.error.unknown_format",
				"Could not determine the media type");
	}
}
