/*
 * Implements the entitlement lookup by handing every call straight to the licensing service client
 * it was built with. The class adds no caching, checking or error mapping of its own.
 */
package ag.leonardo.licensefacade.internal.service.ems.api.rest;

import ag.leonardo.licensefacade.api.LicenseServiceException;
import ag.leonardo.licensefacade.internal.service.ems.api.interfaces.IEntitlementService;

import java.util.List;

/**
 * EMS-backed {@link IEntitlementService}: queries the entitlements through the
 * {@link EmsLicensingServiceClient}.
 */
public final class EmsEntitlementService implements IEntitlementService {

    private final EmsLicensingServiceClient licensingServiceClient;

    public EmsEntitlementService(EmsLicensingServiceClient licensingServiceClient) {
        this.licensingServiceClient = licensingServiceClient;
    }

    @Override
    public List<String> findProductNames(String entitlementId) throws LicenseServiceException {
        // Any LicenseServiceException from the client passes through unchanged, and the result is
        // the client's list as is.
        return licensingServiceClient.fetchProductNames(entitlementId);
    }
}
