package ag.leonardo.licensefacade.internal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ag.leonardo.licensefacade.api.util.HaspInfoHelper;
import ag.leonardo.licensefacade.service.newHasp.HaspInfo;

import java.time.Duration;
import java.time.Instant;

import org.junit.jupiter.api.Test;

class LicenseExpiryTest {

	@Test
	void expiryDatePrecedesTheUsageWindowAndUnsetValuesMeanNoExpiry() {
		var reported = new HaspInfo.Product.Feature();
		reported.setTimeStart("1700000000");
		reported.setTotalTime("86400");
		var feature = HaspInfoHelper.convertFeature(reported);
		var expiry = LicenseExpiry.of(feature).orElseThrow();
		assertEquals(Instant.ofEpochSecond(1700086400), expiry.expiresAt());
		assertTrue(expiry.fallsWithin(Duration.ofDays(1), Instant.ofEpochSecond(1700000000)));
		assertFalse(expiry.fallsWithin(Duration.ofDays(1).minusSeconds(1), Instant.ofEpochSecond(1700000000)));

		feature.setExpirationDate(" 1800000000 ");
		assertEquals(Instant.ofEpochSecond(1800000000), LicenseExpiry.of(feature).orElseThrow().expiresAt());

		feature.setExpirationDate("uninitialized");
		feature.setTotalTime("unlimited");
		assertTrue(LicenseExpiry.of(feature).isEmpty());
	}
}
