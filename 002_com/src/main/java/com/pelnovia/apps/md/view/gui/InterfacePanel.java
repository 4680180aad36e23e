package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.ReportSpec;

import javax.swing.JTextField;

/** The panel that is displayed in the GUI (either tabbed or window) */
public interface InterfacePanel {

	/** Select an account within this InterfacePanel
	 * @param acct the account to select */
	public boolean selectAccount(Account acct);

	/** Create a new embedded report view and select it */
	public void showEmbeddedReport(ReportSpec spec);

	/** Create or show a budget view with the given budget name */
	public void showEmbeddedBudget(String budget);

	/** Create or show the reminders view */
	public void showEmbeddedReminders();

	/** Get the selected account
	 * @return the selected account of this InterfacPanel */
	public Account getSelectedAccount();

	/** Get the currently visible disposable panel */
	public DisposablePanel getVisiblePanel();

	/** Get the search field for this panel */
	public JTextField getSearchField();

	/** Should this panel check to see if it can go away? */
	public boolean goingAway();

	/** Remove this object */
	public void goneAway();

}
