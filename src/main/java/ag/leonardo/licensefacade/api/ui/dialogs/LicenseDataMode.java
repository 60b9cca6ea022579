package ag.leonardo.licensefacade.api.ui.dialogs;

/**
 * The pages of the license data dialog.
 */
public enum LicenseDataMode {
    /**
     * LicenseExample takes these names from its command line, so renaming one changes its
     * argument.
     */
    ABOUT_MODE,
    LICENSE_INFORMATION_MODE,
    LICENSE_MANAGEMENT_MODE,
    SUPPORT_MODE
}
