/*
 * Sends HTTP requests through java.net.http under the limits in HttpSettings. send checks each
 * target with checkTarget, adds the caller's headers plus a default User-Agent and Accept, and
 * follows 3xx Location headers itself so that every hop is checked again. client keeps one
 * HttpClient for all calls and builds a new one only when the connect timeout changes. readAll
 * builds on send to load a body into memory under a byte cap, and closeQuietly releases bodies on
 * error paths.
 */
package net.valreren.functionaltvs.media.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.valreren.functionaltvs.media.MediaException;
import net.valreren.functionaltvs.media.util.UrlValidator;

/**
 * Shared {@link HttpClient} plumbing: timeouts, header injection, manual redirect handling
 * (so scheme, host and private-address policy are re-checked on every hop — {@code java.net.http}'s
 * automatic redirects would skip these checks), and byte-size caps.
 */
public final class MediaHttp {

    /**
     * Allows six redirects, so at most seven requests per send (hops 0 to 6).
     */
    private static final int MAX_REDIRECTS = 6;

    /**
     * Volatile so the unlocked check in client sees a client fully built by another thread.
     */
    private static volatile HttpClient sharedClient;
    private static volatile int sharedTimeout = -1;

    private MediaHttp() {
    }

    /** A lazily created, reused client (invalidated when the configured timeout changes). */
    public static HttpClient client(HttpSettings settings) {
        HttpClient c = sharedClient;
        // Only the connect timeout is compared, because the read timeout is set on each request in
        // send.
        if (c == null || sharedTimeout != settings.connectTimeoutSeconds()) {
            synchronized (MediaHttp.class) {
                // Checked again under the lock so that callers racing here build only one client.
                c = sharedClient;
                if (c == null || sharedTimeout != settings.connectTimeoutSeconds()) {
                    c = HttpClient.newBuilder()
                            .connectTimeout(Duration.ofSeconds(settings.connectTimeoutSeconds()))
                            .followRedirects(HttpClient.Redirect.NEVER)
                            .version(HttpClient.Version.HTTP_1_1)
                            .build();
                    sharedClient = c;
                    sharedTimeout = settings.connectTimeoutSeconds();
                }
            }
        }
        return c;
    }

    /** Reject disallowed targets before any connection attempt. */
    public static void checkTarget(URI uri, HttpSettings settings) throws MediaException {
        // A URI without a scheme maps to the empty string and is refused with the rest.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https")) {
            throw new MediaException("media.functionaltvs.error.scheme", "Only http/https URLs are allowed");
        }
        if (uri.getHost() == null) {
            throw new MediaException("media.functionaltvs.error.no_host", "URL has no host");
        }
        // The private-address test runs only when the settings disallow such addresses, and it is
        // repeated for every redirect target.
        if (!settings.allowPrivateAddresses() && UrlValidator.resolvesToPrivateAddress(uri.getHost())) {
            throw MediaException.privateAddress();
        }
    }

    /**
     * Issue a request, following redirects manually with full re-validation. Returns the final
     * non-error, non-redirect response; the caller owns (and must close) the body.
     */
    public static HttpResponse<InputStream> send(URI uri, String method, Map<String, String> headers,
                                                 HttpSettings settings) throws MediaException {
        URI current = uri;
        // Hop 0 is the original request; each 3xx advances to the next hop.
        for (int hop = 0; hop <= MAX_REDIRECTS; hop++) {
            checkTarget(current, settings);
            HttpRequest.Builder b = HttpRequest.newBuilder(current)
                    .timeout(Duration.ofSeconds(settings.readTimeoutSeconds()));
            // Caller headers are matched case-insensitively so the defaults below are added only
            // when the caller gave none.
            boolean customAgent = false;
            boolean customAccept = false;
            for (var e : headers.entrySet()) {
                if (e.getKey().equalsIgnoreCase("User-Agent")) {
                    customAgent = true;
                }
                if (e.getKey().equalsIgnoreCase("Accept")) {
                    customAccept = true;
                }
                try {
                    // The builder throws IllegalArgumentException for header names the client
                    // reserves for itself.
                    b.header(e.getKey(), e.getValue());
                } catch (IllegalArgumentException ignored) {
                    // Restricted header (Host etc.) — silently dropped.
                }
            }
            if (!customAgent) {
                b.header("User-Agent", settings.userAgent());
            }
            if (!customAccept) {
                b.header("Accept", "*/*");
            }
            // Only HEAD is special; any other method string sends a GET.
            if (method.equals("HEAD")) {
                b.method("HEAD", HttpRequest.BodyPublishers.noBody());
            } else {
                b.GET();
            }

            HttpResponse<InputStream> response;
            try {
                // The body arrives as an unread InputStream, which the caller or an error path
                // must close.
                response = client(settings).send(b.build(), HttpResponse.BodyHandlers.ofInputStream());
            } catch (IOException e) {
                throw MediaException.network(e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new MediaException("media.functionaltvs.error.cancelled", "Cancelled");
            } catch (IllegalArgumentException | SecurityException e) {
                throw new MediaException("media.functionaltvs.error.invalid", "Invalid URL: " + e.getMessage());
            }

            int status = response.statusCode();
            // The redirect body is closed before the next hop so it does not hold a connection.
            if (status >= 300 && status < 400) {
                Optional<String> location = response.headers().firstValue("Location");
                closeQuietly(response);
                if (location.isEmpty()) {
                    throw MediaException.httpStatus(status);
                }
                try {
                    current = current.resolve(location.get().trim());
                } catch (IllegalArgumentException e) {
                    throw new MediaException("media.functionaltvs.error.invalid", "Bad redirect");
                }
                // The next hop reuses the same method and headers.
                continue;
            }
            // Errors close the body before throwing; other statuses below 300 go back to the
            // caller.
            if (status >= 400) {
                closeQuietly(response);
                throw MediaException.httpStatus(status);
            }
            return response;
        }
        throw new MediaException("media.functionaltvs.error.redirects", "Too many redirects");
    }

    /** Fetch a small resource fully into memory, enforcing {@code maxBytes}. */
    public static byte[] readAll(URI uri, Map<String, String> headers, HttpSettings settings,
                                 long maxBytes) throws MediaException {
        HttpResponse<InputStream> response = send(uri, "GET", headers, settings);
        // A declared length over the cap is refused before any body is read; a missing length (-1)
        // passes.
        long declared = response.headers().firstValueAsLong("Content-Length").orElse(-1);
        if (declared > maxBytes) {
            closeQuietly(response);
            throw MediaException.tooLarge(maxBytes);
        }
        try (InputStream in = response.body()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream(
                    declared > 0 ? (int) declared : 64 * 1024);
            byte[] buf = new byte[16384];
            long total = 0;
            int n;
            while ((n = in.read(buf)) > 0) {
                total += n;
                // The running total enforces the cap when the length is missing or understated.
                if (total > maxBytes) {
                    throw MediaException.tooLarge(maxBytes);
                }
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw MediaException.network(e);
        }
    }

    public static Optional<String> contentType(HttpResponse<?> response) {
        return response.headers().firstValue("Content-Type");
    }

    public static void closeQuietly(HttpResponse<InputStream> response) {
        try {
            // Closing the body releases the connection even if the response was never read.
            response.body().close();
        } catch (Exception ignored) {
            // Body is discarded anyway.
        }
    }
}
