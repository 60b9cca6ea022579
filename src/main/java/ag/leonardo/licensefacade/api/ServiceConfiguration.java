package ag.leonardo.licensefacade.api;

import ag.leonardo.commons.Version;
import ag.leonardo.commons.config.ConfigLoader;

import java.awt.Color;
import java.awt.Image;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Optional;

import javax.swing.JPanel;

/**
 * The Class ServiceConfiguration. The service configuration provides the
 * necessary information to setup the service. It exports or exposes the default
 * properties loaded from the configuration. The utility class to read the
 * configuration will convert these methods into commands to resolve the
 * configuration and store in read only mode.
 *
 */
public interface ServiceConfiguration {

	public final static String LICENSE_MANAGER_ACCESSIBILITY_PROPERTY_KEY = "accessAbility";

	public final static String LICENSE_MANAGER_KEY_TYPE_PROPERTY_KEY = "keyType";
	
	public final static String LICENSE_MANAGER_VENDOR_CODE_PROPERTY_KEY = "vendorCodeId";

	/**
	 * One of the two values getAccessibility returns.
	 */
	public final static String STANDARD_STRING = "standard";

	public final static String NETWORK_STRING = "network";

	/**
	 * The fallback returned by getKeyType.
	 */
	public final static String KEY_TYPE_SOFTWARE = "soft";

	public final static String KEY_TYPE_DONGLE = "dongle";

	/**
	 * Gets the network type property to search for in the service. The service
	 * maybe present in Windows or Linux and most likely there is only one
	 * service present at the service host.
	 *
	 * @return the network type property
	 */
	String getNetworkTypeProperty();
	
	
	/**
	 * Returns the server URL used to communicate with the EMS Server.
	 *
	 * @return the http based url to the server
	 */
	String getEmsServerUrl();

	/**
	 * Return the address of the network license server. If the address is not
	 * a configured in the service, we must provide it here. The schema of the
	 * address is according to the specification for sentinel keys.
	 *
	 * @return the license server address or null to use the installation
	 *         configuration
	 */
	String getLicenseServerAddress();

	/**
	 * Returns the name of the feature used for identification
	 * purposes. This is the feature the service scans for after login and not
	 * any feature provided by the user. This feature is also the feature for
	 * which the lease is established.
	 *
	 * @return the feature name
	 */
	String getIdentificationFeatureName();

	/**
	 * Gets the lease time in days we must have this property set.
	 *
	 * @return the leaseTimeInDays
	 */
	Integer getLeaseTimeInDays();

	/**
	 * Returns the product name suffix.
	 *
	 * @return the product name suffix.
	 */
	String getProductNameSuffix();

	/**
	 * Returns the version information used for the UI.
	 *
	 * @return the product version
	 */
	String getProductVersion();

	/**
	 * Retuns a String representaiton of the product name.
	 *
	 * @return the product name
	 */
	String getProductName();

	/**
	 * Returns the FullProductName.
	 *
	 * @return the product name
	 */
	default String getFullProductName() {
		// trim drops the trailing space when the suffix is empty. "Foo 2.3" with suffix "" stays
		// "Foo 2.3", not "Foo 2.3 ".
		return String.format("%s %s", getFullProductNameWithoutSuffix(), getProductNameSuffix())
			.trim();
	}

	/**
	 * Returns the FullProductName.
	 *
	 * @return the product name
	 */
	default String getFullProductNameWithoutSuffix() {
		var version = Version.of(this.getProductVersion());
		// Only major and minor are shown. With major 2 and minor 3 and name "Foo", this gives "Foo
		// 2.3"; any further version parts are dropped.
		return String.format("%s %s.%s", getProductName(), version.major(), version.minor())
			.trim();
	}

	/**
	 * HOLD ALL THE CONFIGURATION TERMS FOR THE LICENSE TERMS ACCEPTANCE.
	 *
	 * @return the terms string
	 */
	String getTermsString();

	/**
	 * Returns the icon for the title bar of the dialog.
	 *
	 * @return the icon image
	 */
	Image getIconImage();

	/**
	 * Return the image to be used as a background image.
	 *
	 * @return the background image
	 */
	Image getBackgroundImage();

	/**
	 * Gets the button text color.
	 *
	 * @return the button text color
	 */
	Color getButtonTextColor();

	/**
	 * Gets the button pressed text color.
	 *
	 * @return the button pressed text color
	 */
	default Color getButtonPressedTextColor() {
		return this.getButtonTextColor();
	}

	/**
	 * Gets the button background color.
	 *
	 * @return the button background color
	 */
	Color getButtonBackgroundColor();

	/**
	 * Gets the button background color on pressed.
	 *
	 * @return the button background color on pressed
	 */
	default Color getButtonPressedBackgroundColor() {
		// Each darker() scales the RGB channels by 0.7 and keeps alpha. For example, red 200
		// becomes 140, then 98.
		return this.getButtonBackgroundColor().darker().darker();
	}

	/**
	 * Gets the text color to display in the activation dialogs.
	 *
	 * @return the text color
	 */
	Color getTextColor();

