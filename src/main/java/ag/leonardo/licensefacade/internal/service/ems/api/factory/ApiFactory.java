package ag.leonardo.licensefacade.internal.service.ems.api.factory;

import ag.leonardo.commons.Version;
import ag.leonardo.licensefacade.api.ServiceConfiguration;
import ag.leonardo.licensefacade.api.service.HaspService;
import ag.leonardo.licensefacade.internal.service.ems.api.interfaces.IActivationService;
import ag.leonardo.licensefacade.internal.service.ems.api.interfaces.IEntitlementService;
import ag.leonardo.licensefacade.internal.service.ems.api.interfaces.IProtectionKeyService;
import ag.leonardo.licensefacade.internal.service.ems.api.rest.EmsActivationService;
import ag.leonardo.licensefacade.internal.service.ems.api.rest.EmsEntitlementService;
import ag.leonardo.licensefacade.internal.service.ems.api.rest.EmsLicensingServiceClient;
import ag.leonardo.licensefacade.internal.service.ems.api.rest.EmsProtectionKeyService;

/**
 * This factory creates the instances of this library's API services. Using this
 * factory one can create services for entitlements, activation and protection
 * keys.
 */
public final class ApiFactory {

	/**
	 * Static factory only, so no instances.
	 */
	private ApiFactory() {
	}

	/**
	 * Creates an entitlement service. An entitlement service can be used to list
	 * and query entitlements against the ems server.
	 *
	 * @param config the service configuration containing the required config
	 *               parameters
	 * @return Entitlement service instance
	 */
	public static IEntitlementService createEntitlementService(ServiceConfiguration config) {
		// Every factory call builds its own client, so services never share one.
		return new EmsEntitlementService(createLicensingServiceClient(config));
	}

	/**
	 * Creates an activation service. An activation service can be used to work
	 * with license activations.
	 *
	 * @param config      the service configuration containing the required config
	 *                    parameters
	 * @param haspService reader of the protection keys locally persisted data
	 * @return Activation service instance
	 */
	public static IActivationService createActivationService(ServiceConfiguration config, HaspService haspService) {
		return new EmsActivationService(createLicensingServiceClient(config), haspService);

	}

	/**
	 * Creates a protection key service.
	 *
	 * @param config      the service configuration containing the required config
	 *                    parameters
	 * @param haspService gateway for the protection keys
	 * @return Protection key service instance
	 */
	public static IProtectionKeyService createProtectionKeyService(ServiceConfiguration config,
			HaspService haspService) {
		return new EmsProtectionKeyService(createLicensingServiceClient(config), haspService);
	}

	/**
	 * Creates a client for the EMS Licensing Services, configured with the
	 * <code>emsServerUrl</code> property. The <code>productName</code> and the
	 * <code>productVersion</code>, normalised through {@link Version}, are passed
	 * to the client as extra headers.
	 * 
	 * @param config the service configuration containing the required config
	 *               parameters
	 * @return the created EMS Licensing Services client
	 */
	public static EmsLicensingServiceClient createLicensingServiceClient(ServiceConfiguration config) {
		// The header carries the form normalised by Version, not the raw configured string.
		var buildVersionHeader = Version.of(config.getProductVersion()).toString();
		var headers = new EmsLicensingServiceClient.LicensingServiceExtraHeaders(config.getProductName(),
				buildVersionHeader);
		// The server URL is passed on exactly as configured.
		return new EmsLicensingServiceClient(config.getEmsServerUrl(), headers);
	}
}
