package ag.leonardo.licensefacade.internal.ui.dialogs;

import ag.leonardo.licensefacade.api.LicenseServiceException;
import ag.leonardo.licensefacade.api.model.LicenseServiceInfo;
import ag.leonardo.licensefacade.api.ui.LicenseUIMessages;

import java.awt.Component;

import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Tells the user about a failed license operation.
 */
public final class LicenseServiceExceptionUtil {

    private static final Logger LOGGER = LogManager.getLogger(LicenseServiceExceptionUtil.class);

    private LicenseServiceExceptionUtil() {
    }

    /**
     * Shows the message of the given key, followed by the answer of the license service.
     *
     * @param e the exception of the license service
     * @param messageKey the message key of the message
     * @param titleKey the message key of the title
     */
    public static void showLicenseServiceException(LicenseServiceException e, String messageKey, String titleKey) {
        // With a null parent JOptionPane uses a default frame and centres the message on the
        // screen.
        showLicenseServiceException(null, e, messageKey, titleKey);
    }

    /**
     * Shows the message of the given key, followed by the answer of the license service.
     *
     * @param parent the parent of the message
     * @param e the exception of the license service
     * @param messageKey the message key of the message
     * @param titleKey the message key of the title
     */
    public static void showLicenseServiceException(Component parent, LicenseServiceException e, String messageKey,
            String titleKey) {
        // Logged before the dialog, since showMessageDialog blocks until the user closes it.
        LOGGER.error(e.getMessage(), e);
        StringBuilder message = new StringBuilder(LicenseUIMessages.getString(messageKey));
        LicenseServiceInfo info = e.getLicenseServiceInfo();
        // Without service info only the text of the key is shown; otherwise e.g.
        // "<message>\n\n<description> (Code <code>)".
        if (info != null) {
            message.append("\n\n").append(info.getStatusDescription())
                    .append(" (Code ").append(info.getStatusCode()).append(')');
        }
        JOptionPane.showMessageDialog(parent, message.toString(), LicenseUIMessages.getString(titleKey),
                JOptionPane.ERROR_MESSAGE);
    }
}
