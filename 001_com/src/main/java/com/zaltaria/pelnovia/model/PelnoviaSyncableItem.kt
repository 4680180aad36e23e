/*
 * Base class for account-book items whose state lives in a SyncRecord key/value map held in `info`
 * and is kept in step with the AccountBook. Typed setters write into `info` and call setDirty,
 * which hands the item to the book's modified-item queue on its first change unless the item is in
 * editing mode or not syncable. Preferences live apart from `info`, in the book's local storage
 * under keys prefixed with the item's UUID, and their getters fall back to `info` values. Outgoing
 * sync goes through itemWillSync, which stamps type and id and copies `info` out. Incoming records
 * go through itemWasUpdated, which replaces `info`, clears cached keywords and resets the dirty
 * flag. The companion's makeSyncableItem builds the matching subclass from a record's type string.
 */
package com.zaltaria.pelnovia.model

import com.zaltaria.tiksync.SyncRecord
import com.zaltaria.tiksync.SyncableItem
import com.zaltaria.util.StringUtils
import java.util.Collections
import java.util.UUID

/**
 * Identity rests on the UUID alone: equals and hashCode use getUUID, so two instances built from
 * the same record compare equal even if their `info` maps later differ.
 */
open class PelnoviaSyncableItem(@JvmField var book: AccountBook) : SyncableItem {

    /**
     * Holds every synced parameter; itemWasUpdated swaps in a new record instance, so a reference
     * to the old map held elsewhere no longer reflects this item.
     */
    @JvmField
    var info: SyncRecord = SyncRecord()

    fun getBook(): AccountBook = book

    fun getInfo(): SyncRecord = info

    /**
     * a GUID for this item
     */
    @JvmField
    protected var syncID: String? = null

    /**
     * by default, every change to the item notifies the book
     */
    protected var isInEditingMode = false
        /**
         * Only setEditingMode, clearEditingMode and syncItem change this flag. While it is true,
         * setDirty marks the item dirty without queueing it and deleteItem returns false.
         */
        private set

    /**
     * Set by setDirty and cleared only by itemWasUpdated, so it lets queueModifiedItem run once
     * per change cycle rather than once per parameter write.
     */
    open var isDirty = false

    /**
     * Set only on copies made by duplicate, pointing back at their source.
     */
    private var original: PelnoviaSyncableItem? = null

    /**
     * Decoded form of the "tags" parameter, rebuilt lazily by the keywords getter and reset to
     * null whenever `info` is replaced or merged.
     */
    private var _keywords: List<String>? = null

    /**
     * Throws when the book has no local storage; setPreference(String, String?) uses a safe call
     * instead and drops the write.
     */
    protected val bookStorage: LocalStorage
        get() = book.localStorage!!

    /**
     * Starts a batch of edits: setParameter calls still mark the item dirty but do not queue it,
     * and the batch is normally ended by syncItem, which clears the flag and logs the item.
     */
    fun setEditingMode() {
        isInEditingMode = true
    }

    /**
     * Does not queue anything. If edits were made in editing mode, isDirty is already true, so
     * later changes will not queue the item either until itemWasUpdated resets it.
     */
    fun clearEditingMode() {
        isInEditingMode = false
    }

    /**
     * A non-syncable item returns true without contacting the book. Otherwise editing mode is left
     * before logModifiedItem, and the book's result is returned.
     */
    fun syncItem(): Boolean {
        if (!isSyncable()) return true
        isInEditingMode = false
        return book.logModifiedItem(this)
    }

    /**
     * Refuses inside editing mode, returning false without contacting the book.
     */
    open fun deleteItem(): Boolean {
        if (isInEditingMode) {
            return false
        }
        return book.logRemovedItem(this)
    }

    /**
     * An override returning false makes setDirty never queue, makes syncItem a no-op that returns
     * true, and makes showInSidebar write only the local preference.
     */
    protected open fun isSyncable(): Boolean = true

