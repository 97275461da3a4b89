package net.valreren.functionaltvs.media.provider;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class YouTubeProvider extends PlatformMediaProvider {
	public static final String ID = "youtube";
	/** {@code /shorts/ID}, {@code /live/ID}, {@code /embed/ID} — the 11-character video id. */
	private static final Pattern PATH = Pattern.compile("^/(?:shorts|live|embed)/([A-Za-z0-9_-]{11})(?:/|$)");
	/** {@code youtu.be/ID}. */
	private static final Pattern SHORT = Pattern.compile("^/([A-Za-z0-9_-]{11})/?$");
	/** The {@code v} parameter of a {@code /watch} link. */
	private static final Pattern WATCH = Pattern.compile("(?:^|&)v=([A-Za-z0-9_-]{11})(?:&|$)");

	public YouTubeProvider() {
		super(ID, "YouTube", List.of("youtube.com", "youtu.be", "youtube-nocookie.com"));
	}

	@Override
	public Optional<String> extractContentId(URI uri) {
		// getPath is null for opaque URIs, and the empty string then matches no pattern.
		String path = uri.getPath() == null ? "" : uri.getPath();
		// The host is lowercased so that a mixed-case youtu.be host still takes the short form.
		String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
		// Channel, search and home pages match none of these, so they have no content id.
		Matcher m = host.equals("youtu.be") ? SHORT.matcher(path)
				: path.equals("/watch") ? WATCH.matcher(uri.getRawQuery() == null ? "" : uri.getRawQuery())
				: PATH.matcher(path);
		// The closing group needs a slash, an ampersand or the end, so a twelve-character id
		// matches nothing.
		return m.find() ? Optional.of(m.group(1)) : Optional.empty();
	}
}
