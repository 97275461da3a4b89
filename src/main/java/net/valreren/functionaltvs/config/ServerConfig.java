/*
 * Declares server-side limits as a NeoForge ModConfigSpec built in a static initializer, with
 * sections for media, televisions, boomboxes and audio. Every accessor checks loaded() and, until
 * the spec is loaded, returns a hard-coded fallback equal to the builder default, so a default
 * must be changed in both places. The television size bounds come from TvSize.MAX_DIMENSION and
 * the default access from the TvAccess enum.
 */
package net.valreren.functionaltvs.config;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;
import net.valreren.functionaltvs.tv.TvAccess;
import net.valreren.functionaltvs.tv.TvSize;

/**
 * Server settings: media sources, television limits and access, ranges and volume caps.
 */
public final class ServerConfig {
    public static final ModConfigSpec SPEC;

    private static final ModConfigSpec.BooleanValue EXTERNAL_MEDIA_ENABLED;
    /**
     * Both domain lists accept an empty list and only String elements; by the builder comment, an
     * empty allowed list places no restriction on hosts.
     */
    private static final ModConfigSpec.ConfigValue<List<? extends String>> ALLOWED_DOMAINS;
    private static final ModConfigSpec.ConfigValue<List<? extends String>> BLOCKED_DOMAINS;
    private static final ModConfigSpec.IntValue MAX_URL_LENGTH;
    private static final ModConfigSpec.IntValue MAX_TV_WIDTH;
    private static final ModConfigSpec.IntValue MAX_TV_HEIGHT;
    private static final ModConfigSpec.EnumValue<TvAccess> DEFAULT_TV_ACCESS;
    private static final ModConfigSpec.BooleanValue OPS_BYPASS_ACCESS;
    private static final ModConfigSpec.DoubleValue MAX_VOLUME;
    private static final ModConfigSpec.IntValue TV_AUDIO_RANGE;
    private static final ModConfigSpec.IntValue BOOMBOX_AUDIO_RANGE;
    private static final ModConfigSpec.IntValue MEDIA_CHANGE_COOLDOWN_TICKS;
    private static final ModConfigSpec.IntValue CONTROL_RANGE;
    private static final ModConfigSpec.IntValue SPEAKER_RANGE;
    private static final ModConfigSpec.IntValue MAX_SPEAKERS_PER_TV;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        b.comment("Media sources").push("media");
        EXTERNAL_MEDIA_ENABLED = b.comment("Master switch. When false no TV or boombox may load a URL.")
            .define("externalMediaEnabled", true);
        ALLOWED_DOMAINS = b.comment(
            "If non-empty, only these hosts (and their subdomains) may be used, e.g. [\"example.com\"].")
            .defineListAllowEmpty("allowedDomains", List.of(), () -> "", o -> o instanceof String);
        BLOCKED_DOMAINS = b.comment("Hosts (and their subdomains) that may never be used.")
            .defineListAllowEmpty("blockedDomains", List.of(), () -> "", o -> o instanceof String);
        MAX_URL_LENGTH = b.comment("Longest URL a player may submit.")
            .defineInRange("maxUrlLength", 512, 32, 4096);
        // Defined inside the media section; the lower bound 0 allows no cooldown at all, and the
        // upper bound of 1200 ticks is 60 seconds at the standard 20 ticks per second.
        MEDIA_CHANGE_COOLDOWN_TICKS = b
            .comment("Minimum ticks between media changes per player (anti-spam).")
            .defineInRange("mediaChangeCooldownTicks", 20, 0, 1200);
        b.pop();

