package com.zaltaria.pelnovia.model

import com.zaltaria.util.DateUtil
import com.zaltaria.util.StringUtils
import java.text.Collator
import java.util.ArrayList
import java.util.Random
import java.util.SortedSet
import java.util.Stack
import java.util.TreeSet
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.roundToInt
import kotlin.math.roundToLong

@Suppress("DEPRECATION")
class CurrencyType(table: CurrencyTable) : PelnoviaSyncableItem(table.book) {

    var hideInUI: Boolean
        @JvmName("hideInUIValue") get() = getHideInUI()
        @JvmName("hideInUIAssign") set(value) = setHideInUI(value)

    var tickerSymbol: String = ""
        @JvmName("tickerSymbolValue") get
        private set
    private var centMult: Long = 0
    var decimalPlaces: Int = -1
        @JvmName("decimalPlacesValue") get
        private set
    var currencyType: Type = Type.CURRENCY
        @JvmName("currencyTypeValue") get
        private set
    private var ID = -1
    private var effectiveDate: Int = 0

    var prefix: String = ""
        @JvmName("prefixValue") get
        private set

    var suffix: String = ""
        @JvmName("suffixValue") get
        private set
    var name: String = ""
        @JvmName("nameValue") get
        private set
    private var legacyRawRate: Double = 0.toDouble()
    private var userRate: Double = 0.toDouble()

    var idString: String = ""
        set(newIDString) {
            field = newIDString
            setParameter(CURR_KEY_IDSTRING, newIDString)
        }

    internal var isPlaceholder: Boolean = false

    override var isDirty: Boolean = false

    private var relativeCurrency: CurrencyType? = null
    private val history: TreeSet<CurrencySnapshot>? = TreeSet(snapshotComparator)
    private val splits: SortedSet<CurrencySplit> = TreeSet(splitComparator)

    override fun getSyncItemType(): String = SYNCABLE_TYPE_VALUE

    val priceDisplayDecimalPlaces: Int?
        get() = info.getInt(CURR_KEY_PRICE_UI_DEC_PLACES)

    val table: CurrencyTable
        get() = book.currencies

    @Deprecated("Please use the syncID property")
    fun getID(): Int {
        return ID
    }

    fun getIDString(): String {
        return idString
    }

    fun setIDString(newIDString: String) {
        idString = newIDString
    }

    fun getPrefix(): String {
        return prefix
    }

    fun getSuffix(): String {
        return suffix
    }

    fun getName(): String {
        return name
    }

    @Deprecated("please use the non-raw rate methods and static functions in CurrencyUtil")
    val rawRate: Double
        get() {
            val baseCurr = book.currencies.baseType
            val baseRate = getRate(baseCurr)
            // The raw rate scales the base rate by 10 raised to the decimal-place difference. For
            // example, 1.5 with 4 places against a base of 2 gives 150.0.
            return baseRate * Math.pow(10.0, (decimalPlaces - baseCurr.decimalPlaces).toDouble())
        }

    val baseRate: Double
        get() = getRate(null)

    fun getDecimalPlaces(): Int {
        return decimalPlaces
    }

    var dailyVolume: Long
        get() = getLongParameter(TAG_SECURITY_VOLUME, 0)
        set(vol) {
            setParameter(TAG_SECURITY_VOLUME, vol)
        }

    var dailyChange: Double
        get() = getDoubleParameter(TAG_SECURITY_VAL_CHANGE, 0.0)
        set(change) {
            setParameter(TAG_SECURITY_VAL_CHANGE, change)
        }

    fun getTickerSymbol(): String {
        return tickerSymbol
    }

    fun setPriceDisplayDecimalPlaces(newValue: Int?) {
        setParameter(CURR_KEY_PRICE_UI_DEC_PLACES, newValue)
    }

    @Synchronized
    override fun itemWasUpdated() {
        ID = this.getIntParameter(CURR_KEY_OLD_ID, -1)
        idString = getParameter(CURR_KEY_IDSTRING, "").toString()
        this.decimalPlaces = this.getIntParameter(CURR_KEY_DECPLACES, 2)
        this.name = getParameter(CURR_KEY_NAME, idString).toString()
        this.prefix = getParameter(CURR_KEY_PREFIX, "").toString()
        this.suffix = getParameter(CURR_KEY_SUFFIX, "").toString()
        this.tickerSymbol = getParameter(CURR_KEY_TICKERSYM, "").toString()
        val typeString = getParameter(CURR_KEY_TYPE, null as String?)
        this.currencyType = Type.typeForSyncID(typeString)

        this.legacyRawRate = this.getDoubleParameter(CURR_KEY_RATE, 0.0)
        this.userRate = this.getDoubleParameter(CURR_KEY_RELATIVE_RATE, 0.0)

        // initialize the relative currency
        this.relativeCurrency = getCurrencyParameter(null, TAG_RELATIVE_CURR_UUID, TAG_RELATIVE_TO_CURR, null)
        // centMult is 10 raised to the number of decimal places, for example 100 for 2 places. It
        // must be recomputed whenever decimalPlaces changes.
        this.centMult = Math.round(Math.pow(10.0, this.decimalPlaces.toDouble()))

        if (userRate.isNaN()) {
            val baseType = this.book.currencies.baseType
            val baseDec = if (baseType != null) baseType.decimalPlaces else 0
            // then we'll fall back to the older raw rate value
            if (this.legacyRawRate <= 0.0 || java.lang.Double.isNaN(this.legacyRawRate)) {
                System.err.println("warning: both user raw rates are NaN. Falling back to 1.0. Info:" + info.writeToString())
                this.userRate = 1.0
                this.legacyRawRate = this.userRate * Math.pow(10.0, (this.decimalPlaces - baseDec).toDouble())
            } else {
                this.userRate = this.legacyRawRate / Math.pow(10.0, (this.decimalPlaces - baseDec).toDouble())
            }
            info.put(CURR_KEY_RATE, this.legacyRawRate)
            info.put(CURR_KEY_RELATIVE_RATE, this.userRate)
        }

    }

