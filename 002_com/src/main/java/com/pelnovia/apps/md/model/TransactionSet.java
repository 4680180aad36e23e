package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.controller.DateRange;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

/**
 * TransactionSet keeps track of all transactions for the root account.  This
 * object is designed to manage transactions for a single root account.
 *
 */

public class TransactionSet {

  private Vector<TransactionListener> listeners; // List<TransactionListener>

  private TxnSet txns = null;            // all transaction data
  private boolean dirty = false;
  private long nextTxnId = -1;
  private RootAccount rootAccount;
  private TxnSet txnsNeedingIDs = null;

  public TransactionSet(RootAccount rootAccount) {
    this.rootAccount = rootAccount;
    txns = new TxnSet();
    txnsNeedingIDs = new TxnSet();
    listeners = new Vector<TransactionListener>();
  }

  // mark as modified
  public void setDirty() {
    dirty = true;
  }

  // check if we have been modified
  public boolean isDirty() {
    return dirty;
  }

  // mark ourselves clean
  public void resetDirtyFlags() {
    dirty = false;
  }

  // load a transaction (don't fire an event)
  public void loadTxn(ParentTxn t) {
    synchronized (rootAccount) {
      // Loading can bring in IDs larger than the cached counter, so the next request for an ID
      // rescans the whole set.
      nextTxnId = -1;  // we might need to re-calculate this
      t.resetDirty();
      // A zero entered time is filled in from the date plus the ID, which keeps the order of entry
      // stable for transactions loaded without one.
      if (t.getDateEntered() == 0) {
        // derive the entered time from the date plus the transaction ID
        t.setDateEntered(t.getDate() + t.getTxnId());    
      }
      txns.addTxn(t);
      // A negative ID means none has been assigned yet. The transaction is queued here, and
      // doneLoading numbers it once every existing ID is known.
      if (t.getTxnId() < 0L) {
        txnsNeedingIDs.addTxn(t);
      }
      for (int i=0; i<t.getSplitCount(); i++) {
        SplitTxn s = t.getSplit(i);
        if (s.getTxnId() < 0L) {
          txnsNeedingIDs.addTxn(s);
        }
        s.resetDirty();
        txns.addTxn(s);
      }
    }
  }

  // called when we're done loading transactions so we can assign IDs to
  // any transactions that were previously unassigned an ID
  void doneLoading() {
    synchronized (rootAccount) {
      // Once loading is done this list is set to null, so a second call skips numbering and only
      // sorts again.
      if (txnsNeedingIDs != null) {
        int len = txnsNeedingIDs.getSize();
        for (int i=0; i<len; i++) {
          AbstractTxn txn = txnsNeedingIDs.getTxnAt(i);
          txn.setTxnId(getNextTxnId());
          txn.resetDirty();
        }
        txnsNeedingIDs.removeAllTxns();
        txnsNeedingIDs = null;
      }
      // sort by date
      AccountUtil.sortTransactions(txns, 1);
    }
  }

  // add a new account-user-entered transaction (fire an event)
  public void addNewTxn(ParentTxn t) {
    if (t == null) {
      return;
    }
    synchronized (rootAccount) {
      // don't calculate balances when adding transactions
      boolean recalcState = rootAccount.getRecalcBalances();
      rootAccount.setRecalcBalances(false);

      // An ID of -1 marks a transaction that was never saved. Keeping an existing entered time
      // means a re-added transaction keeps its original time.
      if (t.getTxnId() == -1 || t.getDateEntered() == 0) {
        // record the entered time
        t.setDateEntered(System.currentTimeMillis());
      }

      // The parent gets its ID first and each split gets the next one in order. For example, with
      // a highest ID of 7, the parent becomes 8 and two splits become 9 and 10.
      t.setTxnId(getNextTxnId());
      txns.addTxn(t);

      for (int i=0; i<t.getSplitCount(); i++) {
        SplitTxn split = t.getSplit(i);
        split.setTxnId(getNextTxnId());                    
        txns.addTxn(split);
      }
      
      // Listeners hear about a transaction only after the parent and all of its splits are in the
      // set with IDs, so a listener never sees half of a transaction.
      notifyTxnAdded(t);
      for (int i=0; i<t.getSplitCount(); i++) {
        SplitTxn split = t.getSplit(i);
        notifyTxnAdded(split);
      }
      // The caller's recalc setting is restored, but only on this normal path. If an exception is
      // thrown above, balance recalculation stays off.
      rootAccount.setRecalcBalances(recalcState);

      dirty = true;
    }
  }