    /**
     * @return true if this item automatically syncs itself off immediately on any changes
     * to the "info" block. false if the "syncItem()" method must be explicitly called.
     */
    protected open fun autoSyncsChanges(): Boolean {
        // In this class the result equals !isInEditingMode, which setDirty also tests; an override
        // returning false leaves queueing to explicit syncItem calls.
        return !isInEditingMode
    }

    /**
     * Queues only on the clean-to-dirty transition. Three setParameter calls on a clean item
     * outside editing mode queue it once. isDirty becomes true even when nothing is queued.
     */
    protected open fun setDirty() {
        if (!isInEditingMode && !isDirty && isSyncable() && autoSyncsChanges()) {
            book.queueModifiedItem(this)
        }
        isDirty = true
    }

    /**
     * Hook run after `info` is replaced or tags are merged, so subclasses can rebuild derived
     * fields from `info`.
     */
    protected open fun itemWasUpdated() {
        //do nothing; subclasses handle this
    }

    /**
     * Provides an opportunity for things stored in the "transients" to synchronize with the
     * SyncRecord
     */
    protected open fun itemWillSync() {
        //do nothing; subclasses handle this
    }

    /**
     * The incoming record is adopted by reference. The keyword cache is dropped before the
     * subclass hook so the hook decodes fresh tags. isDirty is cleared last, so the next change
     * queues the item again.
     */
    override fun itemWasUpdated(syncInfo: SyncRecord) {
        this.info = syncInfo
        this._keywords = null
        itemWasUpdated()
        this.isDirty = false
    }

    /**
     * The order matters. The subclass hook first writes transient state into `info`, then the type
     * is stamped, then the uuid getter guarantees an "id" entry, and only then are the contents
     * added into the caller's record.
     */
    override fun itemWillSync(syncInfo: SyncRecord) {
        itemWillSync()
        /* save the class type */
        this.info["obj_type"] = syncItemType
        /* make sure we have a UUID in the info */
        this.uuid
        syncInfo += this.info
    }

    /**
     * Calling this on a fresh item creates and stores a UUID in `info` as a side effect of reading
     * uuid.
     */
    fun hasBeenSynced(): Boolean = book.getItemForID(uuid) != null

    /**
     * Double-checked lookup. A cached syncID is returned at once. Otherwise, under the shared
     * lock, the "id" entry of `info` is read, or a random UUID is generated and written back as
     * "id" so that the next sync carries it.
     */
    override fun getUUID(): String {
        val syncID0 = this.syncID
        if (syncID0 != null) return syncID0
        // UUID_LOCK is shared by every item, so first-time UUID assignment is serialized across
        // all items. The second check covers another thread having filled syncID while this one
        // waited.
        synchronized(UUID_LOCK) {
            val syncID1 = this.syncID
            if (syncID1 != null) return syncID1
            this.syncID = info.getString("id", null)
            if (this.syncID == null) {
                this.syncID = UUID.randomUUID().toString()
                info.put("id", this.syncID)
            }
        }
        return this.syncID!!
    }

    /**
     * Builds a new record on every read by running itemWillSync, so each access also stamps
     * obj_type and id into `info`.
     */
    val syncInfo: SyncRecord get() = SyncRecord().also { itemWillSync(it) }

    /**
     * Returns 0 when the record has no "ts" entry.
     */
    override fun getSyncTimestamp(): Long = info.getLong("ts", 0)

    /**
     * Returns an empty string when `info` has no "obj_type" entry.
     */
    override fun getSyncItemType(): String = info.getString("obj_type", "").toString()

    /**
     * The copy is rebuilt from a fresh sync record, so it has the same id and type, and equals
     * treats it as equal to this item. For "txn" and "curr" records, makeSyncableItem also
     * registers the copy with the transaction set or currency table.
     */
    open fun duplicate(): PelnoviaSyncableItem {
        val result = makeSyncableItem(book, this.syncInfo)
        result.original = this
        return result
    }

