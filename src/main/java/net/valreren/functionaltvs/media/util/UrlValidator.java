/*
 * Checks a user-supplied media link against configured host lists, and separately tests whether a
 * host resolves to a non-public address. validate trims and parses the text and requires http or
 * https with a host and no user info. It then normalizes the host and applies the block list
 * before the allow list, returning either the URI or a translation key. validate does no DNS
 * lookup; resolvesToPrivateAddress and isPrivate do the address checks.
 */
package net.valreren.functionaltvs.media.util;

import java.net.IDN;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/** URL validation and host checks for media inputs. */
public final class UrlValidator {

    private UrlValidator() {}

    /** Error = translation key, so the caller can translate and show it in the correct language. */
    public record Result(Optional<URI> uri, Optional<String> errorKey) {
        public static Result ok(URI uri) {
            return new Result(Optional.of(uri), Optional.empty());
        }

        public static Result error(String key) {
            return new Result(Optional.empty(), Optional.of(key));
        }

        public boolean isOk() {
            return this.uri.isPresent();
        }
    }

    public static Result validate(String raw, int maxLength, List<String> allowedHosts, List<String> blockedHosts) {
        // Null and blank input give the same key, and the length limit applies to the trimmed
        // text.
        if (raw == null) return Result.error("media.functionaltvs.error.empty");
        String text = raw.trim();
        if (text.isEmpty()) return Result.error("media.functionaltvs.error.empty");
        if (text.length() > maxLength) return Result.error("media.functionaltvs.error.too_long");
        // Control characters 0..31 and DEL are rejected before parsing.
        if (text.chars().anyMatch(c -> c < 32 || c == 127)) return Result.error("media.functionaltvs.error.invalid");

        URI uri;
        try {
            uri = new URI(text);
        } catch (URISyntaxException e) {
            return Result.error("media.functionaltvs.error.invalid");
        }

        String scheme = uri.getScheme();
        if (scheme == null) return Result.error("media.functionaltvs.error.no_scheme");
        scheme = scheme.toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https")) {
            return Result.error("media.functionaltvs.error.scheme");
        }
        String host = uri.getHost();
        // getHost is null when the authority is not a server-based name, so such URLs fail here
        // along with those that have no authority.
        if (host == null || host.isEmpty()) return Result.error("media.functionaltvs.error.no_host");
        if (uri.getUserInfo() != null) return Result.error("media.functionaltvs.error.userinfo");
        String normalizedHost = normalizeHost(host);

        // The block list is tested first, so a host on both lists is refused. An empty allow list
        // lets every unblocked host through.
        if (hostMatches(normalizedHost, blockedHosts)) {
            return Result.error("media.functionaltvs.error.blocked_domain");
        }
        if (!allowedHosts.isEmpty() && !hostMatches(normalizedHost, allowedHosts)) {
            return Result.error("media.functionaltvs.error.not_allowed_domain");
        }
        return Result.ok(uri);
    }

    /** Lowercase, IPv6 brackets and trailing dots removed, IDNs normalized to ASCII (punycode). */
    public static String normalizeHost(String host) {
        // For example, "[::1]" becomes "::1" and "Example.COM." becomes "example.com". If IDN
        // conversion rejects the text, the lowercase form is kept.
        String h = host.toLowerCase(Locale.ROOT);
        if (h.startsWith("[") && h.endsWith("]")) {
            h = h.substring(1, h.length() - 1);
        }
        try {
            h = IDN.toASCII(h);
        } catch (IllegalArgumentException ignored) {
        }
        while (h.endsWith(".")) {
            h = h.substring(0, h.length() - 1);
        }
        return h;
    }

    /** Exact host, or the host being a subdomain of a configured pattern (*.example.com). */
    public static boolean hostMatches(String host, List<String> patterns) {
        for (String p : patterns) {
            if (p == null) continue;
            // Patterns are normalized on every call, but the host argument must already be
            // normalized, as validate does.
            String pattern = normalizeHost(p.trim());
            if (pattern.isEmpty()) continue;
            if (pattern.startsWith("*.")) {
                pattern = pattern.substring(2);
            }
            // The dot prefix lets "example.com" match "cdn.example.com" but not "badexample.com".
            // Because "*." is stripped, "*.example.com" also matches the bare domain.
            if (host.equals(pattern) || host.endsWith("." + pattern)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for local host names or when any resolved address is private. A host that
     * does not resolve counts as not private.
     */
    public static boolean resolvesToPrivateAddress(String host) {
        try {
            String h = normalizeHost(host);
            // Reserved local name suffixes count as private without any lookup.
            if (h.equals("localhost") || h.endsWith(".localhost")
                    || h.endsWith(".local") || h.endsWith(".internal")) {
                return true;
            }
            // getAllByName can block on DNS, though a literal address is parsed without a lookup.
            // One private address among all the results is enough.
            for (InetAddress address : InetAddress.getAllByName(h)) {
                if (isPrivate(address)) return true;
            }
            return false;
        } catch (UnknownHostException e) {
            return false;
        } catch (SecurityException e) {
            // The security manager refuses the lookup: treat as denied.
            return true;
        }
    }

    /** Loopback, any-local, link-local, site-local, multicast and other non-public ranges. */
    public static boolean isPrivate(InetAddress address) {
        if (address.isAnyLocalAddress() || address.isLoopbackAddress()
                || address.isLinkLocalAddress() || address.isSiteLocalAddress()
                || address.isMulticastAddress()) {
            return true;
        }
        byte[] b = address.getAddress();
        if (b.length == 4) {
            // Carrier-grade NAT 100.64.0.0/10 and the 0.0.0.0/8 "this network" block.
            int first = b[0] & 0xFF;
            int second = b[1] & 0xFF;
            if (first == 100 && second >= 64 && second <= 127) return true;
            if (first == 0) return true;
            // 192.0.0.0/24 (protocol assignments) and 198.18.0.0/15 (benchmarking).
            if (first == 192 && second == 0 && (b[2] & 0xFF) == 0) return true;
            return first == 198 && (second == 18 || second == 19);
        }
        if (b.length == 16) {
            // Unique-local fc00::/7, and IPv4-mapped ::ffff:0:0/96 wrapping a private address.
            if ((b[0] & 0xFE) == 0xFC) return true;
            // An IPv4-mapped address has ten zero bytes followed by two 0xFF bytes, and its last
            // four bytes are checked again as IPv4.
            boolean mapped = true;
            for (int i = 0; i < 10; i++) {
                if (b[i] != 0) {
                    mapped = false;
                    break;
                }
            }
            if (mapped && (b[10] & 0xFF) == 0xFF && (b[11] & 0xFF) == 0xFF) {
                try {
                    return isPrivate(InetAddress.getByAddress(new byte[] {b[12], b[13], b[14], b[15]}));
                } catch (UnknownHostException e) {
                    return false;
                }
            }
        }
        return false;
    }
}
