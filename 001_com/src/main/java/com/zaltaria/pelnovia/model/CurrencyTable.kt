package com.zaltaria.pelnovia.model

/**
 * The class manages a list of CurrencyType objects, and includes functionality
 * for converting between them.
 */
class CurrencyTable(book: AccountBook) : Iterable<CurrencyType> {
    /**
     * Returns the account book associated
     * with these CurrencyTable
     */
    /**
     * sets the account book associated with
     * these CurrencyTable
     */
    var book: AccountBook
    private val listeners = ArrayList<CurrencyListener>()
    private val currencies = ArrayList<CurrencyType>()
    private var storedBaseType: CurrencyType? = null
    private var fallbackType: CurrencyType? = null
    private var dirty = false
    private val LOCK: Any = "lock"

    //used to fire update notifications only after a certain group
    //of actions have taken place.  common during load
    private var doNotifications = true
    private var pendingNotifications = false

    /**
     * Returns the user's preferred currency type - the currency type
     * from which all other currencies are derived, the "normalized" currency,
     * if you will.
     * @return the user's preferred currency
     */
    val baseType: CurrencyType
        get() {
            // Lookup order: the cached value first, then the first currency flagged "isbase", then
            // the first currency of type CURRENCY. A match is cached in storedBaseType, so later
            // changes to flags in the list are not seen until setBaseType replaces the cache.
            storedBaseType?.let { return it }
            for (c in this.currencies) {
                if (c.getBooleanParameter("isbase", false)) {
                    return (c.also { storedBaseType = it })
                }
            }
            for (c in this.currencies) {
                if (c.getCurrencyType() == CurrencyType.Type.CURRENCY) {
                    return (c.also { storedBaseType = it })
                }
            }

            // if we didn't find a base, fall back to the placeholder currency
            return this.fallbackCurrency
        }

    init {
        this.book = book
    }

    @Synchronized
    fun setBaseType(newBaseType: CurrencyType) {
        // This identity check runs outside LOCK and only compares against the stored base, not the
        // fallback placeholder.
        if (newBaseType === storedBaseType) {
            return
        }
        // Every currency other than the new base is re-expressed against it before the stored base
        // changes. Until storedBaseType is replaced, baseType still reports the old base during
        // these conversions.
        synchronized(LOCK) {
            // NOTE: In the next lines the UUID comparison is relied upon and should function as long as all
            // type UUIDs are loaded from properties and not generated higher up.
            for (type in this.currencies) {
                // Matching is by UUID, not identity, so a different instance of the current base
                // with the same UUID is skipped in the loop.
                if (type.getUUID() != newBaseType.getUUID()) type.convertToNewBase(newBaseType)
            }
            // A base that is not yet in the table is added in loading mode. That means no sync and
            // no listener notification happen at this point, and dirty is set further down
            // instead.
            if (!this.contains(newBaseType)) this.addCurrencyType(newBaseType, true)
            newBaseType.convertToNewBase(newBaseType)
            storedBaseType = newBaseType
            // The base always has rate 1.0, the "isbase" flag, and no relative currency. baseType
            // looks for that flag first.
            newBaseType.setRate(1.0, null)
            newBaseType.setParameter("isbase", true)
            newBaseType.setCurrencyParameter(null, "rel_curr_id", "relative_to_currid", null)
            newBaseType.syncItem()
            try {
                // A failure while pointing the root account at the new base is only logged. The
                // currency changes made above are kept and the table is still marked dirty.
                val rootAccount = this.book.getRootAccountNullable()
                if (rootAccount != null) {
                    rootAccount.setCurrencyType(newBaseType)
                }
            } catch (e: Exception) {
                System.err.println("error setting new base currency: $e")
                e.printStackTrace(System.err)
            }
            this.dirty = true
        }
    }

    /**
     * Adds a currency table listener that will be called when the table is
     * modified.
     * @param listener the listener to add
     */
    fun addCurrencyListener(listener: CurrencyListener) {
        listeners.add(listener)
    }

    /**
     * Removes a currency table listener that had been previously added
     * @param listener the listener to remove
     */
    fun removeCurrencyListener(listener: CurrencyListener) {
        listeners.remove(listener)
    }

