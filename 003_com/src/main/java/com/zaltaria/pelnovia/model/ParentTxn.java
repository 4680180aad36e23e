package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.tiksync.SyncableItem;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * <p>
 * Represents a whole transaction.
 * </p>
 * <p>
 * The ParentTxn is the counterpart to the SplitTxn, which represents multiple
 * "pieces" of the txn.
 * </p>
 * 
 */
public final class ParentTxn extends AbstractTxn implements SyncableItem {

  public static final String SYNCABLE_TYPE_VALUE = "txn";

  // val is derived from the set of Splits (see "getValue()")

  /**
   * The date as a YYYYMMDD integer.
   */
  private int date;

  /**
   * The tax date as a YYYYMMDD integer.
   */
  private int taxDate;

  /**
   * The timestamp of when the txn was added to the database.
   */
  private long dateEntered;

  /**
   * The check number field. The setter ensures this field will always be
   * either the empty string or whatever the user entered. There are no default
   * values that are substituted.
   */
  private String checkNumber;
  
  /**
   * The set of SplitTxns that are side effects of this parent transaction
   */
  private ArrayList<SplitTxn> splits;

  private String memo;

  /**
   * A list of SplitTxns which were removed from the actual txn. They have no
   * effect if not in the internal splits list above.
   */
  private ArrayList<SplitTxn> removedSplits = new ArrayList<SplitTxn>();
    
  /**
   * Matches flattened split keys such as "0.desc" or "12.amt": digits, a dot, then anything.
   */
  private static final Pattern splitKeyPattern = Pattern.compile("\\d+\\..*");

  public ParentTxn(AccountBook book) {
    super(book);
    this.splits = new ArrayList<SplitTxn>();
    dateEntered = System.currentTimeMillis();
  }

  @Override
  public void itemWasUpdated() {
    super.itemWasUpdated();
    date = info.getInt("dt", 0);
    // When no tax date is stored, it defaults to the main date.
    taxDate = info.getInt("td", date);
    checkNumber = info.getString("chk", "");
    dateEntered = info.getLong("dtentered", 0);
    memo = info.getString("memo", "");
    // load the splits
    ArrayList<SplitTxn> newSplits = new ArrayList<SplitTxn>();
    // Split indexes must be contiguous from 0; loading stops at the first index with no ".desc"
    // key.
    for (int splitIdx=0; info.containsKey(splitIdx+".desc"); splitIdx++) {
      SplitTxn split = new SplitTxn(this);
      SyncRecord splitInfo = info.getSubset(String.valueOf(splitIdx));
      split.itemWasUpdated(splitInfo);
      // Splits are matched by UUID so existing SplitTxn objects are updated in place and keep
      // their identity.
      SplitTxn oldSplit = getSplitWithID(splits, split.getUUID());
      if (oldSplit != null) {
        oldSplit.itemWasUpdated(splitInfo);
        split = oldSplit;
      }
      newSplits.add(split);
    }
    // check for any splits that have been removed
    for (SplitTxn oldSplit : splits) {
      if (getSplitWithID(newSplits, oldSplit.getUUID()) == null) {
        removedSplits.add(oldSplit);
      }
    }
    this.splits = newSplits;
  }
  
  private SplitTxn getSplitWithID(List<SplitTxn> list, String id) {
    for (SplitTxn split : list) {
      if (split.getUUID().equals(id)) {
        return split;
      }
    }
    return null;
  }

  List<SplitTxn> getRemovedSplits() {
    return new ArrayList<SplitTxn>(this.removedSplits);
  }
  
  public void itemWillSync() {
    super.itemWillSync();
    info.put("dt", date);
    info.put("td", taxDate);
    // remove any existing splits keys
    ArrayList<String> keysToRemove = new ArrayList<String>();
    // Keys are collected first and removed afterwards so the key set is not changed while it is
    // being iterated.
    for (String key : info.keySet()) {
      if (splitKeyPattern.matcher(key).matches()) {
        keysToRemove.add(key);
      }
    }
    for (String keyToRemove : keysToRemove) {
      info.remove(keyToRemove);
    }
    // sync the splits
    int splitIdx = 0;
    for (SplitTxn split : splits) {
      SyncRecord splitInfo = new SyncRecord();
      split.itemWillSync(splitInfo);
      // Splits are renumbered from 0 in list order, which matches the contiguous-index rule
      // itemWasUpdated depends on.
      info.put(String.valueOf(splitIdx), splitInfo);
      splitIdx++;
    }
  }

