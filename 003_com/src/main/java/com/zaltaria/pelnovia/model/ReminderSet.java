package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncableItem;
import com.zaltaria.util.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ReminderSet {
  private AccountBook book;
  private ArrayList<ReminderListener> listeners = new ArrayList<ReminderListener>();

  public ReminderSet( AccountBook book ) {
    this.book = book;
  }

  public AccountBook getAccountBook() {
    return book;
  }

  public void addReminder( Reminder r ) {
    if( r != null ) {
      synchronized (book) { //wait if book is modifying
        book.logModifiedItem(r);
      }
    }
  }

  public void removeReminder( Reminder r ) {
    synchronized (book) {
      book.logRemovedItem(r);
    }
  }

  private void checkAutoCommits(Reminder r) {
    ParentTxn txn = r.getTransaction();
    if (txn != null) {
      // Negative auto-commit days turn auto-commit off for this reminder.
      if (r.getAutoCommitDays() < 0)
        return;
      boolean wasModified = false;

      Calendar cal = Calendar.getInstance();
      // check the days that are late
      for (Date date : r.getPastDueDates(cal)) {
        autoCommitReminder(date, r, false);
        wasModified = true;
      }


      // Check the upcoming days within the auto commit range
      int autoCommitRange = r.getAutoCommitDays();

      if (autoCommitRange >= 0) {
        // Look-ahead covers tomorrow through autoCommitRange days ahead; e.g. range 3 on the 10th
        // checks the 11th, 12th and 13th.
        DateUtil.setCalendarDate(cal, DateUtil.getStrippedDateInt());

        cal.add(Calendar.DATE, 1); // move onto tomorrow.
        for (int i = 0; i < autoCommitRange; i++) {
          // Dates already acknowledged, including those just committed above, are skipped.
          if (!r.hasBeenAcknowledged(cal.getTime()) &&
              r.occursOnDate(cal)) {
              autoCommitReminder(cal.getTime(), r, false);
              wasModified = true;
          }
          cal.add(Calendar.DATE, 1);
        }
      }

      // The reminder is synced once after all commits, since each commit is called with
      // saveReminder false.
      if (wasModified) {
        r.syncItem();
      }
    }
  }

  public void autoCommitReminders() {
    // Holds the book lock for the whole pass so reminders and their new transactions change
    // together.
    synchronized (book) {
      for (Reminder r : getAllReminders()) {
        checkAutoCommits(r);
      }
    }
  }

  private void autoCommitReminder(Date today, Reminder txnRmdr, boolean saveReminder) {
    // Works on a copy; the reminder's own template transaction is left unchanged.
    ParentTxn ptxn = txnRmdr.getTransaction().duplicateAsNew();
    int txnDate = DateUtil.convertDateToInt(today);

    // make the transaction id the reminder id + the date
    ptxn.setParameter("id", txnRmdr.getUUID() + "." + txnDate);
    // Old numeric ids are cleared on the parent and every split so none is shared with the
    // template.
    ptxn.setOldTxnID(-1L);
    ptxn.setDateInt(txnDate);
    ptxn.setTaxDateInt(txnDate);

    ptxn.setStatus((byte) 40);

    for (int i = 0; i < ptxn.getSplitCount(); i++)
      ptxn.getSplit(i).setOldTxnID(-1L);


    boolean loanPayment = txnRmdr.isLoanReminder();
    Account loanAccount = null;
    // Loan payments take principal, interest and escrow from the loan account's current payment
    // schedule, not from the template's amounts.
    if (loanPayment) {
      LoanFields loanFields = new LoanFields();
      loanFields.loadFromTransaction(ptxn);
      loanAccount = loanFields.loanAccount;
      PaymentSchedule payments = loanAccount.getPaymentSchedule();
      loanFields.principalAmount = payments.getNxtPrincipal();
      loanFields.interestAmount = payments.getNxtInterest();
      loanFields.interestCategory = loanAccount.getInterestAccount();
      loanFields.escrowAmount = loanAccount.getEscrowPayment();
      loanFields.escrowAccount = loanAccount.getEscrowAccount();
      loanFields.saveToTransaction(ptxn);
    }

    CurrencyType parentCurr = ptxn.getAccount().getCurrencyType();
    for (int i = 0; i < ptxn.getSplitCount(); i++) {
      SplitTxn split = ptxn.getSplit(i);
      if (split != null) {
        split.setClearedStatus(AbstractTxn.ClearedStatus.UNRECONCILED);
        CurrencyType splitCurr = split.getAccount().getCurrencyType();
        // A split in another currency gets its amount converted at the rate for the transaction
        // date.
        if (splitCurr != parentCurr) {
          // set the split amount using the exchange rate on the transaction date.
          split.setAmount(CurrencyUtil.convertValue(-split.getParentAmount(), parentCurr, splitCurr, txnDate),
              -split.getParentAmount());
        } else {
          split.takeAmounts(split);
        }
      }
    }

    // check if vat/gst shows up
    try {
      if (book.getRootAccount().getBooleanParameter("use_vat", false)) {
        TxnUtil.applyVAT(ptxn);
      }
    } catch (Exception ex) {
      System.err.println("Error checking VAT/GST settings: " + ex);
      ex.printStackTrace(System.err);
    }

    // replace placeholder check numbers such as <next> with the account's next check number
    String chk = ptxn.getCheckNumber();
    if (chk.startsWith("<") && chk.endsWith(">")) {
      Account acct = ptxn.getAccount();
      if (acct != null) {
        ptxn.setCheckNumber(String.valueOf(acct.getNextCheckNumber()));
      }
    }
    for (int i = 0; i < ptxn.getSplitCount(); i++) {
      SplitTxn split = ptxn.getSplit(i);
      chk = split.getCheckNumber();
      if (chk.startsWith("<") && chk.endsWith(">")) {
        Account acct = split.getAccount();
        if (acct != null) {
          split.setCheckNumber(String.valueOf(acct.getNextCheckNumber()));
        }
      }
    }


    // The transaction is saved before the acknowledged date is advanced.
    ptxn.syncItem();
    txnRmdr.setAcknowledgedInt(txnDate);

    if (saveReminder) {
      txnRmdr.syncItem();
    }
  }

  public void addReminderListener( ReminderListener rl ) {
    listeners.add(rl);
  }

  public void removeReminderListener( ReminderListener rl ) {
    listeners.remove(rl);
  }

  void notifyReminderAdded( Reminder r ) {
    for( ReminderListener rl : listeners ) {
      // Each listener is isolated, so one throwing does not stop the others.
      try { rl.reminderAdded(r); } catch( Throwable th ) { th.printStackTrace(System.err);}
    }
  }

  void notifyReminderModified( Reminder r, boolean isOnSave ) {
    for( ReminderListener rl : listeners ) {
      try { rl.reminderModified(r); } catch( Throwable th ) { th.printStackTrace(System.err);}
    }
    // A saved modification can make dates due at once, so auto-commits are rechecked right away.
    if( isOnSave ) {
      checkAutoCommits(r);
    }
  }

  void notifyReminderRemoved( Reminder r ) {
    for( ReminderListener rl : listeners ) {
      try { rl.reminderRemoved(r); } catch( Throwable th ) { th.printStackTrace(System.err);}
    }
  }


  /***
   * Gets a List of all reminders that take place on the given day.
   *
   * @param day The day that you wish to examine reminders occur on.
   * @return A List of all unacknowledged reminders that occur on the given day.
   */
  public List<Reminder> getRemindersOnDay( Calendar day ) {
    ArrayList<Reminder> list = new ArrayList<Reminder>();
    int dt = DateUtil.convertCalToInt(day);
    // Rewrites the caller's Calendar to its own date, dropping any time of day.
    DateUtil.setCalendarDate(day, dt);
    for (SyncableItem item : this.book.getItemsWithType(Reminder.SYNCABLE_TYPE_VALUE)) {
      if (item instanceof Reminder) {
        Reminder r = (Reminder) item;
        if( r.occursOnDate(day) ) {
          // Reminders whose acknowledged date is on or after this day are left out.
          if( !r.hasBeenAcknowledgedInt(dt) )
            list.add(r);
        }
      }
    }
    return list;
  }


  public List<DateReminderPair> getOverdueItems( Calendar today ) {
    ArrayList<DateReminderPair> list = new ArrayList<DateReminderPair>();
    for (SyncableItem item : this.book.getItemsWithType(Reminder.SYNCABLE_TYPE_VALUE)) {
      if (item instanceof Reminder) {
        Reminder r = (Reminder) item;
        for( Date d : r.getPastDueDates(today) ) {
          list.add( new DateReminderPair(DateUtil.convertDateToInt(d), r));
        }
      }
    }
    // Ordered by DateReminderPair's natural ordering, not by reminder.
    Collections.sort(list);
    return list;
  }


  /***
   * Gets a List of all reminders in the reminder set.
   *
   * @return A List of all reminders (both active and inactive).
   */
  public List<Reminder> getAllReminders() {
    ArrayList<Reminder> list = new ArrayList<Reminder>();
    // get all available reminders.
    for (SyncableItem item : this.book.getItemsWithType(Reminder.SYNCABLE_TYPE_VALUE)) {
      if (item instanceof Reminder) {
        Reminder r = (Reminder) item;
        list.add(r);
      }
    }

    return list;
  }

  /***
   * Removes all ReminderListener listeners from this ReminderSet
   */
  void clearListeners() {
    listeners.clear();
  }

  /***
   * Gets a List of all reminders that occur on the Calendar's date, whether or not
   * they have been acknowledged.  The time of day is stripped from the given Calendar.
   * @param queryDay The day to examine
   * @return the List of Reminders that occur on the given day
   */
  public List<Reminder> getEventsInDay( Calendar queryDay ) {
    ArrayList<Reminder> list = new ArrayList<Reminder>();
    
    // get all events for the day we're looking at.
    queryDay.setTime(DateUtil.stripTimeFromDate(queryDay.getTime()));
    
    // get all available reminders.
    for (SyncableItem item : this.book.getItemsWithType(Reminder.SYNCABLE_TYPE_VALUE)) {
      if (item instanceof Reminder) {
        Reminder r = (Reminder) item;
        
        if( r.occursOnDate(queryDay) ) {
          list.add(r);
        }
      }
    }
    
    return list;
  }
}
