/*
 * Fetches missing helper tools into a tools directory on its own single-thread executor, then
 * rescans that directory with ToolLocator to report what is now present. Each install step reads a
 * small published checksum listing, pulls the expected SHA-256 out of it with findSum, streams the
 * asset into a '.part' file through downloadToFile, and hashes it with verify. Only after that
 * check does the step move the file into place or unpack the executable from the zip. A shared
 * cancelled flag, set by cancel, is polled before each attempt and after each chunk, so a cancel
 * aborts the current download with an IOException that install wraps in a CompletionException.
 */
package net.valreren.functionaltvs.media.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.valreren.functionaltvs.media.MediaException;
import net.valreren.functionaltvs.media.http.HttpSettings;
import net.valreren.functionaltvs.media.http.MediaHttp;
import net.valreren.functionaltvs.media.util.MediaExecutor;

/**
 * Downloads and installs yt-dlp, a JavaScript runtime (Deno) and, on Windows, ffmpeg into the
 * mod's tools directory.
 *
 * Every downloaded file's SHA-256 must match the checksum file published next to it before it
 * is used; all downloads are size-capped.
 *
 * Progress is reported through {@link Listener#progress} (phase + bytes).
 */
public final class ToolInstaller {

    private static final String YTDLP_BASE = "https://github.com/yt-dlp/yt-dlp/releases/latest/download/";
    private static final String DENO_BASE = "https://github.com/denoland/deno/releases/latest/download/";
    private static final String FFMPEG_WINDOWS_ZIP = "https://www.gyan.dev/ffmpeg/builds/ffmpeg-release-essentials.zip";

    /**
     * Hard cap of 400 MiB (419,430,400 bytes). It is checked against the announced total and also
     * against the bytes actually received, so a body without a Content-Length header is still
     * stopped.
     */
    private static final long MAX_DOWNLOAD = 400L * 1024 * 1024;

    private final Path toolsDir;
    private final HttpSettings http;

    /** Receives progress updates. */
    public interface Listener {
        /**
         * total is -1 when the size is unknown. The checksums and extracting phases always pass 0
         * for both counts.
         */
        void progress(String phase, String file, long downloaded, long total);
    }

    public record Result(ToolSet tools, String message) {}

    /**
     * Only cancel sets this flag and nothing here clears it, so after a cancel every later
     * download on this instance fails at its first check.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean();

    public ToolInstaller(Path toolsDir, HttpSettings http) {
        this.toolsDir = toolsDir;
        this.http = http;
    }

    public void cancel() {
        cancelled.set(true);
    }

    /** Describes the missing downloads for the current platform (no network access). */
    public static String describeDownloads(ToolSet existing) {
        StringBuilder sb = new StringBuilder();
        // Each missing tool adds a labelled entry, joined with " + ". An empty string means
        // neither yt-dlp nor a JS runtime is missing. ffmpeg is not described here.
        if (!existing.hasYtDlp()) sb.append("yt-dlp (").append(ytDlpAsset()).append(", ~18 MB)");
        if (!existing.hasJsRuntime()) {
            if (sb.length() > 0) sb.append(" + ");
            sb.append("Deno (").append(denoAsset()).append(", ~45 MB)");
        }
        return sb.toString();
    }

    /** True when the auto-installer can fetch ffmpeg (Windows only). */
    public static boolean canInstallFfmpeg() {
        return ToolLocator.windows();
    }

    /** Installs whatever is missing. Runs async. */
    public CompletableFuture<Result> install(ToolSet existing, Listener listener) {
        return install(existing, listener, false);
    }

    public CompletableFuture<Result> install(ToolSet existing, Listener listener, boolean installFfmpeg) {
        // A fresh executor is created for each call. The whenComplete below shuts it down on
        // success or failure, so its thread does not outlive the task.
        var executor = MediaExecutor.newSingleThreadExecutor("installer");
        var future = CompletableFuture.supplyAsync(() -> {
            try {
                Files.createDirectories(toolsDir);
                // ffmpeg (Windows-only auto-installer) first, then the core tools.
                if (installFfmpeg && !existing.hasFfmpeg() && canInstallFfmpeg()) {
                    installFfmpeg(listener);
                }
                if (!existing.hasYtDlp()) installYtDlp(listener);
                if (!existing.hasJsRuntime()) installDeno(listener);
                // locate gets no configured paths, so the result reflects only what auto-detection
                // finds. complete() on that rescan chooses between "ok" and "incomplete".
                ToolSet rescanned = ToolLocator.locate(toolsDir, null, null);
                return new Result(rescanned, rescanned.complete()
                        ? "ok" : "incomplete");
            } catch (MediaException e) {
                // A MediaException keeps its own key and message. Other failures, including
                // "Cancelled", are wrapped under the install_failed key with the exception message
                // as the argument.
                throw new CompletionException(e);
            } catch (IOException | RuntimeException e) {
                throw new CompletionException(new MediaException(
                        "media.functionaltvs.error.install_failed",
                        "Install failed: " + e.getMessage(), e, String.valueOf(e.getMessage())));
            }
        }, executor);
        future.whenComplete((r, t) -> executor.shutdown());
        return future;
    }