  // add a transaction to the list, if it's not already in the list
  // (fire an event if added)
  public void addTxnAgain(AbstractTxn txn) {
    if (txn == null) {
      return;
    }
    synchronized (rootAccount) {
      // don't calculate balances when adding transactions
      boolean recalcState = rootAccount.getRecalcBalances();
      rootAccount.setRecalcBalances(false);

      // make sure parent transaction and all splits are in list
      ParentTxn ptxn = txn.getParentTxn();
      ArrayList addedTxns = new ArrayList();
      boolean modifiedParent = false;

      // if this is a split, make sure it's on the parent
      if (txn instanceof SplitTxn) {
        SplitTxn stxn = (SplitTxn)txn;
        if (ptxn.indexOfSplit(stxn) < 0) {
          modifiedParent = true;
          ptxn.addSplit(stxn);
        }
      }

      // add the transaction and all splits
      if (txns.indexOf(ptxn) < 0) {
        txns.addTxn(ptxn);
        addedTxns.add(ptxn);
        for (int i=0; i<ptxn.getSplitCount(); i++) {
          SplitTxn stxn = ptxn.getSplit(i);
          if (txns.indexOf(stxn) < 0) {
            txns.addTxn(stxn);
            addedTxns.add(stxn);
          }
        }
      }

      // now add the passed in transaction
      if (txns.indexOf(txn) < 0) {
        txns.addTxn(txn);
        addedTxns.add(txn);
      }

      for (int i=0; i<addedTxns.size(); i++) {
        notifyTxnAdded((AbstractTxn)addedTxns.get(i));
      }

      // if split was added, parent will have been modified as well
      if (modifiedParent) {
        notifyTxnModified(ptxn);
      }

      rootAccount.setRecalcBalances(recalcState);
    }
  }

  // Assign a new transaction ID to this split and add it to the set
  private void addNewSplit(SplitTxn split) {
    synchronized (rootAccount) {
      split.setTxnId(getNextTxnId());
      txns.addTxn(split);
      notifyTxnAdded(split);
    }
  }

  // returns the next transaction id that can be assigned
  private long getNextTxnId() {
    long id;
    synchronized (rootAccount) {
      // A value of zero or less means the counter is unknown. It is then rebuilt from the largest
      // ID in the set, with a minimum of 1, so the first ID handed out is at least 2.
      if (nextTxnId <= 0) {
        nextTxnId = 1;
        // initialize next txn ID using greatest existing
        long tmp;
        for (int i=txns.getSize()-1; i>=0; i--) {
          tmp = txns.getTxn(i).getTxnId();
          if (tmp > nextTxnId) {
            nextTxnId = tmp;
          }
        }
      }
      // Incrementing before returning means each ID is strictly greater than every ID seen so far.
      nextTxnId++;
      id = nextTxnId;
    }
    return id;
  }

