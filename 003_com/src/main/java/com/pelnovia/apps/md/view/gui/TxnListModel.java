/*
 * Keeps a Swing list model of transactions from an account book that pass the subclass's
 * doesTxnMatch test, and holds them in two sorted sets. txnSet has every matching transaction and
 * always keeps balances, while filteredTxnSet has the ones isTxnFiltered lets through, and those
 * are the rows the list shows. refresh rebuilds both sets from the book, and the
 * TransactionListener callbacks patch them in place on the event dispatch thread and fire row
 * events by position in the filtered set. Sorting, balance mode, connection and most events are
 * passed down the chain of secondaryModel, and iteration walks this model's rows and then the
 * chained model's.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.TransactionListener;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnSet;
import com.zaltaria.pelnovia.model.TxnSortOrder;
import com.pelnovia.util.CompoundIterator;

import java.util.Iterator;

import javax.swing.AbstractListModel;
import javax.swing.SwingUtilities;

/**
 * A base class for implementation of a model for a TxnList.
 */

public abstract class TxnListModel extends AbstractListModel implements RegTxnListModel, TransactionListener, Iterable<AbstractTxn> {

  protected AccountBook book;
  /**
   * When true, the filtered set keeps its own running balances and getTxnAt reads balances from
   * it; when false, balances are taken from the full set.
   */
  protected boolean filteredBal = false;

  /**
   * Set by connect and cleared by goneAway, so the listener is added at most once and is removed
   * only if it was added.
   */
  private boolean listening = false;
  protected TxnSortOrder sortedBy = TxnSortOrder.defaultDateOrder();
  /**
   * Next model in a chain: refresh, connect, goneAway, setFilteredBal, recalcBalances, removal and
   * modification events are forwarded to it, and iterator appends its rows after this model's.
   */
  protected TxnListModel secondaryModel; // used for chaining to child models

  /**
   * List indexes (getSize, getTxnAt, getTxnIndex and fired events) refer to filteredTxnSet, never
   * to txnSet.
   */
  protected TxnSet txnSet = null;
  protected TxnSet filteredTxnSet = null;

  /**
   * connect runs at the end, so the model listens at once, but both sets stay empty until refresh
   * is called.
   */
  public TxnListModel(AccountBook book, TxnSortOrder sortedBy) {
    this.sortedBy = sortedBy;
    this.book = book;
    secondaryModel = null;
    txnSet = new TxnSet();
    txnSet.setHoldBalances(true);
    filteredTxnSet = new TxnSet();
    filteredTxnSet.setHoldBalances(filteredBal);
    connect();
  }

  public TxnListModel getSecondaryModel() { return (secondaryModel); }

  /**
   * A transaction goes into txnSet when doesTxnMatch passes and also into filteredTxnSet unless
   * isTxnFiltered rejects it. With a null book both sets are left empty and no event fires, but
   * the secondary model is still refreshed.
   */
  public synchronized void refresh() {

    // remove all previous txns
    txnSet = new TxnSet();
    txnSet.setHoldBalances(true);

    filteredTxnSet = new TxnSet();
    filteredTxnSet.setHoldBalances(filteredBal);

    // add the txns from the book based on acceptability test
    if (book != null) {
      for (AbstractTxn txn : book.getTransactionSet().getAllTxns()) {
        if (doesTxnMatch(txn)) {
          txnSet.addTxn(txn);
          if (!isTxnFiltered(txn)) {
            filteredTxnSet.addTxn(txn);
          }
        }
      }
      synchronized (this) {
        // Both sets are sorted before balances are recalculated, because running balances depend
        // on row order.
        txnSet.sortWithComparator(sortedBy);
        filteredTxnSet.sortWithComparator(sortedBy);
      }
      internalRecalcBalances();
      fireRefresh();
    }

    if (secondaryModel != null) {
      secondaryModel.refresh();
    }
  }

  public synchronized void connect() {
    // Repeated calls register only once, but the chained model is asked to connect every time.
    if (!listening && book != null) {
      book.getTransactionSet().addTransactionListener(this);
      listening = true;
    }
    if (secondaryModel != null) {
      secondaryModel.connect();
    }
  }

