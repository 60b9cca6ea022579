/*
 * Shows the page where the user saves an offline activation request as a text file. The save
 * button builds the request text first: the product key and customer info held by the activation
 * dialog, plus the fingerprint read from the license service. Only then does it ask for a target
 * file and write the text into it. A fingerprint failure shows the exception and stops before any
 * file dialog opens; cancelling the file dialog ends quietly; a write failure is logged and
 * reported in an error dialog.
 */
package ag.leonardo.licensefacade.internal.ui.dialogs.components;

import ag.leonardo.licensefacade.api.LicenseServiceException;
import ag.leonardo.licensefacade.api.LicenseServiceStandard;
import ag.leonardo.licensefacade.api.ServiceConfiguration;
import ag.leonardo.licensefacade.api.ui.LicenseUIMessages;
import ag.leonardo.licensefacade.internal.ui.dialogs.LicenseServiceExceptionUtil;
import ag.leonardo.licensefacade.internal.ui.dialogs.ProductActivationDialog;
import ag.leonardo.licensefacade.internal.ui.util.FileUtils;
import ag.leonardo.licensefacade.internal.ui.util.LicenseUIButtonUtil;

import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The page of the offline activation where the user saves the activation request: the fingerprint
 * of this computer, the product key and the registration data. The request is sent to the support,
 * which answers with the license file (V2C).
 */
public class OfflineActivationAnfordernPanel extends ActivationPagePanel {

	/**
	 * The proposed file name is product name, suffix, "." and extension, so for a product named X
	 * it is "X_Aktivierungsanfrage.txt".
	 */
	private static final String REQUEST_FILE_NAME_SUFFIX = "_Aktivierungsanfrage";
	private static final String REQUEST_FILE_EXTENSION = "txt";

	/**
	 * Pixel width of the HTML body around the info text, so the label wraps its lines at this
	 * width.
	 */
	private static final int WRAP_WIDTH_PX = 400;

	private static final Insets TITLE_INSETS = new Insets(0, 0, 30, 0);
	private static final Insets TEXT_INSETS = new Insets(0, 0, 20, 0);

	private static final Logger LOGGER = LogManager.getLogger(OfflineActivationAnfordernPanel.class);

	private final ProductActivationDialog productActivationDialog;

	private final ServiceConfiguration uiConfiguration;

	private final LicenseServiceStandard softwareLicenseService;

	public OfflineActivationAnfordernPanel(final ProductActivationDialog productActivationDialog,
			final ServiceConfiguration uiConfiguration, final LicenseServiceStandard softwareLicenseService) {
		super(uiConfiguration.getTextColor());
		this.productActivationDialog = productActivationDialog;
		this.uiConfiguration = uiConfiguration;
		this.softwareLicenseService = softwareLicenseService;

		initialize();
	}

	private void initialize() {
		// The title spans one column; the returned constraints are reused for each later row by
		// raising gridy.
		final GridBagConstraints c = addTitle(new JLabel(LicenseUIMessages.getString("OfflineActivationAnfordernPanel.title")), 1,
				TITLE_INSETS);

		// Row 1: Instruction
		c.gridy++;
		c.insets = TEXT_INSETS;

		// The shown text joins the first info message, a space, the hotline email text, ". " and
		// the second info message.
		this.add(createLabel(wrapped(WRAP_WIDTH_PX, LicenseUIMessages.getString("OfflineActivationAnfordernPanel.info") + " "
				+ LicenseUIMessages.getString("hotlineLabelEmail") + ". "
				+ LicenseUIMessages.getString("OfflineActivationAnfordernPanel.info2"))), c);

		// Row 2: Save button
		c.gridy++;
		// The save button sits at the right edge of its cell and keeps the bottom gap of
		// TEXT_INSETS.
		c.anchor = GridBagConstraints.EAST;
		final JButton saveButton = LicenseUIButtonUtil.createButton(uiConfiguration,
				LicenseUIMessages.getString("OfflineActivationAnfordernPanel.saveButton"));
		saveButton.addActionListener(e -> saveActivationRequest());
		this.add(saveButton, c);
	}

	/**
	 * Lets the user choose a file and saves the activation request into it.
	 */
	private void saveActivationRequest() {
		// The request is built before any file is chosen, so a fingerprint failure never leaves
		// the user picking a file for nothing.
		final String activationRequest;
		try {
			activationRequest = createActivationRequest();
		} catch (LicenseServiceException e) {
			LicenseServiceExceptionUtil.showLicenseServiceException(productActivationDialog, e,
					"OfflineActivationAnfordernPanel.failedToReadFingerprint.message",
					"OfflineActivationAnfordernPanel.title");
			return;
		}

		final File requestFile = FileUtils.chooseFileToSave(productActivationDialog,
				uiConfiguration.getProductName() + REQUEST_FILE_NAME_SUFFIX + "." + REQUEST_FILE_EXTENSION,
				REQUEST_FILE_EXTENSION, LicenseUIMessages.getString("OfflineActivationAnfordernPanel.fileDescription"));
		// A null file means the user cancelled the chooser; nothing is written and no message is
		// shown.
		if (requestFile == null) {
			return;
		}
		try {
			FileUtils.writeFile(requestFile, activationRequest);
			JOptionPane.showMessageDialog(productActivationDialog,
					LicenseUIMessages.getString("OfflineActivationAnfordernPanel.saved.message") + "\n" + requestFile,
					LicenseUIMessages.getString("OfflineActivationAnfordernPanel.title"), JOptionPane.INFORMATION_MESSAGE);
		} catch (IOException e) {
			// Both outcome dialogs put the chosen path on a line of its own below the message.
			LOGGER.error("Could not save the activation request to {}", requestFile, e);
			JOptionPane.showMessageDialog(productActivationDialog,
					LicenseUIMessages.getString("OfflineActivationAnfordernPanel.saveFailed.message") + "\n" + requestFile,
					LicenseUIMessages.getString("OfflineActivationAnfordernPanel.title"), JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * @return the product key, the registration data and the fingerprint of this computer
	 * @throws LicenseServiceException if the fingerprint cannot be read
	 */
	private String createActivationRequest() throws LicenseServiceException {
		// The text holds the labelled product key line "label = key", then the customer info, then
		// the fingerprint, each ended by a newline.
		final String fingerprint = softwareLicenseService.readRecipientFingerprint();
		return LicenseUIMessages.getString("OfflineActivationAnfordernPanel.productKey") + " = "
				+ productActivationDialog.getProductKey() + "\n"
				+ productActivationDialog.getCustomerInfo()
				+ "\n" + fingerprint + "\n";
	}
}