    @Synchronized
    fun performPostLoadVerification() {
        // check for a cycle in the relative currency setting
        this.relativeCurrency = getCurrencyParameter(null, TAG_RELATIVE_CURR_UUID, TAG_RELATIVE_TO_CURR, null)
        val rel = relativeCurrency
        if (rel != null) {
            var relCurr: CurrencyType? = rel
            val baseCurr: CurrencyType? = this.table.baseType
            // we will search for a cycle up to a fixed maximum indirection chain, then give up
            val relCurrs = Stack<CurrencyType?>()
            relCurrs.push(this)
            var needCycleBreak = false
            // The chain is followed until the base or a null is reached. Returning to this
            // currency, or passing more than 10 links, is treated as a cycle.
            while (baseCurr !== relCurr) {
                // we found a cycle: this currency is relative to itself
                if (relCurr === this) {
                    System.err.println("error: relative currency cycle detected, $idString is relative to itself")
                    needCycleBreak = true
                    break
                }
                if (relCurrs.size > 10) {
                    System.err.println("warning: relative currency indirection limit (" + relCurrs.size + ") reached:" + relCurrs)
                    needCycleBreak = true
                    break
                }
                relCurrs.push(relCurr)
                relCurr = relCurr!!.getRelativeCurrency()
                if (relCurr == null || relCurr === this.table.baseType) {
                    break
                }
            }
            if (needCycleBreak) {
                // Element 0 is always this currency, so the break clears this currency's own link
                // and leaves the rest of the chain untouched.
                relCurrs.get(0)!!.clearRelativeCurrency()
            }
        }

        // A zero userRate means none was stored. It is derived from the legacy raw rate, which is
        // base-relative.
        if (this.userRate == 0.0) {
            this.userRate = CurrencyUtil.getUserRate(this.book.currencies.baseType, this, this.legacyRawRate)
            val relativeCurr = relativeCurrency
            if (relativeCurr != null) {
                // we are only checking that our direct relative currency is also loaded, in case we need it
                relativeCurr.performPostLoadVerification()
                // the computed userRate is relative to the base, so divide out the relative currency's rate
                this.userRate = this.userRate / relativeCurr.getRate(null)
            }
        }

    }

    private fun clearRelativeCurrency() {
        this.relativeCurrency = null
        setCurrencyParameter(null, TAG_RELATIVE_CURR_UUID, TAG_RELATIVE_TO_CURR, null)
    }

    override fun isSyncable(): Boolean {
        return !isPlaceholder
    }

    @Synchronized
    override fun itemWillSync() {
        // generate a new Currency ID if necessary
        assert(!isPlaceholder) { "itemWillSync was called on a placeholder/fallback currency" }
        if (ID < 0) {
            val currencies = this.book.currencies
            var newCurrNum: Int
            // Random IDs up to 10,000,000 are drawn until one is not already used in the table.
            do {
                newCurrNum = Math.round(Random().nextFloat() * 10000000.0f)
            } while (currencies.getCurrencyByID(newCurrNum) != null)
            setOldID(newCurrNum)
        }

        // Only a positive rate is written, so a zero rate never overwrites the stored relative
        // rate.
        if (userRate > 0.0) {
            info.put(CURR_KEY_RELATIVE_RATE, userRate)
        }
    }

    fun setOldID(newOldID: Int) {
        this.ID = newOldID
        setParameter(CURR_KEY_OLD_ID, newOldID)
    }

    override fun deleteItem(): Boolean {
        return deleteItem(null)
    }

    fun deleteItem(change: UndoableChange?): Boolean {
        // Snapshots and splits are removed together with the currency, so none of them is left
        // pointing at a deleted currency.
        val itemsToDelete = arrayListOf<PelnoviaSyncableItem>(*getSnapshots().toTypedArray(), *getSplits().toTypedArray(), this)
        if (change != null) {
            for (element in itemsToDelete) {
                change.finishDeletion(element)
            }
        } else {
            return book.logRemovedItems(itemsToDelete)
        }
        return book.logRemovedItems(itemsToDelete)
    }

    // if the date hasn't been set, then initialize it for the first time
    val effectiveDateInt: Int
        get() {
            if (this.effectiveDate != 0) return this.effectiveDate
            this.effectiveDate = getIntParameter(CURR_KEY_EFFECTIVE_DATE, 0)
            if (this.effectiveDate == 0) {
                this.effectiveDate = DateUtil.strippedDateInt
            }
            return this.effectiveDate
        }

    /**
     * Set the effective date as an integer value (i.e. 20070622)
     */
    fun setEffectiveDate(newEffectiveDate: Int) {
        this.effectiveDate = newEffectiveDate
        setParameter(CURR_KEY_EFFECTIVE_DATE, this.effectiveDate)
    }

    fun getCurrencyType(): Type {
        return currencyType
    }

    fun setCurrencyType(newType: Type) {
        this.currencyType = newType
        setParameter(CURR_KEY_TYPE, newType.syncID)
    }

    fun setDecimalPlaces(newDecimalPlaces: Int) {
        this.decimalPlaces = newDecimalPlaces
        this.centMult = Math.round(Math.pow(10.0, this.decimalPlaces.toDouble()))
        setParameter(CURR_KEY_DECPLACES, newDecimalPlaces)
    }

    /**
     * Retrieves the value as a double, taking into consideration this
     * currency's decimal places
     * @param longVal    The value as a long
     * @return The value as a double
     */
    fun getDoubleValue(longVal: Long): Double {
        // Amounts are stored as whole minor units. For example, 12345 with 2 decimal places is
        // 123.45. A non-positive multiplier falls back to the raw value.
        val denominator = this.centMult
        return if (denominator <= 0) {
            longVal.toDouble()
        } else {
            longVal.toDouble() / denominator
        }
    }