    /**
     * Removes all currency listeners from this currency table.
     */
    fun clearListeners() {
        listeners.clear()
    }

    override fun iterator(): MutableIterator<CurrencyType> {
        // This returns the live list's iterator. Its remove() changes the table directly, without
        // setting dirty or notifying listeners.
        return currencies.iterator()
    }

    /**
     * Used to indicate that the underlying data of the currency table has changed.
     * Listeners will be notified.
     */
    fun fireCurrencyTableModified() {
        // While notifications are suspended, only a pending flag is recorded. All the suppressed
        // changes then collapse into one callback when notifications resume.
        if (!doNotifications) {
            this.pendingNotifications = true
            return
        }
        // Listeners are called from last added to first. An exception from one listener is logged
        // and does not stop the rest.
        var i = listeners.size - 1
        while (0 <= i) {
            try {
                listeners[i--].currencyTableModified(this)
            } catch (t: Exception) {
                System.err.println("Exception during exception dispatching: $t")
                t.printStackTrace(System.err)
            }
        }
        pendingNotifications = false
    }

    fun setFireNotifications(doNotifications: Boolean) {
        // Only a switch from off to on replays pending notifications. Setting true while already
        // true fires nothing.
        if (doNotifications && this.doNotifications != doNotifications) {
            // if set to true, rather than firing notifications immediately, check if anything is "pending"
            this.doNotifications = doNotifications
            if (pendingNotifications) {
                fireCurrencyTableModified()
            }
        } else {
            this.doNotifications = doNotifications
        }
    }

    /**
     * Helper method:  Gets the base type or a placeholder if one has not been
     * registered yet.
     * If needed, creates and stores the placeholder currency and returns that.
     * @return a currency for storing a decimal places setting -- usually just
     * returns the base currency, which may not have been created.
     */
    @get:Synchronized
    val fallbackCurrency: CurrencyType
        get() {
            // The placeholder is created at most once and reused. Once a real base is stored, that
            // base is returned instead.
            if (this.storedBaseType != null) return (storedBaseType)!!
            if (this.fallbackType != null) return (fallbackType)!!
            val type = CurrencyType(this)
            type.isPlaceholder = true
            type.setDecimalPlaces(2)
            this.fallbackType = type
            return type
        }

    /**
     * Returns true if the passed-in currency exists in this table.
     *
     * @param curr the CurrencyType to check. If null, is ignored and return false.
     *
     * @return true if the currency table contains the passed-in CurrencyType, false if it can't be found in the table.
     */
    operator fun contains(curr: CurrencyType?): Boolean {
        if (curr == null) return false
        return currencies.contains(curr)
    }

    /**
     * Sorts the entries in the table alphabetically.
     */
    fun sortEntries() {
        synchronized(LOCK) { java.util.Collections.sort(currencies, CurrencyUtil.CURRENCY_NAME_COMPARATOR) }
    }

    /**
     * Returns the CurrencyType object having the passed-in UUID.
     * @param uuid the UUID of the CurrencyType to retrieve
     * @return the CurrencyType that has the ID passed in, or null if there is
     * no currency with the uuid specified
     */
    fun getCurrencyByUUID(uuid: String?): CurrencyType? {
        // This goes through the book's item index, not this table's list. It returns null when the
        // ID belongs to an item that is not a CurrencyType.
        val item = book.getItemForID(uuid)
        if (item is CurrencyType) return item
        return null
    }

    @Deprecated("")
    fun getCurrencyByID(id: Int): CurrencyType? {
        var concurrencyException: Boolean
        // These lookups walk the list from the end without LOCK. If a concurrent removal shrinks
        // the list mid-scan, the IndexOutOfBoundsException restarts the scan from the new end
        // instead of failing.
        do {
            concurrencyException = false
            var i = this.currencies.size - 1
            while (0 <= i) {
                try {
                    val ct = this.currencies[i--]
                    if (ct.getID() == id) {
                        return ct
                    }
                } catch (ex: IndexOutOfBoundsException) {
                    System.err.println("info: avoided concurrency issue iterating currencies")
                    concurrencyException = true
                    break
                }
            }
        } while (concurrencyException)
        return null
    }

