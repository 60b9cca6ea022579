package ag.leonardo.licensefacade.internal.ui.dialogs.components;

import ag.leonardo.licensefacade.api.ui.LicenseUIMessages;
import ag.leonardo.licensefacade.internal.ui.dialogs.ProductActivationDialog;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.text.MaskFormatter;

/**
 * The page of the product activation where the user enters the product key.
 */
public class ProductActivationSoftwarePanel extends ActivationPagePanel {

	/**
	 * A product key of the licensing service: 32 letters or digits in five groups, kept as typed
	 */
	private static final String PRODUCT_KEY_MASK = "AAAAAAAA-AAAA-AAAA-AAAA-AAAAAAAAAAAA";

	private static final int PRODUCT_KEY_COLUMNS = 30;

	private static final Insets TITLE_INSETS = new Insets(0, 0, 30, 10);
	private static final Insets LABEL_INSETS = new Insets(0, 0, 0, 10);

	/**
	 * The product key of the user
	 */
	private ActivationKeyField activationKey;

	public ProductActivationSoftwarePanel(final Color textColor) {
		super(textColor);

		initialize();
	}

	private void initialize() {
		final GridBagConstraints c = addTitle(new JLabel(LicenseUIMessages.getString("ProductActivationSoftwarePanel.title")), 2,
				TITLE_INSETS);

		// Row 1: Product key
		c.gridy++;
		c.gridwidth = 1;
		c.insets = LABEL_INSETS;

		final JLabel activationKeyLabel = createLabel(LicenseUIMessages.getString("ProductActivationSoftwarePanel.productKeyLabel"));
		// The label points at the same lazily created field that is added below, since
		// getActivationKey returns one instance.
		activationKeyLabel.setLabelFor(getActivationKey());
		this.add(activationKeyLabel, c);

		c.gridx = 1;
		c.insets = new Insets(0, 0, 0, 0);
		this.add(getActivationKey(), c);
	}

	/**
	 * Returns the product key field.
	 *
	 * @return the product key field
	 */
	public ActivationKeyField getActivationKey() {
		if (activationKey == null) {
			activationKey = new ActivationKeyField();
			activationKey.setColumns(PRODUCT_KEY_COLUMNS);
		}
		return activationKey;
	}

	/**
	 * Returns the product key the user entered.
	 *
	 * @return the product key
	 * @throws ParseException if the product key is not fully entered
	 */
	public String getActivationKeyText() throws ParseException {
		return getActivationKey().getProductKey();
	}

	public void requestFocusInActivationKey() {
		getActivationKey().requestFocusInWindow();
	}

	/**
	 * The product key field. Its mask shows each character still to be typed as
	 * {@link ProductActivationDialog#MASK_FORMATTER_PLACE_HOLDER}.
	 */
	public static class ActivationKeyField extends JFormattedTextField {

		private final MaskFormatter productKeyFormatter;

		/**
		 * The formatter is built in a static method because it must exist before super is called.
		 * The second constructor keeps a reference to it for reading the key.
		 */
		private ActivationKeyField() {
			this(createProductKeyFormatter());
		}

		private ActivationKeyField(MaskFormatter productKeyFormatter) {
			super(productKeyFormatter);
			this.productKeyFormatter = productKeyFormatter;
			// keep a partly typed key when the field loses the focus
			setFocusLostBehavior(JFormattedTextField.PERSIST);
		}

		private static MaskFormatter createProductKeyFormatter() {
			try {
				final MaskFormatter formatter = new MaskFormatter(PRODUCT_KEY_MASK);
				formatter.setPlaceholderCharacter(ProductActivationDialog.MASK_FORMATTER_PLACE_HOLDER);
				return formatter;
			} catch (ParseException e) {
				// The mask is a constant, so a ParseException here is a programming error and is
				// not passed on to callers.
				throw new IllegalStateException("Invalid product key mask " + PRODUCT_KEY_MASK, e);
			}
		}

		/**
		 * Tells whether the product key is fully typed.
		 *
		 * @return true, if every character of the product key is typed
		 */
		public boolean isInputValid() {
			// The check runs the same conversion as getProductKey, so "valid" and "readable" can
			// never disagree.
			try {
				getProductKey();
				return true;
			} catch (ParseException e) {
				return false;
			}
		}

		String getProductKey() throws ParseException {
			// stringToValue throws while any position of the text does not match the mask, so a
			// partly typed key is rejected.
			return (String) productKeyFormatter.stringToValue(getText());
		}
	}
}
