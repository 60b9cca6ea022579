package ag.leonardo.licensefacade.internal.model;

import ag.leonardo.licensefacade.api.LicenseStatusCode;
import ag.leonardo.licensefacade.api.LicenseStatusInformation;
import ag.leonardo.licensefacade.api.model.Feature;
import ag.leonardo.licensefacade.api.util.LicenseServiceMessages;

import java.util.Optional;

/**
 * Reports why the feature identifying the active protection key cannot be used - cloned,
 * expired or disabled.
 */
public final class UnusableLicenseReport {

    private UnusableLicenseReport() {
    }

    /**
     * @param identificationFeature the feature identifying the active protection key, or
     *                              {@code null} (there is nothing to diagnose in that case)
     * @return the reason why the license cannot be used, or empty if it is usable
     */
    public static Optional<LicenseStatusInformation> of(Feature identificationFeature) {
        // Null is reported the same way as a usable license.
        if (identificationFeature == null) {
            return Optional.empty();
        }
        // Checked in this order, and only the first matching state is reported. A cloned and
        // expired key reports NODE_CLONED.
        if (identificationFeature.isCloned()) {
            return report(LicenseStatusCode.NODE_CLONED, "license.state.cloned", identificationFeature);
        } else if (identificationFeature.isExpired()) {
            return report(LicenseStatusCode.NODE_EXPIRED, "license.state.expired", identificationFeature);
        } else if (identificationFeature.isDisabled()) {
            return report(LicenseStatusCode.NODE_DISABLED, "license.state.disabled", identificationFeature);
        } else {
            return Optional.empty();
        }
    }

    /**
     * The message is the localized description followed by the protection key id in brackets, for
     * example "<description> [42]".
     */
    private static Optional<LicenseStatusInformation> report(final LicenseStatusCode licenseStatusCode, final String licenseStateDescriptionKey, final Feature feature) {
        return Optional.of(
                new LicenseStatusInformation(licenseStatusCode, LicenseServiceMessages.getString(licenseStateDescriptionKey) + " [" + feature.getProtectionKeyId() + "]"));
    }
}
