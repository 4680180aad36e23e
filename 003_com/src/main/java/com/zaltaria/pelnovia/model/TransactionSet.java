package com.zaltaria.pelnovia.model;

import com.zaltaria.util.DateUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An unordered set of all the transaction currently in
 * our account book.
 *
 */
public class TransactionSet implements java.lang.Iterable<AbstractTxn> {
    /**
     * Copy-on-write lets listeners register or unregister during a notification loop; each loop
     * walks a snapshot and never throws ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<TransactionListener> listeners = new CopyOnWriteArrayList<TransactionListener>();

    /**
     * A map of all the AbstractTxn transactions (ParentTxn and SplitTxn)
     *
     * given by a unique id
     */
    private HashMap<String,AbstractTxn> txns;

    /**
     * Helps us track if we've modified any transactions since last save.
     */
    private boolean dirty = false;

    private long nextTxnId = -1;

    private AccountBook book;

    /**
     * The map holds parents and splits side by side under their own UUIDs, so counts and scans see
     * both kinds.
     */
    public TransactionSet(AccountBook book) {
        this.book = book;
        txns = new HashMap<String,AbstractTxn>();
    }

    /**
     * Marks this set as modified.
     */
    public void setDirty() {
        dirty=true;
    }

    /**
     * By default, this will be false unless we've ever made any changes/edits to the data set.
     */
    public boolean isDirty() {
        return dirty;
    }

    public void resetDirtyFlags() {
        dirty=false;
    }

    /**
     * This is the loading path: it stores the parent and its splits without notifying listeners,
     * refreshing balances or setting the dirty flag.
     */
    public void loadTxn(ParentTxn t) {
    	t.resetDirty();
    	// A zero entry time is replaced with the current clock time in milliseconds.
    	if( t.getDateEntered() == 0 ) {
    		t.setDateEntered(System.currentTimeMillis());
    	}
        synchronized (this) {
        	txns.put(t.getUUID(), t);
        	for ( int i=0; i<t.getSplitCount(); i++ ) {
        		SplitTxn split = t.getSplit(i);
            	txns.put(split.getUUID(), split);
        	}
        }
    }

    void doneLoading() {
    }

    public void addNewTxn(ParentTxn t) {
    	// A null txn is ignored.
    	if ( t == null ) {
    		return;
    	}

    	t.syncItem();
    }

	/**
	 * Registers a new transaction and its splits and notifies the listeners.
	 */
    void registerNewTxn(ParentTxn t) {
    	if ( t == null ) {
    		return;
    	}
        // The map is updated under the set's lock; listeners and the balance refresh below run
        // after the lock is released.
        synchronized (this) {
        	if( t.getDateEntered() == 0 ) {
        		t.setDateEntered(System.currentTimeMillis());
        	}

        	txns.put(t.getUUID(), t);
        	for ( int i=0; i<t.getSplitCount(); i++ ) {
        		SplitTxn split = t.getSplit(i);
            	txns.put(split.getUUID(), split);
        	}
        }
        // The parent is announced before its splits, and each notification clears that txn's dirty
        // state first.
        notifyTxnAdded(t);
    	for ( int i=0; i<t.getSplitCount(); i++ ) notifyTxnAdded(t.getSplit(i));
        book.refreshAccountBalances();
        dirty = true;
	}

	public void removeTxn(AbstractTxn txn) {
		if ( txn instanceof SplitTxn ) {
			ParentTxn ptxn = txn.getParentTxn();
			SplitTxn stxn = (SplitTxn)txn;
			// Removing the only remaining split removes the whole parent instead, so this path
			// never leaves a parent without splits.
			if ( ptxn.getSplitCount() <= 1 ) {
				this.removeTxn(ptxn);
			}
			else {
				// remove this split and sync
				ptxn.removeSplit(stxn);
				// The parent is logged as modified; the split's map entry is not touched here.
				txnModified(ptxn);
			}
		}
		else {
			// For a parent, only the book is told; the map is not changed in this method.
			book.logRemovedItem(txn.getParentTxn());
		}
	}

