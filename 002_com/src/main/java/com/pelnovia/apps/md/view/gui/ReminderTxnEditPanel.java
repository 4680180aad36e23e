package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.OnlineService;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.apps.md.view.gui.txnreg.RegTxnEditor;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegister;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegisterType;
import com.pelnovia.awt.GridC;

import java.awt.BorderLayout;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Date;

import javax.swing.Box;
import javax.swing.JPanel;

/**
 *	Panel used to edit a basic transaction reminder, a
 * 	settable amount with an optional target account override 
 */
public class ReminderTxnEditPanel extends JPanel
{
	private AccountBook book;
	private PelnoviaGUI mdGUI;
	private TxnRegisterType registerType = null;
	private TxnRegister register = null;
	private RegTxnEditor editor = null;
	private TxnReminderNotificationWindow notificationWindow = null;

	private AccountSelector acctChoice;
	private JPanel registerPanel;
	private boolean commitMode = false;
	private ParentTxn txn;
	
	/**
	 * @param gui
	 * @param book 	
	 * @param commitMode if false, the register is shown in scheduling mode without a date column
	 */
	public ReminderTxnEditPanel(PelnoviaGUI gui, AccountBook book, boolean commitMode)
	{
		this(gui, book, commitMode, null);
	}
	
	/**
	 * @param gui
	 * @param book 	
	 * @param commitMode if false, the register is shown in scheduling mode without a date column
	 * @param notificationWin window whose online payment action is enabled for the selected account, or null
	 */
	public ReminderTxnEditPanel(PelnoviaGUI gui, AccountBook book, boolean commitMode, 
		TxnReminderNotificationWindow notificationWin)
	{
		super(new GridBagLayout());
		
		this.mdGUI = gui;
		this.book = book;
		this.commitMode = commitMode;
		this.notificationWindow = notificationWin;
		
		
		AcctFilter acctSearch = new AcctFilter() {
			@Override public boolean matches(Account acct)
			{
				// The selector may ask about null, so it is rejected instead of dereferenced.
				if (acct==null)
				{
					return false;
				}
				// An account is hidden when it or any parent is inactive.
				if (acct.getAccountOrParentIsInactive()) return false;
				switch (acct.getAccountType())
				{
					case ROOT:
					case SECURITY:
					// Root, security and loan accounts never appear as targets.
					case LOAN:
					{
						return false;
					}
					default:
					{
						return true;
					}
				}
			}

			@Override public String format(Account acct)
			{
				if (acct==null) return "<null>";
				return acct.getFullAccountName();
			}};
		// Typing is turned off, so only listed accounts can be picked.
		acctChoice = new AccountSelector(mdGUI, book.getRootAccount(), acctSearch); 
		acctChoice.setTypeable(false);
		acctChoice.selectDefaultAccount();
		registerPanel = new JPanel(new BorderLayout());
		add(acctChoice, GridC.getc(0, 0).wx(1).west().insets(12, 10, 10, 12));
		add(registerPanel, GridC.getc(0, 1).wx(1).fillx());
		add(Box.createHorizontalStrut(750),GridC.getc(0, 2).wxy(1, 1));
		acctChoice.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent evt) 
			{ 
				acctSelected(); 
			} });
		// Builds the register for the initially selected default account before any user choice.
		acctSelected();
	}

	/**
	 * 	Save an edited transaction
	 */
	public synchronized AbstractTxn saveTransaction()
	{
		if (register==null) return null; // not set up yet
		Account acct = acctChoice.getSelectedAccount();
		// The account is set both before recording and inside the modifier so the selected account
		// survives whatever the editor writes back.
		if (acct!=null) txn.setAccount(acct);
		editor.recordTxnWithModifier(txn, new TxnModifier() {
			public void modifyTxn(AbstractTxn txn) 
			{
				Account acct = acctChoice.getSelectedAccount();
				if (acct!=null) txn.setAccount(acct);
			}});
		return txn;
	}
	
	/**
	 * @param txnLocal the transaction to edit
	 * @param date the date to give the transaction
	 */
	public void populateFields(ParentTxn txnLocal, int date)
	{
		// Working on a duplicate keeps edits away from the caller's transaction until
		// saveTransaction is called.
		this.txn = txnLocal.duplicate();
	    // make sure that the account is set
	    Account acct = txn.getAccount();
	    if (acct==null)
	    {
	    	acctChoice.selectDefaultAccount();
	    	// The account, date and split rates are written onto the caller's txnLocal, unlike the
	    	// duplicate above.
	    	txnLocal.setAccount(acctChoice.getSelectedAccount());
	    }
	    else
    	{
    		acctChoice.setSelectedAccount(acct);
    		txnLocal.setAccount(acct);
    	}
	    // convert all the splits' units
	    txnLocal.setDateInt(date);
	    acct = acctChoice.getSelectedAccount();
	    CurrencyType primCurrency = acct.getCurrencyType();
	    for (int i=0;i<txnLocal.getSplitCount();i++)
	    {
	        SplitTxn split = txnLocal.getSplit(i);
	        // compute the rate
	        Account splitAcct = split.getAccount();
	        if (splitAcct==null)
	        {
	        	mdGUI.showErrorMessage(mdGUI.getStr("r_txn_err2"));
	        	// A split without an account stops the conversion, and the editor keeps whatever
	        	// transaction it had before.
	        	return;
	        }
	        CurrencyType secCurrency = splitAcct.getCurrencyType();
	        // Each split's rate is from the primary account's currency to the split account's
	        // currency, reapplied to its unchanged parent amount.
	        double rate = CurrencyUtil.getRawRate(primCurrency, secCurrency);
	        split.setParentAmount(rate, split.getParentAmount());
	    }
	    // The editor gets a fresh duplicate taken after the conversion, and txn is replaced by it.
	    editor.loadTxn(txn = txnLocal.duplicate());
	}

	public void goneAway()
	{
	}
	
	private void acctSelected()
	{
		if (editor!=null)
		{
			// Pending edits are captured before the register may be replaced for the new account.
			editor.recordTxn(txn);
		}
		Account acct = acctChoice.getSelectedAccount();
		if (acct==null) {
			// no account was chosen - disable online payment
			if (notificationWindow!=null) notificationWindow.payOnlineAction.setEnabled(false);
			return;
		}
	    OnlineService bpSvc = acct.getBillPayFI();
	    boolean enableBills = false;
	    // Online payment is enabled only when the bill-pay service supports message set 9.
	    if (bpSvc!=null) enableBills = bpSvc.supportsMsgSet(9);
	    if (notificationWindow!=null) notificationWindow.payOnlineAction.setEnabled(enableBills);
		TxnRegisterType newType = TxnRegisterType.getRegisterTypeForAccount(mdGUI, acct);
	    // Outside commit mode the register schedules and hides the date column.
		if (newType!=null) {
		    newType.setSuppressDateColumn(!commitMode);
			newType.setSingleTxnMode(true);
			newType.setAffectsGlobalTxns(false);
			newType.setSchedulingMode(!commitMode);
		}
		if (newType==null) {
			registerPanel.removeAll();
			register = null;
			editor = null;
			registerType = null;
			return;
		}
		// The register is rebuilt only when the register type's class changes; same-class accounts
		// reuse it and only update columns.
		if (registerType==null || !newType.getClass().equals(registerType.getClass()))
		{
			if (register!=null) { 
				// change out the register panel
				register.goingAway();
				register.goneAway();
			}
			registerType = newType;
			registerPanel.removeAll();
			register = new TxnRegister(mdGUI, book, registerType);
			register.setLayout(new GridLayout(0,1));
			registerPanel.add(register, BorderLayout.CENTER);
			validate();
		}
		// tell the register which columns to show
		registerType.setColumnIDsForAcct(acct);
		if (txn==null) 
		{
            int date = Util.convertDateToInt(new Date());
			// A new transaction dated today is created only when none was loaded, so switching
			// accounts keeps the current one.
			txn = ParentTxn.makeParentTxn(book, date, date, -1, "", 
                acct, "", "", -1, (byte) 40);
		}
		txn.setAccount(acct);
		editor = register.setExtraTxn(txn);
	}
}