    /**
     * Returns the CurrencyType object having the passed-in ID.
     * @param typeID the ID of the currency type object to retrieve
     * @return the CurrencyType that matches the ID passed in, or null if there is
     * no currency with the ID specified
     */
    fun getCurrencyByIDString(typeID: String?): CurrencyType? {
        // An exact match is searched for first over the whole list, and only then a
        // case-insensitive one. An exact-case entry therefore wins over an earlier entry that
        // differs only in case.
        if (typeID == null) return null
        var concurrencyException: Boolean
        do {
            concurrencyException = false
            var i = this.currencies.size - 1
            while (0 <= i) {
                try {
                    val ct = this.currencies[i--]
                    if (ct.getIDString() == typeID) {
                        return ct
                    }
                } catch (ex: IndexOutOfBoundsException) {
                    System.err.println("info: avoided concurrency issue iterating currencies")
                    concurrencyException = true
                    break
                }
            }
        } while (concurrencyException)

        concurrencyException = false
        do {
            concurrencyException = false
            var i = this.currencies.size - 1
            while (0 <= i) {
                try {
                    val ct = this.currencies[i--]
                    if (ct.getIDString().equals(typeID, ignoreCase = true)) {
                        return ct
                    }
                } catch (ex: IndexOutOfBoundsException) {
                    System.err.println("info: avoided concurrency issue iterating currencies")
                    concurrencyException = true
                    break
                }
            }
        } while (concurrencyException)
        return null
    }

    /**
     * Returns the CurrencyType defined by the passed-in ticker symbol
     * @param ticker the ticker symbol of the currency type to retrieve
     * @return the ctype associated with the ticker passed in
     */
    fun getCurrencyByTickerSymbol(ticker: String): CurrencyType? {
        // As with the ID lookup, an exact ticker match takes priority over a case-insensitive one.
        var concurrencyException: Boolean
        do {
            concurrencyException = false
            var i = this.currencies.size - 1
            while (0 <= i) {
                try {
                    val ct = this.currencies[i--]
                    if (ct.getTickerSymbol() == ticker) {
                        return ct
                    }
                } catch (ex: IndexOutOfBoundsException) {
                    System.err.println("info: avoided concurrency issue iterating currencies")
                    concurrencyException = true
                    break
                }
            }
        } while (concurrencyException)

        concurrencyException = false
        do {
            concurrencyException = false
            var i = this.currencies.size - 1
            while (0 <= i) {
                try {
                    val ct = this.currencies[i--]
                    if (ct.getTickerSymbol().equals(ticker, ignoreCase = true)) {
                        return ct
                    }
                } catch (ex: IndexOutOfBoundsException) {
                    System.err.println("info: avoided concurrency issue iterating currencies")
                    concurrencyException = true
                    break
                }
            }
        } while (concurrencyException)
        return null
    }

    /**
     * Returns the CurrencyType object having the passed-in name.
     * @param name the name of the CurrencyType to retrieve
     * @return the CurrencyType that has the name passed in, or null if there is
     * no currency with the name specified
     */
    fun getCurrencyByName(name: String): CurrencyType? {
        // Exact name matches are tried before case-insensitive ones.
        var concurrencyException: Boolean
        do {
            concurrencyException = false
            var i = this.currencies.size - 1
            while (0 <= i) {
                try {
                    val ct = this.currencies[i--]
                    if (ct.getName() == name) {
                        return ct
                    }
                } catch (ex: IndexOutOfBoundsException) {
                    System.err.println("info: avoided concurrency issue iterating currencies")
                    concurrencyException = true
                    break
                }
            }
        } while (concurrencyException)

        concurrencyException = false
        do {
            concurrencyException = false
            var i = this.currencies.size - 1
            while (0 <= i) {
                try {
                    val ct = this.currencies[i--]
                    if (ct.getName().equals(name, ignoreCase = true)) {
                        return ct
                    }
                } catch (ex: IndexOutOfBoundsException) {
                    System.err.println("info: avoided concurrency issue iterating currencies")
                    concurrencyException = true
                    break
                }
            }
        } while (concurrencyException)
        return null
    }

    @Synchronized
    fun addCurrencyType(newType: CurrencyType?) {
        addCurrencyType(newType, false)
    }