    /**
     * Another ParentTxn was removed.
     */
    void txnWasRemoved(ParentTxn txn) {
        synchronized (this) {
            dirty=true;
            txns.remove(txn.getUUID());
            // Attachment tags are stripped from the parent, its current splits and any splits
            // removed but not yet synced, before their entries leave the map.
            for( String attachTag : txn.getAttachmentKeys() ) {
                txn.removeAttachmentTag(attachTag);
            }
            for ( int i=0; i<txn.getSplitCount(); i++ ) {
            	SplitTxn stxn = txn.getSplit(i);
                for( String attachTag : stxn.getAttachmentKeys() ) {
                    stxn.removeAttachmentTag(attachTag);
                }
            	txns.remove(stxn.getUUID());
            }
            // Splits removed earlier keep their map entries until this point, so they are dropped
            // here as well.
            for (SplitTxn stxn : txn.getRemovedSplits()) {
                for (String attachTag : stxn.getAttachmentKeys()) {
                    stxn.removeAttachmentTag(attachTag);
                }
                txns.remove(stxn.getUUID());
            }
        }
    	// Only the parent and its current splits are announced; the already-removed splits are
    	// not.
    	notifyTxnRemoved(txn);
    	for ( int i=0; i<txn.getSplitCount(); i++ ) notifyTxnRemoved(txn.getSplit(i));
    }

    /**
     * Another ParentTxn was updated.
     */
    void txnWasUpdated(ParentTxn t, boolean isAllNew) {
    	// Changes are collected inside the locks and announced afterwards, so listener code never
    	// runs while this set or t is locked.
    	ArrayList<AbstractTxn> modifiedTxns = new ArrayList<AbstractTxn>();
    	ArrayList<AbstractTxn> removedTxns = new ArrayList<AbstractTxn>();
        synchronized (this) {
            dirty=true;
            // The locks are taken in the order this set, then the txn; other code taking both
            // should use the same order.
            synchronized( t ) {
	        	for ( int i=0; i<t.getSplitCount(); i++ ) {
	        		SplitTxn split = t.getSplit(i);
	        		// An existing entry for a split is kept unless isAllNew is set, so the
	        		// instance already registered stays in the map.
	        		if ( isAllNew || !txns.containsKey(split.getUUID()) ) {
		        		txns.put(split.getUUID(), split);
	        		}
	        	}
            	for ( int i=0; i<t.getSplitCount(); i++ ) {
            		modifiedTxns.add(t.getSplit(i));
            	}
            	for (SplitTxn removed : t.getRemovedSplits()) {
            		// The instance actually stored in the map is preferred when it belongs to this
            		// parent, so removal listeners get the registered object.
            		AbstractTxn rsplit = txns.get(removed.getUUID());
            		if (rsplit instanceof SplitTxn && rsplit.getParentTxn().getUUID().equals(t.getUUID())) {
            			removed = (SplitTxn) rsplit;
            		}
            		if (removed != null) {
            			txns.remove(removed.getUUID());
            			removedTxns.add(removed);
            		}
            	}
            	// Cleared so that a later update doesn't remove or announce these splits again.
            	t.clearRemovedSplits();
        		if ( isAllNew || !txns.containsKey(t.getUUID()) ) {
		        	txns.put(t.getUUID(), t);
        		}
        		modifiedTxns.add(t);
            }
        }
        // Removals are announced before modifications, and the parent comes last among the
        // modified.
        for (AbstractTxn removed : removedTxns) {
        	notifyTxnRemoved(removed);
        }
        for (AbstractTxn modified : modifiedTxns) {
        	notifyTxnModified(modified);
        }
        book.refreshAccountBalances();
    }

    public void txnModified(AbstractTxn t) {
        book.logModifiedItem(t.getParentTxn());
    }

