/*
 * Walks an AccountBook's account tree to build lists of accounts sorted by name and filtered by
 * type or predicate, and stores per-account forecast data on the accounts themselves. Markers and
 * credit card reminder info are kept as Gson JSON in account parameters. Every write of that JSON
 * notifies the matching listeners. Chart colours are kept as an integer preference, where 0 means
 * no colour. Adding a marker reads the stored list, appends to a copy and writes the whole list
 * back.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.account

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AccountBook
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.accountmarker.AccountMarkerInfo
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.ccreminder.CreditCardReminderInfo
import com.pelnovia.apps.md.view.gui.moneyforesight.gson.ForesightGson
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.Colors
import com.pelnovia.apps.md.view.gui.moneyforesight.util.StringUtil
import com.pelnovia.awt.graph.ColorEnumerator
import java.awt.Color
import java.util.concurrent.CopyOnWriteArrayList
import java.util.function.Predicate
import java.util.stream.Collectors
import java.util.stream.Stream

/**
 * Holds no account data of its own; every read goes back to the book or to the account's
 * parameters, so results reflect the current tree.
 */
class AccountHelper(val book: AccountBook) {

    private val accountNameComparator = AccountNameComparator()
    private val gson: Gson = ForesightGson.GSON
    private val markerUpdateListeners: MutableList<MarkerUpdateListener> = CopyOnWriteArrayList()
    private val creditCardReminderUpdateListeners: MutableList<CreditCardReminderUpdateListener> = CopyOnWriteArrayList()

    /**
     * Filled once in init; used by getForecastableAccounts to choose which account types are
     * walked and returned.
     */
    private val forecastableAccountTypes = HashSet<Account.AccountType>()

    private val creditCardAccountTypes = HashSet<Account.AccountType>()
    private val bankAccountTypes = HashSet<Account.AccountType>()

    init {
        forecastableAccountTypes.add(Account.AccountType.ASSET)
        forecastableAccountTypes.add(Account.AccountType.BANK)
        forecastableAccountTypes.add(Account.AccountType.CREDIT_CARD)
        forecastableAccountTypes.add(Account.AccountType.LIABILITY)
        forecastableAccountTypes.add(Account.AccountType.LOAN)
        forecastableAccountTypes.add(Account.AccountType.INVESTMENT)
        creditCardAccountTypes.add(Account.AccountType.CREDIT_CARD)
        bankAccountTypes.add(Account.AccountType.BANK)
    }

    /**
     * Accounts are taken in name order, so the first uncoloured account by name gets the
     * enumerator's first colour. Accounts that already have a colour are skipped and keep it.
     * setAccountColor saves local storage once for each account coloured.
     */
    fun applyDefaultAccountColors() {
        // only as many uncoloured accounts as there are default chart colours
        val accountsWithNoColor = getForecastableAccounts()
                .stream()
                .filter { getColorFor(it) == null }
                .limit(Colors.DEFAULT_CHART_COLORS.size.toLong())
                .toList()

        val colors = ColorEnumerator()

        for (i in accountsWithNoColor.indices) {
            val account = accountsWithNoColor[i]
            setAccountColor(account, colors.nextColor())
        }
    }

    /**
     * Only active accounts are returned, and only those reached through a chain of matching active
     * parents.
     */
    fun getForecastableAccounts() = getAccounts(forecastableAccountTypes)

    fun getActiveCreditCardAccounts() = getAccounts(creditCardAccountTypes)

    /**
     * Results are sorted only after the whole walk, so the sorted order does not follow the tree.
     */
    private fun getAccounts(accountTypes: Set<Account.AccountType>): List<Account> {
        val accounts: MutableList<Account> = ArrayList()
        addSubAccounts(book.getRootAccount(), accounts, accountTypes)
        accounts.sortWith(accountNameComparator)
        return accounts
    }

    fun getAllAccounts() = getAccounts({ true }, false)

    fun getAccounts(accountPredicate: Predicate<Account>) = getAccounts(accountPredicate, false)

    fun getAllAccounts(includeRootAccount: Boolean) = getAccounts({ true }, includeRootAccount)

    /**
     * The root is added before sorting, so where it ends up in the list depends on the name
     * comparator rather than being first.
     */
    private fun getAccounts(accountPredicate: Predicate<Account>, includeRootAccount: Boolean): List<Account> {
        val accounts: MutableList<Account> = ArrayList()
        val rootAccount = book.getRootAccount()

        if (includeRootAccount) {
            accounts.add(rootAccount)
        }

        addSubAccounts(rootAccount, accounts, accountPredicate)
        accounts.sortWith(accountNameComparator)
        return accounts
    }

