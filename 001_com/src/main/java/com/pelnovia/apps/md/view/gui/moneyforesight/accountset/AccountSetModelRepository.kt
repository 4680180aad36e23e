/*
 * Stores the account sets as JSON in a parameter on the current account book's root account, and
 * loads them back when a book is opened. The repository owns the AccountSetViewModel that the
 * controller edits, and it saves on every property change that model fires. Blank or unparseable
 * stored text loads as an empty list.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.accountset

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AccountBook
import com.pelnovia.apps.md.controller.FeatureModuleContext
import com.pelnovia.apps.md.view.gui.moneyforesight.util.StringUtil

import java.util.stream.Stream

class AccountSetModelRepository(val featureModuleContext: FeatureModuleContext, val gson: Gson) {

    val accountSetViewModel: AccountSetViewModel = AccountSetViewModel()

    // Set while stored JSON that could not be parsed is loaded, so loading alone does not overwrite it.
    private var savedJsonUnreadable = false

    init {
        accountSetViewModel.addPropertyChangeListener {
            save()
        }
    }

    @Synchronized
    fun onAccountBookOpened() {
        // Without a current account book nothing is loaded, and the view model keeps its contents.
        val accountBook: AccountBook = featureModuleContext.getCurrentAccountBook() ?: return
        val accountSetModels = loadSavedAccountSetModel(accountBook)
        // If reset fires a property change, save() runs; when the stored text failed to parse, the
        // flag is already set at this point, so that save is skipped.
        accountSetViewModel.reset(accountSetModels)
        // The user's own edits are saved again.
        savedJsonUnreadable = false
    }

    private fun loadSavedAccountSetModel(accountBook: AccountBook): List<AccountSetModel> {
        val rootAccount: Account = accountBook.getRootAccount()
        val json = rootAccount.getParameter(KEY_SAVED_ACCOUNT_SETS)

        return if (StringUtil.isNullOrBlank(json)) {
            listOf<AccountSetModel>()
        } else try {
            val collectionType = object : TypeToken<List<AccountSetModel?>?>() {}.type
            // A parse failure is printed, flagged and turned into an empty list instead of being
            // passed on to the caller.
            gson.fromJson(json, collectionType)
        } catch (e: Exception) {
            System.err.println("Error parsing JSON for accountSets: $json")
            e.printStackTrace()
            savedJsonUnreadable = true
            listOf<AccountSetModel>()
        }
    }

    private fun save() {
        if (savedJsonUnreadable) return
        val accountBook: AccountBook = featureModuleContext.getCurrentAccountBook() ?: return
        val rootAccount = accountBook.getRootAccount()
        rootAccount.removeParameter(KEY_SAVED_ACCOUNT_SETS)
        // The whole current list is serialized on every save, replacing the stored value instead
        // of merging with it.
        val json = gson.toJson(accountSetViewModel.accountSets)
        rootAccount.setParameterNoNotify(KEY_SAVED_ACCOUNT_SETS, json)
    }

    fun accountSetModelStream(): Stream<AccountSetModel> {
        // Streams the view model's list as it is right now, not the stored JSON.
        return accountSetViewModel.accountSets.stream()
    }

    companion object {
        private const val KEY_SAVED_ACCOUNT_SETS = "moneyforesight.savedAccountSets"
    }
}
