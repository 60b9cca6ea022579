/*
 * Makes a label act as a link, its colour following the mouse: link colour at rest, hover colour
 * while inside, press colour while pressed. Action listeners fire on release only if the pointer
 * is still over the label, so dragging off cancels the click. Every font set is underlined, and
 * listeners live in the component's listenerList.
 */
package ag.leonardo.licensefacade.api.ui.dialogs.components;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.util.Map;

import javax.swing.JLabel;

/**
 * An underlined label that behaves like a link: it takes the hover colour under the mouse, the
 * press colour while pressed, and informs its action listeners when it is clicked.
 */
public class JLinkLabel extends JLabel {

    private static final long serialVersionUID = 1L;

    /**
     * Set on enter, cleared on exit, and read at release to decide whether the click counts.
     */
    private boolean mouseOver;

    public JLinkLabel(Color linkColor, Color hoverColor, Color pressColor) {
        setForeground(linkColor);
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                mouseOver = true;
                setForeground(hoverColor);
            }

            @Override
            public void mouseExited(MouseEvent e) {
                mouseOver = false;
                setForeground(linkColor);
            }

            @Override
            public void mousePressed(MouseEvent e) {
                setForeground(pressColor);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // Released outside, the label returns to the link colour and fires nothing;
                // released inside, it shows the hover colour and notifies the listeners.
                setForeground(mouseOver ? hoverColor : linkColor);
                if (mouseOver) {
                    fireActionPerformed();
                }
            }
        });
    }

    @Override
    public void setFont(Font font) {
        // A null font passes through unchanged, so the label can still inherit its parent's font.
        super.setFont(font == null ? null : font.deriveFont(Map.of(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON)));
    }

    public void addActionListener(ActionListener listener) {
        listenerList.add(ActionListener.class, listener);
    }

    private void fireActionPerformed() {
        // The action command is the label's current text.
        ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, getText());
        for (ActionListener listener : listenerList.getListeners(ActionListener.class)) {
            listener.actionPerformed(event);
        }
    }
}
