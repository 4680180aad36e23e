/*
 * Walks an account tree depth-first, visiting each parent before its sub-accounts, starting with
 * the account given to the constructor. currentAcct always holds the account the next call to
 * next() will return. AcctPosition frames form a stack: each frame holds an account and the index
 * of its next sub-account, and an empty frame is popped to its parent. For top T with children A
 * (whose child is A1) and B, next() returns T, A, A1, B, and then hasNext() is false.
 */
package com.pelnovia.apps.md.model;

import java.util.Iterator;

/****************************************************************************************
 * Convenience class for iterating over account objects. */

public class AccountIterator implements Iterator<Account> {

  private Account currentAcct;
  private AcctPosition parentPos = null;
  
  public AccountIterator(Account topLevelAcct) {
    currentAcct = topLevelAcct;
    parentPos = new AcctPosition(currentAcct);
  }
  
  public boolean hasNext() {
    return currentAcct!=null;
  }

  @Override public synchronized Account next() {
    Account returnVal = currentAcct;
    currentAcct = null;
    while (parentPos!=null && currentAcct==null) {
      Account nextAcct = parentPos.getNextSubAccount();
      if (nextAcct==null) {
        parentPos = parentPos.getParent();
        continue;
      }
      // Only accounts that have sub-accounts get a frame, so a leaf such as A1 is returned without
      // pushing anything.
      if (nextAcct.getSubAccountCount() > 0)
        parentPos = new AcctPosition(nextAcct, parentPos);
      currentAcct = nextAcct;
    }
    return returnVal;
  }
  
  @Override public void remove() throws UnsupportedOperationException {
    throw new UnsupportedOperationException();
  }
  
  private class AcctPosition {
    private AcctPosition parent = null;
    private Account acct = null;
    private int index = 0;
    AcctPosition(Account acct) {
      this.acct = acct;
    }
    AcctPosition(Account acct, AcctPosition parent) {
      this(acct);
      this.parent = parent;
    }
    AcctPosition getParent() {
      return parent;
    }
    Account getNextSubAccount() {
      // A null top-level account gives a frame with no sub-accounts, so the walk ends after
      // returning that null.
      if (acct==null) return null;
      synchronized (this) {
        if (index<acct.getSubAccountCount()) return acct.getSubAccount(index++);
      }
      return null;
    }
  }  
}
