package net.valreren.functionaltvs.media.provider;

import java.net.URI;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TikTokProvider extends PlatformMediaProvider {
	public static final String ID = "tiktok";
	/** {@code /@user/video/VIDEO_ID} — the TikTok video id. */
	private static final Pattern VIDEO = Pattern.compile("^/@[^/]+/video/(\\d{5,})");
	/** Short share links ({@code vm.tiktok.com/CODE}, {@code /t/CODE}) — the resolver follows them. */
	private static final Pattern SHORT = Pattern.compile("^/(?:t/)?([A-Za-z0-9]{6,})/?$");

	public TikTokProvider() {
		super(ID, "TikTok", List.of("tiktok.com", "vm.tiktok.com", "vt.tiktok.com"));
	}

	@Override
	public Optional<String> extractContentId(URI uri) {
		String path = uri.getPath() == null ? "" : uri.getPath();
		Matcher video = VIDEO.matcher(path);
		if (video.find()) {
			return Optional.of(video.group(1));
		}
		// Short links (vm./vt. subdomains, /t/ paths): accept them as content and let the
		// external resolver follow the redirect to the real video page.
		String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase();
		// The short-code pattern is tried only on vm./vt. hosts or /t/ paths, so an ordinary
		// tiktok.com/NAME page is not mistaken for a share link.
		if (host.startsWith("vm.") || host.startsWith("vt.") || path.startsWith("/t/")) {
			Matcher shortLink = SHORT.matcher(path);
			if (shortLink.find()) {
				return Optional.of(shortLink.group(1));
			}
		}
		return Optional.empty();
	}
}
