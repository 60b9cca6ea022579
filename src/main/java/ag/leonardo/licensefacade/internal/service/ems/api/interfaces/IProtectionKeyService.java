package ag.leonardo.licensefacade.internal.service.ems.api.interfaces;

import ag.leonardo.licensefacade.api.model.LicenseData;

/**
 * Fetches the data the licensing service holds for a protection key.
 */
public interface IProtectionKeyService {

	/**
	 * Fetches the pending license update (V2CP) for the given protection key.
	 *
	 * @param protectionKeyId the protection key
	 * @return the V2CP, or null if there is none
	 */
	String fetchV2CP(String protectionKeyId);

	/**
	 * Fetches the license holder data of the given protection key.
	 *
	 * @param protectionKeyId the protection key
	 * @return the license data, or null if none is known
	 */
	LicenseData fetchLicenseData(String protectionKeyId);
}
