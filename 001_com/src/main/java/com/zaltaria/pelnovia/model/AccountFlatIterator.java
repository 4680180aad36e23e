/*
 * Walks only the direct sub-accounts of one account by index, rereading getSubAccountCount on each
 * hasNext call; remove is unsupported.
 */
package com.zaltaria.pelnovia.model;

import java.util.Iterator;

public class AccountFlatIterator implements Iterator<Account> {

    private final Account account;
    int index = 0;

    public AccountFlatIterator(Account account) {
        this.account = account;
    }

    @Override
    public boolean hasNext() {
        return index < account.getSubAccountCount();
    }

    @Override
    public Account next() {
        return account.getSubAccount(index++);
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
