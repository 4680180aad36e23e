/*
 * Builds a reconciliation report for one bank or credit-card account. getConfigPanel creates the
 * Swing controls once: the account picker, a read-only beginning balance, a target ending balance,
 * an as-of date and three checkboxes. setParameters and generate both read and write those
 * controls, so the panel must exist first; setParameters creates it itself. generate reads two
 * register list models for the account and sorts their transactions into a reconciled set and an
 * unreconciled set. It then writes a section of rows for each set with a subtotal, an optional
 * grand total, and closing balance and difference rows that compare the target balance with the
 * reconciling balance.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.InvestFields;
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
import com.zaltaria.util.DateUtil;
import com.zaltaria.util.StringUtils;
import com.zaltaria.util.StringUtilsKt;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.gui.AccountRegTxnListModel;
import com.pelnovia.apps.md.view.gui.MDStrings;
import com.pelnovia.apps.md.view.gui.MDURLUtil;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JDateField;
import com.pelnovia.util.UiUtil;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import org.jetbrains.annotations.NotNull;

public class ReconciliationReport extends ReportGenerator {
  

  /**
   * Lists only bank and credit-card accounts and never allows a null selection; every balance,
   * currency and date shown in the panel follows its current choice.
   */
  private AccountSelector accountSelector;
  /**
   * Read-only display of the account's cleared balance, or its recursive cleared balance when
   * subaccounts are included; it is refreshed on each account or checkbox change.
   */
  private JCurrencyField beginBalanceField;
  /**
   * Target ending balance typed by the user, in the selected account's currency; generate
   * subtracts the reconciling balance from it to get the difference row.
   */
  private JCurrencyField endBalanceField;
  /**
   * Shown in the report subtitle and used as the date of the current, target and difference rows;
   * it is filled from the account's download dates on each account change.
   */
  private JDateField asOfDateField;
  private JCheckBox includeReconciling;   //whether to include reconciling transactions
  private JCheckBox recurseCheckbox;
  private JCheckBox twoLineBox;
  /**
   * Text placed before and after the split count in the category cell of a multi-split parent. It
   * is set at the start of each generate call, before addTransaction reads it.
   */
  private String _splitLabel1;
  private String _splitLabel2;

  @Override
  public String getName() {
    return mdGUI.getStr("report_reconciliation");
  }

  /**
   * Report column keys. Only eight constants get columns of their own; tax_date, memo, rate and
   * notes appear only as second-line titles in two-line mode.
   */
  public enum ColumnType {
    date, tax_date,
    check, description, memo,
    category, tag, cleared,
    payment, rate, deposit,
    notes;

    @NotNull
    public String getID() {
      // An enum that does not override toString returns its constant name, so each ID equals the
      // constant name, such as "payment".
      return toString();
    }

    @NotNull
    public String getTitle(@NotNull MDStrings strings) {
      // Maps each column to its localized header; the payment column uses the debit title and the
      // deposit column uses the credit title.
      return switch (this) {
        case date -> strings.table_column_date;
        case tax_date -> strings.table_column_taxdate;
        case check -> strings.table_column_checknum;
        case description -> strings.table_column_description;
        case memo -> strings.table_column_memo;
        case category -> strings.category;
        case tag -> strings.table_column_tags;
        case cleared -> strings.table_column_clearedchar;
        case payment -> strings.table_column_debit;
        case rate -> strings.table_column_rate;
        case deposit -> strings.table_column_credit;
        case notes -> strings.notes;
      };
    }
  }

  @Override
  protected synchronized JPanel getConfigPanel(boolean reset) {
    // Returns the cached panel unless a reset is asked for, so controls and listeners are created
    // once per panel and are not stacked up.
    if (reset==false && configPanel!=null) return configPanel;
    setupConfigPanel(reset);
    UserPreferences prefs = mdGUI.getMain().getPreferences();
    // The grouping separator is the opposite of the decimal separator: a decimal ',' gives '.' and
    // any other decimal gives ','.
    char comma = dec == ',' ? '.' : ',';
    //range of accounts to search
    AcctFilter search = new AcctFilter() {
      // Only bank and credit-card accounts can be picked; every other account type is left out of
      // the selector.
      public boolean matches(final Account acct) {
        return acct.getAccountType() == Account.AccountType.BANK ||
                acct.getAccountType() == Account.AccountType.CREDIT_CARD;
      }

      public String format(final Account acct) {
        // Renders a null account as the literal text "null" rather than failing.
        if (acct == null) return "null";
        return acct.getFullAccountName();
      }
    };
    accountSelector = new AccountSelector(mdGUI, book, search, book.getRootAccount());
    accountSelector.setNullSelectionAllowed(false);
    accountSelector.selectFirstAccount();
    Account initialAccount = accountSelector.getSelectedAccount();
    // Falls back to the root account when the selector has nothing to pick, so the currency lookup
    // below always has an account.
    if(initialAccount == null) initialAccount = book.getRootAccount();
    CurrencyType currency = initialAccount.getCurrencyType();
    // The end balance starts at zero in the first account's currency; onAccountChanged switches
    // its currency when the account changes.
    endBalanceField = new JCurrencyField(currency,ctable,dec,comma);
    endBalanceField.setValue(0);
    endBalanceField.setAllowQuickDecimal(true);
    endBalanceField.updatePreferences(prefs);
    beginBalanceField = new JCurrencyField(currency,ctable,dec,comma);
    beginBalanceField.setEditable(false);
    asOfDateField = new JDateField(prefs.getShortDateFormatter());
    // The subaccount checkbox starts from the saved recursive-reconcile preference; a false
    // default leaves it unchecked.
    boolean recurse = prefs.getBoolSetting("gui.recursive_reconcile",false);
    recurseCheckbox = new JCheckBox(mdGUI.getStr("inc_subaccts"),recurse);
    recurseCheckbox.addActionListener(e -> recursiveSelected());
    includeReconciling = new JCheckBox(mdGUI.getStr("include_reconciling"));
    twoLineBox = new JCheckBox(mdGUI.getStr("two_line_mode"));
    //add controls
    int y = 1;
    // Rows are laid out in a grid with labels in column 1 and controls in column 2, and y advances
    // after each control so every control gets its own row.
    configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI,"report_account")),
      GridC.getc(1, y).label());
    configPanel.add(accountSelector, GridC.getc(2, y++).field());
    
    configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI,"rec_begin_balance")),
      GridC.getc(1, y).label());
    configPanel.add(beginBalanceField, GridC.getc(2, y++).field());
    configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI,"rec_end_balance")),
      GridC.getc(1, y).label());
    configPanel.add(endBalanceField, GridC.getc(2, y++).field());
    configPanel.add(recurseCheckbox, GridC.getc(2, y++).field());
    configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI,"report_asofdate")),
            GridC.getc(1, y).label());
    configPanel.add(asOfDateField, GridC.getc(2, y++).field());
    JLabel iconPrompt = new JLabel(mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/glyphs/txn_status_reconciling.png"),SwingConstants.RIGHT);
    configPanel.add(iconPrompt,GridC.getc(1,y).label());
    configPanel.add(includeReconciling, GridC.getc(2,y++).field());
    configPanel.add(twoLineBox, GridC.getc(2,y++).field());
    // A weighted strut in the last row takes up spare vertical space, keeping the controls packed
    // at the top.
    configPanel.add(Box.createVerticalStrut(2), GridC.getc(2,y).wy(1));
    // Fills the balances and as-of date for the first account before the item listener is added.
    // The false argument keeps the checkbox state taken from preferences.
    onAccountChanged(initialAccount,false);
    // Later selections reset the subaccount checkbox from preferences, or disable and clear it
    // when the account has no subaccounts.
    accountSelector.addItemListener(e -> {
      Account account = accountSelector.getSelectedAccount();
      onAccountChanged(account, true);
    });
    return configPanel;
  }

  private void recursiveSelected() {
    Account account = accountSelector.getSelectedAccount();
    // Switches the beginning balance between the recursive and the plain cleared balance to match
    // the checkbox.
    if (recurseCheckbox.isSelected()) {
        beginBalanceField.setValue(account.getRecursiveClearedBalance());
    }
    else {
        beginBalanceField.setValue(account.getClearedBalance());
    }
  }

  /**
   * Refreshes the panel for a new account: both balance fields take its currency, the beginning
   * balance is recomputed and the as-of date is derived again. The flag chooses whether the
   * checkbox is also reset.
   */
  private void onAccountChanged(Account account, boolean updateRecursionCheckbox) {
    CurrencyType currency = account.getCurrencyType();
    if(updateRecursionCheckbox) {
      // The subaccount option is offered only for accounts with children; otherwise it is cleared
      // and disabled so the balance uses the plain cleared value.
      if (account.getSubAccountCount() > 0) {
        boolean recurse = mdGUI.getPreferences().getBoolSetting("gui.recursive_reconcile", false);
        recurseCheckbox.setSelected(recurse);
        recurseCheckbox.setEnabled(true);
      } else {
        recurseCheckbox.setSelected(false);
        recurseCheckbox.setEnabled(false);
      }
    }
    beginBalanceField.setCurrencyType(currency);
    // Reads the checkbox after it may have been changed above, so the balance matches the final
    // checkbox state.
    beginBalanceField.setValue(recurseCheckbox.isSelected() ? account.getRecursiveClearedBalance() : account.getClearedBalance());
    endBalanceField.setCurrencyType(currency);
      asOfDateField.setDate(getAsOfDateForAccount(account));
  }
  
  /**
   * Picks the as-of date in falling priority: the downloaded ledger balance date, then the last
   * online update time, then the latest date of a downloaded transaction under this account, then
   * today. A zero value at each step moves to the next source.
   */
  private static long getAsOfDateForAccount(Account account){
    OnlineTxnList onlineTxns = account.getDownloadedTxns();
    long lastUpdate = (onlineTxns == null ? 0 : onlineTxns.getOnlineLedgerBalanceDate());
      if(lastUpdate == 0 && onlineTxns != null) {
          lastUpdate = onlineTxns.getOFXLastTxnUpdate();
      }
    if(lastUpdate == 0) {
      int txnDate = 0;
      TransactionSet txns = account.getBook().getTransactionSet();
      // Locks the book's transaction set while scanning it, so the set stays unchanged during the
      // loop.
      synchronized (txns) {
        for (AbstractTxn txn : txns.iterableTxns()) {
          // Keeps only transactions whose account has this account as an ancestor and that were
          // downloaded, and tracks the largest int date among them.
          if (account.isAncestorOf(txn.getAccount())) {
            if (txn.getDateInt()>txnDate) {
              if (TxnUtil.wasTxnDownloaded(txn)) {
                txnDate = txn.getDateInt();
              }
            }
          }
        }
      }
      // A txnDate of zero means no downloaded transaction was found, so the date is left at zero
      // for the fallback to today.
      if (txnDate!=0) {
        lastUpdate = DateUtil.convertIntDateToLong(txnDate).getTime();
      }
    }
    if(lastUpdate==0) lastUpdate = DateUtil.getStrippedDate();
    return lastUpdate;
  }

  /** Set the specified parameters in this report */
  public void setParameters(SyncRecord settings) {
    // A reset signal rebuilds the panel and may replace the given settings with defaults before
    // any value is read.
    boolean reset = checkForResetSignal(settings);
    getConfigPanel(reset);
    SyncRecord loadedSettings = this.checkForDefaultSettings(settings, reset);
    //Account id
    accountSelector.selectDefaultAccount();
    if(loadedSettings.containsKey("accounts")) {
      String strAcctId = loadedSettings.getStr("accounts","");
      if(StringUtils.isBlank(strAcctId)==false) {
        try {
          int accountId = Integer.valueOf(strAcctId);
          Account accountById = book.getAccountByNum(accountId);
          // An id is applied only if the account exists and the selector lists it, so a non-bank
          // or non-card id is ignored.
          if(accountById != null && accountSelector.containsAccount(accountById)) {
            accountSelector.setSelectedAccount(accountById);
          }
        }
        catch(NumberFormatException e) {
          // forget it
        }
      }
    }
    //end balance
    if (loadedSettings.containsKey("balance")) {
      // The end balance changes only when the key is present; otherwise the field keeps its
      // current value.
      long endBalance = loadedSettings.getLong("balance",0L);
      endBalanceField.setValue(endBalance);
    }
    // A missing key clears the subaccount checkbox.
    recurseCheckbox.setSelected(loadedSettings.getBoolean("include_subaccounts",false));
    //as of date
    if (loadedSettings.containsKey("as_of")) {
      // The value "today", or a missing key, gives today's date. Any other value is parsed by
      // MDURLUtil.getDate, which gets the field's current date as its fallback.
      String dateStr = loadedSettings.getStr("as_of", "today");
      if("today".equals(dateStr)) {
        asOfDateField.setDateInt(DateUtil.getStrippedDateInt());
      }
      else {
        asOfDateField.setDateInt(MDURLUtil.getDate(loadedSettings, "as_of", asOfDateField.getDateInt()));
      }
    }
    else {
      asOfDateField.setDateInt(DateUtil.getStrippedDateInt());
    }
    //include reconciling txns
    if(loadedSettings.containsKey("cleared")) {
      // A present but blank value includes reconciling transactions. Otherwise they are included
      // only when the flags contain 'r' in either case: "cr" gives true and "c" gives false. A
      // missing key also gives true.
      String clearedSetting = loadedSettings.getStr("cleared","").toLowerCase();
      boolean reconciling = true;
      if(StringUtils.isBlank(clearedSetting)==false) {
        String flags = clearedSetting.toLowerCase();
        reconciling = flags.contains("r");
      }
      includeReconciling.setSelected(reconciling);
    }
    else {
      includeReconciling.setSelected(true);
    }
    //two-line mode
    boolean defaultTwoLine = mdGUI.getPreferences().getBoolSetting("gui.two_line_transactions",false);
    // Without a saved value, two-line mode follows the user's two-line transaction preference.
    twoLineBox.setSelected(loadedSettings.getBoolean("twolines",defaultTwoLine));
    //adjust
    onAccountChanged(accountSelector.getSelectedAccount(),false);
  }

  /** Generate a report with the settings specified in the dialog */
  public Object generate() {
    // Collects the current control values so storeReportSettings can save them with the report at
    // the end.
    SyncRecord config = new SyncRecord();
    loadSettingsFromPreferences();
    //adjust
    boolean twoLines = twoLineBox.isSelected();
    config.put("twolines",twoLines);
    boolean fullPath = mdGUI.getPreferences().getBoolSetting("show_full_account_path", false);
    boolean includeTxnsInSubAccounts = recurseCheckbox.isSelected();
    config.put("include_subaccounts",includeTxnsInSubAccounts);
    boolean reconcilingTxnsIncluded = includeReconciling.isSelected();
    config.put("cleared", SearchReport.getClearedValue(false,reconcilingTxnsIncluded,true));
    Account account = accountSelector.getSelectedAccount();
    // A null account is stored as the root account's number.
    config.put("accounts",String.valueOf(account==null?book.getRootAccount().getAccountNum():account.getAccountNum()));
    //end balance
    long targetBalance = endBalanceField.getValue();
    config.put("balance",targetBalance);
    Report2 rpt = createReport(twoLines, account);
    CurrencyType accountCurrency = account != null ? account.getCurrencyType() : book.getCurrencies().getBaseType();
    //get transactions
      AccountRegTxnListModel debitTxns = new AccountRegTxnListModel(account,false,false,true,includeTxnsInSubAccounts, TxnSortOrder.DATE_THEN_AMOUNT, true);
      // Two register models for the account are built with differing flags and sorted by date then
      // amount; their transactions are merged below and their balances feed the subtotals.
      AccountRegTxnListModel creditTxns = new AccountRegTxnListModel(account,false,true,false,includeTxnsInSubAccounts, TxnSortOrder.DATE_THEN_AMOUNT, true);
    _splitLabel1 = mdGUI.strings().split_label1;     
    _splitLabel2 = mdGUI.strings().split_label2;     
    // Returns null, with no report, when neither model has a transaction. This also means minDate
    // below is always set from a real date.
    if(debitTxns.getSize() == 0 && creditTxns.getSize() == 0) return null;
    TxnSet reconciled = new TxnSet();
    TxnSet unreconciled = new TxnSet();
    // Starts at the largest int so the first transaction's date always replaces it.
    int minDate = Integer.MAX_VALUE;
    //Iterate through the debit and credit transactions to get all the transactions for
    //the account and put them into a TxnSet for later processing.
    for (int ii=0;ii<debitTxns.getSize();ii++) {
      // Any status other than UNRECONCILED, reconciling or cleared, goes into the reconciled set.
      AbstractTxn txn = debitTxns.getTxnAt(ii);
      if (txn.getClearedStatus() == AbstractTxn.ClearedStatus.UNRECONCILED) {
        unreconciled.addTxn(txn);
      } else {
        reconciled.addTxn(txn);
      }
      minDate = Math.min(minDate, txn.getDateInt());
    }
    for (int ii=0;ii<creditTxns.getSize();ii++) {
      AbstractTxn txn = creditTxns.getTxnAt(ii);
      if (txn.getClearedStatus() == AbstractTxn.ClearedStatus.UNRECONCILED) {
        unreconciled.addTxn(txn);
      } else {
        reconciled.addTxn(txn);
      }
      minDate = Math.min(minDate, txn.getDateInt());
    }
    // Balances are recomputed before they are read below.
    debitTxns.recalcBalances();
    creditTxns.recalcBalances();

    // calculate balances for additional details
    long clearedBal = includeTxnsInSubAccounts ? account.getRecursiveClearedBalance() : account.getClearedBalance();
    // The current balance uses the reconciling balance, recursive when subaccounts are included.
    // For example, a target of 1000 and a reconciling balance of 950 give a difference of 50.
    long reconciledBalance = includeTxnsInSubAccounts ? account.getRecursiveReconcilingBalance() : account.getReconcilingBalance();
    long diffBal = targetBalance - reconciledBalance;

    // Each section's amount is the difference of two model balances. For example, a reconciling
    // balance of -150 and a cleared balance of -100 give pmtClearedBal = -50, and the subtotal
    // shows its negation, 50.
    long pmtUnclearedBal = debitTxns.getBalance()-debitTxns.getReconcilingBalance();
    long depUnclearedBal = creditTxns.getBalance()-creditTxns.getReconcilingBalance();
    long pmtClearedBal = debitTxns.getReconcilingBalance() - debitTxns.getClearedBalance();
    long depClearedBal = creditTxns.getReconcilingBalance() - creditTxns.getClearedBalance();

    int unclearedCount = unreconciled.getSize();
    int clearedCount = reconciled.getSize();

    // Process reconciled transactions.
    if (reconcilingTxnsIncluded && clearedCount>0) {
      // The reconciled section is written only when reconciling transactions are included and
      // there are any.
      addHeaderRow(rpt, strings.cleared);
      addTransactionsFromSet(rpt, account, includeTxnsInSubAccounts, reconciled, twoLines, fullPath, accountCurrency);
      addSubtotalRow(rpt, accountCurrency, strings.cleared, -pmtClearedBal, depClearedBal);
      rpt.addSeparatorRow();
    }

    // Process uncleared transactions.
    if (unclearedCount>0) {
      // The unreconciled section is always written when it has transactions, whatever the checkbox
      // says.
      addHeaderRow(rpt, strings.uncleared);
      addTransactionsFromSet(rpt, account, includeTxnsInSubAccounts, unreconciled, twoLines, fullPath, accountCurrency);
      addSubtotalRow(rpt, accountCurrency, strings.uncleared, -pmtUnclearedBal, depUnclearedBal);
      rpt.addSeparatorRow();
    }

    // add totals row, if reconciling transactions are included
    if (reconcilingTxnsIncluded && clearedCount>0) {
      // The grand total adds both sections and negates the payment side, as the subtotals do.
      addTotalRow(rpt, -(pmtClearedBal+pmtUnclearedBal), (depClearedBal+depUnclearedBal), accountCurrency);
    }

    // Add the balance details.
    addBalanceRow(rpt, strings.rec_start_bal, DateUtil.incrementDate(minDate, 0, 0, -1), accountCurrency, clearedBal);
    // The starting balance is dated one day before the earliest transaction found; the current,
    // target and difference rows use the as-of date.
    addBalanceRow(rpt, strings.rec_curr_bal, asOfDateField.getDateInt(), accountCurrency, reconciledBalance);
    addBalanceRow(rpt, strings.rec_target_bal, asOfDateField.getDateInt(), accountCurrency, targetBalance);
    addDifferenceRow(rpt, asOfDateField.getDateInt(), accountCurrency, diffBal);

    // store report settings and return
    storeReportSettings(config, rpt);
    return rpt;
  }

  /**
   * Creates the empty report with its title and subtitle and eight columns. The cells added by
   * each row builder must follow this column order exactly.
   */
  private Report2 createReport(boolean twoLines, Account account) {
    Report2 rpt = new Report2();
    rpt.setTitle(UiUtil.addLabelSuffix(mdGUI, getName()) + (account!=null?account.getFullAccountName():book.getName()));
    rpt.setSubTitle(StringUtilsKt.getLabelify(strings.as_of)+asOfDateField.getText());
    
    //add column headers
    rpt.addColumn(ColumnType.date.getID())
      .title(ColumnType.date.getTitle(strings) + (twoLines ? "\n" +ColumnType.tax_date.getTitle(strings) : ""))
      .defaultAlignment(CellStyle.Alignment.LEFT);
    // In two-line mode every header gets a second line: a real title where the second row has
    // data, otherwise a single space.
    rpt.addColumn(ColumnType.check.getID())
      .title(ColumnType.check.getTitle(strings) + (twoLines ? "\n " : ""))
      .defaultAlignment(CellStyle.Alignment.LEFT);
    rpt.addColumn(ColumnType.description.getID())
      .title(ColumnType.description.getTitle(strings) + (twoLines ? "\n" + ColumnType.memo.getTitle(strings) : ""))
      .defaultAlignment(CellStyle.Alignment.LEFT);
    rpt.addColumn(ColumnType.category.getID())
      .title(ColumnType.category.getTitle(strings) + (twoLines ? "\n" + ColumnType.notes.getTitle(strings) : ""))
      .defaultAlignment(CellStyle.Alignment.LEFT);
    rpt.addColumn(ColumnType.tag.getID())
      .title(ColumnType.tag.getTitle(strings) + (twoLines ? "\n " : ""))
      .defaultAlignment(CellStyle.Alignment.LEFT);
    rpt.addColumn(ColumnType.cleared.getID())
      .title(ColumnType.cleared.getTitle(strings) + (twoLines ? "\n " : ""))
      .defaultAlignment(CellStyle.Alignment.CENTER).maxWidth(18);
    // Payment and deposit are right-aligned, and the second header line of payment names the rate
    // shown under it in two-line rows.
    rpt.addColumn(ColumnType.payment.getID())
      .title(ColumnType.payment.getTitle(strings) + (twoLines ? ("\n" + ColumnType.rate.getTitle(strings)) : ""))
      .defaultAlignment(CellStyle.Alignment.RIGHT);
    rpt.addColumn(ColumnType.deposit.getID())
      .title(ColumnType.deposit.getTitle(strings) + (twoLines ? "\n " : ""))
      .defaultAlignment(CellStyle.Alignment.RIGHT);
    return rpt;
  }

  /**
   * Writes one row, or two in two-line mode, per transaction in the set. Each row gets a split
   * index and a flip flag first, so that transfers recorded under another account display from the
   * selected account's side.
   */
  private void addTransactionsFromSet(Report2 rpt,
                                      Account searchAccount,
                                      boolean includeTxnsInSubAccounts,
                                      TxnSet txnSet,
                                      boolean twoLines,
                                      boolean fullPath,
                                      CurrencyType accountCurrency) {
    long total = 0;
    for (int ii=0; ii<txnSet.getSize(); ii++) {
      AbstractTxn txn = txnSet.getTxn(ii);
      ParentTxn ptxn = txn.getParentTxn();
      int splitIndex;
      // When the parent belongs to another account, the transaction reached this report as one of
      // its splits, so the matching split is found. A single-split parent in this account uses
      // split 0, and a multi-split parent uses -1 and is shown whole.
      if (!isSelectedAccountTxn(ptxn, searchAccount, includeTxnsInSubAccounts)) {
        splitIndex = findSplitIndex(ptxn, txn);
      } else if (ptxn.getSplitCount() == 1) {
        splitIndex = 0;
      } else {
        splitIndex = -1;
      }
      boolean flip = false;
      if(searchAccount!=null) {
        // Flips sign and bracketing when the parent belongs to another account; with no account
        // selected nothing is flipped.
        flip = !isSelectedAccountTxn(ptxn, searchAccount, includeTxnsInSubAccounts);
      }
      total = addTransaction(rpt, ptxn, flip, _dateFormat, total, accountCurrency, splitIndex, twoLines, fullPath);
    }
  }

  private static boolean isSelectedAccountTxn(ParentTxn ptxn, Account searchAccount, boolean includeTxnsInSubAccounts) {
    // With subaccounts included, any descendant of the selected account counts as selected;
    // otherwise only the account itself counts.
    return (includeTxnsInSubAccounts && ptxn.getAccount().isDescendantOf(searchAccount))
            || (!includeTxnsInSubAccounts && ptxn.getAccount().equals(searchAccount));
  }

  private int findSplitIndex(ParentTxn parent, AbstractTxn split) {
    for (int index=0; index<parent.getSplitCount(); index++) {
      // Matches splits by their old transaction id and returns -1 when none matches.
      if (parent.getSplit(index).getOldTxnID() == split.getOldTxnID()) {
        return index;
      }
    }
    return -1;
  }

  /**
   * Writes a labelled balance in the same eight-column layout. A negative amount goes into Payment
   * as its absolute value, and zero or more goes into Deposit; for example, -30 shows 30 under
   * Payment.
   */
  private void addBalanceRow(Report2 rpt, String labelStr, int date, CurrencyType currency, long amount) {
    ReportRow row = rpt.addRow();
    row.addCell(_dateFormat.format(date));  // Date
    row.addCell();                          // CheckNum
    row.addCell(labelStr);                  // Description
    row.addCell();                          // Category
    row.addCell();                          // Tag
    row.addCell();                          // Cleared
    if (amount<0) {
      row.addCell(currency.formatFancy(-amount, dec));                         // Payment
      row.addCell();                                                           // Deposit
    } else {
      row.addCell();                                                           // Payment
      row.addCell(currency.formatFancy(amount, dec));                       // Deposit
    }
  }

  private void addDifferenceRow(Report2 rpt, int date, CurrencyType displayCurrency, long value) {
    ReportRow row = rpt.addRow();
    row.addCell(_dateFormat.format(date));          // Date
    row.addCell();                                  // CheckNum
    row.addCell(strings.rec_diff);                  // Description
    row.addCell();                                  // Category
    row.addCell();                                  // Tag
    row.addCell();                                  // Cleared
    // Unlike the balance rows, a zero difference is printed in both columns so a balanced
    // reconciliation shows explicit zeros.
    if (value < 0) {
      row.addCell(displayCurrency.formatFancy(-value, dec));    // Payment
      row.addCell();                                       // Deposit
    } else if (value == 0) {
      row.addCell(displayCurrency.formatFancy(0, dec));       // Payment
      row.addCell(displayCurrency.formatFancy(0, dec));    // Deposit
    } else {
      row.addCell();                                       // Payment
      row.addCell(displayCurrency.formatFancy(value, dec)); // Deposit
    }

    row.setDefaultStyle(CellStyle.Style.BOLD);
    rpt.addSeparatorRow();
  }

  /**
   * Formats one transaction into report rows and returns the running total plus this row's value,
   * converted to the report currency. splitIndex >= 0 shows that split; -1 shows the parent as a
   * whole.
   */
  protected long addTransaction(final Report2 rpt,
                                ParentTxn ptxn,
                                final boolean flip,
                                final CustomDateFormat df,
                                long total,
                                CurrencyType accountCurrency,
                                final int splitIndex,
                                boolean twoLines,
                                boolean fullPath) {
    CellStyle.Color catColor = CellStyle.Color.PRIMARY;
    String parentCatDisplay;
    String parentTagDisplay;
    // With one split or a chosen split, the category is the other side of the transfer. When
    // flipped it is the parent's account in brackets, otherwise the split's account, and either is
    // greyed when that account or its parent is inactive.
    if (ptxn.getSplitCount() == 1 || splitIndex >= 0) {
      Account otherAccount = ptxn.getSplit(splitIndex).getAccount();
      if (flip) {
        parentCatDisplay = "[" + GraphReportUtil.getAccountName(ptxn.getAccount(), fullPath) + "]";
        catColor = ptxn.getAccount().getAccountOrParentIsInactive() ? CellStyle.Color.SECONDARY : catColor;
      } else {
        parentCatDisplay = GraphReportUtil.getAccountName(otherAccount, fullPath);
        catColor = otherAccount.getAccountOrParentIsInactive() ? CellStyle.Color.SECONDARY : catColor;
      }
      parentTagDisplay = GraphReportUtil.getTagText(ptxn.getSplit(splitIndex));
    } else {
      // A multi-split parent shows the split count between the two labels, for example label1 +
      // "3" + label2 for three splits.
      parentCatDisplay = _splitLabel1 + ptxn.getSplitCount() + _splitLabel2;
      parentTagDisplay = GraphReportUtil.getTagText(ptxn);
    }

    long value;
    String description;
    String checkNumDisplay;
    String memoDisplay;
    String notes;
    String clearedStatusDisplay;
    CurrencyType currency = ptxn.getAccount().getCurrencyType();

    if (splitIndex >= 0) {
      SplitTxn split = ptxn.getSplit(splitIndex);
      // When flipped, the split amount is negated, so a payment out of the other account shows as
      // money into this one.
      value = flip ? -split.getParentAmount() : split.getParentAmount();
      // A blank split description falls back to the parent's description in brackets, or to an
      // empty string when both are blank.
      if (StringUtils.isBlank(split.getDescription())) {
        if (StringUtils.isBlank(ptxn.getDescription())) {
          description = "";
        } else {
          description = "[" + ptxn.getDescription() + "]";
        }
      } else {
        description = flip ? "[" + split.getDescription() + "]" : split.getDescription();
      }
      checkNumDisplay = StringUtils.isBlank(ptxn.getCheckNumber()) ? "" : "[" + ptxn.getCheckNumber() + "]";
      memoDisplay = StringUtils.isBlank(ptxn.getMemo()) ? "" : "[" + ptxn.getMemo() + "]";
      // Notes show security balance details for a security split, or the currency ID when the
      // parent's currency differs from the report currency; otherwise they are null.
      if (split.getAccount().getAccountType() == Account.AccountType.SECURITY) {
        notes = InvestUtil.getSecurityBalanceInfo(split.getAccount(), split.getValue(), split.getDateInt(),
                accountCurrency, dec);
      } else if (!accountCurrency.equals(currency)) {
        notes = currency.getIDString();
      } else {
        notes = null;
      }
      // When flipped, the split's own cleared status is shown, since the parent's status belongs
      // to the other account.
      clearedStatusDisplay = String.valueOf(flip ? split.getClearedStatus().getCharacter() : ptxn.getClearedStatus().getCharacter());
    } else {
      value = ptxn.getValue();
      description = ptxn.getDescription();
      checkNumDisplay = ptxn.getCheckNumber();
      memoDisplay = ptxn.getMemo();
      if (!accountCurrency.equals(currency)) {
        notes = currency.getIDString();
      } else {
        notes = null;
      }
      clearedStatusDisplay = String.valueOf(ptxn.getClearedStatus().getCharacter());
    }

    // Values in another currency are converted at the parent's date before being added, so the
    // total is always in the report currency.
    if(accountCurrency.equals(currency)) total += value;
    else total += CurrencyUtil.convertValue(value, currency, accountCurrency, ptxn.getDateInt());

    //add the row to the report
    ReportRow row = rpt.addRow();
    row.addCell(df.format(ptxn.getDateInt()));  // Date
    row.addCell(checkNumDisplay);               // CheckNum
    row.addCell(description);                   // Description
    row.addCell(parentCatDisplay).color(catColor);       // Category
    row.addCell(parentTagDisplay);              // Tag
    row.addCell(clearedStatusDisplay);          // Cleared
    // Payment and deposit amounts are both formatted in the transaction's currency.
    row.addCell(value < 0 ? currency.formatFancy(-value, dec) : "");             // Payment
    // Amounts are split by sign: a value of -2500 shows 2500 under Payment, and zero or more shows
    // under Deposit.
    row.addCell(value >= 0 ? currency.formatFancy(value, dec) : "");  // Deposit
    // Links the row to its transaction, its value in the parent's currency and its split index,
    // and marks it as counted in totals.
    row.setDefaultReference(new ReportRowItem(ptxn, value, currency, splitIndex, true));

    String rateStr;
    // A rate is shown only when a single split is being shown; whole multi-split parents get none.
    if(ptxn.getSplitCount() == 1 || splitIndex >= 0) {
      rateStr=GraphReportUtil.formatRate(ptxn.getSplit(splitIndex), ptxn.getAccount().getCurrencyType(),dec);
    }
    else rateStr = null;

    // The second line shows tax date, memo, notes and rate under the headers that createReport
    // gives them. Its reference carries zero and is excluded from totals, so the transaction is
    // not counted twice.
    if (twoLines) {
      row = rpt.addRow();
      row.addCell(df.format(ptxn.getTaxDateInt()));  // Tax Date
      row.addCell();                              // CheckNum
      row.addCell(memoDisplay);                   // Description
      row.addCell(notes);                         // Category
      row.addCell();                              // Tag
      row.addCell();                              // Cleared
      row.addCell(rateStr);                       // Payment
      row.addCell();                              // Deposit
      row.setDefaultReference(new ReportRowItem(ptxn, 0, accountCurrency, -1, false));
    }

    return total;
  }

  /**
   * The date and check cells are left out of totalling, and each amount is colored by its sign;
   * callers pass the payment total already negated.
   */
  private void addSubtotalRow(Report2 rpt, CurrencyType currency, String labelStr, long paymentTotal, long depositTotal) {
    ReportRow row = rpt.addRow();
    row.addCell().totalNone();                                                         // Date
    row.addCell().totalNone();                                                         // CheckNum
    row.addCell(labelStr).alignRight();                                                // Description
    row.addCell();                                                                     // Category
    row.addCell();                                                                     // Tag
    row.addCell();                                                                     // Cleared
    row.addCell(currency.formatFancy(paymentTotal, dec)).colorForAmount(paymentTotal);    // Payment
    row.addCell(currency.formatFancy(depositTotal, dec)).colorForAmount(depositTotal);   // Deposit
    row.setDefaultTotal(CellStyle.Total.SUBTOTAL);
  }

  /**
   * The grand-total row, labelled cleared plus uncleared, is followed by a separator before the
   * balance rows.
   */
  protected void addTotalRow(Report2 rpt, final long payments, final long deposits, CurrencyType displayCurrency) {
    ReportRow row = rpt.addRow();
    row.addCell(strings.total);                          // Date
    row.addCell();                                       // CheckNum
    row.addCell(strings.cleared + " + " + strings.uncleared);  // Description
    row.addCell();                                       // Category
    row.addCell();                                       // Tag
    row.addCell();                                       // Cleared
    row.addCell(displayCurrency.formatFancy(payments, dec)).colorForAmount(payments);   // Payment
    row.addCell(displayCurrency.formatFancy(deposits, dec)).colorForAmount(deposits);  // Deposit
    row.setDefaultTotal(CellStyle.Total.GRAND);
    rpt.addSeparatorRow();
  }

  /**
   * Section headers are a single bold cell in the date column.
   */
  private void addHeaderRow(Report2 rpt, String label) {
    ReportRow row = rpt.addRow();
    row.addCell(label).styleBold();             // Date
  }

  //--------------------------------------------------------------------------
  // INTERNAL CLASSES
  //---------------------------------------------------------------------------

  public class ReportRowItem {
    /**
     * The transaction a report row links back to.
     */
    private final AbstractTxn _transaction;
    /**
     * The row's value; second lines of two-line rows carry zero.
     */
    private final long _reportAmount;
      /**
       * The currency the amount is in: the parent's currency for main rows and the report currency
       * for second lines.
       */
      private final CurrencyType _currency;
    /**
     * The shown split, or -1 when the row covers the whole parent.
     */
    private final int _splitIndex;
    /**
     * True for main rows and false for second lines, so each transaction is counted in totals
     * once.
     */
    private final boolean _includeInTotal;

    /**
     * Field status taken from the row's transaction when the item is built.
     */
    protected final InvestFields investFields;

    ReportRowItem(final AbstractTxn transaction, final long amount, CurrencyType currency, int splitIndex, final boolean total) {
      _transaction = transaction;
      _reportAmount = amount;
      _currency = currency;
      _splitIndex = splitIndex;
      _includeInTotal = total;

      investFields = new InvestFields();
      investFields.setFieldStatus(transaction);
    }

    public AbstractTxn getTxn() {
      return _transaction;
    }

    long getAmount() {
      return _reportAmount;
    }

    CurrencyType getCurrency() {
      return _currency;
    }

    int getSplitIndex() {
      return _splitIndex;
    }

    boolean isIncluded() {
      return _includeInTotal;
    }
  }

}
