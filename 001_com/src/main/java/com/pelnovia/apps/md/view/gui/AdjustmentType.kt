package com.pelnovia.apps.md.view.gui

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.util.DateUtil

/**
 * The balances an account's balance can be adjusted to: each gives the account's balance of that
 * kind, whether it counts future transactions, and (for the downloaded balance) the date it is as of.
 * resourceKey names its label in MDStrings.
 */
enum class AdjustmentType(val resourceKey: String) {
    CURRENT_BALANCE("rec_curr_bal"),
    BALANCE("balance"),
    CLEARED_BALANCE("cleared_balance"),
    DOWNLOADED_BALANCE("downloaded_balance");

    fun balanceOfAccount(account: Account): Long = when (this) {
        CURRENT_BALANCE -> account.getCurrentBalance()
        BALANCE -> account.balance
        CLEARED_BALANCE -> account.getClearedBalance()
        // An account with no downloaded transactions gives 0, so check canApplyTo before using
        // this kind.
        DOWNLOADED_BALANCE -> account.getDownloadedTxns()?.getOnlineLedgerBalance() ?: 0L
    }

    /**
     * Only BALANCE reports that it counts future-dated transactions.
     */
    fun includesFutureTransactions(): Boolean = this == BALANCE

    /** the downloaded balance applies only to accounts that have one */
    fun canApplyTo(account: Account): Boolean =
        this != DOWNLOADED_BALANCE || account.getDownloadedTxns()?.hasOnlineLedgerBalance() == true

    /** the date (yyyymmdd) the balance is as of, or null when it is the account's own balance */
    fun asOfDate(account: Account): Int? {
        if (this != DOWNLOADED_BALANCE) return null
        val txns = account.getDownloadedTxns() ?: return null
        if (!txns.hasOnlineLedgerBalance()) return null
        // The long date is turned into the int yyyymmdd form.
        return DateUtil.convertLongDateToInt(txns.getOnlineLedgerBalanceDate())
    }
}
