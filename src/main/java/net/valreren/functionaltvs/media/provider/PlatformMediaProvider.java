package net.valreren.functionaltvs.media.provider;

import java.net.URI;
import java.util.List;
import java.util.Optional;

import net.valreren.functionaltvs.media.MediaException;
import net.valreren.functionaltvs.media.MediaFormat;
import net.valreren.functionaltvs.media.MediaSource;
import net.valreren.functionaltvs.media.resolver.ExternalResolver;
import net.valreren.functionaltvs.media.resolver.MediaProbe;
import net.valreren.functionaltvs.media.resolver.MediaResolvers;
import net.valreren.functionaltvs.media.resolver.ResolveContext;
import net.valreren.functionaltvs.media.util.UrlValidator;

/**
 * Base for site-specific providers (YouTube, TikTok, Instagram). Subclasses
 * declare their hosts and how to extract a content id; resolution goes through
 * the registered external resolvers in order, each fed the link itself.
 */
public abstract class PlatformMediaProvider implements MediaProvider {
	private final String id;
	private final String displayName;
	private final List<String> hosts;

	protected PlatformMediaProvider(String id, String displayName, List<String> hosts) {
		this.id = id;
		this.displayName = displayName;
		this.hosts = hosts;
	}

	@Override
	public String id() {
		return id;
	}

	@Override
	public String displayName() {
		return displayName;
	}

	@Override
	public boolean matches(URI uri) {
		String host = uri.getHost();
		// Host comparison uses the normalized host; a URI with no host, such as a relative or
		// opaque one, never matches.
		return host != null && UrlValidator.hostMatches(UrlValidator.normalizeHost(host), hosts);
	}

	/** The platform content id (YouTube video id, TikTok video id, ...). */
	public abstract Optional<String> extractContentId(URI uri);

	@Override
	public MediaSource resolve(URI uri, ResolveContext context) throws MediaException {
		// Links to a profile or home page are refused before any resolver runs, so no external
		// tool is started for them.
		if (extractContentId(uri).isEmpty()) {
			throw new MediaException("media.functionaltvs.error.platform_not_content",
					"This " + displayName + " link does not point at a video", displayName);
		}

		// Only the last thrown error is kept; earlier failures are dropped. anyAvailable separates
		// "all failed" from "nothing could run".
		MediaException lastError = null;
		boolean anyAvailable = false;
		for (ExternalResolver resolver : MediaResolvers.all()) {
			if (!resolver.isAvailable(id, context)) {
				continue;
			}
			anyAvailable = true;
			try {
				Optional<MediaSource> result = resolver.resolve(id, uri, context);
				if (result.isEmpty()) {
					continue;
				}
				// Returns a copy with the same title rather than the resolver's object itself; an
				// UNKNOWN answer (the resolver command's) is probed, as DirectMediaProvider does.
				MediaSource r = result.get().withTitle(result.get().title());
				return r.format() == MediaFormat.UNKNOWN ? MediaProbe.probe(r, context) : r;
			} catch (MediaException e) {
				lastError = e;
			}
		}

		if (lastError != null) {
			// A yt-dlp failure mentioning JavaScript while no JS runtime is present becomes a more
			// specific error, with the original kept as cause.
			if (context.tools() != null && context.tools().hasYtDlp()
					&& !context.tools().hasJsRuntime() && lastError.getMessage() != null
					&& lastError.getMessage().toLowerCase().contains("javascript")) {
				throw new MediaException("media.functionaltvs.error.needs_js_runtime",
						displayName + " needs a JavaScript runtime for yt-dlp (Deno or Node.js)",
						lastError, displayName);
			}
			throw lastError;
		}
		if (!anyAvailable) {
			throw new MediaException("media.functionaltvs.error.platform_needs_tools",
					displayName + " links need yt-dlp - click Install to set it up",
					displayName);
		}
		// Reached when resolvers were available but all returned empty.
		throw new MediaException("media.functionaltvs.error.resolver_failed",
				"No resolver could handle this link", "unsupported link");
	}
}
