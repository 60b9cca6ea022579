/*
 * Renders a parsed secure-storage info object as one log line. The line gives a product count,
 * then for each product its key id, product id and name, and the license manager serving it, with
 * hostname and ip redacted. Last come the product's features with their usable and expired flags.
 * Missing parts become fixed placeholder text instead of null.
 */
package ag.leonardo.licensefacade.internal.util;

import ag.leonardo.licensefacade.service.newHasp.HaspInfo;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public final class HaspInfoSummary {

	private static final String NO_INFORMATION = "no secure storage information";
	private static final String NO_PRODUCTS = "no products";
	private static final String NO_LICENSE_MANAGER = "no license manager binding";
	private static final String ABSENT = "-";
	private static final String UNKNOWN = "unknown";

	private HaspInfoSummary() {
	}

	public static String describe(HaspInfo haspInfo) {
		if (haspInfo == null) {
			return NO_INFORMATION;
		}
		List<HaspInfo.Product> products = haspInfo.getProduct();
		if (products.isEmpty()) {
			return NO_PRODUCTS;
		}
		// Products are joined with '; ' and the features inside each product with ', '.
		return products.size() + " product(s): "
				+ products.stream().map(HaspInfoSummary::describe).collect(Collectors.joining("; "));
	}

	// Hides the credential part of a user@host value.
	static String redact(String host) {
		if (host == null || host.isBlank()) {
			return ABSENT;
		}
		int atIdx = host.lastIndexOf('@');
		return atIdx < 0 ? host : "***@" + host.substring(atIdx + 1);
	}

	private static String describe(HaspInfo.Product product) {
		return "key " + haspIdOf(product)
				+ " product " + product.getId() + " '" + product.getName() + "'"
				+ " served by " + licenseManagerOf(product)
				+ " features [" + featuresOf(product) + "]";
	}

	private static String describe(HaspInfo.Product.Feature feature) {
		return feature.getId() + ":" + feature.getName()
				+ " usable=" + feature.getUsable()
				+ " expired=" + feature.getExpired();
	}

	private static String haspIdOf(HaspInfo.Product product) {
		// A missing hasp element, or a null id, yields 'unknown'.
		return Optional.ofNullable(product.getHasp())
				.map(HaspInfo.Product.Hasp::getId)
				.map(String::valueOf)
				.orElse(UNKNOWN);
	}

	private static String licenseManagerOf(HaspInfo.Product product) {
		// Without a license manager element, this whole part reads 'no license manager binding'.
		return Optional.ofNullable(product.getLicenseManager())
				.map(manager -> redact(manager.getHostname()) + " ip " + redact(manager.getIp()))
				.orElse(NO_LICENSE_MANAGER);
	}

	private static String featuresOf(HaspInfo.Product product) {
		return product.getFeature().stream()
				.map(HaspInfoSummary::describe)
				.collect(Collectors.joining(", "));
	}
}
