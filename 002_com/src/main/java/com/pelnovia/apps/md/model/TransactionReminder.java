package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.controller.Util;

public class TransactionReminder
  extends Reminder
{

  // the transaction entered by this reminder; its dirty state counts as ours
  private ParentTxn txn;

  public TransactionReminder(
    long id, String description, long initialDate, long dateAcked,
    long lastDate, int[] daysOfWeek, int daysOfWeekModifier,
    int[] daysOfMonth, int everyNDays, boolean everyYear, ParentTxn txn
  )
  {
    // Dates are converted to int form. A lastDate of 0 is passed through unchanged instead of
    // being converted.
    this(id, description, Util.convertLongDateToInt(initialDate), Util.convertLongDateToInt(dateAcked),
         lastDate == 0 ? 0 : Util.convertLongDateToInt(lastDate), daysOfWeek, daysOfWeekModifier, daysOfMonth,
         everyNDays, everyYear, txn);
  }

  public TransactionReminder(
    long id, String description, int initialDate, int dateAcked,
    int lastDate, int[] daysOfWeek, int daysOfWeekModifier,
    int[] daysOfMonth, int everyNDays, boolean everyYear, ParentTxn txn
  )
  {
    super(id, description, initialDate, dateAcked, lastDate, daysOfWeek, daysOfWeekModifier, daysOfMonth, everyNDays,
          everyYear);
    this.txn = txn;
  }

  public int getReminderType()
  {
    return 0;
  }

  public ParentTxn getTransaction()
  {
    return txn;
  }

  /**
   * Returns the number of days prior to the due date that the
   * corresponding Txn should be committed.
   */
  public int getAutoCommitDays()
  {
    // Returns -1 when the tag is absent. A negative value given to setAutoCommitDays removes the
    // tag, so any negative value reads back as -1.
    return getTags().getIntTag("acdays", -1);
  }

  /**
   * Sets the number of days prior to the due date that the
   * corresponding Txn should be committed.
   */
  public void setAutoCommitDays(int autoCommitDays)
  {
    if (autoCommitDays < 0) {
      getTags().removeTag("acdays");
    } else {
      getTags().setTag("acdays", String.valueOf(autoCommitDays));
    }
  }

  public boolean isLoanReminder()
  {
    return getTags().getBooleanTag("is_loan_reminder", false);
  }

  public void setLoan(boolean loan)
  {
    // false is stored as a tag value, not removed.
    getTags().setTag("is_loan_reminder", loan);
  }

  public boolean isDirty()
  {
    // Edits to the stored transaction make the reminder dirty. txn must not be null, since the
    // constructors do not check it.
    return super.isDirty() || txn.isDirty();
  }

  public void resetDirty()
  {
    super.resetDirty();
    // Both are cleared so that isDirty returns false afterwards.
    txn.resetDirty();
  }

}
