package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.TransactionListener;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnSet;
import com.pelnovia.util.CompoundIterator;

import java.util.Iterator;

import javax.swing.AbstractListModel;
import javax.swing.SwingUtilities;

/**
 * The abstract base class for all TxnList models. Supports sorting and filtering.
 */
public abstract class TxnListModel extends AbstractListModel implements RegTxnListModel, TransactionListener, Iterable<AbstractTxn> {
	/** The book from which this model draws transactions. */
	protected AccountBook 
		book;
	
	/** whether to filter the balance */
	protected boolean 
		filteredBal = false;
	
	/** whether we are set up to listen for transactions */
	private boolean
		listening = false;
	
	/** sort order for the transactions */
	protected int
		sortedBy = 0; 
	
	/** sort ascending or sort desc */
	protected boolean
		ascending = true;

	/** An optional secondary model that follows this model's connection, refreshes,
	 * balances and transaction changes */
	protected TxnListModel
		secondaryModel;
	
	/** unfiltered collection of matching transactions for this list */
	protected TxnSet
		txnSet = null;
	
	/** filtered collection of transactions */
	protected TxnSet
		filteredTxnSet = null;

	/** Create a new TxnListModel connected to the book and sorted by the given sort order. */
	public TxnListModel(AccountBook book, int sortedBy, boolean ascending) {
		// The book must be set before connect, which registers as a listener only when the book is
		// non-null.
		this.sortedBy = sortedBy;
		this.ascending = ascending;
		this.book = book;
		secondaryModel = null;
		txnSet = new TxnSet();
		// The unfiltered set always keeps running balances; the filtered set keeps them only when
		// filteredBal is on.
		txnSet.setHoldBalances(true);
		filteredTxnSet = new TxnSet();
		filteredTxnSet.setHoldBalances(filteredBal);
		
		connect();
	}

	/** Get the secondary model, or null if there is none. */
	public TxnListModel getSecondaryModel() {
		return secondaryModel;
	}
	
	public synchronized void refresh () {
		// Fresh sets are built rather than cleared, so readers still holding the old sets are not
		// changed under them.
		txnSet = new TxnSet();
		txnSet.setHoldBalances(true);
		filteredTxnSet = new TxnSet();
		filteredTxnSet.setHoldBalances(filteredBal);

		if (book!=null) {
			for (AbstractTxn txn : book.getTransactionSet().getAllTxns())
				if (doesTxnMatch(txn)) {
					txnSet.addTxn(txn);
					if (!isTxnFiltered(txn))
						filteredTxnSet.addTxn(txn);
				}
			synchronized(this) {
				AccountUtil.sortTransactions(txnSet, sortedBy);
				AccountUtil.sortTransactions(filteredTxnSet, sortedBy);
			}
			
			internalRecalcBalances();
			fireRefresh();
		}
		// The secondary model refreshes even when this model has no book.
		if (secondaryModel!=null)
			secondaryModel.refresh();
	}
	
	/** connect this txn list to changes in the transaction set, without trying to change what
	 * data we're already showing */
	public synchronized void connect() {
		// The listening flag keeps repeated connect calls from registering twice.
		if (!listening  && book!=null) {
			book.getTransactionSet().addTransactionListener(this);
			listening = true;
		}
		if (secondaryModel!=null)
			secondaryModel.connect();
	}

	/** make sure we no longer listen to the book's transaction set */
	public synchronized void goneAway() {
		if (listening) {
			book.getTransactionSet().removeTransactionListener(this);
			listening = false;
		}
		if (secondaryModel!=null)
			secondaryModel.goneAway();
	}
	
	/** Return true if the transaction matches the model, false if not. */
	public abstract boolean doesTxnMatch(Txn t);

	/** Return true if the given txn should be left out of the filtered set */
	boolean isTxnFiltered(AbstractTxn t) {
		return false;
	}

	/** Filter the balance or not */
	public void setFilteredBal(boolean b) {
		filteredBal = b;
		// Changing the flag also changes whether the filtered set holds balances.
		filteredTxnSet.setHoldBalances(b);
		internalRecalcBalances();

		if (secondaryModel!=null)
			secondaryModel.setFilteredBal(b);
	}
	
