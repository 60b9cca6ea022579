/*
 * Checks how EmsLicensingServiceClient and EmsActivationService turn HTTP answers into values,
 * empty optionals or LicenseServiceException codes. The server and client are created once for all
 * tests, and each test sets the answer through answer before its calls, so tests running at the
 * same time would see each other's answers.
 */
package ag.leonardo.licensefacade.internal.service.ems.api.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ag.leonardo.licensefacade.api.LicenseServiceException;
import ag.leonardo.licensefacade.api.model.HttpStatusCode;
import ag.leonardo.licensefacade.api.service.HaspService;
import ag.leonardo.licensefacade.internal.service.ems.api.factory.ApiFactory;
import ag.leonardo.licensefacade.testing.TestConfiguration;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Against a licensing service that answers with the status and body the test sets. */
class EmsLicensingServiceClientTest {

	private static HttpServer server;
	/**
	 * Written on the test thread and read on the server's handler thread, hence volatile.
	 */
	private static volatile int status;
	private static volatile String body = "";
	private static volatile String userAgent;
	private static EmsLicensingServiceClient client;

	@BeforeAll
	static void startService() throws IOException {
		// Port 0 lets the system choose a free loopback port, which is read back for the client's
		// URL.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// For 204 the length -1 tells HttpServer that no body follows; any other status sends
			// the UTF-8 byte count of the body.
			exchange.sendResponseHeaders(status, status == 204 ? -1 : bytes.length);
			try (var out = exchange.getResponseBody()) {
				out.write(status == 204 ? new byte[0] : bytes);
			}
		});
		server.start();
		var config = new TestConfiguration();
		config.emsServerUrl = "http://127.0.0.1:" + server.getAddress().getPort();
		client = ApiFactory.createLicensingServiceClient(config);
	}

	@AfterAll
	static void stopService() {
		server.stop(0);
	}

	private static void answer(int code, String json) {
		status = code;
		body = json;
	}

	@Test
	void refusalsMapToLicensingCodes() {
		// 401 and 410 get codes of their own, 409 and 429 keep their HTTP number, and every other
		// refusal listed here, 4xx or 5xx, becomes 1104.
		var expected = Map.of(401, 1105, 410, 1106, 400, 1104, 403, 1104, 404, 1104, 422, 1104, 500, 1104,
				503, 1104, 409, 409, 429, 429);
		expected.forEach((http, code) -> {
			answer(http, "{}");
			var info = assertThrows(LicenseServiceException.class, () -> client.fetchProductNames("AKEY-0001"))
					.getLicenseServiceInfo();
			assertEquals(code, info.getStatusCode(), "HTTP " + http);
			assertEquals(HttpStatusCode.getDescription(code), info.getStatusDescription());
		});
		var config = new TestConfiguration();
		// Only the start is pinned: product name, slash, version, space and an opening
		// parenthesis.
		assertTrue(userAgent.startsWith(config.getProductName() + "/" + config.getProductVersion() + " ("), userAgent);
		assertFalse(client.isReachable());
	}

	@Test
	void answersOfTheServiceAreRead() {
		answer(200, "{\"productNames\":[\"RF3000 Full\",\"RF3000 Lite\"],\"other\":1}");
		assertEquals(List.of("RF3000 Full", "RF3000 Lite"), client.fetchProductNames("AKEY-0001"));
		assertTrue(client.isReachable());

		var activation = new EmsActivationService(client, HaspService.createHaspService(new TestConfiguration()));
		answer(200, "{\"name\":\"Erika Maria Muster\",\"email\":\"erika@example.invalid\"}");
		var customer = activation.findRegisteredCustomer("AKEY-0001").orElseThrow();
		assertEquals("Erika Maria Muster", customer.getName());
		// The single name field is split at its first space: the first word becomes the first name
		// and the rest the last name.
		assertEquals("Erika", customer.getDefaultContact().getFirstName());
		assertEquals("Maria Muster", customer.getDefaultContact().getLastName());
		assertEquals("erika@example.invalid", customer.getDefaultContact().getEmailId());
		// A 204 without a body means no customer and no V2CP, given as empty optionals, not as
		// exceptions.
		answer(204, "");
		assertEquals(Optional.empty(), activation.findRegisteredCustomer("AKEY-0001"));
		assertEquals(Optional.empty(), client.fetchV2CP("AKEY-0001", "111"));

		// The V2CP is returned as the raw body, not parsed as JSON.
		answer(200, "<v2cp/>");
		assertEquals(Optional.of("<v2cp/>"), client.fetchV2CP("AKEY-0001", "111"));
		answer(200, "{\"entitlementId\":\"AKEY-0002\"}");
		assertEquals(Optional.of("AKEY-0002"), client.recoverEntitlement("<hasp_info/>"));
		// For recovery a 404 gives an empty optional, whereas fetchProductNames throws 1104 for
		// it.
		answer(404, "{}");
		assertEquals(Optional.empty(), client.recoverEntitlement("<hasp_info/>"));
	}

	@Test
	void activationAnswerGoesToTheSentinel() {
		var activation = new EmsActivationService(client, HaspService.createHaspService(new TestConfiguration()));
		answer(200, "{\"v2c\":\"\"}");
		assertEquals("Empty V2C in activation response", assertThrows(LicenseServiceException.class,
				() -> activation.activateLicense("AKEY-0001", null, "rf3000-full")).getMessage());

		answer(200, "{\"v2c\":\"<v2c/>\",\"protectionKeyId\":\"111\",\"activationId\":\"A-1\"}");
		var refusal = assertThrows(LicenseServiceException.class,
				() -> activation.activateLicense("AKEY-0001", null, "rf3000-full"));
		// A non-empty V2C reaches the HASP service built from TestConfiguration, and its status 7
		// comes back as the exception's status.
		assertEquals(7, refusal.getLicenseServiceInfo().getStatusCode(), "the stand-in Sentinel refuses the V2C");
	}
}