  // Remove a transaction
  // (fire an event)
  public void removeTxn(AbstractTxn txn) {
    synchronized (rootAccount) {
      dirty = true;
      ParentTxn ptxn = txn.getParentTxn();
      if (txn instanceof SplitTxn) {
        SplitTxn stxn = (SplitTxn)txn;
        // Removing the last split removes the whole parent, because a parent left with no splits
        // would be invalid.
        if (ptxn.getSplitCount() <= 1) {
          removeTxn(ptxn);
        } else {
          ptxn.removeSplit(stxn);
          txnModified(ptxn);
        }
      } else {
        txns.removeTxn(ptxn);
        for (String attachTag : ptxn.getAttachmentKeys()) {
          ptxn.removeAttachmentTag(attachTag);
        }
        // The splits stay attached to the parent object, so they can still be reported as removed
        // after the parent is gone.
        for (int i=0; i<ptxn.getSplitCount(); i++) {
          SplitTxn splitTxn = ptxn.getSplit(i);
          for (String attachTag : splitTxn.getAttachmentKeys()) {
            splitTxn.removeAttachmentTag(attachTag);
          }
          txns.removeTxn(splitTxn);
        }
        notifyTxnRemoved(ptxn);
        for (int i=0; i<ptxn.getSplitCount(); i++) {
          notifyTxnRemoved(ptxn.getSplit(i));
        }
      }
    }
  }

  // fire an event that a transaction has been modified
  public void txnModified(AbstractTxn t) {
    synchronized (rootAccount) {
      dirty = true;

      synchronized (t) {
        // don't waste time recalculating balances that will not get used
        boolean recalcState = rootAccount.getRecalcBalances();
        rootAccount.setRecalcBalances(false);

        if (t instanceof ParentTxn) {
          ParentTxn pt = (ParentTxn)t;

          // Splits with no ID are put into the set before any IDs are assigned, because
          // getNextTxnId scans the set when its counter is unknown.
          for (int i=0; i<pt.getSplitCount(); i++) {
            SplitTxn split = pt.getSplit(i);
            if (split.getTxnId() < 0) {
              txns.addTxn(split);
            }
          }

          for (int i=0; i<pt.getSplitCount(); i++) {
            SplitTxn split = pt.getSplit(i);
            if (split.getTxnId() < 0) {
              split.setTxnId(getNextTxnId());
            }
            notifyTxnModified(split);
          }

          // look for any removed splits
          for (int i=0; i<pt.getRemovedSplitCount(); i++) {
            SplitTxn removed = pt.getRemovedSplit(i);
            if (removed != null) {
              // make sure the split is still in our list
              AbstractTxn rsplit = txns.getTxnByID(removed.getTxnId());
              if ((rsplit instanceof SplitTxn) &&
                  rsplit.getParentTxn() == pt) {
                removed = (SplitTxn)rsplit;
              }
              if (removed != null) {
                txns.removeTxn(removed);
                notifyTxnRemoved(removed);
              }
            }
          }
          // Clearing the removed splits keeps a later modification from reporting the same
          // removals again.
          pt.clearRemovedSplits();

          if (pt.getTxnId() < 0) {
            txns.addTxn(pt);
            pt.setTxnId(getNextTxnId());
          }

          notifyTxnModified(t);
        } else {
          t.resetDirty();
          notifyTxnModified(t);
          notifyTxnModified(t.getParentTxn());
        }
        rootAccount.setRecalcBalances(recalcState);
      }
    }
  }

  // Private method to loop through listeners and notify them that a
  // transaction has been added.
  private void notifyTxnAdded(AbstractTxn t) {
    t.resetDirty();
    // Listeners are walked from last to first, so one that removes itself during the callback does
    // not make the loop skip another listener.
    for (int i=listeners.size()-1; i>=0; i--) {
      try {
        ((TransactionListener)listeners.elementAt(i)).transactionAdded(t);
      } catch (Throwable th) {
        // ignore listener failures
      }
    }
  }

  // Private method to loop through listeners and notify them that a
  // transaction has changed.
  private void notifyTxnModified(AbstractTxn t) {
    t.resetDirty();
    for (int i=listeners.size()-1; i>=0; i--) {
      try {
        ((TransactionListener)listeners.elementAt(i)).
                                                  transactionModified(t);
      } catch (Throwable th) {
        // ignore listener failures
      }
    }
  }

  // Private method to loop through listeners and notify them that a
  // transaction has been removed
  private void notifyTxnRemoved(AbstractTxn t) {
    for (int i=listeners.size()-1; i>=0; i--) {
      try {
        ((TransactionListener)listeners.elementAt(i)).transactionRemoved(t);
      } catch (Throwable th) {
        // ignore listener failures
      }
    }
  }

