/*
 * Builds the upgrade page of the license data dialog as one GridBagLayout column. When a node
 * locked service is given, it stacks a request section and an upgrade section, each made of a bold
 * title, plain lines and a button row, and then adds a blank filler. The row field is the shared
 * cursor: each add helper places its component at gridy row and then increments it, so components
 * must be added in display order. The request button writes the C2V of the current protection key
 * to a chosen file, and the upgrade button reads a chosen V2C file, cuts out its XML and passes
 * that to the service's update.
 */
package ag.leonardo.licensefacade.internal.ui.dialogs.components;

import ag.leonardo.licensefacade.api.LicenseServiceException;
import ag.leonardo.licensefacade.api.LicenseServiceNetwork;
import ag.leonardo.licensefacade.api.LicenseServiceStandard;
import ag.leonardo.licensefacade.api.ServiceConfiguration;
import ag.leonardo.licensefacade.api.ui.LicenseUIFonts;
import ag.leonardo.licensefacade.api.ui.LicenseUIMessages;
import ag.leonardo.licensefacade.api.ui.dialogs.LicenseDataDialog;
import ag.leonardo.licensefacade.api.ui.dialogs.components.JLinkLabel;
import ag.leonardo.licensefacade.api.ui.util.MailUtil;
import ag.leonardo.licensefacade.internal.ui.dialogs.LicenseServiceExceptionUtil;
import ag.leonardo.licensefacade.internal.ui.util.FileUtils;
import ag.leonardo.licensefacade.internal.ui.util.LicenseUIButtonUtil;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The license management page of the license data dialog. For a node locked license: saves the
 * upgrade request (C2V) to a file and applies the upgrade (V2C) from a file. For a network license
 * it shows nothing: the license data dialog never builds it for one.
 */
