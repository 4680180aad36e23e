/*
 * Builds a landscape VAT report over income and expense accounts that carry a "vat_pct" parameter.
 * getConfigPanel creates the widgets: a date range, a tax-date checkbox, and an all-or-selected
 * category choice with its list. setParameters and generate both read those widgets, so the panel
 * must exist before either runs. generate resolves the account set and groups it into expenses and
 * incomes; for each account, getTransactionsRow emits one row per transaction that has a VAT
 * split, then per-account, per-group and grand total rows. selectedAccounts carries a preset
 * account list from setParameters into one generate call, and dateRange is captured in generate
 * before getTransactionsRow filters on it.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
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
import com.pelnovia.apps.md.view.gui.MDStrings;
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

import org.jetbrains.annotations.NotNull;

/* VAT Report */
public class VATReport extends ReportGenerator implements ActionListener
{
	/**
	 * Index 0 means all categories and index 1 means the selected ones; the index drives the
	 * list's visibility and which accounts generate uses.
	 */
	private JComboBox whichAcctsChoice;
	private JScrollPane acctScroller;
	private JList acctList;
	private AccountListModel acctListModel = null;
	/**
	 * Raw list of Account objects; null means no preset selection, and generate clears it again
	 * once the report is built.
	 */
	private ArrayList selectedAccounts = null;
	/**
	 * Assigned only in generate and read by getTransactionsRow, so it stays null until the first
	 * generate call.
	 */
	private DateRange dateRange;
	private JCheckBox _useTaxDateBox;

	public String getName()
	{
		return mdGUI.strings().report_vat;
	}

	/**
	 * Constant order matches the cell order in every row this class adds: account, date,
	 * description, net, rate, VAT, gross. getID returns the constant's name, for example "net".
	 */
	public enum ColumnType
	{
		account,
		date,
		description,
		net,
		rate,
		vat,
		gross;

		@NotNull
        public String getID()
        {
            return this.toString();
        }

        @NotNull
        public String getTitle(@NotNull MDStrings strings)
        {
            return switch (this) {
                case account -> strings.table_column_account;
                case date -> strings.table_column_date;
                case description -> strings.table_column_description;
                case net -> strings.table_column_net;
                case rate -> strings.table_column_rate;
                case vat -> strings.table_column_vat;
                case gross -> strings.table_column_gross;
            };
        }
	}

	/**
	 * Rebuilds the widgets only on reset or first use; otherwise the cached panel is returned. The
	 * method is synchronized, so concurrent callers cannot build the panel twice.
	 */
	protected synchronized JPanel getConfigPanel(boolean reset)
	{
		if (reset || configPanel == null)
		{
			int y;

			setupConfigPanel(reset);

			// which accounts listy box
			String[] whichAcctsChoices = new String[ 2 ];
			whichAcctsChoices[ 0 ] = strings.all_categories;
			whichAcctsChoices[ 1 ] = strings.sel_categories;
			whichAcctsChoice = new JComboBox( whichAcctsChoices );
			acctListModel = new AccountListModel( book.getRootAccount() );
			acctListModel.setShowIncomeAccounts( true );
			acctListModel.setShowExpenseAccounts( true );
			acctList = new JList( acctListModel );

			_useTaxDateBox = new JCheckBox(strings.srch_use_tax_date, false);

			y = 0;
			// addToPanel returns the number of rows it used, so y moves below the date controls
			// before the checkbox and combo box are placed.
			y += dateRanger.addToPanel(configPanel, 1, y, true);
			configPanel.add(_useTaxDateBox, GridC.getc(2, y++).field());
			configPanel.add(whichAcctsChoice, GridC.getc(2, y++).field());
			// The scroller and an empty vertical box share grid cell (2, y) with weight 1, so the
			// space stays allotted when the scroller is hidden.
			configPanel.add(acctScroller = new JScrollPane(acctList),
					GridC.getc(2, y).field().wxy(1, 1).fillboth());
			configPanel.add(Box.createVerticalBox(),
					GridC.getc(2, y).field().wxy(1, 1).fillboth());

			whichAcctsChoice.addItemListener(new ItemListener()
			{
				public void itemStateChanged(ItemEvent evt)
				{
					whichAccountsSelected();
				}
			});
			// Runs once at build time so the list's visibility matches the default choice; index 0
			// hides it.
			whichAccountsSelected();
		}

		return configPanel;
	}