  public void addTransactionListener(TransactionListener listener) {
    listeners.addElement(listener);
  }

  public void removeTransactionListener(TransactionListener listener) {
    listeners.removeElement(listener);
  }

  public Enumeration<AbstractTxn> getAllTransactions() {
    return txns.getAllTxns();
  }
  
  public TxnSet getAllTxns() {
    // This returns a copy, so callers cannot change the stored set. getAllTransactions, by
    // contrast, enumerates the live set.
    return txns.cloneTxns();
  }
  
  public long getTransactionCount() {
    return txns.getSize();
  }

  // add every transaction's value into the balances of its account
  final void calculateAcctBalances() {
    synchronized (rootAccount) {
      long startTime = 0;
      if (Main.DEBUG) {
        startTime = System.currentTimeMillis();
      }

      int today = Util.getStrippedDateInt();

      for (int i = txns.getSize()-1; i>=0; i--) {
        AbstractTxn txn = txns.getTxnAt(i);

        if (txn != null) {
          Account acct = txn.getAccount();
          int txnDate = txn.getDateInt();
          byte txnStatus = txn.getStatus();
          // Values are adjusted for currency splits as of the transaction date before they are
          // added to the balances.
          long txnVal = acct.getCurrencyType().adjustValueForSplitsInt(
                                          txnDate, txn.getValue());

          acct.balance += txnVal;
          // The current balance includes only transactions dated today or earlier, while the total
          // balance includes future-dated ones too.
          if (txnDate <= today) {
            acct.currentBalance += txnVal;
          }
          if (!txn.isNew()) {
            acct.confirmedBalance += txnVal;
          }

          // Only a status of 20 counts toward the cleared balance, and every status except 40
          // counts toward the reconciling balance.
          if (txnStatus == 20) {
            acct.clearedBalance += txnVal;
          }
          if (txnStatus != 40) {
            acct.reconcilingBalance += txnVal;
          }
          if (txn.isNew()) {
            acct.newTxnCount++;
          }
        }
      }

      if (Main.DEBUG) {
        long elapsedTime = System.currentTimeMillis() - startTime;
        System.err.println("elapsed time (balance recalc): " + elapsedTime +
                           " ms");
      }
    }
  }

  // get the date range of our transactions
  public final DateRange getDateBounds() {
    return txns.getDateBounds();
  }


