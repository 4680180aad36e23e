/*
 * Holds no list of budgets itself: each query reads the book's items of type "bdgt", and adding or
 * removing a budget is done by that budget's own sync or delete. It also converts budgets from two
 * older storage forms, a "budget_info" table on the root account and per-account parameters for
 * slots 0 to 9. Listeners registered here receive the events sent by the package-private notify
 * methods.
 */
package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncableItem;
import com.zaltaria.util.DateUtil;
import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * Represents the list of budgets in a file.
 */
public class BudgetList
{
  /**
   * These key arrays are indexed by legacy budget slot, so index i names the parameters an account
   * used for budget i; all three must keep MAX_BUDGETS entries.
   */
  private static final String[] BUDGET_AMT_IDS = {
    "budget_amt_0", "budget_amt_1", "budget_amt_2", "budget_amt_3",
    "budget_amt_4", "budget_amt_5", "budget_amt_6", "budget_amt_7",
    "budget_amt_8", "budget_amt_9"
  };

  private static final String[] BUDGET_INTERVAL_IDS = {
    "budget_int_0", "budget_int_1", "budget_int_2", "budget_int_3",
    "budget_int_4", "budget_int_5", "budget_int_6", "budget_int_7",
    "budget_int_8", "budget_int_9",
  };

  private static final String[] BUDGET_CLASS_IDS = {
    "budget_class_0", "budget_class_1", "budget_class_2", "budget_class_3",
    "budget_class_4", "budget_class_5", "budget_class_6", "budget_class_7",
    "budget_class_8", "budget_class_9",
  };

  /**
   * Bounds the slot loop in convertFromOldModel, so parameters for slots above 9 are never read.
   */
  private static final int MAX_BUDGETS = 10;

  /**
   * Legacy interval codes; loadOldBudgetInfo turns these into numeric intervals, and any unknown
   * code becomes monthly.
   */
  public static final String BUDGET_INTERVAL_MONTHLY =    "m";
  public static final String BUDGET_INTERVAL_WEEKLY =     "w";
  public static final String BUDGET_INTERVAL_QUARTERLY =  "q";
  public static final String BUDGET_INTERVAL_YEARLY =     "y";

  public static final String BUDGET_CLASS_MISC =            "m";
  public static final String BUDGET_CLASS_DISCRETIONARY =   "d";
  public static final String BUDGET_CLASS_REQUIRED =        "r";
  public static final String BUDGET_CLASS_INCOME =          "i";

  /** The account book that this list exists for */
  private AccountBook book;

  /**
   * Kept in registration order; addListener does not check for duplicates, so a listener added
   * twice is called twice per event.
   */
  private ArrayList<BudgetListener> listeners = new ArrayList<BudgetListener>();

  BudgetList(AccountBook book)
  {
    this.book = book;
  }

  /**
   * Converts the budget settings from the legacy storage (i.e., the root
   * account parameters) into budget items.
   */
  public void loadFromLegacyStorage()
  {
    // The legacy table is stored as text; a missing or empty value means there is nothing to
    // convert.
    String infoStr = book.getRootAccount().getParameter("budget_info", null);
    if(StringUtils.isEmpty(infoStr))
      // nothing to do here
      return;

    StreamTable info = new StreamTable();
    try {
      info.readFrom(infoStr);
    } catch(Exception e) {
      // A parse failure is logged and conversion stops, leaving the legacy data in place.
      System.err.println("Error reading budget info: "+e+":\n"+infoStr);
      return;
    }

    // Budgets are synced only after every key has been read; one that fails to construct is logged
    // and skipped while the rest still convert.
    ArrayList<Budget> oldBudgets = new ArrayList<Budget>();
    // parse them
    for(Enumeration en = info.keys(); en.hasMoreElements(); ) {
      String key = String.valueOf(en.nextElement());
      // Only "budget_" keys whose value is a nested table become budgets, and the key itself is
      // handed to the new Budget.
      if(!key.startsWith("budget_"))
        continue;
      Object val = info.get(key);
      if(val == null || !(val instanceof StreamTable))
        continue;
      try {
        Budget b = new Budget(book, key, (StreamTable)val);
        // queue it up to be synced after all budgets are loaded
        oldBudgets.add(b);
      } catch(Exception e) {
        System.err.println("Error loading budget: "+e);
      }
    }
    for (Budget b : oldBudgets) {
      b.syncItem();
    }
    // now remove all old budget info from the data storage
    book.getRootAccount().removeParameter("budget_info");
    book.getLocalStorage().remove("budget_info");
  }
  

