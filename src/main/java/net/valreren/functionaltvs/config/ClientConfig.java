/*
 * Declares the client-side settings as a NeoForge ModConfigSpec, built once in a static
 * initializer that groups values into sections with push/pop and attaches a comment, default and
 * allowed range to each. Other code reads the settings only through the static accessors. Each
 * accessor first asks whether SPEC has been loaded and, if not, returns a hard-coded fallback
 * equal to the default given to the builder. Because every default is written twice, once in the
 * builder and once in its accessor, changing one without the other makes behaviour before and
 * after loading differ.
 */
package net.valreren.functionaltvs.config;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Per-client settings: resolution, FPS, active-device limits, display, audio,
 * network and resolver options.
 */
public final class ClientConfig {
    /**
     * The built spec; its loaded state decides, for every accessor below, whether the file value
     * or the hard-coded fallback is returned.
     */
    public static final ModConfigSpec SPEC;

    // -------- Performance --------
    private static final ModConfigSpec.IntValue MAX_VIDEO_HEIGHT;
    private static final ModConfigSpec.IntValue MAX_DECODE_HEIGHT;
    private static final ModConfigSpec.IntValue MAX_FPS;
    private static final ModConfigSpec.IntValue TV_ACTIVATION_DISTANCE;
    private static final ModConfigSpec.IntValue TV_RENDER_DISTANCE;
    private static final ModConfigSpec.IntValue MAX_ACTIVE_TVS;
    private static final ModConfigSpec.IntValue MAX_ACTIVE_BOOMBOXES;

    // -------- Display --------
    private static final ModConfigSpec.BooleanValue STRETCH_TO_FILL;
    private static final ModConfigSpec.BooleanValue SMOOTH_SCALING;

    // -------- Audio --------
    private static final ModConfigSpec.DoubleValue VOLUME_MULTIPLIER;
    private static final ModConfigSpec.DoubleValue AUDIO_REFERENCE_DISTANCE;
    private static final ModConfigSpec.DoubleValue AUDIO_ROLLOFF;
    private static final ModConfigSpec.BooleanValue AUDIO_OCCLUSION;
    private static final ModConfigSpec.BooleanValue AUDIO_MUFFLING;

    // -------- Network / safety --------
    private static final ModConfigSpec.BooleanValue ALLOW_LOCAL_NETWORK;
    private static final ModConfigSpec.IntValue CONNECT_TIMEOUT_SECONDS;
    private static final ModConfigSpec.IntValue MAX_IMAGE_BYTES;
    /**
     * Declared among the network fields but defined while the performance section is pushed, so
     * its key in the file is performance.streamCacheMb.
     */
    private static final ModConfigSpec.IntValue STREAM_CACHE_MB;
    private static final ModConfigSpec.ConfigValue<String> USER_AGENT;

    // -------- Platform resolver --------
    private static final ModConfigSpec.ConfigValue<List<? extends String>> RESOLVER_COMMAND;
    private static final ModConfigSpec.BooleanValue RESOLVER_COMMAND_FOR_UNKNOWN_PAGES;
    private static final ModConfigSpec.ConfigValue<String> PIPED_API_INSTANCE;
    private static final ModConfigSpec.IntValue RESOLVER_TIMEOUT_SECONDS;
    private static final ModConfigSpec.ConfigValue<String> YTDLP_PATH;
    private static final ModConfigSpec.ConfigValue<String> JS_RUNTIME;
    private static final ModConfigSpec.BooleanValue AUTO_INSTALL_TOOLS;

    // -------- FFmpeg --------
    private static final ModConfigSpec.BooleanValue USE_FFMPEG;
    /**
     * Both FFmpeg values are defined while the resolvers section is pushed, so their keys are
     * resolvers.useFfmpeg and resolvers.ffmpegPath rather than a section of their own.
     */
    private static final ModConfigSpec.ConfigValue<String> FFMPEG_PATH;