    /**
     * Retrieves the value as a long, taking into consideration this
     * currency's decimal places
     * @param doubleVal    The value as a double
     * @return The value as a long
     */
    fun getLongValue(doubleVal: Double): Long {
        // Rounds to the nearest minor unit. For example, 1.005 with centMult 100 becomes 100 or
        // 101, depending on how the double is represented.
        return Math.round(doubleVal * centMult)
    }

    /** Gets the currency whose rates this currency is relative to, or the base currency if it is
     * not relative.
     */
    fun getRelativeCurrency(): CurrencyType {
        var type = relativeCurrency
        if (type == null) type = book.currencies.baseType
        return type
    }

    /**
     * Passing null, or the base currency, means "relative to base". That case is stored as a null
     * relativeCurrency and an empty parameter.
     */
    fun setRelativeCurrency(newRelativeCurrency: CurrencyType?) {
        val currencies = book.currencies
        val base = currencies.baseType
        equals(base) // why are we doing this?
        var relativeCurrency = this.relativeCurrency
        if (relativeCurrency == null) relativeCurrency = base // "relative to" base gets represented by null
        val oldCurrency = relativeCurrency
        val newRelativeCurrency = newRelativeCurrency ?: base
        // Plain currencies may only be relative to the base. Only securities can be priced in
        // another currency.
        if (currencyType === Type.CURRENCY && newRelativeCurrency != base) {
            throw RuntimeException("Cannot set relative base for non-securities to anything but the base currency")
        }
        // Setting the same relative currency again is a no-op; rates and snapshots are left as
        // they are.
        if (newRelativeCurrency == oldCurrency) return

        // take the current rate relative to the base and re-express it against the new relative currency
        val userBaseRate = getRate(null)
        val isNewCurrencyBase = newRelativeCurrency == book.currencies.baseType
        val newRelCurrOrNull = if (isNewCurrencyBase) null else newRelativeCurrency
        this.relativeCurrency = newRelCurrOrNull
        setCurrencyParameter(null, TAG_RELATIVE_CURR_UUID, TAG_RELATIVE_TO_CURR, newRelCurrOrNull)
        setRate(userBaseRate, null)
        // the snapshots also have to be converted to the new relative currency
        for (snap in getSnapshots()) {
            snap.convertToNewRelativeCurrency(oldCurrency, newRelativeCurrency)
        }
    }

    fun setTickerSymbol(newTickerSymbol: String) {
        tickerSymbol = newTickerSymbol
        setParameter(CURR_KEY_TICKERSYM, newTickerSymbol)
    }

    fun setName(newName: String) {
        name = newName
        setParameter(CURR_KEY_NAME, newName)
    }

    @Deprecated("please use setRelativeRate() or setRate() with non-decimal-adjusted rate values")
    fun setRawRate(newRawRate: Double, adjustRelativeSecurities: Boolean) {
        var newUserRate = 0.0
        newUserRate = newRawRate / Math.pow(10.0, (decimalPlaces - book.currencies.baseType.decimalPlaces).toDouble())

        val relCurr = getRelativeCurrency()
        // The raw rate is base-relative, so it is divided by the relative currency's rate. A
        // zero relative rate is skipped to avoid dividing by zero.
        if (relCurr != null) {
            val relRate = relCurr.getRate(null)
            if (relRate != 0.0) {
                newUserRate /= relRate
            }
        }
        if (newUserRate <= 0 || java.lang.Double.isNaN(newUserRate)) {
            throw IllegalArgumentException("Cannot set rate for " + name + " to non-positive or NaN value: "
                    + newUserRate)
        }
        if (userRate == newUserRate) {
            return
        }
        userRate = newUserRate
        legacyRawRate = newRawRate
        setParameter(CURR_KEY_RATE, legacyRawRate)
        setParameter(CURR_KEY_RELATIVE_RATE, userRate)
    }

    @Deprecated("please use setRelativeRate() or setRate(double, CurrencyType) to set the rate")
    fun setUserRate(newRate: Double) {
        setRate(newRate, null)
    }

    @Deprecated("please use setRate(newRate, relativeCurrency)")
    fun setUserRate(newRate: Double, relativeCurr: CurrencyType?) {
        setRate(newRate, relativeCurr)
    }

    /**
     * Sets the exchange rate for this currency, where the rate value may be relative to another currency.
     *
     * If the relativeCurr supplied is null, then the relative currency will be the base rate
     * If the relativeCurrency associated with this currency doesn't match the relativeCurr supplied, the
     * newRate will be transformed into a relation with our own relative currency.
     * The rate may not be 0.0, negative or NaN; an IllegalArgumentException is thrown otherwise.
     */
    fun setRate(newRate: Double, relativeCurr: CurrencyType? = null) {
        var newRate = newRate
        if (newRate <= 0 || java.lang.Double.isNaN(newRate)) {
            throw IllegalArgumentException("Cannot set rate for " + name + " to non-positive or NaN value: "
                    + newRate)
        }
        // this is the rate relative to base that we get by using the relCurr that they set us to
        val relCurr = relativeCurr ?: book.currencies.baseType
        val baseRate = newRate * relCurr.getRate(null)

        // this is our new user rate relative to our current relativeCurrency
        val myRelCurr = getRelativeCurrency()
        if (myRelCurr !== relCurr) {
            newRate = baseRate / myRelCurr.getRate(null) // account for possible relativity
        }
        // The rate is checked again after conversion, because a relative currency with a zero or
        // NaN rate can make a valid input become zero, infinite or NaN.
        if (newRate <= 0.0 || java.lang.Double.isNaN(newRate)) {
            throw IllegalArgumentException("Cannot set rate for " + name + " to non-positive or NaN value: "
                    + newRate)
        }
        // When nothing changed, the method returns without writing parameters, so no change is
        // recorded for an unchanged rate.
        if (userRate == newRate && legacyRawRate == baseRate) {
            return
        }
        userRate = newRate
        legacyRawRate = baseRate
        setParameter(CURR_KEY_RELATIVE_RATE, newRate)
        // legacyRawRate holds the base-relative value, while CURR_KEY_RELATIVE_RATE holds the
        // value against the relative currency.
        setParameter(CURR_KEY_RATE, baseRate)
    }

