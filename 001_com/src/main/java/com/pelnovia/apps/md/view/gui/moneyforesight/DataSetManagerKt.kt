/*
 * Defines the account types matched by txnPredicate: a Txn passes only if its account's type is
 * expense, income, loan or liability.
 */
@file:JvmName("DataSetManagerKt")

package com.pelnovia.apps.md.view.gui.moneyforesight

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.Txn
import java.util.function.Predicate

val accountTypes = setOf(Account.AccountType.EXPENSE, Account.AccountType.INCOME, Account.AccountType.LOAN,
        Account.AccountType.LIABILITY)

val txnPredicate = Predicate<Txn> { accountTypes.contains(it.account.accountType) }