  public final String getSyncItemType() {
    return SYNCABLE_TYPE_VALUE;
  }
  
  /**
   * Returns the date of this ParentTxn as an integer
   * YYYYMMDD form.
   */
  public final int getDateInt() {
    return date;
  }

  /**
   * Sets the date of the ParentTxn, in YYYYMMDD form.
   */
  public final void setDateInt(int newDate) {
    // Only a real change marks the txn dirty.
    if (newDate != date) {
      setDirty();
      date = newDate;
    }
  }

  /**
   * Returns the tax date of this ParentTxn as an integer
   * in YYYYMMDD form.
   */
  public final int getTaxDateInt() {
    return taxDate;
  }

  /**
   * Sets the tax date of the ParentTxn, in YYYYMMDD form.
   */
  public final void setTaxDateInt(int newDate) {
    // The parameter is written even when the value is unchanged; only the dirty flag depends on a
    // change.
    if (newDate != taxDate) {
      setDirty();
    }
    taxDate = newDate;
    setParameter("td", newDate);
  }

  /**
   * Returns the timestamp of when this ParentTxn was entered.
   */
  public final long getDateEntered() {
    return dateEntered;
  }

  /**
   * Sets the timestamp of when this ParentTxn was entered. A value of zero
   * is replaced with the current time.
   */
  public final void setDateEntered(long newDateEntered) {
    // Zero means "now", e.g. makeParentTxn given dateEntered 0 stamps the current time.
    if (newDateEntered == 0L) {
      newDateEntered = System.currentTimeMillis();
    }

    dateEntered = newDateEntered;

    // the timestamp is also stored in the parameter map
    setParameter("dtentered", newDateEntered);
  }

  public final int getOtherTxnCount() {
    return splits.size();
  }
  
  public final ParentTxn getParentTxn() {
    return this;
  }

  public final AbstractTxn getOtherTxn(int i) {
    return splits.get(i);
  }