	/**
	 * Hides the account list unless "selected" (index 1) is chosen, then validates so the panel
	 * lays itself out again.
	 */
	private void whichAccountsSelected()
	{
		acctScroller.setVisible( whichAcctsChoice.getSelectedIndex() != 0 );
		configPanel.validate();
	}


	public boolean isDefaultLandscape()
	{
		return true;
	}

	/**
	 * getConfigPanel runs first because every step below writes to its widgets. If both
	 * "all_accounts" and "accounts" are present, the later block wins and index 1 is selected.
	 * "accounts" takes precedence over "selected_accounts".
	 */
	public void setParameters(SyncRecord parameters)
	{
		boolean reset = checkForResetSignal(parameters);
		getConfigPanel(reset);
		SyncRecord loadedSettings = checkForDefaultSettings(parameters, reset);

		dateRanger.loadFromParameters(loadedSettings);

		if (loadedSettings.containsKey("use_tax_date"))
		{
			_useTaxDateBox.setSelected(loadedSettings.getBoolean("use_tax_date", false));
		}

		if (loadedSettings.containsKey("all_accounts"))
		{
			whichAcctsChoice.setSelectedIndex(0);
			if (selectedAccounts != null)
				selectedAccounts = null;
		}

		if (loadedSettings.containsKey("accounts")) {
			whichAcctsChoice.setSelectedIndex( 1 );
			// "accounts" holds the encoded selection that generate stores via encodeAcctList;
			// selectIndices restores that selection in the list.
			GraphReportUtil.selectIndices(loadedSettings.getStr("accounts", ""), acctList,
					(AccountListModel)acctList.getModel());
		}
		else if (loadedSettings.containsKey("selected_accounts")) {
			whichAcctsChoice.setSelectedIndex( 1 );
			// Comma-separated tokens: an integer token is looked up by account number, any other
			// token by account name, and unmatched tokens are dropped. For example, "12,Fuel"
			// yields account number 12 plus the account named Fuel. A blank value leaves the list
			// null, so generate falls back to the widgets.
			String accts = loadedSettings.getStr("selected_accounts", "");
			if (accts.trim().length() == 0)
				selectedAccounts = null;
			else
			{
				selectedAccounts = new ArrayList();
				String[] acctsArray = StringUtils.split(accts, ',');
				AccountListModel alm = (AccountListModel)acctList.getModel();
				for (int i = 0; i < acctsArray.length; i++)
				{
					if (StringUtils.isInteger(acctsArray[i]))
					{
						Account match = book.getAccountByNum(Integer.parseInt(acctsArray[i]));
						if(match != null) this.selectedAccounts.add(match);
					}
					else
					{
						Account match = alm.matchAccountName(acctsArray[i]);
						if(match != null) this.selectedAccounts.add(match);
					}
				}
			}
		}
	}

