/*
 * Builds a cost basis report that lists each buy and sell of the securities held in investment
 * accounts, with shares, amount, cost basis and running total. The config panel offers three
 * choices: all investment accounts, one investment account, or one security across every
 * investment account. setParameters restores that choice from saved settings, and generate records
 * it again. generate walks the chosen accounts and calls showCostBasisReport for each security;
 * that method turns CostCalculation positions into rows and returns the security's total. These
 * totals are summed per account in the account's own currency and overall in the book's base
 * currency.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.CostCalculation;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.InvestUtil;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.zaltaria.pelnovia.model.TxnSet;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.StringUtilsKt;
import com.pelnovia.apps.md.view.gui.DefaultAcctSearch;
import com.pelnovia.apps.md.view.gui.MDStrings;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.awt.GridC;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.NotNull;

public class CostBasisReport extends ReportGenerator implements ChangeListener {
    
    private JRadioButton allAcctsButton;
    private JRadioButton byInvAcctButton;
    private JRadioButton bySecButton;
    private AccountSelector invAcctList;
    private AccountSelector securityList;
    
    /**
     * Rebuilt by generate in the all-accounts and by-security modes, and filled by
     * findAllInvestAccounts.
     */
    private Vector<Account> invAccts = null;
    /**
     * Currency of the investment account whose rows are being written. The row helpers format
     * amounts with it, so generate sets it before each account's rows are added.
     */
    private CurrencyType acctCurr;
    /**
     * Security search shared by the panel and setParameters. Its duplicates are hidden while the
     * panel is built.
     */
    private DefaultAcctSearch securityAccounts;

    /**
     * The constant order matches both the column order in generate and the cell order of every row
     * helper. getID, the constant's name, serves as the column key.
     */
    public static enum ColumnType {
        account_action, date, shares, amount, basis, total;

        public @NotNull String getID() {
            return this.toString();
        }
        public @NotNull String getTitle(@NotNull MDStrings strings) {
            return switch (this) {
                case account_action -> strings.table_column_account_action;
                case date -> strings.table_column_date;
                case shares -> strings.table_column_shares;
                case amount -> strings.table_column_amount;
                case basis -> strings.table_column_cost_basis;
                case total -> strings.table_column_running_total;
            };
        }
    }
    
    @Override
    public String getName() {
      return this.mdGUI.strings().report_cost_basis;
    }

    @Override
    protected synchronized JPanel getConfigPanel(final boolean reset) {
        // The cached panel is reused unless a reset is requested, so selections survive repeated
        // calls.
        if (!reset && this.configPanel != null) {
            return this.configPanel;
        }

        setupConfigPanel(reset);
        
        // The group keeps the three buttons mutually exclusive. Every state change of a button
        // reaches stateChanged, which enables only the matching selector.
        ButtonGroup bg = new ButtonGroup();
        this.allAcctsButton = new JRadioButton(this.strings.all_accts, true);
        this.allAcctsButton.addChangeListener(this);
        bg.add(this.allAcctsButton);
        this.byInvAcctButton = new JRadioButton(this.strings.report_account, false);
        this.byInvAcctButton.addChangeListener(this);
        bg.add(this.byInvAcctButton);
        this.bySecButton = new JRadioButton(this.strings.by_sec, false);
        this.bySecButton.addChangeListener(this);
        bg.add(this.bySecButton);
                
        DefaultAcctSearch investmentAccounts = new DefaultAcctSearch();
        investmentAccounts.setShowInvestAccounts(true);
        this.invAcctList = new AccountSelector(this.mdGUI, this.book, investmentAccounts);
        this.invAcctList.selectDefaultAccount();
        this.invAcctList.setEnabled(false);

        this.securityAccounts = new DefaultAcctSearch();
        this.securityAccounts.setShowSecurityAccounts(true);
        List<CurrencyType> securities = new ArrayList<>();
        this.securityList = new AccountSelector(this.mdGUI, this.book, this.securityAccounts);
        // Only the first security account found for each security currency stays visible. For
        // example, if two investment accounts both hold the same stock, the second one is hidden.
        // Because generate then reports that currency across all investment accounts, picking the
        // remaining entry still covers both holdings.
        for (Account acct : AccountUtil.allMatchesForSearch(this.book, this.securityAccounts)) {
            if (! securities.contains(acct.getCurrencyType())) {
                securities.add(acct.getCurrencyType());
            } else {
                this.securityAccounts.setShowAccount(acct, false);
            }
        }
        this.securityList.setShowFullAccountName(false);
        this.securityList.selectDefaultAccount();
        this.securityList.setEnabled(false);

        // A mode is disabled when the book has no account it could select.
        this.byInvAcctButton.setEnabled(AccountUtil.firstMatchForSearch(this.book, investmentAccounts) != null);
        this.bySecButton.setEnabled(AccountUtil.firstMatchForSearch(this.book, this.securityAccounts) != null);

        // Buttons sit in column 2 and selectors in column 3. The final vertical box takes all
        // spare height (wy 1.0) so the rows stay at the top.
        int y = 0;
        this.configPanel.add(this.allAcctsButton, GridC.getc(2, y++).field().colspan(2));
        this.configPanel.add(this.byInvAcctButton, GridC.getc(2, y).field().wx(0.0f));
        this.configPanel.add(this.invAcctList, GridC.getc(3, y++).field());
        this.configPanel.add(this.bySecButton, GridC.getc(2, y).field().wx(0.0f));
        this.configPanel.add(this.securityList, GridC.getc(3, y++).field());        
        this.configPanel.add(Box.createVerticalBox(), GridC.getc(3, y).wy(1.0f));

        return this.configPanel;
    }
    
    @Override
    public void setParameters(final SyncRecord settings) {
        // The panel has to exist before the loaded values can be written into its buttons and
        // selectors.
        boolean reset = checkForResetSignal(settings);
        getConfigPanel(reset);
        SyncRecord loadedSettings = checkForDefaultSettings(settings, reset);
        boolean found = false;
        // The stored UUID is preferred, with the inv_acct number as fallback. If neither is
        // stored, null is passed, and a null result skips this branch.
        Account acct = this.book.getAccountByUUIDOrLegacyNumber(loadedSettings.getStr("inv_acct_id", loadedSettings.getStr("inv_acct", null)));
        if (acct != null) {
            this.byInvAcctButton.setSelected(true);
            this.invAcctList.setEnabled(true);
            this.invAcctList.setSelectedAccount(acct);
            this.securityList.setEnabled(false);
            found = true;
        }
        // The security key is handled after the account. If both resolve, the ButtonGroup leaves
        // the security mode selected.
        if (loadedSettings.containsKey("security")) {
            CurrencyType ctype = this.book.getCurrencies().getCurrencyByIDString(loadedSettings.getStr("security", null));
            if (ctype != null) {
                this.bySecButton.setSelected(true);
                this.invAcctList.setEnabled(false);
                this.securityList.setEnabled(true);
                for(Account securityAccount : AccountUtil.allMatchesForSearch(this.book, this.securityAccounts)) {
                    if (securityAccount.getCurrencyType().equals(ctype)) {
                        this.securityList.setSelectedAccount(securityAccount);
                        found = true;
                        break;
                      }
                }
            }
        }
        // Without a resolved choice, for example settings saved in all-accounts mode that hold
        // neither key, the report falls back to all accounts.
        if (!found) {
            this.allAcctsButton.setSelected(true);
            this.invAcctList.setEnabled(false);
            this.securityList.setEnabled(false);
        } else if (this.byInvAcctButton.isSelected()) {
            this.invAcctList.setEnabled(true);
            this.securityList.setEnabled(false);
        } else if (this.bySecButton.isSelected()) {
            this.invAcctList.setEnabled(false);
            this.securityList.setEnabled(true);
        }
    }
    
    @Override
    public Object generate() {
      // Only the keys that setParameters reads are stored: the account number and UUID, or the
      // security ID. In all-accounts mode nothing is stored.
      final SyncRecord config = new SyncRecord();
      
      loadSettingsFromPreferences();
      
      Report2 rpt = new Report2();
      rpt.setTitle(getName());
      rpt.addColumn(ColumnType.account_action.getID()).title(ColumnType.account_action.getTitle(this.strings)).defaultAlignment(CellStyle.Alignment.LEFT);
      rpt.addColumn(ColumnType.date.getID()).title(ColumnType.date.getTitle(this.strings)).defaultAlignment(CellStyle.Alignment.RIGHT);
      rpt.addColumn(ColumnType.shares.getID()).title(ColumnType.shares.getTitle(this.strings)).defaultAlignment(CellStyle.Alignment.RIGHT);
      rpt.addColumn(ColumnType.amount.getID()).title(ColumnType.amount.getTitle(this.strings)).defaultAlignment(CellStyle.Alignment.RIGHT);
      rpt.addColumn(ColumnType.basis.getID()).title(ColumnType.basis.getTitle(this.strings)).defaultAlignment(CellStyle.Alignment.RIGHT);
      rpt.addColumn(ColumnType.total.getID()).title(ColumnType.total.getTitle(this.strings)).defaultAlignment(CellStyle.Alignment.RIGHT);

      // The overall total is summed in this currency, because investment accounts may use
      // different currencies.
      CurrencyType baseCurrency = this.book.getCurrencies().getBaseType();
      long grandTotal = 0L;
      if (this.byInvAcctButton.isSelected()) {
        config.put("inv_acct", this.invAcctList.getSelectedAccount().getAccountNum());
        config.put("inv_acct_id", this.invAcctList.getSelectedAccount().getUUID());
        Account parent = this.invAcctList.getSelectedAccount();
        this.acctCurr = parent.getCurrencyType();
        addAccountRow(rpt, parent, false);
        // This per-account total stays in the account's own currency, while grandTotal receives
        // each amount converted to the base currency.
        long investmentAccountGrandTotal = 0L;
        for(Account subAcct : parent.getSubAccounts()) {
          if (subAcct.getAccountType() == Account.AccountType.SECURITY) {
            long costBasisTotal = showCostBasisReport(rpt, subAcct);
            investmentAccountGrandTotal += costBasisTotal;
            grandTotal += CurrencyUtil.convertValue(costBasisTotal, this.acctCurr, baseCurrency);
          }
        }
        addAccountGrandTotalRow(rpt, parent, investmentAccountGrandTotal);
      } else if (this.bySecButton.isSelected()) {
        CurrencyType curr = this.securityList.getSelectedAccount().getCurrencyType();
        config.put("security", curr.getIDString());
        this.invAccts = new Vector<>();
        findAllInvestAccounts(this.book.getRootAccount());
        // Sorting makes the report order independent of the order in the account tree.
        this.invAccts.sort(AccountUtil.ACCOUNT_TYPE_NAME_CASE_INSENSITIVE_COMPARATOR);

        for(Enumeration<Account> e = this.invAccts.elements(); e.hasMoreElements(); ) {
          Account parent = e.nextElement();
          for(Account subAcct : parent.getSubAccounts()) {
            // Investment accounts that hold no sub-account of this security get no rows at all,
            // because the account row is added only inside this check.
            if (subAcct.getAccountType() == Account.AccountType.SECURITY && subAcct.getCurrencyType().equals(curr)) {
              this.acctCurr = parent.getCurrencyType();
              addAccountRow(rpt, parent, false);
              long costBasisTotal = showCostBasisReport(rpt, subAcct);
              grandTotal += CurrencyUtil.convertValue(costBasisTotal, this.acctCurr, baseCurrency);
              // At most one matching sub-account is reported per investment account.
              break;
            }
          }
        }
      } else {
        this.invAccts = new Vector<>();
        findAllInvestAccounts(this.book.getRootAccount());
        this.invAccts.sort(AccountUtil.ACCOUNT_TYPE_NAME_CASE_INSENSITIVE_COMPARATOR);
        
        for(Enumeration<Account> e = this.invAccts.elements(); e.hasMoreElements(); ) {
          Account parent = e.nextElement();
          // Each account's currency has to be set before its rows, since all later helpers format
          // with acctCurr.
          this.acctCurr = parent.getCurrencyType();
          addAccountRow(rpt, parent, false);
          long investmentAccountGrandTotal = 0L;
          for(Account sAcct : parent.getSubAccounts()) {
            if (sAcct.getAccountType() == Account.AccountType.SECURITY) {
              long costBasisTotal = showCostBasisReport(rpt, sAcct);
              investmentAccountGrandTotal += costBasisTotal;
              grandTotal += CurrencyUtil.convertValue(costBasisTotal, this.acctCurr, baseCurrency);
            }
          }
          addAccountGrandTotalRow(rpt, parent, investmentAccountGrandTotal);
        }
      }
      // Only the all-accounts and by-security modes end with a base-currency total. The
      // single-account mode ends with its account total.
      if (! this.byInvAcctButton.isSelected()) {
          getGrandTotalRow(rpt, baseCurrency, grandTotal);
      }
            
      storeReportSettings(config, rpt);

      return rpt;
    }
    
    /**
     * Adds the rows for one security and returns its cost basis total in the holding account's
     * currency. It returns 0 when the basis is invalid or there are no transactions, so such
     * securities add nothing to the totals. The InvestUtil validity check runs before the
     * transaction count, so an invalid security with no transactions shows the error row.
     */
    private long showCostBasisReport(Report2 rpt, Account security) {
        CurrencyType curr = security.getCurrencyType();
        TransactionSet tSet = this.book.getTransactionSet();
        TxnSet txnSet = tSet.getTransactionsForAccount(security);
        if (!InvestUtil.isCostBasisValid(security)) {
            addErrorRow(rpt, security);
            rpt.addSeparatorRow();
            return 0L;
        } else if (txnSet.getSize() == 0) {
            addAccountRow(rpt, security, true);
            rpt.addSeparatorRow();
            return 0L;
        }
        addAccountRow(rpt, security, false);
        CostCalculation costCalculation = new CostCalculation(security, null);
        if (costCalculation.isCostBasisInvalid()) {
            addErrorRow(rpt, security);
            rpt.addSeparatorRow();
            return 0L;
        } else {
            List<CostCalculation.Position> positions = costCalculation.getPositions();
            for(CostCalculation.Position pos : positions) {
                // Positions without a transaction produce no row.
                if (pos.getTxn() != null) {
                    // A buy-side position is shown only if it changes shares or cost. For example,
                    // a position with zero shares added and zero basis is skipped, but a sell is
                    // always shown.
                    if (pos.isSellTxn() || pos.getSharesAdded() != 0L || pos.getCostBasis() != 0L) {
                        addTxnRow(rpt, !pos.isSellTxn(), pos.getDate(), pos.getSharesAdded(), pos.getCostBasis(), pos.getRunningCost(), curr, pos.getTxn());
                    }
                }
            }
            // The returned total comes from getCostBasisAsOfAsOf, not from the last row's running
            // cost.
            long runningTotal = costCalculation.getCostBasisAsOfAsOf();
            addTotalRow(rpt, runningTotal, !security.getAccountOrParentIsInactive());
            rpt.addSeparatorRow();
            return runningTotal;
        }
    }

    /**
     * For a security with no transactions, noTxns fills the four middle columns with blanks and
     * puts a bold zero in the last column. Security names are right-aligned so they stand under
     * their investment account's left-aligned name.
     */
    private void addAccountRow(Report2 rpt, Account acct, boolean noTxns) {
      ReportRow row = rpt.addRow();
      row.addCell(acct.getAccountName())
          .styleBold()
          .alignment(
                  (acct.getAccountType() == Account.AccountType.SECURITY) ? CellStyle.Alignment.RIGHT : CellStyle.Alignment.LEFT)
          .colorInactive(acct.getAccountOrParentIsInactive());
      if (noTxns) {
        addBlankCells(row);
        row.addCell(this.acctCurr.formatFancy(0L, this.dec)).styleBold();
      }
      row.setDefaultReference(acct);
    }

    private void addErrorRow(Report2 rpt, Account acct) {
      ReportRow row = rpt.addRow();
      row.addCell(acct.getAccountName()).alignRight().styleBold();
      addBlankCells(row);
      row.addCell(this.strings.cost_basis_invalid).styleBold().colorNegative();
      row.setDefaultReference(acct);
    }

    /**
     * Shares are formatted in the security's own currency, while amounts and the running total use
     * acctCurr.
     */
    private void addTxnRow(Report2 rpt, boolean isBuy, int date, long shares, long amount, long total, CurrencyType curr, AbstractTxn txn) {
        ReportRow row = rpt.addRow();
        row.addCell(isBuy ? this.strings.sec_buy : this.strings.sec_sell).alignRight();
        row.addCell(this._dateFormat.format(date));
        row.addCell(curr.formatSemiFancy(shares, this.dec)).colorForAmount(shares);
        // A buy puts its amount in the amount column and leaves cost basis blank. A sell does the
        // reverse, so its value lands in the cost basis column.
        if (isBuy) {
           row.addCell(this.acctCurr.formatFancy(amount, this.dec)).stylePlain();
           row.addCell();
        } else {
            row.addCell();
            row.addCell(this.acctCurr.formatFancy(amount, this.dec)).stylePlain().colorForAmount(amount);
        }
        row.addCell(this.acctCurr.formatFancy(total, this.dec)).colorForAmount(total);
        row.setDefaultReference(txn);
    }

    /**
     * Label, four blanks, then the total, which places the value in the running total column.
     */
    private void addTotalRow(Report2 rpt, long total, boolean active) {
        ReportRow row = rpt.addRow();
        row.addCell(this.strings.total).alignRight().styleBold().colorInactive(!active);
        addBlankCells(row);
        row.addCell(this.acctCurr.formatFancy(total, this.dec)).styleBold().totalSubtotal().colorForAmount(total);
    }

    /**
     * Joins the labelified account name with the localized total word. The value is formatted in
     * acctCurr, which must still be this account's currency.
     */
    private void addAccountGrandTotalRow(Report2 rpt, Account acct, long total) {
        ReportRow row = rpt.addRow();
        row.addCell(StringUtilsKt.getLabelify(acct.getAccountName())+this.strings.total)
            .alignLeft()
            .styleBold()
            .colorInactive(acct.getAccountOrParentIsInactive());
        addBlankCells(row);
        row.addCell(this.acctCurr.formatFancy(total, this.dec)).colorForAmount(total).styleBold().totalGrandtotal();
        
    }

    /**
     * The grand total is formatted in the base currency passed in, not acctCurr, because it sums
     * converted amounts.
     */
    private void getGrandTotalRow(Report2 rpt, CurrencyType base, long total) {
        rpt.addSeparatorRow();
        ReportRow totalRow = rpt.addRow();
        totalRow.addCell(this.strings.total).alignLeft().styleBold();
        addBlankCells(totalRow);
        totalRow.addCell( base.formatFancy(total, this.dec)).totalGrandtotal();
    }

    /**
     * Exactly four blanks, so that after a leading label cell the next cell falls in the sixth,
     * running total column.
     */
    private void addBlankCells(ReportRow row) {
        row.addCell();
        row.addCell();
        row.addCell();
        row.addCell();
    }

    /**
     * Depth first from the given account, so nested investment accounts are found too. The caller
     * sorts the result afterwards.
     */
    private void findAllInvestAccounts(Account acct) {
        if (acct.getAccountType() == Account.AccountType.INVESTMENT) {
            this.invAccts.addElement(acct);
        }
        for (Account childAcct : acct.getSubAccounts()) {
            findAllInvestAccounts(childAcct);
        }
    }

    /**
     * The null checks cover the case where the config panel was never built.
     */
    @Override
    public void goneAway() {
        if (this.invAcctList != null) {
            this.invAcctList.goneAway();
        }
        if (this.securityList != null) {
            this.securityList.goneAway();
        }
    }
    
    @Override
    public void stateChanged(ChangeEvent evt) {
        // These enabling rules match the ones at the end of setParameters, so the selectors stay
        // consistent however the selection changes.
        if (evt.getSource() != null) {
            if (this.allAcctsButton.isSelected()) {
                this.invAcctList.setEnabled(false);
                this.securityList.setEnabled(false);
            } else if (this.byInvAcctButton.isSelected()) {
                this.invAcctList.setEnabled(true);
                this.securityList.setEnabled(false);
            } else if (this.bySecButton.isSelected()) {
                this.invAcctList.setEnabled(false);
                this.securityList.setEnabled(true);
            }
        }
    }
}
