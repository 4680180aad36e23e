package com.pelnovia.apps.md.view.gui.budget;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.BudgetItem;
import com.zaltaria.pelnovia.model.BudgetItemList;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.DateRangeChooser;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OKButtonListener;
import com.pelnovia.apps.md.view.gui.OKButtonPanel;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JDateField;
import com.pelnovia.awt.JTextPanel;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/**
 * This dialog calculates an average budget. Every transfer account
 * in a set of transactions gets turned into a budget item, which is the average
 * amount in each category every week/month/year.
 */
public class CalcBudgetWindow extends SecondaryDialog implements OKButtonListener {

    private AccountBook book;
    private BudgetItemList budget;
    private String[] intervalStr;
    private int[] intervalID;
    private DateRangeChooser dateRanger;
    private JComboBox intervalChoice;
    private JCheckBox perAcctBox;
    private JDateField startDateField;
    private boolean cancelled = true;

    /**
     * The main constructor
     * @param parent the parent frame
     * @param book the book to pull transaction data from
     * @param budget the budget to create
     */
    public CalcBudgetWindow(PelnoviaGUI mdGUI, Frame parent, AccountBook book, BudgetItemList budget) {
        super(mdGUI, parent, mdGUI.getStr("calc_budget"), true);
        this.book = book;
        this.budget = budget;

        // set up interval strings
        intervalStr = new String[] {
            mdGUI.getStr("bdgti_weekly"),
            mdGUI.getStr("bdgti_biweekly"),
            mdGUI.getStr("bdgti_triweekly"),
            mdGUI.getStr("bdgti_semimonthly"),
            mdGUI.getStr("bdgti_monthly"),
            mdGUI.getStr("bdgti_bimonthly"),
            mdGUI.getStr("bdgti_trimonthly"),
            mdGUI.getStr("bdgti_annually"),
        };
        // budget item interval codes, parallel to intervalStr
        intervalID = new int[] {
            2,
            3,
            4,
            5,
            6,
            7,
            8,
            10,
        };
        dateRanger = new DateRangeChooser(mdGUI);
        intervalChoice = new JComboBox( this.intervalStr );
        intervalChoice.setSelectedIndex(4);
        perAcctBox = new JCheckBox(mdGUI.getStr("bdgt_per_acct"));
        perAcctBox.setSelected(false);
        startDateField = new JDateField(mdGUI.getPreferences().getShortDateFormatter());
        startDateField.setDateInt(Util.firstDayInMonth(Util.getStrippedDateInt()));

        JPanel p = new JPanel( new java.awt.GridBagLayout() );
        p.setBorder(new EmptyBorder(10, 10, 10, 10));
        int y = 0;
        p.add(new JTextPanel(mdGUI.getStr("bdgt_calc_desc")),
            AwtUtil.getConstraints(0,y++,1,1,2,1,true,true, 4,4, 4,4));
        p.add(new JLabel(mdGUI.getStr("bdgt_effective_date")+":", SwingConstants.RIGHT),
            AwtUtil.getConstraints(0,y,0,0,1,1,true,true, 4,4, 4,4));
        p.add(startDateField,
            AwtUtil.getConstraints(1,y++,1,0,1,1,true,true, 4,4, 4,4));
        p.add(dateRanger.getChoiceLabel(),
            AwtUtil.getConstraints(0,y,0,0,1,1,true,true, 4,4, 4,4));
        p.add(dateRanger.getChoice(),
            AwtUtil.getConstraints(1,y++,1,0,1,1,true,true, 4,4, 4,4));
        p.add(dateRanger.getStartLabel(),
            AwtUtil.getConstraints(0,y,0,0,1,1,true,true, 4,4, 4,4));
        p.add(dateRanger.getStartField(),
            AwtUtil.getConstraints(1,y++,1,0,1,1,true,true, 4,4, 4,4));
        p.add(dateRanger.getEndLabel(),
            AwtUtil.getConstraints(0,y,0,0,1,1,true,true, 4,4, 4,4));
        p.add(dateRanger.getEndField(),
            AwtUtil.getConstraints(1,y++,1,0,1,1,true,true, 4,4, 4,4));
        p.add(intervalChoice,
            AwtUtil.getConstraints(1,y++,1,0,1,1,true,true, 4,4, 4,4));

        p.add(Box.createVerticalStrut(20),
            AwtUtil.getConstraints(1,y++,1,1,1,1,true,false));
        p.add(
            new OKButtonPanel(mdGUI, this),
            AwtUtil.getConstraints(0,y++,1,0,2,1,true,false));

        getContentPane().add(p);
        try {
            pack();
        } catch( Exception e ) {
            
        }

        Dimension ps = getPreferredSize();
        
        AwtUtil.setupWindow(this, ps.width + 50, ps.height + 30, parent );
	}

