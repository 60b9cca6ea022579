package ag.leonardo.licensefacade.api.model;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A status answered by the Sentinel or by the licensing service: its code and what it means.
 */
@Getter
@Setter
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class LicenseServiceInfo {
    /**
     * The no-argument constructor leaves the code 0 and the description null.
     */
    private int statusCode;
    private String statusDescription;
}