        b.comment("Televisions").push("tv");
        // Range caps at the hard cap the comment states; the default is 32.
        MAX_TV_WIDTH = b.comment("Widest television (in blocks) players may configure. Hard cap 64.")
            .defineInRange("maxTvWidth", 32, 1, TvSize.MAX_DIMENSION);
        MAX_TV_HEIGHT = b.comment("Tallest television (in blocks) players may configure. Hard cap 64.")
            .defineInRange("maxTvHeight", 32, 1, TvSize.MAX_DIMENSION);
        // Stored as a TvAccess constant, so the file value must name one of that enum's constants.
        DEFAULT_TV_ACCESS = b.comment("Who may control a freshly placed television.")
            .defineEnum("defaultAccess", TvAccess.EVERYONE);
        OPS_BYPASS_ACCESS = b
            .comment("Operators (permission level 2+) may control every device regardless of its access setting.")
            .define("opsBypassAccess", true);
        // The key audioRange is also used in the boombox section; the two stay separate only
        // because they sit under different paths, tv.audioRange and boombox.audioRange.
        TV_AUDIO_RANGE = b.comment("Distance in blocks at which TV audio fades to silence.")
            .defineInRange("audioRange", 32, 4, 128);
        CONTROL_RANGE = b
            .comment("Maximum distance (blocks) from which a player or remote control may operate a device.")
            .defineInRange("controlRange", 24, 4, 128);
        SPEAKER_RANGE = b.comment("Maximum distance (blocks) between a television and a speaker linked to it.")
            .defineInRange("speakerRange", 32, 4, 128);
        MAX_SPEAKERS_PER_TV = b.comment("Maximum number of speakers per television.")
            .defineInRange("maxSpeakersPerTv", 16, 1, 64);
        b.pop();

        b.comment("Boomboxes").push("boombox");
        BOOMBOX_AUDIO_RANGE = b.comment("Distance in blocks at which boombox audio fades to silence.")
            .defineInRange("audioRange", 24, 4, 128);
        b.pop();

        b.comment("Audio").push("audio");
        // The default of 1.0 is also the upper bound, so this cap can only be lowered.
        MAX_VOLUME = b.comment("Upper bound for the volume players may set on any device (1.0 = 100%).")
            .defineInRange("maxVolume", 1.0D, 0.0D, 1.0D);
        b.pop();

        SPEC = b.build();
    }

    private ServerConfig() {
    }

    private static boolean loaded() {
        // Shared guard that keeps every accessor from reading an unloaded spec.
        return SPEC.isLoaded();
    }

    public static boolean externalMediaEnabled() {
        // The || form makes external media enabled before loading, matching the default of true.
        return !loaded() || EXTERNAL_MEDIA_ENABLED.get();
    }

    @SuppressWarnings("unchecked")
    public static List<String> allowedDomains() {
        // Unchecked cast that relies on the String-only validator; the fallback is an empty
        // immutable list, as in blockedDomains().
        return loaded() ? (List<String>) ALLOWED_DOMAINS.get() : List.of();
    }

    @SuppressWarnings("unchecked")
    public static List<String> blockedDomains() {
        return loaded() ? (List<String>) BLOCKED_DOMAINS.get() : List.of();
    }

    public static int maxUrlLength() {
        return loaded() ? MAX_URL_LENGTH.get() : 512;
    }

    public static int maxTvWidth() {
        // The fallback 32 equals the builder default, as does the 32 in maxTvHeight().
        return loaded() ? MAX_TV_WIDTH.get() : 32;
    }

    public static int maxTvHeight() {
        return loaded() ? MAX_TV_HEIGHT.get() : 32;
    }

    public static TvAccess defaultTvAccess() {
        return loaded() ? DEFAULT_TV_ACCESS.get() : TvAccess.EVERYONE;
    }

    public static boolean opsBypassAccess() {
        return !loaded() || OPS_BYPASS_ACCESS.get();
    }

    public static float maxVolume() {
        // The Double value is unboxed and then narrowed to float; the fallback 1.0F equals the
        // default.
        return loaded() ? (float) (double) MAX_VOLUME.get() : 1.0F;
    }

    public static int tvAudioRange() {
        return loaded() ? TV_AUDIO_RANGE.get() : 32;
    }

    public static int boomboxAudioRange() {
        return loaded() ? BOOMBOX_AUDIO_RANGE.get() : 24;
    }

    public static int mediaChangeCooldownTicks() {
        // The fallback of 20 ticks equals the builder default, one second at 20 ticks per second.
        return loaded() ? MEDIA_CHANGE_COOLDOWN_TICKS.get() : 20;
    }

    public static int controlRange() {
        return loaded() ? CONTROL_RANGE.get() : 24;
    }

    public static int speakerRange() {
        return loaded() ? SPEAKER_RANGE.get() : 32;
    }

    public static int maxSpeakersPerTv() {
        return loaded() ? MAX_SPEAKERS_PER_TV.get() : 16;
    }
}
