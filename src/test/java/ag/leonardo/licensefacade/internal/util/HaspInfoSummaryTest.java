package ag.leonardo.licensefacade.internal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ag.leonardo.licensefacade.service.newHasp.HaspInfo;

import org.junit.jupiter.api.Test;

class HaspInfoSummaryTest {

	@Test
	void describesTheProductsAndHidesServerCredentials() {
		var info = new HaspInfo();
		assertEquals("no secure storage information", HaspInfoSummary.describe(null));
		assertEquals("no products", HaspInfoSummary.describe(info));

		var product = new HaspInfo.Product();
		product.setId((byte) 2);
		var manager = new HaspInfo.Product.LicenseManager();
		manager.setHostname("user:pw@lm.invalid");
		product.setLicenseManager(manager);
		info.getProduct().add(product);
		info.getProduct().add(new HaspInfo.Product());
		String summary = HaspInfoSummary.describe(info);
		assertTrue(summary.startsWith("2 product(s): key unknown product 2"), summary);
		assertTrue(summary.contains("served by ***@lm.invalid ip -"), summary);
		assertTrue(summary.contains("no license manager binding"), summary);
		assertFalse(summary.contains("pw"), summary);
	}
}
