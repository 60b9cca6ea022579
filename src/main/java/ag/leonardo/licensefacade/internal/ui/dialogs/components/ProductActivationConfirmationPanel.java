package ag.leonardo.licensefacade.internal.ui.dialogs.components;

import ag.leonardo.licensefacade.api.model.LicenseServiceInfo;
import ag.leonardo.licensefacade.api.ui.LicenseUIMessages;
import ag.leonardo.licensefacade.internal.model.ActivationData;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JLabel;

/**
 * The last page of the product activation: tells whether the product was activated and shows the
 * answer of the licensing service.
 */
public class ProductActivationConfirmationPanel extends ActivationPagePanel {

	private static final int WRAP_WIDTH_PX = 400;

	private static final Insets TITLE_INSETS = new Insets(0, 0, 30, 0);
	private static final Insets TEXT_INSETS = new Insets(0, 0, 10, 0);

	private JLabel titleLabel;

	private JLabel messageLabel;

	private JLabel productKeyLabel;

	public ProductActivationConfirmationPanel(final Color textColor) {
		super(textColor);

		initialize();
	}

	private void initialize() {
		titleLabel = new JLabel();
		// The title text is set only in setLicenseServiceInfo, since it depends on the outcome.
		final GridBagConstraints c = addTitle(titleLabel, 1, TITLE_INSETS);

		c.gridy++;
		c.insets = TEXT_INSETS;
		messageLabel = createLabel("");
		this.add(messageLabel, c);

		c.gridy++;
		productKeyLabel = createLabel("");
		this.add(productKeyLabel, c);
	}

	/**
	 * Shows the outcome of an activation.
	 *
	 * @param licenseServiceInfo the answer of the licensing service or the Sentinel, may be null
	 * @param activated true, if the product was activated
	 * @param activationData the data of the activation, with the product key if one was entered
	 */
	public void setLicenseServiceInfo(LicenseServiceInfo licenseServiceInfo, boolean activated,
			ActivationData activationData) {
		final String message;
		if (activated) {
			titleLabel.setText(LicenseUIMessages.getString("ProductActivationConfirmationPanel.activated.title"));
			message = LicenseUIMessages.getString("ProductActivationConfirmationPanel.activated.message");
		} else {
			titleLabel.setText(LicenseUIMessages.getString("ProductActivationConfirmationPanel.notActivated.title"));
			message = LicenseUIMessages.getString("ProductActivationConfirmationPanel.notActivated.message")
					+ describe(licenseServiceInfo);
		}
		messageLabel.setText(wrapped(WRAP_WIDTH_PX, message));

		final String productKey = activationData == null ? null : activationData.getActivationKey();
		// The product key line is shown only for a non-blank key; an offline activation without
		// one hides it.
		productKeyLabel.setVisible(productKey != null && !productKey.isBlank());
		productKeyLabel.setText(LicenseUIMessages.getString("ProductActivationConfirmationPanel.productKey") + " " + productKey);
	}

	/**
	 * @return the status of the answer as a line of its own, empty if there is no answer
	 */
	private static String describe(LicenseServiceInfo licenseServiceInfo) {
		if (licenseServiceInfo == null) {
			return "";
		}
		final String description = licenseServiceInfo.getStatusDescription();
		// With description "Key used" and code 5, this gives "<br><br>Key used (Code 5)". A blank
		// description leaves only "(Code 5)".
		return "<br><br>" + (description == null || description.isBlank() ? "" : asHtml(description) + " ")
				+ "(Code " + licenseServiceInfo.getStatusCode() + ")";
	}

	private static String asHtml(String text) {
		// The ampersand is replaced first. Otherwise the entities written by the later
		// replacements would be escaped again. Newlines become <br> because the HTML label ignores
		// raw line breaks.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
	}
}
