/*
 * Groups the request timeouts, user agent, private-address switch and byte caps into one immutable
 * record that the HTTP code reads for every request.
 */
package net.valreren.functionaltvs.media.http;

/**
 * Limits applied to every outgoing request (private-address policy, timeouts, size caps).
 */
public record HttpSettings(int connectTimeoutSeconds,
                           int readTimeoutSeconds,
                           String userAgent,
                           boolean allowPrivateAddresses,
                           long maxImageBytes,
                           long streamCacheBytes) {

    /**
     * 10 s to connect, 20 s per request, private addresses refused, 20 MiB image cap, and a 24 MiB
     * stream cache, which is 96 blocks of 256 KiB.
     */
    public static final HttpSettings DEFAULT = new HttpSettings(
            10, 20, "Mozilla/5.0 (compatible; FunctionalTVs/1.0; Minecraft)",
            false, 20L * 1024 * 1024, 24L * 1024 * 1024);
}
