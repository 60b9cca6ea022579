/*
 * Tests parsing of key lines from a memory-area string into EncryptionKeys, and
 * EncryptionKeySearch, which lists protection key ids, reads them one by one until one yields
 * keys, and keeps that result.
 */
package ag.leonardo.licensefacade.internal.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ag.leonardo.licensefacade.api.LicenseServiceException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class EncryptionKeysTest {

	@Test
	void parsesTheKeyLinesAndTheNewestIsTheHighestVersion() {
		var keys = EncryptionKeys.parseFromMemoryArea("LEOENCRYPT=k1\r\nnote\nLEOENCRYPT_V9=k9\0\0\nLEOENCRYPT_V10=k10\nLEOENCRYPT_V1000=kx\n");
		// Versions compare as numbers, so V10 is newer than V9, while the V1000 line is not kept
		// at all.
		assertEquals("k10", keys.findNewestKey().orElseThrow().key());
		assertEquals(Optional.of("k9"), keys.findKeyNamed("LEOENCRYPT_V9"));
		assertEquals(Optional.of("k1"), keys.findKeyNamed("LEOENCRYPT"));
		assertTrue(keys.findKeyNamed("LEOENCRYPT_V1000").isEmpty());
		assertTrue(EncryptionKeys.parseFromMemoryArea("\0\0\0").containsNoKeys());
	}

	@Test
	void searchTakesTheFirstProtectionKeyHoldingKeysAndKeepsThem() {
		var read = new ArrayList<String>();
		var listings = new AtomicInteger();
		var search = new EncryptionKeySearch(id -> {
			read.add(id);
			return switch (id) {
				case "1" -> throw new LicenseServiceException("refused");
				case "3" -> EncryptionKeys.parseFromMemoryArea("LEOENCRYPT_V2=k2");
				default -> null;
			};
		}, () -> {
			listings.incrementAndGet();
			// Blank, null and repeated ids are passed over, so the reader sees 1, 2 and 3 only;
			// the throwing read for 1 and the null for 2 move the search on, and it stops at 3,
			// the first with keys, never reaching 4.
			return Arrays.asList("1", " ", null, "2", "1", "3", "4");
		});
		assertEquals(Optional.of("k2"), search.findKeys().findKeyNamed("LEOENCRYPT_V2"));
		assertEquals(List.of("1", "2", "3"), read);
		search.findKeys();
		// Found keys are kept, so the second findKeys does not list the ids again.
		assertEquals(1, listings.get());
	}

	@Test
	void searchWithoutKeysAsksAgainAndSurvivesAFailedListing() {
		var listings = new AtomicInteger();
		// Without keys nothing is kept, so each findKeys lists again, and a throwing listing ends
		// in an empty result instead of an exception.
		var search = new EncryptionKeySearch(id -> EncryptionKeys.empty(), () -> {
			listings.incrementAndGet();
			throw new LicenseServiceException("no storage");
		});
		assertTrue(search.findKeys().containsNoKeys());
		search.findKeys();
		assertEquals(2, listings.get());
	}
}
