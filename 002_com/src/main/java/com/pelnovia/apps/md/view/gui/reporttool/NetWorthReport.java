/*
 * Builds a two-column net worth report (account, amount) as of a chosen date, converted into one
 * report currency. getConfigPanel lazily builds the date field, currency combo, securities
 * checkbox and account selector. setParameters fills those widgets from a SyncRecord of saved
 * settings, and generate reads them back. generate seeds a table of per-account amounts, adds
 * every transaction dated on or before the as-of date, then walks the account tree through
 * addSubAccounts and addInvestmentAccount to emit rows, subtotals and a grand total. The settings
 * actually used are written into a new SyncRecord and stored with a copy of the report spec.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.InvestUtil;
import com.zaltaria.pelnovia.model.ReportSpec;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.zaltaria.tiksync.SyncRecord;
import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.FullAccountList;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.CurrencyModel;
import com.pelnovia.apps.md.view.gui.MDURLUtil;
import com.pelnovia.apps.md.view.gui.select.AccountSelectList;
import com.pelnovia.apps.md.view.gui.select.AccountSelectListMode;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JDateField;
import com.pelnovia.util.UiUtil;

import java.util.Hashtable;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * @table |-+-|
 * @row ||key||value||
 * @row || "as_of" || Report date, or "today" for current day ||
 * @row || "to_curr_id" || ID string of the report currency ||
 * @row || "include_securities" || boolean flag whether to include security balances ||
 * @row || "accounts" || encoded list of the selected accounts ||
 * @row || "includebank" || boolean flag to include banks ||
 * @row || "includecreditcard" || boolean flag to include credit cards ||
 * @row || "includeinvestment" || boolean flag to include investment accounts ||
 * @row || "includeliability" || boolean flag to include liability accounts ||
 * @row || "includeloan" || boolean flag to include loan accounts ||
 * @table-end
 */
public class NetWorthReport extends ReportGenerator {
	/**
	 * Holds the as-of date as an int via getDateInt/setDateInt; a date equal to the stripped
	 * current date is saved as "today".
	 */
	private JDateField asofField = null;  
	/**
	 * Its selected CurrencyType is the target currency every account amount is converted into.
	 */
	private JComboBox _currencyChoice;
	/**
	 * When checked, investment accounts whose securities total more than zero get a header row,
	 * one row per security and a subtotal, instead of a single row.
	 */
	private JCheckBox _includeSecurities;
	/**
	 * Its AccountFilter decides which accounts' balances and transactions are counted.
	 */
	private AccountSelectList _accountList;
    
    public String getName() {
        return mdGUI.getStr("net_worth");
    }

