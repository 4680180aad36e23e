package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.DateUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/***
 * Pelnovia "reminder" object.  Use this class to access all fields of a scheduled item,
 * as well as information of the rules when the reminders repeat.
 */
public class Reminder extends PelnoviaSyncableItem {

  private static final String DAY_OF_MONTH_MOD = "day_of_month_mod";

  /**
   * Stored as an int code in the sync record; typeForCode maps any unknown code to TRANSACTION.
   */
  public enum Type {
    TRANSACTION(1), NOTE(0);

    private int typeCode;

    Type(int typeCode) {
      this.typeCode = typeCode;
    }

    public int code() {
      return typeCode;
    }

    /**
     * Codes other than 0 and 1 fall through to TRANSACTION rather than failing.
     */
    public static Type typeForCode(int typeCode) {
      switch (typeCode) {
      case 1:
      default:
        return TRANSACTION;
      case 0:
        return NOTE;
      }
    }
  }


  public static final String SYNCABLE_TYPE_VALUE = "reminder";

  public static final int TXN_REMINDER_TYPE = Type.NOTE.typeCode;
  public static final int BASIC_REMINDER_TYPE = Type.TRANSACTION.typeCode;

  public static final int REPEAT_BY_NONE = 0;
  public static final int REPEAT_BY_DAY_OF_WEEK = 1;
  public static final int REPEAT_BY_DAY_OF_MONTH = 2;
  public static final int REPEAT_BY_NDAYS = 3;
  public static final int REPEAT_BY_EVERY_YEAR = 4;

  public static final int MONTHLY_EVERY = 0;
  public static final int MONTHLY_EVERY_OTHER = 1;
  public static final int MONTHLY_EVERY_THIRD = 2;
  public static final int MONTHLY_EVERY_FOURTH = 3;
  public static final int MONTHLY_EVERY_SIXTH = 4;

  public static final int WEEKLY_EVERY = 0;
  public static final int WEEKLY_EVERY_FIRST = 1;
  public static final int WEEKLY_EVERY_SECOND = 2;
  public static final int WEEKLY_EVERY_THIRD = 3;
  public static final int WEEKLY_EVERY_FOURTH = 4;
  public static final int WEEKLY_EVERY_FIFTH = 5;
  public static final int WEEKLY_EVERY_LAST = 6;
  /**
   * Day-of-month value outside 1..31 that matches whichever day ends the month being tested.
   */
  public static final int LAST_DAY_OF_MONTH = 32;






  private long id;

  private String description = "";
  private Type reminderType = Type.NOTE;
  private int initialDate = 0;
  private int dateAcknowledged = 0;
  /**
   * Mirrors initialDate; occursOnDate reads this Calendar, not the int, so both must always be set
   * together.
   */
  private Calendar initialDateC = Calendar.getInstance();
  private int lastDate = 0;
  /**
   * Null, never an empty array, means no weekly repetition.
   */
  private int[] daysOfWeek = null;
  private int daysOfWeekModifier = 0;
  /**
   * Null, never an empty array, means no monthly repetition.
   */
  private int[] daysOfMonth = null;
  private int daysOfMonthModifier = 0;
  private int everyNDays = 0;
  /**
   * Negative disables auto-commit; 0 commits only due and overdue dates, with no look-ahead.
   */
  private int autoCommitDays = -1;
  private boolean isLoanTxn = false;
  private boolean everyYear = false;
  private ParentTxn txn = null;
  private String memo = null;




  public Reminder( AccountBook book ) {
    super(book);
  }

  @Override
  protected void itemWasUpdated() {
    // A missing type code defaults to 1 (TRANSACTION), not to the field's NOTE default.
    reminderType = Type.typeForCode( info.getInt("type", 1) );
    id = info.getLong("oldid", -1L);
    description = info.getString("desc", "");
    initialDate = info.getInt("sdt", 19700101);
    dateAcknowledged = info.getInt("ackdt", 0);
    lastDate = info.getInt("ldt", 0);
    daysOfWeek = info.getIntArray("weeklydays");
    daysOfWeekModifier = info.getInt("weeklymod", 0);
    daysOfMonthModifier = info.getInt("monthlymod", 0);
    daysOfMonth = info.getIntArray("monthlydays");
    everyNDays = info.getInt("daily", 0);
    everyYear = info.getBoolean("yearly", false);
    memo = info.getString("memo", "");
    isLoanTxn = info.getBoolean("is_loan_reminder", false);
    autoCommitDays = info.getInt("acdays", -1);
    txn = null; // lazy load the transaction only when requested.

    // Stored end dates on or before 19700102 are treated as having no end date.
    if( lastDate <= 19700102 )
      lastDate = 0;

    // Keeps the cached Calendar in step with the freshly loaded start date.
    DateUtil.setCalendarDate(initialDateC, initialDate);
  }

