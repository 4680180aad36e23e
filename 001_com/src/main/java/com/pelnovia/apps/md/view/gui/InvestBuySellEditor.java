/*
 * Edits buy and sell transactions in an investment account. It keeps the share count, price and
 * amount fields consistent as the user types, and manages an optional commission split with its
 * own exchange rate. It fills the fields from the working transaction. On commit it checks the
 * holding, may adjust the type or share count, may ask for lot allocation, builds the security and
 * commission splits, and updates the security's price and snapshot before handing off to the
 * parent commit. saveEdits and setEdits carry draft field contents through a StreamTable.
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
import com.zaltaria.pelnovia.model.TxnUtil;
import com.zaltaria.util.StreamTable;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JRateField;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

public class InvestBuySellEditor extends InvestTxnEditor
  implements ItemListener, DocumentListener
{
  /**
   * Chooses between BUY and SELL and flips the signs of the share and amount values in
   * populateFields and commitEdits; setBuying only changes the flag and does not refresh the
   * fields.
   */
  private boolean buying = true;

  private JLabel     numSharesLabel;
  private JCurrencyField numSharesField;
  private JLabel     priceLabel;
  private JRateField priceField;
  private JCurrencyField shareValueField;

  private JLabel commissionLabel;
  private JCurrencyField commissionField;
  private RateEditor commissionRateField;
  private AccountChoice commissionAcctChoice;
  private CurrencyTable currTable;
  
  private PelnoviaGUI mdGUI;
  
  /**
   * Decimal separator from preferences; setEdits also uses it to build the default price text.
   */
  private char dec;

  public InvestBuySellEditor(PelnoviaGUI mdGUI, Account investAccount) {
    super(mdGUI, investAccount);
    this.mdGUI = mdGUI;
    
    UserPreferences prefs = mdGUI.getMain().getPreferences();
    dec = prefs.getDecimalChar();
    // The other of comma and period, handed to each currency field as its alternate decimal
    // character.
    char altDec = (dec == ',') ? '.' : ',';

    this.numSharesLabel = new JLabel(" ", JLabel.RIGHT);
    this.priceLabel = new JLabel(" ", JLabel.RIGHT);
    this.commissionLabel = new JLabel(" ", JLabel.RIGHT);
    commissionAcctChoice = new AccountChoice(book.getRootAccount(), mdGUI);
    commissionAcctChoice.setShowExpenseAccounts(true);
    commissionAcctChoice.setCompactMode(true);
    commissionRateField = new RateEditor(mdGUI.getMain(), book.getCurrencies());

    this.numSharesField = new JCurrencyField(investAccount.getCurrencyType(), book.getCurrencies(), dec, altDec);
    numSharesField.setAllowQuickDecimal(false);
    numSharesField.updatePreferences(mdGUI.getPreferences());

    this.shareValueField = new JCurrencyField(investAccount.getCurrencyType(), book.getCurrencies(), dec, altDec);
    shareValueField.setAllowQuickDecimal(false);
    shareValueField.updatePreferences(mdGUI.getPreferences());

    this.priceField = new JRateField(10, dec); 

    commissionField = new JCurrencyField(investAccount.getCurrencyType(), book.getCurrencies(), dec, altDec);
    commissionField.updatePreferences(mdGUI.getPreferences());

    int row = 0;
    addField("sec_num_shares", numSharesField);
    addField("sec_price", priceField);

    addField("sec_amount", shareValueField);
    newSeparatedColumn(null);

    addField("sec_commission", commissionField);
    addField(null, commissionAcctChoice);

    addField(null, commissionRateField);
    // Listeners are attached only after every field exists, and commissionAcctSelected runs once
    // so the commission and rate fields start with the correct enabled state.
    commissionAcctChoice.addItemListener(this);
    commissionAcctChoice.setOpaque(false);
    
    numSharesField.getDocument().addDocumentListener(this);
    shareValueField.getDocument().addDocumentListener(this);
    priceField.getDocument().addDocumentListener(this);
    setLabels();
    commissionAcctSelected();
  }

  /**
   * Re-entrancy guard: setting one field from inside this listener fires that field's own document
   * event, and the flag makes the nested call return at once, so only the field the user edited
   * drives the recalculation; finally clears it even after an early return or exception.
   */
  private boolean updating = false;
  @Override
