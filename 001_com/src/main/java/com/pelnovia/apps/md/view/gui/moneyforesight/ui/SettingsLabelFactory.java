/*
 * Builds a Swing label that shows a tinted settings glyph and acts like a button: a click runs the
 * supplied action, and hovering shows a hand cursor.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.ui;

import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.MDImages;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JLabel;

public final class SettingsLabelFactory
{
    public static JLabel createSettingsLabel(final Action showSettingsAction)
    {
        // The glyph is tinted with the default text foreground color, so it matches the
        // surrounding text.
        final Icon img = MDImages.getSingletonImages().getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/selector.png",
                               MDColors.getSingleton().defaultTextForeground);
        final JLabel settingsLabel = new JLabel(img);
        settingsLabel.setToolTipText("Settings");
        settingsLabel.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent e)
            {
                // The action gets a null event, so it must not read anything from its ActionEvent
                // argument.
                showSettingsAction.actionPerformed(null);
            }

            @Override
            public void mouseEntered(MouseEvent e)
            {
                settingsLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }

            @Override
            public void mouseExited(MouseEvent e)
            {
                // Restores the normal cursor on exit, so the hand cursor appears only while the
                // pointer is over the label.
                settingsLabel.setCursor(Cursor.getDefaultCursor());
            }
        });

        return settingsLabel;
    }
}
