/*
 * HTTP client for the licensing REST API. The constructor normalizes the URL, builds an HttpClient
 * (hosts ending in LEONARDO_LOCAL get a trust store holding only the bundled root CA) and
 * precomputes a host string for messages. Each public call builds a request through
 * buildGetRequest or buildPostRequest, which share buildHeaders, or through
 * buildRecoveryPostRequest. It then sends it through sendRaw, which turns I/O failures into code
 * 1100, handles its own "no data" statuses, and otherwise passes the response to extractBody,
 * which maps HTTP errors to legacy codes via legacyCode. JSON is read and written with the static
 * OBJECT_MAPPER, which the activation service in the same package also uses.
 */
package ag.leonardo.licensefacade.internal.service.ems.api.rest;

import ag.leonardo.licensefacade.api.LicenseServiceException;
import ag.leonardo.licensefacade.api.model.HttpStatusCode;
import ag.leonardo.licensefacade.api.model.LicenseServiceInfo;
import ag.leonardo.licensefacade.internal.config.ConfigContainer;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import tools.jackson.databind.DeserializationFeature;
import tools.jackson.databind.ObjectMapper;
import tools.jackson.databind.json.JsonMapper;

public final class EmsLicensingServiceClient {

    private static final Logger LOGGER = LogManager.getLogger(EmsLicensingServiceClient.class);

    /**
     * Unknown properties are ignored so that extra fields in a response don't fail
     * deserialization; package-private so the activation service parses replies with the same
     * settings.
     */
    static final ObjectMapper OBJECT_MAPPER = JsonMapper.builder()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .build();

    private static final String API_PATH = "/licensing/api/v1";
    private static final String STATUS_PATH = "/licensing";
    /**
     * Applies only to the isReachable probe; API requests set no timeout of their own.
     */
    private static final Duration STATUS_TIMEOUT = Duration.ofSeconds(3);
    private static final String HEADER_PRODUCT_KEY               = "X-Product-Key";
    private static final String HEADER_CONTENT_TYPE              = "Content-Type";
    private static final String HEADER_API_BACKEND_ROUTE_OVERRIDE      = "X-Api-Route-Debug-Mode";
    private static final String HEADER_ACCEPT             = "Accept";
    private static final String HEADER_USER_AGENT         = "User-Agent";
    private static final String APPLICATION_JSON = "application/json";
    /**
     * Computed once at class load and appended to the User-Agent, e.g. "App/1.0 (Linux 6.1;
     * amd64)".
     */
    private static final String OS_INFO =
            System.getProperty("os.name") + " " + System.getProperty("os.version")
                    + "; " + System.getProperty("os.arch");

    private static final String LEONARDO_LOCAL = "leonardo.local";
    private static final String ROOT_CA_RESOURCE = "/ssl/leonardo-root-ca.pem";

    private final String rootUrl;
    private final String baseUrl;
    private final HttpClient httpClient;
    private final LicensingServiceExtraHeaders headers;
    private final String displayHost;
    private static final String APPLICATION_XML = "application/xml";
    private static final int EMS_KEY_NOT_FOUND = 1104;
    private static final int EMS_KEY_NOT_FOR_SERVICE = 1105;
    private static final int EMS_FEATURE_EXPIRED = 1106;
    private static final int LICENSING_SERVICE_UNREACHABLE = 1100;

    public EmsLicensingServiceClient(String licensingServiceUrl, LicensingServiceExtraHeaders headers) {
        this.rootUrl = licensingServiceUrl.replaceAll("/+$", "");
        this.baseUrl = this.rootUrl + API_PATH;
        this.httpClient = buildHttpClient(licensingServiceUrl);
        this.headers = headers;
        this.displayHost = extractDisplayHost(licensingServiceUrl);
    }

