package net.valreren.functionaltvs.client.media;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.client.Minecraft;
import net.neoforged.fml.loading.FMLPaths;
import net.valreren.functionaltvs.FunctionalTVs;
import net.valreren.functionaltvs.config.ClientConfig;
import net.valreren.functionaltvs.media.MediaException;
import net.valreren.functionaltvs.media.tools.ToolInstaller;
import net.valreren.functionaltvs.media.tools.ToolLocator;
import net.valreren.functionaltvs.media.tools.ToolSet;

import org.jetbrains.annotations.Nullable;

/**
 * Client-only owner of the downloaded helper-tool state: locates the current
 * {@link ToolSet} and installs tools on request. The locator is re-run
 * periodically so newly installed tools are picked up.
 */
public final class ClientTools {
    private static final ClientTools INSTANCE = new ClientTools();

    /** Re-detect tools at most this often (cheap file checks). */
    private static final long REFRESH_MS = 5_000;

    private volatile ToolSet current = ToolSet.NONE;
    private volatile long lastRefresh;
    private volatile boolean autoInstallTried;
    private volatile ToolInstaller installer;
    private volatile InstallProgress progress;
    /** Incremented when newly detected tools differ from the previous set. */
    private volatile int generation;

    private ClientTools() {
    }

    public static ClientTools get() {
        return INSTANCE;
    }

    /** {@code <config>/functionaltvs/tools/} — where the installer puts files. */
    public static Path toolsDir() {
        return FMLPaths.CONFIGDIR.get().resolve("functionaltvs").resolve("tools");
    }

    /**
     * The currently detected tools. Re-runs detection at most every
     * {@link #REFRESH_MS}.
     */
    public ToolSet current() {
        long now = System.currentTimeMillis();
        // Detection runs at most every 5 seconds; refresh resets the timestamp to force a run.
        if (now - lastRefresh > REFRESH_MS) {
            lastRefresh = now;
            try {
                ToolSet found = ToolLocator.locate(toolsDir(),
                        ClientConfig.ytDlpPath(), ClientConfig.jsRuntime(),
                        ClientConfig.ffmpegPath());
                // Generation only increases when the detected set differs, so sessions can tell
                // that tools changed since an error.
                if (!found.equals(current)) {
                    generation++;
                }
                current = found;
            } catch (RuntimeException e) {
                FunctionalTVs.LOGGER.warn("Tool detection failed", e);
            }
        }
        return current;
    }

    /** Forces an immediate re-detection. */
    public void refresh() {
        lastRefresh = 0;
        current();
    }

    /** Bumped whenever newly detected tools differ from the previous set. */
    public int generation() {
        return generation;
    }

    /**
     * One-shot auto-install when {@link ClientConfig#autoInstallTools()} is
     * enabled and tools are missing. Runs at most once.
     */
    public void maybeAutoInstall() {
        if (!ClientConfig.autoInstallTools() || autoInstallTried
                || current().complete()) {
            return;
        }
        // Set before install starts, so a failed install is never retried automatically in this
        // run.
        autoInstallTried = true;
        FunctionalTVs.LOGGER.info("Installing yt-dlp / Deno into {} "
                + "(autoInstallTools=true)", toolsDir());
        install();
    }

    public boolean isInstalling() {
        InstallProgress p = progress;
        return p != null && !p.finished();
    }

    /** Latest install progress, or null when no install ran. */
    public @Nullable InstallProgress progress() {
        return progress;
    }

    /** Download descriptions for the install confirmation. */
    public String describeMissing() {
        return ToolInstaller.describeDownloads(current());
    }

    /**
     * The detected ffmpeg binary, honoring the {@code useFfmpeg} switch.
     * Null when the switch is off.
     */
    public @Nullable Path ffmpeg() {
        return ClientConfig.useFfmpeg() ? current().ffmpeg() : null;
    }

    /**
     * Downloads every missing tool into {@link #toolsDir()}. Skips
     * immediately when nothing is missing.
     */
    public CompletableFuture<ToolSet> install() {
        return install(false);
    }

    /**
     * @param withFfmpeg also fetch ffmpeg (when
     *   {@link ToolInstaller#canInstallFfmpeg()} allows it)
     * @return the existing tools if nothing was missing or an install is
     *   already running, the installed tools on success, or
     *   {@link ToolSet#NONE} when the install failed
     */
    public CompletableFuture<ToolSet> install(boolean withFfmpeg) {
        ToolSet existing = current();
        boolean needFfmpeg = withFfmpeg && !existing.hasFfmpeg()
                && ToolInstaller.canInstallFfmpeg();
        if (existing.complete() && !needFfmpeg) {
            return CompletableFuture.completedFuture(existing);
        }
        // If an install is already running, the current tools are returned rather than starting a
        // second installer.
        if (isInstalling()) {
            return CompletableFuture.completedFuture(existing);
        }
        ToolInstaller inst = new ToolInstaller(toolsDir(), ClientMediaContext.http());
        installer = inst;
        // Progress is reset before the first callback, so isInstalling reports true right away.
        progress = new InstallProgress("starting", "", 0, 0, false, null);
        return inst.install(existing, (phase, detail, done, total) ->
                        progress = new InstallProgress(phase, detail, done, total, false, null),
                withFfmpeg)
                .handle((result, error) -> {
                    // Progress updates and re-detection after completion are posted to the client
                    // thread.
                    Minecraft.getInstance().execute(() -> {
                        if (error != null) {
                            // Unwraps CompletionException so the real cause is reported; causes
                            // that are not MediaException are wrapped with the install_failed key.
                            Throwable cause = error instanceof CompletionException
                                    && error.getCause() != null ? error.getCause() : error;
                            MediaException me = cause instanceof MediaException m
                                    ? m
                                    : new MediaException("media.functionaltvs.error.install_failed",
                                            String.valueOf(cause.getMessage()), cause,
                                            String.valueOf(cause.getMessage()));
                            progress = new InstallProgress("failed", "", 0, 0, true, me);
                            FunctionalTVs.LOGGER.warn("Tool installation failed", cause);
                        } else {
                            progress = new InstallProgress("done", "", 1, 1, true, null);
                        }
                        refresh();
                    });
                    // Runs on the completing thread immediately, before the posted progress
                    // update, so cancelInstall does nothing after completion.
                    installer = null;
                    return error == null ? result.tools() : ToolSet.NONE;
                });
    }

    public void cancelInstall() {
        ToolInstaller inst = installer;
        if (inst != null) {
            inst.cancel();
        }
    }

    /** Clears a finished (or failed) progress record. */
    public void clearProgress() {
        if (!isInstalling()) {
            progress = null;
        }
    }

    /**
     * Coarse installation progress for the tool dialog.
     *
     * @param phaseKey phase key (e.g. starting/done/failed)
     * @param detail   current item description
     * @param done     finished units
     * @param total    total units
     * @param error    non-null when the run ended in failure (phase=failed)
     */
    public record InstallProgress(String phaseKey, String detail, long done, long total,
                                  boolean finished, @Nullable MediaException error) {
        /** Progress fraction 0..1 (0 when unknown). */
        public float fraction() {
            // Capped at 1 in case done goes past total.
            return total > 0 ? Math.min(1f, done / (float) total) : 0f;
        }
    }
}