    /**
     * Adds a new currency to the table
     * @param newType the currency to add
     * @param isLoading if the table is being loaded from disk and thus new types
     * need not be saved.
     */
    @Synchronized
    fun addCurrencyType(newType: CurrencyType?, isLoading: Boolean) {
        if (newType == null) return
        synchronized(LOCK) {
            // The placeholder is never placed in the list. This keeps it out of lookups, iteration
            // and the count.
            if (this.fallbackType == newType) return
            if (contains(newType)) return
            currencies.add(newType)
            if (!isLoading) {
                dirty = true
            }
        }
        // Syncing and notifying happen after the table lock is released. During loading both are
        // skipped, and so is setting dirty.
        if (!isLoading) {
            newType.syncItem()
            fireCurrencyTableModified()
        }

    }

    fun currencyWasDeleted(type: CurrencyType) {
        // Listeners are notified only if the currency was actually in the list.
        if (synchronized(LOCK) { currencies.remove(type) }) {
            fireCurrencyTableModified()
        }
    }

    fun currencyWasAdded(item: CurrencyType) {
        currencyWasUpdated(item)
    }

    fun currencyWasUpdated(item: CurrencyType) {
        // The same placeholder exclusion applies to changes reported from outside. Listeners are
        // notified even when the list was left as it was.
        if (this.fallbackType != item) {
            synchronized(LOCK) {
                if (!currencies.contains(item)) {
                    currencies.add(item)
                }
            }
        }
        fireCurrencyTableModified()
    }

    val currencyCount: Long
        /**
         * Returns a count of the number of currencies in this table (including base currencies)
         */
        get() = currencies.size.toLong()

    /**
     * Returns a unique currency id for the passed-in ticker
     */
    fun getUniqueCurrId(ticker: String?): String {
        // A null or blank ticker becomes "STK". Numeric suffixes are appended starting at 1, so
        // with "ABC" and "ABC1" taken the result is "ABC2". The check uses the case-insensitive ID
        // lookup, so "abc" also counts as taken.
        var ticker: String = if (ticker != null) ticker.trim() else ""
        synchronized(LOCK) {
            if (ticker.length <= 0) {
                ticker = "STK"
            }
            var id = 1
            var testId = ticker
            while (getCurrencyByIDString(testId) != null) {
                testId = ticker + id
                id++
            }
            return testId
        }
    }

    /**
     * Marks all currencies in this table as clean
     */
    fun resetDirtyFlags() {
        // The table flag and every currency's flag are cleared together under LOCK.
        synchronized(LOCK) {
            this.dirty = false
            for (ct in currencies) {
                ct.resetDirtyFlags()
            }
        }
    }

    /**
     * Returns the rate of curr2 relative to curr1 as of the given date.
     */
    fun getRelativePriceInt(curr1: CurrencyType, curr2: CurrencyType, date: Int): Double {
        // Rates come from curr1's user rate on the given date. A zero rate returns the fixed value
        // 10000.0 instead of dividing, so callers never see infinity or NaN from this method.
        val priceFromBase = curr1.getUserRateByDateInt(date)
        if (priceFromBase == 0.0) {
            return 10000.0 //avoid divide by zero error
        } else if (curr2 === this.baseType) {
            return 1 / priceFromBase
        } else {
            // For two non-base currencies the result is curr2's rate over curr1's rate. For
            // example, rates of 1.5 and 0.75 give 2.0.
            val curr2Rate = curr2.getUserRateByDateInt(date)
            return curr2Rate / priceFromBase
        }
    }

    /** Helper method to print out exchange rates  */
    fun dumpCurrencies() {
        System.err.println("Currency Name\t\traw rate\t\tuser rate")
        for (ct in currencies) {
            System.err.println(ct.getName() + "\t\t" + ct.rawRate + "\t\t" + ct.relativeRate)
        }
        System.err.println("")
    }

    @Suppress("xUNUSED_PARAMETER", "UNUSED", "UNUSED_VARIABLE")
    fun convertValueXXX(value: Long, currentType: CurrencyType, newType: CurrencyType): Long {
        // The conversion passes through the base currency. A non-base source is first inverted
        // into base units, and then converted out unless the target is the base.
        if (currentType === newType) {
            return value
        }
        var baseValue: Long
        if (currentType === this.baseType) {
            baseValue = value
        } else {
            baseValue = currentType.invertValue(value)
        }
        if (newType === this.baseType) {
            return baseValue
        }
        val result = newType.convertValue(baseValue)
        return result
    }

