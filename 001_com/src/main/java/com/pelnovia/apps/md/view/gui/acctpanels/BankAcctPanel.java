/*
 * Shows one account's transaction register with a filter bar, a split/combined view toggle and a
 * divider label counting unconfirmed transactions. setAccount builds three searches bound to the
 * account (confirmed, unconfirmed and all), loads column preferences, and then calls setSplitView
 * to put either the confirmed/unconfirmed pair or the all-transactions search into the register.
 * The filter chosen from the filter menu or from makeFilterAction is kept in txnFilter, and
 * updateSearch joins it with the search text as the register's secondary filter. The account-bound
 * searches exist only after setAccount, so it must run before the split toggle is used.
 */
package com.pelnovia.apps.md.view.gui.acctpanels;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountListener;
import com.zaltaria.pelnovia.model.OnlineService;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnSearch;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.view.gui.AccountDetailPanel;
import com.pelnovia.apps.md.view.gui.AccountPanel;
import com.pelnovia.apps.md.view.gui.MDAccountProxy;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.OKButtonPanel;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.apps.md.view.gui.OKButtonWindow;
import com.pelnovia.apps.md.view.gui.PreReconcilerWindow;
import com.pelnovia.apps.md.view.gui.ReconcilerWindow;
import com.pelnovia.apps.md.view.gui.RegisterFilterManager;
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

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * setAccount registers the panel as an AccountListener with the book, and goneAway removes it. As
 * a ListSelectionListener, it is added to the register in activate.
 */
public class BankAcctPanel extends AccountDetailPanel implements AccountListener, ListSelectionListener {
  protected Account acct;
  protected TxnRegister reg;
  /**
   * The base search passed to searchFromString. It is null until setAccount sets it to
   * acctTxnsSearch.
   */
  private TxnSearch txnSearch;

  /**
   * Key for the register's column preferences. It stays null until setAccount, and goingAway
   * checks it before saving.
   */
  private String colPrefs = null;

  private final TxnFilterPanel filterPanel;
  private final RegisterFilterManager filterManager;
  private final JButton filterButton;

  private JLabel dividerLabel;

  protected TxnRegisterType registerType;

  /**
   * The filter chosen by the user. It is applied both in updateSearch and whenever setSplitView
   * swaps the register's searches, so a view change keeps the chosen filter.
   */
  private TxnSearch txnFilter;
  /**
   * Rebuilt on each setAccount. Confirmed plus unconfirmed together match exactly what
   * acctTxnsSearch matches.
   */
  private TxnSearch confirmedTxnsSearch;
  private TxnSearch unconfirmedTxnsSearch;
  private TxnSearch acctTxnsSearch;
  private JPanel regPanel;
  private MDAction toggleSplitViewAction;

  private final AtomicBoolean _loading = new AtomicBoolean(false);

  public BankAcctPanel(AccountPanel panel, Account.AccountType acctType) {
    super(panel);
    setOpaque(false);

    JPanel onlinePanel = new JPanel(new BorderLayout());
    registerType = new TxnRegisterType(mdGUI);
    registerType.setPostEditModifier(new DefaultPostEditTxnModifier());
    // Created after registerType so that the post-edit modifier is already set when the register
    // receives it.
    reg = new TxnRegister(mdGUI, book, registerType);
    reg.setDetailPanels(
        Arrays.asList(new TxnInfoPanel[]{
            new OnlineTxnStatusPanel2(mdGUI, mainPanel.mainFrame, reg),
            new TxnDetailsPanel(mdGUI, reg)
        })
    );

    // Toggles between the split and the combined register view.
    toggleSplitViewAction = new MDAction(mdGUI, null, evt -> setSplitView(!reg.isSecondaryListVisible()));
    // Must follow creation of both reg and the action, because it reads the register's split state
    // and updates the action's icon.
    updateSplitViewButton();

    // The divider shows the number of unconfirmed transactions.
    this.dividerLabel = new JLabel(" ", SwingConstants.CENTER);
    reg.setDividerComponent(this.dividerLabel);

    txnFilter = TxnRegister.allTxnFilter; // start with everything showing
    filterPanel = new TxnFilterPanel(mdGUI);

    downloadButton = filterPanel.addLeftSideButton(downloadAction);
    filterManager = new RegisterFilterManager(mdGUI);
    // Stores the new filter, then reapplies it with the current search text, so changing the
    // filter does not drop an active text search.
    filterManager.setCallback((filterName, searchFilter) -> {
      txnFilter = searchFilter;
      updateSearch(thisPanel.getMainPanel().getSearchText().trim());
    });
    // The empty updateUI override stops look-and-feel changes from replacing this button's UI
    // delegate.
    filterButton = new JButton(filterManager.mainAction.callback(e -> showFilterMenu())) {
      public void updateUI() {}
    };
    filterPanel.setCenterPanelButton(filterButton);

    filterPanel.addRightSideButton(mainPanel.mainFrame.mainMenu.newTxnAction);
    filterPanel.addRightSideButton(toggleSplitViewAction).setBorder(PelnoviaLAF.emptyBorder);

    regPanel = new JPanel(new GridBagLayout());
    // Rows of the grid: the filter bar is in row 0 across two columns, the online panel in row 1,
    // and the register in row 3, which takes all extra width and height.
    regPanel.add(this.filterPanel, GridC.getc(0, 0).wx(1f).colspan(2).fillboth());
    regPanel.add(onlinePanel, GridC.getc(0, 1).fillx());
    regPanel.add(this.reg, GridC.getc().xy(0, 3).wxy(1f, 1f).fillboth());
    setDetailPanel(regPanel);
    // Called last, because preferencesUpdated sets the background of regPanel, which must already
    // exist.
    preferencesUpdated();
  }

