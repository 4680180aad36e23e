/*
 * Edits an investment transaction that moves a security into or out of an investment account
 * against a transfer account, with an optional commission split. The constructor builds the share,
 * price, value and commission fields, two account choosers and a rate editor for each. It wires
 * listeners so typing a share count or price recomputes the value, and typing a value recomputes
 * the price, with the shared updating flag stopping the echo. populateFields loads the working
 * transaction's security, transfer and commission splits into the fields. commitEdits validates
 * the input, writes those splits back onto origTxn, updates the security's stored price and
 * snapshot, then calls the superclass. The buying flag picks the labels, the split signs and the
 * transaction type, and saveEdits and setEdits round-trip the field contents through a
 * StreamTable.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.CurrencySnapshot;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.InvestTxnType;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JRateField;
import com.zaltaria.util.StreamTable;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/**
 * Listens for selection changes on its own account choosers and for text edits in the share, price
 * and value fields.
 */
public class InvestXfrEditor extends InvestTxnEditor implements ItemListener, DocumentListener {

  /**
   * Starts as a buy; only setBuying changes it, and it drives the sign flips in populateFields and
   * commitEdits.
   */
  private boolean buying = true;
  private JLabel numSharesLabel;
  private JCurrencyField numSharesField;

  private JLabel priceLabel;
  private JRateField priceField;

  private JCurrencyField shareValueField;
  private JLabel commissionLabel;
  private JCurrencyField commissionField;

  private RateEditor commissionRateField;
  private JLabel xfrLabel;

  // Choice menu for the commission (expense) account
  private AccountChoice commissionAcctChoice;
  private RateEditor xfrRateField;

  // Choice menu for the transfer account
  private AccountChoice xfrAcctChoice;

  /**
   * Decimal separator from preferences, used by the currency fields and by the default price text
   * in setEdits.
   */
  private char dec;
  private CurrencyTable currTable;

  /** Set up the GUI. */
  public InvestXfrEditor(PelnoviaGUI mdGUI, Account investAccount) {
    super(mdGUI, investAccount);

    UserPreferences prefs = mdGUI.getMain().getPreferences();
    dec = prefs.getDecimalChar();
    // The other common separator, handed to each currency field alongside dec; for example, a dec
    // of ',' gives '.'.
    char otherDec = (dec == ',' ? '.' : ',');

    // Both account choosers are built from the root of the investment account's tree.
    Account ra = investAccount.getRootAccount();
    currTable = book.getCurrencies();

    // create components
    numSharesLabel = new JLabel(" ", SwingConstants.RIGHT);
    priceLabel = new JLabel(" ", SwingConstants.RIGHT);
    commissionLabel = new JLabel(" ", SwingConstants.RIGHT);
    commissionAcctChoice = new AccountChoice(ra, mdGUI);
    commissionAcctChoice.setShowExpenseAccounts(true);
    commissionAcctChoice.setCompactMode(true);
    commissionAcctChoice.selectDefaultItem();

    commissionRateField = new RateEditor(mdGUI.getMain(), book.getCurrencies());

    xfrLabel = new JLabel(" ", SwingConstants.RIGHT);
    xfrAcctChoice = new AccountChoice(ra, mdGUI);
    xfrAcctChoice.setContainerAccount(investAccount);
    xfrAcctChoice.setShowBankAccounts(true);
    xfrAcctChoice.setShowInvestAccounts(true);
    xfrAcctChoice.setShowIncomeAccounts(true);
    xfrAcctChoice.setShowExpenseAccounts(true);
    xfrAcctChoice.setCompactMode(true);
    xfrAcctChoice.selectDefaultItem();

    xfrRateField = new RateEditor(mdGUI.getMain(), book.getCurrencies());

    // Share count and value start in the investment account's currency; populateFields later
    // switches the share field to the selected security's currency.
    numSharesField = new JCurrencyField(investAccount.getCurrencyType(), book.getCurrencies(), dec, otherDec);
    numSharesField.setAllowQuickDecimal(false);
    numSharesField.updatePreferences(mdGUI.getPreferences());

    shareValueField = new JCurrencyField(investAccount.getCurrencyType(), book.getCurrencies(), dec, otherDec);
    shareValueField.setAllowQuickDecimal(false);
    shareValueField.updatePreferences(mdGUI.getPreferences());

    priceField = new JRateField(10, dec);
    commissionField = new JCurrencyField(investAccount.getCurrencyType(), book.getCurrencies(), dec, otherDec);
    commissionField.updatePreferences(mdGUI.getPreferences());

    // add fields
    int y = 0;

    // The transfer account and its rate editor fill the first column, and the commission amount,
    // account and rate editor go in a separated second column.
    addField("sec_num_shares", numSharesField);
    addField("sec_price", priceField);
    addField("sec_amount", shareValueField);
    addField("sec_xfr_acct", xfrAcctChoice);
    addField(null, xfrRateField);
    newSeparatedColumn(null);
    addField("sec_commission", commissionField);
    addField(null, commissionAcctChoice);
    addField(null, commissionRateField);

    // Listeners are attached only after every field exists, because the callbacks read and write
    // the other fields.
    commissionAcctChoice.addItemListener(this);
    xfrAcctChoice.addItemListener(this);
    numSharesField.getDocument().addDocumentListener(this);
    shareValueField.getDocument().addDocumentListener(this);
    priceField.getDocument().addDocumentListener(this);

    // Running both selection handlers now sets the rate editors' values and enabled state for the
    // default account choices before any transaction is loaded.
    setLabels();
    commissionAcctSelected();
    xfrAcctSelected();
  }