    val relativeRate: Double
        get() = getRelativeRate(0)

    /** Sets our relative rate, by delegating to setRate(newRate, relativeCurr)  */
    fun setRelativeRate(newRate: Double) {
        setRate(newRate, this.relativeCurrency)
    }

    /**
     * Gets the exchange rate relative to the currency returned by getRelativeCurrency()
     *
     * If a date before today is supplied, the rate of the snapshot on or before that date
     * (or else the first one after it) is returned, if there is one.
     */
    fun getRelativeRate(asOfDate: Int): Double {
        // Snapshots are only consulted for dates strictly before today. Zero, today or a future
        // date all return the current userRate.
        if (asOfDate > 0 && asOfDate < DateUtil.strippedDateInt) {
            var snap = snapshotOnOrBefore(asOfDate)
            if (snap == null) snap = snapshotOnOrAfter(asOfDate)
            if (snap != null) return snap.rate
        }
        return userRate
    }

    fun setBaseRate(newRate: Double) {
        setRate(newRate, null)
    }

    @Deprecated("this has been deprecated in favor of getRate(CurrencyType relativeToCurrency) or getRelativeRate()")
    fun getUserRate(): Double {
        return getRate(null)
    }

    /**
     * Gets the exchange rate relative to the relativeToCurrency, or the base
     * currency otherwise, following the chain of relative currencies.
     *
     * @param relativeToCurrency - the currency to relate this one to, or null
     *                           for the base currency
     * @return the exchange rate between the currencies.
     */
    @JvmOverloads
    fun getRate(relativeToCurrency: CurrencyType?, asOfDate: Int = 0): Double {
        if (relativeToCurrency === this) {
            return 1.0
        }

        val relativeTo = relativeToCurrency ?: book.currencies.baseType
        if (relativeTo === this) {
            return 1.0
        }

        val baseCurr = book.currencies.baseType
        var rate = getRelativeRate(asOfDate)

        var rateCurr = getRelativeCurrency()
        var iterations = 0

        // The walk stops after five hops and returns the partial product, so a cycle in relative
        // currencies cannot loop forever.
        while (rateCurr !== baseCurr) {
            if (iterations++ >= 5) {
                System.err.println("Rate/price consistency error: Too many indirections (5) in relative currencies for "
                        + this + ", possibly a loop.")
                return rate
            }
            if (rateCurr === this) {
                return rate
            }
            // multiply in the relative rate of the currency we are relative to
            rate *= rateCurr.getRelativeRate(asOfDate)
            val relCurr = rateCurr.getRelativeCurrency()
            if (relCurr === rateCurr) { // curr is relative to itself
                return rate
            } else if (relCurr === relativeTo) {
                return rate
            } else if (relCurr === baseCurr) {
                return rate / relativeTo.getRate(baseCurr, asOfDate)
            } else {
                rateCurr = relCurr
            }
        }
        // our rate is now relative to the base currency
        return rate / relativeTo.getRate(baseCurr, asOfDate)
    }

    fun setPrefix(newPrefix: String) {
        prefix = newPrefix
        setParameter(CURR_KEY_PREFIX, newPrefix)
    }

    fun setSuffix(newSuffix: String) {
        suffix = newSuffix
        setParameter(CURR_KEY_SUFFIX, newSuffix)
    }

    /**
     * Converts a base amount into this currency and rescales for decimal places. For example, with
     * a base of 2 places, this currency at 0 places and a rate of 110, 100 base units (1.00)
     * become 110.
     */
    fun convertValue(baseCurrencyAmount: Long): Long {
        return Math.round(baseCurrencyAmount * userRate
                * Math.pow(10.0, (this.decimalPlaces - this.book.currencies.baseType.decimalPlaces).toDouble()))
    }

    fun invertValue(currencyAmount: Long): Long {
        return Math.round(currencyAmount / (userRate * Math.pow(10.0, (this.decimalPlaces - this.book.currencies.baseType.decimalPlaces).toDouble())))
    }

    fun resetDirtyFlags() {
        isDirty = false
    }

    @Synchronized
    fun convertToNewBase(newBase: CurrencyType) {
        val oldRelative = getRelativeCurrency()
        // Becoming the base drops all rate history, because rates against itself are always 1.0.
        if (equals(newBase)) {
            // we are becoming the base: drop our history and reset our rates
            book.logRemovedItems(ArrayList(getSnapshots()))
            userRate = 1.0
            legacyRawRate = 1.0
            setParameter(CURR_KEY_RELATIVE_RATE, userRate)
            setParameter(CURR_KEY_RATE, legacyRawRate)
            setCurrencyParameter(null as String?, TAG_RELATIVE_CURR_UUID, TAG_RELATIVE_TO_CURR, null)
            setParameter(CURR_KEY_ISBASE, true)
            syncItem()
        } else {
            if (relativeCurrency == null) {
                var needsSync = false
                val oldBase = book.currencies.baseType
                // When the old base stops being the base, each snapshot of the new base yields an
                // inverted snapshot on it, because the old rate was expressed from the other side.
                if (oldBase === this) {
                    // changing the base to a non-base, invert the new base's rates
                    for (snap in newBase.getSnapshots()) {
                        val mySnap = addSnapshotInt(snap.date, 1 / snap.getRate(null), null)
                        mySnap.setRate(1 / snap.rate)
                        mySnap.dailyLow = 1 / snap.dailyHigh
                        mySnap.dailyHigh = 1 / snap.dailyLow
                        mySnap.syncItem()
                    }
                } else if (!oldRelative.equals(newBase)) {
                    // The base-relative rate is re-expressed against the new base through the old
                    // relative currency. Only a positive result is applied.
                    val newUserRate = baseRate * oldRelative.baseRate / newBase.baseRate
                    if (newUserRate > 0.0) {
                        setRate(newUserRate, null)
                        // convert snapshots to new relative currency
                        for (snap in getSnapshots()) {
                            snap.convertToNewRelativeCurrency(oldRelative, newBase)
                        }
                    }
                    needsSync = true
                }
                // The isbase flag is cleared independently of any rate change, so a stale flag
                // does not survive a base switch.
                if (getBooleanParameter(CURR_KEY_ISBASE, false)) {
                    // now we are no longer the base
                    setParameter(CURR_KEY_ISBASE, false)
                    needsSync = true
                }
                if (needsSync) {
                    syncItem()
                }
            }
        }
    }

