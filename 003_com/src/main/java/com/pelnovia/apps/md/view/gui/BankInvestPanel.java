package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AggregateTxnSearch;
import com.zaltaria.pelnovia.model.InvestTxnType;
import com.zaltaria.pelnovia.model.OnlineTxnList;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnSearch;
import com.pelnovia.apps.md.view.gui.txnreg.DefaultPostEditTxnModifier;
import com.pelnovia.apps.md.view.gui.txnreg.DownloadedTxnsView;
import com.pelnovia.apps.md.view.gui.txnreg.OnlineTxnStatusPanel;
import com.pelnovia.apps.md.view.gui.txnreg.TxnDetailsPanel;
import com.pelnovia.apps.md.view.gui.txnreg.TxnFilterPanel;
import com.pelnovia.apps.md.view.gui.txnreg.TxnInfoPanel;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegister;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegisterType;
import com.pelnovia.awt.CollapsibleRefresher;
import com.pelnovia.awt.GridC;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public class BankInvestPanel extends AccountDetailPanel
{
    /** The account associated with this panel. */
    private Account account;
    /** The transaction search we use to determine the transactions to show. */
    private TxnSearch txnSearch;
    /** Transaction register type. */
    private TxnRegisterType registerType;
    /** Transaction register. */
    private TxnRegister reg;
    /** Search panel. */
    private TxnFilterPanel filterPanel;
    /** Button group for transaction filters. */
    private ButtonGroup filterButtonGroup;
    /** The panel for displaying downloaded transactions. */
    private JPanel onlinePanel;
    /** Panel for downloaded transactions if any exist. */
    private DownloadedTxnsView onlineTxnView = null;
    /** Panel for reporting status of online transaction downloads. */
    private OnlineTxnStatusPanel onlineStatus;
    private String colPrefs = null;
    /** The panel that contains us. */
    private InvestAccountDetailPanel invstPanel;
    /** Accepts only parent txns of the bank type; split txns always pass. */
    private TxnSearch bankTxnsFilter = new TxnSearch() {
      @Override
      public boolean matches(Txn txn) {
        // A parent txn is its own parent, so this picks out parent txns; splits fall through and
        // are kept.
        if (txn.getParentTxn() == txn) {
          ParentTxn prtxn = txn.getParentTxn();
          return prtxn.getInvestTxnType()==InvestTxnType.BANK;
        }
        return true;
      }
      
      @Override
      public boolean matchesAll() {
        // Returning false marks this filter as restrictive, so it is not skipped when combined
        // with others.
        return false;
      }
    };
    private TxnSearch txnFilter;
    
    /**
     * Create the register panel for the bank side of an investment account.
     */
    public BankInvestPanel(AccountPanel panel, InvestAccountDetailPanel invstPanel) {
	super(panel);
        this.invstPanel = invstPanel;
        
	GridBagLayout gridbag = new GridBagLayout();
	setLayout (gridbag);
	

	registerType = new TxnRegisterType(mdGUI);
        registerType.setPostEditModifier(new DefaultPostEditTxnModifier());
	reg = new TxnRegister(mdGUI,
		              book,
		              registerType);
        reg.setDetailPanels(Arrays.asList(new TxnInfoPanel[] {new TxnDetailsPanel(mdGUI, reg)}));
        onlineStatus = new OnlineTxnStatusPanel(mdGUI, reg);
        
        filterPanel = new TxnFilterPanel(mdGUI);
        filterButtonGroup = new ButtonGroup();
        ArrayList<Action> filterActions = new ArrayList<Action>();
	filterActions.add(makeFilterAction(TxnRegister.allTxnFilter, "all"));
	filterActions.add(makeFilterAction(TxnRegister.newTxnFilter, "new"));
	filterActions.add(makeFilterAction(TxnRegister.unclearedTxnFilter, "uncleared"));
	filterActions.add(makeFilterAction(TxnRegister.lastThirtyTxnFilter, "last30"));
	filterActions.add(makeFilterAction(TxnRegister.lastSixtyTxnFilter, "last60"));
	filterActions.add(makeFilterAction(TxnRegister.thisMonthTxnFilter, "thismonth"));
	filterActions.add(makeFilterAction(TxnRegister.thisYearTxnFilter, "thisyear"));
        
	for(JToggleButton button : filterPanel.setFilterActions(filterActions)) {
          filterButtonGroup.add(button);
        }
	filterPanel.addRightSideButton(mainPanel.mainFrame.mainMenu.newTxnAction);
	
	onlinePanel = new JPanel(new BorderLayout());

	// and we stuff all these components into the grid.
	gridbag.setConstraints(filterPanel,
			       GridC.getc(0, 0).wx(1).fillboth());
	gridbag.setConstraints(reg,
			       GridC.getc().xy(0, 1).wxy(1, 1).fillboth());
	gridbag.setConstraints(onlinePanel,
			       GridC.getc().xy(0, 2).fillx());

	add(filterPanel);
	add(reg);
	add(onlinePanel);
        preferencesUpdated();
    }
        
    // ==============================================================
    // Printing
    // ==============================================================
    
    public void printRegister() {
	reg.printRegister(account.getFullAccountName());
    }
    
    boolean showingDownloadedTxns() {
      return onlineTxnView != null;
    }
    
    private MDAction makeFilterAction(final TxnSearch filter, String actionCommand) {
      // combine the chosen filter with the bank txns filter
      final AggregateTxnSearch compoundFilter = new AggregateTxnSearch();
      // Intersection means a txn must pass both the chosen filter and the bank filter to be
      // listed.
      compoundFilter.setGrouping(AggregateTxnSearch.GroupingType.INTERSECTION);
      compoundFilter.addCriteria(filter);
      compoundFilter.addCriteria(bankTxnsFilter);
      return new MDAction(mdGUI, filter.toString(), actionCommand, null) {
	/**
	 * Called when the filter is selected; reapplies the current search.
	 */
	@Override
        public void actionPerformed(ActionEvent evt) {
	  // The choice is stored before the search is rerun so updateSearch sees the new filter.
	  txnFilter = compoundFilter;
	  updateSearch(thisPanel.getMainPanel().getSearchText().trim());
	}
      };
      
    }
    

    /**
     * Show downloaded transactions.
     */
    @Override
    public synchronized boolean showOnlineTxns() {
        // A second call while the view is already up succeeds without building another view.
        if(onlineTxnView != null)
            return true; // beat me to it, no problem
        if(account == null) {
            return false; // no txns
        }
        OnlineTxnList txns = account.getDownloadedTxns();
        // A null list and an empty list are treated alike: there is nothing to show.
        if(txns == null || txns.getTxnCount() <= 0)
            return false; // no txns
        // lets see if the user has finished editing something
        if(!reg.saveEditsIfDifferentFrom(null))
            return false; // not finished, he won't let us show
        // ok, we have txns, so lets show them
        reg.cancelEdits();
        // The register stays read-only while downloaded txns are shown, and hideOnlineTxns turns
        // editing back on.
        reg.setEditable(false);
        onlineTxnView = new DownloadedTxnsView(mdGUI, this, reg, txns, account, mdGUI.getOnlineManager());
        onlinePanel.removeAll();
        onlinePanel.add(onlineTxnView.getComponent());
        // Enter now goes to the downloaded txns view until it is hidden, which clears the default
        // button.
        getRootPane().setDefaultButton(onlineTxnView.getDefaultButton());
        invstPanel.updateNotifications();
        validate();
        return true;
    }

    /**
     * Cancel showing downloaded transactions.
     */
    @Override
    public synchronized boolean hideOnlineTxns() {
        // The panel is still emptied and notifications refreshed, so the call can be used to reset
        // the display.
        if(onlineTxnView == null) {
            onlinePanel.removeAll();
            invstPanel.updateNotifications();
            return true;  // not showing, so OK
        }
        // The downloaded view may refuse to close; the panel then stays as it is and false is
        // returned.
        if(!onlineTxnView.goingAway())
            return false;  // he's trying to cancel, but they won't let us
        getRootPane().setDefaultButton(null);
        onlinePanel.removeAll();
        onlineTxnView = null;
        // Any extra txn the downloaded view placed in the register is dropped along with it.
        reg.setExtraTxn(null);
        reg.setEditable(true);
        invstPanel.updateNotifications();
        validate();
        return true;
    }

    /**
     * Returns the account associated with this AccountView.
     */
    @Override
    public Account getAccount() {
	return account;
    }

    /**
     * Called when our viewer gains attention.
     */
    @Override
    public void activate() {
	reg.scrollToLogicalPosition();
    }

    /**
     * Sets the account displayed by this AccountView.
     */
    @Override
    public synchronized void setAccount(final Account newAccount) {
	account = newAccount;
	// The base search limits the register to this account; filters and search text are layered on
	// top of it.
	txnSearch = new TxnAccountSearch(account);

	// Column preferences for this panel are always stored under the "bank" key.
	colPrefs = "bank";

	reg.loadPreferences(newAccount, colPrefs);
	
	reg.setTxnSearch(txnSearch);

	// finally, select the filter selected by the user previously
	filterPanel.selectFilter(account.getPreference("sel_reg_filter", "all"));

        reg.setStartBalance(account.getStartBalance(), account.balanceIsNegated());
	// The print-checks menu action is rebound to whichever account this panel shows now.
	mainPanel.mainFrame.mainMenu.printChecksAction.setCallback(new ActionListener() {
          @Override
          public void actionPerformed(ActionEvent e) {
            mdGUI.showPrintChecksWindow(mainPanel.mainFrame, newAccount);
          }
        });
        // Switching accounts closes any downloaded txns view left from the earlier account.
        hideOnlineTxns();
        invstPanel.updateNotifications();
    }

    private CollapsibleRefresher refresher = new CollapsibleRefresher(new Runnable() { 
          @Override
          public void run() { reallyRefresh(); } 
    });

    /** Called when the balance of an account has changed. */
    void refresh() {
      // Refreshes are skipped while suspended; accountBalanceChanged queues one regardless.
      if(mdGUI.getSuspendRefreshes())
            return;
      // Bursts of refresh requests are merged, so reallyRefresh runs once per burst rather than
      // once per change.
      refresher.enqueueRefresh();
    }

    public void accountBalanceChanged(Account acct) {
          refresher.enqueueRefresh();
    }

    /** Updates the register's start balance from the account. */
    void reallyRefresh() {
        reg.setStartBalance(account.getStartBalance(), account.balanceIsNegated());
    }

    /**
     * Prepare for destruction.
     */
    @Override
    public boolean goingAway() {
	// Preferences are saved only once setAccount has run, since both fields are set there.
	if(account != null && colPrefs != null) {
	  reg.savePreferences();
	  account.setPreference("sel_reg_filter", filterPanel.getSelectedFilter());	  
	}
        if(!hideOnlineTxns())
            return false;
        // Clearing the current txn fails while an edit cannot be finished, and that keeps the
        // panel open.
        if(!reg.setCurrentTxn(null)) // not editing
            return false;
	return true;
    }

    public TxnRegister getRegister() {
	return reg;
    }

    @Override
    public void goneAway() {
	reg.goneAway();
    }

    @Override
    public void updateSearch(final String searchStr) {
	// The chosen filter, which includes the bank filter, is passed along so search results also
	// leave out non-bank parent txns.
	reg.setTxnSearch(searchFromString(searchStr, txnSearch, txnFilter != null ? txnFilter : bankTxnsFilter));
    }

    // other stuff

    /**
     * Called by our AccountFrame when someone wants to edit a particular
     * transaction.
     */
    @Override
    public boolean setCurrentTransaction(final AbstractTxn txn) {
      // A negative old txn ID sends the txn straight into editing instead of just selecting it.
      if(txn.getParentTxn().getOldTxnID()<0)
          return reg.beginEditing(txn);
      return reg.setCurrentTxn(txn);
    }

    /**
     * Called by our AccountFrame when someone wants to create a particular
     * transaction.
     */
    @Override
    public synchronized void createNewTransaction() {
        long now = System.currentTimeMillis();
        // The new txn reuses the last txn date for both its date and entry date; the amount stays
        // unknown until entered.
        ParentTxn txn = ParentTxn.makeParentTxn(book,
                    lastTxnDate, // date of transaction
                    lastTxnDate, // date of entry
                    now,
                    "",
                    account,
                    "",          // description
                    "",          // check number
                    -1,          // amount unknown at this time
                    (byte) 40);  // transaction type code
        reg.beginEditing(txn);
    }

    @Override
    public void requestFocus() {
        if(reg != null)
            reg.requestFocus();
        else
            super.requestFocus();
    }
}
