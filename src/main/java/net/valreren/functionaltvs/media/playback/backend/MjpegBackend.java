/*
 * Connects to an HTTP multipart/x-mixed-replace stream, splits its body into parts, and turns each
 * part into a video frame. open sends the request, extracts the part boundary from the
 * Content-Type, and wraps the body in a buffered stream that decodeLoop later reads through
 * readPart and readLine. decodeLoop reads every part to keep pace with the stream, but decodes and
 * submits only parts that arrive at least one frame interval after the last submitted frame. stop
 * and close both close the shared input stream.
 */
package net.valreren.functionaltvs.media.playback.backend;

import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.imageio.ImageIO;

import net.valreren.functionaltvs.media.MediaException;
import net.valreren.functionaltvs.media.MediaSource;
import net.valreren.functionaltvs.media.http.MediaHttp;
import net.valreren.functionaltvs.media.playback.PlaybackOptions;
import net.valreren.functionaltvs.media.playback.VideoFrame;
import net.valreren.functionaltvs.media.util.FrameConverter;

/**
 * Plays Motion JPEG over HTTP ({@code multipart/x-mixed-replace}). Each part is a complete
 * JPEG image; frames are decoded as they arrive, and parts arriving faster than the
 * maximum frame rate are skipped (live semantics).
 */
public final class MjpegBackend extends AbstractPlaybackBackend {

    /**
     * 8 << 20 is 8,388,608 bytes, the largest part accepted with or without a Content-Length
     * header.
     */
    private static final int MAX_PART_BYTES = 8 << 20;

    private HttpResponse<InputStream> response;
    private BufferedInputStream in;
    /**
     * Matched by substring, so a boundary line written with a leading "--" still matches.
     */
    private String boundary;

    @Override
    protected void open(MediaSource source, PlaybackOptions options) throws MediaException {
        live = true;
        response = MediaHttp.send(source.streamUri(), "GET", source.headers(), options.http());
        String contentType = MediaHttp.contentType(response).orElse("");
        boundary = parseBoundary(contentType);
        if (boundary == null) {
            // The response is closed here because open fails before in is set.
            MediaHttp.closeQuietly(response);
            throw new MediaException("media.functionaltvs.error.mjpeg_boundary",
                    "Stream is not multipart MJPEG");
        }
        in = new BufferedInputStream(response.body(), 64 * 1024);
    }

