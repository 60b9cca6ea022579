package ag.leonardo.licensefacade.api.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The license holder of a protection key and the product key it was activated with.
 */
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class LicenseData {
    /**
     * The no-argument constructor leaves every field null; saving needs a non-blank
     * protectionKeyId.
     */
    private String name;
    private String entitlementId;
    private String protectionKeyId;
    private String email;
}
