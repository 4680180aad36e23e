package com.zaltaria.pelnovia.model

/**
 * Represents a split of a transaction. This is at the heart of the transaction data structure,
 * being made up of the money amount, category, transfer account and a description.
 */
class SplitTxn(override var parentTxn: ParentTxn) : AbstractTxn(parentTxn.getBook()) {
    // data storage
    var parentAmount = 0L
    var splitAmount = 0L
    private var rate: Double? = null
    private var _checkNumber: String? = null
    // cached so we can return the same flipside every time
    private var cachedFlipSide: Txn? = null

    val parentValue: Long
        get() = parentAmount

    /**
     * Returns the negated parent amount.
     *
     * @return amount
     */
    fun getAmount(): Long = -parentAmount

    // sets the parent amount to the negation of the given amount
    fun setAmount(splitAmount: Long) {
        // Dirty is only flagged on a real change, yet the value is still written below.
        // splitAmount and the stored rate are left untouched here, so they may no longer match the
        // new parent amount.
        if (parentAmount != -splitAmount) {
            setDirty()
        }
        parentAmount = -splitAmount
        // The parent amount is stored as the raw long, as saveAmounts does under the same key;
        // itemWasUpdated reads it back with parseRaw.
        info.put("pamt", parentAmount)
    }

    protected override fun isSyncable(): Boolean {
        return false
    }

    override fun getGroupObject(): PelnoviaSyncableItem {
        return parentTxn as PelnoviaSyncableItem
    }

    protected override fun itemWasUpdated() {
        super.itemWasUpdated()
        // Amounts are rebuilt from stored info; a missing key counts as zero. The stored rate is
        // rechecked against the freshly loaded amounts.
        parentAmount = CurrencyType.parseRaw(info.getString("pamt") ?: "0")
        splitAmount = CurrencyType.parseRaw(info.getString("samt") ?: "0")
        rate = info.getString("rate", null)?.toDoubleOrNull()
        ensureSensibleRate()
    }

    protected override fun itemWillSync() {
        getUUID()
        super.itemWillSync()
    }

    public override fun deleteItem(): Boolean {
        return parentTxn.removeSplit(this)
    }

    override val dateEntered: Long
        get() = parentTxn.dateEntered

    override val dateInt: Int
        get() = parentTxn.dateInt

    override fun getTaxDateInt(): Int {
        return parentTxn.getTaxDateInt()
    }

    /**
     * Get amount.
     *
     * @return amount
     */
    override val value: Long
        get() = splitAmount

    override fun isTransferTo(acct: Account?): Boolean {
        return parentTxn.account == acct
    }

    /**
     * Returns the split's exchange rate
     *
     * @return the rate
     */
    // if both amounts are set to something, and there is no set rate ->
    // calc the rate from the amounts.
    fun getRate(): Double {
        val calcRate = rate?.toDouble() ?: 1.0
        // With either amount zero the ratio is undefined or zero, so only the stored rate, or 1.0
        // when none is stored, can be returned.
        if (parentAmount == 0L || splitAmount == 0L) {
            return calcRate
        }
        // A stored rate other than 0 or 1 wins; otherwise the rate comes from the amounts.
        // Example: splitAmount 150 and parentAmount -100 give 1.5, because the two amounts carry
        // opposite signs.
        return if (calcRate != 0.0 && calcRate != 1.0) calcRate else // Note that the split rate is negative of the parent rate, since the split is negative the parent
            -(splitAmount.toDouble() / parentAmount)
    }

    override fun getTransferType(): String {
        return parentTxn.getTransferType()
    }

    fun setParentAmount(newRate: Double, newParentAmount: Long) {
        // The split amount is derived as the negated, rounded product. Example: rate 1.5 and
        // parent amount 100 give a split amount of -150, and the same rate then passes validation
        // in setAmount.
        setAmount(-Math.round(newRate * newParentAmount), newRate, newParentAmount)
    }

    /**
     * Negate the amount, so that it becomes a deposit or withdrawal.
     */
    fun negateAmount() {
        parentAmount = -parentAmount
        splitAmount = -splitAmount
        // Both amounts flip together, so their ratio and the stored rate stay consistent without
        // revalidation. No dirty flag is set here.
        saveAmounts()
    }

    fun takeAmounts(split: SplitTxn) {
        this.parentAmount = split.parentAmount
        this.splitAmount = split.splitAmount
        // The rate is copied as-is without ensureSensibleRate, on the assumption that it was
        // already valid for these same amounts.
        this.rate = split.rate
        saveAmounts()
    }

    @Synchronized
    fun takeValuesFrom(otherTxn: SplitTxn) {
        clearedStatus = otherTxn.clearedStatus
        checkNumber = otherTxn.checkNumber
        // A missing rate becomes 1.0, which setAmount turns back into no stored rate.
        setAmount(otherTxn.splitAmount, otherTxn.rate?.toDouble() ?: 1.0, otherTxn.parentAmount)
        account = otherTxn.account
        description = otherTxn.description
    }

