/*
 * Keeps the book's budgets in one StreamTable that is stored as the "budget_info" preference, and
 * mirrors it as a sorted list of Budget objects. Construction parses that table, builds a budget
 * from each "budget_" entry, and converts per-account budget amounts into items when
 * "budget_version" is 0. Adding or removing a budget updates both the list and the table, marks
 * the root dirty and notifies listeners. save asks every budget to store its state before the
 * table is serialized back.
 */
package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.util.StreamTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * A list of budgets for the book.
 */
public class BudgetList {

	private StreamTable info = new StreamTable();
	private RootAccount root;

	private ArrayList<Budget> budgets = new ArrayList<Budget>();
	private ArrayList<BudgetListener> listeners = new ArrayList<BudgetListener>();

	BudgetList(RootAccount root) {
		this.root = root;
		// If parsing fails, the error is printed and loading continues from whatever the table
		// holds.
		String infoStr = root.getParameter("budget_info", "{}");
		try {
			info.readFrom(infoStr);
		} catch (Exception e) {
			System.err.println("Error reading budget info: " + e+":\n"+infoStr);
		}
		loadFromInfo();
		int modelVersion = root.getIntParameter("budget_version", 0);
		// Conversion sets "budget_version" to 1, so it runs once per book.
		if (modelVersion == 0) {
			// either new user or old model conversion
			convertFromOldModel();
		}
		sortBudgets();
	}

	/**
	 * Save changes
	 */
	void save() {
		saveToInfo();
  		root.setPreference("budget_info", info.writeToString());
	}

	/**
	 * Adds a listener to receive change notification
	 */

	 public void addListener(BudgetListener l) {
		if (l==null) {
			throw new NullPointerException();
		}
		listeners.add(l);
	}

	/**
	 * Removes a listener
	 */
	public void removeListener(BudgetListener l) {
		if (l==null) {
			throw new NullPointerException();
		}
		listeners.remove(l);
	}

	 /**
	 * transfer from one model to the other
	 */
	private void convertFromOldModel() {

		// Budget IDs 0 through 9 are each scanned over the whole account tree.
		for (int i=0; i<10; i++) {
			loadOldBudgetInfo(root, null, i);
		}
		root.setPreference("budget_version", 1);
	}

	/**
	 * Walks the tree depth-first and passes the budget down and back up, so each ID yields at most
	 * one Budget. It is created lazily on the first nonzero amount and named "Budget N", where N
	 * is the ID plus one, unless the root holds a name for that ID. Each subaccount with a nonzero
	 * amount becomes one item whose transfer account is that subaccount.
	 */
	private Budget loadOldBudgetInfo(Account acct, Budget budget, int budgetID) {
		for (int i=0; i<acct.getSubAccountCount(); i++) {
			Account sAcct = acct.getSubAccount(i);
			long amt = sAcct.getBudgetAmount(budgetID);
			if (amt!=0) {
				String interval = sAcct.getBudgetInterval(budgetID);
				int newInterval;
				// "q", "w" and "y" map to 8, 2 and 10, and any other code maps to 6.
				if (interval.equals("q")) {
					newInterval = 8;
				} else if (interval.equals("w")) {
					newInterval = 2;
				} else if (interval.equals("y")) {
					newInterval = 10;
				} else {
					newInterval = 6;
				}
				if (budget==null) {
					// we have some items, so create it
					budget = new Budget(this, root);
					addBudget(budget);
					budget.setName(acct.getRootAccount().
						getBudgetName(budgetID, "Budget "+(budgetID+1)));
				}
				BudgetItem item = budget.createItem();
				item.setAccount(null);
				item.setAmount(amt);
				item.setInterval(newInterval);
				item.setIntervalStartDate(root.getCreationDateInt());
				item.setTransferAccount(sAcct);
			}
			budget = loadOldBudgetInfo(sAcct, budget, budgetID);
		}
		root.setDirtyFlag();
		return budget;
	}
	
	/**
	 * Notifies the listeners of budget list changes
	 */
	private void notifyBudgetListModified() {
		Iterator<BudgetListener> it = listeners.iterator();
		while (it.hasNext()) {
			BudgetListener listener = it.next();
			if (listener==null) {
				continue;
			}
			listener.budgetListModified(this);
		}
	}
	
	/**
	 * Notifies the listeners of budget addition
	 */
	private void notifyBudgetAdded(Budget budget) {
		Iterator<BudgetListener> it = listeners.iterator();
		while (it.hasNext()) {
			BudgetListener listener = it.next();
			if (listener==null) {
				continue;
			}
			listener.budgetAdded(budget);
		}
	}

	/**
	 * Notifies the listeners of budget deletion
	 */
	private void notifyBudgetRemoved(Budget budget) {
		Iterator<BudgetListener> it = listeners.iterator();
		while (it.hasNext()) {
			BudgetListener listener = it.next();
			if (listener==null) {
				continue;
			}
			listener.budgetRemoved(budget);
		}
	}
	