  /**
   * Reentrancy guard: writing a computed value into another field fires that field's document
   * listener, which would otherwise recompute the field just edited.
   */
  private boolean updating = false;

  /**for DocumentListener */
  @Override
  public void insertUpdate(DocumentEvent e) {
    if (updating) return;
    updating = true;
    try {
      Document doc = e.getDocument();
      // The edited document's full text is parsed directly, and the other fields' values are taken
      // from their getters.
      String docText = doc.getText(0, doc.getLength());

      if (doc == numSharesField.getDocument()) {
        long numShares = numSharesField.parseValue(docText);
        double price = priceField.getValue();
        // The value is round(shares × adjusted price), where the price is converted into a raw
        // rate between the account and share currencies; for example, 10 shares at a raw rate of
        // 25.0 give 250.
        double adjPrice = CurrencyUtil.getRawRate(investAccount.getCurrencyType(), numSharesField.getCurrencyType(), priceField.getValue());
        shareValueField.setValue(Math.round(numShares * adjPrice));
      } else if (doc == priceField.getDocument()) {
        long numShares = numSharesField.getValue();
        double price = priceField.parseValue(docText);
        double adjPrice = CurrencyUtil.getRawRate(investAccount.getCurrencyType(), numSharesField.getCurrencyType(), priceField.getValue());
        shareValueField.setValue(Math.round(numShares * adjPrice));
      } else if (doc == shareValueField.getDocument()) {
        long numShares = numSharesField.getValue();
        long shareValue = shareValueField.parseValue(docText);
        // A zero share count or value leaves the price alone, which avoids dividing by zero and
        // keeps a cleared value from wiping the price.
        if (numShares != 0 && shareValue != 0) {
          // Price is value divided by shares, turned into a user rate; for example, a value of 500
          // over 20 shares gives 25 before conversion.
          double userPrice = CurrencyUtil.getUserRate(numSharesField.getCurrencyType(), investAccount.getCurrencyType(), ((double)shareValue / (double)numShares));
          priceField.setValue(userPrice);
        }
      }
    } catch (Exception ex) {
      // just invalid, don't do anything.
      System.err.println("Invalid value: " + ex);
    } finally {
      // Cleared in finally so a parse exception cannot leave the guard stuck and block later
      // recalculation.
      updating = false;
    }
  }
  
  /** for DocumentListener */
  @Override
  public void changedUpdate(DocumentEvent e) {
  }
  
  /** for DocumentListener */
  @Override
  public void removeUpdate(DocumentEvent e) {
    // Deletions recompute exactly as insertions do; changedUpdate ignores attribute-only changes.
    insertUpdate(e);
  }

  /** Set whether shares are bought (transferred in) or sold (transferred out). */
  public void setBuying(boolean newBuying) {
    // Only relabels on a real change; field values are not re-signed here, since the sign is
    // applied in populateFields and commitEdits.
    if (newBuying != buying) {
      buying = newBuying;
      setLabels();
    }
  }

  /** Called when an item changes in a multicolumn popup. */
  @Override
  public void itemStateChanged(ItemEvent evt) {
    // The event source is the chooser's model, not the chooser, so the models are compared.
    Object src = evt.getSource();

    // Find out which popup changed.
    if (src == commissionAcctChoice.getModel()) {
      commissionAcctSelected();
    } else if (src == xfrAcctChoice.getModel()) {
      xfrAcctSelected();
    }
  }

