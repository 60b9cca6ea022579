package ag.leonardo.licensefacade.internal.service.ems.api.interfaces;

import ag.leonardo.licensefacade.api.LicenseServiceException;
import ag.leonardo.licensefacade.api.model.LicenseServiceInfo;
import ag.leonardo.licensefacade.service.activation.Customer;

import java.util.Optional;

/**
 * Activates product keys on this machine against the licensing service.
 */
public interface IActivationService {

	/**
	 * Activates the given product key on this machine and installs the received
	 * license.
	 *
	 * @param entitlementId   the product key
	 * @param customer        the registration data of the customer, or null if
	 *                        the product key is already registered
	 * @param requiredFeature the feature the license must carry
	 * @return the result of the activation
	 * @throws LicenseServiceException if the activation is refused or fails
	 */
	LicenseServiceInfo activateLicense(String entitlementId, Customer customer, String requiredFeature)
			throws LicenseServiceException;

	/**
	 * Looks up the customer already registered for the given product key.
	 *
	 * @param entitlementId the product key
	 * @return the registered customer, or empty if none is registered
	 * @throws LicenseServiceException if the licensing service refuses the
	 *                                 product key or can not be reached
	 */
	Optional<Customer> findRegisteredCustomer(String entitlementId) throws LicenseServiceException;
}
