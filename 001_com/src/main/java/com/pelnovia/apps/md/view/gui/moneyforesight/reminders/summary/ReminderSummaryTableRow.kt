/*
 * Holds one reminder summary row and derives weekly and monthly averages from the yearly average.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.reminders.summary

import com.zaltaria.pelnovia.model.Account

class ReminderSummaryTableRow(
    val reminderName: String,
    val account: Account,
    val initialDate: Int,
    val lastDate: Int,
    val yearlyAverage: Double) {

    val accountName = account.getFullAccountName()

    /**
     * Scales the yearly figure by 7/365, so a yearly average of 365.0 gives 7.0.
     */
    val weeklyAverage = yearlyAverage / 365 * 7

    val monthlyAverage = yearlyAverage / 12
}