public void insertUpdate(DocumentEvent e) {
      if (updating) return;
      updating = true;
      try {
        Document doc = e.getDocument();
        // The whole field text is parsed, not just the inserted or removed piece.
        String docText = doc.getText(0, doc.getLength());
        if (doc == numSharesField.getDocument()) {
          long numShares = numSharesField.parseValue(docText); // This parses the field
          priceField.getValue(); // This parses the field
          // The user-facing price is turned into a raw rate between the investment currency and
          // the share currency, so raw shares times the rate gives a raw amount, for example 1000
          // times 2.5 rounds to 2500.
          double adjPrice = CurrencyUtil.getRawRate(investAccount.getCurrencyType(),
                                                        numSharesField.getCurrencyType(),
                                                        priceField.getValue());
          shareValueField.setValue(Math.round(numShares * adjPrice));
        }
        else if (doc == priceField.getDocument()) { // This parses the field;
          // The price changed, so the stored share count is combined with the freshly parsed
          // price.
          long numShares = numSharesField.getValue();
          priceField.parseValue(docText);
          double adjPrice = CurrencyUtil.getRawRate(investAccount.getCurrencyType(),
                                                        numSharesField.getCurrencyType(),
                                                        priceField.getValue());
          shareValueField.setValue(Math.round(numShares * adjPrice));
        }
        else if (doc == shareValueField.getDocument()) {
          long numShares = numSharesField.getValue();
          long shareValue = shareValueField.parseValue(docText);
          // A zero share count or amount would give a meaningless or divide-by-zero price, so the
          // price is left as it is.
          if (numShares == 0 || shareValue == 0) {
            return;
          }
          // The inverse path: amount divided by shares, for example 2500 / 1000 = 2.5, is turned
          // back into a user-facing price.
          double userPrice = CurrencyUtil.getUserRate(numSharesField.getCurrencyType(), investAccount.getCurrencyType(), (double)shareValue / numShares);
          priceField.setValue(userPrice);
        }
      }
      catch (Exception ex) {
        // Parse or text errors are only printed; the other fields keep their previous values.
        System.err.println("Invalid value: " + ex);
        return;
      }
      finally {
        updating = false;
      }
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
    }

    /**
     * Deletions recalculate exactly as insertions do, while attribute-only changes are ignored.
     */
    @Override
    public void removeUpdate(DocumentEvent e) {
      insertUpdate(e);
    }


  public void setBuying(boolean newBuying) {
    buying = newBuying;
  }

  public void itemStateChanged(ItemEvent evt) {
    commissionAcctSelected();
  }

  /**
   * Only for a new transaction (old ID below zero) does choosing a security preset the price to
   * 1/rate, for example a rate of 0.04 gives 25, with a zero rate giving 0; every early return
   * also skips super.securitySelected.
   */
  protected void securitySelected() {
    if (securityChoice == null) {
      return;
    }
    Account secAcct = securityChoice.getSelectedAccount();
    if (secAcct == null) {
      return;
    }
    
    if( origTxn == null )
      return;

    if (origTxn.getOldTxnID() >= 0) {
      return; // OBS: exits
    }
    double rate = CurrencyTable.getUserRate(investAccount.getCurrencyType(), secAcct.getCurrencyType());
    if (rate != 0.0) {
      priceField.setValue(1.0 / rate );
    }
    else
      priceField.setValue(0.0);
    super.securitySelected();
  }

  /**
   * Without a commission account, both commission inputs are disabled. When the account's currency
   * differs from the investment account's, the rate for the transaction date is loaded and the
   * rate field enabled. When the currencies match or either is null, the rate is fixed at 1.0 and
   * the field disabled.
   */
  private void commissionAcctSelected() {
    Account commissionAcct = commissionAcctChoice.getSelectedAccount();
    if (commissionAcct == null) {
      commissionField.setEnabled(false);
      commissionRateField.setEnabled(false);
    }
    else {
      CurrencyType investCurr = investAccount.getCurrencyType();
      CurrencyType commCurr = commissionAcct.getCurrencyType();
      if ((investCurr != commCurr) &&
          (investCurr != null) && (commCurr != null)) {
        double rate = commissionRateField.getValue(); // This syncs the rate field
        int date = dateField.getDateInt();
        double newValue = com.zaltaria.pelnovia.model.CurrencyUtil.getUserRate(investCurr, commCurr, date);
        commissionRateField.setValue(investCurr, commCurr, newValue);
        commissionRateField.setEnabled(true);
      } else {
        commissionRateField.setEnabled(false);
        commissionRateField.setValue(investCurr, investCurr, 1.0);
      }
      commissionField.setEnabled(true);
    }
  }

  public void goneAway() {
    commissionAcctChoice.goneAway();
    super.goneAway();
  }

  /**
   * The null checks let this run even when the labels have not yet been assigned.
   */
  protected void setLabels() {
    super.setLabels();
    if (numSharesLabel != null) numSharesLabel.setText(mdGUI.getStr("sec_num_shares"));
    if (priceLabel != null) priceLabel.setText(mdGUI.getStr("sec_price"));
    if (commissionLabel != null) commissionLabel.setText(mdGUI.getStr("sec_commission"));
  }

  /**
   * Reads workingTxn. The security comes from the security split, or else from the selected
   * security, and the share field takes that security's currency so shares are formatted in share
   * units.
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

    // The commission account is selected first and commissionAcctSelected refreshes the rate and
    // enabled state before the amount is filled in; a missing commission split shows the default
    // account with a zero amount.
    if (commissionTxn == null) {
      commissionAcctChoice.selectDefaultItem();
      commissionAcctSelected();
      commissionField.setValue(0L);
    }
    else {
      commissionAcctChoice.setSelectedAccountItem(commissionTxn.getAccount());
      commissionAcctSelected();
      commissionField.setValue(commissionTxn.getValue());
    }

    if (stockAcct != null) {
      numSharesField.setCurrencyType(stockAcct.getCurrencyType());
    }

    // With no security split, shares and amount start at zero and the price comes from the
    // security's current rate (1/rate, 0 if the rate is 0, 1.0 if no security is known).
    if (stockTxn == null) {
      numSharesField.setValue(0L);
      shareValueField.setValue(0L);
      if (stockAcct != null) {
        double rate = CurrencyTable.getUserRate(fromAccount.getCurrencyType(), stockAcct.getCurrencyType());
        if (rate == 0.0) {
          priceField.setValue(0.0);
        }
        else {
          priceField.setValue(1.0 / rate);
        }
      }
      else {
        priceField.setValue(1.0);
      }
    }
    else {
      // The stored split rate is converted to a user rate and inverted to get a price per share.
      double rate = stockTxn.getRate();
      rate = CurrencyTable.getUserRate(fromAccount.getCurrencyType(),
                                   stockAcct.getCurrencyType(), rate);
      if (rate == 0.0) {
        priceField.setValue(0.0);
      }
      else {
        priceField.setValue(1.0 / rate);
      }
      // The amount is set after the shares, so the stored amount is kept rather than one derived
      // from shares times price.
      numSharesField.setValue(buying ? stockTxn.getValue() : -stockTxn.getValue());
      shareValueField.setValue(buying ? -stockTxn.getParentAmount() : stockTxn.getParentAmount());
    }
  }


  /**
   * Each validation failure returns before origTxn is touched, so nothing is saved.
   */
  public void commitEdits() {
    Account securityAccount = securityChoice.getSelectedAccount();
    if (securityAccount == null) {
      mdGUI.showErrorMessage(mdGUI.getStr("no_sec_selected_err"));
      return; // OBS: exits
    }
    String sellTag = "";
    boolean dateCheck = false;
    int txnDate = super.getTxnDateInt();
    // A sell needs at least one buy, sell, dividend or reinvest entry in this security with a
    // positive value dated on or before the transaction date.
    if (!buying) {
      for( AbstractTxn atxn : book.getTransactionSet().getTransactionsForAccount(securityAccount) ) {
        InvestTxnType type = atxn.getParentTxn().getInvestTxnType();
        if( (type.isBuy() || type.isSell() || type==InvestTxnType.DIVIDEND || type==InvestTxnType.DIVIDEND_REINVEST) && atxn.getValue() > 0L && atxn.getDateInt() <= txnDate) {
          dateCheck = true;
          break;
        }
      }
      if (!dateCheck) {
        mdGUI.showErrorMessage(mdGUI.getStr("no_shares_date"));
        return; // OBS: exits
      }
    }

    Account investAccount = origTxn.getAccount();
    CurrencyType investAccountCurr = investAccount.getCurrencyType();
    InvestTxnType txnType = buying ? InvestTxnType.BUY : InvestTxnType.SELL;

    SplitTxn stockTxn = TxnUtil.getSecurityPart(origTxn);
    SplitTxn commissionTxn = TxnUtil.getCommissionPart(origTxn);

    // Shares already recorded by this transaction; zero for a new one.
    long originalShares = stockTxn == null ? 0L : stockTxn.getValue();
    long numShares = numSharesField.getValue();
    long shareValue = shareValueField.getValue();

    long originalShareBal = securityAccount.getBalance();
    // After this flip, numShares is negative when buying and positive when selling, so it is the
    // amount leaving the holding.
    if (buying) {
      numShares = -numShares;
      shareValue = -shareValue;
    }

    long newShareBal = originalShareBal - originalShares - numShares;

    // These corrections apply only to new transactions; each shows a message but still goes on to
    // save.
    if (origTxn.getOldTxnID() < 0) {
      // Buying while short becomes a COVER capped at the short position: with a balance of -30 and
      // a purchase of 50, numShares goes from -50 to max(-30, -50) = -30 and the value is scaled
      // by 30/50.
      if (originalShareBal < 0 && numShares < 0) { // Short cover
      	mdGUI.showErrorMessage(mdGUI.getStr("sec_buywhenshort_msg"));
        // Not allowed... Let's simulate a COVER anyway...
        long origNumShares = numShares;
        numShares = Math.max(originalShareBal, numShares);
        shareValue = Math.round(shareValue * ((double)numShares / origNumShares));
        txnType = InvestTxnType.COVER; // Hard set the short cover
      }
      else if (originalShareBal <= 0 && numShares > 0) {
      	mdGUI.showErrorMessage(mdGUI.getStr("sec_positivecover_msg"));

        // Not allowed... Let's simulate a SHORT anyway...
        txnType = InvestTxnType.SHORT; // Hard set the short
      }
      else if (originalShareBal > 0 && numShares > originalShareBal) {
      	mdGUI.showErrorMessage(mdGUI.getStr("sec_oversell_msg"));

        long origNumShares = numShares;
        numShares = originalShareBal;
        shareValue = Math.round(shareValue * ((double)numShares / origNumShares));
        // Hard make the shares the available amount
      }
    }

    boolean allocated = false;
    // For a sell in a security that tracks lots rather than average cost, the lot dialog opens
    // when the tagged share count differs; cancelling returns before any split is created or
    // changed.
    if (!buying && !securityAccount.getUsesAverageCost()) {
      Hashtable<String, Long> tagTable = TxnUtil.parseCostBasisTag(stockTxn);
      long tagShares = TxnUtil.getNumShares(stockTxn);
      if (tagShares != numShares) {
        LightLotIDPanel lp = new LightLotIDPanel(txnDate,
                                                 priceField.getValue(),
                                         numShares,
                                         origTxn.getUUID(),
                                         tagTable,
                                         securityAccount,
                                         mdGUI);
        lp.setVisible(true);
        if (lp.wasCancelled()) {
          return;
        }
        allocated = true;
        sellTag = lp.getTag();
      }
    }
    // A new security split starts empty and is filled in by setAmount below.
    if (stockTxn == null) {
      stockTxn = SplitTxn.makeSplitTxn(origTxn, 0, 0L, 1.0, securityAccount, "", -1, (byte) 40);
      origTxn.addSplit(stockTxn);
    }
    // A non-zero commission needs an account. Its invest-currency value is the commission divided
    // by the raw rate, forced to 1.0 for the same currency; for example 1000 at rate 0.8 gives
    // 1250. A zero commission removes any existing commission split.
    if (commissionField.getValue() != 0) {
      Account commissionAcct = commissionAcctChoice.getSelectedAccount();
      if (commissionAcct == null) {
        throw new NullPointerException();
      }
      if (commissionTxn == null) {
        commissionTxn = SplitTxn.makeSplitTxn(origTxn, 0, 1.0, commissionAcct, "", -1, (byte) 40);
        origTxn.addSplit(commissionTxn);
      }
      commissionTxn.setAccount(commissionAcct);
      // now calculate the amount
      CurrencyType otherCurrency = commissionAcct.getCurrencyType();
      double rate = CurrencyTable.getRawRate(otherCurrency,
                                         investAccountCurr,
                                         commissionRateField.getValue());
      if (commissionAcct.getCurrencyType().equals(investAccountCurr)) {
        rate = 1.0;
      }
      long commissionAmt = commissionField.getValue();
      long dollarVal = Math.round(commissionAmt / rate);
      commissionTxn.setAmount(commissionAmt, dollarVal);
    }
    else {
      if (commissionTxn != null) {
        origTxn.removeSplit(commissionTxn);
      }
    }

    double price = priceField.getValue();
    // A zero price becomes 0.0001 so the 1/price steps below never divide by zero.
    if (price == 0.0) price = 0.0001;
    CurrencyType security = securityAccount.getCurrencyType();
    double secPrice = price;
    // update the current price if this date is newer than the last price date
    int date = dateField.getDateInt();
    long longDate = Util.convertIntDateToLong(date).getTime();
    // The security's current rate (1/price, for example price 25 gives 0.04) is replaced only when
    // this transaction's date is later than the stored price_date.
    if (security.getLongParameter("price_date", 0) < longDate) {
      security.setRate(1.0/ secPrice, investAccountCurr);
      security.setParameter("price_date", longDate);
    }
    // A snapshot is added only when none exists for this date, so an existing snapshot for the
    // same day is left unchanged.
    boolean needSnapshot = true;
    // add a snapshot for this date if there isn't one already
    for (CurrencySnapshot snap : security.getSnapshots())  {
      if (date == snap.getDateInt()) {
        needSnapshot = false;
        break;
      }
    }
    if (needSnapshot) {
      security.setSnapshotInt(date, 1.0/ secPrice, investAccountCurr).syncItem();
    }
    
    // The per-share price becomes the raw rate stored on the split.
    price = CurrencyTable.getRawRate(security, investAccountCurr, 1.0/price);
    
    // set fields on stockTxn
    stockTxn.setAccount(securityAccount);
    
    String desc = getDescriptionForTxn(txnType);
    
    stockTxn.setAmount(numShares, price,  -shareValue);

    // The cost_basis tag is written only when lots were allocated during this commit.
    if (!securityAccount.getUsesAverageCost() && allocated)
      stockTxn.setParameter("cost_basis", sellTag);

    // set fields on origTxn
    origTxn.setInvestTxnType(txnType);

    // Only blank descriptions are filled with the generated one; text the user entered is kept.
    if (commissionTxn != null && commissionTxn.getDescription().trim().length() <= 0)
      commissionTxn.setDescription(desc);
    if (stockTxn != null && stockTxn.getDescription().trim().length() <= 0)
      stockTxn.setDescription(desc);
    if (origTxn.getDescription().trim().length() <= 0)
      origTxn.setDescription(desc);

    // Marks the splits' roles; commissionTxn is null here when there is no commission.
    TxnUtil.setSecurityPart(stockTxn);
    TxnUtil.setCommissionPart(commissionTxn);

    // The parent commit runs last, after all splits are complete.
    super.commitEdits();
  }

  /**
   * Price is stored as its text to keep the user's formatting; the amount is not stored and is
   * rebuilt by the document listener when shares and price are restored.
   */
  public StreamTable saveEdits() {
    StreamTable st = new StreamTable();
    if (dateField.getDate() != null) 
      st.put("intdate", dateField.getDateInt());
    // The tax date is saved only when separate tax dates are enabled.
    if (prefs.getBoolSetting("gen.separate_tax_date", false)
    	&& taxDateField.getDate() != null)
      st.put("inttax_date", taxDateField.getDateInt());
    if (getSelectedSecurity() != null) 
      st.put("security", getSelectedSecurity().getAccountNum());
    st.put("shares", numSharesField.getValue());
    st.put("price", priceField.getText());
    st.put("commission", commissionField.getValue());
    if (commissionAcctChoice.getSelectedAccount() != null)
      st.put("commission_acct", commissionAcctChoice.getSelectedAccount().getAccountNum());
    return st;
  }

  /**
   * Only keys present in the table are applied, and a null table does nothing; the price default
   * is "0", the decimal character, then "0", and a saved tax date is ignored while separate tax
   * dates are off.
   */
  public void setEdits(StreamTable st) {
    if (st == null) return;
    for (String key : st.keySet()) {
      if (key.equals("commission")) commissionField.setValue(st.getLong("commission", 0L));
      if (key.equals("price")) priceField.setText(st.getStr("price", "0"+dec+"0"));
      if (key.equals("intdate")) dateField.setDateInt(st.getInt("intdate", 0));
      if (key.equals("inttax_date") && prefs.getBoolSetting("gen.separate_tax_date", false)) 
    	  taxDateField.setDateInt(st.getInt("inttax_date", 0));
      if (key.equals("commission_acct")) commissionAcctChoice.setSelectedAccountItem(book.getAccountByNum(st.getInt(key, 0)));
      if (key.equals("security")) securityChoice.setSelectedAccountItem(book.getAccountByNum(st.getInt(key, 0)));
      if (key.equals("shares")) numSharesField.setValue(st.getLong(key, 0L));
    }
  }

}
