/*
 * List model over an AccountBook's transactions, sorted by TxnListModel, that marks those matching
 * a TxnSearch and can exclude transactions through a second TxnSearch used as a filter. It also
 * keeps a start balance with a negate flag for balance recalculation. Changing the search or
 * filter calls refresh, and changing the start balance calls recalcBalances.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnSearch;

public class SearchRegTxnListModel extends TxnListModel {
	private TxnSearch search = null;
	private TxnSearch filter = null;
	
	private long	startBalance	= 0;
	private boolean negateBalances	= false;

	private SearchRegTxnListModel secondaryList = null;

	public SearchRegTxnListModel(AccountBook book, TxnSearch search, int sortedBy, boolean ascending) {
		this(book, search, sortedBy, ascending, null);
	}

	public SearchRegTxnListModel(AccountBook book, TxnSearch search, int sortedBy, boolean ascending, SearchRegTxnListModel secondaryModel) {
		super(book, sortedBy, ascending);
		this.secondaryModel = secondaryModel;
		this.secondaryList = secondaryModel;

		this.setSearch(search);
	}

	/**
	 * The balance and the negate flag are set together so that one recalcBalances pass uses both.
	 */
	public void setStartBalance(long startBalance, boolean negateBalances) {
		this.startBalance   = startBalance;
		this.negateBalances = negateBalances;
		recalcBalances();
	}

	public boolean getNegateBalances() {
		return this.negateBalances;
	}

	public long getStartBalance() {
		return startBalance;
	}

	/**
	 * Always refreshes, even when the same search object is set again, unlike setFilter.
	 */
	public void setSearch(TxnSearch newSearch) {
		search = newSearch;
		refresh();
	}

	public void setFilter(TxnSearch newFilter) {
		// Reference comparison, so setting the same filter again causes no refresh.
		if(filter != newFilter) {
			filter = newFilter;
			refresh();
		}
	}

	public TxnSearch getFilter() {
		return filter;
	}

	public final boolean doesTxnMatch(Txn txn) {
		if(txn == null)
			return false;
		// A null search matches no transaction.
		return (search == null ? false : search.matches(txn));
	}

	public final boolean isTxnFiltered(AbstractTxn txn) {
		if(txn == null)
			return false;
		// A true result means excluded. A null filter excludes nothing; otherwise a transaction
		// the filter does not match is excluded. A null txn is never excluded.
		return (filter != null && !filter.matches(txn));
	}
}