  @Override
  protected void itemWillSync() {
    info.put("type", reminderType.typeCode);
    info.put("oldid", id);
    info.put("desc", description);
    info.put("sdt", initialDate);
    info.put("ackdt", dateAcknowledged);
    info.put("ldt", lastDate);
    info.put("weeklydays", daysOfWeek);
    info.put("weeklymod", daysOfWeekModifier);
    info.put("monthlymod", daysOfMonthModifier);
    info.put("monthlydays", daysOfMonth);
    info.put("daily", everyNDays);
    info.put("yearly", everyYear);
    info.put("memo", memo);
    info.put("is_loan_reminder", isLoanTxn);
    info.put("acdays", autoCommitDays);
    // Only a loaded or assigned transaction is written back; otherwise the stored "txn" entry is
    // left as it was.
    ParentTxn txn = this.txn;
    if( txn != null )
      info.put("txn", txn.getSyncInfo());
  }

  @Override
  final public String getSyncItemType() {
    return SYNCABLE_TYPE_VALUE;
  }

  /***
   * Returns the type of reminder, either <code>Type.TRANSACTION</code> or
   * <code>Type.NOTE</code>.
   */
  public Type getReminderType() {
    return reminderType;
  }

  /***
   * @param newReminderType The non-null reminder type
   */
  public void setReminderType( Type newReminderType ) {
    // Rejects null so itemWillSync can always read the type code.
    if( newReminderType == null )
      throw new NullPointerException();
    reminderType = newReminderType;
  }

  /***
   * @return The unique Reminder id, a long value.
   */
  public long getId() {
    return id;
  }

  /***
   * Sets the id of this Reminder to the value given.  This will cause the
   * Reminder's id to be changed.  Be careful to make sure that another Reminder
   * does not already have this id value.
   */
  public synchronized void setId( long id ) {
    this.id = id;
  }

  /***
   * @return A non-null String representing this Reminder's description.
   */
  public String getDescription() {
    return description;
  }

  /***
   * @param d A non-null String representing this Reminder's description.
   */
  public synchronized void setDescription( String d ) {
    description = d;
  }

  public String getMemo() {
    return memo;
  }

  public void setMemo( String memo ) {
    this.memo = memo;
  }

  /***
   * @return The initial reminder date, as an int, where 1999 May 15 = 19990515
   */
  public int getInitialDateInt() {
    return initialDate;
  }

  /***
   * Initial date is set to stripped date for precision (i.e. no time)
   */
  public synchronized void setInitialDateInt( int date ) {
    initialDate = date;
    // The occurrence checks read initialDateC, so it must follow every change to initialDate.
    DateUtil.setCalendarDate(initialDateC, initialDate);
  }

  /***
   * @return The most recent reminder date that repeats before this item should be removed from the list of active reminders.
   */
  public int getLastDateInt() {
    return lastDate;
  }

  public synchronized void setLastDateInt( int date ) {
    lastDate = date;
  }

  public int getDateAcknowledgedInt() {
    return dateAcknowledged;
  }

  public synchronized void setAcknowledgedInt( int date ) {
    dateAcknowledged = date;
  }


  /***
   * @return The repetition modifier for the repetition-by-week property.
   */
  public int getRepeatWeeklyModifier() {
    return daysOfWeekModifier;
  }

  /***
   * @return The repetition days of the week, if the repetition-by-week property is set.
   */
  public int[] getRepeatWeeklyDays() {
    return daysOfWeek;
  }

  /***
   * Sets the parameters for a weekly repetition of the reminder.
   *
   * @param modifier A repetition constant. whether the repetition takes
   * place every week, every other week, etc.
   * @param days An array of day-of-week values for the reminder to occur on.
   * This is one <code>java.util.Calendar's</code> SUNDAY - SATURDAY constants
   * as possible values
   */
  public synchronized void setRepeatWeekly( int modifier, int[] days ) {
    // A negative modifier falls back to WEEKLY_EVERY without a warning; only values above
    // WEEKLY_EVERY_LAST are reported.
    if( modifier < 0 )
      modifier = WEEKLY_EVERY;
    if( (modifier < 0) || (modifier > WEEKLY_EVERY_LAST) ) {
      System.err.println("warning:  Invalid weekly repetition: " + modifier + "; will ignore and use WEEKLY_EVERY");
      modifier = WEEKLY_EVERY;
    }
    daysOfWeekModifier = modifier;

    // Null or empty input clears weekly repetition, keeping the null-means-none rule.
    if( days == null || days.length == 0 ) {
      daysOfWeek = null;
      return;
    }

    // Stores a copy, so later changes to the caller's array have no effect here.
    daysOfWeek = new int[days.length];
    System.arraycopy(days, 0, daysOfWeek, 0, days.length);
  }


