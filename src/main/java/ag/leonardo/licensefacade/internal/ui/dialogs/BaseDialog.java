/*
 * Builds the frame shared by the license dialogs. The constructor swaps the content pane for a
 * panel that paints the configured background image, then places the header, navigation and main
 * panels and a bottom row of five buttons. Subclasses fill the panels and set up the buttons
 * through the getters. The panel getters create their panel on first use, and the constructor
 * calls each of them, so each panel exists once the constructor has returned. Every button starts
 * with empty text. Button 0 and the strut after it start hidden, and a subclass hides a button's
 * strut along with it to close the gap.
 */
package ag.leonardo.licensefacade.internal.ui.dialogs;

import ag.leonardo.licensefacade.api.ServiceConfiguration;
import ag.leonardo.licensefacade.internal.ui.util.LicenseUIButtonUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

/**
 * Base of the license dialogs: the configured background image behind a header panel on top, a
 * navigation panel on the left, the main panel in the center and a row of buttons 0 to 4 at the
 * bottom. Each of the buttons 0 to 3 is followed by a strut that a subclass hides together with
 * its button.
 */
public class BaseDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    public static final Font BIGGER_BOLD_FONT = new Font("arial", Font.BOLD, 16);

    /**
     * This is only a preferred height; in the NORTH slot of a BorderLayout the width is stretched
     * anyway, which is why the width is given as 0.
     */
    private static final int HEADER_HEIGHT = 100;

    /**
     * Width in pixels of the strut after each of buttons 0 to 3.
     */
    private static final int BUTTON_GAP = 10;

    /**
     * Protected so that subclasses can read colors, fonts and texts from it.
     */
    protected ServiceConfiguration uiConfiguration;

    private JPanel headerPanel;

    private JPanel navigationPanel;

    private JPanel mainPanel;

    private JButton button0;
    private JButton button1;
    private JButton button2;
    private JButton button3;
    private JButton button4;

    private Component button0Strut;
    private Component button1Strut;
    private Component button2Strut;
    private Component button3Strut;

    public BaseDialog(Frame owner, ServiceConfiguration uiConfiguration) {
        super(owner);
        this.uiConfiguration = uiConfiguration;
        // The configuration must not be null because it is dereferenced here. The icon is set only
        // when one is configured, otherwise the owner's default icon stays.
        if (uiConfiguration.getIconImage() != null) {
            setIconImage(uiConfiguration.getIconImage());
        }
        // The content pane is replaced before anything is added, so that the four panels end up on
        // top of the painted background and not in the default pane.
        setContentPane(new BackgroundPanel(uiConfiguration.getBackgroundImage()));
        getContentPane().add(getHeaderPanel(), BorderLayout.NORTH);
        getContentPane().add(getNavigationPanel(), BorderLayout.WEST);
        getContentPane().add(getMainPanel(), BorderLayout.CENTER);
        // The button row is created last. A subclass's constructor runs after this one, so all
        // button fields are set by the time a subclass uses them.
        getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);
    }

    /**
     * Lazy creation ensures a single instance, so the panel a subclass fills is the same one that
     * was placed in the content pane.
     */
    public JPanel getHeaderPanel() {
        if (headerPanel == null) {
            headerPanel = new JPanel(new BorderLayout());
            // Non-opaque so that the background image shows through; the other panels do the same.
            headerPanel.setOpaque(false);
            headerPanel.setPreferredSize(new Dimension(0, HEADER_HEIGHT));
        }
        return headerPanel;
    }

    public JPanel getNavigationPanel() {
        if (navigationPanel == null) {
            navigationPanel = new JPanel(new BorderLayout());
            navigationPanel.setOpaque(false);
            navigationPanel.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));
        }
        return navigationPanel;
    }

    public JPanel getMainPanel() {
        if (mainPanel == null) {
            mainPanel = new JPanel(new BorderLayout());
            mainPanel.setOpaque(false);
            mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 20));
        }
        return mainPanel;
    }

    /**
     * Called once, from the constructor. Calling it again would replace the fields with new
     * buttons that are in no visible panel.
     */
    private JPanel createButtonPanel() {
        // The text is empty on purpose; each subclass sets the texts and listeners of the buttons
        // it shows.
        button0 = LicenseUIButtonUtil.createButton(uiConfiguration, "");
        button1 = LicenseUIButtonUtil.createButton(uiConfiguration, "");
        button2 = LicenseUIButtonUtil.createButton(uiConfiguration, "");
        button3 = LicenseUIButtonUtil.createButton(uiConfiguration, "");
        button4 = LicenseUIButtonUtil.createButton(uiConfiguration, "");
        button0Strut = Box.createHorizontalStrut(BUTTON_GAP);
        button1Strut = Box.createHorizontalStrut(BUTTON_GAP);
        button2Strut = Box.createHorizontalStrut(BUTTON_GAP);
        button3Strut = Box.createHorizontalStrut(BUTTON_GAP);

        // button 0 is an additional button that a dialog shows only where it needs it
        button0.setVisible(false);
        // BoxLayout skips invisible components, so hiding the strut together with button 0 leaves
        // no 10 pixel gap before button 1.
        button0Strut.setVisible(false);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        buttonPanel.setOpaque(false);
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 15, 20));
        // The glue takes up all free width, so the buttons are pushed to the right edge. With
        // button 0 hidden the row is: glue, button 1, 10 px, button 2, 10 px, button 3, 10 px,
        // button 4.
        buttonPanel.add(Box.createHorizontalGlue());
        buttonPanel.add(button0);
        buttonPanel.add(button0Strut);
        buttonPanel.add(button1);
        buttonPanel.add(button1Strut);
        buttonPanel.add(button2);
        buttonPanel.add(button2Strut);
        buttonPanel.add(button3);
        buttonPanel.add(button3Strut);
        // Button 4 is last and has no strut after it; the 20 pixel right border sets its distance
        // from the edge.
        buttonPanel.add(button4);
        return buttonPanel;
    }

    public JButton getButton0() {
        return button0;
    }

    public JButton getButton1() {
        return button1;
    }

    public JButton getButton2() {
        return button2;
    }

    public JButton getButton3() {
        return button3;
    }

    public JButton getButton4() {
        return button4;
    }

    /**
     * Only buttons 0 to 3 have a strut getter, because only they are followed by a strut.
     */
    public Component getButton0Strut() {
        return button0Strut;
    }

    public Component getButton1Strut() {
        return button1Strut;
    }

    public Component getButton2Strut() {
        return button2Strut;
    }

    public Component getButton3Strut() {
        return button3Strut;
    }

    /**
     * Content pane painting the background image over its whole area. It is at least as large
     * as the image.
     */
    private static final class BackgroundPanel extends JPanel {

        private static final long serialVersionUID = 1L;

        /**
         * Transient, so the image is not serialized and is null after deserialization.
         * getPreferredSize and paintComponent both handle the null case.
         */
        private final transient Image backgroundImage;

        BackgroundPanel(Image backgroundImage) {
            super(new BorderLayout());
            this.backgroundImage = backgroundImage;
        }

        @Override
        public Dimension getPreferredSize() {
            Dimension size = super.getPreferredSize();
            if (backgroundImage != null) {
                // getWidth and getHeight return -1 while the image is still loading, and Math.max
                // then keeps the layout's size. For example, a layout size of 300 by 200 and an
                // image of 500 by 150 give a preferred size of 500 by 200.
                size.width = Math.max(size.width, backgroundImage.getWidth(this));
                size.height = Math.max(size.height, backgroundImage.getHeight(this));
            }
            return size;
        }

        @Override
        protected void paintComponent(Graphics g) {
            super.paintComponent(g);
            if (backgroundImage != null) {
                // The image is stretched to the panel's current size, so its aspect ratio is not
                // kept. Passing this as the image observer repaints the panel once the image has
                // loaded.
                g.drawImage(backgroundImage, 0, 0, getWidth(), getHeight(), this);
            }
        }
    }
}
