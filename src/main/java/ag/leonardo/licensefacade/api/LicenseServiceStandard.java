package ag.leonardo.licensefacade.api;

import ag.leonardo.licensefacade.api.model.Feature;
import ag.leonardo.licensefacade.api.model.LicenseServiceInfo;
import ag.leonardo.licensefacade.api.service.HaspService;
import ag.leonardo.licensefacade.api.util.SentinelUtilities;
import ag.leonardo.licensefacade.internal.LicenseServiceBase;
import ag.leonardo.licensefacade.internal.model.ActivationInformation;
import ag.leonardo.licensefacade.internal.model.UnusableLicenseReport;
import ag.leonardo.licensefacade.internal.service.AutomaticV2CPUpdate;
import ag.leonardo.licensefacade.internal.service.ems.api.factory.ApiFactory;
import ag.leonardo.licensefacade.internal.service.ems.api.interfaces.IActivationService;
import ag.leonardo.licensefacade.internal.ui.dialogs.NotActivatedWarningDialog;
import ag.leonardo.licensefacade.internal.ui.dialogs.ProductActivationDialog;
import ag.leonardo.licensefacade.internal.util.HaspScope;
import ag.leonardo.licensefacade.internal.util.HaspXmlParser;
import ag.leonardo.licensefacade.service.activation.Customer;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import javax.swing.JOptionPane;

