/*
 * Checks how the configuration builds product names. From version "v3.12.7-SNAPSHOT" only major
 * and minor are kept, which gives "Produkt 3.12". The full name then adds the suffix after a
 * space.
 */
package ag.leonardo.licensefacade.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ag.leonardo.licensefacade.testing.TestConfiguration;

import org.junit.jupiter.api.Test;

class ServiceConfigurationTest {

	@Test
	void fullProductNameCarriesMajorAndMinorVersionAndTheSuffix() {
		// The anonymous subclass overrides only the three inputs, so both name getters under test
		// run as inherited.
		var config = new TestConfiguration() {
			@Override
			public String getProductName() {
				return "Produkt";
			}

			@Override
			public String getProductVersion() {
				return "v3.12.7-SNAPSHOT";
			}

			@Override
			public String getProductNameSuffix() {
				return "Pro";
			}
		};
		assertEquals("Produkt 3.12", config.getFullProductNameWithoutSuffix());
		assertEquals("Produkt 3.12 Pro", config.getFullProductName());
	}
}
