/*
 * Groups accounts of one asset type with their balances converted into a base currency as of a
 * fixed date, then reports each account's balance and its share of the group total. addAccount
 * appends to two parallel lists and marks the total stale, getTotalBalance re-sums lazily on its
 * next call, and getPercent builds on that total.
 */
package com.pelnovia.apps.md.controller;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * This stores a list of accounts and their balances for a specific asset type.
 */
public class AssetTypeGroup {
    private final String _assetType;

    private final List<Account> _accounts = new ArrayList<Account>();

    /**
     * Parallel to _accounts: entry i holds account i's balance already converted to the base
     * currency.
     */
    private final List<Long> _balances = new ArrayList<Long>();

    private final CurrencyType _baseCurrency;

    private final int _asofDate;

    private long _total = 0;

    /**
     * Set by addAccount so the cached _total is re-summed on the next getTotalBalance call.
     */
    private boolean _needRecalc = false;

    public AssetTypeGroup(String assetType, CurrencyType baseCurr, int asofDate) {
        this._assetType = assetType;
        this._baseCurrency = baseCurr;
        this._asofDate = asofDate;
    }

    public void addAccount(Account account, long balance) {
        _accounts.add(account);
        _balances
                .add(CurrencyUtil.convertValue(balance, account.getCurrencyType(), _baseCurrency, _asofDate));
        _needRecalc = true;
    }

    public List<Account> getAccountList() {
        return _accounts;
    }

    public long getBalance(Account account) {
        // indexOf finds the first match, so an account added twice reports only its first balance;
        // an unknown account gives 0.
        int index = _accounts.indexOf(account);
        if (index < 0) {
            return 0;
        }
        return _balances.get(index);
    }

    public double getPercent(Account account) {
        long total = getTotalBalance();
        if (total == 0) {
            return 0D;
        }
        // The division is done in floating point, so the ratio isn't truncated the way long
        // division would be.
        return _baseCurrency.getDoubleValue(getBalance(account))
                / _baseCurrency.getDoubleValue(total);
    }

    public long getTotalBalance() {
        if (_needRecalc) {
            _total = 0;
            for (int index = 0; index < _accounts.size(); index++) {
                _total += _balances.get(index);
            }
            // A negative sum is logged and clamped to 0, which then makes getPercent return 0 for
            // every account.
            if (_total < 0) {
                System.err.println("Zeroing out negative balance for asset type " + _assetType
                        + ": " + _baseCurrency.formatSemiFancy(_total, '.'));
                _total = 0;
            }
            _needRecalc = false;
        }
        return _total;
    }
}