  /***
   * @return The repetition modifier for the repetition-by-month property.
   */
  public int getRepeatMonthlyModifier() {
    return daysOfMonthModifier;
  }

  /***
   * @return The repetition days of the month, if the repetition-by-month property is set.
   */
  public int[] getRepeatMonthly() {
    return daysOfMonth;
  }


  /***
   * Sets the parameters for a monthly repetition of the reminder.
   *
   * @param modifier A repetition constant. Whether the repetition takes
   * place every month, every other month, etc.
   * @param days An array of day-of-month values for the reminder to
   * occur on.  The days of month are day-of-month numbers such as
   * 31 (the 31st day of the month) or <code>LAST_DAY_OF_MONTH</code>
   * (which is defined as 32 and matches the currently selected month's
   * last day.
   */
  public synchronized void setRepeatMonthly( int modifier, int[] days ) {
    // Out-of-range modifiers are reported and replaced by MONTHLY_EVERY.
    if( (modifier < 0) || (modifier > MONTHLY_EVERY_SIXTH) ) {
      System.err.println("warning:  Invalid monthly repetition: " + modifier + "; will ignore and use MONTHLY_EVERY");
      modifier = MONTHLY_EVERY;
    }
    daysOfMonthModifier = modifier;

    if( days == null || days.length == 0 ) {
      daysOfMonth = null;
      return;
    }


    // Stores a copy, so later changes to the caller's array have no effect here.
    daysOfMonth = new int[days.length];
    System.arraycopy(days, 0, daysOfMonth, 0, days.length);
  }





  /***
   * @return Whether this reminder repeats every n days, and (if so) what the n in this scenario is.
   */
  public int getRepeatDaily() {
    return everyNDays;
  }

  /***
   * @param every An int for how many days should lapse before this reminder repeats (0 means don't repeat).
   */
  public synchronized void setRepeatDaily( int every ) {
    everyNDays = every;
  }

  /***
   * @return Whether this reminder occurs every year, on the same day that initialDate occurs.
   */
  public boolean getRepeatYearly() {
    return everyYear;
  }

  /***
   * @param yearly Whether this reminder occurs every year.
   */
  public synchronized void setRepeatYearly( boolean yearly ) {
    everyYear = yearly;
  }



  /**
   * @return The transaction not yet entered in the Pelnovia account book
   * associated with this reminder, loaded from the stored data on first access.
   */
  public ParentTxn getTransaction() {
    // Built from the stored "txn" subset on first call, then cached until itemWasUpdated clears
    // it.
    ParentTxn t = txn;
    if (t != null)
      return t;
    t = new ParentTxn(getBook());
    t.itemWasUpdated( info.getSubset("txn"));
    txn = t;
    return t;
  }

  public void setTransaction( ParentTxn ptxn ) {
    // The transaction is put into editing mode before it is kept; itemWillSync then writes it into
    // the record.
    if( ptxn != null )
      ptxn.setEditingMode();
    txn = ptxn;
  }


  /**
   * @return The rate adjustment option to apply for foreign-currency reminders
   */
  public RateAdjustmentOption getRateAdjustmentOption() {
    return RateAdjustmentOption.fromIDString(info.getStr("rateadj", null));
  }

  public void setRateAdjustmentOption( RateAdjustmentOption rateAdjustmentOption ) {
    setParameter("rateadj", rateAdjustmentOption == null ? null : rateAdjustmentOption.getIDString());
  }

  /***
   * @return The number of days before a reminder that this should be auto-committed to be a full transaction.
   */
  public int getAutoCommitDays() {
    return autoCommitDays;
  }

  public void setAutoCommitDays( int autoCommitDays ) {
    this.autoCommitDays = autoCommitDays;
  }

  /***
   * @return Whether this reminder is used as part of a loan.
   */
  public boolean isLoanReminder() {
    return isLoanTxn;
  }

  /***
   * @param loan Whether this reminder is used as part of a loan.
   */
  public void setLoan( boolean loan ) {
    isLoanTxn = loan;
  }

  /***
   * @return The dates (at most 10) after the acknowledged date, up to and including the given day, on which this reminder occurs.
   * @param tD a Calendar for today's date
   */

