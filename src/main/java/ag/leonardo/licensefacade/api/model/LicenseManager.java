package ag.leonardo.licensefacade.api.model;

import lombok.Getter;
import lombok.Setter;

/**
 * A Sentinel License Manager (license server) as the Sentinel reports it.
 */
@Getter
@Setter
public class LicenseManager {
    /**
     * Every field is null until its setter is called.
     */
    private String value;
    private String hostname;
    private String ip;
    private String architecture;
    private String osname;
    private String version;
}