    fun setAmount(newSplitAmount: Long, newParentAmount: Long) {
        // The parent amount is negated on the way in, while the three-argument overload stores it
        // as given; callers choosing between the two must match that sign convention. Rate 1.0
        // means no explicit rate is kept.
        setAmount(newSplitAmount, 1.0, -newParentAmount)
    }

    fun setAmount(newSplitAmount: Long, newRate: Double, newParentAmount: Long) {
        // store the data -> this needs to handle validation of the rate
        var newRateVar: Double? = newRate
        // run basic sanity checks
        val saveSplitAmount = Math.abs(newSplitAmount)
        val saveLocalAmount = Math.abs(newParentAmount)
        if (newSplitAmount == 0L || newParentAmount == 0L) {
            // either the local or the currency amount is zero, so don't use the rate since we can't validate it
            if (newRate == 0.0 || newRate == 1.0) {
                newRateVar = null
            }
            // otherwise, we like the rate, so assume it remains valid
        } else {
            // great, we have both amounts that are not zero, so let's check the rate if we can
            if (Math.round(saveLocalAmount * newRate) != saveSplitAmount && Math.round(saveSplitAmount / newRate) != saveLocalAmount) {
                // the rate has become invalidated
                newRateVar = null
            }
            // otherwise, we like the rate, so assume it remains valid
        }

        // now if we have a new value, set the dirty flag
        val valueChanged = (splitAmount != newSplitAmount
                || parentAmount != newParentAmount || newRateVar != rate)

        // make the new values effective
        parentAmount = newParentAmount
        splitAmount = newSplitAmount
        rate = newRateVar
        // Runs a second time so that a rate kept on the zero-amount branch is still dropped when
        // it equals 0 or 1.
        ensureSensibleRate()
        if (valueChanged) {
            setDirty()
        }
        // Runs even when nothing changed, so info always matches the fields after this call.
        saveAmounts()
    }

    private fun ensureSensibleRate() {
        if (rate == null) return

        // make sure the current rate is valid, in case our amounts have been allowed to change
        val localRate = rate!!.toDouble()
        // A rate of 1 or 0 carries no information beyond the amounts themselves, so it is stored
        // as absent.
        if (localRate == 1.0 || localRate == 0.0) {
            // a 1 or 0 rate is not useful
            rate = null
        } else if (parentAmount != 0L && splitAmount != 0L) {
            // the rate can only be validated when both amounts are set
            val splitMagnitude = Math.abs(splitAmount)
            val parentMagnitude = Math.abs(parentAmount)
            if (Math.round(parentMagnitude * localRate) != splitMagnitude
                && Math.round(splitMagnitude / localRate) != parentMagnitude
            ) {
                // rate is not a valid hidden currency rate, so don't save it
                rate = null
            }
            // otherwise, we like the rate, so assume it remains valid
        }
    }

    private fun saveAmounts() {
        info.put("pamt", parentAmount)
        info.put("samt", splitAmount)
        if (rate != null) {
            info.put("rate", rate!!)
        } else {
            // The key is removed rather than left stale, so a reload through itemWasUpdated does
            // not revive a rate that was discarded.
            info.remove("rate")
        }
    }

    /**
     * The check number stored on this split.
     */
    override var checkNumber: String
        get() = this.getParameter("chknum", "")!!
        set(newCheckNumber) {
            this.setParameter("chknum", newCheckNumber)
        }

    override var clearedStatus: AbstractTxn.ClearedStatus
        get() {
        val acct = account
        // For security accounts the cleared status lives on the parent, so reads here defer to it;
        // setClearedStatus still writes to this split.
        return if (acct.getAccountType() == Account.AccountType.SECURITY) {
            // when this is a security account, the parent txn holds the cleared status
            parentTxn.clearedStatus
        } else {
            super.clearedStatus
        }
    }
        set(newValue) {
        super.clearedStatus = newValue
    }

    /**
     * @return the number of other Txns that this Txn touches
     */
    override val otherTxnCount: Int
        get() = 1

    override fun getOtherTxn(index: Int): AbstractTxn {
        return parentTxn as AbstractTxn
    }

    override val otherSideAccount: Account
        get() = parentTxn.account

    fun getFlipSide(): Txn {
        // A lone split needs no flipped view, since the parent itself already represents the other
        // side.
        if (parentTxn.getSplitCount() == 1) return parentTxn

        // Locking ensures every caller gets the same flipped instance.
        synchronized(this) {
            if (cachedFlipSide == null) {
                val flipSide = FlippedSplitTxn(parentTxn, this)
                cachedFlipSide = flipSide
                return flipSide
            } else {
                return cachedFlipSide!!
            }
        }
    }

