package ag.leonardo.licensefacade.api.ui.dialogs;

import ag.leonardo.licensefacade.api.LicenseServiceNetwork;
import ag.leonardo.licensefacade.api.LicenseServiceStandard;
import ag.leonardo.licensefacade.api.ServiceConfiguration;
import ag.leonardo.licensefacade.api.model.Product;
import ag.leonardo.licensefacade.api.service.LicenseDataService;
import ag.leonardo.licensefacade.api.ui.LicenseUIFonts;
import ag.leonardo.licensefacade.api.ui.LicenseUIMessages;
import ag.leonardo.licensefacade.api.ui.util.FrameUtils;
import ag.leonardo.licensefacade.internal.LicenseServiceBase;
import ag.leonardo.licensefacade.internal.ui.dialogs.BaseDialog;
import ag.leonardo.licensefacade.internal.ui.dialogs.components.LicenseNavigationPanel;
import ag.leonardo.licensefacade.internal.ui.dialogs.components.LizenzInfoPanel;
import ag.leonardo.licensefacade.internal.ui.dialogs.components.ProductUpgradePanel;
import ag.leonardo.licensefacade.internal.ui.dialogs.components.SupportInfoPanel;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The license data dialog. Shows the about page, license information, license management and
 * support information.
 *
 */
public class LicenseDataDialog extends BaseDialog {

    /**
     * Card names. setMode shows cards by these keys, so they must match the names used in
     * setCards.
     */
    private static final String ABOUT_PAGE = "aboutPage";

    private static final String LICENSE_MANAGEMENT_PAGE = "licenseManagementPage";

    private static final String SUPPORT_PAGE = "supportPage";

    private static final String LICENSE_INFO_PAGE = "licenseInfoPage";

    // Reference to the parent frame
    private Frame owner;

    // Close button
    private JButton closeButton;

    private LizenzInfoPanel lizenzInfoPanel;

    private JScrollPane licenseInfoSp;

    // Navigation Panel to switch between the different panels
    private LicenseNavigationPanel licenseNavigationPanel;

    // Panel for additional informations
    private JPanel aboutPanel;

    // Panel des Karteikartensystems
    private JPanel cardsPanel;

    // Softwarelizenzservice containing the products and the service to set the license key on
    private LicenseServiceBase softwareLicenseService;

    private ServiceConfiguration uiConfiguration;

    private boolean showAboutPanel;

    private JLabel titleLabel;

    private JLabel licenseForLabel;

    private LicenseDataService licenseDataService;

    /**
     * Standard constructor
     *
     * @param owner the parent frame
     * @param softwareLicenseService the software license service
     * @param uiConfiguration the UI configuration instance with all UI informations
     */
    public LicenseDataDialog(
            Frame owner,
            LicenseServiceBase softwareLicenseService,
            ServiceConfiguration uiConfiguration) {
        // Shows the about page by default.
        this(owner, softwareLicenseService, uiConfiguration, true);
    }

    /**
     * Extended constructor
     *
     * @param owner the parent frame
     * @param softwareLicenseService the software license service
     * @param uiConfiguration the UI configuration instance with all UI informations
     * @param showAboutPanel If true, the about panel will appear
     */
    public LicenseDataDialog(
            Frame owner,
            LicenseServiceBase softwareLicenseService,
            ServiceConfiguration uiConfiguration,
            boolean showAboutPanel) {

        super(owner, uiConfiguration);
        this.owner = owner;
        // Every field must be set before initialize(), which reads the service, the configuration
        // and licenseDataService to build the labels and cards.
        this.softwareLicenseService = softwareLicenseService;
        this.showAboutPanel = showAboutPanel;
        this.uiConfiguration = uiConfiguration;
        this.licenseDataService = new LicenseDataService(uiConfiguration);

        // Set the frame non modal
        setModal(false);

        // Set up the frame
        initialize();
    }

