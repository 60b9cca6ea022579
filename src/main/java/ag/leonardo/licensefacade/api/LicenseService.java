package ag.leonardo.licensefacade.api;

import ag.leonardo.licensefacade.api.model.Product;
import ag.leonardo.licensefacade.api.ui.dialogs.LicenseDataDialog;
import ag.leonardo.licensefacade.api.ui.dialogs.LicenseDataMode;
import ag.leonardo.licensefacade.internal.model.EncryptionKeys;

import java.awt.Component;

/**
 * Licensing facade the application talks to. Call start before anything that needs a license and
 * stop when done.
 */
public interface LicenseService {

	/**
	 * start needs to be called before any call on the {@link LicenseServiceNetwork} can be done
	 *
	 * @throws NoFeatureException when no product feature has been found
	 */
	LicenseStatusInformation start() throws NoFeatureException;

	/**
	 * stop needs to be called when the {@link LicenseServiceNetwork} is not needed anymore
	 */
	void stop();

	/**
	 * Whether the named feature may be used right now. The network implementation answers from a
	 * cached status first.
	 */
	boolean isEnabled(String featureName);

	/**
	 * Launches a license data dialog
	 * @param mode the mode
	 * @return the launched dialog
	 */
	LicenseDataDialog launchLicenseDataDialog(LicenseDataMode mode);

	/**
	 * Shows startup warnings for the software.
	 * @param parent the parent component
	 */
	void showStartupWarnings(Component parent);

	/**
	 *
	 * @param licenseFeatureName E.g., 'rf3000-full'
	 * @return boolean
	 */
	boolean isLicenseValid(String licenseFeatureName);

	/**
	 * Calculate current license validity
	 */
	LicenseStatusInformation checkLicenseValidity(String productCode);

	/**
	 * Return the created product model
	 */
	Product getProduct();

	/**
	 * Triggers v2c update.
	 */
	void triggerV2CUpdate();

	/**
	 * Triggers v2c update for the given protection key.
	 */
	void triggerV2CUpdate(String protectionKeyId);

	/**
	 * Retrieves the encryption keys.
	 */
	EncryptionKeys findEncryptionKeys();
}
