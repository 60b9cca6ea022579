/*
 * Wraps the Hasp licensing API in one service that logs in to features, reads and writes
 * protection-key memory, reads the secure storage as XML, and moves licenses by detach,
 * cancel-detach and rehost transfers. The factory methods choose a remote license server when the
 * configuration asks for network access and the address resolves and is reachable. Otherwise they
 * choose localhost. The chosen address and its optional credentials then decide the scopes used
 * for storage reads and detaches. Login sessions are kept in a map under random UUIDs, so later
 * checks, logouts and release can find the Hasp handle again. Most operations create a fresh
 * handle, make one API call, read getLastError right after it, and turn a nonzero status into a
 * LicenseServiceException that carries the code and its description.
 */
package ag.leonardo.licensefacade.api.service;

import Aladdin.Hasp;

import ag.leonardo.licensefacade.api.LicenseServiceException;
import ag.leonardo.licensefacade.api.NoFeatureException;
import ag.leonardo.licensefacade.api.ServiceConfiguration;
import ag.leonardo.licensefacade.api.model.Feature;
import ag.leonardo.licensefacade.api.model.LicenseManager;
import ag.leonardo.licensefacade.api.model.LicenseServiceInfo;
import ag.leonardo.licensefacade.api.model.Product;
import ag.leonardo.licensefacade.api.model.SessionContext;
import ag.leonardo.licensefacade.api.util.HaspInfoHelper;
import ag.leonardo.licensefacade.api.util.SentinelUtilities;
import ag.leonardo.licensefacade.internal.model.ActivationInformation;
import ag.leonardo.licensefacade.internal.model.EncryptionKeys;
import ag.leonardo.licensefacade.internal.model.HaspSessionContext;
import ag.leonardo.licensefacade.internal.model.LicensingApiStatusCode;
import ag.leonardo.licensefacade.internal.util.Catalog;
import ag.leonardo.licensefacade.internal.util.HaspAction;
import ag.leonardo.licensefacade.internal.util.HaspFormat;
import ag.leonardo.licensefacade.internal.util.HaspInfoSummary;
import ag.leonardo.licensefacade.internal.util.HaspScope;
import ag.leonardo.licensefacade.internal.util.LicenseServerAddress;
import ag.leonardo.licensefacade.internal.util.NetworkUtils;
import ag.leonardo.licensefacade.internal.util.RosettaInstaller;
import ag.leonardo.licensefacade.internal.util.SecureStorageProduct;
import ag.leonardo.licensefacade.internal.util.SentinelOverride;
import ag.leonardo.licensefacade.internal.util.StrongestParentProductComparator;
import ag.leonardo.licensefacade.service.haspinfoLicenseManager.HaspinfoLicenseManager;
import ag.leonardo.licensefacade.service.newHasp.HaspInfo;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;

import java.io.StringReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * LicenseManager = LicenseServer = LM = LS
 */
public class HaspService {

    private static final Logger LOGGER = LogManager.getLogger(HaspService.class);

    /**
     * When this override is active, its content replaces every secure storage read made through
     * findAllProductsInSecureStorageForScope, whatever license server is configured.
     */
    private static final SentinelOverride SECURE_STORAGE_OVERRIDE = SentinelOverride.of(SentinelOverride.Subject.SECURE_STORAGE);

    /**
     * Exact opening tag, without attributes, that extractHaspInfo and
     * unmarshalHaspInfoLicenseManager replace with a namespaced root element; a root tag carrying
     * attributes would not be matched.
     */
    private static final String HASP_INFO_TAG = "<hasp_info>";
    /**
     * License manager address filter used for the attached-key lookups, so only products served by
     * the local manager are considered.
     */
    private static final String LOCALHOST_IP = "127.0.0.1";
    /**
     * Byte offset inside the read/write memory file that both writeActivationInformation and
     * readActivationInformationFromMemory use, so the text written is the text read back.
     */
    private static final int ACTIVATION_INFOS_OFFSET = 10;
    /**
     * Number of bytes read back from the offset; the whole window is decoded, so any bytes after
     * the written text also appear in the resulting string.
     */
    private static final int ACTIVATION_INFO_AREA = 200;
    /**
     * Retry policy for reading the secure storage while the local Sentinel license manager
     * is not reachable yet.<br>
     * Retries are spaced 500 ms apart, so covering this budget needs
     * budget / interval retries after the first attempt — deriving the count keeps
     * both constants in sync.
     */
    private static final Duration SECURE_STORAGE_RETRY_INTERVAL = Duration.ofMillis(500);
    private static final Duration SECURE_STORAGE_RETRY_BUDGET = Duration.ofSeconds(10);
    /**
     * Worked out: 10000 ms / 500 ms = 20, plus the first attempt gives 21 attempts in total, with
     * at most 20 sleeps between them in readSecureStorage.
     */
    private static final int SECURE_STORAGE_RETRY_ATTEMPTS = 1 + (int) (SECURE_STORAGE_RETRY_BUDGET.toMillis() / SECURE_STORAGE_RETRY_INTERVAL.toMillis());

    /**
     * Keyed by the UUID created in loginFeature; entries stay until release clears the whole map,
     * and logoutFeature leaves its entry in place.
     */
    private final Map<String, HaspSessionContext> sessionContextMap = new HashMap<>();
    /**
     * Resolved server address; when no credentials are present, its host address string forms the
     * license-manager filter scope.
     */
    private InetAddress licenseServer;
    /** Carries the address credentials; null when only a bare host was resolved. */
    private LicenseServerAddress licenseServerAddress;
    /**
     * Passed unchanged to every login, getInfo and transfer call made by this service.
     */
    private final String vendorCode;


    /**
     * A non-network accessibility setting goes straight to localhost. Otherwise the configured
     * address is parsed and resolved, and the overload handles a null resolution or an unreachable
     * host.
     */
    public static HaspService createHaspService(ServiceConfiguration config) {
        if (!isNetworkAccessibility(config)) {
            return localhostHaspService(config);
        }
        LicenseServerAddress address = LicenseServerAddress.parse(config.getLicenseServerAddress());
        return createHaspService(config, address, NetworkUtils.resolveHost(address));
    }