  /** Called whenever the security field changes. */
  @Override
  protected void securitySelected() {

    // Does nothing, and skips super.securitySelected, when no security is chosen, there is no
    // original transaction, or the original has an old ID of zero or more.
    if (securityChoice == null ||
        securityChoice.getSelectedAccount() == null) return;

    Account secAcct = securityChoice.getSelectedAccount();

	if (secAcct == null || origTxn == null || origTxn.getOldTxnID() >= 0)
		return;

    // The default price is the reciprocal of the account-to-security user rate; for example, a
    // rate of 0.04 gives 25. A zero rate gives a price of 0 instead of dividing by zero.
    double cr = CurrencyTable.getUserRate(investAccount.getCurrencyType(), secAcct.getCurrencyType());
    if (cr == 0)
      priceField.setValue(0);
    else
      priceField.setValue(1/cr);

    super.securitySelected();
  }

  /** Called when the transfer-account field changes selection. */
  private void xfrAcctSelected() {
     // With no account, the rate editor is disabled and keeps its value. When the currencies
     // differ and both are known, it is filled with the user rate for the date field's date and
     // enabled. Otherwise it is pinned to 1.0 and disabled.
     Account xfrAcct = xfrAcctChoice.getSelectedAccount();
     if (xfrAcct == null) {
       xfrRateField.setEnabled(false);
     } else {
       CurrencyType secCT = investAccount.getCurrencyType();
       CurrencyType xfrCT = xfrAcct.getCurrencyType();
       if (secCT != xfrCT && secCT != null && xfrCT != null) {
         double cVal = xfrRateField.getValue();
         int date = dateField.getDateInt();
         double newVal = CurrencyUtil.getUserRate(secCT, xfrCT, date);
         xfrRateField.setValue(secCT, xfrCT, newVal);
         xfrRateField.setEnabled(true);
       } else {
         xfrRateField.setValue(secCT, secCT, 1.0);
         xfrRateField.setEnabled(false);
       }
     }
  }

  /** Called when the commission-account field changes selection. */
  private void commissionAcctSelected() {
    // Same currency logic as the transfer account; in addition, the commission amount field is
    // enabled whenever any commission account is chosen.
    Account commissionAcct = commissionAcctChoice.getSelectedAccount();

    if (commissionAcct == null) {
      // User is no longer using a commission field;
      // disable the field.
      commissionField.setEnabled(false);
      commissionRateField.setEnabled(false);
    } else {
      CurrencyType secCT = investAccount.getCurrencyType();
      CurrencyType comCT = commissionAcct.getCurrencyType();
      if (secCT != comCT && secCT != null && comCT != null) {
        double cVal = commissionRateField.getValue();
        int date = dateField.getDateInt();
        double newVal = CurrencyUtil.getUserRate(secCT, comCT, date);
        commissionRateField.setValue(secCT, comCT, newVal);
        commissionRateField.setEnabled(true);
      } else {
        commissionRateField.setValue(secCT, secCT, 1.0);
        commissionRateField.setEnabled(false);
      }
      commissionField.setEnabled(true);
    }
  }

  @Override
  public void goneAway() {
    // Forwards teardown to both choosers before the superclass.
    xfrAcctChoice.goneAway();
    commissionAcctChoice.goneAway();
    super.goneAway();
  }

  /** Sets the field labels, with the transfer label depending on buy or sell. */
  @Override
  protected void setLabels() {
    // Each label is null-checked, so a call made before the constructor creates them leaves them
    // alone.
    super.setLabels();
    if (numSharesLabel != null) numSharesLabel.setText(mdGUI.getStr("sec_num_shares"));
    if (priceLabel != null) priceLabel.setText(mdGUI.getStr("sec_price"));
    if (commissionLabel != null) commissionLabel.setText(mdGUI.getStr("sec_commission"));
    // Buys label the transfer account as the source, sells as the destination.
    if (xfrLabel != null) xfrLabel.setText(mdGUI.getStr(buying ? "sec_xfr_from" : "sec_xfr_to"));
  }

