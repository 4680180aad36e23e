/*
 * Callback interface that ReminderSet calls for each registered listener when a reminder is added,
 * modified or removed; exceptions thrown here are printed and do not stop other listeners.
 */
package com.zaltaria.pelnovia.model;

public interface ReminderListener {
  void reminderRemoved(Reminder r);
  void reminderAdded(Reminder r);
  void reminderModified(Reminder r);
}
