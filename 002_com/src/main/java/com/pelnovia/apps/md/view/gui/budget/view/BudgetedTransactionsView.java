/*
 * Shows, read-only and in single-line mode, the transactions carried by the latest
 * BudgetCategoryChangeEvent. The nested list model does no filtering and has no-op connect and
 * refresh, so the only way its contents change is setTxnSet, which is called from
 * budgetCategoryChanged. The view hides itself when the event is null or carries no transactions.
 */
package com.pelnovia.apps.md.view.gui.budget.view;

import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnSet;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.TxnListModel;
import com.pelnovia.apps.md.view.gui.budget.BudgetCategoryChangeEvent;
import com.pelnovia.apps.md.view.gui.budget.BudgetCategoryChangeListener;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegister;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegisterList;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegisterType;

/**
 * A view showing the transactions of the selected budget category
 */
@SuppressWarnings("serial")
public class BudgetedTransactionsView extends TxnRegister implements BudgetCategoryChangeListener
{
  private final TransactionsListModel txnModel;

  class TransactionsListModel extends TxnListModel {
    public TransactionsListModel() {
      super(null, 0, true);
      // Starts with an empty set so the list has data before the first category event.
      this.filteredTxnSet = new TxnSet();  
      BudgetedTransactionsView.this.searchModel = null;
    }
    @Override
    public boolean doesTxnMatch(Txn txn) {
      // Every transaction passes, so the filtered set equals the full set.
      return true;
    }
    @Override
    public synchronized void connect() {
      // do nothing...
    }
    @Override
    public synchronized void refresh() {
      // do nothing...
    }
    private void setTxnSet(TxnSet set) {
      // The unfiltered and filtered fields point to the same set.
      txnSet = set;
      filteredTxnSet = set;

      filteredTxnSet.setHoldBalances(true);
      txnSet.setHoldBalances(true);
      
      // The change range runs from 0 to size - 1; for an empty set that is 0 to -1.
      fireContentsChanged(this, 0, txnSet.getSize()-1);
    }
  }
  
  /**
   * Create the view
   */
  public BudgetedTransactionsView(PelnoviaGUI gui) 
  {
    super(gui, null, new TxnRegisterType(gui));
    TxnRegisterType registerType = getRegisterType();
    registerType.setUseFromAccountName(true);

    // The model must exist before TxnRegisterList is built on it.
    txnModel = new TransactionsListModel();
    setTxnModel(txnModel);
    txnList = new TxnRegisterList(this, txnModel);
    setActionPopup(null);
    setEditable(false);
    setSingleLineMode(true);
  }

  @Override
  public void budgetCategoryChanged(final BudgetCategoryChangeEvent event) 
  {
    if(event != null) {
      final TxnSet set = event.getTransactions();
      txnModel.setTxnSet(set);
      // Visible only when the selected category has at least one transaction.
      setVisible(set.getSize() > 0);
    }else {
      setVisible(false);
    }
  }
}
