/*
 * Checks how LicenseDataService builds the license-holder status line from data saved per
 * protection key in a JSON cache under the user's home. The class points user.home at a temporary
 * directory and clears the CacheService singleton by reflection, both before and after the tests.
 * The cache is therefore created afresh there, and the real home is restored for later classes.
 * The second test answers from a local HTTP server to show that a blank cached name leads to one
 * request, whose answer is then cached.
 */
package ag.leonardo.licensefacade.api.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ag.leonardo.licensefacade.api.model.LicenseData;
import ag.leonardo.licensefacade.api.model.Product;
import ag.leonardo.licensefacade.internal.service.ems.api.cache.CacheService;
import ag.leonardo.licensefacade.testing.TestConfiguration;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class LicenseDataServiceTest {

	/**
	 * The fallback line, shown whenever no usable holder name is found.
	 */
	private static final String UNKNOWN = "Lizenznehmer: nicht bekannt";
	private static String realHome;
	private static Path home;

	/** The cache lives under the user's home: a home of its own for this test, and a fresh cache. */
	@BeforeAll
	static void ownHome() throws Exception {
		realHome = System.getProperty("user.home");
		home = Files.createTempDirectory("license-home");
		System.setProperty("user.home", home.toString());
		// Cleared after changing user.home so the next getInstance() does not reuse a cache from
		// the old home.
		dropCacheInstance();
	}

	@AfterAll
	static void realHome() throws Exception {
		System.setProperty("user.home", realHome);
		// Cleared again so later test classes do not reuse a cache that belongs to the temporary
		// home.
		dropCacheInstance();
	}

	/**
	 * Sets the private static field "instance" of CacheService to null, so the next access creates
	 * a new instance. The tests use this to stand for a restart that must read the saved file
	 * again.
	 */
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
		// A blank holder name is saved for key 222, and it must not be shown as a name.
		LicenseDataService.saveLicenseData(new LicenseData(" ", "AKEY-0002", "222", "e@example.invalid"));

		assertEquals("Lizenznehmer: Erika Muster", service.buildLicenseHolderStatusLine(product, "111"));
		assertTrue(Files.exists(home.resolve(".leonardo/ems-cache.json")));
		// A blank name, an unknown key, an empty key and a null product each give the fallback
		// line.
		assertEquals(UNKNOWN, service.buildLicenseHolderStatusLine(product, "222"));
		assertEquals(UNKNOWN, service.buildLicenseHolderStatusLine(product, "333"));
		assertEquals(UNKNOWN, service.buildLicenseHolderStatusLine(product, ""));
		assertEquals(UNKNOWN, service.buildLicenseHolderStatusLine(null, "111"));

		// Saving again for key 111 replaces the earlier holder, and the change survives a new
		// cache instance.
		LicenseDataService.saveLicenseData(new LicenseData("Erika Neu", "AKEY-0004", "111", "n@example.invalid"));
		assertEquals("Lizenznehmer: Erika Neu", service.buildLicenseHolderStatusLine(product, "111"));
		dropCacheInstance();
		assertEquals("Lizenznehmer: Erika Neu", service.buildLicenseHolderStatusLine(product, "111"), "after a restart");
	}

	@Test
	void holderLineAsksTheLicensingServiceWhereTheCacheHoldsNoName() throws Exception {
		List<String> requests = new CopyOnWriteArrayList<>();
		// Bound to loopback with port 0 so the system picks a free port. Every request path is
		// recorded and answered with the same license data.
		var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().toString());
			byte[] body = ("{\"name\":\"Max Muster\",\"entitlementId\":\"AKEY-0005\",\"protectionKeyId\":\"555\","
					+ "\"email\":\"m@example.invalid\"}").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (var out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			var config = new TestConfiguration();
			config.emsServerUrl = "http://127.0.0.1:" + server.getAddress().getPort();
			// AKEY-0005 is known to the cache but saved with a blank name, which is the case where
			// the service asks the server.
			CacheService.getInstance().addProductKey("AKEY-0005");
			LicenseDataService.saveLicenseData(new LicenseData(" ", "AKEY-0005", "555", "m@example.invalid"));
			var service = new LicenseDataService(config);

			assertEquals("Lizenznehmer: Max Muster", service.buildLicenseHolderStatusLine(new Product(), "555"));
			// The protection key goes into the path and the entitlement id into the query string.
			assertEquals(List.of("/licensing/api/v1/keys/555/license-data?entitlementId=AKEY-0005"), requests);
			assertEquals("Lizenznehmer: Max Muster", service.buildLicenseHolderStatusLine(new Product(), "555"));
			assertEquals(1, requests.size(), "the second line is read from the cache");
		} finally {
			server.stop(0);
		}
	}
}