    /** Extract the part boundary from a {@code multipart/x-mixed-replace} content type. */
    static String parseBoundary(String contentType) {
        // Only the prefix and the search for boundary= use the lowercase copy; the value itself is
        // cut from the original string and keeps its case.
        String lower = contentType.toLowerCase(Locale.ROOT);
        if (!lower.startsWith("multipart/x-mixed-replace")) {
            return null;
        }
        int idx = lower.indexOf("boundary=");
        if (idx < 0) {
            return null;
        }
        // E.g. "multipart/x-mixed-replace; boundary=\"--frame\"; x=y" yields "\"--frame\"; x=y",
        // then "\"--frame\"" after the semicolon cut, "--frame" after unquoting, and "frame" after
        // the dash strip.
        String value = contentType.substring(idx + "boundary=".length()).trim();
        int semi = value.indexOf(';');
        if (semi >= 0) {
            value = value.substring(0, semi).trim();
        }
        if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
            value = value.substring(1, value.length() - 1);
        }
        if (value.startsWith("--")) {
            value = value.substring(2);
        }
        return value.isEmpty() ? null : value;
    }

    @Override
    protected void decodeLoop() throws Exception {
        // E.g. maxFps 30 gives 33,333,333 ns; a maxFps of 0 or less is treated as 1, and the max
        // also rules out division by zero.
        long minIntervalNanos = 1_000_000_000L / Math.max(1, options.maxFps());
        long lastDecodeNanos = 0L;
        byte[] part;
        while (!isStopRequested() && (part = readPart()) != null) {
            waitIfPaused();
            long now = System.nanoTime();
            // Skipped parts have already been read in full, so the stream keeps moving and
            // decoding never lags behind it.
            if (now - lastDecodeNanos < minIntervalNanos) {
                continue;
            }
            // No pooled frame available means this part is dropped rather than waited for.
            VideoFrame frame = acquireFrame(0);
            if (frame == null) {
                continue;
            }
            BufferedImage img;
            try {
                img = ImageIO.read(new ByteArrayInputStream(part));
            } catch (IOException e) {
                releaseFrame(frame); // corrupt part, skip it
                continue;
            }
            // ImageIO.read returns null when no installed reader recognizes the bytes; the
            // borrowed frame is returned to the pool.
            if (img == null) {
                releaseFrame(frame);
                continue;
            }
            // Size is taken from every part, so a stream that changes resolution mid-way resizes
            // its output frames.
            nativeWidth = img.getWidth();
            nativeHeight = img.getHeight();
            int[] fit = FrameConverter.fit(img.getWidth(), img.getHeight(),
                    options.maxOutputHeight());
            FrameConverter.imageToRgba(img, frame.prepare(fit[0], fit[1]), fit[0], fit[1]);
            frame.ptsMs = -1;
            submitFrame(frame);
            markPlaying();
            // Only a successful submit resets the rate limit, so a corrupt part does not delay the
            // next good one.
            lastDecodeNanos = now;
        }
    }

    /** Read one part: returns its body bytes, or null at end of stream. */
    private byte[] readPart() throws IOException {
        // Scan for the boundary line (tolerant of junk between parts).
        String line;
        // Lines before the boundary are discarded; reaching end of stream here ends playback
        // cleanly.
        while ((line = readLine()) != null) {
            if (line.contains(boundary)) {
                break;
            }
        }
        if (line == null) {
            return null;
        }
        int contentLength = -1;
        while ((line = readLine()) != null) {
            if (line.isEmpty()) {
                break; // end of part headers
            }
            int colon = line.indexOf(':');
            // The header name is matched case-insensitively; a bad or negative value leaves the
            // length unknown.
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                try {
                    contentLength = Integer.parseInt(line.substring(colon + 1).trim());
                } catch (NumberFormatException ignored) {
                    // treat as unknown length
                }
            }
        }
        // End of stream inside the headers is treated as end of stream, not as an error.
        if (line == null) {
            return null;
        }
        // Throwing propagates out of decodeLoop and ends playback.
        if (contentLength > MAX_PART_BYTES) {
            throw new IOException("MJPEG frame too large: " + contentLength);
        }
        if (contentLength >= 0) {
            byte[] data = new byte[contentLength];
            int off = 0;
            while (off < contentLength) {
                // Loops because a single read may return fewer bytes than asked; end of stream
                // before the full length is an error.
                int read = in.read(data, off, contentLength - off);
                if (read < 0) {
                    throw new EOFException();
                }
                off += read;
            }
            return data;
        }
        // No Content-Length: read bytes until the JPEG EOI marker; the following
        // part's boundary line is consumed by the next call.
        ByteArrayOutputStream out = new ByteArrayOutputStream(64 * 1024);
        int prev = -1;
        int c;
        while ((c = in.read()) >= 0) {
            out.write(c);
            if (out.size() > MAX_PART_BYTES) {
                throw new IOException("MJPEG frame too large");
            }
            // Stops right after the bytes FF D9, so a stray FF D9 inside the data would cut the
            // part short.
            if (prev == 0xFF && c == 0xD9) {
                break; // JPEG EOI
            }
            prev = c;
        }
        return out.size() > 0 ? out.toByteArray() : null;
    }

    /**
     * Reads byte by byte from the buffered stream, drops every CR and stops at LF, so both CRLF
     * and bare LF endings work.
     */
    private String readLine() throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream(64);
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                buf.write(c);
            }
            // Caps a line at 8192 bytes so a stream with no newlines cannot grow the buffer
            // without limit.
            if (buf.size() > 8192) {
                throw new IOException("Header line too long");
            }
        }
        // Returns null only at end of stream with nothing read; a final line with no newline is
        // still returned.
        if (c < 0 && buf.size() == 0) {
            return null;
        }
        // ISO-8859-1 maps each byte to exactly one char, so any header bytes decode without error.
        return buf.toString(StandardCharsets.ISO_8859_1);
    }

    @Override
    protected boolean isFinite() {
        return false;
    }

    @Override
    public void close() {
        // The stream is closed before the response it wraps.
        super.close();
        try {
            if (in != null) {
                in.close();
            }
        } catch (IOException ignored) {
            // best effort
        }
        if (response != null) {
            MediaHttp.closeQuietly(response);
        }
    }

    @Override
    public void stop() {
        // Closing the stream makes a read blocked inside readPart return or throw, so decodeLoop
        // can exit.
        super.stop();
        try {
            if (in != null) {
                in.close(); // unblock the read
            }
        } catch (IOException ignored) {
            // best effort
        }
    }
}
