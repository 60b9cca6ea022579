/*
 * Pins the descriptions LicensingApiStatusCode returns for the codes the library acts on, by
 * contained phrase, so only those phrases are fixed, plus the fallback text for an unknown code
 * such as -1.
 */
package ag.leonardo.licensefacade.internal.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LicensingApiStatusCodeTest {

	@Test
	void theCodesTheLibraryActsOnKeepTheirSentinelMeaning() {
		assertTrue(LicensingApiStatusCode.getDescription(33).contains("local Sentinel License Manager"));
		assertTrue(LicensingApiStatusCode.getDescription(38).contains("Too many concurrent user sessions"));
		assertTrue(LicensingApiStatusCode.getDescription(50).contains("Unable to locate any Feature matching scope"));
		assertTrue(LicensingApiStatusCode.getDescription(58).contains("recipient"));
		assertTrue(LicensingApiStatusCode.getDescription(65).contains("already installed"));
		assertEquals("Unknown Sentinel LDK status code", LicensingApiStatusCode.getDescription(-1));
	}
}
