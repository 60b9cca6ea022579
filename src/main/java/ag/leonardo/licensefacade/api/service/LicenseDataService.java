package ag.leonardo.licensefacade.api.service;

import ag.leonardo.licensefacade.api.ServiceConfiguration;
import ag.leonardo.licensefacade.api.model.LicenseData;
import ag.leonardo.licensefacade.api.model.Product;
import ag.leonardo.licensefacade.api.ui.LicenseUIMessages;
import ag.leonardo.licensefacade.internal.service.ems.api.cache.CacheService;
import ag.leonardo.licensefacade.internal.service.ems.api.factory.ApiFactory;

import java.text.MessageFormat;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The license holder data of the protection keys: saved in the {@link CacheService} when a
 * product is activated or fetched from the licensing service, shown in the license data dialog.
 */
public class LicenseDataService {

    private static final Logger LOGGER = LogManager.getLogger(LicenseDataService.class);

    /**
     * Cache keys are the prefix plus the protection key, e.g. "licenseData:" and "K1" give
     * "licenseData:K1"; saving and finding must build them alike.
     */
    private static final String PREFIX_LICENSE_DATA = "licenseData:";

    private static final String LICENSE_HOLDER = "LicenseDataService.licenseHolder";

    private static final String LICENSE_HOLDER_UNKNOWN = "LicenseDataService.licenseHolderUnknown";

    private final ServiceConfiguration configuration;

    /**
     * @param configuration the configuration of the license service whose data is shown
     */
    public LicenseDataService(ServiceConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Builds the line naming the license holder saved for the protection key of the given product,
     * asking the licensing service where none is saved, or saying that no license holder is known.
     *
     * @param product         the licensed product, or null if there is none
     * @param protectionKeyId the protection key holding the product
     * @return the license holder line
     */
    public String buildLicenseHolderStatusLine(Product product, String protectionKeyId) {
        // A null product or a blank key gives the unknown line without any lookup. The cache comes
        // first, and the licensing service is asked only when the cache has no entry or one with a
        // blank name.
        return Optional.ofNullable(product)
                .filter(p -> StringUtils.isNotBlank(protectionKeyId))
                .flatMap(p -> findLicenseData(protectionKeyId)
                        .filter(licenseData -> StringUtils.isNotBlank(licenseData.getName()))
                        .or(() -> fetchLicenseData(protectionKeyId)))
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
        // Data without a protection key is not cached, since it could never be found again. A null
        // licenseData throws NullPointerException.
        if (StringUtils.isBlank(licenseData.getProtectionKeyId())) {
            LOGGER.warn("License data not saved: no protection key given");
            return;
        }
        CacheService.getInstance().store(PREFIX_LICENSE_DATA + licenseData.getProtectionKeyId(), licenseData);
    }

    private Optional<LicenseData> fetchLicenseData(String protectionKeyId) {
        // Each call creates new services; a null answer becomes an empty Optional.
        var licenseData = Optional.ofNullable(ApiFactory.createProtectionKeyService(configuration,
                HaspService.createHaspService(configuration)).fetchLicenseData(protectionKeyId));
        // The fetched data is cached for the next call but returned even when it could not be
        // saved.
        licenseData.ifPresent(LicenseDataService::saveLicenseData);
        return licenseData;
    }

    private static Optional<LicenseData> findLicenseData(String protectionKeyId) {
        return Optional.ofNullable(CacheService.getInstance().fetch(PREFIX_LICENSE_DATA + protectionKeyId, LicenseData.class));
    }
}
