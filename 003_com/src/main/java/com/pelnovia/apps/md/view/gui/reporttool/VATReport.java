/*
 * Builds a VAT report for income and expense categories that carry a "vat_pct" parameter, listing
 * each qualifying split transaction with its net amount, VAT rate, VAT amount and gross amount.
 * getConfigPanel builds the Swing controls, and setParameters loads saved settings into them,
 * optionally with an explicit account list. generate reads the controls and picks the accounts,
 * splits them into expense and income groups, and calls getTransactionsRow for each account to
 * append rows and return its totals. The row-builder helpers format those rows. getConfigPanel
 * must have run before generate, because generate reads the controls; the fields selectedAccounts,
 * dateRange and acctCurr carry state between these calls.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.zaltaria.pelnovia.model.TxnSet;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.view.gui.AccountListModel;
import com.pelnovia.awt.GridC;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * A report that shows net, VAT and gross amounts for income and expense categories
 */
public class VATReport extends ReportGenerator implements ActionListener {

    private JComboBox whichAcctsChoice;
    private JScrollPane acctScroller;
    private JList acctList;
    private AccountListModel acctListModel = null;
    private CurrencyTable currencyTable = null;
    private CurrencyType acctCurr;
    /**
     * Explicit account list for the next run; null means generate should derive the list from the
     * controls, and generate resets it to null when it finishes.
     */
    private ArrayList selectedAccounts = null;
    private DateRange dateRange;
    private JCheckBox _useTaxDateBox;

    public VATReport() {
    }



	@Override
	public String getName() {
		// The same localized name is also used as the report title in generate.
		return mdGUI.getStr("report_vat");
	}

