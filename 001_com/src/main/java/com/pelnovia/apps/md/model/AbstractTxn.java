package com.pelnovia.apps.md.model;

import com.pelnovia.util.StringUtils;

/**
 * Base class for transactions, holding the fields common to all of them.
 */
public abstract class AbstractTxn implements Txn {
    /** A status flag indicating the transaction is cleared */
    public static final byte STATUS_CLEARED = (byte) 20;

    /**
     * A status flag indicating the transaction is currently in the process of
     * being reconciled
     */
    public static final byte STATUS_RECONCILING = (byte) 30;

    /**
     * A status flag indicating the transaction is not reconciled
     */
    public static final byte STATUS_UNRECONCILED = (byte) 40;

    //==============================================================================
    //     TYPES OF TRANSACTIONS
    //==============================================================================

    /** Bank transaction type */
    public static final int BANK_TRANSACTION_TYPE = 0;

    /** Split transaction type */
    public static final int SPLIT_TRANSACTION_TYPE = 1;

    //==============================================================================
    //     TRANSFER TYPES
    //==============================================================================
    /** Banking transfer type */
    public static final String TRANSFER_TYPE_BANK = "xfrtp_bank";

    /** Investment buy/sell transfer type */
    public static final String TRANSFER_TYPE_BUYSELL = "xfrtp_buysell";

    /** Investment sell-short/cover transfer type */
    public static final String TRANSFER_TYPE_SHORTCOVER = "xfrtp_shortcover";

    /** Investment buy/sell transfer type between accounts */
    public static final String TRANSFER_TYPE_BUYSELLXFR = "xfrtp_buysellxfr";

    /** Dividend transfer type */
    public static final String TRANSFER_TYPE_DIVIDEND = "xfrtp_dividend";

    /** Dividend transfer type between accounts */
    public static final String TRANSFER_TYPE_DIVIDENDXFR = "xfrtp_dividendxfr";

    /** Investment misc income/expense transfer type */
    public static final String TRANSFER_TYPE_MISCINCEXP = "xfrtp_miscincexp";

    //==============================================================================
    //     TAGS
    //    Keys for various tags that can be stored in the transaction's tag map
    //==============================================================================
    /** Key prefix for financial institution transaction ids */
    public static final String TAG_FITID_PREFIX = "ol_fitid_";

    /** Key for the financial institution id */
    public static final String TAG_FI_ID = "ol_fi_id";

    /** Key for online payment ids */
    public static final String TAG_ONLINE_PMT_ID = "ol_pmtid";

    /** Key for import sessions */
    public static final String TAG_QIF_IMPORT_SESSION = "qif_sn";

    /** Action for a QIF investment transaction */
    public static final String TAG_QIF_INVST_ACTION = "qif_invst_action";

    /** Key indicating that split should be calculated automatically */
    public static final String TAG_SPLIT_CALC = "split_calc";

    /** Key indicating that this split was newly added */
    public static final String TAG_SPLIT_ADDED = "split_added";

    /** Tag key indicating the amount of the split */
    public static final String TAG_SPLIT_AMOUNT = "split_amount";

    /** Tag key indicating the split is part of a split pair */
    public static final String TAG_SPLIT_PAIR = "split_pair";

    /** Tag key holding the match status; the value "new" marks a new transaction */
    public static final String TAG_IS_NEW_TXN = "ol.match-status";

    /** The tag key for investment split types. */
    public static final String TAG_INVST_SPLIT_TYPE = "invest.splittype";

    /** The transaction tag value defining a fee investment split. */
    public static final String TAG_INVST_SPLIT_FEE = "fee";

    /** The transaction tag value defining a security investment split. */
    public static final String TAG_INVST_SPLIT_SEC = "sec";

    /** The transaction tag value defining a transfer investment split. */
    public static final String TAG_INVST_SPLIT_XFR = "xfr";

    /** The transaction tag value defining an expense investment split. */
    public static final String TAG_INVST_SPLIT_EXP = "exp";

    /** The transaction tag value defining an income investment split. */
    public static final String TAG_INVST_SPLIT_INC = "inc";

    /** Key for reconciled date */
    public static final String TAG_RECON_DATE = "rec_dt";

    /** Key for the reconciliation as-of date */
    public static final String TAG_RECON_ASOFDT = "rec_asof";

    //==============================================================================
    // INSTANCE VARIABLES
    //==============================================================================

    /** The unique id of this transaction. */
    private long txnId = -1;

    /** The account this transaction belongs to */
    private Account account;

    /** The transaction description */
    private String description;

    /** Status of the transaction (cleared, uncleared, reconciling) */
    private byte status;