	public Object generate()
	{
		// Collects the settings used for this run; storeReportSettings saves them with the report
		// at the end.
		SyncRecord config = new SyncRecord();

		loadSettingsFromPreferences();
		dateRange = dateRanger.getDateRange();
		dateRanger.storeToParameters(config);

		boolean useTaxDate = _useTaxDateBox.isSelected();
		config.put("use_tax_date", useTaxDate);

	// Create the report
		Report2 rpt = new Report2();
		rpt.setTitle(getName());
		rpt.setSubTitle(dateRange.format(_dateFormat));
		rpt.setSubTitle(dateRange.format(_dateFormat));

		// Seven columns; every row builder below adds its cells in this same order.
		rpt.addColumn(ColumnType.account.getID()).title(ColumnType.account.getTitle(strings)).defaultAlignment(CellStyle.Alignment.LEFT);
		rpt.addColumn(ColumnType.date.getID()).title(ColumnType.date.getTitle(strings)).defaultAlignment(CellStyle.Alignment.LEFT);
		rpt.addColumn(ColumnType.description.getID()).title(ColumnType.description.getTitle(strings)).defaultAlignment(CellStyle.Alignment.LEFT);
        rpt.addColumn(ColumnType.net.getID()).title(ColumnType.net.getTitle(strings)).defaultAlignment(CellStyle.Alignment.RIGHT);
        rpt.addColumn(ColumnType.rate.getID()).title(ColumnType.rate.getTitle(strings)).defaultAlignment(CellStyle.Alignment.RIGHT);
        rpt.addColumn(ColumnType.vat.getID()).title(ColumnType.vat.getTitle(strings)).defaultAlignment(CellStyle.Alignment.RIGHT);
        rpt.addColumn(ColumnType.gross.getID()).title(ColumnType.gross.getTitle(strings)).defaultAlignment(CellStyle.Alignment.RIGHT);

		// A selection read by setParameters is used for this run only and reset afterwards so it
		// does not leak into the next report.
		ArrayList loadedAccounts = selectedAccounts;
		selectedAccounts = null;
		// A preset list from setParameters overrides the widget; otherwise, with "selected"
		// chosen, the list's current selection is used and recorded under "accounts".
		if (loadedAccounts != null)
			selectedAccounts = loadedAccounts;
		else if (whichAcctsChoice.getSelectedIndex() == 1)
		{
			HashMap selAccts = GraphReportUtil.getAccountsMap(acctList);

			config.put("accounts", GraphReportUtil.encodeAcctList(selAccts.keySet()));

			// get set of accounts to report on
			selectedAccounts = new ArrayList(selAccts.keySet());
		}
		// Fallback for "all" or an empty preset: every income and expense account under the root,
		// collected depth-first by loadAccount.
		if (selectedAccounts == null)
		{
			selectedAccounts = new ArrayList();
			loadAccount(book.getRootAccount());
		}

		Vector expAccts = new Vector();
		Vector incAccts = new Vector();
		TxnVATTotal totalExpense = new TxnVATTotal(book.getCurrencies().getBaseType(), 0, 0, 0);
		TxnVATTotal totalIncome =  new TxnVATTotal(book.getCurrencies().getBaseType(), 0, 0, 0);

		for (int i = 0; i < selectedAccounts.size(); i++)
		{
			Account acct = (Account)selectedAccounts.get(i);

			// Accounts without a vat_pct parameter are left out entirely; any account that is not
			// INCOME goes into the expense group.
			if (acct.getParameter("vat_pct") != null)
			{
				if (acct.getAccountType() == Account.AccountType.INCOME)
					incAccts.addElement(acct);
				else
					expAccts.addElement(acct);
			}
		}

		if (expAccts.size() > 0)
			addAccountTypeRow(rpt, strings.report_expenses);
		for (int i=0; i < expAccts.size(); i++)
		{
			Account acct = (Account)expAccts.elementAt(i);
			TxnVATTotal tvt = getTransactionsRow(rpt, acct, useTaxDate);
			if (tvt != null) totalExpense.addValues(tvt);

		}
		// The expense total is shown only when its gross is positive, while the income total is
		// shown whenever any income account was listed.
		if (totalExpense.gross > 0)
		{
			addTotalRow(rpt, strings.report_expenses + strings.report_total_suffix, totalExpense, false);
			rpt.addSeparatorRow();
			rpt.addSeparatorRow();
		}

		if (incAccts.size() > 0)
			addAccountTypeRow(rpt, strings.report_incomes);
		for (int i=0; i < incAccts.size(); i++)
		{
			Account acct = (Account)incAccts.elementAt(i);
			TxnVATTotal  tvt = getTransactionsRow(rpt, acct, useTaxDate);
			if (tvt != null) totalIncome.addValues(tvt);
		}
		if (incAccts.size() > 0)
		{
			addTotalRow(rpt, strings.report_incomes + strings.report_total_suffix, totalIncome, true);
			rpt.addSeparatorRow();
		}

		// Merges the income totals into the expense totals and prints the sum with its sign
		// flipped. For example, expense gross 120 plus income gross -200 gives -80, shown as 80.
		totalExpense.addValues(totalIncome);
		addTotalRow(rpt, strings.report_ie_total, totalExpense, true);
		rpt.addSeparatorRow();

		selectedAccounts = null;

		storeReportSettings(config, rpt);
		return rpt;
	}

