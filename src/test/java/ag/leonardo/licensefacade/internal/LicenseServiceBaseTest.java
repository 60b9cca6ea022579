/*
 * Checks the per-feature status cache of LicenseServiceStandard. isEnabled stores each answer, and
 * a feature never asked about has no entry. After ten seconds the answer for leo-demo is still
 * there while the one for rf3000-full is gone, and invalidation removes an entry.
 */
package ag.leonardo.licensefacade.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import ag.leonardo.licensefacade.api.LicenseServiceStandard;
import ag.leonardo.licensefacade.testing.TestConfiguration;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class LicenseServiceBaseTest {

	@Test
	void featureStatusIsCachedForGoodOnlyForWhitelistedFeatures() throws Exception {
		var service = new LicenseServiceStandard(new TestConfiguration());
		assertFalse(service.isEnabled("leo-demo"));
		assertFalse(service.isEnabled("rf3000-full"));
		assertEquals(Optional.of(false), service.cachedStatus("leo-demo"));
		assertEquals(Optional.of(false), service.cachedStatus("rf3000-full"));
		// rf3000-basic was never asked about, so nothing is cached for it.
		assertEquals(Optional.empty(), service.cachedStatus("rf3000-basic"));

		Thread.sleep(10_100); // the answer of a feature not whitelisted goes stale after ten seconds
		assertEquals(Optional.of(false), service.cachedStatus("leo-demo"));
		assertEquals(Optional.empty(), service.cachedStatus("rf3000-full"));

		// Invalidation removes even an entry that does not go stale.
		service.invalidateCachedStatus("leo-demo");
		assertEquals(Optional.empty(), service.cachedStatus("leo-demo"));
	}
}
