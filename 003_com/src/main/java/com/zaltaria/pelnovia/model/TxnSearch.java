package com.zaltaria.pelnovia.model;

/**
 * A search filter over Pelnovia transactions.
 */
public interface TxnSearch {

    /**
     * If true, use all transactions. If false, use the search patterns.
     */
    public boolean matchesAll();

    /**
	 * Tests whether the given transaction matches this filter.
	 * 
	 * @param t
	 *            the transaction being tested.
	 * @return true if the transaction matches the filter, false otherwise.
	 */
	public boolean matches(Txn t);
}
