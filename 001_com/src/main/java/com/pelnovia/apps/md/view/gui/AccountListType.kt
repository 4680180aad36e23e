/*
 * Maps each of the two list kinds, accounts or categories, to the strings, action context,
 * creatable account types and display filter that a list window needs. Every member is a when over
 * this, so adding a constant means extending each branch before the code compiles.
 */
package com.pelnovia.apps.md.view.gui

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AcctFilter
import com.pelnovia.apps.md.controller.ActionContextType

enum class AccountListType {
    accounts,
    categories;

    fun tooltipForEdit(strings: MDStrings): String = when (this) {
        accounts -> strings.edit_acct___
        categories -> strings.edit_category___
    }

    fun tooltipForDelete(strings: MDStrings): String = when (this) {
        accounts -> strings.delete_acct___
        categories -> strings.delete_cat___
    }

    fun tooltipForCreate(strings: MDStrings): String = when (this) {
        accounts -> strings.create_acct
        categories -> strings.create_cat
    }

    fun windowTitle(strings: MDStrings): String = when (this) {
        accounts -> strings.accounts
        categories -> strings.categories
    }

    fun hideInactiveTitle(strings: MDStrings): String = when (this) {
        accounts -> strings.hide_inactive_accounts
        categories -> strings.hide_inactive_categories
    }

    fun showInactiveTitle(strings: MDStrings): String = when (this) {
        accounts -> strings.show_inactive_accounts
        categories -> strings.show_inactive_categories
    }

    /**
     * Types offered when creating a new entry. The accounts branch leaves out SECURITY, although
     * the accountTypesToShow filter below accepts it, so securities are listed but not in this
     * creation list.
     */
    val newAccountTypes get() = when (this) {
        accounts -> listOf(
                Account.AccountType.BANK,
                Account.AccountType.CREDIT_CARD,
                Account.AccountType.INVESTMENT,
                Account.AccountType.ASSET,
                Account.AccountType.LIABILITY,
                Account.AccountType.LOAN)
        categories -> listOf(Account.AccountType.INCOME, Account.AccountType.EXPENSE)
    }

    val actionContextType get() = when (this) {
        accounts -> ActionContextType.account_list
        categories -> ActionContextType.category_list
    }

    /**
     * Array form of newAccountTypes, built fresh from the list on each call.
     */
    fun getNewAccountTypesArray(): Array<Account.AccountType> = newAccountTypes.toTypedArray()

    /**
     * A new filter object is built on each read. Both branches format by indentedName and differ
     * only in which accounts match.
     */
    val accountTypesToShow: AcctFilter
        get() = when (this) {
            accounts -> object : AcctFilter {
                override fun matches(acct: Account?): Boolean {
                    // A null account never matches.
                    if (acct == null) {
                        return false
                    }
                    // Accepts only the seven listed asset and liability types. INCOME, EXPENSE and
                    // any other type fall through to false.
                    return when (acct.accountType) {
                        Account.AccountType.BANK,
                        Account.AccountType.CREDIT_CARD,
                        Account.AccountType.INVESTMENT,
                        Account.AccountType.SECURITY,
                        Account.AccountType.ASSET,
                        Account.AccountType.LIABILITY,
                        Account.AccountType.LOAN ->
                            true
                        else ->
                            false
                    }
                }

                override fun format(acct: Account): String {
                    return acct.indentedName
                }
            }
            categories -> object : AcctFilter {
                override fun matches(acct: Account?): Boolean {
                    // Category membership comes from the type's own isCategory flag rather than
                    // from a fixed list.
                    return acct != null && acct.accountType.isCategory
                }

                override fun format(acct: Account): String {
                    return acct.indentedName
                }
            }
        }
}
