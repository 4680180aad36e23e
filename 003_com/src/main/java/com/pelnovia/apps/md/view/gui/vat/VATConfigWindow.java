/*
 * Dialog for editing, per income and expense account, a VAT percentage and the account it is
 * allocated to, stored as the account parameters "vat_pct" and "vat_acct_id" (or "vat_acct").
 * VATTreeModel exposes the book's account tree to a JTreeTable, keeps only income and expense
 * accounts, and reads and writes those parameters cell by cell. A JRateField and an AccountChoice
 * serve as cell editors for the rate and category columns. The model listens to the book for
 * account changes and passes them on as tree events to its own listeners. Pressing OK closes the
 * dialog, and goneAway detaches the model and the account choice from the book.
 */
package com.pelnovia.apps.md.view.gui.vat;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.Account.AccountType;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountListener;
import com.pelnovia.apps.md.view.gui.AccountChoice;
import com.pelnovia.apps.md.view.gui.AccountTreeCellRenderer;
import com.pelnovia.apps.md.view.gui.MDHeaderRenderer;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OKButtonListener;
import com.pelnovia.apps.md.view.gui.OKButtonPanel;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JRateField;
import com.pelnovia.awt.JTextPanel;
import com.pelnovia.awt.treetable.JTreeTable;
import com.pelnovia.awt.treetable.TreeTableModel;
import com.pelnovia.util.StringUtils;

import java.awt.Frame;
import java.awt.GridBagLayout;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * The configuration window used for configuring the Expenses VAT tool
 *
 */