    val allCurrencies: List<CurrencyType>
        /**
         * Returns an unordered list of all currency types
         */
        get() = java.util.Collections.unmodifiableList(currencies)

    val isDirty: Boolean
        get() {
            // The table is dirty if its own flag is set or any currency reports dirty. The scan
            // uses the same restart-on-shrink loop as the lookups.
            if (dirty) {
                return true
            }
            var concurrencyException: Boolean
            do {
                concurrencyException = false
                var i = this.currencies.size - 1
                while (0 <= i) {
                    try {
                        if (currencies[i--].isDirty) {
                            return true
                        }
                    } catch (ex: IndexOutOfBoundsException) {
                        System.err.println("info: avoided concurrency issue iterating currencies")
                        concurrencyException = true
                        break
                    }
                }
            } while (concurrencyException)
            return false
        }

    companion object {
        /**
         * 1 / getUserRate
         */
        @Deprecated("Use CurrencyUtil method(s)", ReplaceWith("CurrencyUtil.getRawRate()", "com.zaltaria.pelnovia.model.CurrencyUtil.getRawRate"))
        @JvmStatic
        fun getRawRate(
                fromCurrency: CurrencyType,
                toCurrency: CurrencyType, userRate: Double): Double {
            return CurrencyUtil.getRawRate(fromCurrency, toCurrency, userRate)
        }

        /**
         * 1 / getRawRate.
         */
        @Deprecated("Use CurrencyUtil method(s)", ReplaceWith("CurrencyUtil.getUserRate()", "com.zaltaria.pelnovia.model.CurrencyUtil.getUserRate"))
        @JvmStatic
        fun getUserRate(
                fromCurrency: CurrencyType,
                toCurrency: CurrencyType, rawRate: Double): Double {
            return CurrencyUtil.getUserRate(fromCurrency, toCurrency, rawRate)
        }

        /**
         * Returns the current relative price of the passed-in currency
         * to the target currency.
         */
        @Deprecated("Use CurrencyUtil method(s)", ReplaceWith("CurrencyUtil.getUserRate()", "com.zaltaria.pelnovia.model.CurrencyUtil.getUserRate"))
        @JvmStatic
        fun getUserRate(fromCurrency: CurrencyType, toCurrency: CurrencyType): Double {
            return CurrencyUtil.getUserRate(fromCurrency, toCurrency)
        }

        /**
         * Converts the value from one currency to another.
         */
        @Deprecated("Use CurrencyUtil method(s)", ReplaceWith("CurrencyUtil.convertValue()", "com.zaltaria.pelnovia.model.CurrencyUtil.convertValue"))
        @JvmStatic
        fun convertValue(
                value: Long, fromCurrency: CurrencyType,
                toCurrency: CurrencyType): Long {
            return CurrencyUtil.convertValue(value, fromCurrency, toCurrency)
        }

        /**
         * Converts the value from one currency to another using the given rate.
         * @deprecated Use CurrencyUtil.convertValue
         */
        @Deprecated("Use CurrencyUtil method(s)", ReplaceWith("CurrencyUtil.convertValue()", "com.zaltaria.pelnovia.model.CurrencyUtil.convertValue"))
        @JvmStatic
        fun convertValue(
                value: Long, fromCurrency: CurrencyType,
                toCurrency: CurrencyType, userRate: Double): Long {
            return CurrencyUtil.convertValue(value, fromCurrency, toCurrency, userRate)
        }

        /**
         * Converts the value from one currency to another as of the given date.
         * @deprecated Use CurrencyUtil.convertValue
         */
        @Deprecated("Use CurrencyUtil method(s)", ReplaceWith("CurrencyUtil.convertValue()", "com.zaltaria.pelnovia.model.CurrencyUtil.convertValue"))
        @JvmStatic
        fun convertValue(value: Long, fromCurrency: CurrencyType?,
            toCurrency: CurrencyType?, effectiveDate: Int) : Long{
            // Null currencies are rejected here with a NullPointerException before delegating.
            return CurrencyUtil.convertValue(value, fromCurrency!!, toCurrency!!, effectiveDate)
        }
    }
}
