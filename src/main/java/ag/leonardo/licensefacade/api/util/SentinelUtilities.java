package ag.leonardo.licensefacade.api.util;

import ag.leonardo.licensefacade.api.LicenseServiceException;
import ag.leonardo.licensefacade.api.LicenseStatusCode;
import ag.leonardo.licensefacade.internal.util.ServiceChecker;
import ag.leonardo.licensefacade.internal.util.ServiceCheckerLinux;
import ag.leonardo.licensefacade.internal.util.ServiceCheckerMac;
import ag.leonardo.licensefacade.internal.util.ServiceCheckerWindows;

import java.io.UncheckedIOException;
import java.util.Locale;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class SentinelUtilities {

	private static final Logger LOGGER = LogManager.getLogger(SentinelUtilities.class);

	private static final String LEONARDO_VENDOR_CODE_ID = "LEONARDO";

	/**
	 * The vendor code is the maker's secret and is not part of the sources. This placeholder is no
	 * vendor code: the Sentinel refuses it as an invalid vendor code.
	 */
	private static final String LEONARDO_VENDOR_CODE = "VENDOR-CODE-PLACEHOLDER";

	private SentinelUtilities() {
	}

	/**
	 * @return the state of the Sentinel License Manager service of the running operating system
	 */
	public static LicenseStatusCode checkService() {
		// A missing "os.name" becomes "", which matches no checker, so the result is
		// SENTINEL_SERVICE_UNKNOWN rather than an exception.
		return serviceCheckerFor(System.getProperty("os.name", ""))
				.map(SentinelUtilities::checkService)
				.orElse(LicenseStatusCode.SENTINEL_SERVICE_UNKNOWN);
	}

	/**
	 * Installation is only asked when the service is not running, so a running service never costs
	 * the second probe.
	 */
	static LicenseStatusCode checkService(ServiceChecker serviceChecker) {
		try {
			if (serviceChecker.isServiceRunning()) {
				return LicenseStatusCode.SENTINEL_SERVICE_RUNNING;
			}
			return serviceChecker.isServiceInstalled()
					? LicenseStatusCode.SENTINEL_SERVICE_STOPPED
					: LicenseStatusCode.SENTINEL_SERVICE_NOT_INSTALLED;
		} catch (UncheckedIOException e) {
			LOGGER.warn("Could not check the Sentinel service", e);
			return LicenseStatusCode.SENTINEL_SERVICE_UNKNOWN;
		}
	}

	private static Optional<ServiceChecker> serviceCheckerFor(String osName) {
		// Locale.ROOT keeps the prefix match independent of the default locale, e.g. "Windows 11"
		// and "Mac OS X" both match.
		String os = osName.toLowerCase(Locale.ROOT);
		if (os.startsWith("windows")) {
			return Optional.of(new ServiceCheckerWindows());
		} else if (os.startsWith("mac")) {
			return Optional.of(new ServiceCheckerMac());
		} else if (os.startsWith("linux")) {
			return Optional.of(new ServiceCheckerLinux());
		}
		// Other systems are logged and reported as UNKNOWN instead of failing.
		LOGGER.warn("No Sentinel service check for operating system {}", osName);
		return Optional.empty();
	}

	/**
	 * @return the vendor code with the given id
	 * @throws LicenseServiceException if there is no vendor code with this id
	 */
	public static String getVendorCode(String vendorCodeId) {
		// A null or unknown id ends in the exception; only the exact, case-sensitive id yields a
		// code.
		if (isLeonardoVendorCodeId(vendorCodeId)) {
			return LEONARDO_VENDOR_CODE;
		}
		throw new LicenseServiceException("Unknown vendor code id " + vendorCodeId);
	}

	/**
	 * @return whether the id names the vendor code of Leonardo, whose licenses the licensing service serves
	 */
	public static boolean isLeonardoVendorCodeId(String vendorCodeId) {
		// The constant is the receiver, so a null id gives false.
		return LEONARDO_VENDOR_CODE_ID.equals(vendorCodeId);
	}
}
