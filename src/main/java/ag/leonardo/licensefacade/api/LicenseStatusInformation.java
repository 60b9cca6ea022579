package ag.leonardo.licensefacade.api;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The status of the license service, with the cause of a status that is not fine.
 */
@Getter
@AllArgsConstructor
public class LicenseStatusInformation {

	/**
	 * Both fields are set once by the constructor and never change.
	 */
	private final LicenseStatusCode status;

	/** Why the status was reached; empty when there is nothing to tell. */
	private final String cause;
}
