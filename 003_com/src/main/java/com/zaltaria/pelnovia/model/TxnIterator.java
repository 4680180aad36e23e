/*
 * Walks the TransactionSet's map values, skipping every entry that is not a SplitTxn, and yields
 * each split followed by the result of its getFlipSide(). currentSplit and usedSplit form a
 * two-step state: false means the split itself is due, true means its flip side is due. With a
 * TxnSearch, hasNext pulls raw nodes until one matches and holds it in pending for next.
 */
package com.zaltaria.pelnovia.model;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator over the Txn nodes in our set, returning each SplitTxn followed by its flip side.
 */
public class TxnIterator implements Iterator<Txn> {

    private Iterator<AbstractTxn> allTxns = null;
    private SplitTxn currentSplit = null;
    boolean usedSplit = false;
    
    public TxnIterator(TransactionSet txns) {
        allTxns = txns.iterator();
        // Primes currentSplit so the first rawHasNext answers without advancing the underlying
        // iterator.
        fetchNextSplit();
    }

    /** Iterates the txn nodes that the search matches. */
    public TxnIterator(TransactionSet txns, TxnSearch search) {
        this(txns);
        // Assigned after this(...) returns, because the field initializer setting search to null
        // runs inside the delegated constructor.
        this.search = search;
    }

    private TxnSearch search = null;
    private Txn pending = null;

    public boolean hasNext() {
        if (search == null) return rawHasNext();
        while (pending == null && rawHasNext()) {
            Txn txn = rawNext();
            // Buffering the match means repeated hasNext calls consume nothing further until next
            // clears pending.
            if (search.matches(txn)) pending = txn;
        }
        return pending != null;
    }

    public Txn next() {
        if (search == null) return rawNext();
        if (!hasNext()) throw new NoSuchElementException();
        Txn txn = pending;
        pending = null;
        return txn;
    }

    private boolean rawHasNext() {
        if (currentSplit!=null) {
            return true;
        } else {
            return fetchNextSplit();
        }    
    }

    
    private boolean fetchNextSplit() {
        if ( allTxns == null || !allTxns.hasNext()) return false;
        currentSplit = null;
        while ( allTxns.hasNext() ) {
            AbstractTxn txn = allTxns.next();
            if ( txn instanceof SplitTxn ) {
                currentSplit = (SplitTxn)txn;
                usedSplit = false;
                return true;
            }
        }
        return false;
    }
    
    
    
    private Txn rawNext() {
        Txn returnTxn = null;
        if ( currentSplit == null ){
            if ( !fetchNextSplit() ) throw new NoSuchElementException();
            returnTxn = currentSplit;
            // A split fetched here is returned at once, so marking it used makes the following
            // call yield its flip side.
            usedSplit = true;
            return returnTxn;
        }
        if ( usedSplit ) { 
            returnTxn = currentSplit.getFlipSide();
            // Clearing currentSplit forces the next call to fetch a new split.
            currentSplit = null;
            usedSplit = false;
            return returnTxn;
        }
        usedSplit = true;
        return currentSplit;
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

}
