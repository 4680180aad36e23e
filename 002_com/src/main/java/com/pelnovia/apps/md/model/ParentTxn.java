/*
 * Holds one transaction's header data (dates, check number, memo and tags) together with the array
 * of SplitTxn objects that carry its amounts, and reports its value as the negated sum of those
 * split amounts. Every setter that changes a stored value calls setDirty, and the split-editing
 * methods are synchronized and replace the splits array with a new copy instead of changing it in
 * place. Splits that are removed while holding a non-negative id are kept in a second array, so
 * duplicate and takeValuesFrom can carry those removals over to another instance. takeValuesFrom
 * merges another instance into this one by matching split ids, and createNew builds an unsaved
 * copy by resetting every id to -1.
 */
package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.controller.Util;

/**
 * An 'Exception' to double entry.  This is the entity that contains the splits
 * directly.
 */
public final class ParentTxn extends AbstractTxn {
    /**
     * Dates are stored in Util's int form, and the long getters and setters convert through Util
     * on every call.
     */
    private int date;
    private int taxDate;
    private long dateEntered;
    private String checkNumber;
    /**
     * Null until the first addSplit; each add or remove swaps in a new array that is one element
     * longer or shorter.
     */
    private SplitTxn[] splits;
    private String memo;
    /**
     * Only splits whose id was zero or more when removed are recorded here; it stays null until
     * the first such removal and is reset only by clearRemovedSplits.
     */
    private SplitTxn removedSplits[] = null;
    
    /**
     * Constructor.
     *
     */
    public ParentTxn(long date, long taxDate, long dateEntered,
            String checkNumber, Account account, String description,
            String memo, long txnId, byte status) {
        // A dateEntered of 0 is replaced by the current time; a non-null check number and memo are
        // interned, and a null one stays null.
        super(account, description, txnId, status);
        this.date = Util.convertLongDateToInt(date);
        this.taxDate = Util.convertLongDateToInt(taxDate);
        this.dateEntered = (dateEntered == 0) ? System.currentTimeMillis() : dateEntered;
        this.checkNumber = (checkNumber==null ? checkNumber : checkNumber.intern());
        this.memo = (memo==null ? memo : memo.intern());
    }

    /**
     * Constructor using dates in int form
     */
    public ParentTxn(int date, int taxDate, long dateEntered,
            String checkNumber, Account account, String description,
            String memo, long txnId, byte status) {
        // Same as the long-date constructor, but the int dates are stored without conversion.
        super(account, description, txnId, status);
        this.date = date;
        this.taxDate = taxDate;
        this.dateEntered = (dateEntered == 0) ? System.currentTimeMillis() : dateEntered;
        this.checkNumber = (checkNumber==null ? checkNumber : checkNumber.intern());
        this.memo = (memo==null ? memo : memo.intern());
    }

    public final long getDate() {
        return Util.convertIntDateToLong(date).getTime();
    }
    
    public final int getDateInt() {
        return date;
    }
    
    public final void setDate(long newDate) {
        // The long parameter is reused to hold the converted int date, so the comparison and the
        // cast below both work on the int form.
        newDate = Util.convertLongDateToInt(newDate);
        if (newDate!=date) {
            setDirty();
        }
        date = (int)newDate;
    }
    
    public final void setDateInt(int newDate) {
        if (newDate!=date) {
            setDirty();
        }
        date = newDate;
    }

    public final long getTaxDate() {
        return Util.convertIntDateToLong(taxDate).getTime();
    }
    
    public final int getTaxDateInt() {
        return taxDate;
    }
    
    public final void setTaxDate(long newDate) {
        newDate = Util.convertLongDateToInt(newDate);
        if (newDate!=taxDate) {
            setDirty();
        }
        taxDate = (int)newDate;
    }
    
    public final void setTaxDateInt(int newDate) {
        if (newDate!=taxDate) {
            setDirty();
        }
        taxDate = newDate;
    }
    
    public final synchronized void clearTags() {
        TagSet tags = getTags();
        if (tags!=null) {
            tags.clear();
        }
        // Clears the parent's own tags first and then each split's, skipping any that have no tag
        // set.
        for (int i=getSplitCount()-1; i>=0; i--) {
            tags = getSplit(i).getTags();
            if (tags!=null) {
                tags.clear();
            }
        }
    }

    /**
     * Get the address of this transaction.  This checks the addressID tag
     * and points to a specific entry in the address book.
     * 
     * @return the address or null if none is defined.
     */
    public AddressBook.AddressEntry getAddress() {
    	String addressIDStr = getTag("addressID");
    	if (addressIDStr==null || addressIDStr.equals("")) {
    		return null;
    	}
    	// Integer.parseInt throws NumberFormatException if the addressID tag holds anything other
    	// than a decimal integer.
    	return getAccount().getRootAccount().getAddressBook().getEntryWithID(Integer.parseInt(addressIDStr));
    }
    