    /**
     * Same walk and sort as getAccounts(predicate), handed back as a stream over a fresh list.
     */
    fun getAccountStream(accountPredicate: Predicate<Account>): Stream<Account> {
        val accounts: MutableList<Account> = ArrayList()
        addSubAccounts(book.getRootAccount(), accounts, accountPredicate)
        accounts.sortWith(accountNameComparator)
        return accounts.stream()
    }

    /**
     * Descends only into accounts that match and are active, so a matching account below an
     * inactive or non-matching parent is never returned. For example, a BANK account nested under
     * an INCOME account is left out.
     */
    private fun addSubAccounts(parentAcct: Account, accounts: MutableList<Account>, accountTypes: Set<Account.AccountType>) {
        val sz = parentAcct.getSubAccountCount()
        for (i in 0 until sz) {
            // Null sub-account slots are skipped rather than ending the loop.
            val acct = parentAcct.getSubAccount(i) ?: continue
            val accountType = acct.accountType
            if (accountTypes.contains(accountType) && !acct.accountIsInactive) {
                accounts.add(acct)
                addSubAccounts(acct, accounts, accountTypes)
            }
        }
    }

    /**
     * Unlike the type-based walk, this one recurses into every child whether or not it passed the
     * predicate, so matches at any depth are found.
     */
    private fun addSubAccounts(parentAcct: Account, accounts: MutableList<Account>, accountPredicate: Predicate<Account>) {
        val sz = parentAcct.getSubAccountCount()
        for (i in 0 until sz) {
            val acct = parentAcct.getSubAccount(i) ?: continue

            if (accountPredicate.test(acct)) {
                accounts.add(acct)
            }

            addSubAccounts(acct, accounts, accountPredicate)
        }
    }

    fun getColorForAccountUuid(accountUuid: String?): Color? {
        return getAccountByUUID(accountUuid)?.let { getColorFor(it) }
    }

    /**
     * Returns an empty list when the parameter is absent or blank, and also when parsing throws. A
     * caller cannot tell "no markers" from "unreadable markers".
     */
    fun getMarkersForAccount(account: Account): List<AccountMarkerInfo> {
        val rawMarkersString = account.getParameter(PARAM_NAME_ACCOUNT_MARKERS)

        if (rawMarkersString == null || rawMarkersString.isBlank()) {
            return emptyList()
        }

        return try {
            val collectionType = object : TypeToken<List<AccountMarkerInfo>>() {}.type

            val tempResult: List<AccountMarkerInfo> = gson.fromJson(rawMarkersString, collectionType)
            // Copied into an ArrayList so callers get their own list rather than the one Gson
            // built.
            ArrayList(tempResult)
        } catch (e: Exception) {
            e.printStackTrace()

            emptyList()
        }
    }

    /**
     * If the stored JSON cannot be parsed, it reads as empty. The rewrite then stores only the new
     * marker.
     */
    fun addMarkerToAccount(marker: AccountMarkerInfo, account: Account) {
        val accountMarkers = getMarkersForAccount(account)
        val tempList = ArrayList(accountMarkers)
        tempList.add(marker)
        updateAccountMarkers(account, tempList)
    }