    /**
     * Returns the cached panel unless a reset is requested or none exists yet; otherwise every
     * widget is recreated, replacing the old field references. Rows are placed by a counter y, so
     * when multi-currency is off the checkbox lands on row 1 and the account list on row 2 instead
     * of 2 and 3.
     */
    protected synchronized JPanel getConfigPanel(boolean reset) {
      if(!reset && _configPanel!=null) {
        return _configPanel;
      }
      setupConfigPanel(reset);
      asofField = new JDateField(mdGUI);

      CurrencyModel currencyModel = new CurrencyModel(book.getCurrencies(), CurrencyType.Type.CURRENCY);
      _currencyChoice = new JComboBox(currencyModel);

      // add a checkbox to turn on/off whether to include security balance information in the report
      _includeSecurities = new JCheckBox(mdGUI.getStr("inc_sec_bal"));

      // account list for selecting accounts
      setupAccountSelector();

      int y = 0;
      _configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI.getResources(), "report_asofdate")), GridC.getc(1, y).label());
      _configPanel.add(asofField, GridC.getc(2, y++).field());
      // The combo is created either way, so generate still reads its default selection when the
      // row is hidden.
      if (mdGUI.getMain().getSourceInformation().getMultiCurrencyEnabled()) {
          _configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI.getResources(), "currency")), GridC.getc(1, y).label());
          _configPanel.add(_currencyChoice, GridC.getc(2, y++).field());
      }
      _configPanel.add(_includeSecurities, GridC.getc(2, y++).field());
      _accountList.layoutComponentUI();
      // The account list gets weight 1.0 in both directions and fills the remaining space.
      _configPanel.add(_accountList.getView(), GridC.getc(2,y).field().wxy(1.0F, 1.0F).fillboth());

      return _configPanel;
    }

    public void setParameters(SyncRecord _settings) {
      // The reset flag both rebuilds the panel and is passed on when choosing which settings
      // record to read.
      boolean reset = checkForResetSignal(_settings);
      getConfigPanel(reset);
      SyncRecord settings = checkForDefaultSettings(_settings, reset);
      String dateStr = settings.getStr("as_of", "today");
      // "today" is stored literally so a saved report follows the current date; any other value is
      // parsed, falling back to the field's present date.
      if("today".equals(dateStr)) {
	      asofField.setDateInt(Util.getStrippedDateInt());
      }
      else {
    	  this.asofField.setDateInt(MDURLUtil.getDate(settings, "as_of", this.asofField.getDateInt()));
      }
      
      // The currency is changed only when the key is present and its ID resolves; an unknown ID
      // leaves the current selection.
      if(settings.containsKey("to_curr_id")) {
        CurrencyType ctDefault = (CurrencyType) _currencyChoice.getSelectedItem();
    	String currIdString = settings.getStr("to_curr_id", ctDefault.getIDString());
    	CurrencyType ct = ctable.getCurrencyByIDString(currIdString);
    	if(ct != null) 
    		_currencyChoice.setSelectedItem(ct);
      }


      this._includeSecurities.setSelected(
			      		settings.getBoolean("include_securities", false));

      AccountFilter acctFilter;
      if(settings.containsKey("accounts")) {
        // The encoded account list string marks the matching accounts as selected in the selector.
        GraphReportUtil.selectIndices(book, settings.getStr("accounts", ""), _accountList);
      }
      acctFilter = _accountList.getAccountFilter();

      // Each type flag adds all accounts of that type to the filter; the filter is pushed back
      // into the list only when at least one flag was set.
      boolean setFilter = false;
      if(settings.getBoolean("includebank", false)) {
        acctFilter.includeAllOfType(Account.AccountType.BANK);
        setFilter = true;
      }
      if(settings.getBoolean("includecreditcard", false)) {
        acctFilter.includeAllOfType(Account.AccountType.CREDIT_CARD);
        setFilter = true;
      }
      if(settings.getBoolean("includeinvestment", false)) {
        acctFilter.includeAllOfType(Account.AccountType.INVESTMENT);
        // Security accounts are added together with investment accounts so holdings follow their
        // parent accounts.
        acctFilter.includeAllOfType(Account.AccountType.SECURITY);
        setFilter = true;
      }
      if(settings.getBoolean("includeliability", false)) {
        acctFilter.includeAllOfType(Account.AccountType.LIABILITY);
        setFilter = true;
      }
      if(settings.getBoolean("includeloan", false)) {
        acctFilter.includeAllOfType(Account.AccountType.LOAN);
        setFilter = true;
      }
      if(setFilter) {
        this._accountList.setAccountFilter(acctFilter);
      }
    }

    public Object generate() {
    	SyncRecord config = new SyncRecord();
        Report rpt = new Report(new String[] { mdGUI.getStr("table_column_account"), mdGUI.getStr("table_column_amount") });
        // Weights 50 and 18 give the account column most of the width before widths are applied.
        rpt.setColumnWeight(0, 50);
        rpt.setColumnWeight(1, 18);
        setColumnWeightsFromWidths(rpt);
        rpt.setTitle(getName());
        rpt.setSubTitle(UiUtil.getLabelText(mdGUI.getResources(), "as_of") + asofField.getText());
        loadSettingsFromPreferences();
        int asofDate = asofField.getDateInt();
        // Mirrors setParameters: a date equal to today is saved as "today" rather than a fixed
        // date.
        if(asofDate == Util.getStrippedDateInt()) {
        	config.put("as_of", "today");
        }
        else {
        	MDURLUtil.putDate(config, "as_of", asofDate);
        }
        CurrencyType baseCurrency = (CurrencyType) _currencyChoice.getSelectedItem();
        config.put("to_curr_id", baseCurrency.getIDString());
        boolean includeSecurities = _includeSecurities.isSelected();
        config.put("include_securities", includeSecurities);
        AccountFilter accountFilter = _accountList.getAccountFilter();
        config.put("accounts", GraphReportUtil.encodeAcctList(_accountList));
        
        // Pre-seeds the table before the transaction pass so accounts with only a start balance,
        // and every security, get an entry.
        Hashtable<Account, AccountData> accountTable = buildAccountData(accountFilter, asofDate);
        TransactionSet txns = book.getTransactionSet();
        // tally all the transactions up to the as-of date
        synchronized (txns) {
            for (AbstractTxn txn : txns.iterableTxns()) {
                int date = txn.getDateInt();
                // Transactions dated after the as-of date are skipped; earlier and same-day ones
                // count.
                if (date > asofDate) {
                    continue;
                }

                Account account = txn.getAccount();
                if (!isAccountIncluded(accountFilter, account)) {
                    continue;
                }

                // Creates an entry on demand, starting at the account's start balance, for
                // accounts not seeded by buildAccountData.
                AccountData acctData = getAccountData(account, accountTable);
                // Amounts stay in the account's own currency here; the value first goes through
                // the currency's split adjustment between the transaction date and the as-of date,
                // and conversion to the report currency happens later in the tree walk.
                acctData.amount += account.getCurrencyType().adjustValueForSplitsInt(date, txn.getValue(), asofDate);
            }
        }
        
        // Starting at the root with a parent amount of 0 makes the root-level call return the
        // grand total and emit the "report_total" row.
        addSubAccounts(rpt, book.getRootAccount(), 0, accountTable, baseCurrency,
                       asofDate, includeSecurities);
        if(this._isDefaultSettings) {
          saveToDefaultSettings(config);  
        }
        // A memorized copy of the spec receives the new parameters and replaces the current info,
        // so the shown report and its saved settings match.
        ReportSpec newInfo = (ReportSpec) getInfo().getMemorizedCopy();
        newInfo.setReportParameters(config);
        this.setInfo(newInfo);
        storeReportSettings(config, rpt);
        return rpt;
    }

    /**
     * An account counts if the filter accepts it, or if it is a security whose parent account
     * passes, so holdings under a selected investment account are tallied without being selected
     * themselves.
     */
    private boolean isAccountIncluded(AccountFilter accountFilter, Account account) {
        if (accountFilter.filter(account)) {
            return true;
        }
        
        if (account.getAccountType() == Account.AccountType.SECURITY) {
            Account parent = account.getParentAccount();
            if (accountFilter.filter(parent)) {
                return true;
            }
        }
        
        return false;
    }

    private Hashtable<Account, AccountData> buildAccountData(AccountFilter accountFilter,
                                                             int asofDate) {
        // Walks the top-level accounts below the root; the root itself never gets an entry.
        Hashtable<Account, AccountData> accountTable = new Hashtable<Account, AccountData>();
        for (Account subaccount : book.getRootAccount().getSubAccounts()) {
            recurseBuildAccountData(subaccount, accountFilter, asofDate, accountTable);
        }
        return accountTable;
    }

    /**
     * Visits every account in the subtree regardless of the filter, seeding entries as it goes.
     */
    private static void recurseBuildAccountData(Account parent,
                                                AccountFilter accountFilter, int asofDate,
                                                Hashtable<Account, AccountData> accountTable) {
        // first check if we should include the parent
        if (accountFilter.filter(parent)) {
            // see if we can toss its starting balance directly into the table if it is applicable
            if (parent.getStartBalance() != 0 && parent.getCreationDateInt() <= asofDate) {
                // Seeded only for accepted accounts with a non-zero start balance created on or
                // before the as-of date; getAccountData sets the entry's amount to that start
                // balance.
                getAccountData(parent, accountTable);
            }
        }
        // make sure security rows always get created
        if (parent.getAccountType() == Account.AccountType.SECURITY) {
            // Security entries are created even when the filter rejects them, so the investment
            // rows can look them up by account.
            getAccountData(parent, accountTable);
        }
        
        // recurse over the sub-accounts
        for (int childIndex = 0; childIndex < parent.getSubAccountCount(); childIndex++) {
            recurseBuildAccountData(parent.getSubAccount(childIndex), accountFilter, asofDate, accountTable);
        }
     }

    /**
     * Get-or-create: a new entry begins at the start balance, so each balance is counted once and
     * later transactions add to it. Example: start balance 1000 plus transactions of -200 and 50
     * gives 850.
     */
    private static AccountData getAccountData(Account account,
                                              Hashtable<Account, AccountData> accountTable) {
        AccountData acctData = accountTable.get(account);
        if (acctData == null) {
            acctData = new AccountData();
            acctData.amount = account.getStartBalance();
            acctData.account = account;
            accountTable.put(account, acctData);
        }
        return acctData;
    }

    private void setupAccountSelector() {
      AccountFilter accountFilter = buildAccountFilter();
      _accountList = new AccountSelectList(this.mdGUI);
      _accountList.setAccountFilter(accountFilter);
      _accountList.setMode(AccountSelectListMode.MODE_ACCOUNT);
      // Selecting a parent account also selects its children.
      _accountList.setAutoSelectChildAccounts(true);  //  default to auto-select all children
    }

    /**
     * Constructs an <code>AccountFilter</code> to show bank, credit card, investment, asset, liability,
     * and loan accounts (active only).
     *
     * @return an account filter
     */
    private AccountFilter buildAccountFilter() {
      // Security accounts are not among the allowed types; isAccountIncluded also accepts a
      // security when its parent passes.
      AccountFilter accountFilter = new AccountFilter("all_accounts");
      accountFilter.addAllowedType(Account.AccountType.BANK);
      accountFilter.addAllowedType(Account.AccountType.CREDIT_CARD);
      accountFilter.addAllowedType(Account.AccountType.INVESTMENT);
      accountFilter.addAllowedType(Account.AccountType.ASSET);
      accountFilter.addAllowedType(Account.AccountType.LIABILITY);
      accountFilter.addAllowedType(Account.AccountType.LOAN);

      // filter out inactive accounts
      accountFilter.excludeFromFilter(book, AcctFilter.INACTIVE_ACCOUNTS_FILTER);

      // The full account list is built from this same filter and attached back to it.
      FullAccountList fullAccountList = new FullAccountList(book, accountFilter, true);
      accountFilter.setFullList(fullAccountList);
      return accountFilter;
    }
    /**
     * Recursively adds rows for the sub-accounts of the given account, converted into the report currency,
     * followed by a subtotal (or total, for the root account) row if any rows were added.
     *
     * @return the total of the given amount and all sub-account amounts
     */
    private long addSubAccounts(Report rpt, Account parentAccount, long parentAmt, Hashtable<Account, AccountData> accountTable, CurrencyType currencyType, int asofDate, boolean includeSecurities) {
      // For each child, its own amount is converted to the report currency at the as-of date (0 if
      // it has no entry), then its subtree is added before its own row, which is later inserted at
      // the index recorded beforehand so it sits above its children. Each call returns parentAmt
      // plus all child totals. Example: an account with 100 whose leaf children hold 30 and -10
      // returns 120, and its subtotal row shows 120.
      synchronized(this) {
        long amount = parentAmt;
        int initialRow = rpt.getRowCount();
        for (int i = 0; i < parentAccount.getSubAccountCount(); i++) {
            Account acct = parentAccount.getSubAccount(i);
            AccountData ad = (AccountData) accountTable.get(acct);
            long dollarAmt;
            boolean accountSkipped = false;
            if (ad == null) {
                dollarAmt = 0;
                accountSkipped = true;
            } else {
                dollarAmt = CurrencyUtil.convertValue(ad.amount, acct.getCurrencyType(), currencyType, asofDate);
            }
            int acctRow = rpt.getRowCount();
            // Only an account with an entry and at least one direct child that would show is drawn
            // bold.
            boolean bold = (accountSkipped) ? false : hasVisibleChildren(acct, accountTable, includeSecurities);
            boolean isInvestment = acct.getAccountType() == Account.AccountType.INVESTMENT;
            long subAcctAmt;
            
            // Investment accounts insert their own rows, so no account row is added for them
            // below.
            if(isInvestment) {
                subAcctAmt = addInvestmentAccount(rpt, acct, dollarAmt, accountTable, currencyType, asofDate, includeSecurities);
            }
            else {
                subAcctAmt = addSubAccounts(rpt, acct, dollarAmt, accountTable, currencyType, asofDate, includeSecurities);
            }
            boolean childrenExist = (accountSkipped && subAcctAmt != 0);
            boolean parentExists = (!accountSkipped && dollarAmt != 0);
            // A non-investment row is added if it had no entry but its subtree total is non-zero,
            // its own amount is non-zero, or its subtree added rows.
            boolean addAcctRow = (!isInvestment && 
	            (childrenExist || parentExists || rpt.getRowCount() != acctRow) );
            if(addAcctRow) {
            	rpt.insertRow(getAccountRow(acct, dollarAmt, 0, asofDate, currencyType, false, bold), acctRow);
            }
            amount += subAcctAmt;
        }
        // A subtotal row appears only when this call added rows; the root gets the total label,
        // and rows at depth 1 or less are bold.
        if (rpt.getRowCount() != initialRow) {
        	String label;
        	if(parentAccount.getAccountType()==Account.AccountType.ROOT) {
        		label = mdGUI.getStr("report_total");
        	}
        	else {
        		label = UiUtil.getLabelText(mdGUI.getResources(), "report_subtotal_for") + parentAccount.getFullAccountName();
        	}
            rpt.addRow(getSubtotalRow(label, parentAccount, amount, currencyType, parentAccount.getDepth() <= 1));
        }
        return amount;
      }
    }
    
    /**
     * Returns the cash balance plus the converted value of direct security children, adding
     * nothing to the report when both are zero.
     */
    private long addInvestmentAccount(Report rpt, Account parentAccount, long cashBalance,
            Hashtable<Account, AccountData> accountTable, CurrencyType currencyType,
            int asofDate, boolean includeSecurities) {
      synchronized(this) {
          long securityTotal = 0;
          for(int child=0; child<parentAccount.getSubAccountCount(); child++) {
              Account acct = parentAccount.getSubAccount(child);
              if(acct.getAccountType()==Account.AccountType.SECURITY) {
                  AccountData ad = (AccountData) accountTable.get(acct);
                  if(ad!=null) {
                      // ad.amount is converted using the security's own currency type, and is also
                      // passed below as the share count.
                      securityTotal += CurrencyUtil.convertValue(ad.amount, acct.getCurrencyType(), currencyType, asofDate);
                  }
              }
          }
          if(cashBalance==0 && securityTotal==0) {
              return 0; // if total and balance are 0 then skip account
          }
          long amount = cashBalance;
          
          // Example: cash 500 and securities worth 200 and 300 give a bold header showing 500, two
          // security rows and a subtotal of 1000 when the box is checked; otherwise one row of
          // 1000. A total of zero or below always takes the single-row path.
          if(includeSecurities && securityTotal>0) {
              // add account header
              rpt.insertRow(getAccountRow(parentAccount, cashBalance, 0, asofDate, currencyType, includeSecurities, true), rpt.getRowCount());
              
              // add each security
              for(int child=0; child<parentAccount.getSubAccountCount(); child++) {
                  Account acct = parentAccount.getSubAccount(child);
                  if(acct.getAccountType()==Account.AccountType.SECURITY) {
                      AccountData ad = (AccountData) accountTable.get(acct);
                      if(ad!=null && ad.amount!=0) {
                          long dollarAmount = CurrencyUtil.convertValue(ad.amount, acct.getCurrencyType(),
                                  currencyType, asofDate);
                          rpt.insertRow(getAccountRow(acct, dollarAmount, ad.amount, asofDate, currencyType, 
                                  includeSecurities, false), rpt.getRowCount());
                          // Securities with a zero amount are left out of both the rows and this
                          // sum; the return value matches securityTotal plus cash either way.
                          amount += dollarAmount;
                      }
                  }
              }
              // add subtotal
              String label = UiUtil.getLabelText(mdGUI.getResources(), "report_subtotal_for") + parentAccount.getFullAccountName();
              rpt.addRow(getSubtotalRow(label, parentAccount, amount, currencyType, true));
          }
          else {
              // add entire balance in single row
              amount += securityTotal;
              rpt.insertRow(getAccountRow(parentAccount, amount, 0, asofDate, currencyType, includeSecurities, false), rpt.getRowCount());
          }
          return amount;
      }
    }
    
    /**
     * Checks only direct children: no children gives false, investment accounts depend on the
     * securities checkbox, and other accounts need a child entry with a non-zero amount.
     */
    private boolean hasVisibleChildren(Account acct, Hashtable<Account, AccountData> accountTable, boolean includeSecurities) {
        if (acct.getSubAccountCount() == 0) {
            return false;
        }
        else if (acct.getAccountType() == Account.AccountType.INVESTMENT) {
            return includeSecurities;
        }
        else {
            for (int i = 0; i < acct.getSubAccountCount(); i++) {
                Account childAcct = acct.getSubAccount(i);
                AccountData ad = (AccountData) accountTable.get(childAcct);
                if (ad != null && ad.amount != 0) {
                    return true;
                }
            }
            return false;
        }
    }

    private RecordRow getAccountRow(Account account, long amount, long shares, int asofDate, CurrencyType currency, boolean showSecurityBal, boolean bold) {
        RecordRow rec = new RecordRow(new String[2], new byte[2], new byte[2], new byte[2], new byte[2]);
        // The sign flip is for display only; the totals passed in by callers are not changed.
        if (account.balanceIsNegated()) {
            amount *= -1;
        }
        String nameText;
        // Share and balance details are appended to the name only for security accounts when
        // security balances are shown.
        if(showSecurityBal && account.getAccountType()==Account.AccountType.SECURITY) {
            StringBuilder sb = new StringBuilder(account.getIndentedName());
            sb.append(" ");
            sb.append(InvestUtil.getSecurityBalanceInfo(account, shares, asofDate, currency, _dec));
            nameText = sb.toString();
        }
        else {
            nameText = account.getIndentedName();
        }
        rec.labels[0] = nameText;
        rec.labels[1] = currency.formatFancy(amount, _dec);
        rec.align[0] = 1;
        rec.align[1] = 2;
        rec.color[0] = 1;
        // Colour code 2 is chosen when the displayed amount, after any sign flip, is negative.
        rec.color[1] = (amount < 0 ? (byte) 2 : (byte) 1);
        if(bold) {
            // Style code 2 is used for bold rows and 1 otherwise.
            rec.style[0] = 2;
            rec.style[1] = 2;
        }
        else {
            rec.style[0] = 1;
            rec.style[1] = 1;
        }
        // The row keeps a reference to its account.
        rec.reference = account;
        return rec;
    }

    private RecordRow getSubtotalRow(String label, Account parentAcct, long amount, CurrencyType currency, boolean bold) {
        if (parentAcct != null && parentAcct.balanceIsNegated()) {
            amount = -amount;
        }
        RecordRow rec = new RecordRow(new String[2], new byte[2], new byte[2], new byte[2], new byte[2]);
        // Indents three spaces per level below depth 1, so depth 3 gives six spaces; a null parent
        // gets none.
        int start = (parentAcct != null ? parentAcct.getDepth() - 1 : 0);
        for (int i = start; i > 0; i--) {
            label = "   " + label;
        }
        rec.labels[0] = label;
        rec.labels[1] = currency.formatFancy(amount, _dec);
        rec.align[0] = 1;
        rec.align[1] = 2;
        rec.color[0] = 1;
        rec.color[1] = (amount < 0 ? (byte) 2 : (byte) 1);
        if(bold) {
            rec.style[0] = 2;
            rec.style[1] = 2;
        }
        else {
            rec.style[0] = 1;
            rec.style[1] = 1;
        }
        // Marks the amount cell of this row as a total.
        rec.total[1] = 1;
        rec.reference = parentAcct;
        return rec;
    }
    
    
    /**
     * Per-account tally: amount is in the account's own currency (start balance plus
     * transactions); the security rows pass it to getAccountRow as the share count.
     */
    static class AccountData {
        Account account;
        long amount = 0;
    }
    
    public void goneAway() {
        super.goneAway();
        // The list exists only if the config panel was ever built, hence the null check before
        // cleaning it up.
        if(_accountList!=null) {
            _accountList.cleanUp();
        }
    }
}