	public Iterator<AbstractTxn> iterator() {
		// With a secondary model, iteration yields this model's filtered transactions first, then
		// the secondary's.
		return secondaryModel==null
			? filteredTxnSet.iterator()
			: new CompoundIterator<AbstractTxn>(
					filteredTxnSet.iterator(), secondaryModel.iterator());
	}
	
	/**
	 * Only flips the flag; nothing is re-fired, so callers must refresh the view themselves.
	 */
	public synchronized void toggleAscending() { 
			if (ascending)
				ascending = false;
			else
				ascending = true;
			
			if (secondaryModel!=null)
				secondaryModel.toggleAscending();
	}
	
	public int getSortOrder() { return sortedBy; }
	public boolean getSortAscending() { return ascending; }
	
	/** Get whether the running balances are negated. */
	public boolean getNegateBalances() { return false; }
	/** Return the starting balance for this set of transactions */
	public long getStartBalance() { return 0L; }

	public synchronized void sortTransactions (int sortBy, boolean ascending) {
		if (sortedBy==sortBy && this.ascending==ascending)
			return;
		this.ascending = ascending;
		
		// Same sort key with only direction changed: order is kept and rows are read from the
		// other end, so only balances and the view are redone.
		if (sortedBy==sortBy) {
			internalRecalcBalances();
			fireRefresh();
		}
		else {
			sortedBy = sortBy;
			resortTxns();
		}

		// the secondary model is not resorted here
	}

	/** recalculate the effects of the running balance, in the same order we use to display
	 * the transactions */
	public void recalcBalances() {
		internalRecalcBalances();
		if (secondaryModel!=null)
			secondaryModel.recalcBalances();
	}

	/** recalculate the effects of the running balance, in the same order we use to display
	 * the transactions -- for this model only */
	protected void internalRecalcBalances() {
		// calculate the balances
		txnSet.recalcBalances(getStartBalance(), getNegateBalances());
		// Filtered balances are computed only when filteredBal is on; otherwise rows take their
		// balance from the unfiltered set.
		if (filteredBal)
			filteredTxnSet.recalcBalances(getStartBalance(), getNegateBalances());
	}

	public synchronized void transactionRemoved (final AbstractTxn t) {
		// Listener calls from other threads are re-posted to the event thread so list events
		// always fire there.
		if (!SwingUtilities.isEventDispatchThread())
			SwingUtilities.invokeLater(new Runnable() { public void run() { transactionRemoved(t); }});
		else {
			txnSet.removeTxn(t);

			int txnIdx = filteredTxnSet.indexOf(t);
			if (txnIdx >= 0) {
				int row = getTxnIndex(t);
				filteredTxnSet.removeTxnAt(txnIdx);
				// The removal event uses the displayed row, the index the list shows.
				fireIntervalRemoved(this, row, row);
			}
			internalRecalcBalances();
			if (secondaryModel!=null)
				secondaryModel.transactionRemoved(t);
		}
	}

	public synchronized void transactionAdded (final AbstractTxn t) {
		if (!SwingUtilities.isEventDispatchThread())
			SwingUtilities.invokeLater(new Runnable() { public void run() { transactionAdded(t); }});
		else {
			if (doesTxnMatch(t))
				insertTransaction(t, -1);
		}
	}

	public void transactionModified (final AbstractTxn t) {
		if (!SwingUtilities.isEventDispatchThread())
			SwingUtilities.invokeLater(new Runnable() { public void run() { transactionModified(t); }});
		else {
			int
				txnIdx = txnSet.indexOf(t);
			// A transaction not yet held that now matches is inserted as new; one held that no
			// longer matches is removed.
			if (txnIdx < 0) {
				if (doesTxnMatch(t))
					insertTransaction(t,-1);
			} else if (doesTxnMatch(t))
				insertTransaction(t, txnIdx);
			else {
				txnSet.removeTxnAt(txnIdx);
				txnIdx = filteredTxnSet.indexOf(t);
				if (txnIdx >= 0) {
					int row = getTxnIndex(t);
					filteredTxnSet.removeTxnAt(txnIdx);
					fireIntervalRemoved(this, row, row);
				}
				internalRecalcBalances();
			}
			if (secondaryModel!=null)
				secondaryModel.transactionModified(t);
		}
	}

