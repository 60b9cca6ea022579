package ag.leonardo.licensefacade.api.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ag.leonardo.licensefacade.api.model.LicenseData;
import ag.leonardo.licensefacade.api.model.Product;
import ag.leonardo.licensefacade.internal.service.ems.api.cache.CacheService;
import ag.leonardo.licensefacade.testing.TestConfiguration;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LicenseDataServiceTest {

	private static final String UNKNOWN = "Lizenznehmer: nicht bekannt";
	private static String realHome;
	private static Path home;

	/** The cache lives under the user's home: a home of its own for this test, and a fresh cache. */
	@BeforeAll
	static void ownHome() throws Exception {
		realHome = System.getProperty("user.home");
		home = Files.createTempDirectory("license-home");
		System.setProperty("user.home", home.toString());
		dropCacheInstance();
	}

	@AfterAll
	static void realHome() throws Exception {
		System.setProperty("user.home", realHome);
		dropCacheInstance();
	}

	private static void dropCacheInstance() throws ReflectiveOperationException {
		var instance = CacheService.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@Test
	void holderLineShowsTheHolderSavedForTheProtectionKey() throws Exception {
		var service = new LicenseDataService(new TestConfiguration());
		var product = new Product();
		LicenseDataService.saveLicenseData(new LicenseData("Erika Muster", "AKEY-0001", "111", "e@example.invalid"));
		LicenseDataService.saveLicenseData(new LicenseData(" ", "AKEY-0002", "222", "e@example.invalid"));

		assertEquals("Lizenznehmer: Erika Muster", service.buildLicenseHolderStatusLine(product, "111"));
		assertTrue(Files.exists(home.resolve(".leonardo/ems-cache.json")));
		assertEquals(UNKNOWN, service.buildLicenseHolderStatusLine(product, "222"));
		assertEquals(UNKNOWN, service.buildLicenseHolderStatusLine(product, "333"));
		assertEquals(UNKNOWN, service.buildLicenseHolderStatusLine(product, ""));
		assertEquals(UNKNOWN, service.buildLicenseHolderStatusLine(null, "111"));

		LicenseDataService.saveLicenseData(new LicenseData("Erika Neu", "AKEY-0004", "111", "n@example.invalid"));
		assertEquals("Lizenznehmer: Erika Neu", service.buildLicenseHolderStatusLine(product, "111"));
		dropCacheInstance();
		assertEquals("Lizenznehmer: Erika Neu", service.buildLicenseHolderStatusLine(product, "111"), "after a restart");
	}
}