    /**
     * Set up the frame
     */
    private void initialize() {

        // Dispose the dialog when it is closed
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        setTitle(LicenseUIMessages.getString("licenseDataTitle"));

        setButtons();

        // Cards are added before pack(). CardLayout's preferred size is that of its largest card,
        // so the dialog is sized to fit every page, and centering runs on that packed size.
        setCards();

        // This creates the navigation panel, so the field is non-null once construction ends.
        // setMode's deferred task relies on that.
        getNavigationPanel().add(getLicenseNavigationPanel());

        // Set empty border on header panel
        getHeaderPanel().setBorder(BorderFactory.createEmptyBorder(0, 25, 0, 0));

        // Create a panel for title and license for label
        JPanel p = new JPanel();

        // Set p layout to vertical
        p.setLayout(new BoxLayout(p, BoxLayout.Y_AXIS));

        // Set empty border on p
        p.setBorder(BorderFactory.createEmptyBorder(45, 0, 0, 0));

        // Add title and license for label
        p.add(getTitleLabel());
        p.add(getLicenseForLabel());

        // Set p opaque to false
        p.setOpaque(false);

        // Add p to header panel
        getHeaderPanel().add(p, BorderLayout.WEST);

        // Set frame non resizable
        setResizable(false);

        // Packen
        pack();

        // Center this frame
        FrameUtils.center(owner, this);
    }

    /**
     * Get the title Label
     *
     * @return the title label
     */
    private JLabel getTitleLabel() {
        // Created once. The text is not recomputed after that, so updateTitleLabel must be called
        // when the product name changes.
        if (titleLabel == null) {
            // Initialize the title label
            titleLabel = new JLabel(this.getTitleText());
            titleLabel.setFont(LicenseUIFonts.BIG_BOLD_FONT);
            titleLabel.setForeground(uiConfiguration.getTextColor());
        }
        return titleLabel;
    }

    /** Get the "license for" label instance */
    private JLabel getLicenseForLabel() {

        if (licenseForLabel == null) {
            // Initialize the license for label
            licenseForLabel = new JLabel(this.getLicenseForText());
            licenseForLabel.setFont(LicenseUIFonts.NORMAL_FONT);
            licenseForLabel.setForeground(uiConfiguration.getTextColor());
        }

        // Return the license for label
        return licenseForLabel;
    }

    /**
     * Get the SLS's "license for" text including license holder name
     *
     * @return the SLS's "license for" text including license holder name
     */
    private String getLicenseForText() {
        // A network service gets an empty "license for" line instead of a license holder status.
        if (softwareLicenseService instanceof LicenseServiceNetwork) {
            return "";
        }
        Product product = softwareLicenseService.getProduct();
        String protectionKey = softwareLicenseService.getProtectionKeyId();
        return licenseDataService.buildLicenseHolderStatusLine(product, protectionKey);
    }

    /** Update the title label text */
    public void updateTitleLabel() {
        this.getTitleLabel().setText(this.getTitleText());
    }

    /**
     * Return the dialog title text
     *
     * @return the dialog title text
     */
    private String getTitleText() {
        // Uses the name without suffix, while the window title set in setMode uses the full
        // product name.
        return LicenseUIMessages.getString("LizenzInfoPanel.licensedFor")
                + " "
                + uiConfiguration.getFullProductNameWithoutSuffix();
    }

    /** Set the buttons frame */
    private void setButtons() {
        // Only the fourth button is used, as the close button.
        getButton1().setVisible(false);
        getButton2().setVisible(false);
        getButton3().setVisible(false);

        closeButton = getButton4();
        closeButton.setText(LicenseUIMessages.getString("closeButton"));

        // Does the same as closing the window through DISPOSE_ON_CLOSE.
        closeButton.addActionListener(
                e -> {
                    setVisible(false);
                    dispose();
                });
    }