    /**
     * Runs the transactionAdded method of each TransactionListener
     * passing it a reference to the transaction that you added
     *
     * @param t AbstractTxn/ParentTxn that you have added
     */
    private void notifyTxnAdded(AbstractTxn t) {
    	// Dirty state is cleared before listeners run, so they see the txn as not dirty.
    	t.resetDirty();
    	for ( TransactionListener l : listeners ) {
    		// Each listener is wrapped on its own: one failing listener doesn't stop the others,
    		// and its exception is dropped.
    		try {
    			l.transactionAdded(t);
    		}
    		catch ( Throwable e ) { }
    	}
    }

    /**
     * Runs the transactionModified() method of each TransactionListener
     * passing it a reference to the transaction that you modified
     *
     * @param t AbstractTxn/ParentTxn that you have modified
     */
    private void notifyTxnModified(AbstractTxn t) {
    	t.resetDirty();
        try {
	    	for ( TransactionListener l : listeners ) {
	    		try {
	    			l.transactionModified(t);
	    		}
	    		catch ( Throwable e ) { }
	    	}
        }
        catch ( Throwable e ) {
        }
    }

    /**
     * Runs the transactionRemoved method of each TransactionListener
     * passing it a reference to the transaction that you removed
     *
     * @param t AbstractTxn/ParentTxn that you have removed
     */
     private void notifyTxnRemoved(AbstractTxn t) {
    	// Unlike add and modify, removal leaves the txn's dirty state alone.
    	for ( TransactionListener l : listeners ) {
    		try {
    			l.transactionRemoved(t);
    		}
    		catch ( Throwable e ) { }
    	}
    }

	public void addTransactionListener( TransactionListener listener ) {
		listeners.add( listener );
	}

	public void removeTransactionListener( TransactionListener listener ) {
        listeners.remove( listener );
	}

	void clearListeners() {
        listeners.clear();
	}

	//===================================== TxnAccess ==========================

	/**
	 * Makes TransactionSet cycleable.
	 * 
	 * Iterates over the collection of AbstractTxns.
	 */
	public Iterator<AbstractTxn> iterator() {
		// This is a live view of the map and is not synchronized. Iterating while another thread
		// changes the set can throw ConcurrentModificationException, so such callers should hold
		// this set's lock.
		return txns.values().iterator();
	}

	/**
	 * Returns an iterator over the entire collection of AbstractTxns
	 */
	public Iterable<AbstractTxn> iterableTxns() {
		return txns.values();
	}
	
	/**
	 * Returns all transactions in a TxnSet.
	 */
	public TxnSet getAllTxns() {
		return new TxnSet(txns.values());
	}

	/**
	 * Returns the number of transactions in our map
	 *
	 * @return      the size of Transactionset
	 */
	public long getTransactionCount() {
		// Parents and splits are counted together, since both live in the map.
		return txns.size();
	}

    /**
     * Adds the value of every transaction to the balances and counters of its account's entry in
     * the given map (seeded with each account's starting balances).
     */
    final void calculateAcctBalances(java.util.Map<Account, Balances> balances) {
        // Adds onto the entries' existing balances and counters. Nothing here zeroes them first,
        // so running this twice on one map counts every txn twice.
        synchronized (this) {
            long startTime = 0;
            int today = DateUtil.getStrippedDateInt();
            for ( AbstractTxn rawTxn : txns.values() ) {
                if ( rawTxn == null ) {
                	continue;
                }
        		Account acct = rawTxn.getAccount();
        		int txnDate = rawTxn.getDateInt();
        		AbstractTxn.ClearedStatus txnStatus = rawTxn.getClearedStatus();
				CurrencyType curr = acct == null ? null : acct.getCurrencyType();
				// The value is adjusted by the account currency for splits at the txn date.
				// Without a currency it counts as 0, and txns without an account are skipped just
				// below.
				long txnVal = curr == null ? 0 : curr.adjustValueForSplitsInt(txnDate, rawTxn.getValue());
				
				if (acct == null) {
				    continue;
                }
				Balances acctBal = balances.get(acct);
				if (acctBal == null) {
				    acctBal = new Balances(acct);
				    balances.put(acct, acctBal);
				}
				acctBal.balance += txnVal;
				acctBal.txnCount++;
				// currentBalance takes only txns dated today or earlier; confirmedBalance skips
				// new txns.
				if (txnDate<=today)
					acctBal.currentBalance+=txnVal;
			    if (!rawTxn.isNew())
			    	acctBal.confirmedBalance+=txnVal;
				if (txnStatus == AbstractTxn.ClearedStatus.CLEARED)
					acctBal.clearedBalance+=txnVal;
				// reconcilingBalance includes every status except UNRECONCILED, so a cleared txn
				// counts in both clearedBalance and reconcilingBalance.
				if (txnStatus != AbstractTxn.ClearedStatus.UNRECONCILED)
					acctBal.reconcilingBalance+=txnVal;
				if(rawTxn.isNew()) {
					acctBal.newTxnCount++;
				}
            }
        }
    }

