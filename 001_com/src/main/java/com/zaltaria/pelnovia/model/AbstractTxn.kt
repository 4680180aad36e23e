package com.zaltaria.pelnovia.model

import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.util.AppDebug
import com.zaltaria.util.StreamTable
import com.zaltaria.util.StringUtils
import java.io.File
import java.io.FileInputStream
import java.util.Locale
import java.util.UUID

/**
 * A single transaction.  You may retrieve other parts of the transaction (e.g. the splits) using the specified
 * methods.
 *
 * The dates for a transaction (for [dateInt]) are represented as an integer in the form YYYYMMDD.
 */
abstract class AbstractTxn(book: AccountBook) : PelnoviaSyncableItem(book), Txn {
    private var _oldID: kotlin.Long? = null

    private var _account: Account? = null
    private var _description: String? = null
    private var _clearedStatus: ClearedStatus? = null
    private var _isNew: kotlin.Boolean? = null

    init {
        this.resetDirty()
    }

    /**
     * Drops every cached field so the next read reparses the underlying record. It must run after
     * any bulk change to the tags, as loadFromStorage does.
     */
    override fun itemWasUpdated() {
        _account = null
        _description = null
        _clearedStatus = null
        _oldID = null
        _isNew = null
    }

    override fun itemWillSync() {
    }

    override fun autoSyncsChanges(): kotlin.Boolean {
        return false
    }

    /**
     * An imperfect historical ID for this item, or -1 if none is set.
     * In general, the UUID should be preferred to relate items to each other.
     */
    var oldTxnID: kotlin.Long
        get() {
            val l = _oldID
            if (l != null) return l
            val i = getInfo().getLong("oldid", -1)
            _oldID = i
            return i
        }
        set(newOldTxnID) {
            // Comparing against the getter (not the cache) means the stored value is loaded first.
            // Writing the same id again is then a no-op and does not mark the record changed.
            if (newOldTxnID != this.oldTxnID) {
                setParameter("oldid", newOldTxnID)
                _oldID = newOldTxnID
            }
        }



    abstract override val dateEntered: kotlin.Long



    /**
     * Return the date that the txn occurred, represented as an integer YYYYMMDD.
     */
    abstract override val dateInt: Int


    abstract override fun getTaxDateInt(): Int

    /**
     * Extract the parent transaction from any split in the group.
     */
    abstract override val parentTxn: ParentTxn

    abstract override val value: kotlin.Long

    abstract override val otherTxnCount: Int
    abstract override fun getOtherTxn(offset: Int): AbstractTxn?

    abstract override fun isTransferTo(acct: Account?): kotlin.Boolean

    abstract override fun getTransferType(): String

    /**
     * The account of this transaction.  If no account information can be found, a fallback account
     * is created and used instead.
     */
    override var account: Account
        get() {
            val cached = _account
            if (cached != null) return cached
            val a = getAccountParameter("acct", "acctid", null)
            if (a != null) {
                _account = a
                return a
            } else {
                // Lookup and creation of the fallback account run under the book's orphan-account
                // lock, so concurrent readers of unresolved transactions share one fallback
                // account instead of each creating their own.
                synchronized(getBook().orphanAccountLock) {
                    val orphanAccount = getBook().orphanDestinationAccount

                    // no account information exists. recover.
                    if (orphanAccount == null) {
                        val id = getParameter("acct", null)
                        val uuid = getParameter("acctid", null)
                        AppDebug.ALL.log(
                            "couldn't find account based on legacy ID ("
                                    + id + ") or uuid (" + uuid + "). Using fallback account for now. From txn: "
                                    + dateInt + " " + description + " " + value + " " + getUUID()
                        )

                        // a dummy account of bank type
                        val newAccount = Legacy.makeAccount(
                            getBook(),
                            Account.AccountType.BANK,
                            "Restored " + uuid + " from txn " + dateInt + " " + description + " " + value,
                            getBook().currencies.baseType,
                            getBook().getRootAccount()
                        )

                        // Copying the stored uuid and legacy id onto the fallback account lets
                        // later lookups by either key resolve to it.
                        if (uuid != null) {
                            newAccount.getInfo().put("id", uuid)
                        }
                        if (id != null) {
                            newAccount.setParameter("acct", id)
                        }

                        // The fallback account is registered without syncing and its dirty flags
                        // are cleared, so creating it does not by itself produce changes to push.
                        getBook().registerNewItemWithoutSyncing(newAccount)
                        newAccount.resetDirtyFlags()
                        getBook().orphanDestinationAccount = newAccount

                        _account = newAccount
                        return newAccount
                    }

                    // A fallback account already set on the book is returned but not cached in
                    // _account, so each read of an unresolved transaction goes through this lock
                    // again.
                    return orphanAccount
                }
            }
        }
        set(newAccount) {
            // Only the uuid parameter is written, and no legacy account id. The setter skips
            // writing when the account equals the cached one.
            if (newAccount != _account) {
                setAccountParameter(null, "acctid", newAccount)
                _account = newAccount
            }
        }

