/*
 * Builds a printable transaction listing for one account, its sub-accounts or every account, with
 * an optional running balance, tag filter, memo rows and subtotals by date period, account,
 * description or check number. getConfigPanel creates the option controls, setParameters fills
 * them from a saved SyncRecord, and generate reads them back into a new SyncRecord, gathers and
 * sorts matching transactions, and emits rows into a Report. While rows are built, each carries a
 * ReportRowItem holding its converted amount and whether it counts toward totals. The subtotal
 * passes and the total row read those items, and only afterwards does generate swap each item for
 * its bare transaction. The fields dec, currencyType and asofDate are shared state that generate
 * sets or relies on before the row helpers run.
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

public class TxnReport 
  extends ReportGenerator {

  /**
   * Created in getConfigPanel and null until then, which goneAway checks before releasing it.
   */
  private AccountSelector accountChoice = null;
  private JCheckBox useTaxDateCheckbox;
  private JCheckBox incSubAcctsCheckbox;
  private JCheckBox showMemoCheckbox;
  private JCheckBox sameLineDescMemoCheckbox;
  private JCheckBox allAccountsCheckbox;
  private JComboBox subtotalByChoice;
  private TxnTagsField tagsField;
  private JCheckBox filterTagsCheckbox;
  
  
  /**
   * Chooses between formatFancy and formatSemiFancy in formatAmount for per-row and subtotal
   * amounts; getTotalRow calls formatFancy directly instead.
   */
  private boolean fancyAmounts = true;

  /**
   * Report currency set by generate: the selected account's currency, or the book's base currency
   * when all accounts are listed. Subtotals, grouped-mode amounts and split amounts are converted
   * into it.
   */
  private CurrencyType currencyType = null;
  /**
   * Decimal separator from user preferences, reread in getConfigPanel and in generate so the row
   * helpers format with the current setting.
   */
  private char dec;

  public String getName() {
    return mdGUI.getStr("report_transactions");
  }

  public boolean isDefaultLandscape() {
    return true;
  }

  private String formatAmount(CurrencyType curr, long amt, char decimalChar) {
    return fancyAmounts ? curr.formatFancy(amt, decimalChar) : curr.formatSemiFancy(amt, decimalChar);
  }

  /**
   * Returns the cached panel unless a reset is requested or none exists yet; otherwise it rebuilds
   * every control from scratch, so earlier selections are gone until setParameters restores them.
   */
  @Override
  public synchronized JPanel getConfigPanel(boolean reset) {
    if(!reset && _configPanel != null) {
      return _configPanel;
    }
    setupConfigPanel(reset);
    
    UserPreferences prefs = mdGUI.getMain().getPreferences();

    dec = prefs.getDecimalChar();

    showMemoCheckbox = new JCheckBox(mdGUI.getStr("show_memo"), false);
    sameLineDescMemoCheckbox = new JCheckBox(mdGUI.getStr("desc_memo_same_line"));
    allAccountsCheckbox = new JCheckBox(mdGUI.getStr("all_accounts"), false);
    incSubAcctsCheckbox = new JCheckBox(mdGUI.getStr("inc_subaccts"), true);
    useTaxDateCheckbox = new JCheckBox(mdGUI.getStr("srch_use_tax_date"), false);
 
    DefaultAcctSearch accts = new DefaultAcctSearch();
    accts.showAllAccountTypes();
    accts.setShowRootAccounts(false);
    accts.setFormatMethod(0);
    // The selector lists every account type but no root accounts, cannot be typed into, and starts
    // on the first account, so generate usually has a selection even before settings are loaded.
    accountChoice = new AccountSelector(mdGUI, book, accts);
    accountChoice.setTypeable(false);
    accountChoice.selectFirstAccount();

	filterTagsCheckbox = new JCheckBox(mdGUI.getStr("filter_by_tag")+": ", false);

    tagsField = new TxnTagsField(mdGUI, book);

    // carefully... this array is in order
    subtotalByChoice = new JComboBox();
    // The index, not the label, is what generate and subtotalTransactions test and what is saved
    // as group_by, so inserting an item here changes the meaning of stored settings.
    subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_none"));   // 0
    subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_day"));    // 1
    subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_week"));   // 2
    subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_month"));  // 3
    subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_year"));   // 4
    subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_account"));// 5
    subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_payee"));  // 6
    subtotalByChoice.addItem(mdGUI.getStr("report_subtotalby_chknum")); // 7

    // Grid row counter: a label in column 1 and its field in column 2 share row y, and the field
    // call advances it; unlabeled checkboxes sit only in column 2.
    int y = 1;

      _configPanel.setBorder(new EmptyBorder(6,6,6,6));
      _configPanel.add(allAccountsCheckbox, GridC.getc(2, y++).field());
      _configPanel.add(new JLabel(mdGUI.getStr("report_account") + ": "), GridC.getc(1,y).label());
      _configPanel.add(accountChoice, GridC.getc(2, y++).field());
      _configPanel.add(_dateRanger.getChoiceLabel(), GridC.getc(1,y).label());
      _configPanel.add(_dateRanger.getChoice(), GridC.getc(2,y++).field());
      _configPanel.add(_dateRanger.getStartLabel(), GridC.getc(1,y).label());
      _configPanel.add(_dateRanger.getStartField(), GridC.getc(2,y++).field());
      _configPanel.add(_dateRanger.getEndLabel(),  GridC.getc(1,y).label());
      _configPanel.add(_dateRanger.getEndField(),  GridC.getc(2,y++).field());
      _configPanel.add(useTaxDateCheckbox, GridC.getc(2,y++).field());
      _configPanel.add(incSubAcctsCheckbox, GridC.getc(2,y++).field());
      _configPanel.add(showMemoCheckbox, GridC.getc(2,y++).field());
      _configPanel.add(sameLineDescMemoCheckbox, GridC.getc(2,y++).field());
      _configPanel.add(subtotalByChoice, GridC.getc(2,y++).field());
      _configPanel.add(filterTagsCheckbox, GridC.getc(1,y).label());
      _configPanel.add(tagsField, GridC.getc(2,y++).field());
      // The strut takes vertical weight 1 and absorbs spare height, so the controls stay packed at
      // the top.
      _configPanel.add(Box.createVerticalStrut(2), GridC.getc(2,y++).wy(1));



    // listeners
    showMemoCheckbox.addActionListener(new ActionListener(){
      // Keeps desc-memo-same-line usable only while memos are shown; unticking show-memo also
      // clears it, so the extra memo column goes away together with the memo rows.
      public void actionPerformed(ActionEvent evt) {
        sameLineDescMemoCheckbox.setEnabled(showMemoCheckbox.isSelected());
        if (!showMemoCheckbox.isSelected()){
          sameLineDescMemoCheckbox.setSelected(false);
        }
      }
    });

		filterTagsCheckbox.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent evt) {
				tagsField.setEnabled(filterTagsCheckbox.isSelected());
			}
		});

    // When all accounts is ticked, the selected account no longer filters rows, so the selector is
    // disabled to match.
    allAccountsCheckbox.addActionListener(new ActionListener(){
      public void actionPerformed(ActionEvent evt) {
        accountChoice.setEnabled(!allAccountsCheckbox.isSelected());
      }
    });

    return _configPanel;
 }

 /**
  * Loads a saved configuration into the controls. getConfigPanel runs first so the controls exist,
  * and every read uses the record that checkForDefaultSettings returns. Each key is applied only
  * when present, so a missing key leaves the freshly built control value in place.
  */
 public void setParameters(SyncRecord settings) {

   boolean reset = checkForResetSignal(settings);
   getConfigPanel(reset);
   SyncRecord loadedSettings = checkForDefaultSettings(settings, reset);
   _dateRanger.loadFromParameters(loadedSettings);
   if(loadedSettings.containsKey("account")) {
     String acctName = loadedSettings.getStr("account","");
     if(!StringUtils.isEmpty(acctName)) {
       // Looks the saved name up under the root account; if neither the raw name nor the decoded
       // name matches, the selector keeps its current account.
       Account acct = book.getRootAccount().getAccountByName(acctName);
       if(acct==null) {
         // backwards compatibility, decode the acct name for names with & in it
         acct = book.getRootAccount().getAccountByName(URLDecoder.decode(acctName));
       }
       if(acct!=null) {
         accountChoice.setSelectedAccount(acct, true);
       }
     }
   }
   if(loadedSettings.containsKey("group_by")) {
     // The stored index maps to the item order built in getConfigPanel; an index of 8 or more
     // would make JComboBox reject it with an exception.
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

   // Two tag formats are read: the older tags key holds an ID string that LegacyTxnTags turns into
   // tag names, and tags2 holds the names directly. The filter checkbox is ticked whenever the old
   // key is present, or when tags2 is non-empty. generate writes only tags2, so a re-saved report
   // moves to the newer form.
   String oldTagFilter = loadedSettings.getString("tags",null);
   filterTagsCheckbox.setSelected(oldTagFilter!=null);
   if(oldTagFilter!=null) {
     tagsField.setSelectedTags(new LegacyTxnTags(book).getTagStringsForIDString(oldTagFilter));
   } else {
     List<String> tagFilter = loadedSettings.getStringList("tags2");
     filterTagsCheckbox.setSelected(tagFilter!=null && tagFilter.size()>0);
     tagsField.setSelectedTags(tagFilter);
   }

   // Re-applies the listener's rule, because setSelected on a checkbox does not fire its
   // ActionListener.
   accountChoice.setEnabled(!allAccountsCheckbox.isSelected());
  }
  
 /**
  * Reference date passed to every adjustValueForSplitsInt call; it is taken when this object is
  * created, not each time generate runs.
  */
 private int asofDate = Util.getStrippedDateInt();

  /**
   * Reads the controls into a fresh settings record, picks the columns and gathers matching
   * transactions. It then either walks them keeping a running balance or, for tag filters and
   * non-date groupings, lists them in grouping order without one. Subtotals and the total row come
   * last, and the row references are unwrapped after that.
   */
  public Object generate() {
    SyncRecord config = new SyncRecord();
    int groupby = subtotalByChoice.getSelectedIndex();
    config.put("group_by", groupby);
    Account account = accountChoice.getSelectedAccount();
    // With nothing selected the root account is used, so later calls on account such as
    // isAncestorOf and getStartBalance have an object.
    if(account==null) {
      account = book.getRootAccount();
    }
    config.put("account", account.toString());

    _dateRanger.storeToParameters(config);
    DateRange dateRange = _dateRanger.getDateRange();

    boolean filterTags = filterTagsCheckbox.isSelected();
    List<String> tags = tagsField.getSelectedTags();
    if(filterTags) {
      config.put("tags2", tags);
    }
    // Ensures the saved record carries no legacy tags key; with the filter off, neither tag key is
    // written.
    config.remove("tags");

    boolean allAccounts = allAccountsCheckbox.isSelected();
    config.put("all_accounts",allAccounts);
    boolean includeTxnsInSubAccounts = incSubAcctsCheckbox.isSelected();
    config.put("include_subaccounts",includeTxnsInSubAccounts);
    boolean useTaxDate = useTaxDateCheckbox.isSelected();
    config.put("use_tax_date",useTaxDate);
    boolean includeMemos = showMemoCheckbox.isSelected();
    config.put("show_memos",includeMemos);
    boolean sameLineDescMemo = sameLineDescMemoCheckbox.isSelected();
    config.put("desc_memo_same_line",sameLineDescMemo);

    // Sub-account inclusion is turned off for investment accounts after the setting was stored.
    // The saved record keeps the user's choice, while the rows and the start balance come only
    // from the account itself.
    if(account!=null &&
            account.getAccountType()== Account.AccountType.INVESTMENT) {
      includeTxnsInSubAccounts = false;
    }

    // The balance column is produced only for groupings 0 to 4 with no tag filter. For example,
    // group_by 5 or any tag filter drops it and takes the grouped branch below.
    boolean hasRunningBalance = !filterTags && (groupby == 0 || groupby == 1 || groupby == 2 
                                                || groupby == 3 || groupby == 4);

    // Header order fixes the column indices used below. Without same-line memos: 0 account, 1
    // date, 2 check, 3 description, 4 category, 5 cleared, 6 amount, 7 balance. With them, the
    // memo sits at 4 and every later column shifts by one.
    ArrayList<String> headerList = new ArrayList<String>();
    headerList.add(mdGUI.getStr("table_column_account"));
    headerList.add(mdGUI.getStr("table_column_date"));
    headerList.add(mdGUI.getStr("table_column_checknum"));
    headerList.add(mdGUI.getStr("table_column_description"));
    if (sameLineDescMemo){
      headerList.add(mdGUI.getStr("table_column_memo"));
    }
    headerList.add(mdGUI.getStr("category"));
    headerList.add(mdGUI.getStr("table_column_clearedchar"));
    headerList.add(mdGUI.getStr("table_column_amount"));
    if(hasRunningBalance) {
      headerList.add(mdGUI.getStr("table_column_balance"));
    }
    
    String[]headerArray = new String[headerList.size()];
    Report rpt = new Report(headerList.toArray(headerArray));
  
    UserPreferences prefs = mdGUI.getMain().getPreferences();
    CustomDateFormat dateFormat = prefs.getShortDateFormatter();
    dec = prefs.getDecimalChar();
	CurrencyTable currencyTable = book.getCurrencies();

    if(!allAccounts) {
      rpt.setTitle(UiUtil.addLabelSuffix(mdGUI.getResources(),getName()) + account.getFullAccountName());
      currencyType = account.getCurrencyType();
    }
    else {
      rpt.setTitle(UiUtil.addLabelSuffix(mdGUI.getResources(),getName()) + mdGUI.getStr("all_accounts"));
      currencyType = currencyTable.getBaseType();
    }
    rpt.setSubTitle(dateRange.format(dateFormat));
    
    // memoOffset shifts every column after the description. numCols always reserves the balance
    // column, for example 9 with same-line memos.
    int memoOffset = sameLineDescMemo?1:0;
    int numCols = 8 + memoOffset;
    rpt.setMaxColumnWidth(5, 18);
    
	rpt.setColumnWeight(0, 15);  // account
    rpt.setColumnWeight(1, 15);  // date
    rpt.setColumnWeight(2, 8);   // check chk
    rpt.setColumnWeight(3, 30);  // description
    if (sameLineDescMemo){
      rpt.setColumnWeight(4, 30);
    }
    rpt.setColumnWeight(4 + memoOffset, 15);  // category
    rpt.setColumnWeight(6 + memoOffset, 12);  // amount
    if(hasRunningBalance) {
	    rpt.setColumnWeight(7 + memoOffset, 15);  // running amount
    }
    
    // Starts as the report currency and switches to the base currency below when matched accounts
    // differ in currency, so a mixed running balance is summed in one currency.
    CurrencyType totalCurrency = currencyType;
    
    TxnSet txnSet = new TxnSet();
	boolean	sameCurrency = true;
	TransactionSet txns = book.getTransactionSet();
	
	// Locks the transaction set for the whole scan, excluding other code that synchronizes on the
	// same object.
	synchronized(txns) {
	  for(AbstractTxn txn : txns.iterableTxns()) {
      // A transaction matches when all accounts is on, when it lies in a sub-account of the
      // selection and sub-accounts are included, or when it belongs to the selected account. Dates
      // are not checked here, because earlier transactions feed the opening balance.
      if (allAccounts || (includeTxnsInSubAccounts && account.isAncestorOf(txn.getAccount())) || account.equals(txn.getAccount())) {
        txnSet.addTxn(txn);
        // One differing currency is enough to move totals to the base currency, for example a euro
        // sub-account under a dollar parent.
        if(sameCurrency && !currencyType.equals(txn.getAccount().getCurrencyType())) {
          sameCurrency = false;
        }
      }
    }
	}
    if (!sameCurrency) {
    	totalCurrency = currencyTable.getBaseType();
    	}
    
    long balance = 0;
    if (hasRunningBalance) {
	  // The balance is added up in the order this sort leaves txnSet.
	  AccountUtil.sortTransactions(txnSet, 7);
      // The opening figure is the account's own start balance, or its recursive start balance when
      // sub-accounts are included.
      if (includeTxnsInSubAccounts) balance = account.getRecursiveStartBalance();
      else balance = account.getStartBalance();
      boolean firstMatch = true;
      for (int i = 0; i < txnSet.getSize(); i++)   {
        AbstractTxn txn = txnSet.getTxnAt(i);
        int date = (useTaxDate) ? txn.getTaxDateInt() : txn.getDateInt();
        CurrencyType txnCurr = txn.getAccount().getCurrencyType();
        // Transactions dated before the range are not listed but are folded into the balance,
        // converted into totalCurrency at their own date. For example, a start balance of 100 and
        // one earlier transaction of -30 give an opening row of 70. Transactions after the range
        // fail both checks and are ignored.
        if (date < dateRange.getStartDateInt()) {
          balance+= CurrencyUtil.convertValue(txnCurr.adjustValueForSplitsInt(date, txn.getValue(), asofDate), txnCurr, totalCurrency, date);
        } else {
          // The starting-balance row is added just before the first in-range transaction, so a
          // range with no transactions gets no such row.
          if (firstMatch && dateRange.containsInt(date)) {
            rpt.addRow(getStartingBalanceRow(dateFormat.format(dateRange.getStartDateInt()), totalCurrency, balance, numCols));
            firstMatch = false;
          }
          if (dateRange.containsInt(date))  {
            balance+= CurrencyUtil.convertValue(txnCurr.adjustValueForSplitsInt(date, txn.getValue(), asofDate), txnCurr, totalCurrency, date);
            RecordRow rec = new RecordRow(new String[numCols], new byte[numCols], new byte[numCols], new byte[numCols], null);
            fillInTxnColumns(txn, txn.getOtherTxn(0).getAccount(), dateFormat, rec, sameLineDescMemo, useTaxDate);
            // Same converted value as was just added to the balance; it becomes the row's amount
            // and the amount its ReportRowItem carries into subtotals and totals.
            long amt = CurrencyUtil.convertValue(txnCurr.adjustValueForSplitsInt(date, txn.getValue(), asofDate), txnCurr, totalCurrency, date);
            // With one currency throughout, the amount is labeled with the transaction's own
            // currency; otherwise it uses the base currency it was converted into.
            if(sameCurrency) {
              rec.labels[6 + memoOffset] = formatAmount(txnCurr, amt, dec);
            }
            else {
            	rec.labels[6 + memoOffset] = formatAmount(totalCurrency, amt, dec);
            }
            rec.align[6 + memoOffset] = 2;
            if(amt<0) {
              rec.color[6 + memoOffset] = 2;
            }
            rec.labels[7 + memoOffset] = formatAmount(totalCurrency, balance, dec);
            rec.align[7 + memoOffset] = 2;
            if(balance<0) {
              rec.color[7 + memoOffset] = 2;
            }
            // Parent rows count toward totals here, so the split rows below are added with total
            // false and the amount is not counted twice.
            rec.reference = new ReportRowItem(txn, amt, true);
            rpt.addRow(rec);
            // Split detail rows appear only for parents with more than one split; a single-split
            // parent already names the other account in its category column.
            if (txn instanceof ParentTxn && (txn.getOtherTxnCount() > 1)) {
              ParentTxn ptxn = txn.getParentTxn();
              for (int splitIdx = 0; splitIdx < ptxn.getOtherTxnCount(); splitIdx++) {
                SplitTxn splitTxn = ptxn.getSplit(splitIdx);
                addSplitRow(rpt, splitTxn, txnCurr, false, sameLineDescMemo, useTaxDate);
              }
            }
            // Separate memo rows are added only when memos are not already on the description line
            // and the memo is not blank.
            if(includeMemos && !sameLineDescMemo) {
              String memo = GraphReportUtil.getTxnMemo(txn);
              if(!StringUtils.isBlank(memo)) {
                addMemoRow(rpt, txn);
              }
            }            
          }
        }
      }
    } else {

      // The subtotal passes compare each row only with the one before it, so each grouping passes
      // its own sort mode here to bring equal keys together. Groupings 0 to 4 that reach this
      // branch because of a tag filter share one mode.
      if(groupby == 5) { // subtotal by acct
        AccountUtil.sortTransactions(txnSet, 5);
      } else if (groupby == 7) { // subtotal by chknum
        AccountUtil.sortTransactions(txnSet, 9);
      } else if(groupby == 6) { // subtotal by desc
        AccountUtil.sortTransactions(txnSet, 2);
      } else {
        AccountUtil.sortTransactions(txnSet, 8);
      }
      for(int txnIndex=0; txnIndex<txnSet.getSize(); txnIndex++) {
        AbstractTxn txn = txnSet.getTxnAt(txnIndex);
        int date = (useTaxDate) ? txn.getTaxDateInt() : txn.getDateInt();
        // Only in-range transactions are listed in this branch, and no opening balance is kept.
        if(dateRange.containsInt(date)) {
          CurrencyType txnCurr = txn.getAccount().getCurrencyType();
          int numOtherTxns = txn.getOtherTxnCount();
          long amt = CurrencyUtil.convertValue(txnCurr.adjustValueForSplitsInt(date, txn.getValue(), asofDate), txnCurr, currencyType, date);
          Account otherAcct = txn.getOtherTxn(0).getAccount();
          // check if we are filtering on tag; calculate the included amount
          if(filterTags) {
            // With a tag filter, the amount is rebuilt from the tagged splits alone, and
            // numOtherTxns counts how many remain. Example: a parent with three splits, of which
            // only one has a tag from the set, gives numOtherTxns 1, amt equal to that split's
            // parent amount, and otherAcct set to that split's account, so it prints as an
            // ordinary one-line row.
            amt = 0;
            for (int txnidx = 0; txnidx < txn.getOtherTxnCount(); txnidx++) {
              AbstractTxn otherTxn = txn.getOtherTxn(txnidx);
              if(!GraphReportUtil.txnHasTagFromSet(otherTxn,tags)) {
                numOtherTxns--;
              } else {
                otherAcct= otherTxn.getAccount();
                // A non-split other side contributes the whole transaction value; a SplitTxn
                // contributes its own parent amount.
                long splitPAmt = txn.getValue();
                if(otherTxn instanceof SplitTxn) {
                  splitPAmt = ((SplitTxn) otherTxn).getParentAmount();
                }
                 amt += CurrencyUtil.convertValue(txnCurr.adjustValueForSplitsInt(date, splitPAmt, asofDate), txnCurr, currencyType, date);
              }
            }
          }
          // A transaction with every split filtered out is skipped entirely, including its memo
          // row.
          if(numOtherTxns>0) {
	          RecordRow rec = new RecordRow(new String[numCols], new byte[numCols], new byte[numCols], new byte[numCols], null);
	          fillInTxnColumns(txn, otherAcct, dateFormat, rec, sameLineDescMemo, useTaxDate);
	          rpt.addRow(rec);
	          // With several splits left, the parent row shows no amount and its item holds 0 with
	          // total false. Its split rows carry the amounts with total true, filtered by tag
	          // again so that only the counted splits appear.
	          if (numOtherTxns > 1) {
	            rec.reference = new ReportRowItem(txn, 0, false);
	            ParentTxn ptxn = txn.getParentTxn();
	            for(int splitIdx=0; splitIdx<ptxn.getOtherTxnCount(); splitIdx++) {
	              SplitTxn splitTxn = ptxn.getSplit(splitIdx);
	              if(!filterTags || GraphReportUtil.txnHasTagFromSet(splitTxn, tags)) {
                  addSplitRow(rpt, splitTxn, txnCurr, true, sameLineDescMemo, useTaxDate);
                }
	            }
	          }
	          else {
	            rec.reference = new ReportRowItem(txn, amt, true);
	            rec.labels[6 + memoOffset] = formatAmount(currencyType, amt, dec);
	            rec.align[6 + memoOffset] = 2;
	            if(amt<0) {
	              rec.color[6 + memoOffset] = 2;
	            }
            }
	          if(includeMemos && !sameLineDescMemo) {
	            String memo = GraphReportUtil.getTxnMemo(txn);
	            if(!StringUtils.isBlank(memo)) {
	              addMemoRow(rpt, txn);
	            }
	          }
          }
        }
      }
    }

    // Subtotal rows are inserted into the finished row list before the total row is appended. Both
    // read the ReportRowItem references, so this must happen before the unwrapping loop below.
    subtotalTransactions(rpt, groupby, 6 + memoOffset, useTaxDate);
    // The total uses totalCurrency only with a running balance, since the grouped branch already
    // converted into currencyType. balance holds the value after the last in-range transaction, or
    // 0 in the grouped branch.
    rpt.addRow(getTotalRow(rpt, hasRunningBalance ? totalCurrency : currencyType, 6 + memoOffset, hasRunningBalance, 7+memoOffset, balance));
    rpt.setSettings(config);
    storeReportSettings(config, rpt);
    // replace the row items with the transactions they wrap
    for (int i=0; i<rpt.getRowCount(); i++) {
    	RecordRow row = rpt.getRow(i);
    	// References are ReportRowItem only while the report is built; afterwards each such row
    	// holds its transaction, and starting-balance and memo rows keep their null reference.
    	if (row.reference instanceof ReportRowItem) {
    		row.setReference(((ReportRowItem)row.reference).getTxn());
    		}
    	}
    return rpt;
  }
  
  /**
   * Built only in the running-balance branch, so numCols - 1 is the balance column; the null
   * reference keeps this row out of subtotals and the total.
   */
  private RecordRow getStartingBalanceRow(String startDate, CurrencyType totalCurrency, long balance, int numCols) {
    RecordRow rec = new RecordRow(new String[numCols], new byte[numCols], new byte[numCols], new byte[numCols], null);
    rec.labels[1] = startDate;
    rec.labels[3] = mdGUI.getStr("rec_start_bal");
    rec.labels[numCols -1] = formatAmount(totalCurrency, balance, dec);
    rec.align[numCols -1] = 2;
    if (balance < 0) {
      rec.color[numCols -1] = 2;
    }
    rec.reference = null;
    return rec;
    }

  /**
   * Split rows reserve one column fewer than transaction rows, leaving no balance cell. With
   * sameLine, the split description moves to the memo column and the description column stays
   * empty. The amount is the split's parent amount converted into currencyType at the split's
   * date, and total decides whether it counts toward subtotals and the total.
   */
  private void addSplitRow(Report rpt, SplitTxn splitTxn, CurrencyType txnCurr, boolean total,
                           boolean sameLine, boolean useTaxDate) {
    int memoOffset = sameLine?1:0;
    int numCols = 7 + memoOffset;
    int date = useTaxDate?splitTxn.getTaxDateInt():splitTxn.getDateInt();
    RecordRow splitRec = new RecordRow(new String[numCols], new byte[numCols], new byte[numCols],
                                       new byte[numCols], null);
    // This plain reference is replaced by a ReportRowItem further down, and that item is what
    // subtotals and totals read.
    splitRec.setReference(splitTxn);
    splitRec.labels[0] = "";
    splitRec.labels[1] = "";
    splitRec.labels[2] = "";
    if(sameLine) {
      splitRec.labels[3] = null;
      splitRec.labels[4] = splitTxn.getDescription();
    }
    else {
      splitRec.labels[3] = splitTxn.getDescription();
    }
    splitRec.labels[4 + memoOffset] = splitTxn.getAccount().getFullAccountName();
    splitRec.labels[5 + memoOffset] = String.valueOf(splitTxn.getStatusChar());
    long splitAmt = CurrencyUtil.convertValue(txnCurr.adjustValueForSplitsInt(date, splitTxn.getParentAmount(), asofDate), txnCurr, currencyType, date);
    splitRec.labels[6+ memoOffset] = formatAmount(txnCurr, splitAmt, dec);
    splitRec.align[6 + memoOffset] = 2;
    if(splitAmt<0) {
      splitRec.color[6 + memoOffset] = 2;
    }
    splitRec.reference = new ReportRowItem(splitTxn, splitAmt, total);
    rpt.addRow(splitRec);
  }

  /**
   * Puts the memo under the description column with no reference, so the row adds nothing to
   * totals and the grouping passes skip it.
   */
  private void addMemoRow(Report rpt, AbstractTxn txn) {
    RecordRow memoRec = new RecordRow(new String[8], new byte[8], new byte[8], new byte[8], null);
    memoRec.labels[0] = "";
    memoRec.labels[1] = "";
    memoRec.labels[2] = "";
    memoRec.labels[3] = GraphReportUtil.getTxnMemo(txn);
    memoRec.labels[4] = "";
    rpt.addRow(memoRec);
  }

  /**
   * Fills the shared text columns and leaves amount and balance to the caller. It also sets the
   * reference to the bare transaction, which callers then replace with a ReportRowItem.
   */
  private void fillInTxnColumns(AbstractTxn txn, Account otherAcct, CustomDateFormat dateFormat, RecordRow rec,
                                boolean sameLine, boolean useTaxDate) {
    int memoOffset = sameLine?1:0;
    rec.setReference(txn);
    rec.labels[0] = txn.getAccount().getFullAccountName();
	int date = (useTaxDate) ? txn.getTaxDateInt() : txn.getDateInt();
    rec.labels[1] = dateFormat.format(date);
    rec.labels[2] = txn.getCheckNumber();
    // When the transaction has no check number of its own and exactly one other side, that side's
    // number is shown in brackets: an empty number with other side "1042" prints "[1042]", and an
    // empty other side leaves the cell empty.
    if(rec.labels[2].length()==0 && txn.getOtherTxnCount()==1) {
      rec.labels[2] = txn.getOtherTxn(0).getCheckNumber();
      if(rec.labels[2].length()>0) {
        rec.labels[2] = "["+rec.labels[2]+"]";
      }
    }
    rec.labels[3] = GraphReportUtil.getTxnDescription(txn);
    if(sameLine) {
      rec.labels[4] = GraphReportUtil.getTxnMemo(txn);
    }
    // Transactions with several splits show a split marker instead of an account. Otherwise the
    // given account is named, which in tag-filter mode may be the one tagged split rather than the
    // first.
    if (txn.getOtherTxnCount() > 1) {
    	rec.labels[4 + memoOffset] = "["+mdGUI.getStr("split")+"]";
    } else {
    	rec.labels[4 + memoOffset] = otherAcct.getFullAccountName();
    }
    rec.labels[5 + memoOffset] = String.valueOf(txn.getStatusChar());
  }

  /**
   * Sums every ReportRowItem flagged as included and skips rows whose reference is null. Must run
   * while references are still ReportRowItem, or the cast fails on a bare transaction.
   */
  private RecordRow getTotalRow(Report rpt, CurrencyType currency, int amountColumn, boolean hasRunningBalance, int balanceColumn, long balance) {
    int cols = rpt.getColumnCount();
    RecordRow rec = new RecordRow(new String[cols], new byte[cols], new byte[cols], new byte[cols], new byte[cols]);
    long amount = 0L;
    for (int rowIndex=0; rowIndex<rpt.getRowCount(); rowIndex++) {
      ReportRowItem rowItem = ((ReportRowItem)rpt.getRow(rowIndex).reference);
      if(rowItem!=null && rowItem.isIncluded()) {
        amount+=rowItem.getAmount();
      }
    }
    rec.labels[0] = mdGUI.getStr("report_total");
    // Formatted with formatFancy whatever fancyAmounts holds.
    rec.labels[amountColumn] = currency.formatFancy(amount, dec);
    if (hasRunningBalance) {
      rec.labels[balanceColumn] = currency.formatFancy(balance, dec);
    }
    rec.align[0] = 1;
    rec.align[amountColumn] = 2;
    if (hasRunningBalance) {
      rec.align[balanceColumn] = 2;
    }
    rec.color[0] = 1;
    rec.color[amountColumn] = amount<0 ? (byte) 2 : (byte) 1;
    if (hasRunningBalance) {
      rec.color[balanceColumn] = (balance<0 ? (byte) 2 : (byte) 1);
    }
    rec.style[0] = 2;
    rec.style[amountColumn] = 2;
    if (hasRunningBalance) {
      rec.style[balanceColumn] = 2;
    }
    rec.total[amountColumn] = 1;
    if (hasRunningBalance) {
      rec.total[balanceColumn] = 1;
    }
    return rec;
  }

  /**
   * Groupings 0 to 4 go through subtotalByDate, where 0 adds no subtotal rows. Groupings 5 and 6
   * share one pass keyed on account or description, and 7 is keyed on check number. Any other
   * value adds nothing.
   */
  private void subtotalTransactions(Report rpt, int subtotalOpt, int amountColumn, boolean useTaxDate) {
    if (subtotalOpt == 0 || subtotalOpt == 1 || subtotalOpt == 2 || subtotalOpt == 3 || subtotalOpt == 4) { // by date, daily, weekly, monthly, annual
      subtotalByDate(rpt, subtotalOpt, amountColumn, useTaxDate);
    } 
    if (subtotalOpt == 5 || subtotalOpt == 6) { // by acct or description
      subtotalByAccountOrPayee(rpt, subtotalOpt, amountColumn);
    }

    if(subtotalOpt==7) { // by chk#
      subtotalByCheckNum(rpt, amountColumn);
    }
  }

  /**
   * Walks rows in their current order, maps each transaction's date to a period key, and closes
   * the running subtotal whenever the key changes. The first row only sets the key, and group_by 0
   * never closes one. Subtotal rows are sized to end at the amount column.
   */
  private void subtotalByDate(Report rpt, int subtotalOpt, int amountColumn, boolean useTaxDate) {
    int lastDate = 0;
    int numRows = amountColumn + 1;
    RecordRow strow = new RecordRow(new String[numRows], new byte[numRows], new byte[numRows], new byte[numRows], new byte[numRows]);
    long subtotalAmt = 0;
    Calendar cal = Calendar.getInstance();
    for (int i = 0; i < rpt.getRowCount(); i++) {
      ReportRowItem rowItem = ((ReportRowItem)rpt.getRow(i).reference);
      if(rowItem==null) continue;
      AbstractTxn txn = rowItem.getTxn();
      if(txn==null) continue;
      int dateInt = useTaxDate?txn.getTaxDateInt():txn.getDateInt();
      Util.setCalendarDate(cal, dateInt);
      // With the default lenient Calendar, day 0 resolves to the last day of the previous month,
      // so every day of a month maps to the same key: 5 and 20 March both become the last day of
      // February.
      if (subtotalOpt == 3) {  // one date for every day of the month
        cal.set(Calendar.DAY_OF_MONTH, 0);
      } else if (subtotalOpt == 2) {  // round down to beginning of week
        // Steps back one day at a time until the day matches Calendar's minimum DAY_OF_WEEK value,
        // which is Sunday, so a Wednesday moves back three days.
        while (cal.get(Calendar.DAY_OF_WEEK) != cal.getMinimum(Calendar.DAY_OF_WEEK)) {
          cal.add(Calendar.DAY_OF_WEEK, -1);
        }
      } else if (subtotalOpt == 4) {  // one date for every day of the year
        cal.set(Calendar.DAY_OF_YEAR, 0);
      }
      int date = Util.convertCalToInt(cal);
      // The abs test is an equality check. lastDate 0 marks the first transaction row, which opens
      // the first period without closing anything.
      if (subtotalOpt == 0 || (Math.abs(date - lastDate)) <= 0 || lastDate <= 0) { // no change
        lastDate = date;
        if(rowItem.isIncluded()) {
          subtotalAmt+=rowItem.getAmount();
        }
        continue;
      }
      if (subtotalAmt < 0) {
        strow.color[amountColumn] = 2;
      }
      strow.total[amountColumn] = 1;
      strow.align[amountColumn] = 2;
      strow.labels[amountColumn] = formatAmount(currencyType, subtotalAmt, dec);
      // Inserting two rows before the current one and bumping i twice leaves i on the current row,
      // so its amount starts the new subtotal and the loop's own increment moves past it. Example:
      // with rows Jan and Feb at i 1, the subtotal lands at 1, a blank row at 2, Feb moves to 3,
      // and i is 3.
      rpt.insertRow(strow, i++);
      rpt.insertRow(RecordRow.BLANK_ROW, i++);
      strow = new RecordRow(new String[numRows], new byte[numRows], new byte[numRows], new byte[numRows], new byte[numRows]);
      subtotalAmt = 0;
      lastDate = date;
      if(rowItem.isIncluded()) {
        subtotalAmt+= rowItem.getAmount();
      }
    }
    // The last open period is closed only if at least one transaction row was seen, so an empty
    // report gets no trailing subtotal.
    if(lastDate>0 && subtotalOpt != 0) {
      if (subtotalAmt < 0) {
        strow.color[amountColumn] = 2;
      }
      strow.total[amountColumn] = 1;
      strow.align[amountColumn] = 2;
      strow.labels[amountColumn] = formatAmount(currencyType, subtotalAmt, dec);
      rpt.addRow(strow);
      rpt.addRow(RecordRow.BLANK_ROW);
    }
  }

  /**
   * The group key is the single other account or, for option 6, the description text. Transactions
   * with several splits get a null account and so group together when adjacent. Unlike the date
   * pass, a final subtotal is always appended, showing zero when no row matched.
   */
  private void subtotalByAccountOrPayee(Report rpt, int subtotalOpt, int amountColumn) {
    Account lastAccount = null;
    String lastDesc = "";
    int numRows = amountColumn + 1;
    RecordRow strow = new RecordRow(new String[numRows], new byte[numRows], new byte[numRows], new byte[numRows], new byte[numRows]);
    long subtotalAmt = 0;
    for(int i=0; i<rpt.getRowCount(); i++) {
      ReportRowItem rowItem = ((ReportRowItem)rpt.getRow(i).reference);
      if(rowItem==null) continue;
      AbstractTxn txn = rowItem.getTxn();
      if(txn==null) continue;
      Account otherAcct = txn.getOtherTxnCount()>1?null:txn.getOtherTxn(0).getAccount();
      // Accounts are compared by identity, and the i != 0 check below stops a subtotal from
      // closing before the first row.
      String otherDesc = GraphReportUtil.getTxnDescription(txn);
      // close the running subtotal when the group changes
      if((i !=0) && ((subtotalOpt == 5 && otherAcct != lastAccount) || (subtotalOpt==6 && !otherDesc.equals(lastDesc)))) {
        if (subtotalAmt < 0) {
          strow.color[amountColumn] = 2;
        }
        strow.total[amountColumn] = 1;
        strow.align[amountColumn] = 2;
        strow.labels[amountColumn] = formatAmount(currencyType, subtotalAmt, dec);
        rpt.insertRow(strow, i++);
        rpt.insertRow(RecordRow.BLANK_ROW, i++);
        subtotalAmt = 0;
        strow = new RecordRow(new String[numRows], new byte[numRows], new byte[numRows], new byte[numRows], new byte[numRows]);
      }
      lastDesc = otherDesc;
      lastAccount = otherAcct;
      if(rowItem.isIncluded()) {
        subtotalAmt+= rowItem.getAmount();
      }
    }

    if(subtotalAmt<0) {
      strow.color[amountColumn] = 2;
    }
    strow.total[amountColumn] = 1;
    strow.align[amountColumn] = 2;
    strow.labels[amountColumn] = formatAmount(currencyType, subtotalAmt, dec);
    rpt.addRow(strow);
    rpt.addRow(RecordRow.BLANK_ROW);
  }

  /**
   * Groups rows by check number text, but consecutive numeric check numbers stay in one group:
   * "101", "102", "ATM" give one subtotal for the two numbered rows and another for ATM. Like the
   * account pass, it always appends a final subtotal.
   */
  private void subtotalByCheckNum(Report rpt, int amountColumn) {
    String lastCheckNum = null;
    boolean lastWasNum = false;
    int numRows = amountColumn + 1;
    RecordRow strow = new RecordRow(new String[numRows], new byte[numRows], new byte[numRows], new byte[numRows], new byte[numRows]);
    long subtotalAmt = 0;
    for(int i=0; i<rpt.getRowCount(); i++) {
      ReportRowItem rowItem = ((ReportRowItem)rpt.getRow(i).reference);
      if(rowItem==null) continue;
      AbstractTxn txn = rowItem.getTxn();

      if(txn==null) continue;
      // The check number is dereferenced here and in fillInTxnColumns, so it must not be null.
      String chkNum = txn.getCheckNumber();
      boolean isNum = StringUtils.isInteger(chkNum);
      // close the running subtotal when the check number changes, unless both are numeric
      if ((i != 0) &&
          (!chkNum.equals(lastCheckNum) && !(isNum && lastWasNum && lastWasNum==isNum))) {
        if (subtotalAmt < 0) {
          strow.color[amountColumn] = 2;
        }
        strow.total[amountColumn] = 1;
        strow.align[amountColumn] = 2;
        strow.labels[amountColumn] = formatAmount(currencyType, subtotalAmt, dec);
        // Same two-row insertion as in subtotalByDate, leaving i on the current row.
        rpt.insertRow(strow, i++);
        rpt.insertRow(RecordRow.BLANK_ROW, i++);
        subtotalAmt = 0;
        strow = new RecordRow(new String[numRows], new byte[numRows], new byte[numRows], new byte[numRows], new byte[numRows]);
      }
      lastCheckNum = chkNum;
      lastWasNum = isNum;
      if(rowItem.isIncluded()) {
        subtotalAmt+= rowItem.getAmount();
      }
    }

    if(subtotalAmt<0) {
      strow.color[amountColumn] = 2;
    }
    strow.total[amountColumn] = 1;
    strow.align[amountColumn] = 2;
    strow.labels[amountColumn] = formatAmount(currencyType, subtotalAmt, dec);
    rpt.addRow(strow);
    rpt.addRow(RecordRow.BLANK_ROW);
  }


  /**
   * Releases the account selector if the panel was ever built.
   */
  public void goneAway() {
    if(accountChoice!=null) {
      accountChoice.goneAway();
    }
  }

  /**
   * Row payload used while the report is assembled: the transaction, its amount already converted
   * for the report, and whether that amount counts toward subtotals and the total. Parent rows
   * whose splits carry the amounts hold 0 and false.
   */
  private class ReportRowItem {
    private final AbstractTxn _transaction;
    private final long _reportAmount;
    private final boolean _includeInTotal;

    ReportRowItem(AbstractTxn transaction, long amount, boolean total) {
      _transaction = transaction;
      _reportAmount = amount;
      _includeInTotal = total;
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