    /** Create the cards panel */
    private void setCards() {

        // Set the card panel
        this.cardsPanel = new JPanel(new CardLayout());
        this.cardsPanel.setOpaque(false);

        // Create the license information panel
        this.lizenzInfoPanel = new LizenzInfoPanel(uiConfiguration, softwareLicenseService, this);

        // Wrap the license information panel in a transparent scroll pane
        this.licenseInfoSp = new JScrollPane(this.lizenzInfoPanel);
        // The scroll pane, its border and its viewport are made transparent so the dialog
        // background shows behind the license info.
        this.licenseInfoSp.setOpaque(false);
        this.licenseInfoSp.setBorder(null);

        // Set the view port opaque false
        this.licenseInfoSp.getViewport().setOpaque(false);

        // CardLayout first shows the first card added, so the dialog opens on the about page if
        // present and on the license info otherwise. Without this card, ABOUT_MODE is a no-op,
        // because CardLayout.show ignores unknown names.
        if (showAboutPanel) {
            this.aboutPanel = uiConfiguration.getAboutPanel();
            this.cardsPanel.add(this.aboutPanel, ABOUT_PAGE);
        }

        // Add the license information panel to the cards panel
        this.cardsPanel.add(licenseInfoSp, LICENSE_INFO_PAGE);

        // ProductUpgradePanel gets exactly one service and null for the other. Any other service
        // type has no management card, so LICENSE_MANAGEMENT_MODE shows nothing new.
        if (softwareLicenseService instanceof LicenseServiceStandard) {
            this.cardsPanel.add(
                    new ProductUpgradePanel(
                            owner,
                            (LicenseServiceStandard) softwareLicenseService,
                            uiConfiguration,
                            this,
                            null),
                    LICENSE_MANAGEMENT_PAGE);
        } else if (softwareLicenseService instanceof LicenseServiceNetwork
                && ((LicenseServiceNetwork) softwareLicenseService).isDetachConfigurable()) {
            this.cardsPanel.add(
                    new ProductUpgradePanel(
                            owner,
                            null,
                            uiConfiguration,
                            this,
                            (LicenseServiceNetwork) softwareLicenseService),
                    LICENSE_MANAGEMENT_PAGE);
        }
        // The support card is always present, whatever the service type.
        this.cardsPanel.add(
                new SupportInfoPanel(softwareLicenseService, uiConfiguration, this), SUPPORT_PAGE);

        this.getMainPanel().add(this.cardsPanel, BorderLayout.CENTER);
    }

    /**
     * Get the license navigation panel
     *
     * @return the license navigation panel
     */
    private LicenseNavigationPanel getLicenseNavigationPanel() {

        if (licenseNavigationPanel == null) {
            // Create the navigation panel
            licenseNavigationPanel = new LicenseNavigationPanel(this);
        }
        return licenseNavigationPanel;
    }

    /**
     * Change the view mode of this panel using the given view mode.
     *
     * @param mode the view mode
     */
    public void setMode(LicenseDataMode mode) {
        // Get the layout instance
        CardLayout cl = (CardLayout) cardsPanel.getLayout();

        // Toggle over the view mode
        switch (mode) {
            case ABOUT_MODE -> cl.show(this.cardsPanel, ABOUT_PAGE);
            // The fields are refreshed every time this page is shown, not only when it is first
            // created.
            case LICENSE_INFORMATION_MODE -> {
                // Show the license information page
                cl.show(this.cardsPanel, LICENSE_INFO_PAGE);

                // Update the license information fields
                this.lizenzInfoPanel.updateLizenzInfoFields();
            }
            case LICENSE_MANAGEMENT_MODE -> cl.show(this.cardsPanel, LICENSE_MANAGEMENT_PAGE);
            case SUPPORT_MODE -> cl.show(this.cardsPanel, SUPPORT_PAGE);
            // Other modes switch no card, but the title and button colours below are still
            // updated.
            default -> {
            }
        }

        // Change title in a later cycle
        SwingUtilities.invokeLater(
                () -> {
                    // Set the title
                    this.setTitle(
                            uiConfiguration.getFullProductName()
                                    + " - "
                                    + licenseNavigationPanel.modeToString(mode));

                    // Set the button color state
                    licenseNavigationPanel.setButtonColorState(mode);
                });
    }

    public boolean isShowAboutPanel() {
        return showAboutPanel;
    }

    public ServiceConfiguration getUiConfiguration() {
        return uiConfiguration;
    }

    public LicenseServiceBase getSoftwareLicenseService() {
        return softwareLicenseService;
    }
}
