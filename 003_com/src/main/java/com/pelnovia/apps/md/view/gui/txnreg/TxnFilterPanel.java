/*
 * Builds the filter bar over a register as one row of three panels. The left and right panels
 * stretch, and the centre panel holds the filter buttons at their preferred size. setFilterActions
 * turns actions into toggle buttons, and each button's flat style depends on its position.
 * updateUI re-applies those styles after a look-and-feel change. selectFilter and
 * getSelectedFilter find centre buttons by their action command. Extra labels go on the left and
 * extra buttons on either side, and the leftX and rightX counters track the next grid slot.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.pelnovia.apps.md.view.gui.CustomFilterButton;
import com.pelnovia.apps.md.view.gui.FlatButtonUI;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.GridC;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public class TxnFilterPanel extends JPanel {
	
	private PelnoviaGUI mdGUI;
	/**
	 * leftX counts label rows in the left panel; rightX counts button columns.
	 */
	private int leftX = 0;
	private int rightX = 0;
	private JPanel centerPanel = new JPanel(new GridBagLayout());
	private JPanel rightPanel = new JPanel(new GridBagLayout());
	private JPanel leftPanel = new JPanel(new GridBagLayout());
	
	public TxnFilterPanel(PelnoviaGUI mdGUI) {
		super(new GridBagLayout());
		this.mdGUI = mdGUI;
		
		leftPanel.setOpaque(false);
		leftPanel.setBackground(null);
		rightPanel.setOpaque(false);
		rightPanel.setBackground(null);
		centerPanel.setOpaque(false);
		centerPanel.setBackground(null);

		add(leftPanel, GridC.getc(0,0).wx(1.0f).fillboth().west());
		add(centerPanel, GridC.getc(1,0).center());
		add(rightPanel, GridC.getc(2,0).wx(1.0f).fillboth().east());
		
		// This strut sits in column 80 with weight 1 and absorbs spare width, which keeps items in
		// lower columns at the left. Its 30-pixel height sets the bar's minimum height.
		leftPanel.add(Box.createVerticalStrut(30), GridC.getc(80,0).wx(1.0f));
		// This weighted strut takes column 0, which pushes later right-side buttons to the right
		// edge.
		rightPanel.add(Box.createVerticalStrut(30), GridC.getc(rightX++,0).wx(1.0f));
		
	}
	
	/**
	 * This clears the three sub-panels from the bar itself.
	 */
	public void removeAll() {
		super.removeAll();
		// keep a stretching strut in the emptied panel
		add(Box.createHorizontalStrut(20), GridC.getc(80,0).wx(1.0f));
	}
	
	/** Adds a set of actions to this panel as mutually-exclusive buttons.
	 * @return JToggleButtons corresponding to the actions */
	public List<JToggleButton> setFilterActions(List<Action> actions) {
	    // Styles depend on position: three actions give LEFT, MIDDLE and RIGHT, and a single
	    // action gives BOTH.
	    int numItems = actions.size();
		int actionX = 0;
	    int i=0;
	    List<JToggleButton> buttons = new ArrayList<>();
		Iterator<Action> it = actions.iterator();
		while (it.hasNext()) {
		    Action action = it.next();
			JToggleButton button = new JToggleButton(action) {
			    // The empty updateUI stops look-and-feel changes from replacing the flat styling.
			    public void updateUI() {
			        // ignore look and feel changes
			    }
			};
			// set the look of the item based on its position in the list
			FlatButtonUI.FlatButtonType type;
			if (numItems==1) type = FlatButtonUI.FlatButtonType.BOTH;
			else if (i==0) type = FlatButtonUI.FlatButtonType.LEFT;
			else if (i==numItems-1) type = FlatButtonUI.FlatButtonType.RIGHT;
			else type = FlatButtonUI.FlatButtonType.MIDDLE;
			mdGUI.applyFilterBarProperties(button, type);
			i++;
			Dimension sz = button.getPreferredSize();
			// Each button is widened to at least 100 pixels.
			sz.width = Math.max(sz.width, 100);
			button.setPreferredSize(sz);
			centerPanel.add(button, GridC.getc(actionX++,0).center());
			// Clicking these buttons does not move keyboard focus to them.
			button.setFocusable(false);
			buttons.add(button);
		}
		
		// Existing centre content is not cleared, so the new buttons are appended, and updateUI
		// then restyles every toggle in the centre.
		updateUI();

		return buttons;
	}

	public void updateUI() {
	    super.updateUI();
	    setBackground(MDColors.getSingleton().filterBarBG);
	    // JPanel's constructor calls updateUI before the field initialisers run, so centerPanel
	    // can still be null here.
	    if (centerPanel==null) return;
	    List<JToggleButton> toggleButtons = new ArrayList<>();
	    Component comps[] = centerPanel.getComponents();
	    for (int ii=0; ii<comps.length; ii++) {
	        Component comp = comps[ii];
	        // Only toggle buttons are counted and restyled; other centre components keep their own
	        // style.
	        if (comp instanceof JToggleButton) toggleButtons.add((JToggleButton)comp);
	    }
        int numItems = toggleButtons.size();
	    int i=0;
	    Iterator<JToggleButton> it = toggleButtons.iterator();
		while (it.hasNext()) {
		    JToggleButton button = it.next();
		    // set the look of the item based on its position in the list
		    FlatButtonUI.FlatButtonType type;
		    if (numItems==1) type = FlatButtonUI.FlatButtonType.BOTH;
		    else if (i==0) type = FlatButtonUI.FlatButtonType.LEFT;
		    else if (i==numItems-1) type = FlatButtonUI.FlatButtonType.RIGHT;
		    else type = FlatButtonUI.FlatButtonType.MIDDLE;
		    mdGUI.applyFilterBarProperties(button, type);
			i++;
		}
	}
	
	/** Selects the specified item, if it exists */
	public void selectFilter(String filterName) {
	    Component comps[] = centerPanel.getComponents();
	    for (int ii=0; ii<comps.length; ii++) {
	        Component comp = comps[ii];
	        // CustomFilterButtons are matched on their main button's command, and the first match
	        // in layout order is clicked, which fires its action. When nothing matches, nothing
	        // happens. filterName must not be null.
	        if (comp instanceof CustomFilterButton) {
	            CustomFilterButton cfb = (CustomFilterButton)comp;
	            if (filterName.equals(cfb.getMainButton().getActionCommand())) {
	                cfb.doClick();
	                return;
	            }
	        }
	        if (comp instanceof JToggleButton) {
	            JToggleButton tb = (JToggleButton)comp;
	            if (filterName.equals(tb.getActionCommand())) {
	                tb.doClick();
	                return;
	            }
	        }
	    }
	}

	/** Returns the currently selected filter name */
	public String getSelectedFilter() {
	    Component comps[] = centerPanel.getComponents();
	    Component comp;
	    CustomFilterButton cfb = null;
	    JToggleButton tb = null;
	    for (int ii=0; ii<comps.length; ii++) {
	        comp = comps[ii];
	        if (comp instanceof CustomFilterButton) {
	            cfb = (CustomFilterButton)comp;
	            // The first selected button in layout order wins; if none is selected the method
	            // returns null.
	            if (cfb.getMainButton().isSelected()) return cfb.getMainButton().getActionCommand();
	        }
            if (comp instanceof JToggleButton) {
                tb = (JToggleButton)comp;
                if (tb.isSelected()) return tb.getActionCommand();
            }

	    }
	    return null;
	}
	
	public void addLeftSideLabel(JLabel lab) {
	    int top = 0;
	    int side = 4;
	    // Each label goes in column 0, one row below the previous label.
	    leftPanel.add(lab, GridC.getc(0,leftX++).insets(top, leftPanel.getComponentCount()<=0 ? 2*side : side, top, side));
	}
	
	public JButton addLeftSideButton(Action action) {
	    int top = 0;
	    // The left inset is 8 while the left panel holds at most its strut, and 4 after that.
	    int side = leftPanel.getComponentCount()<=1 ? 8 : 4;
	    JButton button = new JButton(action);
		mdGUI.applyFilterBarProperties(button, FlatButtonUI.FlatButtonType.BOTH);
	    leftPanel.add(button, GridC.getc(rightX++,0).insets(top, side, top, side));
	    return button;
	}
	
	/** Puts the given button (the register's filter menu button) alone in the centre of the bar. */
	public void setCenterPanelButton(AbstractButton button) {
		// Any previous centre content, filter toggles included, is discarded.
		centerPanel.removeAll();
		mdGUI.applyFilterBarProperties(button, FlatButtonUI.FlatButtonType.BOTH);
		centerPanel.add(button, GridC.getc(0,0).center());
		centerPanel.revalidate();
	}

	public void addCenterPanelButton(AbstractButton button, int gridx) {
		// The caller chooses the column, and the button is given the RIGHT-edge style.
		mdGUI.applyFilterBarProperties(button, FlatButtonUI.FlatButtonType.RIGHT);
		centerPanel.add(button, GridC.getc(gridx,0).center());
	}
	
	/** Takes the buttons off the right side of the bar, keeping the strut that pushes new ones to the right edge. */
	public void resetRightPanel() {
		rightPanel.removeAll();
		rightX = 0;
		// The strut goes back in column 0, so the next button lands in column 1.
		rightPanel.add(Box.createVerticalStrut(30), GridC.getc(rightX++,0).wx(1.0f));
		rightPanel.revalidate();
		rightPanel.repaint();
	}

	public JButton addRightSideButton(Action action) {
	    int top = 0;
	    int side = 4;
	    JButton button = new JButton(action);
		mdGUI.applyFilterBarProperties(button, FlatButtonUI.FlatButtonType.BOTH);
	    // Each button takes the next column to the right of the strut, which keeps the group
	    // against the right edge.
	    rightPanel.add(button, GridC.getc(rightX++,0).insets(top, side, top, side));
	    return button;
	}
	
}
