/*
 * Tests CacheService, which keeps named entries and a set of product keys in ems-cache.json under
 * a home folder, with a temporary folder as fallback, and ProtectionKeyCache, which orders the
 * product keys to try for a protection key. Each new CacheService over the same folders acts as a
 * restart, so values are read back from the file.
 */
package ag.leonardo.licensefacade.internal.service.ems.api.cache;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ag.leonardo.licensefacade.api.service.HaspService;
import ag.leonardo.licensefacade.testing.TestConfiguration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CacheServiceTest {

	@TempDir
	Path dir;

	@Test
	void storedEntriesAndProductKeysSurviveARestart() {
		var cache = new CacheService(dir.resolve("home"), dir.resolve("tmp"));
		cache.store("owner", "AKEY-0001");
		cache.addProductKey("AKEY-0001");
		cache.addProductKey("AKEY-0002");

		var restarted = new CacheService(dir.resolve("home"), dir.resolve("tmp"));
		assertEquals("AKEY-0001", restarted.fetch("owner", String.class));
		assertEquals(Set.of("AKEY-0001", "AKEY-0002"), restarted.fetchProductKeys());
		// Reading a stored value as the wrong type, or a missing name, gives null rather than an
		// exception.
		assertNull(restarted.fetch("owner", Integer.class));
		assertNull(restarted.fetch("absent", String.class));

		restarted.remove("owner");
		assertNull(new CacheService(dir.resolve("home"), dir.resolve("tmp")).fetch("owner", String.class));
	}

	@Test
	void unwritableOrUnreadableHomeFallsBackToTheTemporaryFolder() throws Exception {
		// A plain file as home makes storing fall back to tmp; later an unparsable cache file in
		// home makes reading fall back too, which finds the earlier entry.
		Path notADirectory = Files.writeString(dir.resolve("file"), "");
		new CacheService(notADirectory, dir.resolve("tmp")).store("owner", "AKEY-0001");
		assertTrue(Files.exists(dir.resolve("tmp/ems-cache.json")));

		Files.createDirectories(dir.resolve("home"));
		Files.writeString(dir.resolve("home/ems-cache.json"), "{ broken");
		var cache = new CacheService(dir.resolve("home"), dir.resolve("tmp"));
		assertEquals("AKEY-0001", cache.fetch("owner", String.class));
	}

	@Test
	void productKeysToTryStartWithTheOwnerOfTheProtectionKey() {
		var cache = new CacheService(dir.resolve("home"), dir.resolve("tmp"));
		cache.addProductKey("AKEY-0001");
		cache.addProductKey("AKEY-0002");
		cache.addProductKey("AKEY-0003");
		var keys = new ProtectionKeyCache(cache);
		keys.cacheProtectionKeyOwnership("111", "AKEY-0003");
		keys.cacheProtectionKeyOwnership("222", "AKEY-0009");
		// A blank owner does not replace AKEY-0009 as the owner of 222.
		keys.cacheProtectionKeyOwnership("222", " ");

		var sentinel = HaspService.createHaspService(new TestConfiguration());
		List<String> toTry = List.copyOf(keys.determineProductKeysToTry("111", sentinel));
		// The owner comes first and is not repeated among the listed keys, so 111 yields three
		// entries.
		assertEquals("AKEY-0003", toTry.get(0));
		assertEquals(Set.of("AKEY-0001", "AKEY-0002", "AKEY-0003"), Set.copyOf(toTry));
		assertEquals(3, toTry.size());
		toTry = List.copyOf(keys.determineProductKeysToTry("222", sentinel));
		assertEquals("AKEY-0009", toTry.get(0));
		// AKEY-0009 is not among the listed product keys, so it leads and the three listed keys
		// follow, giving four.
		assertEquals(4, toTry.size());
	}
}
