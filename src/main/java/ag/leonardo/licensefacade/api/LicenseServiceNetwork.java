/*
 * Provides license checks against a network license server, with an optional detached mode that
 * uses the protection key on this machine instead. The constructor parses and resolves the
 * configured server address, hands both forms to a HaspService and initializes the service only
 * when that server is reachable. start picks a flex path, which tries startDetached and then falls
 * back to a feature found on the local key, or a server path that needs the remote server.
 * setDetached points the shared haspService at localhost or back at the remote server, so
 * detach-related calls depend on that order. Failures are turned into LicenseStatusInformation by
 * the diagnosis helpers at the end.
 */
package ag.leonardo.licensefacade.api;

import ag.leonardo.licensefacade.api.model.Feature;
import ag.leonardo.licensefacade.api.model.LicenseManager;
import ag.leonardo.licensefacade.api.model.LicenseServiceInfo;
import ag.leonardo.licensefacade.api.service.HaspService;
import ag.leonardo.licensefacade.internal.LicenseServiceBase;
import ag.leonardo.licensefacade.internal.model.UnusableLicenseReport;
import ag.leonardo.licensefacade.internal.util.AccIdentityRegistration;
import ag.leonardo.licensefacade.internal.util.HaspIniManager;
import ag.leonardo.licensefacade.internal.util.HaspScope;
import ag.leonardo.licensefacade.internal.util.LicenseServerAddress;
import ag.leonardo.licensefacade.internal.util.NetworkUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import lombok.Getter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LicenseServiceNetwork extends LicenseServiceBase implements LicenseService {
	private static final Logger LOGGER = LogManager.getLogger(LicenseServiceNetwork.class);
	/**
	 * Used only by getUnixTimeAsDateString, so expiry dates in status texts use the German medium
	 * date pattern.
	 */
	private static final DateFormat DATE_FORMAT = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.GERMAN);
	/**
	 * Appended to the redacted server address by sentinelToSentinelStatus.
	 */
	private static final String SENTINEL_TO_SENTINEL_CAUSE = " not reachable via local Sentinel";

	/**
	 * Compared with LicenseServiceInfo.getStatusCode in start, startDetached and lostLicenseStatus
	 * to report NET_TOO_MANY_USERS.
	 */
	private static final int HASP_TOO_MANY_USERS = 38;

	/**
	 * Changed only through setDetached, which also retargets haspService.
	 */
	@Getter
	private boolean detached;
	private LicenseServerAddress parsedLicenseServerAddress;
	/**
	 * Null when the host could not be resolved; isLicenseServerAvailable,
	 * isFlexOrHasReachableRemoteLicenseServer and determineLicenseServerIssueStatus all treat null
	 * as no server.
	 */
	private InetAddress configuredLicenseServerAddress;
	/**
	 * The server haspService talks to while detached.
	 */
	private InetAddress localhostAddress;
	/**
	 * Set in start; until then it is false, so the reachability guards probe the network.
	 */
	private boolean isFlex;// true when the network type property is "flex"
	public static final String FLEX_STR = "flex";
	public static final String SERVER_STR = "server";

	/**
	 * init must run first because it fills the address fields and haspService that the
	 * reachability check and initializeService use. When the server is unreachable nothing is
	 * initialized here, and startServer later configures on demand because product is still null.
	 */
	public LicenseServiceNetwork(ServiceConfiguration config) throws LicenseServiceException {
		super(config);
		init(config);
		if (NetworkUtils.isReachable(parsedLicenseServerAddress, configuredLicenseServerAddress)) {
			this.initializeService(config.getIdentificationFeatureName());
		}
	}

	/**
	 * Reads the identification feature from the local key and switches to detached mode before
	 * updating the model; start and startDetached treat the returned boolean as whether a detached
	 * feature exists.
	 */
	public boolean configureServiceForDetachedProductIdentificationFeature(String productIdentificationFeatureName) throws LicenseServiceException {
		this.identificationFeature = getProductIdentificationFeatureForDetachedProtectionKey(productIdentificationFeatureName);
		setDetached(true);
		return updateLicenseServiceModel(this.identificationFeature, productIdentificationFeatureName);
	}

	/**
	 * The address is parsed and resolved before any field changes, so a failure leaves the
	 * previous server in place. Both an unresolvable host and a parse IllegalArgumentException
	 * surface as LicenseServiceException.
	 */
	public void setLicenseServer(String url) {
		try {
			LicenseServerAddress parsed = LicenseServerAddress.parse(url);
			InetAddress resolved = NetworkUtils.resolveHost(parsed);
			if (resolved == null) {
				throw new LicenseServiceException(new UnknownHostException(parsed.redacted()));
			}
			this.parsedLicenseServerAddress = parsed;
			this.configuredLicenseServerAddress = resolved;
			this.haspService.setCurrentLicenseServer(parsed, resolved);
			AccIdentityRegistration.registerIfNeeded(parsed);
		} catch (IllegalArgumentException e) {
			throw new LicenseServiceException(e);
		}
	}

	public String getCurrentLicenseServerIp() {
		return this.haspService.getCurrentLicenseServer().getHostAddress();
	}

	public void detach(String productIdentificationFeatureName) throws LicenseServiceException {
		// Passes 500 as detachTimeSeconds.
		detach(500L, productIdentificationFeatureName);
	}

	/**
	 * setDetached(true) runs before the cleanup call, so the expired-feature search goes to the
	 * localhost server, not the remote one.
	 */
	public void detach(long detachTimeSeconds, String productIdentificationFeatureName) throws LicenseServiceException {
		this.haspService.detach(getProtectionKeyId(), getProduct().getId(), detachTimeSeconds);
		setDetached(true);

		this.haspService.searchAndDeleteExpiredAttachedProductIdentificationFeature(productIdentificationFeatureName);
	}

	/**
	 * Leaves detached mode, which points haspService back at the configured remote server.
	 */
	public void cancelDetach() throws LicenseServiceException {
		this.haspService.cancelDetach(getProtectionKeyId());
		setDetached(false);
	}

	public boolean isLicenseServerAvailable() throws LicenseServiceException {
		if (configuredLicenseServerAddress == null) {
			return false;
		}

		if (isAccHostedSentinel()) {
			return true;
		}

		List<LicenseManager> managers = getLicenseManagerList();
		String licenseServerIp = this.configuredLicenseServerAddress.getHostAddress();

		// The joined, de-duplicated list is only used in log messages.
		String found = managers.stream().map(LicenseManager::getIp).distinct().collect(Collectors.joining(", "));
		LOGGER.info("Found the following license server(s) (local and remote): {}", () -> found);

		if (managers.stream().anyMatch(lm -> lm.getIp().equals(licenseServerIp))) {
			return true;
		}

		LOGGER.error("Requested license server {} not found. Only found: {}", () -> configuredLicenseServerAddress, () -> found);
		return false;
	}

	@Override
	public String readLicenseUpgradeInformation(String protectionKey) throws LicenseServiceException {
		// Same text for every protection key.
		return "no upgrade information for network license";
	}

	public Feature getFeatureForProtectionKey(String featureName, String protectionKeyId) throws LicenseServiceException {
		return haspService.getFeatureForProtectionKey(featureName, protectionKeyId);
	}

	public Feature getFeatureForCurrentProtectionKey(String featureName) throws LicenseServiceException {
		return getFeatureForProtectionKey(featureName, this.protectionKeyId);
	}

	public List<LicenseManager> getLicenseManagerList() throws LicenseServiceException {
		return haspService.getLicenseServers();
	}

	public void setProtectionKeyId(String protectionKeyId) {
		this.protectionKeyId = protectionKeyId;
	}

	/**
	 * Turning detached off restores the parsed and resolved remote address, which may still be
	 * null if it never resolved.
	 */
	public void setDetached(boolean detached) {
		this.detached = detached;

		if (detached) {
			this.haspService.setCurrentLicenseServer(localhostAddress);
		} else {
			this.haspService.setCurrentLicenseServer(this.parsedLicenseServerAddress, this.configuredLicenseServerAddress);
		}
	}

	@Override
	public LicenseStatusInformation start() {
		try {
			// Compared ignoring case, so "FLEX" selects flex; any other value, including null,
			// selects the server path.
			isFlex = FLEX_STR.equalsIgnoreCase(configuration.getNetworkTypeProperty());
			// Availability is computed once and given to both paths so they work from the same
			// answer.
			boolean licenseServerAvailable = isLicenseServerAvailable();
			return isFlex ? startFlex(licenseServerAvailable) : startServer(licenseServerAvailable);
		} catch (LicenseServiceException e) {
			// Only two failures become a status, too many users and a credentialed address whose
			// cause is NoFeatureException; everything else is rethrown.
			LicenseServiceInfo info = e.getLicenseServiceInfo();
			if (info != null && info.getStatusCode() == HASP_TOO_MANY_USERS)
				return new LicenseStatusInformation(LicenseStatusCode.NET_TOO_MANY_USERS, getStatusAndDescription(info));

			// license server address with credentials, but no feature found
			if (this.parsedLicenseServerAddress != null && this.parsedLicenseServerAddress.hasCredentials()
					&& e.getCause() instanceof NoFeatureException) {
				return new LicenseStatusInformation(LicenseStatusCode.NET_NO_LICENSE_FOUND,
						"No license found for " + this.parsedLicenseServerAddress.redacted());
			}
			throw e;
		}
	}

	private LicenseStatusInformation startFlex(boolean licenseServerAvailable) throws LicenseServiceException {
		// The lease may detach the feature from the server onto the local key; a NET_OK result
		// needs no further checks.
		LicenseStatusInformation startDetachedResult = startDetached(getLeaseTimeInDays(), licenseServerAvailable);

		if (startDetachedResult.getStatus().equals(LicenseStatusCode.NET_OK)) {
			return startDetachedResult;
		}

		// Looks again at the local key, because startDetached may have failed after detaching or
		// with an exception.
		boolean hasDetachedFeature = configureServiceForDetachedProductIdentificationFeature(getIdentificationFeatureName());

		if (!hasDetachedFeature && !licenseServerAvailable) {
			return determineLicenseServerIssueStatus(licenseServerAvailable);
		}

		// The server was available but nothing is on the local key, so the startDetached status is
		// passed on unchanged.
		if (!hasDetachedFeature) {
			return startDetachedResult;
		}

		if (isFeatureExpired(getIdentificationFeatureName())) {
			Feature feature = getFeatureForCurrentProtectionKey(getIdentificationFeatureName());
			return new LicenseStatusInformation(LicenseStatusCode.NET_EXPIRED, getExpirationCause(feature));
		}

		if (isFeatureUsable(getIdentificationFeatureName())) {

			initializeFeatures();
			// Confirms detached mode so haspService keeps using localhost after the features are
			// initialized.
			setDetached(true);
			return new LicenseStatusInformation(LicenseStatusCode.NET_OK, "");
		}

		return unusableOrUnknown(this.identificationFeature);

	}

	private LicenseStatusInformation startServer(boolean licenseServerAvailable) throws LicenseServiceException {
		if (!licenseServerAvailable) {
			return determineLicenseServerIssueStatus(licenseServerAvailable);
		}
		// An existing product skips configureAndInitialize; either way the status is judged from
		// the identificationFeature field that configuration may have set.
		return serverStatus(this.product != null || configureAndInitialize(this.configuration.getIdentificationFeatureName()), identificationFeature);
	}

	/**
	 * chooseServerStatusCode only yields NET_EXPIRED, NET_OK or NET_UNKNOWN, so default covers
	 * NET_UNKNOWN. Example: not initialized and a non-expired feature gives NET_UNKNOWN, then
	 * unusableOrUnknown looks for an unusable-license report.
	 */
	static LicenseStatusInformation serverStatus(boolean productInitialized, Feature identificationFeature) {
		LicenseStatusInformation licenseStatusInformation;
		boolean expired = identificationFeature != null && identificationFeature.isExpired();
		switch (chooseServerStatusCode(productInitialized, expired)) {
			case NET_EXPIRED:
				licenseStatusInformation = new LicenseStatusInformation(LicenseStatusCode.NET_EXPIRED, getExpirationCause(identificationFeature));
				break;
			case NET_OK:
				licenseStatusInformation = new LicenseStatusInformation(LicenseStatusCode.NET_OK, "");
				break;
			default:
				licenseStatusInformation = unusableOrUnknown(identificationFeature);
		}
		return licenseStatusInformation;
	}

	/**
	 * Uses the report UnusableLicenseReport builds for the feature if there is one, otherwise
	 * NET_UNKNOWN with the description for a null info.
	 */
	static LicenseStatusInformation unusableOrUnknown(Feature identificationFeature) {
		return UnusableLicenseReport.of(identificationFeature)
				.orElseGet(() -> new LicenseStatusInformation(LicenseStatusCode.NET_UNKNOWN, getStatusAndDescription(null)));
	}

	/**
	 * Expiration dominates usage: an unusable expired feature should report {@code NET_EXPIRED},
	 * not {@code NET_UNUSABLE_LICENSE}. Expired takes precedence over success, initialization
	 * failure, and unknown classification.
	 */
	public static LicenseStatusCode chooseServerStatusCode(boolean initSuccess, boolean expired) {
		if (expired) {
			return LicenseStatusCode.NET_EXPIRED;
		}
		// Examples: (true, false) gives NET_OK, (false, false) gives NET_UNKNOWN, and any call
		// with expired true gives NET_EXPIRED.
		return initSuccess ? LicenseStatusCode.NET_OK : LicenseStatusCode.NET_UNKNOWN;
	}

	/**
	 * Stops the service only for flex or when the remote license server is reachable.
	 */
	@Override
	public void stop() {
		// For a server setup whose server is unreachable the base stop is skipped entirely.
		if (isFlexOrHasReachableRemoteLicenseServer()) {
			super.stop();
		}
	}

	@Override
	public void triggerV2CUpdate() {
		// NO OP
	}

	@Override
	public void triggerV2CUpdate(String protectionKeyId) {
		// NO OP
	}

	/**
	 * Read from the configuration on every call rather than cached.
	 */
	public String getIdentificationFeatureName() {
		return this.configuration.getIdentificationFeatureName();
	}


	public boolean isDetachConfigurable() {
		return false;
	}

	/**
	 * This overload asks the license managers for availability itself before delegating.
	 */
	public LicenseStatusInformation startDetached(Integer leaseTimeInDays) {
		return startDetached(leaseTimeInDays, isLicenseServerAvailable());
	}

	private LicenseStatusInformation startDetached(Integer leaseTimeInDays, boolean licenseServerAvailable) {
		LicenseServiceInfo licenseServiceInfo = null;
		try {
			// Only with a reachable server and a configured remote feature is detaching tried; an
			// expired feature returns before anything is detached.
			if (licenseServerAvailable && configureServiceForProductIdentificationFeature(getIdentificationFeatureName())) {
				if (identificationFeature.isExpired()) {
					return new LicenseStatusInformation(LicenseStatusCode.NET_EXPIRED,
							getExpirationCause(identificationFeature));
				}
				// A null lease skips detaching, and the flow goes straight to the local key
				// lookup.
				Long leaseTime = getLeaseTime(leaseTimeInDays);
				if (leaseTime != null) {
					detach(leaseTime, getIdentificationFeatureName());
				}
			}

			// Runs whether or not a detach happened, and switches haspService to localhost as a
			// side effect.
			boolean hasDetachedFeature = configureServiceForDetachedProductIdentificationFeature(getIdentificationFeatureName());
			if (!hasDetachedFeature && !licenseServerAvailable)
				return determineLicenseServerIssueStatus(licenseServerAvailable);

			if (!hasDetachedFeature) {
				// The server was reachable but no feature is on the local key.
				return new LicenseStatusInformation(LicenseStatusCode.NET_NO_LICENSE_FOUND, "no license found for " + getIdentificationFeatureName());
			}

			if (isFeatureExpired(getIdentificationFeatureName())) {
				Feature feature = getFeatureForCurrentProtectionKey(getIdentificationFeatureName());
				return new LicenseStatusInformation(LicenseStatusCode.NET_EXPIRED, getExpirationCause(feature));
			}

			if (isFeatureUsable(getIdentificationFeatureName())) {
				initializeFeatures();
				return new LicenseStatusInformation(LicenseStatusCode.NET_OK, "");
			}
		} catch (LicenseServiceException e) {
			licenseServiceInfo = e.getLicenseServiceInfo();
			LOGGER.error(() -> "Detached start failed: " + getStatusAndDescription(e.getLicenseServiceInfo()), e);
			// Status 38 maps to NET_TOO_MANY_USERS and 58 to NET_DETACH_FAILED; other failures
			// fall through to NET_UNKNOWN below.
			if (licenseServiceInfo != null && licenseServiceInfo.getStatusCode() == HASP_TOO_MANY_USERS)
				return new LicenseStatusInformation(LicenseStatusCode.NET_TOO_MANY_USERS, getStatusAndDescription(licenseServiceInfo));
			else if (licenseServiceInfo != null && licenseServiceInfo.getStatusCode() == 58)
				return new LicenseStatusInformation(LicenseStatusCode.NET_DETACH_FAILED, getStatusAndDescription(licenseServiceInfo));
		}
		// Also reached without an exception, when the local feature is neither expired nor usable;
		// licenseServiceInfo is then null.
		return new LicenseStatusInformation(LicenseStatusCode.NET_UNKNOWN, getStatusAndDescription(licenseServiceInfo));


	}

	@Override
	public boolean isEnabled(String identificationFeatureName) {
		// A cached status wins; only on a cache miss is the server probed and the base class
		// asked.
		return cachedStatus(identificationFeatureName)
				.orElseGet(() ->
						isFlexOrHasReachableRemoteLicenseServer() && super.isEnabled(identificationFeatureName)
				);
	}

	/**
	 * Logs the feature out only for flex or a reachable license server; on success its cached
	 * status is invalidated.
	 */
	@Override
	public boolean logoutFeature(String identificationFeatureName) throws LicenseServiceException {
		// Because of the short circuit, the base logout is not tried when the server is
		// unreachable, and the cache is kept whenever nothing was transmitted.
		boolean transmitted = isFlexOrHasReachableRemoteLicenseServer() && super.logoutFeature(identificationFeatureName);
		if (transmitted) {
			invalidateCachedStatus(identificationFeatureName);
		}
		return transmitted;
	}

	/**
	 * Order matters: the key type is set before haspService is created, and resolution may leave
	 * the configured address null, which HaspService receives as is.
	 */
	private void init(ServiceConfiguration config) {
		HaspScope.setKeyType(config.getKeyType());
		this.localhostAddress = NetworkUtils.resolveLocalhost();
		this.parsedLicenseServerAddress = LicenseServerAddress.parse(config.getLicenseServerAddress());
		this.configuredLicenseServerAddress = NetworkUtils.resolveHost(this.parsedLicenseServerAddress);
		AccIdentityRegistration.registerIfNeeded(this.parsedLicenseServerAddress);
		this.haspService = HaspService.createHaspService(config, parsedLicenseServerAddress, configuredLicenseServerAddress);
	}

	/**
	 * @return the identification feature found on the locally attached protection key
	 */
	private Feature getProductIdentificationFeatureForDetachedProtectionKey(String productIdentificationFeatureName)
			throws LicenseServiceException {
		return this.haspService.getProductIdentificationFeatureForAttachedProtectionKey(productIdentificationFeatureName);
	}

	private Long getLeaseTime(Integer leaseTimeInDays) {
		// Days become seconds in long arithmetic, e.g. 7 gives 7 * 24 * 60 * 60 = 604800; null
		// stays null and means no detach.
		return leaseTimeInDays != null ? leaseTimeInDays * 24L * 60 * 60 : null;
	}

	private Integer getLeaseTimeInDays() {
		return this.configuration.getLeaseTimeInDays();
	}

	private static String getExpirationCause(Feature feature) {
		// Holds Unix seconds or the text "null", the latter meaning a time-period license with no
		// fixed date.
		String expirationDateAsUnixTime = feature.getExpirationDate();
		String productFeatureName = feature.getName();
		if (!"null".equals(expirationDateAsUnixTime)) {
			return "License '" + productFeatureName + "' expired on " + getUnixTimeAsDateString(expirationDateAsUnixTime);
		} else
			return "License '" + productFeatureName + "' time period expired";
	}

	private static String getUnixTimeAsDateString(String startDateUnixTime) {
		// Seconds are multiplied by 1000 because Date expects milliseconds.
		return DATE_FORMAT.format(new Date(Long.parseLong(startDateUnixTime) * 1000));
	}

	private boolean isAccHostedSentinel() {
		// Null-safe, so an unparsed address never counts as a hosted Sentinel.
		return this.parsedLicenseServerAddress != null && this.parsedLicenseServerAddress.isAccHostedSentinel();
	}

	/**
	 * True for flex or when the configured license server is reachable.
	 */
	private boolean isFlexOrHasReachableRemoteLicenseServer() {
		// Flex is accepted without any network probe.
		if (isFlex) return true;
		if (this.configuredLicenseServerAddress == null) return false;
		if (NetworkUtils.isReachable(this.parsedLicenseServerAddress, this.configuredLicenseServerAddress)) return true;
		LOGGER.debug("License server {} is unreachable", () -> this.configuredLicenseServerAddress);
		return false;
	}

	/**
	 * Diagnoses why the license server is unavailable: unresolvable host, unreachable host, or
	 * Sentinel-to-Sentinel communication failure. The last case runs the hasp.ini diagnosis,
	 * which may also fix the file.
	 */
	private LicenseStatusInformation determineLicenseServerIssueStatus(boolean licenseServerAvailable) {
		// Needs a parsed address, since redacted() is called first. Checks run from the broadest
		// cause down: unresolved, unreachable, then Sentinel-to-Sentinel. Calling with true for a
		// reachable host throws IllegalStateException.
		String redacted = this.parsedLicenseServerAddress.redacted();

		if (this.configuredLicenseServerAddress == null) {
			return new LicenseStatusInformation(
					LicenseStatusCode.NET_SERVER_NOT_AVAILABLE,
					redacted + " not available/resolvable");
		}

		if (!NetworkUtils.isReachable(this.parsedLicenseServerAddress, this.configuredLicenseServerAddress)) {
			return new LicenseStatusInformation(
					LicenseStatusCode.NET_SENTINEL_NOT_AVAILABLE,
					unreachableCause());
		}

		if (!licenseServerAvailable) {
			return sentinelToSentinelStatus(redacted, HaspIniManager.diagnoseAndFix(this.configuration, this.parsedLicenseServerAddress));
		}

		throw new IllegalStateException("No license server issue found");
	}

	/**
	 * Describes on which port the license server could not be reached: HTTPS for addresses with
	 * credentials, the Sentinel port otherwise.
	 */
	private String unreachableCause() {
		// Addresses with credentials are probed over HTTPS, so the message names that port; others
		// name the Sentinel port.
		String endpoint = this.parsedLicenseServerAddress.hasCredentials()
				? "port " + NetworkUtils.httpsPort(this.parsedLicenseServerAddress) + " (HTTPS)"
				: "port " + NetworkUtils.SENTINEL_PORT;
		return this.parsedLicenseServerAddress.redacted() + " not reachable on " + endpoint;
	}

	@Override
	protected LicenseStatusInformation confirmedLicenseStatus() {
		// Confirmation of a license always reports NET_OK with an empty cause.
		return new LicenseStatusInformation(LicenseStatusCode.NET_OK, "");
	}

	@Override
	protected LicenseStatusInformation lostLicenseStatus(String featureName, LicenseServiceInfo loginFailure) {
		// Reachability is evaluated now; the unreachable text and the feature lookup are passed as
		// suppliers and only run when needed.
		return lostLicenseStatus(isFlexOrHasReachableRemoteLicenseServer(), this::unreachableCause, loginFailure, () -> currentFeatureOrNull(featureName));
	}

	/**
	 * Pure diagnosis used by {@link #lostLicenseStatus}; the reachability result and the
	 * current identification-feature lookup are passed in so the branching is deterministic and testable.
	 */
	static LicenseStatusInformation lostLicenseStatus(boolean licenseServerReachable,
													  java.util.function.Supplier<String> unreachableCause,
													  LicenseServiceInfo loginFailure,
													  java.util.function.Supplier<Feature> currentFeature) {
		// Order sets priority: unreachable beats too many users, which beats expiry. Example:
		// reachable, failure code 38 and an expired feature give NET_TOO_MANY_USERS, and
		// currentFeature is never called.
		if (!licenseServerReachable) {
			return new LicenseStatusInformation(LicenseStatusCode.NET_SENTINEL_NOT_AVAILABLE, unreachableCause.get());
		}
		if (loginFailure != null && loginFailure.getStatusCode() == HASP_TOO_MANY_USERS) {
			return new LicenseStatusInformation(LicenseStatusCode.NET_TOO_MANY_USERS, getStatusAndDescription(loginFailure));
		}
		Feature feature = currentFeature.get();
		if (feature != null && feature.isExpired()) {
			return new LicenseStatusInformation(LicenseStatusCode.NET_EXPIRED, getExpirationCause(feature));
		}
		// Same fallback as unusableOrUnknown, but the NET_UNKNOWN text describes the actual login
		// failure.
		return UnusableLicenseReport.of(feature)
				.orElseGet(() -> new LicenseStatusInformation(LicenseStatusCode.NET_UNKNOWN, getStatusAndDescription(loginFailure)));
	}

	/**
	 * A blank diagnosis yields only the cause; otherwise the diagnosis follows on a new line using
	 * the platform line separator.
	 */
	static LicenseStatusInformation sentinelToSentinelStatus(String redacted, String diagnosis) {
		String cause = redacted + SENTINEL_TO_SENTINEL_CAUSE;
		return new LicenseStatusInformation(
				LicenseStatusCode.NET_SENTINEL_TO_SENTINEL_COMMUNICATION_UNAVAILABLE,
				diagnosis.isBlank() ? cause : cause + System.lineSeparator() + diagnosis);
	}
}
