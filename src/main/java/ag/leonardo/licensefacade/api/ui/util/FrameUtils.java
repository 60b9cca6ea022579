package ag.leonardo.licensefacade.api.ui.util;

import java.awt.Component;
import java.awt.Window;

/**
 * Helpers for placing the windows of the license dialogs.
 */
public final class FrameUtils {

    private FrameUtils() {
    }

    /**
     * Centers the window over its owner, or on the screen if there is no owner.
     *
     * @param owner the owner, may be null
     * @param window the window to place
     */
    public static void center(Component owner, Window window) {
        // Null centers on the screen; call after pack, since the position uses the current size.
        window.setLocationRelativeTo(owner);
    }
}
