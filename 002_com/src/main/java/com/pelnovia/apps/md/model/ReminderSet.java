/*
 * Keeps the reminders and their listeners, and creates transactions from transaction reminders
 * that are due. Adding, removing and modifying reminders lock on the root account. Negative ids
 * are replaced with the next free id, and each change marks the set dirty and tells the listeners.
 * A transaction reminder can auto-commit: each due date becomes a new transaction, and the
 * reminder is then acknowledged up to that date. The date queries answer which reminders fall on a
 * given day, and list past-due dates in order by date and then description.
 */
package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.Util;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class ReminderSet
{
  private boolean dirty = false;
  /**
   * Holds ReminderListener objects; notifications go to them in the order they were added.
   */
  private Vector listeners;
  private Vector reminders;  
  private RootAccount rootAccount;

  public ReminderSet( RootAccount rootAccount )
  {
    this.rootAccount = rootAccount;
    reminders = new Vector();
    listeners = new Vector();
  }

  public void setDirty()
  {
    dirty = true;
  }

  public boolean isDirty()
  {
    return dirty;
  }

  public void resetDirtyFlags()
  {
    dirty = false;
  }
  
  public void addReminder( Reminder r )
  {
    if( r == null )
    {
      return;
    }

    // The root account is the lock shared by every method that changes the set, so the nested
    // calls below re-enter a lock this thread already holds.
    synchronized( rootAccount )
    {
      if( r.getId() < 0 )
      {
        // Assigns an id and then calls back into this method, which takes the else branch because
        // the id is now positive.
        addNewReminder( r );
      }
      else
      {
        reminders.addElement( r );
        notifyReminderAdded( r );
      }
      
      dirty = true;
    }
  }

  public void addNewReminder( Reminder r )
  {
    // Starting at 1 makes the first id handed out 2 even in an empty set; for ids 3 and 7 the new
    // id is 8.
    long max = 1;
    
    synchronized( rootAccount )
    {
      // the new id is one past the highest id in use
      for( Enumeration en = reminders.elements(); en.hasMoreElements(); )
      {
        long tmp = ((Reminder)en.nextElement()).getId();
        if( tmp > max )
        {
          max = tmp;
        }
      }
       
      r.setId( max + 1 );

      addReminder( r );
      // Runs after the reminder is in the vector and its listeners have been told, so the
      // auto-commit notice comes after the add notice.
      checkAutoCommits( r );
    }
  }

  public void removeReminder( Reminder r )
  {
    synchronized( rootAccount )
    {
      dirty = true;
      reminders.removeElement( r );

      notifyReminderRemoved( r );
    }
  }

  public void reminderModified( Reminder r )
  {
    synchronized( rootAccount )
    {
      dirty = true;
      
      // A modified reminder with a negative id has never been added, so it is inserted rather than
      // reported as modified.
      if( r.getId() < 0 )
      {
        addNewReminder( r );
      }
      else
      {
        // Passing true makes the notifier run checkAutoCommits once all listeners have been
        // called.
        notifyReminderModified( r, true );
      }   
    }
  }

  private void checkAutoCommits( Reminder reminder )
  {
    if( reminder instanceof TransactionReminder ) 
    {
      TransactionReminder txnReminder = (TransactionReminder)reminder;
      // A negative auto-commit count turns auto-commit off for this reminder.
      if( txnReminder.getAutoCommitDays() < 0 )
      {
        return;
      }

      // for each of the rmdr occurances in the 
      // autocommit range auto commit it, then
      // acknowledge it to get the next one
      boolean wasModified = false;

      // first, we need to run from the first date past to today.
      // such dates are always auto-committed
      Calendar cal = Calendar.getInstance();
      // getPastDueDates starts the day after the last acknowledgement, or at the initial date if
      // that is later, and returns at most ten dates up to today.
      Vector dateObjects = reminder.getPastDueDates( cal );

      for( int i=0; i<dateObjects.size(); i++ )
      {
        Date nextRmdr = (Date)dateObjects.elementAt(i);
        // Each commit acknowledges the reminder on that date; the next date in the list is later,
        // so the order of commits matches the order of dates.
        autoCommitReminder( nextRmdr, txnReminder, false );
        wasModified = true;
      }

      // next, process all dates between today and the autocommit limit
      int autoCommitRange = txnReminder.getAutoCommitDays();
      if( autoCommitRange >= 0 )
      {
        // Time of day is stripped so that each step lands on a calendar day from midnight.
        cal.setTime( Util.stripTimeFromDate( new Date( System.currentTimeMillis() ) ) );
        cal.add( Calendar.DATE, 1 );  // start at tomorrow

        // A range of 3 checks tomorrow, the day after and the day after that; a range of 0 checks
        // no future days.
        for( int i=0; i<autoCommitRange; i++ )
        {
          if( txnReminder.hasBeenAcknowledged( cal.getTime() ) == false &&
              txnReminder.occursOnDate( cal ) == true )
          {
            // autoCommitReminder will automatically acknowledge the reminder through the call to 
            // txnReminder.setAcknowledgedInt( txnDate );
            autoCommitReminder( cal.getTime(), txnReminder, false );
            wasModified = true;
          }

          cal.add( Calendar.DATE, 1 );
        }
      }

      if( wasModified == true )
      {
        // false keeps this notice from starting checkAutoCommits again for the same reminder.
        notifyReminderModified( txnReminder, false );
      }
    }
  }

  public void autoCommitReminders()
  {
    synchronized( rootAccount )
    {
      for( Enumeration en = reminders.elements(); en.hasMoreElements(); )
      {
        Reminder r = (Reminder)en.nextElement();
        checkAutoCommits( r );
      }
    }
  }

  private void autoCommitReminder( Date date, TransactionReminder txnRmdr, boolean notify )
  {
    TransactionSet txnSet = rootAccount.getTransactionSet();
    rootAccount.getCurrencyTable();

    // The reminder's own transaction is a template; each commit works on a copy so the template
    // stays unchanged.
    ParentTxn ptxn = txnRmdr.getTransaction().duplicate();
    ptxn.setTxnId( -1 );  // -1 marks this as a new txn
    ptxn.setStatus( (byte) 40 );

    for( int i=0; i<ptxn.getSplitCount(); i++ )
    {
      SplitTxn splt = ptxn.getSplit( i );

      // -1 marks this as a new txn
      splt.setTxnId( -1 );  
    }

    // The same int date is used as transaction date, tax date, currency conversion date and
    // acknowledgement date.
    int txnDate = Util.convertDateToInt( date );
    ptxn.setDateInt( txnDate );
    ptxn.setTaxDateInt( txnDate );
    
    // update loan details if this is for a loan
    boolean loanPayment = txnRmdr.isLoanReminder();
    LoanAccount loanAccount = null;
    // For a loan payment, the split amounts come from the loan account's next principal, interest
    // and escrow values rather than the template's amounts.
    if (loanPayment) {
        LoanFields loanFields = new LoanFields();
        loanFields.loadFromTransaction(ptxn);
        loanAccount = loanFields.loanAccount;
        loanFields.principalAmount = loanAccount.getNxtPrincipal();
        loanFields.interestAmount = loanAccount.getNxtInterest();
        loanFields.interestCategory = loanAccount.getInterestAccount();
        loanFields.escrowAmount = loanAccount.getEscrowPayment();
        loanFields.escrowAccount = loanAccount.getEscrowAccount();
        loanFields.saveToTransaction(ptxn);     
    }
    
    CurrencyType parentCurr = ptxn.getAccount().getCurrencyType();
    
    for( int i=0; i<ptxn.getSplitCount(); i++ )
    {
      SplitTxn split = ptxn.getSplit( i );
      split.setStatus( (byte) 40 );
      CurrencyType splitCurr = split.getAccount().getCurrencyType();
      // When a split's account uses another currency, its amount is the negated parent amount
      // converted at the transaction date; otherwise takeAmounts is called with the split itself.
      if( splitCurr != parentCurr )
      { 
        // recalculate the amount and rate
        split.setAmount( CurrencyUtil.convertValue( -split.getParentAmount(),
                                                    parentCurr, splitCurr, txnDate ),
                         -split.getParentAmount() );
      }
      else
      {
        split.takeAmounts( split );
      }
    }

    try 
    {
      // A failure reading the VAT setting is printed, and the transaction is still added without
      // VAT.
      if( Main.mainObj != null && Main.mainObj.getPreferences().getBoolSetting( "gen.use_vat", false ))
      {
        TxnUtil.applyVAT( ptxn );
      }
    }
    catch( Exception e )
    {
      System.err.println( "Error checking VAT/GST settings: " + e );
      e.printStackTrace( System.err );
    }

    txnSet.addNewTxn( ptxn );
    // Acknowledging here is what moves getPastDueDates and hasBeenAcknowledged past this date.
    txnRmdr.setAcknowledgedInt( txnDate );
    
    // only notify when asked to
    if (notify) {
        // reminderModified calls notifyReminderModified with checkAutoCommit set, so notifying
        // here would run the auto-commit checks again.
        reminderModified( txnRmdr );
    }
  }

  private void notifyReminderAdded( Reminder r )
  {
    for( Enumeration en = listeners.elements(); en.hasMoreElements(); ) 
    {
      // wrap in a "try" so that we don't stop in case of an error.
      try
      {
        ((ReminderListener)en.nextElement()).reminderAdded( r );
      }
      catch( Throwable th)
      {
      }
    }
  }

  /**
   * A Throwable from one listener is caught and ignored, so every remaining listener is still
   * called.
   */
  private void notifyReminderModified( Reminder r, boolean checkAutoCommit )
  {
    for( Enumeration en = listeners.elements(); en.hasMoreElements(); )
    {
      try
      {
        ((ReminderListener)en.nextElement()).reminderModified( r );
      }
      catch( Throwable th )
      {
      }
    }

    if( checkAutoCommit == true )
    {
      checkAutoCommits( r );
    }
  }

  private void notifyReminderRemoved( Reminder r )
  {
    for( Enumeration en = listeners.elements(); en.hasMoreElements(); )
    {
      try
      {
        ((ReminderListener)en.nextElement()).reminderRemoved( r );
      }
      catch( Throwable th )
      {
      }
    }
  }

  public Vector getRemindersOnDay( Calendar day )
  {
    Vector vect = new Vector();
    int dt = Util.convertCalToInt( day );
    // Resets the caller's Calendar to the start of its date, so the Calendar passed in is changed.
    Util.setCalendarDate( day, dt );

    for( Enumeration en = getAllReminders();  en.hasMoreElements(); )
    {
      Reminder r = (Reminder)en.nextElement();
      // A reminder drops out when its acknowledgement date is on or after the queried day.
      if( r.occursOnDate( day ) && !r.hasBeenAcknowledgedInt( dt ) )
      {
        vect.addElement( r );
      }
    }

    return vect;
  }

  public Vector /* DateReminder */getOverdueItems( Calendar today )
  {
    Vector vect = new Vector();

    for( Enumeration en = this.getAllReminders(); en.hasMoreElements(); )
    {
      Reminder r = (Reminder)en.nextElement();

      // Each reminder gives at most ten past-due dates, and each date becomes its own pair.
      for( Enumeration dEnum = r.getPastDueDates( today ).elements(); dEnum.hasMoreElements(); )
      {
        Date d = (Date)dEnum.nextElement();
        vect.addElement( new DateReminderPair( d, r ) );
      }
    }

    // now sort...
    sortDateReminders( vect );

    return vect;
  }

  public void addReminderListener( ReminderListener listener )
  {
    listeners.addElement( listener );
  }

  public void removeReminderListener( ReminderListener listener )
  {
    listeners.removeElement( listener );
  }

  public Reminder getReminder( int i )
  {
    return (Reminder)reminders.elementAt(i);
  }

  public Enumeration getAllReminders()
  {
    // The enumeration reads the live vector; getAllRemindersVect returns a separate vector for
    // callers that change the set while walking it.
    return reminders.elements();
  }

  public Vector getAllRemindersVect()
  {
    Vector v = new Vector();
    for( int i=0; i<reminders.size(); i++ )
    {
      v.addElement( reminders.elementAt(i) );
    }
    return v;
  }
   
  public long getReminderCount()
  {
    return reminders.size();
  }

  public static void sortDateReminders( Vector vect )
  {
    // An empty vector gives a last index of -1, so nothing is sorted.
    quicksortDateReminders( vect, 0, vect.size()-1 );
  }

  private static void quicksortDateReminders( Vector vect, int first, int last )
  {
    if( first < last )
    {
      int piv_index = partitionDateReminders( vect, first, last );

      quicksortDateReminders( vect, first, piv_index - 1 );
      // The right part starts at the index partition returns, the first slot after everything
      // swapped to the left.
      quicksortDateReminders( vect, piv_index, last );
    }
  }

  private static int partitionDateReminders( Vector vect, int first, int last )
  {
    // The pivot is the middle element. Pairs are ordered by date in milliseconds, and pairs with
    // equal dates by description.
    DateReminderPair pivot = (DateReminderPair)vect.elementAt((first + last) / 2);

    while( first <= last )
    {
      while( (((DateReminderPair)vect.elementAt(first)).date.getTime() < pivot.date.getTime()) ||
             (((DateReminderPair)vect.elementAt(first)).date.getTime() == pivot.date.getTime() &&
              ((DateReminderPair)vect.elementAt(first)).reminder.getDescription()
                   .compareTo( pivot.reminder.getDescription()) < 0) )
      {
        first++;
      }

      while( ((DateReminderPair)vect.elementAt(last)).date.getTime() > pivot.date.getTime() ||
             (((DateReminderPair)vect.elementAt(last)).date.getTime() == pivot.date.getTime() &&
              ((DateReminderPair)vect.elementAt(last)).reminder.getDescription()
                   .compareTo( pivot.reminder.getDescription()) > 0) )
      {
        last--;
      }

      if( first <= last )
      {
        // swap the two elements
        DateReminderPair temp = (DateReminderPair)vect.elementAt( first );
        vect.setElementAt( vect.elementAt( last ), first );
        vect.setElementAt( temp, last );

        first++;
        last--;
      }
    }

    // On return first has crossed last, so first marks where the right part begins.
    return( first );
  }

  /**
   * Gets a vector of all reminders falling on a particular day
   */
  public Vector getEventsInDay(Calendar queryDay)
  {
    Vector vect = new Vector();
    // Strips the time from the caller's Calendar, changing it. Unlike getRemindersOnDay,
    // acknowledged reminders are still returned.
    queryDay.setTime(Util.stripTimeFromDate(queryDay.getTime()));

    for(Enumeration en = this.getAllReminders();  en.hasMoreElements();)
    {
      Reminder r = (Reminder)en.nextElement();
      if(r.occursOnDate(queryDay))
      {
        vect.addElement(r);
      }
    }

    return vect;
  }
}
