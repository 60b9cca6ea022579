/*
 * Runs the library end to end from a main method, with the class itself serving as the service
 * configuration. Each text setting comes from a system property with a built-in fallback; colours,
 * blank images and a small about panel are fixed. main compares getAccessibility(), which this
 * class does not override, with NETWORK_STRING to choose the network or the standard service. It
 * then starts that service and prints the status, and on the Swing event thread shows the warnings
 * and the dialog. Closing the dialog stops the service and ends the JVM.
 */
package example;

import ag.leonardo.licensefacade.api.LicenseService;
import ag.leonardo.licensefacade.api.LicenseServiceNetwork;
import ag.leonardo.licensefacade.api.LicenseServiceStandard;
import ag.leonardo.licensefacade.api.ServiceConfiguration;
import ag.leonardo.licensefacade.api.ui.dialogs.LicenseDataMode;

import java.awt.Color;
import java.awt.Image;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Path;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Plays the application that uses the library: hands in its configuration, starts the licence
 * service, prints the start status, shows the startup warnings and the licence data dialog in the
 * mode named on the command line (ABOUT_MODE by default), and stops the service when it closes.
 */
public class LicenseExample implements ServiceConfiguration {

	public static void main(String[] args) throws Exception {
		// valueOf is case-sensitive and throws IllegalArgumentException for any name other than
		// the four constants, so an argument such as "about_mode" ends the run before the service
		// starts.
		var mode = LicenseDataMode.valueOf(args.length > 0 ? args[0] : "ABOUT_MODE");
		var configuration = new LicenseExample();
		// Only the exact NETWORK_STRING value selects the network service; any other value, null
		// included, falls to the standard one.
		LicenseService service = NETWORK_STRING.equals(configuration.getAccessibility())
				? new LicenseServiceNetwork(configuration)
				: new LicenseServiceStandard(configuration);
		// The status is printed but never checked, so the dialog opens even after a failed start.
		var status = service.start();
		System.out.println("Start status: " + status.getStatus() + " " + status.getCause());
		// invokeAndWait keeps main blocked until warnings and dialog are set up on the event
		// thread; afterwards main returns and the process lives on through the open window.
		SwingUtilities.invokeAndWait(() -> {
			service.showStartupWarnings(null);
			// windowClosed fires only once the window is disposed, so stop always runs before
			// System.exit ends the process.
			service.launchLicenseDataDialog(mode).addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosed(WindowEvent e) {
					service.stop();
					System.exit(0);
				}
			});
		});
	}

	/**
	 * Any text setting can be overridden with -Dkey=value; an unset key yields the given default.
	 */
	private static String property(String key, String defaultValue) {
		return System.getProperty(key, defaultValue);
	}

	@Override
	public String getNetworkTypeProperty() {
		return property("networkType", LicenseServiceNetwork.SERVER_STR);
	}

	@Override
	public String getEmsServerUrl() {
		return property("emsServerUrl", "http://localhost:8088");
	}

	@Override
	public String getLicenseServerAddress() {
		return property("licenseServerAddress", "localhost");
	}

	@Override
	public String getIdentificationFeatureName() {
		return property("identificationFeature", "rf3000-full");
	}

	@Override
	public Integer getLeaseTimeInDays() {
		// A non-numeric property such as -DleaseTimeInDays=abc makes Integer.valueOf throw
		// NumberFormatException; unset gives 7.
		return Integer.valueOf(property("leaseTimeInDays", "7"));
	}

	@Override
	public String getProductNameSuffix() {
		return property("productNameSuffix", "");
	}

	@Override
	public String getProductVersion() {
		return property("productVersion", "3.4.1");
	}

	@Override
	public String getProductName() {
		return property("productName", "Example");
	}

	@Override
	public String getTermsString() {
		return property("terms", "Lizenzbedingungen des Beispiels.");
	}

	@Override
	public Image getIconImage() {
		// Each call builds a new, fully transparent 16 by 16 image.
		return new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
	}

	@Override
	public Image getBackgroundImage() {
		return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
	}

	@Override
	public Color getButtonTextColor() {
		return Color.WHITE;
	}

	@Override
	public Color getButtonBackgroundColor() {
		return new Color(0, 90, 160);
	}

	@Override
	public Color getTextColor() {
		return Color.DARK_GRAY;
	}

	@Override
	public Color getMailLinkColor() {
		return Color.BLUE;
	}

	@Override
	public Color getMailHoverColor() {
		return Color.MAGENTA;
	}

	@Override
	public Color getMailPressColor() {
		return Color.RED;
	}

	@Override
	public JPanel getAboutPanel() {
		var panel = new JPanel();
		panel.add(new JLabel(getFullProductName() + " – Beispielanwendung"));
		return panel;
	}

	@Override
	public String getErrorLogFileName() {
		// The default places the log file in the directory named by java.io.tmpdir.
		return property("errorLogFile", Path.of(System.getProperty("java.io.tmpdir"), "example-error.log").toString());
	}

	@Override
	public String getApplicationInfoString(String key) {
		// The key itself is returned as the information text.
		return key;
	}

	@Override
	public String getNotActivatedWarningDialogTitle() {
		// Built on getProductName, so the productName property also changes this title and the
		// activation title.
		return getProductName() + " ist nicht aktiviert";
	}

	@Override
	public String getActivationTitle() {
		return getProductName() + " aktivieren";
	}
}
