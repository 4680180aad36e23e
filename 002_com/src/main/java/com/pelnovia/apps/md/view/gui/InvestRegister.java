/*
 * Shows one account's transactions in a register, with a row of filter buttons above it and a
 * panel below that can hold a view of downloaded transactions. The constructor lays out these
 * three rows; setAccount then gives the register its base search, column-preference key and start
 * balance, and printRegister needs it to have run. updateSearch layers typed words on top of that
 * base search. showOnlineTxns and hideOnlineTxns switch the register between editable use and a
 * read-only state while the downloaded view is open. goingAway saves column widths and the chosen
 * filter before closing that view.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.OnlineTxnList;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.TxnSearch;
import com.pelnovia.apps.md.view.gui.txnreg.DownloadedTxnsView;
import com.pelnovia.apps.md.view.gui.txnreg.InvestRegisterType;
import com.pelnovia.apps.md.view.gui.txnreg.OnlineTxnStatusPanel;
import com.pelnovia.apps.md.view.gui.txnreg.TxnDetailsPanel;
import com.pelnovia.apps.md.view.gui.txnreg.TxnFilterPanel;
import com.pelnovia.apps.md.view.gui.txnreg.TxnInfoPanel;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegister;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegisterType;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;

import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JToggleButton;

public class InvestRegister extends AccountDetailPanel
{

  private Account account;
  private TxnSearch txnSearch;
  private TxnRegisterType registerType;
  private TxnRegister reg;
  private TxnFilterPanel filterPanel;
  private ButtonGroup filterButtonGroup;
  private JPanel onlinePanel;
  private DownloadedTxnsView onlineTxnView = null;
  private OnlineTxnStatusPanel onlineStatus;
  private String colPrefs = null;
  private InvestAccountDetailPanel invstPanel;

  public InvestRegister(AccountPanel panel, final InvestAccountDetailPanel invstPanel)
  {
    super(panel);
    this.invstPanel = invstPanel;
    GridBagLayout gridbag = new GridBagLayout();
    setLayout(gridbag);
    // The anonymous register type turns on online reconciliation for this register.
    registerType = new InvestRegisterType(mdGUI) {
      public boolean enableOnlineReconcilation() {
        return true;
      }


    };
    // The register is built before the detail and status panels because both are handed reg.
    reg = new TxnRegister(mdGUI, this.book, registerType);
    reg.setDetailPanels(Arrays.asList(new TxnInfoPanel[] { new TxnDetailsPanel(mdGUI, reg) }));
    onlineStatus = new OnlineTxnStatusPanel(mdGUI, reg);
    filterPanel = new TxnFilterPanel(mdGUI);
    filterButtonGroup = new ButtonGroup();
    ArrayList<Action>filterActions = new ArrayList<Action>();
    // Each action's command string names its filter; "all", used first here, is also the fallback
    // filter that setAccount restores.
    filterActions.add(makeFilterAction(TxnRegister.allTxnFilter, "all"));
    filterActions.add(makeFilterAction(TxnRegister.newTxnFilter, "new"));
    filterActions.add(makeFilterAction(TxnRegister.unclearedTxnFilter, "uncleared"));
    filterActions.add(makeFilterAction(TxnRegister.lastThirtyTxnFilter, "last30"));
    filterActions.add(makeFilterAction(TxnRegister.lastSixtyTxnFilter, "last60"));
    filterActions.add(makeFilterAction(TxnRegister.thisMonthTxnFilter, "thismonth"));
    filterActions.add(makeFilterAction(TxnRegister.thisYearTxnFilter, "thisyear"));
    filterPanel.addRightSideButton(mainPanel.mainFrame.mainMenu.newTxnAction);
    // Putting every returned toggle button in one ButtonGroup keeps only one filter selected at a
    // time.
    for (JToggleButton button : filterPanel.setFilterActions(filterActions))
      filterButtonGroup.add(button);
    onlinePanel = new JPanel(new BorderLayout());
    add(filterPanel, GridC.getc(0, 0).wx(1f).fillboth());
    add(reg, GridC.getc().xy(0, 1).wxy(1f, 1f).fillboth());
    add(onlinePanel, GridC.getc().xy(0, 2).fillx());
    preferencesUpdated();
  }

  public void printRegister()
  {
    reg.printRegister(account.getFullAccountName());
  }

  /**
   * True only while the downloaded-transaction view is open.
   */
  boolean showingDownloadedTxns()
  {
    return onlineTxnView != null;
  }

  /**
   * Firing the action swaps only the register's secondary filter, so the account search from
   * setAccount or updateSearch stays in force; the button text comes from filter.toString().
   */
  private MDAction makeFilterAction(final TxnSearch filter, String actionCommand)
  {
    MDAction filterAction = new MDAction(mdGUI, filter.toString(), actionCommand, null) {
      public void actionPerformed(ActionEvent evt) {
        reg.setSecondaryFilter(filter);
      }

    };
    return filterAction;
  }

  /**
   * Returns true at once if the view is already open. Returns false with nothing changed when
   * there is no account, no downloaded transactions, or pending edits cannot be saved.
   */
  public synchronized boolean showOnlineTxns()
  {
    if (onlineTxnView != null)
      return true;
    if (account == null)
      return false;
    OnlineTxnList txns = account.getDownloadedTxns();
    if ((txns == null) || (txns.getTxnCount() <= 0))
      return false;
    if (!reg.saveEditsIfDifferentFrom(null))
      return false;
    // Edits are cancelled and the register locked before the view is built, so the register stays
    // read-only while the view is open.
    reg.cancelEdits();
    reg.setEditable(false);
    onlineTxnView = new DownloadedTxnsView(mdGUI, this, reg, txns, account, mdGUI.getOnlineManager());

    onlinePanel.removeAll();
    onlinePanel.add(onlineTxnView.getComponent());
    // The view's default button becomes the root pane's default, so Enter activates it.
    getRootPane().setDefaultButton(onlineTxnView.getDefaultButton());
    invstPanel.updateNotifications();
    validate();
    return true;
  }

  /**
   * With no view open, this only clears the panel and refreshes notifications. Otherwise the view
   * may refuse through goingAway, and then false is returned with nothing changed.
   */
  public synchronized boolean hideOnlineTxns()
  {
    if (onlineTxnView == null) {
      onlinePanel.removeAll();
      invstPanel.updateNotifications();
      return true;
    }
    if (!onlineTxnView.goingAway())
      return false;
    getRootPane().setDefaultButton(null);
    onlinePanel.removeAll();
    onlineTxnView = null;
    // Dropping the extra transaction and re-enabling editing undoes what the view set up.
    reg.setExtraTxn(null);
    reg.setEditable(true);
    invstPanel.updateNotifications();
    validate();
    return true;
  }

  public Account getAccount()
  {
    return account;
  }

  public void activate()
  {
    reg.scrollToLogicalPosition();
  }

  /**
   * The column-preference key follows the account type: an investment account gives "invest", and
   * types not listed keep "none". newAccount must not be null, because its type is read at once.
   */
  public synchronized void setAccount(Account newAccount)
  {
    account = newAccount;
    txnSearch = new TxnAccountSearch(newAccount);
    colPrefs = "none";
    switch (account.getAccountType()) {
      case BANK: 
        colPrefs = "bank";
        break;
      case CREDIT_CARD: 
        colPrefs = "cc";
        break;
      case INVESTMENT: 
        colPrefs = "invest";
        break;
      case SECURITY: 
        colPrefs = "security";
        break;
      case LOAN: 
        colPrefs = "loan";
        break;
      case ASSET: 
      case LIABILITY: 
      case EXPENSE: 
      case INCOME: 
        colPrefs = "misc";
    }

    reg.setTxnSearch(txnSearch);
    // Restores the filter that goingAway saved for this account, or "all".
    filterPanel.selectFilter(account.getPreference("sel_invreg_filter", "all"));
    reg.setPreferencesKey(colPrefs);
    reg.setStartBalance(newAccount.getStartBalance(), newAccount.balanceIsNegated());
    hideOnlineTxns();
    invstPanel.updateNotifications();
  }

  /**
   * The argument is ignored; the balance is reloaded from the current account.
   */
  public void accountBalanceChanged(Account acct)
  {
    reg.setStartBalance(this.account.getStartBalance(), this.account.balanceIsNegated());
  }

  public boolean goingAway()
  {
    if ((account != null) && (colPrefs != null)) {
      String colWidthStr = reg.getColumnPreferences();
      // Widths are stored twice: under the account number, and under the type key, for example
      // "col_widths.invest".
      prefs.setSetting("col_widths." + account.getAccountNum(), colWidthStr);
      prefs.setSetting("col_widths." + colPrefs, colWidthStr);
      account.setPreference("sel_invreg_filter", filterPanel.getSelectedFilter());
    }
    if (!hideOnlineTxns())
      return false;
    // The result is whatever the register reports when its current transaction is cleared.
    return reg.setCurrentTxn(null);
  }

  public TxnRegister getRegister()
  {
    return reg;
  }

  public void goneAway()
  {
    reg.goneAway();
  }

  /**
   * Every whitespace-separated word adds one criterion after the base account search, and the
   * criteria are combined with grouping 2. A word that StringUtils.isNumeric accepts gets the
   * numeric criterion, which also takes the decimal char. A blank or all-space string restores the
   * plain account search.
   */
  public void updateSearch(String searchStr)
  {
    searchStr = searchStr.trim();
    if (searchStr.length() > 0) {
      AggregateTxnSearch newSearch = new AggregateTxnSearch();
      newSearch.setGrouping((byte)2);
      newSearch.addCriteria(txnSearch);

      StringTokenizer tokenizer = new StringTokenizer(searchStr);
      while (tokenizer.hasMoreTokens()) {
        String str = tokenizer.nextToken();
        if (str == null)
          break;
        str = str.trim();
        if (str.length() <= 0)
          continue;
        if (StringUtils.isNumeric(str))
          newSearch.addCriteria(new GenericTxnSearch(70, str, prefs.getDecimalChar()));
        else
          newSearch.addCriteria(new GenericTxnSearch(50, str));
      }
      reg.setTxnSearch(newSearch);
    } else {
      reg.setTxnSearch(txnSearch);
    }
  }

  public boolean setCurrentTransaction(AbstractTxn txn)
  {
    return reg.setCurrentTxn(txn);
  }

  public synchronized void createNewTransaction()
  {
    // The new transaction uses lastTxnDate for both of its dates and belongs to this account.
    reg.beginEditing(ParentTxn.makeParentTxn(this.book, this.lastTxnDate, this.lastTxnDate, System.currentTimeMillis(), "", this.account, "", "", -1L, (byte)40));
  }

  public void requestFocus()
  {
    // Focus goes to the register once it exists, otherwise to the panel itself.
    System.err.println("register requesting focus...");
    if (reg != null)
      reg.requestFocus();
    else
      super.requestFocus();
  }
}