    /**
     * Sets the address for this transaction, which really just sets
     * the addressID tag.
     * 
     * @param newAddress
     *            the address to set, or null to remove the address
     */
    public void setAddress(AddressBook.AddressEntry newAddress) {
    	if (newAddress==null) {
    		removeTag("addressID");
    	} else {
    		setTag("addressID", String.valueOf(newAddress.getID()));
    	}
    }

    public final long getDateEntered() {
        return dateEntered;
    }
    
    public final void setDateEntered(long newDateEntered) {
        // Zero means "now", as it does in the constructors, so the stored value is never 0.
        if (newDateEntered==0) {
            newDateEntered = System.currentTimeMillis();
        }
        if (newDateEntered!=dateEntered) {
            setDirty();
        }
        dateEntered = newDateEntered;
    }
    
    public final int getOtherTxnCount() {
        return (splits==null ? 0 : splits.length);
    }
    
    public final ParentTxn getParentTxn() {
        return this;
    }
    
    public final AbstractTxn getOtherTxn(int i) {
        // Unlike getSplit, an index outside the array throws here instead of returning null.
        return (splits==null ? null : splits[i]);
    }
    
    public final synchronized boolean isTransferTo(Account acct) {
        // Only the splits' accounts are compared, using equals; the parent's own account is not
        // checked.
        for (int i=0; i<getSplitCount(); i++) {
            if (getSplit(i).getAccount().equals(acct)) {
                return true;
            }
        }
        return false;
    }
    
    public final long getValue() {
        long amt = 0;
        if (splits != null) {
            SplitTxn txn;
            // Example: splits with parent amounts 500 and -200 give -(500) - (-200) = -300, and a
            // transaction with no splits has a value of 0.
            for (int i = splits.length - 1; i >= 0; i--) {
                txn = splits[i];
                amt -= txn.parentAmount;
            }
        }
        return amt;
    }
    
    public final String getCheckNumber() {
        return checkNumber;
    }
    
    public final void setCheckNumber(String newCheckNumber) {
        // Unlike the constructors, this setter does not intern the new value.
        if (newCheckNumber==null) {
            throw new NullPointerException();
        }
        if (checkNumber==null || !newCheckNumber.equals(checkNumber)) {
            setDirty();
        }
        checkNumber = newCheckNumber;
    }
    
    public final String getMemo(){
        return memo;
    }
    
    public final void setMemo(String newMemo){
        if (newMemo==null) {
            // A null memo is stored as the empty string, so once this has been called getMemo
            // cannot return null.
            newMemo = "";
        }
        if (memo==null || !newMemo.equals(memo)) {
            setDirty();
        }
        memo = newMemo.intern();
    }
    
    public final String getTransferType() {
        String type = getTag("xfer_type");
        // A transaction without an xfer_type tag reports this default type.
        return (type==null ? "xfrtp_bank" : type);
    }
    
    public final void setTransferType(String type) {
        setTag("xfer_type", type);
    }
    
    public final synchronized void addSplit(SplitTxn newSplit) {
        // The transaction is marked dirty and the split's parent is set even when the same split
        // object is already present; the duplicate check compares identity, not equals or id.
        setDirty();
        newSplit.setParentTxn(this);
        if (splits != null) {
            boolean alreadyHaveSplit = false;
            for (int i = 0; i < splits.length; i++) {
                if (splits[i] == newSplit) {
                    alreadyHaveSplit = true;
                    break;
                }
            }
            if (!alreadyHaveSplit) {
                SplitTxn[] newSplits = new SplitTxn[splits.length + 1];
                System.arraycopy(splits, 0, newSplits, 0, splits.length);
                newSplits[splits.length] = newSplit;
                splits = newSplits;
            }
        } else {
            splits = new SplitTxn[] {newSplit};
        }
    }
    
    public final SplitTxn getSplit(int i) {
        // A negative or too-large index, or a transaction with no splits, returns null instead of
        // throwing.
        return (splits==null || i<0 || i>(splits.length-1) ? null : splits[i]);
    }

    public final int getSplitCount() {
        return (splits==null ? 0 : splits.length);
    }

    /**
     * Returns the split at a particular index that was <b>removed</b> - not just 
     * <b>deleted</b>.
     * <p/><b>NOTE:</b> freshly instantiated transactions have no such records, and
     * the appropriate index/c.count check should be made prior to calling this method.
     */
    final SplitTxn getRemovedSplit(final int i) {
        return removedSplits[i];
    }
    