    override var description: String
        /**
         * Returns the transaction's description.  It will not be null but maybe an empty string.
         */
        get() {
            _description?.let { return it }
            val desc = getParameter("desc", "")!!
            _description = desc
            return desc
        }
        /**
         * Sets the transactions description to the specified string.
         */
        set(newDescription) {
            // Interning lets the many transactions that share a description reuse one string
            // instance.
            val desc = newDescription.intern()
            setParameter("desc", desc)
            _description = desc
        }

    /**
     * Tells you what the status character is for the transaction.
     *
     * @see ClearedStatus
     */
    @Deprecated("Please use clearedStatus.character")
    override val statusChar: Char
        get() = clearedStatus.character

    override var clearedStatus: ClearedStatus
        get() {
            _clearedStatus?.let { return it }
            val s = ClearedStatus.Companion.statusForString(getInfo().getString("stat", ""))
            _clearedStatus = s
            return s
        }
        set(newStatus) {
            // The comparison is against the cache, which may still be empty after an update. In
            // that case the status is written even if it is unchanged in storage.
            if (newStatus != _clearedStatus) {
                _clearedStatus = newStatus
                getInfo().put("stat", newStatus.character.toString())
            }
        }

    /**
     * The status of the transaction:  [STATUS_CLEARED], [STATUS_RECONCILING],
     * or [STATUS_UNRECONCILED].
     */
    @Deprecated("Please use the clearedStatus property")
    override var status: Byte
        get() = clearedStatus.code
        set(newStatus) {
            this.clearedStatus = ClearedStatus.Companion.statusForByte(newStatus)
        }


    /**
     * Returns the transaction's check number.
     */
    abstract override val checkNumber: String

    /**
     * Returns the check number as an int value, or 0 if the
     * number can't be converted (probably because it's a non-digit,
     * or too large).
     */
    override fun getCheckNumAsInt(): Int {
        // Narrowing to Int keeps only the low 32 bits. A check number above Int.MAX_VALUE does not
        // become 0 here but wraps, for example 4294967297 becomes 1.
        return getCheckNumAsLong().toInt()
    }

    /**
     * Returns the check number as an long value, or 0 if the
     * number can't be converted to a long, probably because it is a non-digit.
     */
    fun getCheckNumAsLong(): kotlin.Long {
        val txt = checkNumber
        // Both checks must pass before parsing. Values that are numeric yet overflow a Long still
        // fall through to the catch and yield 0.
        if (!StringUtils.isInteger(txt)) return 0
        if (!StringUtils.isAllNumber(txt, false)) return 0
        try {
            return txt.toLong()
        } catch (e: Exception) {
            return 0
        }
    }
    //-------------------------------------------------------------------------
    //------------------------Online data--------------------------------------

