package net.valreren.functionaltvs.media.resolver;

import java.net.URI;
import java.util.Optional;

import net.valreren.functionaltvs.media.MediaException;
import net.valreren.functionaltvs.media.MediaSource;

/**
 * Turns a platform URL into a playable stream. Built-ins are listed in
 * {@link MediaResolvers}; register custom resolvers with
 * {@link MediaResolvers#register}.
 */
public interface ExternalResolver {
	/** Stable id, e.g. {@code "command"}. */
	String id();

	/** Can this resolver currently run (binary present, API reachable, ...)? */
	boolean isAvailable(String providerId, ResolveContext context);

	/**
	 * Resolves the platform URL. Returns empty when this resolver does not handle
	 * the given provider. Throws {@link MediaException} on failure.
	 *
	 * @param providerId the platform id ({@code youtube}, {@code tiktok}, ...)
	 * @param original   the link to resolve
	 */
	Optional<MediaSource> resolve(String providerId, URI original, ResolveContext context)
			throws MediaException;
}
