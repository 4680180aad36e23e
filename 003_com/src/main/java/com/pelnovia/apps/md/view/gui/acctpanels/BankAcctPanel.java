package com.pelnovia.apps.md.view.gui.acctpanels;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountListener;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.OnlineService;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnSearch;
import com.pelnovia.apps.md.view.gui.AccountDetailPanel;
import com.pelnovia.apps.md.view.gui.AccountPanel;
import com.pelnovia.apps.md.view.gui.CustomFilterButton;
import com.pelnovia.apps.md.view.gui.FlatButtonUI;
import com.pelnovia.apps.md.view.gui.MDAccountProxy;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.apps.md.view.gui.OKButtonWindow;
import com.pelnovia.apps.md.view.gui.PreReconcilerWindow;
import com.pelnovia.apps.md.view.gui.ReconcilerWindow;
import com.pelnovia.apps.md.view.gui.ofxbills.PaymentPane;
import com.pelnovia.apps.md.view.gui.txnreg.DefaultPostEditTxnModifier;
import com.pelnovia.apps.md.view.gui.txnreg.OnlineTxnStatusPanel2;
import com.pelnovia.apps.md.view.gui.txnreg.TxnDetailsPanel;
import com.pelnovia.apps.md.view.gui.txnreg.TxnFilterPanel;
import com.pelnovia.apps.md.view.gui.txnreg.TxnInfoPanel;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegister;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegisterType;
import com.pelnovia.awt.CollapsibleRefresher;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

/** Implements an account registry panel for a bank account
 */
