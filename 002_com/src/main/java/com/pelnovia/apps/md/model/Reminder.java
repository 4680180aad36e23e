package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.controller.Util;

import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * <p>
 * Each reminder keeps track of a description (memo)
 * and its initial date as well as the date
 * on which it was last acknowledged.  To determine whether
 * a reminder is due on a particular day it is first checked to see
 * if the particular query date is on or after the initial date and
 * not after the final date.  If it qualifies then we check for
 * applicability in the following order:
 * </p>
 * <ol>
 * <li> Is the query date an anniversary of the initial date? </li>
 * <li> Does it qualify according to the "every N days" criteria? </li>
 * <li> Does it match a day of the week? </li>
 * <li> Does it match a day of the month? </li>
 * </ol> If none of those criteria make the reminder
 * applicable on the given Date then it doesn't occur on that date.
 **/

public abstract class Reminder {

    /**
     * Dates are kept as YYYYMMDD ints, so plain integer comparison orders them by day. For
     * example, month 01 day 31 gives MMDD 0131, which sorts below month 02 day 01 at 0201.
     */
    private long id;

    // set if dirty
    private boolean dirty = false;

    private static final String DAY_OF_MONTH_MOD = "day_of_month_mod";
    private TagSet tags = null;

    private int initialDate; // int in format: YYYYMMDD

    // stored as: YYYYMMDD
    private int dateAcknowledged; // last date acknowledged or zero if never

    private String description;
    /**
     * Holds the same date as initialDate, as a Calendar, for month and day lookups in
     * occursOnDate. Every change to initialDate must also reset it, as setInitialDateInt does.
     */
    private Calendar initialDateC;
    private int lastDate = 0; // zero means date infinity. in format: YYYYMMDD

    /** Reminder type */
    public static final int TXN_REMINDER_TYPE = 0;
    public static final int BASIC_REMINDER_TYPE = 1;

    /** Repetition criteria */
    public static final int REPEAT_BY_NONE = 0;
    public static final int REPEAT_BY_DAY_OF_WEEK = 1;
    public static final int REPEAT_BY_DAY_OF_MONTH = 2;
    public static final int REPEAT_BY_NDAYS = 3;
    public static final int REPEAT_BY_EVERY_YEAR = 4;

    /** Monthly repetition modifiers */
    public static final int MONTHLY_EVERY = 0;
    public static final int MONTHLY_EVERY_OTHER = 1;
    public static final int MONTHLY_EVERY_THIRD = 2;
    public static final int MONTHLY_EVERY_FOURTH = 3;
    public static final int MONTHLY_EVERY_SIXTH = 4;

    /** Weekly repetition modifiers */
    public static final int WEEKLY_EVERY = 0;
    public static final int WEEKLY_EVERY_FIRST = 1;
    public static final int WEEKLY_EVERY_SECOND = 2;
    public static final int WEEKLY_EVERY_THIRD = 3;
    public static final int WEEKLY_EVERY_FOURTH = 4;
    public static final int WEEKLY_EVERY_FIFTH = 5;
    public static final int WEEKLY_EVERY_LAST = 6;

    /** last day of month modifier, in days of month */
    public static final int LAST_DAY_OF_MONTH = 32;

    private int[] daysOfWeek = null; // REPEAT_BY_DAY_OF_WEEK
    private int daysOfWeekModifier = 0; // REPEAT_BY_DAY_OF_WEEK
    private int[] daysOfMonth = null; // REPEAT_BY_DAY_OF_MONTH
    private int daysOfMonthModifier = 0; // REPEAT_BY_DAY_OF_MONTH
    private int everyNDays = 0; // REPEAT_BY_NDAYS
    private boolean everyYear = false; // REPEAT_BY_EVERY_YEAR

    /** Basic construction */
    public Reminder(long id, String description, int initialDate, int dateAcked,
                    int lastDate, int[] daysOfWeek, int daysOfWeekModifier,
                    int[] daysOfMonth, int everyNDays, boolean everyYear) {
        this.id = id;
        this.description = description;
        this.initialDate = initialDate;
        this.lastDate = lastDate;
        this.daysOfWeek = daysOfWeek;
        this.daysOfWeekModifier = daysOfWeekModifier;
        this.daysOfMonth = daysOfMonth;
        this.everyNDays = everyNDays;
        this.everyYear = everyYear;

        this.dateAcknowledged = dateAcked;

        // a last date at or near the epoch means there is no last date
        if (this.lastDate <= 19700102) {
            // This bound also catches zero and negative values, so any of them means no end date.
            // Only the constructor applies it; setLastDateInt stores its argument unchanged.
            this.lastDate = 0;
        }

        initialDateC = Calendar.getInstance();
        Util.setCalendarDate(initialDateC, initialDate);
    }

