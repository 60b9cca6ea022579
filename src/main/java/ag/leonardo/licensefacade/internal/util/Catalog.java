/*
 * Loads a feature and product catalog from a classpath XML resource once, in a static initializer,
 * into lookup maps keyed by name and by id. Its methods answer name and id questions against those
 * maps. If unmarshalling throws a JAXBException, the failure is only logged and every map stays
 * empty, so lookups return their defaults and every non-null id counts as unknown.
 */
package ag.leonardo.licensefacade.internal.util;

import ag.leonardo.licensefacade.service.catalog.Features;
import ag.leonardo.licensefacade.service.newHasp.HaspInfo;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBException;
import jakarta.xml.bind.Unmarshaller;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Catalog {
	private static final String CATALOG_FILE = "/114211.xml";
	private static final Logger LOGGER = LogManager.getLogger(Catalog.class);
	/**
	 * These maps go from name to id and from id to name; a duplicate name or id in the catalog
	 * keeps the last entry read.
	 */
	private static final Map<String, Short> featureMap = new HashMap<>();
	private static final Map<Short, String> featureIdMap = new HashMap<>();
	private static final Map<Byte, String> productIdMap = new HashMap<>();

	/**
	 * Concurrent sets record the ids already warned about, so add succeeds for only one caller per
	 * id.
	 */
	private static final Set<Short> warnedFeatureIds = ConcurrentHashMap.newKeySet();
	private static final Set<Byte> warnedProductIds = ConcurrentHashMap.newKeySet();

	static {
		try {

			JAXBContext jaxbContext = JAXBContext.newInstance(Features.class);
			Unmarshaller jaxbUnmarshaller = jaxbContext.createUnmarshaller();

			Features features = (Features) jaxbUnmarshaller.unmarshal(Catalog.class.getResource(CATALOG_FILE));

			for (Features.Feature f: features.getFeature()) {
				featureMap.put(f.getFeatureName(), (short) f.getFeatureID());
				featureIdMap.put((short) f.getFeatureID(), f.getFeatureName());
			}
			for (Features.Product p: features.getProduct()) {
				productIdMap.put(p.getProductID(), p.getProductName());
			}
		} catch (JAXBException e) {
			LOGGER.warn(e);
		}
	}

	private Catalog() {
	}

	public static boolean isSame(HaspInfo.Product.Feature feature, String token) {
		String featureName = feature.getName();
		if (featureName.equals(token)) {
			return true;
		} else if (featureName.isEmpty() && Objects.equals(Catalog.featureMap.get(token), feature.getId())) {
			return true;
		}
		return false;
	}

	public static String getFeatureNameForFeatureId(Short featureId) {
		// An id absent from the catalog gives an empty name rather than null.
		return featureIdMap.getOrDefault(featureId, "");
	}

	public static void warnIfUnknownFeatureId(Short featureId, String owner) {
		warnIfUnknownId(featureId, featureIdMap, warnedFeatureIds, "feature", owner);
	}

	public static void warnIfUnknownProductId(Byte productId, String owner) {
		warnIfUnknownId(productId, productIdMap, warnedProductIds, "product", owner);
	}

	// Warns at most once per unknown id.
	private static <K> void warnIfUnknownId(K id, Map<K, String> knownMap, Set<K> seenSet,
			String kind, String owner) {
		// A null id, a known id, or an id already in the seen set returns without logging.
		if (id == null || knownMap.containsKey(id) || !seenSet.add(id)) {
			return;
		}
		LOGGER.warn(() -> "Catalog drift: " + kind + " id " + id + " ('" + owner
				+ "') is not mapped in " + CATALOG_FILE);
	}
}
