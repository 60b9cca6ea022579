/*
 * Builds XML scope strings that filter license queries by license manager host or ip, by
 * protection key id, or not at all. setKeyType stores a key type in static fields shared by the
 * whole process. Builders that use the key scope string and tag end string then wrap their filter
 * in a hasp type element, so setKeyType must run before them to take effect. The two localhost
 * scopes ignore the key type.
 */
package ag.leonardo.licensefacade.internal.util;

import org.apache.commons.lang3.StringUtils;
import org.apache.hc.core5.net.InetAddressUtils;

public class HaspScope {
	public static final String KEY_TYPE_HL = "HASP-HL";
	public static final String KEY_TYPE_SL = "HASP-SL";
	public static final String KEY_TYPE_BOTH = "HASP-BOTH";
	private static final String XML_START = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
	private static final String HTML_START = "<hasp type=\"";
	private static final String HTML_END = "\">";
	private static final String HASP_SCOPE_START = "<haspscope>";
	private static final String HASP_SCOPE_END = "</haspscope>";


	/**
	 * All three fields start empty, which leaves the key-type wrapper empty until setKeyType
	 * changes them.
	 */
	private static String keyType = "";
	private static String keyScopeString = "";
	private static String haspTagEndString = "";

	private HaspScope() {}

	public static String getUnFilteredScope() {
				return XML_START + "<haspscope/>";
	}

    public static void setKeyType(String kType) {
    	if (StringUtils.isEmpty(kType)) {
    		return;
    	}
    	// 'dongle' maps to HASP-HL and any other value is stored as given, while 'soft' keeps
    	// whatever type is already stored (empty at first); that type is still reapplied below.
    	switch (kType) {
    	case "dongle":
    		keyType = KEY_TYPE_HL;
    		break;
    	case "soft":
    		break;
    	default:
    		keyType = kType;
    		break;
    	}
    	setKeyScopeString(keyType);
    	setHaspTagEndString(keyType);
    }

	public static String getLicenseManagerServerAddressFilteredScope(LicenseServerAddress address) {
		// Credentialed addresses always filter by hostname, while other addresses filter by ip
		// only when the host is IPv4 text.
		return address.hasCredentials()
				? getLicenseManagerHostnameFilteredScope(address.host())
				: getLicenseManagerServerAddressFilteredScope(address.host());
	}

	public static String getLicenseManagerServerAddressFilteredScope(String address) {
		return InetAddressUtils.isIPv4(address)
				? getLicenseManagerIpFilteredScope(address)
				: getLicenseManagerHostnameFilteredScope(address);
	}

	public static String getLicenseManagerHostnameFilteredScope(String hostname) {
			// Example: after setKeyType("dongle"), host h gives the XML declaration, then
			// <haspscope><hasp type="HASP-HL">, then the license_manager element with hostname h,
			// then </hasp></haspscope>.
			return XML_START + HASP_SCOPE_START + getKeyScopeString() +
				 "    <license_manager hostname=\"" + hostname + "\" />" + getHaspTagEndString() + HASP_SCOPE_END;
	}

	public static String getLicenseManagerIpFilteredScope(String ip) {
		 	return XML_START + HASP_SCOPE_START + getKeyScopeString() +
		 		 "    \t<license_manager ip=\"" + ip + "\" />" + getHaspTagEndString() + HASP_SCOPE_END;
	 }

	public static String getLocalhostLicenseManagerScope() {
	 	return XML_START + HASP_SCOPE_START + getKeyScopeString() +
	 		 "    \t<license_manager hostname=\"localhost\" />" + getHaspTagEndString() + HASP_SCOPE_END;
	 }

	public static String getLocalhostScope() {
		return XML_START + HASP_SCOPE_START +"    <license_manager ip=\"127.0.0.1\" />" + HASP_SCOPE_END;
	}

	public static String getLocalhostScopeForFingerprintCRC(String host) {
		return XML_START + HASP_SCOPE_START +"<license_manager hostname=\"" + host + "\" />" + HASP_SCOPE_END;
	}

	public static String getFilteredByProtectionKeyScope(String protectionKeyId) {
			return XML_START + HASP_SCOPE_START + getKeyScopeString() +
				 "    \t<hasp id=\"" + protectionKeyId + "\" />"+ getHaspTagEndString() + HASP_SCOPE_END;
	}

	private static void setKeyScopeString(String kType) {
        // An empty type yields no opening tag, and setHaspTagEndString drops the closing tag in
        // the same case, which keeps the pair balanced.
        keyScopeString = "".equals(kType) ? "" : HTML_START + kType + HTML_END;
	}

	private static String getKeyScopeString() {
		return keyScopeString;
	}

	private static String getHaspTagEndString() {
		return haspTagEndString;
	}

	private static void setHaspTagEndString(String kType) {
		haspTagEndString = "".equals(kType) ? "" : "</hasp>";
	}
}