	/**
	 * Notifies the listeners of budget modification
	 */
	void notifyBudgetModified(Budget budget) {
		// Budgets not in the list are ignored, and for them the book is not marked dirty.
		if (!budgets.contains(budget)) {
			return;
		}
		root.setDirtyFlag();
		Iterator<BudgetListener> it = listeners.iterator();
		while (it.hasNext()) {
			BudgetListener listener = it.next();
			if (listener==null) {
				continue;
			}
			listener.budgetModified(budget);
		}
	}
	
	/**
	 * load the budget from info
	 */
	final synchronized void loadFromInfo() {
		budgets.clear();
		for (Enumeration en = info.keys(); en.hasMoreElements(); ) {
			String key = String.valueOf(en.nextElement());
			if (key.startsWith("budget_")==false) {
				continue;
			}
			// only keys starting with "budget_" are filtered,
			// populate budget object with info 
			Object val = info.get(key);
			// Entries that fail to load are printed and skipped, so the other budgets still load.
			if ((val!=null)&&(val instanceof StreamTable)) {
				try {
					Budget b = new Budget(this, root, key, (StreamTable)val);
					budgets.add(b);
				} catch (Exception e) {
					System.err.println("Error loading budget: "+e);
				}
			}
		}
	}
	
	/**
	 * Save the budget with info
	 */
	final synchronized void saveToInfo() {
		// traverse the list and save budget to StreamTable
		for (int i=budgets.size()-1; i>=0; --i) {
			Budget budg = budgets.get(i);
			budg.saveToInfo();
		}
	}

	/**
	 * A comparator for comparing budgets
	 */
	private Comparator<Budget> comparator = 
	new Comparator<Budget>() {
		public int compare(Budget o1, Budget o2) {
			// Orders budgets by their toString text.
			return o1.toString().compareTo(o2.toString());
		}
	};

	/**
	 * Sorts in place and compares the result against a snapshot by identity, so listeners hear
	 * budgetListModified only when the order really changed.
	 */
	public final synchronized void sortBudgets() {
		ArrayList<Budget> originalList = new ArrayList<Budget>(budgets);
		Collections.sort(budgets, comparator);
		boolean changed = false;
		for (int index = 0; index < originalList.size(); index++) {
			if (originalList.get(index) != budgets.get(index)) {
				changed = true;
				break;
			}
		}
		if (changed) {
			notifyBudgetListModified();
		}
	}

	public int getBudgetCount() {
		return budgets.size();
	}

	public Budget getBudget(int i) {
		return budgets.get(i);
	}

	/**
	 * find a budget by its key
	 */
	public Budget getBudgetWithKey(String key) {
		if (key==null) {
			return null;
		}
		for (int i=budgets.size()-1; i>=0; --i) {
			Budget b = budgets.get(i);
			String bkey = b.getKey();
			if ((bkey!=null)&&bkey.equals(key)) {
				return b;
			}
		}
		return null;
	}

	/**
	 * find the current Budget which covers today
	 */
	public Budget findCurrentBudget() {
		if (budgets.isEmpty()) {
			return null;
		}
		int today = Util.getStrippedDateInt();
		// Scans from the end, so the last budget in sorted order that covers today wins. If none
		// covers it, the last budget is returned, and null only when the list is empty.
		for (int index = budgets.size()-1; index >= 0 ; index--) {
			Budget budget = budgets.get(index);
			if (budget.containsDate(today)) {
				return budget;
			}
		}
		return budgets.get(budgets.size()-1);
	}

	public int indexOf(Budget b) {
		return budgets.indexOf(b);
	}

	/**
	 * Removes a budget from the budget list
	 */
	public boolean removeBudget(Budget budget) {
		if (budget==null) {
			throw new NullPointerException("Cannot remove null budget");
		}
		if (budgets.remove(budget)) {
			// The budget's entry is also dropped from the table, so the next save no longer writes
			// it.
			info.remove(budget.getKey());
			root.setDirtyFlag();
			notifyBudgetRemoved(budget);
			return true;
		}
		return false;
	}

	/**
	 * Adds a budget to the budget list.
	 */
	public synchronized void addBudget(Budget budget) {
		if (budget==null) {
			return;
		}
		// Takes the lowest free key; with "budget_0" and "budget_2" already present, the new
		// budget gets "budget_1".
		int i = 0;
		String budgetKey;
		do {
			budgetKey = "budget_"+i; i++;
		} while (info.containsKey(budgetKey));
	
		new StreamTable();
		budget.setKey(budgetKey);
		info.put(budgetKey, budget.getInfo());
		budgets.add(budget);
		root.setDirtyFlag();
		notifyBudgetAdded(budget);
		// Sorting after budgetAdded can also send budgetListModified when the new budget moves the
		// order.
		sortBudgets();
	}
	
	public boolean containsBudgetWithName(String budgetName) {
		for (int i=budgets.size()-1; i>=0; --i) {
			Budget b = budgets.get(i);
			String name = b.getName();
			// A null budgetName matches nothing, since equalsIgnoreCase returns false for null.
			if ((name!=null)&&name.equalsIgnoreCase(budgetName)) {
				return true;
			}
		}
		return false;
	}
}
