/*
 * Shows at most one dashboard item inside a transparent panel, picking the budget or net worth
 * item by a string key. The key is read from the "gui.dashboard.item" preference at construction,
 * defaulting to "budget". Each switch through showItem writes the key back, so the choice carries
 * over.
 */
package com.pelnovia.apps.md.view.gui.dashboard;

import com.zaltaria.pelnovia.model.AccountBook;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.GridC;

import java.awt.GridBagLayout;

import javax.swing.JPanel;

public class Dashboard extends JPanel {
	private PelnoviaGUI mdGUI;
	private AccountBook accounts;
	
	private static final int PREFERRED_HEIGHT = 30;

	// which item is really showing
	private DashboardItem currentItem = null;
	
	private DashboardItem budgetItem = null;
	private DashboardItem netWorthItem = null;

    public Dashboard(PelnoviaGUI mdGUI, AccountBook root ) {
      super(new GridBagLayout());
      this.mdGUI = mdGUI;
      this.accounts = root;
      setOpaque( false );
      
      // initialize the dashboard items
      budgetItem = new BudgetDashboardItem( mdGUI, accounts );
      // Both items must exist before showItem runs, since setSelectedItem adds them by reference.
      netWorthItem = new NetWorthDashboardItem( mdGUI, accounts );
      
      // initialize to what we saved as our last item we were showing
      showItem( mdGUI.getPreferences().getSetting("gui.dashboard.item", "budget") );
    }
    
    private void showItem( String itemStr ) {
    	// Null is stored as "none"; any unmatched key, such as "none", shows nothing but is still
    	// saved unchanged.
    	if( itemStr == null ) itemStr = "none";
    	if( itemStr.equalsIgnoreCase("budget") ) {
    		setSelectedItem( budgetItem );
    	} else if( itemStr.equalsIgnoreCase("networth") ) {
    		setSelectedItem( netWorthItem );
    	} else {
    		setSelectedItem( null );
    	}
    	
    	// save this to our preferences
    	mdGUI.getPreferences().setSetting("gui.dashboard.item", itemStr);
    }
    
    public void showNothing() { showItem( "none" ); }
    public void showBudget() { showItem( "budget" ); }
    public void showNetWorth() { showItem( "networth" ); }

    private void setSelectedItem( DashboardItem newItem ) {
    	// Choosing the item already shown skips all work, so setActive is not called twice for it.
    	if( newItem != currentItem ) {
    		// first deactivate the old one
    		if( currentItem != null ) currentItem.setActive( false );
    		this.removeAll();
    		// clear any border around the shown item
    		this.setBorder(null);
    		if( newItem != null ) {
    			this.add( newItem.getComponent(), GridC.getc(0, 0).wxy(1.0f, 1.0f).fillboth().insets(0, 6, 0, 6));
    			// The new item is activated only after being added; the old item was deactivated
    			// before removal.
    			newItem.setActive(true);
    		}
    		currentItem = newItem;
    		doLayout();
    		repaint();
    	}
    }
}
