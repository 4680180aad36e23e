/*
 * Builds a reconciliation report for one bank or credit-card account from a configuration panel of
 * account, beginning and ending balance, as-of date and option checkboxes. getConfigPanel creates
 * those widgets and must run before the rest; setParameters calls it first and then loads saved
 * settings into the widgets. onAccountChanged keeps the currency, beginning balance and as-of date
 * in step with the chosen account. generate reads the widgets, sorts the account's transactions
 * into uncleared and other sets by status, adds header, transaction, subtotal, total, balance and
 * difference rows, and stores the settings it used with the report.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.InvestUtil;
import com.zaltaria.pelnovia.model.OnlineTxnList;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.zaltaria.pelnovia.model.TxnSet;
import com.zaltaria.pelnovia.model.TxnSortOrder;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.AccountRegTxnListModel;
import com.pelnovia.apps.md.view.gui.MDURLUtil;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JDateField;
import com.pelnovia.util.UiUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Tool for generating a report of uncleared transactions for a given
 * account.  This report can be configured for use with a specific account.
 */
public class ReconciliationReport extends SearchReport {
  
  /**
   * Every row array in this class is COLUMN_COUNT long, and the *_COLUMN indexes 0 to 7 must match
   * the header order built in createReport.
   */
  private static final int COLUMN_COUNT   = 8;
  private static final int DATE_COLUMN        = 0;
  private static final int CHECK_COLUMN       = 1;
  private static final int DESCRIPTION_COLUMN = 2;
  private static final int CATEGORY_COLUMN    = 3;
  private static final int TAGS_COLUMN        = 4;
  private static final int CLEARED_COLUMN     = 5;
  private static final int PAYMENT_COLUMN     = 6;
  private static final int DEPOSIT_COLUMN     = 7;

  /**
   * Offers only accounts accepted by the filter built in getConfigPanel, and null selection is
   * turned off there.
   */
  private AccountSelector accountSelector;
  
  /**
   * Read-only and refilled from the account's cleared balance; endBalanceField holds the target
   * balance the user types in.
   */
  private JCurrencyField    beginBalanceField;
  private JCurrencyField    endBalanceField;
  private JDateField        asOfDateField;
  private JCheckBox         includeReconciling;
  private JCheckBox         recurseCheckbox;
  private JCheckBox         twoLineBox;
  
  /**
   * Set at the start of generate and read by addTransaction to build the category text of
   * multi-split rows, so they must be loaded before any transaction row is added.
   */
  private String _splitLabel1;
  private String _splitLabel2;
  
  public ReconciliationReport() {
    super();
  }

  public String getName() {
    return mdGUI.getStr("report_reconciliation");
  }

