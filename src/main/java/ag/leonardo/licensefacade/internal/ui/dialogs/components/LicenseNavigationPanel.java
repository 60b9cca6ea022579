/*
 * Builds the single-column navigation bar of a license dialog, with one button per dialog mode.
 * Clicking a button recolours the bar and switches the owning LicenseDataDialog to that button's
 * mode. The dialog supplies the configuration colours and the license service at construction, and
 * the bar is filled once in LICENSE_MANAGEMENT_MODE. Buttons are created lazily and kept in
 * fields, while navigationButtons collects every button that setButtonColorState recolours.
 */
package ag.leonardo.licensefacade.internal.ui.dialogs.components;

import ag.leonardo.licensefacade.api.LicenseServiceNetwork;
import ag.leonardo.licensefacade.api.LicenseServiceStandard;
import ag.leonardo.licensefacade.api.ServiceConfiguration;
import ag.leonardo.licensefacade.api.ui.LicenseUIMessages;
import ag.leonardo.licensefacade.api.ui.dialogs.LicenseDataDialog;
import ag.leonardo.licensefacade.api.ui.dialogs.LicenseDataMode;
import ag.leonardo.licensefacade.internal.LicenseServiceBase;

import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LicenseNavigationPanel extends JPanel {

    /**
     * The mode the bar starts in: its button is drawn highlighted when created, and the dialog is
     * set to it at the end of fillNavigationPanel.
     */
    private final LicenseDataMode mode = LicenseDataMode.LICENSE_MANAGEMENT_MODE;
    private final LicenseDataDialog licenseDataDialog;
    private final ServiceConfiguration uiConfiguration;
    /**
     * Holds every button handed out by a getter. Each getter call appends again, so a button can
     * appear more than once, which only repeats its recolouring in setButtonColorState.
     */
    private final List<LicenseUiButton> navigationButtons = new ArrayList<>();
    private final LicenseServiceBase softwareLicenseService;
    private LicenseUiButton supportButton;
    private LicenseUiButton licenseInformationButton;
    private LicenseUiButton licenseManagementButton;
    private LicenseUiButton aboutButton;

    private static final Logger LOGGER = LogManager.getLogger(LicenseNavigationPanel.class);

    public LicenseNavigationPanel(LicenseDataDialog licenseDataDialog) {
        this.licenseDataDialog = licenseDataDialog;
        this.uiConfiguration = licenseDataDialog.getUiConfiguration();
        this.softwareLicenseService = licenseDataDialog.getSoftwareLicenseService();
        initialize();
    }

    private void initialize() {
        // Zero rows with one column lays the components out top to bottom, one per row, however
        // many are added.
        setLayout(new GridLayout(0, 1));
        setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 20));
        fillNavigationPanel(mode);
        setOpaque(false);
    }

    private void fillNavigationPanel(LicenseDataMode mode) {
        // Clears any previous children so that a refill does not stack a second set of buttons.
        removeAll();

        // The about button needs both the dialog flag and a configured about panel; if either is
        // missing, the button is left out together with its spacer.
        if (licenseDataDialog.isShowAboutPanel() && uiConfiguration.getAboutPanel() != null) {
            add(getAboutButton(mode));
            add(Box.createVerticalStrut(20));
        }
        add(getLicenseInformationButton(mode));
        add(Box.createVerticalStrut(20));
        if (isLicenseManagementSupported()) {
            add(getProductActivationButton(mode));
            add(Box.createVerticalStrut(20));
        }
        add(getSupportButton(mode));

        // Called last so the dialog shows the panel that matches the button drawn as selected.
        licenseDataDialog.setMode(mode);
    }

    private boolean isLicenseManagementSupported() {
        // && binds tighter than ||, so a standard service always qualifies, a network service only
        // when detach is configurable, and any other service never.
        return softwareLicenseService instanceof LicenseServiceStandard
                || softwareLicenseService instanceof LicenseServiceNetwork
                && ((LicenseServiceNetwork) softwareLicenseService).isDetachConfigurable();
    }

    private LicenseUiButton getAboutButton(LicenseDataMode mode) {
        if (aboutButton == null) {
            // The mode argument only counts on first creation, where it decides the initial
            // highlight; later calls return the cached button unchanged.
            aboutButton = createButton(mode, LicenseDataMode.ABOUT_MODE, LicenseUIMessages.getString(
                    "LicenseNavigationPanel.about") + " " + uiConfiguration.getProductName());
        }
        navigationButtons.add(aboutButton);
        return aboutButton;
    }

    private LicenseUiButton getProductActivationButton(LicenseDataMode mode) {
        if (licenseManagementButton == null) {
            licenseManagementButton = createButton(mode, LicenseDataMode.LICENSE_MANAGEMENT_MODE,
                    LicenseUIMessages.getString("LicenseNavigationPanel.licenseManagement"));
        }
        navigationButtons.add(licenseManagementButton);
        return licenseManagementButton;
    }

    private LicenseUiButton getSupportButton(LicenseDataMode mode) {
        if (supportButton == null) {
            supportButton = createButton(mode, LicenseDataMode.SUPPORT_MODE,
                    LicenseUIMessages.getString("LicenseNavigationPanel.support"));
        }
        navigationButtons.add(supportButton);
        return supportButton;
    }

    private LicenseUiButton getLicenseInformationButton(LicenseDataMode mode) {
        if (licenseInformationButton == null) {
            licenseInformationButton = createButton(mode, LicenseDataMode.LICENSE_INFORMATION_MODE,
                    LicenseUIMessages.getString("LicenseNavigationPanel.licenseInfo"));
        }
        navigationButtons.add(licenseInformationButton);

        return licenseInformationButton;
    }

    /**
     * Sets the global look and feel to Metal while the button is constructed, then sets the system
     * look and feel, which need not be the one active before. A failed switch is only logged, and
     * the button is still built.
     */
    private LicenseUiButton createButton(LicenseDataMode mode, LicenseDataMode componentMode, String text) {
        // Remember the native LAF
        final String nativeLookAndFeelClassName = javax.swing.UIManager.getSystemLookAndFeelClassName();

        // Create the button under the metal LAF
        try {
            javax.swing.UIManager.setLookAndFeel(new javax.swing.plaf.metal.MetalLookAndFeel());
        } catch (UnsupportedLookAndFeelException e) {
            LOGGER.error(e);
        }
        var button = new LicenseUiButton(text, uiConfiguration.getButtonTextColor(),
                uiConfiguration.getButtonBackgroundColor());

        button.setComponentModeEnum(componentMode);

        // For example, with mode LICENSE_MANAGEMENT_MODE only the license management button starts
        // in the pressed colours and right-aligned.
        if (mode == componentMode) {
            button.setForeground(uiConfiguration.getButtonPressedTextColor());
            button.setBackground(uiConfiguration.getButtonPressedBackgroundColor());
            button.setHorizontalAlignment(SwingConstants.RIGHT);
            button.setText(text);
        }
        button.addActionListener(e -> {
            // Reads the mode stored on the clicked button, recolours the whole bar, then switches
            // the dialog; revalidate lays out the newly shown content.
            var selectedMode = ((LicenseUiButton) e.getSource()).getComponentModeEnum();
            setButtonColorState(selectedMode);
            licenseDataDialog.setMode(selectedMode);

            licenseDataDialog.revalidate();
        });
        button.setFocusable(false);

        // Restore native look and feel
        try {
            javax.swing.UIManager.setLookAndFeel(nativeLookAndFeelClassName);
        } catch (ClassNotFoundException | InstantiationException | IllegalAccessException
                 | UnsupportedLookAndFeelException e) {
            LOGGER.error(e);
        }
        return button;
    }

    public void setButtonColorState(LicenseDataMode mode) {
        // Each button is first reset to the normal colours, then only those whose mode equals the
        // argument get the pressed colours and right alignment.
        for (var btn : navigationButtons) {
            btn.setBackground(uiConfiguration.getButtonBackgroundColor());
            btn.setForeground(uiConfiguration.getButtonTextColor());
            if (mode.equals(btn.getComponentModeEnum())) {
                btn.setForeground(uiConfiguration.getButtonPressedTextColor());
                btn.setBackground(uiConfiguration.getButtonPressedBackgroundColor());
                btn.setHorizontalAlignment(SwingConstants.RIGHT);
            }
        }
    }

    /**
     * Returns the caption of the mode's button. The call creates that button if it is missing and
     * appends it to navigationButtons, even for a mode the bar does not show.
     */
    public String modeToString(LicenseDataMode mode) {
        return switch (mode) {
            case ABOUT_MODE -> getAboutButton(mode).getText();
            case LICENSE_MANAGEMENT_MODE -> getProductActivationButton(mode).getText();
            case SUPPORT_MODE -> getSupportButton(mode).getText();
            case LICENSE_INFORMATION_MODE -> getLicenseInformationButton(mode).getText();
        };
    }

}