    /**
     * Replaces the stored list entirely. Listeners run only after setParameter succeeds. A
     * serialization failure is printed and nobody is notified.
     */
    fun updateAccountMarkers(account: Account, markers: List<AccountMarkerInfo>) {
        try {
            val json = gson.toJson(markers)
            account.setParameter(PARAM_NAME_ACCOUNT_MARKERS, json)
            notifyMarkerUpdateListeners(account)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun addMarkerUpdateListener(listener: MarkerUpdateListener) {
        markerUpdateListeners.add(listener)
    }

    fun addCreditCardReminderUpdateListener(listener: CreditCardReminderUpdateListener) {
        creditCardReminderUpdateListeners.add(listener)
    }

    /**
     * The copy-on-write list iterates over a snapshot. A listener added during a notification is
     * not called until the next update.
     */
    private fun notifyMarkerUpdateListeners(account: Account) {
        for (listener in markerUpdateListeners) {
            listener.accountMarkersUpdated(account)
        }
    }

    private fun notifyCreditCardReminderUpdateListeners(account: Account) {
        for (listener in creditCardReminderUpdateListeners) {
            listener.reminderUpdated(account)
        }
    }

    /**
     * UUIDs the book cannot resolve are dropped. The remaining accounts keep the input order and
     * are not sorted.
     */
    fun getAccountsForUUIDs(accountUUIDs: List<String>?): List<Account> {
        if (accountUUIDs == null) {
            return emptyList()
        }

        return accountUUIDs.mapNotNull { book.getAccountByUUID(it) }
    }

    fun getAccountByUUID(accountUUID: String?): Account? {
        return if (accountUUID == null) {
            null
        } else book.getAccountByUUID(accountUUID)
    }


    fun getActiveBankAccounts(): List<Account> {
        return getAccounts(bankAccountTypes)
    }

    /**
     * Overwrites any earlier reminder for this account. Listeners are told only after the
     * parameter is set.
     */
    fun updateCreditCardReminder(creditCardAccount: Account, creditCardReminderInfo: CreditCardReminderInfo) {
        try {
            val json = gson.toJson(creditCardReminderInfo)
            creditCardAccount.setParameter(CREDIT_CARD_REMINDER_INFO, json)
            notifyCreditCardReminderUpdateListeners(creditCardAccount)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Yields null both for a missing or blank parameter and for JSON that fails to parse.
     */
    fun getCreditCardReminderInfo(creditCardAccount: Account): CreditCardReminderInfo? {
        val reminderInfoJson = creditCardAccount.getParameter(CREDIT_CARD_REMINDER_INFO)
        return if (StringUtil.isNullOrBlank(reminderInfoJson)) {
            null
        } else convertReminderInfoJson(reminderInfoJson!!)
    }

    private fun convertReminderInfoJson(reminderInfoJson: String): CreditCardReminderInfo? {
        return try {
            gson.fromJson(reminderInfoJson, CreditCardReminderInfo::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Same object as book; kept as a separate property so callers can read the book under this
     * name.
     */
    val currentAccountBook: AccountBook
        get() = book

    companion object {
        private const val PARAM_NAME_COLOR = "moneyforesight.account.color"
        private const val PARAM_NAME_ACCOUNT_MARKERS = "moneyforesight.account.markers"
        private const val CREDIT_CARD_REMINDER_INFO = "moneyforesight.creditcardreminder.info"

        @JvmStatic
        fun getUUIDsFrom(accounts: Collection<Account>?): Set<String> {
            if (accounts == null) {
                return emptySet()
            }

            return accounts.stream()
                    .map { it.uuid }
                    .collect(Collectors.toSet())
        }

        @JvmStatic
        fun getDisplayNameFor(accountType: Account.AccountType): String {
            return when (accountType) {
                Account.AccountType.BANK -> "Bank"
                Account.AccountType.ASSET -> "Asset"
                Account.AccountType.CREDIT_CARD -> "Credit Card"
                Account.AccountType.EXPENSE -> "Expense"
                Account.AccountType.INCOME -> "Income"
                Account.AccountType.INVESTMENT -> "Investment"
                Account.AccountType.LOAN -> "Loan"
                Account.AccountType.LIABILITY -> "Liability"
                Account.AccountType.ROOT -> "Root"
                Account.AccountType.SECURITY -> "Security"
                else -> accountType.name
            }
        }

        @JvmStatic
        fun getColorFor(account: Account): Color? {
            val rgbValue = account.getPreferenceInt(PARAM_NAME_COLOR, 0)
            // 0 is both the default and the "unset" value. A stored value of exactly 0 therefore
            // reads as no colour.
            return if (rgbValue == 0) {
                null
            } else Color(rgbValue)
        }

        @JvmStatic
        fun setAccountColor(account: Account, color: Color?) {
            if (color == null) {
                // The cast picks the String overload so that passing null clears the preference.
                account.setPreference(PARAM_NAME_COLOR, null as String?)
            } else {
                account.setPreference(PARAM_NAME_COLOR, color.rgb)
            }
            // Saving happens on each call when the book has local storage. Without it, the
            // preference change is not saved here.
            val localStorage = account.book.localStorage
            localStorage?.save()
        }
    }

    interface MarkerUpdateListener {
        fun accountMarkersUpdated(account: Account)
    }

    interface CreditCardReminderUpdateListener {
        fun reminderUpdated(account: Account)
    }
}