    /**
     * Variant of {@link #createHaspService(ServiceConfiguration)} for an already resolved address: verifies
     * that the server is reachable before connecting, otherwise falls back to localhost.
     */
    public static HaspService createHaspService(ServiceConfiguration config, LicenseServerAddress address, InetAddress resolvedAddress) {
        // A null resolution means the host name could not be resolved; the log shows only the
        // redacted form of the address, and the service falls back to localhost.
        if (resolvedAddress == null) {
            LOGGER.error("Unable to resolve license server address {}", address::redacted);
            return localhostHaspService(config);
        }
        // Reachability is checked before any Hasp call, so an unreachable server leads to the
        // localhost fallback instead of failing API calls later.
        if (!NetworkUtils.isReachable(address, resolvedAddress)) {
            LOGGER.error("Unable to reach remote Sentinel server {}", address::redacted);
            return localhostHaspService(config);
        }
        // Only this path keeps the parsed LicenseServerAddress, so only a remote, reachable server
        // can carry credentials into the scope decisions.
        return new HaspService(vendorCode(config), address, resolvedAddress);
    }

    /**
     * The service is created without a LicenseServerAddress, so
     * reachesLicenseServerByMachineIdentity is false and every scope filters by the resolved
     * localhost address.
     */
    private static HaspService localhostHaspService(ServiceConfiguration config) {
        return new HaspService(vendorCode(config), NetworkUtils.resolveLocalhost());
    }

    private static String vendorCode(ServiceConfiguration config) {
        return SentinelUtilities.getVendorCode(config.getVendorCodeId());
    }

    /**
     * Case is ignored, so "Network" and "NETWORK" both match; a null accessibility value yields
     * false and leads to localhost.
     */
    private static boolean isNetworkAccessibility(ServiceConfiguration config) {
        return ServiceConfiguration.NETWORK_STRING.equalsIgnoreCase(config.getAccessibility());
    }

    private HaspService(String vendorCode, InetAddress resolved) {
        this(vendorCode, null, resolved);
    }

    /**
     * RosettaInstaller.ensureInstalled runs on every construction, including each localhost
     * fallback, before the fields are set.
     */
    private HaspService(String vendorCode, LicenseServerAddress address, InetAddress resolved) {
        RosettaInstaller.ensureInstalled();
        LOGGER.info("Init HaspService...");
        this.vendorCode = vendorCode;
        setCurrentLicenseServer(address, resolved);
    }

