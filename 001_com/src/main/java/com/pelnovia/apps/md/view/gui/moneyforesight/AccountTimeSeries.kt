/*
 * Keeps a running balance for one account in its own currency and in a reference currency, and
 * stores the reference balance after each added value as that date's chart point through the
 * inherited addOrUpdate. The inner series converts reference values back to the account currency.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import org.jfree.data.time.TimeSeries

internal class AccountTimeSeries(val account: Account, val referenceCurrency: CurrencyType) :
        AsyncTimeSeries(account.fullAccountName) {


    var accountBalanceInRefCurrency = 0.0
        private set
    var accountBalanceInAccountCurrency = 0.0
        private set
    /**
     * Converts the long amount before turning it into a double, and returns the converted
     * transaction amount, not the new balance. A second value on the same date replaces that
     * date's point with the later balance.
     */
    fun addTransactionValue(localDate: Int, transactionValueInAccountCurrency: Long): Double {
        this.accountBalanceInAccountCurrency += this.account.currencyType.getDoubleValue(
                transactionValueInAccountCurrency)

        val txnValueInRefCurrencyAsLong = CurrencyUtil.convertValue(transactionValueInAccountCurrency,
                account.currencyType, referenceCurrency)
        val txnValueInRefCurrencyAsDouble = referenceCurrency.getDoubleValue(txnValueInRefCurrencyAsLong)
        this.accountBalanceInRefCurrency += txnValueInRefCurrencyAsDouble
        this.addOrUpdate(ForesightGraphValue(localDate, this.accountBalanceInRefCurrency))

        return txnValueInRefCurrencyAsDouble
    }

    fun getAccountUUID(): String {
        return account.uuid
    }

    /**
     * Records the current balance as a point on the given date without changing it.
     */
    fun addZeroValueTransaction(localDate: Int) {
        this.addTransactionValue(localDate, 0)
    }

    fun getAccountBalanceInAccountCurrencyAsLong(): Long {
        return this.account.currencyType.getLongValue(this.accountBalanceInAccountCurrency)
    }

    internal inner class AccountCurrencyTimeSeries : TimeSeries(account.fullAccountName) {

        /**
         * Goes through the long form because CurrencyUtil.convertValue works on longs.
         */
        fun convertRefToAccountCurrencyValue(refCurrencyValue: Double): Double {
            val refCurrencyLongValue = referenceCurrency.getLongValue(refCurrencyValue)
            val convertedLongValue = CurrencyUtil.convertValue(refCurrencyLongValue, referenceCurrency,
                    account.currencyType)
            return account.currencyType.getDoubleValue(convertedLongValue)
        }

        fun getCurrencyType(): CurrencyType {
            return account.currencyType
        }
    }
}