    public abstract int getReminderType();

    public void resetDirty() {
        dirty = false;
    }

    public void setDirty() {
        dirty = true;
    }

    public boolean isDirty() {
        return dirty;
    }

    public long getId() {
        return this.id;
    }

    public synchronized void setId(long id) {
        if (this.id != id) {
            this.dirty = true;
        }
        this.id = id;
    }

    public String getDescription() {
        return this.description;
    }

    public synchronized void setDescription(String description) {
        if (!description.equals(this.description)) {
            this.dirty = true;
        }
        this.description = description;
    }

    // ==========================================
    public long getInitialDate() {
        return Util.convertIntDateToLong(getInitialDateInt()).getTime();
    }

    public synchronized void setInitialDate(long date) {
        setInitialDateInt(Util.convertLongDateToInt(date));
    }

    public int getInitialDateInt() {
        return this.initialDate;
    }

    public synchronized void setInitialDateInt(int date) {
        if (this.initialDate != date) {
            this.dirty = true;
        }

        this.initialDate = date;
        Util.setCalendarDate(initialDateC, this.initialDate);
    }

    // ==========================================
    public long getLastDate() {
        return Util.convertIntDateToLong(lastDate).getTime();
    }

    public synchronized void setLastDate(long date) {
        // A negative time maps to 0, the value meaning no end date.
        if (date < 0) {
            setLastDateInt(0);
        } else {
            setLastDateInt(Util.convertLongDateToInt(date));
        }
    }

    public int getLastDateInt() {
        return this.lastDate;
    }

    public synchronized void setLastDateInt(int date) {
        if (this.lastDate != date) {
            this.dirty = true;
        }
        this.lastDate = date;
    }

    // ==========================================
    public long getDateAcknowledged() {
        return Util.convertIntDateToLong(this.dateAcknowledged).getTime();
    }

    public synchronized void setAcknowledged(Date date) {
        setAcknowledgedInt(Util.convertDateToInt(date));
    }

    public int getDateAcknowledgedInt() {
        return this.dateAcknowledged;
    }

    public synchronized void setAcknowledgedInt(int date) {
        this.dirty = true;
        this.dateAcknowledged = date;
    }

    // ==========================================
    public int getRepeatWeeklyModifier() {
        return this.daysOfWeekModifier;
    }

    public int[] getRepeatWeeklyDays() {
        // Returns the stored array itself, so writes through it bypass the dirty flag. The setter
        // stores a copy instead.
        return this.daysOfWeek;
    }

    public synchronized void setRepeatWeekly(int daysOfWeekModifier,
                                             int[] daysOfWeek) {
        // Validation runs before any state change, so a bad modifier leaves the reminder as it
        // was.
        if (daysOfWeekModifier < WEEKLY_EVERY
                || daysOfWeekModifier > WEEKLY_EVERY_LAST) {
            throw new IllegalArgumentException("Invalid weekly repetition: "
                    + daysOfWeekModifier);
        }

        // The comparison must run before the fields are overwritten, or no change would be seen.
        if (!equalIntArrays(daysOfWeek, this.daysOfWeek)
                || daysOfWeekModifier != this.daysOfWeekModifier) {
            this.dirty = true;
        }
        this.daysOfWeekModifier = daysOfWeekModifier;
        if (daysOfWeek == null) {
            this.daysOfWeek = null;
        } else {
            this.daysOfWeek = new int[daysOfWeek.length];
            System.arraycopy(daysOfWeek, 0, this.daysOfWeek, 0,
                    daysOfWeek.length);
        }
    }

    // ==========================================
    public int getRepeatMonthlyModifier() {
        return this.daysOfMonthModifier;
    }

    public int[] getRepeatMonthly() {
        return this.daysOfMonth;
    }