  /** Adds a BudgetListener. */
  public void addListener(BudgetListener listener)
  {
    if(listener == null)
      throw new NullPointerException();
    listeners.add(listener);
  }

  /** Removes a BudgetListener. */
  public void removeListener(BudgetListener listener)
  {
    if(listener == null)
      throw new NullPointerException();
    listeners.remove(listener);
  }

  void clearListeners()
  {
    listeners.clear();
  }

  /**
   * Converts from version 0 of the Budget StreamTable storage data model
   * to the version 1 StreamTable storage model.
   */
  private void convertFromOldModel()
  {
    // Each slot is walked from the root with no budget yet, so a Budget is created only once some
    // sub-account has a nonzero amount in that slot.
    for(int i=0; i<MAX_BUDGETS; i++) {
      loadOldBudgetInfo(book.getRootAccount(), null, i);
    }
    // Set version to 1 so we know this is converted
    book.getRootAccount().setPreference("budget_version", 1);
  }

  /**
   * Loads budget items from the old per-account budget parameters. This
   * recurses down the subaccounts.
   */
  private Budget loadOldBudgetInfo(Account acct, Budget budget, int budgetID)
  {
    int modelVersion = book.getRootAccount().getIntParameter("budget_version", 0);
    if (modelVersion == 0) {
      convertFromOldModel();
    }

    // Monthly 6, weekly 2 and yearly 10 are the same numbers BudgetPeriod maps to MONTH, WEEK and
    // YEAR.
    final int BDGT_MONTHLY = 6;
    final int BDGT_WEEKLY = 2;
    final int BDGT_QUARTERLY = 8;
    final int BDGT_YEARLY = 10;

    for(int i=0; i<acct.getSubAccountCount(); i++)
    {
      Account sAcct = acct.getSubAccount(i);

      long amt = 0L;
      // The "" default means a missing parameter gives a blank value; blank and "0" leave amt at
      // zero, so no item is created, while non-numeric text makes Long.parseLong throw.
      String val = sAcct.getParameter(BUDGET_AMT_IDS[budgetID], "").trim();
      if(val != null && val.length() > 0) {
        if(!val.equals("0")) {
          amt = Long.parseLong(val);
        }
      }
      if(amt != 0L) {
        String interval = sAcct.getParameter(BUDGET_INTERVAL_IDS[budgetID], BUDGET_INTERVAL_MONTHLY);
        int newInterval;
        if(interval.equals(BUDGET_INTERVAL_QUARTERLY))
          newInterval = BDGT_QUARTERLY;
        else if(interval.equals(BUDGET_INTERVAL_WEEKLY))
          newInterval = BDGT_WEEKLY;
        else if(interval.equals(BUDGET_INTERVAL_YEARLY))
          newInterval = BDGT_YEARLY;
        else
          newInterval = BDGT_MONTHLY;
        // Created lazily and threaded through the recursion, so every account in one slot shares
        // one budget; the default name is one-based, e.g. slot 0 becomes "Budget 1".
        if(budget == null) {
          budget = new Budget(book);
          this.addBudget(budget);
          budget.setName(acct.getRootAccount().getParameter("bdgt_name_"+budgetID, "Budget " + (budgetID + 1)));
        }
        // Each item starts at the root account's creation date and records the sub-account as its
        // transfer account.
        BudgetItem item = budget.createItem();
        item.setAccount(null);
        item.setAmount(amt);
        item.setInterval(newInterval);
        item.setIntervalStartDate(book.getRootAccount().getCreationDateInt());
        item.setTransferAccount(sAcct);
      }

      // recursion time
      budget = loadOldBudgetInfo(sAcct, budget, budgetID);
    }
    return budget;
  }

  // ================= BEGIN EVENTS ======================================

  void notifyBudgetListModified()
  {
    Iterator<BudgetListener> it = listeners.iterator();
    while(it.hasNext()) {
      BudgetListener listener = it.next();
      if(listener == null)
        continue;
      listener.budgetListModified(this);
    }
  }