    // --- yt-dlp ---------------------------------------------------------------

    static String ytDlpAsset() {
        // The order matters on Linux: aarch64/arm64 is tested before the plain "arm" test, because
        // "arm64" also contains "arm". Any other architecture gets the x86-64 name.
        if (ToolLocator.windows()) return "yt-dlp.exe";
        if (ToolLocator.mac()) return "yt-dlp_macos";
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        if (arch.contains("aarch64") || arch.contains("arm64")) return "yt-dlp_linux_aarch64";
        if (arch.contains("arm")) return "yt-dlp_linux_armv7l";
        return "yt-dlp_linux";
    }

    private void installYtDlp(Listener listener) throws IOException, MediaException {
        String asset = ytDlpAsset();
        listener.progress("checksums", asset, 0, 0);
        // The checksum listing is capped at 1 MiB. If findSum finds no hash for this asset it
        // throws, which stops the step before the large download starts.
        byte[] sums = download(URI.create(YTDLP_BASE + "SHA2-256SUMS"), 1_048_576, null);
        String expected = findSum(sums, asset);

        Path target = toolsDir.resolve(asset);
        // Writing to a '.part' sibling leaves any existing binary untouched until the new one has
        // passed verify.
        Path temp = toolsDir.resolve(asset + ".part");
        downloadToFile(URI.create(YTDLP_BASE + asset), temp, listener, "yt-dlp");
        verify(temp, expected, asset);
        Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
        markExecutable(target);
    }

    // --- Deno JS runtime --------------------------------------------------------

    static String denoAsset() {
        String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        boolean arm = arch.contains("aarch64") || arch.contains("arm64");
        // Windows always gets the x86-64 archive regardless of os.arch. Elsewhere arm selects the
        // aarch64 archive.
        if (ToolLocator.windows()) return "deno-x86_64-pc-windows-msvc.zip";
        if (ToolLocator.mac()) return arm ? "deno-aarch64-apple-darwin.zip" : "deno-x86_64-apple-darwin.zip";
        return arm ? "deno-aarch64-unknown-linux-gnu.zip" : "deno-x86_64-unknown-linux-gnu.zip";
    }

