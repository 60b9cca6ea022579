/*
 * Builds a grid of labels for the license the license service reports in use, and rebuilds it from
 * scratch on each call to updateLizenzInfoFields, which the constructor runs once. The field row
 * is the grid row being filled: addField, addLine and the feature loop place their labels there
 * through constraints and then advance it. With no product, a single line says so. Otherwise the
 * product name and protection key come first, then the license type and validity if an
 * identification feature exists, followed by a header and one row per feature.
 */
package ag.leonardo.licensefacade.internal.ui.dialogs.components;

import ag.leonardo.licensefacade.api.ServiceConfiguration;
import ag.leonardo.licensefacade.api.model.Feature;
import ag.leonardo.licensefacade.api.model.Product;
import ag.leonardo.licensefacade.api.ui.LicenseUIFonts;
import ag.leonardo.licensefacade.api.ui.LicenseUIMessages;
import ag.leonardo.licensefacade.api.ui.dialogs.LicenseDataDialog;
import ag.leonardo.licensefacade.internal.LicenseServiceBase;
import ag.leonardo.licensefacade.internal.util.LicenseExpiry;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows the license in use: product, protection key, license type and remaining days, and the
 * features of the product. Says so if no license is in use.
 */
public class LizenzInfoPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	private final ServiceConfiguration uiConfiguration;

	private final transient LicenseServiceBase softwareLicenseService;

	/**
	 * Next free grid row; reset to 0 on each rebuild and advanced after every finished row.
	 */
	private int row;

	public LizenzInfoPanel(final ServiceConfiguration uiConfiguration, final LicenseServiceBase softwareLicenseService,
			final LicenseDataDialog licenseDataDialog) {
		this.uiConfiguration = uiConfiguration;
		this.softwareLicenseService = softwareLicenseService;

		setLayout(new GridBagLayout());
		setBorder(BorderFactory.createEmptyBorder(0, 25, 0, 0));
		setOpaque(false);
		updateLizenzInfoFields();
	}

	/**
	 * Reads the license in use from the license service and shows it.
	 */
	public void updateLizenzInfoFields() {
		// Clearing the children and the row first lets the method run again without stacking a
		// second copy of the rows.
		removeAll();
		row = 0;

		Product product = softwareLicenseService.getProduct();
		if (product == null) {
			addLine(LicenseUIMessages.getString("LizenzInfoPanel.noLicense"), 4, LicenseUIFonts.BIG_PLAIN_FONT);
		} else {
			Feature identificationFeature = softwareLicenseService.getProductIdentificationFeature();
			addField("LizenzInfoPanel.product", product.getName());
			addField("LizenzInfoPanel.protectionKey", softwareLicenseService.getProtectionKeyId());
			if (identificationFeature != null) {
				addField("LizenzInfoPanel.licenseType", identificationFeature.getLicenseType());
				addField("LizenzInfoPanel.validity", validity(identificationFeature));
			}

			row++;
			addLine(LicenseUIMessages.getString("LizenzInfoPanel.features"), 4, LicenseUIFonts.BIG_BOLD_FONT);
			for (Feature feature : product.getFeatures()) {
				// A feature with an empty name is shown by its id, so id 12 reads "12". Name,
				// license type and validity take columns 0, 1 and 2, and validity spans two
				// columns.
				add(label(feature.getName().isEmpty() ? String.valueOf(feature.getId()) : feature.getName(),
						LicenseUIFonts.BIG_PLAIN_FONT), constraints(0, 1, 0));
				add(label(feature.getLicenseType(), LicenseUIFonts.BIG_PLAIN_FONT), constraints(1, 1, 0));
				add(label(validity(feature), LicenseUIFonts.BIG_PLAIN_FONT), constraints(2, 2, 0));
				row++;
			}
		}

		// takes the remaining space, so that the lines stay at the top left
		add(new JLabel(), constraints(3, 1, 1.0));

		// Needed because children were removed and added after the panel may already have been
		// laid out and shown.
		revalidate();
		repaint();
	}

	private void addField(String labelKey, String value) {
		add(label(LicenseUIMessages.getString(labelKey), LicenseUIFonts.BIG_PLAIN_FONT), constraints(0, 1, 0));
		add(label(value, LicenseUIFonts.BIG_PLAIN_FONT), constraints(1, 2, 0));
		row++;
	}

	private void addLine(String text, int width, Font font) {
		add(label(text, font), constraints(0, width, 0));
		row++;
	}

	/**
	 * Every label is given weight 0, so the filler added with 1.0 on both axes takes all the spare
	 * width and height.
	 */
	private GridBagConstraints constraints(int column, int width, double weight) {
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = column;
		constraints.gridy = row;
		constraints.gridwidth = width;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.insets = new Insets(5, 0, 0, 20);
		constraints.weightx = weight;
		constraints.weighty = weight;
		return constraints;
	}

	private JLabel label(String text, Font font) {
		JLabel label = new JLabel(text);
		label.setFont(font);
		label.setForeground(uiConfiguration.getTextColor());
		return label;
	}

	/**
	 * Expiry is checked first, so an expired feature reads as expired. A feature without an expiry
	 * date reads as unlimited, and any other feature gets its remaining days put into the message
	 * pattern.
	 */
	private static String validity(Feature feature) {
		if (feature.isExpired()) {
			return LicenseUIMessages.getString("LizenzInfoPanel.expired");
		}
		if (LicenseExpiry.of(feature).isEmpty()) {
			return LicenseUIMessages.getString("LizenzInfoPanel.unlimited");
		}
		return MessageFormat.format(LicenseUIMessages.getString("LizenzInfoPanel.remainingDays"),
				LicenseServiceBase.getRemainingDays(feature));
	}
}