  public TxnRegister getRegister() {
    return reg;
  }

  private void showFilterMenu(){
    filterManager.chooseFilter(filterButton);
  }

  /** An action that makes the given search this register's filter, as a choice in the filter menu does. */
  public MDAction makeFilterAction(final TxnSearch filter, String actionCommand) {
    // The action's label comes from the filter's toString.
    MDAction action = MDAction.make(filter.toString()).callback(e -> {
      txnFilter = filter;
      updateSearch(thisPanel.getMainPanel().getSearchText().trim());
    });
    action.putValue(Action.ACTION_COMMAND_KEY, actionCommand);
    return action;
  }

  private void updateSplitViewButton() {
    boolean isSplit = reg.isSecondaryListVisible();
    // The icon shows the view a click switches to. When the split view is showing, it offers the
    // combined icon.
    String imageID = isSplit ? "/com/pelnovia/apps/md/view/gui/icons/reg_combined.png"
        : "/com/pelnovia/apps/md/view/gui/icons/reg_split.png";
    this.toggleSplitViewAction
        .tooltip(isSplit ? mdGUI.strings().tooltip_hide_split_register : mdGUI.strings().tooltip_show_split_register)
        .putValue(Action.SMALL_ICON, mdGUI.getImages().getIconWithColor(imageID, mdGUI.getColors().filterBarFG));
  }

  private void setSplitView(boolean splitView) {
    // Save selected transactions
    AbstractTxn[] selectedTxns = reg.getSelectedTxns();
    if (splitView) {
      // Split view puts confirmed transactions in the main list and unconfirmed ones in the
      // secondary list. Combined view puts every account transaction in the main list and
      // noTxnFilter in the second.
      reg.setTxnSearch(this.confirmedTxnsSearch, this.unconfirmedTxnsSearch);
      reg.setSecondaryFilter(this.txnFilter);
      reg.setSecondaryListVisible(true);
    } else {
      reg.setTxnSearch(this.acctTxnsSearch, TxnRegister.noTxnFilter);
      reg.setSecondaryFilter(this.txnFilter);
      reg.setSecondaryListVisible(false);
    }
    // Restore selected transactions
    reg.setSelectedTransactions(selectedTxns);
    updateSplitViewButton();
  }


  public void updateSearch(String searchStr){
    // The visible set may change here, so the balance label is refreshed afterwards.
    reg.setSecondaryFilter(searchFromString(searchStr, txnSearch, txnFilter));
    this.mainPanel.updateBalanceLabel();
  }

