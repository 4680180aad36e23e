package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.CurrencySnapshot;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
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
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

/**
 * An editor for buying/selling securities.
 * Sets up the window for input, then commits the data to the book.
 */

public class InvestBuySellEditor
       extends InvestTxnEditor
       implements ItemListener, DocumentListener
{
	
  // whether the stock is selling or buying
  private boolean buying = true;
  
  // Labels
  private JLabel        numSharesLabel;
  private JCurrencyField numSharesField;
  private JLabel        priceLabel;
  private JRateField    priceField;  
  private JCurrencyField  shareValueField;
  private JLabel        commissionLabel;
  private JCurrencyField commissionField;

  // This is a combobox of expense accounts
  // Use Expense accounts since that's what splits will
  // be created in.
  private AccountChoice commissionAcctChoice;
  private RateEditor commissionRateField;
  
  private CurrencyTable currTable;
  
  private PelnoviaGUI mdGUI;

  private char dec;
  
  public InvestBuySellEditor (PelnoviaGUI gui, Account investAcct)
  {
    super (gui, investAcct);
    mdGUI = gui;
    currTable = book.getCurrencies();
    // determine the authorized decimal characters
    UserPreferences prefs = gui.getMain().getPreferences();
    dec = prefs.getDecimalChar();
    char otherDec = (dec == ',' ? '.' : ',');

    numSharesLabel = new JLabel(" ", SwingConstants.RIGHT);
    priceLabel = new JLabel(" ", SwingConstants.RIGHT);
    commissionLabel = new JLabel(" ", SwingConstants.RIGHT);
    commissionAcctChoice = new AccountChoice(book.getRootAccount(), gui);
    commissionAcctChoice.setShowExpenseAccounts(true);
    commissionAcctChoice.setCompactMode(true);
		commissionRateField = new RateEditor(gui.getMain(), book.getCurrencies());
    // numSharesField only accepts longs.
    numSharesField = new JCurrencyField( 
    	investAcct.getCurrencyType(), 
    	book.getCurrencies(),
    	dec, otherDec);
    numSharesField.setAllowQuickDecimal(false);
    numSharesField.updatePreferences(gui.getPreferences());

    // shareValueField only accepts longs
    shareValueField = new JCurrencyField( 
    	investAcct.getCurrencyType(), 
    	book.getCurrencies(),
    	dec, otherDec);
    shareValueField.setAllowQuickDecimal(false);
    shareValueField.updatePreferences(gui.getPreferences());
    // price is a double
    priceField = new JRateField(10, dec);

    // commission is a long
    commissionField = new JCurrencyField( 
    	investAcct.getCurrencyType(), 
    	book.getCurrencies(),
    	dec, otherDec);
    commissionField.updatePreferences(gui.getPreferences());

    // add the panels
    int y = 0;
    addField("sec_num_shares", numSharesField);
    addField("sec_price", priceField);
    addField("sec_amount", shareValueField);
    
    newSeparatedColumn(null);
    
    addField("sec_commission", commissionField);
    addField(null, commissionAcctChoice);
    addField(null, commissionRateField);

    commissionAcctChoice.addItemListener(this);
    commissionAcctChoice.setOpaque(false);
    

    // add the document listeners
    numSharesField.getDocument().addDocumentListener(this);
    shareValueField.getDocument().addDocumentListener(this);
    priceField.getDocument().addDocumentListener(this);
    
    setLabels();
    commissionAcctSelected();
  }

	private boolean updating = false;

  public void insertUpdate (DocumentEvent e)
  {
	  if (updating) {
		return;
	  }
	  // The flag stops re-entry: setting one field from here fires this listener again on the
	  // other field's document, which would otherwise loop between shares, price and amount.
	  updating = true;
    try
    {
      Document doc = e.getDocument();
      String docText = doc.getText(0, doc.getLength());
      if (doc == numSharesField.getDocument())
      {				
        // update shareValueField
        long numShares = numSharesField.parseValue(docText);
        priceField.getValue();
        // The typed price is a user rate; it is turned into a raw rate between the two currencies
        // before being multiplied by the raw share count.
        double adjPrice = CurrencyUtil.getRawRate(
        	investAccount.getCurrencyType(), 
        	numSharesField.getCurrencyType(), 
        	priceField.getValue());
        shareValueField.setValue(Math.round(numShares * adjPrice));
      } else if (doc == priceField.getDocument())
      {
        // update shareValueField
        long numShares = numSharesField.getValue();
        priceField.parseValue(docText);
        double adjPrice = CurrencyUtil.getRawRate(
        	investAccount.getCurrencyType(), 
        	numSharesField.getCurrencyType(), 
        	priceField.getValue());
        shareValueField.setValue(Math.round(numShares * adjPrice));
      } else if (doc == shareValueField.getDocument())
      {
        
        // shareValueField is treated differently as it uses 
        // dollars, not shares.        
        long numShares = numSharesField.getValue();
        long shareValue = shareValueField.parseValue(docText);        
        // Zero shares or zero value gives no usable price (and zero shares would divide by zero),
        // so the price field is left as it is.
        if (numShares == 0 || shareValue == 0) {
          return;
        }
        // Price is value per share, e.g. 150000 value over 100 shares gives 1500 per share in raw
        // units, then converted to the rate the user sees.
        double userPrice = CurrencyUtil.getUserRate(
        	numSharesField.getCurrencyType(), 
        	investAccount.getCurrencyType(), 
        	(double)shareValue/numShares);
        priceField.setValue(userPrice);
      }
    } catch (Exception ex)
    {
      // invalid number. Just don't update.
      System.err.println("Invalid value: " + ex);
      return;
    } finally {
    	// Cleared in finally so a parse failure or the early return on zero input never leaves the
    	// listeners permanently disabled.
    	updating = false;
    }
  }

  public void changedUpdate (DocumentEvent e)
  {
  }

  public void removeUpdate (DocumentEvent e)
  {
    // Deletions recalculate exactly like insertions, so clearing a digit updates the dependent
    // field too.
    insertUpdate(e);
  }

  public void setBuying (boolean newBuying)
  {
    buying = newBuying;
  }

  public void itemStateChanged (ItemEvent evt)
  {
    commissionAcctSelected();
  }

  protected void securitySelected ()
  {
  	if (securityChoice==null) {
  		return;
  	}
    Account secAcct = securityChoice.getSelectedAccount();
    if (secAcct==null) {
    	return;
    }
    
    // if we're editing an existing txn, we shouldn't update
    // the price.
    if (origTxn == null) {
    	return;
    } else if (origTxn.getOldTxnID()>=0) {
    	return;
    }
    
		double rate = CurrencyTable.getUserRate(
			investAccount.getCurrencyType(), 
			secAcct.getCurrencyType());
		// A zero rate means no price is known; it is shown as 0 instead of dividing by zero.
		if (rate!=0) {
			priceField.setValue(1.0/rate);
		} else {
			priceField.setValue(0.0);
		}  
		// Called last so the base class sees the price already filled in.
		super.securitySelected();  
  }
  
  /** 
	 *  updates the commission rate pane to show the correct
	 *  currency rate for the selected account
	 */
  private void commissionAcctSelected () {
  	Account commissionAcct = commissionAcctChoice.getSelectedAccount();
  	if (commissionAcct==null) {
  		commissionField.setEnabled(false);
  		commissionRateField.setEnabled(false);
  	} else {
  		CurrencyType investCurr = investAccount.getCurrencyType();
  		CurrencyType commCurr = commissionAcct.getCurrencyType();
  		// A rate is only needed when the commission account uses a different currency; otherwise
  		// it is fixed at 1.0 and the rate field is locked.
  		if (investCurr!=commCurr && investCurr!=null && commCurr!=null) {
				// use latest rate
				double newValue = commissionRateField.getValue();
				long date = dateField.getDate().getTime();
				// The rate is looked up for the transaction date rather than today.
				double newRate = currTable.getUserRate(investCurr, commCurr, date);
				commissionRateField.setValue(investCurr, commCurr, newRate);
				commissionRateField.setEnabled(true);
  		} else {
  			commissionRateField.setEnabled(false);
  			commissionRateField.setValue(investCurr, investCurr, 1.0);
  		}
  		commissionField.setEnabled(true);
  	}
  }
  
  public void goneAway () {
    commissionAcctChoice.goneAway();
    super.goneAway();
  }

  protected void setLabels()
  {
    super.setLabels();

    if (numSharesLabel != null)
    {
      numSharesLabel.setText(mdGUI.getStr("sec_num_shares"));
    }
    if (priceLabel != null)
    {
      priceLabel.setText(mdGUI.getStr("sec_price"));
    }
    if (commissionLabel != null)
    {
      commissionLabel.setText(mdGUI.getStr("sec_commission"));
    }
  }

  protected void populateFields()
  {
    Account fromAccount = workingTxn.getAccount();
    SplitTxn stockTxn = TxnUtil.getSecurityPart(workingTxn);
    SplitTxn commissionTxn = TxnUtil.getCommissionPart(workingTxn);
    Account stockAcct=null;
    if (stockTxn!=null) {
    	stockAcct = stockTxn.getAccount();
    }
    if (stockAcct==null) {
    	stockAcct = getSelectedSecurity();
    }
    // populate commission field
    if (commissionTxn == null)
    {
      // Without an existing commission split the default account is selected and the commission
      // reset to zero, so stale values from an earlier edit are not shown.
      commissionAcctChoice.selectDefaultItem();
      commissionAcctSelected();
      commissionField.setValue(0);
    } else
    {
    	commissionAcctChoice.setSelectedAccountItem(commissionTxn.getAccount());
      // Called directly because selecting programmatically may not run the same path as the item
      // listener, and the rate field must match the account before the amount is set.
      commissionAcctSelected();
      commissionField.setValue(commissionTxn.getValue());
    }

    if (stockAcct!=null) {    	
    	numSharesField.setCurrencyType(stockAcct.getCurrencyType());
    }
    // populate stockTxn Fields
    if (stockTxn == null)
    {
      numSharesField.setValue(0);
      shareValueField.setValue(0);
      if (stockAcct!=null) {
	    	double rate = CurrencyTable.getUserRate(
	    		fromAccount.getCurrencyType(), 
	    		stockAcct.getCurrencyType());
	    	if (rate==0) {
	    		priceField.setValue(0);
	    	} else {
	    		priceField.setValue(1.0 / rate);
	    	}
      } else {
      	priceField.setValue(1.0);
      }
    } else
    {
    	// (amt*rate) / (amt*user_rate) = 1/rate
    	double rate = stockTxn.getRate();
    	rate = CurrencyTable.getUserRate(
    		fromAccount.getCurrencyType(), 
    		stockAcct.getCurrencyType(), 
    		rate);
    	if (rate==0) {
    		priceField.setValue(0);
    	} else {
    		priceField.setValue(1/rate);
    	}

      // Stored values carry the direction of the trade, so signs are flipped to always show
      // positive shares and amount to the user.
      numSharesField.setValue(
        buying? stockTxn.getValue() : -stockTxn.getValue());
      shareValueField.setValue(
        buying? -stockTxn.getParentAmount() : stockTxn.getParentAmount());
    }
  }

  public void commitEdits ()
  {
    // Get the choice of security
    Account securityAccount = securityChoice.getSelectedAccount();
    if (securityAccount == null)
    {
      mdGUI.showErrorMessage(mdGUI.getStr("no_sec_selected_err"));
      return;
    }

    String sellTag = "";

        // make sure they can sell
        // if they're not "buying" then they are "selling" which could be either
        // "selling" or "shorting"
        // let them sell anything that has been purchased on or before
        // the transaction date.
        boolean dateCheck = false;
        // A sale is only allowed if some buy, buy/sell transfer or dividend added shares to this
        // security on or before the transaction date.
        int txnDate = super.getTxnDateInt();
        if (!buying)
        {
          for (AbstractTxn atxn : book.getTransactionSet().getTransactionsForAccount(securityAccount))
          {
            String type = atxn.getParentTxn().getTransferType();
          	if (
          			(type.equals("xfrtp_buysell")
	             || type.equals("xfrtp_buysellxfr")
	             || type.equals("xfrtp_dividend")
          	   ) && atxn.getValue() > 0L
              && atxn.getDateInt() <= txnDate
          )
            {
              dateCheck = true;
              break;
            }
          }
          if (!dateCheck)
          {
            mdGUI.showErrorMessage(mdGUI.getStr("no_shares_date"));
            return;
          }
        }
    
    Account investAccount = origTxn.getAccount();
    String txnType = "xfrtp_buysell";
    SplitTxn stockTxn = TxnUtil.getSecurityPart(origTxn);
    SplitTxn commissionTxn = TxnUtil.getCommissionPart(origTxn);


    // The shares already recorded by this transaction are backed out so editing an existing sale
    // is not counted twice against the balance.
    long originalShares = stockTxn == null ? 0 : stockTxn.getValue();
    long numShares = numSharesField.getValue();
    long shareValue = shareValueField.getValue();
    long originalShareBal = securityAccount.getBalance();

    // so that the sign is correct
    if (buying)
    {
      numShares = -numShares;
      shareValue = -shareValue;
    }
    
    // new share bal is calculated by subing original shares, and adding to new shares
    long newShareBal = originalShareBal - originalShares - numShares;

    
    // check for shorting before  
  		if (origTxn.getOldTxnID() < 0)
  		{
  			if (originalShareBal < 0 && numShares < 0)
    		{
    			// if they are already shorted
    			// and they are trying to buy.
    			// possible recover short
    			mdGUI.showErrorMessage(mdGUI.getStr("sec_buywhenshort_msg"));
    			long origNumShares = numShares;
    			// Both values are negative here, so max keeps the smaller purchase, limited to
    			// covering the existing short; the amount is scaled by the same ratio.
    			numShares = Math.max(originalShareBal, numShares);
    			shareValue = Math.round(shareValue * ((double)numShares/origNumShares));
    			txnType = "xfrtp_shortcover";
    		} else if (originalShareBal <= 0 && numShares > 0)
    		{
    			// if they are not shorted or even
    			// and they are trying to buy.
    			// possible recover short
    			mdGUI.showErrorMessage(mdGUI.getStr("sec_positivecover_msg"));
    			txnType = "xfrtp_shortcover";
    		} else if (originalShareBal > 0 && numShares > originalShareBal)
    		{
    			// if they are positive shares and they are trying to oversell
    			// recalculate so they sell everything they can
    			mdGUI.showErrorMessage(mdGUI.getStr("sec_oversell_msg"));
    			// An oversell is cut down to the shares held, e.g. selling 150 of 100 held becomes
    			// 100 shares and two thirds of the entered amount.
    			long origNumShares = numShares;
    			numShares = originalShareBal;
    			shareValue = Math.round(shareValue * ((double)numShares/origNumShares));
    		}
  		}

    // see if we're selling, if so, see if we need a cost basis tag
    boolean allocated = false;
    // Lot selection applies only to sales in securities that do not use average cost.
    if (!buying && !securityAccount.getUsesAverageCost())
    {
      // go ahead and always parse the tag for a new txn
      Hashtable<String, Long> tagTable = TxnUtil.parseCostBasisTag(stockTxn);
      long tagShares = TxnUtil.getNumShares(stockTxn);

      // but only give the dialog if it does not match the original
      if (tagShares != numShares)
      {
        LightLotIDPanel lp =
						new LightLotIDPanel(txnDate, priceField.getValue(),
	            numShares, origTxn.getUUID(), tagTable, securityAccount, mdGUI);
        lp.setVisible(true);

        // if they didn't pick a tag and clicked cancel
        // then return
        if (lp.wasCancelled())
        {
          return;
        }
        allocated = true;
        sellTag = lp.getTag();
      }
    }

    // update stockTxn field
    if (stockTxn == null)
    {
      stockTxn = SplitTxn.makeSplitTxn(origTxn, 0, 0, 1.0, securityAccount, "", -1, (byte) 40);
      origTxn.addSplit(stockTxn);
    }

    // update commissionField
    if (commissionField.getValue() != 0)
    {
      Account commissionAcct = commissionAcctChoice.getSelectedAccount();
      if (commissionAcct == null)
      {
        throw new NullPointerException();
      }
      if (commissionTxn == null)
      {
        commissionTxn = SplitTxn.makeSplitTxn(origTxn, (long)0, 1.0, commissionAcct, "", -1, (byte) 40);
        origTxn.addSplit(commissionTxn);
      }
      commissionTxn.setAccount(commissionAcct);

      // for the txn.amount, the txn value is in terms of the txn currency.
      // for the txn.value, it's in terms of the *txn.acount* currency
      // so convert the value and put it on the amount.
      // use the commission rate rather than just the txn rate
      CurrencyType otherCurrency = 
      	commissionAcct.getCurrencyType();
      double rate = CurrencyTable.getRawRate(
      	otherCurrency, 
      	investAccount.getCurrencyType(),
      	commissionRateField.getValue());
      // For the same currency the rate is forced to exactly 1.0 so the commission converts without
      // rounding error.
      if (commissionAcct.getCurrencyType() == investAccount.getCurrencyType()) {
      	// it looks like we might need a little precision in 
	      // some cases so set the rate directly
    	  rate = 1.0;
      }
      long commissionAmt = commissionField.getValue();
	    // The commission value is in the commission account's currency and divided by the raw rate
	    // to get the amount in the investment account's currency.
	    long dollarVal = Math.round(commissionAmt/rate);
    	commissionTxn.setAmount(commissionAmt, dollarVal);
    }
    else
    {
      // A zero commission removes any existing commission split instead of keeping a zero-value
      // one.
      if (commissionTxn != null)
      {
				origTxn.removeSplit(commissionTxn);
      }
    }
    
    double price = priceField.getValue();    
    // A zero price is replaced by a tiny one because the stored rate is its inverse and would
    // otherwise divide by zero.
    if (price==0.0) {
    	price = 0.0001;
    }
    
    CurrencyType security = securityAccount.getCurrencyType();
    
    // we store the "per unit" price as a user rate on the security
    // so convert to currency of the user price (which may not be
    // root)
    double secPrice = price;
    int date = dateField.getDateInt();
    // Security prices are stored relative to the root currency, so a price entered in another
    // investment currency is converted first.
    if (!investAccount.getCurrencyType().equals(
    		book.getRootAccount().getCurrencyType())) 
    {
    	double newRate = CurrencyUtil.getUserRate(
    		investAccount.getCurrencyType(),
    		book.getRootAccount().getCurrencyType());
    	secPrice = secPrice*newRate;
    }

    long longDate = Util.convertIntDateToLong(date).getTime();
    // The security's current price is only replaced when this transaction is newer than the date
    // of the last price set.
    if (security.getLongParameter("price_date", 0)<longDate) {
      security.setUserRate(1.0/secPrice);
      security.setParameter("price_date", longDate);
    }
    boolean needSnapshot = true;
    // A snapshot is added only if none exists for this date, so an existing price history entry is
    // never overwritten.
    for (CurrencySnapshot snap: security.getSnapshots()) {
    	if (date==snap.getDateInt()) {
    		needSnapshot = false;
    		break;
    	}
    }
    if (needSnapshot) {
      security.setSnapshotInt(date, 1.0 / secPrice).syncItem();
    }
    
    // now we need to convert this rate to the price in the 
    // investment accounts currency
    price = CurrencyTable.getRawRate(
    	securityAccount.getCurrencyType(), 
    	investAccount.getCurrencyType(),
    	1.0/price);
    
    // update stockTxn field
    stockTxn.setAccount(securityAccount);    
    // create a default description for txn
	  String desc = getDescriptionForTxn(numShares, txnType);
	  // The split value is the negated amount so it balances against the share direction set
	  // above.
	  stockTxn.setAmount(numShares, price, -shareValue);
	  if (!securityAccount.getUsesAverageCost() && allocated)
	  {
	  	stockTxn.setParameter("cost_basis", sellTag);
	  }

    // set the transaction type
    origTxn.setTransferType(txnType);

    // update the descriptions if they are blank
      if (commissionTxn != null && commissionTxn.getDescription().trim().length() <= 0)
      {
        commissionTxn.setDescription(desc);
      }
      if (stockTxn != null && stockTxn.getDescription().trim().length() <= 0)
      {
        stockTxn.setDescription(desc);
      }
      if (origTxn.getDescription().trim().length() <= 0)
      {
        origTxn.setDescription(desc);
      }
    

    // These are registered after every split change so the transaction marks the current security
    // and commission parts, including a null commission when it was removed.
    TxnUtil.setSecurityPart(stockTxn);
    TxnUtil.setCommissionPart(commissionTxn);
    // call super to create, add and save
    super.commitEdits();
  }

  public StreamTable saveEdits ()
  {
    StreamTable st = new StreamTable();

    if (dateField.getDate() != null)
    {
      st.put("intdate", dateField.getDateInt());
    }

    if (prefs.getBoolSetting("gen.separate_tax_date", false) && taxDateField.getDate() != null)
    {
      st.put("inttax_date", taxDateField.getDateInt());
    }
    if (getSelectedSecurity() != null)
    {
      st.put("security", getSelectedSecurity().getAccountNum());
    }
    st.put("shares", numSharesField.getValue());
    // The price is saved as entered text to keep the user's formatting and precision.
    st.put("price", priceField.getText());
    st.put("commission", commissionField.getValue());


    if (commissionAcctChoice.getSelectedAccount() != null)
    {
      st.put("commission_acct", commissionAcctChoice.getSelectedAccount().getAccountNum());
    }

    return st;
  }

  public void setEdits (StreamTable st)
  {
    if (st == null)
    {
      return;
    }

    Enumeration e = st.keys();

    // loop through the saved keys and restore each field
    Object obj;

    while (e.hasMoreElements())
    {
      obj = e.nextElement();

      if (obj.equals("commission"))
      {
        commissionField.setValue(st.getLong("commission", 0));
      }

			if (obj.equals("price"))
      {
        // The fallback is zero written with the user's decimal character so the rate field can
        // parse it.
        priceField.setText(st.getStr("price", "0"+dec+"0"));
      }
      
      if (obj.equals("intdate"))
      {
        dateField.setDateInt(st.getInt("intdate", 0));
      }

      // A saved tax date is only restored while the separate tax date setting is on, matching how
      // it was saved.
      if (obj.equals("inttax_date") && prefs.getBoolSetting("gen.separate_tax_date", false))
      {
        taxDateField.setDateInt(st.getInt("inttax_date", 0));
      }
      if (obj.equals("commission_acct"))
      {
        commissionAcctChoice.setSelectedAccountItem(book.getAccountByNum(st.getInt(obj, 0)));
      }
      if (obj.equals("security"))
      {
        securityChoice.setSelectedAccountItem(book.getAccountByNum(st.getInt(obj, 0)));
      }
      if (obj.equals("shares"))
      {
        numSharesField.setValue(st.getLong(obj, 0));
      }
    }
  }
}
