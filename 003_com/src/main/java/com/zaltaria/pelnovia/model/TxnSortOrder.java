package com.zaltaria.pelnovia.model;

import com.zaltaria.util.StringUtils;

import java.util.Comparator;

/** List of various ways we can sort transactions.
 * Most come with an ascending or descending version, but not always. */
public enum TxnSortOrder implements Comparator<AbstractTxn> {

  /* Forwards sorting orders - use these as your defaults */
  DATE                    (0, AccountUtil::compDateDateEntered, "sortby_date"),
  /**
   * Legacy IDs are not in declaration order; fromInt matches them by value, so each ID must stay
   * unique within one direction.
   */
  DATE_ENTERED            (1, AccountUtil.DATE_ENTERED_COMPARATOR, "sortby_date_entered"),
  DESCRIPTION             (2, AccountUtil.TXN_DESCRIPTION, "sortby_description"),
  ACCOUNT                 (5, AccountUtil::compAccountDateEntered, "sortby_account"),
  CATEGORY                (13, AccountUtil::compCategoryDateEntered, "sortby_category"),
  AMOUNT                  (3, TxnSortOrder::compAmount, "sortby_amount"),
  DATE_THEN_AMOUNT        (7, TxnSortOrder::compDateThenAmount, "sortby_date_amount"),
  DATE_THEN_STATUS        (6, TxnSortOrder::compDateThenStatus, "sortby_date_status"),
  DATE_THEN_CHECKNUM      (8, TxnSortOrder::compDateCheckNum, "sortby_date_check#"),
  TAXDATE_THEN_CHECKNUM   (15, TxnSortOrder::compTaxDateCheckNum, "sortby_taxdate_check#"),
  CHECKNUM                (9, TxnSortOrder::compCheckNumId, "sortby_check#"),
  CHECKNUM_PARENT         (16, TxnSortOrder::compCheckNumParent, "sortby_checknum_parent"),
  CHECKNUM_INT            (11, TxnSortOrder::compCheckIntID, "sortby_checknum_numeric"),
  STATUS_THEN_CKNUM       (12, TxnSortOrder::compStatusChecknum, "sortby_status_check#"),
  STATUS_THEN_DATE        (4, TxnSortOrder::compStatus, "sortby_status"),
  ACTION                  (10, TxnSortOrder::compAction, "sortby_action"),
  /* Reverse sorting orders */
  REVERSE_DATE(DATE),
  REVERSE_DATE_ENTERED(DATE_ENTERED),
  REVERSE_DESCRIPTION(DESCRIPTION),
  REVERSE_ACCOUNT(ACCOUNT),
  REVERSE_CATEGORY(CATEGORY),
  REVERSE_AMOUNT(AMOUNT),
  REVERSE_DATE_THEN_AMOUNT(DATE_THEN_AMOUNT),
  REVERSE_DATE_THEN_STATUS(DATE_THEN_STATUS),
  REVERSE_DATE_THEN_CHECKNUM(DATE_THEN_CHECKNUM),
  REVERSE_TAXDATE_THEN_CHECKNUM(TAXDATE_THEN_CHECKNUM),
  REVERSE_CHECKNUM(CHECKNUM),
  REVERSE_CHECKNUM_PARENT(CHECKNUM_PARENT),
  REVERSE_CHECKNUM_INT(CHECKNUM_INT),
  REVERSE_STATUS_THEN_CKNUM(STATUS_THEN_CKNUM),
  REVERSE_STATUS_THEN_DATE(STATUS_THEN_DATE);

  /** The legacy integer ID. */
  private int legacyID;
  
  /** A string ID for this sort order. */
  private String fieldID;
  
  /** Transaction comparator for this field, once again in the forwards order. */
  private Comparator<Txn> comparator;

  /** Whether this is the ascending version of the order for this field. */
  private boolean ascending;
  
  /** The inverted order that can be used to flip a forward sort to backwards. */
  private TxnSortOrder invertedOrder;

  /** Constructor for forwards and symmetric given that we need to start somewhere. */
  private TxnSortOrder(int legacyID, Comparator<Txn> comparator, String fieldID) {
    this.legacyID = legacyID;
    this.fieldID = fieldID;
    this.comparator = comparator;
    this.ascending = true;
  }
  
  /** Constructor for inverting the forwards-ordering returned above, used for
   * creating the descending form of the sort comparison. The forwards order
   * is linked back to this one as its inverse. */
  private TxnSortOrder(TxnSortOrder invertedOrder) {
    // The reverse constant shares the legacy ID, field ID and comparator, so lookups tell the two
    // apart by direction only.
    this.legacyID = invertedOrder.legacyID;
    this.fieldID = invertedOrder.fieldID;
    this.comparator = invertedOrder.comparator;
    this.ascending = false;
    this.invertedOrder = invertedOrder;
    // Both constants link to each other; forward constants keep a null inverse until their reverse
    // constant is built.
    invertedOrder.invertedOrder = this;
  }

  /** Return the default date order we're using. */
  public static TxnSortOrder defaultDateOrder() {
    return DATE_THEN_AMOUNT;
  }

  /** Convert the given legacy ID, along with a direction, to a sort field. */
  public static TxnSortOrder fromInt(int legacyID, boolean ascending) {
    // A negative or unknown ID falls back to the default date order in the requested direction.
    if (legacyID >= 0) {
      for (TxnSortOrder field : values()) {
        if (field.isAscending() == ascending
            && field.legacyID == legacyID) {
          return field;
        }
      }
    }
    return ascending ? defaultDateOrder().getAscendingOrder() : defaultDateOrder().getDescendingOrder();
  }

