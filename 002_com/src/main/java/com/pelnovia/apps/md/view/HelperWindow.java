/*
 * Shows a popover of quick helpers next to a text component as its text changes. The constructor
 * registers two helpers and one GridBag container. updateText asks every helper about the new
 * text, puts the UIs of those that answer true into the container, and shows the popover. The
 * popover is created on first use and wraps that same container. close hides the popover, notifies
 * every helper and empties the container.
 */
package com.pelnovia.apps.md.view;

import com.zaltaria.pelnovia.model.AccountBook;
import com.pelnovia.apps.md.view.gui.AccountPanel;
import com.pelnovia.apps.md.view.gui.BackgroundImagePanel;
import com.pelnovia.apps.md.view.gui.MDImages;
import com.pelnovia.apps.md.view.gui.MainFrame;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.Popover;
import com.pelnovia.apps.md.view.gui.quickhelper.CalculatorQuickHelper;
import com.pelnovia.apps.md.view.gui.quickhelper.NewTxnQuickHelper;
import com.pelnovia.apps.md.view.gui.quickhelper.QuickHelper;
import com.pelnovia.awt.GridC;

import java.awt.GridBagLayout;
import java.util.ArrayList;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class HelperWindow {
	
	
	private PelnoviaGUI mdGUI;
	private AccountPanel accountPanel;
	
	private JPanel container;
	private ArrayList<QuickHelper> quickHelpers = new ArrayList<QuickHelper>();
	private Popover popover = null;
	
	private static final double OFFSET_Y = 40 + 15;
	private static final double OFFSET_X = 40;
		
	public HelperWindow(MainFrame mainFrame, AccountPanel aPanel, AccountBook book) {
		mdGUI = mainFrame.getGUI();
		accountPanel = aPanel;
		
		quickHelpers.add(new CalculatorQuickHelper(mdGUI, this));
		quickHelpers.add(new NewTxnQuickHelper(mdGUI, this, book));
		
		//create the container for all helpers
		container = new JPanel(new GridBagLayout());

	}
	
	/**
	 * The popover is created once and then reused; because it wraps container, later changes to
	 * container appear in the same popover.
	 */
	private synchronized Popover getPopover() {
		if(popover != null) return popover;
		
		return popover = new Popover(mdGUI, accountPanel.mainFrame, container); 
	}
	
	public void close() {

		// popover stays null until updateText first finds a matching helper, so close before then
		// skips it.
		if(popover != null) {
			popover.goAway();
		}
		
		for(QuickHelper helper : quickHelpers) {
			helper.goneAway();
		}
		
		container.removeAll();
	}
	
	public AccountPanel getAccountPanel() {
		return accountPanel;
	}
	
	public void updateText(JComponent component, String searchString) {
		
		boolean oneHelperWorks = false;
		ArrayList<QuickHelper> helpers = new ArrayList<QuickHelper>();
		// Every helper is asked even after one matches, so each one sees every text update.
		for(QuickHelper qh : quickHelpers) {
			if(qh.textWasUpdated(searchString)) {
				oneHelperWorks = true;
				helpers.add(qh);
			}
		}
		
		// With no match, an open popover is hidden and the container keeps its old contents until
		// the next match.
		if(!oneHelperWorks) {
			if(popover != null) 
				popover.goAway();
			return;
		}
		
		container.removeAll();
	
		int y = 0;
		// The 300-pixel strut sets the column's minimum width. y++ is post-increment, so the first
		// helper shares row 0 with the strut, e.g. two matches go in rows 0 and 1.
		container.add(Box.createHorizontalStrut(300), GridC.getc(0, y));

		for(QuickHelper qh : helpers) {
			container.add(qh.getHelperUI(), GridC.getc(0, y++).fillx().wx(1));
		}
		
		// Marks the container's layout as stale so the newly added helpers are laid out before the
		// popover shows.
		container.invalidate();

		
		getPopover().setAllowFocusing(false);
		getPopover().showFromComponent(Popover.Type.WINDOW, component, null);
	}
	
	/**
	 * Returns a panel containing a title (the String in the param title) and possibly other UI elements, used as first element
	 * inside quick helpers created by quickHelpers.
	 * */
	public JPanel getTitlePanel(String title){
		JPanel titlePanel = new BackgroundImagePanel(new GridBagLayout());
		
		
		mdGUI.getImages();
		((BackgroundImagePanel) titlePanel).setBackgroundImage(MDImages.toBufferedImage(MDImages.getImage("/com/pelnovia/apps/md/view/gui/images/popover_title_bg.png")));
		
		
		// The label and the 24-pixel vertical strut share cell 0,0, so the strut sets the title
		// row's minimum height.
		titlePanel.add(new JLabel(title), GridC.getc(0, 0));
		titlePanel.add(Box.createVerticalStrut(24), GridC.getc(0, 0));
		
		return titlePanel;
	}
	
	public void grabFocus(JComponent fromComponent) {
	}
}