public class ProductUpgradePanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * Spans from the first "<?xml" to the last "</hasp_info>", including line breaks, because
	 * [\s\S]* is greedy. For "abc<?xml ?><hasp_info>x</hasp_info>\nend" the match is "<?xml
	 * ?><hasp_info>x</hasp_info>", so the text before and after is dropped.
	 */
	private static final Pattern V2C_PATTERN = Pattern.compile("<\\?xml[\\s\\S]*</hasp_info>");

	private static final Logger LOGGER = LogManager.getLogger(ProductUpgradePanel.class);

	/**
	 * Null for a network license. The two actions dereference it, and they are reachable only
	 * through the buttons, which are added only when it is non-null.
	 */
	private final transient LicenseServiceStandard standardLicenseService;

	/**
	 * Supplies the text, link and button colours of every component on the page.
	 */
	private final ServiceConfiguration uiConfiguration;

	/**
	 * The next free grid row. It starts at 0, and addLine relies on that to leave the first title
	 * without a top gap.
	 */
	private int row;

	/**
	 * @param owner the frame owning the license data dialog
	 * @param standardLicenseService the node locked license service, or null for a network license
	 * @param uiConfiguration the UI configuration
	 * @param licenseDataDialog the license data dialog
	 * @param networkLicenseService the network license service, or null for a node locked license; not used
	 */
	public ProductUpgradePanel(final Frame owner, final LicenseServiceStandard standardLicenseService,
			final ServiceConfiguration uiConfiguration, final LicenseDataDialog licenseDataDialog,
			final LicenseServiceNetwork networkLicenseService) {
		this.standardLicenseService = standardLicenseService;
		this.uiConfiguration = uiConfiguration;

		setLayout(new GridBagLayout());
		// Indents the whole page 25 pixels from the left and adds no other border.
		setBorder(BorderFactory.createEmptyBorder(0, 25, 0, 0));
		setOpaque(false);

		// Without a node locked service, no section is added, and the page holds only the filler.
		if (standardLicenseService != null) {
			addUpgradeRequest();
			addUpgrade();
		}

		// takes the remaining space, so that the sections stay at the top
		GridBagConstraints constraints = constraints();
		constraints.weighty = 1.0;
		add(new JLabel(), constraints);
	}

	private void addUpgradeRequest() {
		addLine(LicenseUIMessages.getString("ProductUpgradePanel.requestUpgrade.title"), true);
		addLine(LicenseUIMessages.getString("ProductUpgradePanel.requestUpgrade.line1"), false);

		// Puts the text, the mail link and the closing period on one row with zero gaps, so they
		// read as one sentence. The space appended to line2 is the only gap before the link.
		JPanel mailPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		mailPanel.setOpaque(false);
		mailPanel.add(label(LicenseUIMessages.getString("ProductUpgradePanel.requestUpgrade.line2") + " ", false));
		String infoEmail = LicenseUIMessages.getString("ProductUpgradePanel.requestUpgrade.infoEmail");
		JLinkLabel linkLabel = new JLinkLabel(uiConfiguration.getMailLinkColor(), uiConfiguration.getMailHoverColor(),
				uiConfiguration.getMailPressColor());
		linkLabel.setText(infoEmail);
		linkLabel.setFont(LicenseUIFonts.BIG_PLAIN_FONT);
		// Passes the address and the section title to MailUtil.mailProblem on each click.
		linkLabel.addActionListener(e -> MailUtil.mailProblem(infoEmail,
				LicenseUIMessages.getString("ProductUpgradePanel.requestUpgrade.title")));
		mailPanel.add(linkLabel);
		mailPanel.add(label(".", false));
		add(mailPanel, constraints());
		// The mail row is added without addLine, so the cursor has to be advanced by hand here, or
		// the button row would share this grid row.
		row++;

		JButton requestButton = LicenseUIButtonUtil.createButton(uiConfiguration,
				LicenseUIMessages.getString("ProductUpgradePanel.requestUpgrade.button"));
		requestButton.addActionListener(e -> saveUpgradeRequest());
		addButtons(requestButton);
	}

	private void addUpgrade() {
		addLine(LicenseUIMessages.getString("ProductUpgradePanel.upgrade.title"), true);
		addLine(LicenseUIMessages.getString("ProductUpgradePanel.upgrade.line1"), false);
		addLine(LicenseUIMessages.getString("ProductUpgradePanel.upgrade.line2"), false);

		JButton upgradeButton = LicenseUIButtonUtil.createButton(uiConfiguration,
				LicenseUIMessages.getString("ProductUpgradePanel.upgrade.button"));
		upgradeButton.addActionListener(e -> upgrade());
		addButtons(upgradeButton);
	}

	/**
	 * Reads the upgrade request (C2V) of the protection key in use and saves it to a file the user
	 * picks.
	 */
	private void saveUpgradeRequest() {
		// The key id is used both to read the C2V and to name the file; for key id 123 the
		// proposed name is "123.c2v".
		String protectionKeyId = standardLicenseService.getProtectionKeyId();
		String c2v;
		try {
			// If reading fails, the error is shown and the method returns before any file dialog
			// opens.
			c2v = standardLicenseService.readLicenseUpgradeInformation(protectionKeyId);
		} catch (LicenseServiceException e) {
			LicenseServiceExceptionUtil.showLicenseServiceException(this, e,
					"ProductUpgradePanel.requestUpgrade.failed.message", "ProductUpgradePanel.requestUpgrade.title");
			return;
		}

		// Returns null on cancel, which ends the action with nothing written. A name typed without
		// ".c2v" gets the extension appended.
		File file = FileUtils.chooseFileToSave(this, protectionKeyId + ".c2v", "c2v",
				LicenseUIMessages.getString("ProductUpgradePanel.c2vFiles"));
		if (file == null) {
			return;
		}
		try {
			FileUtils.writeFile(file, c2v);
			// The path of the saved file is shown on a second line of the message.
			JOptionPane.showMessageDialog(this,
					LicenseUIMessages.getString("ProductUpgradePanel.requestUpgrade.saved.message") + "\n" + file,
					LicenseUIMessages.getString("ProductUpgradePanel.requestUpgrade.title"),
					JOptionPane.INFORMATION_MESSAGE);
		} catch (IOException e) {
			showFileError(e, file, "ProductUpgradePanel.requestUpgrade.title");
		}
	}

	/**
	 * Applies the upgrade (V2C) from a file the user picks and shows the answer of the Sentinel.
	 */
	private void upgrade() {
		File file = FileUtils.chooseFileToOpen(this, "v2c", LicenseUIMessages.getString("ProductUpgradePanel.v2cFiles"));
		if (file == null) {
			return;
		}
		String content;
		try {
			// The whole file is read as UTF-8 before any check of its content.
			content = FileUtils.readFile(file.getPath());
		} catch (IOException e) {
			showFileError(e, file, "ProductUpgradePanel.upgrade.title");
			return;
		}

		// Uses find rather than matches, so the XML may be surrounded by other text in the file.
		Matcher matcher = V2C_PATTERN.matcher(content);
		if (!matcher.find()) {
			JOptionPane.showMessageDialog(this,
					LicenseUIMessages.getString("UpgradeDatenEingebenDialog.wrongUpgradeData.message"),
					LicenseUIMessages.getString("UpgradeDatenEingebenDialog.wrongUpgradeData.title"),
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		try {
			// Only the matched XML reaches the service, never the whole file content.
			standardLicenseService.update(matcher.group());
			JOptionPane.showMessageDialog(this, LicenseUIMessages.getString("ProductUpgradePanel.upgrade.done.message"),
					LicenseUIMessages.getString("ProductUpgradePanel.upgrade.title"), JOptionPane.INFORMATION_MESSAGE);
		} catch (LicenseServiceException e) {
			LicenseServiceExceptionUtil.showLicenseServiceException(this, e,
					"ProductUpgradePanel.upgrade.failed.message", "ProductUpgradePanel.upgrade.title");
		}
	}

	/**
	 * Logs the exception with its stack trace and shows the path under the title of the action
	 * that failed.
	 */
	private void showFileError(IOException e, File file, String titleKey) {
		LOGGER.error("Could not access {}", file, e);
		JOptionPane.showMessageDialog(this, LicenseUIMessages.getString("ProductUpgradePanel.fileFailed.message")
				+ "\n" + file, LicenseUIMessages.getString(titleKey), JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * A title after the first row gets a 20 pixel top gap to separate it from the previous
	 * section; a title on row 0 gets none.
	 */
	private void addLine(String text, boolean title) {
		GridBagConstraints constraints = constraints();
		if (title && row > 0) {
			constraints.insets = new Insets(20, 0, 0, 0);
		}
		add(label(text, title), constraints);
		row++;
	}

	private void addButtons(JButton... buttons) {
		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.setOpaque(false);
		for (JButton button : buttons) {
			buttonPanel.add(button);
		}
		GridBagConstraints constraints = constraints();
		// Horizontal fill lets the panel span the full column width, so FlowLayout.RIGHT can push
		// the buttons to the right edge. Without it, the panel would keep its preferred width and
		// sit at the WEST anchor.
		constraints.fill = GridBagConstraints.HORIZONTAL;
		add(buttonPanel, constraints);
		row++;
	}

	/**
	 * Reads row at the moment of the call, so each caller must call this right before add and
	 * increment row afterwards. A weightx of 1.0 lets each row take the column's full width.
	 */
	private GridBagConstraints constraints() {
		GridBagConstraints constraints = new GridBagConstraints();
		constraints.gridx = 0;
		constraints.gridy = row;
		constraints.anchor = GridBagConstraints.WEST;
		constraints.weightx = 1.0;
		return constraints;
	}

	private JLabel label(String text, boolean title) {
		JLabel label = new JLabel(text);
		label.setFont(title ? LicenseUIFonts.BIG_BOLD_FONT : LicenseUIFonts.BIG_PLAIN_FONT);
		label.setForeground(uiConfiguration.getTextColor());
		return label;
	}
}