    /**
     * Returns the Financial Institution Transaction ID for this transaction, as set by a particular
     * financial institution.
     *
     * @param protocolId the protocol id
     * @return the Financial Institution Transaction ID for this transaction, as set
     * by a particular financial institution.
     */
    fun getFiTxnId(protocolId: Int): String? {
        return getParameter("ol_fitid_$protocolId")
    }

    fun setFiTxnId(protocolId: Int, fitid: String?) {
        // The id is trimmed before storing so lookups compare without surrounding whitespace. Null
        // removes the value for that protocol.
        setParameter("ol_fitid_$protocolId", if (fitid == null) null else fitid.trim())
    }

    /**
     * Returns the Financial Institution ID for this transaction, as set by a particular
     * financial institution.
     *
     * @return the Financial Institution ID.
     */
    var FIID: String?
        get() = getParameter("ol_fi_id", null)
        set(fiId) {
            setParameter("ol_fi_id", fiId)
        }

    /**
     * Whether any Financial Institution Transaction ID is stored for this transaction.
     */
    fun wasDownloaded(): kotlin.Boolean {
        for (s in getInfo().keys) { if (s!!.startsWith(TAG_FITID_PREFIX)) return true }
        return false
    }

    override var isNew: kotlin.Boolean
        get() {
            _isNew?.let { return it }
            // The tag may hold the string "new", which counts as true. Any other value is read as
            // a boolean, defaulting to false.
            val matchStatus: String? = info.getStr(TAG_IS_NEW_TXN, null)
            if (matchStatus != null) {
                if ("new" == matchStatus) {
                    _isNew = true
                    return true
                }
            }
            val isNew: kotlin.Boolean = info.getBoolean(TAG_IS_NEW_TXN, false)
            _isNew = isNew
            return isNew
        }
        set(newValue) {
            _isNew = newValue
            setParameter(TAG_IS_NEW_TXN, newValue)
        }

    fun setIsNew(newValue: kotlin.Boolean) {
        this.isNew = newValue
    }

    /**
     *
     * Taken as match type from the online data importing system
     */
    var downloadMatchType: DownloadMatchType
        get() {
            // Accepts either the numeric code (as written by the setter) or the string code.
            // Anything unrecognised, including absence, is NO_MATCH.
            return DownloadMatchType.Companion.fromTxnMatchAttribute(getInfo().get(TAG_MATCH_TYPE) as String?)
        }
        set(newValue) {
            // Stores the int code, which fromTxnMatchAttribute reads back via intStringCode.
            getInfo().put(TAG_MATCH_TYPE, newValue.intCode)
        }

    override fun setDirty() {
        isDirty = true
    }

    fun resetDirty() {
        isDirty = false
    }

    fun getTags(): SyncRecord {
        return getInfo()
    }

    @Synchronized
    fun loadFromStorage(newTags: Map<String, String>?) {
        if (newTags == null) return
        // Incoming tags are merged over the existing ones rather than replacing them. Keys absent
        // from newTags keep their old values.
        getInfo().putAll(newTags)
        this.itemWasUpdated()
    }

    /**
     * Whether this transaction is set as needing to be printed, i.e. the check number is
     * enclosed in [PRINT_CHECKNUM_PREFIX] and [PRINT_CHECKNUM_SUFFIX].
     */
    fun needsToBePrinted(): kotlin.Boolean {
        val chk = checkNumber
        // A check number needs at least the prefix and suffix characters. This stops a single "{"
        // from matching both.
        if (chk.length < 2) return false
        return chk.startsWith(PRINT_CHECKNUM_PREFIX) && chk.endsWith(
            PRINT_CHECKNUM_SUFFIX
        )
    }

