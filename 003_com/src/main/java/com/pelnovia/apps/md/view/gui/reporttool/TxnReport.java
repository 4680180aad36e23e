/*
 * Builds a transaction listing report for one account, optionally with its sub-accounts, or for
 * all accounts, over a chosen date range. It can show memos, filter by tag, and subtotal by date
 * period, account, payee or check number. getConfigPanel creates the option widgets, setParameters
 * loads saved settings into them, and generate reads them back, stores them in a settings record
 * and produces the Report. generate writes rows for transactions, splits and memos, then hands the
 * rows to the subtotal methods and getTotalRow, which sum the ReportRowItem attached to each row.
 * The currencyType field is set inside generate and read by addSplitRow and the subtotal methods,
 * so those only make sense during or after a generate call.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.pelnovia.model.LegacyTxnTags;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.zaltaria.pelnovia.model.TxnSet;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.DefaultAcctSearch;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.apps.md.view.gui.txnreg.TxnTagsField;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.UiUtil;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class TxnReport extends ReportGenerator {

  private AccountSelector    accountChoice       = null;
  private JCheckBox          useTaxDateCheckbox;
  private JCheckBox          incSubAcctsCheckbox;
  private JCheckBox          showMemoCheckbox; 
  private JCheckBox          sameLineDescMemoCheckbox; 
  private JCheckBox          allAccountsCheckbox;
  /**
   * The selected item index is the groupBy code used throughout: 0 none, 1 day, 2 week, 3 month, 4
   * year, 5 account, 6 payee, 7 check number. setParameters restores it by index from the
   * "group_by" key.
   */
  private JComboBox          subtotalByChoice;
  private TxnTagsField 		 tagsField;
  private JCheckBox			 filterTagsCheckbox;
  
  /**
   * Selects formatFancy over formatSemiFancy inside formatAmount.
   */
  private boolean            fancyAmounts        = true;
  /**
   * Report currency chosen by generate: the selected account's currency, or the book's base
   * currency when all accounts are reported. Split rows, amounts on the non-running-balance path
   * and every subtotal are converted to or formatted in it.
   */
  private CurrencyType       currencyType        = null;
  
  @Override
  public String getName() {
    return mdGUI.getStr("report_transactions");
  }
  
  @Override
  public boolean isDefaultLandscape() {
	  return true;
  }

  private String formatAmount(CurrencyType curr, long amt, char decimalChar) {
    return fancyAmounts ? curr.formatFancy(amt,decimalChar) : curr.formatSemiFancy(amt,decimalChar);
  }
  
  /**
   * Builds the widgets only on first use or when reset is true; otherwise it returns the existing
   * panel, so setParameters and generate work on the same checkbox instances. Synchronized on the
   * report object so concurrent callers do not build the widgets twice.
   */
  public synchronized JPanel getConfigPanel(boolean reset) {
    if (reset||configPanel==null) {
      // Must run before the layout below, which adds every widget to configPanel and uses
      // dateRanger's controls.
      setupConfigPanel(reset);
      mdGUI.getMain().getPreferences();
      showMemoCheckbox = new JCheckBox(mdGUI.getStr("show_memo"), false);
      sameLineDescMemoCheckbox = new JCheckBox(mdGUI.getStr("desc_memo_same_line"));
      allAccountsCheckbox = new JCheckBox(mdGUI.getStr("all_accounts"), false);
      incSubAcctsCheckbox = new JCheckBox(mdGUI.getStr("inc_subaccts"), true);
      useTaxDateCheckbox = new JCheckBox(mdGUI.getStr("srch_use_tax_date"), false);
      DefaultAcctSearch accts = new DefaultAcctSearch();
      accts.showAllAccountTypes();
      accts.setShowRootAccounts(false);
      accts.setFormatMethod(0);
      accountChoice = new AccountSelector(mdGUI, book, accts);
      accountChoice.setTypeable(false);
      // Preselects an account so generate normally has one; generate still falls back to the root
      // account if nothing is selected.
      accountChoice.selectFirstAccount();
      
      filterTagsCheckbox = new JCheckBox(mdGUI.getStr("filter_by_tag")+": ",false);
      tagsField = new TxnTagsField(mdGUI, book);
      subtotalByChoice = new JComboBox();
      subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_none"));
      subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_day"));
      subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_week"));
      subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_month"));
      subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_year"));
      subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_account"));
      subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_payee"));
      subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_chknum"));

      // Layout rows start at 1 and y is bumped after each field, so each label in column 1 sits on
      // the same row as its field in column 2.
      int y = 1;
      configPanel.setBorder(new EmptyBorder(6, 6, 6, 6));
      configPanel.add(allAccountsCheckbox, GridC.getc(2, y++).field());
      configPanel.add(new JLabel(mdGUI.getStr("report_account")+": "), GridC.getc(1, y).label());
      configPanel.add(accountChoice, GridC.getc(2,y++).field());
      
      configPanel.add(dateRanger.getChoiceLabel(),     GridC.getc(1,y).label());
      configPanel.add(dateRanger.getChoice(),          GridC.getc(2,y++).field());
      configPanel.add(dateRanger.getStartLabel(),      GridC.getc(1,y).label());
      configPanel.add(dateRanger.getStartField(),      GridC.getc(2,y++).field());
      configPanel.add(dateRanger.getEndLabel(),        GridC.getc(1,y).label());
      configPanel.add(dateRanger.getEndField(),        GridC.getc(2,y++).field());
      
      configPanel.add(useTaxDateCheckbox, GridC.getc(2, y++).field());
      configPanel.add(incSubAcctsCheckbox, GridC.getc(2, y++).field());
      configPanel.add(showMemoCheckbox, GridC.getc(2, y++).field());
      configPanel.add(sameLineDescMemoCheckbox, GridC.getc(2, y++).field());
      configPanel.add(subtotalByChoice, GridC.getc(2, y++).field());
      configPanel.add(filterTagsCheckbox,GridC.getc(1, y).label());
      configPanel.add(tagsField, GridC.getc(2,y++).field());
      // Given vertical weight 1 so spare panel height goes to this empty row below the controls.
      configPanel.add(Box.createVerticalStrut(2), GridC.getc(2, y++).wy(1f));
      
      // The same-line memo option only makes sense when memos are shown, so it is disabled and
      // cleared whenever Show Memo is turned off.
      showMemoCheckbox.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent evt) {
          sameLineDescMemoCheckbox.setEnabled(showMemoCheckbox.isSelected());
          if (!showMemoCheckbox.isSelected()) {
            sameLineDescMemoCheckbox.setSelected(false);
          }
        }
      });
      
      filterTagsCheckbox.addActionListener(new ActionListener() {
    	  public void actionPerformed(ActionEvent evt) {
    		  tagsField.setEnabled(filterTagsCheckbox.isSelected());
    	  }
      });
      
      // A specific account is irrelevant when all accounts are chosen. setParameters repeats this
      // rule itself after restoring the checkbox, because setSelected does not fire action
      // listeners.
      allAccountsCheckbox.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent evt) {
        	  accountChoice.setEnabled(!allAccountsCheckbox.isSelected());
          }
        });
    }
    return configPanel;
  }

  /**
   * Restores a saved configuration. The panel is built first, and rebuilt if the settings carry a
   * reset signal, so every widget exists before values are written. Each key is applied only if
   * present, so a missing key leaves that widget in its current or default state.
   */
  public void setParameters(SyncRecord settings) {
    boolean reset = checkForResetSignal(settings);
    getConfigPanel(reset);

    SyncRecord loadedSettings = checkForDefaultSettings(settings, reset);
    
    dateRanger.loadFromParameters(loadedSettings);

    // The stored name is looked up as given first; only if that fails is the URL-decoded form
    // tried, and a decode failure just keeps the raw name. An unknown name leaves the selector
    // unchanged.
    if (loadedSettings.containsKey("account")) {
      String acctName = loadedSettings.getStr("account", "");
      if (!StringUtils.isEmpty(acctName)) {
        Account acct = book.getRootAccount().getAccountByName(acctName);
        try {
          acctName = URLDecoder.decode(acctName);
        } catch (Exception e) {
          // it wasn't a valid URL-encoded string, it must have been the fullname of the account
        }
        if(acct == null){
        	acct = book.getRootAccount().getAccountByName(acctName);
        }
        if (acct!=null) {
          this.accountChoice.setSelectedAccount(acct, true);
        }
      }
    }

    if (loadedSettings.containsKey("group_by")) {
    	// The stored index is applied directly as the groupBy code and must lie within the eight
    	// combo items.
    	subtotalByChoice.setSelectedIndex(loadedSettings.getInt("group_by", 0));
    }
    if(loadedSettings.containsKey("all_accounts")) {
    	allAccountsCheckbox.setSelected(loadedSettings.getBoolean("all_accounts", false));
    }
    if(loadedSettings.containsKey("show_memos")) {
    	showMemoCheckbox.setSelected(loadedSettings.getBoolean("show_memos", false));
    }
    if(loadedSettings.containsKey("desc_memo_same_line")) {
    	sameLineDescMemoCheckbox.setSelected(loadedSettings.getBoolean("desc_memo_same_line", false));
    }
    if(loadedSettings.containsKey("include_subaccounts")) {
    	incSubAcctsCheckbox.setSelected(loadedSettings.getBoolean("include_subaccounts", false));
    }
    if(loadedSettings.containsKey("use_tax_date")) {
    	useTaxDateCheckbox.setSelected(loadedSettings.getBoolean("use_tax_date", false));
    }
    
    // The legacy "tags" key holds an ID string converted through LegacyTxnTags and takes
    // precedence over "tags2". The filter checkbox ends up on whenever either key yields tags.
    // generate never writes "tags" again, so saved settings move to "tags2" on the next run.
    String oldTagFilter = loadedSettings.getString("tags",null);
    filterTagsCheckbox.setSelected(oldTagFilter != null);
    if(oldTagFilter != null) {
    	tagsField.setSelectedTags(new LegacyTxnTags(book).getTagStringsForIDString(oldTagFilter));
    } else {
    	List<String> tagFilter = loadedSettings.getStringList("tags2");
    	filterTagsCheckbox.setSelected(tagFilter != null && tagFilter.size() > 0);
        tagsField.setSelectedTags(tagFilter);
    }
    accountChoice.setEnabled(!allAccountsCheckbox.isSelected());
  }
  
  /**
   * Captured once when the report object is created and passed as the last argument of every
   * adjustValueForSplitsInt call, so all amounts in a run share the same reference date.
   */
  private int asofDate = Util.getStrippedDateInt();
  
  /**
   * Reads the widgets, records them in config and returns a Report. The steps must stay in this
   * order: the subtotal and total code reads the ReportRowItem references set while rows are
   * written, and the final loop replaces those references.
   */
  public Object generate() {
    SyncRecord config = new SyncRecord();
    //
    // first step: fill in the various parameters that control this report
    //
    
    int groupBy = subtotalByChoice.getSelectedIndex();
    config.put("group_by", groupBy);
    Account account = accountChoice.getSelectedAccount();
    // With no selection the root account is used, so account is never null below, and the whole
    // tree is reported when sub-accounts are included.
    if (account==null) {
      account = this.book.getRootAccount();
    }
    // setParameters later looks up this string by account name.
    config.put("account", account.toString());
    dateRanger.storeToParameters(config);  // save the date range info
    DateRange dateRange = dateRanger.getDateRange();
    
    boolean filterTags = filterTagsCheckbox.isSelected();
    List<String> tags = tagsField.getSelectedTags();
    // With filtering off no tag key is stored, and the legacy key is always dropped, so saved
    // settings never carry both.
    if(filterTags) {
    	config.put("tags2", tags);
    } 
    config.remove("tags");
    
    boolean allAccounts = allAccountsCheckbox.isSelected();
    config.put("all_accounts", allAccounts);
    
    boolean includeTxnsInSubAccounts = incSubAcctsCheckbox.isSelected();
    config.put("include_subaccounts", includeTxnsInSubAccounts);
    boolean useTaxDate = useTaxDateCheckbox.isSelected();
    config.put("use_tax_date", useTaxDate);
    boolean includeMemos = showMemoCheckbox.isSelected();
    config.put("show_memos", includeMemos);
    boolean sameLineDescMemo = sameLineDescMemoCheckbox.isSelected();
    config.put("desc_memo_same_line", sameLineDescMemo);
    // never include sub-accounts of an investment account
    if (account != null && account.getAccountType() == Account.AccountType.INVESTMENT) {
      // This override comes after the checkbox value was stored, so the saved settings keep the
      // user's choice while this run ignores investment sub-accounts.
      includeTxnsInSubAccounts = false;
    }
    // a running balance column is shown only for date-based grouping without a tag filter
    boolean hasRunningBalance = !filterTags && (groupBy == 0 || groupBy == 1 || groupBy == 2 ||
    					  groupBy == 3 || groupBy == 4);
    // figure out the list of columns for the current run
    ArrayList<String> headerList = new ArrayList<String>();
    // Column order: account, date, check number, description, optional memo, category, cleared,
    // amount, optional balance. The amount cell is always at index 6 plus the memo offset, and the
    // balance at 7 plus it.
    headerList.add(mdGUI.getStr("table_column_account"));
    headerList.add(mdGUI.getStr("table_column_date"));
    headerList.add(mdGUI.getStr("table_column_checknum"));
    headerList.add(mdGUI.getStr("table_column_description"));
    if (sameLineDescMemo) {
      headerList.add(mdGUI.getStr("table_column_memo"));
    }
    headerList.add(mdGUI.getStr("category"));
    headerList.add(mdGUI.getStr("table_column_clearedchar"));
    headerList.add(mdGUI.getStr("table_column_amount"));
    if (hasRunningBalance) {
      headerList.add(mdGUI.getStr("table_column_balance"));
    }
    String[] headerArray = new String[headerList.size()];
    Report rpt = new Report(headerList.toArray(headerArray));  
    UserPreferences prefs = mdGUI.getMain().getPreferences();
    CustomDateFormat dateFormat = prefs.getShortDateFormatter();
    CurrencyTable currencyTable = this.book.getCurrencies();
    // Title and currency follow the all-accounts choice. With all accounts the base currency is
    // used, even though account still holds the selected or root account.
    if(!allAccounts) {
    	rpt.setTitle(UiUtil.addLabelSuffix(this.mdGUI.getResources(), getName()) + account.getFullAccountName());
    	currencyType = account.getCurrencyType();
    } else {
    	rpt.setTitle(UiUtil.addLabelSuffix(this.mdGUI.getResources(), getName()) + mdGUI.getStr("all_accounts"));
    	currencyType = currencyTable.getBaseType();
    }
    rpt.setSubTitle(dateRange.format(dateFormat));
    // Example: with memos on the description line memoOffset is 1, so rows have 9 cells, the
    // amount is at index 7 and the balance at 8. Otherwise rows have 8 cells, with the amount at 6
    // and the balance at 7. Rows are sized for the balance cell even when the header lacks that
    // column.
    int memoOffset = sameLineDescMemo?1:0;
    
    // row width, including the running balance column
    int numCols = 8 + memoOffset;
    
    // Index 5 is the cleared column without a same-line memo and the category column with one.
    rpt.setMaxColumnWidth(5, 18);
    rpt.setColumnWeight(0, 15);
    rpt.setColumnWeight(1, 15);
    rpt.setColumnWeight(2, 8);
    rpt.setColumnWeight(3, 30);
    if (sameLineDescMemo) {
      rpt.setColumnWeight(4, 30);
    }
    rpt.setColumnWeight(4+memoOffset, 15);
    rpt.setColumnWeight(6+memoOffset, 12);
    if (hasRunningBalance) {
      rpt.setColumnWeight(7+memoOffset, 15);
    }
    
    //
    // Second step:
    //
    // Go through all transactions, collecting those of the selected account(s)
    // and checking whether they all use the same currency. If not, totals
    // are shown in the base currency.
    //
    CurrencyType totalCurrency = currencyType;
    // txnSet collects the matching transactions. sameCurrency turns false as soon as one belongs
    // to an account whose currency differs from currencyType.
    TxnSet txnSet = new TxnSet();
    boolean sameCurrency = true;
    TransactionSet txns = this.book.getTransactionSet();
    // The lock is held for the whole scan, so other code that synchronizes on the same set cannot
    // change it during iteration.
    synchronized (txns) {
      for (AbstractTxn currTxn : txns.iterableTxns()) {
        // A transaction is kept when all accounts are wanted, when it belongs to the account
        // itself, or when sub-accounts are included and the account is its ancestor.
        if (!allAccounts && (!includeTxnsInSubAccounts || !account.isAncestorOf(currTxn.getAccount()))
            && !account.equals(currTxn.getAccount())) {
          continue;
        }
        txnSet.addTxn(currTxn);
        if (sameCurrency && !currencyType.equals(currTxn.getAccount().getCurrencyType())) {
          sameCurrency = false;
        }
      }
    }
    if(!sameCurrency) {
    	// Only the running-balance path and its total row use totalCurrency; the other path keeps
    	// converting to currencyType.
    	totalCurrency = currencyTable.getBaseType();
    }
    
    //
    // Third step:
    //
    // Write out all the transactions to the report
    //
    long balance = 0;
    // On this path every matching transaction is visited in sorted order. Those before the range
    // only adjust the balance, those inside it produce rows, and those after it are skipped.
    if(hasRunningBalance) { // date-based txns are sorted by date since we keep a running total for these summary options
      	AccountUtil.sortTransactions(txnSet, 7);
      	// figure out the starting balance for the account
       if (includeTxnsInSubAccounts) {
           // The opening balance comes from the selected account, or from its whole tree, and
           // later additions are made in totalCurrency.
           balance = account.getRecursiveStartBalance();
         } else {
           balance = account.getStartBalance();
         }
        boolean firstMatch = true;
      for (int i = 0; i < txnSet.getSize(); i++) {
        AbstractTxn txn = txnSet.getTxnAt(i);
        int date = useTaxDate ? txn.getTaxDateInt() : txn.getDateInt();
        CurrencyType txnCurr = txn.getAccount().getCurrencyType();
        // Example: an opening balance of 100, a transaction of -30 before the range and one of 50
        // inside it give a starting-balance row of 70 and a row balance of 120.
        if (date < dateRange.getStartDateInt()) {  
          // the balance is before the start transaction date. just add up the values before the date range
          balance += CurrencyUtil.convertValue(txnCurr.adjustValueForSplitsInt(date, txn.getValue(), asofDate), txnCurr, totalCurrency, date);
        } else {      
          // write out the start balance at the time where the transactions actually 
          // start up
          if (firstMatch && dateRange.containsInt(date)) {
            // Written once, just before the first in-range transaction, and dated with the range
            // start rather than that transaction's date.
            rpt.addRow(getStartingBalanceRow(dateFormat.format(dateRange.getStartDateInt()), totalCurrency, balance, numCols) );
            firstMatch = false;
          }
          // Transactions after the range end fail this test, so they neither change the balance
          // nor produce rows.
          if (dateRange.containsInt(date)) {
            // The balance and the shown amount are both in totalCurrency, which differs from
            // currencyType when the accounts mixed currencies.
            balance +=CurrencyUtil.convertValue(txnCurr.adjustValueForSplitsInt(date, txn.getValue(), asofDate), txnCurr, totalCurrency, date);
            // account date check# descr [memo] category cleared amount bal
            RecordRow rec = new RecordRow(new String[numCols], new byte[numCols], new byte[numCols], new byte[numCols], null);
            // Only the first other leg's account is passed; fillInTxnColumns shows a [split]
            // marker instead when there are several legs.
            fillInTxnColumns(txn, txn.getOtherTxn(0).getAccount(), dateFormat, rec, sameLineDescMemo, useTaxDate);
            long amt = CurrencyUtil.convertValue(txnCurr.adjustValueForSplitsInt(date, txn.getValue(), asofDate), txnCurr, totalCurrency, date);
            // With one currency the amount is formatted in the transaction's own currency; with
            // mixed currencies it is formatted in totalCurrency, matching the converted value.
            if(sameCurrency) {
            	rec.labels[6+memoOffset] = formatAmount(txnCurr,amt,this.dec);
            } else {
            	rec.labels[6+memoOffset] = formatAmount(totalCurrency,amt,this.dec);
            }
            rec.align[6+memoOffset] = 2;
            if (amt < 0) rec.color[6+memoOffset] = 2;
            rec.labels[7+memoOffset] = formatAmount(totalCurrency,balance,this.dec);
            rec.align[7+memoOffset] = 2;
            if (balance < 0) rec.color[7+memoOffset] = 2;
            // On this path the parent row carries its full amount into totals. The split rows
            // added below are therefore flagged as not included, so the same money is not counted
            // twice.
            rec.setReference(new ReportRowItem(txn, amt, true));
            rpt.addRow(rec);
            // Split detail rows follow the parent row only when the parent has more than one leg.
            if (txn instanceof ParentTxn && txn.getOtherTxnCount() > 1) {
              ParentTxn ptxn = txn.getParentTxn();
              for (int splitIdx = 0; splitIdx < ptxn.getOtherTxnCount(); splitIdx++) {
                SplitTxn splitTxn = ptxn.getSplit(splitIdx);
                addSplitRow(rpt, splitTxn, txnCurr, false, sameLineDescMemo, useTaxDate);
              }
            }
            // A memo gets its own row only when it is not already on the description line and is
            // not blank.
            if (includeMemos && !sameLineDescMemo && !StringUtils.isBlank(GraphReportUtil.getTxnMemo(txn))) {
              addMemoRow(rpt, txn);
            }
          }
        }
      }
    } else { // other groupings are sorted to match their subtotals; no running total is kept
      // Each sort key is passed straight to AccountUtil.sortTransactions and is chosen per
      // grouping so that rows of one subtotal group end up adjacent. The subtotal methods rely on
      // this, since they start a new group at each change between consecutive rows.
      if (groupBy == 5) {
        AccountUtil.sortTransactions(txnSet, 5);
      } else if (groupBy == 7) {
        AccountUtil.sortTransactions(txnSet, 9);
      } else if (groupBy == 6) {
        AccountUtil.sortTransactions(txnSet, 2);
      } else {
        AccountUtil.sortTransactions(txnSet, 8);
      }
      for (int txnIndex = 0; txnIndex < txnSet.getSize(); txnIndex++) {
        AbstractTxn txn = txnSet.getTxnAt(txnIndex);
        int date = useTaxDate ? txn.getTaxDateInt() : txn.getDateInt();
        // Only in-range transactions appear, and this path has no opening balance.
        if (dateRange.containsInt(date)) {
          CurrencyType txnCurr = txn.getAccount().getCurrencyType();
          int numOtherTxns = txn.getOtherTxnCount();
          // Amounts here are converted to currencyType, not totalCurrency.
          long amt = CurrencyUtil.convertValue(txnCurr.adjustValueForSplitsInt(date, txn.getValue(), asofDate), txnCurr, currencyType, date);
          Account otherAcct = txn.getOtherTxn(0).getAccount();
          // With a tag filter the amount is rebuilt from the other-side legs that carry one of the
          // tags, and numOtherTxns counts only those legs. Example: three splits with parent
          // amounts 10, 20 and 30, where only the 20 split is tagged, give numOtherTxns 1, amt 20
          // and that split's account as category.
          if(filterTags) {
        	  amt = 0;
        	  for(int txnidx = 0; txnidx < txn.getOtherTxnCount(); txnidx++) {
        		  AbstractTxn otherTxn = txn.getOtherTxn(txnidx);
        		  if(!GraphReportUtil.txnHasTagFromSet(otherTxn, tags)) {
        			  numOtherTxns--;
        		  } else {
        			  otherAcct = otherTxn.getAccount();
        			  long splitPAmt = txn.getValue();
        			  if(otherTxn instanceof SplitTxn) {
        				  splitPAmt = ((SplitTxn)otherTxn).getParentAmount();
        			  }
        			  amt += CurrencyUtil.convertValue(txnCurr.adjustValueForSplitsInt(date, splitPAmt, asofDate), txnCurr, currencyType, date);
        		  }
        	  }
          }
          // A transaction with no tagged leg is left out entirely.
          if(numOtherTxns > 0) {
	          RecordRow rec = new RecordRow(new String[numCols], new byte[numCols], new byte[numCols], new byte[numCols], null);
	          fillInTxnColumns(txn, otherAcct, dateFormat, rec, sameLineDescMemo, useTaxDate);
	          rpt.addRow(rec);
	          // Here the parent row is excluded from totals with amount 0 and no amount cell, and
	          // its kept splits carry the amounts instead. This is the reverse of the
	          // running-balance path.
	          if (numOtherTxns > 1) {
	              rec.setReference(new ReportRowItem(txn, 0, false));  // the split parent is left out of the totals; its splits follow
	              ParentTxn ptxn = txn.getParentTxn();
	              for (int splitIdx = 0; splitIdx < ptxn.getOtherTxnCount(); splitIdx++) {
	                SplitTxn splitTxn = ptxn.getSplit(splitIdx);
	                if(!filterTags || GraphReportUtil.txnHasTagFromSet(splitTxn, tags)) {
	                	addSplitRow(rpt, splitTxn, txnCurr, true, sameLineDescMemo, useTaxDate);
	                }
	              }
	            } else {
	              rec.setReference(new ReportRowItem(txn, amt, true));
	              rec.labels[6+memoOffset] = formatAmount(currencyType,amt,this.dec);
	              rec.align[6+memoOffset] = 2;
	              if (amt < 0)
	                rec.color[6+memoOffset] = 2;
	            }
	            if (includeMemos && !sameLineDescMemo && !StringUtils.isBlank(GraphReportUtil.getTxnMemo(txn))) {
	              addMemoRow(rpt, txn);
	            }
          }
        }
      }
    }
    //
    // Go through the report and insert sub-totals at certain places
    //
    subtotalTransactions(rpt, groupBy, 6+memoOffset, useTaxDate);
    
    //
    // write out the totals row
    //
    rpt.addRow(getTotalRow(rpt, hasRunningBalance ? totalCurrency : currencyType, 6+memoOffset, hasRunningBalance, 7+memoOffset, balance));
    //
    // Finally:
    //
    // Remember the stuff we put in our map!
    //
    rpt.setSettings(config);
    storeReportSettings(config, rpt);
    // now go through the report and set each row's reference item to be the corresponding txn.
    for (int i = 0; i < rpt.getRowCount(); i++) {
    	// Runs after subtotalTransactions and getTotalRow because both need the ReportRowItem
    	// references. Afterwards each such row references its transaction directly.
    	RecordRow row = rpt.getRow(i);
    	if (row.reference instanceof ReportRowItem) {
    		row.setReference(((ReportRowItem)row.reference).getTxn());      		
    	}
    }  	
    return rpt;
  }

  /**
   * The balance goes into the last cell, which is the balance column because numCols always
   * includes it.
   */
  private RecordRow getStartingBalanceRow(String startDate, CurrencyType totalCurrency, long balance, int numCols) {
	    RecordRow rec = new RecordRow(new String[numCols], new byte[numCols], new byte[numCols], new byte[numCols], null);
	    rec.labels[1] = startDate;
	    rec.labels[3] = mdGUI.getStr("rec_start_bal");
	    rec.labels[numCols-1] = formatAmount(totalCurrency, balance, this.dec);
	    rec.align[numCols-1] = 2;
	    if (balance < 0) {
	      rec.color[numCols-1] = 2;
	    }
	    rec.setReference(null);
	    return rec;
  }

  /**
   * Builds one split row under its parent, with the account, date and check cells blank. Its
   * amount is the split's parent-side amount after split adjustment and conversion. The total flag
   * decides whether totals and subtotals add it.
   */
  private void addSplitRow(Report rpt, SplitTxn splitTxn, CurrencyType txnCurr, boolean total,
		  					boolean sameLine, boolean useTaxDate)
  {
	int memoOffset = sameLine ? 1 : 0;
	// Seven cells plus the memo offset, since a split row needs no balance cell.
	int numCols = 7 + memoOffset;
    int date = useTaxDate ? splitTxn.getTaxDateInt() : splitTxn.getDateInt();
    RecordRow splitRec = new RecordRow(new String[numCols], new byte[numCols], new byte[numCols], new byte[numCols], null);
    splitRec.setReference(splitTxn);
    splitRec.labels[0] = "";
    splitRec.labels[1] = "";
    splitRec.labels[2] = "";
    // With a same-line memo the split description moves into the memo column and the description
    // cell is left null.
    if(sameLine) {
    	splitRec.labels[3] = null;
    	splitRec.labels[4] = splitTxn.getDescription();
    } else {
    	splitRec.labels[3] = splitTxn.getDescription();
    }
    splitRec.labels[4+memoOffset] = splitTxn.getAccount().getFullAccountName();
    splitRec.labels[5+memoOffset] = String.valueOf(splitTxn.getStatusChar());
    long splitAmt = CurrencyUtil.convertValue(txnCurr.adjustValueForSplitsInt(date, splitTxn.getParentAmount(), asofDate), txnCurr, currencyType, date);
    splitRec.labels[6+memoOffset] = formatAmount(txnCurr, splitAmt, this.dec);
    splitRec.align[6+memoOffset] = 2;
    if (splitAmt < 0) {
      splitRec.color[6+memoOffset] = 2;
    }
    splitRec.setReference(new ReportRowItem(splitTxn, splitAmt, total));
    rpt.addRow(splitRec);
  }

  /**
   * Places the memo under the description column on its own row, with the leading cells blank.
   */
  private void addMemoRow(Report rpt, AbstractTxn txn) {
    int numCols = 8;
    RecordRow memoRec = new RecordRow(new String[numCols], new byte[numCols], new byte[numCols], new byte[numCols], null);
    memoRec.labels[0] = "";
    memoRec.labels[1] = "";
    memoRec.labels[2] = "";
    memoRec.labels[3] = GraphReportUtil.getTxnMemo(txn);
    memoRec.labels[4] = "";
    rpt.addRow(memoRec);
  }

  /**
   * Fills the shared leading cells and sets the row reference to the bare transaction. Callers
   * that need totals replace that reference with a ReportRowItem afterwards.
   */
  private void fillInTxnColumns(AbstractTxn txn, Account otherAcct, CustomDateFormat dateFormat, RecordRow rec,
	      boolean sameLine, boolean useTaxDate)
  {
	int memoOffset = sameLine ? 1 : 0;
	rec.setReference(txn);
	// account date check# descr [memo] category cleared
	rec.labels[0] = txn.getAccount().getFullAccountName();
	int date = useTaxDate ? txn.getTaxDateInt() : txn.getDateInt();
	rec.labels[1] = dateFormat.format(date);
	rec.labels[2] = txn.getCheckNumber();
	// If the transaction has no check number and exactly one other leg, that leg's number is shown
	// in brackets, e.g. 1042 becomes [1042].
	if (rec.labels[2].length() == 0 && txn.getOtherTxnCount() == 1) {
	  rec.labels[2] = txn.getOtherTxn(0).getCheckNumber();
	  if (rec.labels[2].length() > 0) {
		  rec.labels[2] = "["+rec.labels[2]+"]";
	  }
	}
	rec.labels[3] = GraphReportUtil.getTxnDescription(txn);
	if(sameLine) {
		rec.labels[4] = GraphReportUtil.getTxnMemo(txn);
	}
	// Transactions with several legs show a [split] marker instead of a category.
	if (txn.getOtherTxnCount() > 1) {
	  rec.labels[4+memoOffset] = "["+mdGUI.getStr("split")+"]";
	} else {
	  rec.labels[4+memoOffset] = otherAcct.getFullAccountName();
	}
	rec.labels[5+memoOffset] = String.valueOf(txn.getStatusChar());
  }

  /**
   * Sums the amount of every row whose reference is a ReportRowItem with the include flag set;
   * rows without a reference add nothing. The balance cell shows the final running balance passed
   * in, not a sum.
   */
  private RecordRow getTotalRow(Report rpt, CurrencyType currency, int amountColumn, 
		  boolean hasRunningBalance, int balanceColumn, long balance)
  {
	// Sized to the header's column count, so the balance cell exists only when the header has a
	// balance column, which is exactly when hasRunningBalance is true.
	int cols = rpt.getColumnCount();
	RecordRow rec = new RecordRow(new String[cols], new byte[cols], new byte[cols], new byte[cols], new byte[cols]);
	long amount = 0;

	for (int rowIndex = 0; rowIndex < rpt.getRowCount(); rowIndex++) {
	  ReportRowItem rowItem = (ReportRowItem) rpt.getRow(rowIndex).reference;
	  if (rowItem!=null && rowItem.isIncluded())
		  amount += rowItem.getAmount();
	}
	rec.labels[0] = mdGUI.getStr("report_total");
	rec.labels[amountColumn] = currency.formatFancy(amount, this.dec);
	if (hasRunningBalance) {
	  rec.labels[balanceColumn] = currency.formatFancy(balance, this.dec);
	}
	rec.align[0] = 1;
	rec.align[amountColumn] = 2;
	if (hasRunningBalance) {
	  rec.align[balanceColumn] = 2;
	}
	rec.color[0] = 1;
	rec.color[amountColumn] = amount < 0 ? (byte) 2 : (byte) 1;
	if (hasRunningBalance) {
	  rec.color[balanceColumn] = balance < 0 ? (byte) 2 : (byte) 1;
	}
	rec.style[0] = 2;
	rec.style[amountColumn] = 2;
	if (hasRunningBalance) {
	  rec.style[balanceColumn] = 2;
	}
	rec.total[amountColumn] = 1;
	if (hasRunningBalance)
	  rec.total[balanceColumn] = 1;
	return rec;
  }

  /**
   * Dispatches on the groupBy code; a code outside 0 to 7 adds no subtotals.
   */
  private void subtotalTransactions(Report rpt, int groupBy, int amountColumn, boolean useTaxDate) {
    if (groupBy==0 || groupBy==1 || groupBy==2 || groupBy==3 || groupBy==4) {
      // none, day, week, month or year:  here the difference is basically in the date calculation
      subtotalByDate(rpt, groupBy, amountColumn, useTaxDate);
    } else if (groupBy==5 || groupBy==6) {
      // both Account and Payee  can be lumped together
      subtotalByAccountOrPayee(rpt, groupBy, amountColumn);
    } else if (groupBy==7) {
      subtotalByCheckNum(rpt, amountColumn);
    }
  }
  
  /**
   * Walks the rows in order and maps each transaction's date to a key for its period. Before the
   * first row of each new period it inserts a subtotal row and a blank row. With groupBy 0 no
   * subtotal is ever written, and day grouping uses the date unchanged.
   */
  private void subtotalByDate(Report rpt, int groupBy, int amountColumn, boolean useTaxDate) {
    int lastDate = 0;
    int dateInt;
    int numRows = amountColumn + 1;
    RecordRow strow = new RecordRow(new String[numRows], new byte[numRows], new byte[numRows], new byte[numRows], new byte[numRows]);
    long subtotalAmt = 0;
    Calendar cal = Calendar.getInstance();
    for (int i = 0; i < rpt.getRowCount(); i++) {
      ReportRowItem rowItem = (ReportRowItem) rpt.getRow(i).reference;
      if (rowItem==null)
    	  continue;
      AbstractTxn txn = rowItem.getTxn();        
      if (txn == null) continue;
      // find what is the date range we are currently processing
      dateInt = useTaxDate ? txn.getTaxDateInt() : txn.getDateInt();
      Util.setCalendarDate(cal, dateInt);
      // The default lenient Calendar treats day 0 of a month as the last day of the previous
      // month, so every date in one month maps to the same key. Day 0 of the year likewise maps
      // every date to the previous year's last day.
      if(groupBy==3) {
        cal.set(Calendar.DAY_OF_MONTH, 0);
      }else if (groupBy==2) {
        // Steps back to the day whose DAY_OF_WEEK equals the calendar's minimum for that field,
        // giving one key per week.
        while (cal.get(Calendar.DAY_OF_WEEK)!=cal.getMinimum(Calendar.DAY_OF_WEEK)) {
          cal.add(Calendar.DAY_OF_WEEK, -1);
        }
      } else if(groupBy==4) {
        cal.set(Calendar.DAY_OF_YEAR, 0);
      }
      int date = Util.convertCalToInt(cal);
      // A lastDate of 0 means no transaction has been seen yet, so nothing is flushed before the
      // first one.
      if (groupBy != 0 && Math.abs(date - lastDate) > 0 && lastDate > 0) {
        if (subtotalAmt < 0) strow.color[amountColumn] = 2;
        strow.total[amountColumn] = 1;
        strow.align[amountColumn] = 2;
        strow.labels[amountColumn] = formatAmount(currencyType, subtotalAmt, this.dec);
        // After both inserts, i points at the current transaction row again; the loop then moves
        // past it, and its amount starts the new subtotal.
        rpt.insertRow(strow, i++);
        rpt.insertRow(RecordRow.BLANK_ROW, i++);
        strow = new RecordRow(new String[numRows], new byte[numRows], new byte[numRows], new byte[numRows], new byte[numRows]);
        subtotalAmt = 0;
      }
      lastDate = date;
      if (rowItem.isIncluded())
    	  subtotalAmt += rowItem.getAmount();
    }
    // The last group is flushed only if at least one transaction was seen and grouping is on.
    if (lastDate > 0 && groupBy != 0) {
      if (subtotalAmt < 0) strow.color[amountColumn] = 2;
      strow.total[amountColumn] = 1;
      strow.align[amountColumn] = 2;
      strow.labels[amountColumn] = formatAmount(currencyType, subtotalAmt, this.dec);
      rpt.addRow(strow);
      rpt.addRow(RecordRow.BLANK_ROW);
    }
  }

  /**
   * Starts a new group when the single other-side account changes by identity (account grouping,
   * with multi-leg transactions counting as a null account) or when the description text changes
   * (payee grouping). Unlike the date version, it always appends a final subtotal, even when no
   * transaction row was seen.
   */
  private void subtotalByAccountOrPayee(Report rpt, int groupBy, int amountColumn) {
    Account lastAccount = null;
    String lastDesc = "";
    Account otherAcct;
    int numRows = amountColumn + 1;
    RecordRow strow = new RecordRow(new String[numRows], new byte[numRows], new byte[numRows], new byte[numRows], new byte[numRows]);
    long subtotalAmt = 0;
    for (int i = 0; i < rpt.getRowCount(); i++) {
      ReportRowItem rowItem = (ReportRowItem) rpt.getRow(i).reference;
      if (rowItem == null)
    	  continue;
      AbstractTxn txn = rowItem.getTxn();    
    	if (txn==null)
      		continue;
      otherAcct = (txn.getOtherTxnCount() > 1) ? null : txn.getOtherTxn(0).getAccount();
      String otherDesc = GraphReportUtil.getTxnDescription(txn);
      // The i != 0 check stops a subtotal from being written before the first row.
      if (i != 0 && ((groupBy == 5 && otherAcct != lastAccount) || (groupBy == 6 && !otherDesc.equals(lastDesc)))) {
        if (subtotalAmt < 0) strow.color[amountColumn] = 2;
        strow.total[amountColumn] = 1;
        strow.align[amountColumn] = 2;
        strow.labels[amountColumn] = formatAmount(currencyType, subtotalAmt, this.dec);
        rpt.insertRow(strow, i++);
        rpt.insertRow(RecordRow.BLANK_ROW, i++);
        subtotalAmt = 0;
        strow = new RecordRow(new String[numRows], new byte[numRows], new byte[numRows], new byte[numRows], new byte[numRows]);
      }
      lastDesc = otherDesc;
      lastAccount = otherAcct;
      if (rowItem.isIncluded())
    	  subtotalAmt += rowItem.getAmount();
    }
	if (subtotalAmt < 0) strow.color[amountColumn] = 2;
    strow.total[amountColumn] = 1;
    strow.align[amountColumn] = 2;
    strow.labels[amountColumn] = formatAmount(currencyType, subtotalAmt, this.dec);
	rpt.addRow(strow);
	rpt.addRow(RecordRow.BLANK_ROW);
  }

  /**
   * A group ends when the check number changes, unless both the previous and the current numbers
   * are integers. So 101, 102 and 105 share one subtotal, while a change from 101 to a non-numeric
   * value, or between two different non-numeric values, starts a new group.
   */
  private void subtotalByCheckNum(Report rpt, int amountColumn) {
	String lastCheckNum = null;
    boolean lastWasNum = false;
    int numRows = amountColumn + 1;
    RecordRow strow = new RecordRow(new String[numRows], new byte[numRows], new byte[numRows], new byte[numRows], new byte[numRows]);
    long subtotalAmt = 0;
    for (int i = 0; i < rpt.getRowCount(); i++) {
      ReportRowItem rowItem = (ReportRowItem) rpt.getRow(i).reference;
      if (rowItem==null)
    	  continue;
      AbstractTxn txn = rowItem.getTxn();            
      if (txn==null)
      		continue;
      String chkNum = txn.getCheckNumber();
      boolean isNum = StringUtils.isInteger(chkNum);
      if (i != 0 && !chkNum.equals(lastCheckNum) && (!isNum || !lastWasNum || lastWasNum!=isNum)) {
        if (subtotalAmt < 0) strow.color[amountColumn] = 2;
        strow.total[amountColumn] = 1;
        strow.align[amountColumn] = 2;
        strow.labels[amountColumn] = formatAmount(currencyType, subtotalAmt, this.dec);
        rpt.insertRow(strow, i++);
        rpt.insertRow(RecordRow.BLANK_ROW, i++);
        subtotalAmt = 0;
        strow = new RecordRow(new String[numRows], new byte[numRows], new byte[numRows], new byte[numRows], new byte[numRows]);
      }
      lastCheckNum = chkNum;
      lastWasNum = isNum;
      if (rowItem.isIncluded())
    	  subtotalAmt += rowItem.getAmount();
    }
    if (subtotalAmt < 0) strow.color[amountColumn] = 2;
    strow.total[amountColumn] = 1;
    strow.align[amountColumn] = 2;
    strow.labels[amountColumn] = formatAmount(currencyType, subtotalAmt, this.dec);
    rpt.addRow(strow);
    rpt.addRow(RecordRow.BLANK_ROW);
  }
  
  @Override public void goneAway() {
    // The selector exists only after getConfigPanel has run, hence the null check.
    if (accountChoice != null)
      accountChoice.goneAway();
  }
  
  /**
   * Attached to each transaction and split row while the report is built. It holds the amount as
   * displayed and a flag saying whether totals and subtotals add it. generate replaces it with the
   * plain transaction at the end.
   */
  private class ReportRowItem {
    private final AbstractTxn _transaction;
    private final long _reportAmount;
    private final boolean _includeInTotal;

    ReportRowItem(AbstractTxn transaction, long amount, boolean total) {
      this._transaction = transaction;
      this._reportAmount = amount;
      this._includeInTotal = total;
    }
    
    AbstractTxn getTxn() {
    	return _transaction;
    }
    
    long getAmount() {
    	return _reportAmount;
    }
    
    boolean isIncluded() {
    	return _includeInTotal;
    }    
  }

}
