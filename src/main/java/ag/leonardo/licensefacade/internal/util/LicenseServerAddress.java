package ag.leonardo.licensefacade.internal.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Parsing and validation of a license server address.
 *
 * <p>The address may carry an optional {@code https://} or {@code sentinel://} scheme,
 * optional userinfo credentials before an {@code @}, a host and an optional port. Line
 * breaks, paths, queries and fragments are rejected. The hosted Sentinel cloud form
 * (<code>leonardo<em>&lt;tenant&gt;</em>.sentinelcloud.com</code> with credentials) is
 * recognized through {@link #isAccHostedSentinel()}.
 */
public final class LicenseServerAddress {

    private static final String PARSE_SCHEME = "sentinel://";
    /**
     * Only these schemes are accepted on input, and they are then dropped, so the normalized form
     * never carries a scheme.
     */
    private static final List<String> ALLOWED_INPUT_SCHEMES = List.of("https", "sentinel");

    /** Constants describing the hosted Sentinel cloud form. */
    static final String ACC_HOSTED_SENTINEL_TENANT_PREFIX = "leonardo";
    static final String ACC_HOSTED_SENTINEL_DOMAIN_SUFFIX = ".sentinelcloud.com";

    private static final Set<String> LOOPBACK_HOSTS = Set.of("localhost", "127.0.0.1", "::1");

    private final String userInfo;
    private final String host;
    private final int port;
    private final String normalized;

    private LicenseServerAddress(String userInfo, String host, int port, String normalized) {
        this.userInfo = userInfo;
        this.host = host;
        this.port = port;
        this.normalized = normalized;
    }

    /**
     * @throws IllegalArgumentException if the address is blank, has an unsupported
     *      scheme, contains line breaks, has empty credentials, has no or an invalid
     *      host, or contains a path, query or fragment
     */
    public static LicenseServerAddress parse(String raw) {
        if (raw == null || raw.isBlank()) {
            throw new IllegalArgumentException("License server address must not be blank");
        }
        // Checked before trimming, so a trailing newline is rejected rather than silently removed.
        if (raw.indexOf('\n') >= 0 || raw.indexOf('\r') >= 0) {
            throw new IllegalArgumentException("License server address must not contain line breaks");
        }
        var remainder = raw.trim();

        // Strip scheme if present
        var schemeEnd = remainder.indexOf("://");
        if (schemeEnd >= 0) {
            var scheme = remainder.substring(0, schemeEnd).toLowerCase(Locale.ROOT);
            if (!ALLOWED_INPUT_SCHEMES.contains(scheme)) {
                throw new IllegalArgumentException("Unsupported scheme in license server address");
            }
            remainder = remainder.substring(schemeEnd + 3);
        }
        if (remainder.isBlank()) {
            throw new IllegalArgumentException("License server address must not be blank after scheme");
        }

        // Extract userinfo (credentials) before host parsing; it is kept in the
        // normalized form but never in the redacted one.
        var atSignIndex = remainder.lastIndexOf('@');
        // The last '@' splits credentials from host, so credentials may themselves contain '@':
        // "a@b@host" gives userinfo "a@b" and host "host".
        String userInfo = atSignIndex >= 0 ? remainder.substring(0, atSignIndex) : null;
        String hostPart = atSignIndex >= 0 ? remainder.substring(atSignIndex + 1) : remainder;
        if (hostPart.isBlank()) {
            throw new IllegalArgumentException("License server address contains no host");
        }
        if (userInfo != null && userInfo.isBlank()) {
            throw new IllegalArgumentException("License server address contains empty credentials");
        }

        // using URI as a parser for host and port
        try {
            // Re-prefixing with one fixed scheme makes host and port parse the same whether the
            // input said https, sentinel or nothing.
            var uri = new URI(PARSE_SCHEME + hostPart);
            String host = uri.getHost();
            // getHost is null when the authority does not parse as host[:port], for example with a
            // non-numeric port.
            if (host == null || host.isBlank()) {
                throw new IllegalArgumentException("Cannot parse host from license server address");
            }
            String path = uri.getPath();
            // A trailing slash yields path "/", so "host/" is rejected as well.
            if ((path != null && !path.isEmpty()) || uri.getQuery() != null || uri.getFragment() != null) {
                throw new IllegalArgumentException(
                        "License server address must not contain path, query or fragment");
            }
            // getHost keeps the brackets of an IPv6 literal. They are stripped so host() and
            // isLoopback see "::1", and restored in the normalized form so the port separator
            // stays unambiguous.
            boolean bracketed = host.startsWith("[") && host.endsWith("]");
            if (bracketed) {
                host = host.substring(1, host.length() - 1);
            }
            var lowerHost = host.toLowerCase(Locale.ROOT);

            // Only the host is lowercased: "User@HOST:8443" normalizes to "User@host:8443". A port
            // of -1 means none was given and none is written.
            String normalized = buildNormalized(userInfo, lowerHost, uri.getPort(), bracketed);
            return new LicenseServerAddress(userInfo, lowerHost, uri.getPort(), normalized);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Malformed license server address host", e);
        }
    }

    /** Builds the normalized address preserving userinfo for actual connections. */
    private static String buildNormalized(String userInfo, String host, int port, boolean bracketed) {
        var sb = new StringBuilder();
        if (userInfo != null) {
            sb.append(userInfo).append('@');
        }
        if (bracketed) {
            sb.append('[').append(host).append(']');
        } else {
            sb.append(host);
        }
        if (port != -1) {
            sb.append(':').append(port);
        }
        return sb.toString();
    }

    /** True iff this address carries userinfo credentials. */
    public boolean hasCredentials() {
        return userInfo != null;
    }

    /**
     * True iff the address carries credentials and its host is in the hosted
     * Sentinel cloud form.
     */
    public boolean isAccHostedSentinel() {
        if (!hasCredentials()) {
            return false;
        }
        var lower = host.toLowerCase(Locale.ROOT);
        // Both tests use the lowercased host, so "LEONARDOTEST.SentinelCloud.com" qualifies. A
        // host without credentials never does.
        return lower.startsWith(ACC_HOSTED_SENTINEL_TENANT_PREFIX)
                && lower.endsWith(ACC_HOSTED_SENTINEL_DOMAIN_SUFFIX);
    }

    /** True iff the host is a loopback name or address. */
    public boolean isLoopback() {
        // Exact match against the lowercased host; no address resolution takes place.
        return LOOPBACK_HOSTS.contains(host);
    }

    /** Lowercase host, without brackets or port. */
    public String host() {
        return host;
    }

    /** Explicit port, or -1 if none was given. */
    public int port() {
        return port;
    }

    /** The raw userinfo segment (credentials) if present, otherwise {@code null}. */
    public String userInfo() {
        return userInfo;
    }

    /** Host and port with any credentials masked, for display and logs. */
    public String redacted() {
        String hostPart = port == -1 ? host : host + ":" + port;
        return hasCredentials() ? "***@" + hostPart : hostPart;
    }

    /** Address for actual connections, including userinfo credentials when present. */
    public String normalized() {
        return normalized;
    }

    @Override
    public String toString() {
        // Keeps credentials out of any string concatenation or logging of this object.
        return redacted();
    }

}