	/**
	 * Running totals in one currency's long units. addValues and subtractValues convert the other
	 * total's amounts into this currency first, so accounts in different currencies can be summed
	 * into base-currency totals.
	 */
	private class TxnVATTotal
	{
		public CurrencyType currency;
		public long net;
		public long vat;
		public long gross;

		public TxnVATTotal(CurrencyType curr, long net, long vat, long gross)
		{
			this.currency = curr;
			this.net = net;
			this.vat = vat;
			this.gross = gross;
		}

		public void addValues(TxnVATTotal tvt)
		{
			this.net += CurrencyUtil.convertValue(tvt.net, tvt.currency, currency);
			this.vat += CurrencyUtil.convertValue(tvt.vat, tvt.currency, currency);
			this.gross += CurrencyUtil.convertValue(tvt.gross, tvt.currency, currency);
		}
		public void subtractValues(TxnVATTotal tvt)
		{
			this.net -= CurrencyUtil.convertValue(tvt.net, tvt.currency, currency);
			this.vat -= CurrencyUtil.convertValue(tvt.vat, tvt.currency, currency);
			this.gross -= CurrencyUtil.convertValue(tvt.gross, tvt.currency, currency);
		}
	}

	/**
	 * Makes two passes over the account's transactions, sorted by (tax) date then check number.
	 * Pass 0 lists non-negative split values under a "to" header and pass 1 lists negative ones
	 * under a "from" header. A header is removed again if its pass found no rows. Returns null
	 * when neither pass matched, otherwise the combined totals in the account's currency.
	 */
	private TxnVATTotal getTransactionsRow(Report2 rpt, Account acct, boolean useTaxDate)
	{
		TransactionSet tset = book.getTransactionSet();
		TxnSet ts = tset.getTransactionsForAccount(acct);
		Comparator comparator = useTaxDate ? TxnUtil.TAXDATE_THEN_CHECKNUM_COMPARATOR : TxnUtil.DATE_THEN_CHECKNUM_COMPARATOR;
		ts.sortWithComparator(comparator);
		CurrencyType acctCurr = acct.getCurrencyType();
		long totalNet = 0;
		long totalVat = 0;
		long totalGross = 0;
		long subtotalNet = 0;
		long subtotalVat = 0;
		long subtotalGross = 0;
		boolean hasTo = false;
		boolean hasFrom = false;

		for (int pass = 0; pass < 2; pass++)
		{
			ReportRow saveHeaderRow;
			if (pass == 0)
				saveHeaderRow = addAccountRow(rpt, strings.to_acct + " " + acct.getFullAccountName());
			else
				saveHeaderRow = addAccountRow(rpt, strings.from_acct + " " + acct.getFullAccountName());

			subtotalNet = 0;
			subtotalVat = 0;
			subtotalGross = 0;

			for(AbstractTxn atxn : ts)
			{
				ParentTxn ptxn = atxn.getParentTxn();
				int date = useTaxDate ? atxn.getTaxDateInt() : atxn.getDateInt();
				// Only splits dated inside the range are used, and splits whose split_calc
				// parameter is "Y" are skipped; a missing parameter counts as "N".
				if (dateRange.containsInt(date) && atxn instanceof SplitTxn &&
						!atxn.getParameter("split_calc", "N").equals("Y"))
				{
					SplitTxn stxn = (SplitTxn)atxn;
														// get the VAT split for this item
					SplitTxn cstxn = TxnUtil.findVATGSTSplit(ptxn, stxn);
					// Splits for which findVATGSTSplit finds no VAT split are skipped in both
					// passes.
					if (cstxn == null)
						continue;

					// pass 0 reports positive amounts, pass 1 negative ones
					if (stxn.getValue() >= 0 && pass == 0)
						hasTo = true;
					else if (stxn.getValue() < 0 && pass == 1)
						hasFrom = true;
					else
						continue;

					addTxnRow(rpt, acct, stxn, cstxn, useTaxDate);

					int csDate = useTaxDate ? cstxn.getTaxDateInt() : cstxn.getDateInt();
					// The VAT amount is converted into the account's currency at the VAT split's
					// own date; the net value is added as it stands.
					long vatAmount = CurrencyUtil.convertValue(cstxn.getValue(),
										cstxn.getAccount().getCurrencyType(), acctCurr, csDate);
					subtotalNet += stxn.getValue();						// net VAT item amount
					subtotalVat += vatAmount;			// calculated VAT
					subtotalGross += stxn.getValue() + vatAmount;		// item + VAT
				}
			}

			totalNet += subtotalNet;
			totalVat += subtotalVat;
			totalGross += subtotalGross;

			// Both passes label their subtotal with total_to, and income accounts are printed with
			// the sign flipped.
			if ((pass == 0 && hasTo) || (pass == 1 && hasFrom))
				getAcctTotalRow(rpt, strings.total_to + " " + acct.getFullAccountName(), acctCurr,
									subtotalNet, subtotalVat, subtotalGross,
									acct.getAccountType() ==  Account.AccountType.INCOME);
			else
				rpt.removeRow(saveHeaderRow);
		}
		if (!hasTo && !hasFrom)
			return null;

		return new TxnVATTotal(acctCurr, totalNet, totalVat, totalGross);
	}

