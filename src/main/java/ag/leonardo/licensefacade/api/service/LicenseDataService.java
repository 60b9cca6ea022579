package ag.leonardo.licensefacade.api.service;

import ag.leonardo.licensefacade.api.ServiceConfiguration;
import ag.leonardo.licensefacade.api.model.LicenseData;
import ag.leonardo.licensefacade.api.model.Product;
import ag.leonardo.licensefacade.api.ui.LicenseUIMessages;
import ag.leonardo.licensefacade.internal.service.ems.api.cache.CacheService;

import java.text.MessageFormat;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The license holder data of the protection keys: saved in the {@link CacheService} when a
 * product is activated, shown in the license data dialog.
 */
public class LicenseDataService {

    private static final Logger LOGGER = LogManager.getLogger(LicenseDataService.class);

    private static final String PREFIX_LICENSE_DATA = "licenseData:";

    private static final String LICENSE_HOLDER = "LicenseDataService.licenseHolder";

    private static final String LICENSE_HOLDER_UNKNOWN = "LicenseDataService.licenseHolderUnknown";

    /**
     * @param configuration the configuration of the license service whose data is shown
     */
    public LicenseDataService(ServiceConfiguration configuration) {
        // the license holder data is kept per protection key, independent of the configuration
    }

    /**
     * Builds the line naming the license holder saved for the protection key of the given product,
     * or saying that no license holder is known.
     *
     * @param product         the licensed product, or null if there is none
     * @param protectionKeyId the protection key holding the product
     * @return the license holder line
     */
    public String buildLicenseHolderStatusLine(Product product, String protectionKeyId) {
        return Optional.ofNullable(product)
                .flatMap(p -> findLicenseData(protectionKeyId))
                .map(LicenseData::getName)
                .filter(StringUtils::isNotBlank)
                .map(name -> MessageFormat.format(LicenseUIMessages.getString(LICENSE_HOLDER), name))
                .orElseGet(() -> LicenseUIMessages.getString(LICENSE_HOLDER_UNKNOWN));
    }

    /**
     * Saves the license holder data under its protection key, replacing the data saved before.
     *
     * @param licenseData the license holder data
     */
    public static void saveLicenseData(LicenseData licenseData) {
        if (StringUtils.isBlank(licenseData.getProtectionKeyId())) {
            LOGGER.warn("License data not saved: no protection key given");
            return;
        }
        CacheService.getInstance().store(PREFIX_LICENSE_DATA + licenseData.getProtectionKeyId(), licenseData);
    }

    private static Optional<LicenseData> findLicenseData(String protectionKeyId) {
        if (StringUtils.isBlank(protectionKeyId)) {
            return Optional.empty();
        }
        return Optional.ofNullable(CacheService.getInstance().fetch(PREFIX_LICENSE_DATA + protectionKeyId, LicenseData.class));
    }
}
