/*
 * StartupWarningDialog.show blocks until OK and returns the warnings whose do-not-show-again box
 * was ticked; the test shows two warnings and ticks one box.
 */
package ag.leonardo.licensefacade.internal.ui.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ag.leonardo.licensefacade.api.model.StartupWarning;
import ag.leonardo.licensefacade.api.model.StartupWarning.Kind;
import ag.leonardo.licensefacade.testing.SwingDriver;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class StartupWarningDialogTest {

	@AfterEach
	void closeWindows() {
		SwingDriver.disposeAll();
	}

	@Test
	void showsEachWarningWithItsOwnDoNotShowAgainBox() throws Exception {
		var expiring = new StartupWarning(Kind.LICENSE_EXPIRING, "rf3000-full", "Die Lizenz läuft in 3 Tagen ab.");
		var unreachable = new StartupWarning(Kind.LICENSING_SERVICE_UNREACHABLE, "host",
				"Der Lizenzierungsdienst <host> ist nicht erreichbar.");
		var shown = new CompletableFuture<String>();
		// show blocks the test thread, so a virtual thread inspects the window and clicks.
		Thread.ofVirtual().start(() -> {
			var window = SwingDriver.awaitWindow(JCheckBox.class::isInstance);
			var boxes = SwingDriver.all(window).filter(JCheckBox.class::isInstance).map(JCheckBox.class::cast).toList();
			// Records the box count and texts for the test thread, since a failed assertion on
			// this thread would not fail the test.
			shown.complete(boxes.size() + " | " + SwingDriver.showingTexts());
			// Ticks only the last warning's box, on the event thread.
			SwingUtilities.invokeLater(boxes.getLast()::doClick);
			SwingDriver.click("OK");
		});

		Set<StartupWarning> dismissed = StartupWarningDialog.show(null, List.of(expiring, unreachable));

		assertEquals(Set.of(unreachable), dismissed);
		String texts = shown.get(1, TimeUnit.SECONDS);
		assertTrue(texts.startsWith("2 | "), texts);
		// Texts follow the warning order, each followed by its own box, and the angle brackets
		// around host show up escaped as &lt; and &gt;.
		assertTrue(texts.matches("(?s).*Die Lizenz läuft in 3 Tagen ab\\..*Diesen Hinweis nicht mehr anzeigen.*"
				+ "Der Lizenzierungsdienst &lt;host&gt; ist nicht erreichbar\\..*Diesen Hinweis nicht mehr anzeigen.*"), texts);
	}
}
