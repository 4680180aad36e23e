package com.pelnovia.apps.md.view.gui.moneyforesight

import com.zaltaria.pelnovia.model.Reminder
import java.util.Calendar

/**
 * Filters reminders to only those that occur on the given date and have not been acknowledged for it
 */
internal class ForesightForecastCalculationProcessRemindersForDayClosure(private val cal: Calendar, private val dateInt: Int) : (Reminder) -> Boolean {
    /**
     * The Calendar and the int must describe the same day. Reminders already acknowledged for that
     * day are skipped so they are not forecast twice.
     */
    override fun invoke(reminder: Reminder): Boolean {
        return reminder.occursOnDate(cal) && !reminder.hasBeenAcknowledgedInt(dateInt)
    }
}
