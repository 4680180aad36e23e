package com.pelnovia.apps.md.model;

/**
 * <p>Description: A listener for changes to reminders</p>
 */

public interface ReminderListener
{
  public void reminderRemoved( Reminder reminder );
  public void reminderAdded( Reminder reminder );
  /**
   * Also sent after auto-commits. Exceptions thrown here are caught and ignored.
   */
  public void reminderModified( Reminder reminder );
}
