package com.zaltaria.pelnovia.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * API Class for managing a set of {@link com.zaltaria.pelnovia.model.AbstractTxn} objects, and providing
 * running balances for them.
 * <p>
 * Each call to {@link TxnSet#recalcBalances(long, boolean)} computes
 * and updates the running balances for each
 * {@link com.zaltaria.pelnovia.model.AbstractTxn} object in the list.
 * </p>
 * <p>
 * Developers can access these object/balance pairs with the
 * {@link #getTxnAt(int)} and {@link #getBalanceAt(int)} methods.
 * </p>
 * <p>
 * To read the running balances, call the
 * {@link TxnSet#recalcBalances(long, boolean)} method, and
 * iterate through the list with the methods {@link TxnSet#getTxnAt(int)}
 * and {@link TxnSet#getBalanceAt(int)}, like this:<br>
 * <blockquote><pre>
 * // suppose these are initialized somewhere
 * com.zaltaria.pelnovia.model.TxnSet myTS = ...
 * SimpleDateFormat fmt;
 * CurrencyType type;
 *
 * // compute running balances in the set
 * myTS.setHoldBalances(true);
 * myTS.recalcBalances(0,true); // initial balance will be 0
 * // update every line
 * for (int ii = 0; ii < myTS.getSize(); ii++) {
 *   AbstractTxn txn = myTS.getTxnAt(ii);
 *   String date = fmt.format(new Date(txn.getDateInt()));
 *   String desc = txn.getDescription();
 *   String amt = type.formatSemiFancy(myTS.getBalanceAt(ii));
 *   System.out.println(date + ", " + desc + ", " + amt);
 * }
 * </pre></blockquote>
 */
public class TxnSet implements Iterable<AbstractTxn> {
  
  /**
   * The list is replaced wholesale by the constructor, so this initial value never survives
   * construction.
   */
  private ArrayList<AbstractTxn> txns = new ArrayList<>();
  /**
   * Null means balances are not tracked; when non-null, each entry i is the running balance after
   * txns[i] as of the last recalcBalances call.
   */
  private long[] balances;

  /**
   * Initializes an empty TxnSet instance.
   */
  public TxnSet() {
    // A null collection starts an empty list with balance tracking off.
    this(null);
  }

  /**
   * Initializes a TxnSet with a collection of {@link Txn} objects.
   *
   * @param txnList  A Collection or List of
   *                 {@link com.zaltaria.pelnovia.model.AbstractTxn} objects to
   *                 initialize this class with.
   */
  public TxnSet(Collection<AbstractTxn> txnList) {
    if (txnList == null) {
      txns = new ArrayList<>();
    } else {
      // The incoming collection is copied, so later changes to it do not affect this set.
      txns = new ArrayList<>(txnList);
    }
    this.balances = null;
  }

  /**
   * Batch up a collection of txns for removal.
   * @param c Collection of Txn objects to remove
   */
  public void removeAll(Collection<AbstractTxn> c) {
    // Balances are not resized here, so until the next recalcBalances they may no longer line up
    // with the transactions.
    this.txns.removeAll(c);
  }

  public synchronized void removeAllTxns() {
    this.txns.clear();
    if(this.balances != null) {
      // Tracking stays on after clearing: the array becomes empty rather than null.
      this.balances = new long[0];
    }
  }

  /**
   * Internal flag to tell the TxnSet whether or not it is permitted to update
   * a running balance for the list that it contains.
   * @param trackBalances flag for whether to track balances.
   */
  public synchronized void setHoldBalances(final boolean trackBalances) {
    // Turning tracking on keeps any existing array; a fresh array is zero-filled until
    // recalcBalances runs.
    if (trackBalances) {
      if (this.balances == null) {
        // The size matches the list now, but later adds or removes do not resize it.
        this.balances = new long[this.txns.size()];
      }
    } else {
      // Turning tracking off discards the stored balances, so getBalanceAt returns 0 from then on.
      this.balances = null;
    }
  }

  public synchronized void copyInto(List<AbstractTxn> txnList) {
    txnList.addAll(txns);
  }

  public synchronized void copyInto(Set<AbstractTxn> txnList) {
    txnList.addAll(txns);
  }

  public synchronized void copyInto(TxnSet txnSet) {
    txnSet.addAll(txns);
  }

  public synchronized void addAll(Collection<AbstractTxn> txnList) {
    // Like removeAll, this changes the list without touching balances.
    this.txns.addAll(txnList);
  }

  /**
   * Compute the running balance of every item in the ArrayList, assuming a
   * given starting balance, and whether or not to negate the balances.
   * <p>
   * <b>Notes</b>
   * <p>If {@link com.zaltaria.pelnovia.model.TxnSet#setHoldBalances} is
   * called with <code>false</code>, then no balance values will be
   * updated until called with <code>true</code>.
   *
   * @param startBalance     The starting balance to compute running
   *                         balances from.
   * @param negateBalances   If set to <code>true</code>, negate every
   *                         balance in the ArrayList.
   */
  public final synchronized void recalcBalances(long startBalance,
                                          boolean negateBalances) {
    recalcBalances(startBalance, negateBalances, false);
  }

  /**
   * Recalculates the balances for the balance array
   *
   * @param startBalance the starting point for recalculation
   * @param negateBalances whether balances are to be negated during iteration
   * @param reverseOrder whether the calculation should start at the end, and move backward
   */
  public final synchronized void recalcBalances(long startBalance, boolean negateBalances, boolean reverseOrder) {
    // With tracking off nothing is computed, which keeps getBalanceAt returning 0.
    if(this.balances == null) { return; }

    long runningBalance = startBalance;
    // A new array is filled and swapped in at the end, so readers never see a half-updated array
    // and the size follows the current list.
    long[] newBalances = new long[txns.size()];
    // In reverse the sum starts from the last transaction, so each slot holds start plus the
    // values from that index to the end.
    int balanceIdx = reverseOrder ? this.txns.size() - 1 : 0;
    int balanceIdxIncrement = reverseOrder ? -1 : 1;
    Iterator<AbstractTxn> txnIter = reverseOrder ? new ReverseIterator() : new ForwardIterator();
    // Negation applies to each stored balance, not to the running sum: start 100 with values 20
    // and -5 gives 120 and 115, stored as -120 and -115.
    int balanceMultiplier = negateBalances ? -1 : 1;

    while(txnIter.hasNext()) {
      runningBalance += txnIter.next().getValue();
      newBalances[balanceIdx] = balanceMultiplier * runningBalance;
      balanceIdx += balanceIdxIncrement;
    }

    this.balances = newBalances; // all balances are replaced at once
  }

  /**
   * Get the transaction at a given position in the ArrayList.
   *
   * @param ndx              ArrayList index to look up.
   */
  public final AbstractTxn getTxnAt(int ndx) {
    return txns.get(ndx);
  }

  /** Get a transaction by its old internal integer Txn ID (txnId).
   * 
   * @param id  Transaction ID to look up.
   * @return     The Txn if found, otherwise null.
   */
  public AbstractTxn getTxnByLegacyID(long id) {
    for (AbstractTxn txn : this.txns) {
      if (txn.getOldTxnID() == id) {
        return txn;
      }
    }
    return null;
  }

  /** Get a transaction by its internal String objID. 
   * 
   * @param id  Transaction objID to look up
   * @return     The Txn if found, otherwise null.
   */
  public AbstractTxn getTxnByID(String id) {
    for (AbstractTxn txn : this.txns) {
      if (txn.getUUID().equals(id)) {
        return txn;
      }
    }
    return null;
  }

  
  public final long getBalanceAt(int ndx) {
    // With tracking off this is 0 for any index; with tracking on an index past the array throws.
    return this.balances == null ? 0 : this.balances[ndx];
  }

  /** Return the Txn object at the given index. */
  public AbstractTxn getTxn(int ndx) {
    if (ndx >= txns.size()) {
      // Only the upper bound is checked here; a negative index fails inside the list.
      throw new ArrayIndexOutOfBoundsException(ndx + " >= " + txns.size());
    }
    return txns.get(ndx);
  }

  
  /** Return the last Txn object in the set. */
  public AbstractTxn getLastTxn() {
    // An empty set makes this index -1, which the list rejects with an exception.
    return txns.get(txns.size() - 1);
  }
  
  /** Return the index of the given Txn. 
   * @param txn  Txn to search.
   * @return An int >= 0 if successful, or < 0 otherwise.
   */
  public final int indexOf(AbstractTxn txn) {
    // A null argument returns -1 without searching, even if the list holds a null.
    if (txn == null) {
      return -1;
    }
    // search backwards by identity first
    for (int ndx = txns.size() - 1; ndx >= 0; ndx--) {
      if (txns.get(ndx) == txn) {
        return ndx;
      }
    }
    // didn't find it, so search using equals method
    return txns.indexOf(txn);
  }

  /**
   * Add an {@link com.zaltaria.pelnovia.model.AbstractTxn} to the set
   */
  public final synchronized void addTxn(AbstractTxn txn) {
    txns.add(txn);
  }

  /**
   * Change the {@link com.zaltaria.pelnovia.model.AbstractTxn} at a
   * given position in the set to the given instance of an object.
   *
   * @param txn              The new Txn to put at the given index.
   * @param ndx              The index into which to place the Txn instance.
   *
   * @see ArrayList#set(int, Object)
   */
  public final synchronized void setTxnAt(AbstractTxn txn, int ndx) {
    txns.set(ndx, txn);
  }

  /**
   * Insert an {@link com.zaltaria.pelnovia.model.AbstractTxn} to the array.
   * It is inserted at the given location, and pushes all following
   * transactions one index position further.
   *
   * @param txn              Txn to insert in this set.
   * @param ndx              Index at which to insert the Txn, and under which
   *                         it can be found later.
   * @see ArrayList#add(int, Object)
   */
  public final synchronized void insertTxnAt(AbstractTxn txn, int ndx) {
    txns.add(ndx, txn);
  }

  /**
   * Returns a <code>boolean</code> if the given Txn instance is in this
   * ArrayList.
   *
   * @param txn             A Txn instance reference to search for.
   *
   * @return           <code>true</code> if found, <code>false</code>
   *                      otherwise.
   */
  public final synchronized boolean contains(AbstractTxn txn) {
    return txns.contains(txn);
  }

  /**
   * Remove an {@link com.zaltaria.pelnovia.model.AbstractTxn} from the
   * array by the index in which it resides.
   *
   * @param ndx              Index to remove.
   */
  public final synchronized void removeTxnAt(int ndx) {
    txns.remove(ndx);
  }

  /**
   * Remove a specific Txn instance from this array.
   *
   * @param   txn            Txn instance to remove.
   * @return                 <code>true</code> if found and successfully
   *                         removed, <code>false</code> otherwise.
   */
  public final synchronized boolean removeTxn(AbstractTxn txn) {
    return txns.remove(txn);
  }

  /**
   * Swap the items at index position 'a' and 'b' within this array.
   *
   * @param ndxA             First Index of Txn to swap.
   * @param ndxB             Second Index of Txn to swap.
   *
   * @see Collections#swap(List, int, int)
   */
  public final void swap(int ndxA, int ndxB) {
    Collections.swap(txns, ndxA, ndxB);
  }
  
  /** Return the count of Txns in this set. */
  public final int getSize() {
    return txns.size();
  }
  
  /** The txns from first to last. */
  public Iterator<AbstractTxn> forwardIterator() {
    return new ForwardIterator();
  }

  /** The txns from last to first, as iterator() gives them. */
  public Iterator<AbstractTxn> reverseIterator() {
    return new ReverseIterator();
  }

  public Iterator<AbstractTxn> iterator() {
    // Plain iteration and for-each loops visit transactions from last to first.
    return new ReverseIterator();
  }
  
	private class ReverseIterator implements Iterator<AbstractTxn> {

		private int currentIdx;
		
		public ReverseIterator() {
			this.currentIdx = getSize() - 1;
		}
		
		public boolean hasNext() {
			return this.currentIdx >= 0;
		}

		public AbstractTxn next() {
			// The index is read when next is called, so changes to the list between calls shift
			// what comes next.
			return getTxn(this.currentIdx--);
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
		
	}
	
	private class ForwardIterator implements Iterator<AbstractTxn> {

		private int currentIdx;
		
		public ForwardIterator() {
			this.currentIdx = 0;
		}
		
		public boolean hasNext() {
			return this.currentIdx < txns.size();
		}

		public AbstractTxn next() {
			return getTxn(this.currentIdx++);
		}

		public void remove() {
			throw new UnsupportedOperationException();
		}
		
	}
  
  /** Clone this set's list of transactions; balances are not copied. */
  public final synchronized TxnSet cloneTxns() {
    // The new set gets its own copy of the list and starts with balance tracking off.
    return new TxnSet(txns);
  }
  
  public final synchronized AbstractTxn[] toArray() {
    return this.txns.toArray(new AbstractTxn[this.txns.size()]);
  }
  
  /** Sort the transactions according to the provided sort field ID
   * @param fieldID The sort field ID */
  public void sortByField(int fieldID) {
    sortWithComparator(TxnUtil.comparatorForField(fieldID));
  }
  
  public void sortWithComparator(Comparator<? super AbstractTxn> comparator) {
    // The sort reorders only the list; stored balances keep their old positions until
    // recalcBalances runs again.
    Collections.sort(txns, comparator);
  }
  
}
