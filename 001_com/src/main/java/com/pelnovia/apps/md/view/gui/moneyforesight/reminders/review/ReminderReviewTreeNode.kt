/*
 * Builds a tree of accounts that compares past transaction totals with past reminder totals for
 * each account, in the book's base currency. At construction each node looks up its own account's
 * amount and count by UUID in the two sum results. It then recursively builds nodes for the
 * included income and expense sub-accounts, keeping only those with a nonzero rolled-up total. The
 * WithSubAccounts totals and the differences are recomputed recursively over the kept children on
 * every access. Equality and hashing use only the account UUID.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.reminders.review

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.CurrencyUtil
import com.pelnovia.apps.md.view.gui.moneyforesight.transactions.AmountAndCount
import com.pelnovia.apps.md.view.gui.moneyforesight.transactions.TransactionSumResult
import java.util.function.Consumer

class ReminderReviewTreeNode(
    account: Account,
    pastTxnSumResult: TransactionSumResult,
    pastReminderSumByAccountId: TransactionSumResult,
    includedCategoryIds: Set<String>
) {

    val account: Account

    private val childNodes = mutableListOf<ReminderReviewTreeNode>()

    private val pastTxnAmountAndCount: AmountAndCount
    private val pastReminderAmountAndCount: AmountAndCount
    private val pastTxnSum: Double
    private val pastReminderSum: Double

    init {
        this.account = account
        this.pastTxnAmountAndCount = pastTxnSumResult.getAmountAndCountBy(account.uuid)
        this.pastReminderAmountAndCount = pastReminderSumByAccountId.getAmountAndCountBy(account.uuid)

        // These are doubles in the account's own currency; conversion to the base currency is
        // deferred to the getters.
        this.pastTxnSum = txnSum(pastTxnAmountAndCount)
        this.pastReminderSum = txnSum(pastReminderAmountAndCount)

        // only included income/expense sub-accounts that have any transaction or reminder amount
        childNodes.addAll(account.subAccounts.asSequence()
            .filter { includedCategoryIds.contains(it.uuid) }
            .filter { isExpenseOrIncomeAccount(it) }
            .map {
                // Each child subtree is fully built before the total filter runs. A sub-account
                // with no own amount is still kept when a kept descendant has one. A child whose
                // rolled-up totals net to exactly 0.0, for example +5.0 and -5.0 from its
                // descendants, is dropped.
                ReminderReviewTreeNode(
                    it,
                    pastTxnSumResult,
                    pastReminderSumByAccountId,
                    includedCategoryIds
                )
            }
            .filter { sub -> sub.reminderSumWithSubAccountsInBaseCurrency != 0.0 || sub.txnSumWithSubAccountsInBaseCurrency != 0.0 })

    }

    private fun isExpenseOrIncomeAccount(it: Account) =
        it.accountType == Account.AccountType.EXPENSE || it.accountType == Account.AccountType.INCOME

    private fun txnSum(amountAndCount: AmountAndCount) = account.currencyType.getDoubleValue(amountAndCount.amount)

    val childCount: Int
        get() = childNodes.size

    /**
     * An out-of-range index gives null instead of an exception.
     */
    fun getChild(index: Int): Any? {
        if (index < 0 || index >= childNodes.size) {
            return null
        }
        return childNodes[index]
    }


    /**
     * Two nodes for the same account compare equal even if they were built from different sum
     * results; getIndexOfChild depends on this.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        val that = other as ReminderReviewTreeNode
        return account.uuid == that.account.uuid
    }

    override fun hashCode(): Int {
        return account.uuid.hashCode()
    }

    override fun toString(): String {
        return account.accountName
    }

    fun getAccountUuid(): String {
        return account.uuid
    }

    /**
     * Covers this node and its kept descendants only; sub-accounts filtered out during
     * construction are not included.
     */
    fun getAccountUuidsIncludingDescendants(): Set<String> {
        val set: MutableSet<String> = HashSet()
        set.add(getAccountUuid())
        childNodes.forEach { childNode: ReminderReviewTreeNode ->
            set.addAll(
                childNode.getAccountUuidsIncludingDescendants()
            )
        }
        return set
    }

    fun getIndexOfChild(child: ReminderReviewTreeNode): Int {
        return childNodes.indexOf(child)
    }

    val txnSumInBaseCurrency: Double
        get() = getAmountInBaseCurrency(pastTxnSum)

    /**
     * Walks the whole subtree on every call, so the cost grows with its size.
     */
    val txnSumWithSubAccountsInBaseCurrency: Double
        get() {
            var sum = txnSumInBaseCurrency
            for (child in childNodes) {
                sum += child.txnSumWithSubAccountsInBaseCurrency
            }
            return sum
        }

    val reminderSumInBaseCurrency: Double
        get() = getAmountInBaseCurrency(pastReminderSum)

    val reminderSumWithSubAccountsInBaseCurrency: Double
        get() {
            var sum = reminderSumInBaseCurrency
            for (child in childNodes) {
                sum += child.reminderSumWithSubAccountsInBaseCurrency
            }
            return sum
        }

    private fun getAmountInBaseCurrency(amount: Double): Double {
        return convertToBaseCurrency(amount)
    }

    private fun convertToBaseCurrency(accountCurrencyAmount: Double): Double {
        // The amount goes from a double to a long in the account currency, is converted by
        // CurrencyUtil, and then goes back to a double in the base currency.
        val baseCurrency = baseCurrency
        val accountCurrency = accountCurrency
        val accountCurrencyAmountLong = accountCurrency.getLongValue(accountCurrencyAmount)
        val baseCurrencyAmountAsLong = CurrencyUtil.convertValue(accountCurrencyAmountLong, accountCurrency, baseCurrency)
        return baseCurrency.getDoubleValue(baseCurrencyAmountAsLong)
    }

    private val accountCurrency: CurrencyType
        get() = account.currencyType

    /**
     * Resolved through the root account's book, so every node in one tree converts into the same
     * currency.
     */
    val baseCurrency: CurrencyType
        get() = account.getRootAccount().book.currencies.baseType

    /**
     * Positive when actual transactions exceed reminders; for example, 120.0 spent against 100.0
     * reminded gives 20.0.
     */
    val diffInBaseCurrency: Double
        get() = txnSumInBaseCurrency - reminderSumInBaseCurrency

    val diffWithSubAccountsInBaseCurrency: Double
        get() = txnSumWithSubAccountsInBaseCurrency - reminderSumWithSubAccountsInBaseCurrency

    /**
     * Pre-order depth-first: each child is passed before its own descendants, and this node itself
     * is never passed.
     */
    fun visitChildren(visitor: Consumer<ReminderReviewTreeNode>) {
        childNodes.forEach { childNode ->
            visitor.accept(childNode)
            childNode.visitChildren(visitor)
        }
    }

    /**
     * Counts this account only, not its sub-accounts.
     */
    val txnCount: Long
        get() = pastTxnAmountAndCount.count

    /**
     * Returns the backing list itself, so it always reflects this node's children.
     */
    fun getChildren(): List<ReminderReviewTreeNode> {
        return childNodes
    }
}
