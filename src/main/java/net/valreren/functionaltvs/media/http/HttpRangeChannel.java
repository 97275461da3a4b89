/*
 * Presents an HTTP resource to jcodec as a read-only seekable channel. open sends a one-byte Range
 * request: a 206 reply with a total length in Content-Range selects block mode, otherwise the
 * whole body is copied to a temp file and read through a FileChannel. In block mode read splits
 * the position into a block index and offset, and chunk serves that block from the LRU cache,
 * joins a fetch already under way, or submits a new one, and queues the next blocks each time. The
 * cache and inFlight maps share the cache monitor, while the position is guarded by the channel
 * itself.
 */
package net.valreren.functionaltvs.media.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpResponse;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import net.valreren.functionaltvs.media.MediaException;
import net.valreren.functionaltvs.media.util.MediaExecutor;

import org.jcodec.common.io.SeekableByteChannel;

/**
 * A read-only {@link SeekableByteChannel} over an HTTP resource, backed by Range requests.
 *
 * <p>256 KiB blocks are fetched on demand into an in-memory LRU cache, and the next two blocks
 * are prefetched in the background so sequential reads stay seamless. Memory is bounded by
 * {@link HttpSettings#streamCacheBytes()}. When the server ignores Range, the resource is
 * spooled to a temp file once and read locally.
 */
public final class HttpRangeChannel implements SeekableByteChannel {

    /** One cached block. */
    private static final int CHUNK_SIZE = 256 * 1024;

    /**
     * How many blocks after the one being read are queued for background fetching.
     */
    private static final int PREFETCH_AHEAD = 2;

    /** Safety cap for the server-without-Range fallback: spooling more than this to disk is refused. */
    private static final long MAX_FALLBACK_DOWNLOAD = 256L * 1024 * 1024;

    private final URI uri;
    private final Map<String, String> headers;
    private final HttpSettings settings;
    /**
     * Total byte length, taken from Content-Range in block mode or from the count of bytes copied
     * in fallback mode.
     */
    private final long size;

    /**
     * Cache capacity in blocks; store evicts down to this count.
     */
    private final int maxChunks;
    /** Guarded by its own monitor; access-ordered so eviction approximates LRU. */
    private final LinkedHashMap<Long, byte[]> cache;
    /**
     * Pending fetches keyed by block index, so a block already being fetched is never requested
     * twice; store or a failed wait in chunk removes the entry.
     */
    private final Map<Long, Future<byte[]>> inFlight = new HashMap<>();
    /**
     * A single thread, so demanded and prefetched blocks are fetched one at a time in the order
     * submitted; null in fallback mode, where no fetches happen.
     */
    private final ExecutorService prefetcher;

    /** Non-null when the server ignored Range and the file was spooled locally. */
    private final FileChannel fallback;
    private final Path fallbackPath;

    private long position;
    /**
     * Volatile because read and schedulePrefetch check it without holding a lock.
     */
    private volatile boolean open = true;

    private HttpRangeChannel(URI uri, Map<String, String> headers, HttpSettings settings, long size,
                             FileChannel fallback, Path fallbackPath) {
        this.uri = uri;
        this.headers = headers;
        this.settings = settings;
        this.size = size;
        // With the default 24 MiB cache this is 96 blocks; small settings still get a floor of 8
        // blocks (2 MiB).
        this.maxChunks = (int) Math.max(8, settings.streamCacheBytes() / CHUNK_SIZE);
        // The true flag orders entries by access, so each get moves a block to the end and the
        // first key is the least recently used one.
        this.cache = new LinkedHashMap<>(16, 0.75f, true);
        this.fallback = fallback;
        this.fallbackPath = fallbackPath;
        this.prefetcher = fallback == null
                ? MediaExecutor.newSingleThreadExecutor("range-prefetch")
                : null;
    }

