/*
 * Builds a Swing support panel with three stacked sections: hotline contact text with a mail link,
 * a license-information section, and an error-file section. The last two sections each end in a
 * pair of right-aligned buttons. The constructor stores the license service, UI configuration and
 * owning dialog, then initialize assembles the component tree through lazy getters; each getter
 * creates its component once and caches it in a field. Button handlers read license and support
 * text from the service, or the error log from disk, then either pass it to MailUtil or show it in
 * a ShowTextDialog. Service failures open an error dialog, while error-log read failures are only
 * logged.
 */
package ag.leonardo.licensefacade.internal.ui.dialogs.components;

import ag.leonardo.licensefacade.api.LicenseServiceException;
import ag.leonardo.licensefacade.api.ServiceConfiguration;
import ag.leonardo.licensefacade.api.ui.LicenseUIFonts;
import ag.leonardo.licensefacade.api.ui.LicenseUIMessages;
import ag.leonardo.licensefacade.api.ui.dialogs.LicenseDataDialog;
import ag.leonardo.licensefacade.api.ui.dialogs.ShowTextDialog;
import ag.leonardo.licensefacade.api.ui.dialogs.components.JLinkLabel;
import ag.leonardo.licensefacade.api.ui.util.FrameUtils;
import ag.leonardo.licensefacade.api.ui.util.MailUtil;
import ag.leonardo.licensefacade.internal.LicenseServiceBase;
import ag.leonardo.licensefacade.internal.ui.dialogs.LicenseServiceExceptionUtil;
import ag.leonardo.licensefacade.internal.ui.util.FileUtils;
import ag.leonardo.licensefacade.internal.ui.util.LicenseUIButtonUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SupportInfoPanel extends JPanel {

	/**
	 * Child components created lazily. Each stays null until its getter first runs, and the
	 * getters are called only from the chain that initialize starts.
	 */
	private JPanel lizenzInformationButtonPanel;
	private JPanel errorFileButtonPanel;
	private JButton lizenzInformationButton;
	private JButton errorFileButton;
	private JButton showErrorFileButton;
	private JButton showLicenseInfoButton;
	private JPanel centerPanel;

	private JPanel lizenzInformationPanel;
	private JPanel errorFilePanel;
	private JPanel hotlinePanel;

	/**
	 * Dependencies assigned once in the constructor. The getters read uiConfiguration while
	 * building labels, and the button handlers read all three at click time.
	 */
	private final LicenseServiceBase softwareLicenseService;
	private final ServiceConfiguration uiConfiguration;
	private final LicenseDataDialog licenseDataDialog;

	/**
	 * Used only to log a failure to read the error log file for display.
	 */
	private static final Logger LOGGER = LogManager.getLogger(SupportInfoPanel.class);

	public SupportInfoPanel(final LicenseServiceBase softwareLicenseService, final ServiceConfiguration uiConfiguration
			, final LicenseDataDialog licenseDataDialog) {

		super();
		this.softwareLicenseService = softwareLicenseService;
		this.uiConfiguration = uiConfiguration;
		this.licenseDataDialog = licenseDataDialog;
		// Must come after the field assignments, because the getters it triggers call
		// uiConfiguration.getTextColor() and similar methods, which would throw
		// NullPointerException on a null configuration.
		initialize();
	}

	/**
	 * This method initializes this
	 */
	private void initialize() {

		// The panel is non-opaque, so the parent's background shows through. The white backgrounds
		// set on the child panels are not painted either, because those panels are also made
		// non-opaque.
		setBorder(null);
		setLayout(new BorderLayout());
		// Requesting the center panel builds everything: the three sections, both button panels
		// and all four buttons with their listeners.
		add(getCenterPanel(), BorderLayout.CENTER);
		this.setOpaque(false);
	}

	/**
	 * This method initializes centerPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getCenterPanel() {

		if (centerPanel == null) {
			centerPanel = new JPanel(new GridBagLayout());
			centerPanel.setBackground(Color.WHITE);
			// One constraints object is reused for every row; this works because GridBagLayout
			// copies the constraints on each add. The rows are 0 hotline, 1 license information, 2
			// error file and 3 filler.
			final GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.fill = GridBagConstraints.BOTH;

			centerPanel.add(getHotlinePanel(), constraints);
			constraints.gridy++;
			// A column's weight is the largest weightx among its cells, so this one setting lets
			// column 0 take all extra width, and fill BOTH then stretches every row to that width.
			constraints.weightx = 1.0;
			centerPanel.add(getLizenzInformationPanel(), constraints);
			constraints.weightx = 0;
			constraints.gridy++;
			centerPanel.add(getErrorFilePanel(), constraints);
			constraints.weightx = 0;
			constraints.gridy++;
			// The filler label takes all extra height, which keeps the three sections packed at
			// the top instead of spread apart.
			constraints.weighty = 1.0;
			centerPanel.add(new JLabel(" "), constraints);
			centerPanel.setOpaque(false);

			// A 25-pixel left margin indents all sections together.
			centerPanel.setBorder(BorderFactory.createEmptyBorder(0, 25, 0, 0));
		}
		return centerPanel;
	}

	private JPanel getHotlinePanel() {

		if (hotlinePanel == null) {
			hotlinePanel = new JPanel(new GridBagLayout());
			hotlinePanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
			hotlinePanel.setOpaque(false);

			final GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 0;
			constraints.gridy = 0;
			// Row 0 spans two columns, so the first line may be wider than the label plus link
			// pair below it.
			constraints.gridwidth = 2;
			constraints.anchor = GridBagConstraints.WEST;
			JLabel line1 = new JLabel(LicenseUIMessages.getString("hotlineLabelLine1"));
			line1.setForeground(uiConfiguration.getTextColor());
			line1.setFont(LicenseUIFonts.BIG_PLAIN_FONT);
			hotlinePanel.add(line1, constraints);
			constraints.gridy++;
			constraints.gridwidth = 1;
			JLabel line2 = new JLabel(LicenseUIMessages.getString("hotlineLabelLine2"));
			line2.setForeground(uiConfiguration.getTextColor());
			line2.setFont(LicenseUIFonts.BIG_PLAIN_FONT);
			hotlinePanel.add(line2, constraints);

			constraints.gridx = 1;
			constraints.insets = new Insets(0, 5, 0, 0);
			JLinkLabel linkLabel = new JLinkLabel(uiConfiguration.getMailLinkColor(), uiConfiguration.getMailHoverColor(), uiConfiguration.getMailPressColor());
			linkLabel.setText(LicenseUIMessages.getString("hotlineLabelEmail"));
			linkLabel.setFont(LicenseUIFonts.BIG_PLAIN_FONT);
			// Passes the same message text the label shows, together with the string "problem", to
			// MailUtil.mailProblem.
			linkLabel.addActionListener(e -> MailUtil.mailProblem(LicenseUIMessages.getString("hotlineLabelEmail"), "problem"));
			hotlinePanel.add(linkLabel, constraints);
			constraints.gridx = 2;
			constraints.weightx = 1.0;
			hotlinePanel.add(Box.createHorizontalStrut(5), constraints);

			constraints.gridy++;
			constraints.gridx = 0;
			// Resets the weight and inset left over from the link row so that rows 2 and 3 span
			// columns 0 and 1 with no gap.
			constraints.weightx = 0;
			constraints.gridwidth = 2;
			constraints.insets = new Insets(0, 0, 0, 0);
			JLabel line3 = new JLabel(LicenseUIMessages.getString("hotlineLabelLine3"));
			line3.setForeground(uiConfiguration.getTextColor());
			line3.setFont(LicenseUIFonts.BIG_PLAIN_FONT);
			hotlinePanel.add(line3, constraints);

			constraints.gridx = 0;
			constraints.gridwidth = 2;
			constraints.gridy++;
			JLabel line4 = new JLabel(LicenseUIMessages.getString("hotlineLabelLine4"));
			line4.setForeground(uiConfiguration.getTextColor());
			line4.setFont(LicenseUIFonts.BIG_PLAIN_FONT);
			hotlinePanel.add(line4, constraints);
		}

		return hotlinePanel;
	}

	/**
	 * This method initializes lizenzInformationPanel
	 * 
	 * @return JPanel
	 */
	private JPanel getLizenzInformationPanel() {

		if (lizenzInformationPanel == null) {
			lizenzInformationPanel = new JPanel(new BorderLayout());

			JPanel instructionPanel = new JPanel(new GridBagLayout());
			instructionPanel.setOpaque(false);
			final GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.insets = new Insets(5, 0, 0, 0);
			constraints.gridwidth = 2;
			JLabel titleLabel = new JLabel(LicenseUIMessages.getString("SupportInfoPanel.LizenzInformationTitledBorder"));
			titleLabel.setFont(LicenseUIFonts.BIG_BOLD_FONT);
			titleLabel.setForeground(uiConfiguration.getTextColor());

			instructionPanel.add(titleLabel, constraints);
			constraints.gridy++;
			constraints.insets = new Insets(0, 0, 0, 0);
			String line1 = LicenseUIMessages.getString("SupportInfoPanel.lizenzInformationTextLine1");
			JLabel label = new JLabel(line1);
			label.setForeground(uiConfiguration.getTextColor());
			label.setFont(LicenseUIFonts.BIG_PLAIN_FONT);

			instructionPanel.add(label, constraints);
			constraints.gridy++;
			constraints.gridx = 0;
			constraints.gridwidth = 1;
			JLinkLabel linkLabel = new JLinkLabel(uiConfiguration.getMailLinkColor(), uiConfiguration.getMailHoverColor(), uiConfiguration.getMailPressColor());
			linkLabel.setText(LicenseUIMessages.getString("hotlineLabelEmail"));
			linkLabel.setFont(LicenseUIFonts.BIG_PLAIN_FONT);
			linkLabel.addActionListener(e -> MailUtil.mailProblem(LicenseUIMessages.getString("ProductUpgradePanel.requestUpgrade.infoEmail"), "problem"));
			instructionPanel.add(linkLabel, constraints);
			constraints.gridx = 1;
			String line2 = LicenseUIMessages.getString("SupportInfoPanel.lizenzInformationTextLine2");
			// no gap before the text when it is only the closing period
			constraints.insets = new Insets(0, ".".equals(line2) ? 0 : 5, 0, 0);
			label = new JLabel(line2);
			label.setForeground(uiConfiguration.getTextColor());
			label.setFont(LicenseUIFonts.BIG_PLAIN_FONT);

			instructionPanel.add(label, constraints);

			constraints.gridy++;
			constraints.insets = new Insets(0, 0, 0, 0);
			constraints.gridx = 0;
			constraints.gridwidth = 2;
			String line3 = LicenseUIMessages.getString("SupportInfoPanel.lizenzInformationTextLine3");
			label = new JLabel(line3);
			label.setForeground(uiConfiguration.getTextColor());
			label.setFont(LicenseUIFonts.BIG_PLAIN_FONT);

			instructionPanel.add(label, constraints);
			constraints.gridy++;

			String line4 = LicenseUIMessages.getString("SupportInfoPanel.lizenzInformationTextLine4");
			label = new JLabel(line4);
			label.setForeground(uiConfiguration.getTextColor());
			label.setFont(LicenseUIFonts.BIG_PLAIN_FONT);

			instructionPanel.add(label, constraints);
			constraints.gridy++;

			// The last cell absorbs extra space in both directions, which holds the text rows at
			// the top-left of the grid.
			constraints.weightx = 1.0;
			constraints.weighty = 1.0;
			instructionPanel.add(new JLabel(" "), constraints);

			// BorderLayout gives the button panel its preferred height at the bottom and the
			// instructions their preferred height at the top; any extra height falls in between.
			lizenzInformationPanel.add(instructionPanel, java.awt.BorderLayout.NORTH);
			lizenzInformationPanel.add(getLizenzInformationButtonPanel(), BorderLayout.SOUTH);
			lizenzInformationPanel.setOpaque(false);
		}

		return lizenzInformationPanel;
	}

	private JPanel getErrorFilePanel() {

		if (errorFilePanel == null) {
			errorFilePanel = new JPanel(new BorderLayout());

			// A single-column grid: bold title, two lines of text, then a filler cell. Unlike the
			// license title, this title has no top inset.
			JPanel instructionPanel = new JPanel(new GridBagLayout());
			instructionPanel.setOpaque(false);
			final GridBagConstraints constraints = new GridBagConstraints();
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.anchor = GridBagConstraints.WEST;
			constraints.insets = new Insets(0, 0, 0, 0);
			JLabel titleLabel = new JLabel(LicenseUIMessages.getString("SupportInfoPanel.errorFileTitledBorder"));
			titleLabel.setFont(LicenseUIFonts.BIG_BOLD_FONT);
			titleLabel.setForeground(uiConfiguration.getTextColor());

			instructionPanel.add(titleLabel, constraints);
			constraints.gridy++;
			String line1 = LicenseUIMessages.getString("SupportInfoPanel.errorFileLine1");
			JLabel label = new JLabel(line1);
			label.setForeground(uiConfiguration.getTextColor());
			label.setFont(LicenseUIFonts.BIG_PLAIN_FONT);

			instructionPanel.add(label, constraints);
			constraints.gridy++;
			String line2 = LicenseUIMessages.getString("SupportInfoPanel.errorFileLine2");
			label = new JLabel(line2);
			label.setForeground(uiConfiguration.getTextColor());
			label.setFont(LicenseUIFonts.BIG_PLAIN_FONT);

			instructionPanel.add(label, constraints);
			constraints.gridy++;
			constraints.weightx = 1.0;
			constraints.weighty = 1.0;
			instructionPanel.add(new JLabel(" "), constraints);

			errorFilePanel.add(instructionPanel, java.awt.BorderLayout.NORTH);
			errorFilePanel.add(getErrorFileButtonPanel(), BorderLayout.SOUTH);
			errorFilePanel.setOpaque(false);
		}
		return errorFilePanel;
	}

	private JPanel getLizenzInformationButtonPanel() {

		if (lizenzInformationButtonPanel == null) {
			// FlowLayout.RIGHT keeps the buttons at the right edge in the order they are added:
			// the mail button, then the show button.
			lizenzInformationButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			lizenzInformationButtonPanel.setBackground(Color.white);
			lizenzInformationButtonPanel.add(getLizenzInformationButton());
			lizenzInformationButtonPanel.add(getShowLicenseInfoButton());
			lizenzInformationButtonPanel.setOpaque(false);
		}
		return lizenzInformationButtonPanel;
	}

	private JPanel getErrorFileButtonPanel() {

		if (errorFileButtonPanel == null) {
			// Same arrangement as the license button panel: the mail button first, then the show
			// button, aligned right.
			errorFileButtonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			errorFileButtonPanel.setBackground(Color.white);
			errorFileButtonPanel.add(getErrorFileButton());
			errorFileButtonPanel.add(getShowErrorFileButton());
			errorFileButtonPanel.setOpaque(false);
		}
		return errorFileButtonPanel;
	}

	private JButton getLizenzInformationButton() {

		if (lizenzInformationButton == null) {
			lizenzInformationButton = LicenseUIButtonUtil.createButton(uiConfiguration, LicenseUIMessages.getString("SupportInfoPanel.saveButton"));
			lizenzInformationButton.addActionListener(e -> {
				try {
					// The text is the upgrade information for the current protection key id, a
					// blank line, then the support information. The show button builds exactly the
					// same text.
					String str = softwareLicenseService.readLicenseUpgradeInformation(softwareLicenseService.getProtectionKeyId());
					str = str + "\n\n" + softwareLicenseService.readSupportInformation();
					String mailSubject = LicenseUIMessages.getString("SupportInfoPanel.haspInfo");
					MailUtil.mailString(str,  mailSubject);
				} catch (LicenseServiceException e1) {
					LicenseServiceExceptionUtil.showLicenseServiceException(e1, "SupportInfoPanel.failedToCreateSi.message", "SupportInfoPanel.failedToCreateSi.title");
				}
			});
		}
		return lizenzInformationButton;
	}

	private JButton getErrorFileButton() {

		if (errorFileButton == null) {
			errorFileButton = LicenseUIButtonUtil.createButton(uiConfiguration, LicenseUIMessages.getString("SupportInfoPanel.errorFileButton"));
			errorFileButton.addActionListener(e -> {
                // Fetches a page from a fixed local URL into a temporary file with this name.
                String urlStr = "http://localhost:1947/_int_/diagnostics.html";
                String diagnosticsFileName = "diagnostics.html";
                File diagnosticsFile = MailUtil.loadToTempFile(urlStr, diagnosticsFileName);
                // Passes the error log file name, an application info string built from the full
                // product name, the owning dialog, the Windows flag and the absolute path of the
                // downloaded file to MailUtil.mailErrorLog.
                MailUtil.mailErrorLog(uiConfiguration.getErrorLogFileName()
                        , uiConfiguration.getApplicationInfoString(uiConfiguration.getFullProductName())
                        , licenseDataDialog, uiConfiguration.isWindows(), diagnosticsFile.getAbsolutePath());
            });
		}
		return errorFileButton;
	}

	private JButton getShowErrorFileButton() {

		if (showErrorFileButton == null) {
			showErrorFileButton = LicenseUIButtonUtil.createButton(uiConfiguration, LicenseUIMessages.getString("SupportInfoPanel.showErrorFileButton"));
			showErrorFileButton.addActionListener(e -> {
				try {
					// Reads the whole error log into one string. On IOException the handler only
					// logs the error, and no dialog opens.
					String errorLogStr = FileUtils.readFile(uiConfiguration.getErrorLogFileName());

					// The suggested file name, extension and description key are all passed as
					// null. The license text dialog passes values for the last two instead.
					String suggestedFileName = null;
					String extension = null;
					String descriptionKey = null;
					String title = LicenseUIMessages.getString("SupportInfoPanel.showErrorFileButton");
					ShowTextDialog showTextDialog = new ShowTextDialog(title, errorLogStr, suggestedFileName, extension, descriptionKey, uiConfiguration);
					// With a null first argument the dialog is centered on its own rather than
					// over this panel, then shown.
					FrameUtils.center(null, showTextDialog);
					showTextDialog.setVisible(true);
				} catch (IOException e1) {
					LOGGER.error(e1);
				}
			});
		}
		return showErrorFileButton;
	}
	
	private JButton getShowLicenseInfoButton() {

		if (showLicenseInfoButton == null) {
			showLicenseInfoButton = LicenseUIButtonUtil.createButton(uiConfiguration, LicenseUIMessages.getString("ProductUpgradePanel.show"));
			showLicenseInfoButton.addActionListener(e -> {
				try {
					// Same text as the license mail button: upgrade information, a blank line,
					// then support information.
					String str = softwareLicenseService.readLicenseUpgradeInformation(softwareLicenseService.getProtectionKeyId());
					str = str + "\n\n" + softwareLicenseService.readSupportInformation();

					String suggestedFileName = null;
					// The extension "txt" and description key ".txt" go to ShowTextDialog
					// unchanged, with no suggested file name.
					String extension = "txt";
					String descriptionKey = ".txt";
					String title = LicenseUIMessages.getString("SupportInfoPanel.LizenzInformationTitledBorder");
					ShowTextDialog showTextDialog = new ShowTextDialog(title, str, suggestedFileName, extension, descriptionKey, uiConfiguration);

					FrameUtils.center(null, showTextDialog);
					showTextDialog.setVisible(true);
				} catch (LicenseServiceException e1) {
					// Uses the same message and title keys as the license mail button, so both
					// failures show the same dialog.
					LicenseServiceExceptionUtil.showLicenseServiceException(e1, "SupportInfoPanel.failedToCreateSi.message", "SupportInfoPanel.failedToCreateSi.title");
				}
			});
		}
		return showLicenseInfoButton;
	}
}