    @Deprecated("use the addStockSplit method that takes an int date instead")
    fun addStockSplit(date: Long, splitRatio: Double, oldShares: Int, newShares: Int): CurrencySplit {
        return addStockSplitInt(DateUtil.convertLongDateToInt(date), splitRatio, oldShares, newShares)
    }

    @Synchronized
    fun addStockSplitInt(date: Int, splitRatio: Double, oldShares: Int,
                         newShares: Int): CurrencySplit {
        return CurrencySplit.makeSplit(this.book, this, date, splitRatio, oldShares, newShares)
    }

    fun _removeSplit(split: CurrencySplit) {
        val removed: Boolean
        synchronized(this) {
            removed = splits.remove(split)
        }
    }

    fun _addSplit(split: CurrencySplit) {
        synchronized(this) {
            if (!splits.contains(split)) {
                splits.add(split)
            }
        }
    }

    @Synchronized
    @Deprecated("use adjustValueForSplitsInt(int, long) instead")
    fun adjustValueForSplits(txnDate: Long, value: Long): Long {
        return adjustValueForSplitsInt(DateUtil.convertLongDateToInt(txnDate), value)
    }

    @Synchronized
    fun adjustValueForSplitsInt(txnDate: Int, value: Long): Long {
        var value = value
        for (s in splits) {
            // Only splits strictly after txnDate apply. Each one multiplies the value with
            // rounding, so rounding happens after every split, not once at the end.
            if (s.dateInt > txnDate && s.splitRatio != 1.0) {
                value = Math.round(value * s.splitRatio)
            }
        }
        return value
    }

    // Invariant: txnDate <= endDate
    @Synchronized
    fun adjustValueForSplitsInt(txnDate: Int, value: Long, endDate: Int): Long {
        var result = value
        var dt = 0
        // If endDate is not after txnDate, no split can fall in the range, so the value is
        // returned unchanged.
        if (endDate <= txnDate) return result
        for (s in splits) {
            dt = s.dateInt
            // Splits are iterated in date order, so the loop can stop at the first split after
            // endDate.
            if (dt > endDate)
                break
            if (dt > txnDate && s.splitRatio != 1.0) {
                result = Math.round(result * s.splitRatio)
            }
        }
        return result
    }

    /**
     * Returns the number we'd have to multiply by to adjust for splits in the date range
     */
    @Synchronized
    fun getSplitRatioBetweenDates(fromDate: Int, toDate: Int): Double {
        var ratio = 1.0
        if (fromDate == toDate) return ratio
        if (fromDate < toDate) {
            // move forwards. we start before the old, and end up after the new.
            for (cs in splits) {
                val dt = cs.dateInt
                if (dt > toDate) {
                    break
                } else if (dt > fromDate) {
                    if (cs.splitRatio != 1.0) ratio *= cs.splitRatio
                }
            }
        } else {
            for (cs in splits) {
                val dt = cs.dateInt
                if (dt > fromDate) break
                else if (dt > toDate && cs.splitRatio != 1.0) ratio /= cs.splitRatio
            }
        }
        return ratio
    }

    /**
     * Adjusts the value for the splits between fromDate and toDate, multiplying by the
     * split ratios when toDate is later than fromDate and dividing by them otherwise.
     * Splits tend to be rare events, so we just iterate over everything.
     */
    fun adjustSharesForStockSplits(value: Long, fromDate: Int, toDate: Int): Long {
        if (fromDate == toDate) return value
        val forwards = fromDate <= toDate
        // Unlike the methods above, the range passed to containsInt includes both endpoints as
        // given to DateRange. Zero ratios are skipped to avoid division by zero.
        val range = DateRange(if (forwards) fromDate else toDate, if (forwards) toDate else fromDate)
        val orderedSplits = if (forwards) splits else splits.reversed()

        var result = value
        for (cs in orderedSplits) {
            val dt = cs.dateInt
            val ratio = cs.splitRatio
            if (range.containsInt(dt) && ratio != 1.0 && ratio != 0.0) {
                result = (if (forwards) result * ratio else result / ratio).roundToLong()
            }
        }
        return result
    }

    @Synchronized
    fun unadjustValueForSplitsInt(asofDate: Int, todayVal: Long, today: Int): Long {
        var dt = 0
        if (today <= asofDate) return todayVal
        var result = todayVal
        for (s in splits) {
            dt = s.dateInt
            if (dt > today)
                break
            if (dt > asofDate && s.splitRatio != 1.0) {
                // This reverses the forward adjustment by dividing by each split in (asofDate,
                // today], rounding at each step.
                result = Math.round(result / s.splitRatio)
            }
        }
        return result
    }

    @Synchronized
    fun adjustRateForSplitsInt(date: Int, rate: Double): Double {
        var rate = rate
        var ratioAcc = 0.0
        for (s in splits) {
            if (s.dateInt > date) {
                val ratio = s.splitRatio
                if (ratio != 1.0) {
                    // A zero ratio is replaced with 0.0001, so the rate cannot collapse to zero.
                    ratioAcc = if (ratio == 0.0) 0.0001 else ratio
                    rate *= ratioAcc
                }
            }
        }
        return rate
    }