  public static TxnSortOrder fromFieldID(String fieldID, boolean ascending) {
    // An empty or unmatched field ID falls back to the default date order.
    if (!StringUtils.isEmpty(fieldID)) {
      for (TxnSortOrder field : values()) {
        if (field.isAscending() == ascending
            && field.fieldID.equals(fieldID)) {
          return field;
        }
      }
    }
    return defaultDateOrder().derivedOrder(ascending);
  }

  public Comparator<Txn> getComparator() {
    return comparator;
  }

  public boolean isAscending() {
    return ascending;
  }

  public TxnSortOrder getInvertedOrder() {
    return invertedOrder;
  }

  public TxnSortOrder getAscendingOrder() {
    return ascending ? this : getInvertedOrder();
  }

  public TxnSortOrder getDescendingOrder() {
    return ascending ? getInvertedOrder() : this;
  }

  /** Compare two transactions with this order's comparator, in this order's direction. */
  @Override
  public int compare(AbstractTxn t1, AbstractTxn t2) {
    // The arguments are cast to Txn, so any other AbstractTxn subtype causes a ClassCastException.
    return comparator.compare((Txn) t1, (Txn) t2) * (ascending ? 1 : -1);
  }

  /* ENUM COMPARATOR IMPLEMENTATIONS */
  private static int compAmount(Txn t1, Txn t2) {
    // compare the transactions by their value
    long amCmp = t2.getValue() - t1.getValue();
    // A larger value sorts first, so 500 comes before 200. The subtraction can overflow for
    // extreme values and flip the sign.
    if (amCmp == 0) {
      // amounts are the same so sort by date entered
      return AccountUtil.compDateEntered(t1, t2);
    }
    // The long difference is reduced to -1 or 1 so a large gap cannot be lost when converting to
    // int.
    return amCmp < 0 ? -1 : 1;
  }

  private static int compDateThenAmount(Txn t1, Txn t2) {
    int dtCmp = AccountUtil.compDate(t1, t2);
    if (dtCmp == 0) {
      // dates are the same so sort by amount
      return compAmount(t1, t2);
    }
    return dtCmp;
  }

  private static int compDateThenStatus(Txn t1, Txn t2) {
    int dtCmp = AccountUtil.compDate(t1, t2);
    return dtCmp == 0 ? compStatus(t1, t2) : dtCmp;
  }

  private static int compStatus(Txn t1, Txn t2) {
    // Status codes are compared as plain differences, so a lower code sorts first.
    int stCmp = t1.getStatus() - t2.getStatus();
    return stCmp == 0 ? AccountUtil.compDateDateEntered(t1, t2) : stCmp;
  }

  private static int compAction(Txn t1, Txn t2) {
    // A transaction with no parent would fail here with a NullPointerException.
    return t1.getParentTxn().getInvestTxnType().compareTo(t2.getParentTxn().getInvestTxnType());
  }

  private static int compDateCheckNum(Txn t1, Txn t2) {
    int dtCmp = AccountUtil.compDate(t1, t2);
    return dtCmp == 0 ? AccountUtil.compCheckNumAmt(t1, t2) : dtCmp;
  }

  private static int compTaxDateCheckNum(Txn t1, Txn t2) {
    int dtCmp = AccountUtil.compTaxDate(t1, t2);
    return dtCmp == 0 ? AccountUtil.compCheckNumAmt(t1, t2) : dtCmp;
  }

  /** Sort transactions by check number.  If the check numbers compare
   * equal, sub-sort by date and date entered instead. */
  private static int compCheckNumId(Txn t1, Txn t2) {
    int cmp = AccountUtil.compCheckNumBoth(t1, t2, false);
    if (cmp != 0) return cmp;
    return AccountUtil.compDateDateEntered(t1, t2);
  }

  /**
   * Same as {@link #compCheckNumId}, but compares the check numbers with the
   * parent flag set.
   */
  private static int compCheckNumParent(Txn t1, Txn t2) {
    int cmp = AccountUtil.compCheckNumBoth(t1, t2, true);
    if (cmp != 0) return cmp;
    return AccountUtil.compDateDateEntered(t1, t2);
  }

  /** Numerically sort transactions by check number. */
  private static int compCheckIntID(Txn t1, Txn t2) {
    // Both numbers go through getCheckNumAsInt, so check numbers that are equal as integers fall
    // through to date ordering.
    int cmp = t1.getCheckNumAsInt() - t2.getCheckNumAsInt();
    return cmp == 0 ? AccountUtil.compDateDateEntered(t1, t2) : cmp;
  }

  private static int compStatusChecknum(Txn t1, Txn t2) {
    int stCmp = t1.getStatus() - t2.getStatus();
    return stCmp == 0 ? compCheckNumId(t1, t2) : stCmp;
  }

  /** Compare two {@link AbstractTxn} objects by status, then date and date entered. */
  private static int compStatus(AbstractTxn t1, AbstractTxn t2) {
    int stCmp = t1.getStatus() - t2.getStatus();
    return stCmp == 0 ? AccountUtil.compDateDateEntered(t1, t2) : stCmp;
  }

  /** Do we use a date as the primary means for sorting? */
  public boolean isDateOrder() {
    // The ascending form is tested, so both directions of a date-based order count as date orders.
    switch (getAscendingOrder()) {
      case DATE:
      case DATE_ENTERED:
      case DATE_THEN_AMOUNT:
      case DATE_THEN_CHECKNUM:
      case DATE_THEN_STATUS:
      case TAXDATE_THEN_CHECKNUM:
        return true;
      default:
        return false;
    }
  }

  public TxnSortOrder derivedOrder(boolean ascending) {
    return ascending ? getAscendingOrder() : getDescendingOrder();
  }

  public int getLegacyID() {
    return legacyID;
  }

  public String getFieldID() {
    return fieldID;
  }
}