public class VATConfigWindow
  extends SecondaryDialog
  implements OKButtonListener
{

  /**
   * Column indices shared by the table column model and the switches in getValueAt and setValueAt;
   * colNames is indexed the same way.
   */
  private static final int ACCT_COLUMN = 0;
  private static final int ACCTTYPE_COLUMN = 1;
  private static final int AMOUNT_COLUMN = 2;
  private static final int CATEGORY_COLUMN = 3;

  /**
   * Filled with localized headings in the constructor, before the model reports any column name.
   */
  private String colNames[] = new String[] { "", "", "", "" };
  
  private JTreeTable mainTable;
  private VATTreeModel mainModel;
  private AccountTreeCellRenderer cellRenderer;
  /**
   * Serves both as the amount column's cell editor and as the source of the typed rate in
   * setValueAt.
   */
  private JRateField rateField;
  private JCheckBox applyVatBox;
  /**
   * Category column editor. Its selected account becomes the allocation account, and its first
   * entry is the fallback when a rate is entered without one.
   */
  private AccountChoice acctChoice;
  private AccountBook book;
  
  
  public VATConfigWindow(PelnoviaGUI mdGUI,
    Frame parent,
    Account rootAccount)
  {
    super(mdGUI, parent, mdGUI.getStr("exp_vat_editor"), false);
    book = rootAccount.getBook();
    colNames[ACCT_COLUMN] = mdGUI.getStr("table_column_account");
    colNames[ACCTTYPE_COLUMN] = mdGUI.getStr("account_type");
    colNames[AMOUNT_COLUMN] = mdGUI.getStr("vat_pct");
    colNames[CATEGORY_COLUMN] = mdGUI.getStr("table_column_category");


    // Building the content pane
    JPanel p = new JPanel( new GridBagLayout() );

    // The category choice lists expense and liability accounts, unlike the table itself, which
    // shows income and expense accounts.
    acctChoice = new AccountChoice( rootAccount, mdGUI );
    acctChoice.setShowExpenseAccounts( true );
    acctChoice.setShowLiabilityAccounts( true );
    acctChoice.setCompactMode( true );

    // A blank rate is allowed so that clearing the field removes the VAT settings from an account;
    // see setValueAt.
    rateField = new JRateField(12, prefs.getDecimalChar() );
    rateField.setDefaultValue(0.0D);
    rateField.setAllowBlank(true);

    applyVatBox = new JCheckBox();

    // Building the content table
    mainModel = new VATTreeModel();
    mainTable = new JTreeTable(mainModel);
    mainTable.setShowHorizontalLines(true);
    JTree tree = mainTable.getTreePart();
    
    mainTable.setRowSelectionAllowed(true);
    mainTable.setColumnSelectionAllowed(false);
    mainTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    mainTable.getTableHeader().setDefaultRenderer(new MDHeaderRenderer(mdGUI));

    TableColumnModel columns = mainTable.getColumnModel();
    TableColumn  column = columns.getColumn(AMOUNT_COLUMN);
    DefaultCellEditor amountEditor = new DefaultCellEditor(rateField);
    // One click starts editing a rate cell.
    amountEditor.setClickCountToStart(1);
    column.setCellEditor(amountEditor);

    column = columns.getColumn(CATEGORY_COLUMN);
    DefaultCellEditor acctEditor = new DefaultCellEditor(acctChoice);
    acctEditor.setClickCountToStart(1);
    column.setCellEditor(acctEditor);
    
    cellRenderer = new AccountTreeCellRenderer(mdGUI);
    cellRenderer.setFillAllSpace(true);
    cellRenderer.setDrawAccountTypes(false);
    tree.setCellRenderer(cellRenderer);

    tree.putClientProperty("JTree.lineStyle", "Horizontal");
    
    // Rows take the renderer's preferred height so the account tree cells fit the table rows.
    mainTable.setRowHeight(cellRenderer.preferredHeight);

    p.add( new JTextPanel( mdGUI.getStr("vat_config_exp")), AwtUtil.getConstraints(0,0,1,0,1,1,true,true) );
    
    p.add( new JScrollPane(mainTable), AwtUtil.getConstraints(0,1,1,1,1,1,true,true) );

    p.add( new OKButtonPanel(mdGUI, this, OKButtonPanel.QUESTION_OK), AwtUtil.getConstraints(0,2,1,0,1,1,true,false) );
    p.setBorder(new EmptyBorder(10, 10, 10, 10));
    getContentPane().add(p);    
    setRememberSizeLocationKeys( "gui.expvated_size", "gui.expvated_location" );

    // Initial sizes
    columns.getColumn(ACCT_COLUMN).setPreferredWidth( 60 ); // Account 
    columns.getColumn(ACCTTYPE_COLUMN).setPreferredWidth( 40 );// Type
    columns.getColumn(AMOUNT_COLUMN).setPreferredWidth( 50 );// VAT AMOUNT
    columns.getColumn(CATEGORY_COLUMN).setPreferredWidth( 60 );// Allocation Account
    // The preferred widths above act as proportions; sizeColumnsToFit(-1) then adjusts all columns
    // to fill the table width.
    mainTable.sizeColumnsToFit( -1 );
  }

  //==============
  //  VATTreeModel
  //==============  
  /**
   * A tree model for expense accounts
   */
  private class VATTreeModel implements TreeModel, TreeTableModel, AccountListener
  {

    /**
     * Created on the first addTreeModelListener call; the fire methods return early while it is
     * still null.
     */
    private Vector treeModelListeners = null;
    
    /**
     * Registers with the book so account changes reach this model; goneAway must be called to
     * unregister it.
     */
    public VATTreeModel() {
      book.addAccountListener(this);
    }

    public void goneAway() {
      book.removeAccountListener(this);
    }

    public void addTreeModelListener(TreeModelListener l) {
      if (treeModelListeners == null) {
        treeModelListeners = new Vector();
      }
      treeModelListeners.addElement(l);
    }

    public void removeTreeModelListener(TreeModelListener l) {
      if (treeModelListeners != null) {
        treeModelListeners.removeElement(l);
      }
    }

    /**
     * Counts only income and expense subaccounts, so index refers to the filtered list. For
     * subaccounts [asset, expense X, income Y], index 1 returns income Y, and an index past the
     * filtered count returns null.
     */
    public Object getChild(Object parent, int index) {
      Account acct = (Account) parent;
      int c = 0;
      Account subAcct = null;
      for (int i = 0; i < acct.getSubAccountCount(); i++) {
        subAcct = acct.getSubAccount(i);
        if (!isAccountViewable(subAcct.getAccountType())) {
        } else {
          if (index == c) {
            return subAcct;
          }
          c++;
        }
      }
      return null;
    }

    /**
     * Must count with the same filter as getChild so that each index from 0 to count-1 resolves to
     * an account.
     */
    public int getChildCount(Object parent) {
      Account acct = (Account) parent;
      int index = 0;
      for (int i = 0; i < acct.getSubAccountCount(); i++) {
          if (!isAccountViewable(acct.getSubAccount(i).getAccountType())) {
          } else {
              index++;
          }
      }
      return index;
    }

    /**
     * Mirrors getChild: the position is counted among viewable siblings only, and a non-viewable
     * child or one not under parent gives -1.
     */
    public int getIndexOfChild(Object parent, Object child) {
      Account acct = (Account) parent;
      
      if (!isAccountViewable(((Account)child).getAccountType())) {
        return -1;
      }
      
      int index = 0;
      Account subAcct = null;
      for (int i = 0; i < acct.getSubAccountCount(); i++) {
        subAcct = acct.getSubAccount(i);
        if (child == subAcct) {
          return index;
        }
        if (!isAccountViewable(subAcct.getAccountType())) {
        } else {
          index++;
        }
      }
      return -1;
    }

    public Object getRoot() {
      return book.getRootAccount();
    }

    /**
     * A node whose subaccounts are all non-viewable counts as a leaf, consistent with
     * getChildCount returning 0.
     */
    public boolean isLeaf(Object node) {
      Account acct = (Account) node;
      for (Account subacct : acct.getSubAccounts()) {
          if( isAccountViewable(subacct.getAccountType()) ) return false;
      }
      return true;
    }

    public void valueForPathChanged(TreePath path, Object newValue) {
    }

    public int getColumnCount() {
      return colNames == null ? 0 : colNames.length;
    }

    public String getColumnName(int col) {
      return (colNames == null) ? "?" : colNames[col];
    }

      public Class getColumnClass(int col) {
      if (col == 0) {
        return Account.class;
      } else {
        return String.class;
      }
    }

    /**
     * The type column is always read-only, and the root account row cannot be edited; the root
     * check applies only when the node's class is exactly Account.
     */
    public boolean isCellEditable(Object node, int col) {
      if (col == 1) {
        return false; // read-only
      }
      if( node.getClass().equals(Account.class) ) {
          Account acct = (Account) node;
          if( acct.getAccountType() == AccountType.ROOT ) return false;
      }
      
      return true;
    }
      
    /**
     * aValue is not read. The amount column takes the text of rateField and the category column
     * takes acctChoice's selection, since those two are the cell editors.
     */
    public void setValueAt(Object aValue, Object node, int col) {
        Account acct = (Account) node;
        if( acct.getAccountType() == AccountType.ROOT ) return;
        Account category = null;
        switch( col ) {
            case ACCT_COLUMN : return;
            case ACCTTYPE_COLUMN : return;
            case AMOUNT_COLUMN:
                String rateString = rateField.getText().trim();
                
                // A blank rate clears the rate and both forms of the allocation account parameter;
                // the break still reaches accountModified, so the row redraws.
                if( rateString.length() <= 0 ) {
                    // Should remove the params
                    acct.removeParameter( "vat_pct" );
                    acct.removeParameter( "vat_acct" );
                    acct.removeParameter( "vat_acct_id" );
                    break;
                }
                
                double rate = rateField.getValue();
                acct.setParameter( "vat_pct", rate );
                // Entering a rate for an account with no allocation account assigns the first
                // entry of acctChoice, so getValueAt, which needs both, will show the rate.
                category = acct.getAccountParameter( "vat_acct", "vat_acct_id", null );
                if( category == null ) {
                    category = acctChoice.getAccountAt( 0 );
                    acct.setAccountParameter( "vat_acct", "vat_acct_id", category );
                }
                break;
                
            case CATEGORY_COLUMN:
                category = acctChoice.getSelectedAccount();
                if( category == null ) break;
                // Only a non-null selection changes the account: the category is stored by UUID
                // under "vat_acct_id" and the "vat_acct" entry is removed.
                acct.removeParameter( "vat_acct" );
                acct.setParameter("vat_acct_id", category.getUUID() );
                break;
        }
        accountModified(acct);
    }
      
    public Object getValueAt(Object node, int col) {
        Account acct = (Account) node;
        Account category = null;
        switch( col ) {
            case ACCT_COLUMN: return acct;
            case ACCTTYPE_COLUMN: return mdGUI.getResources().getShortAccountType( acct.getAccountType() );
            // The rate shows only when both "vat_pct" and an allocation account are set. For
            // example, a stored rate with no allocation account displays as an empty string.
            case AMOUNT_COLUMN:
                String val = acct.getParameter( "vat_pct", null );
                if( val == null ) return "";
                category = acct.getAccountParameter( "vat_acct", "vat_acct_id", null );
                if( category == null ) return "";
                // Formatted with the preference decimal character, the same one rateField was
                // built with.
                return StringUtils.formatRate(acct.getDoubleParameter("vat_pct", 0), prefs.getDecimalChar());
            case CATEGORY_COLUMN:
                category = acct.getAccountParameter( "vat_acct", "vat_acct_id", null );
                return category;
            default : return "??";
        }
    }

    public void accountModified(Account account) {
      fireTreeNodesChanged(new TreeModelEvent(this, account.getPath().toArray()));
    }
    
    /**
     * A balance change is reported as a node change on the account's path, just like a
     * modification.
     */
    public void accountBalanceChanged(Account account) {
        fireTreeNodesChanged(new TreeModelEvent(this, account.getPath().toArray()));
    }

    /**
     * Reports a structure change from the root, so listeners reload the whole filtered tree rather
     * than only the parent.
     */
    public void accountDeleted(Account parentAcct, Account deletedAcct) {
        // we first fire the structure change of the root
        fireTreeStructureChanged(new TreeModelEvent(this, book.getRootAccount().getPath().toArray()));
    }
    
    /**
     * The event path is the parent's path, so listeners reload that parent's children.
     */
    public void accountAdded(Account parentAcct, Account newAcct) {
        // now tell the gui that the tree structure has changed
      TreeModelEvent event = new TreeModelEvent(this, parentAcct.getPath().toArray());
      fireTreeStructureChanged(event);
    }
    
    /**
     * Each listener is called inside its own try, so an exception from one is printed and the
     * remaining listeners are still notified.
     */
    private void fireTreeStructureChanged(TreeModelEvent event) {
      if (treeModelListeners == null) {
        return;
      }
      Enumeration en = treeModelListeners.elements();
      while (en.hasMoreElements()) {
        try {
          TreeModelListener listener = (TreeModelListener) en.nextElement();
          listener.treeStructureChanged(event);
        } catch(Exception e) {
          System.err.println("" + e); e.printStackTrace(System.err);
        }
      }
    }

    /**
     * Same per-listener error handling as fireTreeStructureChanged, but sends treeNodesChanged for
     * edits that leave the tree's shape unchanged.
     */
    private void fireTreeNodesChanged(TreeModelEvent event) {
      if (treeModelListeners == null) {
        return;
      }
      Enumeration en = treeModelListeners.elements();
      while (en.hasMoreElements()) {
        try {
          TreeModelListener listener = (TreeModelListener) en.nextElement();
          listener.treeNodesChanged(event);
        } catch(Exception e) {
          System.err.println(""+e); e.printStackTrace(System.err);
        }
      }
    }
              
  }
  
  public void buttonPressed(int buttonNum) {
    // ANSWER_OK is OK. Other buttons do nothing here.
    if (buttonNum == OKButtonPanel.ANSWER_OK) {
        // User pressed OK
        goAway();
    }
  }
  
  /**
   * Unregisters the tree model and the account choice before the dialog's own cleanup; without
   * this the book would keep notifying the model after the window closes.
   */
  public void goneAway() {
    mainModel.goneAway();
    acctChoice.goneAway();
    super.goneAway();
  }

    /**
     * The single filter for which accounts appear in the tree: only EXPENSE and INCOME return
     * true, and every other type, including ROOT, returns false.
     */
    private final boolean isAccountViewable(AccountType acctType) {
        switch (acctType) {
            case EXPENSE:
            case INCOME:
            return true;
        }
        return false;
    }

}
