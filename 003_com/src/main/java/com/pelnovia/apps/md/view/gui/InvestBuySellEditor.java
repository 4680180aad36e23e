/*
 * Drives the editor for a buy or sell investment transaction, with fields for share count, price,
 * total value and a commission amount, account and exchange rate. Document listeners keep the
 * share count, price and value fields in step, and a shared updating flag stops their programmatic
 * updates from feeding back. populateFields loads the fields from the working transaction's
 * security and commission splits. commitEdits checks the sale date and the share balance, builds
 * or updates the splits on the original transaction, records the price on the security's currency
 * and then hands off to the superclass. saveEdits and setEdits carry field values through a
 * StreamTable keyed by name.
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
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.awt.JRateField;
import com.pelnovia.util.StreamTable;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/**
 * Listens to the commission account chooser through ItemListener and to the share count, price and
 * value documents through DocumentListener.
 */
public class InvestBuySellEditor extends InvestTxnEditor implements ItemListener, DocumentListener {

  /**
   * Starts as true. It picks BUY or SELL in commitEdits and decides which stored values are
   * negated in populateFields and commitEdits.
   */
  private boolean    buying = true;
  private JLabel     numSharesLabel;
  private JCurrencyField   numSharesField;
  private JLabel     priceLabel;
  private JRateField    priceField;
  private JCurrencyField     shareValueField;
  private JLabel     commissionLabel;
  private JCurrencyField   commissionField;
  private RateEditor commissionRateField;
  private AccountChoice   commissionAcctChoice;
  private CurrencyTable    currTable;
  private PelnoviaGUI    mdGUI;
  /**
   * Decimal separator from the user preferences; the other of comma and period is passed to each
   * currency field with it.
   */
  private char         dec;

  public InvestBuySellEditor(PelnoviaGUI paramMDGUI, Account acct) {
    super(paramMDGUI, acct);
    this.mdGUI = paramMDGUI;
    UserPreferences localPreferences = paramMDGUI.getMain().getPreferences();
    this.dec = localPreferences.getDecimalChar();
    // The separator that is not the decimal one: if dec is ',' this is '.', otherwise ','.
    char c = ((this.dec == ',') ? '.' : ',');
    this.numSharesLabel = new JLabel(" ", 4);
    this.priceLabel = new JLabel(" ", 4);
    this.commissionLabel = new JLabel(" ", 4);
    this.commissionAcctChoice = new AccountChoice(this.book.getRootAccount(), paramMDGUI);
    this.commissionAcctChoice.setShowExpenseAccounts(true);
    this.commissionAcctChoice.setCompactMode(true);
    this.commissionRateField = new RateEditor(paramMDGUI.getMain(), this.book.getCurrencies());
    this.numSharesField = new JCurrencyField(acct.getCurrencyType(), this.book.getCurrencies(), this.dec, c);
    this.numSharesField.setAllowQuickDecimal(false);
    this.numSharesField.updatePreferences(paramMDGUI.getPreferences());
    this.shareValueField = new JCurrencyField(acct.getCurrencyType(), this.book.getCurrencies(), this.dec, c);
    this.shareValueField.setAllowQuickDecimal(false);
    this.shareValueField.updatePreferences(paramMDGUI.getPreferences());
    this.priceField = new JRateField(10, this.dec);
    this.commissionField = new JCurrencyField(acct.getCurrencyType(), this.book.getCurrencies(), this.dec, c);
    this.commissionField.updatePreferences(paramMDGUI.getPreferences());
    int i = 0;
        addField("sec_num_shares", this.numSharesField);
        addField("sec_price", this.priceField);
        addField("sec_amount", this.shareValueField);
    newSeparatedColumn(null);
        addField("sec_commission", this.commissionField);
        addField(null, this.commissionAcctChoice);
        addField(null, this.commissionRateField);
    // Any change of commission account re-runs commissionAcctSelected through itemStateChanged.
    this.commissionAcctChoice.addItemListener(this);
    this.commissionAcctChoice.setOpaque(false);


    // Add a listener for the number of shares field so we know when the user
    // has modified the shares field.  Share Value will be updated as appropriate
    this.numSharesField.getDocument().addDocumentListener(this);

    // Add a listener for the share value field so we know when the user
    // has modified the amount field.
    shareValueField.getDocument().addDocumentListener(this);

    // Add a listener for the price field so we know when the user
    // has modified the price field.
    priceField.getDocument().addDocumentListener(this);
    // Runs once after all fields exist, so the labels are set and the rate field's enabled state
    // matches the initial commission account before any user change.
    setLabels();
    commissionAcctSelected();
  }