    /**
     * Returns the source item for copies made by duplicate, and the item itself otherwise.
     */
    val originalItem: PelnoviaSyncableItem get() = original ?: this

    /**
     * @return the object used when grouping this item
     */
    open fun getGroupObject(): PelnoviaSyncableItem = this

    /**
     * The JvmName keeps this property's getter from clashing with the getGroupObject() method on
     * the JVM.
     */
    val groupObject: PelnoviaSyncableItem @JvmName("groupObjectValue") get() = getGroupObject()

    /**
     * Used only when no "sidebar" value exists in either storage. A BANK account defaults to
     * visible and other account types outside the list default to hidden. accountType!! throws for
     * an Account with no type.
     */
    private val defaultSidebarVisibility: Boolean
        get() = when (this) {
            is Account -> when (accountType!!) {
                Account.AccountType.BANK,
                Account.AccountType.CREDIT_CARD,
                Account.AccountType.INVESTMENT,
                Account.AccountType.ASSET,
                Account.AccountType.LIABILITY,
                Account.AccountType.LOAN -> true

                else -> false
            }
            is ReportSpec -> true
            is Budget -> true
            else -> false
        }

    /**
     * The getter reads local storage first, then `info`'s "sidebar", then the type default. The
     * setter compares against that stored value, so setting true on a bank account with nothing
     * stored still writes, because the current value is null rather than the default.
     */
    var showInSidebar: Boolean
        get() = getPreferenceBoolean("sidebar") ?: defaultSidebarVisibility
        set(visible) {
            val current = getPreferenceBoolean("sidebar")
            if (visible == current) return
            setPreference("sidebar", visible)
            if (isSyncable()) {
                setParameter("sidebar", visible)
            }
            // Persists local storage immediately, since setPreference itself does not save.
            this.bookStorage.save()
        }

    fun doesParameterExist(parameterName: String): Boolean = info.containsKey(parameterName)

    fun getParameter(parameterName: String): String? = getParameter(parameterName, null)

    /**
     * Reads `info` directly, with no fallback to local preferences.
     */
    fun getParameter(parameterName: String, defaultStr: String?): String? {
        return info.getString(parameterName, defaultStr)
    }

    fun getStringListParameter(key: String): List<String> = info.getStringList(key)

    fun getSublistParameter(prefix: String): List<SyncRecord> = info.getSublist(prefix)

    fun getSubsetParameter(prefix: String): SyncRecord = info.getSubset(prefix)

    fun getIntParameter(parameterName: String, defaultVal: Int): Int {
        return info.getInt(parameterName, defaultVal)
    }

    fun getLongParameter(parameterName: String, defaultVal: Long): Long {
        return info.getLong(parameterName, defaultVal)
    }

    fun getLongParameter(parameterName: String): Long? = info.getLong(parameterName)

    /**
     * Parses the string itself: "12.5" gives 12.5, while "abc" or a missing key gives defaultVal.
     */
    fun getDoubleParameter(parameterName: String, defaultVal: Double): Double {
        val str = getParameter(parameterName) ?: return defaultVal
        return try {
            str.toDouble()
        } catch (ex: Throwable) {
            defaultVal
        }
    }

    fun getBooleanParameter(parameterName: String, defaultVal: Boolean): Boolean {
        return info.getBoolean(parameterName, defaultVal)
    }

    fun getBooleanParameter(parameterName: String): Boolean? = info.getBoolean(parameterName)

    /**
     * A null value clears the key through the String overload, which marks the item dirty only if
     * something was removed.
     */
    fun setParameter(parameterName: String, value: Boolean?) {
        if (value != null) {
            setParameter(parameterName, SyncRecord.stringValueFor(value))
        } else {
            setParameter(parameterName, null as String?)
        }
    }

