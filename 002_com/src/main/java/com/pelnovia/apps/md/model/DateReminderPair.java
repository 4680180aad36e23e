/*
 * Pairs a Date with a Reminder in two public fields set once by the constructor.
 */
package com.pelnovia.apps.md.model;

import java.util.Date;

public class DateReminderPair {

    public Date date;
    public Reminder reminder;

    public DateReminderPair(Date d, Reminder r) {
        date = d;
        reminder = r;
    }
}
