/*
 * Modal dialog that lets the user pick a date range and then fills one budget (chosen by budgetID)
 * from transaction history. On OK, the chosen range is intersected with the date bounds of all
 * transactions. For each account of type 6000 or 7000, the split-adjusted transaction values
 * inside that range are summed. Budget amounts across the whole account tree are reset to zero,
 * and each summed account then gets its total divided by the number of its budget intervals in the
 * range. showWindow reports whether that calculation finished.
 */
package com.pelnovia.apps.md.view.gui.budgettool;

import com.pelnovia.apps.md.controller.DateRange;
import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.Account;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.view.gui.DateRangeChooser;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OKButtonListener;
import com.pelnovia.apps.md.view.gui.OKButtonPanel;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JTextPanel;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * This class shows the Calculate Budget window
 */

public class GuessBudgetWindow extends SecondaryDialog implements OKButtonListener {
    
    private DateRangeChooser dateRanger;

    private RootAccount rootAccount;
    private int budgetID;
    
    /**
     * Starts true and is set true again by showWindow; only a completed okButtonPressed clears it,
     * so closing or cancelling reports a cancellation.
     */
    private boolean cancelled = true;
    
    public GuessBudgetWindow(PelnoviaGUI mdGUI, Frame parent, RootAccount rootAccount, int budgetID) {
        super(mdGUI, parent, mdGUI.getStr("calc_budget"), true);
        this.rootAccount = rootAccount;
        this.budgetID = budgetID;
        this.dateRanger = new DateRangeChooser(mdGUI);
        
        JPanel p = new JPanel(new GridBagLayout());
        p.setBorder(new EmptyBorder(10, 10, 10, 10));
        
        p.add(new JTextPanel(mdGUI.getStr("bdgt_calc_desc")),     AwtUtil.getConstraints(0,0,  1.0f,1.0f , 1,1 , true, true));
        
        p.add(dateRanger.getPanel(), 			   				  AwtUtil.getConstraints(0,1,  1.0f,0.0f , 1,1 , true, true));

        // okay/cancel panel
        p.add(new JLabel(" "),                                    AwtUtil.getConstraints(0,5,  1.0f,0.0f , 2,1 , true, false));
        p.add(new OKButtonPanel(mdGUI, this),                     AwtUtil.getConstraints(0,6,  1.0f,0.0f , 2,1 , true, false));

        getContentPane().add(p);
        
        // Any exception from pack is discarded and sizing continues from whatever preferred size
        // results.
        try { pack(); } catch (Exception ex) { }
        Dimension ps = getPreferredSize();
        // The window gets 50 pixels of extra width and 30 of extra height beyond its preferred
        // size.
        AwtUtil.setupWindow(this, ps.width + 50, ps.height + 30, parent);
    }
    