    /**
     * Given a payee name, amount, and account, will attempt to find the best matching
     * transaction in our data.
     *
     * @return a ParentTxn instance or null if one could not be found
     */
    public ParentTxn findBestMatch(String payee, long amount, Account acct) {
        // A null or blank payee, or a null account, gives no match.
        if (payee==null || acct==null || payee.trim().length() <= 0)
            return null;
        //remove surrounding whitespace
        payee = payee.trim();
        int latestDate = 0; //look for the latest transaction that matches
        ParentTxn match = null; //default -> no match
        //first try to find a transaction from this account with the source payee
        synchronized(this) {
            for (AbstractTxn txn : txns.values()) {
                // Only exact ParentTxn instances in acct count. Among equal descriptions the
                // latest date wins, and a tie goes to whichever the map yields later.
                if (txn.getAccount()!=acct || txn.getDateInt()<latestDate)
                    continue;
                if (!(txn.getClass() == ParentTxn.class))
                    continue;
                if (txn.getDescription().equals(payee)) {
                    //if the date is more recent, use this transaction, else, skip
                    match = (ParentTxn) txn;
                    latestDate = txn.getDateInt();
                }
            }
        }
        if (match != null) {
            return match;
        }
        //no exact match, try to find one that starts with the first two words
        //in the source payee of the transfer
        int spaceIdx = payee.indexOf(' ');
        // The payee is cut after its second word, so "MAIN STREET CAFE" becomes "MAIN STREET";
        // with fewer than three words it stays whole.
        spaceIdx = payee.indexOf(' ', spaceIdx + 1);
        if (spaceIdx > 0) {
            payee = payee.substring(0, spaceIdx);
        }
        payee = payee.toUpperCase();
        synchronized(this) {
            for (AbstractTxn txn : txns.values()) {
                // latestDate is still 0 here, since pass one found nothing; a later-dated match
                // that passes replaces an earlier one.
                if (txn.getAccount() != acct || txn.getDateInt() < latestDate)
                    continue;
                if (!(txn.getClass() == ParentTxn.class))
                    continue;
                if (txn.getDescription().toUpperCase().startsWith(payee)) {
                    //if the amount is close to the same, and it's more recent, then use
                    //this transaction and chuck what we had before
                    double dd = 1.0 * amount;
                    // The amount is taken as a percent of the txn value with signs kept. For
                    // example, 1000 against 1050 gives about 95.2 and passes, while 1000 against
                    // -1000 gives -100 and fails. A zero value never passes.
                    long txnValue = txn.getValue();
                    if (txnValue == 0)
                        dd = 0;
                    else
                        dd = ((dd / txnValue) * 100.0);
                        // if we're within 10% and later, then use
                    if (dd > 90.0 && dd < 110.0) {
                        match = (ParentTxn) txn;
                        latestDate = txn.getDateInt();
                    }
                }
            }
        }
        if (match != null) {
            return match;
        }
        //still haven't found a match, try to match just the first word (if we haven't already done it)
        spaceIdx = payee.indexOf(' ');
        // The last fallback keeps only the first word, so "MAIN STREET" becomes "MAIN".
        if (spaceIdx > 0) {
            payee = payee.substring(0, spaceIdx);
        }
        payee = payee.toUpperCase();
        synchronized(this) {
            for (AbstractTxn txn : txns.values()) {
                if (txn.getAccount() != acct || txn.getDateInt() < latestDate)
                    continue;
                if (!(txn.getClass() == ParentTxn.class))
                    continue;
                if (txn.getDescription().toUpperCase().startsWith(payee)) {
                    //if the amount is close to the same, and it's more recent, then use
                    //this transaction and chuck what we had before
                    double dd = 1.0 * amount;
                    // Here the ratio's absolute value is used and the band widens to 80–120, so
                    // 1000 against -1100 (about 90.9) passes.
                    long txnValue = txn.getValue();
                    if (txnValue == 0)
                        dd = 0;
                    else
                        dd = Math.abs((dd / txnValue) * 100.0);
                    //if we're within 20% of the amount, and later, use it
                    if (dd > 80.0 && dd < 120.0) {
                        match = (ParentTxn) txn;
                        latestDate = txn.getDateInt();
                    }
                }
            }
        }
        return match;
    }

