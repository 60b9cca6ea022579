package ag.leonardo.licensefacade.api;

import ag.leonardo.licensefacade.api.model.LicenseServiceInfo;

import lombok.Getter;

/**
 * A failure of the license service. Carries the status the Sentinel or the licensing service
 * answered, when there is one.
 */
@Getter
public class LicenseServiceException extends RuntimeException {

	/**
	 * The status field is transient, so a deserialized exception carries no status.
	 */
	private static final long serialVersionUID = 1L;

	/** The status that caused the failure, or {@code null} if none is known. */
	private final transient LicenseServiceInfo licenseServiceInfo;

	public LicenseServiceException(String message) {
		// The cast picks the constructor taking a status; a bare null would match the one taking a
		// Throwable as well.
		this(message, (LicenseServiceInfo) null);
	}

	public LicenseServiceException(String message, LicenseServiceInfo licenseServiceInfo) {
		super(message);
		this.licenseServiceInfo = licenseServiceInfo;
	}

	public LicenseServiceException(LicenseServiceInfo licenseServiceInfo) {
		// A null status gives a null message.
		this(descriptionOf(licenseServiceInfo), licenseServiceInfo);
	}

	/**
	 * Takes the status over from a cause that is itself a {@link LicenseServiceException}.
	 */
	public LicenseServiceException(Throwable cause) {
		super(cause);
		this.licenseServiceInfo = infoOf(cause);
	}

	/**
	 * Takes the status over from a cause that is itself a {@link LicenseServiceException}.
	 */
	public LicenseServiceException(String message, Throwable cause) {
		super(message, cause);
		this.licenseServiceInfo = infoOf(cause);
	}

	public LicenseServiceException(Throwable cause, LicenseServiceInfo licenseServiceInfo) {
		super(descriptionOf(licenseServiceInfo), cause);
		this.licenseServiceInfo = licenseServiceInfo;
	}

	private static String descriptionOf(LicenseServiceInfo info) {
		// A status with description "X" and code 7 gives "X (Code 7)"; a null description gives
		// "null (Code 7)".
		return info == null ? null : info.getStatusDescription() + " (Code " + info.getStatusCode() + ")";
	}

	/**
	 * A null cause or any other kind of cause yields no status.
	 */
	private static LicenseServiceInfo infoOf(Throwable cause) {
		return cause instanceof LicenseServiceException licenseServiceException
				? licenseServiceException.getLicenseServiceInfo()
				: null;
	}
}