  /**
   * Returns whether this transaction is a transfer to the account passed in.
   */
  public final synchronized boolean isTransferTo(Account acct) {
    for (SplitTxn split : splits) {
      if (split.getAccount().equals(acct)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The account on the other side: the account of the only split, or this txn's own account when
   * it has no split or several.
   */
  public Account getOtherSideAccount() {
    return splits.size() == 1 ? splits.get(0).getAccount() : getAccount();
  }

  /**
   * Returns the sum of the value of all the transactions in this parent txn
   */
  public final long getValue() {
    // The value is the sum of the splits' parentAmount, e.g. splits of -500 and -250 give -750;
    // with no splits it is 0.
    long amt = 0;
    for (int i = splits.size() - 1; i >= 0; i--) {
      amt += splits.get(i).getParentAmount();
    }
    return amt;
  }
  
  @Override
  public boolean isDirty() {
    // Dirty if the parent or any of its splits is dirty.
    if (super.isDirty()) {
      return true;
    }
    for (SplitTxn split : splits) {
      if (split.isDirty()) {
        return true;
      }
    }
    return false;
  }

  public final String getCheckNumber() {
    return checkNumber;
  }

  public final void setCheckNumber(String newCheckNumber) {
    // Null is stored as the empty string.
    if (newCheckNumber == null) {
      newCheckNumber = "";
    }

    setParameter("chk", newCheckNumber);
    checkNumber = newCheckNumber;
  }

  /**
   * Gets the memo at a Transaction level, not for an individual split. It is
   * guaranteed never to be null.
   * <p>
   * Note that the memo is a string that may be empty. It is not
   * represented by null.
   * <p>
   * 
   * @see #getDescription()
   */
  public final String getMemo() {
    return memo;
  }

  public final void setMemo(String newMemo) {
    if (newMemo == null) {
      newMemo = "";
    }

    setParameter("memo", newMemo);
    // The memo is interned, so equal memos share one String instance.
    memo = newMemo.intern();
  }

  /**
   * Gets the transfer type for the transaction. If the transfer type is not
   * explicitly set on this transaction, default to the bank transfer type.
   */
  public final String getTransferType() {
    return getParameter("xfer_type", "xfrtp_bank");
  }

  public final void setTransferType(String type) {
    setTransferType(type, true);
  }
  
  /**
   * Sets the transfer types for this transaction
   * @param type the type
   * @param attemptToSetInvestType whether we should try to set the investTxnType
   */
  private void setTransferType(String type, boolean attemptToSetInvestType) {
    setParameter("xfer_type", type);
    if (attemptToSetInvestType) {
      // attempt to set the invest.txntype parameter as well... 
      // it's fine if we don't set it correctly
      setInvestTxnType(this.guessedInvestTxnType(type));
    }
  }
  
  public InvestTxnType getInvestTxnType() {
    // An explicitly stored invest type wins; otherwise it is inferred from the transfer type.
    InvestTxnType txnType = InvestTxnType.txnTypeForStringID(getParameter("invest.txntype", null));
    if (txnType != null) {
      return txnType;
    }
    return guessedInvestTxnType(getTransferType());
  }

  private InvestTxnType guessedInvestTxnType(String xferType) {
    if (xferType.equals("xfrtp_bank")) {
      return InvestTxnType.BANK;
    }
    else if (xferType.equals("xfrtp_buysell")) {
      SplitTxn stockTxn = TxnUtil.getSecurityPart(this);
      // Uses the security split's value when it is nonzero, or else the negated txn total.
      // Example: no security split and a total of 1000 gives -1000, which is read as a SELL.
      long amount = (stockTxn == null || stockTxn.getValue() == 0) ? -getValue() : stockTxn.getValue();
      if (amount < 0) {
        return InvestTxnType.SELL;
      }
      else {
        return InvestTxnType.BUY;
      }
    }
    else if (xferType.equals("xfrtp_shortcover")) {
      SplitTxn stockTxn = TxnUtil.getSecurityPart(this);
      long amount = (stockTxn == null || stockTxn.getValue() == 0) ? -getValue() : stockTxn.getValue();
      if (amount < 0) {
        return InvestTxnType.SHORT;
      }
      else {
        return InvestTxnType.COVER;
      }
    }
    else if (xferType.equals("xfrtp_buysellxfr")) {
      SplitTxn stockTxn = TxnUtil.getSecurityPart(this);
      long amount = (stockTxn == null || stockTxn.getValue() == 0) ? -getValue() : stockTxn.getValue();
      if (amount < 0) {
        return InvestTxnType.SELL_XFER;
      }
      else {
        return InvestTxnType.BUY_XFER;
      }
    }
    else if (xferType.equals("xfrtp_dividend")) {
      // Whether a dividend is reinvested comes from the "reinvest" flag, which defaults to false.
      return getBooleanParameter("reinvest", false) ? InvestTxnType.DIVIDEND_REINVEST : InvestTxnType.DIVIDEND;
    }
    else if (xferType.equals("xfrtp_dividendxfr")) {
      return InvestTxnType.DIVIDENDXFR;
    }
    else if (xferType.equals("xfrtp_miscincexp")) {
      // Negative totals count as expenses; zero counts as income.
      if (getValue() < 0) {
        return InvestTxnType.MISCEXP;
      }
      else {
        return InvestTxnType.MISCINC;
      }
    }
    else {
      return InvestTxnType.BANK;
    }
  }
  
  public void setInvestTxnType(InvestTxnType txnType) {
    // The type ID is stored before the transfer type is set, so the pair stays consistent.
    setParameter("invest.txntype", txnType.getIDString());
    switch(txnType) {
    case BANK:
    // Types with no case of their own fall back to the bank transfer type.
    default:
      setTransferType("xfrtp_bank", false);
      break;
    case BUY:
    case SELL:
      setTransferType("xfrtp_buysell", false);
      break;
    case SELL_XFER:
    case BUY_XFER:
      setTransferType("xfrtp_buysellxfr", false);
      break;
    case DIVIDEND:
    case DIVIDEND_REINVEST: // intentional fall-thru
      // Stored as the text "true" or "false" for getBooleanParameter to read.
      setParameter("reinvest", InvestTxnType.DIVIDEND_REINVEST.equals(txnType) ? "true" : "false");
      setTransferType("xfrtp_dividend", false);
      break;      
    case DIVIDENDXFR:
      setTransferType("xfrtp_dividendxfr", false);
      break;
    case SHORT:
    case COVER:
      setTransferType("xfrtp_shortcover", false);
      break;
    case MISCINC:
    case MISCEXP:
      setTransferType("xfrtp_miscincexp", false);
      break;
    }
  }
  
  /**
   * Adds a new SplitTxn to this ParentTxn
   */
  public final synchronized void addSplit(SplitTxn newSplit) {
    setDirty();
    newSplit.setParentTxn(this);
    // setParentTxn and setDirty run even when the split is already present; only the add is
    // skipped.
    if (!splits.contains(newSplit)) {
      splits.add(newSplit);
    }
  }

  /**
   * Gets the ith SplitTxn contained in this ParentTxn. NULL if
   * it doesn't exist.
   */
  public final SplitTxn getSplit(int i) {
    if (i < 0 || i >= splits.size()) {
      return null;
    } else {
      return splits.get(i);
    }
  }

  /**
   * Returns a copy of the list of SplitTxns contained in this ParentTxn, in order.
   */
  public final synchronized List<SplitTxn> getAllSplits() {
    return new ArrayList<SplitTxn>(splits);
  }

  /**
   * Returns the total number of SplitTxns contained in the ParentTxn
   */
  public final int getSplitCount() {
    return splits.size();
  }

  /**
   * Returns a SplitTxn that was removed from the ParentTxn
   */
  final SplitTxn getRemovedSplit(int i) {
    return removedSplits.get(i);
  }

  /**
   * Returns the total number of SplitTxns that were removed from the ParentTxn
   */
  final int getRemovedSplitCount() {
    return removedSplits.size();
  }

  /**
   * Erase the internal list of removed splits
   */
  final void clearRemovedSplits() {
    removedSplits.clear();
  }
  
  /**
   * Removes the indicated SplitTxn contained in this ParentTxn. Does nothing if
   * {@code sTxnIdx} is out of range.
   * 
   * @param sTxnIdx the index of the split txn to remove
   * @return whether or not the split was removed
   * 
   * @see #indexOfSplit(SplitTxn)
   */
  public final synchronized boolean removeSplit(int sTxnIdx) {
    if (sTxnIdx >= 0 && sTxnIdx < splits.size()) {
      // Goes through removeSplit(SplitTxn) so the split is recorded in removedSplits and the txn
      // is marked dirty.
      return removeSplit(splits.get(sTxnIdx));
    }
    return false;
  }

  /**
   * Remove the indicated SplitTxn contained in this ParentTxn. Does nothing if
   * {@code splitToRemove} isn't in the list of splits that make up this parent
   * transaction.
   * 
   * @param splitToRemove the split to be removed
   * 
   * @return whether or not the split was removed
   * 
   * @see #indexOfSplit(SplitTxn)
   */
  public final synchronized boolean removeSplit(SplitTxn splitToRemove) {
    if (splitToRemove == null) {
      return false;
    }
    
    if (splits.remove(splitToRemove)) {
      removedSplits.add(splitToRemove);
      setDirty();
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns the index of the given SplitTxn contained in this ParentTxn. Returns
   * -1 if the split is not contained in the parent txn.
   */
  public final synchronized int indexOfSplit(SplitTxn sTxn) {
    int i = 0;
    for (SplitTxn split: splits) {
      // Matches by identity or by UUID, so a separate copy with the same UUID is still found.
      if (split == sTxn || split.getUUID().equals(sTxn.getUUID())) {
        return i;
      }
      i++;
    }
    return -1;
  }

  public final synchronized ParentTxn duplicate() {
    ParentTxn dup = new ParentTxn(book);
    dup.setEditingMode();
    // Copies through the sync record, so the copy keeps this txn's stored ID and splits as they
    // were last written by itemWillSync.
    dup.itemWasUpdated(getSyncInfo());
    for (SplitTxn removedSplit : this.removedSplits) {
      dup.removedSplits.add(removedSplit.duplicate(dup));
    }
    return dup;
  }

  /**
   * Copies this transaction including all of its parent and split txns. 
   * All user-facing data is included in the new transaction.
   * 
   * @return a copy of this entire txn including all parent and split txns,
   *          but the date entered is set to the current system time.
   */
  public final synchronized ParentTxn duplicateAsNew() {
    ParentTxn ptxn = new ParentTxn(book);
    ptxn.setEditingMode();
    // A duplicate made as new is stamped with the current time, not the original's entry time.
    ptxn.setDateEntered(System.currentTimeMillis());
    
    // parent txns
    ptxn.setAccount(getAccount());
    ptxn.setMemo(getMemo());
    ptxn.setDateInt(getDateInt());
    ptxn.setTaxDateInt(getTaxDateInt());
    ptxn.setCheckNumber(getCheckNumber());
    ptxn.setDescription(getDescription());
    // This also guesses and sets an invest type; the three explicit parameter copies below then
    // put back the original stored values.
    ptxn.setTransferType(getTransferType());
    ptxn.setClearedStatus(getClearedStatus());
    ptxn.setKeywords(getKeywords());
    ptxn.setAddress(getAddress());
    // transfer and investment parameters
    ptxn.setParameter("xfer_type", getParameter("xfer_type", null));
    ptxn.setParameter("reinvest", getParameter("reinvest", null));
    ptxn.setParameter("invest.txntype", getParameter("invest.txntype", null));

    // splits
    for (SplitTxn split : this.splits) {
      // Each split is rebuilt, not shared, so the copy's splits get their own identities.
      SplitTxn newSplit = new SplitTxn(ptxn);
      newSplit.setAccount(split.getAccount());
      newSplit.setAmount(split.getSplitAmount(), split.getRate(), split.getParentAmount());
      newSplit.setClearedStatus(split.getClearedStatus());
      newSplit.setDescription(split.getDescription());
      newSplit.setKeywords(split.getKeywords());
      newSplit.setParameter("invest.splittype", split.getParameter("invest.splittype", null));
      ptxn.addSplit(newSplit);
    }
    return ptxn;
  }

  public String toMultilineString() {
    synchronized (this) {
      StringBuffer sb;

      sb = new StringBuffer("ParentTxn(" + syncID + "): ");
      sb.append("val=");
      sb.append(getValue());
      sb.append("; ");
      sb.append("date=");
      sb.append(getDateInt());
      sb.append("; ");
      sb.append("chk=");
      sb.append(getCheckNumber());
      sb.append("; ");
      sb.append("desc=");
      sb.append(getDescription());
      sb.append("; ");
      sb.append("stat=");
      sb.append(getStatusChar());
      sb.append("; ");
      sb.append("acct=");
      sb.append(getAccount());
      sb.append("; ");
      if (isDirty()) {
        sb.append("(dirty)");
      }

      for (int i = 0; i < getSplitCount(); i++) {
        sb.append("\n   ");
        sb.append(String.valueOf(getSplit(i)));
      }

      return (sb.toString());
    }
    
  }

  /**
   * Returns a string representation of this Txn. Good for debugging purposes.
   * <p>
   * This is NOT a string representation that can be read into another Txn, or
   * into the StreamTable format underlying the data of many objects in this
   * API.
   */
  public String toString() {
    synchronized (this) {
      StringBuffer sb;

      sb = new StringBuffer("[" + "ParentTxn(" + syncID + ") ");
      sb.append(getDateInt());
      sb.append(' ');
      sb.append("desc=");
      sb.append(getDescription());
      sb.append("; ");
      sb.append("val=");
      sb.append(getValue());
      sb.append("; ");
      sb.append("stat=");
      sb.append(getStatusChar());
      sb.append("; ");
      sb.append("#splits=");
      sb.append(getSplitCount());
      sb.append("; ");
      sb.append("chk=");
      sb.append(getCheckNumber());
      sb.append("; ");
      sb.append("acct=");
      sb.append(getAccount());
      sb.append("; ");
      if (isDirty()) {
        sb.append("dirty; ");
      }
      sb.append("splits=");
      for (int i = 0; i < getSplitCount(); i++) {
        sb.append(getSplit(i));
        sb.append(", ");
      }
      sb.append("; ");
      sb.append("]");

      return (sb.toString());
    }
  }

  public static ParentTxn makeParentTxn(
                                 AccountBook book,
                                 int date,
                                 int taxDate,
                                 long dateEntered,
                                 String checkNumber,
                                 Account account,
                                 String description,
                                 String memo,
                                 long id,
                                 byte status) {

    // A factory that builds a ParentTxn in editing mode from individual fields; a dateEntered of
    // zero becomes the current time.
    ParentTxn txn = new ParentTxn(book);

    // Explicitly set the ParentTxn in a data editing mode.
    txn.setEditingMode();

    // Set all the ingredients
    txn.setDateInt(date);
    txn.setTaxDateInt(taxDate);
    txn.setDateEntered(dateEntered);
    // A null check number is stored as the empty string.
    txn.setCheckNumber(checkNumber);
    txn.setAccount(account);
    txn.setDescription(description);
    txn.setMemo(memo);
    txn.setOldTxnID(id);
    txn.setStatus(status);

    return txn;
  }

}
