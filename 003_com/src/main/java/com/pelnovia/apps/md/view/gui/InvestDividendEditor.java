/*
 * Builds the editing panel for a dividend in an investment account: a cash amount paid into a
 * chosen income account, optionally reinvested as shares of the selected security at a price.
 * Document listeners tie the amount, price and share fields together so that shares equal amount
 * divided by price, and the autoUpdateFields and updating flags stop those listeners from feeding
 * back into each other. populateFields loads the transaction's security and income splits into the
 * fields, and commitEdits writes them back. It creates or removes splits, stores the income
 * account and reinvest choice on the security account, and when reinvesting updates the security's
 * rate and snapshots. saveEdits and setEdits copy field contents to and from a StreamTable.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencySnapshot;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.InvestTxnType;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JRateField;
import com.zaltaria.util.StreamTable;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;

import javax.swing.JCheckBox;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

/**
 * <p>The InvestDividendEditor class is responsible for presenting a
 * dialog which allows a user to view and edit details of dividend
 * transactions in an investment account.</p>
 */
public class InvestDividendEditor extends InvestTxnEditor 
		implements ItemListener, FocusListener, DocumentListener {
	/**
	 * Keys of parameters kept on the security account: the reinvest default and the income account
	 * number, both written in commitEdits and read back as defaults for new, manually entered
	 * transactions.
	 */
	static public final String REINVEST_DIV_PARAM = "invst.reinv_divs";
	static public final String DIVIDEND_ACCT_ID = "invst.div_incacct_id";

	private Account investAcct;
	private JRateField priceField;
	private JCurrencyField shareField;
	private CurrencyTable currTable = null;
	/**
	 * Decimal character from preferences, also used by setEdits to build the fallback price text.
	 */
	private char dec;
	private char comSeparator;
	private JCurrencyField amountField;
	private AccountChoice dividendAcctChoice;
	private RateEditor rateField;
  private JCheckBox reinvestCheckBox;
	/**
	 * Mirrors the check box; it decides whether price and shares are editable, whether inputCheck
	 * demands a positive price, and which amounts commitEdits writes to the security split.
	 */
	private boolean reinvest = false;
	/**
	 * Cleared while populateFields loads values so that field changes made by loading trigger no
	 * recalculation.
	 */
	private boolean autoUpdateFields = true;

	public InvestDividendEditor(PelnoviaGUI mdGUI, Account investAccount) {
		super(mdGUI, investAccount);

		UserPreferences prefs = mdGUI.getMain().getPreferences();
		dec = prefs.getDecimalChar();
		// Whichever of ',' and '.' is not the decimal character, so a ',' decimal gives '.'; it is
		// passed to both currency fields.
		char otherSeparator = (dec == ',') ? '.' : ',';
		AccountBook book = investAccount.getBook();
		Account rootAccount = book.getRootAccount();
		currTable = book.getCurrencies();
		investAcct = investAccount;
		dividendAcctChoice = new AccountChoice(rootAccount, mdGUI);
		dividendAcctChoice.setShowIncomeAccounts(true);
		dividendAcctChoice.setCompactMode(true);

    reinvestCheckBox = new JCheckBox(mdGUI.getStr("reinvest"), reinvest);
    reinvestCheckBox.setOpaque(false);

		amountField = new JCurrencyField(investAccount.getCurrencyType(), book.getCurrencies(), 
																		 dec, 
																		 otherSeparator);
		amountField.updatePreferences(mdGUI.getPreferences());
		priceField = new JRateField(dec);
		shareField = new JCurrencyField(investAccount.getCurrencyType(), book.getCurrencies(), 
																		dec,
																		otherSeparator);
		shareField.setAllowQuickDecimal(false);
		shareField.updatePreferences(mdGUI.getPreferences());
		rateField = new RateEditor(mdGUI.getMain(), book.getCurrencies());

		int rowIndex = 0;
		// First column holds amount, income account and exchange rate; the separated second column
		// holds the reinvest box, price and shares.
		newColumn();
		addField("sec_amount", amountField);
		addField("income_acct", dividendAcctChoice);
		addField(null, rateField);
		newSeparatedColumn(null);
		addField(null, reinvestCheckBox);
		addField("sec_price_share", priceField);
		addField("sec_shares", shareField);

		// Item events route to account and reinvest handling, focus on amount and price selects
		// their text, and document edits on all three numeric fields run insertUpdate.
		dividendAcctChoice.addItemListener(this);
		reinvestCheckBox.addItemListener(this);
		amountField.addFocusListener(this);
		priceField.addFocusListener(this);
		shareField.getDocument().addDocumentListener(this);
		priceField.getDocument().addDocumentListener(this);
		amountField.getDocument().addDocumentListener(this);

		setLabels();
		// Run once so that the amount and rate fields start enabled or disabled to match the
		// initial income account selection.
		dividendAcctSelected();
	}

	public void itemStateChanged(ItemEvent evt) {
		if (evt.getSource()==dividendAcctChoice)
			dividendAcctSelected();
		else if (evt.getSource()==reinvestCheckBox)
			checkBoxChanged();
	}

	/**
	 * Enables price and shares only when reinvesting, then recomputes shares from amount and
	 * price.
	 */
	private void checkBoxChanged() {
		reinvest = reinvestCheckBox.isSelected();
		shareField.setEnabled(reinvest);
		priceField.setEnabled(reinvest);
		shareCalculation();
  }

	/**
	 * Price is the inverse of a rate: the security split's stored rate converted to a user rate,
	 * or with no split the current user rate, so a rate of 0.04 shows a price of 25 and a zero
	 * rate shows 0.
	 */
	public void securitySelected() {
		if (workingTxn == null) return;

		Account fromAccount = workingTxn.getAccount();

		SplitTxn stockTxn = TxnUtil.getSecurityPart(workingTxn);
		Account stockAcct = null;
		if (stockTxn != null)
			stockAcct = stockTxn.getAccount();
		if (stockAcct == null)
			stockAcct = getSelectedSecurity();

		final Account stkAcct = stockAcct;
		
		if (stockTxn == null) {
			double newPrice = CurrencyTable.getUserRate(investAccount.getCurrencyType(), stkAcct.getCurrencyType());			

			if(newPrice != 0.0d)
				priceField.setValue(1 / newPrice);
			else
				priceField.setValue(0);
		} else {
			double rate = stockTxn.getRate();
			rate = CurrencyTable.getUserRate(fromAccount.getCurrencyType(), stockAcct
							.getCurrencyType(), rate);

			if(rate != 0.0)
				priceField.setValue(1 / rate);
			else
				priceField.setValue(0);
		}

		shareField.setCurrencyType(getSelectedSecurity().getCurrencyType());
		double price = priceField.getValue();
		if(price != 0.0) {
			// Amount as a double in the investment currency divided by price, stored as security
			// units: 100.00 at price 25 gives 4 shares.
			double amt = investAccount.getCurrencyType().getDoubleValue(amountField.getValue());
			shareField.setValue(shareField.getCurrencyType().getLongValue(amt / price));
		}
		
		if(stkAcct != null) {
			// new transactions entered manually take the security's defaults
			if(workingTxn.getOldTxnID() < 0 && !getOnlineMode()) {
				// The current check box state is the fallback when the security has no stored
				// preference.
				reinvestCheckBox.setSelected(stkAcct.getBooleanParameter(
								REINVEST_DIV_PARAM, reinvestCheckBox.isSelected()));
				int divAcctID = stkAcct.getIntParameter(DIVIDEND_ACCT_ID, -1);
				// Account numbers of zero or below, including the default -1, mean no stored
				// income account.
				if (divAcctID > 0) {
					Account acct = book.getAccountByNum(divAcctID);
					if (acct != null && dividendAcctChoice.isAccountViewable(acct)) {
						dividendAcctChoice.setSelectedAccountItem(acct);
						dividendAcctSelected();
					}					
				}
				// Called directly because setSelected fires an item event only when the state
				// actually changes, so enabling and shares must still be refreshed when it does
				// not.
				checkBoxChanged();
			}
		}
		super.securitySelected();
	}

  /**
   * Rejects a zero or negative price only when reinvesting; a plain dividend needs no price.
   */
  public boolean inputCheck() {
    // A zero or negative price is rejected, and only when reinvesting.
    if (reinvest && priceField.getValue()<=0) {
	    mdGUI.showErrorMessage(mdGUI.getStr("zero_value"));
      return false;
    }
		return true;
  }

	/**
	 * With no income account, amount and rate are disabled; with a different currency, the rate
	 * editor loads the user rate for the transaction date and is editable; with the same currency,
	 * the rate is fixed at 1.0 and disabled.
	 */
	private void dividendAcctSelected() {
		Account dividendAcct = dividendAcctChoice.getSelectedAccount();
		if (dividendAcct== null) {
			amountField.setEnabled(false);
			rateField.setEnabled(false);
		} else {
			CurrencyType investCurr = investAccount.getCurrencyType(); 
			CurrencyType divCurr = dividendAcct.getCurrencyType(); 
			if (investCurr != divCurr && investCurr != null && divCurr != null) {
				rateField.getValue();

				int date = dateField.getDateInt();
				double newValue = com.zaltaria.pelnovia.model.CurrencyUtil.getUserRate(divCurr, investCurr, date);					
			
				rateField.setValue(divCurr, investCurr, newValue);
				rateField.setEnabled(true);
			} else {
				rateField.setEnabled(false);
				rateField.setValue(investCurr, investCurr, 1.0);
			}

			amountField.setEnabled(true);
		}
	}

	public void goneAway() {
		dividendAcctChoice.goneAway();
		super.goneAway();
	}

	protected void setLabels() {
    super.setLabels();
	}


	/**
	 * Uses the income account stored on the security if it exists and is viewable, otherwise the
	 * choice's default, then refreshes the rate and amount fields.
	 */
	protected void selectDefaultDivAcct(Account stkAcct) {
		if (stkAcct==null) {
			dividendAcctChoice.selectDefaultItem();
			dividendAcctSelected();
		} else {
			int divAcctID = stkAcct.getIntParameter(DIVIDEND_ACCT_ID, -1);
			if (divAcctID > 0) {
				Account acct = book.getAccountByNum(divAcctID);
				if (acct != null && dividendAcctChoice.isAccountViewable(acct)) {
					dividendAcctChoice.setSelectedAccountItem(acct);				
				} else
					dividendAcctChoice.selectDefaultItem();
			} else {
				dividendAcctChoice.selectDefaultItem();
			}
			dividendAcctSelected();
		}
	}

	/* 
	 * Pulls data from original transaction and updates UI fields. 
	 */
	protected void populateFields() {
		autoUpdateFields = false;
		Account fromAccount = workingTxn.getAccount();
		CurrencyType investCurr = investAccount.getCurrencyType();
		SplitTxn stockTxn = TxnUtil.getSecurityPart(workingTxn);
		SplitTxn divTxn = TxnUtil.getIncomePart(workingTxn);
		// Reinvesting if the transaction was saved with the flag, or if its security split carries
		// any nonzero value or parent amount.
		reinvest = origTxn.getBooleanParameter("reinvest", false) || 
			 (stockTxn != null && (stockTxn.getValue() != 0 || stockTxn.getParentAmount() != 0));

		Account stockAcct = null;
		if (stockTxn != null)
			stockAcct = stockTxn.getAccount();
		if (stockAcct == null)
			stockAcct = getSelectedSecurity();

		final Account stkAcct = stockAcct;
		if (divTxn == null) {
			// Without an income split, the security's stored account or the default is chosen and
			// the amount starts at zero.
			selectDefaultDivAcct(stkAcct);
			amountField.setValue(0);
		} else {
			dividendAcctChoice.setSelectedAccountItem(divTxn.getAccount());
			dividendAcctSelected();
			amountField.setValue(divTxn.getParentAmount());
		}			
			
		amountField.setCurrencyType(fromAccount.getCurrencyType());
		shareField.setCurrencyType(getSelectedSecurity().getCurrencyType());

		if (stockTxn == null) {
			// With no security split, price is the inverse of the current user rate, passed
			// through Util.safeRate before dividing.
			priceField.setValue(1.0 / Util.safeRate(CurrencyUtil.getUserRate(investCurr,
											stkAcct.getCurrencyType())));
			shareField.setValue(0);
		} else {
			double rate = stockTxn.getRate();
			// A stored rate of zero skips conversion and shows a zero price instead of dividing by
			// zero.
			if(rate != 0.0) {
				rate = CurrencyTable.getUserRate(fromAccount.getCurrencyType(), stockAcct
								.getCurrencyType(), rate);
			}
			if (rate==0.0) {
				priceField.setValue(0.0);
			} else
				priceField.setValue(1.0 / rate);
			shareField.setValue(stockTxn.getValue());
		}
		
		if(stkAcct != null) {
			// new transactions entered manually take the security's defaults
			if(workingTxn.getOldTxnID() < 0 && !getOnlineMode()) {
			// For new manual transactions, the security's stored preference replaces the reinvest
			// value derived above.
			reinvest = stkAcct.getBooleanParameter(
					REINVEST_DIV_PARAM, reinvestCheckBox.isSelected());
			}
		}
		shareField.setEnabled(reinvest);
		priceField.setEnabled(reinvest);
		reinvestCheckBox.setSelected(reinvest);
		// Listeners resume only after every field holds its loaded value.
		autoUpdateFields = true;
	}

	/**
	 * Writes the fields into origTxn: it ensures a security split, creates, updates or removes the
	 * income split, records defaults on the security account, sets split amounts and the
	 * investment type, then hands on to the superclass.
	 */
	public void commitEdits() {
		Account securityAccount = securityChoice.getSelectedAccount();
		Account investAccount = origTxn.getAccount();
		SplitTxn stockTxn = TxnUtil.getSecurityPart(origTxn);
		SplitTxn divTxn = TxnUtil.getIncomePart(origTxn);

		// modify stockTxn
		if (stockTxn == null) {
			// A transaction with no security split gets a new empty one, so the steps below can
			// always set its account and amounts.
			stockTxn = SplitTxn.makeSplitTxn(origTxn, 0, 1, securityAccount,
																			 "", -1, (byte) 40); 
			origTxn.addSplit(stockTxn);
		}

		// A nonzero amount needs an income split; a zero amount removes any existing one.
		if (amountField.getValue() != 0) {
			Account divAcct = dividendAcctChoice.getSelectedAccount();
			if (divAcct == null) {
				// An amount with no income account selected fails here instead of saving an
				// incomplete split.
				throw new NullPointerException();
			}
			securityAccount.setParameter(DIVIDEND_ACCT_ID, divAcct
					.getAccountNum());

			if (divTxn==null) {
				divTxn = SplitTxn.makeSplitTxn(origTxn, 0, 1, divAcct, 
																			 "", -1, (byte) 40); 
				origTxn.addSplit(divTxn);
			}

			divTxn.setAccount(divAcct);
      // Since RateEditor is for inverse rate, get the rate and invert result.
			CurrencyType otherCurrency = divAcct.getCurrencyType();
			// The rate editor holds the inverse rate, so its value is inverted: an editor value of
			// 0.8 yields a raw rate built from 1.25, and matching currencies force a rate of 1.0.
			double rate = CurrencyTable.getRawRate(otherCurrency,
					investAccount.getCurrencyType(), 1.0 / rateField.getValue());
			if (otherCurrency == investAccount.getCurrencyType())
				rate = 1.0;

			long divAmt = amountField.getValue();
			divTxn.setParentAmount(rate, divAmt);
		} else {
			if (divTxn!=null)
				origTxn.removeSplit(divTxn);
		}

		stockTxn.setAccount(securityAccount);

		// Save the new parameter
		securityAccount.setParameter(REINVEST_DIV_PARAM, reinvest);

		double price = priceField.getValue();

		// update SecuritySnapshot
		if (price != 0.0 && reinvest) {
			CurrencyType security = securityAccount.getCurrencyType();
			double secPrice = price;
			int dateInt = dateField.getDateInt();
			long date = Util.convertIntDateToLong(dateInt).getTime();
			// Price is entered against the investment currency; multiplying by that currency's
			// user rate against the base restates it against the base currency.
			if (!investAccount.getCurrencyType().equals(book.getCurrencies().getBaseType())) {
				// secPrice is wrt investaccount currency. convert back to wrt base.
				double newRate = CurrencyTable.getUserRate(investAccount.getCurrencyType(), 
						book.getCurrencies().getBaseType());					
				secPrice *= newRate;
			}

			// only set the rate if the new one is later and we're reinvesting
			if (security.getParameter("price_date") == null ||
					Long.parseLong(security.getParameter("price_date")) <= date) {
				// Rates are stored as the inverse of price, so a base price of 25 is saved as
				// 0.04.
				security.setRate(1.0 / secPrice, book.getCurrencies().getBaseType());
				security.setParameter("price_date", String.valueOf(date));
			}
			// A snapshot is added only when none already falls on the same day, comparing the
			// snapshot date with its time stripped.
			boolean needSnapshot = true;
			for (CurrencySnapshot snap : security.getSnapshots()) {
				if (date == Util.stripTimeFromDate(snap.getDate())) {
					needSnapshot = false;
					break;
				}
			}
			if (needSnapshot) {
				security.setSnapshotInt(dateInt,1.0/secPrice);
			}

		}

		// want the raw rate
		if (price!= 0.0)
			price	= CurrencyTable.getRawRate(securityAccount.getCurrencyType(),
					investAccount.getCurrencyType(), 1.0 / price);
		
		// When reinvesting, the security split holds the shares bought and a parent amount equal
		// to the negated dividend; otherwise it holds zeros.
		if (reinvest)
			stockTxn.setAmount(shareField.getValue(), price, -amountField.getValue());
		else
			stockTxn.setAmount(0, price, 0);
	
		origTxn.setParameter("reinvest", reinvest);

		InvestTxnType txnType = reinvest ? InvestTxnType.DIVIDEND_REINVEST :
				                               InvestTxnType.DIVIDEND;
		origTxn.setInvestTxnType(txnType);
		// The generated description fills only descriptions that are blank after trimming, so text
		// the user entered is kept.
		String desc = getDescriptionForTxn(txnType);
		if (divTxn != null && divTxn.getDescription().trim().length() <= 0)
			divTxn.setDescription(desc);
		if (stockTxn != null && stockTxn.getDescription().trim().length() <= 0)
			stockTxn.setDescription(desc);
		if (origTxn.getDescription().trim().length() <= 0) {
			origTxn.setDescription(desc);
		}

		TxnUtil.setSecurityPart(stockTxn);
		// divTxn is null here when the amount was zero and no income split existed.
		TxnUtil.setIncomePart(divTxn);
		super.commitEdits();		
	}

	/**
	 * Selects the whole field text on focus so typing replaces the old value.
	 */
	public void focusGained(FocusEvent evt) {
		if( evt.getSource() instanceof JTextComponent) {
			((JTextComponent)evt.getSource()).selectAll();
		}
	}

	public void focusLost(FocusEvent evt) {
	}

	/**
	 * Set while insertUpdate runs, because its setValue calls fire document events on other fields
	 * that would call back into it.
	 */
	private boolean updating = false;
	
	/* 
	 * updates other fields after receiving notification from a
	 * <code>DocumentEvent</code>.  Called because user changed one of the fields.
	 * @see javax.swing.event.DocumentListener#insertUpdate(javax.swing.event.DocumentEvent)
	 */
	public void insertUpdate(DocumentEvent e) {
		if(!autoUpdateFields)
			return;

		if(updating)
			return;
		else
			updating = true;

		try {
			Document doc = e.getDocument();

			String docText = doc.getText(0, doc.getLength());
			// Shares edited: price becomes amount divided by shares as a double division,
			// converted to a user rate between the security and investment currencies.
			if (doc == shareField.getDocument()) {
				long numShares = shareField.parseValue(docText);
				long amount = amountField.parseValue();
				double userPrice = CurrencyUtil.getUserRate(shareField.getCurrencyType(),
						investAccount.getCurrencyType(), ((double) amount) / numShares);

				priceField.setValue(userPrice);
			} else if (doc == priceField.getDocument()) {
				// Price edited: zero becomes a tiny value, and shares are recomputed only when
				// current shares times price do not give the amount; with amount 100 and 4 shares,
				// typing 25 leaves shares alone and typing 20 sets 5.
				double userPrice = priceField.parseValue(docText);
				if (userPrice == 0.0d)
					userPrice = 0.000001d; // prevent divide by 0
				
				CurrencyType invstCurr = investAccount.getCurrencyType(); 
				double amount = invstCurr.getDoubleValue(amountField.parseValue());
				long shares = shareField.parseValue();

				long calculatedAmount = invstCurr.getLongValue(shareField.getCurrencyType()
								.getDoubleValue(shares) * userPrice);
				
				if(calculatedAmount != amountField.parseValue()) {
					shareField.setValue(shareField.getCurrencyType().
							getLongValue(amount / userPrice));
				}
			} else if (doc == amountField.getDocument()) {
				// Amount edited: shares become amount divided by price, left unchanged when price
				// is zero.
				double amt = amountField.getCurrencyType().getDoubleValue(amountField
								.parseValue());
				double userPrice = priceField.getValue();
				if(userPrice != 0.0) {
					shareField.setValue(shareField.getCurrencyType().getLongValue(amt / userPrice));
				}
			}
		} catch (Exception ex) {
			// Last input field contains non numeric input, so nothing gets done.
			System.err.println("Invalid value: " + ex);
			// Any parse or text error ends this update quietly; finally still clears the guard
			// flag.
			return;
		} finally {			
			updating = false;
		}
	}

	public void changedUpdate(DocumentEvent e) {

	}

	/**
	 * Deletions recalculate exactly as insertions do.
	 */
	public void removeUpdate(DocumentEvent e) {
		insertUpdate(e);
	}

	/**
	 * Recomputes shares from amount and price, setting zero shares when price is zero; skipped
	 * during loading or while another update is running.
	 */
	private void shareCalculation() {
		if(!autoUpdateFields)
			return;

		if(updating)
			return;

		double price = priceField.getValue();
		if (price != 0.0) {
			double amt = investAccount.getCurrencyType().getDoubleValue(amountField.getValue());
			shareField.setValue(shareField.getCurrencyType().getLongValue(amt / price));
		} else
			shareField.setValue(0l);
	}

	public StreamTable saveEdits() {
		StreamTable st = new StreamTable();
		st.put("dividend", amountField.getValue());
		// Price is saved as raw text and restored with setText, keeping the user's exact entry.
		st.put("price", priceField.getText());
		if (dividendAcctChoice.getSelectedAccount() != null)
			st.put("income_acct", dividendAcctChoice.getSelectedAccount()
							.getAccountNum());
		st.put("reinvest", reinvest);
		if (dateField.getDate() != null)
			st.put("intdate", dateField.getDateInt());
		// The tax date is saved only when the separate tax date setting is on.
		if (prefs.getBoolSetting("gen.separate_tax_date", false) && taxDateField.getDate() != null)
			st.put("inttax_date", taxDateField.getDateInt());

		if (getSelectedSecurity() != null)
			st.put("security", getSelectedSecurity().getAccountNum());
		return st;
	}

	/**
	 * Each key is applied on its own in the table's enumeration order; account numbers are looked
	 * up in the book, and a missing price falls back to zero written with the user's decimal
	 * character, such as "0.0" or "0,0".
	 */
	public void setEdits(StreamTable st) {
		if (st == null)
			return;
		for (Enumeration e = st.keys(); e.hasMoreElements();) {
			Object obj = e.nextElement();
			if (obj.equals("dividend") && st.get(obj) != null) {
				amountField.setValue(st.getLong("dividend", 0));
			}
			if (obj.equals("price") && st.get(obj) != null) {
				priceField.setText(st.getStr("price", "0" + dec + "0"));
			}
			if (obj.equals("intdate")) {
				dateField.setDateInt(st.getInt("intdate", 0));
			}
			if (obj.equals("inttax_date") && prefs.getBoolSetting("gen.separate_tax_date", false))
				taxDateField.setDateInt(st.getInt("inttax_date", 0));

			if (obj.equals("income_acct"))
				dividendAcctChoice.setSelectedAccountItem(book
						.getAccountByNum(st.getInt((String) obj, 0)));
			if (obj.equals("security"))
				securityChoice.setSelectedAccountItem(book
						.getAccountByNum(st.getInt((String) obj, 0)));
			if (obj.equals("reinvest"))
				reinvestCheckBox.setSelected(st.getBoolean((String) obj, false));
		}
	}
}
