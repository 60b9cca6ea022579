/*
 * Keeps the state of one license service on top of a HaspService: the product reached through an
 * identification feature, its features by name, and the open feature sessions by name. The
 * configuration calls (configureServiceForProductIdentificationFeature, initializeService,
 * configureAndInitialize) must run first; they fill product, protectionKeyId and featureMap, which
 * loginFeature, the isFeature queries and initializeFeatures read. isEnabled caches per-feature
 * session checks, for good for a fixed whitelist and for ten seconds otherwise, and logInAgain
 * builds on it for isLicenseValid and checkLicenseValidity. stop logs out the product's features
 * and releases the HaspService.
 */
package ag.leonardo.licensefacade.internal;

import ag.leonardo.licensefacade.api.LicenseServiceException;
import ag.leonardo.licensefacade.api.LicenseStatusCode;
import ag.leonardo.licensefacade.api.LicenseStatusInformation;
import ag.leonardo.licensefacade.api.NoFeatureException;
import ag.leonardo.licensefacade.api.ServiceConfiguration;
import ag.leonardo.licensefacade.api.model.Feature;
import ag.leonardo.licensefacade.api.model.LicenseServiceInfo;
import ag.leonardo.licensefacade.api.model.Product;
import ag.leonardo.licensefacade.api.model.SessionContext;
import ag.leonardo.licensefacade.api.service.HaspService;
import ag.leonardo.licensefacade.api.ui.dialogs.LicenseDataDialog;
import ag.leonardo.licensefacade.api.ui.dialogs.LicenseDataMode;
import ag.leonardo.licensefacade.internal.config.ConfigContainer;
import ag.leonardo.licensefacade.internal.model.EncryptionKeySearch;
import ag.leonardo.licensefacade.internal.model.EncryptionKeys;
import ag.leonardo.licensefacade.internal.model.HaspSessionContext;
import ag.leonardo.licensefacade.internal.util.SentinelOverride;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import lombok.Getter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class LicenseServiceBase {

	/** Cached results of feature status checks; whitelisted features keep theirs, the rest expire after a short TTL. */
	private final Map<String, Relogin> featureStatusCache = new ConcurrentHashMap<>();

    /**
     * Expiry instant in epoch milliseconds for each non-whitelisted entry of featureStatusCache;
     * cachedStatus treats a missing or passed instant as stale.
     */
    private final Map<String, Long> featureStatusExpiry = new ConcurrentHashMap<>();

	/**
	 * Open sessions by feature name: an entry lives from a successful loginFeature until a
	 * logoutFeature that the HaspService reports as successful.
	 */
	protected Map<String, SessionContext> sessionsMap = new HashMap<>();

	/**
	 * Features of the current product by name, rebuilt by updateLicenseServiceModel; findFeature
	 * looks here before asking the HaspService.
	 */
	protected Map<String, Feature> featureMap = new HashMap<>();

	/**
	 * Never assigned in this class, so subclasses provide it.
	 */
	protected HaspService haspService;

	/**
	 * The key-reader lambda reads haspService only when the search runs, so it sees the value a
	 * subclass assigns after this initializer has run.
	 */
	private final EncryptionKeySearch encryptionKeySearch =
			new EncryptionKeySearch(
					keyId -> haspService.readEncryptionKeys(keyId), this::findProtectionKeysCarryingIdentificationFeature);

	/**
	 * An empty Optional makes findEncryptionKeys fall back to the key search.
	 */
	private final Supplier<Optional<String>> encryptionKeysOverride;

	/**
	 * For these names isEnabled keeps its first result until invalidateCachedStatus removes it,
	 * instead of only for FEATURE_STATUS_CACHE_TTL_MS.
	 */
	private static final Set<String> FEATURE_STATUS_WHITELIST = Set.of(
			"leo-suva",
			"leo-mobiliar",
			"leo-unibern",
			"leo-demo",
			"leo-suvademo",
			"leo-vertigo",
			"leo-vertigo-2"
	);

	private static final long FEATURE_STATUS_CACHE_TTL_MS = 10000;

	@Getter
	protected String protectionKeyId;

	@Getter
	protected Product product;

	protected Feature identificationFeature;

	protected ServiceConfiguration configuration;

	private LicenseDataDialog licenseDataDialog;

	private static final Logger LOGGER = LogManager.getLogger(LicenseServiceBase.class);

	protected LicenseServiceBase(ServiceConfiguration configuration) {
		// SentinelOverride.of runs once here, while content is called through the method reference
		// on every findEncryptionKeys.
		this(configuration, SentinelOverride.of(SentinelOverride.Subject.ENCRYPTION_KEYS)::content);
	}

	/**
	 * @param encryptionKeysOverride source of encryption keys that take the place of the ones read
	 *     from the sentinel. The public constructor reads the file
	 *     {@link SentinelOverride.Subject#ENCRYPTION_KEYS} names.
	 */
	LicenseServiceBase(ServiceConfiguration configuration,
			Supplier<Optional<String>> encryptionKeysOverride) {
		this.configuration = configuration;
		this.encryptionKeysOverride = encryptionKeysOverride;
		ConfigContainer.INSTANCE.add(configuration.getConfigLoader());
	}

	/**
	 * Shows the startup warnings about the identification feature to the given owner.
	 */
	public void showStartupWarnings(Component owner) {
		// A supplier is passed rather than the value, so the notifier reads whatever
		// identificationFeature holds at the moment it asks.
		StartupWarningNotifier.of(configuration, () -> identificationFeature).showTo(owner);
	}

	/**
	 * An already open session is returned without contacting the HaspService. Otherwise only names
	 * present in featureMap can be logged in, and the new session is stored for reuse.
	 */
	public SessionContext loginFeature(String featureName) throws LicenseServiceException {
		if (sessionsMap.containsKey(featureName)) {
			return sessionsMap.get(featureName);
		} else if (featureMap.containsKey(featureName)) {
			Feature f = featureMap.get(featureName);
			// When the HaspService serves secure storage from a file, the session is built locally
			// instead of by a sentinel login.
			SessionContext sessionContext = haspService.servesSecureStorageFromFile()
					? sessionWithoutSentinel(featureName, f)
					: haspService.loginFeature(featureName, this.protectionKeyId, f);
			sessionsMap.put(featureName, sessionContext);
			return sessionContext;
		} else {
			Throwable cause = new NoFeatureException(
					String.format(Messages.getString("LicenseServiceBase.0"), featureName), featureName);
			throw new LicenseServiceException(cause);
		}
	}

	private SessionContext sessionWithoutSentinel(String featureName, Feature feature) {
		SessionContext context = new SessionContext(HaspSessionContext.withoutSentinel(
				featureName, this.protectionKeyId, feature));
		context.setFeature(feature);
		return context;
	}

	/**
	 * Returns false when no session is open; on a reported failure the session stays in
	 * sessionsMap, and a later loginFeature returns it unchanged.
	 */
	public boolean logoutFeature(String featureName) throws LicenseServiceException {
		boolean success = false;
		if (sessionsMap.containsKey(featureName)) {
			SessionContext ctx = sessionsMap.get(featureName);
			success = haspService.logoutFeature(ctx.getSessionContextId());
			if (success) {
				sessionsMap.remove(featureName);
			}
		}
		return success;
	}

	/**
	 * True only when a session exists and its check does not throw; a failed check surfaces as the
	 * thrown exception.
	 */
	public boolean featureSessionChecked(String featureName) throws LicenseServiceException {
		if (sessionsMap.containsKey(featureName)) {
			haspService.checkFeatureSession(sessionsMap.get(featureName).getSessionContextId());
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Unknown names throw a LicenseServiceException that wraps a NoFeatureException.
	 */
	public boolean isFeatureUsable(String featureName) throws LicenseServiceException {
		Feature feature = findFeature(featureName);
		if (feature != null) {
			return feature.isUsable();
		}
		throw new LicenseServiceException(new NoFeatureException(String.format(Messages.getString("LicenseServiceBase.1"), //$NON-NLS-1$
				featureName), featureName));
	}

	public boolean isProvisional() throws LicenseServiceException {
		Feature feature = getProductIdentificationFeature();
		if (feature != null) {
			return feature.isProvisional();
		} else {
			Throwable cause = new NoFeatureException(Messages.getString("LicenseServiceBase.2"), null);
			throw new LicenseServiceException(cause);
		}
	}

	public boolean isTimeBased() throws LicenseServiceException {
		Feature feature = getProductIdentificationFeature();
		if (feature != null) {
			return feature.isTimeBasedLicense();
		} else {
			Throwable cause = new NoFeatureException(Messages.getString("LicenseServiceBase.2"), null);
			throw new LicenseServiceException(cause);
		}
	}

	public Feature getProductIdentificationFeature() throws LicenseServiceException {
		return identificationFeature;
	}

	public boolean isFeatureExpired(String featureName) throws LicenseServiceException {
		Feature feature = findFeature(featureName);
		if (feature != null) {
			return feature.isExpired();
		}
		throw new NoFeatureException(String.format(Messages.getString("LicenseServiceBase.1"), featureName), featureName);
	}

	public boolean isFeatureLocked(String featureName) throws LicenseServiceException {
		Feature feature = findFeature(featureName);
		if (feature != null) {
			return feature.isLocked();
		}
		throw new NoFeatureException(String.format(Messages.getString("LicenseServiceBase.1"), featureName), featureName);
	}

	public boolean isFeatureDisabled(String featureName) throws LicenseServiceException {
		Feature feature = findFeature(featureName);
		if (feature != null) {
			return feature.isDisabled();
		}
		throw new NoFeatureException(String.format(Messages.getString("LicenseServiceBase.1"), featureName), featureName);
	}

	/**
	 * A feature fetched from the HaspService is returned but not added to featureMap.
	 */
	private Feature findFeature(String featureName) {
		Feature cached = this.featureMap.get(featureName);
		return cached != null ? cached
				: haspService.getFeatureForProtectionKey(featureName, this.protectionKeyId);
	}

	public void release() {
		if (haspService != null) {
			haspService.release();
		}
	}

	/**
	 * An override replaces the search entirely and must hold at least one key; with no override
	 * EncryptionKeySearch runs.
	 */
	public EncryptionKeys findEncryptionKeys() {
		return encryptionKeysOverride
				.get()
				.map(LicenseServiceBase::requireKeysFromFile)
				.orElseGet(encryptionKeySearch::findKeys);
	}

	/**
	 * Parses the keys from the override file. A file that holds no key entry is rejected, since it
	 * could not be told apart from an installation that holds no keys.
	 */
	private static EncryptionKeys requireKeysFromFile(String memoryContent) {
		EncryptionKeys keys = EncryptionKeys.parseFromMemoryArea(memoryContent);
		if (keys.containsNoKeys()) {
			throw new LicenseServiceException("No LEOENCRYPT[_Vn]=key entry in the file named by "
					+ SentinelOverride.Subject.ENCRYPTION_KEYS.property()
					+ ": an installation that holds no keys reads the same, so the file cannot say nothing");
		}
		return keys;
	}

	/**
	 * The current protection key, followed by every protection key found that carries the
	 * identification feature.
	 */
	private List<String> findProtectionKeysCarryingIdentificationFeature() {
		String featureName = configuration.getIdentificationFeatureName();
		return Stream.concat(
						Stream.of(protectionKeyId),
						haspService.findProtectionKeysWithFeature(featureName).stream())
				.toList();
	}

	/**
	 * A null feature leaves all state untouched and returns false. Otherwise featureMap is cleared
	 * before the product check, so a feature without a parent product leaves the map empty and
	 * product null, then throws. When two features share a name, the last one wins.
	 */
	protected boolean updateLicenseServiceModel(Feature identificationFeature, String featureName)
			throws LicenseServiceException {
		if (identificationFeature != null) {
			this.featureMap.clear();
			this.product = identificationFeature.getParentProduct();
			if (this.product != null) {
				this.protectionKeyId = identificationFeature.getProtectionKeyId();
				for (Feature f : this.product.getFeatures()) {
					this.featureMap.put(f.getName(), f);
				}
				return true;
			} else {
				throw new LicenseServiceException(
						String.format(Messages.getString("LicenseServiceBase.3"), featureName));
			}
		}
		return false;
	}

	public boolean configureServiceForProductIdentificationFeature(String featureName)
			throws LicenseServiceException {
		// The field is assigned before the null check, so a failed lookup stores null here, and
		// clearServiceModel then resets the rest before the exception.
		identificationFeature = haspService.getProductIdentificationFeature(featureName);
		if (identificationFeature != null) {
			return updateLicenseServiceModel(identificationFeature, featureName);
		}
		clearServiceModel();
		throw new LicenseServiceException(new NoFeatureException(
				String.format(Messages.getString("LicenseServiceBase.1"), featureName), featureName));
	}

	private void clearServiceModel() {
		identificationFeature = null;
		this.featureMap.clear();
		this.product = null;
		this.protectionKeyId = "";
	}

	/**
	 * Reads the identification feature from the sentinel and, when it is usable, logs in every
	 * feature of the product.
	 *
	 * @return whether the identification feature is usable
	 */
	protected boolean configureAndInitialize(String featureName) throws LicenseServiceException {
		// Throws when the identification feature is missing; otherwise isFeatureUsable finds it in
		// the freshly filled featureMap.
		configureServiceForProductIdentificationFeature(featureName);
		if (isFeatureUsable(featureName)) {
			initializeFeatures();
			return true;
		}
		return false;
	}

	/**
	 * Reads the identification feature and, when it is usable, logs in the features of its product;
	 * otherwise the product is dropped. Does nothing when the feature is not found.
	 */
	protected void initializeService(String featureName) throws LicenseServiceException {
		identificationFeature = haspService.getProductIdentificationFeature(featureName);
		if (identificationFeature == null) {
			return;
		}
		// With a non-null feature updateLicenseServiceModel returns true or throws, so the else
		// branch runs only for an unusable feature; the null product then makes
		// initializeFeatures, logoutAllFeatures and stop skip their feature loops.
		if (updateLicenseServiceModel(identificationFeature, featureName) && isFeatureUsable(featureName)) {
			initializeFeatures();
		} else {
			product = null;
		}
	}

	public void initializeFeatures() throws LicenseServiceException {
		if (product != null) {
			// Because loginIfUsable rethrows without a throws clause, LicenseServiceException is
			// unchecked; a rethrow for the identification feature leaves forEach and skips the
			// remaining features.
			product.getFeatures().forEach(f -> loginIfUsable(f.getName()));
		}
	}

	private void loginIfUsable(String featureName) {
		LOGGER.info(() -> "Initializing feature " + featureName);
		try {
			if (isFeatureUsable(featureName)) {
				loginFeature(featureName);
			}
		} catch (LicenseServiceException e) {
			LOGGER.error(() -> "Feature " + featureName + " stays unavailable: "
					+ getStatusAndDescription(e.getLicenseServiceInfo()), e);
			// Other features may fail on their own; a failing identification feature aborts the initialization.
			if (featureName.equals(configuration.getIdentificationFeatureName())) {
				throw e;
			}
		}
	}

	/**
	 * Description "Not found" with code 7 gives "Not found (Code 7)"; null info gives the empty
	 * string.
	 */
	protected static String getStatusAndDescription(LicenseServiceInfo licenseServiceInfo) {
		return (licenseServiceInfo != null)
				? licenseServiceInfo.getStatusDescription() + " (Code " + licenseServiceInfo.getStatusCode() + ")"
				: "";
	}

	/**
	 * Works in epoch seconds and rounds days up. With an expiration date the remainder is clamped
	 * at zero: 90000 s ahead gives 90000 / 86400 = 1.04, so 2 days, and a past date gives 0.
	 * Without one, the result is total time minus the time since start, and it can go negative: a
	 * total of 86400 s started 172800 s ago gives -1. An unknown start counts from now and an
	 * unknown total as 0; other non-numeric text throws NumberFormatException.
	 */
	public static long getRemainingDays(Feature feature) {
		long now = (new Date().getTime() / 1000);
		long totalTimeInSeconds = 0;
		long start = now;
		long expiration = 0;
		String expirationDate = feature.getExpirationDate();
		if (!"null".equals(expirationDate)) {
			expiration = Long.parseLong(expirationDate);
			long remainingSeconds = Math.max(expiration - now, 0);
			return ((long) Math.ceil(remainingSeconds / 60.0 / 60 / 24));
		} else {
			String startTime = feature.getTimeStart();
			if (!"null".equals(startTime) && !"uninitialized".equals(startTime)) {
				start = Long.parseLong(startTime);
			}
			String totalTime = feature.getTotalTime();
			if (!"null".equals(totalTime) && !"uninitialized".equals(totalTime)) {
				totalTimeInSeconds = Long.parseLong(totalTime);
			}
			long remainingSeconds = totalTimeInSeconds - (now - start);
			return ((long) Math.ceil(remainingSeconds / 60.0 / 60 / 24));
		}
	}

	/**
	 * Non-whitelisted names are served from the cache while fresh; otherwise they are rechecked
	 * and stamped with a new ten-second expiry.
	 */
	public boolean isEnabled(String featureName) {
		if (FEATURE_STATUS_WHITELIST.contains(featureName)) {
			// computeIfAbsent stores the first check's result, confirmed or not, and reuses it.
			return featureStatusCache.computeIfAbsent(featureName, this::checkFeature).confirmed();
		}
		return cachedStatus(featureName)
				.orElseGet(() -> {
					Relogin status = checkFeature(featureName);
					featureStatusCache.put(featureName, status);
					featureStatusExpiry.put(featureName, System.currentTimeMillis() + FEATURE_STATUS_CACHE_TTL_MS);
					return status.confirmed();
				})
				.booleanValue();
	}

	/**
	 * Cached answer to {@link #isEnabled(String)}, while it is current: whitelisted features keep
	 * theirs for good, the rest only while fresh. Empty when the feature was never checked or the
	 * answer went stale.
	 */
	protected Optional<Boolean> cachedStatus(String featureName) {
		Relogin cached = featureStatusCache.get(featureName);
		if (cached == null) {
			return Optional.empty();
		}
		if (FEATURE_STATUS_WHITELIST.contains(featureName)) {
			return Optional.of(Boolean.valueOf(cached.confirmed()));
		}
		Long expiry = featureStatusExpiry.get(featureName);
		// The comparison is strict, so at exactly the expiry instant the entry already counts as
		// stale.
		return expiry != null && System.currentTimeMillis() < expiry
				? Optional.of(Boolean.valueOf(cached.confirmed()))
				: Optional.empty();
	}

	/**
	 * Discards the cached answer, so the next {@link #isEnabled(String)} rechecks the feature.
	 */
	protected void invalidateCachedStatus(String featureName) {
		featureStatusCache.remove(featureName);
		featureStatusExpiry.remove(featureName);
	}

	private Relogin checkFeature(String featureName) {
		try {
			// No open session gives LOST; a throwing check gives a failed Relogin carrying the
			// sentinel's status info, which failedSessionCheck can report later.
			return featureSessionChecked(featureName) ? Relogin.CONFIRMED : Relogin.LOST;
		} catch (LicenseServiceException e) {
			LOGGER.error(() -> getStatusAndDescription(e.getLicenseServiceInfo()), e);
			return new Relogin(false, e.getLicenseServiceInfo());
		}
	}

	public void stop() {
		if (product != null) {
			// Features are logged out only while a product is set, but release runs in every case.
			logoutAllFeatures();
		}
		release();
	}

	/**
	 * Logs out all features of the current product.
	 * Exceptions from/during the feature logout are logged as warning.
	 */
	public void logoutAllFeatures() {
		if (product != null) {
			List<Feature> features = product.getFeatures();
			for (Feature f : features) {
				try {
					// Each failure is logged, and the loop continues with the next feature.
					logoutFeature(f.getName());
				} catch (LicenseServiceException e) {
					LOGGER.warn(getStatusAndDescription(e.getLicenseServiceInfo()), e);
				}
			}
		}
	}

	/**
	 * Keeps one dialog at most: closing its window clears the field so the next call builds a new
	 * one, and an open dialog is brought to the front. Both paths then apply the mode and show it.
	 */
	public LicenseDataDialog launchLicenseDataDialog(LicenseDataMode mode) {
		if (licenseDataDialog == null) {
			licenseDataDialog = new LicenseDataDialog(null, this, configuration, true);
			licenseDataDialog.addWindowListener(new WindowAdapter() {
                @Override
				public void windowClosed(WindowEvent e) {
					licenseDataDialog = null;
				}
			});
		} else {
			licenseDataDialog.toFront();
		}

		licenseDataDialog.setMode(mode);
		licenseDataDialog.setVisible(true);
		return licenseDataDialog;
	}

	public String readSupportInformation() throws LicenseServiceException {
		return haspService.getSecureStorageAsProductOutputFormatStringFullScope();
	}

	public abstract String readLicenseUpgradeInformation(String featureName) throws LicenseServiceException;

	/**
	 * Simple license up/down check by logging into the identification feature again.
	 *
	 * @return true if the relevant feature is usable.
	 */
	public boolean isLicenseValid(String identificationFeatureName) {
		return logInAgain(identificationFeatureName).confirmed();
	}

	/**
	 * A confirmed relogin maps to NODE_OK; any other outcome maps to lostLicenseStatus with the
	 * recorded failure.
	 */
	public LicenseStatusInformation checkLicenseValidity(String identificationFeatureName) {
		Relogin relogin = logInAgain(identificationFeatureName);
		return relogin.confirmed()
				? confirmedLicenseStatus()
				: lostLicenseStatus(identificationFeatureName, relogin.loginFailure());
	}

	/**
	 * Logs into the feature on the sentinel again. A feature session whose status check has failed
	 * is reported as lost without logging in again.
	 */
	private Relogin logInAgain(String identificationFeatureName) {
		// With a session already open, a failing status check, possibly cached for ten seconds or
		// for good when whitelisted, ends here without a new login. A passing check logs out
		// first, so loginFeature opens a fresh session; if that logout fails, the old session
		// stays and loginFeature returns it.
		if (sessionsMap.containsKey(identificationFeatureName)) {
			if (!isEnabled(identificationFeatureName)) {
				return failedSessionCheck(identificationFeatureName);
			}
			logOutQuietly(identificationFeatureName);
		}
		try {
			loginFeature(identificationFeatureName);
			// A login that succeeds still counts as lost when the feature is not usable.
			return isFeatureUsable(identificationFeatureName) ? Relogin.CONFIRMED : Relogin.LOST;
		} catch (LicenseServiceException e) {
			return new Relogin(false, e.getLicenseServiceInfo());
		}
	}

	private void logOutQuietly(String featureName) {
		try {
			logoutFeature(featureName);
		} catch (LicenseServiceException logoutProblem) {
			LOGGER.info(String.format(Messages.getString("LicenseServiceBase.4"), featureName), logoutProblem);
		}
	}

	/**
	 * The cached failed status check of the feature, or {@link Relogin#LOST} when none is cached.
	 */
	private Relogin failedSessionCheck(String featureName) {
		// Keeps a cached entry only when it is a failure, so its loginFailure info reaches the
		// caller; a missing or confirmed entry becomes LOST without info.
		return Optional.ofNullable(featureStatusCache.get(featureName))
				.filter(Predicate.not(Relogin::confirmed))
				.orElse(Relogin.LOST);
	}

	protected LicenseStatusInformation confirmedLicenseStatus() {
		return new LicenseStatusInformation(LicenseStatusCode.NODE_OK, "");
	}

	protected LicenseStatusInformation lostLicenseStatus(
			String identificationFeatureName,
			LicenseServiceInfo loginFailure) {
		// A failure without info gives UNKNOWN with an empty text.
		return new LicenseStatusInformation(
				LicenseStatusCode.UNKNOWN, getStatusAndDescription(loginFailure));
	}

	/**
	 * The feature as the sentinel currently holds it, or null when it cannot be read.
	 */
	protected Feature currentFeatureOrNull(String featureName) {
		try {
			return haspService.getFeatureForProtectionKey(featureName, this.protectionKeyId);
		} catch (LicenseServiceException unreadable) {
			LOGGER.warn(() -> "Could not read feature " + featureName + " to name the lost license",
					unreadable);
			// The read failure is logged and swallowed, so callers only have to handle null.
			return null;
		}
	}

	/**
	 * What a login attempt learned from the sentinel: whether it confirmed the feature, and -- on
	 * failure -- why.
	 */
	private record Relogin(boolean confirmed, LicenseServiceInfo loginFailure) {

		/**
		 * Shared outcomes without failure details; failures that carry sentinel info are built
		 * fresh.
		 */
		static final Relogin CONFIRMED = new Relogin(true, null);

		static final Relogin LOST = new Relogin(false, null);
	}
}