	@Override
	protected synchronized JPanel getConfigPanel(boolean reset) {
        // The cached panel is reused unless a reset is requested, so the controls and their state
        // survive repeated calls.
        if (!reset && configPanel != null) return configPanel;
        setupConfigPanel(reset);
        // Index 0 means all categories and index 1 means selected categories; generate and
        // setParameters both depend on these two positions.
        whichAcctsChoice = new JComboBox(new String[] {
                mdGUI.getStr("all_categories"),
                mdGUI.getStr("sel_categories")});

        // The list offers only income and expense accounts, matching the types that loadAccount
        // collects for the all-categories case.
        acctListModel = new AccountListModel(book.getRootAccount());
        acctListModel.setShowIncomeAccounts(true);
        acctListModel.setShowExpenseAccounts(true);

        acctList = new JList(acctListModel);
        _useTaxDateBox = new JCheckBox(mdGUI.getStr("srch_use_tax_date"),false);

        // y is the grid row; each label and field pair shares a row, and y advances after the
        // field is placed.
        int y = 0;
        configPanel.add(dateRanger.getChoiceLabel(), GridC.getc(1, y).label());
        configPanel.add(dateRanger.getChoice(), GridC.getc(2, y++).field());
        configPanel.add(dateRanger.getStartLabel(), GridC.getc(1, y).label());
        configPanel.add(dateRanger.getStartField(), GridC.getc(2, y++).field());
        configPanel.add(dateRanger.getEndLabel(), GridC.getc(1, y).label());
        configPanel.add(dateRanger.getEndField(), GridC.getc(2, y++).field());
        configPanel.add(_useTaxDateBox, GridC.getc(2, y++).field());
        configPanel.add(whichAcctsChoice, GridC.getc(2, y++).field());
        configPanel.add(acctScroller = new JScrollPane(acctList),
                GridC.getc(2, y).field().wxy(1, 1).fillboth());
        configPanel.add(Box.createVerticalBox(),
                GridC.getc(2, y).field().wxy(1, 1).fillboth());

        // Changing the all/selected choice shows or hides the account list through
        // whichAccountsSelected.
        whichAcctsChoice.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent evt) {
                whichAccountsSelected();
            }
        });
        // Applies the initial visibility; the choice starts at index 0, so the account list starts
        // hidden.
        whichAccountsSelected();
        return configPanel;
    }

    private void whichAccountsSelected() {
        // The account list is visible only when the choice is not "all categories".
        acctScroller.setVisible(whichAcctsChoice.getSelectedIndex() != 0);
        // Re-lays out the panel so that hiding or showing the scroller takes effect.
        configPanel.validate();
    }


    /**
     * The VAT report is defaulted to LANDSCAPE as default
     */
    public boolean isDefaultLandscape() {
	return true;
    }
    public void setParameters(SyncRecord sync) {
        // On a reset signal the config panel is rebuilt from scratch before the saved values are
        // applied.
        boolean reset = checkForResetSignal(sync);
        getConfigPanel(reset);

        // t holds the settings to apply, with defaults substituted as decided by
        // checkForDefaultSettings.
        SyncRecord t = checkForDefaultSettings(sync, reset);

        dateRanger.loadFromParameters(t);

        if (t.containsKey("use_tax_date")) {
            _useTaxDateBox.setSelected(t.getBoolean("use_tax_date",false));
        }
        // "all_accounts" selects index 0 and clears any explicit list, so generate falls back to
        // every income and expense account.
        if (t.containsKey("all_accounts")) {
            whichAcctsChoice.setSelectedIndex(0);
            if (selectedAccounts != null) {
                selectedAccounts = null;
            }
        }
        // "accounts" only selects rows in the Swing list and leaves selectedAccounts null, so
        // generate rebuilds the list from that selection; it takes precedence over
        // "selected_accounts" because of the else-if.
        if (t.containsKey("accounts")) {
            whichAcctsChoice.setSelectedIndex(1);
            GraphReportUtil.selectIndices(t.getStr("accounts", ""),
                    acctList, (AccountListModel) acctList.getModel());
        }
        else if (t.containsKey("selected_accounts")) {
            whichAcctsChoice.setSelectedIndex(1);
            String accts = t.getStr("selected_accounts", "");
            // A blank value leaves selectedAccounts null, so generate uses the list selection
            // because the choice is already at index 1.
            if (accts.trim().length() == 0) {
                selectedAccounts = null;
            } else {
                selectedAccounts = new ArrayList();
                String[] acctsArray = StringUtils.split(accts, ',');
                AccountListModel alm = (AccountListModel) acctList.getModel();
                for (int i = 0; i < acctsArray.length; i++) {
                    if (StringUtils.isInteger(acctsArray[i])) {
                        Account match = book.getAccountByNum(
                                Integer.parseInt(acctsArray[i]));
                        if (match != null) {
                            selectedAccounts.add(match);
                        }
                    } else {
                        Account match = alm.matchAccountName(acctsArray[i]);
                        if (match != null) {
                            selectedAccounts.add(match);
                        }
                    }
                }
            }
        }
    }

    public Object generate() {
        // config collects the settings used for this run so that storeReportSettings can save them
        // with the report.
        SyncRecord config = new SyncRecord();
        loadSettingsFromPreferences();

	    currencyTable = book.getCurrencies();

        // dateRange is fixed here and read by getTransactionsRow for every account in this run.
        dateRange = dateRanger.getDateRange();
        dateRanger.storeToParameters(config);

        boolean useTaxDate = _useTaxDateBox.isSelected();
        config.put("use_tax_date",useTaxDate);

        Report rpt = new Report(new String[]{
            mdGUI.getStr("table_column_account"),
            mdGUI.getStr("table_column_date"),
            mdGUI.getStr("table_column_description"),
            mdGUI.getStr("table_column_net"),
            mdGUI.getStr("table_column_rate"),
            mdGUI.getStr("table_column_vat"),
            mdGUI.getStr("table_column_gross"),
	    });

        rpt.setColumnWeight(0, 40); // account
        rpt.setColumnWeight(1, 10); // date
        rpt.setColumnWeight(2, 50); // description
        rpt.setColumnWeight(3, 10); // net amount
        rpt.setColumnWeight(4, 10); // VAT rate
        rpt.setColumnWeight(5, 10); // VAT amount
        rpt.setColumnWeight(6, 10); // Gross amount
        setColumnWeightsFromWidths(rpt);
        rpt.setTitle(getName());
        rpt.setSubTitle(dateRange.format(_dateFormat));

        // The selection is rebuilt on every run unless setParameters supplied a list of accounts,
        // which is then used.
        if (whichAcctsChoice.getSelectedIndex() == 1 && selectedAccounts == null) {
            HashMap selAccts = GraphReportUtil.getAccountsMap(acctList);
            config.put("accounts", GraphReportUtil.encodeAcctList(
                    selAccts.keySet()));
            selectedAccounts = new ArrayList(selAccts.keySet());
        }
        // Reached for "all categories" or when no list was built above; loadAccount fills
        // selectedAccounts with every income and expense account in the tree.
        if (selectedAccounts == null) {
            selectedAccounts = new ArrayList();
            loadAccount(book.getRootAccount());
        }
        Vector expAccts = new Vector();
        Vector incAccts = new Vector();
        // Grand totals are kept in the base currency; addValues converts each account's totals
        // from the account currency before adding them.
        TxnVATTotal totalExpense = new TxnVATTotal(book.getCurrencies().getBaseType(), 0, 0, 0);
        TxnVATTotal totalIncome = new TxnVATTotal(book.getCurrencies().getBaseType(), 0, 0, 0);

        // separate into expense accounts and income accounts
        for (int i = 0; i < selectedAccounts.size(); i++) {
            Account acct = (Account) selectedAccounts.get(i);

            // Accounts without a "vat_pct" parameter are left out entirely; an account of INCOME
            // type goes to the income group and any other type goes to the expense group.
            if (acct.getParameter("vat_pct") != null) {
                if (acct.getAccountType() == Account.AccountType.INCOME) {
                    incAccts.addElement(acct);
                } else {
                    expAccts.addElement(acct);
                }
            }
        }

        // expenses accounts
        if (expAccts.size() > 0) {
            rpt.addRow(getAccountTypeRow(mdGUI.getStr("report_expenses")));
        }
        for (int i = 0; i < expAccts.size(); i++) {
	    Account acct = (Account) expAccts.elementAt(i);
            acctCurr = acct.getCurrencyType();
            // getTransactionsRow appends this account's rows and returns null when the account has
            // no qualifying splits, so such accounts add nothing to the totals.
            TxnVATTotal tvt = getTransactionsRow(rpt, acct, useTaxDate);
            if (tvt != null) {
                totalExpense.addValues(tvt);
            }
        }

        // The expense total row and its blank spacer appear only when the expense gross total is
        // positive, unlike the income total, which depends only on whether income accounts exist.
        if (totalExpense.gross > 0) {
            rpt.addRow(getTotalRow(mdGUI.getStr("report_expenses") + mdGUI.getStr("report_total_suffix"), totalExpense, false));
	    rpt.addRow(RecordRow.BLANK_ROW);
        }

        // income accounts
        if (incAccts.size() > 0) {
            rpt.addRow(getAccountTypeRow(mdGUI.getStr("report_incomes")));
        }
        for (int i = 0; i < incAccts.size(); i++) {
	    Account acct = (Account) incAccts.elementAt(i);
            acctCurr = acct.getCurrencyType();
            TxnVATTotal tvt = getTransactionsRow(rpt, acct, useTaxDate);
            if (tvt != null) {
                totalIncome.addValues(tvt);
            }
        }

        if (incAccts.size() > 0) {
            // Income totals are printed with their sign flipped, matching the sign flip that
            // getTxnRow applies to income rows.
            rpt.addRow(getTotalRow(mdGUI.getStr("report_incomes") + mdGUI.getStr("report_total_suffix"), totalIncome, true));
	    rpt.addRow(RecordRow.BLANK_ROW);
        }
        
        // expenses minus Income
        totalExpense.addValues(totalIncome);
        rpt.addRow(getTotalRow(mdGUI.getStr("report_ie_total"), totalExpense, true));
        rpt.addRow(RecordRow.BLANK_ROW);

        storeReportSettings(config, rpt);

        // Clearing the list makes the next run rebuild its selection from the controls unless
        // setParameters supplies a new list.
        selectedAccounts = null;
        return rpt;
    }

    /**
     * A set of net, VAT and gross amounts tagged with the currency they are expressed in.
     */
    private class TxnVATTotal {
        public CurrencyType currency;
        public long net;
        public long vat;
        public long gross;

        public TxnVATTotal(CurrencyType curr, long net, long vat, long gross) {
            this.currency = curr;
            this.net = net;
            this.vat = vat;
            this.gross = gross;
        }
        
        public void addValues(TxnVATTotal tvt) {
            // The other total's amounts are converted from its currency into this total's currency
            // before they are added.
            net += CurrencyTable.convertValue(tvt.net, tvt.currency, currency);
            vat += CurrencyTable.convertValue(tvt.vat, tvt.currency, currency);
            gross += CurrencyTable.convertValue(tvt.gross, tvt.currency, currency);
        }
        
        /**
         * The mirror of addValues: the amounts are converted the same way and then subtracted.
         */
        public void subtractValues(TxnVATTotal tvt) {
            net -= CurrencyTable.convertValue(tvt.net, tvt.currency, currency);
            vat -= CurrencyTable.convertValue(tvt.vat, tvt.currency, currency);
            gross -= CurrencyTable.convertValue(tvt.gross, tvt.currency, currency);
        }
    }
    
    private TxnVATTotal getTransactionsRow(Report rpt,
					   Account acct,
                                           boolean useTaxDate) {
        TransactionSet tset = book.getTransactionSet();
        TxnSet ts = tset.getTransactionsForAccount(acct);
        // Rows appear in tax-date or posting-date order, with the check number breaking ties,
        // following the same choice used for the date-range test.
        Comparator comparator = useTaxDate ? TxnUtil.TAXDATE_THEN_CHECKNUM_COMPARATOR : TxnUtil.DATE_THEN_CHECKNUM_COMPARATOR;
        ts.sortWithComparator(comparator);
        // This local shadows the acctCurr field; net and VAT subtotals are accumulated in this
        // account's currency.
        CurrencyType acctCurr = acct.getCurrencyType();
        long totalNet = 0;
        long totalVat = 0;
        long totalGross =0;

        long subtotalNet = 0;
        long subtotalVat = 0;
        long subtotalGross =0;

        // hasTo is set only in pass 0 and hasFrom only in pass 1, so each flag reports whether its
        // own pass produced any rows.
        boolean hasTo = false;

        boolean hasFrom = false;

        // Pass 0 lists splits with a value of zero or more and pass 1 lists negative splits, so
        // each account gets up to two separately totalled sections.
        for (int pass = 0; pass < 2; pass++) {
            // The header row is inserted at this index only after the pass has added its rows; for
            // example, if the report has 10 rows and the pass adds three transactions plus a
            // total, the header lands at index 10 and pushes those rows down.
            int acctRowNum = rpt.getRowCount();
            RecordRow acctRow;
            
            if (pass == 0) 
                acctRow = getAccountRow(mdGUI.getStr("to_acct") + " " + acct.getFullAccountName());
            else        
                acctRow = getAccountRow(mdGUI.getStr("from_acct") + " " + acct.getFullAccountName());

            subtotalNet = 0;
            subtotalVat = 0;
            subtotalGross = 0;
                        
            for (AbstractTxn atxn : ts ) {
		ParentTxn ptxn = atxn.getParentTxn();
                int date = useTaxDate ? atxn.getTaxDateInt() : atxn.getDateInt();
                if (!dateRange.containsInt(date)) continue;
		// Only split transactions are listed; splits marked "split_calc" = "Y" are skipped as
		// well.
		if (!(atxn instanceof SplitTxn)) continue;
                if (atxn.getParameter("split_calc", "N").equals("Y")) continue;

                SplitTxn stxn = (SplitTxn) atxn;

                // Each listed split must have a matching VAT/GST split in the same parent
                // transaction; splits without one are skipped.
                SplitTxn cstxn = TxnUtil.findVATGSTSplit(ptxn, stxn);
                
                if (cstxn == null) continue;

                                
                // Splits belonging to the other pass are skipped here, so each split is listed
                // exactly once across the two passes.
                if (stxn.getValue() >= 0 && pass == 0) {
                    hasTo = true;
                } else if (stxn.getValue() < 0 && pass == 1) {
                    hasFrom = true;
                } else {
                    continue;
                }

                rpt.addRow(getTxnRow(acct, stxn, cstxn, useTaxDate));
                int csDate = useTaxDate ? cstxn.getTaxDateInt() : cstxn.getDateInt();
                // The VAT split may sit in an account with another currency, so its value is
                // converted into this account's currency at the VAT split's date.
                long vatAmount = CurrencyUtil.convertValue(cstxn.getValue(), cstxn.getAccount().getCurrencyType(), acctCurr, csDate);
                subtotalNet += stxn.getValue();
                subtotalVat += vatAmount;
                // Gross is the net value plus the converted VAT amount.
                subtotalGross += (stxn.getValue() + vatAmount);
            }

            totalNet += subtotalNet;
            totalVat += subtotalVat;
            totalGross += subtotalGross;
            if (pass == 0 && hasTo) {
                rpt.addRow(getAcctTotalRow(
                        mdGUI.getStr("total_to") + " " + acct.getFullAccountName(),
                        acctCurr, subtotalNet, subtotalVat, subtotalGross, acct.getAccountType() == Account.AccountType.INCOME));
                rpt.insertRow(acctRow, acctRowNum);
            }
            else if (pass == 1 && hasFrom) {
                rpt.addRow(getAcctTotalRow(
                        mdGUI.getStr("total_to") + " " + acct.getFullAccountName(),
                        acctCurr, subtotalNet, subtotalVat, subtotalGross, acct.getAccountType() == Account.AccountType.INCOME));
                rpt.insertRow(acctRow, acctRowNum);
            }
        }
        
        // Returning null tells generate that this account contributed no rows.
        if (!hasTo && !hasFrom) return null;
        
        return new TxnVATTotal(acctCurr, totalNet, totalVat, totalGross);
    }

    private RecordRow getTotalRow(String totalStr,
                                  TxnVATTotal tvt,
                                  boolean negate) {
        // negate flips the sign of every amount shown; the label goes in column 0 and the amounts
        // go in columns 3, 5 and 6, leaving the date, description and rate columns empty.
        int multiplier = (negate ? -1 : 1);
                
        RecordRow record = new RecordRow(
                new String[7], new byte[7], new byte[7], new byte[7], new byte[7]);
        record.labels[0] = totalStr;
        record.labels[3] = tvt.currency.formatFancy(multiplier * tvt.net, dec);
        record.labels[5] = tvt.currency.formatFancy(multiplier * tvt.vat, dec);
        record.labels[6] = tvt.currency.formatFancy(multiplier * tvt.gross , dec);

        record.align[0] = 1;
        record.align[3] = 2;
        record.align[5] = 2;
        record.align[6] = 2;

        record.style[0] = 2;
        record.style[3] = 2;
        record.style[5] = 2;
        record.style[6] = 2;
        
        return record;
    }

    /**
     * Uses the same layout as getTotalRow, but takes explicit amounts in a given currency and sets
     * a different alignment on the label column.
     */
    private RecordRow getAcctTotalRow(String label,
                               CurrencyType curr,
                               long net,
                               long vat,
                               long gross,
                               boolean negate) {
        int multiplier = (negate ? -1 : 1);
        
        RecordRow record = new RecordRow(
                new String[7], new byte[7], new byte[7], new byte[7], new byte[7]);
        record.labels[0] = label;
        record.labels[3] = curr.formatFancy(multiplier * net, dec);
        record.labels[5] = curr.formatFancy(multiplier * vat, dec);
        record.labels[6] = curr.formatFancy(multiplier * gross, dec);

        record.align[0] = 2;
        record.align[3] = 2;
        record.align[5] = 2;
        record.align[6] = 2;

        record.style[0] = 2;
        record.style[3] = 2;
        record.style[5] = 2;
        record.style[6] = 2;

        return record;
    }


    private RecordRow getTxnRow(Account acct, SplitTxn stxn, SplitTxn cstxn, boolean useTaxDate) {
        // Income amounts are shown with their sign flipped, in the same way that the income totals
        // are negated.
        int multiplier = acct.getAccountType() == Account.AccountType.INCOME ? -1 : 1;
        RecordRow record = new RecordRow(
                new String[7], new byte[7], new byte[7], new byte[7], new byte[7]);
        CurrencyType curr = acct.getCurrencyType();
         int csDate = useTaxDate ? cstxn.getTaxDateInt() : cstxn.getDateInt();
         int sDate = useTaxDate ? stxn.getTaxDateInt() : stxn.getDateInt();
        
        long baseAmount;
        long vatAmount;
        long totalAmount;
        
        record.labels[1] = _dateFormat.format(sDate);
        record.labels[2] = stxn.getDescription();
        record.labels[3] = curr.formatFancy(multiplier *
                CurrencyUtil.convertValue(stxn.getValue(), stxn.getAccount().getCurrencyType(), curr, sDate), dec);
        // The net amount is converted from the split's own account currency into the category's
        // currency at the split's date.
        baseAmount = multiplier * CurrencyUtil.convertValue(stxn.getValue(),stxn.getAccount().getCurrencyType(), curr, sDate);
        vatAmount = cstxn == null ? 0 : multiplier * CurrencyUtil.convertValue(cstxn.getValue(), cstxn.getAccount().getCurrencyType(), curr, csDate);
        totalAmount = baseAmount + vatAmount;

        double acctTaxRate = acct.getDoubleParameter("vat_pct", 0);        
        
        double vatRate;
        
        // The account's configured rate is shown when the net is zero or when it reproduces the
        // VAT amount from the gross amount; for example, at 20% with net 1000 and VAT 200, 20 *
        // 1200 / 120 = 200, which matches, so 20 is shown.
        if (baseAmount == 0 || Math.round((acctTaxRate * (totalAmount / (100.0 + acctTaxRate)))) == vatAmount) {
            vatRate = acctTaxRate;
        } else {
            // Otherwise an effective rate is shown instead; for example, net 1000 with VAT 150
            // gives 20 * 1150 / 120, which rounds to 192 and does not match, so 100 * 150 / 1000 =
            // 15 is shown.
            vatRate = baseAmount == 0 ? 0 : (100 * vatAmount) / ((double)baseAmount);
        }
        
        record.labels[4] = StringUtils.formatShortRate(vatRate, dec) + " %";

        if (cstxn != null) {
            record.labels[5] = curr.formatFancy(vatAmount , dec);
            record.labels[6] = curr.formatFancy(totalAmount, dec);
        } else {
            record.labels[5] = "";
            record.labels[6] = curr.formatFancy(multiplier *
                    CurrencyUtil.convertValue(stxn.getValue(), stxn.getAccount().getCurrencyType(), curr, sDate), dec);            
        }
        record.align[3] = 2;
        record.align[4] = 2;
        record.align[5] = 2;
        record.align[6] = 2;
        
        record.style[6] = 2;

        return record;
    }


    /**
     * A section header naming the account for one pass; it differs from getAccountTypeRow only in
     * its colour code.
     */
    private RecordRow getAccountRow(String label) {
        RecordRow record = new RecordRow(
                new String[7], new byte[7], new byte[7], new byte[7], new byte[7]);
        record.labels[0] = label;

        record.align[0] = 1;
        
        record.color[0] = 1;

        record.style[0] = 2;
        return record;
    }

    /**
     * The group header for the expense or income section.
     */
    private RecordRow getAccountTypeRow(String type) {
        RecordRow record = new RecordRow(
                new String[7], new byte[7], new byte[7], new byte[7], new byte[7]);
        record.labels[0] = type;
        
        record.align[0] = 1;

        record.color[0] = 4;

        record.style[0] = 2;
        return record;
    }


    /**
     * Walks the account tree depth-first, adding every income and expense descendant in tree
     * order; it recurses into all sub-accounts, so categories nested under accounts of other types
     * are still found.
     */
    private void loadAccount(Account acct) {
        for (int i = 0; i < acct.getSubAccountCount(); i++) {
            Account subAcct = acct.getSubAccount(i);
            Account.AccountType acctType = subAcct.getAccountType();
            if (acctType == Account.AccountType.INCOME || acctType == Account.AccountType.EXPENSE) {
                selectedAccounts.add(subAcct);
            }
            loadAccount(subAcct);
        }
    }

    public void actionPerformed(ActionEvent evt) {
        Object src = evt.getSource();

        if (src == null) return;

    }

}
