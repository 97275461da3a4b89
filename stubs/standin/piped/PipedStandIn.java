// Stand-in for a Piped API server (the YouTube front end's API): only GET /streams/{videoId}, answered
// from a folder of media files, and those files served with byte ranges.
package standin.piped;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * {@code GET /streams/{id}} lists the folder's files named {@code id.EXT} or {@code id-ANYTHING.EXT};
 * ffprobe tells what each holds: one with a picture is a video stream (video-only without sound),
 * one with only sound an audio stream. {@code GET /media/{file}} serves the files. Mount it with
 * {@code createContext(path, new PipedStandIn(folder))}, or run
 * {@code java standin.piped.PipedStandIn FOLDER [PORT]}.
 */
public final class PipedStandIn implements HttpHandler {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private final Path folder;

    public PipedStandIn(Path folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1",
                args.length > 1 ? Integer.parseInt(args[1]) : 8080), 0);
        server.createContext("/", new PipedStandIn(Path.of(args[0])));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Piped stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String base = ex.getHttpContext().getPath().replaceAll("/$", "");
            String path = ex.getRequestURI().getPath().substring(base.length());
            if (path.startsWith("/streams/")) {
                streams(ex, "http://" + ex.getRequestHeaders().getFirst("Host") + base + "/media/",
                        path.substring("/streams/".length()));
            } else if (path.startsWith("/media/") && !path.contains("..")) {
                sendFile(ex, folder.resolve(path.substring("/media/".length())));
            } else {
                ex.sendResponseHeaders(404, -1);
            }
        }
    }

    private void streams(HttpExchange ex, String mediaBase, String id) throws IOException {
        List<Path> files;
        try (Stream<Path> list = Files.list(folder)) {
            files = list.filter(f -> f.getFileName().toString().startsWith(id + ".")
                    || f.getFileName().toString().startsWith(id + "-")).sorted().toList();
        }
        JsonObject answer = new JsonObject();
        if (id.isEmpty() || files.isEmpty()) {
            answer.addProperty("error", "Video unavailable");
            sendJson(ex, 500, answer);
            return;
        }
        JsonArray videos = new JsonArray();
        JsonArray audios = new JsonArray();
        for (Path f : files) {
            JsonObject probe = ffprobe(f);
            JsonObject video = null;
            JsonObject audio = null;
            for (JsonElement e : probe.getAsJsonArray("streams")) {
                JsonObject s = e.getAsJsonObject();
                if (video == null && s.get("codec_type").getAsString().equals("video")) video = s;
                if (audio == null && s.get("codec_type").getAsString().equals("audio")) audio = s;
            }
            if (video == null && audio == null) continue;
            JsonObject format = probe.getAsJsonObject("format");
            String name = f.getFileName().toString();
            String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            JsonObject stream = new JsonObject();
            stream.addProperty("url", mediaBase + URLEncoder.encode(name, StandardCharsets.UTF_8));
            stream.addProperty("mimeType", (video != null ? "video/" : "audio/")
                    + (ext.equals("m4a") ? "mp4" : ext.equals("mp3") ? "mpeg" : ext));
            stream.addProperty("codec", codec(video != null ? video : audio));
            // This is the whole file's bitrate from ffprobe's format section, not a figure for the
            // single stream as Piped gives.
            stream.addProperty("bitrate", format.has("bit_rate") ? format.get("bit_rate").getAsLong() : 0);
            if (video != null) {
                stream.addProperty("videoOnly", audio == null);
                stream.addProperty("height", video.get("height").getAsInt());
                videos.add(stream);
            } else {
                audios.add(stream);
            }
        }
        // The title here is only the requested id, whereas the real Piped API returns the video's
        // actual title, together with uploader, duration, thumbnails and other fields this stub
        // never sends.
        answer.addProperty("title", id);
        // Always false in this stub, where Piped reports true for a live video.
        answer.addProperty("livestream", false);
        answer.add("videoStreams", videos);
        answer.add("audioStreams", audios);
        sendJson(ex, 200, answer);
    }

    /** Piped names codecs as the browser does (avc1..., mp4a.40.2); others keep ffprobe's name. */
    private static String codec(JsonObject stream) {
        String name = stream.get("codec_name").getAsString();
        // Every H.264 stream gets the same fixed avc1 string whatever its real profile and level,
        // where Piped passes on the codec string reported for that particular stream.
        return name.equals("h264") ? "avc1.42c01e" : name.equals("aac") ? "mp4a.40.2" : name;
    }

    private static JsonObject ffprobe(Path file) throws IOException {
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                "stream=codec_type,codec_name,height:format=bit_rate", "-of", "json",
                file.toString()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        try (InputStream in = p.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    private static void sendJson(HttpExchange ex, int status, JsonObject json) throws IOException {
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    /**
     * Sends a file: {@code Range: bytes=A-B} (or {@code A-}) gets 206 with exactly those bytes and
     * {@code Content-Range: bytes A-B/TOTAL}; no range gets 200 with all; a missing file 404.
     */
    public static void sendFile(HttpExchange ex, Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            ex.sendResponseHeaders(404, -1);
            return;
        }
        long total = Files.size(file);
        long start = 0;
        long end = total - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = RANGE.matcher(range == null ? "" : range.trim());
        boolean ranged = m.matches();
        if (ranged) {
            start = Long.parseLong(m.group(1));
            end = m.group(2).isEmpty() ? end : Math.min(end, Long.parseLong(m.group(2)));
            if (start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + total);
                ex.sendResponseHeaders(416, -1);
                return;
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + total);
        }
        long length = end - start + 1;
        ex.getResponseHeaders().set("Content-Type", contentType(file.getFileName().toString()));
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", Long.toString(length));
            ex.sendResponseHeaders(ranged ? 206 : 200, -1);
            return;
        }
        ex.sendResponseHeaders(ranged ? 206 : 200, length);
        try (InputStream in = Files.newInputStream(file); OutputStream out = ex.getResponseBody()) {
            in.skipNBytes(start);
            byte[] buf = new byte[64 * 1024];
            for (long left = length; left > 0; ) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                out.write(buf, 0, n);
                left -= n;
            }
        } catch (IOException ignored) {
            // The client went away before the end; that is its right.
        }
    }

    private static String contentType(String name) {
        return switch (name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)) {
            case "mp4" -> "video/mp4";
            case "m4a" -> "audio/mp4";
            case "mp3" -> "audio/mpeg";
            case "wav" -> "audio/wav";
            case "ogg" -> "audio/ogg";
            case "webm" -> "video/webm";
            case "png" -> "image/png";
            case "gif" -> "image/gif";
            case "jpg" -> "image/jpeg";
            case "html" -> "text/html";
            default -> "application/octet-stream";
        };
    }
}
