/*
 * Checks that LinkNormalizer rewrites the shortened, mobile, music, shorts, live and embed forms
 * of a video link to one watch link carrying only the video id, and leaves other links unchanged,
 * including channel pages, search pages, other platforms and links with encoded query text.
 */
package net.valreren.functionaltvs.media;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URI;
import java.util.List;

import net.valreren.functionaltvs.media.util.LinkNormalizer;

import org.junit.jupiter.api.Test;

class LinkNormalizerTest {
    @Test
    void youtubeFormsBecomeTheWatchLinkOtherLinksStay() {
        for (String form : List.of("https://youtu.be/Ab3_-xYz789?si=share", "https://m.youtube.com/watch?v=Ab3_-xYz789&t=5",
                "https://music.youtube.com/watch?feature=x&v=Ab3_-xYz789", "https://www.youtube.com/shorts/Ab3_-xYz789",
                "https://youtube.com/live/Ab3_-xYz789", "https://www.youtube-nocookie.com/embed/Ab3_-xYz789")) {
            // Query parameters besides the id, such as si, t and feature, are dropped, and v is
            // the only one left.
            assertEquals("https://www.youtube.com/watch?v=Ab3_-xYz789", LinkNormalizer.normalize(URI.create(form)).toString());
        }
        for (String same : List.of("https://www.youtube.com/@someone/videos", "https://www.youtube.com/results?search_query=a",
                "https://vm.tiktok.com/ZMabc123/", "https://www.instagram.com/someone/reel/Cx1yZ2abc/",
                "http://example.com/v/clip.mp4?token=a%20b&x=1")) {
            // The text must come back exactly as given, so encoded characters like %20 and the
            // query order are kept.
            assertEquals(same, LinkNormalizer.normalize(URI.create(same)).toString());
        }
    }
}