  /** Sets the fields based on the current value of the working transaction. */
  @Override
  protected void populateFields() {
    // Prices are shown in the currency of the working transaction's account.
    Account fromAccount = workingTxn.getAccount();
    CurrencyType secCT = investAccount.getCurrencyType();

    SplitTxn commSplit = TxnUtil.getCommissionPart(workingTxn);
    SplitTxn investSplit;
    SplitTxn xfrSplit = TxnUtil.getXfrPart(workingTxn);
    // With no transfer part, a buy falls back to the income part and a sell to the expense part.
    if (xfrSplit == null)
      xfrSplit = buying ? TxnUtil.getIncomePart(workingTxn) : TxnUtil.getExpensePart(workingTxn);

    Account sAcct = null;

    // get the split that is an investment split
    investSplit = TxnUtil.getSecurityPart(workingTxn);
    if (investSplit != null) {
      sAcct = investSplit.getAccount();
    }
    // A transaction without a security split uses the chooser's current security.
    if (sAcct == null) {
      sAcct = getSelectedSecurity();
    }

    // The account is selected and its rate editor refreshed before the amount is set, so the
    // field's enabled state matches the account.
    if (commSplit == null) {
      commissionAcctChoice.selectDefaultItem();
      commissionAcctSelected();
      commissionField.setValue(0);
    } else {
      commissionAcctChoice.setSelectedAccountItem(commSplit.getAccount());
      commissionAcctSelected();
      commissionField.setValue(commSplit.getValue());
    }

    if (sAcct != null) {
      numSharesField.setCurrencyType(sAcct.getCurrencyType());
    }

    if (xfrSplit != null) {
      Account xfrAccount = xfrSplit.getAccount();
      if (xfrAccount != null) {
      xfrAcctChoice.setSelectedAccountItem(xfrAccount);
      xfrAcctSelected();
      CurrencyType xfrCurr = xfrAccount.getCurrencyType();
      // The split's stored rate is converted to a user rate and overwrites the date-based rate
      // that xfrAcctSelected just set.
      double rate = CurrencyTable.getUserRate(secCT, xfrCurr, xfrSplit.getRate());
      xfrRateField.setValue(secCT, xfrCurr, rate);
      } else {
        setDefaultXfrRate();
      }
    } else {
      setDefaultXfrRate();
    }

    // The chooser's security, when present, takes precedence over the split's for the share
    // field's currency.
    if (getSelectedSecurity() != null) numSharesField.setCurrencyType(getSelectedSecurity().getCurrencyType());

    if (investSplit == null) {
      numSharesField.setValue(0);
      shareValueField.setValue(0);
      // With no security split, shares and value are zero, and the price is the reciprocal of the
      // account-to-security rate, or 0 when there is no rate.
      double rate = sAcct == null ? 0 : CurrencyTable.getUserRate(fromAccount.getCurrencyType(), sAcct.getCurrencyType());
      if (rate == 0)
        priceField.setValue(rate);
      else
        priceField.setValue(1/rate);
    } else {
      // User interface expresses security split values
      // in terms of units and prices in the currency
      // of the account, so the split's rate is converted
      // into a user rate between the account and the security.
      numSharesField.setValue(buying ? investSplit.getValue() : -investSplit.getValue());
      double rate = investSplit.getRate();
      rate =
        CurrencyUtil.getUserRate(fromAccount.getCurrencyType(), sAcct.getCurrencyType(), rate);
      if (rate == 0)
        priceField.setValue(rate);
      else
        priceField.setValue(1/rate);
      // A buy of 500 has a parent amount of -500, so the value is negated to show 500; a sell
      // shows its parent amount as is.
      shareValueField.setValue(buying ? -investSplit.getParentAmount() : investSplit.getParentAmount());
    }

  }

  /**
   * Uses the current, undated user rate between the investment account and the selected transfer
   * account; does nothing when no transfer account is selected.
   */
  private void setDefaultXfrRate() {
    Account xfrAccount = xfrAcctChoice.getSelectedAccount();
    CurrencyType secCT = investAccount.getCurrencyType();
    if (xfrAccount != null) {
    double rate = CurrencyTable.getUserRate(secCT, xfrAccount.getCurrencyType());
    xfrRateField.setValue(secCT, xfrAccount.getCurrencyType(), rate);
    }
  }

