package ag.leonardo.licensefacade.internal.ui.dialogs.components;

import ag.leonardo.licensefacade.api.LicenseServiceStandard;
import ag.leonardo.licensefacade.api.ServiceConfiguration;
import ag.leonardo.licensefacade.api.ui.LicenseUIMessages;
import ag.leonardo.licensefacade.internal.ui.dialogs.ProductActivationDialog;
import ag.leonardo.licensefacade.internal.ui.util.FileUtils;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * The page of the offline activation where the user picks the license file (V2C) received for the
 * activation request. The dialog applies it.
 */
public class OfflineActivationExecutionPanel extends ActivationPagePanel {

	private static final String V2C_EXTENSION = "v2c";

	private static final int WRAP_WIDTH_PX = 400;
	private static final int PATH_COLUMNS = 30;

	private static final Insets TITLE_INSETS = new Insets(0, 0, 30, 0);
	private static final Insets TEXT_INSETS = new Insets(0, 0, 20, 0);
	private static final Insets FIELD_INSETS = new Insets(0, 0, 0, 10);

	private final ProductActivationDialog productActivationDialog;

	private final Color buttonBackgroundColor;

	/**
	 * Shows the path of the chosen license file
	 */
	private JTextField v2cPathField;

	/**
	 * The chosen license file, null until one is chosen
	 */
	private File v2cFile;

	public OfflineActivationExecutionPanel(final ProductActivationDialog productActivationDialog,
			final ServiceConfiguration uiConfiguration, final LicenseServiceStandard softwareLicenseService,
			final Color textColor, final Color buttonBackgroundColor) {
		super(textColor);
		this.productActivationDialog = productActivationDialog;
		this.buttonBackgroundColor = buttonBackgroundColor;

		initialize();
	}

	private void initialize() {
		// The title spans both columns of the row below: the path field and the choose button.
		final GridBagConstraints c = addTitle(new JLabel(LicenseUIMessages.getString("OfflineActivationExecutionPanel.title")), 2,
				TITLE_INSETS);

		// Row 1: Instruction
		c.gridy++;
		c.insets = TEXT_INSETS;

		this.add(createLabel(wrapped(WRAP_WIDTH_PX, LicenseUIMessages.getString("OfflineActivationExecutionPanel.info"))), c);

		// Row 2: License file
		c.gridy++;
		c.gridwidth = 1;
		// The path field stretches across column 0; fill stays HORIZONTAL for the button in column
		// 1.
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = FIELD_INSETS;
		this.add(getV2cPathField(), c);

		c.gridx = 1;
		c.insets = new Insets(0, 0, 0, 0);
		final JButton chooseButton = createButton("OfflineActivationExecutionPanel.chooseButton", buttonBackgroundColor);
		chooseButton.addActionListener(e -> chooseV2cFile());
		this.add(chooseButton, c);
	}

	/**
	 * Created on first use, so initialize and chooseV2cFile always work on the same field.
	 */
	private JTextField getV2cPathField() {
		if (v2cPathField == null) {
			v2cPathField = new JTextField();
			v2cPathField.setColumns(PATH_COLUMNS);
			// The path can be set only through the file chooser, so the field never holds a path
			// that v2cFile lacks.
			v2cPathField.setEditable(false);
		}
		return v2cPathField;
	}

	private void chooseV2cFile() {
		final File chosenFile = FileUtils.chooseFileToOpen(productActivationDialog, V2C_EXTENSION,
				LicenseUIMessages.getString("OfflineActivationExecutionPanel.fileDescription"));
		// A cancelled chooser returns null and keeps any file chosen before.
		if (chosenFile != null) {
			v2cFile = chosenFile;
			getV2cPathField().setText(v2cFile.getAbsolutePath());
		}
	}

	/**
	 * Returns the path of the chosen license file.
	 *
	 * @return the path of the license file, null if none is chosen
	 */
	public String getV2CPath() {
		// Returns null until a file is chosen; the dialog must handle that before applying the
		// license.
		return v2cFile == null ? null : v2cFile.getAbsolutePath();
	}
}