    fun setParameter(parameterName: String, value: Boolean) {
        setParameter(parameterName, SyncRecord.stringValueFor(value))
    }

    /**
     * A null value removes the parameter, which has the same effect as passing a null String.
     */
    fun setParameter(parameterName: String, parameterValue: Int?) {
        if (parameterValue != null) {
            setParameter(parameterName, parameterValue.toString())
        } else {
            removeParameter(parameterName)
        }
    }

    fun setParameter(parameterName: String, parameterValue: Int) {
        setParameter(parameterName, parameterValue.toString())
    }

    fun setParameter(parameterName: String, parameterValue: Long?) {
        if (parameterValue != null) {
            setParameter(parameterName, parameterValue.toString())
        } else {
            setParameter(parameterName, null as String?)
        }
    }

    fun setParameter(parameterName: String, parameterValue: Long) {
        setParameter(parameterName, parameterValue.toString())
    }

    fun setParameter(parameterName: String, parameterValue: Double?) {
        setParameter(parameterName, parameterValue?.toString())
    }

    fun setParameter(parameterName: String, parameterValue: Double) {
        setParameter(parameterName, parameterValue.toString())
    }

    /**
     * Preference setters write only to the book's local storage under getPrefKey, never into
     * `info`, so they neither sync nor mark the item dirty.
     */
    fun setPreference(parameterName: String, value: Boolean?) {
        if (value != null) {
            setPreference(parameterName, if (value == true) "y" else "n")
        } else {
            setPreference(parameterName, null as String?)
        }
    }

    fun setPreference(parameterName: String, value: Boolean) {
        setPreference(parameterName, SyncRecord.stringValueFor(value))
    }

    fun setPreference(parameterName: String, value: Int?) {
        if (value != null) {
            setPreference(parameterName, value.toString())
        } else {
            setPreference(parameterName, null as String?)
        }
    }

    fun setPreference(parameterName: String, value: Int) {
        setPreference(parameterName, value.toString())
    }

    fun setPreference(parameterName: String, parameterValue: String?) {
        // The safe call drops the write when the book has no local storage, and nothing is saved
        // here; callers such as showInSidebar call save() themselves.
        book.localStorage?.set(getPrefKey(parameterName), parameterValue)
    }

    /**
     * This is the core write path. Null removes the key and marks dirty only if a value existed.
     * An equal existing value returns early, so setting "a" twice queues at most once. Any
     * existing value under the name is expected to be a String for the cast.
     */
    fun setParameter(name: String, value: String?) {
        if (value == null) {
            if (info.remove(name) != null) {
                setDirty()
            }
        } else {
            val result = info[name] as String?
            if (result != null && value == result) {
                return
            }
            info.put(name, value)
            setDirty()
        }
    }

    /**
     * Only fills absent keys, so existing values win: with `info` {a=1}, adding {a=2, b=3} adds
     * only b=3.
     */
    fun addParameters(additionalParams: Map<String, String>) {
        for (key in additionalParams.keys) {
            if (!doesParameterExist(key)) {
                setParameter(key, additionalParams[key])
            }
        }
    }

    /**
     * Synchronized on this item. Transients are written into `info` first so the merge sees
     * current state. The caller's map is changed in place when its "day_of_month_mod" key is
     * renamed to "monthlymod". The method neither calls setDirty nor changes isDirty.
     */
    @Synchronized
    fun addTags(newTags: MutableMap<String, String>) {
        itemWillSync()
        if (newTags.containsKey("day_of_month_mod")) {
            newTags["monthlymod"] = newTags["day_of_month_mod"].toString()
            newTags.remove("day_of_month_mod")
        }
        info += newTags
        _keywords = null
        itemWasUpdated()
    }

    /**
     * Null removes every entry under the name as a prefix. Unlike the List overload, this does not
     * call setDirty, so the change is not queued by itself.
     */
    fun setParameter(name: String, value: Map<*, *>?) {
        if (value == null) {
            info.removeSubset(name)
        } else {
            info.put(name, value)
        }
    }

