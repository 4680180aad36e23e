/*
 * Single-method callback receiving graph data; a lambda can implement it.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.reminders.review

fun interface ReminderReviewDataListener
{
	fun reminderDataUpdated(data: ReminderReviewTimeSeriesCollection.GraphData)
}
