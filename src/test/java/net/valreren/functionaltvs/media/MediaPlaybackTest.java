/*
 * Opens real MediaPlayer instances against a loopback MediaServer that serves files TestMedia
 * makes in its folder, and ticks them until what a viewer would get appears. Each test picks a
 * ToolSet: NONE for the built-in decoders, or ffmpeg or yt-dlp taken from the tools ToolLocator
 * finds once at start. Pictures are judged by the centre pixel within a tolerance and by the full
 * frame size, sound by the loudest sample a PeakSink sees, and failures by the error's translation
 * key. Two tests reach below the player, to the HTTP range channel and to the null sink's clock.
 */
package net.valreren.functionaltvs.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.IOException;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import net.valreren.functionaltvs.media.http.HttpRangeChannel;
import net.valreren.functionaltvs.media.http.HttpSettings;
import net.valreren.functionaltvs.media.playback.AudioSink;
import net.valreren.functionaltvs.media.playback.MediaPlayer;
import net.valreren.functionaltvs.media.playback.NullAudioSink;
import net.valreren.functionaltvs.media.playback.PlaybackOptions;
import net.valreren.functionaltvs.media.playback.PlaybackStatus;
import net.valreren.functionaltvs.media.playback.VideoFrame;
import net.valreren.functionaltvs.media.resolver.ResolveContext;
import net.valreren.functionaltvs.media.tools.ToolLocator;
import net.valreren.functionaltvs.media.tools.ToolSet;
import net.valreren.functionaltvs.testutil.MediaServer;
import net.valreren.functionaltvs.testutil.TestMedia;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Each playback job through {@link MediaPlayer#open(String, ResolveContext, PlaybackOptions, int, List, List)}
 * as the client's ClientMediaContext calls it, against a loopback server; what a viewer gets is
 * checked: the picture's size and colour, sound that is not silence, or the error key.
 */
class MediaPlaybackTest {
    /**
     * The upper bound for each wait; a wait that runs past it fails with the player's status.
     */
    private static final long WAIT_MS = 30_000;
    /**
     * Started once before all tests and closed once after them.
     */
    private static MediaServer server;
    private static ToolSet found;

    @BeforeAll
    static void start() throws IOException {
        server = new MediaServer(TestMedia.folder());
        // Tool lookup runs once; tests needing ffmpeg or yt-dlp take them from here, while the
        // rest pass ToolSet.NONE.
        found = ToolLocator.locate(TestMedia.folder(), null, null, null);
    }

    @AfterAll
    static void stop() {
        server.close();
    }

    /** A player the way a TV (video) or a boombox (sound only) opens one, and told to play. */
    private static MediaPlayer open(String url, boolean video, ToolSet tools, List<String> command, String piped,
            boolean allowLocal, long startMs, AudioSink sink) {
        // The resolver and the player share these HTTP settings; allowLocal must be true to reach
        // the loopback server, and one failure case turns it off to get the private address error.
        HttpSettings http = new HttpSettings(10, 20, "FunctionalTVs-test", allowLocal, 20L << 20, 24L << 20);
        ResolveContext resolve = new ResolveContext(http, 480, command, true, piped, 60, video, tools);
        // The sink supplier hands back the same sink each time, so the test's PeakSink sees every
        // write.
        PlaybackOptions options = new PlaybackOptions(http, 480, 720, 60, video, false, startMs, () -> sink, 1f,
                tools.ffmpeg());
        // play is called before returning, so a test only has to wait on the result.
        MediaPlayer player = MediaPlayer.open(url, resolve, options, 512, List.of(), List.of());
        player.play();
        return player;
    }

    /**
     * The short form: no resolver command, no piped base, local addresses allowed, and a start at
     * 0 ms.
     */
    private static MediaPlayer open(String url, boolean video, ToolSet tools, AudioSink sink) {
        return open(url, video, tools, List.of(), "", true, 0, sink);
    }

    /**
     * Fails at once on ERROR with the key and message, on ENDED because the condition had to hold
     * first, or on timeout; otherwise it ticks the player about every 20 ms, so frames and status
     * advance here only through tick.
     */
    private static void await(MediaPlayer player, String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (!done.getAsBoolean()) {
            if (player.status() == PlaybackStatus.ERROR) {
                fail(what + ": " + player.error().translationKey() + " " + player.error().getMessage());
            }
            if (player.status() == PlaybackStatus.ENDED) {
                fail(what + " before the end");
            }
            if (System.currentTimeMillis() > end) {
                fail(what + " within " + WAIT_MS + " ms (status " + player.status() + ")");
            }
            player.tick();
            Thread.sleep(20);
        }
    }

    /** The colour at the centre of the current picture once it is {@code rgb}, checked at full size. */
    private static void assertPicture(MediaPlayer player, int rgb) throws InterruptedException {
        await(player, "picture " + Integer.toHexString(rgb), () -> {
            VideoFrame f = player.getCurrentFrame();
            return f != null && f.width() > 0 && close(centre(f), rgb);
        });
        // The size is checked only after the colour matched, on the frame current at that moment.
        assertEquals(TestMedia.WIDTH, player.getCurrentFrame().width());
        assertEquals(TestMedia.HEIGHT, player.getCurrentFrame().height());
    }

    private static int centre(VideoFrame f) {
        ByteBuffer rgba = f.rgba();
        // Byte index of the centre pixel in the RGBA buffer: row height / 2, column width / 2,
        // four bytes a pixel; for width 4 and height 2 that is (1 * 4 + 2) * 4 = 24.
        int i = ((f.height() / 2) * f.width() + f.width() / 2) * 4;
        // Packs red, green and blue into 0xRRGGBB and ignores alpha; the & 0xFF stops negative
        // bytes from spreading their sign bits.
        return (rgba.get(i) & 0xFF) << 16 | (rgba.get(i + 1) & 0xFF) << 8 | (rgba.get(i + 2) & 0xFF);
    }

    private static boolean close(int a, int b) {
        // Checks blue, green and red at shifts 0, 8 and 16, each allowed to differ by up to 16;
        // for example 0x10FF20 against 0x00FF00 passes on red with a gap of 16 but fails on blue
        // with a gap of 32.
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs((a >> shift & 0xFF) - (b >> shift & 0xFF)) > 16) {
                return false;
            }
        }
        return true;
    }

    private static void assertSound(MediaPlayer player, PeakSink sink) throws InterruptedException {
        // A peak above 1000 on the 16-bit scale, whose top is 32767, counts as sound rather than
        // silence.
        await(player, "sound", () -> sink.peak > 1000);
    }

    private static void assertError(MediaPlayer player, String key) throws InterruptedException {
        long end = System.currentTimeMillis() + WAIT_MS;
        // Unlike await, this loop never ticks the player, so it must reach ERROR through its own
        // work.
        while (player.status() != PlaybackStatus.ERROR && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(PlaybackStatus.ERROR, player.status());
        assertEquals(key, player.error().translationKey(), player.error().getMessage());
        // The player is closed here because the callers open it inline without try-with-resources.
        player.close();
    }

    @Test
    void stillImageShowsItsPicture() throws Exception {
        TestMedia.make("still.png");
        try (MediaPlayer p = open(server.url("still.png"), true, ToolSet.NONE, new PeakSink())) {
            assertPicture(p, TestMedia.RGB);
        }
    }

    @Test
    void animatedGifMovesOnToItsNextPicture() throws Exception {
        TestMedia.make("anim.gif");
        try (MediaPlayer p = open(server.url("anim.gif"), true, ToolSet.NONE, new PeakSink())) {
            // Waiting for red and then blue checks that the GIF moves on to its next picture in
            // order.
            assertPicture(p, 0xFF0000);
            assertPicture(p, 0x0000FF);
        }
    }

    @Test
    void mjpegStreamKeepsSendingPictures() throws Exception {
        TestMedia.make("still.jpg");
        try (MediaPlayer p = open(server.url("mjpeg/still.jpg"), true, ToolSet.NONE, new PeakSink())) {
            assertPicture(p, TestMedia.RGB);
            // Counting three more serials past this one shows the stream keeps delivering
            // pictures, and the status check shows it has not ended.
            int serial = p.getCurrentFrame().serial;
            await(p, "three more pictures", () -> p.getCurrentFrame().serial >= serial + 3);
            assertEquals(PlaybackStatus.PLAYING, p.status());
        }
    }

    @Test
    void fragmentedMp4PlaysPictureAndSound() throws Exception {
        TestMedia.make("frag.mp4");
        PeakSink sink = new PeakSink();
        try (MediaPlayer p = open(server.url("frag.mp4"), true, ToolSet.NONE, sink)) {
            assertPicture(p, TestMedia.RGB);
            assertSound(p, sink);
            assertEquals("mp4", p.backendId());
        }
    }

    /** jcodec's demuxer hands out AAC with its ADTS header; the decoder must get raw AAC. */
    @Test
    void progressiveMp4PlaysSound() throws Exception {
        TestMedia.make("prog.mp4");
        PeakSink sink = new PeakSink();
        try (MediaPlayer p = open(server.url("prog.mp4"), true, ToolSet.NONE, sink)) {
            assertPicture(p, TestMedia.RGB);
            assertSound(p, sink);
        }
    }

    /** Issue 8 item 3: opened past its last keyframe, as a TV joins a running show, it still shows a picture. */
    @Test
    void progressiveMp4OpenedPastItsStartShowsAPicture() throws Exception {
        TestMedia.make("prog.mp4");
        // The long form is used only to start 2100 ms in.
        try (MediaPlayer p = open(server.url("prog.mp4"), true, ToolSet.NONE, List.of(), "", true, 2100, new PeakSink())) {
            assertPicture(p, TestMedia.RGB);
        }
    }

    /** Issue 13 find 4: a block whose fetch failed is fetched again on the next read. */
    @Test
    void rangeBlockThatFailedOnceIsFetchedAgain() throws Exception {
        // 600 KiB of random bytes from a fixed seed, so the content is the same each run and is
        // checked byte for byte.
        byte[] data = new byte[600 * 1024];
        new Random(13).nextBytes(data);
        Files.write(TestMedia.folder().resolve("blocks.bin"), data);
        HttpSettings http = new HttpSettings(10, 20, "FunctionalTVs-test", true, 20L << 20, 24L << 20);
        try (HttpRangeChannel channel = HttpRangeChannel.open(URI.create(server.url("flaky/blocks.bin")), Map.of(), http)) {
            ByteBuffer read = ByteBuffer.allocate(16);
            // The first read throws and the next read of the same buffer returns all 16 bytes from
            // offset 0.
            assertThrows(IOException.class, () -> channel.read(read));
            assertEquals(16, channel.read(read));
            // flip limits the buffer to the 16 bytes read so it can be compared with the first 16
            // bytes of the data.
            assertEquals(ByteBuffer.wrap(data, 0, 16), read.flip());
        }
    }

    /** Issue 13 find 5: the default sink's clock waits for audio that comes late instead of counting it as played. */
    @Test
    void nullSinkClockWaitsForLateAudio() throws Exception {
        NullAudioSink sink = new NullAudioSink();
        // At 48000 Hz in stereo, 4800 frames are 100 ms of sound, held in 9600 shorts; they are
        // written 300 ms after configure, so a clock that counted the wait would report them all
        // played at once.
        sink.configure(48000, 2);
        Thread.sleep(300);
        sink.write(new short[9600], 0, 4800);
        assertTrue(sink.playedFrames() < 4800, sink.playedFrames() + " of 4800 frames played at once");
    }

    @Test
    void mp3AndWavPlaySound() throws Exception {
        // Each file is opened without video, as a boombox would, and must play through the audio
        // backend.
        for (String name : List.of("tone.mp3", "tone.wav")) {
            TestMedia.make(name);
            PeakSink sink = new PeakSink();
            try (MediaPlayer p = open(server.url(name), false, ToolSet.NONE, sink)) {
                assertSound(p, sink);
                assertEquals("audio", p.backendId());
            }
        }
    }

    @Test
    void webmPlaysThroughFfmpeg() throws Exception {
        TestMedia.make("clip.webm");
        PeakSink sink = new PeakSink();
        // Only ffmpeg is supplied, so the WebM file goes to the ffmpeg backend.
        try (MediaPlayer p = open(server.url("clip.webm"), true, new ToolSet(null, null, found.ffmpeg()), sink)) {
            assertPicture(p, TestMedia.RGB);
            assertSound(p, sink);
            assertEquals("ffmpeg", p.backendId());
            // Issue 13 find 7: each seek restarts ffmpeg; pictures keep coming after more seeks than the frame pool holds.
            for (int i = 1; i <= 8; i++) {
                int serial = p.getCurrentFrame().serial;
                p.seek(500);
                await(p, "a picture after seek " + i, () -> p.getCurrentFrame().serial != serial);
            }
        }
    }

    @Test
    void pageWithVideoResolvesThroughYtDlp() throws Exception {
        TestMedia.make("frag.mp4");
        Files.writeString(TestMedia.folder().resolve("page.html"),
                "<html><body><video src=\"frag.mp4\" controls></video></body></html>");
        try (MediaPlayer p = open(server.url("page.html"), true, new ToolSet(found.ytDlp(), null), new PeakSink())) {
            assertPicture(p, TestMedia.RGB);
            // The stream found is the video element's source, resolved against the page's own
            // address.
            assertEquals(server.url("frag.mp4"), p.source().streamUri().toString());
        }
    }

    @Test
    void youtubeLinkResolvesThroughPiped() throws Exception {
        // The files are named after the video id with -video and -audio suffixes, so the piped
        // endpoint on the loopback server can serve separate picture and sound streams.
        Files.copy(TestMedia.make("video.mp4"), TestMedia.folder().resolve("TvTestVideo-video.mp4"));
        Files.copy(TestMedia.make("audio.m4a"), TestMedia.folder().resolve("TvTestVideo-audio.m4a"));
        PeakSink sink = new PeakSink();
        try (MediaPlayer p = open("https://youtu.be/TvTestVideo", true, ToolSet.NONE, List.of(),
                server.url("piped"), true, 0, sink)) {
            assertPicture(p, TestMedia.RGB);
            assertSound(p, sink);
            assertEquals("youtube", p.source().providerId());
            assertEquals(server.url("piped/media/TvTestVideo-audio.m4a"), p.source().audioStreamUri().toString());
        }
    }

    /** The command's answer has no format: a page and a platform link are both probed to MP4. */
    @Test
    void resolverCommandResolvesPageAndPlatformLink() throws Exception {
        TestMedia.make("frag.mp4");
        Files.writeString(TestMedia.folder().resolve("other.html"), "<html><body>no video here</body></html>");
        // The script prints a title line and then the stream address; {url} in the command is
        // replaced by the link, so the title echoes it, as checked below.
        Path script = Files.writeString(TestMedia.folder().resolve("resolve.sh"),
                "#!/bin/sh\necho \"Title of $1\"\necho " + server.url("frag.mp4") + "\n");
        // Owner-only execute rights let the script run; setting them needs a POSIX file system.
        Files.setPosixFilePermissions(script, PosixFilePermissions.fromString("rwx------"));
        // A page with no video and a platform link both go through the command, and both play the
        // stream it returned.
        for (String url : List.of(server.url("other.html"), "https://www.tiktok.com/@someone/video/7234567890")) {
            try (MediaPlayer p = open(url, true, ToolSet.NONE, List.of(script.toString(), "{url}"), "", true, 0,
                    new PeakSink())) {
                assertPicture(p, TestMedia.RGB);
                assertEquals("Title of " + url, p.title());
            }
        }
    }

    @Test
    void failuresCarryTheirKey() throws Exception {
        TestMedia.make("still.png");
        TestMedia.make("clip.webm");
        // Text that is no link fails with the invalid key.
        assertError(open("not a link", true, ToolSet.NONE, new PeakSink()), "media.functionaltvs.error.invalid");
        // With local addresses off, the loopback server is refused as a private address.
        assertError(open(server.url("still.png"), true, ToolSet.NONE, List.of(), "", false, 0, new PeakSink()),
                "media.functionaltvs.error.private_address");
        // A file the server does not have fails with the HTTP status key.
        assertError(open(server.url("missing.bin"), true, ToolSet.NONE, new PeakSink()),
                "media.functionaltvs.error.http_status");
        // A channel page is no video: refused before any resolver runs.
        assertError(open("https://www.youtube.com/@someone", true, ToolSet.NONE, new PeakSink()),
                "media.functionaltvs.error.platform_not_content");
        // WebM needs ffmpeg; without it nothing plays the file.
        assertError(open(server.url("clip.webm"), true, ToolSet.NONE, new PeakSink()),
                "media.functionaltvs.error.unsupported_format");
    }

    /** Plays into a {@link NullAudioSink} (its clock and back-pressure) and keeps the loudest sample. */
    private static final class PeakSink implements AudioSink {
        /**
         * Timing, buffering and the played-frame count all come from this NullAudioSink.
         */
        private final NullAudioSink clock = new NullAudioSink();
        /**
         * volatile, so the waiting loop sees peaks stored by whichever thread writes audio.
         */
        volatile int peak;

        @Override public void configure(int sampleRate, int channels) { clock.configure(sampleRate, channels); }
        @Override public boolean isConfigured() { return clock.isConfigured(); }
        @Override public int sampleRate() { return clock.sampleRate(); }
        @Override public int channels() { return clock.channels(); }
        @Override public long playedFrames() { return clock.playedFrames(); }
        @Override public long bufferedMs() { return clock.bufferedMs(); }
        @Override public void finish() { clock.finish(); }
        @Override public boolean isDrained() { return clock.isDrained(); }
        @Override public void flush() { clock.flush(); }
        @Override public void pause() { clock.pause(); }
        @Override public void resume() { clock.resume(); }
        @Override public void setVolume(float volume) { clock.setVolume(volume); }
        @Override public void close() { clock.close(); }

        @Override
        public boolean write(short[] pcm, int offset, int frames) {
            // Samples are interleaved, so a write holds frames times channels values, for example
            // 4800 stereo frames are 9600 shorts; Math.max(1, ...) still reads one sample a frame
            // before the channel count is known.
            for (int i = offset; i < offset + frames * Math.max(1, clock.channels()); i++) {
                peak = Math.max(peak, Math.abs(pcm[i]));
            }
            // Forwarding after the scan keeps the null sink's back-pressure and clock exactly as
            // they would be without the peak tracking.
            return clock.write(pcm, offset, frames);
        }
    }
}
