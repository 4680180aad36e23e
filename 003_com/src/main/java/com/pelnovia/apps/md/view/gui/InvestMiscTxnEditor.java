/*
 * Edits a miscellaneous income or expense tied to a security in an investment account, using one
 * amount, one category account and a rate. The income flag decides which category types the choice
 * lists, whether commit stores MISCINC or MISCEXP, the sign of the amount and the key used when
 * saving. populateFields loads the income split, or the expense split when there is no income
 * split, into the controls. commitEdits needs a security and a category, creates missing splits,
 * and writes the converted amount and descriptions before the superclass runs.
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

public class InvestMiscTxnEditor
	extends InvestTxnEditor
	implements ItemListener {

  // Options
  private boolean	income = true;

  // Account (CATEGORY) chosen by user
  private Account	incExpAcct = null;

	// Labels
  private JLabel    amountLabel;
  private JLabel    accountLabel;
  
  // Editor Components
 	private JCurrencyField amountField;
	private RateEditor incExpRateField;
	private AccountChoice incExpAcctChoice;
	
	private CurrencyTable currTable;
	private Account rootAccount;
  
  	private PelnoviaGUI mdGUI;
	private char dec;
  
	public InvestMiscTxnEditor(PelnoviaGUI mdGUI, Account investAccount) {
		super(mdGUI,investAccount);
		this.mdGUI = mdGUI;
									
		UserPreferences prefs = mdGUI.getMain().getPreferences();
		dec = prefs.getDecimalChar();
		// The grouping character is the other one of ',' and '.'; a decimal ',' gives '.', and any
		// other decimal character gives ','.
		char com = dec==',' ? '.' : ',';

    	// Root to choose from
		rootAccount = investAccount.getRootAccount();
		
		currTable = book.getCurrencies();

		// labels
		amountLabel = new JLabel(" ",SwingConstants.RIGHT);
		accountLabel = new JLabel(" ",SwingConstants.RIGHT);
		
		// Expense/Income AccountChoice type depending on "income" boolean
		incExpAcctChoice = new AccountChoice(rootAccount,mdGUI);
	  	// The choice starts with income accounts to match the default income flag; setIncome
	  	// changes the listed types.
	  	incExpAcctChoice.setShowIncomeAccounts( true );
      incExpAcctChoice.setCompactMode( true );
		
		incExpRateField = new RateEditor(mdGUI.getMain(), book.getCurrencies());
		
    // amount of the income or expense
		amountField = new JCurrencyField(investAccount.getCurrencyType(),
			book.getCurrencies(), dec, com);
		amountField.updatePreferences( mdGUI.getPreferences() );
		
		// build the editor from Components above
    newColumn();
    addField("sec_amount", amountField);
    addField("sec_account", incExpAcctChoice);
   	addField(null, incExpRateField);

		// The listener is attached before setLabels, and incExpAcctSelected is then called once so
		// the amount and rate start enabled or disabled to match the first selection.
		incExpAcctChoice.addItemListener(this);

		setLabels();
		incExpAcctSelected();
	}
  
  /**
   * Turns off the listing of one category type before turning on the other; it does not touch the
   * selected account or the amount.
   */
  public void setIncome(boolean newIncome) {
		income = newIncome;
		if( income ) {
  		incExpAcctChoice.setShowExpenseAccounts( false );
  		incExpAcctChoice.setShowIncomeAccounts( true );
    } else {
  		incExpAcctChoice.setShowIncomeAccounts( false );
  		incExpAcctChoice.setShowExpenseAccounts( true );
    }
  }
  	
	/**
	 * Every item event, whatever its source, re-reads the category account.
	 */
	public void itemStateChanged(ItemEvent evt) {
		incExpAcctSelected();
	}
	
	/**
	 * Enables the amount field once a security is selected
	 * for a new transaction.
	 */
	protected void securitySelected() {
		// The method returns early when there is no chooser, no selected security, no transaction,
		// or a transaction whose old ID is 0 or more. Only a new transaction reaches the amount
		// enabling and the superclass call.
		if( securityChoice==null ) return;
	
		Account secAcct = securityChoice.getSelectedAccount();
		if( secAcct==null ) return;
		
		if( origTxn==null ) return;
		if( origTxn.getOldTxnID()>=0 ) return;
	
		amountField.setEnabled( true );
		
		super.securitySelected();
	}
	
	/**
	 * With no category the amount and its rate are locked. With matching currencies the rate is
	 * reset to 1 and disabled.
	 */
	private void incExpAcctSelected() {
		incExpAcct = incExpAcctChoice.getSelectedAccount();
		CurrencyType investCurr,incExpCurr;
		if( incExpAcct == null ) {
			amountField.setEnabled( false );
			incExpRateField.setEnabled( false );
		}
		else {
			amountField.setEnabled( true );
			investCurr = investAccount.getCurrencyType();
			incExpCurr = incExpAcct.getCurrencyType();
			if( (investCurr!=incExpCurr)&&(investCurr!=null)&&(incExpCurr!=null) ) {
				double oldValue = incExpRateField.getValue();
				long date = dateField.getDate().getTime();
				double newValue = CurrencyTable.getUserRate( investCurr, incExpCurr, date );
				incExpRateField.setValue( investCurr, incExpCurr, newValue );
				incExpRateField.setEnabled( true );
			}
			else {
				incExpRateField.setValue( investCurr,investCurr,1 );
				incExpRateField.setEnabled( false );
			}
		}
	}
	
	public void goneAway() {
		incExpAcctChoice.goneAway();
		super.goneAway();
	}
	
	protected void setLabels() {
		super.setLabels();
		if(amountLabel != null)  amountLabel.setText(mdGUI.getStr("sec_amount"));
		if(accountLabel != null) accountLabel.setText(mdGUI.getStr("sec_account"));
	}

	// populate the fields to be edited
	protected void populateFields()
  	{
		// The amount is shown as an absolute value, so a stored expense of -2500 appears as 2500.
		Account fromAccount = workingTxn.getAccount();
		SplitTxn stockTxn = TxnUtil.getSecurityPart(workingTxn);
		SplitTxn otherTxn = TxnUtil.getIncomePart(workingTxn);
		if( otherTxn==null ) otherTxn = TxnUtil.getExpensePart(workingTxn);
		Account stockAcct;
		
    	stockAcct=null;
    		
		// remember stock account
		if(stockTxn != null) stockAcct = stockTxn.getAccount();
		if( stockAcct==null ) {
			stockAcct = getSelectedSecurity();
		}
		
		if(otherTxn==null) {// no income/expense part yet: use the default account
			incExpAcctChoice.selectDefaultItem();
			incExpAcctSelected();
    		// With no category split the amount is reset to zero.
    		amountField.setValue(0L);
    	}
		else {
			incExpAcctChoice.setSelectedAccountItem( otherTxn.getAccount() );
			incExpAcctSelected();
			amountField.setValue( Math.abs( otherTxn.getValue() ) );
    }
  }

  	// commit the transaction
	public void commitEdits() {
    	// A missing security shows an error and leaves the transaction unchanged; a missing
    	// category throws a NullPointerException.
    	Account securityAccount = securityChoice.getSelectedAccount();
    	if (securityAccount==null) {
	  		mdGUI.showErrorMessage(mdGUI.getStr("no_sec_selected_err"));
	   		return;
    	}
    	if (incExpAcct==null) throw new NullPointerException();
		Account investAccount = origTxn.getAccount();
			
		InvestTxnType investTxnType = (income 
				? InvestTxnType.MISCINC : InvestTxnType.MISCEXP);
				
  		SplitTxn stockTxn  = TxnUtil.getSecurityPart(origTxn);
  		SplitTxn otherTxn  = TxnUtil.getIncomePart(origTxn);
  		if( otherTxn==null ) otherTxn = TxnUtil.getExpensePart(origTxn);

  		// create a stockTxn if none found
  		if(stockTxn==null ) {
      	  	stockTxn = SplitTxn.makeSplitTxn(origTxn, 0, 1,
      	  	  	securityAccount, "", -1, (byte) 40);
			origTxn.addSplit(stockTxn);
		}

		// create otherTxn if none found
		if(otherTxn==null) {
			otherTxn = SplitTxn.makeSplitTxn(origTxn, 0, 1,
      	  	  	incExpAcct, "", -1, (byte) 40);
      		origTxn.addSplit(otherTxn);
		}

  		otherTxn.setAccount(incExpAcct);
			CurrencyType incExpCurr = incExpAcct.getCurrencyType();
			// Equal currencies force a rate of 1.0. The amount is negated for an expense, so 5000
			// becomes -5000, and the rounded converted value round(amount / rate) is passed with
			// the rate to Util.getAdjustedRate.
			double rate = CurrencyTable.getRawRate(incExpCurr,
						investAccount.getCurrencyType(),incExpRateField.getValue() );
			if( investAccount.getCurrencyType() == incExpCurr ) rate=1.0;
			long amount = (income ? amountField.getValue() : -1*amountField.getValue() );
			long incExpVal = Math.round( amount/rate );
			rate = Util.getAdjustedRate( incExpVal, amount, rate );
			// The parent transaction's memo is set to the security account's name.
			otherTxn.getParentTxn().setMemo(securityAccount.getAccountName());
			otherTxn.setParentAmount( rate, amount );
		
		stockTxn.setAccount(securityAccount);
		// The security split carries no amount and uses its own currency's raw rate.
		stockTxn.setParentAmount(stockTxn.getAccount().getCurrencyType().getRawRate(),0);
		
		String desc = getDescriptionForTxn( investTxnType );
		origTxn.setInvestTxnType( investTxnType );
		
		// Only blank or whitespace-only descriptions are filled with the type's description.
		if ( otherTxn != null && otherTxn.getDescription().trim().length()<=0 ) {
			otherTxn.setDescription( desc );
		}
		if ( stockTxn != null && stockTxn.getDescription().trim().length()<=0 ) {
			stockTxn.setDescription( desc );
		}
		if ( origTxn.getDescription().trim().length()<=0 ) {
			origTxn.setDescription( desc );
		}

		// The category split is registered as an income part or an expense part according to the
		// flag.
		TxnUtil.setSecurityPart(stockTxn);
    	if (income) TxnUtil.setIncomePart(otherTxn);
    	else TxnUtil.setExpensePart(otherTxn);

		super.commitEdits();
	}

	/**
	 * The amount is saved under "dividend", and the category under "inc_acct" or "exp_acct"
	 * according to the income flag.
	 */
	public StreamTable saveEdits()
	{
		StreamTable st = new StreamTable();

		if(dateField.getDate() != null) st.put("intdate", dateField.getDateInt());
		if(prefs.getBoolSetting("gen.separate_tax_date",false) && taxDateField.getDate() != null) 
			st.put("inttax_date", taxDateField.getDateInt());

		if(getSelectedSecurity() != null) st.put("security", getSelectedSecurity().getAccountNum());

		// amount of the income or expense
		st.put("dividend", amountField.getValue());

		// income or expense acct 
		if(incExpAcctChoice.getSelectedAccount()!=null) {
			if( income ) st.put( "inc_acct", incExpAcctChoice.getSelectedAccount().getAccountNum() );
			else {
				st.put( "exp_acct", incExpAcctChoice.getSelectedAccount().getAccountNum() );
			}
		}

    return st;
  	}

	/**
	 * Either category key selects the same choice; restoring does not change the income flag.
	 */
	public void setEdits(StreamTable st)
  	{
  	  if(st==null) return;
  	  Enumeration e = st.keys();
  	  Object obj;
  	  
  	  while(e.hasMoreElements())
  	  {
  	    obj = e.nextElement();
  	    if(obj.equals("dividend")) amountField.setValue(st.getLong("dividend",0));
  	    if(obj.equals("intdate")) dateField.setDateInt(st.getInt("intdate", 0));
		  if(obj.equals("inttax_date") && prefs.getBoolSetting("gen.separate_tax_date",false)) taxDateField.setDateInt(st.getInt("inttax_date", 0));
  	    if( obj.equals("inc_acct") || obj.equals("exp_acct") ) {
					incExpAcctChoice.setSelectedAccountItem(book.getAccountByNum(st.getInt((String) obj,0)));
				}
  	    if(obj.equals("security")) securityChoice.setSelectedAccountItem(book.getAccountByNum(st.getInt((String) obj,0)));
  	  }
  	}

}
