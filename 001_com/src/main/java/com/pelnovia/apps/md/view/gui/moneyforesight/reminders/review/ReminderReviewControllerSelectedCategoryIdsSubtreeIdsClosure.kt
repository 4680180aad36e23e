/*
 * Expands a tree node into a stream of its own account UUIDs plus those of its descendants.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.reminders.review

import java.util.stream.Stream

internal object ReminderReviewControllerSelectedCategoryIdsSubtreeIdsClosure : (ReminderReviewTreeNode) -> Stream<out String> {
	override fun invoke(node: ReminderReviewTreeNode): Stream<out String> = node.getAccountUuidsIncludingDescendants().stream()
}
