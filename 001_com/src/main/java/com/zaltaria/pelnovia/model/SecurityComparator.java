package com.zaltaria.pelnovia.model;

import java.util.Comparator;

/**
 * Sorts transactions with no security first. Next it sorts by the name of the security's
 * currency type, then by date and check number.
 * The field holders are reused on every compare, so one instance must not be shared across threads.
 */
public class SecurityComparator implements Comparator<Txn> {
  private final InvestFields _txn1 = new InvestFields();
  private final InvestFields _txn2 = new InvestFields();
  private final boolean _useTaxDate;

  public SecurityComparator(boolean useTaxDate) {
    _useTaxDate = useTaxDate;
  }

  public int compare(Txn t1, Txn t2) {
    // setFieldStatus refills the shared holders, so the security must be read after it and before
    // the next call.
    this._txn1.setFieldStatus(t1);
    this._txn2.setFieldStatus(t2);
    Account s1 = this._txn1.security;
    Account s2 = this._txn2.security;
    if (s1 == null) {
      // Two transactions without a security fall back to date and check number; one without a
      // security goes first.
      return s2 == null ? AccountUtil.compDateCheckNum(t1, t2, this._useTaxDate) : -1;
    } else if (s2 == null) {
      return 1;
    }
    // String.compareTo orders by character code, so the currency type name comparison is
    // case-sensitive.
    int result = s1.getCurrencyType().getName().compareTo(s2.getCurrencyType().getName());
    return result == 0 ? AccountUtil.compDateCheckNum(t1, t2, this._useTaxDate) : result;
  }
}
