/*
 * Lays out the first offline activation page as a two-column grid. Each row pairs a wrapped
 * explanation with a button that hands control back to the activation dialog: one requests an
 * offline activation, and the other shows the page for applying the license file.
 */
package ag.leonardo.licensefacade.internal.ui.dialogs.components;

import ag.leonardo.licensefacade.api.ui.LicenseUIMessages;
import ag.leonardo.licensefacade.internal.ui.dialogs.ProductActivationDialog;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JLabel;

/**
 * The first page of the offline activation: the user either requests the activation or applies the
 * license file (V2C) received for the request.
 */
public class OfflineActivationStartPanel extends ActivationPagePanel {

	/**
	 * Narrower than on the other pages, since each explanation shares its row with a button.
	 */
	private static final int WRAP_WIDTH_PX = 300;

	private static final Insets TITLE_INSETS = new Insets(0, 0, 30, 0);
	private static final Insets STEP_INSETS = new Insets(0, 0, 20, 20);
	private static final Insets BUTTON_INSETS = new Insets(0, 0, 20, 0);

	private final ProductActivationDialog productActivationDialog;

	private final Color buttonBackgroundColor;

	public OfflineActivationStartPanel(final ProductActivationDialog productActivationDialog, final Color textColor,
			final Color buttonBackgroundColor) {
		super(textColor);
		this.productActivationDialog = productActivationDialog;
		this.buttonBackgroundColor = buttonBackgroundColor;

		initialize();
	}

	private void initialize() {
		final GridBagConstraints c = addTitle(new JLabel(LicenseUIMessages.getString("OfflineActivationStartPanel.title")), 2,
				TITLE_INSETS);

		// Row 1: Request the activation
		c.gridy++;
		// The title spans both columns; each step row uses one column, so its label and button sit
		// side by side.
		c.gridwidth = 1;
		c.insets = STEP_INSETS;
		this.add(createLabel(wrapped(WRAP_WIDTH_PX, LicenseUIMessages.getString("OfflineActivationStartPanel.request"))), c);

		c.gridx = 1;
		// The buttons fill their column horizontally, so both take the width of the wider one.
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = BUTTON_INSETS;
		final JButton requestButton = createButton("OfflineActivationStartPanel.requestButton", buttonBackgroundColor);
		requestButton.addActionListener(e -> productActivationDialog.requestOfflineActivation());
		this.add(requestButton, c);

		// Row 2: Apply the license file
		c.gridy++;
		// The constraints are shared between rows, so the column and fill are reset here;
		// otherwise the label would land in column 1 and stretch.
		c.gridx = 0;
		c.fill = GridBagConstraints.NONE;
		c.insets = STEP_INSETS;
		this.add(createLabel(wrapped(WRAP_WIDTH_PX, LicenseUIMessages.getString("OfflineActivationStartPanel.execute"))), c);

		c.gridx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = BUTTON_INSETS;
		final JButton executeButton = createButton("OfflineActivationStartPanel.executeButton", buttonBackgroundColor);
		executeButton.addActionListener(e -> productActivationDialog.showOfflineActivationExecutionPanel());
		this.add(executeButton, c);
	}
}
