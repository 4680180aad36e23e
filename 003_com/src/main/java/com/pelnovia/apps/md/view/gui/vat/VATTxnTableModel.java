/*
 * Shows, for one chosen account, its split transactions whose category carries a VAT percentage,
 * and lets the rate and VAT account cells be edited by adding, resizing or removing a paired VAT
 * split in the same parent transaction. Rows come from a date-sorted SearchRegTxnListModel;
 * setAccount swaps its search, and its list-data events are passed on as table events. getValueAt
 * works out the VAT split, base, VAT and gross amounts on each call. setValueAt splits the
 * unchanged gross into base and VAT, then notifies the book's transaction set. disconnect detaches
 * from the list model when the view closes.
 */
package com.pelnovia.apps.md.view.gui.vat;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnSearch;
import com.zaltaria.pelnovia.model.TxnSortOrder;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.SearchRegTxnListModel;
import com.pelnovia.util.CustomDateFormat;
import com.pelnovia.util.StringUtils;

import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;
import javax.swing.table.AbstractTableModel;

public class VATTxnTableModel
extends AbstractTableModel
implements ListDataListener
{
  public static final int DATE_COLUMN       = 0;
  public static final int DESC_COLUMN       = 1;
  public static final int AMOUNT_COLUMN     = 2;
  public static final int VATRATE_COLUMN    = 3;
  public static final int ACCOUNT_COLUMN    = 4;
  public static final int VATAMT_COLUMN     = 5;
  public static final int CATEGORY_COLUMN   = 6;
  public static final int TAX_CATEGORY_COLUMN   = 7;

  private PelnoviaGUI     mdGUI;
  private AccountBook       book;
  private SearchRegTxnListModel txnModel;
  
  /**
   * Maps each table column position to a column type id, in display order; ACCOUNT_COLUMN is
   * absent, so getColumnIndex returns -1 for it.
   */
  private int[]    columns = {DATE_COLUMN, DESC_COLUMN, AMOUNT_COLUMN, CATEGORY_COLUMN, VATRATE_COLUMN, VATAMT_COLUMN,  TAX_CATEGORY_COLUMN};

  private String[]          columnNames;
  
  /**
   * Decimal separator used to format amounts and to format and parse rates; the constructor
   * replaces it with the preference value.
   */
  private char              dec        = '.';
  private CustomDateFormat  dateFormat;
  
  public VATTxnTableModel(PelnoviaGUI mdGUI, AccountBook book) {
    this.mdGUI   = mdGUI;
    this.book    = book;
    dec          = mdGUI.getMain().getPreferences().getDecimalChar();
    dateFormat   = new CustomDateFormat(mdGUI.getMain().getPreferences().getShortDateFormat());

    // A search that matches nothing, so the table starts empty until setAccount installs a real
    // one.
    TxnSearch firstSearch = new TxnSearch() {
      public boolean matchesAll() {
        return false;
      }
      public boolean matches(Txn txn) {
        return false;
      }
    };
    txnModel = new SearchRegTxnListModel(book, firstSearch, TxnSortOrder.DATE);
    // Registering here is what routes list changes into contentsChanged, intervalAdded and
    // intervalRemoved.
    txnModel.addListDataListener(this);
    
    // Header names are resolved once per position; an unknown type id gets "?".
    columnNames = new String[columns.length];
    for(int i=0; i<columns.length; i++) {
      switch(columns[i]) {
      case DATE_COLUMN:
        columnNames[i] = mdGUI.getStrings().table_column_date; break;
      case DESC_COLUMN:
        columnNames[i] = mdGUI.getStrings().table_column_description; break;
      case AMOUNT_COLUMN:
        columnNames[i] = mdGUI.getStrings().table_column_amount; break;
      case VATRATE_COLUMN:
        columnNames[i] = mdGUI.getStrings().vat_pct; break;
      case ACCOUNT_COLUMN:
        columnNames[i] = mdGUI.getStrings().table_column_account; break;
      case VATAMT_COLUMN:
          columnNames[i] = mdGUI.getStrings().report_vat; break;
      case CATEGORY_COLUMN:
        columnNames[i] = mdGUI.getStrings().txn_account; break;
      case TAX_CATEGORY_COLUMN:
          columnNames[i] = mdGUI.getStrings().vat_acct; break;
      default:
        columnNames[i] = "?";
      }
    }
  }
  
  public String getColumnName(int column) {
    return columnNames[column];
  }
  
  /**
   * Returns the view position of a column type, or -1 when that type is not shown; the window uses
   * it to attach cell editors.
   */
  public int getColumnIndex(int columnTypeID) {
    for(int i=0; i<columns.length; i++) {
      if(columns[i] == columnTypeID)
        return i;
    }
    return -1;
  }
  
  public void setAccount(Account acct) {
    txnModel.setSearch(new VATTxnSearch(acct));
  }
  
  /** 
   * select the split transactions that have a VAT tax rate and 
   * belong to the container account
   */
  private class VATTxnSearch implements TxnSearch {
    private Account acct;
    
    VATTxnSearch(Account acct) {
      this.acct = acct;
    }
    public boolean matchesAll() {
      return false;
    }
    public boolean matches(Txn txn) {
      // Exact class test, so subclasses of SplitTxn are rejected; the parent's account must be the
      // same object as acct. Splits marked split_calc "Y" (the VAT splits created below) are
      // excluded, so only the main splits become rows.
      if(txn.getClass() != SplitTxn.class)
        return false;
      if(txn.getParentTxn().getAccount() != acct)
        return false;
      return (txn.getAccount().getParameter("vat_pct", null) != null &&
              txn.getParameter("split_calc", "N").equals("N"));
    }
  }
  
  public int getRowCount() {
    return txnModel.getSize();
  }

  public int getColumnCount() {
    return columns.length;
  }
  
  public boolean isCellEditable(int row, int column) {
    switch(columns[column]) {
    case VATRATE_COLUMN:
    case TAX_CATEGORY_COLUMN:
      return true;
    default:
      return false;
    }
  }

  public Object getValueAt(int row, int column) {
    // The cast relies on VATTxnSearch admitting only SplitTxn objects.
    SplitTxn     txn = (SplitTxn) txnModel.getTxnAt(row);
    if(txn == null)
      return null;
    
    // get all the components of the split transaction in question
    SplitTxn     vatSplit = TxnUtil.findVATGSTSplit(txn.getParentTxn(), txn);
    Account  category = txn.getAccount();
    long         baseAmount = txn.getParentAmount();
    long         vatAmount  = (vatSplit == null) ? 0 : vatSplit.getParentAmount();
    // Gross amount: e.g. base 1000 plus VAT split 200 gives 1200.
    long         totalAmount = txn.getParentAmount() + vatAmount;
    double       acctTaxRate = category.getDoubleParameter("vat_pct", 0.0);
    double       vatRate;

    // okay verify whether the VAT amount matches the account tax rate
    if (baseAmount != 0 && Math.round(acctTaxRate * (totalAmount / (100.0 + acctTaxRate))) != vatAmount) {
      vatRate = baseAmount == 0 ? 0 : 100 * vatAmount / (double) baseAmount;
    }
    else {
      vatRate = acctTaxRate;
    }

    // return the table column value
    switch(columns[column]) {
    case DATE_COLUMN:
      return dateFormat.format(txn.getDateInt());
    case DESC_COLUMN:
      return txn.getDescription();
    case AMOUNT_COLUMN:
      return txn.getParentTxn().getAccount().getCurrencyType().format(totalAmount, dec);
    case CATEGORY_COLUMN:
      return txn.getAccount();
    case VATRATE_COLUMN:
      // The rate is left blank when no VAT split exists yet.
      if(vatSplit != null) 
        return StringUtils.formatRate(vatRate, dec);
      return "";
    case VATAMT_COLUMN:
      return txn.getParentTxn().getAccount().getCurrencyType().format(vatAmount, dec);
    case ACCOUNT_COLUMN:
      return txn.getParentTxn().getAccount();
    case TAX_CATEGORY_COLUMN:
      if(vatSplit != null) 
        return vatSplit.getAccount();
      // With no VAT split this proposes the default VAT account, and getVATAccount may create and
      // sync a new expense account while the cell is rendered.
      return getVATAccount(txn.getAccount());
    }
    return "?";
  }
  
  /**
   * Tries the category's vat_acct parameter, then the first expense account in the tree, and only
   * then creates a new expense account under the root.
   */
  private Account getVATAccount(Account vatCategory) {
    Account vatAcct = vatCategory.getAccountParameter("vat_acct", "vat_acct_id", null);
    if(vatAcct != null)
      return vatAcct;
    
    // find an existing expense account
    Account expAccount = getExpenseAccount(book.getRootAccount());
    if(expAccount != null)
      return expAccount;
    
    // create a new expense account
    expAccount = Account.makeAccount(book, Account.AccountType.EXPENSE, book.getRootAccount());
    expAccount.syncItem();
    return expAccount;
  }
  
  /**
   * Depth-first: each subaccount's descendants are searched before the subaccount itself, so a
   * nested expense account wins; returns null when the tree has none.
   */
  private Account getExpenseAccount(Account parentAcct) {
    for(int i=0; i<parentAcct.getSubAccountCount(); i++) {
      Account subAcct = parentAcct.getSubAccount(i);
      Account subExpAccount = getExpenseAccount(subAcct);
      if(subExpAccount != null)
        return subExpAccount;
      if(subAcct.getAccountType() == Account.AccountType.EXPENSE) 
        return subAcct;
    }
    return null;
  }
  
  /** 
   * if this split does not already have a pair then divine a new pairTag value
   * for it
   */
  private void setVATSplitPair(SplitTxn mainSplit, SplitTxn vatSplit) {
    // An existing tag on the main split is reused; otherwise tags "0", "1", ... are tried and the
    // lowest one no split of the parent carries is taken, e.g. tags "0" and "2" in use give "1".
    String pairTag = mainSplit.getParameter("split_pair", null);
    if(pairTag == null) {
      ParentTxn ptxn = mainSplit.getParentTxn();
      for(int tagID=0; pairTag == null; tagID++) {
        boolean isFree = true;
        String testTag = String.valueOf(tagID);
        for(int splitIdx=0; splitIdx<ptxn.getSplitCount(); splitIdx++) {
          String tmpPairID = ptxn.getSplit(splitIdx).getParameter("split_pair", null);
          if(tmpPairID != null && tmpPairID.equals(testTag)) {
            isFree = false;
            break;
          }
        }
        if(isFree) 
          pairTag = String.valueOf(tagID);
      }
    }
    mainSplit.setParameter("split_pair", pairTag);
    vatSplit.setParameter("split_pair", pairTag);
    // Marking the VAT split "Y" keeps it out of the table rows, since VATTxnSearch requires "N".
    vatSplit.setParameter("split_calc", "Y");
  }

  public void setValueAt(Object newValue, int row, int column)
  {
    if(!isCellEditable(row, column))
      return;
    
    SplitTxn txn = (SplitTxn) txnModel.getTxnAt(row);
    if(txn == null)
      return;
    
    // get all the components of the split transaction in question
    SplitTxn vatSplit  = TxnUtil.findVATGSTSplit(txn.getParentTxn(), txn);
    // The gross is taken before any change so that re-splitting keeps it fixed.
    long         totalAmount = txn.getParentAmount() + ((vatSplit == null) ? 0 : vatSplit.getParentAmount());
    
    switch(columns[column]) {
    case VATRATE_COLUMN:
      // change the VAT entry
      String rateText = String.valueOf(newValue).trim();
      if(rateText.length() > 0) {
        // Unparseable text gives 0.0; the result is clamped to 0..100.
        double rate = com.pelnovia.util.StringUtils.parseRate(rateText, 0.0, dec);

        if (rate > 100) {
          rate = 100;
        }
        else if (rate < 0) {
          rate = 0;
        }

        // VAT is taken out of the gross: rate 20, gross 1200 gives 1200/120 = 10 per percent, VAT
        // 200, leaving base 1000.
        double onePercentOfValue = totalAmount / (100.0 + rate);
        long vatAmount = Math.round(rate * onePercentOfValue);

        // account for whether no vat split
        if(vatSplit == null) {
          // if no vat split existed, make a new one.
          vatSplit = SplitTxn.makeSplitTxn(txn.getParentTxn(), 
                                           vatAmount, txn.getRate(), 
                                           getVATAccount(txn.getAccount()), txn.getDescription(), 
                                           -1, (byte) 40);

          // The tag is chosen before the new split is added, so only the existing splits are
          // scanned.
          setVATSplitPair(txn, vatSplit);
          txn.getParentTxn().addSplit(vatSplit);
          // The base gets the remainder, so base plus VAT still equals the old gross.
          txn.setParentAmount(txn.getRate(), totalAmount - vatSplit.getParentAmount());
        }
        else {
          vatSplit.setParentAmount(vatSplit.getRate(), vatAmount);
          txn.setParentAmount(txn.getRate(), totalAmount - vatSplit.getParentAmount());
        }
      }
      else {
        // remove the vat split if one exists
        if(vatSplit != null) {
          // Blank text removes VAT: the base takes back the whole gross before the VAT split is
          // dropped.
          txn.setParentAmount(txn.getRate(), totalAmount);
          txn.getParentTxn().removeSplit(vatSplit);
        }
      }
      // The parent is reported once after all amount changes.
      book.getTransactionSet().txnModified(txn.getParentTxn());
      break;
    case TAX_CATEGORY_COLUMN:
      // Only the VAT account is set here; a new VAT split starts at zero and amounts are
      // untouched. Values that are not an Account are ignored.
      if(vatSplit == null) {
        if(newValue != null && newValue instanceof Account) {
          // if no vat split existed, make a new one.
          vatSplit = SplitTxn.makeSplitTxn(txn.getParentTxn(), 
                                            0, txn.getRate(), 
                                            (Account) newValue, txn.getDescription(), 
                                            -1, (byte) 40);
          setVATSplitPair(txn, vatSplit);
          txn.getParentTxn().addSplit(vatSplit);
          book.getTransactionSet().txnModified(vatSplit);
        }
      }
      else {
        if(newValue != null && newValue instanceof Account) {
          vatSplit.setAccount((Account) newValue);
          book.getTransactionSet().txnModified(vatSplit);
        }
      }
      break;
    default:
      return;
    }
  }
  
  /**
   * Detaches from the list model; the window calls this when it closes.
   */
  public void disconnect() {
    txnModel.goneAway();
  }
  
  //--------------------------------------------------------------------------------
  
  public void contentsChanged(ListDataEvent evt) {
    // Any content change redraws every row; the interval events map directly because row indexes
    // equal list positions.
    fireTableDataChanged();
  }

  public void intervalAdded(ListDataEvent evt) {
    fireTableRowsInserted(evt.getIndex0(), evt.getIndex1());
  }

  public void intervalRemoved(ListDataEvent evt) {
    fireTableRowsDeleted(evt.getIndex0(), evt.getIndex1());
  }
}