  public List<Date> getPastDueDates(Calendar tD) {
    // Get today's date.
    int tdate = DateUtil.convertCalToInt(tD);

    // The first occurrence we have to look for
    int startDate = Math.max(DateUtil.incrementDate(dateAcknowledged), initialDate);

    // Scans one day at a time from the day after the last acknowledgement up to today, inclusive.
    Calendar cal = Calendar.getInstance();
    DateUtil.setCalendarDate(cal, startDate);

    List<Date> pastDueDates = new LinkedList<Date>();
    while (DateUtil.convertCalToInt(cal) <= tdate) {
      // With at most 10 dates collected, a long-neglected reminder yields only its oldest 10
      // overdue dates.
      if (pastDueDates.size() >= 10) {
        // limit the number of past due dates returned
        break;
      }
      if (occursOnDate(cal)) {
        pastDueDates.add(cal.getTime());
      }
        // Increment a day
      cal.add(Calendar.DATE, 1);
    }
    return pastDueDates;
  }

  /***
   * Checks whether or not this reminder has been acknowledged or not.
   *
   * @param today
   * @return true if the reminder has been acknowledged, false otherwise
   */
  public boolean hasBeenAcknowledged(Date today) {
    int todayInt = DateUtil.convertDateToInt(today);
    return hasBeenAcknowledgedInt(todayInt);
  }

  /***
   * Checks whether or not this reminder has been acknowledged or not.
   *
   * @param today
   * @return true if the reminder has been acknowledged, false otherwise
   */
  public boolean hasBeenAcknowledgedInt(int today) {
    // Acknowledging a date covers every occurrence on or before it, not just that day.
    boolean result = today <= dateAcknowledged;
    return result;
  }

  /***
   * Gets the next occurance of this item
   */
  public int getNextOccurance( int maximumDate ) {
    Calendar cal = Calendar.getInstance();
    // 0 means never acknowledged; it stays 0, so the initial date always wins the max below.
    int ackPlusOne = getDateAcknowledgedInt();
    if( ackPlusOne > 0 )
      ackPlusOne = DateUtil.incrementDate(ackPlusOne,0,0,1);
    DateUtil.setCalendarDate(cal, Math.max(getInitialDateInt(), ackPlusOne));
    int intDate;
    // Returns 0 when no occurrence is found up to maximumDate, or once the end date is passed; the
    // scan is day by day.
    while( (intDate = DateUtil.convertCalToInt(cal)) <= maximumDate ) {
      if( (lastDate > 0) && (intDate > lastDate) )
        return 0;
      if( occursOnDate(cal) ) {
        return DateUtil.convertCalToInt(cal);
      }
      cal.add(Calendar.DATE, 1);
    }
    return 0;
  }


