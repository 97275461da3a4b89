/*
 * Holds the external resolvers that PlatformMediaProvider walks in list order, stopping at the
 * first resolver that returns a source.
 */
package net.valreren.functionaltvs.media.resolver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registry of external resolvers, tried in order.
 */
public final class MediaResolvers {
	private static final List<ExternalResolver> RESOLVERS = new ArrayList<>();

	static {
		// The command resolver runs first and Piped runs last; register appends after all three.
		RESOLVERS.add(CommandResolver.INSTANCE);
		RESOLVERS.add(YtDlpResolver.INSTANCE);
		RESOLVERS.add(PipedApiResolver.INSTANCE);
	}

	private MediaResolvers() {
	}

	public static synchronized void register(ExternalResolver resolver) {
		RESOLVERS.add(resolver);
	}

	public static synchronized List<ExternalResolver> all() {
		// Returns a snapshot, so a later register call does not change a loop that is already
		// running.
		return Collections.unmodifiableList(new ArrayList<>(RESOLVERS));
	}
}
