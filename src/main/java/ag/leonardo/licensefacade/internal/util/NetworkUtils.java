package ag.leonardo.licensefacade.internal.util;

import ag.leonardo.licensefacade.internal.config.ConfigContainer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.IntSupplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class NetworkUtils {
    private static final Logger LOGGER = LogManager.getLogger(NetworkUtils.class);
    /** port that Sentinel server listens on */
    public static final int SENTINEL_PORT = 1947;
    static final String LOCALHOST_IP = "127.0.0.1";

    /**
     * Read from configuration on every probe rather than once at class load, so a changed value
     * applies to the next call.
     */
    private static final IntSupplier SERVER_AND_PORT_CHECK_TIMEOUT_MS = () ->
        ConfigContainer.INSTANCE.config().resolve("leonardo.serverAndPortCheckTimeoutMs")
            .asInt()
            .orElse(3000);

    /** Timeout applied when resolving a license server hostname. */
    private static final IntSupplier LICENSE_SERVER_RESOLVE_TIMEOUT_MS = () ->
        ConfigContainer.INSTANCE.config().resolve("leonardo.licenseServerResolveTimeoutMs")
            .asInt()
            .orElse(1000);

    /** cache TTL (ms) for unreachable servers */
    private static final long SERVER_AND_PORT_UNREACHABLE_CACHE_MS = 60000;

    /** cache TTL (ms) for DNS lookup failures (negative cache) */
    private static final long DNS_FAILURE_CACHE_MS = 60000;

    private static final int HTTP_PORT = 80;
    private static final int HTTPS_PORT = 443;

    /** key -> time (ms) until which the target is treated as unreachable */
    private static final ConcurrentHashMap<InetAddress, Long> SENTINEL_REACHABILITY_CACHE = new ConcurrentHashMap<>();
    /**
     * Keyed by "host:port", so one host is cached separately per port. The Sentinel cache is keyed
     * by resolved address instead.
     */
    private static final ConcurrentHashMap<String, Long> URL_REACHABILITY_CACHE = new ConcurrentHashMap<>();
    /** DNS cache of successful lookups; entries are never evicted. */
    private static final ConcurrentHashMap<String, InetAddress> DNS_CACHE = new ConcurrentHashMap<>();
    /** key -> expiry (ms) for DNS lookups that returned no address (NXDOMAIN, etc.). */
    private static final ConcurrentHashMap<String, Long> DNS_FAILURE_CACHE = new ConcurrentHashMap<>();

    /** Runner for DNS lookups bounded by a timeout, one virtual thread per lookup. */
    private static final ExecutorService DNS_POOL = Executors.newVirtualThreadPerTaskExecutor();

    private NetworkUtils() {
    }

    /**
     * get local host address
     *
     * @return IPv4 loopback address
     */
    public static InetAddress resolveLocalhost() {
        try {
            return InetAddress.getByName(LOCALHOST_IP);
        } catch (UnknownHostException e) {
            LOGGER.error("Cannot get local host address", e);
            throw new IllegalStateException(e);
        }
    }

    /** Resolves the parsed address host. */
    public static InetAddress resolveHost(LicenseServerAddress address) {
        return resolveHost(address.host());
    }

    /**
     * Checks reachability of a license server endpoint.
     * Credential-bearing addresses are probed over HTTPS, on their explicit port if any;
     * others are probed on the Sentinel port of the resolved address.
     */
    public static boolean isReachable(LicenseServerAddress address, InetAddress resolved) {
        // The resolved address is used only for the Sentinel probe and may be null there. The
        // HTTPS probe resolves the host name itself.
        return address.hasCredentials()
            ? isUrlReachable(address.host(), httpsPort(address))
            : isSentinelReachable(resolved);
    }

    /** Port on which a credential-bearing address is probed: its explicit port, else the HTTPS port. */
    public static int httpsPort(LicenseServerAddress address) {
        // "user@host" is probed on 443, and "user@host:8443" on 8443.
        return address.port() != -1 ? address.port() : HTTPS_PORT;
    }

    /**
     * Cached DNS lookup.
     * Returns {@code null} when the host cannot be resolved; failures are cached for a while.
     * Address resolution is bounded by {@code leonardo.licenseServerResolveTimeoutMs}.
     *
     * @param host hostname to resolve
     */
    public static InetAddress resolveHost(String host) {
        // A recent failure returns null without touching DNS until its expiry passes.
        Long retryAfter = DNS_FAILURE_CACHE.get(host);
        if (retryAfter != null && System.currentTimeMillis() < retryAfter) {
            return null;
        }
        // computeIfAbsent stores no null result, so only successes land in DNS_CACHE. Concurrent
        // lookups of the same host wait for this one.
        InetAddress resolved = DNS_CACHE.computeIfAbsent(host, NetworkUtils::resolve);
        // A timeout counts as a failure and is cached for DNS_FAILURE_CACHE_MS. An interrupt
        // leaves the flag set by resolve and is not cached.
        if (resolved == null && !Thread.currentThread().isInterrupted()) {
            DNS_FAILURE_CACHE.put(host, System.currentTimeMillis() + DNS_FAILURE_CACHE_MS);
        }
        return resolved;
    }

    /**
     * Sentinel reachability probe on the Sentinel port.
     * Negative results are cached for a while.
     */
    public static boolean isSentinelReachable(InetAddress address) {
        if (address == null) {
            return false;
        }

        return isReachable(address, new InetSocketAddress(address, SENTINEL_PORT), SENTINEL_REACHABILITY_CACHE);
    }

    /** Cached HTTP reachability probe. */
    public static boolean isHttpServiceReachable(String host) {
        return isUrlReachable(host, HTTP_PORT);
    }

    /** Cached HTTPS reachability probe. */
    public static boolean isHttpsServiceReachable(String host) {
        return isUrlReachable(host, HTTPS_PORT);
    }

    /**
     * Cached reachability probe for a service URL. Uses URL's explicit
     * port when present, otherwise the scheme's default port.
     */
    public static boolean isServiceReachable(URI emsUrl) {
        var port = emsUrl.getPort() != -1
            ? emsUrl.getPort()
            : "https".equalsIgnoreCase(emsUrl.getScheme())
                ? HTTPS_PORT
                : HTTP_PORT;
        return isUrlReachable(emsUrl.getHost(), port);
    }

    private static boolean isUrlReachable(String host, int port) {
        return isReachable(host + ":" + port, new InetSocketAddress(host, port), URL_REACHABILITY_CACHE);
    }

    /** Shared caching connect probe backing {@link #isSentinelReachable} and the service probes. */
    private static <K> boolean isReachable(K key, InetSocketAddress target, Map<K, Long> cache) {
        // An entry suppresses probes only until its time passes. It is left in place until the
        // next real probe overwrites or removes it.
        var unreachableUntil = cache.get(key);
        if (unreachableUntil != null && System.currentTimeMillis() < unreachableUntil) {
            LOGGER.debug("Host unreachable (cached): {}", () -> key);
            return false;
        }

        try (var socket = new Socket()) {
            socket.connect(target, SERVER_AND_PORT_CHECK_TIMEOUT_MS.getAsInt());
            // Only failures are cached, so every call after a success probes again.
            cache.remove(key);
            return true;
        } catch (IOException ignored) {
            // unreachable, remembered below
        }

        // Any connect failure, including the connect timeout, blocks further probes of this key
        // for 60 seconds.
        cache.put(key, System.currentTimeMillis() + SERVER_AND_PORT_UNREACHABLE_CACHE_MS);
        return false;
    }

    private static InetAddress resolve(String host) {
        var future = DNS_POOL.submit(() -> {
            try {
                return InetAddress.getByName(host);
            } catch (UnknownHostException ignored) {
                // ignored, deliberately
            }
            return null; // best effort, nothing to report DNS failure
        });
        try {
            // Waits at most the configured timeout, 1000 ms by default. The lookup task is
            // cancelled whenever the wait ends without a result.
            return future.get(LICENSE_SERVER_RESOLVE_TIMEOUT_MS.getAsInt(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            future.cancel(true);
            Thread.currentThread().interrupt();
            return null; // interrupted, not a DNS failure: not cached as one
        } catch (Exception ignored) {
            future.cancel(true);
            return null; // best effort, nothing to report DNS failure
        }
    }

}