    @Synchronized
    fun adjustRateForSplitsInt(date: Int, rate: Double, endDate: Int): Double {
        var rate = rate
        if (endDate <= date) return rate
        for (s in splits) {
            if (s.dateInt > endDate) break
            if (s.dateInt > date && s.splitRatio != 1.0) {
                rate *= s.splitRatio
            }
        }
        return rate
    }

    fun getSplits(): List<CurrencySplit> {
        // A copy is returned, so callers can iterate while splits are added or removed.
        return CopyOnWriteArrayList(splits)
    }

    @Synchronized
    fun sortStockSplits() {}

    @Synchronized
    fun sortSnapshots() {}

    @Synchronized
    fun setSnapshotInt(date: Int, userRate: Double): CurrencySnapshot {
        return setSnapshotInt(date, userRate, null)
    }

    fun setSnapshotInt(date: Int, userRate: Double, relativeCurr: CurrencyType?): CurrencySnapshot {
        val snap = snapshotOnOrAfter(date)
        if (snap != null && date == snap.date) {
            snap.setRate(userRate, relativeCurr)
            return snap
        }
        return addSnapshotInt(date, userRate, relativeCurr)
    }

    /**
     * Add a new snapshot to this Currency's history.
     *
     * @param date          the date to add the rate snapshot for
     * @param userRate the rate relative to the base currency at the time the snapshot is taken
     */
    @Deprecated("please use addSnapshotInt(date, userRate, relativeCurrency)")
    fun addSnapshotInt(date: Int, userRate: Double): CurrencySnapshot {
        return addSnapshotInt(date, userRate, null)
    }

    /**
     * Add a new snapshot to this Currency's history.
     *
     * @param date          the date to add the rate snapshot for
     * @param userRate the rate at the time the snapshot is taken
     * @param relativeCurrency the currency the rate is relative to, or null for the base currency
     */
    fun addSnapshotInt(date: Int, userRate: Double, relativeCurrency: CurrencyType?): CurrencySnapshot {
        return CurrencySnapshot.makeSnapshot(book, this, date, userRate, relativeCurrency)
    }

    fun _removeSnapshot(snapshot: CurrencySnapshot) {
        val removed: Boolean
        synchronized(this) {
            removed = history!!.remove(snapshot)
        }
    }

    fun _addSnapshot(snapshot: CurrencySnapshot) {
        synchronized(this) {
            history!!.add(snapshot)
        }
    }

    fun getSnapshots(): List<CurrencySnapshot> {
        // A copy of the history is returned for the same reason; edits must go through
        // _addSnapshot and _removeSnapshot.
        return CopyOnWriteArrayList(history)
    }

    // get the date int of the last snapshot in the history, should always be the newest snapshot.
    fun getLastSnapshotDate(): Int? = history?.lastOrNull()?.dateInt

    // get the date int of the first snapshot in the history, should always be the oldest snapshot.
    fun getFirstSnapshotDate(): Int? = history?.firstOrNull()?.dateInt

    /**
     * The nearest snapshot on or before the date is preferred, then the nearest after it. A null
     * result means there is no history at all.
     */
    fun getSnapshotForDate(date: Int): CurrencySnapshot? {
        val snap = snapshotOnOrBefore(date)
        if (snap != null) return snap
        val snap2 = snapshotOnOrAfter(date)
        if (snap2 != null) return snap2
        // note that the second argument here is to again avoid
        // the situation in which history has one entry, and
        // that entry has a date later than "date"
        if (!history!!.isEmpty() && date < DateUtil.strippedDateInt) {
            // fall back on last one
            return history.last()
        }
        return null
    }

    // returns the earliest snapshot on or after date, or null if none found
    private fun snapshotOnOrAfter(date: Int): CurrencySnapshot? {
        // Returns the earliest snapshot dated on or after date. For example, with snapshots on
        // 20240101 and 20240301, a date of 20240215 yields the 20240301 one.
        return if (history != null && history.size > 0) {
            synchronized(SNAPSHOT_SEARCH_LOCK) {
                SNAPSHOT_SEARCH_OBJ.dateInt = date
                history.ceiling(SNAPSHOT_SEARCH_OBJ)
            }
        } else {
            null
        }
    }

    // returns the latest snapshot on or before date, or null if none found
    private fun snapshotOnOrBefore(date: Int): CurrencySnapshot? {
        // Returns the latest snapshot dated on or before date. With snapshots on 20240101 and
        // 20240301, a date of 20240215 yields the 20240101 one.
        return if (history != null && history.size > 0) {
            synchronized(SNAPSHOT_SEARCH_LOCK) {
                SNAPSHOT_SEARCH_OBJ.dateInt = date
                history.floor(SNAPSHOT_SEARCH_OBJ)
            }
        } else {
            null
        }
    }

    @Deprecated("")
    @Synchronized
    fun getRawRateByDateInt(dt: Int): Double {
        val snap = getSnapshotForDate(dt)
        return snap?.getRawRateByDate(dt) ?: rawRate
    }

    @Deprecated("")
    fun getRateByDate(dt: Int, relativeCurrency: CurrencyType?): Double {
        return getRate(relativeCurrency, dt)
    }

    @Deprecated("")
    fun getUserRateByDateInt(dt: Int): Double {
        return getRate(null, dt)
    }

    @Synchronized
    fun getHideInUI(): Boolean {
        return getBooleanParameter(TAG_HIDE_IN_UI, false)
    }

    @Synchronized
    fun setHideInUI(hideInUI: Boolean) {
        setParameter(TAG_HIDE_IN_UI, hideInUI)
    }

    fun getIDForScheme(idScheme: String?): String? {
        val safeScheme = (idScheme ?: "").trim()
        // The scheme is trimmed and a null scheme becomes empty, so every scheme maps to a
        // "curr_id." key.
        return getParameter("curr_id.$safeScheme")
    }

