/*
 * Matches a transaction against an upper-cased search string, either in one chosen field or across
 * many. The constructors normalise the value and, for ANY, also build an amount string. MEMO,
 * PAYEE, ACCOUNT and CHECKNUM always return from their own case, so only ANY_TEXT and ANY reach
 * the general checks. checkBothSides decides whether the other transactions linked to the tested
 * one are searched too.
 */
package com.zaltaria.pelnovia.model;

import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.StringUtils;

public final class GenericTxnSearch implements TxnSearch {

  public enum Field { CHECKNUM(0),
                      PAYEE(2),
                      ACCOUNT(2),
                      MEMO(3),
                      ANY_TEXT(50),
                      ANY(70);

                      private int legacyID;
                      private Field(int c) {
                        legacyID = c;
                      }
                    };

  private String value;
  private Field field;
  private String amountStr = "";
  private CustomDateFormat dateFormat;
  /**
   * The constructors without this argument set it true.
   */
  private final boolean checkBothSides;

  /**
   * Simple generic search criteria... one string 
   */
  public GenericTxnSearch(Field field, String value, CustomDateFormat dateFormat) {
    this(field, value, true, dateFormat);
  }

  public GenericTxnSearch(Field field, String value, boolean checkBothSides, CustomDateFormat dateFormat) {
    this.dateFormat = dateFormat;
    // A null value becomes empty, which makes matchesAll true. Other values are trimmed and
    // upper-cased so they can be found by indexOf in upper-cased text.
    if (value==null) {
      this.value = "";
    } else {
      this.value = value.trim().toUpperCase();
    }
    this.field = field;
    this.checkBothSides  = checkBothSides;
  }

  public GenericTxnSearch(Field field, String value, char decimalChar, CustomDateFormat dateFormat) {
    this(field, value, true, dateFormat);

    if (field == Field.ANY) {
      // The amount string is cut from the raw value. If it keeps a decimal comma, as in "1,50",
      // the replace turns it into "1.50" to match amounts formatted with '.' in matches.
      amountStr = StringUtils.stripNonNumbers(value, decimalChar);
      if (decimalChar!='.')
        amountStr = amountStr.replace(decimalChar, '.');
    }
  }

  public boolean matches(Txn txn) {
    // special cases for the dedicated fields
    switch (field) {
      case MEMO:
        // Without checkBothSides the memo comes from the parent transaction; with it, only a
        // ParentTxn can match on its own memo.
        if (!checkBothSides) {
          return txn.getParentTxn().getMemo().toUpperCase().indexOf(value) >= 0;
        } else {
          return (txn instanceof ParentTxn && ((ParentTxn)txn).getMemo().toUpperCase().indexOf(value) >=0);
        }
      case PAYEE:
        boolean matches = txn.getDescription().toUpperCase().indexOf(value)>=0;
        // check the sub-descriptions of split transactions
        if (!matches && checkBothSides && txn.getOtherTxnCount()>1) {
          for (int i=0; i<txn.getOtherTxnCount(); i++) {
            matches = txn.getOtherTxn(i).getDescription().toUpperCase().indexOf(value)>=0;
            if (matches)  return(matches); // break after finding one match
          }
        }
        return matches;
      case ACCOUNT:
        // With exactly one other transaction, that transaction's account is the counterpart
        // checked. With several, their accounts are searched only when checkBothSides is set.
        switch (txn.getOtherTxnCount()) {
          case 0: return false;
          case 1:
            return txn.getOtherTxn(0).getAccount().getFullAccountName().toUpperCase().indexOf(value)>=0;
          default:
            if (!checkBothSides) {
              return false; // we cannot check both sides and this field isn't in the transaction itself .... so we fail
            } else {
              // transaction is the primary search object, so we can use it
                for (int i=txn.getOtherTxnCount()-1; i>=0 ; i--) {
                if (txn.getOtherTxn(i).getAccount().getFullAccountName().toUpperCase().indexOf(value)>=0)
                  return true;
              }
              return false;
            }
        }
      case CHECKNUM:
        String str = txn.getCheckNumber().toUpperCase();
        return (str.indexOf(value)>=0);
      // An empty amountStr skips these checks; otherwise a miss falls through to the
      // general checks.
      case ANY:
        // The date is matched here in its raw int form, unlike the formatted date checked later.
        if (amountStr.length()>0 && String.valueOf(txn.getDateInt()).indexOf(amountStr)>=0)
            return true;
        String fmt = txn.getAccount().getCurrencyType().format(txn.getValue(), '.');
        if (amountStr.length()>0 && fmt.indexOf(amountStr)>=0)
          return true;
    }

    // other search checks all of the fields
    // Alternative simple search to look in all other transactions, not just their accounts
    for (int i = txn.getOtherTxnCount() - 1; i >= 0; i--) {
        if (txn.getOtherTxn(i).hasKeywordSubstring(this.value, false))
            return true;
    }

    // The date is compared in the display format given to the constructor, so the value must match
    // that text.
    if (dateFormat.format(txn.getDateInt()).indexOf(value)>=0)
      return true;

    if (txn instanceof ParentTxn && ((ParentTxn)txn).getMemo().toUpperCase().indexOf(value)>=0)
      return true;

    if (txn.getDescription().toUpperCase().indexOf(value)>=0)
      return true;

    if (txn.getParentTxn().getDescription().toUpperCase().indexOf(value)>=0)
      return true;

        // Here the short account name is used, while the checks on other transactions use full
        // account names.
        if (txn.getAccount().getAccountName().toUpperCase().indexOf(value)>=0)
            return true;

    if (txn.getCheckNumber().toUpperCase().indexOf(value)>=0)
      return true;

    // A single other transaction's account is checked whether or not checkBothSides is set.
    switch (txn.getOtherTxnCount()) {
      case 0:
        return false;
      case 1:
        if (txn.getOtherTxn(0).getAccount().getFullAccountName().toUpperCase().indexOf(value)>=0)
          return true;
    }
    // transaction is the primary search object, so we can use it
    if (checkBothSides) {
      for (int i=txn.getOtherTxnCount()-1; i>=0 ; i--) {
        if (txn.getOtherTxn(i).getAccount().getFullAccountName().toUpperCase().indexOf(value)>=0)
          return true;
                if (txn.getOtherTxn(i).getDescription().toUpperCase().indexOf(value)>=0)
                    return true;
      }
    }
    return false;
  }

  public boolean matchesAll() {
    // An empty value matches everything; the constructors never leave value null.
    return (value==null || value.length()<=0);
  }

  String getValue() {
    return value;
  }
  Field getField() {
    return field;
  }
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    }
    if (!(obj instanceof GenericTxnSearch)) {
      return false;
    }
    GenericTxnSearch txnSrch = (GenericTxnSearch) obj;
    // Equality uses only value and field, so searches that differ in checkBothSides, amount string
    // or date format compare equal.
    return (txnSrch.getValue().equals(value) &&
            txnSrch.getField() == field);
  }
}
