package ag.leonardo.licensefacade.internal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ag.leonardo.licensefacade.service.newHasp.HaspInfo;

import org.junit.jupiter.api.Test;

class CatalogTest {

	@Test
	void namedFeaturesMatchByNameAndUnnamedOnesByTheirCatalogId() {
		assertEquals("leo-vertigo-2", Catalog.getFeatureNameForFeatureId((short) 8));
		assertEquals("", Catalog.getFeatureNameForFeatureId((short) 99));

		assertTrue(Catalog.isSame(feature(2, ""), "leo-demo"));
		assertFalse(Catalog.isSame(feature(2, ""), "rf3000-full"));
		assertFalse(Catalog.isSame(feature(99, ""), "leo-demo"));
		assertTrue(Catalog.isSame(feature(99, "leo-demo"), "leo-demo"));
		assertFalse(Catalog.isSame(feature(2, "leo-other"), "leo-demo"));
	}

	private static HaspInfo.Product.Feature feature(int id, String name) {
		var feature = new HaspInfo.Product.Feature();
		feature.setId((short) id);
		feature.setName(name);
		return feature;
	}
}