    static {
        // Each define call lands under whatever section path is pushed at that moment, so every
        // push must be matched by a pop before the next section opens, and build must run only
        // after the last pop; the static final fields can only be assigned here.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        b.comment("Performance").push("performance");
        // The two height limits share the default 720 but have different lower bounds (90 and
        // 144), so they are validated independently and nothing here keeps one below the other.
        MAX_VIDEO_HEIGHT = b.comment(
            "Highest picture resolution (height in pixels) a screen shows. With FFmpeg installed this is the",
            "only limit; the pure-Java decoder additionally caps itself at 480p in Auto quality.")
            .defineInRange("maxVideoHeight", 720, 90, 2160);
        MAX_DECODE_HEIGHT = b.comment(
            "Pure-Java decoder only: videos taller than this are refused instead of decoded (software H.264",
            "decoding is expensive; 720 is a sensible ceiling). FFmpeg ignores this.")
            .defineInRange("maxDecodeHeight", 720, 144, 2160);
        // The default of 60 is also the upper bound of the range, so this setting can only be
        // lowered from its default.
        MAX_FPS = b.comment(
            "Maximum number of new frames per second shown per screen. Raise to 60 for 60 fps sources",
            "(YouTube only offers 60 fps at 720p and above, which is heavy for software decoding).")
            .defineInRange("maxFps", 60, 1, 60);
        TV_ACTIVATION_DISTANCE = b.comment("Televisions farther than this (blocks) do not decode or play audio.")
            .defineInRange("tvActivationDistance", 48, 8, 256);
        TV_RENDER_DISTANCE = b.comment("Distance (blocks) at which TV screens stop rendering.")
            .defineInRange("tvRenderDistance", 64, 16, 256);
        MAX_ACTIVE_TVS = b.comment("Maximum number of televisions decoding at the same time (nearest win).")
            .defineInRange("maxActiveTvs", 4, 1, 32);
        MAX_ACTIVE_BOOMBOXES = b.comment("Maximum number of boomboxes playing at the same time (nearest win).")
            .defineInRange("maxActiveBoomboxes", 8, 1, 32);
        STREAM_CACHE_MB = b.comment("Memory (MB) used per video stream for read-ahead / range cache.")
            .defineInRange("streamCacheMb", 24, 4, 256);
        b.pop();

        b.comment("Display").push("display");
        STRETCH_TO_FILL = b.comment("Stretch media to fill the whole screen instead of letterboxing.")
            .define("stretchToFill", false);
        SMOOTH_SCALING = b.comment("Use linear texture filtering (smooth) instead of nearest (pixelated).")
            .define("smoothScaling", true);
        b.pop();

        b.comment("Audio").push("audio");
        // The range 0.0 to 1.0 means this multiplier can only reduce volume; 0.0 silences every
        // device on this client.
        VOLUME_MULTIPLIER = b.comment("Global multiplier applied to every TV/boombox on this client.")
            .defineInRange("volumeMultiplier", 1.0D, 0.0D, 1.0D);
        AUDIO_REFERENCE_DISTANCE = b.comment(
            "Distance (blocks) within which a device plays at full volume; beyond it the volume falls off",
            "with distance (inverse-distance model) until the device's range, where it fades out.")
            .defineInRange("referenceDistance", 2.5D, 0.5D, 32.0D);
        AUDIO_ROLLOFF = b.comment("How quickly volume falls with distance (1 = physical, higher = faster).")
            .defineInRange("rolloff", 1.2D, 0.1D, 6.0D);
        AUDIO_OCCLUSION = b.comment("Quieten and muffle devices that are behind blocks (one ray per emitter per tick).")
            .define("occlusion", true);
        AUDIO_MUFFLING = b.comment(
            "Apply a low-pass filter for distance and walls (needs OpenAL EFX, which OpenAL Soft provides).")
            .define("muffling", true);
        b.pop();

        b.comment("Network & safety").push("network");
        ALLOW_LOCAL_NETWORK = b.comment(
            "Allow media from localhost / private LAN addresses. Off by default to prevent servers from",
            "making your client probe your own network.")
            .define("allowLocalNetworkMedia", false);
        // Defined without a comment, unlike the other network values; the range is 2 to 60
        // seconds.
        CONNECT_TIMEOUT_SECONDS = b.defineInRange("connectTimeoutSeconds", 10, 2, 60);
        // Default is 20 * 1024 * 1024 = 20,971,520 bytes; the bounds are 65,536 bytes and
        // 268,435,456 bytes, all well inside int range, so the products cannot overflow.
        MAX_IMAGE_BYTES = b.comment("Largest image / GIF that will be downloaded (bytes).")
            .defineInRange("maxImageBytes", 20 * 1024 * 1024, 64 * 1024, 256 * 1024 * 1024);
        USER_AGENT = b.comment("User-Agent header sent with media requests.")
            .define("userAgent", "Mozilla/5.0 (compatible; FunctionalTVs/1.0; Minecraft)");
        b.pop();

        b.comment(
            "Platform links (YouTube, TikTok, Instagram, Reddit, Twitter, Vimeo, ...). These sites do not expose",
            "direct media URLs, so the mod uses yt-dlp (https://github.com/yt-dlp/yt-dlp) to resolve them.",
            "YouTube additionally needs a JavaScript runtime (Deno or Node.js). Both are found automatically on",
            "this computer or can be installed by the mod into config/functionaltvs/tools with one click.")
            .push("resolvers");
        YTDLP_PATH = b.comment("Explicit path to a yt-dlp executable. Leave empty to auto-detect.")
            .define("ytDlpPath", "");
        JS_RUNTIME = b.comment(
            "Explicit JavaScript runtime for yt-dlp, e.g. \"deno:C:/tools/deno.exe\" or \"node:/usr/bin/node\". Leave empty to auto-detect.")
            .define("jsRuntime", "");
        AUTO_INSTALL_TOOLS = b.comment(
            "Download yt-dlp/Deno automatically the first time they are needed, without asking.")
            .define("autoInstallTools", false);
        USE_FFMPEG = b.comment(
            "Decode with FFmpeg when it is available (found on this computer or installed by the mod): much faster,",
            "higher resolutions, 60 fps, proper scaling, and every codec/container including WebM and HLS live streams.")
            .define("useFfmpeg", true);
        FFMPEG_PATH = b.comment("Explicit path to an ffmpeg executable. Leave empty to auto-detect.")
            .define("ffmpegPath", "");
        // An empty list is accepted; the supplier gives new list entries an empty string, and the
        // validator rejects any element that is not a String, which is what lets resolverCommand()
        // cast the list.
        RESOLVER_COMMAND = b.comment(
            "Advanced: custom command template used instead of the built-in yt-dlp integration.",
            "Placeholders: {url}, {maxHeight}. Prints: first line title, then one direct media URL per line",
            "(video then audio for a DASH pair). Leave empty to use the built-in integration.")
            .defineListAllowEmpty("resolverCommand", List.of(), () -> "", o -> o instanceof String);
        RESOLVER_COMMAND_FOR_UNKNOWN_PAGES = b
            .comment("Try yt-dlp / the resolver command for links that are web pages rather than media files.")
            .define("resolvePages", true);
        PIPED_API_INSTANCE = b.comment(
            "Base URL of a Piped API instance used to resolve YouTube links when no resolver command is set.",
            "Example: https://pipedapi.kavin.rocks . Leave empty to disable.")
            .define("pipedApiInstance", "");
        // Also defined without a comment; the range is 5 to 300 seconds with a default of 60.
        RESOLVER_TIMEOUT_SECONDS = b.defineInRange("resolverTimeoutSeconds", 60, 5, 300);
        b.pop();

        // Built last, after every section has been popped, so the spec contains all values defined
        // above.
        SPEC = b.build();
    }

