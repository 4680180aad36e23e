/*
 * Keeps the set of chosen income and expense category ids and turns it into lists of included and
 * excluded categories. It does this by combining predicates and passing them to AccountHelper.
 * Both lists leave out inactive accounts and every account that is not an income or expense
 * category.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.categories

import com.zaltaria.pelnovia.model.Account
import com.pelnovia.apps.md.view.gui.moneyforesight.account.AccountHelper
import java.util.function.Predicate

class CategorySelection(val accountHelper: AccountHelper) {

    /**
     * By default, include everything.
     */
    private val includedCategoryIds = HashSet<String>()
    /**
     * The set may hold ids of inactive accounts or of other account types; the other predicates
     * filter those out in included() and excluded().
     */
    private val includedCategoryId = Predicate<Account> { acct -> acct.uuid in includedCategoryIds }
    private val isActive: Predicate<Account> = Predicate { acct: Account -> !acct.accountIsInactive }
    private val isIncome: Predicate<Account> = Predicate { acct: Account -> acct.accountType == Account.AccountType.INCOME }
    private val isExpense: Predicate<Account> = Predicate { acct: Account -> acct.accountType == Account.AccountType.EXPENSE }

    init {
        includeEverything()
    }

    fun includeEverything() {
        // Adds to the current set without clearing it, so any ids already present stay in it.
        accountHelper.getAccountStream(isActive.and(isIncome.or(isExpense)))
            .forEach { acct -> includedCategoryIds.add(acct.uuid) }
    }

    fun included(): List<Account> {
        return accountHelper.getAccounts(includedCategoryId.and(isActive).and(isExpense.or(isIncome)))
    }

    fun excluded(): List<Account> {
        // Gives the active income and expense categories whose uuid is not in the set.
        return accountHelper.getAccounts(includedCategoryId.negate().and(isActive).and(isExpense.or(isIncome)))
    }

    fun setIncludedCategoryIds(includedCategoryIds: Set<String>?) {
        this.includedCategoryIds.clear()
        // A null argument leaves the set empty, so included() returns nothing and excluded()
        // returns every active category.
        includedCategoryIds?.let { this.includedCategoryIds.addAll(includedCategoryIds) }
    }

    fun getIncludedCategoryIds(): List<String> {
        // Returns a copy, so changing the result does not change the selection.
        return ArrayList(includedCategoryIds)
    }
}
