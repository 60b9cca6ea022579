/*
 * Plain data holder for one protection key as the Sentinel reports it: Lombok generates a getter
 * and a setter for each field, nothing is checked or converted, and every field stays null until
 * it is set.
 */
package ag.leonardo.licensefacade.internal.model;

import lombok.Getter;
import lombok.Setter;

/**
 * A protection key (hasp) as the Sentinel reports it for a product.
 */
@Getter
@Setter
public class LicenseServiceHasp {
    private String value;
    /**
     * The only numeric field; as a boxed Long it stays null until set, so code that unboxes it has
     * to check for null first.
     */
    private Long id;
    private String type;
    private String configuration;
    private String cloneProtected;
    private String disabled;
    private String version;
    private String hwVersion;
    private String updatecounter;
    private String detachable;
    private String attached;
    private String recipient;
    private String rehostEnduserManaged;
    private String keyModel;
    private String keyType;
    private String formFactor;
    private String responseTime;
    private String hwPlatform;
    private String driverless;
    private String haspEnabled;
    private String fingerprintChange;
    private String vclockEnabled;
}
