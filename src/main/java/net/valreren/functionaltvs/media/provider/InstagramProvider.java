/*
 * Matches instagram.com and instagr.am hosts through the base class, and treats a link as content
 * only when its path carries a reel, reels, p or tv code.
 */
package net.valreren.functionaltvs.media.provider;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class InstagramProvider extends PlatformMediaProvider {
	public static final String ID = "instagram";
	/**
	 * Anchored at the path start with at most one leading segment, so "/name/reel/AbC_12/" yields
	 * "AbC_12", while a bare "/name/" or a code shorter than 5 characters yields empty.
	 */
	private static final Pattern CONTENT = Pattern.compile(
			"^/(?:[^/]+/)?(?:reel|reels|p|tv)/([A-Za-z0-9_-]{5,})");

	public InstagramProvider() {
		super(ID, "Instagram", List.of("instagram.com", "instagr.am"));
	}

	@Override
	public Optional<String> extractContentId(URI uri) {
		String path = uri.getPath() == null ? "" : uri.getPath();
		Matcher m = CONTENT.matcher(path);
		return m.find() ? Optional.of(m.group(1)) : Optional.empty();
	}
}
