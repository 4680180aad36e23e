/*
 * Edits short-sale and cover transactions in an investment account: share count, price per share
 * and an optional commission with its account and exchange rate. populateFields copies the working
 * transaction's security and commission splits into the fields, and commitEdits writes them back
 * to the original transaction, creating or removing splits, limiting new covers and shorts against
 * the current share balance and updating the security's price and price history. The covering flag
 * from setCovering picks COVER or SHORT and decides how the share sign is read. saveEdits and
 * setEdits keep and restore field values in a StreamTable.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencySnapshot;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.InvestTxnType;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.zaltaria.util.DateUtil;
import com.zaltaria.util.StreamTable;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JRateField;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class InvestShortCoverEditor extends InvestTxnEditor implements ItemListener {

	private boolean covering = false;
	private JLabel numSharesLabel;
	private JCurrencyField numSharesField;
	private JLabel priceLabel;
	private JRateField priceField;
	private JLabel commissionLabel;
	private JCurrencyField commissionField;
	private RateEditor commissionRateField;
	private AccountChoice commissionAcctChoice;
	private CurrencyTable currTable;
	/**
	 * Kept so setEdits can build the default price text.
	 */
	private char decimalChar;

	/**
	 * Creates a new instance of InvestShortCoverEditor
	 */
	public InvestShortCoverEditor(final PelnoviaGUI mdGUI, final Account investAccount) {
		super(mdGUI, investAccount);

		UserPreferences prefs = mdGUI.getMain().getPreferences();
		decimalChar = prefs.getDecimalChar();
		// The grouping separator is the other of the two: a ',' decimal gives '.' grouping, any
		// other decimal gives ','.
		char groupChar = decimalChar == ',' ? '.' : ',';
		AccountBook book = investAccount.getBook();
		currTable = book.getCurrencies();

		// construct GUI widgets
		int y = 0;

		numSharesLabel = new JLabel(" ", SwingConstants.RIGHT);
		priceLabel = new JLabel(" ", SwingConstants.RIGHT);
		commissionLabel = new JLabel(" ", SwingConstants.RIGHT);
		commissionAcctChoice = new AccountChoice(book, mdGUI);
		commissionAcctChoice.setShowExpenseAccounts(true);
		commissionAcctChoice.setCompactMode(true);
		commissionRateField = new RateEditor(mdGUI.getMain(), book.getCurrencies());

		numSharesField = new JCurrencyField(
			investAccount.getCurrencyType(), book.getCurrencies(),
			decimalChar, groupChar);
		numSharesField.setAllowQuickDecimal(false);
		numSharesField.updatePreferences(mdGUI.getPreferences());

		priceField = new JRateField(10, decimalChar);

		commissionField = new JCurrencyField(
			investAccount.getCurrencyType(), book.getCurrencies(),
			decimalChar, groupChar);
		commissionField.updatePreferences(mdGUI.getPreferences());

		// arrange GUI widgets
		addField("sec_num_shares", numSharesField);
		addField("sec_price", priceField);
		newSeparatedColumn("sec_commission");
		addField("txn_amount", commissionField);
		addField(null, commissionAcctChoice);
		addField(null, commissionRateField);

		// register listeners
		commissionAcctChoice.addItemListener(this);

		// Labels are set and the commission controls put into a consistent enabled state before
		// any transaction is loaded.
		setLabels();
		commissionAcctSelected();
	}

	public void setCovering(boolean newCovering) {
		covering = newCovering;
	}

	public void itemStateChanged(ItemEvent evt) {
		commissionAcctSelected();
	}

	/**
	 * Fills a default price only for a new transaction (getOldTxnID below zero) with a selected
	 * security. The price is the inverse of the user rate, with a zero rate replaced by 0.01: a
	 * rate of 0.05 gives a price of 20.
	 */
	protected void securitySelected() {
		if (securityChoice == null) {
			return;
		}
		Account secAcct = securityChoice.getSelectedAccount();
		if (secAcct == null) {
			return;
		}
		if (origTxn == null) {
			return;
		}
		if (origTxn.getOldTxnID() >= 0) {
			return;
		}
		double rate = CurrencyTable.getUserRate(
			investAccount.getCurrencyType(),
			secAcct.getCurrencyType());
		if (rate == 0.0) {
			rate = 0.01;
		}
		priceField.setValue(1.0 / rate);

		super.securitySelected();
	}

	/**
	 * With no commission account, both commission fields are disabled and the rate is reset to 1.
	 * The rate is editable only when both currencies are known and differ, and is then preloaded
	 * from the user rate on the editor's date.
	 */
	private void commissionAcctSelected() {
		Account commissionAcct = commissionAcctChoice.getSelectedAccount();
		CurrencyType investCurr = investAccount.getCurrencyType();
		if (commissionAcct == null) {
			commissionField.setEnabled(false);
			commissionRateField.setEnabled(false);
			commissionRateField.setValue(investCurr, investCurr, 1.0);
		} else {
			CurrencyType commCurr = commissionAcct.getCurrencyType();
			if ((investCurr == commCurr) || (investCurr == null) || (commCurr == null)) {
				commissionRateField.setValue(investCurr, investCurr, 1.0);
				commissionRateField.setEnabled(false);
			} else {
				double oldValue = commissionRateField.getValue();
				int date = dateField.getDateInt();
				double newValue = com.zaltaria.pelnovia.model.CurrencyUtil.getUserRate(investCurr, commCurr, date);
				commissionRateField.setValue(investCurr, commCurr, newValue);
				commissionRateField.setEnabled(true);
			}
			commissionField.setEnabled(true);
		}
	}

	public void goneAway() {
		commissionAcctChoice.goneAway();
		super.goneAway();
	}

	protected void setLabels() {
		super.setLabels();
		if (numSharesLabel != null) {
			numSharesLabel.setText(mdGUI.getStr("sec_num_shares"));
		}
		if (priceLabel != null) {
			priceLabel.setText(mdGUI.getStr("sec_price"));
		}
		if (commissionLabel != null) {
			commissionLabel.setText(mdGUI.getStr("sec_commission"));
		}
	}

	/**
	 * Uses the selected security when the transaction has no security split. The stored share
	 * amount is negated unless covering, so a short stored as -100 shows 100 shares. A zero rate
	 * becomes 0.0001, so the price shown is 10000.
	 */
	protected void populateFields() {

		Account fromAccount = workingTxn.getAccount();
		SplitTxn stockTxn = TxnUtil.getSecurityPart(workingTxn);
		SplitTxn commissionTxn = TxnUtil.getCommissionPart(workingTxn);

		Account stockAcct = null;
		if (stockTxn != null) {
			stockAcct = stockTxn.getAccount();
		}
		if (stockAcct == null) {
			stockAcct = getSelectedSecurity();
		}

		if (commissionTxn == null) {
			commissionAcctChoice.selectDefaultItem();
			commissionAcctSelected();
			commissionField.setValue(0);
		} else {
			commissionAcctChoice.setSelectedAccountItem(commissionTxn.getAccount());
			commissionAcctSelected();
			commissionField.setValue(commissionTxn.getValue());
		}

		// Needs a selected security here; its currency sets how the share count is formatted.
		numSharesField.setCurrencyType(getSelectedSecurity().getCurrencyType());
		if (stockTxn == null) {
			numSharesField.setValue(0);
			double rate = CurrencyTable.getUserRate(fromAccount.getCurrencyType(), stockAcct.getCurrencyType());
			if (rate == 0.0) {
				rate = 0.0001;
			}
			priceField.setValue(1.0 / rate);
		} else {
			numSharesField.setValue((!covering) ? -stockTxn.getValue() : stockTxn.getValue());
			double rate = stockTxn.getRate();
			rate = CurrencyTable.getUserRate(fromAccount.getCurrencyType(), stockAcct.getCurrencyType(), rate);
			if (rate == 0.0) {
				rate = 0.0001;
			}
			priceField.setValue(1.0 / rate);
		}
	}

	public void commitEdits() {

		Account securityAccount = securityChoice.getSelectedAccount();
		Account investAccount = origTxn.getAccount();
		CurrencyType investCurrency = investAccount.getCurrencyType();
		InvestTxnType txnType = (covering) ? InvestTxnType.COVER : InvestTxnType.SHORT;

		SplitTxn stockTxn = null;
		SplitTxn commissionTxn = null;
		// find stock/commission splits
		for (int i = 0; i < origTxn.getSplitCount(); i++) {
			SplitTxn split = origTxn.getSplit(i);
			Account splitAcct = split.getAccount();
			if ((stockTxn == null) && (splitAcct == getSelectedSecurity())) {
				stockTxn = split;
			} else if (splitAcct.getAccountType() == Account.AccountType.EXPENSE) {
				commissionTxn = split;
			}
		}

		// check to be sure we don't cover more than is shorted
		long originalShares = (stockTxn == null) ? 0 : stockTxn.getValue();
		long numShares = numSharesField.getValue();
		long originalShareBal = securityAccount.getBalance();
		if (covering) {
			numShares = -numShares;
		}
		long newShareBal = originalShareBal - originalShares - numShares;
		// Only new transactions are checked against the balance.
		if (origTxn.getOldTxnID() < 0) {
			if (originalShareBal < 0 && newShareBal>0 && numShares < 0) {
				mdGUI.showErrorMessage(mdGUI.getStr("sec_overcover_msg")); // over-covering
				numShares = originalShareBal;
			} else if (originalShareBal > 0 && numShares < 0) { // already covered past 0 - no more covering possible
				mdGUI.showErrorMessage(mdGUI.getStr("sec_positivecover_msg"));
				txnType = InvestTxnType.BUY;
			} else if (originalShareBal > 0 && numShares > 0) { // already covered past 0 - no more shorting possible
				mdGUI.showErrorMessage(mdGUI.getStr("sec_positiveshort_msg"));
				numShares = Math.min(originalShareBal, numShares);
				txnType = InvestTxnType.SELL;
			}
		}

		if (stockTxn == null) {
			stockTxn = SplitTxn.makeSplitTxn(origTxn,0,1,securityAccount,"",-1,(byte)40);
			origTxn.addSplit(stockTxn);
		}

		// A nonzero commission needs an account; the investment-currency amount is commission /
		// rate rounded, and both values are negated before the rate is adjusted to match the
		// rounded pair. A zero commission removes any existing commission split.
		if (commissionField.getValue() != 0) {

			Account commissionAcct = commissionAcctChoice.getSelectedAccount();
			if (commissionAcct == null) {
				throw new NullPointerException(); // should test this before here
			}
			if (commissionTxn == null) {
				commissionTxn = SplitTxn.makeSplitTxn(origTxn,0,1,commissionAcct,"",-1,(byte)40);
				origTxn.addSplit(commissionTxn);
			}
			commissionTxn.setAccount(commissionAcct);
			CurrencyType otherCurrency = commissionAcct.getCurrencyType();
			double rate = CurrencyTable.getRawRate(otherCurrency, investCurrency, commissionRateField.getValue());
			if (commissionAcct.getCurrencyType() == investCurrency) {
				rate = 1.0;
			}
			long commissionAmt = commissionField.getValue();
			long dollarVal = Math.round(commissionAmt / rate);
			commissionAmt = -commissionAmt;
			dollarVal = -dollarVal;
			rate = Util.getAdjustedRate(dollarVal, commissionAmt, rate);
			commissionTxn.setParentAmount(rate, commissionAmt);
		} else if (commissionTxn != null) {
			origTxn.removeSplit(commissionTxn);
		}

		// update price in CurrencyType, if necessary
		double price = priceField.getValue();
		if (price == 0.0) {
			price = 0.0001;
		}
		CurrencyType security = securityAccount.getCurrencyType();
		double secPrice = price;
		long date = Util.stripTimeFromDate(dateField.getDate()).getTime();
		if (!investCurrency.equals(book.getCurrencies().getBaseType())) {
			double newRate = CurrencyTable.getUserRate(investCurrency, book.getCurrencies().getBaseType());
			secPrice = secPrice * newRate;
		}
		if (security.getLongParameter("price_date", 0) <= date) {
			security.setRate(1.0 / secPrice, book.getCurrencies().getBaseType());
			security.setParameter("price_date", date);
		}
		boolean needSnapshot = true;
		for (CurrencySnapshot snap : security.getSnapshots()) {
			if (date == Util.stripTimeFromDate(snap.getDate())) {
				needSnapshot = false;
				break;
			}
		}
		if (needSnapshot) {
			security.setSnapshotInt(DateUtil.convertLongDateToInt(date), 1.0 / secPrice);
		}

		// save rate of sale with stockTxn
		price = CurrencyTable.getRawRate(
			securityAccount.getCurrencyType(),
			investAccount.getCurrencyType(),
			1 / price);
		stockTxn.setAccount(securityAccount);
		long dollarVal = Math.round(numShares / price);
		price = Util.getAdjustedRate(dollarVal, numShares, price);
		stockTxn.setParentAmount(price, dollarVal);

		// Descriptions are filled only where they are blank.
		String desc = getDescriptionForTxn(txnType);
		origTxn.setInvestTxnType(txnType);
		if ((commissionTxn != null) && (commissionTxn.getDescription().trim().length() <= 0)) {
			commissionTxn.setDescription(desc);
		}
		if ((stockTxn != null) && (stockTxn.getDescription().trim().length() <= 0)) {
			stockTxn.setDescription(desc);
		}
		if (origTxn.getDescription().trim().length() <= 0) {
			origTxn.setDescription(desc);
		}

		// Tag the security and commission splits
		TxnUtil.setSecurityPart(stockTxn);
		TxnUtil.setCommissionPart(commissionTxn);
		super.commitEdits();
	}

	/**
	 * The price is saved as the field's text; the tax date is saved only when separate tax dates
	 * are enabled, and the security and commission account are saved by account number.
	 */
	public StreamTable saveEdits() {
		StreamTable st = new StreamTable();
		if (dateField.getDate() != null) {
			st.put("intdate", dateField.getDateInt());
		}
		if (prefs.getBoolSetting("gen.separate_tax_date", false) && (taxDateField.getDate() != null)) {
			st.put("inttax_date", taxDateField.getDateInt());
		}
		if (getSelectedSecurity() != null) {
			st.put("security", getSelectedSecurity().getAccountNum());
		}
		st.put("shares", numSharesField.getValue());
		st.put("price", priceField.getText());
		st.put("commission", commissionField.getValue());
		if (commissionAcctChoice.getSelectedAccount() != null) {
			st.put("commission_acct", commissionAcctChoice.getSelectedAccount().getAccountNum());
		}
		return st;
	}

	/**
	 * A null table is ignored. Commission, price and shares are applied only when present and
	 * non-null, the default price text is built from decimalChar, and the tax date is restored
	 * only while separate tax dates are enabled.
	 */
	public void setEdits(StreamTable st) {
		if (st == null) {
			return;
		}

		for (Iterator it = st.keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			if (key.equals("commission")) {
				if (st.get(key) != null) {
					commissionField.setValue(st.getLong("commission", 0));
				}
			}
			if (key.equals("price")) {
				if (st.get(key) != null) {
					priceField.setText(st.getStr("price", "0" + decimalChar + "0"));
				}
			}
			if (key.equals("intdate")) {
				dateField.setDateInt(st.getInt("intdate", 0));
			}
			if (key.equals("inttax_date") && prefs.getBoolSetting("gen.separate_tax_date", false)) {
				taxDateField.setDateInt(st.getInt("inttax_date", 0));
			}
			if (key.equals("commission_acct")) {
				commissionAcctChoice.setSelectedAccountItem(book.getAccountByNum(st.getInt(key, 0)));
			}
			if (key.equals("security")) {
				securityChoice.setSelectedAccountItem(book.getAccountByNum(st.getInt(key, 0)));
			}
			if (key.equals("shares")) {
				if (st.get(key) != null) {
					numSharesField.setValue(st.getLong(key, 0));
				}
			}
		}
	}
}