    public synchronized void setRepeatMonthly(int daysOfMonthModifier,
                                              int[] daysOfMonth) {
        if (daysOfMonthModifier < MONTHLY_EVERY
                || daysOfMonthModifier > MONTHLY_EVERY_SIXTH) {
            throw new IllegalArgumentException("Invalid monthly repetition: "
                    + daysOfMonthModifier);
        }

        if (!equalIntArrays(daysOfMonth, this.daysOfMonth)
                || daysOfMonthModifier != this.daysOfMonthModifier) {
            this.dirty = true;
        }

        this.daysOfMonthModifier = daysOfMonthModifier;
        if (daysOfMonth == null) {
            this.daysOfMonth = null;
        } else {
            this.daysOfMonth = new int[daysOfMonth.length];
            System.arraycopy(daysOfMonth, 0, this.daysOfMonth, 0,
                    daysOfMonth.length);
        }
    }

    // ==========================================
    public int getRepeatDaily() {
        return this.everyNDays;
    }

    public synchronized void setRepeatDaily(int everyNDays) {
        if (this.everyNDays != everyNDays) {
            this.dirty = true;
        }
        this.everyNDays = everyNDays;
    }

    // ==========================================
    public boolean getRepeatYearly() {
        return this.everyYear;
    }

    public synchronized void setRepeatYearly(boolean yearly) {
        if (yearly != this.everyYear) {
            this.dirty = true;
        }
        this.everyYear = yearly;
    }

    // ==========================================
    public Vector /* of Date */getPastDueDates(Calendar today) {
        // Scans from the day after the last acknowledgment, or from the initial date if later,
        // through today inclusive. Returns the matching dates earliest first, at most 10. Days
        // past lastDate fail occursOnDate, but the scan still walks every day up to today.
        int tdate = Util.convertCalToInt(today);

        // start looking after the last date acknowledged...
        int startDate = Math.max(Util.incrementDate(dateAcknowledged),
                initialDate);

        Calendar cal = Calendar.getInstance();
        Util.setCalendarDate(cal, startDate);
        Vector pastDueDates = new Vector();

        while ((Util.convertCalToInt(cal) <= tdate) && (pastDueDates.size() < 10)) {
            if (occursOnDate(cal)) {
                pastDueDates.addElement(cal.getTime());
            }

            cal.add(Calendar.DATE, 1);
        }

        return pastDueDates;
    }

    // ==========================================
    public boolean hasBeenAcknowledged(Date asOfDate) {
        return hasBeenAcknowledgedInt(Util.convertDateToInt(asOfDate));
    }

    public boolean hasBeenAcknowledgedInt(int asOfDate) {
        // A date counts as acknowledged when it is on or before the stored date. With 0 stored, no
        // YYYYMMDD date qualifies.
        return asOfDate <= dateAcknowledged;
    }

    // ==========================================
    public int getNextOccurance(int maximumDate) {

        Calendar cal = Calendar.getInstance();
        // 0 means never acknowledged and is left unchanged, so the initial date wins the max
        // below.
        int ackPlusOne = getDateAcknowledgedInt();
        if (ackPlusOne > 0) {
            ackPlusOne = Util.incrementDate(ackPlusOne, 0, 0, 1);
        }
        Util.setCalendarDate(cal, Math.max(getInitialDateInt(), ackPlusOne));
        // Returns the first occurrence up to maximumDate and lastDate, both inclusive, or 0 if
        // there is none. The date grows on every pass and maximumDate caps it, so the loop ends.
        while (true) {
            int intDate = Util.convertCalToInt(cal);
            if (intDate > maximumDate) {
                return 0;
            }
            if (lastDate > 0 && intDate > lastDate) {
                return 0;
            }
            if (occursOnDate(cal)) {
                return Util.convertCalToInt(cal);
            }
            cal.add(Calendar.DATE, 1);
        }
    }

