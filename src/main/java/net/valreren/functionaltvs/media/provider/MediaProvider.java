package net.valreren.functionaltvs.media.provider;

import java.net.URI;

import net.valreren.functionaltvs.media.MediaException;
import net.valreren.functionaltvs.media.MediaSource;
import net.valreren.functionaltvs.media.resolver.ResolveContext;

/**
 * A source-link handler. Implementations detect *their* link types and turn
 * them into a {@link MediaSource}; when they can't do it alone they delegate to
 * an {@link net.valreren.functionaltvs.media.resolver.ExternalResolver}.
 *
 * <p>Register custom handlers through {@link MediaProviders#register}.
 */
public interface MediaProvider {
	/** Stable id, e.g. {@code "youtube"}. */
	String id();

	/** Human name shown in errors. */
	String displayName();

	/** Does this link belong to this provider? The direct provider matches all. */
	boolean matches(URI normalizedUri);

	/**
	 * Implementations throw MediaException rather than return null when the link cannot become a
	 * source.
	 */
	MediaSource resolve(URI normalizedUri, ResolveContext context) throws MediaException;
}
