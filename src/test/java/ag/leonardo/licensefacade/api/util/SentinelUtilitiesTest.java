/*
 * Checks how SentinelUtilities.checkService maps a ServiceChecker's answers to a
 * LicenseStatusCode. The test's checker decides whether the service is running by running a
 * command and looking for one output line that holds both "hasplmd" and "-s". It also checks that
 * getVendorCode refuses the name "OTHER".
 */
package ag.leonardo.licensefacade.api.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ag.leonardo.licensefacade.api.LicenseServiceException;
import ag.leonardo.licensefacade.api.LicenseStatusCode;
import ag.leonardo.licensefacade.internal.util.ServiceChecker;

import java.util.List;

import org.junit.jupiter.api.Test;

class SentinelUtilitiesTest {

	/** Answers from the output of a command, as the platform checkers answer from a process listing. */
	private record Checker(boolean installed, String... command) implements ServiceChecker {
		@Override
		public boolean isServiceInstalled() {
			return installed;
		}

		@Override
		public boolean isServiceRunning() {
			return hasProcessOutputLineContainingAllMatches(new ProcessBuilder(command), List.of("hasplmd", "-s"));
		}
	}

	@Test
	void serviceStateFollowsTheCheckerAndIsUnknownWhenTheCheckCannotRun() {
		// Running wins even when not installed, because one echoed line holds both matches. When
		// the matches are split over two lines they do not count, so an installed service reads as
		// stopped.
		assertEquals(LicenseStatusCode.SENTINEL_SERVICE_RUNNING, SentinelUtilities.checkService(new Checker(false, "echo", "1 hasplmd -s")));
		assertEquals(LicenseStatusCode.SENTINEL_SERVICE_STOPPED, SentinelUtilities.checkService(new Checker(true, "echo", "1 hasplmd\n2 -s")));
		assertEquals(LicenseStatusCode.SENTINEL_SERVICE_NOT_INSTALLED, SentinelUtilities.checkService(new Checker(false, "echo", "1 bash -s")));
		// A command that cannot be started gives UNKNOWN rather than an exception.
		assertEquals(LicenseStatusCode.SENTINEL_SERVICE_UNKNOWN, SentinelUtilities.checkService(new Checker(true, "hasplmd-check.invalid")));
		assertThrows(LicenseServiceException.class, () -> SentinelUtilities.getVendorCode("OTHER"));
	}
}
