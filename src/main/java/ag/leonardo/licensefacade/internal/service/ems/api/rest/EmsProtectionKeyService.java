package ag.leonardo.licensefacade.internal.service.ems.api.rest;

import ag.leonardo.licensefacade.api.model.LicenseData;
import ag.leonardo.licensefacade.api.service.HaspService;
import ag.leonardo.licensefacade.internal.service.ems.api.cache.CacheService;
import ag.leonardo.licensefacade.internal.service.ems.api.cache.ProtectionKeyCache;
import ag.leonardo.licensefacade.internal.service.ems.api.interfaces.IProtectionKeyService;

import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Default implementation of {@link IProtectionKeyService} using the EMS licensing REST API.
 *
 * <p>The product keys to try are determined via the protection key cache before the API is called.
 * When the API returns no license for a protection key, the service attempts product-key recovery:
 * it reads a C2V from the Sentinel dongle, sends it to the licensing API, and — if a match is found —
 * persists the recovered association (caches and Sentinel activation string) for future requests.
 */
public final class EmsProtectionKeyService implements IProtectionKeyService {

    private static final Logger LOGGER = LogManager.getLogger(EmsProtectionKeyService.class);

    private final EmsLicensingServiceClient licensingServiceClient;
    private final HaspService haspService;
    private final ProtectionKeyCache protectionKeyCache;
    private final CacheService cacheService;

    /**
     * Creates a new instance with caching and the given client.
     *
     * @param licensingServiceClient API client for EMS licensing endpoints
     * @param haspService            Sentinel HASP service for protection-key reads and C2V generation
     */
    public EmsProtectionKeyService(EmsLicensingServiceClient licensingServiceClient, HaspService haspService) {
        this.licensingServiceClient = licensingServiceClient;
        this.haspService = haspService;
        // The shared cache instance backs both the product-key list and the protection-key cache,
        // so keys added during recovery are visible to both.
        this.cacheService = CacheService.getInstance();
        this.protectionKeyCache = new ProtectionKeyCache(cacheService);
    }

    @Override
    public String fetchV2CP(String protectionKeyId) {
        // Try cached product keys first
        Set<String> productKeys = protectionKeyCache.determineProductKeysToTry(protectionKeyId, haspService);
        for (String entitlementId : productKeys) {
            try {
                Optional<String> v2cp = licensingServiceClient.fetchV2CP(entitlementId, protectionKeyId);
                if (v2cp.isPresent()) {
                    protectionKeyCache.cacheProtectionKeyOwnership(protectionKeyId, entitlementId);
                    return v2cp.get();
                }
            } catch (Exception e) {
                // A failing product key is logged and treated like one with no license, so the
                // remaining candidates are still tried.
                LOGGER.debug(() -> "Failed to fetch V2CP for " + protectionKeyId + " / " + entitlementId, e);
                // Continue with next product key
            }
        }

        // No license found via direct API — try product key recovery via C2V
        Optional<String> recovered = tryRecoverEntitlement(protectionKeyId);
        // Recovery runs only after every candidate came back empty or failed. Ownership is not
        // cached here because persistRecoveredKey already did that.
        if (recovered.isPresent()) {
            try {
                Optional<String> v2cp = licensingServiceClient.fetchV2CP(recovered.get(), protectionKeyId);
                if (v2cp.isPresent()) {
                    return v2cp.get();
                }
            } catch (Exception e) {
                LOGGER.debug(() -> "Failed to fetch V2CP after recovery for " + protectionKeyId, e);
            }
        }

        // Returns null, not an empty value, when neither the candidates nor recovery gave a
        // result.
        return null;
    }

