/*
 * Edits a short sale or short cover in an investment account: share count, price, and an optional
 * commission charged to another account that may use another currency. The constructor builds the
 * fields and sets the commission controls for the initially selected account;
 * commissionAcctSelected reruns whenever that choice changes. populateFields loads the fields from
 * workingTxn. commitEdits writes them into origTxn's security and commission splits, updates the
 * security's price and history, and then hands over to the superclass commit. saveEdits and
 * setEdits store and restore the raw field contents in a StreamTable.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencySnapshot;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.zaltaria.util.DateUtil;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JRateField;
import com.pelnovia.util.StreamTable;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;

import javax.swing.JLabel;

public class InvestShortCoverEditor extends InvestTxnEditor implements ItemListener {
	/**
	 * When true, commitEdits negates the entered shares, and populateFields shows the split value
	 * as is instead of negated.
	 */
	private boolean covering;
	private JLabel numSharesLabel;
	private JCurrencyField numSharesField;
	private JLabel priceLabel;
	private JRateField priceField;
	private JLabel commissionLabel;
	private JCurrencyField commissionField;
	private RateEditor commissionRateField;
	private AccountChoice commissionAcctChoice;
	private CurrencyTable currTable;
	private char dec;

	public InvestShortCoverEditor(PelnoviaGUI mdGUI, Account investAccount) {
		super(mdGUI, investAccount);
		this.covering = false;

		UserPreferences prefs = mdGUI.getMain().getPreferences();
		this.dec = prefs.getDecimalChar();
		// The grouping char is the other separator: a ',' decimal gives '.', and any other decimal
		// char gives ','.
		char groupingChar = this.dec == ',' ? '.' : ',';
		AccountBook book = investAccount.getBook();
		this.currTable = book.getCurrencies();

		// Alignment 4 is SwingConstants.RIGHT.
		this.numSharesLabel = new JLabel(" ", 4);
		this.priceLabel = new JLabel(" ", 4);
		this.commissionLabel = new JLabel(" ", 4);
		this.commissionAcctChoice = new AccountChoice(book, mdGUI);
		this.commissionAcctChoice.setShowExpenseAccounts(true);
		this.commissionAcctChoice.setCompactMode(true);
		this.commissionRateField = new RateEditor(mdGUI.getMain(), book.getCurrencies());

		this.numSharesField = new JCurrencyField(investAccount.getCurrencyType(), book.getCurrencies(), this.dec,
				groupingChar);
		this.numSharesField.setAllowQuickDecimal(false);
		this.numSharesField.updatePreferences(mdGUI.getPreferences());
		this.priceField = new JRateField(10, this.dec);

		this.commissionField = new JCurrencyField(investAccount.getCurrencyType(), book.getCurrencies(), this.dec,
				groupingChar);
		this.commissionField.updatePreferences(mdGUI.getPreferences());

		int y = 0;
		addField("sec_num_shares", this.numSharesField);
		addField("sec_price", this.priceField);
		newSeparatedColumn("sec_commission");
		addField("txn_amount", this.commissionField);
		addField(null, this.commissionAcctChoice);
		addField(null, this.commissionRateField);

		// The listener is added after the fields exist, because each change reruns
		// commissionAcctSelected, which uses them.
		this.commissionAcctChoice.addItemListener(this);

		setLabels();
		// Run once so the enabled state matches the initial choice; dateField is read only when
		// the currencies differ.
		commissionAcctSelected();
	}

	public void setCovering(boolean newCovering) {
		this.covering = newCovering;
	}

	public void itemStateChanged(ItemEvent evt) {
		commissionAcctSelected();
	}

	/**
	 * Applies only to a new transaction (origTxn set, old ID below zero). It prefills price as
	 * 1/rate, for example a rate of 0.05 gives 20, and a zero rate becomes 0.01, giving 100.
	 */
	protected void securitySelected() {
		if (this.securityChoice == null) {
			return;
		}
		Account secAcct = this.securityChoice.getSelectedAccount();
		if (secAcct == null) {
			return;
		}
		if (this.origTxn == null) {
			return;
		}
		if (this.origTxn.getOldTxnID() >= 0L) {
			return;
		}
		double rate = CurrencyTable
				.getUserRate(this.investAccount.getCurrencyType(), secAcct.getCurrencyType());
		if (rate == 0.0D) {
			rate = 0.01D;
		}
		this.priceField.setValue(1.0D / rate);
		super.securitySelected();
	}

	/**
	 * With no account, both commission fields are disabled at a 1:1 rate. With an account in a
	 * different non-null currency, the rate field is enabled and filled with the user rate for the
	 * entered date. Otherwise the rate is fixed at 1 and disabled.
	 */
	private void commissionAcctSelected() {
		Account commissionAcct = this.commissionAcctChoice.getSelectedAccount();
		CurrencyType investCurr = this.investAccount.getCurrencyType();

		if (commissionAcct == null) {
			this.commissionField.setEnabled(false);
			this.commissionRateField.setEnabled(false);
			this.commissionRateField.setValue(investCurr, investCurr, 1.0D);
		} else {
			CurrencyType commCurr = commissionAcct.getCurrencyType();
			if ((investCurr != commCurr) && (investCurr != null) && (commCurr != null)) {
				this.commissionRateField.getValue();
				long date = this.dateField.getDate().getTime();
				CurrencyTable currTable = this.currTable;
				double newValue = CurrencyTable.getUserRate(investCurr, commCurr, date);
				this.commissionRateField.setValue(investCurr, commCurr, newValue);
				this.commissionRateField.setEnabled(true);
			} else {
				this.commissionRateField.setValue(investCurr, investCurr, 1.0D);
				this.commissionRateField.setEnabled(false);
			}
			this.commissionField.setEnabled(true);
		}
	}

	public void goneAway() {
		this.commissionAcctChoice.goneAway();
		super.goneAway();
	}

	protected void setLabels() {
		super.setLabels();
		if (this.numSharesLabel != null) {
			this.numSharesLabel.setText(this.mdGUI.getStr("sec_num_shares"));
		}
		if (this.priceLabel != null) {
			this.priceLabel.setText(this.mdGUI.getStr("sec_price"));
		}
		if (this.commissionLabel != null) {
			this.commissionLabel.setText(this.mdGUI.getStr("sec_commission"));
		}
	}

	/**
	 * A missing commission split loads the default commission account and zero. A missing security
	 * split loads zero shares and a price taken from the current user rate. Otherwise the split's
	 * own rate is used.
	 */
	protected void populateFields() {
		Account fromAccount = this.workingTxn.getAccount();
		SplitTxn stockTxn = TxnUtil.getSecurityPart(this.workingTxn);
		SplitTxn commissionTxn = TxnUtil.getCommissionPart(this.workingTxn);
		Account stockAcct = null;
		if (stockTxn != null) {
			stockAcct = stockTxn.getAccount();
		}
		if (stockAcct == null) {
			stockAcct = getSelectedSecurity();
		}
		if (commissionTxn == null) {
			this.commissionAcctChoice.selectDefaultItem();
			commissionAcctSelected();
			this.commissionField.setValue(0L);
		} else {
			this.commissionAcctChoice.setSelectedAccountItem(commissionTxn.getAccount());
			commissionAcctSelected();
			this.commissionField.setValue(commissionTxn.getValue());
		}
		this.numSharesField.setCurrencyType(getSelectedSecurity().getCurrencyType());
		if (stockTxn == null) {
			this.numSharesField.setValue(0L);
			CurrencyTable currTable = this.currTable;
			double rate = CurrencyTable
					.getUserRate(fromAccount.getCurrencyType(), stockAcct.getCurrencyType());
			if (rate == 0.0D) {
				// A zero rate becomes 0.0001, so the price shows 10000 instead of dividing by
				// zero.
				rate = 0.0001D;
			}
			this.priceField.setValue(1.0D / rate);
		} else {
			this.numSharesField.setValue(!this.covering ? -stockTxn.getValue() : stockTxn.getValue());

			double rate = stockTxn.getRate();
			rate = CurrencyTable.getUserRate(fromAccount.getCurrencyType(),
					stockAcct.getCurrencyType(), rate);
			if (rate == 0.0D) {
				rate = 0.0001D;
			}
			this.priceField.setValue(1.0D / rate);
		}
	}

	public void commitEdits() {
		Account securityAccount = this.securityChoice.getSelectedAccount();
		Account investAccount = this.origTxn.getAccount();

		String txnType = "xfrtp_shortcover";
		SplitTxn stockTxn = null;
		SplitTxn commissionTxn = null;
		// The first split on the selected security is the stock part. Any other split on an
		// EXPENSE account becomes the commission part, and the last one found wins.
		for (int i = 0; i < this.origTxn.getSplitCount(); i++) {
			SplitTxn split = this.origTxn.getSplit(i);
			Account splitAcct = split.getAccount();
			if ((stockTxn == null) && (splitAcct == getSelectedSecurity())) {
				stockTxn = split;
			} else {
				if (splitAcct.getAccountType() != Account.AccountType.EXPENSE) {
					continue;
				}
				commissionTxn = split;
			}
		}
		long originalShares = stockTxn == null ? 0L : stockTxn.getValue();
		long numShares = this.numSharesField.getValue();
		long originalShareBal = securityAccount.getBalance();
		if (this.covering) {
			numShares = -numShares;
		}
		// Example: balance -100, no prior split, numShares -150 gives -100 - 0 + 150 = 50, which
		// is positive, so the overcover branch caps numShares at -100.
		long newShareBal = originalShareBal - originalShares - numShares;
		// The checks run only for new transactions. A positive balance with numShares below zero,
		// or with numShares above zero capped at the balance (200 held, 300 entered gives 200),
		// becomes a buy/sell.
		if (this.origTxn.getOldTxnID() < 0L) {
			if ((originalShareBal < 0L) && (newShareBal > 0L) && (numShares < 0L)) {
				this.mdGUI.showErrorMessage(this.mdGUI.getStr("sec_overcover_msg"));
				numShares = originalShareBal;
			} else if ((originalShareBal > 0L) && (numShares < 0L)) {
				this.mdGUI.showErrorMessage(this.mdGUI.getStr("sec_positivecover_msg"));
				txnType = "xfrtp_buysell";
			} else if ((originalShareBal > 0L) && (numShares > 0L)) {
				this.mdGUI.showErrorMessage(this.mdGUI.getStr("sec_positiveshort_msg"));
				numShares = Math.min(originalShareBal, numShares);
				txnType = "xfrtp_buysell";
			}
		}
		if (stockTxn == null) {
			stockTxn = SplitTxn.makeSplitTxn(this.origTxn, 0L, 1.0D, securityAccount, "", -1L,
					(byte) 40);

			this.origTxn.addSplit(stockTxn);
		}
		// A nonzero commission requires an account. Its parent amount is round(commission / rate),
		// with the rate forced to 1 in the same currency. For example, 500 at rate 1 gives 500,
		// and both amounts are negated to -500 before the rate is adjusted.
		if (this.commissionField.getValue() != 0L) {
			Account commissionAcct = this.commissionAcctChoice.getSelectedAccount();
			if (commissionAcct == null) {
				throw new NullPointerException();
			}
			if (commissionTxn == null) {
				commissionTxn = SplitTxn.makeSplitTxn(this.origTxn, 0L, 1.0D, commissionAcct, "", -1L,
						(byte) 40);

				this.origTxn.addSplit(commissionTxn);
			}
			commissionTxn.setAccount(commissionAcct);
			CurrencyType otherCurrency = commissionAcct.getCurrencyType();
			double rate = CurrencyTable.getRawRate(otherCurrency, investAccount.getCurrencyType(),
					this.commissionRateField.getValue());
			if (commissionAcct.getCurrencyType() == investAccount.getCurrencyType()) {
				rate = 1.0D;
			}
			long commissionAmt = this.commissionField.getValue();
			long dollarVal = Math.round(commissionAmt / rate);

			commissionAmt = -commissionAmt;
			dollarVal = -dollarVal;

			rate = Util.getAdjustedRate(dollarVal, commissionAmt, rate);

			commissionTxn.setParentAmount(rate, commissionAmt);
		} else if (commissionTxn != null) {
			this.origTxn.removeSplit(commissionTxn);
		}
		double price = this.priceField.getValue();
		if (price == 0.0D) {
			price = 0.0001D;
		}
		CurrencyType security = securityAccount.getCurrencyType();
		double secPrice = price;
		long date = Util.stripTimeFromDate(this.dateField.getDate()).getTime();
		// For the price history, the price is converted into the base currency with the user rate
		// from the investment currency when the two differ.
		if (!investAccount.getCurrencyType().equals(this.book.getCurrencies().getBaseType())) {
			double newRate = CurrencyTable.getUserRate(investAccount.getCurrencyType(), this.book
					.getCurrencies().getBaseType());

			secPrice *= newRate;
		}
		// The security's current rate moves only if its stored price_date is not later than this
		// date, so an older trade cannot overwrite a newer price.
		if (security.getLongParameter("price_date", 0L) <= date) {
			security.setUserRate(1.0D / secPrice);
			security.setParameter("price_date", date);
		}
		boolean needSnapshot = true;
		// A history snapshot is added only when none already exists for the same day.
		for (CurrencySnapshot snap : security.getSnapshots()) {
			if (date == Util.stripTimeFromDate(snap.getDate())) {
				needSnapshot = false;
				break;
			}
		}
		if (needSnapshot) {
			security.setSnapshotInt(DateUtil.convertLongDateToInt(date), 1.0D / secPrice);
		}
		price = CurrencyTable.getRawRate(securityAccount.getCurrencyType(),
				investAccount.getCurrencyType(), 1.0D / price);

		stockTxn.setAccount(securityAccount);
		// The parent-currency amount is numShares divided by the raw security-to-investment rate,
		// rounded.
		long dollarVal = Math.round(numShares / price);

		price = Util.getAdjustedRate(dollarVal, numShares, price);

		stockTxn.setParentAmount(price, dollarVal);
		// The description is built from the negated share count and fills only descriptions that
		// are blank.
		String desc = getDescriptionForTxn(-numShares, txnType);

		this.origTxn.setTransferType(txnType);
		if ((commissionTxn != null) && (commissionTxn.getDescription().trim().length() <= 0)) {
			commissionTxn.setDescription(desc);
		}
		if ((stockTxn != null) && (stockTxn.getDescription().trim().length() <= 0)) {
			stockTxn.setDescription(desc);
		}
		if (this.origTxn.getDescription().trim().length() <= 0) {
			this.origTxn.setDescription(desc);
		}
		// Both parts are marked before the superclass commit; the commission part may be null.
		TxnUtil.setSecurityPart(stockTxn);
		TxnUtil.setCommissionPart(commissionTxn);

		super.commitEdits();
	}

	/**
	 * The tax date is saved only when separate tax dates are on. The price is saved as the typed
	 * text, and the security and commission account are saved by account number and left out when
	 * none is selected.
	 */
	public StreamTable saveEdits() {
		StreamTable st = new StreamTable();
		if (this.dateField.getDate() != null) {
			st.put("intdate", this.dateField.getDateInt());
		}
		if ((this.prefs.getBoolSetting("gen.separate_tax_date", false)) && (this.taxDateField.getDate() != null)) {
			st.put("inttax_date", this.taxDateField.getDateInt());
		}
		if (getSelectedSecurity() != null) {
			st.put("security", getSelectedSecurity().getAccountNum());
		}
		st.put("shares", this.numSharesField.getValue());
		st.put("price", this.priceField.getText());
		st.put("commission", this.commissionField.getValue());
		if (this.commissionAcctChoice.getSelectedAccount() != null) {
			st.put("commission_acct", this.commissionAcctChoice.getSelectedAccount().getAccountNum());
		}
		return st;
	}

	/**
	 * Keys are applied in whatever order st.keys returns; a null table is ignored.
	 */
	public void setEdits(StreamTable st) {
		if (st == null) {
			return;
		}
		Enumeration e = st.keys();
		while (e.hasMoreElements()) {
			Object obj = e.nextElement();
			if ((obj.equals("commission")) && (st.get(obj) != null)) {
				this.commissionField.setValue(st.getLong("commission", 0L));
			}
			if ((obj.equals("price")) && (st.get(obj) != null)) {
				// The fallback text joins the decimal char between two zeros, for example "0.0" or
				// "0,0".
				this.priceField.setText(st.getStr("price", "0" + this.dec + "0"));
			}
			if (obj.equals("intdate")) {
				this.dateField.setDateInt(st.getInt("intdate", 0));
			}
			if ((obj.equals("inttax_date")) && (this.prefs.getBoolSetting("gen.separate_tax_date", false))) {
				this.taxDateField.setDateInt(st.getInt("inttax_date", 0));
			}
			if (obj.equals("commission_acct")) {
				this.commissionAcctChoice.setSelectedAccountItem(this.book.getAccountByNum(st.getInt(obj, 0)));
			}
			if (obj.equals("security")) {
				this.securityChoice.setSelectedAccountItem(this.book.getAccountByNum(st.getInt(obj, 0)));
			}
			if ((obj.equals("shares")) && (st.get(obj) != null))
				this.numSharesField.setValue(st.getLong(obj, 0L));
		}
	}
}
