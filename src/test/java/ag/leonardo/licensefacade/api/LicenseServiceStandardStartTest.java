/*
 * Drives LicenseServiceStandard.start() from a fresh TestConfiguration and checks the status it
 * returns. With the resource from StandIns.hasplmd() open, the not-activated dialog is cancelled
 * through its "Abbrechen" button. Without that resource, start reports that the service is not
 * installed.
 */
package ag.leonardo.licensefacade.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ag.leonardo.licensefacade.testing.StandIns;
import ag.leonardo.licensefacade.testing.SwingDriver;
import ag.leonardo.licensefacade.testing.TestConfiguration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LicenseServiceStandardStartTest {

	@AfterEach
	void closeWindows() {
		SwingDriver.disposeAll();
	}

	@Test
	void startWithoutActivationOpensNotActivatedDialogAndCancelEndsIt() throws Exception {
		try (var sentinel = StandIns.hasplmd()) {
			var service = new LicenseServiceStandard(new TestConfiguration());
			// The click is queued before start(), because the assertion needs start() to return
			// after its dialog has been answered.
			SwingDriver.clickLater("Abbrechen");
			assertEquals(LicenseStatusCode.CANCELLED, service.start().getStatus());
		}
	}

	@Test
	void startWithoutSentinelServiceAnswersItsState() {
		var status = new LicenseServiceStandard(new TestConfiguration()).start().getStatus();
		assertEquals(LicenseStatusCode.SENTINEL_SERVICE_NOT_INSTALLED, status);
	}
}