	/**
	 * Gets the mail link color.
	 *
	 * @return the mail link color
	 */
	Color getMailLinkColor();

	/**
	 * Gets the mail hover color.
	 *
	 * @return the mail hover color
	 */
	Color getMailHoverColor();

	/**
	 * Gets the mail press color.
	 *
	 * @return the mail press color
	 */
	Color getMailPressColor();

	/**
	 * Gets the panel with the about information to be displayed in the
	 * activation dialogs.
	 *
	 * @return the about panel
	 */
	JPanel getAboutPanel();

	/**
	 * Return the errorLogFileName. If the name is null the no log file will be
	 * created.
	 *
	 * @return the error log file name
	 */
	String getErrorLogFileName();

	/**
	 * Return a property from application.props in case of the implementing class
	 * uses LicenseBase class.
	 *
	 * @param key
	 *            the key
	 * @return the application info string
	 */
	String getApplicationInfoString(String key);

	/**
	 * Gets the notActivatedWarningDialogTitle, which is the name of the
	 * warning message title in case a TERMINAL licence is installed, but is not
	 * activated.
	 *
	 * @return the notActivatedWarningDialogTitle
	 */
	String getNotActivatedWarningDialogTitle();

	/**
	 * Gets the activationTitle is the name of the activation dialog title to be
	 * used for the ProductActivationDialog and the displayed warning messages
	 * of unusable license.
	 *
	 * @return the activationTitle
	 */
	String getActivationTitle();

	/**
	 * Return the accessibility for this license. This must be either STANDARD
	 * or NETWORK. The default resolves to standard if not present.
	 *
	 * @return the accessibility
	 */
	default String getAccessibility() {
		// A missing value, or any value other than network or standard, falls back to standard.
		// The result is always lower case, so callers can compare it against the constants.
		return this.getConfigLoader()
			.resolve(LICENSE_MANAGER_ACCESSIBILITY_PROPERTY_KEY)
			.trim()
			.ignoreCase()
			.asStringIn(NETWORK_STRING, STANDARD_STRING)
			.orElse(STANDARD_STRING)
			.toLowerCase();
	}

	/**
	 * Return the key type that is used with the hasp drivers. It can be either
	 * KEY_TYPE_DONGLE or KEY_TYPE_SOFTWARE.
	 *
	 * @return the key type extracted from the configuration
	 * @see ServiceConfiguration#KEY_TYPE_DONGLE
	 * @see ServiceConfiguration#KEY_TYPE_SOFTWARE
	 */
	default String getKeyType() {
		// A missing or unrecognised value falls back to soft. Like getAccessibility, the result is
		// lower case and is always one of the two constants.
		return this.getConfigLoader()
			.resolve(LICENSE_MANAGER_KEY_TYPE_PROPERTY_KEY)
			.trim()
			.ignoreCase()
			.asStringIn(KEY_TYPE_DONGLE, KEY_TYPE_SOFTWARE)
			.orElse(KEY_TYPE_SOFTWARE)
			.toLowerCase();
	}
	
	
	/**
	 * @return the identifier of the vendor code as a string, defined by the vendor code
	 */
	default String getVendorCodeId() {
		// The raw property is returned without trimming or validation. Only a missing property
		// yields "LEONARDO".
		return getConfigLoader()
			.findProperty(LICENSE_MANAGER_VENDOR_CODE_PROPERTY_KEY)
			.orElse("LEONARDO");
	}

	/**
	 * Return the path of the user state file for this product.
	 *
	 * @return The path of the user state file for this product.
	 */
	default Path getUserStateFile() {
		// Locale.ROOT keeps lower-casing independent of the default locale. For example, product
		// "Foo" gives user.home/.foo/license-manager.props.
		return Path.of(
				System.getProperty("user.home"),
				"." + this.getProductName().toLowerCase(Locale.ROOT),
				"license-manager.props");
	}

	/**
	 * Returns a ConfigLoader instance.
	 *
	 * @return a ConfigLoader (to configure this abstraction)
	 */
	default ConfigLoader getConfigLoader() {
		return ConfigLoader.fetchConfigureConfigInstance();
	}

	/**
	 * Returns a double with the screen scale factor. For example if the double is
	 * 1.5 it(the outer GUI size) is the original scale 1.0 * 1.5
	 * 
	 * @return a double with the screen scale factor
	 * 
	 */
	default double getScaleFactor() {
		// A value of 1.0 means no scaling; implementations override this to enlarge the UI.
		return 1d;
	}

	/**
	 * Checks {os.name} property for "windows".
	 *
	 * @return a boolean if it's Windows
	 * @throws NullPointerException if the specified property is null
	 * @throws SecurityException if a security manager exists and its checkPropertyAccess method doesn't allow access to the specified system property.
	 */
	default boolean isWindows() {
		// Optional.of throws on a null os.name, as documented above, so the empty fallback never
		// applies. Only the prefix is matched, so "Windows 11" counts.
		return Optional.of(System.getProperty("os.name"))
				.orElse("")
				.trim()
				.toLowerCase()
				.startsWith("windows");
	}
}