    fun setParameter(name: String, value: List<*>?) {
        if (value == null) {
            info.removeSubset(name)
        } else {
            info.put(name, value)
        }
        setDirty()
    }

    @Synchronized
    fun getPreferenceSubset(prefix: String): SyncRecord = bookStorage.getSubset(getPrefKey(prefix))

    fun getPreferenceStringList(key: String): List<String> = bookStorage.getStringList(getPrefKey(key))

    fun getPreferenceSublist(prefix: String): List<SyncRecord> = bookStorage.getSublist(getPrefKey(prefix))

    /**
     * This overload stores under the item-scoped prefix, as the other preference setters and the
     * list getters use, and fails if the prefix is null.
     */
    fun setPreference(prefix: String?, list: List<*>?) {
        val storage = bookStorage
        storage.put(getPrefKey(prefix!!), list)
    }

    /**
     * The lookup order is the local storage key "<uuid>.key" first, then the bare key in `info`,
     * then defaultValue. The same order holds for the getters below.
     */
    fun getPreferenceInt(key: String, defaultValue: Int): Int = bookStorage.getInt(getPrefKey(key), info.getInt(key, defaultValue))

    fun getPreferenceIntArray(key: String): IntArray = bookStorage.getIntArray(getPrefKey(key))

    fun getPreferenceLong(key: String, defaultValue: Long): Long = bookStorage.getLong(getPrefKey(key), info.getLong(key, defaultValue))

    /**
     * Returns null only when neither local storage nor `info` has the key.
     */
    fun getPreferenceLong(key: String): Long? = bookStorage.getLong(getPrefKey(key)) ?: info.getLong(key)

    fun getPreferenceDouble(key: String, defaultValue: Double): Double = bookStorage.getDouble(getPrefKey(key), info.getDouble(key, defaultValue))

    fun getPreferenceBoolean(key: String, defaultValue: Boolean): Boolean = bookStorage.getBoolean(getPrefKey(key), info.getBoolean(key, defaultValue))

    fun getPreferenceBoolean(key: String): Boolean? = bookStorage.getBoolean(getPrefKey(key)) ?: info.getBoolean(key)

    fun getPreference(key: String, defaultValue: String?): String? = bookStorage.getString(getPrefKey(key), info.getString(key, defaultValue))

    /**
     * For an item with UUID U and key "sidebar", the result is "U.sidebar". Calling this forces a
     * UUID to be assigned.
     */
    protected open fun getPrefKey(key: String): String {
        return "$uuid.$key"
    }

    /**
     * Calls setDirty just as setParameter does; it skips only when the stored value already equals
     * the new string.
     */
    fun setParameterNoNotify(parameterName: String, parameterValue: String) {
        if (parameterValue != info[parameterName]) {
            info.put(parameterName, parameterValue)
            setDirty()
        }
    }

    fun removeParameter(parameterName: String) {
        setParameter(parameterName, null as String?)
    }

    val parameterCount: Int get() = info.size

    /**
     * The UUID key is tried first. If the stored number is 0 or more, getAccountByNum's result is
     * returned as is, without falling back to defaultValue. A missing or negative number yields
     * defaultValue.
     */
    fun getAccountParameter(acctNumKey: String?, acctIDKey: String?, defaultValue: Account?): Account? {
        if (acctIDKey != null) {
            val setting = getParameter(acctIDKey, null)
            if (setting != null) {
                val acct = book.getAccountByUUID(setting)
                if (acct != null) {
                    return acct
                }
            }
        }
        if (acctNumKey != null) {
            val accountNum = getIntParameter(acctNumKey, -1)
            if (accountNum >= 0) {
                return book.getAccountByNum(accountNum)
            }
        }
        return defaultValue
    }

