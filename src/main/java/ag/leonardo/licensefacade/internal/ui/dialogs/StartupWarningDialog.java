package ag.leonardo.licensefacade.internal.ui.dialogs;

import ag.leonardo.licensefacade.api.model.StartupWarning;
import ag.leonardo.licensefacade.api.ui.LicenseUIFonts;
import ag.leonardo.licensefacade.api.ui.LicenseUIMessages;

import java.awt.Component;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.LookAndFeel;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dialog showing startup warnings to the user. Each warning carries its own "do not show again" check box.
 */
public final class StartupWarningDialog {

    private static final int WRAP_WIDTH_PX = 380;
    private static final int GAP_PX = 10;

    private static final Logger LOGGER = LogManager.getLogger(StartupWarningDialog.class);

    private StartupWarningDialog() {
    }

    /**
     * Shows {@code warnings} and blocks until the user closes the dialog.
     *
     * @return the warnings whose "do not show again" check box was ticked before closing
     */
    public static Set<StartupWarning> show(Component owner, List<StartupWarning> warnings) {
        LookAndFeel replaced = adoptNativeLookAndFeel();
        try {
            return showUnderCurrentLookAndFeel(owner, warnings);
        } finally {
            // In finally so the earlier look and feel is put back even if showing the dialog
            // throws.
            restore(replaced);
        }
    }

    private static Set<StartupWarning> showUnderCurrentLookAndFeel(Component owner,
                                                                   List<StartupWarning> warnings) {
        // Insertion order keeps warnings in list order on screen. Equal warnings share one entry,
        // and the later check box replaces the earlier one.
        Map<StartupWarning, JCheckBox> dismissals = new LinkedHashMap<>();
        warnings.forEach(warning -> dismissals.put(warning, new JCheckBox(
                LicenseUIMessages.getString("StartupWarningDialog.doNotShowAgain"))));
        JOptionPane.showMessageDialog(owner, content(dismissals),
                LicenseUIMessages.getString("StartupWarningDialog.title"), JOptionPane.WARNING_MESSAGE);
        return dismissals.entrySet().stream()
                .filter(dismissal -> dismissal.getValue().isSelected())
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
    }

    /**
     * Switches from the cross-platform look and feel to the system one while the dialog is on screen.
     *
     * @return the look and feel to hand back to {@link #restore(LookAndFeel)}, or {@code null} when none must be
     */
    static LookAndFeel adoptNativeLookAndFeel() {
        LookAndFeel current = UIManager.getLookAndFeel();
        // Switches only when the current look and feel class is exactly the cross-platform one;
        // otherwise null is returned and restore does nothing.
        if (current != null && UIManager.getCrossPlatformLookAndFeelClassName().equals(current.getClass().getName())) {
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                return current;
            } catch (ReflectiveOperationException | UnsupportedLookAndFeelException e) {
                LOGGER.warn("Could not adopt the native look and feel for the startup warnings", e);
            }
        }
        return null;
    }

    static void restore(LookAndFeel replaced) {
        if (replaced != null) {
            try {
                UIManager.setLookAndFeel(replaced);
            } catch (UnsupportedLookAndFeelException e) {
                LOGGER.warn("Could not put the previous look and feel back", e);
            }
        }
    }

    private static Object[] content(Map<StartupWarning, JCheckBox> dismissals) {
        // Each warning contributes its label, its check box and a gap, so a gap also follows the
        // last warning.
        return dismissals.entrySet().stream()
                .flatMap(dismissal -> Stream.of(wrapped(dismissal.getKey()), dismissal.getValue(),
                        Box.createVerticalStrut(GAP_PX)))
                .toArray();
    }

    /**
     * Renders the warning as HTML so that it wraps at {@link #WRAP_WIDTH_PX}.
     */
    private static JLabel wrapped(StartupWarning warning) {
        // The fixed body width is what makes the label wrap; a plain-text JLabel stays on one
        // line.
        JLabel label = new JLabel("<html><body style='width:" + WRAP_WIDTH_PX + "px'>"
                + asHtml(warning.message()) + "</body></html>");
        label.setFont(LicenseUIFonts.BIG_PLAIN_FONT);
        return label;
    }

    private static String asHtml(String message) {
        // "&" must be replaced first, otherwise the "&" of "&lt;" would be escaped again. Line
        // breaks are turned into "<br>" after escaping so that tag stays markup, e.g. "a<b\nc"
        // becomes "a&lt;b<br>c".
        return message.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\n", "<br>");
    }
}