  public synchronized void goneAway() {
    if (listening) {
      book.getTransactionSet().removeTransactionListener(this);
      listening = false;
    }

    if (secondaryModel != null) {
      secondaryModel.goneAway();
    }
  }

  public abstract boolean doesTxnMatch(Txn t);

  /**
   * Lets every transaction through by default, so filteredTxnSet holds the same transactions as
   * txnSet unless a subclass overrides this package-private hook.
   */
  boolean isTxnFiltered(AbstractTxn t) {
    return false;
  }

  /**
   * Recalculates balances at once but fires no list event, so views repaint only on their next
   * change.
   */
  public void setFilteredBal(boolean filtered) {
    filteredBal = filtered;
    filteredTxnSet.setHoldBalances(filtered);
    internalRecalcBalances();
    if (secondaryModel != null) {
      secondaryModel.setFilteredBal(filtered);
    }
  }

  @Override
  public Iterator<AbstractTxn> iterator() {
    // Rows of this model come first, then every row reached through the chained models in order.
    return secondaryModel == null
           ? filteredTxnSet.iterator()
           : new CompoundIterator<>(filteredTxnSet.iterator(),
                                    secondaryModel.iterator());
  }

  public TxnSortOrder getSortOrder() {
    return sortedBy;
  }

  public boolean getNegateBalances() {
    return false;
  }

  public long getStartBalance() {
    return 0;
  }

  /**
   * Sort all transactions by the specified fields.
   */
  public synchronized void sortTransactions(TxnSortOrder newSortOrder) {
    // This compares references, so an equal but distinct sort order object still causes a full
    // resort.
    if (sortedBy == newSortOrder) {
      return;
    }

    sortedBy = newSortOrder;
    resortTxns();
  }

  public void recalcBalances() {
    internalRecalcBalances();
    if (secondaryModel != null) {
      secondaryModel.recalcBalances();
    }
  }

  protected void internalRecalcBalances() {
    // The start balance and negation default to 0 and false here, so subclasses supply them. The
    // last argument is true for descending sorts. The filtered set is recomputed only while it
    // holds balances.
    txnSet.recalcBalances(getStartBalance(), getNegateBalances(), !sortedBy.isAscending());
    if (filteredBal) {
      filteredTxnSet.recalcBalances(getStartBalance(), getNegateBalances(), !sortedBy.isAscending());
    }
  }