  /** Write the fields to the transaction. */
  @Override
  public void commitEdits() {
    // Without a security, this shows an error and returns before touching the transaction.
    Account sAcct = securityChoice.getSelectedAccount();

    if (sAcct == null) {
      mdGUI.showErrorMessage(mdGUI.getStr("no_sec_selected_err"));
      return;
    }
    // A transfer account is required; this throws before any split is changed.
    if (xfrAcctChoice.getSelectedAccount() == null) throw new NullPointerException();

    InvestTxnType type = (buying ? InvestTxnType.BUY_XFER : InvestTxnType.SELL_XFER);

    String sellTag = "";

    boolean dateCheck = false;
    int txnDate = super.getTxnDateInt();
    // A sell needs at least one positive security split dated on or before this transaction, from
    // a buy, sell, dividend or reinvested dividend; otherwise an error is shown and nothing more
    // is written.
    if (!buying) {
      TransactionSet tSet = book.getTransactionSet();
      Iterator txnIter = tSet.getTransactionsForAccount(sAcct).iterator();
      AbstractTxn atxn;
      while (txnIter.hasNext()) {
        atxn = (AbstractTxn) txnIter.next();
        InvestTxnType txnType = atxn.getParentTxn().getInvestTxnType();
        if ((txnType.isBuy() || txnType.isSell() || txnType == InvestTxnType.DIVIDEND || txnType == InvestTxnType.DIVIDEND_REINVEST) == false) continue;

        if ((atxn.getValue() > 0) && (atxn.getDateInt() <= txnDate)) {
          dateCheck = true;
          break;
        }
      }
      if (dateCheck != true) {
        mdGUI.showErrorMessage(mdGUI.getStr("no_shares_date"));
        return;
      }
    }

    // Existing parts of the original transaction are reused; here a missing transfer part falls
    // back only to the income part.
    SplitTxn secSplit = TxnUtil.getSecurityPart(origTxn);
    SplitTxn commSplit = TxnUtil.getCommissionPart(origTxn);
    SplitTxn xfrSplit = TxnUtil.getXfrPart(origTxn);
    if (xfrSplit == null) {
        xfrSplit = TxnUtil.getIncomePart(origTxn);
    }
    // A missing security split is created with zero amounts and attached before its values are
    // computed.
    if (secSplit == null) {
      secSplit = SplitTxn.makeSplitTxn(origTxn, 0, 1, sAcct, "",
                                       -1, (byte) 40);
      origTxn.addSplit(secSplit);
    }

    long origShareBal = secSplit == null ? 0 : secSplit.getValue();

    long numShares = numSharesField.getValue();
    long shareValue = shareValueField.getValue();
    long secBal = sAcct.getBalance();

    // Make sure the numbers are well-signed
    if (buying) {
      numShares = -numShares;
      shareValue = -shareValue;
    }

    // check for oversell
    long newSecBal = secBal - origShareBal - numShares;

    // The oversell check runs only for new transactions (old ID below 0), and not when both the
    // balance and the share change are negative. Buys are negative here, so with a positive
    // balance they are never clipped.
    if ((origTxn.getOldTxnID() < 0) &&
        !(secBal < 0 && numShares < 0)) {

      if (secBal <= 0 || numShares <= secBal) {
        // don't care
      } else {
        // The sale is clipped to the held balance and the value scaled to match; for example,
        // selling 15 shares worth 750 while holding 10 becomes 10 shares worth 500. The commit
        // then continues.
        mdGUI.showErrorMessage(mdGUI.getStr("sec_oversell_msg"));
        long numSharesOrig = numShares;
        numShares = secBal;
        shareValue = Math.round(shareValue * ( ((double)numShares)/ (double)numSharesOrig));
      }
    }
    // For a buy, 10 shares worth 500 end up as setAmount(10, price, -500). For a sell they end up
    // as setAmount(-10, price, 500).
    shareValue = -shareValue;

    // Determine which shares in a particular lot to sell in this lot
    boolean changedShares = false;
    boolean allocated = false;

    // Lot selection applies only to sells of securities not using average cost. The dialog opens
    // only when the share count differs from what the split's cost-basis tag records, and
    // cancelling returns before the commission, price and transfer splits are written.
    if ((!buying && !sAcct.getUsesAverageCost())) {
      long oldTagShares = 0;
      Hashtable<String, Long> tagTable = TxnUtil.parseCostBasisTag(secSplit);

        oldTagShares = TxnUtil.getNumShares(secSplit);
        changedShares = oldTagShares != numShares;
      if ((changedShares) && (!buying) && (!sAcct.getUsesAverageCost())) {
        LightLotIDPanel lp =
          new LightLotIDPanel(txnDate,
                              priceField.getValue(),
                              numShares,
                              origTxn.getUUID(),
                              tagTable, sAcct, mdGUI);
        lp.setVisible(true);
        if (lp.wasCancelled()) {
          return;
        }
        // Marks that sellTag came from the dialog and must be stored on the split.
        allocated = true;
        sellTag = lp.getTag();
        }
    }

    // A nonzero commission creates or reuses its split. The parent amount is round(amount ÷ rate),
    // with the rate forced to 1.0 for a same-currency account; for example, 1000 at a rate of 2.0
    // gives 500. A zero commission removes any existing split.
    if (commissionField.getValue() != 0) {
        Account commAcct = commissionAcctChoice.getSelectedAccount();
        if (commAcct == null) throw new NullPointerException();
        if (commSplit == null) {
          commSplit = SplitTxn.makeSplitTxn(origTxn, 0, 1, commAcct, "",
                                       -1, (byte) 40);
          origTxn.addSplit(commSplit);
        }
        commSplit.setAccount(commAcct);
        CurrencyType otherCurrency = commAcct.getCurrencyType();
        double rate =
          CurrencyTable.getRawRate(otherCurrency, investAccount.getCurrencyType(),
                                   commissionRateField.getValue());

        if (commAcct.getCurrencyType() == investAccount.getCurrencyType()) {
          // Same currency as the investment account: no conversion.
          rate = 1.0;
        }

        long commissionAmt = commissionField.getValue();
        long dollarVal = Math.round(commissionAmt / rate);
        commSplit.setAmount(commissionAmt, dollarVal);
    } else if (commSplit != null) {
      origTxn.removeSplit(commSplit);
      commSplit = null;
    }

    // Update the security's price
    // --
    // This is the tricky part. The user is specifying a price
    // in terms of the currency of the *source account*, but
    // we need to convert that into the basis of the security.
    // (in other words, into your "home currency").
    double price = priceField.getValue();
    // A zero price becomes .0001 so the reciprocals below stay finite.
    if (price == 0) price = .0001;

    CurrencyType security = sAcct.getCurrencyType();
    double secPrice = price;
    int date = 0;

    date = dateField.getDateInt();
    // The price is moved into the book's base currency when the account uses another; for example,
    // a price of 25 at a user rate of 1.2 gives 30.
    if (!investAccount.getCurrencyType().equals(book.getCurrencies().getBaseType())) {
      double newRate = CurrencyUtil.getUserRate(investAccount.getCurrencyType(), book.getCurrencies().getBaseType());
      secPrice = secPrice * newRate;
    }

    long longDate = Util.convertIntDateToLong(date).getTime();
    // The security's current rate, stored as 1/price against the base currency, is replaced only
    // when no price date is recorded or the recorded one is older than this transaction's date in
    // milliseconds.
    if (security.getParameter("price_date") == null ||
        Long.parseLong(security.getParameter("price_date")) < longDate) {
      security.setRate(1/secPrice, book.getCurrencies().getBaseType());
      security.setParameter("price_date", String.valueOf(longDate));
    }
    // A snapshot is added only if none exists for this date; an existing one is left untouched.
    boolean needSnapshot = true;
    for (CurrencySnapshot snap : security.getSnapshots()) {
      if (date == snap.getDateInt()) {
        needSnapshot = false;
        break;
      }
    }

    if (needSnapshot)
      security.setSnapshotInt(date, 1 / secPrice).syncItem();

    // Now you have to convert from the "home currency" back
    // into the currency of the source account.
    price = CurrencyTable.getRawRate(sAcct.getCurrencyType(), investAccount.getCurrencyType(), 1/price);

    secSplit.setAccount(sAcct);
    String desc = getDescriptionForTxn(type);

    // After the flips above, a buy of 10 shares worth 500 ends as setAmount(10, price, -500).
    secSplit.setAmount(-numShares, price, (-shareValue));

    // lots were allocated, so it was a sell
    if (!sAcct.getUsesAverageCost() && allocated) {
      // The cost-basis tag is written only when the lot dialog ran and was accepted.
      secSplit.setParameter("cost_basis", sellTag);
    }


    // figure out transfer amount
    long xfrAmt = secSplit.getParentAmount();

    // set transfer split
    Account xfrAcct = xfrAcctChoice.getSelectedAccount();
    if (xfrAcct == null) throw new NullPointerException();
    if (xfrSplit == null) {
      xfrSplit = SplitTxn.makeSplitTxn(origTxn, 0, 1, xfrAcct, "",
                                       -1, (byte) 40);
      origTxn.addSplit(xfrSplit);
    }

    // Only blank descriptions are filled with the type's description; existing text is kept.
    if (xfrSplit.getDescription().trim().length() <= 0) xfrSplit.setDescription(desc);
    if (commSplit != null && commSplit.getDescription().trim().length() <= 0) commSplit.setDescription(desc);
    if (secSplit != null && secSplit.getDescription().trim().length() <= 0) secSplit.setDescription(desc);
    if (origTxn.getDescription().trim().length() <= 0) origTxn.setDescription(desc);
    xfrSplit.setAccount(xfrAcct);

    // Raw rate from the transfer account's currency to the investment account's currency, taken
    // from the rate editor.
    double rate = CurrencyTable.getRawRate(xfrAcct.getCurrencyType(), investAccount.getCurrencyType(),
                                           xfrRateField.getValue());
    xfrAmt = -xfrAmt;
    // The transfer is the negated security amount minus the commission's parent amount; for
    // example, a security amount of -500 and a commission of 10 give 490.
    if (commSplit != null) xfrAmt -= commSplit.getParentAmount();

    xfrSplit.setParentAmount(rate, xfrAmt);

    // The parts are recorded on the transaction, with the commission part possibly null, before
    // the superclass finishes the commit.
    TxnUtil.setXfrPart(xfrSplit);
    TxnUtil.setSecurityPart(secSplit);
    TxnUtil.setCommissionPart(commSplit);
    origTxn.setInvestTxnType(type);
     super.commitEdits();
  }