	/**
	 * Cells follow the column order: label, blank date and description, net, blank rate, VAT,
	 * gross. negate multiplies each amount by -1 before formatting.
	 */
	private void addTotalRow(Report2 rpt, String totalStr, TxnVATTotal tvt, boolean negate)
	{
		int multiplier  = negate ? -1 : 1;
		ReportRow row = rpt.addRow();
		row.addCell(totalStr);
		row.addCell();
		row.addCell();
		row.addCell(tvt.currency.formatFancy(multiplier * tvt.net, dec));
		row.addCell();
		row.addCell(tvt.currency.formatFancy(multiplier * tvt.vat, dec));
		row.addCell(tvt.currency.formatFancy(multiplier * tvt.gross, dec));
		row.setDefaultStyle(CellStyle.Style.BOLD);
	}

	/**
	 * Same layout as addTotalRow, but the label is right-aligned and the amounts arrive as
	 * separate values in the given currency.
	 */
	private void getAcctTotalRow(Report2 rpt, String label, CurrencyType curr,
									long net, long vat, long gross, boolean negate)
	{
		int multiplier;

		multiplier  = negate ? -1 : 1;
		ReportRow row = rpt.addRow();
        row.addCell(label).alignRight();
		row.addCell();
		row.addCell();
        row.addCell(curr.formatFancy(multiplier * net, dec));
		row.addCell();
		row.addCell(curr.formatFancy(multiplier * vat, dec));
        row.addCell(curr.formatFancy(multiplier * gross, dec));
        row.setDefaultStyle(CellStyle.Style.BOLD);
	}

