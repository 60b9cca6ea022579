package ag.leonardo.licensefacade.internal.util;

import ag.leonardo.licensefacade.api.model.Feature;
import ag.leonardo.licensefacade.api.model.Product;

import java.util.Comparator;

/**
 * Orders features by the strength of their parent product, the strongest first. The product id is
 * the strength of a product: a higher id stands for a stronger product (see the catalog). Features
 * without a parent product come last.
 */
public class StrongestParentProductComparator implements Comparator<Feature> {

	@Override
	public int compare(Feature first, Feature second) {
		// The second is compared with the first to put the strongest first. Integer.compare cannot
		// overflow where a subtraction with MIN_VALUE would.
		return Integer.compare(strengthOfProductId(second), strengthOfProductId(first));
	}

	private static int strengthOfProductId(Feature feature) {
		Product parentProduct = feature.getParentProduct();
		// MIN_VALUE puts features without a parent product after all others; two of them compare
		// as equal.
		return parentProduct == null ? Integer.MIN_VALUE : parentProduct.getId();
	}
}
