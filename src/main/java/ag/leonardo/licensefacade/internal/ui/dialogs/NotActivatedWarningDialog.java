/*
 * Shows a modal warning that the product is not activated and offers two buttons, Activate and
 * Cancel. The caller creates the dialog and calls setVisible(true), which blocks until a button or
 * the window's close box ends it. The caller then reads isActivateProduct to learn the user's
 * choice.
 */
package ag.leonardo.licensefacade.internal.ui.dialogs;

import ag.leonardo.licensefacade.api.ServiceConfiguration;
import ag.leonardo.licensefacade.api.ui.LicenseUIFonts;
import ag.leonardo.licensefacade.api.ui.LicenseUIMessages;
import ag.leonardo.licensefacade.api.ui.util.FrameUtils;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.WindowConstants;

import lombok.Getter;

/**
 * Tells the user that the product is not activated yet and asks whether to activate it now.
 */
public class NotActivatedWarningDialog extends BaseDialog {

    private static final long serialVersionUID = 1L;

    private static final int TEXT_WIDTH_PX = 380;

    /** Whether the user chose to activate the product now */
    @Getter
    private boolean activateProduct;

    public NotActivatedWarningDialog(Frame owner, ServiceConfiguration uiConfiguration) {
        super(owner, uiConfiguration);
        // Because the dialog is modal, setVisible(true) on it blocks the caller until close() or
        // the close box hides the dialog.
        setModal(true);
        setResizable(false);
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // The CSS width makes the HTML label wrap its text at 380 pixels instead of growing one
        // long line.
        JLabel messageLabel = new JLabel("<html><body style='width:" + TEXT_WIDTH_PX + "px'>"
                + MessageFormat.format(LicenseUIMessages.getString("NotActivatedWarningDialog.message"),
                        uiConfiguration.getFullProductName())
                + "</body></html>");
        messageLabel.setFont(LicenseUIFonts.BIG_PLAIN_FONT);
        messageLabel.setForeground(uiConfiguration.getTextColor());
        messageLabel.setBorder(BorderFactory.createEmptyBorder(0, 25, 0, 0));
        getMainPanel().add(messageLabel, BorderLayout.CENTER);

        getButton1().setVisible(false);
        getButton2().setVisible(false);
        getButton3().setText(LicenseUIMessages.getString("NotActivatedWarningDialog.activate"));
        // Activate sits on button 3 and Cancel on button 4, the two rightmost places in the row.
        getButton3().addActionListener(e -> close(true));
        getButton4().setText(LicenseUIMessages.getString("cancel"));
        getButton4().addActionListener(e -> close(false));

        pack();
        // Centering comes after pack so that the dialog's final size is known.
        FrameUtils.center(owner, this);
    }

    /**
     * The flag is set before the dialog is hidden, so the blocked caller reads the choice already
     * made. Closing through the window's close box skips this method and leaves the flag false.
     */
    private void close(boolean activate) {
        this.activateProduct = activate;
        setVisible(false);
        dispose();
    }
}