    // ==========================================
    // ==========================================
    public boolean occursOnDate(Calendar cal) {
        // The calendar passed in is moved forward while finding the month's length, then reset to
        // its saved time. It must not be read elsewhere during the call.
        int cmonth = cal.get(Calendar.MONTH);
        int cdayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
        int cdayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
        int testDate = Util.convertCalToInt(cal);
        long seconds = Math.round(cal.getTime().getTime() / 1000.0);
        // The day number is seconds since the epoch divided by 86400, rounded up: 86400 s gives
        // day 1, and 86401 s gives day 2. The initial date gets the same rule, so the two can be
        // subtracted.
        long cdate = Math.round(Math.ceil(seconds / 86400.0));
        // get calendar for initial date
        int imonth = initialDateC.get(Calendar.MONTH);
        int idayOfMonth = initialDateC.get(Calendar.DAY_OF_MONTH);
        int initDate = Util.convertCalToInt(initialDateC);
        seconds = Math.round(initialDateC.getTime().getTime() / 1000.0);
        long idate = Math.round(Math.ceil(seconds / 86400.0));

        // check to see if the date falls inside the initial date / last date
        // ranges...
        if (testDate < initDate) {
            // Dates before the initial date never occur. The initial date is tested before
            // lastDate, so it occurs even with no repeat criteria set or with an earlier lastDate.
            return false;
        } else if (testDate == initDate) {
            // if it's the initial date, it occurs
            return true;
        } else if ((lastDate != 0) && (testDate > lastDate)) {
            return false;
        }

        // OK, we're past the first layer, check the other criteria
        boolean isLastDayOfMonth; // just one computation, do it up front
        Date tmpTime = cal.getTime(); // save time before rolling
        int lastDayOfMonth = cdayOfMonth;

        {
            while (true) {
                // Steps forward one day at a time until the day of month stops growing, which
                // happens when it wraps into the next month. From day 28 of a 30-day month it
                // visits 29, 30, then 1, leaving lastDayOfMonth at 30.
                lastDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
                cal.add(Calendar.DAY_OF_MONTH, 1);

                if (cal.get(Calendar.DAY_OF_MONTH) <= lastDayOfMonth) {
                    break;
                }
            }

            cal.setTime(tmpTime); // need to roll back
            isLastDayOfMonth = (lastDayOfMonth == cdayOfMonth);
        }

        // is today an anniversary of the initial date?
        if (everyYear) {
            // The month must match. An initial day that this month lacks falls on the month's last
            // day: an initial day 29 in a 28-day month fires on day 28.
            if (cmonth == imonth) {
                if (cdayOfMonth == idayOfMonth) {
                    return true;
                } else if (isLastDayOfMonth) {
                    // this is the last day of the month ...
                    // check to see if the initial date is on a subsequent
                    // day of the month, versus today, the last day of the month
                    if (idayOfMonth > cdayOfMonth) {
                        return true;
                    }
                }
            }
        }

        // does today occur every N days?
        // as long as modulus after converting to longs is zero,
        // it is a multiple of N days since initial day
        if (everyNDays != 0) {
            // idate - cdate is zero or negative here, and Java's % keeps the dividend's sign, so
            // multiples still give 0. With everyNDays 7, -14 % 7 is 0 and -15 % 7 is -1.
            if (((idate - cdate) % everyNDays) == 0) {
                return true;
            }
        }

        // does today occur on a certain day and modifier combination?
        if (daysOfWeek != null) {
            // Entries are compared with Calendar.DAY_OF_WEEK, so they must use its values. The nth
            // weekday is found by seven-day bands of the month: days 1-7 are the first, 8-14 the
            // second, and so on. An unknown modifier matches nothing.
            switch (daysOfWeekModifier) {
                case WEEKLY_EVERY:
                    for (int i = 0; i < daysOfWeek.length; i++) {
                        if (cdayOfWeek == daysOfWeek[i]) {
                            return true;
                        }
                    }

                    break;

                case WEEKLY_EVERY_FIRST:
                    for (int i = 0; i < daysOfWeek.length; i++) {
                        if ((cdayOfWeek == daysOfWeek[i]) && (cdayOfMonth < 8)) {
                            return true;
                        }
                    }

                    break;

                case WEEKLY_EVERY_SECOND:
                    for (int i = 0; i < daysOfWeek.length; i++) {
                        if ((cdayOfWeek == daysOfWeek[i]) && (cdayOfMonth >= 8)
                                && (cdayOfMonth < 15)) {
                            return true;
                        }
                    }

                    break;

                case WEEKLY_EVERY_THIRD:
                    for (int i = 0; i < daysOfWeek.length; i++) {
                        if ((cdayOfWeek == daysOfWeek[i])
                                && (cdayOfMonth >= 15) && (cdayOfMonth < 22)) {
                            return true;
                        }
                    }

                    break;

                case WEEKLY_EVERY_FOURTH:
                    for (int i = 0; i < daysOfWeek.length; i++) {
                        if ((cdayOfWeek == daysOfWeek[i])
                                && (cdayOfMonth >= 22) && (cdayOfMonth < 29)) {
                            return true;
                        }
                    }

                    break;

                case WEEKLY_EVERY_FIFTH:

                    // a fifth occurrence only happens in some months
                    for (int i = 0; i < daysOfWeek.length; i++) {
                        if ((cdayOfWeek == daysOfWeek[i])
                                && (cdayOfMonth >= 29) && (cdayOfMonth < 36)) {
                            return true;
                        }
                    }

                    break;

                case WEEKLY_EVERY_LAST:
                    for (int i = 0; i < daysOfWeek.length; i++) {
                        // Last means within seven days of the month's end: in a 31-day month, days
                        // 25 through 31.
                        if ((cdayOfWeek == daysOfWeek[i])
                                && ((lastDayOfMonth - cdayOfMonth) < 7)) {
                            return true;
                        }
                    }

                    break;
            }
        }

        // does today occur on a certain day of the month,
        // every N months after the initial date?
        if (daysOfMonth != null) {
            // Months are Calendar.MONTH indexes 0-11. 12 is a multiple of 2, 3, 4 and 6, so
            // matching remainders pick the same months every year. Every third month from index 1
            // matches 1, 4, 7 and 10.
            boolean monthMatches = false;

            switch (daysOfMonthModifier) {
                case MONTHLY_EVERY_OTHER:
                    // this calculation essentially does "even""odd" matching
                    monthMatches = ((imonth % 2) == (cmonth % 2));

                    break;

                case MONTHLY_EVERY_THIRD:
                    monthMatches = ((imonth % 3) == (cmonth % 3));

                    break;

                case MONTHLY_EVERY_FOURTH:
                    monthMatches = ((imonth % 4) == (cmonth % 4));

                    break;

                case MONTHLY_EVERY_SIXTH:
                    monthMatches = ((imonth % 6) == (cmonth % 6));

                    break;

                default:

                    // MONTHLY_EVERY
                    monthMatches = true;

                    break;
            }

            if (monthMatches) {
                for (int i = 0; i < daysOfMonth.length; i++) {
                    // A requested day the month lacks fires on the month's last day: day 31 in a
                    // 30-day month fires on day 30. LAST_DAY_OF_MONTH, 32, exceeds every real day,
                    // so the third branch would match it too.
                    if (daysOfMonth[i] == cdayOfMonth) {
                        // frequency is not checked...
                        // we only know that it matches one of the days
                        // specified in the array
                        return true;
                    } else if ((daysOfMonth[i] == Reminder.LAST_DAY_OF_MONTH)
                            && isLastDayOfMonth) {
                        // the user has indicated that they want last day
                        // of the month
                        return true;
                    } else if (isLastDayOfMonth && (daysOfMonth[i] > cdayOfMonth)) {
                        // if it's really the last day of the current month,
                        // and the
                        // day to check is > than that, then sure we'll
                        // allow ...
                        return true;
                    }
                }
            }
        }

        // by default, it doesn't occur on the specified date
        return false;
    }