    public final AbstractTxn getTxnByID(String txnID) {
        return txns.get(txnID);
    }

    public final AbstractTxn getTxnByLegacyID(long txnID) {
        synchronized (this) {
            for ( AbstractTxn txn : txns.values() ) {
                // This is a linear scan that returns the first match in map order, or null.
                if( txn.getOldTxnID() == txnID ) {
                    return txn;
                }
            }
        }
        return null;
    }

    /**
     * Returns true if we have any txns whatsoever for the specified
     * account.
     */
    public final boolean hasTxnsForAccount(Account acct) {
        synchronized (this) {
            for( AbstractTxn txn : txns.values() ) {
                if( txn.getAccount().equals(acct) ) {
                    return true;
                }
            }
        }
        return false;
    }

	/**
	 * Returns the first txn that matches the filter, or null if none does; with parentsOnly only
	 * ParentTxns are tested.
	 */
	public AbstractTxn getFirstMatch(boolean parentsOnly, TxnSearch filter) {
		synchronized (this) {
			for (AbstractTxn txn : txns.values()) {
				if (parentsOnly && !(txn instanceof ParentTxn)) continue;
				if (filter.matches(txn)) return txn;
			}
		}
		return null;
	}

	/**
	 * Returns a new TxnSet, containing the txns that match the filter
	 */
	public TxnSet getTransactions(TxnSearch filter) {
		TxnSet ts = new TxnSet();

		synchronized (this) {
			// matchesAll skips the per-txn test and takes every entry, parents and splits alike.
			if (filter.matchesAll()) {
				ts.addAll(txns.values());
			} else {
				for( AbstractTxn txn : txns.values() ) {
					if (filter.matches(txn)) {
						ts.addTxn(txn);
					}
				}
			}
		}
		
		return ts;
	}
	
	/**
	 * Adds txns that match the passed in filter to the passed in collection.
	 * 
	 * @return the passed in collection
	 */
	public <C extends Collection<? super AbstractTxn>> C getTransactions(TxnSearch filter, C ts) {
		synchronized (this) {
			if (filter.matchesAll()) {
				// Results are added to the caller's collection, which is also the return value.
				ts.addAll(txns.values());
			} else {
				for( AbstractTxn txn : txns.values() ) {
					if (filter.matches(txn)) {
						ts.add(txn);
					}
				}
			}
		}
		
		return ts;
	}
	
