// Stands in for the Sentinel LDK Java API (Aladdin.Hasp), which talks to a protection key and a licence server.
package Aladdin;

/**
 * A Sentinel handle on a machine without any protection key: every search finds nothing (status 0
 * with an empty {@code <hasp_info>} document), and every login, update, transfer and memory access is
 * refused with the Sentinel status {@link #getLastError()} reports. Nothing makes it grant a licence.
 */
public class Hasp {

    private static final int HASP_STATUS_OK = 0;
    /** HASP_HASP_NOT_FOUND: no protection key is present. */
    private static final int HASP_HASP_NOT_FOUND = 7;
    /** HASP_INV_HND: the handle is not logged in to any key. */
    private static final int HASP_INV_HND = 9;
    private static final String EMPTY_INFO = "<hasp_info></hasp_info>";

    private int lastError = HASP_STATUS_OK;

    /** @param feature the feature id a login asks for */
    public Hasp(long feature) {
        // no feature is held, so the id is never looked up
    }

    public boolean login(String vendorCode) {
        return refuse(HASP_HASP_NOT_FOUND);
    }

    public boolean loginScope(String scope, String vendorCode) {
        return refuse(HASP_HASP_NOT_FOUND);
    }

    public boolean logout() {
        return refuse(HASP_INV_HND);
    }

    public String getInfo(String scope, String format, String vendorCode) {
        lastError = HASP_STATUS_OK;
        return EMPTY_INFO;
    }

    /** @return the acknowledgement, or {@code null} as the update is refused */
    public String update(String updateData) {
        refuse(HASP_HASP_NOT_FOUND);
        return null;
    }

    /** @return the update data for the recipient, or {@code null} as the transfer is refused */
    public String transfer(String action, String scope, String vendorCode, String recipient) {
        refuse(HASP_HASP_NOT_FOUND);
        return null;
    }

    public boolean read(long fileId, int offset, byte[] data) {
        return refuse(HASP_INV_HND);
    }

    public boolean write(long fileId, int offset, byte[] data) {
        return refuse(HASP_INV_HND);
    }

    public int getSize(long fileId) {
        refuse(HASP_INV_HND);
        return 0;
    }

    /** The Sentinel status of the last call, 0 when it succeeded. */
    public int getLastError() {
        return lastError;
    }

    private boolean refuse(int status) {
        lastError = status;
        return false;
    }
}