    private void okButtonPressed() {
        DateRange dateRange = dateRanger.getDateRange();
        DateRange bigRange = rootAccount.getTransactionSet().getDateBounds();

        // If the overlap of the chosen range with the transaction date bounds is shorter than 25
        // days, an error is shown and the method returns early, leaving budgets untouched and the
        // dialog open.
        DateRange usefulRange = bigRange.intersect(dateRange);
        if (usefulRange.getNumDays() < 25)
        {
            mdGUI.showErrorMessage(mdGUI.getStr("bdgt_calc_nodates"));
            return;            
        }
        
        Hashtable accountTable = new Hashtable();
        
        AbstractTxn txn = null;
        Account account = null;
        int acctType = -1;
        
        // go through all transactions
        Enumeration txns = rootAccount.getTransactionSet().getAllTransactions();
        while(txns.hasMoreElements()) {

        	// get account and date
            txn = (AbstractTxn) txns.nextElement();
            // Transactions are filtered by integer date against the overlap range, not the raw
            // chosen range.
            if(!usefulRange.containsInt(txn.getDateInt()))
                continue;
            account = txn.getAccount();
            acctType = account.getAccountType();

            // examine income/expense accounts (types 7000 and 6000)
            if (acctType == 7000 || acctType == 6000)
            {
                // grab account data, creating it if necessary
                IEAccountData ad = (IEAccountData) accountTable.get(account);
                // The first transaction seen for an account creates its accumulator; after that,
                // each transaction adds its value as adjusted by the account currency's
                // adjustValueForSplitsInt for the transaction date.
                if (ad == null) {
                    ad = new IEAccountData();
                    accountTable.put(account, ad);
                    ad.account = account;
                    ad.amount = 0;
                }
                
                // put the transaction in the account
                ad.amount += ad.account.getCurrencyType().adjustValueForSplitsInt(txn.getDateInt(), txn.getValue());
            }
        }
        
        // now go through all accounts and set the budget values
        rootAccount.setRecalcBalances(false);
        // Everything is zeroed first, so accounts with no transactions in range end with a budget
        // of 0 rather than a stale value.
        try {
            // first reset all accounts
            resetBudget(rootAccount);
            
            // now go through all accounts
            Account acct = null;
            IEAccountData ad = null;
            String budgetInterval = null;
            int multiplier = 1;
            long amount = 0;
            
            Enumeration keys = accountTable.keys();
            while (keys.hasMoreElements())
            {
                // Resetting per account means an unrecognised interval code writes 0, not the
                // previous account's amount.
                amount = 0;
                acct = (Account) keys.nextElement();
                ad = (IEAccountData) accountTable.get(acct);
                
                // multiplier is -1 if this is an expense account (type 7000)
                multiplier = ((acct.getAccountType() == 7000) ? -1 : 1);
                
                // Interval codes "m", "w", "q" and "y" divide the total by months, weeks, quarters
                // or years in the range. For example, a total of 1200 over 12 months with code "m"
                // gives 100, which is stored as -100 for a type 7000 account.
                budgetInterval = acct.getBudgetInterval(budgetID);
                
                // compute the amount
                if (usefulRange.getNumDays() <= 0) {
                    amount = 0;
                } else if (budgetInterval.equals("m")) {
                    amount = Math.round(ad.amount / usefulRange.getNumMonths());
                } else if (budgetInterval.equals("w")) {
                    amount = Math.round(ad.amount / usefulRange.getNumWeeks());
                } else if (budgetInterval.equals("q")) {
                    amount = Math.round(ad.amount / usefulRange.getNumQuarters());                    
                } else if (budgetInterval.equals("y")) {
                    amount = Math.round(ad.amount / usefulRange.getNumYears());
                }
                acct.setBudgetAmount(budgetID, multiplier * amount);
            }
        } finally {
            // Balance recalculation is switched back on even if a budget write throws.
            rootAccount.setRecalcBalances(true);
        }
        // cancelled is cleared only after all writes are done, just before the dialog is
        // dismissed.
        cancelled = false;
        goAway();
    }
    
    public boolean showWindow() {
        cancelled = true;
        setVisible(true);
        return !cancelled;
    }

    
    /**
     * Depth-first recursion zeroes this budget on the account and every descendant, visiting
     * children from the last index down.
     */
    private void resetBudget(Account acct) {
        acct.setBudgetAmount(budgetID, 0);
        for (int i=acct.getSubAccountCount()-1; i>=0; i--) {
            resetBudget(acct.getSubAccount(i)); // recurse
        }        
    }
    
    
    /**
     * Per-account running total, kept as a long until it is divided by the interval count.
     */
    private class IEAccountData {
        Account account = null;
        long amount = 0;
    }


	/**
	 * {@inheritDoc}
	 */
	@Override
	public void buttonPressed(int buttonNum) {
		// 0 = OK, 2 = cancel
		if (buttonNum==0) {
			// OK runs the calculation, which may return early on the 25-day check and leave the
			// dialog open. Button 2 only hides the dialog, and other button numbers are ignored.
			okButtonPressed();
		} else if (buttonNum==2) {
			setVisible(false);
		}
		
	}

    

}
