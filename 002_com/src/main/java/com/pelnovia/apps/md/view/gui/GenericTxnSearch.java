/*
 * Decides whether a transaction matches a free-text search. The search text is trimmed and
 * upper-cased once in the constructor, and each field it is compared with is upper-cased before a
 * substring test, so matching ignores case. The field code picks which parts of the transaction
 * are tested, and checkBothSides widens most checks to the transactions reached through
 * getOtherTxn. FIELD_ANY_INCLUDING_NUMERIC first tests the date and amount against a numeric
 * string. Then, like FIELD_ANY and any unlisted code, it runs the broad scan after the switch. An
 * empty search text matches every string test, since indexOf of an empty string is 0.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnSearch;
import com.pelnovia.util.StringUtils;

public final class GenericTxnSearch implements TxnSearch {
  public static final int FIELD_CHECKNUM = 0;
  public static final int FIELD_PAYEE = 1;
  public static final int FIELD_ACCOUNT = 2;
  public static final int FIELD_MEMO = 3;
  public static final int FIELD_ANY = 50;
  public static final int FIELD_ANY_INCLUDING_NUMERIC = 70;

  private String value;
  private int field;
  // numeric part of the search value, with '.' as decimal separator; only used for FIELD_ANY_INCLUDING_NUMERIC
  private String amountStr = "";
  private String[] tags = null;
  private boolean checkedTags = false;
  private final boolean _checkBothSides;

  public GenericTxnSearch(int field, String value) {
    this(field, value, true);
  }

  public GenericTxnSearch(int field, String value, boolean checkBothSides) {
    if(value==null) {
      this.value = "";
    } else {
      this.value = value.trim().toUpperCase();
    }
    this.field = field;
    _checkBothSides = checkBothSides;
  }

  /**
   * amountStr is filled only for FIELD_ANY_INCLUDING_NUMERIC, from the untrimmed value. Replacing
   * decimalChar with '.' lines it up with the amount formatted with '.' in matches, so with
   * decimalChar ',' a stripped string 12,50 becomes 12.50.
   */
  public GenericTxnSearch(int field, String value, char decimalChar) {
    this(field, value, true);
    if(field==FIELD_ANY_INCLUDING_NUMERIC) {
      amountStr = StringUtils.stripNonNumbers(value, decimalChar);
      if(decimalChar!='.') {
        amountStr = amountStr.replace(decimalChar, '.');
      }
    }
  }

  /**
   * Each field case except FIELD_ANY_INCLUDING_NUMERIC returns from inside the switch. That case
   * breaks out when its numeric tests fail, and any other field code has no case, so both reach
   * the broad scan after the switch.
   */
  public boolean matches(Txn txn) {
    switch(field) {
      case FIELD_CHECKNUM: {
        return txn.getCheckNumber().toUpperCase().indexOf(value) >= 0;
      }
      case FIELD_PAYEE: {
        boolean matches = txn.getDescription().toUpperCase().indexOf(value) >= 0;
        // The other transactions' descriptions are tried only when there are two or more of them;
        // with exactly one, only this transaction's own description counts.
        if (!matches && _checkBothSides && txn.getOtherTxnCount() > 1) {
          for (int index = 0; index < txn.getOtherTxnCount(); ++index) {
            matches = txn.getOtherTxn(index).getDescription().toUpperCase().indexOf(value) >= 0;
            if (matches) {
              return matches;
            }
          }
        }
        return matches;
      }
      case FIELD_ACCOUNT: {
        // A single counterpart's full account name is always tested; with several, they are
        // searched only when checkBothSides is set.
        switch(txn.getOtherTxnCount()) {
          case 0: {
            return false;
          }
          case 1: {
            return txn.getOtherTxn(0).getAccount().getFullAccountName().toUpperCase().indexOf(value) >= 0;
          }
          default: {
            if(!_checkBothSides) {
              return false;
            }
            boolean found = false;
            for(int i=txn.getOtherTxnCount()-1; i>=0; i--) {
              found = txn.getOtherTxn(i)
                         .getAccount()
                         .getFullAccountName()
                         .toUpperCase()
                         .indexOf(value) >= 0;
              if(found) {
                break;
              }
            }
            return found;
          }
        }
      }
      case FIELD_MEMO: {
        // Without checkBothSides the parent's memo is searched; with it, only a transaction that
        // is itself a ParentTxn can match on memo.
        if(!_checkBothSides) {
          return txn.getParentTxn().getMemo().toUpperCase().indexOf(value) >= 0;
        } else {
          return (txn instanceof ParentTxn) &&
                      ((ParentTxn) txn).getMemo().toUpperCase().indexOf(value)>=0;
        }
      }
      case FIELD_ANY_INCLUDING_NUMERIC: {
          // an empty amount would match every date and value
          if(amountStr.length()>0) {
            // first check the date
            if(String.valueOf(txn.getDateInt()).indexOf(amountStr)>=0) {
              return true;
            }
            // then check the value
            String fmt = txn.getAccount().getCurrencyType().format(txn.getValue(), '.');
            if(fmt.indexOf(amountStr)>=0) {
              return true;
            }
          }
          break;
      }
    } // switch

    // if field is equal to FIELD_ANY or FIELD_ANY_INCLUDING_NUMERIC
    for(int i=txn.getOtherTxnCount()-1; i>=0; i--) {
      if(txn.getOtherTxn(i).hasKeywordSubstring(value, false)) {
        return true;
      }
    } // for
      if(txn instanceof ParentTxn){
        if(((ParentTxn)txn).getMemo().toUpperCase().indexOf(value)>=0) {
          return true;
        }
      }
      if(txn.getDescription().toUpperCase().indexOf(value)>=0) {
        return true;
      }
      if(txn.getParentTxn().getDescription().toUpperCase().indexOf(value)>=0) {
          return true;
        }
      if(txn.getAccount().getAccountName().toUpperCase().indexOf(value)>=0) {
        return true;
      }
      if(txn.getCheckNumber().toUpperCase().indexOf(value)>=0) {
        return true;
      }
      // With no other transactions the scan ends here with no match. With exactly one, its full
      // account name is tested, and on failure control leaves the switch and reaches the
      // checkBothSides loop.
      switch(txn.getOtherTxnCount()) {
        case 0: {
          return false;
        }
        case 1: {
          if(txn.getOtherTxn(0).getAccount().getFullAccountName().toUpperCase().indexOf(value)>=0) {
            return true;
          }
        }
      }

      if(_checkBothSides) {
        for(int i=txn.getOtherTxnCount()-1; i>=0; i--) {
          if(txn.getOtherTxn(i).getAccount().getFullAccountName().toUpperCase().indexOf(value)>=0) {
            return true;
          }
          if(txn.getOtherTxn(i).getDescription().toUpperCase().indexOf(value)>=0) {
            return true;
          }
        } // for
      }

      return false;
  }

  /**
   * True when the trimmed search text is empty, for example when the constructor received null or
   * only spaces.
   */
  public boolean matchesAll() {
    return (value == null) || (value.length()<=0);
  }

  String getValue() {
    return value;
  }

  int getField() {
    return field;
  }

  public boolean equals(final Object obj) {
    if (obj == this) return true;

    if (!(obj instanceof GenericTxnSearch)) return false;
    final GenericTxnSearch txnSrch = (GenericTxnSearch) obj;

    // The numeric string and the both-sides flag are compared too; hashCode below matches.
    return txnSrch.getValue().equals(value) && (txnSrch.getField() == field)
      && txnSrch.amountStr.equals(amountStr) && (txnSrch._checkBothSides == _checkBothSides);
  }

  public int hashCode() {
    return java.util.Objects.hash(value, field, amountStr, _checkBothSides);
  }

}