    fun setIDForScheme(idScheme: String?, newID: String?) {
        val safeScheme = (idScheme ?: "").trim()
        setParameter("curr_id.$safeScheme", newID)
    }

    override fun toString(): String {
        if (name.trim().isNotEmpty()) return name
        return idString + ":" + currencyType
    }

    fun formatRate(rate: Double, decimalChar: Char, defaultMaxDecPlaces: Int? = null,
                   fillZeroes: Boolean = false): String {
        val maxDecimals = priceDisplayDecimalPlaces
                ?: defaultMaxDecPlaces
        return StringUtils.formatRate(rate, decimalChar, maxDecimals, fillZeroes)
    }

    @JvmOverloads
    fun formatFancy(amt: Long, decimalChar: Char, includeDecimals: Boolean = true): String {
        val comma = if (decimalChar == '.') ',' else '.'
        val decStr = if (decimalChar == '.') "." else ","
        val sb = formatBasic(amt, decimalChar, includeDecimals)
        var decPlace = sb.lastIndexOf(decStr)
        if (decPlace < 0) decPlace = sb.length
        val minPlace = if (amt < 0) 1 else 0
        // insert the comma markers into it
        while (decPlace - 3 > minPlace) {
            decPlace -= 3
            sb.insert(decPlace, comma)
        }
        // Padding with spaces and then trimming means an empty prefix or suffix leaves no stray
        // space.
        sb.insert(0, ' ')
        sb.insert(0, prefix)
        sb.append(' ')
        sb.append(suffix)
        val s = sb.toString()
        return s.trim()
    }

    fun formatSemiFancy(amt: Long, decimalChar: Char): String {
        val sb = formatBasic(amt, decimalChar, true)
        val decStr = if (decimalChar == '.') "." else ","
        var decPlace = sb.lastIndexOf(decStr)
        if (decPlace < 0) decPlace = sb.length
        val comma = if (decimalChar == '.') ',' else '.'
        val minPlace = if (amt < 0) 1 else 0
        // insert the comma markers into it
        while (decPlace - 3 > minPlace) {
            decPlace -= 3
            sb.insert(decPlace, comma)
        }
        return sb.toString()
    }

    // never include decimal places (they're rounded)
    fun formatNoDecimals(amt: Long): String {
        return formatBasic(amt, ' ', false).toString()
    }

    fun format(amt: Long, decimalChar: Char): String {
        return formatBasic(amt, decimalChar, true).toString()
    }

    // Formats the amount using this currency's decimal places. If showDecimals is false,
    // the amount is rounded to the nearest whole value.
    private fun formatBasic(amount: Long, decimalChar: Char, showDecimals: Boolean): StringBuilder {
        var amt = amount
        val sb = StringBuilder(12) // add some space for commas
        val denominator = if (centMult <= 0) 1 else centMult
        var wholeAmount = amt / denominator
        var centAmount = amt % denominator
        if (!showDecimals) {
            // Without decimals, the fractional part is rounded into the whole amount. For example,
            // 150 with 2 places gives 2.
            wholeAmount += (centAmount.toDouble() / denominator).roundToInt().toLong()
        }
        if (amt < 0) {
            sb.append('-')
        }
        wholeAmount = Math.abs(wholeAmount)
        centAmount = Math.abs(centAmount)
        sb.append(wholeAmount)
        if (showDecimals && decimalPlaces > 0) {
            val centStr = centAmount.toString()
            val centStrLen = centStr.length
            sb.append(decimalChar)
            // pad the front with zeroes
            for (i in decimalPlaces - centStrLen downTo 1) {
                sb.append('0')
            }
            sb.append(centStr)
            // strip any trailing zeroes if this is a security
            if (currencyType == Type.SECURITY) {
                var idx = sb.length
                while (idx - 1 > 0 && sb[idx - 1] == '0') --idx
                if (sb[idx - 1] == decimalChar) {
                    --idx
                }
                sb.setLength(idx)
            }
        }
        return sb
    }

    @JvmOverloads
    fun parse(str: String, decimalChar: Char, quickDecimal: Boolean = false): Long {
        var str = str
        var cents: Long = 0
        str = StringUtils.stripNonNumbers(str, decimalChar)
        var quickDecimal2 = quickDecimal
        // Quick decimal entry only applies to 2-place currencies. Input without a decimal mark is
        // then read as minor units, so "1234" becomes 12.34.
        quickDecimal2 = quickDecimal2 && decimalPlaces == 2
        var negative = false
        if (str.length <= 0) return 0
        if (str[0] == '-') {
            // it's negative
            negative = true
            str = str.substring(1)
        }
        if (str.length <= 0) return 0

        // get the position of the decimal character
        val dec = str.indexOf(decimalChar)
        if (dec < 0) {
            // no decimal point
            cents = if (quickDecimal2) {
                str.toLong() // quick entry: the value is already in cents
            } else {
                str.toLong() * centMult
            }
        } else if (dec > 0) {
            // has a decimal character
            var centString = str.substring(0, dec)
            cents = centString.toLong() * centMult
            // Extra fraction digits beyond decimalPlaces are truncated, not rounded. For example,
            // "1.239" with 2 places becomes 123.
            if (decimalPlaces > 0 && str.length - dec > decimalPlaces + 1) {
                centString = str.substring(dec + 1, dec + decimalPlaces + 1)
                cents += centString.toLong()
            } else if (decimalPlaces > 0) {
                centString = str.substring(dec + 1)
                if (centString.length > 0) {
                    // Short fractions are right-padded. For example, "1.5" with 2 places becomes
                    // 150.
                    cents += StringUtils.fillRight(centString, decimalPlaces, '0').toLong()
                }
            }
        } else {
            // decimal character is first (.10, for example)
            if (decimalPlaces > 0) {
                str = str.substring(1, Math.min(decimalPlaces + 1, str.length))
                if (str.length > 0) {
                    cents = StringUtils.fillRight(str, decimalPlaces, '0').toLong()
                }
            }
        }
        return if (negative) cents * -1 else cents
    }