    public boolean isReachable() {
        var uri = URI.create(rootUrl + STATUS_PATH);
        try {
            // Probes the root "/licensing" path, outside the API prefix; the body is discarded.
            int status = httpClient.send(
                    HttpRequest.newBuilder(uri).timeout(STATUS_TIMEOUT).GET().build(),
                    HttpResponse.BodyHandlers.discarding())
                    .statusCode();
            LOGGER.debug("GET {} answered HTTP {}", () -> uri, () -> status);
            // Any status below 400 counts as reachable, including 3xx replies, since neither
            // client built here is configured to follow redirects; 4xx and 5xx return false
            // without logging a warning.
            return status < 400;
        } catch (IOException e) {
            LOGGER.warn("Licensing service unreachable at {}: {}", () -> displayHost, e::getMessage);
            return false;
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers further up can still see it.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Licensing-service host (host:port, scheme stripped) for diagnostic messages. */
    public String displayHost() {
        return displayHost;
    }

    /** Licensing-service root URL (trailing slashes removed), for diagnostic messages. */
    public String serviceUrl() {
        return rootUrl;
    }

    private static String extractDisplayHost(String url) {
        try {
            var uri = URI.create(url);
            String host = uri.getHost();
            if (host == null || host.isBlank()) return url;
            return uri.getPort() > 0 ? host + ":" + uri.getPort() : host;
        } catch (Exception e) {
            return url;
        }
    }

    public String activate(String entitlementId, String c2v, String customerName,
                           String email, String requiredFeature) throws LicenseServiceException {
        LOGGER.debug(() -> "POST /activations for entitlement: " + entitlementId);
        // A serialization failure surfaces as IllegalStateException, not LicenseServiceException.
        String body = serializeQuietly(
                new ActivateRequest(entitlementId, c2v, customerName, email, requiredFeature));
        // Returns the raw JSON body; the caller parses it.
        return extractBody(sendRaw(buildPostRequest("/activations", entitlementId, body)));
    }

    public List<String> fetchProductNames(String entitlementId) throws LicenseServiceException {
        LOGGER.debug(() -> "GET product names for entitlement: " + entitlementId);

        // The key is concatenated into the path as is; URI.create throws IllegalArgumentException
        // for characters not allowed in a URI.
        var body = extractBody(sendRaw(
                buildGetRequest("/entitlements/" + entitlementId + "/product-names", entitlementId)));

        // extractBody runs before this try, so its LicenseServiceException propagates unwrapped
        // and only parse errors are wrapped.
        try {
            var dto = OBJECT_MAPPER.readValue(body, ProductNamesResponse.class);
            var names = dto.productNames();

            // An absent or null productNames field gives an empty list rather than null.
            return names != null ? names : List.of();
        } catch (Exception e) {
            throw new LicenseServiceException(e);
        }
    }

    public Optional<SimpleCustomer> fetchCustomer(String entitlementId) throws LicenseServiceException {
        LOGGER.debug(() -> "GET customer for entitlement: " + entitlementId);

        final HttpResponse<String> response = sendRaw(
                buildGetRequest("/entitlements/" + entitlementId + "/customer", entitlementId));
        // 204 means no registered customer and is checked before extractBody; other 2xx bodies are
        // parsed, and error statuses throw through extractBody.
        if (response.statusCode() == 204) {
            return Optional.empty();
        }
        try {
            return Optional.of(OBJECT_MAPPER.readValue(extractBody(response), SimpleCustomer.class));
        } catch (LicenseServiceException e) {
            // Kept as is so the legacy code from extractBody is not rewrapped as a generic
            // exception.
            throw e;
        } catch (Exception e) {
            throw new LicenseServiceException(e);
        }
    }

    public Optional<String> fetchV2CP(String entitlementId, String protectionKeyId) throws LicenseServiceException {
        LOGGER.debug(() -> "GET V2CP for key: " + protectionKeyId);

        final var response = sendRaw(
                buildGetRequest("/keys/" + protectionKeyId + "/v2cp?entitlementId=" + entitlementId, entitlementId));
        // These checks run before extractBody, so an error status with a blank body also yields
        // empty instead of throwing; an error with a non-blank body throws the mapped code.
        if (response.statusCode() == 204 || response.body() == null || response.body().isBlank()) {
            return Optional.empty();
        }

        return Optional.of(extractBody(response));
    }

    public Optional<LicenseDataDto> fetchLicenseData(String entitlementId, String protectionKeyId) throws LicenseServiceException {
        LOGGER.debug(() -> "GET license data for key: " + protectionKeyId);

        final var response = sendRaw(
                buildGetRequest("/keys/" + protectionKeyId + "/license-data?entitlementId=" + entitlementId, entitlementId));

        // Only 404 means "no license data"; other errors are mapped, e.g. 403 throws with code
        // 1104.
        if (response.statusCode() == 404) {
            return Optional.empty();
        }

        try {
            return Optional.of(OBJECT_MAPPER.readValue(extractBody(response), LicenseDataDto.class));
        } catch (LicenseServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new LicenseServiceException(e);
        }
    }

    public Optional<String> recoverEntitlement(String c2vXml) throws LicenseServiceException {
        LOGGER.debug("POST /keys/recover-entitlement");

        final var response = sendRaw(buildRecoveryPostRequest("/keys/recover-entitlement", c2vXml));
        // 404 and 403 both mean no recoverable entitlement; other errors go through the legacy
        // mapping, and a null entitlementId in the reply also gives empty.
        if (response.statusCode() == 404 || response.statusCode() == 403) {
            LOGGER.debug(() -> "Recovery returned HTTP " + response.statusCode());
            return Optional.empty();
        }
        try {
            final String body = extractBody(response);
            final var dto = OBJECT_MAPPER.readValue(body, EntitlementRecoveryDto.class);
            return Optional.ofNullable(dto.entitlementId());
        } catch (LicenseServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new LicenseServiceException(e);
        }
    }

    /**
     * The body is the C2V XML, so Content-Type is application/xml while Accept stays JSON; no
     * product-key header is sent because no key is known yet.
     */
    private HttpRequest buildRecoveryPostRequest(String path, String xmlBody) {
        final URI uri = URI.create(baseUrl + path);
        LOGGER.debug(() -> "POST " + uri);
        final var builder = HttpRequest.newBuilder()
                .uri(uri)
                .header(HEADER_ACCEPT, APPLICATION_JSON)
                .header(HEADER_CONTENT_TYPE, APPLICATION_XML)
                .header(HEADER_USER_AGENT, headers.productName() + "/" + headers.productVersion() + " (" + OS_INFO + ")")
                .POST(HttpRequest.BodyPublishers.ofString(xmlBody, StandardCharsets.UTF_8));

        final var apiRouteOverride = ApiRouteOverride.valueFrom(
                ConfigContainer.INSTANCE.config().get("leonardo.apiRouteDebugMode").orElse(null));
        if (apiRouteOverride != ApiRouteOverride.NO_OVERRIDE) {
            builder.header(HEADER_API_BACKEND_ROUTE_OVERRIDE, apiRouteOverride.name());
        }
        return builder.build();
    }

    public record LicenseDataDto(String name, String entitlementId, String protectionKeyId, String email) {}

    public record LicensingServiceExtraHeaders(String productName, String productVersion) {}

    public enum ApiRouteOverride {
        REST,
        NO_OVERRIDE;

        /**
         * Examples: "rest" or "REST" give REST, while null, "", "no_override" and any unknown text
         * give NO_OVERRIDE, because NO_OVERRIDE is filtered out of the name match.
         */
        public static ApiRouteOverride valueFrom(String value) {
            if (value == null) {
                return NO_OVERRIDE;
            }
            return Arrays.stream(ApiRouteOverride.values())
                    .filter(v -> v != NO_OVERRIDE && v.name().equalsIgnoreCase(value))
                    .findFirst()
                    .orElse(NO_OVERRIDE);
        }
    }

    private HttpRequest buildGetRequest(String path, String entitlementId) {
        final URI uri = URI.create(baseUrl + path);
        LOGGER.debug(() -> "GET " + uri);
        return buildHeaders(HttpRequest.newBuilder(), entitlementId)
                .uri(uri)
                .GET()
                .build();
    }

    private HttpRequest buildPostRequest(String path, String entitlementId, String body) {
        final URI uri = URI.create(baseUrl + path);
        LOGGER.debug(() -> "POST " + uri);
        return buildHeaders(HttpRequest.newBuilder(), entitlementId)
                .uri(uri)
                .POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8))
                .build();
    }

