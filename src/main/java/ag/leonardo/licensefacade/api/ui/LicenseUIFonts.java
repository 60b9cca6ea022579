/*
 * Three shared arial fonts for the license dialogs: 12 point plain, 13 point plain and 14 point
 * bold; never instantiated.
 */
package ag.leonardo.licensefacade.api.ui;

import java.awt.Font;

/**
 * The fonts of the license dialogs.
 */
public final class LicenseUIFonts {

    public static final Font NORMAL_FONT = new Font("arial", Font.PLAIN, 12);

    public static final Font BIG_PLAIN_FONT = new Font("arial", Font.PLAIN, 13);

    public static final Font BIG_BOLD_FONT = new Font("arial", Font.BOLD, 14);

    private LicenseUIFonts() {
    }
}
