/*
 * Tests what a started LicenseServiceStandard or LicenseServiceNetwork answers when no license can
 * be obtained. It also tests the static helpers that pick the status reported for a lost license
 * or a server start. assertNotLicensed runs every runtime check on a started service and then
 * stops it. The feature tests build Feature objects with chosen cloned, expired and disabled flags
 * and check which status wins. Windows that a test opens are disposed after each test.
 */
package ag.leonardo.licensefacade.api;

import static ag.leonardo.licensefacade.api.LicenseServiceNetworkTest.assertStatus;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ag.leonardo.licensefacade.api.model.Feature;
import ag.leonardo.licensefacade.api.model.LicenseServiceInfo;
import ag.leonardo.licensefacade.internal.LicenseServiceBase;
import ag.leonardo.licensefacade.testing.StandIns;
import ag.leonardo.licensefacade.testing.SwingDriver;
import ag.leonardo.licensefacade.testing.TestConfiguration;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LicenseServiceRuntimeTest {

	private static final String FEATURE = "rf3000-full";

	@AfterEach
	void closeWindows() {
		SwingDriver.disposeAll();
	}

	/** Every runtime check of a started service answers "not licensed" through the refusing Sentinel. */
	static void assertNotLicensed(LicenseServiceBase service, LicenseStatusCode code, String cause) {
		assertFalse(service.isEnabled(FEATURE));
		assertFalse(service.isLicenseValid(FEATURE));
		assertStatus(code, cause, service.checkLicenseValidity(FEATURE));
		var failure = assertThrows(LicenseServiceException.class, () -> service.loginFeature(FEATURE));
		// The failure's cause must be a NoFeatureException that names the requested feature.
		assertEquals(FEATURE, ((NoFeatureException) failure.getCause()).getFeatureName());
		assertFalse(service.logoutFeature(FEATURE));
		assertTrue(service.findEncryptionKeys().containsNoKeys());
		// The service must still answer "not valid" after it is stopped.
		service.stop();
		assertFalse(service.isLicenseValid(FEATURE));
	}

	@Test
	void startedStandardServiceAnswersNotLicensed() throws Exception {
		try (var sentinel = StandIns.hasplmd()) {
			var service = new LicenseServiceStandard(new TestConfiguration());
			// Queues a click on the button labelled "Abbrechen", so the dialog that start opens
			// gets cancelled and start reports CANCELLED.
			SwingDriver.clickLater("Abbrechen");
			assertEquals(LicenseStatusCode.CANCELLED, service.start().getStatus());
			assertNotLicensed(service, LicenseStatusCode.NODE_UNKNOWN, "");
		}
	}

	@Test
	void startedNetworkServiceAnswersNotLicensedAndWhy() throws Exception {
		try (var listener = new ServerSocket(1947, 50, InetAddress.getByName("127.0.0.57"))) {
			for (var type : new String[] { LicenseServiceNetwork.SERVER_STR, LicenseServiceNetwork.FLEX_STR }) {
				assertNotLicensed(started(type, "127.0.0.57"), LicenseStatusCode.NET_UNKNOWN, "");
			}
		}
		assertNotLicensed(started(LicenseServiceNetwork.SERVER_STR, "127.0.0.6"),
				LicenseStatusCode.NET_SENTINEL_NOT_AVAILABLE, "127.0.0.6 not reachable on port 1947");
		// flex serves detached licenses from the local Sentinel, whatever the server does
		assertNotLicensed(started(LicenseServiceNetwork.FLEX_STR, "127.0.0.6"), LicenseStatusCode.NET_UNKNOWN, "");
	}

	/**
	 * Returns the service after start whatever status start reported, so callers check only the
	 * runtime answers.
	 */
	private static LicenseServiceNetwork started(String type, String address) {
		var config = new TestConfiguration();
		config.accessibility = ServiceConfiguration.NETWORK_STRING;
		config.networkType = type;
		config.licenseServerAddress = address;
		var service = new LicenseServiceNetwork(config);
		service.start();
		return service;
	}

	private static Feature feature(boolean cloned, boolean expired, boolean disabled) {
		var feature = new Feature();
		feature.setName(FEATURE);
		feature.setProtectionKeyId("4711");
		feature.setCloned(cloned);
		feature.setExpired(expired);
		// The disabled flag is stored as its text, and the expiration date is the text "null".
		feature.setDisabled(String.valueOf(disabled));
		feature.setExpirationDate("null");
		return feature;
	}

	@Test
	void lostStandardLicenseNamesTheSentinelStateOrTheStrongestReason() {
		var refused = new LicenseServiceInfo(7, "Kein Schutzschlüssel");
		// A stopped Sentinel wins over every feature flag, and the cause stays empty.
		assertStatus(LicenseStatusCode.SENTINEL_SERVICE_STOPPED, "", LicenseServiceStandard.lostLicenseStatus(
				LicenseStatusCode.SENTINEL_SERVICE_STOPPED, refused, () -> feature(true, true, true)));
		var running = LicenseStatusCode.SENTINEL_SERVICE_RUNNING;
		// With a running Sentinel the order is cloned, then expired, then disabled, then unknown.
		// A cloned status gives a cause that ends with the key id in brackets.
		var cloned = LicenseServiceStandard.lostLicenseStatus(running, refused, () -> feature(true, true, true));
		assertEquals(LicenseStatusCode.NODE_CLONED, cloned.getStatus());
		assertTrue(cloned.getCause().endsWith("[4711]"), cloned.getCause());
		assertEquals(LicenseStatusCode.NODE_EXPIRED,
				LicenseServiceStandard.lostLicenseStatus(running, refused, () -> feature(false, true, true)).getStatus());
		assertEquals(LicenseStatusCode.NODE_DISABLED,
				LicenseServiceStandard.lostLicenseStatus(running, refused, () -> feature(false, false, true)).getStatus());
		// With no flag set, the info becomes the cause in the form "description (Code n)".
		assertStatus(LicenseStatusCode.NODE_UNKNOWN, "Kein Schutzschlüssel (Code 7)",
				LicenseServiceStandard.lostLicenseStatus(running, refused, () -> feature(false, false, false)));
		// With neither info nor feature, the status is NODE_UNKNOWN with an empty cause.
		assertStatus(LicenseStatusCode.NODE_UNKNOWN, "", LicenseServiceStandard.lostLicenseStatus(running, null, () -> null));
	}

	@Test
	void lostNetworkLicenseNamesUnreachableServerTooManyUsersOrExpiry() {
		var tooMany = new LicenseServiceInfo(38, "Zu viele Benutzer");
		// With false as the first argument, the supplied text becomes the cause, whatever the info
		// and feature hold.
		assertStatus(LicenseStatusCode.NET_SENTINEL_NOT_AVAILABLE, "down",
				LicenseServiceNetwork.lostLicenseStatus(false, () -> "down", tooMany, () -> feature(true, true, false)));
		// With true and an info, the info formatted as "description (Code 38)" becomes the cause,
		// and the feature's flags are not reported.
		assertStatus(LicenseStatusCode.NET_TOO_MANY_USERS, "Zu viele Benutzer (Code 38)",
				LicenseServiceNetwork.lostLicenseStatus(true, () -> "down", tooMany, () -> feature(true, true, false)));
		// Without an info, expiry wins over cloning, and the cause names the feature.
		assertStatus(LicenseStatusCode.NET_EXPIRED, "License 'rf3000-full' time period expired",
				LicenseServiceNetwork.lostLicenseStatus(true, () -> "down", null, () -> feature(true, true, false)));
		// A cloned feature that has not expired is reported as NODE_CLONED.
		assertEquals(LicenseStatusCode.NODE_CLONED,
				LicenseServiceNetwork.lostLicenseStatus(true, () -> "down", null, () -> feature(true, false, false)).getStatus());
		// the start reports an expired identification feature as expired, even when it could not be initialized
		assertEquals(LicenseStatusCode.NET_EXPIRED, LicenseServiceNetwork.serverStatus(true, feature(false, true, false)).getStatus());
		assertEquals(LicenseStatusCode.NET_EXPIRED, LicenseServiceNetwork.serverStatus(false, feature(false, true, false)).getStatus());
		// Only a feature with no flag set gives NET_OK, and only when the first argument is true.
		assertEquals(LicenseStatusCode.NET_OK, LicenseServiceNetwork.serverStatus(true, feature(false, false, false)).getStatus());
		assertEquals(LicenseStatusCode.NODE_DISABLED, LicenseServiceNetwork.serverStatus(false, feature(false, false, true)).getStatus());
		// With no feature and false, serverStatus answers NET_UNKNOWN.
		assertEquals(LicenseStatusCode.NET_UNKNOWN, LicenseServiceNetwork.serverStatus(false, null).getStatus());
	}
}
