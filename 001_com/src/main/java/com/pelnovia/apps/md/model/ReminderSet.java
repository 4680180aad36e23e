/*
 * Keeps the reminders of one RootAccount, gives them ids, tracks whether they changed and tells
 * registered listeners about adds, edits and removals. Every change locks on the root account. A
 * reminder with a negative id goes through addNewReminder, which gives it the next free id and
 * passes it back to addReminder. Adding or editing a reminder then runs checkAutoCommits, which
 * turns due occurrences of a TransactionReminder into new transactions in the root account's
 * TransactionSet. Read methods return reminders due on a day, every reminder occurring on a day,
 * or overdue dates sorted by date and then description.
 */
package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.Util;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class ReminderSet {
  /**
   * Set by every add, remove or edit and cleared only by resetDirtyFlags;
   * RootAccount.isUnsavedData reads it through isDirty.
   */
  private boolean dirty = false;
  private Vector reminders;
  private Vector listeners;
  /**
   * Shared lock for all changes to the set; the same object also supplies the TransactionSet that
   * committed reminders are added to.
   */
  private RootAccount rootAccount;
  
  public ReminderSet(RootAccount r) {
    rootAccount = r;
    reminders = new Vector();
    listeners = new Vector();
  }
  
  public void setDirty() { dirty = true; }
  
  public boolean isDirty() {
    return dirty;
  }
  
  public void resetDirtyFlags() {
    dirty = false;
  }

  public void addReminder(Reminder r) {
    // A null reminder is dropped without setting the dirty flag or notifying anyone.
    if (r == null) return; // ignore these
    synchronized (rootAccount) {
      // A negative id means no id has been given yet; addNewReminder gives one and calls back
      // here, so the else branch runs on that second pass.
      if (r.getId()<0) {
        addNewReminder(r);
      } else {
        reminders.addElement(r);
        notifyReminderAdded(r);
      }
      this.dirty = true;
    }
  }
  
  // this method gives the new reminder a new id and then adds it
  public void addNewReminder(Reminder r) {
    // The search starts at 1, so the first reminder in an empty set gets id 2; with existing ids 3
    // and 7 the new id is 8.
    long max = 1;
    synchronized (rootAccount) {
      Enumeration en = reminders.elements();
      while (en.hasMoreElements()) {
        long tmp = ((Reminder)en.nextElement()).getId();
        if (tmp>max) max = tmp;
      }
      r.setId(max+1);
      // Going back through addReminder, and not adding directly, makes listeners and the
      // auto-commit check run; the id is now at least 2, so the call cannot loop.
      addReminder(r);
    }
  }

  public void removeReminder(Reminder r) {
    synchronized (rootAccount) {
      this.dirty = true;
      // Listeners are notified even when r was not in the set.
      reminders.removeElement(r);
      notifyReminderRemoved(r);
    }
  }
  
  public void reminderModified(Reminder r) {
    synchronized (rootAccount) {
      dirty = true;
      // An edited reminder that has no id yet is added as new, so listeners get reminderAdded and
      // not reminderModified.
      if (r.getId() < 0) addNewReminder(r);
      else notifyReminderModified(r, true);
    }
  }
  
  /**
   * Only TransactionReminders with autoCommitDays of zero or more are handled. First every
   * past-due date is committed, then the next autoCommitDays days from tomorrow; with 3, a run on
   * Monday checks Tuesday, Wednesday and Thursday and commits each one that occurs and is not yet
   * acknowledged.
   */
  private void checkAutoCommits(Reminder reminder) {
    if (reminder instanceof TransactionReminder) {
      TransactionReminder txnReminder = (TransactionReminder)reminder;
      if (txnReminder.getAutoCommitDays() < 0) return;
      boolean wasModified = false;
      Calendar cal = Calendar.getInstance();
      Enumeration en = reminder.getPastDueDates(cal).elements();
      while (en.hasMoreElements()) {
        commitTxnReminder((Date)en.nextElement(), txnReminder, false);
        wasModified = true;
      }
      int autoCommitRange = txnReminder.getAutoCommitDays();
      if (autoCommitRange >= 0) {
        // The time of day is cut off so each date from cal.getTime() is a whole day, matching what
        // hasBeenAcknowledged and occursOnDate compare.
        cal.setTime(Util.stripTimeFromDate(new Date(System.currentTimeMillis())));
        // start with tomorrow
        cal.add(Calendar.DATE, 1);
        for (int i=0; i<autoCommitRange; i++) {
          if ((!txnReminder.hasBeenAcknowledged(cal.getTime())) &&
              txnReminder.occursOnDate(cal)) {
            commitTxnReminder(cal.getTime(), txnReminder, false);
            wasModified = true;
          }
          cal.add(Calendar.DATE, 1);
        }
      }
      if (wasModified) {
        // Passing false stops the listener call from starting another auto-commit pass over the
        // same reminder.
        notifyReminderModified(txnReminder, false);
      }
    }
  }
  
  public void autoCommitReminders() {
    synchronized (rootAccount) {
      Enumeration en = reminders.elements();
      while (en.hasMoreElements()) {
        checkAutoCommits((Reminder)en.nextElement());
      }
    }
  }
  
  /**
   * Builds a new transaction by duplicating the reminder's template. Ids set to -1 make addNewTxn
   * treat the parent and its splits as new records, and both dates are set to the occurrence date.
   */
  private void commitTxnReminder(Date date, 
    TransactionReminder txnRmdr, boolean notify) {
    TransactionSet txnSet = rootAccount.getTransactionSet();
    rootAccount.getCurrencyTable();
    ParentTxn ptxn = txnRmdr.getTransaction().duplicate();
    ptxn.setTxnId(-1);
    ptxn.setStatus((byte)40);
    // unset split transaction ids so that they are new duplicates
    for (int i=0; i<ptxn.getSplitCount(); i++)
      ptxn.getSplit(i).setTxnId(-1);
    
    int txnDate = Util.convertDateToInt(date);
    ptxn.setDateInt(txnDate);
    ptxn.setTaxDateInt(txnDate);

    // get the currency of the parent transaction's account
    CurrencyType parentCurr = ptxn.getAccount().getCurrencyType();
    // set the split amounts, converting when the split's currency differs
    for (int i=0; i<ptxn.getSplitCount(); i++)  {
      SplitTxn split = ptxn.getSplit(i);
      split.setStatus((byte)40);
      CurrencyType splitCurr = split.getAccount().getCurrencyType();
      // Currencies are compared by reference; a split in another currency gets the parent amount
      // negated and converted at the transaction date, and keeps the unconverted negated value as
      // its parent amount.
      if (splitCurr!=parentCurr) {
        split.setAmount(
          CurrencyUtil.convertValue(-split.getParentAmount(), 
                                    parentCurr, splitCurr, txnDate),
          -split.getParentAmount());
      } else  {
        split.takeAmounts(split);
      }
    }
    // apply VAT
    try {
        // VAT is applied only when a Main instance exists and gen.use_vat is on; any error is
        // logged and the commit goes on without VAT.
        if ((Main.mainObj != null) && Main.mainObj.getPreferences().getBoolSetting("gen.use_vat", false)) {
            TxnUtil.applyVAT(ptxn);
        }
    } catch (Exception e) {
        System.err.println("Error checking VAT/GST settings: "+e);
        e.printStackTrace(System.err);
    }
    txnSet.addNewTxn(ptxn);
    // acknowledge the item at the end
    txnRmdr.setAcknowledgedInt(txnDate);
    if (notify) {
      reminderModified(txnRmdr);
    }
  }
  
  /**
   * Exceptions from listeners are swallowed, so one failing listener does not stop the others or
   * the auto-commit check that follows.
   */
  private void notifyReminderAdded(Reminder r) {
    Enumeration en = listeners.elements();
    while (en.hasMoreElements()) {
      try {
        ((ReminderListener)en.nextElement()).reminderAdded(r);
      } catch (Throwable th) {
        // just ignore broken listeners
      }
    }
    checkAutoCommits(r);
  }
  
  private void notifyReminderModified(Reminder r, boolean checkAutoCommit) {
    Enumeration en = listeners.elements();
    while (en.hasMoreElements()) {
      try {
        ((ReminderListener)en.nextElement()).reminderModified(r);
      } catch (Throwable th) {
        // just ignore broken listeners
      }
    }
    if (checkAutoCommit) checkAutoCommits(r);
  }
  
  private void notifyReminderRemoved(Reminder r) {
    Enumeration en = listeners.elements();
    while (en.hasMoreElements()) {
      try {
        ((ReminderListener)en.nextElement()).reminderRemoved(r);
      } catch (Throwable th) {
        // just ignore broken listeners
      }
    }
  }
  
  // returns all of the reminders that occur on a day in Vector form
  public Vector getRemindersOnDay(Calendar day) {
    // Moves the caller's Calendar to midnight and leaves out reminders already acknowledged on
    // that day.
    Vector vect = new Vector();
    // round the day to remove all of the time information
    int dt = Util.convertCalToInt(day);
    Util.setCalendarDate(day, dt);
    Enumeration en = getAllReminders();
    while (en.hasMoreElements()) {
      Reminder r = (Reminder)en.nextElement();
      if (r.occursOnDate(day) && !r.hasBeenAcknowledgedInt(dt)) {
        vect.addElement(r);
      }
    }
    return vect;
  }
  
  /**
   * Gives one DateReminderPair per past-due date, so a reminder missed three times shows up three
   * times.
   */
  public Vector getOverdueItems(Calendar today) {
    Vector vect = new Vector();
    Enumeration en = getAllReminders();
    while (en.hasMoreElements()) {
      Reminder r = (Reminder)en.nextElement();
      Enumeration dEnum = r.getPastDueDates(today).elements();
      while (dEnum.hasMoreElements()) {
        Date d = (Date)dEnum.nextElement();
        vect.addElement(new DateReminderPair(d, r));
      }
    }
    sortDateReminders(vect);
    return vect;
  }
  
  public void addReminderListener(ReminderListener listener) {
    listeners.addElement(listener);
  }
  
  public void removeReminderListener(ReminderListener listener) {
    listeners.removeElement(listener);
  }
  
  public Reminder getReminder(int i) {
    return (Reminder)reminders.elementAt(i);
  }
  
  public Enumeration getAllReminders() {
    return reminders.elements();
  }
  
  /**
   * Returns a copy, so callers such as RootAccount.deleteAccountAndAllReferences can remove
   * reminders while walking it.
   */
  public Vector getAllRemindersVect() {
    Vector v = new Vector();
    for (int i=0; i<reminders.size(); i++)
      v.addElement(reminders.elementAt(i));
    return v;
  }
  
  public long getReminderCount() {
    return reminders.size();
  }


  public static void sortDateReminders(Vector vect) {
    // With an empty vector last is -1, so nothing is sorted.
    quicksortDateReminders(vect, 0, vect.size()-1);
  }
  
  private static void quicksortDateReminders(
    Vector vect, int first, int last
  ) {
    if (first < last) {
      int  piv_index = partitionDateReminders(vect, first, last);
      quicksortDateReminders( vect, first, piv_index-1);
      // The right half starts at piv_index and not piv_index+1, because the partition returns the
      // first index of its right side.
      quicksortDateReminders( vect, piv_index, last);
    }
  }
  
  /**
   * Sorts by date ascending and breaks ties by description; pairs on the same date named "Rent"
   * and "Gas" end up as Gas then Rent. Both scans stop at pivot-equal items, which are then
   * swapped.
   */
  private static int partitionDateReminders(Vector vect, int first, int last) {
    DateReminderPair pivot =
      (DateReminderPair)vect.elementAt((first+last)/2);

    while (first<=last){
      while (
        ((DateReminderPair)vect.elementAt(first)).date.getTime() <
          pivot.date.getTime() ||
          (((DateReminderPair)vect.elementAt(first)).date.getTime() ==
          pivot.date.getTime() &&
          ((DateReminderPair)vect.elementAt(first)).reminder
            .getDescription().compareTo(pivot.reminder.
            getDescription()) < 0)
        )
      {
        first++;
      }
      while (
        ((DateReminderPair)vect.elementAt(last)).date.getTime() > 
          pivot.date.getTime() ||
          (((DateReminderPair)vect.elementAt(last)).date.getTime() ==
          pivot.date.getTime() &&
          ((DateReminderPair)vect.elementAt(last)).reminder
            .getDescription().compareTo(pivot.reminder
            .getDescription()) > 0)
        )
      {
        last--;
      }
      if (first <= last) {
        Object temp = vect.elementAt(first);
        vect.setElementAt(vect.elementAt(last), first);
        vect.setElementAt(temp, last);
        first++;
        last--;
      } // end if
    } // end while
    return first;
  }
  
  /**
   * Moves queryDay to the start of its day; unlike getRemindersOnDay, this keeps reminders already
   * acknowledged on that day.
   */
  public Vector getEventsInDay(Calendar queryDay) {
    Vector vect = new Vector();
    queryDay.setTime(Util.stripTimeFromDate(queryDay.getTime()));
    Enumeration en = getAllReminders();
    while (en.hasMoreElements()) {
      Reminder r = (Reminder)en.nextElement();
      if (r.occursOnDate(queryDay)) vect.addElement(r);
    }
    return vect;
  }

}