  public synchronized void setAccount(Account acct) {
    this._loading.set(true);
    this.acct = acct;
    // The account is compared by identity (==) with the acct argument captured here. A transaction
    // counts as confirmed when isNew is false. None of the three searches claims matchesAll.
    this.confirmedTxnsSearch = new TxnSearch(){
      public boolean matches(Txn txn) {
        return txn.getAccount() == acct && !txn.isNew();
      }
      public boolean matchesAll() {return false;}
    };
    this.unconfirmedTxnsSearch = new TxnSearch(){
      public boolean matches(Txn txn){return txn.getAccount() == acct && txn.isNew();}
      public boolean matchesAll(){return false;}
    };
    this.acctTxnsSearch = new TxnSearch(){
      public boolean matches(Txn txn){return txn.getAccount() == acct;}
      public boolean matchesAll(){return false;}
    };
    this.txnSearch = this.acctTxnsSearch;
    this.registerType.setColumnIDsForAcct(acct);
    // The value "none" stays for any account type that the switch does not list.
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
    }
    // Registered once per setAccount call. goneAway is the matching removal.
    book.addAccountListener(this);
    reg.setStartBalance(acct.getStartBalance(), acct.balanceIsNegated());
    filterManager.setAcct(acct);
    reg.loadPreferences(acct, colPrefs);

