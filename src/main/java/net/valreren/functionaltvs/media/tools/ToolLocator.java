/*
 * Resolves paths for yt-dlp, a JavaScript runtime and ffmpeg into a ToolSet. A configured path is
 * used first when it points to an executable; otherwise the tools directory is probed, then a list
 * of search directories built from PATH and per-OS locations. searchDirs is rebuilt on each call
 * and deduplicated, so earlier entries, starting with PATH, take priority. isExecutable decides
 * every match, and on Windows it accepts any regular file.
 */
package net.valreren.functionaltvs.media.tools;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * Finds yt-dlp, a JavaScript runtime (for the yt-dlp JS challenge solver) and ffmpeg across the
 * places a user might have them: the mod's own tools directory, the process PATH, and per-OS
 * install directories (winget/python/npm on Windows; Homebrew/snap/local bin dirs on Unix).
 * Pure logic — no network, no process launches.
 */
public final class ToolLocator {

    private ToolLocator() {
    }

    /**
     * Locates installed tools. {@code configuredYtDlp}/{@code configuredJsRuntime}, when set,
     * take precedence over auto-detection.
     */
    public static ToolSet locate(Path toolsDir, @Nullable String configuredYtDlp,
                                 @Nullable String configuredJsRuntime) {
        return locate(toolsDir, configuredYtDlp, configuredJsRuntime, null);
    }

    public static ToolSet locate(Path toolsDir, @Nullable String configuredYtDlp,
                                 @Nullable String configuredJsRuntime,
                                 @Nullable String configuredFfmpeg) {
        // configured wins; otherwise search the tools dir + PATH + platform install dirs
        Path ytDlp = null;
        // A configured path that is blank or not executable is silently ignored, and
        // auto-detection runs instead.
        if (configuredYtDlp != null && !configuredYtDlp.isBlank()) {
            Path p = Paths.get(configuredYtDlp.trim());
            if (isExecutable(p)) ytDlp = p;
        }
        if (ytDlp == null) ytDlp = findYtDlp(toolsDir);

        ToolSet.JsRuntime runtime = null;
        if (configuredJsRuntime != null && !configuredJsRuntime.isBlank()) {
            String spec = configuredJsRuntime.trim();
            int colon = spec.indexOf(':');
            // The spec may be "name:path": "bun:/opt/bun/bun" gives the name "bun". A colon at
            // index 0 or 1 never splits the spec, so "C:\node\node.exe" stays a bare path.
            String name = colon > 1 && !isWindowsDrive(spec, colon) ? spec.substring(0, colon) : null;
            String path = name != null ? spec.substring(colon + 1) : spec;
            Path p = Paths.get(path);
            if (isExecutable(p)) {
                // Without an explicit name, runtimeName infers one from the file name.
                runtime = new ToolSet.JsRuntime(name != null ? name : runtimeName(p), p);
            }
        }
        if (runtime == null) runtime = findJsRuntime(toolsDir);

        Path ffmpeg = null;
        if (configuredFfmpeg != null && !configuredFfmpeg.isBlank()) {
            Path p = Paths.get(configuredFfmpeg.trim());
            if (isExecutable(p)) ffmpeg = p;
        }
        if (ffmpeg == null) ffmpeg = findFfmpeg(toolsDir);
        return new ToolSet(ytDlp, runtime, ffmpeg);
    }

