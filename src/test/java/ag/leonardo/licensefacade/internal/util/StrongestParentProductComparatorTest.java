package ag.leonardo.licensefacade.internal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ag.leonardo.licensefacade.api.model.Feature;
import ag.leonardo.licensefacade.api.model.Product;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class StrongestParentProductComparatorTest {

	@Test
	void strongerProductsComeFirstAndFeaturesWithoutProductLast() {
		var features = new ArrayList<>(List.of(feature(null), feature(1), feature(3)));
		features.sort(new StrongestParentProductComparator());
		assertEquals(List.of("3", "1", "none"), features.stream().map(Feature::getName).toList());
	}

	private static Feature feature(Integer productId) {
		var feature = new Feature();
		feature.setName(productId == null ? "none" : productId.toString());
		if (productId != null) {
			var product = new Product();
			product.setId(productId);
			feature.setParentProduct(product);
		}
		return feature;
	}
}
