package net.valreren.functionaltvs.media.util;

import java.net.URI;
import java.util.Optional;

import net.valreren.functionaltvs.media.provider.YouTubeProvider;

/**
 * Rewrites a link into the one form its provider expects, without any network access. Only
 * YouTube has several forms (youtu.be, m./music. hosts, /shorts/, /live/, /embed/); they become
 * the canonical watch link. Every other link, direct media URLs and TikTok/Instagram links
 * included, is returned as it is.
 */
public final class LinkNormalizer {
    /**
     * Only matches and extractContentId are called on this shared instance.
     */
    private static final YouTubeProvider YOUTUBE = new YouTubeProvider();

    private LinkNormalizer() {
    }

    public static URI normalize(URI uri) {
        // A YouTube link without a video id (channel, search, home) is left alone, so the provider
        // can refuse it as not content.
        if (YOUTUBE.matches(uri)) {
            Optional<String> id = YOUTUBE.extractContentId(uri);
            if (id.isPresent()) {
                return URI.create("https://www.youtube.com/watch?v=" + id.get());
            }
        }
        return uri;
    }
}