    /**
     * A null account removes both keys; otherwise both are written, so they stay in step.
     */
    fun setAccountParameter(acctNumKey: String?, acctIDKey: String?, acct: Account?) {
        if (acct != null) {
            if (acctIDKey != null) {
                setParameter(acctIDKey, acct.uuid)
            }
            if (acctNumKey != null) {
                setParameter(acctNumKey, acct.getAccountNum())
            }
        } else {
            if (acctIDKey != null) {
                removeParameter(acctIDKey)
            }
            if (acctNumKey != null) {
                removeParameter(acctNumKey)
            }
        }
    }

    /**
     * A missing parameter passes null to getCurrencyByUUID; when there is no match, defaultValue
     * is returned.
     */
    fun getCurrencyParameter(parameterName: String, defaultValue: CurrencyType): CurrencyType {
        return book.getCurrencyByUUID(getParameter(parameterName)) ?: defaultValue
    }

    fun setCurrencyParameter(parameterName: String, currency: CurrencyType?) {
        if (currency != null) {
            setParameter(parameterName, currency.uuid)
        } else {
            removeParameter(parameterName)
        }
    }


    fun getCurrencyParameter(currNumKey: String?, currIDKey: String?, defaultValue: CurrencyType?): CurrencyType? {
        return getCurrencyParameter(currNumKey, currIDKey, null, defaultValue)
    }

    /**
     * Tries three lookups in order: UUID, ID string through the currency table, then numeric ID.
     * The first hit wins, and defaultValue is returned when all three fail.
     */
    fun getCurrencyParameter(currNumKey: String?, currIDKey: String?, currencyIDString: String?, defaultValue: CurrencyType?): CurrencyType? {
        if (currIDKey != null) {
            val currencyByUUID = book.getCurrencyByUUID(getParameter(currIDKey, null))
            if (currencyByUUID != null) return currencyByUUID
        }
        if (currencyIDString != null) {
            val parameter = getParameter(currencyIDString)
            if (parameter != null) {
                val currencies = book.currencies
                if (currencies != null) {
                    val currencyByIDString = currencies.getCurrencyByIDString(parameter)
                    if (currencyByIDString != null) return currencyByIDString
                }
            }
        }
        var currNum = -1
        if (currNumKey != null) {
            currNum = getIntParameter(currNumKey, -1)
            if (currNum >= 0) {
                val currencies = book.currencies
                if (currencies != null) {
                    val currencyByID = currencies.getCurrencyByID(currNum)
                    if (currencyByID != null) return currencyByID
                }
            }
        }
        // currNum stays -1 unless a numeric key held a value of 0 or more, so the message appears
        // only when a stored numeric ID resolved to nothing after the book finished its initial
        // load.
        if (currNum >= 0 && book.isFinishedInitialLoad) {
            val s = if (currIDKey != null) getParameter(currIDKey) else null
            val oldID = if (currNumKey != null) getParameter(currNumKey) else null
            System.err.println("Info: no currencies found for UUID: $s or oldID: $oldID from $info")
        }
        return defaultValue
    }

    fun setCurrencyParameter(currNumKey: String?, currIDKey: String?, curr: CurrencyType?) {
        setCurrencyParameter(currNumKey, currIDKey, null, curr)
    }

    /**
     * Writes or removes up to three keys together; a null key name is skipped.
     */
    fun setCurrencyParameter(currNumKey: String?, currIDKey: String?, currencyIDStringKey: String?, curr: CurrencyType?) {
        if (curr != null) {
            if (currIDKey != null) {
                setParameter(currIDKey, curr.uuid)
            }
            if (currNumKey != null) {
                setParameter(currNumKey, curr.getID())
            }
            if (currencyIDStringKey != null) {
                setParameter(currencyIDStringKey, curr.idString)
            }
        } else {
            if (currIDKey != null) {
                removeParameter(currIDKey)
            }
            if (currNumKey != null) {
                removeParameter(currNumKey)
            }
            if (currencyIDStringKey != null) {
                removeParameter(currencyIDStringKey)
            }
        }
    }

