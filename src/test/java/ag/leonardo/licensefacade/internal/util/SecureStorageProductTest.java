package ag.leonardo.licensefacade.internal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ag.leonardo.licensefacade.service.newHasp.HaspInfo;

import org.junit.jupiter.api.Test;

class SecureStorageProductTest {

	@Test
	void clonedOnlyWhenCloneProtectedAndReportingAClonedFingerprint() {
		var product = new HaspInfo.Product();
		product.setName("RF3000");
		product.setCloneProtected("true");
		product.setFingerprintChange("CLONED");
		assertTrue(SecureStorageProduct.of(product).isCloned());
		assertEquals("product 'RF3000' on protection key unknown", SecureStorageProduct.of(product).describe());

		product.setFingerprintChange("changed");
		assertFalse(SecureStorageProduct.of(product).isCloned());

		var key = new HaspInfo.Product.Hasp();
		key.setFingerprintChange("cloned");
		product.setHasp(key);
		product.setCloneProtected(null);
		assertFalse(SecureStorageProduct.of(product).isCloned());
		key.setCloneProtected("true");
		assertTrue(SecureStorageProduct.of(product).isCloned());
	}
}
