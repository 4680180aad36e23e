/*
 * Walks all transactions of a TransactionSet, skipping anything that is not a split, and returns
 * each split followed by its flip side. The shared enumeration moves forward only in
 * fetchNextSplit, and hasNext may call it to look ahead. currentSplit and usedSplit track which
 * half of the current pair is still to be returned.
 */
package com.pelnovia.apps.md.model;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A unidirectional iterator that's capable of looping through all
 * splits in a set of transactions.
 *
 */

public class TxnIterator implements Iterator<Txn> {
  private Enumeration allTxns = null;
  private SplitTxn currentSplit = null;
  /**
   * Set once currentSplit itself has been returned, so the next call returns its flip side.
   */
  boolean usedSplit = false;

  /**
   * Loads the first split up front so hasNext can answer without moving the enumeration.
   */
  public TxnIterator(TransactionSet txns) {
    allTxns = txns.getAllTransactions();
    fetchNextSplit();
  }

  public boolean hasNext() {
    if (currentSplit != null) {
      return true;
    } else {
      return fetchNextSplit();
    }
  }

  /**
   * Returns false when no split remains.
   */
  private boolean fetchNextSplit() {
    if (allTxns != null && allTxns.hasMoreElements()) {
      currentSplit = null;
      while (allTxns.hasMoreElements()) {
        AbstractTxn txn = (AbstractTxn)allTxns.nextElement();
        if (txn instanceof SplitTxn) {
          currentSplit = (SplitTxn)txn;
          usedSplit = false;
          return true;
        }
      }
      // no more splits
      return false;
    }
    return false;
  }

  public Txn next() {
    Txn returnTxn = null;
    if (currentSplit == null) {
      if (fetchNextSplit()) {
        returnTxn = currentSplit;
        usedSplit = true;
      } else {
        throw new NoSuchElementException();
      }
    } else {
      // With splits A and B, successive calls give A, A's flip side, B, and then B's flip side.
      if (usedSplit) {
        returnTxn = currentSplit.getFlipSide();
        currentSplit = null;
        usedSplit = false;
      } else {
        usedSplit = true;
        returnTxn = currentSplit;
      }
    }
    return returnTxn;
  }

  public void remove() {
    throw new UnsupportedOperationException();
  }

}