  /***
   * Whether this occurs on the given day.
   */
  public boolean occursOnDate( Calendar cal ) {

    // The lookup of the month's last day below moves cal forward and restores it, so read cal's
    // fields first.
    int cmonth = cal.get(Calendar.MONTH);
    int cdayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
    int cdayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
    int testDate = DateUtil.convertCalToInt(cal);

    // Convert the date into a count of days since the epoch
    long seconds = Math.round(cal.getTime().getTime() / (double) 1000);
    // Whole days since the epoch, rounded up; only its difference from idate is used, in the
    // every-N-days check.
    long cdate = Math.round(Math.ceil(seconds / (double) 86400));

    // Fields of the initial date
    int imonth = initialDateC.get(Calendar.MONTH);
    int idayOfMonth = initialDateC.get(Calendar.DAY_OF_MONTH);
    int initDate = DateUtil.convertCalToInt(initialDateC);

    // Convert the initial date into a count of days since the epoch
    seconds = Math.round(initialDateC.getTime().getTime() / (double) 1000);
    long idate = Math.round(Math.ceil(seconds / (double) 86400));

    // Initial date trumps all dates
    if (testDate < initDate) {
      return false;
    }

    // Initial date
    if (testDate == initDate) {
      return true;
    }

    // Check if the last date is defined and we are past it
    if (lastDate != 0 && testDate > lastDate) {
      // we are past the last date
      return false;
    }

    // check Last Day of month
    int lastDayOfMonth = cdayOfMonth;
    // Steps forward until the day of month drops; e.g. from Jan 30, day 31 follows, then Feb 1, so
    // lastDayOfMonth is 31.
    Date tmpTime = cal.getTime();
    do {
      lastDayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
      cal.add(Calendar.DATE, 1);
    } while (cal.get(Calendar.DAY_OF_MONTH) > lastDayOfMonth);
    // Puts cal back on the day being tested; the loop above left it in the following month.
    cal.setTime(tmpTime);
    boolean isLastDayOfMonth = lastDayOfMonth == cdayOfMonth;

    // check Every Year
    if (everyYear) {
      // E.g. a Feb 29 start fires on Feb 28 in years without a Feb 29, since 29 exceeds that
      // month's last day.
      if (cmonth == imonth) {
        if (cdayOfMonth == idayOfMonth) {
          return true;
        }
        // an initial day beyond this month's length falls on the month's last day
        if (isLastDayOfMonth && idayOfMonth > cdayOfMonth) {
          return true;
        }
      }
    }

    // Check N days
    if (everyNDays != 0 && (idate - cdate) % everyNDays == 0) {
      return true;
    }

    // Check Weekly Days
    if (daysOfWeek != null) {
      switch (daysOfWeekModifier) {
        case WEEKLY_EVERY:
          for (int i = 0; i < daysOfWeek.length; i++) {
            if (cdayOfWeek == daysOfWeek[i]) {
              return true;
            }
          }
          break;
        // The nth weekday of a month always falls in days 7n-6 to 7n; e.g. the second lies on days
        // 8 to 14.
        case WEEKLY_EVERY_FIRST:
          for (int i = 0; i < daysOfWeek.length; i++) {
            if (cdayOfWeek == daysOfWeek[i] &&
                cdayOfMonth < 8) {
              return true;
            }
          }
          break;
        case WEEKLY_EVERY_SECOND:
          for (int i = 0; i < daysOfWeek.length; i++) {
            if (cdayOfWeek == daysOfWeek[i] &&
                cdayOfMonth >= 8 && cdayOfMonth < 15) {
              return true;
            }
          }
          break;
        case WEEKLY_EVERY_THIRD:
          for (int i = 0; i < daysOfWeek.length; i++) {
            if (cdayOfWeek == daysOfWeek[i] &&
                cdayOfMonth >= 15 && cdayOfMonth < 22) {
              return true;
            }
          }
          break;
        case WEEKLY_EVERY_FOURTH:
          for (int i = 0; i < daysOfWeek.length; i++) {
            if (cdayOfWeek == daysOfWeek[i] &&
                cdayOfMonth >= 22 && cdayOfMonth < 29) {
              return true;
            }
          }
          break;
        case WEEKLY_EVERY_FIFTH:
          for (int i = 0; i < daysOfWeek.length; i++) {
            if (cdayOfWeek == daysOfWeek[i] &&
                cdayOfMonth >= 29 && cdayOfMonth < 36) {
              return true;
            }
          }
          break;
        // Any matching weekday in the final seven days; in a 31-day month, days 25 to 31.
        case WEEKLY_EVERY_LAST:
          for (int i = 0; i < daysOfWeek.length; i++) {
            if (cdayOfWeek == daysOfWeek[i] &&
                (lastDayOfMonth - cdayOfMonth) < 7 ) {
              return true;
            }
          }
          break;
        default:
          break;
      }
    }

    // monthly repetition
    if (daysOfMonth != null) {
      boolean monthMatches = false;
      switch (daysOfMonthModifier) {
        // Compares calendar month indexes only; because 2, 3, 4 and 6 divide 12, the cycle carries
        // over year ends, e.g. every third from January gives Jan, Apr, Jul, Oct.
        case MONTHLY_EVERY_OTHER:
          monthMatches = (imonth % 2) == (cmonth % 2);
          break;
        case MONTHLY_EVERY_THIRD:
          monthMatches = (imonth % 3) == (cmonth % 3);
          break;
        case MONTHLY_EVERY_FOURTH:
          monthMatches = (imonth % 4) == (cmonth % 4);
          break;
        case MONTHLY_EVERY_SIXTH:
          monthMatches = (imonth % 6) == (cmonth % 6);
          break;
        // MONTHLY_EVERY and any other value match every month.
        default:
          monthMatches = true;
      }
      if (monthMatches) {
        for (int i = 0; i < daysOfMonth.length; i++) {
          if (daysOfMonth[i] == cdayOfMonth) {
            return true;
          }
          if (daysOfMonth[i] == LAST_DAY_OF_MONTH && isLastDayOfMonth) {
            return true;
          }
          // Check if the day of month is > than last day, so Feb 30 -> Feb last day
          if (isLastDayOfMonth && daysOfMonth[i] > lastDayOfMonth) {
            return true;
          }
        }
      }
    }


    return false;
  }

  public SyncRecord getTags() {
     return info.getSubset("tags");
  }

  @Override
  public String toString() {
    // A blank description is shown as "<null>".
    if( description.trim().length() <= 0 )
      return "<null>";
    return description;
  }
}