  /**
   * Returns the cached panel unless reset is requested or no panel exists yet, so later calls keep
   * existing widgets and their values.
   */
  protected synchronized JPanel getConfigPanel(boolean reset) {
    if( !reset && configPanel != null ) {
      return configPanel;
    }

    super.setupConfigPanel(reset);
    
    UserPreferences prefs = mdGUI.getMain().getPreferences();
    
    // The grouping separator is taken as the opposite of the decimal character: ',' as decimal
    // gives '.', anything else gives ','.
    char comma = ((dec==',') ? '.' : ',');
    
    // create options
    AcctFilter search = new AcctFilter() {
      // Accepts only BANK and CREDIT_CARD accounts, so every other account type is left out of the
      // selector.
      public boolean matches(Account acct) {
        return (acct.getAccountType() == Account.AccountType.BANK ||
                acct.getAccountType() == Account.AccountType.CREDIT_CARD);
      }
      
      public String format(Account acct) {
        // A null account is shown as the literal text "null" rather than throwing.
        if( acct==null ) { return "null"; }
        return acct.getFullAccountName();
      }
    };
    accountSelector = new AccountSelector(mdGUI, book, search, book.getRootAccount());
    accountSelector.setNullSelectionAllowed(false);
    // If no account passes the filter the selection stays null, so the root account is used below
    // so that a currency can still be read.
    accountSelector.selectFirstAccount();
    Account selectedAccount = accountSelector.getSelectedAccount();
    if( selectedAccount == null ) {
      selectedAccount = book.getRootAccount();
    }
    
    // Account currency type
    CurrencyType currency = selectedAccount.getCurrencyType();
    
    endBalanceField = new JCurrencyField(currency, ctable, dec, comma);
    // The target balance starts at zero until the user or setParameters fills it in.
    endBalanceField.setValue(0l);
    endBalanceField.setAllowQuickDecimal(true);
    endBalanceField.updatePreferences(prefs);
    beginBalanceField = new JCurrencyField(currency, ctable, dec, comma);
    // Not editable because the value is always derived from the account's cleared balance.
    beginBalanceField.setEditable(false);
    
    asOfDateField = new JDateField(prefs.getShortDateFormatter());
    
    // The initial state comes from the gui.recursive_reconcile preference, defaulting to false.
    boolean recurse = prefs.getBoolSetting("gui.recursive_reconcile", false);
    recurseCheckbox = new JCheckBox(mdGUI.getStr("inc_subaccts"), recurse);
    // Toggling only recomputes the beginning balance; the report reads the checkbox again in
    // generate.
    recurseCheckbox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        recursiveSelected();
      }
    });
    
    includeReconciling = new JCheckBox(mdGUI.getStr("include_reconciling"));
    twoLineBox = new JCheckBox(mdGUI.getStr("two_line_mode"));
    
    // now lay out the widgets
    int y = 1;
    // Labels go in grid column 1 and widgets in column 2, and each y++ moves the next pair down
    // one grid row.
    configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI,"report_account")),
            GridC.getc(1,y).label());
    configPanel.add(accountSelector, GridC.getc(2,y++).field());
    
    configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI,"rec_begin_balance")),
            GridC.getc(1,y).label());
    configPanel.add(beginBalanceField, GridC.getc(2,y++).field());
    
    configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI,"rec_end_balance")),
            GridC.getc(1,y).label());
    configPanel.add(endBalanceField, GridC.getc(2,y++).field());
    configPanel.add(recurseCheckbox, GridC.getc(2,y++).field());
    
    configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI,"report_asofdate")),
            GridC.getc(1,y).label());
    configPanel.add(asOfDateField, GridC.getc(2,y++).field());
    JLabel iconPrompt = new JLabel( mdGUI.getImages().getIcon( "/com/pelnovia/apps/md/view/gui/glyphs/txn_status_reconciling.png"), SwingConstants.RIGHT );
    configPanel.add( iconPrompt, GridC.getc(1,y).label());
    configPanel.add(includeReconciling, GridC.getc(2,y++).field());
    configPanel.add(twoLineBox, GridC.getc(2,y++).field());
    
    configPanel.add(Box.createVerticalStrut(2), GridC.getc(2,y).wy(1));

    // Called with false so the first fill keeps the checkbox's preference value; the item listener
    // is attached only afterwards, so this setup does not trigger it.
    onAccountChanged(selectedAccount, false);
    
    accountSelector.addItemListener(new ItemListener() {
      // Later selection changes pass true, which resets the subaccount checkbox to suit the new
      // account.
      public void itemStateChanged(ItemEvent e) {
        Account account = accountSelector.getSelectedAccount();
        onAccountChanged(account, true);
      }
    });
        
    return configPanel;
  }
  
  /**
   * Switches the beginning balance between the recursive and the single-account cleared balance;
   * it relies on a selected account, which null-selection being disallowed is meant to ensure.
   */
  private void recursiveSelected() {
    Account account = accountSelector.getSelectedAccount();
    if( recurseCheckbox.isSelected() ) {
      beginBalanceField.setValue(account.getRecursiveClearedBalance());
    } else {
      beginBalanceField.setValue(account.getClearedBalance());
    }
  }
  
  /**
   * When updateRecursionCheckbox is true, the checkbox is enabled and set from the preference only
   * if the account has subaccounts; otherwise it is cleared and disabled. After that, the
   * currency, beginning balance and as-of date always follow the account.
   */
  private void onAccountChanged(Account account, boolean updateRecursionCheckbox) {
    CurrencyType currency = account.getCurrencyType();

    if( updateRecursionCheckbox ) {
      if( account.getSubAccountCount() > 0 ) {
        boolean recurse = mdGUI.getPreferences().getBoolSetting("gui.recursive_reconcile", false);
        recurseCheckbox.setSelected(recurse);
        recurseCheckbox.setEnabled(true);
      }
      else {
        recurseCheckbox.setSelected(false);
        recurseCheckbox.setEnabled(false);
      }
    }

    beginBalanceField.setCurrencyType(currency);
    // set the beginning balance based on the current recursive setting.
    beginBalanceField.setValue(recurseCheckbox.isSelected()
                               ? account.getRecursiveClearedBalance()
                               : account.getClearedBalance());
    
    
    endBalanceField.setCurrencyType(currency);
    
    // determine the 'as-of' date for this account
    asOfDateField.setDate(getAsOfDateForAccount(account));
  }
  
  /**
   * Returns milliseconds from the first non-zero source in this order: online ledger balance date,
   * the last online transaction update, the latest downloaded transaction under the account, and
   * finally today. Zero means "not found" at each step, so an account with no download data and no
   * downloaded transactions gets today's date.
   */
  private static long getAsOfDateForAccount(Account account) {
    long lastUpdate = 0;
    OnlineTxnList onlineTxns = account.getDownloadedTxns();
    if( onlineTxns != null ) {
      lastUpdate = onlineTxns.getOnlineLedgerBalanceDate();
    }
    
    if( lastUpdate == 0 && onlineTxns != null ) {
      lastUpdate = onlineTxns.getOFXLastTxnUpdate();
    }

    if( lastUpdate == 0 ) {
      int txnDate = 0;
      TransactionSet txns = account.getBook().getTransactionSet();
      // The book's transaction set is locked while it is iterated.
      synchronized( txns ) {
        // Scans every transaction in the book and keeps the largest date int of those that were
        // downloaded and whose account passes account.isAncestorOf.
        for (AbstractTxn txn : txns.iterableTxns()) {
          // only consider downloaded txns
          if( account.isAncestorOf(txn.getAccount()) &&
              txn.getDateInt() > txnDate &&
              TxnUtil.wasTxnDownloaded(txn) )
          txnDate = txn.getDateInt();
        }
      }
      // A txnDate of zero means no match, so it is left for the today fallback below.
      if( txnDate != 0 ) {
        lastUpdate = Util.convertIntDateToLong(txnDate).getTime();
      }
    }
    
    if( lastUpdate == 0 ) {
      lastUpdate = Util.getStrippedDate();
    }
    
    return lastUpdate;
  }
  
  public void setParameters(SyncRecord settings) {
    // getConfigPanel runs before anything else so that the widgets this method sets exist.
    boolean reset = checkForResetSignal(settings);
    getConfigPanel(reset);
    settings = checkForDefaultSettings(settings, reset);

    // The default account is chosen first so that a missing, blank or invalid "accounts" value
    // still leaves a selection.
    accountSelector.selectDefaultAccount();

    if( settings.containsKey("accounts") ) {
      String strAcctId = settings.getStr("accounts","");
      if( !StringUtils.isBlank(strAcctId) ) {
        try {
          // look up the account by its ID number
          int accountId = Integer.valueOf(strAcctId);
          Account accountToSelect = book.getAccountByNum(accountId);
          
          // The containsAccount check stops selection of an account that the selector's filter
          // excluded, such as an account of another type.
          if( accountToSelect != null && accountSelector.containsAccount(accountToSelect) ) {
            accountSelector.setSelectedAccount(accountToSelect);
          }
        } catch( NumberFormatException ex ) { /* not a valid acct ID */ }
      }
    }
    
    // Without a "balance" key the ending balance field keeps whatever value it already had.
    if( settings.containsKey("balance") ) {
      long endBalance = settings.getLong("balance", 0);
      endBalanceField.setValue(endBalance);
    }
    
    // Applied after the account is chosen, so if choosing an account fires the item listener, its
    // reset of this checkbox cannot override the saved value.
    recurseCheckbox.setSelected(settings.getBoolean("include_subaccounts", false));
    
    // A missing "as_of" or the value "today" both give today's date; any other value is parsed by
    // MDURLUtil.getDate, with the field's current date as the fallback.
    if( settings.containsKey("as_of") ) {
      String dateStr = settings.getStr("as_of", "today");
      if( "today".equals(dateStr) ) {
        asOfDateField.setDateInt(Util.getStrippedDateInt());
      } else {
        asOfDateField.setDateInt(MDURLUtil.getDate(settings, "as_of", asOfDateField.getDateInt()));
      }
    } else {
      asOfDateField.setDateInt(Util.getStrippedDateInt());
    }
    
    // Reconciling transactions are included only when the lower-cased flags contain "r", so "cr"
    // includes them and "c" does not; a blank value or a missing key includes them.
    if( settings.containsKey("cleared") ) {
      String clearedSetting = settings.getStr("cleared", "").toLowerCase();
      boolean reconciling = true;
      if( !StringUtils.isBlank(clearedSetting) ) {
        String flags = clearedSetting.toLowerCase();
        reconciling = flags.contains("r");
      }
      includeReconciling.setSelected(reconciling);
    } else {
      // default value... some of these parameters are optional
      includeReconciling.setSelected(true);
    }
    
    // This can also be set by preferences.
    // if it is specified explicitly then we will use what is set
    boolean defaultTwoLine = mdGUI.getPreferences().getBoolSetting("gui.two_line_transactions", false);
    // An explicit "twolines" setting wins; otherwise the gui.two_line_transactions preference is
    // used.
    twoLineBox.setSelected(settings.getBoolean("twolines", defaultTwoLine));

    // Called with false so the subaccount checkbox set above is kept while the currency, beginning
    // balance and as-of date are refreshed for the chosen account.
    onAccountChanged(accountSelector.getSelectedAccount(), false);
  }
  
  public Object generate() {
    // config collects the current widget state and is attached to the report at the end through
    // storeReportSettings.
    SyncRecord config = new SyncRecord();
    loadSettingsFromPreferences();
    
    boolean twoLines = twoLineBox.isSelected();
    config.put("twolines", twoLines);
    
    boolean fullPath = mdGUI.getPreferences().getBoolSetting("show_full_account_path", false);
    boolean includeTxnsInSubAccounts = recurseCheckbox.isSelected();
    config.put("include_subaccounts", includeTxnsInSubAccounts);
    boolean reconcilingTxnsIncluded = includeReconciling.isSelected();
    config.put("cleared", getClearedValue(false, reconcilingTxnsIncluded, true));

    Account account = accountSelector.getSelectedAccount();
    
    // The account is stored as its account number in text form, with the root account's number
    // used when nothing is selected.
    config.put("accounts", String.valueOf(account==null ? book.getRootAccount().getAccountNum() : account.getAccountNum()));
    
    long targetBalance = endBalanceField.getValue();
    config.put("balance", targetBalance);

    // create our results report
    Report rpt = createReport(twoLines, account);

    // Falls back to the book's base currency when no account is selected.
    CurrencyType accountCurrency = account!=null?account.getCurrencyType():book.getCurrencies().getBaseType();

    // add this account's transactions
    AccountRegTxnListModel debitTxns = new AccountRegTxnListModel(account, false, false, true, includeTxnsInSubAccounts, TxnSortOrder.DATE_THEN_AMOUNT, true);
    // The two list models differ only in their second and third flags; their balances supply the
    // payment and deposit totals below.
    AccountRegTxnListModel creditTxns = new AccountRegTxnListModel(account, false, true, false, includeTxnsInSubAccounts, TxnSortOrder.DATE_THEN_AMOUNT, true);

    // Loaded before any transaction row is built, because addTransaction uses them for multi-split
    // category text.
    _splitLabel1 = mdGUI.getStr("split_label1");
    _splitLabel2 = mdGUI.getStr("split_label2");
    
    // When both lists are empty, no report is produced and null is returned, with an error message
    // unless dialogs are suppressed.
    if( 0==debitTxns.getSize() && 0==creditTxns.getSize() ) {
      if( !_suppressMessageDialogs )  {
        mdGUI.showErrorMessage(mdGUI.getStr("nothing_to_report"));
      }
      return null;
    }

    // Every transaction whose status is not the uncleared status goes into clearedSet.
    TxnSet unclearedSet = new TxnSet();
    TxnSet clearedSet = new TxnSet();
    // Tracks the earliest date across both lists; the empty-list return above ensures it is
    // replaced by a real date before it is used for the starting balance row.
    int minDate = Integer.MAX_VALUE;
    AbstractTxn txn;
    for( int ii=0; ii<debitTxns.getSize(); ii++ ) {
      txn = debitTxns.getTxnAt(ii);
      // status 40 marks an uncleared transaction
      if( txn.getStatus() == 40 ) {
        unclearedSet.addTxn(txn);
      }
      else {
        clearedSet.addTxn(txn);
      }
      minDate = Math.min(minDate, txn.getDateInt());
    }
    for( int ii=0; ii<creditTxns.getSize(); ii++ ) {
      txn = creditTxns.getTxnAt(ii);
      if( txn.getStatus() == 40 ) {
        unclearedSet.addTxn(txn);
      }
      else {
        clearedSet.addTxn(txn);
      }
      minDate = Math.min(minDate, txn.getDateInt());
    }
    
    // Balances are recalculated before the getBalance and getReconcilingBalance calls below read
    // them.
    debitTxns.recalcBalances();
    creditTxns.recalcBalances();
    
    long clearedBal   = includeTxnsInSubAccounts ? account.getRecursiveClearedBalance() : account.getClearedBalance();
    long reconciledBalance = includeTxnsInSubAccounts ? account.getRecursiveReconcilingBalance() : account.getReconcilingBalance();
    // The difference is the target minus the reconciling balance; for example, a target of 1000
    // and a reconciling balance of 950 gives 50, which addDifferenceRow puts in the deposit
    // column.
    long diffBal      = targetBalance - reconciledBalance;
    // The part of each list's balance above its reconciling balance is taken as the uncleared
    // amount; for example, a balance of -300 with a reconciling balance of -200 gives -100.
    long pmtUnclearedBal = debitTxns.getBalance() - debitTxns.getReconcilingBalance();
    long depUnclearedBal = creditTxns.getBalance() - creditTxns.getReconcilingBalance();
    
    // this calculates the CLEARED transactions only, it subtracts out the RECONCILING
    // component to omit these from the total
    long pmtClearedBal = debitTxns.getReconcilingBalance() - debitTxns.getClearedBalance();
    long depClearedBal = creditTxns.getReconcilingBalance() - creditTxns.getClearedBalance();
    
    int unclearedCount = unclearedSet.getSize();
    int clearedCount   = clearedSet.getSize();
    // The cleared section appears only when reconciling transactions are included and there are
    // any, and payment subtotals are negated before display.
    if( reconcilingTxnsIncluded && clearedCount > 0 ) {
      addHeaderRow(rpt, "cleared", -1);
      addTransactionsFromSet(rpt, account, includeTxnsInSubAccounts, clearedSet, twoLines, fullPath, accountCurrency);
      addSubtotalRow(rpt, accountCurrency, "cleared", -pmtClearedBal, depClearedBal);
      rpt.addRow(getBlankRow());
    }

    if( unclearedCount > 0 ) {
      addHeaderRow(rpt, "uncleared", -1);
      addTransactionsFromSet(rpt, account, includeTxnsInSubAccounts, unclearedSet, twoLines, fullPath, accountCurrency);
      
      addSubtotalRow(rpt, accountCurrency, "uncleared", -pmtUnclearedBal, depUnclearedBal);
      rpt.addRow(getBlankRow());
    }
    // The combined total is shown only together with the cleared section, adding the cleared and
    // uncleared amounts for each column.
    if( reconcilingTxnsIncluded && clearedCount > 0 ) {
      addTotalRow( rpt, -(pmtClearedBal + pmtUnclearedBal), (depClearedBal + depUnclearedBal), accountCurrency);
    }
    // add our begin, current,  target and difference amounts
    rpt.addRow(getBalanceRow("rec_start_bal", Util.incrementDate(minDate, 0, 0, -1), accountCurrency, clearedBal));
    rpt.addRow(getBalanceRow("rec_curr_bal", asOfDateField.getDateInt(), accountCurrency, reconciledBalance));
    rpt.addRow(getBalanceRow("rec_target_bal", asOfDateField.getDateInt(), accountCurrency, targetBalance));
    addDifferenceRow(rpt, asOfDateField.getDateInt(), accountCurrency, diffBal);

    storeReportSettings(config, rpt);
    return rpt;

  }
  
  /**
   * Builds the eight headers in *_COLUMN order. In two-line mode each header gets a second line,
   * and headers with nothing to add there get "\n " so all headers span two lines.
   */
  private Report createReport(boolean twoLines, Account account) {
    String dateHeader = mdGUI.getStr("table_column_date");
    if( twoLines ) {
      dateHeader += "\n" + mdGUI.getStr("table_column_taxdate");
    }
    String descHeader = mdGUI.getStr("table_column_description");
    if( twoLines ) {
      descHeader += "\n" + mdGUI.getStr("table_column_memo");
    }
    String paymentHeader = mdGUI.getStr("table_column_debit");
    if( twoLines ) {
      paymentHeader += "\n" + mdGUI.getStr("table_column_rate");
    }
    String checkHeader = mdGUI.getStr("table_column_checknum");
    if( twoLines ) {
      checkHeader += "\n ";
    }
    String catHeader = mdGUI.getStr("category");
    if( twoLines ) {
      catHeader += "\n" + mdGUI.getStr("notes");
    }
    String tagHeader = mdGUI.getStr("table_column_tags");
    if( twoLines ) {
      tagHeader += "\n ";
    }
    String clearedHeader = mdGUI.getStr("table_column_clearedchar");
    if( twoLines ) {
      clearedHeader += "\n ";
    }
    String depositHeader = mdGUI.getStr("table_column_credit");
    if( twoLines ) {
      depositHeader += "\n ";
    }
    
    Report rpt = new Report(new String[]{
        dateHeader, checkHeader, descHeader, catHeader, tagHeader, clearedHeader, paymentHeader, depositHeader
    });
    
    // The title is the report name with a label suffix, followed by the account's full name or,
    // when no account is given, the book's name.
    rpt.setTitle(UiUtil.addLabelSuffix(mdGUI, getName())
                      + (account != null ? account.getFullAccountName() : book.getName()));
    
    rpt.setSubTitle(UiUtil.getLabelText(mdGUI, "as_of")+asOfDateField.getText());

    // define column relative width percentages for the main register
    rpt.setColumnWeight(DATE_COLUMN, 10);
    rpt.setColumnWeight(CHECK_COLUMN, 10);
    rpt.setColumnWeight(DESCRIPTION_COLUMN, 60);
    rpt.setColumnWeight(CATEGORY_COLUMN, 30);
    rpt.setColumnWeight(TAGS_COLUMN, 45);
    rpt.setColumnWeight(CLEARED_COLUMN, 2);
    rpt.setColumnWeight(PAYMENT_COLUMN, 15);
    rpt.setColumnWeight(DEPOSIT_COLUMN, 15);

    setColumnWeightsFromWidths(rpt);
    
    return rpt;
  }
  
  /**
   * The running total is passed through each addTransaction call in set order and starts at zero
   * for each set.
   */
  private void addTransactionsFromSet(Report rpt, Account searchAccount, boolean includeTxnsInSubAccounts,
          TxnSet txnSet, boolean twoLines, boolean fullPath, CurrencyType accountCurrency) {
    long total = 0;
    AbstractTxn           txn;
    ParentTxn             ptxn;
    int                   splitIndex;
    for( int ii=0; ii<txnSet.getSize(); ii++ ) {
      txn = txnSet.getTxn(ii);
      ptxn = txn.getParentTxn();

      // check to see if this is a split in this account and bump the split            
      if( isSelectedAccountTxn(ptxn, searchAccount, includeTxnsInSubAccounts) ) {
        splitIndex = (ptxn.getSplitCount()==1) ? 0 : -1;
      } else {
        splitIndex = findSplitIndex(ptxn, txn);
      }

      // flip marks rows seen from the split's side, so addTransaction negates the amount and
      // brackets the parent account; with no search account it stays false.
      boolean                 flip = false;
      if( searchAccount != null ) {
        flip = !isSelectedAccountTxn(ptxn, searchAccount, includeTxnsInSubAccounts);
      }
      total = addTransaction(rpt, ptxn, flip, _dateFormat, total, accountCurrency, splitIndex, twoLines, fullPath);
    }
  }
  
  /**
   * With subaccounts included, the parent's account must pass isDescendantOf; otherwise it must
   * equal the search account exactly.
   */
  private static boolean isSelectedAccountTxn(ParentTxn ptxn, Account searchAccount, boolean includeTxnsInSubAccounts) {
    return (includeTxnsInSubAccounts && ptxn.getAccount().isDescendantOf(searchAccount))
                        || (!includeTxnsInSubAccounts && ptxn.getAccount().equals(searchAccount));
  }
  
  /**
   * Matches splits by getOldTxnID and returns -1 when none match; addTransaction then takes the
   * multi-split path for value and description.
   */
  private int findSplitIndex(ParentTxn parent, AbstractTxn split) {
    for (int index = 0; index < parent.getSplitCount(); index++) {
      if (parent.getSplit(index).getOldTxnID() == split.getOldTxnID()) {
        return index;
      }
    }
    return -1;
  }
  
  /**
   * A negative balance is shown as a positive amount in the payment column 6, and zero or more
   * goes in the deposit column 7; for example, -250 shows "250" under payments.
   */
  private RecordRow getBalanceRow(String resourceKey, int rowDate, CurrencyType currency, long balance) {
    RecordRow     rec = getBlankRow();
    rec.labels[0] = _dateFormat.format(rowDate);
    rec.labels[2] = mdGUI.getStr(resourceKey);
    if( balance < 0 ) {
      rec.labels[6] = currency.formatFancy(-balance, dec);
      rec.align[6] = 2;
    } else {
      rec.labels[7] = currency.formatFancy(balance, dec);
      rec.align[7] = 2;
    }
    // A null reference means the row is not linked to any transaction.
    rec.setReference(null);
    return rec;
  }
  
  /**
   * A bold row for target minus reconciling balance, followed by a blank row; zero shows a
   * formatted 0 in both amount columns, and a negative value appears unsigned in the payment
   * column.
   */
  private void addDifferenceRow(Report rpt, int rowDate, CurrencyType displayCurrency, long difference) {
    RecordRow     row = getBlankRow();
    // A fresh labels array replaces the blank row's array before it is filled.
    row.labels = new String[COLUMN_COUNT];
    row.labels[0] = _dateFormat.format(rowDate);
    row.labels[2] = mdGUI.getStr("rec_diff");
    if( difference < 0 ) {
      row.labels[6] = displayCurrency.formatFancy(-difference, dec);
    }
    else if( difference == 0 ) {
      row.labels[6] = displayCurrency.formatFancy(0, dec);
      row.labels[7] = displayCurrency.formatFancy(0, dec);
    }
    else {
      row.labels[7] = displayCurrency.formatFancy(difference, dec);
    }
    row.align = getDefaultColumnAlignment();
    row.style = getColumnBoldStyle();
    row.color = getColumnColors(0, difference);
    rpt.addRow(row);
    rpt.addRow(RecordRow.BLANK_ROW);
  }

  /**
   * Update the cumulate and columns and add a new row for this transaction,
   * and an optional row of note text.
   */
  protected long addTransaction(Report           rpt,
                                ParentTxn        ptxn,
                                boolean          flip,
                                CustomDateFormat dateFormat,
                                long             total,
                                CurrencyType     accountCurrency,
                                int              splitIndex,
                                boolean          twoLines,
                                boolean          fullPath)
  {
    // determine if this is the transfer split
    String parentCatDisplay;
    String parentTagDisplay;
    // A single split or a chosen split names the other side: the parent's account in brackets when
    // flipped, else the split's account. A multi-split summary instead shows the split count
    // between the two labels, for example label1 + "3" + label2 for three splits.
    if( ptxn.getSplitCount() == 1 || splitIndex >= 0 ) {
      // transfer either to the parent or to the selected split
      Account otherAccount = ptxn.getSplit(splitIndex).getAccount();
      if( flip ) {
        parentCatDisplay = "[" +
                             getAccountName(ptxn.getAccount(), fullPath) +
                             "]";
      }
      else {
        parentCatDisplay = getAccountName(otherAccount, fullPath);
      }
      parentTagDisplay = getTagText(ptxn.getSplit(splitIndex));
    } else {
      parentCatDisplay = _splitLabel1 + ptxn.getSplitCount() + _splitLabel2;
      parentTagDisplay = getTagText(ptxn);
    }

    long                  value;
    String                description;
    String                checkNumDisplay;
    String                memoDisplay;
    String                notes;
    String                clearedStatusDisplay;
    // Row amounts are formatted in the parent account's currency, while the running total is kept
    // in the report's account currency.
    CurrencyType          currency = ptxn.getAccount().getCurrencyType();

    // determine if this is a split transaction
    if( splitIndex >= 0 ) {
      // determine the value of this split associated with the
      // registered account
      SplitTxn split = ptxn.getSplit(splitIndex);
      // Flipping negates the split's parent amount so it reads from the split side's point of
      // view.
      value = flip ? -split.getParentAmount() : split.getParentAmount();

      // use the split description for this
      if( StringUtils.isBlank(split.getDescription()) ) {
        if( StringUtils.isBlank(ptxn.getDescription()) ) {
          description = "";
        }
        else {
          description = "["+ptxn.getDescription()+"]";
        }
      }
      else {
        description = flip ? ("["+split.getDescription()+"]") : split.getDescription();
      }

      checkNumDisplay = StringUtils.isBlank(ptxn.getCheckNumber())
                        ? "" : ("[" + ptxn.getCheckNumber() + "]");
      memoDisplay     = StringUtils.isBlank(ptxn.getMemo())
                        ? "" : ("[" + ptxn.getMemo() + "]");

      // Security splits get balance details from InvestUtil as notes; other splits get the
      // currency ID only when it differs from the report currency.
      if( split.getAccount().getAccountType() == Account.AccountType.SECURITY ) {
        notes = InvestUtil.getSecurityBalanceInfo(split.getAccount(), split.getValue(), split.getDateInt(), accountCurrency, dec);
      }
      else {
        if( !accountCurrency.equals(currency) ) {
          notes = currency.getIDString();
        } else {
          notes = null;
        }
      }
      // A flipped row shows the split's status character; otherwise it shows the parent's.
      clearedStatusDisplay = String.valueOf(flip ? split.getStatusChar() : ptxn.getStatusChar());
    }
    else {
      value = ptxn.getValue();
      description = ptxn.getDescription();
      checkNumDisplay = ptxn.getCheckNumber();
      memoDisplay = ptxn.getMemo();
      if( !accountCurrency.equals(currency) ) {
        notes = currency.getIDString();
      } else {
        notes = null;
      }
      clearedStatusDisplay = String.valueOf(ptxn.getStatusChar());
    }

    // add the transaction amount with the cumulative amount
    long result = total;
    if( accountCurrency.equals(currency) ) {
      result += value;
    } else {
      // A foreign amount is converted to the report currency at the transaction's date before it
      // is added to the running total.
      result += CurrencyTable.convertValue(value, currency, accountCurrency, ptxn.getDateInt());
    }
    
    RecordRow row = getBlankRow();
    // A negative value fills the payment column unsigned and a zero or positive value fills the
    // deposit column; for example, -30 gives "30" and an empty deposit cell.
    row.labels = new String[] {
            dateFormat.format(ptxn.getDateInt()),
            checkNumDisplay,
            description,
            parentCatDisplay,
            parentTagDisplay,
            clearedStatusDisplay,
            (value < 0) ? formatBalance(-value, currency, true) : "",
            (value >= 0) ? formatBalance(value, currency, false) : ""
    };
    row.align = getDefaultColumnAlignment();
    row.color = getColumnColors(value, result);
    // The main row refers to the transaction with its value and split index; the second row below
    // uses value 0, split index -1 and false.
    row.setReference(new ReportRowItem(ptxn, value, currency, splitIndex, true));
    rpt.addRow(row);
    
    String rateStr;
    // A rate is shown only when one split is identified; multi-split summaries leave it empty.
    if( ptxn.getSplitCount() == 1 || splitIndex >= 0 ) {
      rateStr = formatRate(ptxn.getSplit(splitIndex), ptxn.getAccount().getCurrencyType());
    }
    else {
      rateStr = null;
    }
    // The second line carries the tax date, memo, notes and rate under the headers that
    // createReport gave a second line.
    if( twoLines ) {
      row = getBlankRow();
      row.labels = new String[] {
        // tax date, -, memo, notes, -, -, rate, -
        dateFormat.format(ptxn.getTaxDateInt()),
        null,
        memoDisplay,
        notes,
        null,
        null,
        rateStr,
        null
      };
      row.align = getDefaultColumnAlignment();
      row.color = getColumnColors(value, 0);
      row.setReference(new ReportRowItem(ptxn, 0, accountCurrency, -1, false));
      rpt.addRow(row);
    }

    // Returns the updated running total for the next call.
    return result;
  }
  
  private void addSubtotalRow(Report rpt, CurrencyType currency, String labelResourceKey,
          long paymentTotal, long depositTotal) {
    // From the description column to the last column, cells are marked as totals, given colour 1
    // and alignment 2, and filled with a space so the total styling shows; negative amounts then
    // switch to colour 2.
    RecordRow        subtotalRow = getBlankRow();
    final int descCol = DESCRIPTION_COLUMN;
    for( int column=descCol; column<COLUMN_COUNT; column++ ) {
      subtotalRow.color[column] = 1;
      subtotalRow.total[column] = 1;
      subtotalRow.align[column] = 2;
      subtotalRow.labels[column] = " "; // get some space so the underline is bold
    }
    if( paymentTotal<0 ) {
      subtotalRow.color[PAYMENT_COLUMN] = 2;
    }
    if( depositTotal<0 ) {
      subtotalRow.color[DEPOSIT_COLUMN] = 2;
    }
    subtotalRow.labels[descCol] = mdGUI.getStr(labelResourceKey);
    subtotalRow.labels[PAYMENT_COLUMN] = currency.formatFancy(paymentTotal, dec);
    subtotalRow.labels[DEPOSIT_COLUMN] = currency.formatFancy(depositTotal, dec);
    rpt.addRow(subtotalRow);
  }
  
  /**
   * Add the total row with sum of debits and credits.
   */
  protected void addTotalRow(Report rpt, long payments, long deposits, CurrencyType displayCurrency) {
    // Uses the total style on every column, and the label reads the "cleared" and "uncleared"
    // strings joined by " + ".
    RecordRow row = getBlankRow();
    row.total = getColumnTotalStyle();
    row.labels = new String[COLUMN_COUNT];
    row.labels[0] = mdGUI.getStr("total");
    row.labels[2] = mdGUI.getStr("cleared") + " + " + mdGUI.getStr("uncleared");
    row.labels[PAYMENT_COLUMN] = formatBalance(payments, displayCurrency, true);
    row.labels[DEPOSIT_COLUMN] = formatBalance(deposits, displayCurrency, true);
    row.align = getDefaultColumnAlignment();
    row.color = getColumnColors(0, payments);
    // These overrides depend on getColumnColors returning a new array on every call.
    row.color[PAYMENT_COLUMN] = payments < 0 ? (byte) 2 : (byte) 1;
    row.color[DEPOSIT_COLUMN] = deposits < 0 ? (byte) 2 : (byte) 1;

    rpt.addRow(row);
    rpt.addRow(RecordRow.BLANK_ROW);
  }

  
  /** create an empty row with room for every column */
  protected RecordRow getBlankRow() {
    // Builds a labels array and four byte arrays, each COLUMN_COUNT long, so any column index 0 to
    // 7 can be set directly.
    return new RecordRow(
                         new String[COLUMN_COUNT],
                         new byte[COLUMN_COUNT],
                         new byte[COLUMN_COUNT],
                         new byte[COLUMN_COUNT],
                         new byte[COLUMN_COUNT]);
  }

  /**
   * Default alignment for normal rows: left, center, right
   * depending on what makes sense.
   */
  protected byte[] getDefaultColumnAlignment() {
    // Returns a new array on each call, so callers that change a row's entries do not affect other
    // rows; codes 1, 4 and 2 cover text, status and amount columns.
    return new byte[] {
                       // date, (checque#)/ref, description, category, tags
                       1,
                       1,
                       1,
                       1,
                       1,
                       // cleared status
                       4,
                       // debit, credit
                       2,
                       2 };
  }

  /**
   * Get the default style for total columns.
   * These all share the same style.
   */
  protected byte[] getColumnTotalStyle() {
    // Every column gets style code 2, in a new array on each call.
    return new byte[] {
                       2,
                       2,
                       2,
                       2,
                       2,
                       2,
                       2,
                       2
    };
  }

  /**
   * Styles for columns in the bold (non-total) rows.
   * These are all set to bold.
   */
  protected byte[] getColumnBoldStyle() {
    // Every column gets the same bold code 2, used for the difference row and section headers.
    return new byte[] {
                        // date, (Chequ#)/Ref, description, category, tags
                        2,
                        2,
                        2,
                        2,
                        2,
                        // cleared status, debit, credit
                        2,
                        2,
                        2
    };
  }
  
  /**
   * Get the color style for normal rows.
   * Set these to black.
   */
  protected byte[] getColumnColors(long value, long total) {
    // Returns colour 1 for all eight columns, whatever value and total are, in a new array that
    // callers may change.
    byte black = 1;
    return new byte[] { black, black, black, black,
                        black, black, black, black,
    };
  }

  /**
   * A negative rowIndex appends the row and any other value inserts it at that position; generate
   * always passes -1, so its headers are appended.
   */
  private void addHeaderRow(Report rpt, String resourceKey, int rowIndex) {
    RecordRow row = getBlankRow();
    row.labels = new String[COLUMN_COUNT];
    row.labels[0] = mdGUI.getStr(resourceKey);
    row.align = getDefaultColumnAlignment();
    row.style = getColumnBoldStyle();
    if( rowIndex < 0 ) {
      rpt.addRow(row);
    } else {
      rpt.insertRow(row, rowIndex);
    }
  }
}
