/*
 * Tests the activation calls of LicenseServiceStandard against the local licensing service from
 * StandIns, which is started once for the whole class. Each test expects a call to throw a
 * LicenseServiceException and checks its status info and the requests that the local service
 * printed. The printed output is shared by all tests and only grows, so checks either search it
 * for a distinctive part or compare it with a snapshot taken before the call.
 */
package ag.leonardo.licensefacade.api;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ag.leonardo.licensefacade.api.model.HttpStatusCode;
import ag.leonardo.licensefacade.api.model.LicenseServiceInfo;
import ag.leonardo.licensefacade.service.activation.Customer;
import ag.leonardo.licensefacade.service.activation.DefaultContact;
import ag.leonardo.licensefacade.testing.StandIns;
import ag.leonardo.licensefacade.testing.SwingDriver;
import ag.leonardo.licensefacade.testing.TestConfiguration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

class LicenseServiceActivationTest {

	/**
	 * Shared by every test; it is started before all tests and closed after all of them.
	 */
	private static StandIns ems;

	@BeforeAll
	static void startLicensingService() {
		ems = StandIns.licensingService();
	}

	@AfterAll
	static void stopLicensingService() throws InterruptedException {
		ems.close();
	}

	/**
	 * Each call builds a fresh service whose TestConfiguration differs from the defaults only in
	 * the licensing service URL.
	 */
	private static LicenseServiceStandard service() {
		var config = new TestConfiguration();
		config.emsServerUrl = ems.url();
		return new LicenseServiceStandard(config);
	}

	private static LicenseServiceInfo refusal(Executable call) {
		// Fails the test if the call returns normally, and otherwise returns the status info
		// carried by the exception.
		return assertThrows(LicenseServiceException.class, call).getLicenseServiceInfo();
	}

	/** What the stand-in printed once it printed {@code part}: its output reaches us a moment later. */
	private static String sentWith(String part) {
		// Polls up to 50 times at 100 ms intervals, about five seconds, before the assertion below
		// fails.
		for (int i = 0; i < 50 && !ems.output().contains(part); i++) {
			SwingDriver.pause(100);
		}
		assertTrue(ems.output().contains(part), part + " missing in " + ems.output());
		// Returns the whole output so far, not just the request that contained the part, so later
		// checks can also match text from earlier requests.
		return ems.output();
	}

	private static void assertUnknownKey(LicenseServiceInfo info) {
		// The description must be the one HttpStatusCode gives for the same code, not some other
		// text.
		assertEquals(1104, info.getStatusCode());
		assertEquals(HttpStatusCode.getDescription(1104), info.getStatusDescription());
	}

	@Test
	void activationSendsKeyFingerprintCustomerAndFeatureAndReportsTheRefusal() {
		var contact = new DefaultContact();
		contact.setEmailId("erika@example.invalid");
		var customer = new Customer();
		customer.setName("Erika Muster");
		customer.setDefaultContact(contact);
		var service = service();

		assertUnknownKey(refusal(() -> service.activate("AKEY-0001", customer)));
		String sent = sentWith("\"entitlementId\":\"AKEY-0001\"");
		// The body must carry the activation path, a C2V starting with <hasp_info>, the customer's
		// name and mail address, and the required feature.
		for (String part : new String[] { "POST /licensing/api/v1/activations", "\"c2v\":\"<hasp_info>",
				"\"customerName\":\"Erika Muster\"", "\"email\":\"erika@example.invalid\"",
				"\"requiredFeature\":\"rf3000-full\"" }) {
			assertTrue(sent.contains(part), part + " missing in " + sent);
		}

		// The overload without a customer still sends the key, and it ends in the same refusal.
		assertUnknownKey(refusal(() -> service.activate("AKEY-0002")));
		sentWith("\"entitlementId\":\"AKEY-0002\"");
	}

	@Test
	void blankKeyIsRefusedBeforeAnyRequestAndAMissingServiceIsNamed() {
		var service = service();
		String before = ems.output();
		LicenseServiceInfo blank = refusal(() -> service.activate(" "));
		// A whitespace-only key is refused with code 822, and the unchanged output proves that no
		// request was sent.
		assertEquals(822, blank.getStatusCode());
		assertEquals(before, ems.output());

		var config = new TestConfiguration();
		// Nothing listens on this free port, so the call fails with code 1100, and the description
		// must name the host and port.
		int port = StandIns.freePort();
		config.emsServerUrl = "http://127.0.0.1:" + port + "/";
		LicenseServiceInfo down = refusal(() -> new LicenseServiceStandard(config).activate("AKEY-0003"));
		assertEquals(1100, down.getStatusCode());
		assertTrue(down.getStatusDescription().contains("127.0.0.1:" + port), down.getStatusDescription());
	}

	@Test
	void productNamesAndRegisteredCustomerAreAskedForAndRefused() {
		var service = service();
		assertUnknownKey(refusal(() -> service.getProductKeyDetail("PKEY-0001")));
		assertUnknownKey(refusal(() -> service.getActivationService().findRegisteredCustomer("PKEY-0002")));
		sentWith("GET /licensing/api/v1/entitlements/PKEY-0001/product-names");
		sentWith("GET /licensing/api/v1/entitlements/PKEY-0002/customer");
	}

	@Test
	void v2cUpdateAsksOnlyForLeonardoKeysAndEndsQuietly() {
		var config = new TestConfiguration() {
			String vendorCodeId = "LEONARDO";

			@Override
			public String getVendorCodeId() {
				return vendorCodeId;
			}
		};
		config.emsServerUrl = ems.url();
		var service = new LicenseServiceStandard(config);

		String before = ems.output();
		assertDoesNotThrow(() -> service.triggerV2CUpdate());
		assertEquals(before, ems.output(), "the stand-in Sentinel holds no key to ask for");

		assertDoesNotThrow(() -> service.triggerV2CUpdate("123456789"));
		sentWith("POST /licensing/api/v1/keys/recover-entitlement");

		// The overridden getter reads the field on each call, so the service sees this change
		// without being rebuilt, and this time no request may be sent.
		config.vendorCodeId = "OTHER";
		before = ems.output();
		assertDoesNotThrow(() -> service.triggerV2CUpdate("123456789"));
		assertEquals(before, ems.output());
	}
}
