package ag.leonardo.licensefacade.internal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HaspIniManagerTest {

	@TempDir
	Path dir;

	@Test
	void diagnosisNamesConflictingFilesOrWritesTheServerOnce() throws Exception {
		var manager = new HaspIniManager("Beispiel");
		Path system = Files.createDirectories(dir.resolve("system"));
		Path user = Files.createDirectories(dir.resolve("user"));
		Path target = user.resolve("hasp_114211.ini");
		Files.writeString(system.resolve("hasp.ini"), "; old\n[REMOTE]\nServerAddr = other.invalid\n");

		String conflict = manager.diagnose(List.of(system, user), target, "lm.invalid");
		assertTrue(conflict.contains(system.resolve("hasp.ini") + " (other.invalid)"), conflict);
		assertFalse(Files.exists(target));

		Files.writeString(system.resolve("hasp.ini"), "#\nserveraddr=LM.invalid\n");
		String written = manager.diagnose(List.of(system, user), target, "lm.invalid");
		assertTrue(written.contains("angelegt") && written.contains("Beispiel"), written);
		assertEquals("lm.invalid", HaspIniManager.readServerAddr(target).orElseThrow());
		String again = manager.diagnose(List.of(system, user), target, "lm.invalid");
		assertTrue(again.contains("bereits"), again);
	}

	@Test
	void onlyPlainRemoteServersAreWrittenToTheIniFile() {
		assertTrue(HaspIniManager.isFixable(LicenseServerAddress.parse("lm.invalid")));
		assertFalse(HaspIniManager.isFixable(LicenseServerAddress.parse("u@lm.invalid")));
		assertFalse(HaspIniManager.isFixable(LicenseServerAddress.parse("localhost")));
		assertFalse(HaspIniManager.isFixable(null));
	}
}
