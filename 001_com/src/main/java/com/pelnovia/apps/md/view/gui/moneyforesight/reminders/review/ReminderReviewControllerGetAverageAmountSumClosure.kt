package com.pelnovia.apps.md.view.gui.moneyforesight.reminders.review

import com.zaltaria.pelnovia.model.Txn

/**
 * Selects a txn's value for the sum behind the average amount
 */
internal object ReminderReviewControllerGetAverageAmountSumClosure : (Txn) -> Long {

	/**
	 * The raw long value is returned with no sign change or currency conversion.
	 */
	override fun invoke(txn: Txn): Long {
		return txn.value
	}

}