    /**
     * Headers for every JSON endpoint: the key goes in X-Product-Key, and the User-Agent has the
     * same "name/version (os)" format as the recovery request.
     */
    private HttpRequest.Builder buildHeaders(HttpRequest.Builder request, String entitlementId) {
        final var builder = request
                .header(HEADER_ACCEPT, APPLICATION_JSON)
                .header(HEADER_CONTENT_TYPE, APPLICATION_JSON)
                .header(HEADER_PRODUCT_KEY, entitlementId)
                .header(HEADER_USER_AGENT, headers.productName() + "/" + headers.productVersion() + " (" + OS_INFO + ")");

        final ApiRouteOverride apiRouteOverride = ApiRouteOverride.valueFrom(
                ConfigContainer.INSTANCE
                        .config()
                        .get("leonardo.apiRouteDebugMode")
                        .orElse(null));

        if (apiRouteOverride != ApiRouteOverride.NO_OVERRIDE) {
            builder.header(HEADER_API_BACKEND_ROUTE_OVERRIDE, apiRouteOverride.name());
        }

        return builder;
    }

    private HttpResponse<String> sendRaw(HttpRequest request) throws LicenseServiceException {
        try {
            // The body is always decoded as UTF-8; any HTTP status returns normally here and is
            // judged by the caller.
            return httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            LOGGER.warn(() -> "Licensing service unreachable at " + displayHost + ": " + e.getMessage());
            // Connection failures and other I/O errors become code 1100, whose description
            // template from HttpStatusCode is filled by MessageFormat with displayHost as argument
            // {0}.
            final String description = MessageFormat.format(
                    HttpStatusCode.getDescription(LICENSING_SERVICE_UNREACHABLE), displayHost);
            throw new LicenseServiceException(e, new LicenseServiceInfo(LICENSING_SERVICE_UNREACHABLE, description));
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the exception wrapped without a specific service
            // code.
            Thread.currentThread().interrupt();
            throw new LicenseServiceException(e);
        }
    }