    /**
     * The Hasp handle is built from feature.getId(), not from featureId, and logs in limited to
     * the protection key's scope. Only a successful login stores a context and returns a
     * SessionContext wrapping it. On failure nothing is stored, and featureId appears only in the
     * error message.
     */
    public SessionContext loginFeature(String featureId, String protectionKeyId, Feature feature) {
        Hasp hasp = new Hasp(feature.getId());
        String scope = HaspScope.getFilteredByProtectionKeyScope(protectionKeyId);
        hasp.loginScope(scope, vendorCode);
        // getLastError reflects the most recent call on this handle, so it must be read right
        // after loginScope and before any other call on the handle.
        int status = hasp.getLastError();
        if (status != 0) {
            throw createLicenseServiceException(status, "Could not login to Feature " + featureId + "\n\tscope " + scope);
        } else {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("{}: {}", LicensingApiStatusCode.getDescription(status), status);
            }
            // Each login gets a fresh random id, so logging in twice to the same feature creates
            // two independent map entries.
            String contextId = UUID.randomUUID().toString();
            HaspSessionContext context = new HaspSessionContext(contextId, hasp, featureId, protectionKeyId, feature);
            sessionContextMap.put(contextId, context);
            SessionContext sessionContext = new SessionContext(context);
            sessionContext.setFeature(feature);
            return sessionContext;
        }
    }

    /**
     * Unknown ids and contexts without a handle are ignored silently; otherwise reLoginFeature
     * logs in again and throws if that login fails.
     */
    public void checkFeatureSession(String contextId) {
        HaspSessionContext ctx = sessionContextMap.get(contextId);
        if ((ctx != null) && (ctx.getHasp() != null)) {
            reLoginFeature(contextId);
        }
    }

    /**
     * Returns false for an unknown id or a context without a handle, returns true when logout
     * succeeds, and throws with the API status when logout reports failure.
     */
    public boolean logoutFeature(String contextId) {
        boolean sessionClosed = false;
        HaspSessionContext ctx = sessionContextMap.get(contextId);
        if ((ctx != null) && (ctx.getHasp() != null)) {
            Hasp hasp = ctx.getHasp();
            sessionClosed = hasp.logout();
            if (!sessionClosed) {
                int status = hasp.getLastError();
                throw createLicenseServiceException(status, "Could not logout feature.");
            }
        }
        return sessionClosed;
    }

    /**
     * Reads the host fingerprint of the local machine in localhost scope through getHaspInfo,
     * which throws on a nonzero status.
     */
    public String readFingerprint() {
        String scope = HaspScope.getLocalhostScope();
        String format = HaspFormat.hostFingerprintFormat();

        return getHaspInfo(scope, format);
    }

    public String readC2V(String protectionKeyId) {
        // Null or empty ids are rejected before any scope is built, so no API call is made for
        // them.
        if ((protectionKeyId == null) || protectionKeyId.isEmpty()) {
            throw new LicenseServiceException("No data for empty protectionKey!");
        }
        String scope = HaspScope.getFilteredByProtectionKeyScope(protectionKeyId);
        String format = HaspFormat.c2vForSpecifiedProtectionKeyFormat();

        return getHaspInfo(scope, format);
    }

    /**
     * Applies an update text using a handle that is not logged in; the status is captured before
     * logout so that the logout call cannot overwrite it.
     */
    public void updateWithV2C(String v2c) {
        Hasp hasp = new Hasp(0L);
        hasp.update(v2c);
        int status = hasp.getLastError();
        LicenseServiceInfo info = new LicenseServiceInfo();
        info.setStatusCode(status);
        info.setStatusDescription(LicensingApiStatusCode.getDescription(status));
        // Logout runs before the status check, so the handle is released whether the update
        // succeeded or failed.
        haspLogout(hasp);
        if (0 != status) {
            // The full V2C text is included in the exception message together with the status code
            // and its description.
            throw new LicenseServiceException("Update failed with V2C\n" + v2c, info);
        }
    }

    public boolean writeActivationInformation(String activationInfos, String protectionKeyId) {

        // The length is counted in bytes of the platform default charset, so a text of 190
        // characters that contains multibyte characters can exceed the limit. For example, a
        // 191-byte string is rejected before any login.
        int maxBytes = 190;
        byte[] data = activationInfos.getBytes();
        if (data.length > maxBytes) {
            throw new LicenseServiceException(
                    "Activation info exceeds Sentinel memory limit (" + data.length + " bytes, max " + maxBytes + ") for key " + protectionKeyId);
        }
        Hasp hasp = new Hasp(0L);

        String scope = HaspScope.getFilteredByProtectionKeyScope(protectionKeyId);
        // Logs in only to the key given by protectionKeyId, so the write can reach only that key's
        // memory.
        hasp.loginScope(scope, vendorCode);
        boolean success;
        int status = hasp.getLastError();
        if (0 == status) {
            // 65524: read/write memory file of the protection key
            success = hasp.write(65524L, ACTIVATION_INFOS_OFFSET, data);
            LOGGER.info("Write activation infos to memory {}", success);
            // The write reports success both through its boolean and through the last error; the
            // check below requires both to show success.
            status = hasp.getLastError();
            // Logout happens before the check, so the session is closed even when the write failed
            // and an exception follows.
            haspLogout(hasp);
            if (0 != status || !success) {
                throw createLicenseServiceException(status, "Write to memory failed for protection key " + protectionKeyId);
            }
        } else {
            throw createLicenseServiceException(status,
                    "failed to login with protectionKey " + protectionKeyId + " while trying to write activation information");
        }

        // Always true here, since a false result throws above.
        return success;
    }

    /**
     * Searches the storage of the current license manager scope and returns the first feature that
     * matches by name, in product order. It ignores the protection key, clone state and validity,
     * and returns null when nothing matches.
     */
    @Deprecated(since = "3.4", forRemoval = true)
    public Feature getFeature(String featureName) {
        LOGGER.info("getFeature {}", featureName);

        HaspInfo haspInfo = findAllProductsForCurrentLicenseManager();

        if (haspInfo == null) {
            return null;
        }

        List<HaspInfo.Product> productList = haspInfo.getProduct();

        for (HaspInfo.Product p : productList) {
            List<HaspInfo.Product.Feature> featureList = p.getFeature();
            for (HaspInfo.Product.Feature f : featureList) {
                if (Catalog.isSame(f, featureName)) {
                    return convertFeature(p, f);
                }
            }
        }

        return null;
    }

    public Feature getFeatureForProtectionKey(String featureName, String protectionKey) {
        // Unlike getFeature, a null storage result is reported as an exception instead of a null
        // return.
        HaspInfo haspInfo = findAllProductsForCurrentLicenseManager();
        if (haspInfo == null) {
            throw new LicenseServiceException("No products in secure storage found");
        }
        return getFeatureForProtectionKey(featureName, protectionKey, haspInfo);
    }

    /**
     * Takes already parsed storage, so it can work without calling the API. The first feature
     * matching by name in the first product whose key id equals protectionKey wins. If no product
     * matches, it throws a LicenseServiceException wrapping a NoFeatureException.
     */
    Feature getFeatureForProtectionKey(String featureName, String protectionKey, HaspInfo haspInfo) {
        List<HaspInfo.Product> productList = haspInfo.getProduct();
        for (HaspInfo.Product p : productList) {
            LOGGER.debug("Searching feature {} in protectionKey {}, iterating product: {}", () -> featureName, () -> protectionKey, p::getName);
            // Ids are compared as strings built by String.valueOf, so an id of 123456 matches only
            // the text "123456". Because Objects.equals is used, a null protectionKey matches
            // products whose hasp element is missing, since fetchHaspIdByProduct returns null for
            // them.
            if (Objects.equals(protectionKey, fetchHaspIdByProduct(p))) {
                List<HaspInfo.Product.Feature> featureList = p.getFeature();
                for (HaspInfo.Product.Feature f : featureList) {
                    if (Catalog.isSame(f, featureName)) {
                        return convertFeature(p, f);
                    }
                }
            }
        }
        // The NoFeatureException is attached as the cause and carries the feature name, so callers
        // can unwrap it to see which feature was missing.
        Throwable cause = new NoFeatureException("no feature '" + featureName + "' found for protection key " + protectionKey, featureName);
        throw new LicenseServiceException(cause);
    }

    public Feature getProductIdentificationFeature(String featureName) {
        HaspInfo haspInfo = findAllProductsForCurrentLicenseManager();
        // Returns null when no storage was parsed; otherwise picks the best candidate as ranked by
        // bestFeature.
        return haspInfo == null ? null : getProductIdentificationFeature(featureName, haspInfo);
    }

    Feature getProductIdentificationFeature(String featureName, HaspInfo haspInfo) {
        LOGGER.debug("searching product identification feature");
        // Candidates arrive already sorted strongest parent product first, and bestFeature then
        // prefers valid candidates, then non-cloned ones, then any candidate.
        return bestFeature(findFeatureCandidates(featureName, haspInfo));
    }

    /**
     * Finds all protection keys carrying the given feature, using the same candidate
     * search as {@link #getProductIdentificationFeature}. Cloned protection keys are
     * never returned as they cannot be used for login.
     *
     * @return the protection key ids carrying a non-cloned feature with the given name, in
     *         candidate order (strongest parent product first); empty if none was found
     */
    public List<String> findProtectionKeysWithFeature(String featureName) {
        HaspInfo haspInfo = findAllProductsForCurrentLicenseManager();
        // An empty list, not null, stands for storage that could not be parsed.
        return haspInfo == null ? List.of() : findProtectionKeysWithFeature(featureName, haspInfo);
    }

    List<String> findProtectionKeysWithFeature(String featureName, HaspInfo haspInfo) {
        // Drops cloned candidates, blank key ids and repeated ids, keeping the first occurrence so
        // the strongest-first order is kept. For example, candidates A(cloned), B, B, C give [B,
        // C].
        return findFeatureCandidates(featureName, haspInfo)
                .stream()
                .filter(feature -> !feature.isCloned())
                .map(Feature::getProtectionKeyId)
                .filter(StringUtils::isNotBlank)
                .distinct()
                .toList();
    }

    public Feature getProductIdentificationFeatureForAttachedProtectionKey(String featureName) {
        // Only products listed for the license manager at the localhost address are searched, and
        // searchAttachedProductIdentificationFeature then keeps the attached ones.
        HaspInfo haspInfo = findAllProductsInSecureStorageLmFilteredScope(LOCALHOST_IP);
        return (haspInfo == null) ?
                null :
                searchAttachedProductIdentificationFeature(featureName, haspInfo);
    }

    /**
     * In each product, the first feature matching the name decides the outcome. The detach is
     * cancelled only when the product's hasp is attached and that feature is expired. A failed
     * cancel is logged and does not stop the loop, so later products are still checked.
     */
    public void searchAndDeleteExpiredAttachedProductIdentificationFeature(String featureName) {
        HaspInfo haspInfo = findAllProductsInSecureStorageLmFilteredScope(LOCALHOST_IP);
        if (haspInfo != null) {
            List<HaspInfo.Product> productList = haspInfo.getProduct();
            for (HaspInfo.Product p : productList) {
                List<HaspInfo.Product.Feature> featureList = p.getFeature();
                for (HaspInfo.Product.Feature f : featureList) {
                    if (Catalog.isSame(f, featureName)) {
                        // parseBoolean gives true only for "true" in any case; null or any other
                        // text counts as not expired.
                        boolean isExpired = Boolean.parseBoolean(f.getExpired());
                        if (p.getHasp() != null &&
                                Boolean.parseBoolean(p.getHasp().getAttached()) &&
                                isExpired) {
                            // cancel the detach of the expired attached product
                            try {
                                String protectionKeyId = fetchHaspIdByProduct(p);
                                cancelDetach(protectionKeyId);
                                LOGGER.info("product {} is canceldetached", protectionKeyId);
                            } catch (LicenseServiceException e) {
                                LOGGER.warn(e);
                            }
                        }
                        // Leaves only the feature loop of this product, so the next product is
                        // still examined.
                        break;
                    }
                }
            }
        }
    }

    public String getSecureStorageAsProductOutputFormatStringFullScope() {
        // An empty address selects the unfiltered scope in
        // findAllProductsInSecureStorageAsStringLmFilteredScope.
        return findAllProductsInSecureStorageAsStringLmFilteredScope("");
    }

    public ActivationInformation getActivationInformation(String protectionKeyId) {
        // Wraps the fixed window of ACTIVATION_INFO_AREA bytes read at ACTIVATION_INFOS_OFFSET,
        // decoded as UTF-8.
        return new ActivationInformation(readActivationInformationFromMemory(protectionKeyId));
    }

    public EncryptionKeys readEncryptionKeys(String protectionKeyId) {
        // readFromKey logs in to the key, runs the read and logs out again, even when the read
        // throws.
        return readFromKey(protectionKeyId, hasp -> readEncryptionKeys(hasp, protectionKeyId));
    }

    private static EncryptionKeys readEncryptionKeys(Hasp hasp, String protectionKeyId) {
        // 65525: read-only memory file of the protection key
        EncryptionKeys keys = readMemoryAreaIfPresent(hasp, 65525L)
                .map(data -> EncryptionKeys.parseFromMemoryArea(new String(data, StandardCharsets.UTF_8)))
                .orElseGet(EncryptionKeys::empty);
        LOGGER.info("Read {} from the read-only memory of protection key {}", () -> keys, () -> protectionKeyId);
        return keys;
    }

    private static Optional<byte[]> readMemoryAreaIfPresent(Hasp hasp, long fileId) {
        // Queries the size first so the buffer can match the file. A nonzero status, or a size of
        // 0 with status 0, yields an empty Optional instead of a read.
        int size = hasp.getSize(fileId);
        int sizeStatus = hasp.getLastError();
        if (0 == sizeStatus && size > 0) {
            byte[] data = new byte[size];
            hasp.read(fileId, 0, data);
            int readStatus = hasp.getLastError();
            // A failed read is reported only at debug level and turned into an empty Optional,
            // never into an exception.
            if (0 != readStatus) {
                LOGGER.debug("Could not read {} bytes from memory area {}: status {}", () -> size, () -> fileId, () -> readStatus);
                return Optional.empty();
            }
            return Optional.of(data);
        }
        LOGGER.debug("Memory area {} not available: size {}, status {}", () -> fileId, () -> size, () -> sizeStatus);
        return Optional.empty();
    }

    public byte[] readMemory(String protectionKeyId, long fileId, int offset, int length) {
        // Negative offsets and lengths are rejected before any login, so invalid arguments never
        // open a session.
        if (offset < 0) {
            throw new IllegalArgumentException("offset must not be negative: " + offset);
        }
        if (length < 0) {
            throw new IllegalArgumentException("length must not be negative: " + length);
        }
        return readFromKey(protectionKeyId, hasp -> readBytes(hasp, fileId, offset, length));
    }

    public byte[] readMemory(String protectionKeyId, long fileId) {
        // The buffer size comes from the key's reported file size, and the read starts at 0. Both
        // the size query and the read must return status 0, or requireOk throws.
        return readFromKey(protectionKeyId, hasp -> readBytes(hasp, fileId, 0, requireSize(hasp, fileId)));
    }

    public HaspInfo findAllProductsInSecureStorageLmFilteredScope(String lmServerAddress) {
        // Reads the storage as a string for the given address filter and parses it into HaspInfo;
        // parse errors surface as a LicenseServiceException.
        return extractHaspInfo(findAllProductsInSecureStorageAsStringLmFilteredScope(lmServerAddress));
    }

    private HaspInfo findAllProductsForCurrentLicenseManager() {
        // The scope depends on whether credentials are present; see productSearchScope. The
        // summary is built only when info logging is enabled, because it is passed as a supplier.
        HaspInfo haspInfo = extractHaspInfo(findAllProductsInSecureStorageForScope(productSearchScope()));
        LOGGER.info("Secure storage holds {}", () -> HaspInfoSummary.describe(haspInfo));
        return haspInfo;
    }

    private boolean reachesLicenseServerByMachineIdentity() {
        // True only for a service created from a parsed address that has credentials; localhost
        // services and setCurrentLicenseServer(InetAddress) always make it false.
        return licenseServerAddress != null && licenseServerAddress.hasCredentials();
    }

    private String currentLicenseManagerScope() {
        // With credentials, the filter is built from the full LicenseServerAddress; otherwise it
        // is built from the resolved IP string.
        return reachesLicenseServerByMachineIdentity() ?
                HaspScope.getLicenseManagerServerAddressFilteredScope(licenseServerAddress) :
                HaspScope.getLicenseManagerServerAddressFilteredScope(licenseServer.getHostAddress());
    }

    /**
     * Scope used to read the secure storage content. A credentialed server is reached by
     * machine identity, so the full unfiltered storage is read instead of filtering by IP.
     */
    String productSearchScope() {
        return reachesLicenseServerByMachineIdentity() ? HaspScope.getUnFilteredScope() : currentLicenseManagerScope();
    }

    /**
     * Scope used for detach/transfer calls. A credentialed server is targeted by protection
     * key id.
     */
    String detachScope(String protectionKeyId) {
        return reachesLicenseServerByMachineIdentity() ?
                HaspScope.getFilteredByProtectionKeyScope(protectionKeyId) :
                currentLicenseManagerScope();
    }

    public InetAddress getCurrentLicenseServer() {
        // The address is logged on each call, so frequent callers produce one info line per call.
        LOGGER.info("getLicenseServer() returns {}", licenseServer);
        return licenseServer;
    }

    public final void setCurrentLicenseServer(InetAddress resolved) {
        // Clears any stored credentials, so later scopes filter by the IP address again.
        setCurrentLicenseServer(null, resolved);
    }

    public final void setCurrentLicenseServer(LicenseServerAddress address, InetAddress resolved) {
        // Both fields are replaced together, so the resolved address and its credentials always
        // come from the same call.
        this.licenseServer = resolved;
        this.licenseServerAddress = address;
    }

    public List<LicenseManager> getLicenseServers() {
        String info = getLicenseServersAsStringLm();
        // The raw text is parsed with its root element renamed; a parse failure throws a
        // LicenseServiceException.
        HaspinfoLicenseManager haspInfoLicenseManager = unmarshalHaspInfoLicenseManager(info);
        LOGGER.info(haspInfoLicenseManager);
        return HaspInfoHelper.convertLicenseManagerList(haspInfoLicenseManager.getLicenseManager());

    }

    public String getLicenseServersAsStringLm() {
        Hasp hasp = new Hasp(0L);
        // Reads license manager information from the unfiltered scope, so every license manager
        // visible to the API is listed.
        String scope = HaspScope.getUnFilteredScope();
        String format = HaspFormat.licenseManagerInformationFormat();
        String info = hasp.getInfo(scope, format, vendorCode);
        int status = hasp.getLastError();

        if (0 != status) {
            throw createLicenseServiceException(status, "Can't read secure storage in License Manager Information format");
        }
        return info;
    }

    // package-private so the transfer step used by detach() can be replaced
    DetachTransfer detachTransfer = this::transferDetach;

    public void detach(String protectionKeyId, int productId, long seconds) {
        // The scope is computed on each call from the current server fields, so a later
        // setCurrentLicenseServer changes where detaches are sent.
        detachTransfer.perform(detachScope(protectionKeyId), productId, seconds, protectionKeyId);
    }

    /**
     * First reads recipient info from the local license manager, then requests a detach transfer
     * for the product and duration in the given scope. Finally it applies the returned update text
     * locally. For example, product 42 and 3600 seconds build the action from "42" and "3600".
     */
    private void transferDetach(String transferScope, int productId, long seconds, String protectionKeyId) {
        Hasp hasp = new Hasp(0L);

        String scope = HaspScope.getLocalhostLicenseManagerScope();
        String format = HaspFormat.recipientFormat();
        // The recipient string must be read first, because the transfer uses it to target the
        // local machine.
        String recipientString = hasp.getInfo(scope, format, vendorCode);
        int status = hasp.getLastError();

        if (0 == status) {
            String action = HaspAction.getDetachAction(String.valueOf(productId), String.valueOf(seconds));
            String updateString = hasp.transfer(action, transferScope, vendorCode, recipientString);
            status = hasp.getLastError();
            if (0 != status) {
                throw createLicenseServiceException(status,
                        "Transfer license failed for product id " + productId + " and protection key " + protectionKeyId);
            }
            updateTransferredLicense(hasp, updateString);
        } else {
            // This branch is reached when reading the recipient fails; its message is only the
            // status description.
            throw createLicenseServiceException(status, LicensingApiStatusCode.getDescription(status));
        }
    }

    public void cancelDetach(String protectionKeyId) {
        // Cancels the detach in the unfiltered scope with an empty recipient, then applies the
        // returned update text through updateTransferredLicense.
        Hasp hasp = new Hasp(0L);

        String scope = HaspScope.getUnFilteredScope();
        String updateString = hasp.transfer(HaspAction.getCancelDetachAction(protectionKeyId), scope, vendorCode, "");
        int status = hasp.getLastError();
        if (0 != status) {
            throw createLicenseServiceException(status, "Cancel detach failed. Protection Key " + protectionKeyId);
        }
        updateTransferredLicense(hasp, updateString);
    }

    /**
     * Removes the license of a protection key from the license server secure store
     * (MicroKernel transfer with rehost action, to the local machine info as recipient).
     *
     * @param protectionKeyId the id of the protection key to remove
     */
    public void remove(String protectionKeyId) {
        //1.- Retrieving recipient string
        String recipientString = getRecipientInfo(HaspScope.getLocalhostLicenseManagerScope());
        LOGGER.info("recipientString: {}", recipientString);

        //2.- Retrieving update string
        Hasp hasp = new Hasp(0L);
        // The returned update text is not kept or applied; success is judged only by the last
        // error after the transfer.
        hasp.transfer(HaspAction.getRehostAction(protectionKeyId),
                HaspScope.getUnFilteredScope(),
                vendorCode,
                recipientString);
        int status = hasp.getLastError();
        if (0 != status) {
            throw createLicenseServiceException(status, "Transfer license failed for protection key " + protectionKeyId);
        }
        LOGGER.info("License {} successfully removed.", protectionKeyId);
    }

    /**
     * Retrieves recipient info in the specified scope
     *
     * @param licenseManagerScope (to what LM vendor string we want the recipient info).
     */
    public String getRecipientInfo(String licenseManagerScope) {
        // Reads recipient info for the given license manager scope with this service's vendor
        // code.
        Hasp hasp = new Hasp(0L);
        String recipientString = hasp.getInfo(licenseManagerScope, HaspFormat.recipientFormat(), vendorCode);
        // The raw recipient text is logged before the status check, so it is logged even when the
        // call failed.
        LOGGER.info(recipientString);
        int status = hasp.getLastError();
        if (0 != status) {
            throw createLicenseServiceException(status, "retrieving recipient string failed for scope " + licenseManagerScope);
        }
        // Only a successful result reaches this point, so the hostname patch is applied to valid
        // recipient text only.
        return replaceEmptyHostname(recipientString);
    }

    /**
     * Replaces every exact "<hostname></hostname>" with "<hostname>" plus the local IP address.
     * Text with no empty tag, or a failed local host lookup, leaves the XML unchanged.
     */
    private String replaceEmptyHostname(String xml) {
        String emptyHostname = "<hostname></hostname>";
        if (!xml.contains(emptyHostname)) {
            return xml;
        }
        try {
            String localIP = InetAddress.getLocalHost().getHostAddress();
            String newHostname = "<hostname>" + localIP + "</hostname>";
            return xml.replace(emptyHostname, newHostname);
        } catch (UnknownHostException e) {
            LOGGER.warn("Could not determine local IP address", e);
            return xml;
        }
    }

    /**
     * Logs out every stored session and then empties the map; logout results are not checked.
     */
    public void release() {
        releaseFeatures();
        sessionContextMap.clear();
    }

    /**
     * Reuses the stored handle and calls login with the vendor code only, without the scope given
     * at loginFeature. An unknown id throws.
     */
    private void reLoginFeature(String contextId) {
        if (sessionContextMap.containsKey(contextId)) {
            HaspSessionContext ctxt = sessionContextMap.get(contextId);
            Hasp hasp = ctxt.getHasp();
            hasp.login(vendorCode);
            int status = hasp.getLastError();
            if (0 != status) {
                throw createLicenseServiceException(status, "relogin to feature failed");
            } else {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("{}: {}", LicensingApiStatusCode.getDescription(status), status);
                }
            }

        } else
            throw new LicenseServiceException("No sessionContext found for id " + contextId);

    }

    /**
     * The status is read before logout, so the logout cannot overwrite it. The handle is logged
     * out on both outcomes before a nonzero status throws.
     */
    private String getHaspInfo(String scope, String format) {
        Hasp hasp = new Hasp(0L);

        String info = hasp.getInfo(scope, format, vendorCode);
        int status = hasp.getLastError();
        haspLogout(hasp);

        LOGGER.info("reading info from key with status code = {}", status);
        if (0 != status) {
            throw createLicenseServiceException(status, "failed to get info for scope " + scope);
        }

        return info;
    }

    private String readActivationInformationFromMemory(String protectionKeyId) {
        // 65524: read/write memory file of the protection key
        byte[] data = readMemory(protectionKeyId, 65524L, ACTIVATION_INFOS_OFFSET, ACTIVATION_INFO_AREA);
        return new String(data, StandardCharsets.UTF_8);
    }

    /**
     * Logs in to the given protection key, runs the operation and logs out again.
     *
     * @throws LicenseServiceException if the login fails
     */
    private <T> T readFromKey(String protectionKeyId, Function<Hasp, T> operation) {
        // A failed login throws before the try block, so no logout is attempted. After a
        // successful login, the finally block logs out even when the operation throws, for example
        // from requireOk.
        Hasp hasp = new Hasp(0L);
        String scope = HaspScope.getFilteredByProtectionKeyScope(protectionKeyId);
        hasp.loginScope(scope, vendorCode);
        int status = hasp.getLastError();
        if (0 != status) {
            throw createLicenseServiceException(status, "could not login to scope " + scope);
        }
        try {
            return operation.apply(hasp);
        } finally {
            haspLogout(hasp);
        }
    }

    private byte[] readBytes(Hasp hasp, long fileId, int offset, int length) {
        // The buffer is exactly length bytes, and a nonzero read status throws through requireOk
        // instead of returning partial data.
        byte[] data = new byte[length];
        hasp.read(fileId, offset, data);
        requireOk(hasp.getLastError());
        return data;
    }

    private int requireSize(Hasp hasp, long fileId) {
        int size = hasp.getSize(fileId);
        requireOk(hasp.getLastError());
        return size;
    }

    /**
     * Throws a LicenseServiceException carrying the code and its description for any nonzero
     * status; 0 passes silently.
     */
    void requireOk(int status) {
        if (0 != status) {
            throw createLicenseServiceException(status, LicensingApiStatusCode.getDescription(status));
        }
    }

    private String findAllProductsInSecureStorageAsStringLmFilteredScope(String lmServerAddress) {
        String scope = HaspScope.getUnFilteredScope();
        // A null or empty address selects the unfiltered scope; any other value filters by that
        // license manager address.
        if (lmServerAddress != null && !lmServerAddress.isEmpty()) {
            scope = HaspScope.getLicenseManagerServerAddressFilteredScope(lmServerAddress);
        }
        return findAllProductsInSecureStorageForScope(scope);
    }

    /**
     * @return whether the secure storage is served from the local test override. While
     * active, only products of the locally available file are visible to the service,
     * independent of any configured license server.
     */
    public boolean servesSecureStorageFromFile() {
        return SECURE_STORAGE_OVERRIDE.isActive();
    }

    /**
     * Reads all products of the secure storage for the given scope. Applies the local test
     * override if active, otherwise retries a reachable-but-not-yet-serving local Sentinel
     * License Manager.
     *
     * @param scope the secure storage scope to read
     * @return the secure storage content in hasp_info format
     */
    public String findAllProductsInSecureStorageForScope(String scope) {
        // orElseGet is lazy, so the API is contacted only when the override has no content.
        return SECURE_STORAGE_OVERRIDE.content().orElseGet(() -> readSecureStorage(scope));
    }

    private String readSecureStorage(String scope) {
        return readSecureStorage(scope, this::attemptSecureStorageRead, SECURE_STORAGE_RETRY_INTERVAL);
    }

    /**
     * Retries only status 33, and at most SECURE_STORAGE_RETRY_ATTEMPTS times in total. Trace:
     * attempts 1 to 20 with status 33 each sleep retryDelay; attempt 21 with 33 fails the retry <
     * 21 check and throws. Any other nonzero status throws at once. The attempt and the delay are
     * parameters, so the loop can run with different ones.
     */
    String readSecureStorage(String scope, SecureStorageAttempt attempt, Duration retryDelay) {
        for (int retry = 1; ; retry++) {
            SecureStorageResult result = attempt.read(scope);
            // 50: the scope yielded no results, treated as an empty secure storage
            if (0 == result.status() || 50 == result.status()) {
                String haspInfoString = result.haspInfoString();
                // A null or empty result becomes an empty root element, so extractHaspInfo yields
                // a HaspInfo with no products instead of a parse error.
                return (haspInfoString != null && !haspInfoString.isEmpty()) ? haspInfoString : "<hasp_info></hasp_info>";
            }
            // 33: communication with the local license manager failed
            boolean retryable = result.status() == 33 && retry < SECURE_STORAGE_RETRY_ATTEMPTS;
            if (!retryable) {
                // Negative statuses get a fixed message, and other statuses use their description;
                // both carry the code.
                throw result.status() < 0 ?
                        createLicenseServiceException(result.status(), "Unable to read secure storage in product format") :
                        createLicenseServiceException(result.status(), LicensingApiStatusCode.getDescription(result.status()));
            }
            LOGGER.warn("Local Sentinel License Manager not reachable yet (attempt {}/{}), retrying in {}", retry, SECURE_STORAGE_RETRY_ATTEMPTS, retryDelay);
            // If the thread is interrupted, sleepQuietly restores the flag and returns, so the
            // loop continues with the next attempt right away.
            sleepQuietly(retryDelay);
        }
    }

    private SecureStorageResult attemptSecureStorageRead(String scope) {
        Hasp hasp = new Hasp(0L);
        String format = HaspFormat.productHaspLicenseManagerFeatureProtectionKeyFormat();
        // Reads in the product, license manager, feature and protection key format, then captures
        // the status before logout.
        String haspInfoString = hasp.getInfo(scope, format, vendorCode);
        int status = hasp.getLastError();
        haspLogout(hasp);
        return new SecureStorageResult(status, haspInfoString);
    }

    private static void sleepQuietly(Duration duration) {
        try {
            // An interrupt ends the sleep early and re-sets the interrupt flag, so code that
            // checks the flag later can still see it.
            Thread.sleep(duration.toMillis());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Performs the detach transfer for the given transfer scope, product id, duration in
     * seconds and protection key id.
     */
    @FunctionalInterface
    interface DetachTransfer {
        void perform(String transferScope, int productId, long seconds, String protectionKeyId);
    }

    /**
     * Outcome of one read attempt: the Sentinel API status code and the raw secure
     * storage content.
     */
    record SecureStorageResult(int status, String haspInfoString) {
    }

    /**
     * Performs one read attempt for the given scope.
     */
    @FunctionalInterface
    interface SecureStorageAttempt {
        SecureStorageResult read(String scope);
    }

    /**
     * Collects every feature matching the name across all products, converting each one with its
     * product's clone flag, and sorts them strongest parent product first. Clones are only logged
     * here and remain candidates, marked unusable.
     */
    private List<Feature> findFeatureCandidates(String featureName, HaspInfo haspInfo) {

        List<HaspInfo.Product> productList = haspInfo.getProduct();
        // find all features with name featureName in the secure storage
        List<Feature> featureCandidates = new ArrayList<>();
        for (HaspInfo.Product p : productList) {
            SecureStorageProduct storageProduct = SecureStorageProduct.of(p);
            if (storageProduct.isCloned()) {
                LOGGER.warn("Clone detected, {} can be reported but not used", storageProduct::describe);
            }
            Catalog.warnIfUnknownProductId(p.getId(), p.getName());
            for (HaspInfo.Product.Feature f : p.getFeature()) {
                Catalog.warnIfUnknownFeatureId(f.getId(), p.getName());

                // The API can return empty feature names; insert the catalog name instead.
                if (StringUtils.isEmpty(f.getName())) {
                    // Writes the catalog name into the parsed HaspInfo object itself, so later
                    // lookups on the same object see the filled-in name.
                    f.setName(Catalog.getFeatureNameForFeatureId(f.getId()));
                }

                LOGGER.debug("feature {}", f::getName);
                if (Catalog.isSame(f, featureName)) {
                    // The clone flag is computed once per product and reused for each of its
                    // features.
                    featureCandidates.add(convertFeature(p, f, storageProduct.isCloned()));
                }
            }
        }
        // sort featureCandidates by strengthOfProductId
        featureCandidates.sort(new StrongestParentProductComparator());
        return featureCandidates;
    }

    /**
     * Keeps only features whose product's hasp is attached, sorts them strongest first and picks
     * the best with the same preference order as the non-attached search.
     */
    Feature searchAttachedProductIdentificationFeature(String featureName, HaspInfo haspInfo) {

        List<HaspInfo.Product> productList = haspInfo.getProduct();
        // find all attached features with name featureName in the secure storage
        List<Feature> attachedFeatures = new ArrayList<>();
        for (HaspInfo.Product p : productList) {
            List<HaspInfo.Product.Feature> featureList = p.getFeature();
            for (HaspInfo.Product.Feature f : featureList) {
                if (Catalog.isSame(f, featureName) &&
                        Boolean.parseBoolean(p.getHasp().getAttached())) {
                    attachedFeatures.add(convertFeature(p, f));
                }
            }
        }
        // sort attachedFeatures by strengthOfProductId
        attachedFeatures.sort(new StrongestParentProductComparator());
        return bestFeature(attachedFeatures);
    }

    private static Feature bestFeature(List<Feature> featureCandidates) {
        // Order of preference: the first valid feature, then the first non-cloned one, then the
        // first of any kind, and null for an empty list. For example, [X invalid cloned, Y invalid
        // non-cloned] gives Y, and [X invalid cloned] gives X.
        return firstMatching(featureCandidates, Feature::isValid)
                .or(() -> firstMatching(featureCandidates, feature -> !feature.isCloned()))
                .or(() -> featureCandidates.stream().findFirst())
                .orElse(null);
    }

    private static Optional<Feature> firstMatching(List<Feature> featureCandidates, Predicate<Feature> candidateFilter) {
        return featureCandidates.stream().filter(candidateFilter).findFirst();
    }
    
    private Feature convertFeature(HaspInfo.Product p, HaspInfo.Product.Feature f) {
        // Computes the clone flag from the product for callers that did not already compute it.
        return convertFeature(p, f, SecureStorageProduct.of(p).isCloned());
    }

    /**
     * Converts the product and the feature and links them. When cloned, the returned feature and
     * every feature of the converted parent product are marked cloned and not usable.
     */
    private Feature convertFeature(HaspInfo.Product p, HaspInfo.Product.Feature f, boolean cloned) {
        Product parentProduct = HaspInfoHelper.convertProduct(p);
        Feature feature = HaspInfoHelper.convertFeature(f);
        feature.setParentProduct(parentProduct);
        if (cloned) {
            Stream.concat(Stream.of(feature), parentProduct.getFeatures().stream()).forEach(HaspService::markCloned);
        }
        return feature;
    }

    private static void markCloned(Feature feature) {
        feature.setCloned(true);
        feature.setUsable(false);
    }


    private void releaseFeatures() {
        if (!sessionContextMap.isEmpty()) {
            for (Map.Entry<String, HaspSessionContext> entry : sessionContextMap.entrySet()) {
                // Each stored handle is logged out in turn, and the boolean result of each logout
                // is ignored.
                entry.getValue().getHasp().logout();
            }
        }
    }

    /**
     * Rewrites the plain root tag into the namespaced one that the HaspInfo binding expects, so
     * JAXB binds the root to HaspInfo. A new JAXBContext is created on every call, and JAXB or
     * stream errors are wrapped in a LicenseServiceException.
     */
    HaspInfo extractHaspInfo(String haspInfoString) {
        haspInfoString = haspInfoString.replace(HASP_INFO_TAG, "<hasp_info xmlns=\"http://leonardo.ag/ag.leonardo.licensefacade/service/newHasp\">");
        try {
            JAXBContext jaxbContext = JAXBContext.newInstance(HaspInfo.class);
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
            StringReader reader = new StringReader(haspInfoString);
            return (HaspInfo) jaxbUnmarshaller.unmarshal(secureXmlReader(reader));
        } catch (JAXBException | XMLStreamException ex) {
            throw new LicenseServiceException(ex);
        }
    }

    private HaspinfoLicenseManager unmarshalHaspInfoLicenseManager(String haspInfoString) {
        // Both the opening and the closing root tags are renamed, because the binding for
        // HaspinfoLicenseManager uses a different root element name.
        haspInfoString = haspInfoString.replace(HASP_INFO_TAG, "<haspinfoLicenseManager xmlns=\"http://leonardo.ag/ag.leonardo.licensefacade/service/haspinfoLicenseManager\">");
        haspInfoString = haspInfoString.replace("</hasp_info>", "</haspinfoLicenseManager>");
        try (StringReader reader = new StringReader(haspInfoString)) {
            JAXBContext jaxbContext = JAXBContext.newInstance(HaspinfoLicenseManager.class);
            Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();
            return (HaspinfoLicenseManager) jaxbUnmarshaller.unmarshal(secureXmlReader(reader));
        } catch (JAXBException | XMLStreamException ex) {
            throw new LicenseServiceException(ex);
        }

    }

    // XML reader with DTDs and external entities disabled
    private static XMLStreamReader secureXmlReader(StringReader reader) throws XMLStreamException {
        // A new factory is created per call with DTD support and external entities switched off
        // before the reader is made.
        XMLInputFactory factory = XMLInputFactory.newFactory();
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        return factory.createXMLStreamReader(reader);
    }

    private void haspLogout(Hasp hasp) {
        // A failed logout is only logged, never thrown, so callers can use this on both success
        // and error paths.
        boolean success = hasp.logout();
        LOGGER.info("logged out from hasp with success {}", success);
    }

    private LicenseServiceException createLicenseServiceException(int code, String reason) {
        // Pairs the raw status code with its description, so callers can read both from the
        // exception.
        LicenseServiceInfo info = new LicenseServiceInfo(code, LicensingApiStatusCode.getDescription(code));
        return new LicenseServiceException(reason, info);
    }

    /**
     * Returns the product's hasp id as a string, or null when the product or its hasp element is
     * missing.
     */
    private String fetchHaspIdByProduct(HaspInfo.Product product) {
        String id = null;
        if (product != null && product.getHasp() != null) {
            id = String.valueOf(product.getHasp().getId());
        } else {
            LOGGER.debug("[fetchHaspIdByProduct] product or hasp is null");
        }

        return id;

    }

    /**
     * Applies the update text through updateWithV2C, which uses its own handle and throws on its
     * own failure. Afterwards, the last error of the passed handle is checked. The update text is
     * logged both before and after.
     */
    private void updateTransferredLicense(Hasp hasp, String updateString) {
        LOGGER.info(updateString);
        this.updateWithV2C(updateString);
        int status = hasp.getLastError();
        if (0 != status) {
            throw createLicenseServiceException(status, "Update key with license failed");
        }
        LOGGER.info(updateString);
    }
}
