package com.pelnovia.apps.md.view.gui.moneyforesight.reminders.review

import com.zaltaria.pelnovia.model.Txn

/**
 * Matches txns applied directly to the category/account with the given UUID
 */
internal class ReminderReviewControllerCreateSuggesterRemindersForClosure(private val categoryId: String) : (Txn) -> Boolean {
	/**
	 * Only the split's own account is compared, not its parent transaction's account.
	 */
	override fun invoke(txn: Txn): Boolean = txn.account.uuid == categoryId
}
