package ag.leonardo.licensefacade.api.ui;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The texts of the license dialogs.
 */
public final class LicenseUIMessages {

    private static final String BUNDLE_NAME = "ag.leonardo.licensefacade.api.ui.license_ui_messages";

    private static final Logger LOGGER = LogManager.getLogger(LicenseUIMessages.class);

    /**
     * Volatile, so getString, which takes no lock, sees the bundle set by reload on any thread.
     */
    private static volatile ResourceBundle resourceBundle = ResourceBundle.getBundle(BUNDLE_NAME);

    private LicenseUIMessages() {
    }

    /**
     * Returns the text of the given key, or the key framed by exclamation marks if the bundle has
     * no such key.
     *
     * @param key the key of the text
     * @return the text
     */
    public static String getString(String key) {
        try {
            return resourceBundle.getString(key);
        } catch (MissingResourceException e) {
            LOGGER.warn("Missing text for key {}", key);
            // Key "a.b" gives "!a.b!", so a missing text shows in the dialog instead of failing.
            return '!' + key + '!';
        }
    }

    /**
     * Loads the bundle again, for the current default locale.
     */
    public static synchronized void reload() {
        // Clearing the cache makes getBundle read the bundle files again rather than hand back a
        // cached one.
        ResourceBundle.clearCache(LicenseUIMessages.class.getClassLoader());
        resourceBundle = ResourceBundle.getBundle(BUNDLE_NAME);
    }
}
