/*
 * Edits a dividend that is booked from an income account and passed straight on to another
 * account, as a transaction of an investment account. The constructor lays out two columns: the
 * transfer account with its rate, then the amount with the income account and its rate. Each rate
 * editor is switched on or off by a selection handler as accounts change. populateFields copies
 * the security, income and transfer splits of the working transaction into these controls, and
 * commitEdits writes the controls back into the original transaction, creating any missing split,
 * before the superclass runs. saveEdits and setEdits store and restore the form as a StreamTable
 * under short string keys.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.InvestTxnType;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.awt.JCurrencyField;
import com.zaltaria.util.StreamTable;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

/** An editor to enter a dividend for an investment account
 * that is transferred to another account. */
public class InvestDividendXfrEditor
	extends InvestTxnEditor
	implements ItemListener {

	// Labels
    private JLabel
		amountLabel;
  
  	// Editor Components
    private JCurrencyField amountField;
  	private AccountChoice dividendAcctChoice;
  	private RateEditor rateField;
  	private JLabel xfrAcctLabel;
    private JLabel
      xfrLabel;
 	private RateEditor xfrRateField;
	private AccountChoice xfrAcctChoice;

	private CurrencyTable currTable = null;

	// CONSTRUCTOR ===============================================================
  	private char dec;  	
	public InvestDividendXfrEditor(PelnoviaGUI mdGUI, Account investAccount) {
		super(mdGUI,investAccount);
									
		UserPreferences prefs = mdGUI.getMain().getPreferences();
		dec = prefs.getDecimalChar();
		// The grouping character is the other one of ',' and '.'; for example, a decimal ',' gives
		// '.' for grouping, and any other decimal character gives ','.
		char com = dec==',' ? '.' : ',';

    	// Root to choose from
		Account rootAccount = investAccount.getRootAccount();
		
		currTable = book.getCurrencies();

		// labels
		amountLabel = new JLabel(" ",SwingConstants.RIGHT);
		
		// dividend acct 
    	dividendAcctChoice = new AccountChoice(rootAccount, mdGUI);
		// The dividend source list is set to show income accounts, in the same compact mode as the
		// transfer choice.
		dividendAcctChoice.setShowIncomeAccounts( true );
		dividendAcctChoice.setCompactMode( true ); 
		
		// amount of dividends paid, to tie into Acct
		amountField = new JCurrencyField(investAccount.getCurrencyType(),
			book.getCurrencies(), dec, com);
		amountField.updatePreferences( mdGUI.getPreferences() );
 	 	rateField = new RateEditor(mdGUI.getMain(), book.getCurrencies());
 	 	
		// TransferAccount Label
		xfrLabel = new JLabel(" ",SwingConstants.RIGHT);

		// account the dividend is transferred to
		xfrAcctChoice = new AccountChoice(rootAccount,mdGUI);
		xfrAcctChoice.setContainerAccount( investAccount );
		xfrAcctChoice.setShowBankAccounts( true );
		xfrAcctChoice.setShowInvestAccounts( true );
		xfrAcctChoice.setShowIncomeAccounts( true );
		xfrAcctChoice.setShowExpenseAccounts( true );
		xfrAcctChoice.setCompactMode( true );
		// A default transfer account is selected here, so xfrAcctSelected below starts from an
		// existing selection.
		xfrAcctChoice.selectDefaultAccount();
		
		xfrRateField = new RateEditor(mdGUI.getMain(), book.getCurrencies());

    	// build the editor from Components above
    	int y = 0;

		// first column
    	addField("sec_xfr_acct", xfrAcctChoice);
    	addField(null, xfrRateField);

		// second column
    	newColumn();
     	addField("sec_amount", amountField);
     	addField(null, dividendAcctChoice);
     	addField(null, rateField);

		setLabels();

    	// Listeners are attached only after layout, and each handler is also called once directly,
    	// so the rate and amount fields start enabled or disabled to match the first selections
    	// without waiting for an event.
    	xfrAcctChoice.addItemListener(this);
    	xfrAcctSelected();
    	dividendAcctChoice.addItemListener(this);
    	dividendAcctSelected();
	}
  
	/**
	 * The event source is compared with each choice's model, not with the choice itself; an event
	 * from any other source is ignored.
	 */
	public void itemStateChanged(ItemEvent evt) {
		Object src = evt.getSource();
		if( src == xfrAcctChoice.getModel() ) {
			xfrAcctSelected();
		}
		else if( src == dividendAcctChoice.getModel() ) {
			dividendAcctSelected();
		}
	}
	
	/**
	 * The transfer rate is enabled only when both currencies are known and are different objects;
	 * otherwise it is disabled and keeps whatever value it held.
	 */
	private void xfrAcctSelected() {
		CurrencyType investCurr,xfrCurr;
		
		Account xfrAcct = xfrAcctChoice.getSelectedAccount();
		if( xfrAcct == null ) {
			xfrRateField.setEnabled(false);
		}
		else {
			investCurr = investAccount.getCurrencyType();
			xfrCurr = xfrAcct.getCurrencyType();
			if( (investCurr!=xfrCurr)&&(investCurr!=null)&&(xfrCurr!=null) ) {
				double oldValue = xfrRateField.getValue();
				// The rate is taken for the date in the date field, so that field must hold a date
				// whenever this runs.
				long date = dateField.getDate().getTime();
				double newValue = CurrencyTable.getUserRate( investCurr, xfrCurr, date );
				xfrRateField.setValue( investCurr, xfrCurr, newValue );
				xfrRateField.setEnabled( true );
			}
			else {
				xfrRateField.setEnabled(false);
			}
		}
	}
	
	/**
	 * With no income account both the amount and its rate are locked. With matching currencies the
	 * rate is reset to 1 before it is disabled, so commit sees no conversion.
	 */
	private void dividendAcctSelected() {
		CurrencyType investCurr,divCurr;

		Account dividendAcct = dividendAcctChoice.getSelectedAccount();
		if( dividendAcct == null ) {
			amountField.setEnabled( false );
			rateField.setEnabled( false );
		}
		else {
			investCurr = investAccount.getCurrencyType();
			divCurr = dividendAcct.getCurrencyType();
			if( (investCurr!=divCurr)&&(investCurr!=null)&&(divCurr!=null) ) {
				double oldValue = rateField.getValue();
				long date = dateField.getDate().getTime();
				double newValue = CurrencyTable.getUserRate( investCurr, divCurr, date );
				rateField.setValue( investCurr, divCurr, newValue );
				rateField.setEnabled( true );
			}
			else {
				rateField.setValue( investCurr,investCurr,1 );
				rateField.setEnabled( false );
			}
			amountField.setEnabled( true );
		}
	}
	
	/**
	 * Both account choices are released before the superclass.
	 */
	public void goneAway() {
		xfrAcctChoice.goneAway();
		dividendAcctChoice.goneAway();
		super.goneAway();
	}
	
	/**
	 * The null checks let this run before the constructor has created the labels.
	 */
	protected void setLabels() {
		super.setLabels();
		if(amountLabel != null)  amountLabel.setText(mdGUI.getStr("sec_amount"));
		if(xfrLabel != null) xfrLabel.setText(mdGUI.getStr("sec_xfr_to"));
	}

	/**
	 * The transfer split is loaded first, then the income split, and the amount field is switched
	 * to the transaction account's currency last.
	 */
	protected void populateFields() {
		Account fromAccount = workingTxn.getAccount();
		SplitTxn stockTxn = TxnUtil.getSecurityPart(workingTxn);
		SplitTxn divTxn   = TxnUtil.getIncomePart(workingTxn);
		SplitTxn xfrTxn   = TxnUtil.getXfrPart(workingTxn);
		Account stockAcct;
		
    	stockAcct=null;
    		
		// remember stock account
		if(stockTxn != null) stockAcct = stockTxn.getAccount();
		if( stockAcct==null ) {
			stockAcct = getSelectedSecurity();
		}
		
		// start with the transfer transaction
		if( xfrTxn!=null ) {
			Account xfrAccount = xfrTxn.getAccount();
			if( xfrAccount!=null ) {
				// xfrAcctSelected first fills in a date-based rate, which is then replaced by the
				// rate stored on the existing split, passed through getUserRate for display.
				xfrAcctChoice.setSelectedAccountItem(xfrAccount);
				xfrAcctSelected();
				CurrencyType investCurr = investAccount.getCurrencyType();
    		CurrencyType xfrCurr = xfrAccount.getCurrencyType();
				double rate = CurrencyTable.getUserRate(investCurr,xfrCurr,xfrTxn.getRate());
				xfrRateField.setValue(investCurr,xfrCurr,rate);
			}
			else setDefaultXfrRate();
		}
		else setDefaultXfrRate();
		
		// now the dividend transaction
		if(divTxn==null) {
			dividendAcctChoice.selectDefaultItem();
			dividendAcctSelected();
		}
		else {
			dividendAcctChoice.setSelectedAccountItem(divTxn.getAccount());
			dividendAcctSelected();
    		amountField.setValue(divTxn.getParentAmount());
    	}

    	amountField.setCurrencyType(fromAccount.getCurrencyType());
	}
	
	/**
	 * Gives the transfer rate a default from the two-argument getUserRate; nothing changes when no
	 * transfer account is selected.
	 */
	private void setDefaultXfrRate() {
		Account xfrAccount = xfrAcctChoice.getSelectedAccount();
		CurrencyType investCurr = investAccount.getCurrencyType();
		if( xfrAccount!=null ) {
			double rate = CurrencyTable.getUserRate( investCurr,
				xfrAccount.getCurrencyType() );
			xfrRateField.setValue( investCurr,
				xfrAccount.getCurrencyType(),rate );
		}
	}
	
	// commit the transaction
	public void commitEdits() {
		// Both the income and transfer accounts must be selected, or a NullPointerException is
		// thrown after the security split may already have been added.
		InvestTxnType investTxnType = InvestTxnType.DIVIDENDXFR;

  		Account securityAccount = securityChoice.getSelectedAccount();
			Account investAccount = origTxn.getAccount();
  		SplitTxn stockTxn    = TxnUtil.getSecurityPart(origTxn);
  		SplitTxn xfrTxn      = TxnUtil.getXfrPart(origTxn);
  		SplitTxn divTxn      = TxnUtil.getIncomePart(origTxn);
  		
      	// A missing security split is created and added so the transaction always carries a
      	// security part; its amount is set to zero further down.
      	if (stockTxn == null) {
      	  	stockTxn = SplitTxn.makeSplitTxn(origTxn, 0, 1,
      	  	  	securityAccount, "", -1, (byte) 40);
              	  	  		
			origTxn.addSplit(stockTxn);
      	}

    	Account dividendAcct = dividendAcctChoice.getSelectedAccount();
    	if( dividendAcct == null ) throw new NullPointerException();

      	if(divTxn==null) {// create divTxn if none found
	    	divTxn = SplitTxn.makeSplitTxn(origTxn, 0, 1,
      	  	  	dividendAcct, "", -1, (byte) 40);
      		origTxn.addSplit( divTxn );
      	}
      	
      	CurrencyType otherCurrency = dividendAcct.getCurrencyType();
      	double rate = rateField.getValue();
      	// A zero rate entry becomes .0001 before getRawRate converts it, and when the income
      	// currency equals the investment currency the result is forced to 1.0 whatever the field
      	// holds.
      	if( rate==0 ) rate = .0001;
      	rate = CurrencyTable.getRawRate(otherCurrency,
      			investAccount.getCurrencyType(),rate);
			if( otherCurrency == investAccount.getCurrencyType() ) rate=1.0;
	    long divAmt = amountField.getValue();
		
      	divTxn.setAccount(dividendAcct);
		divTxn.setParentAmount( rate, divAmt );

      	Account xfrAcct = xfrAcctChoice.getSelectedAccount();
      	if( xfrAcct == null ) throw new NullPointerException();
      	
      	if(xfrTxn==null) {// create xfrTxn if none found
    	 	xfrTxn = SplitTxn.makeSplitTxn(origTxn, 0, 1,
      	  	  	xfrAcct, "", -1, (byte) 40);
      		origTxn.addSplit( xfrTxn );
      	}
      	
		stockTxn.setAccount(securityAccount);
		stockTxn.setParentAmount(0,0);
		
      	xfrTxn.setAccount(xfrAcct);
      	// see if transfer acct requires a new exchange rate
      	rate = 1;
      	if( investAccount.getCurrencyType() !=
      		xfrAcct.getCurrencyType() ) {
		  	rate = CurrencyTable.getRawRate(xfrAcct.getCurrencyType(),
  						investAccount.getCurrencyType(), xfrRateField.getValue() );
				long dollarVal = Math.round( divAmt/rate );
				rate = Util.getAdjustedRate( -dollarVal, -divAmt, rate );
		}
		// The transfer split takes -divAmt against the income split's divAmt, so the two parent
		// amounts sum to zero, for example 10000 and -10000.
		xfrTxn.setParentAmount( rate, -divAmt );

			origTxn.setInvestTxnType(investTxnType);

			// Only blank or whitespace-only descriptions are filled with the type's description;
			// existing text is kept.
			String desc = getDescriptionForTxn(investTxnType);
			if ( xfrTxn.getDescription().trim().length()<=0 ) {
				xfrTxn.setDescription( desc );
			}
			if ( divTxn != null && 
					divTxn.getDescription().trim().length()<=0 ) {
				divTxn.setDescription( desc );
			}
			if ( stockTxn != null &&
					stockTxn.getDescription().trim().length()<=0 ) {
				stockTxn.setDescription( desc );
			}
			if ( origTxn.getDescription().trim().length()<=0 ) {
				origTxn.setDescription( desc );
			}
			// The parts are registered through TxnUtil once every split is set, and
			// super.commitEdits runs last.
			TxnUtil.setSecurityPart(stockTxn);
      	TxnUtil.setXfrPart(xfrTxn);
      	TxnUtil.setIncomePart(divTxn);

		super.commitEdits();
	}

  	/**
  	 * The amount is always stored. Accounts are stored only when selected, and the tax date only
  	 * when the separate tax date setting is on.
  	 */
  	public StreamTable saveEdits()
  	{
  	  StreamTable st = new StreamTable();
  	  
  	  // dividend amount
  	  st.put("dividend", amountField.getValue());
  	  
  	  // dividend from acct
  	  if(dividendAcctChoice.getSelectedAccount()!=null)
  	    st.put("income_acct", dividendAcctChoice.getSelectedAccount().getAccountNum());

  	  // transfer acct
  	  if(xfrAcctChoice.getSelectedAccount()!=null)
  	    st.put("xfr_acct", xfrAcctChoice.getSelectedAccount().getAccountNum());

  	  if(dateField.getDate() != null) st.put("intdate", dateField.getDateInt());
  	  if(prefs.getBoolSetting("gen.separate_tax_date",false) && taxDateField.getDate() != null) st.put("inttax_date", taxDateField.getDateInt());

  	  if(getSelectedSecurity() != null) st.put("security", getSelectedSecurity().getAccountNum());
  	  return st;
  	}

  	/**
  	 * Each key is handled on its own, so their order does not matter; account numbers are looked
  	 * up in the book with 0 as the default.
  	 */
  	public void setEdits(StreamTable st)
  	{
  	  if(st==null) return;
  	  Enumeration e = st.keys();
  	  Object obj;
  	  
  	  while(e.hasMoreElements())
  	  {
  	    obj = e.nextElement();
  	    if(obj.equals("dividend") && st.get(obj) != null)
  	      amountField.setValue(st.getLong("dividend",0));
  	    if(obj.equals("intdate")) dateField.setDateInt(st.getInt("intdate", 0));
		  // The tax date is restored only while the separate tax date setting is on.
		  if(obj.equals("inttax_date") && prefs.getBoolSetting("gen.separate_tax_date",false)) taxDateField.setDateInt(st.getInt("inttax_date", 0));
  	    if(obj.equals("income_acct")) dividendAcctChoice.setSelectedAccountItem(book.getAccountByNum(st.getInt((String) obj,0)));
  	    if(obj.equals("security")) securityChoice.setSelectedAccountItem(book.getAccountByNum(st.getInt((String) obj,0)));
  	    if(obj.equals("xfr_acct")) xfrAcctChoice.setSelectedAccountItem(book.getAccountByNum(st.getInt((String) obj,0)));
  	  }
  	}

}