  // save some edits that have been made in the window
  // so if it's closed and re-opened, these may be re-set
  @Override
  public StreamTable saveEdits() {
    // Dates and amounts are stored as ints and longs, and accounts by account number. The tax date
    // is stored only when separate tax dates are enabled, and the price as its raw text.
    StreamTable st = new StreamTable();
    if (dateField.getDate() != null)
        st.put("intdate", dateField.getDateInt());
    if (prefs.getBoolSetting("gen.separate_tax_date", false) &&
        taxDateField.getDate() != null) {
      st.put("inttax_date", taxDateField.getDateInt());
    }
    if (getSelectedSecurity() != null)
      st.put("security", getSelectedSecurity().getAccountNum());
      st.put("shares", numSharesField.getValue());
    st.put("price", priceField.getText());
      st.put("commission", commissionField.getValue());
    if (commissionAcctChoice.getSelectedAccount() != null) {
      st.put("commission_acct", commissionAcctChoice.getSelectedAccount().getAccountNum());
    }
    if (xfrAcctChoice.getSelectedAccount() != null) {
      st.put("xfr_acct", xfrAcctChoice.getSelectedAccount().getAccountNum());
    }
    return st;
  }

  @Override
  public void setEdits(StreamTable st) {
    // A null table is ignored. Keys are applied in the table's enumeration order, accounts are
    // looked up by number, and the price defaults to zero written with the user's separator.
    if (st == null) return;
    Enumeration e = st.keys();
    Object obj = null;
    while (e.hasMoreElements()) {
      obj = e.nextElement();
      if (obj.equals("commission") &&
          st.get(obj) != null) {
        commissionField.setValue(st.getLong("commission", 0));
      }
      if (obj.equals("price") &&
          st.get(obj) != null) {
        priceField.setText(st.getStr("price", "0" + dec + "0"));
      }
      if (obj.equals("intdate")) {
          dateField.setDateInt(st.getInt("intdate", 0));
      }
      if (obj.equals("inttax_date") &&
          prefs.getBoolSetting("gen.separate_tax_date", false)) {
        taxDateField.setDateInt(st.getInt("inttax_date", 0));
      }
      if (obj.equals("commission_acct")) {
        commissionAcctChoice.setSelectedAccountItem(book.getAccountByNum(st.getInt((String)obj, 0)));
      }
      if (obj.equals("security")) {
         securityChoice.setSelectedAccountItem(book.getAccountByNum(st.getInt((String)obj, 0)));
      }
      if (obj.equals("shares") && st.get(obj) != null) {
        numSharesField.setValue(st.getLong((String) obj, 0));
      }
      if (obj.equals("xfr_acct")) {
        xfrAcctChoice.setSelectedAccountItem(book.getAccountByNum(st.getInt((String)obj, 0)));
      }
    }
  }
}
