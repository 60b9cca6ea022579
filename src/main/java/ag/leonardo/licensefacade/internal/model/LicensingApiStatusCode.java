/*
 * Maps the numeric status codes returned by the Sentinel LDK runtime API to fixed English
 * descriptions, one constant per code. The codes run without gaps from 0 to 93 and then jump to
 * the dispatcher range 400 to 402 and the ranges 500 to 503, 525, 698 and 699. Callers never
 * handle the constants directly: they pass a raw int to getDescription, which scans every constant
 * and returns the matching text or a fallback. The descriptions are hard-coded and are not looked
 * up in a message bundle, so they are never localized.
 */
package ag.leonardo.licensefacade.internal.model;

import java.util.Arrays;

/**
 * The status codes of the Sentinel LDK runtime API, described as Sentinel documents them.
 */
public enum LicensingApiStatusCode {
    /**
     * Code 0 is the only success code here; every other constant describes a refusal or a failure.
     */
    HASP_STATUS_OK(0, "Request successfully completed"),
    HASP_MEM_RANGE(1, "Request exceeds memory range of a Sentinel file"),
    HASP_INV_PROGNUM_OPT(2, "Legacy HASP HL Run-time API: Unknown/Invalid Feature ID option"),
    HASP_INSUF_MEM(3, "System is out of memory"),
    HASP_TMOF(4, "Too many open Features/login sessions"),
    HASP_ACCESS_DENIED(5, "Access to Feature, Sentinel protection key or functionality denied"),
    HASP_INCOMPAT_FEATURE(6, "Legacy decryption function cannot work on Feature"),
    /**
     * Code 7 says no protection key is available, while code 18 below says that a given key was
     * not found, so the two codes are kept separate.
     */
    HASP_HASP_NOT_FOUND(7, "Sentinel protection key not available"),
    HASP_TOO_SHORT(8, "Encrypted/decrypted data length too short to execute function call"),
    HASP_INV_HND(9, "Invalid login handle passed to function"),
    HASP_INV_FILEID(10, "Specified File ID not recognized by API"),
    HASP_OLD_DRIVER(11, "Installed driver or daemon too old to execute function"),
    HASP_NO_TIME(12, "Real-time clock (rtc) not available"),
    HASP_SYS_ERR(13, "Generic error from host system call"),
    HASP_NO_DRIVER(14, "Required driver not installed"),
    HASP_INV_FORMAT(15, "Invalid XML format"),
    HASP_REQ_NOT_SUPP(16, "Unable to execute function in this context; the requested functionality is not implemented"),
    HASP_INV_UPDATE_OBJ(17, "Binary data passed to function does not contain valid update"),
    HASP_KEYID_NOT_FOUND(18, "Sentinel protection key not found"),
    HASP_INV_UPDATE_DATA(19, "Required XML tags not found; Contents in binary data are missing or invalid"),
    HASP_INV_UPDATE_NOTSUPP(20, "Update request not supported by Sentinel protection key"),
    /**
     * Code 21 reports a wrongly set update counter, and codes 54 and 55 further down give the
     * direction: 54 means the counter in the V2C file is lower than the key's, 55 means it is
     * higher.
     */
    HASP_INV_UPDATE_CNTR(21, "Update counter set incorrectly"),
    /**
     * Code 22 rejects the vendor code itself, while code 34 means the API does not recognize the
     * vendor code, so the two have different texts.
     */
    HASP_INV_VCODE(22, "Invalid Vendor Code passed"),
    HASP_ENC_NOT_SUPP(23, "Sentinel protection key does not support encryption type"),
    HASP_INV_TIME(24, "Passed time value outside supported value range"),
    HASP_NO_BATTERY_POWER(25, "Real-time clock battery out of power"),
    HASP_NO_ACK_SPACE(26, "Acknowledge data requested by update, but ack_data parameter is NULL"),
    HASP_TS_DETECTED(27, "Program running on a terminal server"),
    HASP_FEATURE_TYPE_NOT_IMPL(28, "Requested Feature type not implemented"),
    HASP_UNKNOWN_ALG(29, "Unknown algorithm used in H2R/V2C file"),
    HASP_INV_SIG(30, "Signature verification operation failed"),
    HASP_FEATURE_NOT_FOUND(31, "Requested Feature not available"),
    HASP_NO_LOG(32, "Access log not enabled"),
    HASP_LOCAL_COMM_ERR(33, "Communication error between API and local Sentinel License Manager"),
    HASP_UNKNOWN_VCODE(34, "Vendor Code not recognized by API"),
    HASP_INV_SPEC(35, "Invalid XML specification"),
    HASP_INV_SCOPE(36, "Invalid XML scope"),
    HASP_TOO_MANY_KEYS(37, "Too many Sentinel protection keys currently connected"),
    HASP_TOO_MANY_USERS(38, "Too many concurrent user sessions currently connected"),
    HASP_BROKEN_SESSION(39, "Session been interrupted"),
    HASP_REMOTE_COMM_ERR(40, "Communication error between local and remote Sentinel License Managers"),
    HASP_FEATURE_EXPIRED(41, "Feature expired"),
    HASP_OLD_LM(42, "Sentinel License Manager version too old"),
    HASP_DEVICE_ERR(43, "Input/Output error occurred in secure storage area of Sentinel SL key OR a USB error occurred when communicating with a Sentinel HL key"),
    HASP_UPDATE_BLOCKED(44, "Update installation not permitted; This update was already applied"),
    HASP_TIME_ERR(45, "System time has been tampered with"),
    HASP_SCHAN_ERR(46, "Communication error occurred in secure channel"),
    HASP_STORAGE_CORRUPT(47, "Corrupt data exists in secure storage area of Sentinel SL protection key"),
    HASP_NO_VLIB(48, "Unable to find Vendor library"),
    HASP_INV_VLIB(49, "Unable to load Vendor library"),
    /**
     * Code 50 means a scope matched no Feature, while codes 60 and 68 mean the scope matched more
     * than one Product or host.
     */
    HASP_SCOPE_RESULTS_EMPTY(50, "Unable to locate any Feature matching scope"),
    HASP_VM_DETECTED(51, "Program running on a virtual machine"),
    HASP_HARDWARE_MODIFIED(52, "Sentinel SL key incompatible with machine hardware; Sentinel SL key is locked to different hardware"),
    HASP_USER_DENIED(53, "Login denied because of user restrictions"),
    HASP_UPDATE_TOO_OLD(54, "Trying to install a V2C file with an update counter that is out of sequence with the update counter on the Sentinel protection key. The update counter value in the V2C file is lower than the value in Sentinel protection key."),
    HASP_UPDATE_TOO_NEW(55, "Trying to install a V2C file with an update counter that is out of sequence with update counter in the Sentinel protection key. The first value in the V2C file is greater than the value in the Sentinel protection key."),
    HASP_OLD_VLIB(56, "Vendor library version too old"),
    HASP_UPLOAD_ERROR(57, "Upload via ACC failed, e.g. because of illegal format"),
    HASP_INV_RECIPIENT(58, "Invalid XML recipient parameter"),
    HASP_INV_DETACH_ACTION(59, "Invalid XML action parameter"),
    HASP_TOO_MANY_PRODUCTS(60, "Scope does not specify a unique Product"),
    HASP_INV_PRODUCT(61, "Invalid Product information"),
    HASP_UNKNOWN_RECIPIENT(62, "Unknown Recipient; update can only be applied to the Recipient specified in hasp_detach(), and not to this computer"),
    HASP_INV_DURATION(63, "Invalid duration"),
    HASP_CLONE_DETECTED(64, "Cloned Sentinel SL secure storage detected"),
    HASP_UPDATE_ALREADY_ADDED(65, "Specified V2C update already installed in the LLM"),
    HASP_HASP_INACTIVE(66, "Specified Hasp Id is in Inactive state"),
    HASP_NO_DETACHABLE_FEATURE(67, "No detachable feature exists"),
    HASP_TOO_MANY_HOSTS(68, "Scope does not specify a unique host"),
    HASP_REHOST_NOT_ALLOWED(69, "Rehost is not allowed for any license"),
    HASP_LICENSE_REHOSTED(70, "License is rehosted to other machine"),
    HASP_REHOST_ALREADY_APPLIED(71, "Old rehost license try to apply"),
    HASP_CANNOT_READ_FILE(72, "File not found or access denied"),
    HASP_EXTENSION_NOT_ALLOWED(73, "Extension of license not allowed as number of detached licenses is greater than current concurrency count"),
    HASP_DETACH_DISABLED(74, "Detach of license not allowed as product contains VM disabled feature and host machine is a virtual machine"),
    HASP_REHOST_DISABLED(75, "Rehost of license not allowed as container contains VM disabled feature and host machine is a virtual machine"),
    HASP_DETACHED_LICENSE_FOUND(76, "Format SL-AdminMode or migrate SL-Legacy to SL-AdminMode not allowed as container has detached license"),
    HASP_RECIPIENT_OLD_LM(77, "Recipient of the requested operation is older than expected"),
    HASP_SECURE_STORE_ID_MISMATCH(78, "Secure storage ID mismatch"),
    HASP_DUPLICATE_HOSTNAME(79, "Duplicate Hostname found while key contains Hostname Fingerprinting"),
    HASP_MISSING_LM(80, "The Sentinel License Manager is required for this operation"),
    HASP_FEATURE_INSUFFICIENT_EXECUTION_COUNT(81, "Attempting to consume multiple executions while log in to a Feature. However, the license for the Feature does not contain the number of executions that were requested"),
    HASP_INCOMPATIBLE_PLATFORM(82, "Attempting to perform an operation not compatible with target platform"),
    HASP_HASP_DISABLED(83, "The key is disabled due to suspected tampering"),
    HASP_SHARING_VIOLATION(84, "The key is inaccessible due to sharing"),
    HASP_KILLED_SESSION(85, "The session was killed due a network malfunction or manually from ACC"),
    HASP_VS_DETECTED(86, "Program running on a virtual storage"),
    HASP_IDENTITY_REQUIRED(87, "An identity is required"),
    HASP_IDENTITY_UNAUTHENTICATED(88, "Identity not authenticated"),
    HASP_IDENTITY_DISABLED(89, "Identity is disabled"),
    HASP_IDENTITY_DENIED(90, "Identity does not have access"),
    HASP_IDENTITY_SHARING_VIOLATION(91, "Identity sharing violation"),
    HASP_IDENTITY_TOO_MANY_MACHINES(92, "Identity too many machines"),
    HASP_IDENTITY_SERVER_NOT_READY(93, "Identity server not ready"),
    /**
     * The numbering leaves the sequence here, jumping from 93 to 400, so any code from 94 to 399
     * falls through to the fallback text of getDescription.
     */
    HASP_NO_API_DYLIB(400, "API dispatcher: API for this Vendor Code was not found"),
    HASP_INV_API_DYLIB(401, "API dispatcher: Unable to load API; DLL possibly corrupt?"),
    HASP_INCOMPLETE_API_DYLIB(402, "API dispatcher: Unable to find API function; DLL possibly old?"),
    /**
     * Codes 500 to 503 describe misuse of an API object, such as logging in or out twice.
     */
    HASP_INVALID_OBJECT(500, "Object incorrectly initialized"),
    HASP_INVALID_PARAMETER(501, "Invalid function parameter"),
    HASP_ALREADY_LOGGED_IN(502, "Logging in twice to the same object"),
    HASP_ALREADY_LOGGED_OUT(503, "Logging out twice of the same object"),
    HASP_OPERATION_FAILED(525, "Incorrect use of system or platform"),
    /**
     * Codes 698 and 699 are the highest in the table; any larger code also gets the fallback text.
     */
    HASP_NOT_IMPL(698, "Capability is not available"),
    HASP_INT_ERR(699, "Internal API error");

    /**
     * Every constant has its own code, so the lookup in getDescription has at most one match. A
     * new constant with a code already in use would never be found, because findFirst returns the
     * earlier one in declaration order.
     */
    private final int code;

    /**
     * Fixed text that getDescription returns; this class has no getter for it or for the code.
     */
    private final String description;

    LicensingApiStatusCode(int code, String description) {
        this.code = code;
        this.description = description;
    }

    /**
     * @param code a status code the Sentinel LDK runtime API answered
     * @return what the code means
     */
    public static String getDescription(int code) {
        // Scans every constant in declaration order on each call, which is a linear search over
        // the 104 constants. For example, getDescription(22) returns "Invalid Vendor Code passed",
        // while getDescription(94) or getDescription(-1) matches no constant and returns "Unknown
        // Sentinel LDK status code". The method never returns null and never throws.
        return Arrays.stream(values())
                .filter(status -> status.code == code)
                .map(status -> status.description)
                .findFirst()
                .orElse("Unknown Sentinel LDK status code");
    }
}