  /** Return the parent transaction that best matches the payee and
   *  amount passed in.
   **/
  public ParentTxn findBestMatch(String payee, long amount, Account acct) {
    if (payee == null || acct == null || payee.trim().length() <= 0) {
      return null;
    }
    synchronized (rootAccount) {
      // find an exact description match
      payee = payee.trim();
      int latestDate = 0;
      ParentTxn match = null;
      for (int i=txns.getSize()-1; i>=0; i--) {
        AbstractTxn txn = txns.getTxnAt(i);
        // Only plain ParentTxn objects in the given account count as matches. Anything dated
        // before the latest match found so far is skipped, so the most recent date wins.
        if (txn.getAccount() != acct ||
            txn.getDateInt() < latestDate ||
            txn.getClass() != ParentTxn.class) {
          continue;
        }
        if (txn.getDescription().equals(payee)) {
          match = (ParentTxn)txn;
          latestDate = txn.getDateInt();
        }
      }
      if (match != null) {
        return match;
      }
  
      // find something that starts with the first 2 words and has
      // a similar amount
      int spaceIdx = payee.indexOf(' ');
      spaceIdx = payee.indexOf(' ', spaceIdx + 1);
      if (spaceIdx > 0) {
        payee = payee.substring(0, spaceIdx);
      }
      payee = payee.toUpperCase();
      for (int i=txns.getSize()-1; i>=0; i--) {
        AbstractTxn txn = txns.getTxnAt(i);
        if (txn.getAccount() != acct ||
            txn.getDateInt() < latestDate  ||
            txn.getClass() != ParentTxn.class) {
          continue;
        }
        if (txn.getDescription().toUpperCase().startsWith(payee)) {
          // within 10% difference in amount is acceptable
          double dd = (double)1 * (double)amount;
          long txnValue = txn.getValue();
          if (txnValue == 0L) {
            dd = 0;
          } else {
            dd = (dd / (double)txnValue);
            dd = dd * (double)100;
          }
          if (dd > (double)90 && dd < (double)110) {
            match = (ParentTxn)txn;
            latestDate = txn.getDateInt();
          }
        }
      }
      if (match != null) {
        return match;
      }
      // fall back to matching on the first word only
      spaceIdx = payee.indexOf(' ');
      if (spaceIdx > 0) {
        payee = payee.substring(0, spaceIdx);
      }
      payee = payee.toUpperCase();
      for (int i=txns.getSize()-1; i>=0; i--) {
        AbstractTxn txn = txns.getTxnAt(i);
        if (txn.getAccount() != acct ||
            txn.getDateInt() < latestDate  ||
            txn.getClass() != ParentTxn.class) {
          continue;
        }
        if (txn.getDescription().toUpperCase().startsWith(payee)) {
          // within 20% difference in amount is acceptable
          double dd = (double)1 * (double)amount;
          long txnValue = txn.getValue();
          if (txnValue == 0L) {
            dd = 0;
          } else {
            // Unlike the previous pass, this one uses the absolute value, so amounts with opposite
            // signs can also match within 20%.
            dd = Math.abs((dd / (double)txnValue));
            dd = dd * (double)100;
          }
          if (dd > (double)80 && dd < (double)120) {
            match = (ParentTxn)txn;
            latestDate = txn.getDateInt();
          }
        }
      }
      return match;
    }
  }

  public final AbstractTxn getTxnByID( long txnID) {
    return txns.getTxnByID(txnID);
  }

  public final Vector<AbstractTxn> getTxnsForAllAccounts() {
    synchronized (rootAccount) {
      return txns.getVector();
    }
  }


  public final boolean hasTxnsForAccount(Account acct) {
    return txns.hasTxnsForAccount(acct);
  }

  public TxnSet getTransactionsForAccount(Account acct) {
    // use a date range wide enough to cover all of the account's transactions
    Calendar calendar = Calendar.getInstance();
    // Only the year is changed, so both ends keep the current month, day and time. Transactions
    // outside 1970–2070 are left out.
    calendar.set(Calendar.YEAR, 1970);
    Date startDate = calendar.getTime();
    calendar.set(Calendar.YEAR, 2070);
    Date endDate = calendar.getTime();
    DateRange century = new DateRange(startDate, endDate);
    return getTransactionsForAccount(acct, century);
  }
  
  public long getTransactionsAmountForAccount(Account acct, DateRange dateRange) {
    synchronized (rootAccount) {
      long amount = 0;
      int sz = txns.getSize();
      for (int i=0; i<sz; i++) {
        AbstractTxn txn = txns.getTxnAt(i);
        if (txn.getAccount() == acct) {
          if (dateRange.containsInt(txn.getDateInt())) {
            amount += txn.getValue();
          }
        }
      }
      return amount;
    }    
  }
      
  public TxnSet getTransactionsForAccount(Account acct, DateRange dateRange) {
    synchronized (rootAccount) {
      TxnSet txnSet = new TxnSet();
      int sz = txns.getSize();
      for (int i=0; i<sz; i++) {
        AbstractTxn txn = txns.getTxnAt(i);
        if (txn.getAccount() == acct) {
          if (dateRange.containsInt(txn.getDateInt())) {
            txnSet.addTxn(txn);
          }
        }
      }
      return txnSet;
    }
  }

