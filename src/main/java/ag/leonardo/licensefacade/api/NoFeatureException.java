package ag.leonardo.licensefacade.api;

import lombok.Getter;

/**
 * A feature asked for is not found in the license.
 */
@Getter
public class NoFeatureException extends LicenseServiceException {

	private static final long serialVersionUID = 1L;

	/** The name of the feature not found, or {@code null} if the caller did not name one. */
	private final String featureName;

	/**
	 * Only the message goes to the parent constructor, so the status is always null.
	 */
	public NoFeatureException(String message, String featureName) {
		super(message);
		this.featureName = featureName;
	}
}
