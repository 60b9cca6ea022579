/*
 * Drives ProductActivationDialog through real Swing windows with SwingDriver, clicking buttons by
 * their German labels and typing into text fields, against licensing services that refuse
 * activation. The dialog is built on the event dispatch thread while the test thread waits for
 * window texts, so each step after a click first awaits a text of the page it expects. The tests
 * cover the terms and key pages, the offline request and licence file, online activation that
 * needs registration, and the way in from the not-activated dialog at start.
 */
package ag.leonardo.licensefacade.internal.ui.dialogs;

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
import ag.leonardo.licensefacade.api.LicenseStatusCode;
import ag.leonardo.licensefacade.internal.ui.dialogs.components.ProductActivationSoftwarePanel.ActivationKeyField;
import ag.leonardo.licensefacade.internal.ui.dialogs.components.RegistrationPanel;
import ag.leonardo.licensefacade.testing.StandIns;
import ag.leonardo.licensefacade.testing.SwingDriver;
import ag.leonardo.licensefacade.testing.TestConfiguration;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProductActivationDialogTest {

	/**
	 * A complete key in groups of 8-4-4-4-12 characters; the tests type shortened forms to get the
	 * incomplete-key message.
	 */
	private static final String KEY = "ABCDEFGH-1234-5678-9ABC-DEF012345678";
	/**
	 * Texts the dialog shows, used both to wait for a page and to assert on it, so they must match
	 * the dialog's German strings exactly.
	 */
	private static final String TERMS = "Lizenzbedingungen des Beispiels.";
	private static final String KEY_PAGE = "Bitte geben Sie Ihren Produktschlüssel ein.";
	private static final String INCOMPLETE_KEY = "Bitte geben Sie einen vollständigen Produktschlüssel ein.";
	private static final String OFFLINE_START = "Anfrage erstellen";
	private static final String REGISTRATION = "Bitte registrieren Sie sich für die Aktivierung.";

	/**
	 * Per test instance; open writes the service URL into it before the service and dialog are
	 * built from it.
	 */
	private final TestConfiguration config = new TestConfiguration();
	private StandIns licensingService;
	private ProductActivationDialog dialog;

	@TempDir
	Path dir;

	/**
	 * Keeps the started service so that close can stop it and tests can read what it logged.
	 */
	private void open() throws Exception {
		licensingService = StandIns.licensingService();
		open(licensingService.url());
	}

	private void open(String licensingServiceUrl) throws Exception {
		config.emsServerUrl = licensingServiceUrl;
		var service = new LicenseServiceStandard(config);
		// Swing components are created and shown on the event dispatch thread; invokeLater returns
		// at once, so waiting for the terms text is what ensures the dialog is up before any
		// click.
		SwingUtilities.invokeLater(() -> {
			dialog = new ProductActivationDialog(null, service, config);
			dialog.setVisible(true);
		});
		awaitText(TERMS);
	}

	@AfterEach
	void close() throws Exception {
		// Disposes every window first, so no dialog from a failed test is left for the next, then
		// stops the service if this test started one.
		SwingDriver.disposeAll();
		if (licensingService != null) {
			licensingService.close();
		}
	}

	@Test
	void walksTermsProductKeyAndConfirmationWithBackAndCancel() throws Exception {
		open();
		assertFalse(showingTexts().contains("Zurück"), "no way back from the terms");
		click("Akzeptieren");
		awaitText(KEY_PAGE);
		click("Zurück");
		awaitText(TERMS);
		assertTrue(showingTexts().contains("Mit «Akzeptieren» stimmen Sie ihnen zu"), "the terms hint is back");

		click("Akzeptieren");
		// A cut-off key makes Aktivieren show the incomplete-key message, and after OK the key
		// page stays.
		type(ActivationKeyField.class, 0, "ABCDEFGH-12");
		click("Aktivieren");
		awaitText(INCOMPLETE_KEY);
		click("OK");
		assertTrue(showingTexts().contains(KEY_PAGE));

		type(ActivationKeyField.class, 0, KEY);
		click("Aktivieren");
		// The service refuses KEY; the failure page shows code 1104 and the key and offers no
		// offline route.
		awaitText("Aktivierung fehlgeschlagen");
		String confirmation = showingTexts();
		assertTrue(confirmation.contains("Der Produktschlüssel ist unbekannt. (Code 1104)"), confirmation);
		assertTrue(confirmation.contains("Produktschlüssel: " + KEY), confirmation);
		assertFalse(confirmation.contains("Offline-Aktivierung"), "an unknown key is not offered offline");
		// The service's log shows that the dialog asked for the customer of the entered key.
		assertTrue(licensingService.output().contains("GET /licensing/api/v1/entitlements/" + KEY + "/customer"));

		click("Zurück");
		awaitText(KEY_PAGE);
		click("Abbrechen");
		// Gives the event thread time to close the dialog before its state is checked.
		SwingDriver.pause(300);
		assertFalse(dialog.isShowing());
		assertFalse(dialog.isActivated());
	}

	@Test
	void offlineActivationSavesTheRequestAndAppliesTheLicenceFile() throws Exception {
		open();
		click("Akzeptieren");
		// The offline route checks the key too: three letters give the incomplete-key message and
		// lead back to the key page.
		type(ActivationKeyField.class, 0, "ABC");
		click("Offline-Aktivierung");
		click(OFFLINE_START);
		awaitText(INCOMPLETE_KEY);
		click("OK");
		awaitText(KEY_PAGE);

		type(ActivationKeyField.class, 0, KEY);
		click("Offline-Aktivierung");
		click(OFFLINE_START);
		awaitText(REGISTRATION);
		// Fields go by index in RegistrationPanel: surname, first name, address, postcode, town,
		// phone, e-mail; the e-mail lacks a domain, so Weiter reports it.
		var form = List.of("Muster", "Max", "Hauptstrasse 1", "8000", "Zürich", "044 000 00 00", "max@");
		for (int field = 0; field < form.size(); field++) {
			type(RegistrationPanel.class, field, form.get(field));
		}
		click("Weiter");
		awaitText("Bitte geben Sie eine gültige E-Mail-Adresse ein.");
		click("OK");
		// With the e-mail fixed and the surname cleared, the required-field check reports on its
		// own.
		type(RegistrationPanel.class, 0, "");
		type(RegistrationPanel.class, 6, "max@muster.example");
		click("Weiter");
		awaitText("Bitte füllen Sie alle mit * markierten Felder aus.");
		click("OK");
		type(RegistrationPanel.class, 0, "Muster");
		click("Weiter");

		click("Anfrage speichern");
		Path request = dir.resolve("anfrage.txt");
		// Answers the file chooser that Anfrage speichern opens.
		chooseFile(request);
		awaitText("Die Aktivierungsanfrage wurde gespeichert:");
		click("OK");
		String saved = Files.readString(request);
		// The saved request holds the key, the registration data with the first name before the
		// surname, and a hasp_info block.
		for (String part : List.of("Produktschlüssel = " + KEY, "Name = Max Muster", "Adresse = Hauptstrasse 1",
				"PLZ = 8000", "Ort = Zürich", "Telefon = 044 000 00 00", "E-Mail = max@muster.example",
				"<hasp_info></hasp_info>")) {
			assertTrue(saved.contains(part), part + " in " + saved);
		}

		// Goes back to the offline start page and checks that Lizenzdatei einspielen leads to its
		// own page with a way back.
		click("Zurück");
		awaitText(REGISTRATION);
		click("Zurück");
		click("Lizenzdatei einspielen");
		awaitText("Durchsuchen...");
		click("Zurück");
		awaitText(OFFLINE_START);
		click("Lizenzdatei einspielen");
		// Weiter without a chosen file asks for the V2C file.
		click("Weiter");
		awaitText("Bitte wählen Sie die Lizenzdatei (V2C) aus.");
		click("OK");
		click("Durchsuchen...");
		// A minimal XML file is chosen; the HASP service refuses it with status 7, which the
		// failure window shows as Code 7.
		chooseFile(Files.writeString(dir.resolve("lizenz.v2c"), "<?xml version=\"1.0\"?><hasp_info></hasp_info>"));
		click("Weiter");
		awaitText("Aktivierung fehlgeschlagen");
		awaitWindow(containsText("(Code 7)"));
		assertTrue(showingTexts().contains("Offline-Aktivierung"), "offline stays offered after a refused file");
		assertFalse(dialog.isActivated());
	}

	@Test
	void onlineActivationOfAKeyWithoutCustomerGoesThroughTheRegistrationForm() throws Exception {
		// Every request path with its body; written on the server's threads and read on the test
		// thread, hence a concurrent queue.
		var requests = new ConcurrentLinkedQueue<String>();
		var server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			requests.add(path + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// no customer registered for the key; the activation itself is refused
			int status = path.endsWith("/customer") ? 204 : path.endsWith("/activations") ? 404 : 200;
			// Any other path, such as the product names, gets 200 with a single product name.
			byte[] body = "{\"productNames\":[\"RF3000 Full\"]}".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, status == 204 ? -1 : body.length);
			try (var out = exchange.getResponseBody()) {
				out.write(status == 204 ? new byte[0] : body);
			}
		});
		server.start();
		// The server is stopped in finally, so a failed assertion does not leave it running.
		try {
			open("http://127.0.0.1:" + server.getAddress().getPort());
			click("Akzeptieren");
			type(ActivationKeyField.class, 0, KEY);
			click("Aktivieren");
			awaitText(REGISTRATION);
			// Surname and address start empty; after only the surname is filled the next error
			// concerns the e-mail, so the address is not a required field.
			var form = List.of("", "Max", "", "8000", "Zürich", "044 000 00 00", "max@muster.example");
			for (int field = 0; field < form.size(); field++) {
				type(RegistrationPanel.class, field, form.get(field));
			}
			click("Weiter");
			awaitText("Bitte füllen Sie alle mit * markierten Felder aus.");
			click("OK");
			type(RegistrationPanel.class, 0, "Muster");
			type(RegistrationPanel.class, 6, "max@muster");
			click("Weiter");
			awaitText("Bitte geben Sie eine gültige E-Mail-Adresse ein.");
			click("OK");
			assertTrue(requests.stream().noneMatch(r -> r.contains("/activations")),
					"no activation before the form is valid");

			type(RegistrationPanel.class, 6, "max@muster.example");
			click("Weiter");
			awaitText("Möchten Sie die Aktivierung jetzt durchführen?");
			// The confirmation uses the look and feel's yes button, whose label comes from
			// UIManager.
			click(UIManager.getString("OptionPane.yesButtonText"));
			awaitText("Aktivierung fehlgeschlagen");
			// The activation body carries the key as entitlementId, the full name as first name
			// then surname, and the e-mail.
			String activation = requests.stream().filter(r -> r.startsWith("/licensing/api/v1/activations ")).findFirst()
					.orElseThrow();
			for (String part : List.of("\"entitlementId\":\"" + KEY + "\"", "\"customerName\":\"Max Muster\"",
					"\"email\":\"max@muster.example\"")) {
				assertTrue(activation.contains(part), part + " in " + activation);
			}
			String confirmation = showingTexts();
			// The 404 on activations is shown as code 1104, as with the unknown key in the first
			// test.
			assertTrue(confirmation.contains("Der Produktschlüssel ist unbekannt. (Code 1104)"), confirmation);
			assertTrue(confirmation.contains("Produktschlüssel: " + KEY), confirmation);
			assertFalse(dialog.isActivated());
		} finally {
			server.stop(0);
		}
	}

	@Test
	void activateChoiceOfTheNotActivatedDialogLeadsToProductActivation() throws Exception {
		// Carries what was shown, or the error, from the clicking thread back to the test thread.
		var seen = new CompletableFuture<String>();
		try (var sentinel = StandIns.hasplmd()) {
			var service = new LicenseServiceStandard(config);
			// start is called on the test thread and returns only with a status, so the clicks
			// must come from another thread.
			Thread.ofVirtual().start(() -> {
				try {
					click("Jetzt aktivieren");
					awaitText(TERMS);
					seen.complete(showingTexts());
				} catch (Throwable e) {
					seen.completeExceptionally(e);
				}
				// Abbrechen is clicked even after a failure, so start can return and the test does
				// not hang.
				click("Abbrechen");
			});
			assertEquals(LicenseStatusCode.CANCELLED, service.start().getStatus());
		}
		assertTrue(seen.get(1, TimeUnit.SECONDS).contains("Akzeptieren"));
	}

	/** Waits for the text, then for the event that showed it to end, so that its page is complete. */
	private static void awaitText(String text) throws Exception {
		awaitWindow(hasText(text));
		// An empty task run by invokeAndWait finishes only after the events already queued,
		// including the one that showed the text.
		SwingUtilities.invokeAndWait(() -> { });
	}

	/** Types the text into the index-th text field below the showing component of the type, as a user would. */
	private static void type(Class<?> holder, int index, String text) throws Exception {
		// Waits for a window with a showing component of the holder type, then takes the text
		// components inside the first such component in order.
		var window = awaitWindow(c -> holder.isInstance(c) && c.isShowing());
		var field = SwingDriver.all(window).filter(holder::isInstance).findFirst().map(SwingDriver::all).orElseThrow()
				.filter(JTextComponent.class::isInstance).map(JTextComponent.class::cast).toList().get(index);
		// The text is set on the event thread, and the field takes the focus as it would after
		// typing by hand.
		SwingUtilities.invokeAndWait(() -> {
			field.setText(text);
			field.requestFocusInWindow();
		});
	}
}