    /** Various tags attached to this transaction */
    private TagSet tags = null;

    /** Whether this transaction has yet to be matched */
    private boolean isNew = false;

    /** Whether or not the transaction has been modified */
    private boolean dirty;

    //==============================================================================
    //
    //    Public Methods
    //
    //==============================================================================

    /**
     * Create a new AbstractTxn with the supplied values.
     */
    public AbstractTxn(Account account, String description, long txnId, byte status) {

        this.txnId = txnId;
        this.status = status;
        this.account = account;
        this.description = description;
        // A freshly built transaction starts clean, so the field assignments above never count as
        // modifications.
        resetDirty();
    }

    /** Date the transaction is posted. */
    @Override
    public abstract long getDate();

    /** Date the transaction was entered. */
    @Override
    public abstract long getDateEntered();

    /** Tax date of the transaction */
    @Override
    public abstract long getTaxDate();

    /** The posting date as an integer. */
    @Override
    public abstract int getDateInt();

    @Override
    public abstract int getTaxDateInt();

    /** Total value of the transaction */
    @Override
    public abstract long getValue();

    /**
     * Returns the top-level transaction this transaction belongs to
     */
    @Override
    public abstract ParentTxn getParentTxn();

    @Override
    public abstract int getOtherTxnCount();

    @Override
    public abstract AbstractTxn getOtherTxn(int index);

    /**
     * Determines if this transaction is a transfer to the specified account.
     */
    @Override
    public abstract boolean isTransferTo(Account a);

    /** Get the transfer type of the transaction. */
    public abstract String getTransferType();

    @Override
    public final long getTxnId() {
        return txnId;
    }

    /**
     * Sets the unique id for this transaction.
     */
    void setTxnId(long newTxnId) {
        // Only a real change marks the transaction dirty; setting the same id again leaves the
        // flag as it was.
        if (newTxnId != txnId) {
            setDirty();
        }
        txnId = newTxnId;
    }

    /** The account this transaction belongs to */
    @Override
    public final Account getAccount() {
        return account;
    }

    /** Sets the account for this transaction; null is rejected. */
    public final void setAccount(Account newAcct) {
        // Null is refused with a NullPointerException after a warning, so the account stays set
        // once a non-null one is given.
        if (newAcct == null) {
            System.err.println("WARNING: Trying to set account to null");
            throw new NullPointerException();
        }
        // Compared by identity, so a different but equal account object still marks the
        // transaction dirty.
        if (newAcct != account) {
            setDirty();
        }
        account = newAcct;
    }

    /** Description of the transaction */
    @Override
    public final String getDescription() {
        return description;
    }

    /** Sets the description for this transaction. */
    public final void setDescription(String newDescript) {
        // A null description is stored as the empty string, so getDescription returns null only
        // when null was passed to the constructor.
        if (newDescript == null) {
            newDescript = "";
        }
        // The null check covers a null description from the constructor, which would otherwise
        // make equals fail.
        if (description == null || !newDescript.equals(description)) {
            setDirty();
        }
        // Interned so that many transactions sharing a description share a single string instance.
        description = newDescript.intern();
    }

    /**
     * Gets the status character representing the current status of this
     * transaction. '?' means undefined, 'x' means currently reconciling, 'X'
     * means cleared, ' ' means unreconciled.
     */
    public final char getStatusChar() {
        // Any status byte other than the three constants, including the default 0, maps to '?'.
        switch (status) {
            case STATUS_CLEARED:
                return 'X';
            case STATUS_RECONCILING:
                return 'x';
            case STATUS_UNRECONCILED:
                return ' ';

            default:
                return '?';
        }
    }

    /** Gets the numeric status of this transaction */
    public final byte getStatus() {
        return status;
    }

    /**
     * Sets the numeric status of this transaction, to be STATUS_CLEARED,
     * STATUS_RECONCILING, or STATUS_UNRECONCILED.
     */
    public final void setStatus(byte newStatus) {
        // Any byte is accepted here, even one outside the three status constants.
        if (newStatus != status) {
            setDirty();
        }
        status = newStatus;
    }

    /** The check number of the transaction in String form. */
    @Override
    public abstract String getCheckNumber();

    /**
     * Returns the check number of this transaction as an int, or zero if the
     * check number is not an integer value.
     */
    @Override
    public int getCheckNumAsInt() {
        String checkNum = getCheckNumber();
        if (checkNum != null && checkNum.length() > 0) {
            // Non-integer text such as "12a" yields 0 before parsing is tried.
            if (!StringUtils.isInteger(checkNum)) {
                return 0;
            }
            // The parse can still fail, for example on a value beyond int range such as
            // "99999999999", and that also yields 0.
            try {
                return Integer.parseInt(checkNum);
            } catch (Exception ex) {
                return 0;
            }
        }
        return 0;
    }