    /**
     * Private so the class is only used through its static members.
     */
    private ClientConfig() {
    }

    /**
     * Shared guard for every accessor, so none of them reads a value from a spec that has not been
     * loaded yet.
     */
    private static boolean loaded() {
        return SPEC.isLoaded();
    }

    /**
     * The fallback 720 repeats the builder default; the same pattern holds for every numeric
     * accessor below.
     */
    public static int maxVideoHeight() {
        return loaded() ? MAX_VIDEO_HEIGHT.get() : 720;
    }

    public static int maxDecodeHeight() {
        return loaded() ? MAX_DECODE_HEIGHT.get() : 720;
    }

    public static int maxFps() {
        return loaded() ? MAX_FPS.get() : 60;
    }

    public static int tvActivationDistance() {
        return loaded() ? TV_ACTIVATION_DISTANCE.get() : 48;
    }

    public static int tvRenderDistance() {
        return loaded() ? TV_RENDER_DISTANCE.get() : 64;
    }

    public static int maxActiveTvs() {
        return loaded() ? MAX_ACTIVE_TVS.get() : 4;
    }

    public static int maxActiveBoomboxes() {
        return loaded() ? MAX_ACTIVE_BOOMBOXES.get() : 8;
    }

    public static boolean stretchToFill() {
        // The && form yields false before loading, matching the builder default of false.
        return loaded() && STRETCH_TO_FILL.get();
    }

