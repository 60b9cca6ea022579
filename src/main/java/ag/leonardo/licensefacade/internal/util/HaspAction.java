package ag.leonardo.licensefacade.internal.util;

/**
 * The actions of a license transfer with {@code Hasp.transfer}.
 */
public class HaspAction {
	/**
	 * The same declaration opens every action document.
	 */
	private static final String XML_START = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";

	private HaspAction() {}

	/** Detaches the product for the given number of seconds. */
	public static String getDetachAction(String productId, String seconds) {
		// The values are put into the XML as they are, so they must be plain ids and digits; a
		// quote, "<" or "&" in them would change the document. For example, "3600" detaches for
		// 3600 seconds.
		return XML_START + "<detach><product id=\"" + productId + "\"><duration>" + seconds
				+ "</duration></product></detach>";
	}

	/** Returns the license detached to the protection key before its time is up. */
	public static String getCancelDetachAction(String protectionKeyId) {
		return XML_START + "<cancel><hasp id=\"" + protectionKeyId + "\" /></cancel>";
	}

	/** Moves the license of the protection key away from this machine. */
	public static String getRehostAction(String protectionKeyId) {
		return XML_START + "<rehost><hasp id=\"" + protectionKeyId + "\" /></rehost>";
	}
}