    /**
     * Probe the server with a one-byte ranged GET and open a channel; falls back to a full
     * download when Range is not honoured, refusing resources above the fallback cap.
     */
    public static HttpRangeChannel open(URI uri, Map<String, String> headers, HttpSettings settings)
            throws MediaException {
        Map<String, String> probeHeaders = new HashMap<>(headers);
        // Asking for byte 0 only keeps the probe cheap; a 206 answer shows the server honours
        // Range.
        probeHeaders.put("Range", "bytes=0-0");
        HttpResponse<InputStream> probe = MediaHttp.send(uri, "GET", probeHeaders, settings);
        try {
            if (probe.statusCode() == 206) {
                // E.g. "bytes 0-0/5000000" gives 5000000; an unknown total written as "*" or a
                // missing header gives -1 and leads to the fallback.
                long total = parseTotal(probe.headers().firstValue("Content-Range").orElse(""));
                if (total > 0) {
                    return new HttpRangeChannel(uri, headers, settings, total, null, null);
                }
            }
            // Server ignored (or mangled) the Range header: spool the whole file, then play it
            // locally. Only acceptable up to the cap.
            long declared = probe.headers().firstValueAsLong("Content-Length").orElse(-1);
            // A missing Content-Length (-1) passes here; the cap is then enforced while copying.
            if (declared > MAX_FALLBACK_DOWNLOAD) {
                throw MediaException.tooLarge(MAX_FALLBACK_DOWNLOAD);
            }
        } finally {
            // The probe body is closed on every path, including the size refusal, before any
            // second request starts.
            MediaHttp.closeQuietly(probe);
        }
        // The fallback issues a second full GET without the Range header.
        return downloadFallback(uri, headers, settings);
    }

    private static HttpRangeChannel downloadFallback(URI uri, Map<String, String> headers,
                                                     HttpSettings settings) throws MediaException {
        HttpResponse<InputStream> response = MediaHttp.send(uri, "GET", headers, settings);
        Path temp = null;
        try (InputStream in = response.body()) {
            temp = Files.createTempFile("functionaltvs-", ".media");
            long total = 0;
            try (OutputStream out = Files.newOutputStream(temp, StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING)) {
                byte[] buf = new byte[65536];
                int n;
                // Reads until the body ends; the running total is checked before each write, so
                // the file never holds more than the cap.
                while ((n = in.read(buf)) > 0) {
                    total += n;
                    if (total > MAX_FALLBACK_DOWNLOAD) {
                        throw MediaException.tooLarge(MAX_FALLBACK_DOWNLOAD);
                    }
                    out.write(buf, 0, n);
                }
            }
            // DELETE_ON_CLOSE removes the temp file once the channel is closed; the size passed on
            // is the count actually copied, not the declared length.
            FileChannel fc = FileChannel.open(temp, StandardOpenOption.READ, StandardOpenOption.DELETE_ON_CLOSE);
            return new HttpRangeChannel(uri, headers, settings, total, fc, temp);
        } catch (IOException e) {
            // On a failed copy the partial temp file is removed before the error is reported.
            if (temp != null) {
                try {
                    Files.deleteIfExists(temp);
                } catch (IOException ignored) {
                }
            }
            throw MediaException.network(e);
        }
    }

