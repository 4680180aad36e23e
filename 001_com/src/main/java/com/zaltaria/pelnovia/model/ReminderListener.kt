/*
 * Callbacks that ReminderSet sends when a reminder is added, modified or removed.
 */
package com.zaltaria.pelnovia.model

interface ReminderListener {
    fun reminderRemoved(r: Reminder)
    fun reminderAdded(r: Reminder)
    fun reminderModified(r: Reminder)
}