public class BankAcctPanel extends AccountDetailPanel 
							implements ActionListener, AccountListener {
	
	protected Account acct;
	protected TxnRegister reg;
	
  private TxnSearch txnSearch; // the top-level search used to filter by account
  
  private String colPrefs = null; // the column prefs to load/save from
  
  // filter panels and buttons
  private TxnFilterPanel filterPanel;
  private JLabel dividerLabel;
  
  private CustomFilterButton customButton;
  
  // pre-built transaction filters
  private TxnSearch txnFilter;
  private TxnSearch confirmedTxnsSearch;
  private TxnSearch unconfirmedTxnsSearch;
  private TxnSearch acctTxnsSearch;
  
  // split view toggle action
  private MDAction toggleSplitViewAction;
  
  /** protected instance of the registry type */
  protected TxnRegisterType registerType;
  
  /** tracks whether an account is currently being loaded */
  private final AtomicBoolean _loading = new AtomicBoolean(false);
  
  public BankAcctPanel(AccountPanel parentPanel) {
    super(parentPanel);
    
    // the panel is not opaque
    setOpaque(false);
    
    // create a holder for various online status components
    JPanel onlinePanel = new JPanel(new BorderLayout());
    
		// create a new TxnRegisterType and initialize the transaction register
		registerType = new TxnRegisterType(mdGUI);
    registerType.setPostEditModifier(new DefaultPostEditTxnModifier());
		
		// create the transaction register
		reg = new TxnRegister(mdGUI, book, registerType);
		reg.setDetailPanels(Arrays.asList(new TxnInfoPanel[] {
		new OnlineTxnStatusPanel2(mdGUI, mainPanel.mainFrame, reg),
			new TxnDetailsPanel(mdGUI, reg)} ) );
		
		// The toggle reads the register's current state instead of keeping its own flag, so the
		// two cannot drift apart.
		toggleSplitViewAction = new MDAction(mdGUI, null, (e) -> setSplitView(!reg.isSecondaryListVisible()));
		updateSplitViewButton();
		
		// build our divider label
		dividerLabel = new JLabel(" ", JLabel.CENTER);
		reg.setDividerComponent(dividerLabel);
    
		// create the filter actions
		txnFilter = TxnRegister.allTxnFilter;
	
		filterPanel = new TxnFilterPanel(mdGUI);
		filterPanel.addLeftSideButton(downloadAction);
		
		ButtonGroup filterButtonGroup = new ButtonGroup();
		ArrayList<Action> filterActions = new ArrayList<Action>();
		filterActions.add(makeFilterAction(TxnRegister.allTxnFilter, "txn_filter_all")); // NOI18N
		filterActions.add(makeFilterAction(TxnRegister.newTxnFilter, "new")); // NOI18N
		filterActions.add(makeFilterAction(TxnRegister.unclearedTxnFilter, "uncleared"));
		filterActions.add(makeFilterAction(TxnRegister.lastThirtyTxnFilter, "last30"));
		filterActions.add(makeFilterAction(TxnRegister.thisMonthTxnFilter, "thismonth"));
		filterActions.add(makeFilterAction(TxnRegister.thisYearTxnFilter, "thisyear"));
		JToggleButton lastButton = null;
		// Only the last preset button gets MIDDLE styling, because the custom filter button is
		// added after it at index filterActions.size().
		for(JToggleButton button : filterPanel.setFilterActions(filterActions)) {
			filterButtonGroup.add(button);
			lastButton = button;
		}
		if(lastButton != null) {
			mdGUI.applyFilterBarProperties(lastButton, FlatButtonUI.FlatButtonType.MIDDLE);
		}
		
		customButton = new CustomFilterButton(this, mdGUI);
		// Sharing the button group means choosing the custom filter deselects every preset button.
		filterButtonGroup.add(customButton.getMainButton());
		filterPanel.addCenterPanelButton(customButton, filterActions.size());
		
		filterPanel.addRightSideButton(mainPanel.mainFrame.mainMenu.newTxnAction);
		filterPanel.addRightSideButton(toggleSplitViewAction).setBorder(PelnoviaLAF.emptyBorder);
		
    // create our total panel
    JPanel regPanel = new JPanel(new GridBagLayout());
	    
    // add the components
		regPanel.add(filterPanel, GridC.getc(0,0).wx(1).colspan(2).fillboth());
    // The online panel sits in row 1. The register in row 3 takes all extra space through its
    // weights.
    regPanel.add(onlinePanel, GridC.getc(0, 1).fillx());
    regPanel.add(reg, GridC.getc().xy(0, 3).wxy(1, 1).fillboth());
    
    setDetailPanel(regPanel);
    // Current preferences are applied once the layout exists, before any account is set.
    preferencesUpdated();
  }
  
  /** Get a TxnSearch filter action */
  public MDAction makeFilterAction(final TxnSearch filter, String actionCommand) {
  	MDAction action = new MDAction(mdGUI, filter.toString(), actionCommand, null) {
  		@Override
  		public void actionPerformed(ActionEvent e) {
  			// The chosen filter is stored first so that updateSearch reapplies it together with
  			// the text already in the search field.
  			txnFilter = filter;
  			updateSearch(thisPanel.getMainPanel().getSearchText().trim());
  		}  		
  	};
  	return action;
  }
  
  private void updateSplitViewButton() {
  	// The icon shows the mode a click will switch to: "combined" while the secondary list is
  	// visible, "split" otherwise.
  	String imageID = reg.isSecondaryListVisible() ? "/com/pelnovia/apps/md/view/gui/icons/reg_combined.png" : "/com/pelnovia/apps/md/view/gui/icons/reg_split.png";
  	toggleSplitViewAction.putValue(MDAction.SMALL_ICON, mdGUI.getImages().getIconWithColor(imageID, mdGUI.getColors().filterBarFG));
  }
  
  private void setSplitView(boolean splitView) {
  	// The selection is captured before the searches are swapped and restored afterwards, so
  	// toggling the view does not lose the selected transactions.
  	AbstractTxn[] selectedTxns = reg.getSelectedTxns();
  	if(splitView) {
  		// In split view the main list shows confirmed transactions and the secondary list shows
  		// new (unconfirmed) ones.
  		reg.setTxnSearch(confirmedTxnsSearch, unconfirmedTxnsSearch);
  		reg.setSecondaryFilter(txnFilter);
  		reg.setSecondaryListVisible(true);
  	}
  	else {
  		// In combined view all of the account's transactions are in one list and the secondary
  		// search matches nothing.
  		reg.setTxnSearch(acctTxnsSearch, TxnRegister.noTxnFilter);
  		reg.setSecondaryFilter(txnFilter);
  		reg.setSecondaryListVisible(false);
  	}
  	reg.setSelectedTransactions(selectedTxns);
  	updateSplitViewButton();
  }
  
  /**
   * Override the super method so we can print the balance while filtering
   */
  public String getBalanceString() {
  	// Returns null until an account has been set.
  	if(acct == null) return null;
  	
  	// while searching, show the total of the filtered transactions
  	if(mainPanel.getSearchText().length() > 0) {
  		// For accounts whose balance is shown negated, the filtered total is flipped: a register
  		// value of -5000 is formatted as 5000.
  		int mult = acct.balanceIsNegated() ? -1 : 1;
  		CurrencyType curr = acct.getCurrencyType();
  		return mdGUI.getStr("total")+": "+curr.formatFancy(mult * reg.getTxnValue(),prefs.getDecimalChar());
  	}
  	
  	// otherwise, use the default method
  	return super.getBalanceString();
  }
  
  /** update the transaction search based on the search string */
  public void updateSearch(String searchStr) {
  	// do the search
  	reg.setSecondaryFilter( searchFromString(searchStr, txnSearch, txnFilter) );
  	// update the balance label
  	mainPanel.updateBalanceLabel();
  }
  
  protected void setLoading(boolean value) {
    _loading.set(value);
  }
  
  /** set the account panel to a new account */
	public synchronized void setAccount(final Account acct) {
	  // set the loading flag
	  _loading.set(true);
	  this.acct = acct;
		
		// create the account txn search
	  confirmedTxnsSearch = new TxnSearch() {
      public boolean matches(Txn t) {
      	return t.getAccount()==acct && !t.isNew();
      }
      public boolean matchesAll() { return false; }
    };
    unconfirmedTxnsSearch = new TxnSearch() {
      public boolean matches(Txn t) {
      	return t.getAccount()==acct && t.isNew();
      }
      public boolean matchesAll() { return false; }
    };
    acctTxnsSearch = new TxnSearch() {
      public boolean matches(Txn t) {
      	return t.getAccount()==acct;
      }
      public boolean matchesAll() { return false; }
    };
    // txnSearch is the base search that updateSearch combines with the search text and the
    // selected preset filter.
    txnSearch = acctTxnsSearch;

	  // set the column prefs
		registerType.setColumnIDsForAcct(acct);
		// Account types not listed below keep "none". colPrefs is therefore non-null after the
		// first setAccount, which lets goingAway save preferences.
		colPrefs = "none";
		switch(acct.getAccountType()) {
			case BANK: colPrefs = "bank"; break;
			case CREDIT_CARD: colPrefs = "cc"; break;
			case INVESTMENT: colPrefs = "invest"; break;
			case SECURITY: colPrefs = "security"; break;
      case ASSET:
      case LIABILITY:
      case EXPENSE:
      case INCOME:
        colPrefs = "misc"; break;
			default: break;
		}
		
		// add ourself as an account listener
		book.addAccountListener(this);
		
		// set the starting balance of the account
		reg.setStartBalance(acct.getStartBalance(), acct.balanceIsNegated());
			
		// update the custom filter panel
		customButton.setAcct(acct);
		// The saved filter is selected before loadPreferences and setSplitView so that the rebuilt
		// searches are applied on top of it.
		filterPanel.selectFilter(acct.getPreference("sel_reg_filter", "txn_filter_all"));
		
		// reload the TxnRegister preferences based on the new account type
		reg.loadPreferences(acct, colPrefs);
		// This keeps the current split/combined state but reapplies the new account's searches.
		// Without it the register would keep the searches built for the previous account.
		setSplitView( reg.isSecondaryListVisible() );
		
		// reset the text search
		mainPanel.resetSearchField("", true);
		
		// add ourselves to the listeners
		mainPanel.mainFrame.mainMenu.newTxnAction.setCallback(this);
    mainPanel.mainFrame.mainMenu.reconcileAction.setCallback(this);
		mainPanel.mainFrame.mainMenu.printChecksAction.setCallback(this);
		mainPanel.mainFrame.mainMenu.printTxnsAction.setCallback(this);
		mainPanel.mainFrame.mainMenu.openWebsiteAction.setCallback(this);
		mainPanel.mainFrame.mainMenu.setupOnlineAction.setCallback(this);
    mainPanel.mainFrame.mainMenu.setupOnlineBPAction.setCallback(this);
    mainPanel.mainFrame.mainMenu.showOnlineBPAction.setCallback(this);
    mainPanel.mainFrame.mainMenu.sendOnlineBPAction.setCallback(this);
    mainPanel.mainFrame.mainMenu.forgetPasswdsAction.setCallback(this);
		
    // update the balance label & check notifications
    mainPanel.updateBalanceLabel();
		updateNotifications();
    // go back to not loading
    _loading.set(false);
	}
	
	public Account getAccount() {
		return acct;
	}
	
	public boolean showOnlineTxns() {
		return false;
	}
	
	/** This method is called by the book whenever an account in the book is modified, but we
	 *  only care about changes to our account */
	public void accountModified(Account acct) {
	  // Events for other accounts in the book are ignored.
	  if (this.acct != null && this.acct.equals(acct)) {
	    updateOnlineStatus();
	  }
	}

  /**
   * Balance changes are only queued here; reallyRefresh does the work, so a burst of changes need
   * not repaint the balance once per event.
   */
  private CollapsibleRefresher refresher = new CollapsibleRefresher(this::reallyRefresh);

	/** This method is called for actions which change the account's balance, such as
	 *  changing the account's starting balance or adding a txn to this account */
	public void accountBalanceChanged(Account acct) {
	  refresher.enqueueRefresh();
	}

	/**
	 * acct is not null-checked here; this panel is only registered as an account listener inside
	 * setAccount, after acct has been assigned.
	 */
	private void reallyRefresh() {
	  reg.setStartBalance(acct.getStartBalance(), acct.balanceIsNegated());
    mainPanel.updateBalanceLabel();
    updateNotifications();
  }
	
	/** These methods are called when an account is deleted or added, but we only listen for
	 *  changes to this account, so ignoring */
	public void accountDeleted(Account parentAcct, Account acct) {}
	public void accountAdded(Account parentAcct, Account acct) {}
	
	/** update the number of unconfirmed txns in the notification area */
	private void updateNotifications() {
		int numUnconfirmedTxns = acct.getUnconfirmedTxnCount();
		// Only a count of exactly 1 uses the singular text; 0 uses the plural one. {count} is then
		// replaced, e.g. 3 gives the plural text with "3".
		String newTxnsText = mdGUI.getStr(numUnconfirmedTxns==1 ? "1_unconfirmed_txn" : "n_unconfirmed_txns");
		newTxnsText = StringUtils.replaceAll(newTxnsText, "{count}", String.valueOf(numUnconfirmedTxns));
		dividerLabel.setText(newTxnsText);
	}
	
	/** This is called by the AccountPanel when the user traverses out of this panel
	 *  so we can save our preferences. We always return true */
	public boolean goingAway() {
		// Preferences are saved only after an account has been loaded. The method always returns
		// true, so it never stops the user from leaving.
		if(acct == null || colPrefs == null) return true;
		reg.savePreferences();
		// save the currently-selected filter
		acct.setPreference("sel_reg_filter", filterPanel.getSelectedFilter());
		
		return true;
	}
	
	/** This is called by the AccountPanel when the user traverses out of this panel
	 *  and no longer needs this component */
	public void goneAway() {
		// let the register clean up
		reg.goneAway();
		
		// remove ourself as an account listener
		book.removeAccountListener(this);
	}
	
	/** This method creates a new txn in the last-edited date */
	public void createNewTransaction() {
	  ParentTxn newTxn = ParentTxn.makeParentTxn(book, lastTxnDate, lastTxnDate, 
	                                             System.currentTimeMillis(), "", acct, "", "", -1, (byte) 40);
	  newTxn.getUUID();
		reg.beginEditing(newTxn);
	}
	
	/** This method creates a new txn on the given date and with the specified parameters*/
	public ParentTxn createNewTransaction(final Account txAcct, int date, String description, long amount) {
		// The parent belongs to this panel's account. The single split moves the given amount to
		// txAcct and carries the same description.
		ParentTxn txn = ParentTxn.makeParentTxn(book, date, date, System.currentTimeMillis(), "", acct, description, "", -1, (byte) 40);
		SplitTxn splitTxn = 
		  SplitTxn.makeSplitTxn(txn, amount, amount, -1.0, txAcct, description, -1, (byte) 40);
		
		txn.addSplit(splitTxn);
		reg.beginEditing(txn);
		return txn;
	}
	
	/** sets the currently selected transaction and returns true if the txn was found */
	public boolean setCurrentTransaction(AbstractTxn txn) {
		// A transaction whose parent has a negative old ID is opened for editing rather than only
		// selected.
		if(txn.getParentTxn().getOldTxnID() < 0) 
			return reg.beginEditing(txn);
		return reg.setCurrentTxn(txn);
	}
	
	/** This method is called by the AccountPanel when the user traverses in to this panel */
	public void activate() {
		// The download callback is set on activation, so it targets whichever panel is currently
		// shown.
		mainPanel.mainFrame.mainMenu.downloadTxnsAction.setCallback(this::downloadTransactions);
		reg.scrollToLogicalPosition();
		updateOnlineStatus();
		deactivateBrowserPanel();
	}

	private ReconcilerWindow reconcilerWindow = null;

	/** open the new reconcile window */
	private void reconcileAccount() {
		// if the window is already open, just bring it to the foreground
		if(reconcilerWindow!=null && reconcilerWindow.isActive()) {
			reconcilerWindow.toFront();
			reconcilerWindow.requestFocus();
			return;
		}

		// The old reference is cleared first, so a cancelled pre-reconcile dialog leaves no window
		// reference behind.
		reconcilerWindow = null;
		PreReconcilerWindow preRecWin = new PreReconcilerWindow(mdGUI, mainPanel.mainFrame, acct, true);
		preRecWin.setVisible(true);
		// The decision is read right after setVisible, which relies on the pre-reconcile dialog
		// returning only once it has been closed.
		if(preRecWin.wasCancelled()) return;
		
		// otherwise, create and show the window
		reconcilerWindow = new ReconcilerWindow(mdGUI, acct, preRecWin.getEndBalance(), preRecWin.getRecursive(), preRecWin.getAsOfDate(), this);
		reconcilerWindow.setVisible(true);
		// bring it to the foreground on the EDT
		SwingUtilities.invokeLater(() -> {
			reconcilerWindow.toFront();
			reconcilerWindow.requestFocus();
		});
	}
  
	/** Called from popup menu and action button */
	public void actionPerformed(ActionEvent evt) {
		if(mainPanel.mainFrame.mainMenu.newTxnAction.matchesCommand(evt)) {
				createNewTransaction();
		}
		else if(mainPanel.mainFrame.mainMenu.reconcileAction.matchesCommand(evt)) {
	    reconcileAccount();
		}
		else if(mainPanel.mainFrame.mainMenu.printChecksAction.matchesCommand(evt)) {
			mdGUI.showPrintChecksWindow(mainPanel.mainFrame, acct);
		}
		else if(mainPanel.mainFrame.mainMenu.printTxnsAction.matchesCommand(evt)) {
			reg.printRegister(acct.getFullAccountName());
		}
		else if(mainPanel.mainFrame.mainMenu.openWebsiteAction.matchesCommand(evt)) {
			mdGUI.showAccountWebsite(this);
		}
		else if(mainPanel.mainFrame.mainMenu.setupOnlineAction.matchesCommand(evt)) {
			mdGUI.setupOnlineBanking(this);
		}
		else if(mainPanel.mainFrame.mainMenu.setupOnlineBPAction.matchesCommand(evt)) {
			mdGUI.setupOnlineBillpay(this);
		}
		else if(mainPanel.mainFrame.mainMenu.showOnlineBPAction.matchesCommand(evt)) {
			mdGUI.showOnlineBills(this);
		}
		else if(mainPanel.mainFrame.mainMenu.forgetPasswdsAction.matchesCommand(evt)) {
			mdGUI.getOnlineManager().clearAuthenticationCache();
		}
		else if(mainPanel.mainFrame.mainMenu.sendOnlineBPAction.matchesCommand(evt)) {
		  // call the send BP runnable on the bg thread
		  mdGUI.getMain().getBackgroundThread().runOnBackgroundThread(new SendBPRunnable(getAccount()));
		}
		else {
			// Commands that match none of the menu actions are only logged.
			System.err.println(String.valueOf(evt));
		}
	}
	
	/**
	 * Runnable dispatched to the BG thread to send BillPay information
	 */
	private class SendBPRunnable implements Runnable {
	  private Account acct;
	  
	  SendBPRunnable(Account acct) {
	    this.acct = acct;
	  }
	  
	  /**
	   * This runs on the background thread. Payments are synced here, and the dialog is built
	   * later on the EDT.
	   */
	  public void run() {
      // A local copy is made so the lambda below uses one fixed account reference.
      final Account account = acct;
      // if we don't have an account, don't do anything
      if(account==null) return;
      // if the account doesn't have support for bill payment, return
      final OnlineService bpSvc = account.getBillPayFI();
      // Nothing is done when the account has no bill-pay service or the service lacks the required
      // message set.
      if(bpSvc==null || !bpSvc.supportsMsgSet(9)) return;
      
      // show the dialog on the EDT
      final MDAccountProxy onlineAccount = new MDAccountProxy(account, true);
      mdGUI.getOnlineManager().syncPayments(bpSvc, onlineAccount);
      SwingUtilities.invokeLater(() -> {
        PaymentPane pmtPane = new PaymentPane(mdGUI, onlineAccount, mdGUI.getOnlineManager(), bpSvc);
        OKButtonWindow win = new OKButtonWindow(mdGUI, mainPanel.mainFrame, mainPanel.mainFrame.mainMenu.sendOnlineBPAction.getName(), null, 3);
        win.getButtonPanel().getOKButton().setText(mdGUI.getStr("send_payment"));
        // The dialog is shown again until it is cancelled (result 2) or a payment produces a
        // transaction. A null payment result keeps the user in the dialog.
        while(true) {
          int result = win.showDialog(pmtPane.getPanel());
          // the dialog was cancelled
          if(result==2) break;
          ParentTxn txn = pmtPane.doPayment();
          // if the payment was sent, display the txn
          if(txn!=null) {
            // The sent payment is scrolled into view in this panel's register.
            reg.ensureTxnIsVisible(txn);
            break;
          }
        }
      });
	  }
	}
}
