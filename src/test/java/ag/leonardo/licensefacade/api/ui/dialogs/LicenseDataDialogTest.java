/*
 * Drives the license-data dialog on the Swing event thread with the SwingDriver helpers. It opens
 * the dialog in each LicenseDataMode and switches pages through their buttons. It also checks the
 * messages shown when an upgrade request cannot be built, when an upgrade file is invalid or
 * refused, when no mail program opens, and when license information cannot be read. Files are
 * picked through the chooser into a JUnit temporary directory and their content is compared.
 * Windows are found by their texts and all are disposed after each test.
 */
package ag.leonardo.licensefacade.api.ui.dialogs;

import static ag.leonardo.licensefacade.api.ui.dialogs.LicenseDataMode.ABOUT_MODE;
import static ag.leonardo.licensefacade.api.ui.dialogs.LicenseDataMode.LICENSE_INFORMATION_MODE;
import static ag.leonardo.licensefacade.api.ui.dialogs.LicenseDataMode.LICENSE_MANAGEMENT_MODE;
import static ag.leonardo.licensefacade.api.ui.dialogs.LicenseDataMode.SUPPORT_MODE;
import static ag.leonardo.licensefacade.testing.SwingDriver.awaitWindow;
import static ag.leonardo.licensefacade.testing.SwingDriver.chooseFile;
import static ag.leonardo.licensefacade.testing.SwingDriver.click;
import static ag.leonardo.licensefacade.testing.SwingDriver.containsText;
import static ag.leonardo.licensefacade.testing.SwingDriver.hasText;
import static ag.leonardo.licensefacade.testing.SwingDriver.showingTexts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ag.leonardo.licensefacade.api.LicenseServiceStandard;
import ag.leonardo.licensefacade.api.ui.dialogs.components.JLinkLabel;
import ag.leonardo.licensefacade.testing.SwingDriver;
import ag.leonardo.licensefacade.testing.TestConfiguration;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LicenseDataDialogTest {

	private final TestConfiguration config = new TestConfiguration();

	/**
	 * The shared service has no protection key, so pages that need one report failures; the last
	 * test subclasses it to set a key.
	 */
	private final LicenseServiceStandard service = new LicenseServiceStandard(config);

	@TempDir
	Path dir;

	@AfterEach
	void closeWindows() {
		SwingDriver.disposeAll();
	}

	@Test
	void opensInEachModeAndNavigationButtonsSwitchPages() throws Exception {
		// a text that only the page of the mode shows
		var pages = new LinkedHashMap<LicenseDataMode, String>();
		pages.put(ABOUT_MODE, "– Beispielanwendung");
		pages.put(LICENSE_INFORMATION_MODE, "Zurzeit wird keine Lizenz verwendet.");
		pages.put(LICENSE_MANAGEMENT_MODE, "Upgrade anfordern");
		pages.put(SUPPORT_MODE, "Fehlerprotokoll");
		// LinkedHashMap keeps the insertion order, so the modes are opened and closed in that
		// order, and each close must hide the dialog.
		for (var mode : pages.keySet()) {
			var dialog = launch(mode);
			assertPage(pages, mode);
			click("Schliessen");
			assertFalse(dialog.isShowing());
		}
		var dialog = launch(ABOUT_MODE);
		// Maps each mode to the caption of its navigation button, and the title is "Example 3.4 -
		// " plus that caption. Map.of has no defined order, so the click order comes from the
		// array below.
		var buttons = Map.of(LICENSE_INFORMATION_MODE, "Lizenzinformationen", LICENSE_MANAGEMENT_MODE,
				"Lizenzverwaltung", SUPPORT_MODE, "Support", ABOUT_MODE, "Über Example");
		for (var mode : new LicenseDataMode[] {LICENSE_INFORMATION_MODE, SUPPORT_MODE, LICENSE_MANAGEMENT_MODE, ABOUT_MODE}) {
			click(buttons.get(mode));
			assertPage(pages, mode);
			assertEquals("Example 3.4 - " + buttons.get(mode), dialog.getTitle());
		}
		String texts = showingTexts();
		// The status line joins the full product name and the holder line; with no saved holder it
		// shows the fallback holder text.
		assertTrue(texts.contains("Lizenz für Example 3.4 | Lizenznehmer: nicht bekannt"), texts);
		click("Lizenzinformationen");
		assertFalse(showingTexts().contains("Produkt:"), "no product line without a licence in use");
	}

	@Test
	void licenseManagementTellsWhyNoUpgradeRequestAndShowsSentinelAnswerToTheUpgradeFile() throws Exception {
		launch(LICENSE_MANAGEMENT_MODE);
		// Without a protection key, no upgrade request can be built, and a message dialog says so.
		click("Anfrage speichern");
		awaitText("Die Upgrade-Anfrage konnte nicht erstellt werden.");
		click("OK");

		click("Lizenzdatei einspielen");
		// A file holding plain text is refused as having no valid V2C license data.
		chooseFile(Files.writeString(dir.resolve("no.v2c"), "keine Lizenzdaten"));
		awaitText("Die gewählte Datei enthält keine gültigen Lizenzdaten (V2C).");
		click("OK");

		click("Lizenzdatei einspielen");
		// This file gets past that first check and is refused at the upgrade step, whose message
		// carries code 7.
		chooseFile(Files.writeString(dir.resolve("upgrade.v2c"), "<?xml version=\"1.0\"?><hasp_info/></hasp_info>"));
		awaitText("Das Upgrade konnte nicht eingespielt werden.");
		awaitWindow(containsText("(Code 7)"));
		click("OK");
	}

	@Test
	void supportPageShowsErrorLogInTextDialogThatSavesIt() throws Exception {
		// The error log is written where the configuration names it, so the support page has
		// content to show.
		Files.writeString(Path.of(config.getErrorLogFileName()), "Fehler 42 im Protokoll");
		launch(SUPPORT_MODE);
		click("Fehlerprotokoll anzeigen");
		awaitText("Fehler 42 im Protokoll");
		click("Speichern");
		Path saved = dir.resolve("kopie.log");
		chooseFile(saved);
		SwingUtilities.invokeAndWait(() -> { }); // the dialog writes once the chooser is closed
		assertEquals("Fehler 42 im Protokoll", Files.readString(saved));
		click("Schliessen");
		// Closing the text dialog leaves the log text in no showing window.
		assertFalse(showingTexts().contains("Fehler 42 im Protokoll"));
	}

	@Test
	void supportTellsWhereNoMailClientIsAndThatLicenceInformationNeedsAKey() throws Exception {
		launch(SUPPORT_MODE);
		// The button and the link on the support page are both expected to end in this message.
		String noMailClient = "Es konnte kein E-Mail-Programm geöffnet werden. Bitte schreiben Sie an support@leonardo.ag.";
		// the second "Senden" mails the error log
		var window = awaitWindow(hasText("Fehlerprotokoll"));
		// reduce keeps the last button captioned "Senden".
		var send = SwingDriver.all(window).filter(hasText("Senden")).reduce((first, second) -> second).orElseThrow();
		// invokeLater keeps the test thread free, so it can wait for the message while the click
		// is still being handled.
		SwingUtilities.invokeLater(((AbstractButton) send)::doClick);
		awaitText(noMailClient);
		click("OK");

		var link = SwingDriver.all(window).filter(JLinkLabel.class::isInstance).findFirst().orElseThrow();
		// An enter event and then a release event are sent on the event thread in that order; the
		// message expected is the same as for the button.
		SwingUtilities.invokeLater(() -> {
			press(link, MouseEvent.MOUSE_ENTERED);
			press(link, MouseEvent.MOUSE_RELEASED);
		});
		awaitText(noMailClient);
		click("OK");

		// Without a protection key, reading license information fails with a message.
		click("Anzeigen");
		awaitText("Die Lizenzinformationen konnten nicht gelesen werden.");
		click("OK");
	}

	@Test
	void upgradeRequestAndLicenceInformationOfTheKeyAreSavedToPickedFiles() throws Exception {
		// The instance initializer runs after the superclass constructor and sets the protected
		// protectionKeyId before the dialog opens.
		var keyed = new LicenseServiceStandard(config) {
			{
				protectionKeyId = "4711"; // a key id the Sentinel is asked about; it grants nothing
			}
		};
		SwingUtilities.invokeAndWait(() -> keyed.launchLicenseDataDialog(LICENSE_MANAGEMENT_MODE));
		click("Anfrage speichern");
		Path request = dir.resolve("4711.c2v");
		chooseFile(request);
		awaitWindow(containsText(request.toString()));
		click("OK");
		// The saved request must equal what readLicenseUpgradeInformation gives for the same key.
		assertEquals(keyed.readLicenseUpgradeInformation("4711"), Files.readString(request));

		click("Support");
		click("Anzeigen");
		awaitWindow(containsText(keyed.readSupportInformation()));
		click("Speichern");
		Path information = dir.resolve("info.txt");
		chooseFile(information);
		SwingUtilities.invokeAndWait(() -> { });
		// Only the beginning of the saved information is checked: it must start with the key's
		// upgrade information.
		assertTrue(Files.readString(information).startsWith(keyed.readLicenseUpgradeInformation("4711")));
	}

	/**
	 * Opens the dialog on the event thread, then waits a fixed 300 ms so its window is showing
	 * before the caller looks for texts.
	 */
	private LicenseDataDialog launch(LicenseDataMode mode) throws Exception {
		var dialog = new AtomicReference<LicenseDataDialog>();
		SwingUtilities.invokeAndWait(() -> dialog.set(service.launchLicenseDataDialog(mode)));
		SwingDriver.pause(300);
		return dialog.get();
	}

	private static void assertPage(Map<LicenseDataMode, String> pages, LicenseDataMode shown) {
		String texts = showingTexts();
		// Each page text must be showing exactly when its mode is the shown one, so text left over
		// from another page also fails.
		pages.forEach((mode, text) -> assertEquals(mode == shown, texts.contains(text), mode + ": " + texts));
	}

	private static void awaitText(String text) {
		awaitWindow(hasText(text));
	}

	/**
	 * Dispatches a left-button mouse event at (1,1) with click count 1 straight to the component.
	 */
	private static void press(Component component, int id) {
		component.dispatchEvent(new MouseEvent(component, id, System.currentTimeMillis(), 0, 1, 1, 1, false,
				MouseEvent.BUTTON1));
	}
}
