package ag.leonardo.licensefacade.internal.ui.dialogs.components;

import ag.leonardo.licensefacade.api.ui.LicenseUIFonts;
import ag.leonardo.licensefacade.api.ui.LicenseUIMessages;
import ag.leonardo.licensefacade.internal.ui.dialogs.BaseDialog;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A page of the product activation: a transparent grid with a title in its first row.
 */
abstract class ActivationPagePanel extends JPanel {

	/**
	 * Text Color
	 */
	final Color textColor;

	/**
	 * The page is not opaque, so the dialog's background shows through behind the grid.
	 */
	ActivationPagePanel(final Color textColor) {
		this.textColor = textColor;
		this.setOpaque(false);
		this.setLayout(new GridBagLayout());
		this.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
	}

	/**
	 * @return the constraints of the title row, to go on with for the next rows
	 */
	GridBagConstraints addTitle(final JLabel titleLabel, final int gridwidth, final Insets insets) {
		// GridBagLayout copies the constraints on each add. Callers may therefore keep changing
		// the returned object for the following rows.
		final GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = gridwidth;
		c.anchor = GridBagConstraints.WEST;
		c.insets = insets;

		titleLabel.setFont(BaseDialog.BIGGER_BOLD_FONT);
		titleLabel.setForeground(textColor);
		this.add(titleLabel, c);
		return c;
	}

	JLabel createLabel(final String text) {
		final JLabel label = new JLabel(text);
		label.setFont(LicenseUIFonts.BIG_PLAIN_FONT);
		label.setForeground(textColor);
		return label;
	}

	/**
	 * The text must already be HTML. The CSS width makes a Swing label wrap at widthPx, for
	 * example 400px, instead of growing to one long line.
	 */
	static String wrapped(final int widthPx, final String html) {
		return "<html><body style='width:" + widthPx + "px'>" + html + "</body></html>";
	}

	/**
	 * A button drawn as an outline in the button color, its text in the text color of the page.
	 */
	JButton createButton(final String key, final Color buttonBackgroundColor) {
		final JButton button = new JButton(LicenseUIMessages.getString(key));
		button.setFont(LicenseUIFonts.BIG_PLAIN_FONT);
		button.setForeground(textColor);
		// Only the line border marks the button; the look and feel paints no fill.
		button.setContentAreaFilled(false);
		button.setFocusPainted(false);
		button.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(buttonBackgroundColor, 2),
				BorderFactory.createEmptyBorder(6, 14, 6, 14)));
		return button;
	}
}