    /**
     * @param tagName Specifies the attachment to retrieve
     * @return The path within the book storage where the attachment is stored, or null if there is none.
     */
    fun getAttachmentTag(tagName: String): String? {
        val attTag = ATTACHMENT_PREFIX + tagName
        // The tag holds a path relative to the attachments folder. The full path is rebuilt on
        // every read.
        val attachFile = getParameter(attTag, null) ?: return null

        // we are storing the filename of the attachment in the tag
        val attFolder = getBook().attachmentsFolder
        val s = attFolder + "/" + attachFile
        return s
    }

    /**
     * @param tagName Specifies the location to set an attachment
     * @param file The file to copy to "attach" to the transaction, with a given identifying tag; or null to remove the file.
     */
    @Throws(Exception::class)
    fun setAttachmentTag(tagName: String, file: File?) {
        if (file == null) {
            removeAttachmentTag(tagName)
            return
        }
        val attTag = ATTACHMENT_PREFIX + tagName
        var attachFile = getParameter(attTag, null as kotlin.String?)
        val sf = bookStorage
        val f = getBook().attachmentsFolder

        // A new storage name is made only when none is recorded or the recorded file no longer
        // exists. Otherwise the existing name is reused and its content is overwritten with the
        // new file.
        if (attachFile == null || !sf.exists(attachFile)) {
            // create an attachment filename; the directory nesting will help when exporting to disk
            val sb: StringBuilder?
            sb = StringBuilder(StringUtils.stripNonFilenameSafeCharacters(UUID.randomUUID().toString()).lowercase(Locale.getDefault()))
            // Keeps the first nine characters of the lowercased UUID, then adds slashes at 6 and 3
            // (the later position first, so the earlier insert does not shift it), giving a
            // three-level path such as "abc/def/ghi/". The original file name is appended after
            // it.
            sb.setLength(9)
            sb.insert(6, '/')
            sb.insert(3, '/')
            sb.append('/')
            sb.append(file.getName())
            attachFile = sb.toString()
        }

        // copy the attachment file into storage
        val attachmentPath = f + "/" + attachFile
        System.err.println("importing attachment: " + file.getAbsolutePath() + " to " + attachmentPath)
        FileInputStream(file)
            .use({ `in` -> sf.writeFile(attachmentPath, `in`) })

        // make a note of the file name
        setParameter(attTag, attachFile)
    }

    /**
     * @param tagName specifies the location to remove an attachment
     */
    fun removeAttachmentTag(tagName: String) {
        val attTag = ATTACHMENT_PREFIX + tagName
        // With no recorded attachment there is nothing to delete and no parameter to remove.
        val attachFile: String? = getParameter(attTag, null) ?: return

        val f = getBook().attachmentsFolder
        val attachmentPath = f + "/" + attachFile
        val sf = bookStorage
        // A failed file delete is logged and ignored, and the tag is still removed. The
        // transaction therefore stops referencing the file even if it stays in storage.
        try {
            if (sf.exists(attachmentPath)) sf.delete(attachmentPath)
        } catch (ex: Exception) {
            System.err.println("Unable to delete attachment file " + attachmentPath + ": " + ex + ";  will continue.")
        }
        removeParameter(attTag)
    }

    /**
     * @return Returns whether there is at least one attachment stored or not; you can use
     * [attachmentKeys] to get the tags
     */
    fun hasAttachments(): kotlin.Boolean {
        for (s in getInfo().keys) { if (s!!.startsWith(ATTACHMENT_PREFIX)) return true }
        return false
    }

    val attachmentKeys: List<kotlin.String>
        /**
         * @return the list of keys for which you can attach data
         */
        get() {
            val attTags: MutableList<String> = ArrayList()
            for (s in getInfo().keys) {
                if (s!!.startsWith(ATTACHMENT_PREFIX)) {
                    // Strips the prefix, so "_attach.receipt" yields "receipt", the name accepted
                    // by getAttachmentTag.
                    val attTag = s.substring(ATTACHMENT_PREFIX.length)
                    attTags.add(attTag)
                }
            }
            return attTags
        }

