package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.pelnovia.apps.md.view.gui.txnreg.TxnFilterPanel;
import com.pelnovia.apps.md.view.gui.txnreg.TxnInfoPanel;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegister;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

/**
 * The class that manages the view of all transaction details
 *
 */
public class TxnDetailsView {
	private PelnoviaGUI mdGUI;
	private TxnRegister register;

	// view building-blocks - created once, then added or removed from the window
	private TxnFilterPanel filterPanel;
	private CardLayout cards;
	private JPanel cardPanel;

	private JPanel
		p;

	private boolean 
		isSticky  = false;
	
	private Popover
		popover = null;

	public TxnDetailsView (PelnoviaGUI mdGUI, TxnRegister reg) {
		this.mdGUI = mdGUI;
		this.register = reg;
		
		cards = new CardLayout();
		cardPanel = new JPanel(cards);
		cardPanel.setBackground(mdGUI.getColors().defaultBackground);
		// Holds the filter bar above the cards; this one panel is reused by the popover and by
		// showDetailsInPanel, so it appears in only one host at a time.
		p = new JPanel(new GridBagLayout());
		p.setBackground(mdGUI.getColors().defaultBackground);
		filterPanel = new TxnFilterPanel(mdGUI);
		
		// set up the filterPanel and cardPanel views
		p.add(filterPanel,  GridC.getc(0,0).wx(1.0f).fillboth());
		// Shares cell (0,1) with the card panel so that cell never shrinks below 200x200 when the
		// cards are small.
		p.add(Box.createRigidArea(new Dimension(200, 200)),  GridC.getc(0,1).wxy(1.0f,1.0f));
		p.add(cardPanel,  GridC.getc(0,1).wxy(1.0f,1.0f).fillboth());
	}

	private ArrayList<TxnInfoPanel>
		infoPanels = new ArrayList<TxnInfoPanel>();  
	
	/**
	 * Rebuilds the cards from scratch; card IDs are each panel's list index as a string, which
	 * selectionWasUpdated and showDetails rely on when showing a card by index.
	 */
	public void setInfoPanels (List<TxnInfoPanel> infos) {
		infoPanels.clear();
		
		cardPanel.removeAll();

		infoPanels.addAll(infos);

		ArrayList<Action>
			actions = new ArrayList<Action>();
		int
			cardNum = 0;
		for (TxnInfoPanel infoPanel : infoPanels) {
			final String
				cardID = String.valueOf(cardNum++);
			cardPanel.add(infoPanel, cardID);
			
			// Each action captures its own cardID, so a tab keeps pointing at the card that was
			// current when the list was set.
			actions.add(new MDAction( null, infoPanel.getTitle() ) {
				public void actionPerformed(ActionEvent evt) {
					cards.show(cardPanel, cardID);
				}
			});
		}
		
		ButtonGroup
			tabButtonGroup = new ButtonGroup();
		// Grouping the returned buttons makes the filter tabs mutually exclusive.
		for (JToggleButton button : filterPanel.setFilterActions(actions))
			tabButtonGroup.add(button);
	}
	
	private ArrayList<AbstractTxn>
		selectedTxns = new ArrayList<AbstractTxn>();

	/** Tell the info panels about the new selection and show the last panel that asked
	 * to be shown for it; returns that panel, or null if none was selected */
	public TxnInfoPanel selectionWasUpdated(List<AbstractTxn> txns) {
		// Treated as unchanged only if a non-empty current selection has the same size and holds
		// every new item.
		boolean
			selectionUnchanged = selectedTxns.size()>0
					&& selectedTxns.size() == (txns==null ? 0 : txns.size())
					&& selectedTxns.containsAll(Arrays.asList(txns));

		if (selectionUnchanged)
			return null;
		
		TxnInfoPanel
			autoSelectPanel = null;
		// Every panel is told about the selection; if several ask to be shown, the last one in
		// list order wins.
		for (TxnInfoPanel infoPanel : infoPanels)
			if (infoPanel.selectionWasUpdated(txns))
				autoSelectPanel = infoPanel;
		
		if (autoSelectPanel!=null) {
			int
				panelIdx = infoPanels.indexOf(autoSelectPanel);
			cards.show(cardPanel, String.valueOf(panelIdx));
			filterPanel.selectFilter(autoSelectPanel.getTitle());
		}
		return autoSelectPanel;
	}
	
	/** Show a popover containing the transaction details, anchored to the given
	 * component, and pointing at the given subsection of that component */
	public void showDetails(JComponent parent, Rectangle fromRectInParent, TxnInfoPanel infoPanelToShow) {
		// The popover is built once on first use and reused afterwards; its owner window comes
		// from the first parent passed in.
		if (popover==null) {
			popover = new Popover(mdGUI, AwtUtil.getWindow(parent), p);
			popover.setAnchorPosition(Popover.PopoverAnchorPosition.EAST);
			popover.setSticky(true);
			popover.setAllowFocusing(true);
			popover.setAllowMoving(true);
		}

		if (infoPanelToShow!=null) {
			int
				index = infoPanels.indexOf(infoPanelToShow);
			if (index>=0)
				cards.show(cardPanel, String.valueOf(index));
		}

		// ensure the height matches the register's height
		Dimension
			size = new Dimension(300, register.getHeight());
		p.setPreferredSize(size);
		p.setMaximumSize(size);
		// An already visible popover is not re-anchored; only the card and size change.
		if (!popover.isVisible())
			popover.showFromComponent(Popover.Type.WINDOW, parent, fromRectInParent);
	}

	/** Show the same details that would be shown in the popover in the given panel instead. */
	public void showDetailsInPanel(JPanel panel, TxnInfoPanel infoPanelToShow) {
		// Moves the shared panel into the given host, which takes it out of any popover that held
		// it.
		panel.removeAll();
		panel.add(p);
		
		if (infoPanelToShow!=null) {
			int
				index = infoPanels.indexOf(infoPanelToShow);
			if (index>=0)
				cards.show(cardPanel, String.valueOf(index));
		}

		if (!panel.isVisible())
			panel.setVisible(true);
	}

	public boolean isShowing() {
		return popover!=null && popover.isVisible();
	}

	public boolean dismiss() {
		// Returns the popover's answer to going away; with no popover there is nothing to keep, so
		// true.
		if (popover!=null)
			return popover.goAway();
		return true;
	}


}