  /**
   * Reentry guard for insertUpdate. Setting one field from another fires that field's document
   * listener, which calls back into insertUpdate; the flag makes that nested call return at once,
   * so only the field the user edited drives the update.
   */
  private boolean updating = false;
  /**
   * Gives notification that there was an insert into the document.
   */
  public void insertUpdate(DocumentEvent e) {
   if (updating) {
    return;
   }
   updating = true;
   try {
     Document doc = e.getDocument();
     // Parses the edited document's full current text rather than only the inserted piece.
     String docText=doc.getText(0,doc.getLength());
     if(doc == numSharesField.getDocument()) {
       long numShares = numSharesField.parseValue(docText);
       priceField.getValue();
       // Converts the price between the investment account's and the share field's currencies,
       // then rounds shares times price into the value field; for example 1000 raw share units at
       // an adjusted 2.5 gives 2500.
       double adjPrice = CurrencyUtil.getRawRate(investAccount.getCurrencyType(),numSharesField.getCurrencyType(),priceField.getValue());
       shareValueField.setValue(Math.round(numShares*adjPrice));
     } else if(doc == priceField.getDocument()) {
       long numShares = numSharesField.getValue();
       priceField.parseValue(docText);
       double adjPrice = CurrencyUtil.getRawRate(investAccount.getCurrencyType(),numSharesField.getCurrencyType(),priceField.getValue());
       shareValueField.setValue(Math.round(numShares*adjPrice));
     } else if(doc == shareValueField.getDocument()) {
       long numShares = numSharesField.getValue();
       long shareValue = shareValueField.parseValue(docText);
       // Price is derived from value divided by shares only when both are nonzero, which avoids
       // dividing by zero; for example a value of 5000 over 200 shares gives a raw ratio of 25.0
       // before getUserRate converts it. Otherwise the price is left unchanged.
       if(numShares != 0L && shareValue != 0L) {
         double userPrice = CurrencyUtil.getUserRate(numSharesField.getCurrencyType(),investAccount.getCurrencyType(),shareValue/(double)numShares);
         priceField.setValue(userPrice);
       }
     }
   } catch (Exception e2) {
    System.err.println("Invalid value: " + e2);
   } finally {
    // Cleared in finally so a parse failure cannot leave the listeners disabled for good.
    updating = false;
   }
  }

  /**
   * Gives notification that an attribute or set of attributes changed.
   */
  public void changedUpdate(DocumentEvent e) {

  }

  /**
   * Gives notification that a portion of the document has been
   * removed.  The range is given in terms of what the view last
   * saw (that is, before updating sticky positions).
   */
  public void removeUpdate(DocumentEvent e) {
    // Deletions are handled like insertions: the whole text is reparsed, so clearing digits also
    // recomputes the dependent field.
    insertUpdate(e);
  }
  /**
   * Set whether the user is purchasing or selling shares.  This affects
   * the sign of the quantity.
   */
  public void setBuying(boolean isBuying) {
    // Only stores the flag; the fields are not refreshed until populateFields or commitEdits reads
    // it.
    this.buying = isBuying;
  }
  /**
   * Invoked when an item has been selected or deselected.
   */
  public void itemStateChanged(ItemEvent paramItemEvent)
  {
    commissionAcctSelected();
  }

  /** Invoked when the security is selected */
  protected void securitySelected()
  {
    // Each early return also skips super.securitySelected.
    if (this.securityChoice == null) {
      return;
    }

    Account localAcct = this.securityChoice.getSelectedAccount();
    if (localAcct == null) {
      return;
    }

    if (this.origTxn == null) {
      return;
    }

    // A default price is filled in only when the original transaction's old ID is negative, the
    // same condition commitEdits uses for its balance checks.
    if (this.origTxn.getOldTxnID() >= 0L) {
      return;
    }

    // The price is shown as the inverse of the rate between the two currencies, for example a rate
    // of 0.04 gives a price of 25; a zero rate gives a price of 0 instead of dividing by zero.
    double rate = CurrencyTable.getUserRate(
      this.investAccount.getCurrencyType(), localAcct.getCurrencyType());
    if (rate != 0.0)
      this.priceField.setValue(1.0 / rate);
    else {
      this.priceField.setValue(0.0);
    }

    super.securitySelected();
  }


