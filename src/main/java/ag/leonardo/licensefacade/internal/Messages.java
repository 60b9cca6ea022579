package ag.leonardo.licensefacade.internal;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of the license service's own failures.
 */
public final class Messages {

	private static final String BUNDLE_NAME = "ag.leonardo.licensefacade.internal.messages"; //$NON-NLS-1$

	/**
	 * Loaded once at class initialisation; a missing bundle throws here, on first use of the
	 * class.
	 */
	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	/**
	 * @return the text of the key, or the key framed by exclamation marks if the bundle has no such key
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key shows as "!key!" in the text instead of failing the caller.
			return '!' + key + '!';
		}
	}
}
