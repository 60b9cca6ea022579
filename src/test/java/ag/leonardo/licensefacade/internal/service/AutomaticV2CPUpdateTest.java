/*
 * Tests AutomaticV2CPUpdate, built from a key lister, a fetcher of an optional V2CP per key and an
 * applier; refreshEveryKey handles each key on its own and groups the key names by Outcome.
 */
package ag.leonardo.licensefacade.internal.service;

import static ag.leonardo.licensefacade.internal.service.AutomaticV2CPUpdate.Outcome.ALREADY_APPLIED;
import static ag.leonardo.licensefacade.internal.service.AutomaticV2CPUpdate.Outcome.APPLIED;
import static ag.leonardo.licensefacade.internal.service.AutomaticV2CPUpdate.Outcome.FAILED;
import static ag.leonardo.licensefacade.internal.service.AutomaticV2CPUpdate.Outcome.NOTHING_TO_APPLY;
import static org.junit.jupiter.api.Assertions.assertEquals;

import ag.leonardo.licensefacade.api.LicenseServiceException;
import ag.leonardo.licensefacade.api.model.LicenseServiceInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

class AutomaticV2CPUpdateTest {

	/**
	 * Wraps a status in the exception the applier throws, so the update can tell the codes apart.
	 */
	private static LicenseServiceException sentinelStatus(int status) {
		return new LicenseServiceException("refused", new LicenseServiceInfo(status, "refused"));
	}

	@Test
	void eachKeyIsRefreshedOnItsOwnAndAFailureSparesTheOthers() {
		List<String> applied = new ArrayList<>();
		// Each key name picks a path: none has nothing to fetch, broken and bare fail while
		// fetching, known and refused are rejected while applying with statuses 65 and 7, and new
		// is applied.
		var update = new AutomaticV2CPUpdate(
				() -> Set.of("new", "none", "known", "refused", "broken", "bare"),
				key -> switch (key) {
					case "none" -> Optional.empty();
					case "broken" -> throw new IllegalStateException("no answer");
					case "bare" -> throw new LicenseServiceException("no status");
					default -> Optional.of("v2cp-" + key);
				},
				v2cp -> {
					if (v2cp.equals("v2cp-known")) {
						throw sentinelStatus(65);
					}
					if (v2cp.equals("v2cp-refused")) {
						throw sentinelStatus(7);
					}
					applied.add(v2cp);
				});

		Map<AutomaticV2CPUpdate.Outcome, List<String>> outcomes = update.refreshEveryKey();
		assertEquals(List.of("new"), outcomes.get(APPLIED));
		assertEquals(List.of("none"), outcomes.get(NOTHING_TO_APPLY));
		assertEquals(List.of("known"), outcomes.get(ALREADY_APPLIED));
		// Compared as a set since their order is not pinned; a status, a missing status and an
		// unchecked exception all end as FAILED, while only status 65 counts as ALREADY_APPLIED.
		assertEquals(Set.of("refused", "broken", "bare"), Set.copyOf(outcomes.get(FAILED)));
		assertEquals(List.of("v2cp-new"), applied);
	}

	@Test
	void unreadableStorageRefreshesNothing() {
		// When listing fails, the result is an empty map instead of an exception, and the applier
		// is never reached.
		var update = new AutomaticV2CPUpdate(() -> {
			throw sentinelStatus(7);
		}, key -> Optional.of("v2cp"), v2cp -> {
			throw new AssertionError("nothing to apply");
		});
		assertEquals(Map.of(), update.refreshEveryKey());
	}
}
