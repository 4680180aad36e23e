/*
 * Presents a book's account hierarchy as a Swing tree and tree-table model, optionally hiding
 * accounts that are not register accounts. Children are computed on demand by filtering each
 * account's subaccounts through accountIsViewable, so getChild, getChildCount, getIndexOfChild and
 * isLeaf must apply the same filter to agree on indexes. Account and preference changes arrive as
 * listener callbacks; account events become TreeModelEvents that TreeEventDispatcher delivers
 * later on the Swing event thread. setTableInfo must be called before getValueAt, which indexes
 * colTypes, and goneAway removes both registrations.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountListener;
import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.awt.treetable.TreeTableModel;

import java.util.Enumeration;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Tree and tree-table model of the accounts in a book
 */
public class AccountTreeModel implements TreeModel,
		TreeTableModel, AccountListener, PreferencesListener {

	// Table Column IDs
	public static final int FIELD_ACCT_NAME = 0;
	/**
	 * These are the values held in colTypes; getValueAt switches on colTypes[col], not on col, so
	 * the column order is set by setTableInfo.
	 */
	public static final int FIELD_ACCT_BALANCE = 1;
	public static final int FIELD_ACCT_CURR_BAL = 2;
	public static final int FIELD_ACCT_CLRD_BAL = 3;
	public static final int FIELD_ACCT_REC_BALANCE = 6;
	public static final int FIELD_ACCT_REC_CURR_BAL = 7;
	public static final int FIELD_ACCT_REC_CLRD_BAL = 8;
	public static final int FIELD_ACCT_CURR = 4;
	public static final int FIELD_ACCT_TYPE = 5;

	// -----------------------------------------------------------------------------------------------------------------

	private boolean showNonRegisterAccounts = true;

	private AccountBook book;
	private PelnoviaGUI mdGUI;

	/**
	 * Stays null until the first listener is added, which lets most account callbacks return early
	 * when no view is attached.
	 */
	private Vector treeModelListeners = null;
	/**
	 * The column arrays are copied in setTableInfo and are null until then; getColumnCount and
	 * getColumnName handle that case.
	 */
	private String[] colNames = null;
	private boolean[] colEditable = null;
	private int[] colTypes = null;

	private UserPreferences prefs = null;
	/**
	 * The decimal separator from preferences, used to format balances, and its counterpart: a
	 * comma pairs with a point and anything else with a comma.
	 */
	private char decimalChar, otherDecimalChar;

	// EventDispatcher method IDs
	private static final int METHOD_TREE_NODES_CHANGED = 0;
	/**
	 * Selects which listener method the dispatcher calls; any other value falls through to
	 * treeStructureChanged.
	 */
	private static final int METHOD_TREE_NODES_INSERTED = 1;
	private static final int METHOD_TREE_NODES_REMOVED = 2;
	private static final int METHOD_TREE_STRUCTURE_CHANGED = 3;

	// -----------------------------------------------------------------------------------------------------------------

	public AccountTreeModel(PelnoviaGUI mdGUI, Account rootAccount) {
		// Registers with the book and preferences, then reads the decimal character at once so
		// formatting works before any preference change.
		book = rootAccount.getBook();
		this.mdGUI = mdGUI;
		book.addAccountListener(this);
		prefs = mdGUI.getMain().getPreferences();
		prefs.addListener(this);

		preferencesUpdated();
	}

	public void goingAway() {
	}

	public void goneAway() {
		book.removeAccountListener(this);
		prefs.removeListener(this);
	}

	public void setShowNonRegisterAccounts(boolean val) {
		// Acts only on a real change, and restructures from the root because any subtree may gain
		// or lose visible children.
		if (val != showNonRegisterAccounts) {
			showNonRegisterAccounts = val;
			TreeModelEvent event = new TreeModelEvent(this, book
					.getRootAccount().getPath().toArray());
			SwingUtilities.invokeLater(new TreeEventDispatcher(
					METHOD_TREE_STRUCTURE_CHANGED, event));
		}
	}

	// -----------------------------------------------------------------------------------------------------------------

	private boolean accountIsViewable(Account acct) {
		if (showNonRegisterAccounts) {
			return true;
		}
		return acct.isRegisterAccount();
	}

	// -----------------------------------------------------------------------------------------------------------------

	@Override
	public void addTreeModelListener(TreeModelListener l) {
		if (treeModelListeners == null)
			treeModelListeners = new Vector();
		treeModelListeners.addElement(l);
	}

	// -----------------------------------------------------------------------------------------------------------------

	@Override
	public void removeTreeModelListener(TreeModelListener l) {
		if (treeModelListeners != null)
			treeModelListeners.removeElement(l);
	}

	// -----------------------------------------------------------------------------------------------------------------

	@Override
	public Object getChild(Object parent, int index) {

		Account acct = (Account) parent;

		// looking for the index'th sub-account that's displayable
		int c = 0;
		// Counts only viewable subaccounts: with subaccounts A (hidden), B and C, index 0 gives B,
		// 1 gives C, and 2 gives null.
		for (int i = 0; i < acct.getSubAccountCount(); i++) {
			Account subAcct = acct.getSubAccount(i);
			if (accountIsViewable(subAcct)) {
				if (index == c)
					return subAcct;
				c++;
			}
		}

		return null;
	}

	// -----------------------------------------------------------------------------------------------------------------

	@Override
	public int getChildCount(Object parent) {

		Account acct = (Account) parent;

		// find the number of displayable children
		int index = 0;
		for (int i = 0; i < acct.getSubAccountCount(); i++) {
			if (accountIsViewable(acct.getSubAccount(i))) {
				index++;
			}
		}

		return index;
	}

	// -----------------------------------------------------------------------------------------------------------------

	@Override
	public int getIndexOfChild(Object parent, Object child) {

		Account acct = (Account) parent;
		// A hidden child has no index. Otherwise the loop matches the child by identity and counts
		// the viewable siblings before it.
		if (!accountIsViewable((Account) child)) {
			return -1;
		}

		// find the index of the account in our displayable children
		int index = 0;
		Account subAcct = null;
		for (int i = 0; i < acct.getSubAccountCount(); i++) {

			subAcct = acct.getSubAccount(i);

			if (child == subAcct) {
				return index;
			}

			if (accountIsViewable(subAcct)) {
				index++;
			}
		}

		return -1;
	}

	// -----------------------------------------------------------------------------------------------------------------

	@Override
	public Object getRoot() {
		return (Object) book.getRootAccount();
	}

	// -----------------------------------------------------------------------------------------------------------------

	@Override
	public boolean isLeaf(Object node) {
		Account acct = (Account) node;

		// A node is a leaf when none of its subaccounts is viewable, so an account whose
		// subaccounts are all hidden shows as a leaf.
		for (Account subacct : acct.getSubAccounts()) {
			if (accountIsViewable(subacct)) {
				return false;
			}
		}

		return true;
	}

	// -----------------------------------------------------------------------------------------------------------------

	@Override
	public void valueForPathChanged(TreePath path, Object newValue) {
	}

	// -----------------------------------------------------------------------------------------------------------------
	// AccountListener implementation
	// -----------------------------------------------------------------------------------------------------------------

	@Override
	public void accountModified(Account account) {

		// Unlike the other callbacks, this one queues an event even with no listeners; the
		// dispatcher's run then returns without delivering.
		TreeModelEvent event = new TreeModelEvent(this, account.getPath()
				.toArray());

		SwingUtilities.invokeLater(new TreeEventDispatcher(
				METHOD_TREE_NODES_CHANGED, event));
	}

	@Override
	public void accountBalanceChanged(Account account) {
		if (treeModelListeners == null)
			return;

		TreeModelEvent event = new TreeModelEvent(this, account.getPath()
				.toArray());

		SwingUtilities.invokeLater(new TreeEventDispatcher(
				METHOD_TREE_NODES_CHANGED, event));
	}

	@Override
	public void accountDeleted(Account parentAcct, Account deletedAcct) {
		if (treeModelListeners == null)
			return;

		// Additions and deletions reload the whole tree from the root; no inserted or removed
		// events are sent.
		TreeModelEvent event = new TreeModelEvent(this, book.getRootAccount()
				.getPath().toArray());

		SwingUtilities.invokeLater(new TreeEventDispatcher(
				METHOD_TREE_STRUCTURE_CHANGED, event));
	}

	@Override
	public void accountAdded(Account parentAcct, Account newAcct) {
		if (treeModelListeners == null)
			return;

		TreeModelEvent event = new TreeModelEvent(this, book.getRootAccount()
				.getPath().toArray());

		SwingUtilities.invokeLater(new TreeEventDispatcher(
				METHOD_TREE_STRUCTURE_CHANGED, event));
	}

	// -----------------------------------------------------------------------------------------------------------------
	// Event dispatcher class
	// -----------------------------------------------------------------------------------------------------------------

	private class TreeEventDispatcher implements Runnable {

		private int methodID;
		private TreeModelEvent evt;

		// ---------------------------------------------------------------------

		TreeEventDispatcher(int methodID, TreeModelEvent evt) {
			this.methodID = methodID;
			this.evt = evt;
		}

		// ---------------------------------------------------------------------

		@Override
		public void run() {

			// The listener vector is read when the task runs, not when it is queued, so listeners
			// added in between also receive the event.
			if (treeModelListeners == null || evt == null)
				return;

			Enumeration listenerElements = treeModelListeners.elements();
			while (listenerElements.hasMoreElements()) {
				// Each listener call is wrapped in its own try, so an exception is printed and the
				// remaining listeners are still notified.
				try {
					switch (methodID) {
					case METHOD_TREE_NODES_CHANGED:
						((TreeModelListener) listenerElements.nextElement())
								.treeNodesChanged(evt);
						break;
					case METHOD_TREE_NODES_INSERTED:
						((TreeModelListener) listenerElements.nextElement())
								.treeNodesInserted(evt);
						break;
					case METHOD_TREE_NODES_REMOVED:
						((TreeModelListener) listenerElements.nextElement())
								.treeNodesRemoved(evt);
						break;
					default:
						((TreeModelListener) listenerElements.nextElement())
								.treeStructureChanged(evt);
						break;
					}
				} catch (Exception e) {
					System.err.println(String.valueOf(e));
					e.printStackTrace(System.err);
				}
			}
		}

	}

	// -----------------------------------------------------------------------------------------------------------------
	// PreferencesListener implementation
	// -----------------------------------------------------------------------------------------------------------------

	@Override
	public void preferencesUpdated() {
		decimalChar = prefs.getDecimalChar();
		otherDecimalChar = decimalChar == ',' ? '.' : ',';
	}

	// -----------------------------------------------------------------------------------------------------------------
	// TreeTableModel interface implementation
	// -----------------------------------------------------------------------------------------------------------------

	public void setTableInfo(String[] colNames, int[] colTypes,
			boolean[] colEditable) {
		// Copies each array so the caller's later changes don't affect the model; getColumnName,
		// isCellEditable and getValueAt all index with the same col, so the three lengths need to
		// match.
		this.colNames = new String[colNames.length];
		System.arraycopy(colNames, 0, this.colNames, 0, colNames.length);

		this.colTypes = new int[colTypes.length];
		System.arraycopy(colTypes, 0, this.colTypes, 0, colTypes.length);

		this.colEditable = new boolean[colEditable.length];
		System.arraycopy(colEditable, 0, this.colEditable, 0,
				colEditable.length);
	}

	// ------------------------------------------------------------------

	@Override
	public int getColumnCount() {
		return colNames == null ? 0 : colNames.length;
	}

	// ------------------------------------------------------------------

	@Override
	public String getColumnName(int col) {
		return colNames == null ? "?" : colNames[col];
	}

	// ------------------------------------------------------------------

	@SuppressWarnings("unchecked")
	@Override
	public Class getColumnClass(int col) {
		// Column 0 reports the Account class, and getValueAt returns the Account itself for a name
		// column.
		if (col == 0)
			return Account.class;
		else
			return String.class;
	}

	// ------------------------------------------------------------------

	@Override
	public boolean isCellEditable(Object node, int col) {
		// Column 0 is always editable; other columns are editable only as set in colEditable.
		return col == 0 || (colEditable != null && colEditable[col]);
	}

	// ------------------------------------------------------------------

	@Override
	public void setValueAt(Object aValue, Object node, int col) {

	}

	// ------------------------------------------------------------------

	@Override
	public Object getValueAt(Object node, int col) {
		// The root returns blanks for money and currency columns. The recursive balance columns
		// are blank for nodes with no viewable children, so while non-register accounts are
		// hidden, an account whose subaccounts are all hidden shows no recursive total.
		Account acct = (Account) node;
		Account rootAccount = book.getRootAccount();
		if (acct == null)
			return "?";

		switch (colTypes[col]) {
		case FIELD_ACCT_NAME:
			return acct;
		case FIELD_ACCT_BALANCE:
			return acct == rootAccount ? "" : acct.getCurrencyType()
					.formatSemiFancy(acct.getUserBalance(), decimalChar);
		case FIELD_ACCT_CURR_BAL:
			return acct == rootAccount ? "" : acct.getCurrencyType()
					.formatSemiFancy(acct.getUserCurrentBalance(), decimalChar);
		case FIELD_ACCT_CLRD_BAL:
			return acct == rootAccount ? "" : acct.getCurrencyType()
					.formatSemiFancy(acct.getUserClearedBalance(), decimalChar);
		case FIELD_ACCT_REC_BALANCE:
			if (acct == rootAccount)
				return "";
			return getChildCount(acct) > 0 ? acct.getCurrencyType()
					.formatSemiFancy(acct.getRecursiveUserBalance(),
							decimalChar) : "";
		case FIELD_ACCT_REC_CURR_BAL:
			if (acct == rootAccount)
				return "";
			return getChildCount(acct) > 0 ? acct.getCurrencyType()
					.formatSemiFancy(acct.getRecursiveUserCurrentBalance(),
							decimalChar) : "";
		case FIELD_ACCT_REC_CLRD_BAL:
			if (acct == rootAccount)
				return "";
			return getChildCount(acct) > 0 ? acct.getCurrencyType()
					.formatSemiFancy(acct.getRecursiveUserClearedBalance(),
							decimalChar) : "";
		case FIELD_ACCT_CURR:
			return acct == rootAccount ? "" : acct.getCurrencyType()
					.getIDString();
		case FIELD_ACCT_TYPE:
			// The type column is filled for the root as well.
			return mdGUI.getResources().getShortAccountType(
					acct.getAccountType());
		default:
			return "??";
		}
	}
}
