package ag.leonardo.licensefacade.internal.service;

import ag.leonardo.licensefacade.api.LicenseServiceException;
import ag.leonardo.licensefacade.api.model.LicenseServiceInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Refreshes every protection key held in the secure storage with the V2CP
 * resolved for it. A failure carrying the "update already added" sentinel
 * status is treated as an already applied refresh; any other failure leaves
 * the key unrefreshed without affecting the remaining keys.
 */
public final class AutomaticV2CPUpdate {

	/** Sentinel status reporting that the update was already applied. */
	private static final int UPDATE_ALREADY_ADDED = 65;
	/** Used when no sentinel status can be read from a failure. */
	private static final int NO_SENTINEL_STATUS = -1;

	/**
	 * The outcome of refreshing one protection key.
	 */
	public enum Outcome {
		/** The V2CP was applied to the protection key. */
		APPLIED,
		/** The protection key already carries this V2CP. */
		ALREADY_APPLIED,
		/** No V2CP was available for the protection key. */
		NOTHING_TO_APPLY,
		/** The refresh failed and the protection key was left unrefreshed. */
		FAILED
	}

	private static final Logger LOGGER = LogManager.getLogger(AutomaticV2CPUpdate.class);

	/**
	 * Returns every protection key id the secure storage currently holds.
	 */
	private final Supplier<Set<String>> protectionKeyIds;
	/**
	 * Resolves the V2CP for a protection key id, if there is one.
	 */
	private final Function<String, Optional<String>> v2cpSource;
	/**
	 * Applies a V2CP.
	 */
	private final Consumer<String> update;

	/**
	 * @param protectionKeyIds returns every key the storage holds
	 * @param v2cpSource       resolves the V2CP for a key
	 * @param update           applies a V2CP
	 */
	public AutomaticV2CPUpdate(Supplier<Set<String>> protectionKeyIds, Function<String, Optional<String>> v2cpSource,
			Consumer<String> update) {
		this.protectionKeyIds = protectionKeyIds;
		this.v2cpSource = v2cpSource;
		this.update = update;
	}

	/**
	 * Refreshes every key the storage holds.
	 *
	 * @return the keys sharing each outcome
	 */
	public Map<Outcome, List<String>> refreshEveryKey() {
		var outcomes = new EnumMap<Outcome, List<String>>(Outcome.class);
		// Each key lands in the list of its outcome. The EnumMap iterates in declaration order of
		// Outcome and holds only the outcomes that actually occurred, so a missing entry means no
		// key had that outcome.
		keysInSecureStorage().forEach(key -> outcomes.computeIfAbsent(refresh(key), outcome -> new ArrayList<>()).add(key));
		// Freezing each list and then wrapping the map makes the returned result fully
		// unmodifiable.
		outcomes.replaceAll((outcome, keys) -> List.copyOf(keys));
		logSummary(outcomes);
		return Collections.unmodifiableMap(outcomes);
	}

	private static void logSummary(Map<Outcome, List<String>> outcomes) {
		// An empty map also results when listing the keys failed, because that failure yields an
		// empty set.
		if (outcomes.isEmpty()) {
			LOGGER.info("Secure storage holds no protection key to refresh");
		} else if (outcomes.containsKey(Outcome.FAILED)) {
			// The suppliers defer formatting the map until the log level is enabled.
			LOGGER.warn("V2CP refresh left protection keys unrefreshed: {}", () -> outcomes);
		} else {
			LOGGER.info("V2CP refresh finished: {}", () -> outcomes);
		}
	}

	/**
	 * Refreshes one protection key with the V2CP resolved for it.
	 *
	 * @param protectionKeyId the key to refresh
	 * @return what the refresh achieved for this key
	 */
	public Outcome refresh(String protectionKeyId) {
		// The catch covers both resolving and applying, so a sentinel failure thrown by the update
		// still counts as ALREADY_APPLIED.
		try {
			return v2cpSource.apply(protectionKeyId)
					.map(v2cp -> apply(v2cp, protectionKeyId))
					.orElse(Outcome.NOTHING_TO_APPLY);
		} catch (RuntimeException e) {
			return outcomeOfFailure(protectionKeyId, e);
		}
	}

	/** A per-key failure must never break the refresh of the remaining keys. */
	private static Outcome outcomeOfFailure(String protectionKeyId, RuntimeException e) {
		// Only a LicenseServiceException whose info carries status 65 matches. Missing info maps
		// to -1, which never matches.
		if (sentinelStatus(e) == UPDATE_ALREADY_ADDED) {
			LOGGER.debug("Protection key {} already carries this V2CP", () -> protectionKeyId);
			return Outcome.ALREADY_APPLIED;
		}
		LOGGER.warn(() -> "Leaving protection key " + protectionKeyId + " unrefreshed", e);
		return Outcome.FAILED;
	}

	private Outcome apply(String v2cp, String protectionKeyId) {
		LOGGER.debug("Protection key {} refreshes with V2CP {}", () -> protectionKeyId, () -> v2cp);
		// APPLIED is reported only if the consumer returns without throwing.
		update.accept(v2cp);
		return Outcome.APPLIED;
	}

	/** A storage that can not be read yields no keys instead of failing. */
	private Set<String> keysInSecureStorage() {
		try {
			return protectionKeyIds.get();
		} catch (RuntimeException e) {
			LOGGER.warn("Could not list the protection keys to refresh", e);
			return Set.of();
		}
	}

	/**
	 * Reads the sentinel status attached to the failure, as far as one can be
	 * pulled out of the exception.
	 */
	private static int sentinelStatus(RuntimeException failure) {
		return failure instanceof LicenseServiceException licenseFailure
			? Optional.ofNullable(licenseFailure.getLicenseServiceInfo())
					.map(LicenseServiceInfo::getStatusCode)
					.orElse(NO_SENTINEL_STATUS)
			: NO_SENTINEL_STATUS;
	}
}
