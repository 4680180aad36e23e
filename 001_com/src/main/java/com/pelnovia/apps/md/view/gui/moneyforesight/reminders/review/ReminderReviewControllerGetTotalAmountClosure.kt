/*
 * Function object returning a txn's value, for use when totalling amounts.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.reminders.review

import com.zaltaria.pelnovia.model.Txn

internal object ReminderReviewControllerGetTotalAmountClosure : (Txn) -> Long {
	override fun invoke(txn: Txn): Long = txn.value
}