    /**
     * Returns the number of removed transactions/splits.
     * 
     * @return the number of removed transactions/splits
     */
    final int getRemovedSplitCount() {
        return (removedSplits==null ? 0 : removedSplits.length);
    }

    /**
     * Clears the internal cache of previously removed splits.
     */
    final void clearRemovedSplits() {
        removedSplits = null;
    }

    public final synchronized boolean removeSplit(int sTxnIdx) {
        if (splits == null || sTxnIdx < 0 || sTxnIdx >= splits.length) {
            return false;
        }
        // Example: removing index 1 from [a, b, c] copies a and then c into a two-slot array,
        // giving [a, c].
        SplitTxn[] newSplits = new SplitTxn[splits.length - 1];
        System.arraycopy(splits, 0, newSplits, 0, sTxnIdx);
        System.arraycopy(splits, sTxnIdx + 1, newSplits, sTxnIdx, splits.length - sTxnIdx - 1);
        
        // A split with a negative id is dropped without being recorded, so only splits that
        // already had an id show up through the removed-split accessors.
        if (splits[sTxnIdx].getTxnId() >= 0) {
        	if (removedSplits == null) {
        		removedSplits = new SplitTxn[] {splits[sTxnIdx]};
        	}
        	else {
        	    SplitTxn[] newRemovedSplits = new SplitTxn[removedSplits.length + 1];
        	    System.arraycopy(removedSplits, 0, newRemovedSplits, 0, removedSplits.length);
        	    newRemovedSplits[removedSplits.length] = splits[sTxnIdx];
        	    removedSplits = newRemovedSplits;
        	}
        }
        
        splits = newSplits;
        return true;
    }

    public final synchronized boolean removeSplit(SplitTxn sTxn) {
        // indexOfSplit returns -1 for an unknown split, and the index overload turns that into a
        // false result.
        return removeSplit(indexOfSplit(sTxn));
    }
    
    public final synchronized int indexOfSplit(SplitTxn sTxn) {
        long sTxnId = sTxn.getTxnId();
        if (splits == null) { return -1; }
        for (int i = 0; i < splits.length; i++) {
            // A split with a negative id can only match by identity; otherwise splits match by id,
            // so a different object with the same id counts as found.
            if (sTxnId < 0 ? sTxn == splits[i] : splits[i].getTxnId() == sTxnId) {
                return i;
            }
        }
        return -1;
    }
    
    public final synchronized SplitTxn getSplitByID(long id) {
        // Negative ids never match, so splits that have no id cannot be found this way.
        if (id < 0 || splits == null) { return null; }
        for (int i = 0; i < splits.length; i++) {
            if (splits[i].getTxnId() == id) {
                return splits[i];
            }
        }
        return null;
    }
    
    public final synchronized ParentTxn duplicate() {
        ParentTxn dup = new ParentTxn(getDateInt(), getTaxDateInt(),
                getDateEntered(), getCheckNumber(), getAccount(),
                getDescription(), getMemo(), getTxnId(), getStatus());
        TagSet tags = getTags();
        if (tags!=null) {
            dup.setTags(tags.duplicate());
        }
        for (int i=0; i<getSplitCount(); i++) {
            // Each split is duplicated against the new parent, so the copies point to dup and not
            // to this transaction.
            dup.addSplit(getSplit(i).duplicate(dup));
        }
        for (int i = 0; i < getRemovedSplitCount(); i++) {
        	// Adding a removed split and then removing the last slot puts a copy into dup's
        	// removed list; this works because every recorded removed split has an id of zero or
        	// more.
        	dup.addSplit(getRemovedSplit(i).duplicate(dup));
        	dup.removeSplit(dup.getSplitCount() - 1);
        }
        // The addSplit and removeSplit calls above always mark dup dirty, so the original's dirty
        // flag has to be restored here.
        if (isDirty()) {
            dup.setDirty();
        } else {
            dup.resetDirty();
        }
        return dup;
    }
    