    public static boolean smoothScaling() {
        // The || form yields true before loading, matching the builder default of true;
        // audioOcclusion, audioMuffling, resolverCommandForUnknownPages and useFfmpeg follow the
        // same pattern.
        return !loaded() || SMOOTH_SCALING.get();
    }

    public static float volumeMultiplier() {
        // The stored value is a Double, so it is unboxed to double and then narrowed to float; the
        // fallback 1.0F equals the default.
        return loaded() ? (float) (double) VOLUME_MULTIPLIER.get() : 1.0F;
    }

    public static double audioReferenceDistance() {
        return loaded() ? AUDIO_REFERENCE_DISTANCE.get() : 2.5D;
    }

    public static double audioRolloff() {
        return loaded() ? AUDIO_ROLLOFF.get() : 1.2D;
    }

    public static boolean audioOcclusion() {
        return !loaded() || AUDIO_OCCLUSION.get();
    }

    public static boolean audioMuffling() {
        return !loaded() || AUDIO_MUFFLING.get();
    }

    public static boolean allowLocalNetworkMedia() {
        return loaded() && ALLOW_LOCAL_NETWORK.get();
    }

    public static int connectTimeoutSeconds() {
        return loaded() ? CONNECT_TIMEOUT_SECONDS.get() : 10;
    }

    public static int maxImageBytes() {
        // Same expression as the builder default, 20,971,520 bytes.
        return loaded() ? MAX_IMAGE_BYTES.get() : 20 * 1024 * 1024;
    }

    public static int streamCacheMb() {
        return loaded() ? STREAM_CACHE_MB.get() : 24;
    }

    public static String userAgent() {
        // The fallback must be kept identical to the default string in the builder.
        return loaded() ? USER_AGENT.get() : "Mozilla/5.0 (compatible; FunctionalTVs/1.0; Minecraft)";
    }

    @SuppressWarnings("unchecked")
    public static List<String> resolverCommand() {
        // Unchecked cast from List<? extends String>; the element validator only admits Strings,
        // so every element is a String, and the fallback is an empty immutable list.
        return loaded() ? (List<String>) RESOLVER_COMMAND.get() : List.of();
    }

    public static boolean resolverCommandForUnknownPages() {
        return !loaded() || RESOLVER_COMMAND_FOR_UNKNOWN_PAGES.get();
    }

    public static String ytDlpPath() {
        // Empty string before loading, the same as the default, which the comment on the builder
        // describes as auto-detect.
        return loaded() ? YTDLP_PATH.get() : "";
    }

    public static String jsRuntime() {
        return loaded() ? JS_RUNTIME.get() : "";
    }

    public static boolean autoInstallTools() {
        // False before loading, so tools are never downloaded without asking until the file has
        // been read.
        return loaded() && AUTO_INSTALL_TOOLS.get();
    }

    public static boolean useFfmpeg() {
        return !loaded() || USE_FFMPEG.get();
    }

    public static String ffmpegPath() {
        return loaded() ? FFMPEG_PATH.get() : "";
    }

    public static String pipedApiInstance() {
        return loaded() ? PIPED_API_INSTANCE.get() : "";
    }

    public static int resolverTimeoutSeconds() {
        // The fallback 60 equals the builder default and lies inside the 5 to 300 range.
        return loaded() ? RESOLVER_TIMEOUT_SECONDS.get() : 60;
    }
}
