package ag.leonardo.licensefacade.internal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LicenseServerAddressTest {

	@Test
	void credentialsAreKeptForConnectingButMaskedForDisplay() {
		var address = LicenseServerAddress.parse(" HTTPS://User:Secret@LM.Example.invalid:8443 ");
		assertEquals("lm.example.invalid", address.host());
		assertEquals(8443, address.port());
		assertTrue(address.hasCredentials());
		assertEquals("User:Secret@lm.example.invalid:8443", address.normalized());
		assertEquals("***@lm.example.invalid:8443", address.redacted());
		assertEquals(address.redacted(), address.toString());
		assertFalse(address.isAccHostedSentinel());

		var plain = LicenseServerAddress.parse("sentinel://lm.invalid");
		assertFalse(plain.hasCredentials());
		assertEquals(-1, plain.port());
		assertEquals("lm.invalid", plain.redacted());
		assertEquals("lm.invalid", plain.normalized());
	}

	@Test
	void hostedSentinelNeedsCredentialsAndTheTenantForm() {
		String hosted = LicenseServerAddress.ACC_HOSTED_SENTINEL_TENANT_PREFIX + "acme"
				+ LicenseServerAddress.ACC_HOSTED_SENTINEL_DOMAIN_SUFFIX;
		assertTrue(LicenseServerAddress.parse("id@" + hosted.toUpperCase()).isAccHostedSentinel());
		assertFalse(LicenseServerAddress.parse(hosted).isAccHostedSentinel());
		assertFalse(LicenseServerAddress.parse("id@other" + LicenseServerAddress.ACC_HOSTED_SENTINEL_DOMAIN_SUFFIX)
				.isAccHostedSentinel());
	}

	@Test
	void loopbackIsRecognisedInEveryForm() {
		assertTrue(LicenseServerAddress.parse("LOCALHOST").isLoopback());
		assertTrue(LicenseServerAddress.parse("127.0.0.1:1947").isLoopback());
		var ipv6 = LicenseServerAddress.parse("[::1]:1947");
		assertTrue(ipv6.isLoopback());
		assertEquals("::1", ipv6.host());
		assertEquals("[::1]:1947", ipv6.normalized());
		assertFalse(LicenseServerAddress.parse("127.0.0.2").isLoopback());
	}

	@Test
	void malformedAddressesAreRefused() {
		for (String raw : new String[] { null, " ", "lm.invalid\nserveraddr=x.invalid", "http://lm.invalid",
				"https://", "@lm.invalid", "user@", "lm.invalid/path", "lm.invalid?q=1", "lm.invalid#f", "lm inv" }) {
			assertThrows(IllegalArgumentException.class, () -> LicenseServerAddress.parse(raw), String.valueOf(raw));
		}
	}
}