    /** Returns the financial institution transaction id for the given protocol */
    public final String getFiTxnId(int protocolId) {
        // The key is the prefix followed by the protocol number, so protocol 3 reads the tag
        // "ol_fitid_3".
        return getTag(TAG_FITID_PREFIX + protocolId);
    }

    /**
     * Sets the financial institution transaction id for the given protocol;
     * a null id removes it.
     */
    public final void setFiTxnId(int protocolId, String fitid) {
        // trim surrounding whitespace from the id
        setTag(TAG_FITID_PREFIX + protocolId, fitid == null ? null : fitid.trim());
    }

    /**
     * Gets the financial institution id or null if none is set.
     */
    public final String getFIID() {
        return getTag(TAG_FI_ID, null);
    }

    /** Sets the financial institution id for this transaction. */
    public final void setFIID(String fiID) {
        setTag(TAG_FI_ID, fiID);
    }

    /**
     * Determines if this transaction was downloaded from a financial
     * institution.
     */
    public final boolean wasDownloaded() {
        // search the tags for any keys that start
        // with the fitid prefix
        TagSet tmpTags = tags;
        // The field is read once into a local so that a concurrent setTags cannot swap it
        // mid-loop.
        if (tmpTags == null) {
            return false;
        }
        // Any key starting with the prefix counts, whichever protocol it belongs to.
        for (int i = tmpTags.getTagCount() - 1; i >= 0; i--) {
            if (tmpTags.getTagAt(i).key.startsWith(TAG_FITID_PREFIX)) {
                return true;
            }
        }
        return false;
    }

    // =====================================================================================
    //     NEW MATCHES
    // =====================================================================================

    /**
     * Whether this transaction has yet to be matched.
     */
    public boolean isNew() {
        return isNew;
    }

    /** Updates the new match status from the tags */
    private void tagsUpdated() {
        // see if we should reset the 'new' status
        isNew = getTag(TAG_IS_NEW_TXN, "").equals("new");
    }

    /** Sets the new match status. */
    public void setIsNew(boolean isNew) {
        if (isNew) {
            // Goes through setTag, which refreshes the isNew field.
            setTag(TAG_IS_NEW_TXN, "new");
        } else {
            removeTag(TAG_IS_NEW_TXN);
        }
    }

    //=============================================================================================
    //
    //   TagSet Handling
    //
    //=============================================================================================

    /**
     * Determines if this transaction has been modified since the dirty flag
     * was last reset.
     */
    public final boolean isDirty() {
        return dirty;
    }

    /** Flags this transaction as modified. */
    public final void setDirty() {
        dirty = true;
    }

    /** Clears the dirty flag of the txn. */
    public final void resetDirty() {
        dirty = false;
    }

    public final TagSet getTags() {
        return tags;
    }

    /**
     * Synchronized so a read does not overlap a tag write on the same transaction.
     */
    public final synchronized String getTag(String key) {
        return tags != null ? tags.getTag(key) : null;
    }

    @Override
    public final String getTag(String key, String defaultVal) {
        String val = getTag(key);
        return val == null ? defaultVal : val;
    }

    /** Sets a tag with a given key and value; a null value removes the tag. */
    public final synchronized void setTag(String key, String value) {
        // Removing first means a null value never reaches the tag set.
        if (value == null) {
            this.removeTag(key);
            return;
        }
        // The tag set is created lazily on the first non-null value.
        if (tags == null) {
            tags = new TagSet();
        }
        if (value != null) {
            // Interned so repeated tag values share one string instance.
            value = value.intern();
        }
        tags.setTag(key, value);
        tagsUpdated();
    }

    /** Removes the tag with the given key. */
    public final synchronized void removeTag(String key) {
        if (tags == null) {
            return;
        }
        // Tag changes do not set the dirty flag.
        tags.removeTag(key);
        tagsUpdated();
    }

    /** Replaces the tag set of this transaction. */
    public final synchronized void setTags(TagSet newTags) {
        tags = newTags;
        // The passed set is stored as is, so later changes made through it affect this
        // transaction.
        tagsUpdated();
    }

    //=============================================================================================
    //
    //   Check Number
    //
    //=============================================================================================
    public final boolean needsToBePrinted() {
        String chk = getCheckNumber();
        // Needs at least the two braces, so "{}" is the shortest value that counts as to be
        // printed.
        if (chk == null || chk.length() < 2) {
            return false;
        }
        return chk.startsWith("{") && chk.endsWith("}");
    }
}