    private static String extractBody(HttpResponse<String> response) throws LicenseServiceException {
        final int statusCode = response.statusCode();
        // Statuses below 400, including 2xx without a body and 3xx, return the body unchanged.
        if (statusCode >= 400) {
            if (statusCode >= 500) {
                LOGGER.error(() -> "HTTP " + statusCode + ": " + response.body());
            } else {
                LOGGER.warn(() -> "HTTP " + statusCode + ": " + response.body());
            }
            // Example: 503 is logged at error level and thrown as 1104; 429 is logged as a warning
            // and thrown as 429, because legacyCode passes it through.
            final int legacy = legacyCode(statusCode);
            throw new LicenseServiceException(
                    new LicenseServiceInfo(legacy, HttpStatusCode.getDescription(legacy)));
        }
        return response.body();
    }

    /**
     * Table: 401 gives 1105, 410 gives 1106, and 400, 403, 404, 422 or anything from 500 up gives
     * 1104; every other status is returned unchanged.
     */
    private static int legacyCode(int httpStatus) {
        if (httpStatus == 401) return EMS_KEY_NOT_FOR_SERVICE;
        if (httpStatus == 410) return EMS_FEATURE_EXPIRED;
        if (httpStatus == 400 || httpStatus == 403 || httpStatus == 404
                || httpStatus == 422 || httpStatus >= 500) return EMS_KEY_NOT_FOUND;
        return httpStatus;
    }

    record ProductNamesResponse(List<String> productNames) {}

    /**
     * Converts checked serialization failures into an unchecked exception so the public methods
     * don't have to declare them.
     */
    private static String serializeQuietly(Object obj) {
        try {
            return OBJECT_MAPPER.writeValueAsString(obj);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to serialize request body", e);
        }
    }

    /**
     * Serialized with the component names as JSON fields: entitlementId, c2v, customerName, email
     * and requiredFeature.
     */
    private record ActivateRequest(String entitlementId, String c2v, String customerName,
                                   String email, String requiredFeature) {}

    public record SimpleCustomer(String name, String email) {}

    record EntitlementRecoveryDto(String entitlementId) {}

    /** HttpClient for {@code licensingServiceUrl}: leonardo.local URLs trust the bundled Root CA. */
    private static HttpClient buildHttpClient(String licensingServiceUrl) {
        // A malformed URL makes URI.create throw IllegalArgumentException, which fails the
        // constructor; a URL without a host gets the default client.
        final String host = URI.create(licensingServiceUrl).getHost();
        // Matches the suffix itself and any subdomain of it, e.g. "svc.leonardo.local".
        if (host != null && host.endsWith(LEONARDO_LOCAL)) {
            return HttpClient.newBuilder().sslContext(leonardoSslContext()).build();
        }
        // All other hosts are verified against the JVM's default trust store.
        return HttpClient.newHttpClient();
    }

    /** SSLContext (TLS) trusting only the bundled {@link #ROOT_CA_RESOURCE}. */
    static SSLContext leonardoSslContext() {
        try {
            final KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) creates an empty in-memory store; it must be initialized before
            // setCertificateEntry can be called.
            trustStore.load(null, null);
            trustStore.setCertificateEntry("leonardo-root-ca", loadBundledRootCa());

            final TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // The trust managers know only the bundled CA, so default JVM CAs are not trusted for
            // these hosts.
            trustManagerFactory.init(trustStore);

            final SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered; a null SecureRandom selects
            // the default source.
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
            return sslContext;
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Failed to build SSLContext trusting the Leonardo Root CA", e);
        }
    }

    static X509Certificate loadBundledRootCa() {
        // The resource path is absolute from the classpath root; a missing resource yields null,
        // which is reported as IllegalStateException.
        try (final InputStream pem = EmsLicensingServiceClient.class.getResourceAsStream(ROOT_CA_RESOURCE)) {
            if (pem == null) {
                throw new IllegalStateException("Bundled CA resource not found: " + ROOT_CA_RESOURCE);
            }
            // generateCertificate reads the first certificate in the PEM stream; the cast relies
            // on the X.509 factory returning X509Certificate.
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(pem);
        } catch (IOException | CertificateException e) {
            throw new IllegalStateException("Failed to load bundled Leonardo Root CA", e);
        }
    }

}