    /** ffmpeg: mod's tools dir → PATH → common Windows install spots (winget etc.). */
    @Nullable
    public static Path findFfmpeg(Path toolsDir) {
        String exe = windows() ? "ffmpeg.exe" : "ffmpeg";
        Path own = toolsDir.resolve(exe);
        if (isExecutable(own)) return own;
        for (Path dir : searchDirs()) {
            Path p = dir.resolve(exe);
            if (isExecutable(p)) return p;
        }
        if (windows()) {
            // winget portables, Chocolatey, scoop buckets
            String local = env("LOCALAPPDATA");
            if (local != null) {
                Path packages = Paths.get(local, "Microsoft", "WinGet", "Packages");
                // The per-user packages folder under LOCALAPPDATA is searched four levels deep.
                // The fixed folders below are searched three levels deep, in list order.
                Path found = searchTree(packages, exe, 4);
                if (found != null) return found;
            }
            for (Path base : List.of(
                    Paths.get("C:", "ffmpeg"),
                    Paths.get("C:", "ProgramData", "chocolatey", "bin"),
                    Paths.get(System.getProperty("user.home", ""), "scoop", "apps", "ffmpeg", "current", "bin"))) {
                Path found = searchTree(base, exe, 3);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Shallow recursive search for {@code name} under base/ or base/bin/. */
    @Nullable
    private static Path searchTree(Path base, String name, int depth) {
        // depth counts the levels still allowed. At depth 0 the method still checks base and
        // base/bin, but the child calls return null immediately. Errors while listing a folder are
        // ignored, so an unreadable folder just yields null.
        if (depth < 0 || !Files.isDirectory(base)) return null;
        Path direct = base.resolve(name);
        if (isExecutable(direct)) return direct;
        Path bin = base.resolve("bin").resolve(name);
        if (isExecutable(bin)) return bin;
        try (var stream = Files.list(base)) {
            // Children are visited in Files.list order, which is not specified. When several
            // copies exist, which one is found first depends on the file system.
            for (Path child : (Iterable<Path>) stream::iterator) {
                if (Files.isDirectory(child)) {
                    Path found = searchTree(child, name, depth - 1);
                    if (found != null) return found;
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    /** True if {@code spec[colon]} is a drive letter ("C:"), not a "name:" prefix. */
    private static boolean isWindowsDrive(String spec, int colon) {
        return colon == 1 && Character.isLetter(spec.charAt(0));
    }

    private static String runtimeName(Path p) {
        String n = p.getFileName().toString().toLowerCase(Locale.ROOT);
        if (n.startsWith("deno")) return "deno";
        if (n.startsWith("bun")) return "bun";
        if (n.startsWith("qjs") || n.startsWith("quickjs")) return "quickjs";
        // Any file name not recognised above defaults to "node".
        return "node";
    }

    @Nullable
    public static Path findYtDlp(Path toolsDir) {
        // In the tools directory the names follow the installer's asset names for this OS, with a
        // plain "yt-dlp" last. The search directories use one fixed list whatever the OS.
        List<String> names = windows()
                ? List.of("yt-dlp.exe", "yt-dlp_x86.exe")
                : mac()
                ? List.of("yt-dlp_macos", "yt-dlp")
                : List.of("yt-dlp_linux", "yt-dlp_linux_aarch64", "yt-dlp_linux_armv7l", "yt-dlp");
        for (String n : names) {
            Path p = toolsDir.resolve(n);
            if (isExecutable(p)) return p;
        }
        for (Path dir : searchDirs()) {
            for (String n : List.of("yt-dlp.exe", "yt-dlp", "yt-dlp_macos", "yt-dlp_linux")) {
                Path p = dir.resolve(n);
                if (isExecutable(p)) return p;
            }
        }
        return null;
    }

    @Nullable
    public static ToolSet.JsRuntime findJsRuntime(Path toolsDir) {
        // preference: deno > node > bun
        String[][] candidates = windows()
                ? new String[][]{{"deno", "deno.exe"}, {"node", "node.exe"}, {"bun", "bun.exe"}}
                : new String[][]{{"deno", "deno"}, {"node", "node"}, {"bun", "bun"}};
        // The whole tools directory is checked before any search directory, so a bundled node wins
        // over a deno found on PATH.
        for (String[] c : candidates) {
            Path p = toolsDir.resolve(c[1]);
            if (isExecutable(p)) return new ToolSet.JsRuntime(c[0], p);
        }
        for (Path dir : searchDirs()) {
            for (String[] c : candidates) {
                Path p = dir.resolve(c[1]);
                if (isExecutable(p)) return new ToolSet.JsRuntime(c[0], p);
            }
        }
        return null;
    }

    /** All directories worth probing, in priority order, never throwing. */
    private static List<Path> searchDirs() {
        List<Path> dirs = new ArrayList<>();
        String path = System.getenv("PATH");
        if (path != null) {
            // Blank PATH entries are skipped. Entries that are not existing directories are
            // dropped by addDir.
            for (String entry : path.split(File.pathSeparator)) {
                if (!entry.isBlank()) addDir(dirs, Paths.get(entry.trim()));
            }
        }
        String home = System.getProperty("user.home", "");
        if (windows()) {
            String local = env("LOCALAPPDATA");
            String roaming = env("APPDATA");
            String programFiles = env("ProgramFiles");
            if (local != null) {
                addDir(dirs, Paths.get(local, "Microsoft", "WinGet", "Links")); // winget shims
                addDir(dirs, Paths.get(local, "Programs", "nodejs"));
                addDir(dirs, Paths.get(local, "Programs", "Python", "Scripts"));
                addDir(dirs, Paths.get(local, "yt-dlp"));
            }
            if (roaming != null) {
                // user-scheme python Scripts dirs vary by version; add every version's Scripts dir
                Path python = Paths.get(roaming, "Python");
                if (Files.isDirectory(python)) {
                    try (var stream = Files.list(python)) {
                        // Each subfolder of the roaming Python folder contributes its Scripts
                        // directory if that exists.
                        stream.filter(Files::isDirectory)
                                .forEach(d -> addDir(dirs, d.resolve("Scripts")));
                    } catch (Exception ignored) {
                    }
                }
                addDir(dirs, Paths.get(roaming, "npm"));
            }
            if (programFiles != null) {
                addDir(dirs, Paths.get(programFiles, "nodejs"));
                addDir(dirs, Paths.get(programFiles, "yt-dlp"));
            }
            addDir(dirs, Paths.get(home, ".deno", "bin")); // deno installer
            addDir(dirs, Paths.get(home, ".bun", "bin"));
            addDir(dirs, Paths.get(home, "scoop", "shims")); // scoop
            addDir(dirs, Paths.get("C:", "tools"));
        } else {
            addDir(dirs, Paths.get(home, ".local", "bin"));
            addDir(dirs, Paths.get(home, ".deno", "bin"));
            addDir(dirs, Paths.get(home, ".bun", "bin"));
            addDir(dirs, Paths.get(home, "bin"));
            addDir(dirs, Paths.get("/usr/local/bin"));
            addDir(dirs, Paths.get("/opt/homebrew/bin"));   // Homebrew on Apple Silicon
            addDir(dirs, Paths.get("/usr/bin"));
            addDir(dirs, Paths.get("/snap/bin"));
            addDir(dirs, Paths.get("/opt/local/bin"));      // MacPorts
            // nvm-installed node: the three highest-sorting version dirs
            Path nvm = Paths.get(home, ".nvm", "versions", "node");
            if (Files.isDirectory(nvm)) {
                try (var stream = Files.list(nvm)) {
                    // The sort uses reverse string order by folder name, so "v9.1.0" comes before
                    // "v20.0.0". Only the first three get their bin directory added.
                    stream.filter(Files::isDirectory)
                            .sorted((a, b) -> b.getFileName().toString().compareTo(a.getFileName().toString()))
                            .limit(3)
                            .forEach(d -> addDir(dirs, d.resolve("bin")));
                } catch (Exception ignored) {
                }
            }
        }
        return dirs;
    }

    private static void addDir(List<Path> dirs, Path dir) {
        // Keeps only existing directories and skips duplicates, so a directory keeps the priority
        // of its first occurrence.
        if (Files.isDirectory(dir) && !dirs.contains(dir)) dirs.add(dir);
    }

    @Nullable
    private static String env(String name) {
        String v = System.getenv(name);
        // Blank values are treated like unset ones, so callers need only a null check.
        return v == null || v.isBlank() ? null : v;
    }

    public static boolean isExecutable(Path p) {
        // On Windows any regular file counts. Elsewhere the file must also be executable for this
        // process.
        return Files.isRegularFile(p) && (windows() || Files.isExecutable(p));
    }

    public static boolean windows() {
        // A substring test on the lower-cased os.name; an unset property gives false.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    public static boolean mac() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // Matches either "mac" or "darwin" in the lower-cased os.name.
        return os.contains("mac") || os.contains("darwin");
    }
}
