/*
 * Shows a register of an account's bank-type transactions inside an investment account view,
 * working with the InvestAccountDetailPanel it is given. setAccount loads an account's column
 * preferences, search and start balance into the register. A filter chosen through
 * RegisterFilterManager is intersected with bankTxnsFilter, then combined with the search text in
 * updateSearch. showOnlineTxns and hideOnlineTxns swap a downloaded-transactions view into
 * onlinePanel, and the register is read-only while that view is shown. goingAway saves preferences
 * and can refuse to close when the downloaded view or the current edit will not let go.
 */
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
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegister;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegisterType;
import com.pelnovia.awt.CollapsibleRefresher;
import com.pelnovia.awt.GridC;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class BankInvestPanel
extends AccountDetailPanel
implements ListSelectionListener
{

  // data about our account
  private Account account;
  /**
   * Null until setAccount runs, then a search for the current account.
   */
  private TxnSearch txnSearch;

  private TxnRegisterType registerType;
  private TxnRegister reg;

  private TxnFilterPanel filterPanel;

  private final RegisterFilterManager filterManager;
  private final JButton filterButton;

  private final JPanel onlinePanel;
  private DownloadedTxnsView onlineTxnView = null;
	private OnlineTxnStatusPanel onlineStatus;

	private String colPrefs = null;
  private final InvestAccountDetailPanel invstPanel;
  /**
   * Accepts a parent transaction (one that is its own parent) only when its invest type is BANK,
   * and accepts every split. matchesAll returns false, so the filter is never treated as a
   * pass-everything search.
   */
  private final TxnSearch bankTxnsFilter = new TxnSearch() {
    public boolean matches(Txn txn) {
      if (txn.getParentTxn() == txn) {
        return txn.getParentTxn().getInvestTxnType()==InvestTxnType.BANK;
      } else {
        return true; // split txn
      }
    }
    public boolean matchesAll() {
      return false;
    }
    public String toString() {
      return "bank transaction filter";
    }
  };
  /**
   * Stays null until the filter manager's callback first runs.
   */
  private TxnSearch txnFilter;

  @SuppressWarnings("this-escape")
  public BankInvestPanel( AccountPanel panel, InvestAccountDetailPanel invstPanel )
  {
    super( panel );
    this.invstPanel = invstPanel;

    GridBagLayout gridbag = new GridBagLayout();
    setLayout(gridbag);

    this.registerType = new TxnRegisterType(mdGUI);
    this.registerType.setPostEditModifier(new DefaultPostEditTxnModifier());
    this.reg = new TxnRegister( mdGUI, book, registerType );
    this.reg.setDetailPanels(List.of(new TxnDetailsPanel(mdGUI, reg)));
    this.onlineStatus  = new OnlineTxnStatusPanel( mdGUI, reg );

		// set up the register panel options
    filterPanel = new TxnFilterPanel(mdGUI);
    
    filterManager = new RegisterFilterManager(mdGUI);
    // The chosen filter is combined by intersection with bankTxnsFilter, so a transaction must
    // pass both. The current search text is then reapplied so the register reflects the new filter
    // immediately.
    filterManager.setCallback((filterName,searchFilter)->{
      AggregateTxnSearch compoundFilter = new AggregateTxnSearch();
      compoundFilter.setGrouping( AggregateTxnSearch.GroupingType.INTERSECTION );
      compoundFilter.addCriteria( searchFilter );
      compoundFilter.addCriteria( bankTxnsFilter );
      txnFilter = compoundFilter;
      updateSearch( thisPanel.getMainPanel().getSearchText().trim() );
    });
    filterButton = new JButton( filterManager.mainAction.callback((e)->showFilterMenu() )) {
      @Override public void updateUI() {}
    };
    filterPanel.setCenterPanelButton(filterButton);

    filterPanel.addRightSideButton( mainPanel.mainFrame.mainMenu.newTxnAction );

    onlinePanel = new JPanel(new BorderLayout());

    // Three rows: the filter bar across the top, the register taking all spare space, and the
    // online panel stretched horizontally at the bottom.
    add(filterPanel, GridC.getc(0,0).wx(1).fillboth());
    add(reg, GridC.getc().xy(0,1).wxy(1,1).fillboth());
    add(onlinePanel, GridC.getc().xy(0, 2).fillx());
    preferencesUpdated();
  }

  private void showFilterMenu() {
    filterManager.chooseFilter(filterButton);
  }


  public void printRegister()
  {
    reg.printRegister( account.getFullAccountName() );
  }

  boolean showingDownloadedTxns() {
    return onlineTxnView != null;
  }

  /**
   * Returns true if the downloaded view is already shown. Returns false with no account, no
   * downloaded list, an empty list, or when the pending edit cannot be saved. Otherwise the
   * pending edit is cancelled, the register is locked, and the view fills onlinePanel with its
   * default button.
   */
  public synchronized boolean showOnlineTxns() {
    if( onlineTxnView != null ) return true;
    if( account == null ) return false;
    OnlineTxnList txns = account.getDownloadedTxns();
    if( txns == null ) return false;
    if( txns.getTxnCount() > 0 ) {
      // Saving first keeps a pending edit from being lost when the register is made read-only. A
      // failed save aborts the whole switch.
      if( !reg.saveEditsIfDifferentFrom( null ) ) {
        return false;
      }
      reg.cancelEdits();
      reg.setEditable(false);
      onlineTxnView = new DownloadedTxnsView( mdGUI, this, reg, txns, account, mdGUI.getOnlineManager() );
      onlinePanel.removeAll();
      onlinePanel.add( onlineTxnView.getComponent() );
      getRootPane().setDefaultButton( onlineTxnView.getDefaultButton() );
      invstPanel.updateNotifications();
      validate();
      return true;
    }
    return false;
  }

  /**
   * With no view shown, the panel is just cleared and true is returned. Otherwise the view's
   * goingAway can veto with false, and on success the default button, extra transaction and
   * editability are restored.
   */
  public synchronized boolean hideOnlineTxns() {
    if( onlineTxnView == null ) {
      onlinePanel.removeAll();
      invstPanel.updateNotifications();
      return true;
    }
    if( !onlineTxnView.goingAway() ) {
      return false;
    }
    getRootPane().setDefaultButton( null );
    onlinePanel.removeAll();
    onlineTxnView = null;
    reg.setExtraTxn(null);
    reg.setEditable(true);
    invstPanel.updateNotifications();
    validate();
    return true;
  }

  public Account getAccount() { return account; }

	public void activate() {
    reg.scrollToLogicalPosition();
		reg.addSelectionListener(this);
	}

  /**
   * Binds the panel to a new account. The check-printing callback captures this account, and any
   * downloaded view is closed; its result is ignored here.
   */
  public synchronized void setAccount( Account newAccount )
  {
    this.account = newAccount;
    txnSearch = new TxnAccountSearch( newAccount );
    colPrefs = "bank";
    reg.loadPreferences( newAccount, colPrefs );
    reg.setTxnSearch( txnSearch );
    filterManager.setAcct(account);

    reg.setStartBalance( newAccount.getStartBalance(), newAccount.balanceIsNegated() );
    ActionListener printChecksAction = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        mdGUI.showPrintChecksWindow(mainPanel.mainFrame, newAccount );
      }

    };
    mainPanel.mainFrame.mainMenu.printChecksAction.setCallback( printChecksAction );
    hideOnlineTxns();
    invstPanel.updateNotifications();
  }

  /**
   * Deferred refresh whose only work is reallyRefresh.
   */
  private final CollapsibleRefresher refresher = new CollapsibleRefresher(new Runnable() { public void run() { reallyRefresh(); } });

  void refresh() {
    // Skipped while the GUI suspends refreshes. accountBalanceChanged enqueues without this check.
    if( mdGUI.getSuspendRefreshes() ) return;
    refresher.enqueueRefresh();
  }

  public void accountBalanceChanged( Account ignoredAcct ) {
    refresher.enqueueRefresh();
  }

  private void reallyRefresh() {
    // Assumes setAccount has already set account.
    reg.setStartBalance(account.getStartBalance(), account.balanceIsNegated());
  }

  /**
   * Column preferences are saved only once an account has been loaded. Returns false if the
   * downloaded view refuses to close or the current transaction cannot be cleared.
   */
  public boolean goingAway() {
    if( account != null && colPrefs != null ) {
      reg.savePreferences();
    }
    if( !hideOnlineTxns() ) {
      return false;
    }
		if( !reg.setCurrentTxn( null ) ) {
			return false;
		}
    return true;
  }

  public TxnRegister getRegister() { return reg; }

	public void goneAway() {
		reg.goneAway();
    cleanUp();
	}

  public void updateSearch( String searchStr )
  {
    // Combines the account search, the chosen filter and the search text into the register's
    // secondary filter, then refreshes the balance label.
    reg.setSecondaryFilter( searchFromString( searchStr , txnSearch, txnFilter ) );
		mainPanel.updateBalanceLabel();
  }

  public boolean setCurrentTransaction( AbstractTxn txn ) {
    // transactions with a negative old ID are opened in edit mode
    if (txn.getParentTxn().getOldTxnID() < 0) {
      return reg.beginEditing(txn);
    } else {
      return reg.setCurrentTxn(txn);
    }
  }

  public void reconcileAccount() {
    invstPanel.reconcileAccount();
  }

  public synchronized void createNewTransaction() {
    // The new transaction uses lastTxnDate for both dates, the current time as its timestamp, this
    // account, and empty text fields. It opens directly in edit mode.
    reg.beginEditing(ParentTxn.makeParentTxn(book, lastTxnDate, lastTxnDate, System.currentTimeMillis(),
        "", account, "", "", -1, (byte) 40));
  }

	public void requestFocus() {
		if( reg != null ) {
			reg.requestFocus();
		} else {
			super.requestFocus();
		}
	}

  /**
   * Any register selection change refreshes the balance label.
   */
  public void valueChanged( ListSelectionEvent e ) {
    mainPanel.updateBalanceLabel();
  }

}
