/*
 * Holds one licensed product as a plain bean: id, name, detachable text, its features and
 * protection key; features starts empty, never null, until replaced.
 */
package ag.leonardo.licensefacade.api.model;

import ag.leonardo.licensefacade.internal.model.LicenseServiceHasp;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Product {
    private int id;
    private String name;
    private String detachable;
    private List<Feature> features = new ArrayList<>();
    // The protection key holding the product
    private LicenseServiceHasp hasp;
}
