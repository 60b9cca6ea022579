package ag.leonardo.licensefacade.testing;

import example.LicenseExample;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The example's configuration, with the values a test sets and a home of its own.
 */
public class TestConfiguration extends LicenseExample {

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
	public String getErrorLogFileName() {
		return home.resolve("error.log").toString();
	}
}
