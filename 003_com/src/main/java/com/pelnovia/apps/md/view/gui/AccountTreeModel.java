/*
 * Adapts an account book's hierarchy to Swing's tree and tree-table interfaces, with each account
 * a node and its sub-accounts its children. When non-register accounts are hidden, getChild,
 * getChildCount, getIndexOfChild and isLeaf each walk the sub-account list and skip filtered
 * accounts, so child indexes count only visible children. Account and preference callbacks become
 * TreeModelEvents, which a TreeEventDispatcher delivers to registered listeners later on the Swing
 * event thread. Column values are chosen through the column types given to setTableInfo and
 * formatted with the decimal character from the preferences. goneAway removes the listeners that
 * the constructor registered.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountListener;
import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.awt.treetable.TreeTableModel;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

public class AccountTreeModel implements
    TreeModel, TreeTableModel, AccountListener, PreferencesListener {
  
  /** Constant field for the Account node. */
  public static final int FIELD_ACCT_NAME        = 0;
  
  /** Constant field for the Balance column. */
  public static final int FIELD_ACCT_BALANCE     = 1;
  
  /** Constant field for the Current Balance column. */
  public static final int FIELD_ACCT_CURR_BAL    = 2;
  
  /** Constant field for the Cleared Balance column. */
  public static final int FIELD_ACCT_CLRD_BAL    = 3;
  
  /** Constant field for the Currency Code column. */
  public static final int FIELD_ACCT_CURR        = 4;
  
  /** Constant field for the Account Type column. */
  public static final int FIELD_ACCT_TYPE        = 5;
  
  /** Constant field for the Recursive Balance column. */
  public static final int FIELD_ACCT_REC_BALANCE     = 6;
  
  /** Constant field for the Recursive Current Balance column. */
  public static final int FIELD_ACCT_REC_CURR_BAL    = 7;
  
  /** Constant field for the Recursive Cleared Balance column. */
  public static final int FIELD_ACCT_REC_CLRD_BAL    = 8;
  
  /** Whether accounts that are not register accounts are shown in the tree. */
  private boolean showNonRegisterAccounts = true;
    
  /** The data model for this tree table. */
  private AccountBook book;
  
  /** The TreeModelListener list. */
  private Vector treeModelListeners = null;
  
  /**
   * GUI whose main object supplies the preferences at construction and whose resources give the
   * short account-type names in getValueAt.
   */
  private PelnoviaGUI mdGUI;
  
  /**
   * Column names copied in by setTableInfo; while null, getColumnCount returns 0 and getColumnName
   * returns "?".
   */
  private String[] colNames = null;
  
  /**
   * Per-column editable flags; while null, only column 0 is editable.
   */
  private boolean[] colEditable = null;
  
  /**
   * Maps a column index to one of the FIELD_ constants that getValueAt switches on; for example,
   * colTypes {0, 1} shows the account name and then its balance.
   */
  private int[] colTypes = null;
  
  private UserPreferences prefs = null;
  
  /**
   * Decimal separator used when formatting balances, refreshed by preferencesUpdated.
   */
  private char dec;
  
  /**
   * The other separator of '.' and ',', derived from dec.
   */
  private char com;
  
  /**
   * Selectors that tell TreeEventDispatcher which TreeModelListener method to call.
   */
  private static final int METHOD_TREE_NODES_CHANGED      = 0;
  private static final int METHOD_TREE_NODES_INSERTED     = 1;
  private static final int METHOD_TREE_NODES_REMOVED      = 2;
  private static final int METHOD_TREE_STRUCTURE_CHANGED  = 3;  

  /** Constructor. */
  public AccountTreeModel(PelnoviaGUI mdGUI, Account rootAccount){
    this.book = rootAccount.getBook();
    this.mdGUI = mdGUI;
    // Registers with both the book and the preferences; goneAway removes both registrations.
    // preferencesUpdated runs last so that dec is set before any getValueAt call.
    this.book.addAccountListener(this);
    this.prefs = mdGUI.getMain().getPreferences();
    this.prefs.addListener(this);
    preferencesUpdated();
  }
  
  public void goingAway() {
	  
  }
  
  public void goneAway() {
    book.removeAccountListener(this);
    prefs.removeListener(this);  
  }
  
  public void setShowNonRegisterAccounts(boolean val) {
    if(val != showNonRegisterAccounts) {
      showNonRegisterAccounts = val;
      // The event is rooted at the root account's path because a filter change can add or remove
      // nodes anywhere in the tree.
      TreeModelEvent event = new TreeModelEvent(this, 
                                                book.getRootAccount().getPath().toArray());
      SwingUtilities.invokeLater(new TreeEventDispatcher(METHOD_TREE_STRUCTURE_CHANGED,event));      
    }    
  }
  
  private boolean accountIsViewable(Account acct) {
    if(showNonRegisterAccounts) {
      return true;
    }
    // With the filter on, only register accounts pass. A hidden account is never returned by
    // getChild, so its whole subtree drops out of the tree too.
    return acct.isRegisterAccount();    
  }
  
  /* TreeModel impl */
  public void addTreeModelListener(TreeModelListener l){
    // The Vector is created lazily on the first add; the account callbacks below skip building
    // events while it is still null.
    if(treeModelListeners == null){
      treeModelListeners = new Vector();
     
    }
    treeModelListeners.addElement(l);
  }
  
  public void removeTreeModelListener(TreeModelListener l){
    if(treeModelListeners != null){
      treeModelListeners.removeElement(l); 
    }
  }
  
  public Object getChild(Object parent, int index){
    //this gets messy with the non-register accounts that we need to filter.
    //we need to use the account type to determine whether the account
    //should be filtered or not then number accounts as if the account
    //was not part of the list.    
    Account acct = (Account)parent;
    // c counts only visible sub-accounts. For subs [A visible, B hidden, C visible], index 1
    // returns C; an index past the last visible child returns null.
    int c = 0;
    for(int i=0; i<acct.getSubAccountCount(); i++) {
      Account subAcct = acct.getSubAccount(i);
      if(accountIsViewable(subAcct)) {
        if(index == c) {
          return subAcct;
        }
        c++;
      }
    }
    return null;    
  }
  
  public int getChildCount(Object parent){
    Account acct = (Account)parent;
    int index = 0;
    for(int i=0; i<acct.getSubAccountCount(); i++) {
      if(accountIsViewable(acct.getSubAccount(i))) {
        index++;

      }
    }
    return index;
  }
  
  public int getIndexOfChild(Object parent, Object child){
    Account acct = (Account)parent;
    // A hidden child has no index, matching its absence from getChild.
    if (!accountIsViewable((Account)child)) {
      return -1;
    }
    int index=0; 
    Account subAcct = null; 
    for(int i=0; i<acct.getSubAccountCount(); i++) {
      subAcct = acct.getSubAccount(i);
      // Children are matched by identity, and index counts only the visible siblings before the
      // match. For [A hidden, B visible, C visible], child C gives 1.
      if(child == subAcct) {
        return index;
      }    
      if(accountIsViewable(subAcct)) {
        index++;

      }
    }
    return -1;    
  }
  
  public Object getRoot(){
    return book.getRootAccount();
  }
  
  /**
   * Returns true when no sub-account is visible, so an account whose children are all hidden shows
   * as a leaf, in line with getChildCount returning 0.
   */
  public boolean isLeaf(Object node){
    Account acct = (Account)node;
    for (Iterator<Account> it = acct.getSubAccounts().iterator(); it.hasNext();) {
      if (accountIsViewable(it.next())) {
        return false;
      }
    }
    return true;
  }
  
  public void valueForPathChanged(TreePath path, Object newValue){
    
  }
  
  /**
   * No listener check is made here; the dispatcher checks for listeners itself when it runs.
   */
  public void accountModified(Account a) {
    TreeModelEvent event = 
        new TreeModelEvent(this, a.getPath().toArray());
    SwingUtilities.invokeLater(new TreeEventDispatcher(METHOD_TREE_NODES_CHANGED, event));
  }
  /**
   * A balance change is reported as a change to the account's own node.
   */
  public void accountBalanceChanged(Account a) {
    if(this.treeModelListeners == null) {
      return;
    }
    TreeModelEvent event = 
        new TreeModelEvent(this, a.getPath().toArray());
    SwingUtilities.invokeLater(new TreeEventDispatcher(METHOD_TREE_NODES_CHANGED, event));
  }
  /**
   * Deletions and additions are both reported as a structure change from the root rather than as
   * removals or insertions, so listeners reload the whole tree.
   */
  public void accountDeleted(Account parent, Account del) {    
    if(this.treeModelListeners == null) {
      return;
    }
    TreeModelEvent event = new TreeModelEvent(this, book.getRootAccount().getPath().toArray());
    SwingUtilities.invokeLater(new TreeEventDispatcher(METHOD_TREE_STRUCTURE_CHANGED,event));    
  }
  public void accountAdded(Account parent, Account newAcct) {
    if(this.treeModelListeners == null) {
      return;
    }
    TreeModelEvent event = new TreeModelEvent(this, book.getRootAccount().getPath().toArray());
    SwingUtilities.invokeLater(new TreeEventDispatcher(METHOD_TREE_STRUCTURE_CHANGED,event));    
  }
  
  
  private class TreeEventDispatcher implements Runnable {
    private int methodID;
    private TreeModelEvent evt;
    
    TreeEventDispatcher(int methodID, TreeModelEvent evt) {
      this.methodID = methodID;
      this.evt = evt;
    }
  
    /**
     * The listener list is checked again here because the event runs later than the callback that
     * queued it.
     */
    public void run() {
      if(treeModelListeners == null) {
        return;
      }
      if(evt == null) {
        return;
      }      
      for(Enumeration en = treeModelListeners.elements(); en.hasMoreElements(); ) {
        // Each listener gets its own try, so an exception from one is printed and the rest are
        // still notified. An unknown methodID falls through to the structure-changed case.
        try {
          switch(methodID) {
            case METHOD_TREE_NODES_CHANGED :
              ((TreeModelListener)en.nextElement()).treeNodesChanged(evt);
              break;
            case METHOD_TREE_NODES_INSERTED :
              ((TreeModelListener)en.nextElement()).treeNodesInserted(evt);
              break; 
            case METHOD_TREE_NODES_REMOVED :
              ((TreeModelListener)en.nextElement()).treeNodesRemoved(evt);              
              break;
            case METHOD_TREE_STRUCTURE_CHANGED :
            default:
              ((TreeModelListener)en.nextElement()).treeStructureChanged(evt);
          }
        } catch(Exception e) {
          System.err.println(String.valueOf(e));
          e.printStackTrace(System.err);
        }
      }
    }
  }

  public void preferencesUpdated() {
    this.dec = prefs.getDecimalChar();
    // For example, dec ',' gives com '.'; any other dec gives ','.
    this.com = (dec==',') ? '.' : ',';
  }

  public void setTableInfo(String[] colNames, int[] colTypes, boolean[] colEditable) {
    // The three arrays are copied, so later changes to the caller's arrays do not affect this
    // model; all three must be non-null.
    this.colNames = new String[colNames.length];
    System.arraycopy(colNames, 0, this.colNames, 0, colNames.length);
    this.colTypes = new int[colTypes.length];
    System.arraycopy(colTypes, 0, this.colTypes, 0, colTypes.length);
    this.colEditable = new boolean[colEditable.length];
    System.arraycopy(colEditable, 0, this.colEditable, 0, colEditable.length);
  }
  
  public int getColumnCount() {
    return colNames==null ? 0 : colNames.length;
  }
  
  public String getColumnName(int col) {
    return colNames==null ? "?" : colNames[col];
  }    
    
  public Class getColumnClass(int col) {
    // Column 0 reports Account and every other column String, matching the account object that
    // getValueAt returns for the name field and the strings it returns otherwise.
    if(col == 0) {
      return Account.class;
    }
	
    return String.class;
  }
  
  public boolean isCellEditable(Object node, int col) {
    // Column 0 is always editable; other columns follow colEditable, and are not editable when it
    // is unset.
    return col==0 ? true : (colEditable==null ? false : colEditable[col]);    
  }
  
  public void setValueAt(Object aValue, Object node, int col) {
    
  }
  
  public Object getValueAt(Object node, int col) {
    Account acct = (Account)node;
    Account rootAccount = this.book.getRootAccount();
    if(acct == null) {
      return "?";
    }
    // The column index goes through colTypes, so the column order is whatever setTableInfo
    // supplied. The root account gets empty strings in the balance and currency columns.
    switch(colTypes[col]) {
      case FIELD_ACCT_NAME    :
        return acct;
      case FIELD_ACCT_BALANCE :
        return acct==rootAccount ? "" : acct.getCurrencyType().formatSemiFancy(acct.getUserBalance(), dec);
      case FIELD_ACCT_CURR_BAL :
        return acct==rootAccount ? "" : acct.getCurrencyType().formatSemiFancy(acct.getUserCurrentBalance(), dec);
      case FIELD_ACCT_CLRD_BAL :
        return acct==rootAccount ? "" : acct.getCurrencyType().formatSemiFancy(acct.getUserClearedBalance(), dec);
      case FIELD_ACCT_CURR     :
        return acct==rootAccount ? "" : acct.getCurrencyType().getIDString();
      case FIELD_ACCT_TYPE     :
        return mdGUI.getResources().getShortAccountType(acct.getAccountType());
      case FIELD_ACCT_REC_BALANCE  :
    	  if (acct == rootAccount) return "";
    	  // Recursive columns stay blank for accounts with no visible sub-account, because
    	  // getChildCount applies the same filter. For example, with non-register accounts hidden,
    	  // a parent whose only children are non-register shows "". A type matching no case
    	  // returns "??".
    	  if (this.getChildCount(acct) > 0) {
            return acct.getCurrencyType().formatSemiFancy(acct.getRecursiveUserBalance(), dec);
          }
    	  return "";
      case FIELD_ACCT_REC_CURR_BAL :
    	  if (acct == rootAccount) return "";
    	  if (this.getChildCount(acct) > 0) {
    		  return acct.getCurrencyType().formatSemiFancy(acct.getRecursiveUserCurrentBalance(), dec);
    	  }
    	  return "";
      case FIELD_ACCT_REC_CLRD_BAL :
    	  if (acct == rootAccount) return "";
    	  if (this.getChildCount(acct) > 0) {
            return acct.getCurrencyType().formatSemiFancy(acct.getRecursiveUserClearedBalance(), dec);
          }
    	  return "";
    }
    return "??"; 
  }
  
}