    private static long parseTotal(String contentRange) {
        // The total follows the last slash of the header value.
        int slash = contentRange.lastIndexOf('/');
        if (slash < 0) {
            return -1;
        }
        try {
            return Long.parseLong(contentRange.substring(slash + 1).trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private long chunkCount() {
        // Ceiling division, e.g. a 600 KiB resource gives 3 blocks of 256, 256 and 88 KiB.
        return (size + CHUNK_SIZE - 1) / CHUNK_SIZE;
    }

    private byte[] fetch(long index) throws IOException {
        long start = index * CHUNK_SIZE;
        // The last block is clipped to the end of the resource, e.g. size 614400, index 2: start
        // 524288, end 614399, so 90112 bytes.
        long end = Math.min(size - 1, start + CHUNK_SIZE - 1);
        Map<String, String> h = new HashMap<>(headers);
        h.put("Range", "bytes=" + start + "-" + end);
        HttpResponse<InputStream> response;
        try {
            response = MediaHttp.send(uri, "GET", h, settings);
        } catch (MediaException e) {
            throw new IOException(e.getMessage(), e);
        }
        // Fits in an int because a block is at most CHUNK_SIZE bytes.
        int want = (int) (end - start + 1);
        byte[] buf = new byte[want];
        try (InputStream in = response.body()) {
            // Any status other than 206 would carry the resource from its start rather than this
            // block, so it is refused.
            if (response.statusCode() != 206) {
                throw new IOException("Server stopped honouring Range requests");
            }
            int off = 0;
            // A single read may return fewer bytes than asked, so reading continues until the
            // block is full or the body ends.
            while (off < want) {
                int n = in.read(buf, off, want - off);
                if (n < 0) {
                    break;
                }
                off += n;
            }
            if (off < want) {
                throw new IOException("Short read: got " + off + " of " + want + " bytes");
            }
            return buf;
        }
    }

    private byte[] chunk(long index) throws IOException {
        Future<byte[]> pending;
        synchronized (cache) {
            // The lookup also marks the block as most recently used.
            byte[] data = cache.get(index);
            if (data != null) {
                schedulePrefetch(index);
                return data;
            }
            pending = inFlight.get(index);
            // A block already queued, whether demanded or prefetched, is joined instead of
            // requested again.
            if (pending == null) {
                final long target = index;
                // The demanded fetch goes onto the same single-thread queue, so it runs after
                // fetches already queued there.
                pending = prefetcher.submit(() -> fetch(target));
                inFlight.put(target, pending);
            }
            // Prefetch is queued under the lock, but the wait below happens outside it so other
            // threads can still use the cache.
            schedulePrefetch(index);
        }
        byte[] data;
        try {
            data = pending.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted");
        } catch (ExecutionException e) {
            // The failed fetch leaves the map, so a later read of this block fetches it again.
            synchronized (cache) {
                // Removes the entry only while it still maps to this failed future.
                inFlight.remove(index, pending);
            }
            Throwable cause = e.getCause();
            // An IOException from the fetch is rethrown as is; any other cause is wrapped.
            throw cause instanceof IOException io ? io : new IOException(String.valueOf(cause), cause);
        }
        // A prefetched block has already stored itself; storing again re-puts the same array and
        // refreshes its recency.
        store(index, data);
        return data;
    }

    /** Kick off background fetches for the blocks after {@code index}. Caller holds the lock. */
    private void schedulePrefetch(long index) {
        if (!open) {
            return;
        }
        // Stops at the last block, e.g. with 7 blocks and index 5 only block 6 is queued.
        for (long i = index + 1; i <= index + PREFETCH_AHEAD && i < chunkCount(); i++) {
            if (!cache.containsKey(i) && !inFlight.containsKey(i)) {
                final long target = i;
                // The prefetch task stores its own result, so the block is cached even when no
                // reader waits for it.
                inFlight.put(target, prefetcher.submit(() -> {
                    byte[] d = fetch(target);
                    store(target, d);
                    return d;
                }));
            }
        }
    }

    private void store(long index, byte[] data) {
        synchronized (cache) {
            inFlight.remove(index);
            cache.put(index, data);
            // Evicts from the front, the least recently accessed blocks, until the cache holds at
            // most maxChunks.
            while (cache.size() > maxChunks) {
                Long eldest = cache.keySet().iterator().next();
                cache.remove(eldest);
            }
        }
    }

    @Override
    public int read(ByteBuffer dst) throws IOException {
        if (!open) {
            throw new IOException("Channel closed");
        }
        // Holding the channel's monitor serialises reads with position() and setPosition().
        synchronized (this) {
            // A position at or beyond the end, which setPosition allows, reads as end of stream.
            if (position >= size) {
                return -1;
            }
            if (fallback != null) {
                // The file channel is positioned from this channel's own position on each read, so
                // seeks made through setPosition apply.
                fallback.position(position);
                int n = fallback.read(dst);
                if (n > 0) {
                    position += n;
                }
                return n;
            }
            int total = 0;
            while (dst.hasRemaining() && position < size) {
                // E.g. position 300000 falls in block 1 at offset 300000 - 262144 = 37856.
                long index = position / CHUNK_SIZE;
                int offset = (int) (position - index * CHUNK_SIZE);
                byte[] data = chunk(index);
                // n is zero or less only when the offset lies at or past the end of the block's
                // data, which ends the loop.
                int n = Math.min(dst.remaining(), data.length - offset);
                if (n <= 0) {
                    break;
                }
                dst.put(data, offset, n);
                position += n;
                total += n;
            }
            // Nothing copied is reported as -1.
            return total == 0 ? -1 : total;
        }
    }

    public int write(ByteBuffer src) {
        throw new UnsupportedOperationException("read-only");
    }

    public synchronized long position() {
        return position;
    }

    @Override
    public synchronized SeekableByteChannel setPosition(long newPosition) {
        // Negative targets clamp to 0; positions past the end are kept and make read return -1.
        position = Math.max(0, newPosition);
        return this;
    }

    @Override
    public long size() {
        return size;
    }

    public SeekableByteChannel truncate(long size) {
        throw new UnsupportedOperationException("read-only");
    }

    public boolean isOpen() {
        return open;
    }

    @Override
    public void close() throws IOException {
        // Clearing the flag first stops schedulePrefetch from queuing more fetches while the rest
        // of the shutdown runs.
        open = false;
        if (prefetcher != null) {
            // shutdownNow interrupts a running fetch and drops any queued ones.
            prefetcher.shutdownNow();
        }
        synchronized (cache) {
            cache.clear();
            inFlight.clear();
        }
        if (fallback != null) {
            fallback.close();
            if (fallbackPath != null) {
                // The file may already be gone through DELETE_ON_CLOSE, and deleteIfExists makes
                // that no error.
                Files.deleteIfExists(fallbackPath);
            }
        }
    }
}