    // ==========================================
    public TagSet getTags() {
        if (tags == null) {
            tags = new TagSet();
        }

        // The monthly modifier travels in the tag set. It is written on every read, so the tags
        // always hold the current value.
        tags.setTag(DAY_OF_MONTH_MOD, String.valueOf(daysOfMonthModifier));

        return tags;
    }

    public synchronized void setTags(TagSet newTags) {
        if (newTags == null) {
            newTags = new TagSet();
        }

        tags = newTags;
        // Overwrites the modifier from the tags, defaulting to 0, with no range check and without
        // marking the reminder dirty.
        daysOfMonthModifier = tags.getIntTag(DAY_OF_MONTH_MOD, 0);
    }

    // ==========================================
    private static boolean equalIntArrays(int[] a1, int[] a2) {
        // check null
        if ((a1 == null) && (a2 != null)) {
            return false;
        }

        if ((a1 != null) && (a2 == null)) {
            return false;
        }

        if ((a1 == null) && (a2 == null)) {
            return true;
        }

        // now check lengths
        if (a1.length != a2.length) {
            return false;
        }

        // both are non-null and match length, now check contents.
        for (int i = 0; i < a1.length; i++) {
            // Element order matters: the same days in another order compare unequal, so the setter
            // marks the reminder dirty.
            if (a1[i] != a2[i]) {
                return false;
            }
        }

        return true;
    }

    // ==========================================
    public String toString() {
        return ((this.description.trim().length() <= 0) ? "<null>"
                : this.description);
    }
}