import lombok.Getter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LicenseServiceStandard extends LicenseServiceBase implements LicenseService {
	
	@Getter
	private IActivationService activationService;

	private ProductActivationDialog productActivationDialog;

	private boolean forceActivationDialogConsumed;

	private static final Logger LOGGER = LogManager.getLogger(LicenseServiceStandard.class);

	public LicenseServiceStandard(ServiceConfiguration config) throws LicenseServiceException {
		super(config);
		try {
			// Any exception from setup, checked or not, is wrapped into a LicenseServiceException.
			this.init(config);
			this.initializeService(config.getIdentificationFeatureName());
		} catch (Exception e) {
			throw new LicenseServiceException("could not initialize license service", e);
		}
	}

	/**
	 * Starts the license service with the selected properties.
	 */
	@Override
	@SuppressWarnings("java:S3958")
	public LicenseStatusInformation start() {
		// The update runs before the service check and its outcome never changes the returned
		// status.
		this.performAutomaticV2CPUpdate();

		var statusCode = SentinelUtilities.checkService();
		if (!LicenseStatusCode.SENTINEL_SERVICE_RUNNING.equals(statusCode)) {
			return new LicenseStatusInformation(statusCode, "");
		}
		return this.startStandard();
	}

	/**
	 * Performs the automatic V2CP update process. It finds all local protection
	 * keys carrying the identification feature and tries to update each of them
	 * with a V2CP fetched from the server, if the vendor code is the Leonardo one.
	 */
	protected void performAutomaticV2CPUpdate() {
		this.automaticV2CPUpdate()
		    .refreshEveryKey();
	}

	protected void performAutomaticV2CPUpdate(String protectionKeyId) {
		this.automaticV2CPUpdate()
			.refresh(protectionKeyId);
	}

	private AutomaticV2CPUpdate automaticV2CPUpdate() {
		// Built on every call. The bound method reference takes the haspService current at this
		// moment, so one created after init replaces the service is picked up.
		return new AutomaticV2CPUpdate(this::findLocalProtectionKeyIds, this::findV2CP, this.haspService::updateWithV2C);
	}

	private Set<String> findLocalProtectionKeyIds() {
		var xml = this.haspService.findAllProductsInSecureStorageForScope(HaspScope.getLocalhostScope());
		// Only local keys carrying the identification feature are refreshed.
		return HaspXmlParser.extractKeyIdsOf(xml, this.configuration.getIdentificationFeatureName());
	}

	private Optional<String> findV2CP(String protectionKeyId) {
		// Only the Leonardo vendor code fetches from the server. Other codes, and a null V2CP,
		// give an empty result, so that key is not updated.
		return SentinelUtilities.isLeonardoVendorCodeId(this.configuration.getVendorCodeId())
				? Optional.ofNullable(
						ApiFactory.createProtectionKeyService(this.configuration, haspService)
						.fetchV2CP(protectionKeyId))
				: Optional.empty();
	}

	/**
	 * Checks the sentinel service and determines the error status. If the
	 * service is not running, its status is returned, otherwise the status of
	 * the unusable license or a generic error.
	 *
	 * @return the start error status
	 */
	@Override
	protected LicenseStatusInformation lostLicenseStatus(String identificationFeatureName, LicenseServiceInfo loginFailure) {
		return lostLicenseStatus(
				SentinelUtilities.checkService(),
				loginFailure,
				() -> this.currentFeatureOrNull(identificationFeatureName));
	}

	/**
	 * Determines the error status. If the sentinel service is not running, its
	 * status is returned, otherwise the status of the unusable license or a
	 * generic error.
	 *
	 * @return the start error status
	 */
	static LicenseStatusInformation lostLicenseStatus(
			LicenseStatusCode sentinelService,
			LicenseServiceInfo loginFailure,
			Supplier<Feature> feature) {

		if (!LicenseStatusCode.SENTINEL_SERVICE_RUNNING.equals(sentinelService)) {
			return new LicenseStatusInformation(sentinelService, "");
		}

		// The supplier is only invoked once the Sentinel service is known to run, so no feature is
		// queried while the service is down. No unusable-license report falls back to NODE_UNKNOWN
		// with the login failure text.
		return UnusableLicenseReport.of(feature.get())
				.orElseGet(() -> new LicenseStatusInformation(
						LicenseStatusCode.NODE_UNKNOWN,
						getStatusAndDescription(loginFailure)));
	}

	/**
	 * Starts the license service with the selected properties.
	 *
	 * @return a license service status with information about started and so on.
	 */
	LicenseStatusInformation startStandard() {
		try {

			var hasProductIdentificationFeature = this.hasProductIdentificationFeature();

			if (hasProductIdentificationFeature) {
				this.configureServiceForProductIdentificationFeature(this.configuration.getIdentificationFeatureName());
				return startNodeLockedWithIdentificationFeature();
			} else {
				return startNodeLockedWithoutIdentificationFeature();
			}
		} catch (LicenseServiceException e) {
			var licenseServiceInfo = e.getLicenseServiceInfo();
			LOGGER.error(getStatusAndDescription(licenseServiceInfo), e);
			return new LicenseStatusInformation(
					LicenseStatusCode.NODE_UNKNOWN,
					getStatusAndDescription(licenseServiceInfo));

		}
	}

	/**
	 * Get the feature with the given feature name for the current protection key.
	 *
	 * @param featureName the name of the feature to receive
	 * @return the feature with the given name
	 */
	public Feature getFeatureForCurrentProtectionKey(String featureName) throws LicenseServiceException {
		return this.getFeatureForProtectionKey(featureName, this.protectionKeyId);
	}

	public ActivationInformation getActivationInformationFromMemory(String protectionKey) throws LicenseServiceException {
		return this.haspService.getActivationInformation(protectionKey);
	}

	public List<String> getProductKeyDetail(String productKey) throws LicenseServiceException {
		return ApiFactory.createEntitlementService(this.configuration)
				.findProductNames(productKey);
	}

	public String getIdentificationFeatureName() {
		return this.configuration.getIdentificationFeatureName();
	}

	public LicenseServiceInfo activate(String productKey) throws LicenseServiceException {
		return this.activationService.activateLicense(
				productKey,
				null,
				this.configuration.getIdentificationFeatureName());
	}

	public LicenseServiceInfo activate(String productKey, Customer customer) throws LicenseServiceException {
		return this.activationService.activateLicense(
				productKey,
				customer,
				this.configuration.getIdentificationFeatureName());
	}

	public String readRecipientFingerprint() throws LicenseServiceException {
		return haspService.readFingerprint();
	}

	public void update(String v2c) throws LicenseServiceException {
		this.haspService.updateWithV2C(v2c);
	}

	public void remove() throws LicenseServiceException {
		// Acts on the protection key id currently held by this instance.
		this.remove(this.protectionKeyId);

	}

	/**
	 * Removes the given protection key from the machine.
	 */
	public void remove(String protectionKey) throws LicenseServiceException {
		this.haspService.remove(protectionKey);

	}

	@Override
	public void triggerV2CUpdate() {
		this.performAutomaticV2CPUpdate();
	}

	@Override
	public void triggerV2CUpdate(String protectionKeyId) {
		this.performAutomaticV2CPUpdate(protectionKeyId);
	}

	/**
	 * Looks up the product identification feature, if not done yet, and tells
	 * whether it was found.
	 *
	 * @return true, if the identification feature exists
	 */
	private boolean hasProductIdentificationFeature() {
		// The lookup only runs while the field is null. Once found, the feature stays cached for
		// this instance, even across the re-init in startRegistered.
		if (identificationFeature == null) {
			identificationFeature = this.haspService.getProductIdentificationFeature(this.configuration.getIdentificationFeatureName());
		}
		return this.identificationFeature != null;
	}

	/**
	 * initialize the configured services
	 */
	void init(ServiceConfiguration configuration) {
		HaspScope.setKeyType(configuration.getKeyType());
		this.haspService = HaspService.createHaspService(configuration);

		// Depends on haspService, so it must be created after it.
		this.activationService = ApiFactory.createActivationService(configuration, haspService);
	}

	/**
	 * Queries the feature with the given name for the given protection key.
	 *
	 * @param featureName the name of the feature to get the properties for
	 * @return the feature information
	 */
	private Feature getFeatureForProtectionKey(String featureName, String protectionKeyId) throws LicenseServiceException {
		return this.haspService.getFeatureForProtectionKey(featureName, protectionKeyId);
	}

	/**
	 * Starts with a registered license; a provisional license is rejected.
	 *
	 * @return the license status
	 * @throws LicenseServiceException if the license is provisional
	 */
	private LicenseStatusInformation startNodeLockedWithIdentificationFeature() throws LicenseServiceException {

		// The exception is caught in startStandard and reported as NODE_UNKNOWN.
		if (this.isProvisional()) {
			throw new LicenseServiceException("Provisional start not supported anymore");
		}

		return this.startRegistered();
	}

	private NotActivatedWarningDialog launchNotActivatedYetDialog() {
		var dlg = new NotActivatedWarningDialog(null, this.configuration);
		var title = this.configuration.getNotActivatedWarningDialogTitle();
		dlg.setTitle(title);
		dlg.setVisible(true);
		return dlg;
	}

	LicenseStatusInformation startRegistered() {
		// The forced activation dialog appears at most once per instance. A missing or non-boolean
		// property counts as false, so only an explicit true forces the dialog over a usable
		// license.
		var forceActivation = !forceActivationDialogConsumed
				&& this.configuration.getConfigLoader()
						.resolve("license-manager.enableForceActivationDialog")
						.asBoolean()
						.orElse(false);

		var licenseUsable = this.isFeatureUsable(this.getIdentificationFeatureName());

		if (licenseUsable && !forceActivation) {
			this.initializeFeatures();
			return new LicenseStatusInformation(LicenseStatusCode.NODE_OK, "");
		}

		// Set before the dialog opens, because startStandard below re-enters this method. Without
		// it, a forced activation would reopen the dialog on every pass and never return NODE_OK.
		forceActivationDialogConsumed = true;
		UnusableLicenseReport
			.of(this.identificationFeature)
			.ifPresent(this::warnAboutUnusableLicense);

		var activated = this.launchProductActivationDialog();
		if (!activated) {
			return this.cancelled();
		}

		// Recreates haspService and activationService so the new activation is seen. A failure is
		// only logged, and the restart then runs with the services already in place.
		try {
			this.init(this.configuration);
		} catch (Exception e) {
            LOGGER.error("error while configuring license service", e);
		}

		// Recursion through startStandard ends when the license becomes usable, the user cancels,
		// or an exception turns into NODE_UNKNOWN.
		return this.startStandard();
	}

	private LicenseStatusInformation cancelled() {
		return new LicenseStatusInformation(LicenseStatusCode.CANCELLED, "");
	}

	/**
	 * Shows the product activation dialog and, on success, configures the
	 * service and saves the activation data.
	 *
	 * @return true, if successful
	 */
	private boolean activateProduct() {
		var isActivated = this.launchProductActivationDialog();
		try {
			// Activation data is saved only after the service is configured. A failure in either
			// step makes the result false.
			if (isActivated && null != this.productActivationDialog) {
				this.configureServiceForProductIdentificationFeature(this.getIdentificationFeatureName());
				this.productActivationDialog.saveActivationData();
			}
		} catch (LicenseServiceException e) {
			LOGGER.warn(getStatusAndDescription(e.getLicenseServiceInfo()), e);
			isActivated = false;
		}
		return isActivated;
	}

	@SuppressWarnings("java:S106")
	void warnAboutUnusableLicense(LicenseStatusInformation report) {
		JOptionPane.showMessageDialog(
				null,
				report.getCause(),
				this.configuration.getActivationTitle(),
				JOptionPane.WARNING_MESSAGE);
	}

	boolean launchProductActivationDialog() {
		this.productActivationDialog = new ProductActivationDialog(null, this, this.configuration);
		var title = this.configuration.getActivationTitle();
		productActivationDialog.setTitle(title);
		productActivationDialog.setVisible(true);
		return productActivationDialog.isActivated();
	}

	/**
	 * Shows that the application has not been activated yet and lets the user
	 * activate the product directly.
	 *
	 * @return the license status, or cancelled if no activation took place
	 */
	private LicenseStatusInformation startNodeLockedWithoutIdentificationFeature() {
		var notActivatedYetDialog = this.launchNotActivatedYetDialog();
		// Short-circuit: the activation dialog opens only if the user chose to activate in the
		// warning dialog.
		if (notActivatedYetDialog.isActivateProduct() && this.activateProduct()) {
			return this.startRegistered();
		}
		return this.cancelled();
	}

	@Override
	public String readLicenseUpgradeInformation(String protectionKey) throws LicenseServiceException {
		return this.haspService.readC2V(protectionKey);
	}
}
