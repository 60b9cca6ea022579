package ag.leonardo.licensefacade.internal.ui.dialogs.components;

import ag.leonardo.licensefacade.api.ServiceConfiguration;
import ag.leonardo.licensefacade.api.ui.LicenseUIFonts;
import ag.leonardo.licensefacade.api.ui.LicenseUIMessages;
import ag.leonardo.licensefacade.internal.ui.dialogs.BaseDialog;
import ag.leonardo.licensefacade.internal.ui.dialogs.ProductActivationDialog;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The first page of the product activation: the license terms the user accepts before entering the
 * product key.
 */
public class ProductActivationTermsPanel extends JPanel {

	private static final int TERMS_ROWS = 15;
	private static final int TERMS_COLUMNS = 50;
	private static final int HINT_WIDTH_PX = 140;

	private final ProductActivationDialog productActivationDialog;

	private final ServiceConfiguration uiConfiguration;

	/**
	 * The hint to the terms shown in the navigation panel of the dialog
	 */
	private JLabel navigationHintLabel;

	public ProductActivationTermsPanel(final ProductActivationDialog productActivationDialog,
			final ServiceConfiguration uiConfiguration) {
		this.productActivationDialog = productActivationDialog;
		this.uiConfiguration = uiConfiguration;

		initialize();
		// The hint is put into the navigation panel right away, so it is there when the dialog
		// first shows this page.
		fillNavigationPanel();
	}

	private void initialize() {
		this.setOpaque(false);
		this.setLayout(new BorderLayout(0, 10));
		this.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		final JLabel titleLabel = new JLabel(LicenseUIMessages.getString("ProductActivationTermsPanel.title"));
		titleLabel.setFont(BaseDialog.BIGGER_BOLD_FONT);
		titleLabel.setForeground(uiConfiguration.getTextColor());
		this.add(titleLabel, BorderLayout.NORTH);

		final JTextArea termsArea = new JTextArea(productActivationDialog.getTermsString(), TERMS_ROWS, TERMS_COLUMNS);
		termsArea.setFont(LicenseUIFonts.NORMAL_FONT);
		termsArea.setEditable(false);
		termsArea.setLineWrap(true);
		termsArea.setWrapStyleWord(true);
		// The caret moves to the start so the scroll pane opens at the top of the terms, not at
		// their end.
		termsArea.setCaretPosition(0);
		this.add(new JScrollPane(termsArea), BorderLayout.CENTER);
	}

	/**
	 * Puts the hint to the terms at the top of the navigation panel of the dialog. The dialog removes
	 * it when it leaves this page and calls this method when it comes back.
	 */
	public void fillNavigationPanel() {
		final JPanel navigationPanel = productActivationDialog.getNavigationPanel();
		// Adding the same label again moves it rather than duplicating it, because Swing removes a
		// component from its old parent first. Index 0 keeps it in front of the other navigation
		// components.
		navigationPanel.add(getNavigationHintLabel(), BorderLayout.NORTH, 0);
		// The navigation panel may already be showing, so its layout and painting must be redone.
		navigationPanel.revalidate();
		navigationPanel.repaint();
	}

	private JLabel getNavigationHintLabel() {
		// Created once, so every call of fillNavigationPanel adds the same label that the dialog
		// removes.
		if (navigationHintLabel == null) {
			// The hint wraps at 140px to fit the narrow navigation panel.
			navigationHintLabel = new JLabel("<html><body style='width:" + HINT_WIDTH_PX + "px'>"
					+ LicenseUIMessages.getString("ProductActivationTermsPanel.hint") + "</body></html>");
			navigationHintLabel.setFont(LicenseUIFonts.NORMAL_FONT);
			navigationHintLabel.setForeground(uiConfiguration.getTextColor());
			navigationHintLabel.setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 10));
		}
		return navigationHintLabel;
	}
}
