package com.pelnovia.apps.md.model;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;

/**
 * class SearchTxnList
 */
public final class SearchTxnList  {

	// search object
	private TxnSearch _search = null;

	// account that we are filtering
	protected RootAccount _rootAccount;

	// list of transactions matching the search
	protected TxnSet _filteredTxnSet = null;

	/** Creates a new instance of SearchTxnList 
	 * @param rootAccount the root account
	 * @param search the search object
	 */
	public SearchTxnList(RootAccount rootAccount, TxnSearch search) {
		_rootAccount = rootAccount;
		_search = search;
		refresh();
	}

	public int getRowCount() {
		return _filteredTxnSet == null ? 0 : _filteredTxnSet.getSize();
	}

	
	public Enumeration<AbstractTxn> getAllTransactions() {
		return _filteredTxnSet == null ? _rootAccount.getTransactionSet().getAllTransactions() : _filteredTxnSet.getAllTxns();
	}
	
	private void refresh() {
		_filteredTxnSet = new TxnSet();
		_filteredTxnSet.setHoldBalances(false);
		Set<Long> txnIdSet = new HashSet<Long>();
		TxnIterator iterator = new TxnIterator(_rootAccount.getTransactionSet());
		while (iterator.hasNext()) {
			Txn txn = iterator.next();
			if (_search.matches(txn)) {
				// A match that is neither a split nor a parent is replaced by its first other
				// transaction. Ids are deduplicated, so a transaction reached through several
				// matches is listed once.
				AbstractTxn txnToAdd = (txn instanceof SplitTxn || txn instanceof ParentTxn ?
						(AbstractTxn) txn : txn.getOtherTxn(0));
				Long idKey = txnToAdd.getTxnId();
				if (!txnIdSet.contains(idKey)) {
					txnIdSet.add(idKey);
					_filteredTxnSet.addTxn(txnToAdd);
				}
			}
		}

	}

}
