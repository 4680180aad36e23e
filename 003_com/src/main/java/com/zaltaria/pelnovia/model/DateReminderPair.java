/*
 * Pairs an int date with a reminder so that sorting orders by date, then by reminder description.
 */
package com.zaltaria.pelnovia.model;

public class DateReminderPair implements Comparable<DateReminderPair> {
  public int date;
  public Reminder reminder;

  public DateReminderPair(int d, Reminder r) {
    date = d;
    reminder = r;
  }

  public int compareTo(DateReminderPair other) {
    if (this.date == other.date)
      return this.reminder.getDescription().compareTo(other.reminder.getDescription());
    return this.date - other.date;
  }
}