  /**
   * Each listener gets the specific event and then budgetListModified before the next listener is
   * called; these iterate the live list, so callbacks here must not add or remove listeners.
   */
  void notifyBudgetAdded(Budget budget)
  {
    Iterator<BudgetListener> it = listeners.iterator();
    while(it.hasNext()) {
      BudgetListener listener = it.next();
      if(listener == null)
        continue;
      listener.budgetAdded(budget);
      listener.budgetListModified(this);
    }
  }

  void notifyBudgetRemoved(Budget budget)
  {
    Iterator<BudgetListener> it = listeners.iterator();
    while(it.hasNext()) {
      BudgetListener listener = it.next();
      if(listener == null)
        continue;
      listener.budgetRemoved(budget);
      listener.budgetListModified(this);
    }
  }
  
  void notifyBudgetModified(Budget budget)
  {
    // make a copy in case any of our clients
    // add or remove listeners as a result of a callback
    List<BudgetListener> listenersCopy = new ArrayList<BudgetListener>(listeners);
    Iterator<BudgetListener> it = listenersCopy.iterator();
    while(it.hasNext()) {
      BudgetListener listener = it.next();
      if(listener == null)
        continue;
      listener.budgetModified(budget);
      listener.budgetListModified(this);
    }
  }

  // ================= END EVENTS ======================================
  private Comparator<Budget> comparator = new Comparator<Budget>() { public int compare(Budget o1, Budget o2) {
    return o1.toString().compareTo(o2.toString());
  } };
  
  public List<Budget> getAllBudgets() {
    ArrayList<Budget> list = new ArrayList<Budget>();
    // A new list is built and sorted on every call, so changing it does not change the book.
    for(SyncableItem item: book.getItemsWithType("bdgt")) {
      if(item instanceof Budget)
        list.add((Budget)item);
    }
    Collections.sort(list, this.comparator);
    return list;
  }
  
  public Budget getBudgetWithKey(String key) {
    if (key == null)
      return null;
    // A budget matches on either its key or its UUID; the first match in the book's item order is
    // returned.
    for(SyncableItem item: book.getItemsWithType("bdgt")) {
      if(item instanceof Budget) {
        Budget b = (Budget)item;
        String bkey = b.getKey();
        if (bkey != null && bkey.equals(key))
          return b;
        // also, if the key specified is actually an ID, then use the ID
        if (b.getUUID().equals(key)) {
          return b;
        }
      }
    }
    return null;
  }

  public Budget getBudgetWithID(String budgetID) {
    if (budgetID == null)
      return null;
    // Looks up by ID only, with no key fallback as in getBudgetWithKey.
    PelnoviaSyncableItem item = book.getItemForID(budgetID);
    if(item != null && item instanceof Budget)
      return (Budget)item;
    return null;
  }

  public Budget findCurrentBudget() {
    int today = DateUtil.getStrippedDateInt();
    Budget b = null;
    // Returns the first budget containing today; when none does, the last budget seen is returned,
    // and null only if the book has no budgets.
    for(SyncableItem item: book.getItemsWithType("bdgt")) {
      if(item instanceof Budget) {
        b = (Budget)item;
        if(b.containsDate(today))
          return b;
      }
    }
    return b;
  }


  public boolean removeBudget(Budget budget) {
    if (budget == null) {
      throw new NullPointerException("Cannot remove null budget");
    }
    // Always reports true; the budget deletes itself and nothing in this class fires a listener
    // event.
    budget.deleteItem();
    return true;
  }

  /**
   * A null budget is ignored here, while removeBudget throws for null.
   */
  public synchronized void addBudget(Budget budget) {
    if(budget == null)
      return;
    budget.syncItem();
  }

  public boolean containsBudgetWithName(String budgetName) {
    // Names are compared case-insensitively, so "Home" and "home" match; a null budgetName matches
    // nothing because equalsIgnoreCase(null) is false.
    for(SyncableItem item: book.getItemsWithType("bdgt")) {
      if(item instanceof Budget) {
        Budget b = (Budget)item;
        String name = b.getName();
        if(name != null && name.equalsIgnoreCase(budgetName))
          return true;
      }
    }
    return false;
  }
  
}
