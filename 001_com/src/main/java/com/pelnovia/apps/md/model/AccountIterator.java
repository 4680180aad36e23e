package com.pelnovia.apps.md.model;

import java.util.Iterator;

/** Provides an iterator that can iterate over accounts */
public class AccountIterator implements Iterator<Account> {
    private Account currentAcct;

    private AcctPosition parentPos = null;

    /**
     * Creates an iterator that iterates over the hierarchy of accounts
     * starting at the passed in account
     */
    public AccountIterator(Account topLevelAcct) {
        this.currentAcct = topLevelAcct;
        // The position for the top account supplies its direct sub-accounts once the top account
        // itself has been returned.
        parentPos = new AcctPosition(currentAcct);
    }

    /** Whether the iterator has another account to return */
    @Override
    public boolean hasNext() {
        return currentAcct != null;
    }

    /** Gets the next account in the iterator */
    @Override
    public synchronized Account next() {
        Account returnVal = currentAcct;
        currentAcct = null;
        // Walks depth first: each account is returned before its sub-accounts, and after a branch
        // runs out the walk climbs back to the parent position.
        while (parentPos != null && currentAcct == null) {
            Account nextAcct = parentPos.getNextSubAccount();
            if (nextAcct == null) {
                parentPos = parentPos.getParent();
            } else {
                // Only accounts that have sub-accounts get a position pushed, so leaf accounts
                // never start a descent.
                if (nextAcct.getSubAccountCount() > 0) {
                    parentPos = new AcctPosition(nextAcct, parentPos);
                }
                currentAcct = nextAcct;
            }
        }
        return returnVal;
    }

    /**
     * Removal is not supported and throws an UnsupportedOperationException
     */
    public void remove() throws UnsupportedOperationException {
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
            if (acct == null) {
                return null;
            }
            synchronized (this) {
                // The index moves past each sub-account as it is returned, so no sub-account is
                // given twice.
                if (index < acct.getSubAccountCount()) {
                    return acct.getSubAccount(index++);
                }
                return null;
            }
        }
    }
}