    /**
     * Takes the values of another txn. Splits that were removed from otherTxn
     * are removed here as well; the other splits in the original are kept and
     * their values replaced by values from otherTxn. If a split from otherTxn
     * doesn't exist in this txn then it is duplicated and added to this txn.
     * Splits without an id (-1) cannot be matched, so they are replaced by the
     * duplicates of otherTxn's splits.
     *
     * The values taken are: splits, description, date, tax date, date-entered,
     * check-number, account, tags, memo, transfer-type, txn-id, status.
     */
    public final synchronized void takeValuesFrom(ParentTxn otherTxn) {
        // Tags are duplicated so that the two transactions do not share one TagSet; a null TagSet
        // is copied as null.
        TagSet tags = otherTxn.getTags();
        if (tags!=null) {
            tags = tags.duplicate();
        }
        setTags(tags);
        setDateInt(otherTxn.getDateInt());
        setTaxDateInt(otherTxn.getTaxDateInt());
        setDateEntered(otherTxn.getDateEntered());
        // setCheckNumber rejects null, so a null check number from otherTxn is copied directly.
        String otherCheckNumber = otherTxn.getCheckNumber();
        if (otherCheckNumber == null) {
            if (checkNumber != null) {
                setDirty();
            }
            checkNumber = null;
        } else {
            setCheckNumber(otherCheckNumber);
        }
        setAccount(otherTxn.getAccount());
        setDescription(otherTxn.getDescription());
        setMemo(otherTxn.getMemo());
        setTxnId(otherTxn.getTxnId());
        setStatus(otherTxn.getStatus());
        // Drop the splits that were removed from otherTxn
        for (int i = 0; i < otherTxn.getRemovedSplitCount(); i++) {
            // Matching goes by id through getSplitByID, so a removed split with a negative id
            // never matches here.
            SplitTxn removedSplit = getSplitByID(otherTxn.getRemovedSplit(i).getTxnId());
            if (removedSplit != null) {
              removeSplit(removedSplit);
            }
        }
        // Drop the splits without an id; their counterparts in otherTxn are added again below
        for (int i = getSplitCount() - 1; i >= 0; i--) {
            // The loop walks backwards so that removing index i does not shift the splits that are
            // still to be checked.
            if (getSplit(i).getTxnId() < 0) {
                removeSplit(i);
            }
        }
        // Update the splits that exist
        for (int i = 0; i < otherTxn.getSplitCount(); i++) {
            SplitTxn otherSplit = otherTxn.getSplit(i);
            // getSplitByID returns null for a negative id, so otherTxn's splits that have no id
            // always take the add path and are duplicated onto this transaction.
            SplitTxn thisSplit = getSplitByID(otherSplit.getTxnId());
            if (thisSplit == null) {
                addSplit(otherSplit.duplicate(this));
            } else {
                thisSplit.takeValuesFrom(otherSplit);
            }
        }
        // Marked dirty unconditionally, even when no value changed.
        setDirty();
    }



    /**
     * Creates a new txn by duplicating this one and setting a new
     * txn-id to it.
     */
    public final synchronized ParentTxn createNew() {
        ParentTxn newTxn = duplicate();
        // With ids of -1, neither the parent nor any split can be matched by id in indexOfSplit,
        // getSplitByID or takeValuesFrom.
        newTxn.setTxnId(-1L);
        for (int i = 0; i < newTxn.getSplitCount(); i++) {
            newTxn.getSplit(i).setTxnId(-1L);
        }
        return newTxn;
    }
    
    public String toMultilineString() {
        synchronized (this){
            // The fields go on one line, followed by one indented line per split in its
            // String.valueOf form.
            StringBuffer sb = new StringBuffer("ParentTxn("+getTxnId()+"): ");
            sb.append("val=");      sb.append(getValue());      sb.append("; ");
            sb.append("date=");     sb.append(getDateInt());    sb.append("; ");
            sb.append("chk=");      sb.append(getCheckNumber());sb.append("; ");
            sb.append("desc=");     sb.append(getDescription());sb.append("; ");
            sb.append("stat=");     sb.append(getStatusChar()); sb.append("; ");
            sb.append("acct=");     sb.append(getAccount());    sb.append("; ");
            if (isDirty()) {        sb.append("(dirty)");                   }
            for (int i=0; i<getSplitCount(); i++){
                sb.append("\n   ");
                sb.append(String.valueOf(getSplit(i)));
            }
            return sb.toString();
        }
    }
    
    public String toString() {
        synchronized (this){
            // Single-line form; a null check number or account prints as "null".
            StringBuffer sb = new StringBuffer("[ParentTxn("+getTxnId()+") ");
                sb.append("desc=");     sb.append(getDescription());    sb.append("; ");
                sb.append("val=");      sb.append(getValue());          sb.append("; ");
                sb.append("stat=");     sb.append(getStatusChar());     sb.append("; ");
                sb.append("#splits=");  sb.append(getSplitCount());     sb.append("; ");
                sb.append("chk=");      sb.append(getCheckNumber());    sb.append("; ");
                sb.append("acct=");     sb.append(getAccount());        sb.append("; ");
                sb.append("date=");     sb.append(getDateInt());        sb.append("; ");
                if(isDirty()){          sb.append("dirty; ");                           }
                sb.append("splits=");
                for (int i=0; i<getSplitCount(); i++){
                    sb.append(String.valueOf(getSplit(i))); sb.append(", ");
                }
                sb.append("; ]");
            return sb.toString();
        }
    }
}