    /**
     * The original online transaction proposed in a download, stored in this record.
     */
    var originalOnlineTxn: OnlineTxn?
        get() {
            val origTxnStr = getParameter(ORIG_TXN_TAG)
            if (origTxnStr != null && !StringUtils.isBlank(origTxnStr)) {
                val tbl = StreamTable()
                try {
                    // A parse failure is swallowed. An OnlineTxn is still returned, built from
                    // whatever the table managed to read.
                    tbl.readFrom(origTxnStr)
                } catch (ex: Exception) {
                }
                return OnlineTxn(null as OnlineTxnList?, tbl)
            }
            return null
        }
        set(origTxn) {
            setParameter(ORIG_TXN_TAG, if (origTxn == null) null as kotlin.String? else origTxn.toSerializedString())
        }


    fun getDatePostedOnline(): Int {
        val origTxn: OnlineTxn? = originalOnlineTxn
        if (origTxn != null) {
            // Prefers the posted date, then the online date, treating values of 0 or below as
            // absent.
            var d = origTxn.getDatePostedInt()
            if (d > 0) return d
            d = origTxn.getDate()
            if (d > 0) return d
        }
        // not downloaded.  Fallback to the transaction date
        return this.dateInt
    }

    /**
     *
     * <p>A status indicating whether a transaction has been reconciled. Each split can have its own status.
     * Possible values are:
     * <ul>
     * <li>{@link #STATUS_UNRECONCILED}</li>
     * <li>{@link #STATUS_RECONCILING}</li>
     * <li>{@link #STATUS_CLEARED}</li>
     * </ul></p>
     */
    enum class ClearedStatus(
        /**
         * The legacy byte value for this status ([STATUS_CLEARED], etc.)
         */
        var code: Byte,
        /**
         * The single character value for this status
         */
        var character: Char
    ) {

        CLEARED(
            STATUS_CLEARED, 'X'
        ),
        RECONCILING(
            STATUS_RECONCILING, 'x'
        ),
        UNRECONCILED(
            STATUS_UNRECONCILED, ' '
        );

        fun legacyValue(): Byte {
            return code
        }

        companion object {
            fun statusForString(str: kotlin.String?): ClearedStatus {
                // An empty string means unreconciled. A null string throws here, since the
                // non-null assertion fails.
                if (str!!.length <= 0) {
                    return UNRECONCILED
                } else {
                    val ch = str.get(0)
                    if (ch == 'X') {
                        return CLEARED
                    } else if (ch == 'x') {
                        return RECONCILING
                    } else if (ch == ' ') {
                        return UNRECONCILED
                    }
                }
                // Unknown characters fall back to UNRECONCILED rather than failing.
                return UNRECONCILED
            }

            fun statusForByte(newStatusByte: Byte): ClearedStatus {
                if (newStatusByte == STATUS_CLEARED) {
                    return CLEARED
                } else if (newStatusByte == STATUS_RECONCILING) {
                    return RECONCILING
                } else if (newStatusByte == STATUS_UNRECONCILED) {
                    return UNRECONCILED
                }
                // Unknown byte codes likewise map to UNRECONCILED.
                return UNRECONCILED
            }
        }
    }

    enum class DownloadMatchType(
        /**
         * The int code stored for this match type in the transaction parameters.
         */
        val intCode: Int,
        /**
         * The string code for this match type.
         */
        val code: String
    ) {
        NO_MATCH(
            0, "none"
        ),
        SIMILAR_MATCH(
            1, "similar"
        ),
        POSSIBLE_MERGE(
            2, "poss_merge"
        ),
        EXACT_MERGE(
            3, "exact_merge"
        ),
        CORRECTION(
            4, "correction"
        ),
        DELETION(5, "deletion"),
        REVERT(6, "reversion");

        private val intStringCode: String

        init {
            // The numeric code is precomputed as a string so it can be matched directly against
            // stored attribute text.
            this.intStringCode = intCode.toString()
        }

        val isMerge: kotlin.Boolean
            get() {
                return this == POSSIBLE_MERGE || this == EXACT_MERGE
            }

        companion object {
            @JvmStatic
            fun fromTxnMatchAttribute(matchTypeCode: kotlin.String?): DownloadMatchType {
                for (matchType in entries) {
                    if (matchType.intStringCode == matchTypeCode || matchType.code == matchTypeCode) return matchType
                }
                return NO_MATCH
            }
        }
    }