    /**
     * An id match counts only if the found item is an AddressBookEntry. The numeric fallback needs
     * book.addresses and throws when it is null.
     */
    fun getAddressParameter(addressNumKey: String?, addressIDKey: String?, defaultValue: AddressBookEntry?): AddressBookEntry? {
        if (addressIDKey != null) {
            val parameter = getParameter(addressIDKey, null)
            if (parameter != null) {
                val item = book.getItemForID(parameter)
                val entry = item as? AddressBookEntry
                if (entry != null) return entry
            }
        }
        if (addressNumKey != null) {
            val addressNum = getLongParameter(addressNumKey, -1)
            if (addressNum >= 0) {
                return book.addresses!!.getEntryWithID(addressNum)
            }
        }
        return defaultValue
    }

    /**
     * "addr_id" holds the entry's UUID and "addressID" holds its numeric ID.
     */
    var address: AddressBookEntry?
        get() = getAddressParameter("addressID", "addr_id", null)
        set(address) {
            setAddressParameter("addressID", "addr_id", address)
        }

    fun setAddressParameter(oldAddressIDKey: String, addressIDKey: String, address: AddressBookEntry?) {
        if (address != null) {
            setParameter(addressIDKey, address.uuid)
            setParameter(oldAddressIDKey, address.getID())
        } else {
            removeParameter(addressIDKey)
            removeParameter(oldAddressIDKey)
        }
    }

    /**
     * Backed by the tab-joined "tags" parameter and decoded once into _keywords until `info`
     * changes.
     */
    var keywords: List<String>
        get() {
            val result = _keywords
            if (result != null) return result
            val result0 = decodeKeywordList(info.getString("tags", null)).also { _keywords = it }
            return result0
        }
        set(newValue) {
            // An equal list returns early without writing. An empty list removes "tags". Otherwise
            // a copy is stored, so later changes to the caller's list do not reach the cache.
            if (newValue == keywords) return
            if (newValue.size <= 0) {
                removeParameter("tags")
                this._keywords = EMPTY_STRING_LIST
            } else {
                val result = newValue.toList()
                setParameter("tags", encodeKeywordList(result))
                _keywords = result
            }
        }

    /**
     * Searches the raw tab-joined string, so "foo" matches the tag "food" and a pattern containing
     * a tab can span two tags.
     */
    fun hasKeywordSubstring(matchString: String, caseSensitive: Boolean): Boolean {
        val keywordsStr = getParameter("tags") ?: return false
        return if (caseSensitive) {
            keywordsStr.contains(matchString)
        } else {
            keywordsStr.lowercase().contains(matchString.lowercase())
        }
    }

    /**
     * @return a set of all keys (parameter names) that exist in this item
     */
    fun getParameterKeys(): Set<String> = info.keys


    // ***************************************************************************************************************
    // ************************************************ MISC **********************************************************
    // ***************************************************************************************************************

    override fun equals(other: Any?): Boolean {
        // Compares only UUIDs, so calling equals assigns UUIDs to items that had none.
        if (other !is PelnoviaSyncableItem) return false
        if (this === other) return true
        return other.uuid == this.uuid
    }

    /**
     * Matches equals, since both depend only on the UUID.
     */
    override fun hashCode(): Int = this.uuid.hashCode()