    override fun toString(): String {
        val strBuf = StringBuffer()
        strBuf.append("SplitTxn: ")
        strBuf.append("val=").append(value).append("; ")
        strBuf.append("amt=").append(parentAmount).append("; ")
        strBuf.append("desc=").append(description).append("; ")
        strBuf.append("stat=").append(clearedStatus).append("; ")
        strBuf.append("cat=").append(account).append("; ")
        val tags = getTags()
        strBuf.append("tags=[")
        for (nextTag in tags.keys) {
            strBuf.append("(" + nextTag + ":" + tags[nextTag] + ")")
        }
        strBuf.append("];")
        if (isDirty) {
            strBuf.append("dirty; ")
        }
        strBuf.append(" ]")
        return strBuf.toString()
    }

    fun duplicate(parent: ParentTxn): SplitTxn {
        val newSplit = SplitTxn(parent)
        // The copy is loaded from this split's info, so amounts and rate are rebuilt and
        // revalidated, and then it takes over this split's dirty state.
        newSplit.itemWasUpdated(this.info)
        if (this.isDirty) {
            newSplit.setDirty()
        } else {
            newSplit.resetDirty()
        }
        return newSplit
    }

    companion object {

        @Deprecated("please use the other makeSplitTxn call as the amounts will not be subject to floating point inaccuracies")
        @JvmStatic
        fun makeSplitTxn(
            parentTxn: ParentTxn,
            parentAmount: Long,
            rate: Double,
            account: Account,
            description: String?,
            txnId: Long,
            status: Byte
        ): SplitTxn {
            val splitTxn = SplitTxn(parentTxn)
            splitTxn.account = account
            // The split amount comes from rounding a floating-point product, which is the
            // inaccuracy the deprecation warns about.
            splitTxn.setAmount(-Math.round(parentAmount * rate), rate, parentAmount)
            splitTxn.description = description ?: ""
            splitTxn.oldTxnID = txnId
            splitTxn.status = status
            return splitTxn
        }

        @JvmStatic
        fun makeSplitTxn(
            parentTxn: ParentTxn,
            parentAmount: Long,
            splitAmount: Long,
            rate: Double,
            account: Account,
            description: String?,
            txnId: Long,
            status: Byte
        ): SplitTxn {
            val splitTxn = SplitTxn(parentTxn)
            splitTxn.account = account
            // The parent amount is negated before storage, matching the convention of the
            // two-argument setAmount.
            splitTxn.setAmount(splitAmount, rate, -parentAmount)
            splitTxn.description = description ?: ""
            splitTxn.oldTxnID = txnId
            splitTxn.status = status
            return splitTxn
        }
    }

    private inner class FlippedSplitTxn(
        override val parentTxn: ParentTxn,
        /**
         * The SplitTxn that created this FlippedSplitTxn
         */
        private val splitTxn: SplitTxn
    ) : Txn {

        override fun getOtherTxn(index: Int): AbstractTxn {
            return this.splitTxn
        }

        override val otherTxnCount: Int
            get() = 1

        override val value: Long
            // The flipped view reports the parent-side amount, with the opposite sign from the
            // split amount returned by getValue.
            get() = this.splitTxn.parentAmount // note this is not negated

        fun getRate(): Double {
            // This is the inverse of the split's rate; a split rate of 1.5 gives about 0.667.
            return 1 / this.splitTxn.getRate()
        }

        override fun isTransferTo(acct: Account?): Boolean {
            return this.splitTxn.account == acct
        }

        override val account: Account
            get() = this.parentTxn.account

        override val otherSideAccount: Account
            get() = this.splitTxn.account

        override val keywords: List<String>
            get() = this.parentTxn.keywords

        override fun getCheckNumAsInt(): Int {
            return this.parentTxn.getCheckNumAsInt()
        }

        override val checkNumber: String
            get() = this.parentTxn.checkNumber

        override val dateEntered: Long
            get() = this.parentTxn.dateEntered

        override val dateInt: Int
            get() = this.parentTxn.dateInt

        override val description: String
            get() = this.parentTxn.description

        override var clearedStatus: AbstractTxn.ClearedStatus
            get() = this.parentTxn.clearedStatus
            set(newStatus) {
            this.parentTxn.clearedStatus = newStatus
        }

        @Deprecated("Please use clearedStatus.character")
        override val statusChar: Char
            get() = parentTxn.clearedStatus.character

        override fun getParameter(key: String): String? {
            return this.parentTxn.getParameter(key)
        }

        override fun getParameter(key: String, defaultVal: String?): String? {
            // The default value is passed through, and the result is then asserted non-null; a
            // null default for a missing key would throw.
            return this.parentTxn.getParameter(key, defaultVal)!!
        }

        override fun getTaxDateInt(): Int {
            return this.parentTxn.getTaxDateInt()
        }

        override fun getTransferType(): String {
            return this.parentTxn.getTransferType()
        }

        override var isNew: Boolean
            get() = this.parentTxn.isNew
            set(isNew) {
            this.parentTxn.isNew = isNew
        }

        @Deprecated("Please use clearedStatus")
        override var status: Byte
            get() = this.parentTxn.status
            set(newValue) {
                this.parentTxn.status = newValue
            }
    }
}
