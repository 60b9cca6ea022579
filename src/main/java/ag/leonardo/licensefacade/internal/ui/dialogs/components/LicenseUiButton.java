/*
 * Paints a flat Swing button whose fill is its background colour, darkened while pressed and
 * brightened under the mouse, and which carries a navigation mode that callers set and read. The
 * constructor turns off the look and feel's own content fill, so only the fill drawn in
 * paintComponent shows behind the text.
 */
package ag.leonardo.licensefacade.internal.ui.dialogs.components;

import ag.leonardo.licensefacade.api.ui.LicenseUIFonts;
import ag.leonardo.licensefacade.api.ui.dialogs.LicenseDataMode;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JButton;

import lombok.Getter;
import lombok.Setter;

/**
 * A flat button painted in the configured colours, whatever the look and feel. A button of the
 * license navigation remembers the view mode it switches to.
 */
public class LicenseUiButton extends JButton {

    private static final long serialVersionUID = 1L;

    /**
     * Lombok generates the getter and setter; nothing in this class reads the mode itself.
     */
    @Getter
    @Setter
    private LicenseDataMode componentModeEnum;

    public LicenseUiButton(String text, Color textColor, Color backgroundColor) {
        super(text);
        setForeground(textColor);
        setBackground(backgroundColor);
        setFont(LicenseUIFonts.BIG_PLAIN_FONT);
        setContentAreaFilled(false);
        setFocusPainted(false);
        setBorder(BorderFactory.createEmptyBorder(6, 14, 6, 14));
    }

    @Override
    protected void paintComponent(Graphics g) {
        Color background = getBackground();
        // Pressed is checked before rollover, so a button pressed under the mouse shows darker,
        // not brighter.
        if (getModel().isPressed()) {
            background = background.darker();
        } else if (getModel().isRollover()) {
            background = background.brighter();
        }
        g.setColor(background);
        g.fillRect(0, 0, getWidth(), getHeight());
        // The fill comes first, so the text that the superclass paints lands on top of it.
        super.paintComponent(g);
    }
}