	/** Return the Account corresponding to the transactions in this model, if any. */
	public Account getAccount() { return null; }

	protected final TxnWrapper
		txnWrapper = new TxnWrapper();

	// ListModel methods
	public int getSize () {
		return filteredTxnSet.getSize();
	}

	public Object getElementAt (int idx) {
		return getTxnAt(idx);
	}

	// RegTxnListModel methods
	public AbstractTxn getTxnAt (int idx) {
		TxnSet
			txns = filteredTxnSet;
		// In descending order row 0 is the last element, e.g. size 10 and row 0 gives element 9.
		return txns.getTxnAt(ascending ? idx : txns.getSize()-idx-1);
	}

	public void getTxnAt (int txnNum, TxnWrapper txnWrapper) {
		int
			index = ascending ? txnNum : getSize()-txnNum - 1;
		TxnSet
			txns = filteredTxnSet;
		TxnSet
			ufTxns = txnSet;
		boolean
			useFilteredSet = filteredBal;
		txnWrapper.txn = txns.getTxnAt(index);
		txnWrapper.balance = useFilteredSet
			? txns.getBalanceAt(index)
			: ufTxns.getBalanceAt(ufTxns.indexOf(txnWrapper.txn));
	}

	// methods to handle the update of the ListModel
	private synchronized void insertSortedTransaction (final AbstractTxn t) {
		int
			i = AccountUtil.insertSortedTransaction(txnSet, t, sortedBy);
		if (!isTxnFiltered(t)) {
			i = AccountUtil.insertSortedTransaction(filteredTxnSet, t, sortedBy);
			i = ascending ? i : filteredTxnSet.getSize()-i-1;
			fireIntervalAdded(this, i, i);
		}
	}

	/** insert the transaction at either the currentIndex or in its sorted position, whichever
	 * is necessary, and recalculate all the balances
	 * @param t the transaction to insert
	 * @param currentIndex the position the transaction would be at if it were to remain in
	 * its correct sorted position (for new transactions, or uncertain, use -1) */
	private synchronized void insertTransaction(AbstractTxn t, int currentIndex) {
		// Index -1 means position unknown: insert sorted and repaint the whole list.
		if (currentIndex < 0) {
			insertSortedTransaction(t);
			fireRefresh();
		}
		else {
			boolean
				inOrder = AccountUtil.isTransactionSorted(currentIndex, t, txnSet, sortedBy);

			// handle that this is simply changing one value which may or may not affect visibility
			if (!inOrder) {
				txnSet.removeTxnAt(currentIndex);
				
				int idx = filteredTxnSet.indexOf(t);
				if (idx >= 0) {
					int row = getTxnIndex(t);
					filteredTxnSet.removeTxnAt(idx);
					fireIntervalRemoved(this, row, row);
				}
				insertSortedTransaction(t);
				
			} else {
				int
					idx = filteredTxnSet.indexOf(t);
				if (idx>=0)
					this.fireContentsChanged(this, getTxnIndex(t), getTxnIndex(t));
			}
		}
		internalRecalcBalances();
	}

	/** get the index of this transaction in our sorted, filtered txn set, counted from
	 * the end when in descending order */
	public int getTxnIndex(AbstractTxn t) {
		if (ascending)
			return filteredTxnSet.indexOf(t);
		int
			idx = filteredTxnSet.indexOf(t);
		// Negative results pass through unchanged so callers can still test for "not found".
		return idx < 0 ? idx : filteredTxnSet.getSize()-idx-1;
	}

	/** notify the UI that this entire set of data has changed, so the UI should update */
	public void fireRefresh() {
		// On an empty set this fires the range 0 to -1.
		fireContentsChanged(this, 0, filteredTxnSet.getSize()-1);
	}
	
	// internal methods to change txn order
	void resortTxns () {
			AccountUtil.sortTransactions(txnSet, sortedBy);
			AccountUtil.sortTransactions(filteredTxnSet, sortedBy);
			internalRecalcBalances();
			fireRefresh();
	}
}
