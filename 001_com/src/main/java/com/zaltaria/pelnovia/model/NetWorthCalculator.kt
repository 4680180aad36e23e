package com.zaltaria.pelnovia.model

import com.zaltaria.util.AppDebug
import com.zaltaria.util.AppLogger
import com.zaltaria.util.DateUtil
import kotlin.jvm.JvmField
import kotlin.jvm.JvmOverloads

/**
 * An object that calculates net worth for different balance types and dates.
 */
class NetWorthCalculator(
    private val book: AccountBook,
    currency: CurrencyType
) {
    /**
     * Reset to zero, and replaced with a fresh instance, on each calculateTotal call; callers get
     * a duplicate so they never hold this live object.
     */
    private var total: TotalAmount = TotalAmount(currency)
    var hasBeenCalculated: Boolean = false
        private set

    /**
     * The date you want to use to calculate net worth, in Pelnovia's invented
     * numeric date format (i.e. January 10, 2022 would be 20220110).  Leave null
     * (or set to today's date) to indicate you want to calculate net worth using today's
     * balances.
     */
    var asOfDate: Int? = null
        set(value) {
            field = value
            // Any change to a calculation parameter clears the total and marks it uncalculated, so
            // a stale result is never reported as current.
            resetTotal()
        }

    /** Set this to control which balance type is used to calculate net worth. */
    var balanceType = Account.BalanceType.CURRENT
        set(value) {
            field = value
            resetTotal()
        }

    /** Set this to true to ignore the account specific Include In Net Worth flags */
    var ignoreAccountSpecificNetWorthFlags: Boolean = false
        set(value) {
            field = value
            resetTotal()
        }
    var excludeChildrenOfExcludedParents: Boolean = true
        set(value) {
            field = value
            resetTotal()
        }

    val accountFilter: AcctFilter = object: AcctFilter {
        override fun matches(acct: Account?): Boolean {
            if (acct == null) return false
            // Ineligible accounts are never counted, even when the per-account flags are ignored.
            if (!acct.isAccountNetWorthEligible) {
                return false
            }
            if (ignoreAccountSpecificNetWorthFlags) {
                return true
            }
            if (!acct.includeInNetWorth) {
                return false
            }
            if (excludeChildrenOfExcludedParents) {
                // An ancestor only excludes its descendants if it is itself net-worth eligible and
                // has the flag off; ineligible ancestors do not hide their children.
                for (ancestor in acct.ancestors) {
                    if (ancestor.isAccountNetWorthEligible && !ancestor.includeInNetWorth) {
                        return false
                    }
                }
            }
            return true
        }

        override fun format(acct: Account): String {
            return acct.getFullAccountName()
        }

    }

    constructor(book: AccountBook) : this(book, book.currencies.baseType)

    private fun resetTotal() {
        hasBeenCalculated = false
        total.amount = 0L
    }

    /**
     * Get/Set the currency to use to return the total.  Note that each account
     * may be in a different currency so when the totals are rolled together, they will
     * first be converted to this currency before being added to the total.
     */
    var currency: CurrencyType
        get() = total.currency
        /**
         * Sets the currency to use for the calculation, converting the total from the old currency to the new currency.
         */
        set(currency) { total = total.convertToCurrency(currency) }

    /**
     * Calculate the net worth given current settings.
     */
    @JvmOverloads
    fun calculateTotal(highlightInLog: Boolean = false): TotalAmount {
        total = TotalAmount(total.currency, 0)
        // A date equal to today becomes null, so today's date and no date both use the live
        // balances of the chosen balance type.
        val asOfDate = DateUtil.getNullIfToday(DateUtil.getValidYYYYMMDD(this.asOfDate))
        for (acct in AccountUtil.getAccountIterator(book)) {
            if (!accountFilter.matches(acct)) {
                // not an account that we want to include in our calculations ...
                continue
            }
            if (asOfDate == null) {
                val acctBal = acct.getBalance(balanceType)
                total.incrementBy(acctBal, acct.currencyType)
            } else {
                // With a past or future date, balanceType is not used; the dated balance is taken
                // and converted to the total currency using rates as of that date.
                val acctBal = AccountUtil.getBalanceAsOfDate(book, acct, asOfDate, true)
                total.incrementBy(acctBal, acct.currencyType, asOfDate)
            }
        }
        hasBeenCalculated = true
        if (LOG.isEnabled) {
            val highlight = if (highlightInLog) {">>>"} else {"   "}
            val dateStr = asOfDate?.toString() ?: "<today> (${DateUtil.strippedDateInt})"
            LOG.log(highlight + " Calculated Net Worth: (" + total.currency.prefix + " " + total.currency.idString + ") " + total.currency.format(total.amount, '.')
                    + "  (parameters: Balance type: '" + balanceType + "' " + dateStr + ", ignore account specific Net Worth flags: " + ignoreAccountSpecificNetWorthFlags + ", exclude children of excluded parent accounts: " + excludeChildrenOfExcludedParents + ", asOfDate: " + dateStr + ")")
            if (!ignoreAccountSpecificNetWorthFlags) {
                var countExcluded = 0
                LOG.log("   --- accounts with specific Net Worth exclusion flag set:\n")
                /*
                 * log the names and acct type of accts with specific NetWorth exclusion flag enabled
                 */
                val iterateAccounts = AccountUtil.allMatchesForSearch(book, AcctFilter.ALL_ACCOUNTS_FILTER)
                for (acct in iterateAccounts) {
                    // Lists only eligible accounts the filter rejects, i.e. those dropped by their
                    // own or an ancestor's exclusion flag.
                    if (acct.isAccountNetWorthEligible && !accountFilter.matches(acct)) {
                        countExcluded++
                        LOG.log("      type: " + acct.getAccountType() + " name: '" + acct.getFullAccountName() + "'")
                    }
                }
                if (countExcluded < 1) {
                    LOG.log("      <none>")
                }
            }
            LOG.log("---------------------------------------------")
        }
        // Returns a copy so a later recalculation or currency change does not alter a result
        // already handed out.
        return total.duplicate()
    }

    override fun toString(): String {
        return AppDebug.ALL.stringForObject(this)
    }

    companion object {
        @JvmField
        var LOG: AppLogger = AppDebug.logger("networth").friendlyName("Net Worth Calculations").setEnabled(false, false)
                .setTimestamps(false).also { it.includeInEnableAll = false }
    }
}