    /**
     * When all of the constraints have been set, the OK button is pressed
     * and the budget is created
     */
    private void okButtonPressed() {
        // figure out the date boundaries
        DateRange dateRange = dateRanger.getDateRange();
        DateRange bigRange = DateRange.rangeOfTxns(book.getTransactionSet());
        DateRange usefulRange = bigRange.intersect( dateRange );

        // should we create one budget per account?
        boolean splitAccts = perAcctBox.isSelected();
        int startDate = startDateField.getDateInt();

        // we're going to accumulate in this variable
        ArrayList rawItems = new ArrayList();

        // the interval we're going for
        int interval = intervalID[intervalChoice.getSelectedIndex()];
        // the number of days to examine (default to month)
        int minDaysToExamine;
        // the denominator is the number of e.g. months, weeks, etc.,
        // to divide the totals by
        float timeDenominator;

        // The denominator is the count of chosen intervals in the useful range, so each total is
        // divided by it to give a per-interval average. For example, 6 months of data at bimonthly
        // (7) gives 6/2.0 = 3 periods, and semimonthly (5) gives 6*2.0 = 12. Unknown interval
        // codes fall through to the monthly case.
        switch( interval ) {
        default:
        case 6:
            timeDenominator = usefulRange.getNumMonths();
            minDaysToExamine = 30;
            break;
        case 10:
            timeDenominator = usefulRange.getNumYears();
            minDaysToExamine = 30*12;
            break;
        case 2:
            timeDenominator = usefulRange.getNumWeeks();
            minDaysToExamine = 7;
            break;
        case 3:
            timeDenominator = usefulRange.getNumWeeks()/2.0f;
            minDaysToExamine = 7*2;
            break;
        case 4:
            timeDenominator = usefulRange.getNumWeeks()/3.0f;
            minDaysToExamine = 7*3;
            break;
        case 7:
            timeDenominator = usefulRange.getNumMonths()/2.0f;
            minDaysToExamine = 30*2;
            break;
        case 8:
            timeDenominator = usefulRange.getNumMonths()/3.0f;
            minDaysToExamine = 30*3;
            break;
        case 5:
            timeDenominator = usefulRange.getNumMonths()*2.0f;
            // slight cheat because we don't always have the last month counted
            // as worth "half"
            minDaysToExamine = 15;
            break;
        }

        // find out how many days they're trying to examine
        int numDaysInData = usefulRange.getNumDays();
        // very user friendly
        if (numDaysInData < minDaysToExamine) {
            mdGUI.showErrorMessage(mdGUI.getStr("bdgt_calc_nodates"));
            return;
        }

        // prev current transaction account
        Account account = null;
        BudgetItemData data;

        // used below too
        int acctType = -1;

        // examine all the transactions
        TransactionSet txns = book.getTransactionSet();
        // The transaction set is locked while it is walked so its contents cannot change mid-scan.
        synchronized( txns ) {
            for( AbstractTxn txn :  txns.iterableTxns() ) {
                // skip if date out of range
                if (!usefulRange.containsInt(txn.getDateInt()))
                    continue;

                // we look for an existing entry in rawItems
                boolean haveEntry = false;
                data = null;
                // Searching from the end finds an account's entry fastest when its transactions
                // come in runs; at most one entry exists per account because a new one is made
                // only when no match is found.
                for( int i=rawItems.size()-1; i>=0; --i ) {
                    data = (BudgetItemData)rawItems.get(i);
                    if( data.matches(txn) ) {
                        haveEntry = true;
                        data.addValue(txn);
                        break;
                    }
                }

                // if there isn't an entry for this account,
                // create a new one
                if (!haveEntry) {
                    data = new BudgetItemData(txn);
                    rawItems.add(data);
                }
            }
        }

        // delete all existing items in the budget
        while( budget.getItemCount() > 0 ) {
            budget.removeItem( budget.getItem(0) );
        }

        // now we sort them by account
        Comparator comparator = new Comparator() {
            @Override
			public int compare(Object o1, Object o2) {
                BudgetItemData data1 = (BudgetItemData)o1;
                BudgetItemData data2 = (BudgetItemData)o2;
                // Entries are ordered by account type, then full account name, so budget items are
                // created in a stable order.
                return data1.compareTo(data2);
            }
            @Override
			public boolean equals(Object o) {
                return this==o;
            }
        };
        Collections.sort( rawItems, comparator );
        // now create budget entries for all of the data
        for( int i=0; i<rawItems.size(); i++ ) {
            data = (BudgetItemData)rawItems.get(i);
            BudgetItem item = budget.getBudget().createItem();
            item.setTransferAccount(data.acct);
            item.setInterval(interval);
            // income amounts are negated
            long multiplier = item.isIncome() ? -1L : 1L;

            // divide by the number of intervals in the data range to
            // get the average interval budget
            item.setAmount(multiplier*Math.round( data.amt/timeDenominator ));
            item.setIntervalStartDate(startDate);
        }
        // we're done, close the dialog
        cancelled = false;
        goAway();
    }

