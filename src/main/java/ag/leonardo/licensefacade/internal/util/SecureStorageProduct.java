package ag.leonardo.licensefacade.internal.util;

import ag.leonardo.licensefacade.service.newHasp.HaspInfo;

import java.util.Optional;
import java.util.function.Function;

/** A Sentinel HASP product whose bound protection key can tell whether it has been cloned. */
public final class SecureStorageProduct {

    private static final String CLONED = "cloned";

    private final HaspInfo.Product product;

    private SecureStorageProduct(HaspInfo.Product product) {
        this.product = product;
    }

    public static SecureStorageProduct of(HaspInfo.Product product) {
        return new SecureStorageProduct(product);
    }

    /**
     * Whether the product or its protection key is clone-protected and reports a
     * cloned fingerprint.
     */
    public boolean isCloned() {
        // Both conditions must hold: a cloned fingerprint from either source on a product without
        // clone protection is not reported.
        return isCloneProtected() && reportsClonedFingerprint();
    }

    /** The product and the id of its protection key, for diagnostics. */
    public String describe() {
        return "product '" + product.getName() + "' on protection key " + protectionKeyId();
    }

    private boolean isCloneProtected() {
        // Boolean.parseBoolean ignores case and is false for null or any text but "true". Either
        // the product or its key may set the flag.
        return Boolean.parseBoolean(product.getCloneProtected())
                || Boolean.parseBoolean(keyAttribute(HaspInfo.Product.Hasp::getCloneProtected));
    }

    private boolean reportsClonedFingerprint() {
        // Comparison ignores case, and a null value on the product simply does not match.
        return CLONED.equalsIgnoreCase(product.getFingerprintChange())
                || CLONED.equalsIgnoreCase(keyAttribute(HaspInfo.Product.Hasp::getFingerprintChange));
    }

    private String protectionKeyId() {
        // "unknown" when the product has no key or the key reports no id.
        return Optional.ofNullable(product.getHasp())
                .map(HaspInfo.Product.Hasp::getId)
                .map(String::valueOf)
                .orElse("unknown");
    }

    /** Reads an attribute of the product's protection key, or an empty string when there is no key. */
    private String keyAttribute(Function<HaspInfo.Product.Hasp, String> attribute) {
        return Optional.ofNullable(product.getHasp()).map(attribute).orElse("");
    }
}