    private void installDeno(Listener listener) throws IOException, MediaException {
        String asset = denoAsset();
        listener.progress("checksums", asset, 0, 0);

        // The per-asset checksum file is read with a 64 KiB cap and searched for the asset name
        // the same way as the yt-dlp listing.
        byte[] sums = download(URI.create(DENO_BASE + asset + ".sha256sum"), 64 * 1024, null);
        String expected = findSum(sums, asset);

        Path zip = toolsDir.resolve(asset + ".part");
        downloadToFile(URI.create(DENO_BASE + asset), zip, listener, "deno");
        verify(zip, expected, asset);

        String exe = ToolLocator.windows() ? "deno.exe" : "deno";
        Path target = toolsDir.resolve(exe);
        listener.progress("extracting", exe, 0, 0);
        boolean found = false;
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                String name = entry.getName();
                // Accepts the executable at the zip root or under any folder, e.g. "deno" or
                // "dir/deno". Files.copy reads only the current entry's bytes, and the loop stops
                // at the first match.
                if (!entry.isDirectory() && (name.equals(exe) || name.endsWith("/" + exe))) {
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                    found = true;
                    break;
                }
            }
        }
        // The archive is deleted before the not-found check, so a missing executable still leaves
        // no archive behind.
        Files.deleteIfExists(zip);
        if (!found) throw new IOException("deno executable not found in " + asset);
        markExecutable(target);
    }

    // --- ffmpeg (Windows essentials build) --------------------------------------

    private void installFfmpeg(Listener listener) throws IOException, MediaException {
        listener.progress("checksums", "ffmpeg", 0, 0);
        // The hash is looked up with the key ".zip": findSum returns a hash from the first line
        // containing that text, or the only hash when the file holds exactly one.
        String expected = findSum(download(URI.create(FFMPEG_WINDOWS_ZIP + ".sha256"), 64 * 1024, null), ".zip");
        Path zip = toolsDir.resolve("ffmpeg.zip.part");
        downloadToFile(URI.create(FFMPEG_WINDOWS_ZIP), zip, listener, "ffmpeg");
        verify(zip, expected, "ffmpeg zip");
        // grab ffmpeg.exe (+ ffprobe.exe) out of bin/ of the zip's top-level folder
        listener.progress("extracting", "ffmpeg.exe", 0, 0);
        boolean found = false;
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
            ZipEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                // Backslashes are normalised so that entries stored with Windows separators still
                // match the "/bin/" suffixes below.
                String name = entry.getName().replace('\\', '/');
                if (entry.isDirectory()) continue;
                // This loop does not stop at the first match, so ffprobe.exe is picked up too. If
                // several entries match the same name, the last one copied wins.
                if (name.endsWith("/bin/ffmpeg.exe") || name.equals("ffmpeg.exe")) {
                    Files.copy(in, toolsDir.resolve("ffmpeg.exe"), StandardCopyOption.REPLACE_EXISTING);
                    found = true;
                } else if (name.endsWith("/bin/ffprobe.exe")) {
                    Files.copy(in, toolsDir.resolve("ffprobe.exe"), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        Files.deleteIfExists(zip);
        // Only a missing ffmpeg.exe fails this step; ffprobe.exe is optional.
        if (!found) throw new IOException("ffmpeg.exe not found in the downloaded package");
    }

    // --- Downloads ---------------------------------------------------------------

    private byte[] download(URI uri, long maxBytes, Listener listener) throws MediaException {
        // Reads the whole body into memory, limited to maxBytes, with no extra headers.
        return MediaHttp.readAll(uri, Map.of(), http, maxBytes);
    }

    /**
     * The backoff is 1.5 s times the attempt number, so the eleven retries wait 1.5 + 3 + … + 16.5
     * = 99 s in total before the last error is thrown.
     */
    private static final int MAX_ATTEMPTS = 12;

    /**
     * Downloads with HTTP Range resume: dropped connections continue from the bytes already on
     * disk instead of starting over. Progress is reported against the file's total size across
     * attempts.
     */
    private void downloadToFile(URI uri, Path target, Listener listener, String phase)
            throws IOException, MediaException {
        // The last path segment, e.g. "yt-dlp_linux", is used as the file label in progress
        // updates.
        String name = uri.getPath().substring(uri.getPath().lastIndexOf('/') + 1);
        long done = 0;
        long total = -1;
        IOException lastError = null;
        // A leftover file from an earlier run is removed, so resuming only continues bytes written
        // during this call.
        Files.deleteIfExists(target);

        for (int attempt = 0; attempt < MAX_ATTEMPTS; attempt++) {
            if (cancelled.get()) throw new IOException("Cancelled");
            if (attempt > 0) {
                listener.progress(phase, name + " (retry " + attempt + ")", done, total);
                try {
                    Thread.sleep(1500L * attempt);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("Cancelled");
                }
            }
            // A Range header is sent only once bytes are on disk; after 5,000,000 bytes it reads
            // "bytes=5000000-".
            Map<String, String> headers = done > 0
                    ? Map.of("Range", "bytes=" + done + "-")
                    : Map.of();
            var response = MediaHttp.send(uri, "GET", headers, http);
            // A 206 counts as a resume only when done > 0. Any other reply is treated as the full
            // file: counting restarts and the target is truncated.
            boolean resumed = response.statusCode() == 206 && done > 0;
            if (!resumed) {
                done = 0; // server ignored the range (or first attempt): start over
                total = response.headers().firstValueAsLong("Content-Length").orElse(-1);
            } else if (total < 0) {
                // On a resumed reply Content-Length covers only the remaining part. The full size
                // therefore comes from the Content-Range suffix, and only when no total is known
                // yet.
                total = parseTotal(response.headers().firstValue("Content-Range").orElse(""));
            }
            // A total of -1 passes this check; the per-chunk check below then enforces the cap.
            if (total > MAX_DOWNLOAD) {
                MediaHttp.closeQuietly(response);
                throw new IOException("Download too large");
            }
            try (var in = response.body();
                 OutputStream out = Files.newOutputStream(target,
                         StandardOpenOption.CREATE, StandardOpenOption.WRITE,
                         resumed ? StandardOpenOption.APPEND : StandardOpenOption.TRUNCATE_EXISTING)) {
                byte[] buf = new byte[65536];
                int n;
                long lastReport = 0;
                while ((n = in.read(buf)) > 0) {
                    if (cancelled.get()) throw new IOException("Cancelled");
                    out.write(buf, 0, n);
                    done += n;
                    if (done > MAX_DOWNLOAD) throw new IOException("Download too large");
                    // Progress updates are throttled to at most one every 100 ms.
                    if (System.currentTimeMillis() - lastReport > 100) {
                        listener.progress(phase, name, done, total);
                        lastReport = System.currentTimeMillis();
                    }
                }
                // With an unknown total, any end of stream counts as success. With a known total,
                // a short body is recorded as lastError and the loop retries with a Range request.
                // The final update passes an empty file name and done as both counts.
                if (total < 0 || done >= total) {
                    listener.progress(phase, "", done, done);
                    return;
                }
                lastError = new IOException("Connection closed after " + done + " of " + total + " bytes");
            } catch (IOException e) {
                // Cancellation and the size cap end the download at once. Every other IOException
                // is kept and retried; the null check covers exceptions that have no message.
                if (cancelled.get() || e.getMessage() != null && e.getMessage().startsWith("Download too large")) {
                    throw e;
                }
                lastError = e; // retry with resume
            }
        }
        // After twelve attempts the most recent error is rethrown.
        throw lastError != null ? lastError : new IOException("Download failed");
    }

    /**
     * Takes the number after the last slash: "bytes 1000-1999/5000" gives 5000. A missing slash or
     * an unknown size such as "*" gives -1.
     */
    private static long parseTotal(String contentRange) {
        int slash = contentRange.lastIndexOf('/');
        if (slash < 0) return -1;
        try {
            return Long.parseLong(contentRange.substring(slash + 1).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Finds the sha256 (64 hex chars) for {@code asset} in sha256sums-style content. */
    static String findSum(byte[] sumsFile, String asset) throws IOException {
        // Robust to the various published formats: "<sha>  <asset>", "SHA2-256(<asset>)= <sha>",
        // or a bare single-hash file. The legacy BSD form puts the hex *after* a parenthesized
        // name, so position-based field splitting can't be relied on.
        String text = new String(sumsFile, StandardCharsets.UTF_8);
        // Word boundaries make only standalone 64-digit hex runs count, so a longer hex string is
        // not partly matched.
        Pattern hex = Pattern.compile("\\b[0-9a-fA-F]{64}\\b");
        String onlyHash = null;
        int hashes = 0;
        String hashLine = null;
        for (String line : text.split("\\r?\\n")) {
            String l = line.trim();
            if (l.isEmpty()) continue;
            var m = hex.matcher(l);
            while (m.find()) {
                String h = m.group().toLowerCase(Locale.ROOT);
                hashes++;
                onlyHash = h;
                // The first hash on a line that mentions the asset is returned at once, e.g. from
                // "<64 hex>  yt-dlp_linux" for asset "yt-dlp_linux".
                if (l.contains(asset)) return h;      // names the asset → definitive
                // A line starting with "hash", in any case, is remembered; if several such lines
                // appear, the last one is kept.
                if (l.regionMatches(true, 0, "hash", 0, 4)) hashLine = h;
            }
        }
        // "hash: <sha>" style single-file format: trust it only when the asset is the file it names.
        if (hashLine != null && text.contains(asset)) return hashLine;
        // A bare sum file with exactly one hash, no filename: that hash is the checksum.
        if (hashes == 1) return onlyHash;
        // Reached when the file has no hash at all, or has several hashes and none is tied to the
        // asset.
        throw new IOException("No checksum published for " + asset);
    }

    /**
     * Hashes the file in 64 KiB chunks into lower-case hex, which matches the lower-casing in
     * findSum. On a mismatch the file is deleted before the exception is thrown.
     */
    private static void verify(Path file, String expectedSha256, String asset) throws IOException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            try (InputStream in = Files.newInputStream(file)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) md.update(buf, 0, n);
            }
            String actual = HexFormat.of().formatHex(md.digest());
            if (!actual.equals(expectedSha256)) {
                Files.deleteIfExists(file);
                throw new IOException("Checksum mismatch for " + asset);
            }
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static void markExecutable(Path file) {
        // Windows has no execute bit to set. Elsewhere POSIX permissions are tried first. If the
        // file system rejects them, the java.io.File fallback grants execute to all users.
        if (ToolLocator.windows()) return;
        try {
            Files.setPosixFilePermissions(file, PosixFilePermissions.fromString("rwxr-xr-x"));
        } catch (Exception ignored) {
            file.toFile().setExecutable(true, false);
        }
    }
}
