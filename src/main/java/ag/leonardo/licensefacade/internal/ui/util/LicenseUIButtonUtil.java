/*
 * Creates the buttons of the license dialogs as LicenseUiButton instances, with the text and
 * background colours read from the given configuration on each call.
 */
package ag.leonardo.licensefacade.internal.ui.util;

import ag.leonardo.licensefacade.api.ServiceConfiguration;
import ag.leonardo.licensefacade.internal.ui.dialogs.components.LicenseUiButton;

import javax.swing.JButton;

/**
 * Creates the buttons of the license dialogs in the configured colours.
 */
public final class LicenseUIButtonUtil {

    private LicenseUIButtonUtil() {
    }

    public static JButton createButton(ServiceConfiguration uiConfiguration, String text) {
        return new LicenseUiButton(text, uiConfiguration.getButtonTextColor(),
                uiConfiguration.getButtonBackgroundColor());
    }
}
