package ag.leonardo.licensefacade.testing;

import ag.leonardo.licensefacade.api.ServiceConfiguration;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The configuration an application hands in, as the example writes it, with the values a test sets.
 */
public class TestConfiguration implements ServiceConfiguration {

	public String accessibility = STANDARD_STRING;
	public String networkType = "server";
	public String licenseServerAddress = "127.0.0.1";
	public String emsServerUrl = "http://127.0.0.1:9";
	public String identificationFeature = "rf3000-full";
	public final Path home;

	public TestConfiguration() {
		try {
			home = Files.createTempDirectory("license-test");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public String getAccessibility() {
		return accessibility;
	}

	@Override
	public Path getUserStateFile() {
		return home.resolve("license-manager.props");
	}

	@Override
	public String getNetworkTypeProperty() {
		return networkType;
	}

	@Override
	public String getEmsServerUrl() {
		return emsServerUrl;
	}

	@Override
	public String getLicenseServerAddress() {
		return licenseServerAddress;
	}

	@Override
	public String getIdentificationFeatureName() {
		return identificationFeature;
	}

	@Override
	public Integer getLeaseTimeInDays() {
		return 7;
	}

	@Override
	public String getProductNameSuffix() {
		return "";
	}

	@Override
	public String getProductVersion() {
		return "3.4.1";
	}

	@Override
	public String getProductName() {
		return "Example";
	}

	@Override
	public String getTermsString() {
		return "Lizenzbedingungen";
	}

	@Override
	public Image getIconImage() {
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
		return Color.BLUE;
	}

	@Override
	public Color getTextColor() {
		return Color.BLACK;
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
		panel.add(new JLabel("Über das Beispiel"));
		return panel;
	}

	@Override
	public String getErrorLogFileName() {
		return home.resolve("error.log").toString();
	}

	@Override
	public String getApplicationInfoString(String key) {
		return key;
	}

	@Override
	public String getNotActivatedWarningDialogTitle() {
		return "Nicht aktiviert";
	}

	@Override
	public String getActivationTitle() {
		return "Aktivierung";
	}
}
