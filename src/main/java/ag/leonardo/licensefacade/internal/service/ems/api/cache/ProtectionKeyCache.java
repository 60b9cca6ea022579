package ag.leonardo.licensefacade.internal.service.ems.api.cache;

import ag.leonardo.licensefacade.api.LicenseServiceException;
import ag.leonardo.licensefacade.api.service.HaspService;
import ag.leonardo.licensefacade.internal.model.ActivationInformation;

import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Cacht Schutzschlüssel-spezifische Daten.
 */
public final class ProtectionKeyCache {

	/**
	 * Owner entries are keyed as this prefix followed by the protection key id.
	 */
	private static final String PREFIX_OWNER = "protectionKeyOwner:";

	private final CacheService cacheService;
	private static final Logger LOGGER = LogManager.getLogger(ProtectionKeyCache.class);

	public ProtectionKeyCache(CacheService cacheService) {
		this.cacheService = cacheService;
	}

	/**
	 * Assembles the product keys worth trying against a protection key: the key
	 * stored in the protection key itself, then the cached owner of the protection
	 * key, then the product keys recorded in the cache.
	 *
	 * @param protectionKeyId the affected protection key
	 * @param haspService     reader of the protection keys' locally persisted data
	 * @return the candidate product keys in that order, never null
	 */
	public Set<String> determineProductKeysToTry(String protectionKeyId, HaspService haspService) {
		// Insertion order sets the priority, and duplicates are dropped. A product key found in
		// several sources keeps only its first, highest-priority position.
		Set<String> productKeys = new LinkedHashSet<>();
		fetchKeyFromSentinelStore(protectionKeyId, haspService)
				.ifPresent(productKeys::add);
		findProductKeyByProtectionKey(protectionKeyId).ifPresent(productKeys::add);
		productKeys.addAll(cacheService.fetchProductKeys());
		return productKeys;
	}

	/**
	 * Searches for a product key by the protection key id in the cache.
	 *
	 * @param protectionKeyId The protection key id.
	 * @return An {@link Optional} containing either the product key to the
	 *         protection key or {@link Optional#empty()}.
	 */
	public Optional<String> findProductKeyByProtectionKey(String protectionKeyId) {
		return Optional.ofNullable(cacheService.fetch(PREFIX_OWNER + protectionKeyId, String.class));
	}

	/**
	 * Caches an ownership which associates a product key to a protection key id.
	 *
	 * @param protectionKeyId The protection id.
	 * @param productKey      The product key.
	 */
	public void cacheProtectionKeyOwnership(String protectionKeyId, String productKey) {
		// Blank product keys are never cached. productKey must not be null, since isBlank would
		// throw.
		if (!productKey.isBlank()) {
			cacheService.store(PREFIX_OWNER + protectionKeyId, productKey);
		}
	}

	/**
	 * Reads the product key from the activation information persisted in the
	 * secure storage of the given protection key.
	 *
	 * @param protectionKeyId The protection key.
	 * @return Optional product key or {@link Optional#empty()} if the protection
	 *         key is unreadable or holds no product key.
	 */
	public Optional<String> fetchKeyFromSentinelStore(String protectionKeyId, HaspService haspService) {
		return readActivationInformation(protectionKeyId, haspService)
			.map(info -> {
				LOGGER.debug("Activation Information: {}", () -> info);
				// A null product key turns the Optional empty, so the filter never sees null.
				return info.getProductKey();
			})
			.filter(productKey -> !productKey.isBlank());
	}

	/**
	 * Reads the activation information persisted in a protection key, degrading to
	 * an absent result if the protection key can not be read at all.
	 *
	 * @param protectionKeyId The protection key to read.
	 * @param haspService     reader of the protection keys' locally persisted data.
	 * @return the activation information or {@link Optional#empty()} if unreadable.
	 */
	private static Optional<ActivationInformation> readActivationInformation(String protectionKeyId,
			HaspService haspService) {
		try {
			// A null result reads as absent. Only LicenseServiceException is absorbed; other
			// runtime exceptions propagate to the caller.
			return Optional.ofNullable(haspService.getActivationInformation(protectionKeyId));
		} catch (LicenseServiceException e) {
			LOGGER.warn(() -> "Skipping protection key " + protectionKeyId + ": activation information unreadable ("
					+ e.getLicenseServiceInfo() + ")", e);
			return Optional.empty();
		}
	}
}
