package net.valreren.functionaltvs.testutil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import standin.piped.PipedStandIn;

/**
 * A loopback HTTP server over a folder: {@code /NAME} serves the file with byte ranges (206 and
 * {@code Content-Range} as HOST.md asks), {@code /mjpeg/NAME.jpg} sends that picture as a
 * {@code multipart/x-mixed-replace} stream paced at {@link #MJPEG_FPS} parts a second, and
 * {@code /piped} is the Piped API stand-in over the same folder. Missing files answer 404.
 * {@code /flaky/NAME} answers its first request for more than the one-byte probe with 503, then as {@code /NAME}.
 */
public final class MediaServer implements AutoCloseable {
    public static final int MJPEG_FPS = 10;
    private final HttpServer server;
    /**
     * Daemon threads stop a stream left open from holding the JVM up at exit. A cached pool gives
     * each minute-long MJPEG stream its own thread, so it never blocks other requests.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "test-media-server");
        t.setDaemon(true);
        return t;
    });

    public MediaServer(Path folder) throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // HttpServer picks the longest matching prefix, so this context gets only the paths the
        // other contexts don't take.
        server.createContext("/", ex -> {
            try (ex) {
                // substring(1) drops the leading slash, so /clip.webm resolves to
                // folder/clip.webm.
                PipedStandIn.sendFile(ex, folder.resolve(ex.getRequestURI().getPath().substring(1)));
            }
        });
        // substring(7) drops "/mjpeg/". There is no try here because mjpeg closes the exchange
        // itself.
        server.createContext("/mjpeg/", ex -> mjpeg(ex, folder.resolve(ex.getRequestURI().getPath().substring(7))));
        server.createContext("/piped", new PipedStandIn(folder));
        // One flag serves every /flaky/ path, so only the first such request in the server's life
        // gets 503, not the first per file.
        AtomicBoolean failed = new AtomicBoolean();
        server.createContext("/flaky/", ex -> {
            try (ex) {
                if (!"bytes=0-0".equals(ex.getRequestHeaders().getFirst("Range")) && !failed.getAndSet(true)) {
                    ex.sendResponseHeaders(503, -1);
                    return;
                }
                // substring(7) drops "/flaky/".
                PipedStandIn.sendFile(ex, folder.resolve(ex.getRequestURI().getPath().substring(7)));
            }
        });
        server.setExecutor(executor);
        server.start();
    }

    /** {@code http://127.0.0.1:PORT/path}. */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
    }

    private static void mjpeg(HttpExchange ex, Path jpeg) throws IOException {
        try (ex) {
            byte[] picture = Files.readAllBytes(jpeg);
            ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace;boundary=X");
            if (ex.getRequestMethod().equals("HEAD")) {
                ex.sendResponseHeaders(200, -1);
                return;
            }
            // Length 0 makes the body chunked and open-ended.
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            long start = System.nanoTime();
            // A minute of parts at most, each sent at its time.
            for (int i = 1; i <= 60 * MJPEG_FPS; i++) {
                out.write(("--X\r\nContent-Type: image/jpeg\r\nContent-Length: " + picture.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.write(picture);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                // Sleeping until start + i/FPS keeps write time from adding up. At 10 fps, part 4
                // goes out 300 ms after start. When behind, no sleep.
                Thread.sleep(Math.max(0, (start + i * 1_000_000_000L / MJPEG_FPS - System.nanoTime()) / 1_000_000));
            }
        } catch (IOException | InterruptedException e) {
            // The viewer closed the stream.
        }
    }

    @Override
    public void close() {
        server.stop(0);
        // stop(0) does not wait for open exchanges. shutdownNow interrupts the streaming threads,
        // so their sleep ends in the catch and they finish.
        executor.shutdownNow();
    }
}
