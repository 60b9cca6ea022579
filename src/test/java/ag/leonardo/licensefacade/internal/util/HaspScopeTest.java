package ag.leonardo.licensefacade.internal.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class HaspScopeTest {

	@Test
	void licenseManagerIsFilteredByIpOrByHostnameForMachineIdentity() {
		assertTrue(HaspScope.getLicenseManagerServerAddressFilteredScope("127.0.0.5").contains("<license_manager ip=\"127.0.0.5\" />"));
		assertTrue(HaspScope.getLicenseManagerServerAddressFilteredScope("lm.invalid").contains("<license_manager hostname=\"lm.invalid\" />"));
		var identified = LicenseServerAddress.parse("user:pw@127.0.0.5");
		assertTrue(HaspScope.getLicenseManagerServerAddressFilteredScope(identified).contains("<license_manager hostname=\"127.0.0.5\" />"));
	}
}
