package com.zaltaria.pelnovia.model;

/**
 * <p>A simple way to receive notification whenever Pelnovia transactions
 * have been modified.</p>
 * 
 * <p>To add a TransactionListener, use the {@link TransactionSet#addTransactionListener(TransactionListener) } method.
 * This interface gives no guarantee the the AbstractTxn was modified by you,
 * but registered TransactionListeners are notified whenever an AbstractTxn/ParentTxn is
 * added, changed, or removed to or from the TransactionSet.</p>
 * 
 * <p>Exceptions thrown by a TransactionListener are ignored.</p>
 * 
 */
public interface TransactionListener { 

	/**
	 * Called when an AbstractTxn/ParentTxn is added.
	 *
	 * @param t AbstractTxn/ParentTxn that is being added
	 */
    public void transactionAdded(AbstractTxn t);

	/**
	 * Called when an AbstractTxn/ParentTxn is removed.
	 *
	 * @param t AbstractTxn/ParentTxn that is being removed
	 */
    public void transactionRemoved(AbstractTxn t);

	/**
	 * Called when an AbstractTxn/ParentTxn is modifed.
	 *
	 * @param t AbstractTxn/ParentTxn that is being modified
	 */
    public void transactionModified(AbstractTxn t);
}