	/**
	 * Income rows are sign-flipped. The net amount is converted to the account's currency at the
	 * split's date and the VAT amount at the VAT split's date.
	 */
	private void addTxnRow(Report2 rpt, Account acct, SplitTxn stxn, SplitTxn cstxn, boolean useTaxDate)
	{
		int multiplier = (acct.getAccountType() == Account.AccountType.INCOME) ? -1 : 1;
		CurrencyType curr = acct.getCurrencyType();

		int csDate = useTaxDate ? cstxn.getTaxDateInt() : cstxn.getDateInt();
		int sDate = useTaxDate ? stxn.getTaxDateInt() : stxn.getDateInt();

		ReportRow row = rpt.addRow();
		row.addCell();
		row.addCell(_dateFormat.format(sDate));
		row.addCell(stxn.getDescription());
		row.addCell(curr.formatFancy(multiplier *
						CurrencyUtil.convertValue(stxn.getValue(),
													stxn.getAccount().getCurrencyType(),
													curr, sDate), dec));

		long baseAmount = multiplier *
			CurrencyUtil.convertValue(stxn.getValue(), stxn.getAccount().getCurrencyType(), curr, sDate);
		long vatAmount =  cstxn == null ? 0 :  multiplier *
			CurrencyUtil.convertValue(cstxn.getValue(), cstxn.getAccount().getCurrencyType(), curr, csDate);
		long totalAmount = baseAmount + vatAmount;
		double acctTaxRate = acct.getDoubleParameter("vat_pct", 0);

		// If the account's rate doesn't reproduce the VAT amount, derive the rate
		// from the amounts instead (subject to rounding error)

		double vatRate;
		// Keeps the account's rate when it reproduces the VAT amount from the gross. For example,
		// rate 20, base 10000 and VAT 2000 give total 12000; 20 × 12000 / 120 = 2000, which
		// matches, so 20 is used. If the VAT were 1900, the rate would become 100 × 1900 / 10000 =
		// 19.
		if (baseAmount == 0 || (Math.round(acctTaxRate * (totalAmount / (100 + acctTaxRate))) == vatAmount))
			vatRate  = acctTaxRate;
		else
			vatRate = baseAmount == 0 ? 0 : (double)(100 * vatAmount) / (double)baseAmount;

		row.addCell(StringUtils.formatShortRate(vatRate, dec) + " %");

		// Without a VAT split, the VAT cell stays blank and the gross cell repeats the converted
		// net amount.
		if (cstxn != null)
		{
			row.addCell(curr.formatFancy(vatAmount, dec));
			row.addCell(curr.formatFancy(totalAmount, dec)).styleBold();
		}
		else
		{
			row.addCell("");
			row.addCell(curr.formatFancy(multiplier *
							CurrencyUtil.convertValue(stxn.getValue(),
								stxn.getAccount().getCurrencyType(),
								curr, sDate),
							dec)).styleBold();
		}
	}

	/**
	 * Returns the row so getTransactionsRow can remove the header when a pass adds nothing under
	 * it.
	 */
	private ReportRow addAccountRow(Report2 rpt, String label)
	{
		ReportRow row = rpt.addRow();
		row.addCell(label).styleBold();
		return row;
	}

	private void addAccountTypeRow(Report2 rpt, String type)
	{
		ReportRow row = rpt.addRow();
        row.addCell(type).colorPositive().styleBold();
	}

	/**
	 * Recurses into every child of any type, but appends only INCOME and EXPENSE accounts; the
	 * starting account itself is never added.
	 */
	private void loadAccount(Account acct)
	{
		for (int i = 0; i < acct.getSubAccountCount(); i++)
		{
			Account subAcct = acct.getSubAccount(i);
			Account.AccountType acctType = subAcct.getAccountType();
			if (acctType == Account.AccountType.INCOME || acctType == Account.AccountType.EXPENSE)
			{
				selectedAccounts.add(subAcct);
			}
			loadAccount(subAcct);
		}
	}

    public void actionPerformed( ActionEvent evt )
	{
		Object source = evt.getSource();
		if ( source == null )
		{
			return;
		}
	}
}