  /* TransactionListener interface */
  @Override
  public synchronized void transactionRemoved(final AbstractTxn t) {
    // Events from other threads are posted again to the event dispatch thread and re-enter this
    // method there, so the sets are changed only on that thread.
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          transactionRemoved(t);
        }
      });
    } else {
      txnSet.removeTxn(t);

      // Only the filtered index is reported, because list rows are positions in the filtered set.
      int index = filteredTxnSet.indexOf(t);
      if (index >= 0) {
        filteredTxnSet.removeTxnAt(index);
        fireIntervalRemoved(this, index, index);
      }
      internalRecalcBalances();

      // remove the transaction from the secondary model

      if (secondaryModel != null) {
        secondaryModel.transactionRemoved(t);
      }
    }
  }

  /* TransactionListener interface */
  @Override
  public synchronized void transactionAdded(final AbstractTxn t) {
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          transactionAdded(t);
        }
      });
    } else {
      // Unlike removal and modification, an added transaction is not forwarded to the secondary
      // model here.
      if (doesTxnMatch(t)) {
        insertTransaction(t, -1);
      }
    }
  }

  /* TransactionListener interface */
  @Override
  public void transactionModified(final AbstractTxn t) {
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          transactionModified(t);
        }
      });
    } else {
      // The lookup uses the full set. A modified transaction that no longer matches is dropped
      // from both sets, one that now matches is inserted sorted, and one that still matches is
      // moved only if its sort position changed.
      int index = txnSet.indexOf(t);
      if (index < 0) {
        // doesn't exist already
        if (doesTxnMatch(t)) {
          insertTransaction(t, -1);
        }
      } else {
        // we have a match and an index
        if (doesTxnMatch(t)) {
          insertTransaction(t, index);
        } else {
          txnSet.removeTxnAt(index);
          index = filteredTxnSet.indexOf(t);
          if (index >= 0) {
            filteredTxnSet.removeTxnAt(index);
            fireIntervalRemoved(this, index, index);
          }
          internalRecalcBalances();
        }
      }

      // notify secondary model of change
      if (secondaryModel != null) {
        secondaryModel.transactionModified(t);
      }

    }
  }

  public Account getAccount() {
    return (null);
  }

  public int getSize() {
    return filteredTxnSet.getSize();
  }

  public Object getElementAt(int idx) {
    return getTxnAt(idx);
  }

  public AbstractTxn getTxnAt(int idx) {
    TxnSet txns = filteredTxnSet;
    return (txns.getTxnAt(idx));
  }

  /**
   * When filteredBal is false, the balance is read at the transaction's position in the full set,
   * so hidden rows still count. For example, with full rows A, B, C and B filtered out, shown row
   * 1 is C, and its balance is taken at full index 2.
   */
  public void getTxnAt(final int txnNum, final TxnWrapper txnWrapper) {
    TxnSet txns = filteredTxnSet;
    TxnSet ufTxns = txnSet;

    // Filtered balances are used whenever they are being kept.
    // Otherwise the balance comes from the full set, found by looking the transaction up there.
    boolean useFilteredSet = filteredBal;
    txnWrapper.txn = txns.getTxnAt(txnNum);
    txnWrapper.balance = useFilteredSet ? txns.getBalanceAt(txnNum) : ufTxns.getBalanceAt(ufTxns.indexOf(txnWrapper.txn));
  }

  private synchronized void insertSortedTransaction(AbstractTxn t) {
    // The transaction always goes into the full set, but only a visible one gets a row event, at
    // its index in the filtered set.
    int i = AccountUtil.insertSortedTransaction(txnSet, t, sortedBy);
    if (!isTxnFiltered(t)) {
      i = AccountUtil.insertSortedTransaction(filteredTxnSet, t, sortedBy);
      fireIntervalAdded(this, i, i);
    }
  }

  /**
   * currentIndex is the transaction's index in txnSet, or negative for a new one. A new one gets
   * an interval event and then a whole-list refresh. An existing one still in order only gets a
   * change event for its row, and one out of order is removed and inserted sorted again.
   */
  private synchronized void insertTransaction(AbstractTxn t, int currentIndex) {

    if (currentIndex < 0) {
      // txn doesn't exist, just insert it sorted
      insertSortedTransaction(t);
      fireRefresh();
    } else {
      if (!AccountUtil.isTransactionSorted(currentIndex, t, txnSet, sortedBy)) {
        txnSet.removeTxnAt(currentIndex);
        int filteredIdx = filteredTxnSet.indexOf(t);
        if (filteredIdx >= 0) {
          filteredTxnSet.removeTxnAt(filteredIdx);
          fireIntervalRemoved(this, filteredIdx, filteredIdx);
        }
        insertSortedTransaction(t);
      } else {
        int filteredIdx = filteredTxnSet.indexOf(t);
        if (filteredIdx >= 0) {
          fireContentsChanged(this, filteredIdx, filteredIdx);
        }
      }
    }
    internalRecalcBalances();
  }

  @Override
  public int getTxnIndex(AbstractTxn t) {
    return filteredTxnSet.indexOf(t);
  }

  public void fireRefresh() {
    // With an empty filtered set the range passed is 0 to -1.
    fireContentsChanged(this, 0, filteredTxnSet.getSize() - 1);
  }

  /**
   * Re-sort the transactions.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  void resortTxns() {
    // A sort failure is only logged to stderr. Balances and the refresh event still follow, using
    // whatever order resulted.
    try {
      txnSet.sortWithComparator(sortedBy);
      filteredTxnSet.sortWithComparator(sortedBy);
    } catch (Exception e) {
      System.err.println("warning: encountered problem sorting txns by field " + sortedBy);
    }
    internalRecalcBalances();
    fireRefresh();
  }
}
