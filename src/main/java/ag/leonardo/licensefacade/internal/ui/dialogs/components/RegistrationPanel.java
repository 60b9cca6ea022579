/*
 * Builds a transparent Swing form with labelled text fields for a customer's name, first name,
 * address, PLZ, Ort, phone and e-mail, laid out on a four-column GridBagLayout grid. The
 * constructor stores the text colour and runs initialize, which gets each field through its lazy
 * getter, so the same instance serves layout, validation and export. isInputsValid checks that the
 * required fields are non-blank and that the e-mail matches a pattern. createRegisteredCustomer
 * copies all seven texts into a RegistrationForm and converts it to a Customer without validating
 * them itself.
 */
package ag.leonardo.licensefacade.internal.ui.dialogs.components;

import ag.leonardo.licensefacade.api.ui.LicenseUIMessages;
import ag.leonardo.licensefacade.internal.ui.dialogs.BaseDialog;
import ag.leonardo.licensefacade.service.activation.Customer;

import java.awt.Color;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class RegistrationPanel extends JPanel {

	// Layout constants
	private static final Insets FIELD_INSETS = new Insets(0, 0, 30, 10);
	/**
	 * Labels get a 20px left indent and a 5px gap before their field, while fields keep 10px to
	 * their right; both insets add 30px below every row.
	 */
	private static final Insets LABEL_INSETS = new Insets(0, 20, 30, 5);

	/**
	 * The Plain Font
	 */
	public static Font PLAIN_FONT = new Font("arial", Font.PLAIN, 12);

	/**
	 * Text Color
	 */
	private Color textColor;

	/**
	 * The name of the user
	 */
	private JTextField nameField;

	/**
	 * The first name of the user
	 */
	private JTextField firstNameField;

	/**
	 * The address of the user
	 */
	private JTextField addressField;

	/**
	 * The E-Mail of the user
	 */
	private JTextField emailField;

	/**
	 * The PLZ of the user
	 */
	private JTextField plzField;

	/**
	 * The Ort of the user
	 */
	private JTextField ortField;

	/**
	 * The phone number of the user
	 */
	private JTextField phoneField;

	public RegistrationPanel(final Color textColor) {
		// Must be assigned before initialize runs, because every label reads it for its
		// foreground.
		this.textColor = textColor;

		initialize();
	}

	private void initialize() {
		this.setOpaque(false);
		this.setLayout(new GridBagLayout());
		this.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

		// One constraints object is reused for every add call, so each setting carries over to
		// later cells and must be reset wherever it differs. For example, the horizontal fill set
		// for the address row is reset to NONE before the PLZ row; without that reset, the PLZ and
		// Ort fields would stretch.
		final GridBagConstraints c = new GridBagConstraints();

		// Row 0: Title
		c.gridx = 0;
		c.gridy = 0;
		c.anchor = GridBagConstraints.WEST;
		// The title spans all four columns: label, field, label, field.
		c.gridwidth = 4;
		c.insets = FIELD_INSETS;

		final JLabel infoLabel = new JLabel(LicenseUIMessages.getString("RegistrationPanel.title"));
		infoLabel.setFont(BaseDialog.BIGGER_BOLD_FONT);
		infoLabel.setForeground(textColor);
		this.add(infoLabel, c);

		// Row 1: Name and First Name
		c.gridy++;
		c.gridx = 0;
		// Resets the span from 4 back to 1 so the label occupies only column 0.
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.EAST;
		c.insets = LABEL_INSETS;

		final JLabel nameLabel = new JLabel(LicenseUIMessages.getString("RegistrationPanel.nameLabel"));
		nameLabel.setFont(PLAIN_FONT);
		nameLabel.setForeground(textColor);
		this.add(nameLabel, c);

		c.gridx = 1;
		c.anchor = GridBagConstraints.WEST;
		c.insets = FIELD_INSETS;
		this.add(getNameField(), c);

		c.gridx = 2;
		final JLabel firstNameLabel = new JLabel(LicenseUIMessages.getString("RegistrationPanel.firstNameLabel"));
		c.insets = LABEL_INSETS;
		c.anchor = GridBagConstraints.EAST;
		firstNameLabel.setFont(PLAIN_FONT);
		firstNameLabel.setForeground(textColor);
		this.add(firstNameLabel, c);

		c.gridx = 3;
		c.anchor = GridBagConstraints.WEST;
		c.insets = FIELD_INSETS;
		this.add(getFirstNameField(), c);

		// Row 2: Address
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.EAST;
		c.insets = LABEL_INSETS;

		final JLabel addressLabel = new JLabel(LicenseUIMessages.getString("RegistrationPanel.addressLabel"));
		addressLabel.setFont(PLAIN_FONT);
		addressLabel.setForeground(textColor);
		this.add(addressLabel, c);

		c.gridx = 1;
		// The address field spans columns 1 to 3 and fills them horizontally. It has no column
		// count, so its width comes from this span.
		c.gridwidth = 3;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.anchor = GridBagConstraints.WEST;
		c.insets = FIELD_INSETS;
		this.add(getAddressField(), c);

		// Row 3: PLZ and Ort
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 1;
		c.fill = GridBagConstraints.NONE;
		c.insets = LABEL_INSETS;
		c.anchor = GridBagConstraints.EAST;

		final JLabel plzLabel = new JLabel(LicenseUIMessages.getString("RegistrationPanel.plzLabel"));
		plzLabel.setFont(PLAIN_FONT);
		plzLabel.setForeground(textColor);
		this.add(plzLabel, c);

		c.gridx = 1;
		c.anchor = GridBagConstraints.WEST;
		c.insets = FIELD_INSETS;
		this.add(getPlzField(), c);

		c.gridx = 2;
		c.anchor = GridBagConstraints.EAST;
		c.insets = LABEL_INSETS;

		final JLabel ortLabel = new JLabel(LicenseUIMessages.getString("RegistrationPanel.ortLabel"));
		ortLabel.setFont(PLAIN_FONT);
		ortLabel.setForeground(textColor);
		this.add(ortLabel, c);

		c.gridx = 3;
		c.anchor = GridBagConstraints.WEST;
		c.insets = FIELD_INSETS;
		this.add(getOrtField(), c);

		// Row 4: Phone and Email
		c.gridy++;
		c.gridx = 0;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.EAST;
		c.insets = LABEL_INSETS;

		final JLabel phoneLabel = new JLabel(LicenseUIMessages.getString("RegistrationPanel.phoneLabel"));
		phoneLabel.setFont(PLAIN_FONT);
		phoneLabel.setForeground(textColor);
		this.add(phoneLabel, c);

		c.gridx = 1;
		c.anchor = GridBagConstraints.WEST;
		c.insets = FIELD_INSETS;
		this.add(getPhoneField(), c);

		c.gridx = 2;
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.EAST;
		c.insets = LABEL_INSETS;

		// Unlike the other labels, this text is a fixed literal and is not looked up through
		// LicenseUIMessages.
		final JLabel emailLabel = new JLabel("E-Mail*:");
		emailLabel.setFont(PLAIN_FONT);
		emailLabel.setForeground(textColor);
		this.add(emailLabel, c);

		c.gridx = 3;
		c.anchor = GridBagConstraints.WEST;
		c.insets = FIELD_INSETS;
		this.add(getEmailField(), c);
	}

	/**
	 * Creates the field on the first call and returns the same instance afterwards, so validation
	 * and export read the text the user typed into the laid-out field. Twenty columns sets its
	 * preferred width.
	 */
	private JTextField getFirstNameField() {
		if (firstNameField == null) {
			firstNameField = new JTextField();
			firstNameField.setColumns(20);
		}
		return firstNameField;
	}

	/**
	 * No column count is set, so the field's preferred width is small, and it relies on the
	 * horizontal fill given in initialize.
	 */
	private JTextField getAddressField() {
		if (addressField == null) {
			addressField = new JTextField();
		}
		return addressField;
	}

	private JTextField getNameField() {
		if (nameField == null) {
			nameField = new JTextField();
			nameField.setColumns(20);
		}
		return nameField;
	}

	private JTextField getEmailField() {
		if (emailField == null) {
			emailField = new JTextField();
			emailField.setColumns(20);
		}
		return emailField;
	}

	private JTextField getPhoneField() {
		if (phoneField == null) {
			phoneField = new JTextField();
			phoneField.setColumns(20);
		}
		return phoneField;
	}

	private JTextField getPlzField() {
		if (plzField == null) {
			plzField = new JTextField();
			plzField.setColumns(20);
		}
		return plzField;
	}

	private JTextField getOrtField() {
		if (ortField == null) {
			ortField = new JTextField();
			ortField.setColumns(20);
		}
		return ortField;
	}

	/**
	 * Stateless email validator utility.
	 */
	public static class EmailValidator {
		private static final Pattern EMAIL_PATTERN = Pattern.compile(
				"^[a-zA-Z0-9._%+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}$");

		private EmailValidator() {
		}

		public static boolean isValid(String email) {
			return email != null && EMAIL_PATTERN.matcher(email.trim()).matches();
		}
	}

	/**
	 * The address is not required. The && chain stops at the first blank field, so the e-mail is
	 * checked only when all the others are set.
	 */
	public boolean isInputsValid() {
		return isTextValueSet(getNameField().getText())
				&& isTextValueSet(getFirstNameField().getText())
				&& isTextValueSet(getPhoneField().getText())
				&& isTextValueSet(getPlzField().getText())
				&& isTextValueSet(getOrtField().getText())
				&& isEmailValid();
	}

	public boolean isTextValueSet(String textValue) {
		// A whitespace-only value counts as unset, the same as null or empty.
		return textValue != null && !textValue.trim().isEmpty();
	}

	public boolean isEmailValid() {
		return EmailValidator.isValid(getEmailField().getText());
	}

	/**
	 * Passes the raw, untrimmed texts in the order first name, name, e-mail, phone, address, PLZ,
	 * Ort. No validation happens here, so blank or invalid values pass straight through unless
	 * isInputsValid was checked first.
	 */
	public Customer createRegisteredCustomer() {
		final RegistrationForm registrationForm = new RegistrationForm(
				getFirstNameField().getText(),
				getNameField().getText(),
				getEmailField().getText(),
				getPhoneField().getText(),
				getAddressField().getText(),
				getPlzField().getText(),
				getOrtField().getText());
		return registrationForm.toCustomer();
	}

}
