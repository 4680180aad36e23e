/*
 * Function object mapping each txn to the account recorded on its parent txn.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.reminders.review

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.Txn

internal object ReminderReviewControllerCreateSuggesterRemindersForParentAccountClosure : (Txn) -> Account {
	override fun invoke(txn: Txn): Account = txn.parentTxn.account
}
