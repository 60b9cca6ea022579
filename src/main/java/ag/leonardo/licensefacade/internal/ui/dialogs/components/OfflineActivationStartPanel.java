package ag.leonardo.licensefacade.internal.ui.dialogs.components;

import ag.leonardo.licensefacade.api.ui.LicenseUIFonts;
import ag.leonardo.licensefacade.api.ui.LicenseUIMessages;
import ag.leonardo.licensefacade.internal.ui.dialogs.BaseDialog;
import ag.leonardo.licensefacade.internal.ui.dialogs.ProductActivationDialog;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The first page of the offline activation: the user either requests the activation or applies the
 * license file (V2C) received for the request.
 */
public class OfflineActivationStartPanel extends JPanel {

	private static final int WRAP_WIDTH_PX = 300;

	private static final Insets TITLE_INSETS = new Insets(0, 0, 30, 0);
	private static final Insets STEP_INSETS = new Insets(0, 0, 20, 20);
	private static final Insets BUTTON_INSETS = new Insets(0, 0, 20, 0);

	private final ProductActivationDialog productActivationDialog;

	/**
	 * Text Color
	 */
	private final Color textColor;

	private final Color buttonBackgroundColor;

	public OfflineActivationStartPanel(final ProductActivationDialog productActivationDialog, final Color textColor,
			final Color buttonBackgroundColor) {
		this.productActivationDialog = productActivationDialog;
		this.textColor = textColor;
		this.buttonBackgroundColor = buttonBackgroundColor;

		initialize();
	}

	private void initialize() {
		this.setOpaque(false);
		this.setLayout(new GridBagLayout());
		this.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		final GridBagConstraints c = new GridBagConstraints();

		// Row 0: Title
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 2;
		c.anchor = GridBagConstraints.WEST;
		c.insets = TITLE_INSETS;

		final JLabel titleLabel = new JLabel(LicenseUIMessages.getString("OfflineActivationStartPanel.title"));
		titleLabel.setFont(BaseDialog.BIGGER_BOLD_FONT);
		titleLabel.setForeground(textColor);
		this.add(titleLabel, c);

		// Row 1: Request the activation
		c.gridy++;
		c.gridwidth = 1;
		c.insets = STEP_INSETS;
		this.add(createStepLabel("OfflineActivationStartPanel.request"), c);

		c.gridx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = BUTTON_INSETS;
		final JButton requestButton = createButton("OfflineActivationStartPanel.requestButton");
		requestButton.addActionListener(e -> productActivationDialog.requestOfflineActivation());
		this.add(requestButton, c);

		// Row 2: Apply the license file
		c.gridy++;
		c.gridx = 0;
		c.fill = GridBagConstraints.NONE;
		c.insets = STEP_INSETS;
		this.add(createStepLabel("OfflineActivationStartPanel.execute"), c);

		c.gridx = 1;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = BUTTON_INSETS;
		final JButton executeButton = createButton("OfflineActivationStartPanel.executeButton");
		executeButton.addActionListener(e -> productActivationDialog.showOfflineActivationExecutionPanel());
		this.add(executeButton, c);
	}

	private JLabel createStepLabel(String key) {
		final JLabel label = new JLabel("<html><body style='width:" + WRAP_WIDTH_PX + "px'>"
				+ LicenseUIMessages.getString(key) + "</body></html>");
		label.setFont(LicenseUIFonts.BIG_PLAIN_FONT);
		label.setForeground(textColor);
		return label;
	}

	/**
	 * A button drawn as an outline in the button color, its text in the text color of the page.
	 */
	private JButton createButton(String key) {
		final JButton button = new JButton(LicenseUIMessages.getString(key));
		button.setFont(LicenseUIFonts.BIG_PLAIN_FONT);
		button.setForeground(textColor);
		button.setContentAreaFilled(false);
		button.setFocusPainted(false);
		button.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(buttonBackgroundColor, 2),
				BorderFactory.createEmptyBorder(6, 14, 6, 14)));
		return button;
	}
}
