package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnSearch;
import com.zaltaria.pelnovia.model.TxnSortOrder;

/**
 * A TxnListModel that shows the transactions matching a search.
 */
public class SearchRegTxnListModel
    extends TxnListModel
{
    /** the search */
    private TxnSearch search = null;

    /** a filter applied to transactions */
    private TxnSearch filter = null;

    /** the start balance for running balances */
    private long startBalance = 0L;

    /** negate the balances */
    private boolean negateBalances = false;

    /** the secondary list */
    private SearchRegTxnListModel secondaryList = null;

    /**
     * Construct the model
     */
    public SearchRegTxnListModel(AccountBook                   book,
                                 TxnSearch                     search,
                                 TxnSortOrder                  sortOrder)
    {
        // Builds a model with no secondary model.
        this(book, search, sortOrder, null);
    }

    /**
     * Construct the model
     */
    public SearchRegTxnListModel(AccountBook                   book,
                                 TxnSearch                     search,
                                 TxnSortOrder                  sortOrder,
                                 SearchRegTxnListModel     secondaryModel)
    {
        super(book, sortOrder);
        this.secondaryModel = secondaryModel;
        this.secondaryList = secondaryModel;
        // Setting the search refreshes the list, so every field the refresh needs must be set
        // before this call.
        setSearch(search);
    }

    /**
     * Sets the starting balance for the register.
     */
    public void setStartBalance(long startBalance, boolean negateBalances) {
        this.startBalance = startBalance;
        this.negateBalances = negateBalances;

        // Balances are recomputed at once so the running totals reflect the new start value.
        recalcBalances();
    }

    public boolean getNegateBalances() {
        return negateBalances;
    }

    public long getStartBalance() {
        return startBalance;
    }

    /** set the search */
    public void setSearch(TxnSearch newSearch) {
        this.search = newSearch;
        refresh();
    }

    /** set the filter */
    public void setFilter(TxnSearch newFilter) {
        // Only a different filter object triggers a refresh; an equal but separate object still
        // refreshes.
        if (filter != newFilter) {
            filter = newFilter;
            refresh();
        }
    }

    /** get the current txn filter */
    public TxnSearch getFilter() {
        return filter;
    }

    /**
     * Returns whether the given transaction matches the search for this
     * list model.
     */
    @Override
    final public boolean doesTxnMatch(Txn txn) {
        if (txn == null) {
            return false;
        }
        // With no search set nothing matches, so the list stays empty.
        return search == null ? false : search.matches(txn);
    }

    /**
     * Return true if the given transaction is filtered from the list.
     */
    @Override
    final public boolean isTxnFiltered(AbstractTxn txn) {
        if (txn == null) {
            return false;
        }
        // With no filter nothing is filtered; a null transaction is never filtered.
        return (filter != null && !filter.matches(txn));
    }



}
