package net.valreren.functionaltvs.media.provider;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Registry of providers, checked in order; {@link DirectMediaProvider} is the catch-all. */
public final class MediaProviders {
	/**
	 * Built-ins are checked first in insertion order, then registered providers; DIRECT is kept
	 * out of this list so it is always last.
	 */
	private static final List<MediaProvider> PROVIDERS = new ArrayList<>();
	private static final MediaProvider DIRECT = new DirectMediaProvider();

	static {
		PROVIDERS.add(new YouTubeProvider());
		PROVIDERS.add(new TikTokProvider());
		PROVIDERS.add(new InstagramProvider());
	}

	private MediaProviders() {
	}

	public static synchronized void register(MediaProvider provider) {
		PROVIDERS.add(provider);
	}

	/**
	 * Returns a snapshot copy, so callers can iterate while another thread registers.
	 */
	public static synchronized List<MediaProvider> all() {
		List<MediaProvider> list = new ArrayList<>(PROVIDERS);
		list.add(DIRECT);
		return Collections.unmodifiableList(list);
	}

	/** Finds the provider for a normalized URI (Direct if none matches). */
	public static MediaProvider find(URI uri) {
		// DIRECT matches every URI, so the final return is reached only if the snapshot is empty
		// of matches, which it cannot be.
		for (MediaProvider p : all()) {
			if (p.matches(uri)) {
				return p;
			}
		}
		return DIRECT;
	}
}
