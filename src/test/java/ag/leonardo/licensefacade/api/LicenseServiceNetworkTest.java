package ag.leonardo.licensefacade.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ag.leonardo.licensefacade.testing.StandIns;
import ag.leonardo.licensefacade.testing.TestConfiguration;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class LicenseServiceNetworkTest {

	static LicenseStatusInformation start(String networkType, String address) {
		var config = new TestConfiguration();
		config.accessibility = ServiceConfiguration.NETWORK_STRING;
		config.networkType = networkType;
		config.licenseServerAddress = address;
		return new LicenseServiceNetwork(config).start();
	}

	static void assertStatus(LicenseStatusCode code, String cause, LicenseStatusInformation status) {
		// The cause is the failure message, so a wrong code also shows the reason that was
		// reported.
		assertEquals(code, status.getStatus(), status.getCause());
		assertEquals(cause, status.getCause());
	}

	@Test
	void startAnswersWhyTheLicenseServerCannotBeUsed() throws Exception {
		// a license server host that listens on the Sentinel port, but that the local Sentinel does not list
		try (var listener = new ServerSocket(1947, 50, InetAddress.getByName("127.0.0.47"))) {
			// Both network types must give exactly the same three answers.
			for (String type : new String[] { LicenseServiceNetwork.SERVER_STR, LicenseServiceNetwork.FLEX_STR }) {
				assertStatus(LicenseStatusCode.NET_SENTINEL_NOT_AVAILABLE, "127.0.0.2 not reachable on port 1947",
						start(type, "127.0.0.2"));
				assertStatus(LicenseStatusCode.NET_SENTINEL_TO_SENTINEL_COMMUNICATION_UNAVAILABLE,
						"127.0.0.47 not reachable via local Sentinel", start(type, "sentinel://127.0.0.47"));
				// The cause shows the host name in lower case, whatever case was configured.
				assertStatus(LicenseStatusCode.NET_SERVER_NOT_AVAILABLE, "license.invalid not available/resolvable",
						start(type, "License.invalid"));
			}
		}
	}

	@Test
	void credentialedAddressRegistersItsIdentityWithTheSentinelAndStaysRedacted() throws Exception {
		try (var sentinel = StandIns.hasplmd()) {
			start(LicenseServiceNetwork.SERVER_STR, "127.0.0.3");
			// The credentials are masked as *** in the cause, and with credentials but no port,
			// port 443 is probed.
			assertStatus(LicenseStatusCode.NET_SENTINEL_NOT_AVAILABLE, "***@127.0.0.3 not reachable on port 443 (HTTPS)",
					start(LicenseServiceNetwork.SERVER_STR, "alice:secret@127.0.0.3"));
			// The Sentinel's server list does keep the full address, credentials included.
			assertTrue(serverList().contains(">alice:secret@127.0.0.3<"), serverList());
			// an explicit port is the one probed
			try (var listener = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.3"))) {
				String address = "alice:secret@127.0.0.3:" + listener.getLocalPort();
				assertEquals(LicenseStatusCode.NET_SENTINEL_TO_SENTINEL_COMMUNICATION_UNAVAILABLE,
						start(LicenseServiceNetwork.SERVER_STR, address).getStatus());
				// An explicit port 1, where nothing listens, is the port that is probed and named.
				assertStatus(LicenseStatusCode.NET_SENTINEL_NOT_AVAILABLE, "***@127.0.0.3:1 not reachable on port 1 (HTTPS)",
						start(LicenseServiceNetwork.SERVER_STR, "alice:secret@127.0.0.3:1"));
			}

			// a new identity takes the place of the previous one
			start(LicenseServiceNetwork.FLEX_STR, "bob:other@acc.invalid");
			String list = serverList();
			assertTrue(list.contains(">bob:other@acc.invalid<"), list);
			// Neither the earlier identity nor the plain address from the first start may remain.
			assertFalse(list.contains("alice") || list.contains(">127.0.0.3"), list);
			// the remote access settings stay as they were
			assertTrue(list.contains("\"accesstoremote\" checked") && list.contains("\"broadcastsearch\" checked"), list);
		}
	}

	/**
	 * Reads the configuration page of the local Sentinel on port 1947 and returns its HTML body.
	 */
	private static String serverList() throws Exception {
		try (var client = HttpClient.newHttpClient()) {
			return client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:1947/_int_/conf_to.html")).build(),
					HttpResponse.BodyHandlers.ofString()).body();
		}
	}
}
