package com.zaltaria.pelnovia.model;

import java.util.HashMap;

// IMPORTANT:
// A new investment transaction type must also be given an ID string
// in #getIDString() so it can be found by #txnTypeForStringID(String).
//
public enum InvestTxnType {

  /**
   * The two arguments are resource keys for the short and long names, not stored identifiers.
   */
  BUY ("invst_txntype_0", "invst_txntypel_0"),
  SELL ("invst_txntype_1", "invst_txntypel_1"),
  BUY_XFER ("invst_txntype_2", "invst_txntypel_2"),
  SELL_XFER ("invst_txntype_3", "invst_txntypel_3"),
  BANK ("invst_txntype_4", "invst_txntypel_4"),
  DIVIDEND ("invst_txntype_5", "invst_txntypel_5"),
  SHORT ("invst_txntype_6", "invst_txntypel_6"),
  COVER ("invst_txntype_7", "invst_txntypel_7"),
  DIVIDENDXFR ("invst_txntype_8", "invst_txntypel_8"),
  MISCINC ("invst_txntype_9", "invst_txntypel_9"),
  MISCEXP ("invst_txntype_10", "invst_txntypel_10"),
  DIVIDEND_REINVEST ("invst_txntype_11", "invst_txntypel_11");
  
  public static final InvestTxnType DEFAULT = BANK;
  
  /** all transaction types, in a fixed order */
  public static final InvestTxnType[] ALL_TXN_TYPES = {
    BUY, BUY_XFER,
    SELL, SELL_XFER,
    DIVIDEND, DIVIDEND_REINVEST,  DIVIDENDXFR,
    SHORT, COVER,
    MISCINC, MISCEXP,
    BANK
  };

  private static final HashMap<String,InvestTxnType> ALL_TYPES_BY_ID;
  
  static {
    // build the map from id-string to transaction type
    ALL_TYPES_BY_ID = new HashMap<String,InvestTxnType>();
    // Built from values(), so any type missing from getIDString would be mapped under "??".
    for (final InvestTxnType txnType : InvestTxnType.values()) {
      ALL_TYPES_BY_ID.put(txnType.getIDString(), txnType);
    }
  }

  private final String _resourceKey;
  private final String _descriptionKey;
  
  private InvestTxnType(String shortKey, String longKey) {
    _descriptionKey = longKey;
    _resourceKey = shortKey;
  }

  /** return true if the transaction is a purchase of any kind (buy or buy-transfer) */
  public final boolean isBuy() {
    switch (this) {
    case BUY:
    case BUY_XFER:
      return true;
    default:
      return false;
    }
  }
  
  /** return true if the transaction is a sale of any kind (sell or sell-transfer) */
  public final boolean isSell() {
    switch (this) {
    case SELL:
    case SELL_XFER:
      return true;
    default:
      return false;
    }
  }
  
  /** return true if the transaction is a dividend of any kind */
  public final boolean isDividend() {
    switch (this) {
    case DIVIDEND:
    case DIVIDEND_REINVEST:
    case DIVIDENDXFR:
      return true;
    default:
      return false;
    }
  }
  
  /**
   * Returns the resource key to use to lookup the long description
   */
  public String getLongResourceKey() {
    return _descriptionKey;
  }
  
  public String getResourceKey() {
    return _resourceKey;
  }
  
  /** The English short name of the action, made from the constant's name (e.g. "Buy Xfer"). */
  public String getShortDescription() {
    StringBuilder sb = new StringBuilder();
    for (String word : name().split("_")) {
      if (sb.length() > 0) sb.append(' ');
      sb.append(word.charAt(0)).append(word.substring(1).toLowerCase());
    }
    return sb.toString();
  }

  public String getIDString() {
    switch (this) {
    case BUY:
      return "buy";
    case BUY_XFER:
      return "buyx";
    case SELL:
      return "sell";
    case SELL_XFER:
      return "sellx";
    case DIVIDEND:
      return "div";
    case DIVIDEND_REINVEST:
      return "divr";
    case DIVIDENDXFR:
      return "divx";
    case BANK:
      return "bank";
    case SHORT:
      return "short";
    case COVER:
      return "cover";
    case MISCINC:
      return "inc";
    case MISCEXP:
      return "exp";
    }
    // Reached only by a constant that has no case in the switch above.
    return "??";
  }

  /**
   * Returns the InvestTxnType for the given identifier, as produced by
   * {@link #getIDString()}, or null if the identifier is null or unknown.
   */
  public static InvestTxnType txnTypeForStringID(String typeID) {
    if (typeID == null) {
      return null;
    }
    return ALL_TYPES_BY_ID.get(typeID);
  }
  
}
