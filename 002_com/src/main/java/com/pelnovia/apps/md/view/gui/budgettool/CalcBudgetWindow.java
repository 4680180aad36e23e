/*
 * Builds a budget from the account book's history: the user picks an effective date, a date range
 * and an interval, and on OK the transactions of each income or expense category in that range are
 * summed and averaged per interval. okButtonPressed scans the transaction set into one
 * BudgetItemData per account and sorts the entries with compareAccounts. It then replaces every
 * item in the passed-in BudgetItemList. The cancelled flag links that method to showWindow, which
 * reports whether the budget was rewritten.
 */
package com.pelnovia.apps.md.view.gui.budgettool;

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

public class CalcBudgetWindow
			extends SecondaryDialog 
			implements OKButtonListener {

  private AccountBook book;

  /**
   * Target list; okButtonPressed removes all of its items and refills it, so callers see the
   * change in place.
   */
  private BudgetItemList budget;
  
  private String[] intervalStr;
  private int[] intervalID;

  private DateRangeChooser dateRanger;
  private JComboBox intervalChoice;
  private JCheckBox perAcctBox;
  private JDateField startDateField;

  /**
   * Stays true unless okButtonPressed runs to its end; showWindow resets it before showing and
   * returns its negation.
   */
  private boolean cancelled = true;
  
  public CalcBudgetWindow(PelnoviaGUI mdGUI,
                          Frame parent,
                          AccountBook book,
                          BudgetItemList budget) {
    
    super(mdGUI,
          parent,
          mdGUI.getStr("calc_budget"),
          true);

    this.book = book;
    this.budget = budget;
    
    //localize intervalStr
    this.intervalStr = new String[] { mdGUI.getStr("bdgti_weekly"),
                                      mdGUI.getStr("bdgti_biweekly"),
                                      mdGUI.getStr("bdgti_triweekly"),
                                      mdGUI.getStr("bdgti_semimonthly"),
                                      mdGUI.getStr("bdgti_monthly"),
                                      mdGUI.getStr("bdgti_bimonthly"),
                                      mdGUI.getStr("bdgti_trimonthly"),
                                      mdGUI.getStr("bdgti_annually") };

    // budget item interval IDs, in the same order as intervalStr
    this.intervalID = new int[] { 2, 3, 4, 5, 6, 7, 8, 10 };

    dateRanger = new DateRangeChooser(mdGUI);

    intervalChoice = new JComboBox(intervalStr);
    // Index 4 is the bdgti_monthly entry, so the default interval ID is 6.
    intervalChoice.setSelectedIndex(4);

    perAcctBox = new JCheckBox(mdGUI.getStr("bdgt_per_acct"));
    perAcctBox.setSelected(false);

    startDateField = new JDateField(mdGUI);
    // The effective date becomes the interval start date of every created item.
    startDateField.setDateInt(Util.firstDayInMonth(Util.getStrippedDateInt()));
    
    JPanel p = new JPanel(new GridBagLayout());
    p.setBorder(new EmptyBorder(10,10,10,10));

    // Grid row counter: y++ in a constraint moves the next component down one row, while a plain y
    // keeps a label and its field on the same row.
    int y = 0;

    p.add(new JTextPanel(mdGUI.getStr("bdgt_calc_desc")),
          AwtUtil.getConstraints(0,y++,1,1,2,1,true,true,4,4,4,4));
    
    p.add(new JLabel(mdGUI.getStr("bdgt_effective_date") + ":", 
                     SwingConstants.RIGHT), 
          AwtUtil.getConstraints(0,y,0,0,1,1,true,true,4,4,4,4));
    p.add(startDateField,
          AwtUtil.getConstraints(1,y++,1,0,1,1,true,true,4,4,4,4));
    
    p.add(dateRanger.getChoiceLabel(),
          AwtUtil.getConstraints(0,y,0,0,1,1,true,true,4,4,4,4));
    p.add(dateRanger.getChoice(),
          AwtUtil.getConstraints(1,y++,1,0,1,1,true,true,4,4,4,4));

    p.add(dateRanger.getStartLabel(),
          AwtUtil.getConstraints(0,y,0,0,1,1,true,true,4,4,4,4));
    p.add(dateRanger.getStartField(),
          AwtUtil.getConstraints(1,y++,1,0,1,1,true,true,4,4,4,4));

    p.add(dateRanger.getEndLabel(),
          AwtUtil.getConstraints(0,y,0,0,1,1,true,true,4,4,4,4));
    p.add(dateRanger.getEndField(),
          AwtUtil.getConstraints(1,y++,1,0,1,1,true,true,4,4,4,4));

    p.add(intervalChoice,
          AwtUtil.getConstraints(1,y++,1,0,1,1,true,true,4,4,4,4));

    p.add(Box.createVerticalStrut(20),
          AwtUtil.getConstraints(1,y++,1,1,1,1,true,false));

    p.add(new OKButtonPanel(mdGUI,this),
          AwtUtil.getConstraints(0,y++,1,0,2,1,true,false));
    
    getContentPane().add(p);

    // Any exception from pack is swallowed; the window is then sized to its preferred size plus 50
    // by 30 pixels and placed against the parent.
    try { pack(); } catch (Exception e) { }
    Dimension ps = getPreferredSize();
    AwtUtil.setupWindow(this,ps.width+50, ps.height+30, parent);

  }
  
  private void okButtonPressed() {

    DateRange dateRange = dateRanger.getDateRange();
    // Range spanned by all transactions in the book; intersecting with it keeps the day, week and
    // month counts below from including days before the first or after the last transaction.
    DateRange bigRange = DateRange.rangeOfTxns(book.getTransactionSet());
    // intersect the range of dates selected with the one that occurs in the txns
    DateRange usefulRange = bigRange.intersect(dateRange);
    
    perAcctBox.isSelected();

    int startDate = startDateField.getDateInt();
    int interval = intervalID[intervalChoice.getSelectedIndex()];

    // timeDenominator is how many intervals fit in usefulRange, so dividing a category total by it
    // gives the amount per interval; for example biweekly (ID 3) over 10 weeks gives 10/2.0 = 5,
    // and semimonthly (ID 5) over 3 months gives 6.
    float timeDenominator = 1;
    int minDaysToExamine;
    switch (interval) {
    case 2:
      minDaysToExamine = 7;
      timeDenominator = usefulRange.getNumWeeks();
      break;
    case 3:
      minDaysToExamine = 14;
      timeDenominator = usefulRange.getNumWeeks()/2.0F;
      break;
    case 4:
      minDaysToExamine = 21;
      timeDenominator = usefulRange.getNumWeeks()/3.0F;
      break;
    case 5:
      minDaysToExamine = 15;
      timeDenominator = usefulRange.getNumMonths() * 2.0F;
      break;
    case 6:
      minDaysToExamine = 30;
      timeDenominator = usefulRange.getNumMonths();
      break;
    case 7:
      minDaysToExamine = 60;
      timeDenominator = usefulRange.getNumMonths()/2.0F;
      break;
    case 8:
      minDaysToExamine = 90;
      timeDenominator = usefulRange.getNumMonths()/3.0F;
      break;
    case 10:
      minDaysToExamine = 360;
      timeDenominator = usefulRange.getNumYears();
      break;
    default:
      //shouldn't happen, but just in case
      minDaysToExamine = 30;
      timeDenominator = usefulRange.getNumMonths();
    }
    // Require the data to cover at least one full interval,
    // e.g. a weekly interval with a range of only a weekend is rejected.
    int numDaysInData = usefulRange.getNumDays();
    // Checked before any budget items are removed, so a rejected range leaves the budget
    // untouched; for example 20 days of data with the triweekly interval (21) fails.
    if (numDaysInData < minDaysToExamine){
    	mdGUI.showErrorMessage(mdGUI.getStr("bdgt_calc_nodates"));
    	return;
    }
    
    ArrayList rawItems = new ArrayList();
    Account account = null;
    int acctType = -1;

    TransactionSet txns = book.getTransactionSet();
    // Holding the set's monitor keeps other code synchronized on it from running while the
    // iteration is in progress.
    synchronized(txns) {
      for(AbstractTxn txn : txns.iterableTxns()) {
    	int txnDateInt = txn.getDateInt();
        if(!usefulRange.containsInt(txnDateInt)) continue;
        // only income and expense categories are budgeted, not the bank side of each transaction
        Account.AccountType txnAcctType = txn.getAccount().getAccountType();
        if(txnAcctType != Account.AccountType.INCOME && txnAcctType != Account.AccountType.EXPENSE) continue;

        //which entry corresponds to the current transaction?
        boolean haveEntry = false;
        BudgetItemData data = null;
        // Linear search for the account's entry, newest first; the cost grows with the number of
        // transactions times the number of distinct categories.
        for(int i=rawItems.size()-1; i>=0; i--) {
          data = (BudgetItemData) rawItems.get(i);

          if(data.matches(txn)) {
            data.addValue(txn);

            haveEntry=true;
            break;
          }
        }

        if(!haveEntry) {    
          data = new BudgetItemData(txn);
          rawItems.add(data);
        }      
      }
    }

    // Removes from the front until the list is empty, so existing items are replaced, not merged.
    while(budget.getItemCount() > 0) {
      budget.removeItem(budget.getItem(0));
    }

    // Orders entries by compareAccounts (account type, then full name), which is also the order in
    // which the items are created.
    Comparator comparator = new Comparator() {
        public int compare(Object o1, Object o2) {
          BudgetItemData data1 = (BudgetItemData) o1;
          BudgetItemData data2 = (BudgetItemData) o2;

          return data1.compareTo(data2);
        }

        public boolean equals(Object o) {
          return this==o;
        }
      };

    Collections.sort(rawItems,comparator);

    for(int i=0; i<rawItems.size(); i++) {
      BudgetItemData data = (BudgetItemData) rawItems.get(i);

      BudgetItem item = budget.createItem();

        item.setTransferAccount(data.acct);
        item.setInterval(interval);
        
        long multiplier = (item.isIncome() ? -1 : 1);
        
        // Average per interval, rounded to a whole value: a category total of 900 over a
        // denominator of 3 gives 300, stored as -300 when the item reports isIncome().
        item.setAmount(multiplier * Math.round(((float) data.amt) / timeDenominator));
        item.setIntervalStartDate(startDate);
      
    }
    
    // Set only here, so showWindow returns true only after the budget has been rebuilt.
    cancelled = false;
    goAway();
  }

  /**
   * Shows the dialog and returns !cancelled once setVisible returns: true only if okButtonPressed
   * ran to its end, false after Cancel or a rejected range.
   */
  public boolean showWindow() {
    cancelled = true;
    setVisible(true);
    return !cancelled;
  }


  /**
   * Total order used to sort entries: identical references are equal and null sorts first, then
   * account types compare in enum order, then full account names, and finally hash codes separate
   * distinct accounts whose names match.
   */
  public static final int compareAccounts(Account acct1, Account acct2) {
    if (acct1==acct2) return 0;
    if (acct1==null) return -1;
    if (acct2==null) return 1;
      
    Account.AccountType type1 = acct1.getAccountType();
    Account.AccountType type2 = acct2.getAccountType();

    if(type1 != type2) return type1.compareTo(type2);
    
    //sort by the full account name
    String name1 = acct1.getFullAccountName();
    String name2 = acct2.getFullAccountName();

    if(!name1.equals(name2)) return name1.compareTo(name2);

    // for subaccounts and other distinct accts with the same path shown
    return acct1.hashCode() - acct2.hashCode();
  }

  /**
   * Accumulator for one income or expense account: acct comes from the first transaction and amt
   * is the running sum of getValue() for that account.
   */
  private class BudgetItemData {
    Account acct = null;
    long amt = 0;

    BudgetItemData(AbstractTxn txn) {
      acct = txn.getAccount();

      addValue(txn);
    }

    /**
     * Each account gets only one entry, so the hash code fallback only breaks ties that
     * compareAccounts leaves at zero.
     */
    int compareTo(BudgetItemData data) {
      if(this==data) return 0;

      int k = compareAccounts(this.acct,data.acct);
      if(k!=0) return k;

      // for subaccounts and other distinct accts with the same path shown
      return this.hashCode()-data.hashCode();
    }

    void addValue(AbstractTxn txn) {
      if(txn.getAccount() == this.acct) {
        this.amt += txn.getValue();
      }
    }

    boolean matches(AbstractTxn txn) {
      return txn.getAccount().equals(acct);
    }
  }
  
  public void buttonPressed(int buttonNum) {
    // ANSWER_CANCEL closes without changes; ANSWER_OK runs the calculation.
    if(buttonNum==OKButtonPanel.ANSWER_CANCEL) {
      setVisible(false);
    }
    else if(buttonNum==OKButtonPanel.ANSWER_OK) {
      okButtonPressed();
    }
  }

}