  /** Invoked when the commission account is selected */
  private void commissionAcctSelected()
  {
    // With no commission account, the commission amount and rate cannot be edited.
    Account localAcct = this.commissionAcctChoice.getSelectedAccount();
    if (localAcct == null) {
      this.commissionField.setEnabled(false);
      this.commissionRateField.setEnabled(false);
    }
    else {
      CurrencyType currType = this.investAccount.getCurrencyType();
      CurrencyType localCurrencyType1 = localAcct.getCurrencyType();
      // The rate is editable only when both currencies are known and differ, and it is looked up
      // for the transaction date. Otherwise it is fixed at 1.0 from the account's currency to
      // itself.
      if ((currType != localCurrencyType1) &&
        (currType != null) &&
        (localCurrencyType1 != null))
      {
        this.commissionRateField.getValue();
        long date = this.dateField.getDate().getTime();
        CurrencyTable currTable = this.currTable;
        double newValue = CurrencyTable.getUserRate(
            currType,
            localCurrencyType1, date);
        this.commissionRateField.setValue(currType, localCurrencyType1, newValue);
        this.commissionRateField.setEnabled(true);
      }
      else {
        this.commissionRateField.setEnabled(false);
        this.commissionRateField.setValue(currType, currType, 1.0D);
      }
      // The commission amount is enabled whenever an account is selected, whether or not the
      // currencies differ.
      this.commissionField.setEnabled(true);
    }
  }
  /**
   * Called when the user is no longer
   * interested in this editor, and it should be released. The editor will
   * be asked to save its state before this method is called.
   */
  public void goneAway()
  {
    // Releases the commission account chooser before the superclass releases its own parts.
    this.commissionAcctChoice.goneAway();


    super.goneAway();
  }

