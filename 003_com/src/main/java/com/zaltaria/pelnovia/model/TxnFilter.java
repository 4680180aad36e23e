package com.zaltaria.pelnovia.model;

/**
 * A filter that determines whether a transaction is interesting or not.
 * 
 */
public interface TxnFilter {
	/**
	 * Tests whether the given transaction is to be processed.
	 * 
	 * @param t
	 *            the transaction being tested.
	 * @return true if the transaction should be processed, false otherwise.
	 */
	public boolean containsTxn(AbstractTxn t);
}