	/**
	 * Returns all txns for an account, which includes txns directly in that account
	 * as well as any splits in that account.
	 */
	public TxnSet getTransactionsForAccount( Account acct ) {
	    synchronized (this) {
	        TxnSet txnSet = new TxnSet();
	        for ( AbstractTxn txn : txns.values() ) {
	            // Accounts are compared with equals here, while getTxnsForAccount compares
	            // references.
	            if ( txn.getAccount().equals(acct) ) {
	                txnSet.addTxn(txn);
	            }
	        }
	        return txnSet;
	    }
	}

	public List<AbstractTxn> getTxnsForAccount(Account acct) {
	    synchronized (this) {
	        ArrayList<AbstractTxn> acctTxns = new ArrayList<AbstractTxn>();
	        for ( AbstractTxn txn : txns.values() ) {
	            if (txn.getAccount()==acct) {
	                acctTxns.add(txn);
	            }
	        }
	        return acctTxns;
	    }
	}
	
	/**
	 * This method is used to find the most likely SplitTxn matches for a partial
	 * description(payee) in the passed in account.
	 * 
	 * @return the matching splits, or null if there are none
	 */
	public SplitTxn[] matchSplitPayee(Account account, String description, boolean caseSensitive, int numMatches) {
	    // For a case-insensitive search the description is uppercased once here; matchDescription
	    // uppercases the candidate as well.
	    if (!caseSensitive) {
	        description = description.toUpperCase();
	    }
	    SplitTxn[] matches = null;
	    int matchCount = 0;
	    
	    synchronized (this) {
		    for ( AbstractTxn txn : txns.values() ) {
		    	//only look in the right account
		    	if ( account != null && txn.getAccount() != account ) {
		    		continue;
		    	}
		    	
		    	//if it's a parent txn, look at all its split descriptions
		    	if ( txn.getClass().equals(ParentTxn.class) ) {
		    		// A parent's splits are filtered only by the parent's account, and they are
		    		// scanned from the last split backwards.
		    		ParentTxn ptxn = txn.getParentTxn();
			        for ( int j=ptxn.getSplitCount()-1; j>=0; j-- ) {
			        	SplitTxn split = ptxn.getSplit(j);
			        	//does it match?
			        	boolean bValid = matchDescription(description,split.getDescription(),caseSensitive);
				        if ( bValid ) {
				        	if ( matchCount == 0 ) {
				        		// The array is created at the first match, with room for
				        		// numMatches, and trimmed before returning; with no match the
				        		// method returns null.
				        		matches = new SplitTxn[numMatches];
				        	}
				          	matches[matchCount++] = split;
				          	if ( matchCount >= numMatches ) {
				          		break;
				          	}
				        }	
			        }
			        if ( matchCount >= numMatches ) {
			        	break;
			        }
		    	}
		    	//or if it's a split, then check it directly
		    	else if ( txn.getClass().equals(SplitTxn.class) ) {
		        	//does it match?
		        	boolean bValid = matchDescription(description,txn.getDescription(),caseSensitive);
			        if ( bValid ) {
			        	if ( matchCount == 0 ) {
			        		matches = new SplitTxn[numMatches];
			        	}
			          	matches[matchCount++] = (SplitTxn)txn;
			          	if ( matchCount >= numMatches ) {
			          		//we already hit max, so kick out
			          		break;
			          	}
		        	}
		        }
		    }
	    }
	    // For example, numMatches 5 with 2 hits returns an array of length 2.
	    if ( matchCount > 0 && matchCount < matches.length ) {
	    	//we didn't use the entire array - shrink to fit!
	    	SplitTxn[] tmpMatches = new SplitTxn[matchCount];
	    	System.arraycopy(matches, 0, tmpMatches, 0, matchCount);
	    	matches = tmpMatches;
	    }
	    return matches;
	}
	
