/*
 * Lists the check transactions of one account within a date range and marks gaps and repeats in
 * their check numbers. The panel holds an account choice limited to bank accounts plus the shared
 * date-range controls. setParameters can restore both from a settings record. generate keeps only
 * transactions dated in the range whose trimmed check number is an integer, sorts them, and walks
 * them in order, adding one row per check. Between checks whose numbers are not consecutive it
 * adds a row describing the missing numbers. A check that repeats the previous number is flagged
 * as a duplicate instead.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.pelnovia.model.TxnSet;
import com.zaltaria.tiksync.SyncRecord;
import com.pelnovia.apps.md.view.gui.AccountChoice;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.StringUtils;
import com.pelnovia.util.UiUtil;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class MissingChecksReport extends ReportGenerator {

	private AccountChoice accountChoice = null;

	public String getName() {
		return mdGUI.getStr("report_missingchecks");
	}

	protected synchronized JPanel getConfigPanel(boolean reset) {
		if (!reset && _configPanel != null) {
			return _configPanel;
		}
		setupConfigPanel(reset);

		accountChoice = new AccountChoice(book, mdGUI);
		accountChoice.setShowBankAccounts(true);
		// Selects the first account when the choice has any, so generate has an account without
		// user action.
		if (accountChoice.getItemCount() > 0) {
			accountChoice.setSelectedIndex(0);
		}

		int y = 1;
		_configPanel.add(new JLabel(UiUtil.getLabelText(mdGUI, "report_account")), GridC.getc(1, y).label());
		_configPanel.add(accountChoice, GridC.getc(2, y++).field());

		_configPanel.add(_dateRanger.getChoiceLabel(), GridC.getc(1, y).label());
		_configPanel.add(_dateRanger.getChoice(), GridC.getc(2, y++).field());

		_configPanel.add(_dateRanger.getStartLabel(), GridC.getc(1, y).label());
		_configPanel.add(_dateRanger.getStartField(), GridC.getc(2, y++).field());
		_configPanel.add(_dateRanger.getEndLabel(), GridC.getc(1, y).label());
		_configPanel.add(_dateRanger.getEndField(), GridC.getc(2, y++).field());

		_configPanel.add(Box.createVerticalStrut(2), GridC.getc(2, y).wy(1.0f));

		return _configPanel;
	}

	/**
	 * A reset signal in the settings forces the panel to be rebuilt before values are loaded into
	 * it. The account is restored by name only when the loaded settings contain an "account" key.
	 */
	public void setParameters(SyncRecord settings) {
		boolean reset = checkForResetSignal(settings);
		getConfigPanel(reset);
		SyncRecord loadedSettings = checkForDefaultSettings(settings, reset);
		_dateRanger.loadFromParameters(loadedSettings);

		if (loadedSettings.containsKey("account")) {
			String acctName = loadedSettings.getStr("account", "");
			accountChoice.setSelectedAccountName(acctName);
		}
	}

	public Object generate() {
		SyncRecord config = new SyncRecord();
		loadSettingsFromPreferences();

		// With no account selected the report falls back to the book's root account.
		Account account = accountChoice.getSelectedAccount();
		if (account == null) {
			account = book.getRootAccount();
		}
		config.put("account", account.toString());

		DateRange dateRange = _dateRanger.getDateRange();
		_dateRanger.storeToParameters(config);

		Report rpt = new Report(new String[] {mdGUI.getStr("table_column_date"), mdGUI.getStr("table_column_checknum"),
		    mdGUI.getStr("table_column_description"), mdGUI.getStr("table_column_amount"), });
		rpt.setTitle(UiUtil.addLabelSuffix(mdGUI, getName()) + account.getFullAccountName());
		rpt.setSubTitle(dateRange.format(_dateFormat));
		rpt.setColumnWeight(0, 5);
		rpt.setColumnWeight(1, 5);
		rpt.setColumnWeight(2, 20);
		rpt.setColumnWeight(3, 5);
		setColumnWeightsFromWidths(rpt);

		// Collect the transactions in the date range that have a numeric check number
		TxnSet txns = new TxnSet();
		for (AbstractTxn txn : book.getTransactionSet().getTransactionsForAccount(account)) {
			if (!dateRange.containsInt(txn.getDateInt())) {
				continue;
			}
			// Blank or non-numeric check numbers such as "ATM" fail the integer test and are left
			// out.
			String chn = txn.getCheckNumber().trim();
			if (!StringUtils.isInteger(chn)) {
				continue;
			}
			txns.addTxn(txn);
		}
		AccountUtil.sortTransactions(txns, 11);

		// The first check has nothing to compare against, so it gets neither a duplicate flag nor
		// a gap row.
		int lastCheckNum = -1;
		boolean firstItem = true;
		boolean dupe = false;
		for (AbstractTxn txn : txns) {
			int checkNum = txn.getCheckNumAsInt();
			if (!firstItem) {
				// check for duplicate
				if (checkNum == lastCheckNum) {
					dupe = true;
				}
			}

			// The gap test expects each number to be one less than the one before. For example,
			// 105 followed by 102 fails it, and getSkippedRow(105, 102) reports 104 and 103, the
			// numbers in between.
			if (!firstItem && !dupe) {
				if (checkNum != lastCheckNum - 1) {
					RecordRow row = getSkippedRow(lastCheckNum, checkNum);
					rpt.addRow(row);
				}
			}
			RecordRow row = getTxnRow(txn, dupe);
			rpt.addRow(row);
			lastCheckNum = checkNum;
			firstItem = false;
			// dupe is cleared for each transaction, so only a number equal to the one just before
			// it is flagged.
			dupe = false;
		}
		storeReportSettings(config, rpt);

		return rpt;
	}

	/**
	 * Only the description column has text; it is built from three localized fragments and the two
	 * end numbers of the gap. The fourth array gives all four cells the same style value used for
	 * duplicate rows.
	 */
	private RecordRow getSkippedRow(int lastCheckNum, int thisCheckNum) {
		return new RecordRow(new String[] {
		    "",
		    "",
		    mdGUI.getStr("rpt_mischcks_0") + " " + (lastCheckNum - 1) + " " + mdGUI.getStr("rpt_mischcks_1") + " "
		        + (thisCheckNum + 1) + " " + mdGUI.getStr("rpt_mischcks_2"), "", }, null, null, new byte[] {
		    4,
		    4,
		    4,
		    4, }, null);
	}

	/**
	 * A duplicate row adds a localized suffix after the check number and gets the same style value
	 * in all four cells; other rows pass null for that style. The amount is formatted in the
	 * transaction account's currency.
	 */
	private RecordRow getTxnRow(AbstractTxn txn, boolean duplicate) {
		String dupeTxt = duplicate ? " - " + mdGUI.getStr("duplicate_chknum") : "";
		byte[] dupeStyle = duplicate ? new byte[] {
		    4,
		    4,
		    4,
		    4, } : null;
		return new RecordRow(new String[] {
		    _dateFormat.format(txn.getDateInt()),
		    txn.getCheckNumber() + dupeTxt,
		    txn.getDescription(),
		    txn.getAccount().getCurrencyType().formatSemiFancy(txn.getValue(), _dec), }, new byte[] {
		    1,
		    1,
		    1,
		    2, }, null, dupeStyle, null);
	}
}
