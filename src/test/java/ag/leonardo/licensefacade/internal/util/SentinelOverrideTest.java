package ag.leonardo.licensefacade.internal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ag.leonardo.licensefacade.api.LicenseServiceException;
import ag.leonardo.licensefacade.internal.util.SentinelOverride.Subject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SentinelOverrideTest {

	@TempDir
	Path dir;

	@Test
	void overrideFileIsReadOnlyOnATrustedMachine() throws Exception {
		Path file = Files.writeString(dir.resolve("keys.txt"), "LEOENCRYPT=abc");
		var trusted = new SentinelOverride(Subject.ENCRYPTION_KEYS, () -> Optional.of(file), () -> true);
		assertTrue(trusted.isActive());
		assertEquals(Optional.of("LEOENCRYPT=abc"), trusted.content());

		var untrusted = new SentinelOverride(Subject.SECURE_STORAGE, () -> Optional.of(file), () -> false);
		assertFalse(untrusted.isActive());
		assertEquals(Optional.empty(), untrusted.content());

		// without a file the network is not asked at all
		var none = new SentinelOverride(Subject.SECURE_STORAGE, Optional::empty, () -> {
			throw new AssertionError("trusted network asked");
		});
		assertFalse(none.isActive());
		assertEquals(Optional.empty(), none.content());

		var missing = new SentinelOverride(Subject.ENCRYPTION_KEYS, () -> Optional.of(dir.resolve("none")), () -> true);
		var failure = assertThrows(LicenseServiceException.class, missing::content);
		assertTrue(failure.getMessage().contains("leonardo.encryptionKeysFile"), failure.getMessage());
	}

	@Test
	void machineOutsideTheTrustedNetworkIsRefusedAndAskedOnce() {
		var asked = new AtomicInteger();
		var network = new TrustedNetwork(() -> {
			asked.incrementAndGet();
			return Optional.of("127.0.0.1\n");
		});
		assertFalse(network.admitsThisMachine());
		assertFalse(network.admitsThisMachine());
		assertEquals(1, asked.get());
		assertFalse(new TrustedNetwork(Optional::empty).admitsThisMachine());
	}
}
