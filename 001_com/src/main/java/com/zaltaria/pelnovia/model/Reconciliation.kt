/*
 * Stores one reconciliation record as a syncable item of an AccountBook, keeping each property
 * under a keyed parameter. Each setter removes its key when given null instead of storing a null
 * value, so a getter then returns null.
 */
package com.zaltaria.pelnovia.model

class Reconciliation(book: AccountBook) : PelnoviaSyncableItem(book) {
    /**
     * The date is kept as a long under "dt" and read back through getLongParameter.
     */
    var date: Long?
        get() = getLongParameter("dt")
        set(value) {
            if (value != null)
                setParameter("dt", value)
            else
                removeParameter("dt")
        }

    /**
     * The linked account is stored through setAccountParameter under the "account_id" key.
     */
    var account: Account?
        get() = getAccountParameter(null, "account_id", null)
        set(value) {
            setAccountParameter(null, "account_id", value)
        }

    /**
     * The four balance properties read straight from info but write through setParameter and
     * removeParameter, each under its own key.
     */
    var startingBalance: Long?
        get() = this.info.getLong("start_bal")
        set(value) {
            if (value != null)
                setParameter("start_bal", value)
            else
                removeParameter("start_bal")
        }

    var targetBalance: Long?
        get() = this.info.getLong("target_bal")
        set(value) {
            if (value != null)
                setParameter("target_bal", value)
            else
                removeParameter("target_bal")
        }

    var endingBalance: Long?
        get() = this.info.getLong("end_bal")
        set(value) {
            if (value != null)
                setParameter("end_bal", value)
            else
                removeParameter("end_bal")
        }

    var balanceAdjustment: Long?
        get() = this.info.getLong("bal_adjustment")
        set(value) {
            if (value != null)
                setParameter("bal_adjustment", value)
            else
                removeParameter("bal_adjustment")
        }

    companion object {
        const val SYNCABLE_TYPE_VALUE = "rec"
    }
}
