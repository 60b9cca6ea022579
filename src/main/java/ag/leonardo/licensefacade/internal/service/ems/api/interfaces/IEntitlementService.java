package ag.leonardo.licensefacade.internal.service.ems.api.interfaces;

import ag.leonardo.licensefacade.api.LicenseServiceException;

import java.util.List;

/**
 * Queries entitlements (product keys) against the licensing service.
 */
public interface IEntitlementService {

	/**
	 * Lists the names of the products the given product key entitles to.
	 *
	 * @param entitlementId the product key
	 * @return the product names, never null
	 * @throws LicenseServiceException if the licensing service refuses the
	 *                                 product key or can not be reached
	 */
	List<String> findProductNames(String entitlementId) throws LicenseServiceException;
}
