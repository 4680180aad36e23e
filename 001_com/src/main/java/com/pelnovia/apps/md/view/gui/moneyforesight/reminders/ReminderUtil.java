/*
 * Decides whether a reminder is past due by comparing its acknowledged and initial date ints with
 * today's date.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.reminders;

import com.zaltaria.pelnovia.model.Reminder;
import com.zaltaria.util.DateUtil;

public final class ReminderUtil {
  
  public static boolean isReminderNotPastDue(Reminder reminder) {
    return !isReminderPastDue(reminder);
  }
  
  public static boolean isReminderPastDue(Reminder reminder) {
    int today = DateUtil.getStrippedDateInt();
    int dateAcknowledgedInt = reminder.getDateAcknowledgedInt();
    int initialDateInt = reminder.getInitialDateInt();
    
    // The later of the two dates decides; a date equal to today already counts as past due.
    return Math.max(dateAcknowledgedInt, initialDateInt) <= today;
  }
  
}
