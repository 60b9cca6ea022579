package ag.leonardo.licensefacade.api;

/**
 * Status codes reported by the license service.
 */
public enum LicenseStatusCode {
	/** Constants for network based error codes and status codes. */
	/** The network license is fine. */
	NET_OK,

	/** Set if the server cannot be reached. */
	NET_SERVER_NOT_AVAILABLE,

	/** The connection to the service host could not be established. Maybe the service is not started. */
	NET_SENTINEL_NOT_AVAILABLE,

	/**
	 * The communication between the Standard or Network mode
	 * using the service and the sentinel service is not working. This is
	 * specifically for Network mode and can occur if the access to the Service
	 * Host has been rejected in sentinels administrator, in a way, that also
	 * blocked Localhost access to the service.
	 */
	NET_SENTINEL_TO_SENTINEL_COMMUNICATION_UNAVAILABLE,

	/** The network license has expired. */
	NET_EXPIRED,

	/** Unknown network state. */
	NET_UNKNOWN,

	/** No network license was found. */
	NET_NO_LICENSE_FOUND,

	/** Too many sessions, used for network mode. */
	NET_TOO_MANY_USERS,

	/**
	 * The constants for node based information. We follow sentinel
	 * error codes as much as possible.
	 */
	/** Node lock can be negotiated somehow and is fine, not expired or disabled. */
	NODE_OK,

	/** Node lock is not active, but has been logged in with a provisional license. */
	NODE_PROVISIONAL,

	/** Node lock has been setup with an expired license, and cannot be used anymore. */
	NODE_EXPIRED,

	/** Node lock has been cloned or blocked. */
	NODE_CLONED,

	/** Node lock has been disabled. */
	NODE_DISABLED,

	/** The Node lock has another error. */
	NODE_ERROR,

	/**
	 * Unknown state, it seems the machine is not right but license application
	 * does not know how to react.
	 */
	NODE_UNKNOWN,

	/** The configuration is erroneous. */
	CONFIGURATION_ERROR,

	/** The user cancelled the activation. */
	CANCELLED,

	/** Unknown status. */
	UNKNOWN,

	/** Detaching a network license failed. */
	NET_DETACH_FAILED, NET_NO_FEATURE_FOUND,

	/** The Sentinel Service is running */
	SENTINEL_SERVICE_RUNNING,
	
	/** The Sentinel Service is not running */
	SENTINEL_SERVICE_STOPPED,
	
	/** The Sentinel Service is unknown */
	SENTINEL_SERVICE_UNKNOWN,
	
	/** The Sentinel Service is not installed */
	SENTINEL_SERVICE_NOT_INSTALLED;
}