	/**
	 * This method is used to find the most likely matches for a partial
	 * description(payee) in the passed in account.
	 * 
	 * @return the latest matching transaction per payee, or null if there are none
	 */
	public ParentTxn[] matchPayee(Account account, String description, boolean caseSensitive, int numMatches) {
		String origDescription = description;
	    if ( !caseSensitive ) {
	        description = description.toUpperCase();
	    }
	    
	    // The TreeSet keeps only one of any txns that AccountUtil.DATE_THEN_AMOUNT_COMPARATOR
	    // ranks as equal.
	    TreeSet<ParentTxn> matches = new TreeSet<ParentTxn>(AccountUtil.DATE_THEN_AMOUNT_COMPARATOR);
	    int matchCount = 0;
	    
	    synchronized (this) {
		    //when first looking for a match, only consider txns from the same account
	    	//if we don't find a match, then consider the other txns that aren't transfers to the selected account
			for ( int pass=0; pass<2; pass++ ) {
		    	//do the two passes over the txn set (be careful with logic in this loop)
			    for ( AbstractTxn txn : txns.values() ) {
			    	//first pass: only the selected account; second pass: skip transfers to the selected account
			    	if ( pass == 0 && account != null && txn.getAccount() != account) {
			    		continue;
			    	}
			    	else if ( pass > 0 && account != null && txn.isTransferTo(account)) {
			    		continue;
			    	}
			    	
			    	//only consider confirmed parent txns
			    	if ( txn.getClass().equals(ParentTxn.class) && !txn.isNew()) {
			        	//does it match?
			        	boolean bValid = matchDescription(description,txn.getDescription(),caseSensitive);
				        if ( bValid ) {
				        	ParentTxn match = (ParentTxn)txn;
				        	boolean found = false;
				        	ParentTxn matchToRemove = null;
				        	// Only the latest-dated txn is kept per exact description. The one to
				        	// replace is noted and removed after this loop, since changing a
				        	// TreeSet while iterating it would throw.
				        	for ( ParentTxn m : matches ) {
				        		if ( m.getDescription().equals(match.getDescription()) ) {
				        			//we already have the same payee! so we need to consider which one we want to keep
				        			if ( m.getDateInt() < match.getDateInt() ) {
				        				//the old one is older, so we want to replace it with the new one
				        				matchToRemove = m;
				        			}
				        			else {
				        				//we already have a valid match under this description that is newer, so ignore
				        				found = true;
				        			}
				        		}
				        	}
				        	if ( matchToRemove != null ) {
				        		matches.remove(matchToRemove);
				        		matches.add(match);
				        	}
				        	else if ( !found ) {
				        		matches.add(match);
					          	// On overflow the lowest entry under the comparator is dropped, so
					          	// at most numMatches are kept.
					          	if ( matches.size() > numMatches ) {
					          		//we already hit max, so drop the first one
					          		matches.remove(matches.first());
					          	}
				        	}
				        }	        	
			    	}
			    }
			    if ( matches.size() > 0 ) {
			    	break;
			    }
			}
	    }
	    if ( matches.size() > 0 ) {
	    	return matches.toArray(new ParentTxn[matches.size()]);
	    }
	    return null;
	}

	private final boolean matchDescription(String matchStr, String possibleStr,
			boolean caseSensitive) {
		if( caseSensitive ) {
			// This is a prefix match, so a partial payee matches longer descriptions.
			return possibleStr.startsWith(matchStr);
		}else{
			return possibleStr.toUpperCase().startsWith(matchStr.toUpperCase());
		}
	}

	/**
	 * Empties out the contents of the transaction set.
	 */
	public void removeAll() {
        txns.clear();
	}

    public List<Txn> getListOfTxnNodes(TxnSearch search) {
        ArrayList<Txn> filteredTxnSet = new  ArrayList<Txn>();

        synchronized(this) {
            // The lock is held for the whole walk, and each split is tested first, then its flip
            // side.
            TxnIterator txnIterator = new TxnIterator(this);
            while (txnIterator.hasNext()) {
                Txn txn = txnIterator.next();
                if (search.matches(txn))
                    filteredTxnSet.add(txn);

            }
        }
        return filteredTxnSet;
    }
}