    companion object {
        /**
         * Used to prefix a check number of a transaction, that indicates it has a printed check;
         * set in the [getCheckNumber] of a transaction.
         */
        const val PRINT_CHECKNUM_PREFIX: String = "{"

        /**
         * Used to suffix a check number of a transaction, that indicates it has a printed check
         * set in the [getCheckNumber] of a transaction.
         */
        const val PRINT_CHECKNUM_SUFFIX: String = "}"

        /*
         * TXN status values.
         */
        const val STATUS_CLEARED: Byte = 20
        const val STATUS_RECONCILING: Byte = 30
        const val STATUS_UNRECONCILED: Byte = 40


        private const val ORIG_TXN_TAG = "ol.orig-txn"

        const val BANK_TRANSACTION_TYPE:kotlin.Int = 0
        const val SPLIT_TRANSACTION_TYPE:kotlin.Int = 1
        const val TRANSFER_TYPE_BANK: String = "xfrtp_bank"

        const val TRANSFER_TYPE_BUYSELL: String = "xfrtp_buysell"
        const val TRANSFER_TYPE_SHORTCOVER: String = "xfrtp_shortcover"
        const val TRANSFER_TYPE_BUYSELLXFR: String = "xfrtp_buysellxfr"
        const val TRANSFER_TYPE_DIVIDEND: String = "xfrtp_dividend"
        const val TRANSFER_TYPE_DIVIDENDXFR: String = "xfrtp_dividendxfr"
        const val TRANSFER_TYPE_MISCINCEXP: String = "xfrtp_miscincexp"

        /**
         * Tag holding the type of an investment transaction.
         */
        const val TAG_INVST_TXN_TYPE: String = "invest.txntype"

        /**
         * Import-related tags
         */
        const val TAG_FITID_PREFIX: String = "ol_fitid_" // Financial Institution Transaction ID
        const val TAG_FI_ID: String = "ol_fi_id" // the Financial Institution ID for this transaction
        const val TAG_ONLINE_PMT_ID: String = "ol_pmtid" // the bill payment id

        const val TAG_QIF_IMPORT_SESSION: String = "qif_sn"
        const val TAG_QIF_INVST_ACTION: String = "qif_invst_action"

        const val TAG_SPLIT_CALC: String = "split_calc"
        const val TAG_SPLIT_AMOUNT: String = "split_amount"
        const val TAG_SPLIT_PAIR: String = "split_pair"
        const val TAG_IS_NEW_TXN: String = "ol.match-status"
        const val TAG_MATCH_TYPE: String = "ol.match-type"
        const val TAG_INVST_SPLIT_TYPE: String = "invest.splittype"

        // investment split types
        const val TAG_INVST_SPLIT_FEE: String = "fee"
        const val TAG_INVST_SPLIT_SEC: String = "sec" // transfer of securities in shares
        const val TAG_INVST_SPLIT_XFR: String = "xfr" // invest split transfer
        const val TAG_INVST_SPLIT_EXP: String = "exp" // expense
        const val TAG_INVST_SPLIT_INC: String = "inc" // income

        /**
         * Reconciliation tags
         */
        const val TAG_RECON_DATE: String = "rec_dt"
        const val TAG_RECON_ASOFDT: String = "rec_asof"

        /**
         * Every key starting with this prefix names one attachment. hasAttachments and
         * attachmentKeys scan for it.
         */
        private const val ATTACHMENT_PREFIX = "_attach."
    }
}