    companion object {
        /**
         * list with no contents
         */
        private val EMPTY_STRING_LIST: List<String> = emptyList()

        const val SECURITY_SUBTYPES_ITEM_TYPE = "secsubtypes"
        const val SECURITY_SUBTYPES_ITEM_ID = "security_subtypes"

        const val MISC_OBJECT_TYPE = "misc"

        // Single lock guarding first-time UUID assignment for all items.
        private val UUID_LOCK = Any()

        // Tabs inside a keyword are removed before joining: ["a\tb", "c"] becomes "ab\tc". Because
        // a separator is added only after non-empty output, ["", "x"] becomes "x".
        @JvmStatic
        fun encodeKeywordList(keywords: List<String>): String {
            val sb = StringBuilder()
            for (next in keywords) {
                if (sb.isNotEmpty()) sb.append('\t')
                sb.append(StringUtils.replaceAll(next, "\t", ""))
            }
            return sb.toString()
        }

        // A null or empty input returns the shared empty list; otherwise the split result is
        // wrapped as unmodifiable.
        @JvmStatic
        fun decodeKeywordList(keywordString: String?): List<String> {
            return if (StringUtils.isEmpty(keywordString)) {
                EMPTY_STRING_LIST
            } else {
                Collections.unmodifiableList(StringUtils.splitIntoList(keywordString!!, '\t'))
            }
        }

        // The type comes from "obj_type", or from the record label when that is absent. Each
        // branch builds the subclass and feeds it the same record instance through itemWasUpdated.
        // "txn" items are then registered with the transaction set, and "curr" items are added to
        // the currency table, which must exist. Security subtypes and unknown types become plain
        // base items.
        @JvmStatic
        fun makeSyncableItem(accountBook: AccountBook, itemInfo: SyncRecord): PelnoviaSyncableItem {
            // fall back to the record label when no object type is stored
            val readableType = itemInfo.getString("obj_type", null) ?: itemInfo.label
            return when (readableType) {
                "acct" -> {
                    Account(accountBook).apply { itemWasUpdated(itemInfo) }
                }
                "txn" -> {
                    val txnSet = accountBook.transactionSet
                    ParentTxn(accountBook).apply { itemWasUpdated(itemInfo) }.apply { txnSet.registerNewTxn(this) }
                }
                "curr" -> {
                    accountBook.currencies!!.let { currencyTable ->
                        CurrencyType(currencyTable).apply { itemWasUpdated(itemInfo) }
                            .apply { currencyTable.addCurrencyType(this, true) }
                    }
                }
                "mem_rpt" -> {
                    ReportSpec(accountBook).apply { itemWasUpdated(itemInfo) }
                }
                "csplit" -> {
                    CurrencySplit(accountBook).apply { itemWasUpdated(itemInfo) }
                }
                "reminder" -> {
                    Reminder(accountBook).apply { itemWasUpdated(itemInfo) }
                }
                "rec" -> {
                    Reconciliation(accountBook).apply { itemWasUpdated(itemInfo) }
                }
                "contact" -> {
                    AddressBookEntry(accountBook).apply { itemWasUpdated(itemInfo) }
                }
                "csnap" -> {
                    CurrencySnapshot(accountBook).apply { itemWasUpdated(itemInfo) }
                }
                "oltxns" -> {
                    OnlineTxnList(accountBook).apply { itemWasUpdated(itemInfo) }
                }
                "olpayees" -> {
                    OnlinePayeeList(accountBook).apply { itemWasUpdated(itemInfo) }
                }
                "olpmts" -> {
                    OnlinePaymentList(accountBook).apply { itemWasUpdated(itemInfo) }
                }
                "olsvc" -> {
                    OnlineService(accountBook).apply { itemWasUpdated(itemInfo) }
                }
                "bdgt" -> {
                    Budget(accountBook).apply { itemWasUpdated(itemInfo) }
                }
                "bdgtitem" -> {
                    BudgetItem(accountBook).apply { itemWasUpdated(itemInfo) }
                }

                SECURITY_SUBTYPES_ITEM_TYPE -> {
                    PelnoviaSyncableItem(accountBook).apply { itemWasUpdated(itemInfo) }
                }

                else -> {
                    PelnoviaSyncableItem(accountBook).apply { itemWasUpdated(itemInfo) }
                }
            }
        }
    }

}
