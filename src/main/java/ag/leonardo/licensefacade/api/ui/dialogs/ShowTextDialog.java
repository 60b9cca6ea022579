/*
 * Shows a read-only text in a modal, ownerless dialog with a scrolling monospaced area and Save
 * and Close buttons. The constructor builds and packs the whole dialog; showing it is left to the
 * caller. Save asks FileUtils for a target file, using the suggested name, the extension and the
 * resolved description. It writes the text kept since construction, and on an IOException it logs
 * and shows an error naming the file.
 */
package ag.leonardo.licensefacade.api.ui.dialogs;

import ag.leonardo.licensefacade.api.ServiceConfiguration;
import ag.leonardo.licensefacade.api.ui.LicenseUIMessages;
import ag.leonardo.licensefacade.internal.ui.util.FileUtils;
import ag.leonardo.licensefacade.internal.ui.util.LicenseUIButtonUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Shows a text, which the user can save to a file.
 */
public class ShowTextDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    private static final int ROWS = 25;

    private static final int COLUMNS = 80;

    private static final Logger LOGGER = LogManager.getLogger(ShowTextDialog.class);

    private final String text;

    private final String suggestedFileName;

    private final String extension;

    private final String description;

    /**
     * @param title the title of the dialog
     * @param text the text to show
     * @param suggestedFileName the file name proposed when saving, may be null
     * @param extension the extension of the file to save without dot, may be null for any file
     * @param descriptionKey the message key of the description of the extension, may be null
     * @param uiConfiguration the UI configuration
     */
    public ShowTextDialog(String title, String text, String suggestedFileName, String extension,
            String descriptionKey, ServiceConfiguration uiConfiguration) {
        // The cast picks the Frame-owner constructor; true makes the dialog modal, so showing it
        // blocks the caller until it closes.
        super((Frame) null, title, true);
        this.text = text;
        this.suggestedFileName = suggestedFileName;
        this.extension = extension;
        // The description is looked up once here; a null key leaves it null for the file chooser.
        this.description = descriptionKey == null ? null : LicenseUIMessages.getString(descriptionKey);

        // Closing the window disposes it, just as the Close button does.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // Without an icon from the configuration, the dialog keeps its default one.
        if (uiConfiguration.getIconImage() != null) {
            setIconImage(uiConfiguration.getIconImage());
        }

        // 25 rows by 80 columns sets the preferred size that pack uses; longer text scrolls.
        JTextArea textArea = new JTextArea(text, ROWS, COLUMNS);
        textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        textArea.setEditable(false);
        // Moving the caret to 0 makes the view start at the top of the text.
        textArea.setCaretPosition(0);

        JButton saveButton = LicenseUIButtonUtil.createButton(uiConfiguration,
                LicenseUIMessages.getString("ShowTextDialog.save"));
        saveButton.addActionListener(e -> save());
        JButton closeButton = LicenseUIButtonUtil.createButton(uiConfiguration,
                LicenseUIMessages.getString("closeButton"));
        closeButton.addActionListener(e -> dispose());

        // Right-aligned buttons with 10-pixel gaps; the border adds 10 pixels above them.
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        buttonPanel.add(saveButton);
        buttonPanel.add(closeButton);

        JPanel contentPanel = new JPanel(new BorderLayout());
        contentPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        contentPanel.add(new JScrollPane(textArea), BorderLayout.CENTER);
        contentPanel.add(buttonPanel, BorderLayout.SOUTH);
        setContentPane(contentPanel);
        pack();
    }

    private void save() {
        File file = FileUtils.chooseFileToSave(this, suggestedFileName, extension, description);
        // A null file means the user cancelled the chooser, so nothing is written.
        if (file == null) {
            return;
        }
        try {
            // Writes the constructor's text, which always matches the area because the area is not
            // editable.
            FileUtils.writeFile(file, text);
        } catch (IOException e) {
            LOGGER.error("Could not save the text to {}", file, e);
            JOptionPane.showMessageDialog(this,
                    LicenseUIMessages.getString("ShowTextDialog.saveFailed.message") + "\n" + file,
                    LicenseUIMessages.getString("ShowTextDialog.saveFailed.title"), JOptionPane.ERROR_MESSAGE);
        }
    }
}