    @Override
    public LicenseData fetchLicenseData(String protectionKeyId) {
        // Try cached product keys first
        Set<String> productKeys = protectionKeyCache.determineProductKeysToTry(protectionKeyId, haspService);
        for (String entitlementId : productKeys) {
            try {
                Optional<EmsLicensingServiceClient.LicenseDataDto> dto =
                        licensingServiceClient.fetchLicenseData(entitlementId, protectionKeyId);
                if (dto.isPresent()) {
                    protectionKeyCache.cacheProtectionKeyOwnership(protectionKeyId, entitlementId);
                    // A DTO without name or email maps to null and ends the search here, without
                    // trying other product keys or recovery, although ownership was already cached
                    // on the line above.
                    return mapToLicenseData(dto.get());
                }
            } catch (Exception e) {
                LOGGER.debug(() -> "Failed to fetch license data for " + protectionKeyId + " / " + entitlementId, e);
                // Continue with next product key
            }
        }

        // No license found via direct API — try product key recovery via C2V
        Optional<String> recovered = tryRecoverEntitlement(protectionKeyId);
        if (recovered.isPresent()) {
            try {
                Optional<EmsLicensingServiceClient.LicenseDataDto> dto =
                        licensingServiceClient.fetchLicenseData(recovered.get(), protectionKeyId);
                if (dto.isPresent()) {
                    return mapToLicenseData(dto.get());
                }
            } catch (Exception e) {
                LOGGER.debug(() -> "Failed to fetch license data after recovery for " + protectionKeyId, e);
            }
        }

        return null;
    }

    /**
     * Attempts product-key recovery by reading a C2V for the given dongle and submitting it to the
     * licensing API. On success, the recovered association is persisted so future requests resolve directly.
     *
     * @param protectionKeyId the dongle serial / protection key ID
     * @return the recovered product key, or empty if none could be found
     */
    private Optional<String> tryRecoverEntitlement(String protectionKeyId) {
        try {
            String c2v = haspService.readC2V(protectionKeyId);
            // Without C2V data there is nothing to send, so the API is not called.
            if (c2v == null || c2v.isBlank()) {
                LOGGER.debug("No C2V available for protection key: {}", protectionKeyId);
                return Optional.empty();
            }

            LOGGER.info("Attempting product key recovery for protection key: {}", protectionKeyId);
            Optional<String> entitlementId = licensingServiceClient.recoverEntitlement(c2v);

            // The association is stored before the caller fetches again, so it stays cached even
            // if that follow-up fetch finds nothing.
            entitlementId.ifPresent(eid -> persistRecoveredKey(protectionKeyId, eid));

            return entitlementId;
        } catch (Exception e) {
            // Any failure, including one thrown while caching a recovered key, is reported as
            // empty, so the caller sees the same result as "nothing recovered".
            LOGGER.debug(() -> "Product key recovery failed for " + protectionKeyId, e);
            return Optional.empty();
        }
    }

    /**
     * Persists a recovered product key association:
     * product-key cache, protection-key cache, and Sentinel activation string.
     *
     * @param protectionKeyId the protection key
     * @param entitlementId   the recovered entitlement ID
     */
    private void persistRecoveredKey(String protectionKeyId, String entitlementId) {
        LOGGER.info("Recovered product key {} for protection key {}", entitlementId, protectionKeyId);
        // Both caches are updated first, so a failed Sentinel write below leaves them in place;
        // that failure is only logged.
        cacheService.addProductKey(entitlementId);
        protectionKeyCache.cacheProtectionKeyOwnership(protectionKeyId, entitlementId);
        // Attempt to write activation info to Sentinel memory so future lookups are consistent.
        // The activation string is format-parseable: protectionKeyId=XX;productKey=YY;
        try {
            // Values go in as given, e.g. key "123" and product key "abc" give
            // "protectionKeyId=123;productKey=abc;".
            String activationString = "protectionKeyId=" + protectionKeyId + ";productKey=" + entitlementId + ";";
            haspService.writeActivationInformation(activationString, protectionKeyId);
        } catch (Exception e) {
            LOGGER.warn("Failed to write recovered activation info to Sentinel memory for key: {}", protectionKeyId, e);
        }
    }

    // --- Private mapping helpers ---

    private static LicenseData mapToLicenseData(EmsLicensingServiceClient.LicenseDataDto dto) {
        // Only name and email are checked; entitlement and protection key IDs may still be null in
        // the result.
        if (dto.name() == null || dto.email() == null) {
            return null;
        }
        return new LicenseData(dto.name(), dto.entitlementId(), dto.protectionKeyId(), dto.email());
    }
}