  /**
   * Used when the language changes to allow this dialog to change
   * its language.
   */
  protected void setLabels() {
    super.setLabels();
    // The null checks let this run while the labels are not yet assigned.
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

  /** Called when the transaction is to be edited */
  protected void populateFields()
  {
    // Reads from the working transaction, while commitEdits writes to the original transaction.
    Account accountLocal = (Account)this.workingTxn.getAccount();
    SplitTxn stockTxnSplit = TxnUtil.getSecurityPart(this.workingTxn);
    SplitTxn commissionSplit = TxnUtil.getCommissionPart(this.workingTxn);

    Account stockAcct = null;
    if (stockTxnSplit != null) {
      stockAcct = stockTxnSplit.getAccount();
    }
    // With no security split, the security currently chosen in the editor is used.
    if (stockAcct == null) {
      stockAcct = getSelectedSecurity();
    }
    // commissionAcctSelected is called directly after each selection so the rate field follows the
    // chosen account whether or not the selection fires an item event.
    if (commissionSplit == null) {
      this.commissionAcctChoice.selectDefaultItem();
      commissionAcctSelected();
      this.commissionField.setValue(0L);
    }
    else {
      this.commissionAcctChoice.setSelectedAccountItem(commissionSplit.getAccount());
      commissionAcctSelected();
      this.commissionField.setValue(commissionSplit.getValue());
    }

    if (stockAcct != null) {
      // Share counts are parsed and shown in the security's own currency from here on.
      this.numSharesField.setCurrencyType(stockAcct.getCurrencyType());
    }

    // With no security split the share count and value start at zero, and the price comes from the
    // current rate, or 1.0 when no security is known.
    if (stockTxnSplit == null)
    {
      this.numSharesField.setValue(0L);
      this.shareValueField.setValue(0L);
      if (stockAcct != null) {
        CurrencyTable currTable = this.currTable;
        double rate = CurrencyTable.getUserRate(
          accountLocal.getCurrencyType(), stockAcct.getCurrencyType());
        if (rate == 0.0)
          this.priceField.setValue(0.0);
        else
          this.priceField.setValue(1.0 / rate);
      }
      else {
        this.priceField.setValue(1.0D);
      }
    }
    else
    {
      // The split's stored rate is converted to a user rate and inverted into a price, with zero
      // mapped to a price of 0.
      double rate = stockTxnSplit.getRate();
      rate = CurrencyTable.getUserRate(
        accountLocal.getCurrencyType(), stockAcct.getCurrencyType(), rate);
      if (rate == 0.0)
        this.priceField.setValue(0.0);
      else {
        this.priceField.setValue(1.0 / rate);
      }
      // buying decides which of the split's share value and parent amount is negated for display.
      this.numSharesField.setValue(this.buying ? stockTxnSplit.getValue() : -stockTxnSplit.getValue());
      this.shareValueField.setValue(this.buying ? -stockTxnSplit.getParentAmount() : stockTxnSplit.getParentAmount());
    }
  }

  /**
   * Commit the edits made in this transaction.
   * It should also be possible to commit an edit of an editor in
   * the middle of creating a transaction, and have it saved as is.
   */
  public void commitEdits() {
    Account securityAccount = this.securityChoice.getSelectedAccount();
    if (securityAccount == null) {
      this.mdGUI.showErrorMessage(this.mdGUI.getStr("no_sec_selected_err"));
      return;
    }

    String sellTag = "";
    boolean dateCheck = false;

    int txnDate = super.getTxnDateInt();
// test to make sure they can only sell if they have a sufficient buy date
    if (!this.buying)
    {
      // A sale is allowed only if the security account has a buy, sell, dividend or reinvested
      // dividend with a positive value dated on or before this transaction.
      for (AbstractTxn atxn : this.book.getTransactionSet().getTransactionsForAccount(securityAccount)) {
          InvestTxnType type = atxn.getParentTxn().getInvestTxnType();
          if (((type.isBuy()) || (type.isSell()) || (type == InvestTxnType.DIVIDEND) || (type == InvestTxnType.DIVIDEND_REINVEST)) &&
              (atxn.getValue() > 0L) && (atxn.getDateInt() <= txnDate)) {
            dateCheck = true;
            break;
          }
      }

      if(!dateCheck) {
        this.mdGUI.showErrorMessage(this.mdGUI.getStr("no_shares_date"));
        return;
      }
    }

    Account investAccount = this.origTxn.getAccount();
    CurrencyType investAccountCurr = investAccount.getCurrencyType();

    InvestTxnType txnType = this.buying ? InvestTxnType.BUY : InvestTxnType.SELL;
    SplitTxn stockTxn = TxnUtil.getSecurityPart(this.origTxn);
    SplitTxn commissionTxn = TxnUtil.getCommissionPart(this.origTxn);

    // Shares already in an existing split are taken off the balance so that editing a transaction
    // does not count them twice.
    long originalShares = stockTxn == null ? 0L : stockTxn.getValue();
    long numShares = this.numSharesField.getValue();
    long shareValue = this.shareValueField.getValue();


    long originalShareBal = securityAccount.getBalance();


    // A buy is entered as positive numbers but stored negated, so from here on a negative
    // numShares means shares come in.
    if (this.buying) {
      numShares = -numShares;
      shareValue = -shareValue;
    }

    long newShareBal = originalShareBal - originalShares - numShares;
    // These balance checks run only when the old transaction ID is negative. Each one shows a
    // message and then goes on with the commit.
    if (this.origTxn.getOldTxnID() < 0L) {
      if ((originalShareBal < 0L) && (numShares < 0L))
      {
        this.mdGUI.showErrorMessage(this.mdGUI.getStr("sec_buywhenshort_msg"));
        long origNumShares = numShares;
        // Both numbers are negative here, so max keeps the smaller purchase. For example, with a
        // balance of -50 and a purchase of 80, numShares becomes -50, the value is scaled by 50/80
        // and the type becomes COVER.
        numShares = Math.max(originalShareBal, numShares);
        shareValue = Math.round(shareValue * ((double)numShares / origNumShares));
        txnType = InvestTxnType.COVER;
      } else if ((originalShareBal <= 0L) && (numShares > 0L))
      {
        this.mdGUI.showErrorMessage(this.mdGUI.getStr("sec_positivecover_msg"));
        // Selling with no positive balance is recorded as a SHORT rather than refused.
        txnType = InvestTxnType.SHORT;
      }
      else if ((originalShareBal > 0L) && (numShares > originalShareBal))
      {
        this.mdGUI.showErrorMessage(this.mdGUI.getStr("sec_oversell_msg"));
        long origNumShares = numShares;
        // A sale larger than the holding is cut to the balance, and the value is scaled to match;
        // for example, selling 40 with a balance of 30 keeps 30/40 of the value.
        numShares = originalShareBal;
        shareValue = Math.round(shareValue * ((double)numShares / origNumShares));
      }
    }

    boolean allocated = false;
    // Securities that do not use average cost need lots chosen when selling. The lot dialog opens
    // only if the share count tagged on the split differs from numShares, and cancelling it ends
    // the commit before any split is changed.
    if ((!this.buying) && (!securityAccount.getUsesAverageCost())) {
      Hashtable<String, Long> tagTable = TxnUtil.parseCostBasisTag(stockTxn);
      long tagShares = 0L;
      tagShares = TxnUtil.getNumShares(stockTxn);
      if (tagShares != numShares) {
        LightLotIDPanel lp = new LightLotIDPanel(txnDate, this.priceField.getValue(), numShares, this.origTxn.getUUID(), tagTable, securityAccount, this.mdGUI);
        lp.setVisible(true);
        if (lp.wasCancelled()) {
          return;
        }
        allocated = true;
        sellTag = lp.getTag();
      }

    }

    // A missing security split is created and attached before its amounts are set below.
    if (stockTxn == null) {
      stockTxn = SplitTxn.makeSplitTxn(this.origTxn, 0L, 0L, 1.0D, securityAccount, "", -1L, (byte)40);
      this.origTxn.addSplit(stockTxn);
    }


    // A nonzero commission gets a split, created if needed, pointed at the chosen account. A zero
    // commission removes any existing commission split.
    if ((this.commissionField.getValue() != 0L))
    {
      Account commissionAcct = this.commissionAcctChoice.getSelectedAccount();
      if (commissionAcct == null) {
        // A nonzero commission with no account ends the commit by throwing.
        throw new NullPointerException();
      }

      if (commissionTxn == null) {
        commissionTxn = SplitTxn.makeSplitTxn(this.origTxn, 0L, 1.0D, commissionAcct, "", -1L, (byte)40);
        this.origTxn.addSplit(commissionTxn);
      }

      commissionTxn.setAccount(commissionAcct);
      CurrencyType otherCurrency = commissionAcct.getCurrencyType();
      // The value in the investment currency is the commission divided by the rate, with the rate
      // forced to 1.0 for the same currency; for example, 1000 at a rate of 0.8 gives 1250.
      double rate = CurrencyTable.getRawRate(otherCurrency, investAccountCurr,
          this.commissionRateField.getValue());
      if (commissionAcct.getCurrencyType().equals(investAccountCurr)) {
        rate = 1.0D;
      }

      long commissionAmt = this.commissionField.getValue();
      long dollarVal = Math.round(commissionAmt / rate);
      commissionTxn.setAmount(commissionAmt, dollarVal);
    }

    else if (commissionTxn != null) {
      this.origTxn.removeSplit(commissionTxn);
    }

    double price = this.priceField.getValue();
    // A zero price is replaced by a tiny one so that the 1/price inversions below stay finite.
    if (price == 0.0) {
      price = 0.0001D;
    }

    CurrencyType security = securityAccount.getCurrencyType();
    double secPrice = price;
    int date = this.dateField.getDateInt();
    long longDate = Util.convertIntDateToLong(date).getTime();
    // The security's current rate changes only when this transaction is newer than the stored
    // price_date, so a backdated trade does not overwrite a later price. The rate is stored as
    // 1/price.
    if (security.getLongParameter("price_date", 0L) < longDate) {
      security.setRate(1.0D / secPrice, investAccountCurr);
      security.setParameter("price_date", longDate);
    }
    // A snapshot is added only when none exists for this date; an existing snapshot for the same
    // day is kept as it is.
    boolean needSnapshot = true;
    for (CurrencySnapshot snap : security.getSnapshots()) {
      if (date == snap.getDateInt()) {
        needSnapshot = false;
        break;
      }
    }
    if (needSnapshot) {
      security.setSnapshotInt(date, 1.0D / secPrice, investAccountCurr).syncItem();
    }



    // The price is turned into the raw rate form that the split stores.
    price = CurrencyTable.getRawRate(security, investAccountCurr, 1.0D / price);

    stockTxn.setAccount(securityAccount);
    String desc = getDescriptionForTxn(txnType);
    // The value is negated again here, so a buy's stored amount has the sign opposite to its share
    // count.
    stockTxn.setAmount(numShares, price, -shareValue);
    if ((!securityAccount.getUsesAverageCost()) && (allocated)) {
      stockTxn.setParameter("cost_basis", sellTag);
    }
    this.origTxn.setInvestTxnType(txnType);
    // Generated descriptions fill only the blank ones, so text the user entered is kept.
    if ((commissionTxn != null) && (commissionTxn.getDescription().trim().length() <= 0)) {
      commissionTxn.setDescription(desc);
    }
    if ((stockTxn != null) && (stockTxn.getDescription().trim().length() <= 0)) {
      stockTxn.setDescription(desc);
    }
    if (this.origTxn.getDescription().trim().length() <= 0) {
      this.origTxn.setDescription(desc);
    }
    // The splits are tagged with their roles before the superclass finishes the commit.
    TxnUtil.setSecurityPart(stockTxn);
    TxnUtil.setCommissionPart(commissionTxn);
    super.commitEdits();
  }

  /**
   * Retrieve edits made in this transaction to be used as an edit
   * of another transaction in the future. See setEdits() for more discussion.
   * @return The stored edit information.
   */
  public StreamTable saveEdits() {
    // Stores only the values that are present. The price is kept as its text, and the share value
    // is not stored at all.
    StreamTable st = new StreamTable();
    if(dateField.getDate()!=null) {
      st.put("intdate",dateField.getDateInt());
    }
    // The tax date is saved only when the separate tax date setting is on.
    if(((prefs.getBoolSetting("gen.separate_tax_date",false))&&(taxDateField.getDate()!=null))) {
        st.put("inttax_date",taxDateField.getDateInt());
    }
    if(getSelectedSecurity()!=null)
    {
      st.put("security", getSelectedSecurity().getAccountNum());
    }
    st.put("shares", numSharesField.getValue());
    st.put("price",priceField.getText());
    st.put("commission",commissionField.getValue());
    if(commissionAcctChoice.getSelectedAccount()!=null) {
      st.put("commission_acct",commissionAcctChoice.getSelectedAccount().getAccountNum());
    }
    return st;
  }

  /**
   * Set the edits made in this transaction to be used as an edit
   * of another transaction in the future.  Does nothing if null is passed.
   * @param st The last result returned by saveEdits(), or null.
   */
  public void setEdits(StreamTable st)
  {
    if(st==null) {
      return;
    }
    // Keys are applied in the table's enumeration order. Setting shares or price goes through the
    // document listeners, which recompute the share value.
    for(Enumeration e=st.keys();e.hasMoreElements();) {
       Object obj = e.nextElement();
       if(obj.equals("commission"))          commissionField.setValue(st.getLong("commission",0L));
       // With no saved price, the default text is zero with the user's decimal separator, for
       // example "0,0" when the separator is a comma.
       if(obj.equals("price"))           priceField.setText(st.getStr("price","0" + this.dec + "0"));
       if(obj.equals("intdate"))           dateField.setDateInt(st.getInt("intdate",0));
       if(obj.equals("inttax_date")&&prefs.getBoolSetting("gen.separate_tax_date",false))
                                         taxDateField.setDateInt(st.getInt("inttax_date",0));
       // Accounts are saved by number and looked up again in the book.
       if(obj.equals("commission_acct")) commissionAcctChoice.setSelectedAccountItem(book.getAccountByNum(st.getInt(obj,0)));
       if(obj.equals("security"))            securityChoice.setSelectedAccountItem(book.getAccountByNum(st.getInt(obj,0)));
       if(obj.equals("shares"))              numSharesField.setValue(st.getLong(obj,0L));
    }
  }

}
