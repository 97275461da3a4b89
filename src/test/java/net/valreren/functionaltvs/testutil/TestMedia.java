package net.valreren.functionaltvs.testutil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Media made by ffmpeg with HOST.md's recipes, each once per run, in one temporary folder that
 * is removed at exit (no media is committed). Pictures are {@link #WIDTH}x{@link #HEIGHT} of the
 * one colour {@link #RGB}; sound is a 440 Hz tone; clips last three seconds.
 */
public final class TestMedia {
    public static final int WIDTH = 320;
    public static final int HEIGHT = 240;
    public static final int RGB = 0x3060C0;

    /**
     * Colour and size must stay equal to RGB, WIDTH and HEIGHT.
     */
    private static final String PICTURE = "-f lavfi -i color=c=0x3060C0:size=320x240:rate=25:duration=3";
    private static final String TONE = "-f lavfi -i sine=frequency=440:sample_rate=44100:duration=3";
    /**
     * -g 25 puts a keyframe every second at 25 fps, so frag_keyframe in frag.mp4 gives one-second
     * fragments.
     */
    private static final String H264 = "-c:v libx264 -profile:v baseline -pix_fmt yuv420p -g 25";
    private static final String AAC = "-c:a aac -aac_pns 0 -b:a 96k -ac 2";
    private static final Map<String, String> RECIPES = Map.ofEntries(
            Map.entry("frag.mp4", PICTURE + " " + TONE + " " + H264 + " " + AAC
                    + " -movflags frag_keyframe+empty_moov+default_base_moof+global_sidx"),
            Map.entry("prog.mp4", PICTURE + " " + TONE + " " + H264 + " " + AAC + " -movflags +faststart"),
            Map.entry("video.mp4", PICTURE + " " + H264 + " -movflags +faststart"),
            Map.entry("audio.m4a", TONE + " " + AAC + " -movflags +faststart"),
            Map.entry("clip.webm", PICTURE + " " + TONE + " -c:v libvpx -c:a libopus"),
            Map.entry("tone.mp3", TONE + " -c:a libmp3lame"),
            Map.entry("tone.wav", TONE + " -c:a pcm_s16le"),
            Map.entry("tone.ogg", TONE + " -c:a libvorbis"),
            Map.entry("still.png", PICTURE + " -frames:v 1"),
            Map.entry("still.jpg", PICTURE + " -frames:v 1"),
            Map.entry("red.png", "-f lavfi -i color=c=red:size=64x48 -frames:v 1"),
            Map.entry("blue.jpg", "-f lavfi -i color=c=blue:size=40x30 -frames:v 1"),
            // Half a second of red, then half a second of blue.
            Map.entry("anim.gif", "-f lavfi -i color=c=red:size=320x240:rate=10:duration=0.5"
                    + " -f lavfi -i color=c=blue:size=320x240:rate=10:duration=0.5 -filter_complex"
                    + " [0][1]concat=n=2,split[a][b];[a]palettegen[p];[b][p]paletteuse"));

    private static Path folder;

    private TestMedia() {
    }

    /** The folder every made file lands in. */
    public static synchronized Path folder() throws IOException {
        if (folder == null) {
            folder = Files.createTempDirectory("functionaltvs-media");
            // This local is a copy because the lambda needs an effectively final variable.
            Path made = folder;
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try (Stream<Path> all = Files.walk(made)) {
                    // Reverse order deletes files before their folder. Failed deletes are ignored.
                    all.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                } catch (IOException ignored) {
                }
            }));
        }
        return folder;
    }

    /** Makes {@code name} (a key of the recipes above) unless already made; returns its path. */
    public static synchronized Path make(String name) throws IOException, InterruptedException {
        Path out = folder().resolve(name);
        if (!Files.exists(out)) {
            // -y overwrites without asking, so ffmpeg never waits on input. Only errors are
            // logged.
            List<String> command = new ArrayList<>(List.of("ffmpeg", "-hide_banner", "-loglevel", "error", "-y"));
            // The recipe is split on single spaces, so no argument may hold a space; that is why
            // filter_complex is written without any. An unknown name throws NullPointerException
            // here.
            command.addAll(List.of(RECIPES.get(name).split(" ")));
            command.add(out.toString());
            // inheritIO puts ffmpeg's errors in the test output.
            Process p = new ProcessBuilder(command).inheritIO().start();
            if (p.waitFor() != 0) {
                throw new IOException("ffmpeg could not make " + name);
            }
        }
        return out;
    }
}