    fun compareToCurrency(curr: CurrencyType?): Int {
        var cmp: Int

        // A null argument sorts after every currency.
        if (curr == null) return -1 // non-null always comes first

        if (curr === this) return 0 // skip fancier tests if we're the same object

        cmp = currencyType.oldCurrType - curr.currencyType.oldCurrType
        if (cmp != 0) return cmp

        cmp = colator.compare(name, curr.name)
        if (cmp != 0) return cmp

        // if our locale comparison of two names is the same, we should revert to a
        // normal comparison before trying the others, which ultimately fall back on
        // a non-deterministic hash code which can cause out of order problems when
        // sorted into TreeMaps or TreeSets.
        cmp = name.compareTo(curr.name)
        if (cmp != 0) return cmp

        // if this nearly-impossible case occurs, revert to comparing idStrings
        cmp = idString.compareTo(curr.idString)
        return if (cmp != 0) cmp else hashCode() - curr.hashCode()
    }

    enum class Type private constructor(val oldCurrType: Int, val syncID: String) {
        CURRENCY(CURRTYPE_CURRENCY, "c"), SECURITY(CURRTYPE_SECURITY, "s");


        fun code(): Int {
            return oldCurrType
        }

        companion object {

            @JvmStatic
            fun typeForSyncID(syncID: String?): Type {
                return when {
                    // Null, blank or unknown sync IDs all map to CURRENCY. The "s" match ignores
                    // case.
                    syncID.isNullOrBlank() -> CURRENCY
                    SECURITY.syncID.equals(syncID, true) -> SECURITY
                    else -> CURRENCY
                }
            }

            @JvmStatic
            fun typeForCode(oldTypeCode: Int): Type {
                return when (oldTypeCode) {
                    CURRTYPE_SECURITY -> SECURITY
                    else -> CURRENCY
                }
            }

        }
    }

    companion object {
        const val SYNCABLE_TYPE_VALUE = "curr"

        const val CURR_KEY_ISBASE = "isbase"
        const val CURRTYPE_CURRENCY = 0
        const val CURRTYPE_SECURITY = 1

        private const val TAG_SECURITY_VAL_CHANGE = "sec_chg"
        private const val TAG_SECURITY_VOLUME = "sec_vol"
        private const val TAG_HIDE_IN_UI = "hide_in_ui"

        const val TAG_RELATIVE_TO_CURR = "relative_to_currid"
        const val TAG_RELATIVE_CURR_UUID = "rel_curr_id"

        private const val CURR_KEY_OLD_ID = "old_id"
        private const val CURR_KEY_IDSTRING = "currid"
        private const val CURR_KEY_DECPLACES = "dec"
        private const val CURR_KEY_TYPE = "type"
        private const val CURR_KEY_NAME = "name"
        private const val CURR_KEY_SUFFIX = "suff"
        private const val CURR_KEY_PREFIX = "pref"
        private const val CURR_KEY_RATE = "rate"
        private const val CURR_KEY_RELATIVE_RATE = "rrate"
        private const val CURR_KEY_TICKERSYM = "ticker"
        private const val CURR_KEY_PRICE_UI_DEC_PLACES = "price_ui_decs"

        private const val CURR_KEY_EFFECTIVE_DATE = "asof_dt"

        @JvmStatic
        fun parseRaw(str: String): Long {
            var n: Long = 0
            var sign = 1
            val len = str.length
            for (i in 0 until len) {
                val ch = str[i]
                if (ch >= '0' && ch <= '9') {
                    n = n * 10 + (ch - '0').toLong()
                } else if (ch == '-') {
                    sign *= -1
                }
            }
            return n * sign.toLong()
        }

        /**
         * Splits and snapshots are ordered by date alone, so two entries on the same date compare
         * as equal and the TreeSet keeps only the first one added.
         */
        private val splitComparator = Comparator<CurrencySplit> { o1, o2 -> o1.date - o2.date }

        /**
         * Ordering by date alone is what lets floor and ceiling searches in snapshotOnOrBefore and
         * snapshotOnOrAfter work with a probe object that only has its date set.
         */
        private val snapshotComparator = Comparator<CurrencySnapshot> { o1, o2 -> o1.date - o2.date }

        /**
         * Convenience method for creating a CurrencyType object from the data
         * loaded during parsing. For internal use only.
         */
        @JvmStatic
        fun currencyFromFields(id: Int, idString: String?, name: String?,
                               rate: Double, decimalPlaces: Int, prefix: String?, suffix: String?,
                               tickerSymbol: String?, effectiveDate: Int, currencyType: Int, table: CurrencyTable): CurrencyType {
            val curr = CurrencyType(table)
            curr.setOldID(id)
            curr.setIDString(idString ?: "")
            curr.setName(name ?: "")
            curr.setDecimalPlaces(decimalPlaces)
            curr.setPrefix(prefix ?: "")
            curr.setSuffix(suffix ?: "")
            curr.setTickerSymbol(tickerSymbol ?: "")
            curr.setEffectiveDate(effectiveDate)
            curr.setCurrencyType(Type.typeForCode(currencyType))
            // The loaded rate is treated as a legacy raw rate. It is converted using the decimal
            // places set just above, so that call has to come first.
            curr.setRawRate(rate, false)
            return curr
        }

        /**
         * A single shared probe snapshot serves every currency, so its date must only be set and
         * used while this lock is held. Otherwise two threads could each search with the other's
         * date.
         */
        private val SNAPSHOT_SEARCH_LOCK = Object()//reuse lock to avoid allocating for every search
        private val SNAPSHOT_SEARCH_OBJ = CurrencySnapshot(AccountBook.nullAccountBook())//reuse Snapshot to avoid allocating for every search

        private val colator = Collator.getInstance()
    }
}
