package net.valreren.functionaltvs.media.tools;

import java.nio.file.Path;

import org.jetbrains.annotations.Nullable;

/**
 * The external tools available for media playback. Every field is independently
 * nullable, so a set can hold ffmpeg without yt-dlp or a JS runtime and the other way
 * round.
 */
public record ToolSet(@Nullable Path ytDlp, @Nullable JsRuntime jsRuntime, @Nullable Path ffmpeg) {

    /**
     * Shared empty set: every has* check and complete() are false.
     */
    public static final ToolSet NONE = new ToolSet(null, null, null);

    /**
     * The two-argument form always leaves ffmpeg absent.
     */
    public ToolSet(@Nullable Path ytDlp, @Nullable JsRuntime jsRuntime) {
        this(ytDlp, jsRuntime, null);
    }

    public boolean hasFfmpeg() { return this.ffmpeg != null; }

    public boolean hasYtDlp() { return this.ytDlp != null; }

    public boolean hasJsRuntime() { return this.jsRuntime != null; }

    /** True when both yt-dlp and a JS runtime are present. */
    public boolean complete() {
        // ffmpeg plays no part in completeness.
        return this.hasYtDlp() && this.hasJsRuntime();
    }

    /** A JavaScript runtime: its name and executable path. */
    public record JsRuntime(String name, Path path) {}
}
