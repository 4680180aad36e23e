/*
 * Status bar panel with a one-pixel top border and a background taken from the shared color set.
 * Its preferred, minimum and maximum heights are fixed at 30 pixels, while its widths come from
 * the superclass.
 */
package com.pelnovia.apps.md.view.gui;

import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class StatusPanel extends JPanel {
    public StatusPanel(LayoutManager lm) {
        super(lm);
        setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, MDColors.getSingleton().mainPanelBorderColor));
        setOpaque(true);
        setBackground(MDColors.getSingleton().defaultBackground);
    }

    /**
     * Reapplies border, opacity and background after a look-and-feel change, since super.updateUI
     * may reset them.
     */
    public void updateUI() {
        super.updateUI();
        MDColors mdcolors = MDColors.getSingleton();
        setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, mdcolors.mainPanelBorderColor));
        setOpaque(true);
        setBackground(mdcolors.defaultBackground);
    }

    /**
     * All three size getters keep the superclass width and force only the height, so layouts can
     * stretch the bar sideways but never make it taller or shorter.
     */
    @Override
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        d.height = 30;
        return d;
    }

    @Override
    public Dimension getMinimumSize() {
        Dimension d = super.getMinimumSize();
        d.height = 30;
        return d;
    }

    @Override
    public Dimension getMaximumSize() {
        Dimension d = super.getMaximumSize();
        d.height = 30;
        return d;
    }
}
