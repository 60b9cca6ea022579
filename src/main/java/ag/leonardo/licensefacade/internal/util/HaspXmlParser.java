package ag.leonardo.licensefacade.internal.util;

import ag.leonardo.licensefacade.api.LicenseServiceException;

import java.io.StringReader;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads the secure storage in the product format of {@link HaspFormat}.
 */
public final class HaspXmlParser {

	private static final String PRODUCT = "product";
	private static final String HASP = "hasp";
	private static final String FEATURE = "feature";

	private HaspXmlParser() {
	}

	/**
	 * @return the ids of the protection keys whose products hold the feature, in document order;
	 *         an empty feature name is looked up in the {@link Catalog} by the feature id
	 * @throws LicenseServiceException if the document cannot be read
	 */
	public static Set<String> extractKeyIdsOf(String xml, String featureName) {
		// Keeps document order; a key whose products hold the feature more than once is listed
		// once, at its first place.
		Set<String> keyIds = new LinkedHashSet<>();
		try {
			XMLStreamReader reader = secureXmlReader(xml);
			String keyId = null;
			boolean holdsFeature = false;
			while (reader.hasNext()) {
				int event = reader.next();
				if (event == XMLStreamConstants.START_ELEMENT) {
					switch (reader.getLocalName()) {
						case PRODUCT -> {
							// Reset per product, so a key id or feature match of an earlier
							// product never carries over.
							keyId = null;
							holdsFeature = false;
						}
						// The last hasp in a product wins; a missing id gives null, and that
						// product is skipped at its end.
						case HASP -> keyId = reader.getAttributeValue(null, "id");
						// Stays true once any feature of the product matches. featureName must not
						// be null.
						case FEATURE -> holdsFeature |= featureName.equals(featureNameOf(reader));
						default -> {
							// not needed
						}
					}
				} else if (event == XMLStreamConstants.END_ELEMENT && PRODUCT.equals(reader.getLocalName())
						&& holdsFeature && StringUtils.isNotBlank(keyId)) {
					keyIds.add(keyId);
				}
			}
			reader.close();
		} catch (XMLStreamException e) {
			throw new LicenseServiceException(e);
		}
		return keyIds;
	}

	private static String featureNameOf(XMLStreamReader reader) {
		String name = reader.getAttributeValue(null, "name");
		if (StringUtils.isNotEmpty(name)) {
			return name;
		}
		String id = reader.getAttributeValue(null, "id");
		// A non-numeric id or one outside the short range (above 32767) throws
		// NumberFormatException. It reaches the caller unchanged, not as a
		// LicenseServiceException.
		return id == null ? "" : Catalog.getFeatureNameForFeatureId(Short.valueOf(id));
	}

	// XML reader with DTDs and external entities disabled
	private static XMLStreamReader secureXmlReader(String xml) throws XMLStreamException {
		XMLInputFactory factory = XMLInputFactory.newFactory();
		// With DTDs off, a document that declares one cannot define entities.
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		return factory.createXMLStreamReader(new StringReader(xml));
	}
}
