package ag.leonardo.licensefacade.api.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The texts the license service reports about the state of the license.
 */
public final class LicenseServiceMessages {

	private static final String BUNDLE_NAME = "ag.leonardo.licensefacade.api.util.license_service_messages";

	/**
	 * Loaded once at class initialisation for the default locale then, with no reload; a missing
	 * bundle makes the class fail to initialise.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private static final Logger LOGGER = LogManager.getLogger(LicenseServiceMessages.class);

	private LicenseServiceMessages() {
	}

	/**
	 * @return the text of the key, or the key framed by exclamation marks if the bundle has no such key
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			LOGGER.warn("Missing text for key {}", key);
			// Key "a.b" gives "!a.b!".
			return '!' + key + '!';
		}
	}

	/**
	 * @param arguments the values of the text's placeholders {@code {0}}, {@code {1}}, ...
	 * @return the text of the key with its placeholders filled in
	 */
	public static String format(String key, Object... arguments) {
		// With the text "{0} Tage" and 3 this gives "3 Tage". A single apostrophe in the text
		// quotes what follows and must be doubled.
		return MessageFormat.format(getString(key), arguments);
	}
}
