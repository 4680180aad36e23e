package com.pelnovia.apps.md.view.gui.reporttool;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnIterator;
import com.zaltaria.pelnovia.model.TxnSearch;
import com.zaltaria.pelnovia.model.TxnSet;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds the transactions from the current book that match a TxnSearch.
 */
public final class SearchTxnList
{
    private TxnSearch _search = null;

    public SearchTxnList(AccountBook accountBook, TxnSearch search)
    {
        // The search runs once, here; later book changes are not picked up.
        this.book = accountBook;
        _search = search;
        refresh();
    }

    /** Returns the number of transactions found by the filter. */
    public int getRowCount()
    {
        return (_filteredTxnSet==null) ? 0 : _filteredTxnSet.getSize();
    }

    /** Returns the set of all transactions matching the filter criterion. */
    public TxnSet getAllTransactions()
    {
        return (_filteredTxnSet==null) ? book.getTransactionSet().getAllTxns() : _filteredTxnSet;
    }

    protected AccountBook book;
    protected TxnSet _filteredTxnSet = null;

    /**
     * Rebuilds the filtered set from the book's transactions, adding each
     * matching transaction at most once.
     */
    private void refresh()
    {
        _filteredTxnSet = new TxnSet();
        _filteredTxnSet.setHoldBalances(false);
        Set<String> txnIdSet = new HashSet<String>();
        TxnIterator iterator = new TxnIterator(book.getTransactionSet());
        while (iterator.hasNext()) {
            Txn txn = iterator.next();
            if (_search.matches(txn)) {
                AbstractTxn txnToAdd;
                // A plain Txn match is replaced by getOtherTxn(0), so the set holds split or
                // parent entries only. The UUID check keeps an entry reached by several matches
                // from being added twice.
                if(txn instanceof SplitTxn || txn instanceof ParentTxn) {
                    txnToAdd = (AbstractTxn) txn;
                }
                else {
                    txnToAdd = txn.getOtherTxn(0);
                }
                String idKey = txnToAdd.getUUID();
                if(!txnIdSet.contains(idKey)){
                    txnIdSet.add(idKey);
                    _filteredTxnSet.addTxn(txnToAdd);
                }
            }
        }
    }
}
