package ag.leonardo.licensefacade.internal.util;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * The formats of the information read from the Sentinel with {@code Hasp.getInfo}.
 */
public class HaspFormat {
	private static final String XML_START = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
	private static final String HASP_INFO_START = "<haspformat root=\"hasp_info\">";
	private static final String HASP_FORMAT_END = "</haspformat>";
	/**
	 * Gives "<license_manager><attribute name=\"hostname\" />…<attribute name=\"version\"
	 * /></license_manager>" and is shared by two formats.
	 */
	private static final String LICENSE_MANAGER = element("license_manager",
			"hostname", "ip", "architecture", "osname", "version");

	private HaspFormat() {}

	/** The fingerprint of this machine, the recipient of an offline activation. */
	public static String hostFingerprintFormat() {
		return XML_START + "<haspformat format=\"host_fingerprint\"/>";
	}

	/** The C2V (customer to vendor) information of a protection key, for a license upgrade. */
	public static String c2vForSpecifiedProtectionKeyFormat() {
		return XML_START + "<haspformat format=\"updateinfo\"/>";
	}

	/** The license managers visible to the local one. */
	public static String licenseManagerInformationFormat() {
		return XML_START + HASP_INFO_START + LICENSE_MANAGER + HASP_FORMAT_END;
	}

	/** The license manager that receives a transferred license. */
	public static String recipientFormat() {
		// Here id and time are asked for as attributes of license_manager, and hostname, version
		// and host_fingerprint as child elements.
		return XML_START + "<haspformat root=\"location\">"
				+ "<license_manager>"
				+ "<attribute name=\"id\" />"
				+ "<attribute name=\"time\" />"
				+ "<element name=\"hostname\" />"
				+ "<element name=\"version\" />"
				+ "<element name=\"host_fingerprint\" />"
				+ "</license_manager>"
				+ HASP_FORMAT_END;
	}

	/** The products of the secure storage, each with its protection key, license manager and features. */
	public static String productHaspLicenseManagerFeatureProtectionKeyFormat() {
		// The product's own attributes sit directly in <product>, while hasp, license_manager and
		// feature are nested elements. HaspXmlParser relies on hasp id and on feature name and id
		// in this layout.
		return XML_START + HASP_INFO_START
				+ "<product>"
				+ attributes("id", "name", "detachable", "clone_protected", "fingerprint_change")
				+ element("hasp", "id", "type", "configuration", "clone_protected", "disabled", "version",
						"hw_version", "updatecounter", "detachable", "attached", "recipient", "rehost_enduser_managed",
						"key_model", "key_type", "form_factor", "response_time", "hw_platform", "driverless",
						"hasp_enabled", "fingerprint_change", "vclock_enabled")
				+ LICENSE_MANAGER
				+ element("feature", "id", "name", "locked", "license_type", "usable", "vmenabled", "disabled",
						"expired", "detachable", "seats", "export", "count", "time_start", "total_time", "exp_date")
				+ "</product>"
				+ HASP_FORMAT_END;
	}

	/**
	 * element("hasp", "id") gives "<hasp><attribute name=\"id\" /></hasp>".
	 */
	private static String element(String name, String... attributeNames) {
		return "<" + name + ">" + attributes(attributeNames) + "</" + name + ">";
	}

	/**
	 * With no names the result is an empty string.
	 */
	private static String attributes(String... names) {
		return Arrays.stream(names)
				.map(name -> "<attribute name=\"" + name + "\" />")
				.collect(Collectors.joining());
	}
}
