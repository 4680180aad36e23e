/*
 * Collects transactions that pass a predicate into per-account sums and counts, plus overall
 * positive and negative totals in the book's base currency. accept puts each transaction into a
 * concurrent map keyed by account UUID and into two atomic totals. getResult copies these into a
 * TransactionSumResult, and clear resets everything so the instance can be reused. Per-account
 * sums stay in the account's own currency, while only the two totals are converted.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.transactions

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.zaltaria.pelnovia.model.Txn

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.atomic.AtomicLong
import java.util.function.Predicate
import java.util.stream.Collectors

class TransactionSumAccumulator @JvmOverloads constructor(
    private val txnPredicate: Predicate<Txn> = Predicate { true }
) {

    private final val txnSumByAccountId: ConcurrentMap<String, AmountAndCountAccumulator> = ConcurrentHashMap()

    private final val negativeAmountTotal = AtomicLong()
    private final val positiveAmountTotal = AtomicLong()

    fun accept(txn: Txn) {
        val testResult = txnPredicate.test(txn)
        if (testResult) {
            val account = txn.account
            val accountUuid = account.uuid
            val value: Long = txn.value
            val sum = getOrCreateSumFor(accountUuid)
            sum.add(value)

            val amountInBaseCurrency = convertToBaseCurrency(account, value)

            // A zero value is still counted for its account but adds to neither total.
            if (value < 0) {
                negativeAmountTotal.addAndGet(amountInBaseCurrency)
            }
            if (value > 0) {
                positiveAmountTotal.addAndGet(amountInBaseCurrency)
            }
        }
    }

    // Returns the existing sum or tries to insert a new one; if another thread inserted first,
    // putIfAbsent returns that instance, so both threads share one accumulator.
    private fun getOrCreateSumFor(accountId: String): AmountAndCountAccumulator {
        val existingSum = txnSumByAccountId.get(accountId)
        if (existingSum != null) {
            return existingSum
        } else {
            val newSum = AmountAndCountAccumulator()
            val sumCreatedByDifferentThread = txnSumByAccountId.putIfAbsent(accountId, newSum)
            return sumCreatedByDifferentThread ?: newSum
        }
    }

    fun getResult(): TransactionSumResult {
        txnSumByAccountId.entries
            .stream()
            .collect(Collectors.toMap(
                { it.key },
                { it.value.result()})
            ).run {
                return TransactionSumResult(this, positiveAmountTotal.get(), negativeAmountTotal.get())
            }
    }

    fun clear() {
        txnSumByAccountId.clear()

        positiveAmountTotal.set(0)
        negativeAmountTotal.set(0)
    }

    // Uses the base currency of the book that owns the account's root account.
    private fun convertToBaseCurrency(account: Account, accountCurrencyAmount: Long): Long {
        val baseCurrency = account.getRootAccount().book.currencies.baseType
        val accountCurrency = account.currencyType
        val baseCurrencyAmountAsLong =
            CurrencyUtil.convertValue(accountCurrencyAmount, accountCurrency, baseCurrency)
        return baseCurrencyAmountAsLong
    }
}