    // Update register to show either split or combined view
    this.setSplitView(this.reg.isSecondaryListVisible());
    // force search text field to update when viewing a different account
    mainPanel.resetSearchField("", true);
    this.mainPanel.updateBalanceLabel();
    updateNotifications();
    this._loading.set(false);
  }

  /**
   *  Get the Account referenced in this GUI component
   */
  public Account getAccount() {
    return acct;
  }

  public boolean showOnlineTxns(){
    return false;
  }

  public void accountModified(Account account) {
    // only react to modifications of this panel's account
    if(acct!=null && acct.equals(account)) updateOnlineStatus();
  }

  /**
   * Balance notifications only enqueue work here, and reallyRefresh does the actual update.
   */
  final private CollapsibleRefresher refresher = new CollapsibleRefresher(this::reallyRefresh);

  public void accountBalanceChanged(Account acct) {
    refresher.enqueueRefresh();
  }

  private void reallyRefresh() {
    // Uses the panel's own account rather than the one that was notified, so any balance change in
    // the book refreshes this register.
    reg.setStartBalance(acct.getStartBalance(), acct.balanceIsNegated());
    mainPanel.updateBalanceLabel();
    updateNotifications();
  }

  public void accountDeleted(Account parentAcct, Account delAcct) {
    // means nothing really
  }

  public void accountAdded(Account parent, Account a) {
    // nothing to do for these
  }

  public void preferencesUpdated() {
    super.preferencesUpdated();
    reg.preferencesUpdated();
    regPanel.setOpaque(true);
    regPanel.setBackground(colors.filterBarBG);
  }

  @Override
  public void valueChanged(ListSelectionEvent e) {
    this.mainPanel.updateBalanceLabel();
  }

  private void updateNotifications(){
    int numUnconfirmedTxns = acct.getUnconfirmedTxnCount();
    // For example, a count of 1 selects "1_unconfirmed_txn". A count of 0 or 3 selects the plural
    // key, and its {count} is replaced by "0" or "3".
    String newTxnsText = mdGUI.getStr(numUnconfirmedTxns == 1 ? "1_unconfirmed_txn" : "n_unconfirmed_txns");
    newTxnsText = StringUtils.replaceAll(newTxnsText, "{count}", String.valueOf(numUnconfirmedTxns));
    this.dividerLabel.setText(newTxnsText);
  }

  // leaving this account to see another
  public boolean goingAway(){
    // Preferences are saved only after an account has been loaded, since colPrefs is set in
    // setAccount.
    if (acct != null && colPrefs != null) {
      reg.savePreferences();
    }
    return true;
  }

  // gone from the mainPanel
  public void goneAway(){
    reg.goneAway();
    // Unregistering stops account events from reaching a panel that is no longer shown.
    book.removeAccountListener(this);
    cleanUp();
  }

  /**
   *  Called when the user clicks on the register to create a
   *  new transaction.  Starts editing a new, blank transaction
   *  in this account.
   */
  public void createNewTransaction() {
    // Both date arguments use lastTxnDate, and the account and description fields start empty
    // apart from acct.
    ParentTxn newTxn = ParentTxn.makeParentTxn(book, lastTxnDate, lastTxnDate, System.currentTimeMillis(), "", acct, "", "", -1, (byte) 40);
    newTxn.getUUID(); // generate a uuid right away for this upstart txn

    reg.beginEditing(newTxn);
  }

  public ParentTxn createNewTransaction(Account category, int datePosted, String description, long amount) {
    ParentTxn txn = ParentTxn.makeParentTxn(book, datePosted, datePosted, System.currentTimeMillis(), "", acct, description, "", -1, (byte) 40);
    // A single split carries the full amount to the given category.
    SplitTxn splitTxn = SplitTxn.makeSplitTxn(txn, amount, amount, -1, category, description, -1, (byte) 40);
    txn.addSplit(splitTxn);
    reg.beginEditing(txn);
    return txn;
  }

  /**
   *  Called when a mainPanel wants to edit a transaction.
   */
  public boolean setCurrentTransaction(AbstractTxn txn) {
    if(txn.getParentTxn().getOldTxnID() < 0)
      return reg.beginEditing(txn); // the txn is new, in which case, allow the txn to be edited or deleted
    return reg.setCurrentTxn(txn);
  }

  public void activate() {
    reg.scrollToLogicalPosition();
    // After this, selection changes in the register call valueChanged, which refreshes the balance
    // label.
    reg.addSelectionListener(this);
    updateOnlineStatus();
  }

  private ReconcilerWindow reconcilerWindow = null;

  public void reconcileAccount() {
    // An active reconciler window is reused. Otherwise the reference is cleared and the
    // pre-reconcile step runs first.
    if(reconcilerWindow!=null && reconcilerWindow.isActive()){
      reconcilerWindow.toFront();
      reconcilerWindow.requestFocus();
    }
    else {
      reconcilerWindow = null;
      PreReconcilerWindow preReconcilerWin = new PreReconcilerWindow(
          mdGUI, mainPanel.mainFrame, acct, true
      );
      preReconcilerWin.setVisible(true);
      // If the pre-reconcile step is cancelled, reconcilerWindow stays null.
      if (!preReconcilerWin.wasCancelled()) {
        reconcilerWindow = new ReconcilerWindow(mdGUI,
            acct,
            preReconcilerWin.getEndBalance(),
            preReconcilerWin.getRecursive(),
            preReconcilerWin.getAsOfDate(), this);

        reconcilerWindow.setVisible(true);
        // Bringing the window forward is deferred to a later event, so it runs after the current
        // event handling has finished.
        SwingUtilities.invokeLater(() -> {
          reconcilerWindow.toFront();
          reconcilerWindow.requestFocus();
        });
      }
    }
  }

  public void printRegister() {
    reg.printRegister(acct.getFullAccountName());
  }

  public void sendOnlineBillPayment() {
    // Payment syncing runs on the background thread, and the payment dialog is then built on the
    // Swing event thread.
    mdGUI.getMain().getBackgroundThread().runOnBackgroundThread(new SendBPRunnable(getAccount()));
  }

  private class SendBPRunnable implements Runnable {
    private final Account acct;

    SendBPRunnable(Account acct) {
      this.acct = acct;
    }
    public void run() {
      Account account = acct;
      if(account == null) return;

      // pull the BPIF from the account
      OnlineService bpSvc = account.getBillPayFI();
      // Nothing happens when the account has no bill pay service or that service does not support
      // message set 9.
      if(bpSvc == null || !bpSvc.supportsMsgSet(9)) return;

      final var onlineAccount = new MDAccountProxy(account, true);
      mdGUI.getOnlineManager().syncPayments(bpSvc, onlineAccount);

      // The pane is created after syncPayments returns, so it is built from the synced account
      // proxy.
      SwingUtilities.invokeLater(
          () -> {
            var pmtPane = new PaymentPane(mdGUI, onlineAccount, mdGUI.getOnlineManager(), bpSvc);
            // Shows the dialog again after each failed payment. It ends on ANSWER_CANCEL or after
            // a payment succeeds, which is then made visible in the register. A closed window is
            // disposed, so each showing gets a new one.
            while(true) {
              OKButtonWindow win = new OKButtonWindow(
                  mdGUI,
                  mainPanel.mainFrame, mainPanel.mainFrame.mainMenu.sendOnlineBPAction.getName(), null, OKButtonPanel.QUESTION_OK_CANCEL);
              win.getButtonPanel().getOKButton().setText(mdGUI.getStr("send_payment"));
              int result = win.showDialog(pmtPane.getPanel());
              if(result == OKButtonPanel.ANSWER_CANCEL) {
                return;
              }
              ParentTxn txn = pmtPane.doPayment();
              if(txn==null){
                // payment failed, show the dialog again
                continue;
              }
              // otherwise, we're done
              reg.ensureTxnIsVisible(txn);
              break;
            }
          }
      );

    }
  }



}
