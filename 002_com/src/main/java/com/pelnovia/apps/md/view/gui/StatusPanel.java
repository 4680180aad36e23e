package com.pelnovia.apps.md.view.gui;

import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class StatusPanel extends JPanel {
	
	/**
	 * <p>Creates a status panel.</p>
	 *
	 * @param mdGUI	 A reference to the PelnoviaGUI instance.
	 * @param mgr		A reference to the LayoutManager class for the panel.
	 */
	public StatusPanel(PelnoviaGUI mdGUI, LayoutManager mgr) {
		super(mgr);
		// The one-pixel border on the top edge only separates the panel from the content above it.
		setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, mdGUI.getColors().mainPanelBorderColor));
		setOpaque(true);
		setBackground(mdGUI.getColors().defaultBackground);
	}

	/**
	 * <p>returns the preferred size of the panel</p>
	 *
	 * @return	The preferred size
	 */
	public Dimension getPreferredSize() {
		// The height is pinned to 30 in the preferred, minimum and maximum sizes, so layouts never
		// stretch it. Only the width comes from the layout manager.
		Dimension dim = super.getPreferredSize();
		dim.height = 30;
		return dim;
	}

	/**
	 * <p>Returns the minimum size of the panel.</p>
	 *
	 * @return	The minimum size
	 */
	public Dimension getMinimumSize() {
		Dimension dim = super.getMinimumSize();
		dim.height = 30;
		return dim;
	}
	
	/**
	 * <p>Returns the maximum size of the panel.</p>
	 *
	 * @return	The maximum size
	 */
	public Dimension getMaximumSize() {
		Dimension dim = super.getMaximumSize();
		dim.height = 30;
		return dim;
	}

}