    /**
     * Show the window, return TRUE if OK button pushed, FALSE if cancelled.
     */
    public boolean showWindow() {
        // The flag is reset on each showing, so closing by any other path reports a cancel;
        // setVisible blocks until the modal dialog closes.
        cancelled = true;
        setVisible(true);
        return !cancelled;
    }

    /**
     * Sums transaction values for one account; the account is fixed by the first transaction seen.
     */
    private class BudgetItemData {
        Account acct = null;
        long amt = 0;
        BudgetItemData(AbstractTxn txn) {
            acct = txn.getAccount();
            addValue(txn);
        }
        /** sorts by account */
        int compareTo(BudgetItemData data) {
            if (this == data)
                return 0;
            // by account (which will also sort by type)
            int result = compareAccounts(acct, data.acct);
            if (result != 0)
                return result;
            // finally, by reference
            return hashCode() - data.hashCode();
        }
        void addValue(AbstractTxn txn) {
            // only count transactions in this account
            if (txn.getAccount() == acct)
                amt += txn.getValue();
        }
        boolean matches(AbstractTxn txn) {
            if (txn.getAccount() == acct)
                return true;
            return false;
        }
    }

    /**
     * Null sorts before any account. Accounts are ordered first by type code, then by full name,
     * then by hash code.
     */
    public static final int compareAccounts(Account acct1, Account acct2) {
        if (acct1 == acct2)
            return 0;
        if (acct1 == null)
            return -1;
        if (acct2 == null)
            return 1;
        int type1 = acct1.getAccountType().code();
        int type2 = acct2.getAccountType().code();
        // first compare based on type
        if (type1 != type2) {
            return type1 - type2;
        }
        // then compare based on full account name
        String name1 = acct1.getFullAccountName();
        String name2 = acct2.getFullAccountName();
        if(!name1.equals(name2))
            return name1.compareTo(name2);
        // finally try just comparing account pointers
        return acct1.hashCode()-acct2.hashCode();
    }

    @Override
    public void buttonPressed(int buttonID) {
        // ANSWER_OK runs the calculation and ANSWER_CANCEL just hides the dialog; any other ID is ignored.
        if (buttonID == OKButtonPanel.ANSWER_OK) {
            okButtonPressed();
        } else if( buttonID == OKButtonPanel.ANSWER_CANCEL ) {
            // nothing to do, user just wants to close window
            this.setVisible(false);
        }
    }
}
