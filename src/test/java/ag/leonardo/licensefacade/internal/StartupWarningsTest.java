/*
 * Checks the startup warnings. StartupWarningNotifier.detect reports an unreachable licensing
 * service unless the URL is blank, the service answers, or a network client has a license server
 * address. A warning dismissed with the checkbox is recorded in the user state file, so the same
 * warning stays away on the next start while a different one still shows.
 */
package ag.leonardo.licensefacade.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ag.leonardo.licensefacade.api.LicenseServiceStandard;
import ag.leonardo.licensefacade.api.model.StartupWarning;
import ag.leonardo.licensefacade.api.model.StartupWarning.Kind;
import ag.leonardo.licensefacade.internal.util.StartupWarningSuppression;
import ag.leonardo.licensefacade.testing.StandIns;
import ag.leonardo.licensefacade.testing.SwingDriver;
import ag.leonardo.licensefacade.testing.TestConfiguration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StartupWarningsTest {

	private static final String DO_NOT_SHOW_AGAIN = "Diesen Hinweis nicht mehr anzeigen";

	@AfterEach
	void closeWindows() {
		SwingDriver.disposeAll();
	}

	/**
	 * A free local port with nothing listening, so any connection to this URL fails.
	 */
	private static String unusedUrl() {
		return "http://127.0.0.1:" + StandIns.freePort();
	}

	@Test
	void unreachableLicensingServiceIsWarnedAboutWhereThisMachineHoldsTheKey() throws Exception {
		var config = new TestConfiguration();
		config.emsServerUrl = unusedUrl() + "/";
		List<StartupWarning> warnings = StartupWarningNotifier.detect(config, null);
		assertEquals(1, warnings.size());
		assertEquals(Kind.LICENSING_SERVICE_UNREACHABLE, warnings.get(0).kind());
		// The message names the URL without the trailing slash added above.
		assertTrue(warnings.get(0).message().contains(config.emsServerUrl.replaceAll("/$", "")));

		// Network accessibility alone still warns; only with a license server address set is
		// nothing reported.
		config.accessibility = "network";
		assertEquals(1, StartupWarningNotifier.detect(config, null).size());
		config.licenseServerAddress = "licenses.invalid";
		assertEquals(List.of(), StartupWarningNotifier.detect(config, null), "a network client holds no key");

		config.accessibility = "standard";
		// A blank URL gives no warning.
		config.emsServerUrl = " ";
		assertEquals(List.of(), StartupWarningNotifier.detect(config, null));
		// A service that answers gives no warning.
		try (var ems = StandIns.licensingService()) {
			config.emsServerUrl = ems.url();
			assertEquals(List.of(), StartupWarningNotifier.detect(config, null));
		}
	}

	@Test
	void dismissedWarningStaysAwayOnTheNextStartAndADifferentOneShows() {
		var first = new TestConfiguration();
		first.emsServerUrl = unusedUrl();
		// Shares the first configuration's user state file, as a second start by the same user
		// would, but with its own unreachable URL.
		var second = new TestConfiguration() {
			@Override
			public Path getUserStateFile() {
				return first.getUserStateFile();
			}
		};
		second.emsServerUrl = unusedUrl();

		new LicenseServiceStandard(first).showStartupWarnings(null);
		SwingDriver.awaitWindow(SwingDriver.containsText(first.emsServerUrl));
		SwingDriver.click(DO_NOT_SHOW_AGAIN);
		SwingDriver.click("OK");
		// Waits up to 50 times 100 ms for the state file, because the dismissal may be written
		// after the click returns.
		for (int i = 0; i < 50 && !Files.exists(first.getUserStateFile()); i++) {
			SwingDriver.pause(100);
		}

		new LicenseServiceStandard(first).showStartupWarnings(null);
		new LicenseServiceStandard(second).showStartupWarnings(null);
		SwingDriver.awaitWindow(SwingDriver.containsText(second.emsServerUrl));
		// Gives a wrongly shown first warning time to appear before checking that it is absent.
		SwingDriver.pause(500);
		assertFalse(SwingDriver.showingTexts().contains(first.emsServerUrl), SwingDriver.showingTexts());
	}

	@Test
	void dismissalIsKeptForItsKindAndToken() throws Exception {
		var file = new TestConfiguration().getUserStateFile();
		var old = new StartupWarning(Kind.LICENSING_SERVICE_UNREACHABLE, "http://a.invalid", "a");
		var moved = new StartupWarning(Kind.LICENSING_SERVICE_UNREACHABLE, "http://b.invalid", "b");
		var expiring = new StartupWarning(Kind.LICENSE_EXPIRING, "http://a.invalid", "c");

		// Reading the file into a new instance stands for a restart.
		StartupWarningSuppression.in(file).recordDismissal(old);
		var restarted = StartupWarningSuppression.in(file);
		assertFalse(restarted.shows(old));
		// A warning of the same kind with other values, and one of another kind, both still show.
		assertTrue(restarted.shows(moved));
		assertTrue(restarted.shows(expiring));

		// With the file deleted, recording the same dismissal again writes nothing, because the
		// state is unchanged.
		Files.delete(file);
		restarted.recordDismissal(old);
		assertFalse(Files.exists(file), "an unchanged state is not written again");

		// The new dismissal replaces the old one for this kind: after re-reading, moved is hidden
		// and old shows again.
		restarted.recordDismissal(moved);
		restarted = StartupWarningSuppression.in(file);
		assertFalse(restarted.shows(moved));
		assertTrue(restarted.shows(old));
	}
}
