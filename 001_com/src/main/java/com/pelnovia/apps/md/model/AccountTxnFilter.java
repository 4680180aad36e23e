package com.pelnovia.apps.md.model;

/** Returns transactions that are assigned to the specific account */
public final class AccountTxnFilter implements TxnFilter {
    private Account account = null;

    /** Creates a new filter based on an account */
    public AccountTxnFilter(Account acct) {
        if (acct == null) {
            throw new NullPointerException();
        }
        this.account = acct;
    }

    /**
     * Whether the transaction is assigned to this transaction filter's account
     */
    @Override
    public final boolean containsTxn(AbstractTxn txn) {
        // Compared by identity, so only the very account object passed to the constructor matches.
        return txn.getAccount() == account;
    }
}