  /**
   * Match all split transactions that fall in the specified account
   * by the beginning of the string specified.
   */
  public SplitTxn[] matchSplitPayee(Account account,
                                    String description,
                                    boolean caseSensitive,
                                    int numMatches) {
    // If description is null, this call throws an exception.
    if (!caseSensitive) {
      description = description.toUpperCase();
    }

    // This returns null, not an empty array, when nothing matches. The array is created at the
    // first match, with room for numMatches entries.
    SplitTxn[] matches = null;
    int matchCount = 0;
    for (int i=txns.getSize()-1; i>=0; i--) {
      AbstractTxn txn = txns.getTxnAt(i);
      if (account != null && txn.getAccount() != account) {
        continue;
      }
      
      // A parent's splits are scanned, and stand-alone SplitTxn entries are checked too, so the
      // same split can appear twice in the result.
      if (txn.getClass().equals(ParentTxn.class)) {
        ParentTxn ptxn = txn.getParentTxn();
        for (int j=ptxn.getSplitCount()-1; j>=0; j--) {
          SplitTxn split = ptxn.getSplit(j);
          if (matchDescription(description,
                               split.getDescription(),
                               caseSensitive)) {
            if (matchCount == 0) {
              matches = new SplitTxn[numMatches];
            }
            matches[matchCount++] = split;
            if (matchCount >= numMatches) {
              break;
            }
          }
        }
        if (matchCount >= numMatches) {
          break;
        }
      } else if (txn.getClass().equals(SplitTxn.class)) {
        if (matchDescription(description,
                             txn.getDescription(),
                             caseSensitive)) {
          if (matchCount == 0) {
            matches = new SplitTxn[numMatches];
          }
          matches[matchCount++] = (SplitTxn)txn;
          if (matchCount >= numMatches) {
            break;
          }
        }        
      }
    }

    // resize to the actual number of matches we found
    if (matchCount > 0 && matchCount < matches.length) {
      SplitTxn[] tmpMatches = new SplitTxn[matchCount];
      System.arraycopy(matches, 0, tmpMatches, 0, matchCount);
      matches = tmpMatches;
    }      

    return matches;
  }


  /**
   * Match all transactions that fall in the specified account
   * by the beginning of the payee specified.
   */
  public ParentTxn[] matchPayee(Account account,
                                String description,
                                boolean caseSensitive,
                                int numMatches) {

    String origDescription = description;

    if (!caseSensitive) {
      description = description.toUpperCase();
    }

    ParentTxn[] matches = null;
    int matchCount = 0;
    for (int i=txns.getSize()-1; i>=0; i--) {
      AbstractTxn txn = txns.getTxnAt(i);
      if (account != null && txn.getAccount() != account) {
        continue;
      }
      // Payees of new transactions are not offered. Only one transaction is kept for each distinct
      // description, and the most recent one is found first because the scan runs backwards.
      if (txn.getClass() == ParentTxn.class &&
          !txn.isNew() &&
          matchDescription(description,
                           txn.getDescription(),
                           caseSensitive)) {
        // make sure we don't have the same payee string twice
        boolean alreadyHavePayee = false;
        for (int j=0;
             !alreadyHavePayee && matches != null && j < matchCount;
             j++) {
          if (matches[j].getDescription().equals(txn.getDescription())) {
            alreadyHavePayee = true;
          }
        }
        if (!alreadyHavePayee) {
          if (matchCount == 0) {
            matches = new ParentTxn[numMatches];
          }
          matches[matchCount++] = (ParentTxn)txn;
          if (matchCount >= numMatches) {
            break;
          }
        }
      }
    }

    // resize to the actual number of matches we found
    if (matchCount > 0 && matchCount < matches.length) {
      ParentTxn[] tmpMatches = new ParentTxn[matchCount];
      System.arraycopy(matches, 0, tmpMatches, 0, matchCount);
      matches = tmpMatches;
    }
    return matches;
  }

  private final boolean matchDescription(String matchStr,
                                         String possibleStr,
                                         boolean caseSensitive) {
    if (caseSensitive) {
      // In this branch possibleStr must not be null, or the call throws an exception.
      return possibleStr.startsWith(matchStr);
    } else {
      return possibleStr.toUpperCase().startsWith(matchStr.toUpperCase());
    }
  }

}
