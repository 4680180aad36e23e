package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.StreamTable;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * A class whose purpose is to hold a set of OnlineTxns.
 */
public class OnlineTxnList extends PelnoviaSyncableItem {

  public static final String SYNCABLE_TYPE_VALUE = "oltxns";
  
  // Whether or not the contents of this list has changed.
  private boolean dirty = false;

  private ArrayList<OnlineTxnListener> listeners = new ArrayList<OnlineTxnListener>();

  /**
   * The contents of the txn.
   */
  private ArrayList<OnlineTxn> internalTxns;

  public OnlineTxnList(AccountBook book, StreamTable info) {
    super(book);
    internalTxns = new ArrayList<OnlineTxn>();
    super.itemWasUpdated(SyncRecord.createFrom(info));
  }

  public OnlineTxnList(AccountBook book) {
    super(book);
    internalTxns = new ArrayList<OnlineTxn>();
  }

  public final String getSyncItemType() {
    return SYNCABLE_TYPE_VALUE;
  }

  @Override
  protected synchronized void itemWasUpdated() {
    // Rebuilds the list from the synced "txns" sublist, so any txns held only in memory and not
    // yet written by itemWillSync are dropped. A txn whose record comes back unchanged (this list's
    // own save applied to it) stays the same object, so callers holding it can still remove it.
    List<SyncRecord> txnsInfo = info.getSublist("txns");
    HashMap<SyncRecord, OnlineTxn> previousTxns = new HashMap<SyncRecord, OnlineTxn>();
    if (internalTxns != null) for (OnlineTxn previous : internalTxns) previousTxns.put(previous.getTable(), previous);
    internalTxns = new ArrayList<OnlineTxn>();
    for (SyncRecord txnInfo : txnsInfo) {
      OnlineTxn txn = previousTxns.remove(txnInfo);
      internalTxns.add(txn != null ? txn : new OnlineTxn(this, txnInfo));
    }
  }

  @Override
  protected synchronized void itemWillSync() {
    // Writes every txn back as the "txns" sublist; list order is kept, so sorting before a sync
    // changes the stored order.
    List<SyncRecord> txnsInfo = new ArrayList<SyncRecord>();
    for (OnlineTxn txn : internalTxns) {
      txnsInfo.add(txn.getTable());
    }
    info.put("txns", txnsInfo);
  }

  /**
   * @return The number of txns in this list.
   */
  public synchronized int getTxnCount() {
    return internalTxns.size();
  }

  /**
   * @return The txn at the given index.
   * @param index The index of the txn.
   */
  public synchronized OnlineTxn getTxn(int index) {
    // Out-of-range indexes, negative ones included, give null instead of throwing.
    if (index >= internalTxns.size() || index < 0) {
      return null;
    }
    return internalTxns.get(index);
  }

  public synchronized int indexOf(OnlineTxn txn) {
    return internalTxns.indexOf(txn);
  }
    
  /**
   * Removes the online transaction at the given index.
   * @param tIdx The index of the transaction to be removed.
   */
  public synchronized void removeTxn(int tIdx) {
    // Unlike getTxn, an index out of range here throws, and listeners are not notified.
    internalTxns.remove(tIdx);
  }

  /**
   * Removes the online transaction.
   * @param txn The txn to be removed.
   * @return Whether or not the online transaction existed in this list.
   */
  public synchronized boolean removeTxn(OnlineTxn txn) {
    return internalTxns.remove(txn);
  }
  
  /** Removes every downloaded transaction from this list and tells its listeners; the caller saves the list. */
  public synchronized void removeAllTxns() {
    internalTxns.clear();
    notifyOnlineListeners();
  }

  public synchronized OnlineTxn newTxn() {
    // The new txn is bound to this list but not added; addNewTxn must be called to store it.
    return new OnlineTxn(this, new SyncRecord());
  }

  public synchronized OnlineTxn newTxnFromString(String serializedTxn) {
    // either we have old-style (a serialized StreamTable) or
    // we have new-style (a new SyncRecord serialization)
    if (serializedTxn.trim().startsWith("{")) {
      // old-style, first deserialize as a StreamTable, then load it into a SyncRecord
      StreamTable info = new StreamTable();
      try {
        info.readFrom(serializedTxn);
      }
      catch (Throwable t) {
        // A parse failure is only logged; the txn is still built from whatever was read, which may
        // be an empty record.
        System.err.println("Error (" + t + ") trying to deserialize online transaction " +
            "from string: " + serializedTxn);
      }
      return new OnlineTxn(this, SyncRecord.createFrom(info));
    }
    else {
      // new-style, deserialize as a SyncRecord
      SyncRecord info = new SyncRecord();
      try {
        info.readSet(new StringReader(serializedTxn));
      }
      catch (Throwable t) {
        System.err.println("Error (" + t + ") trying to deserialize online transaction " +
            "from string: " + serializedTxn);
      }
      return new OnlineTxn(this, info);
    }
  }  
  
  public synchronized void addNewTxn(OnlineTxn txn) {
    int txnIdx = indexOf(txn);
    // A txn already in the list (by equals) is refused unless it allows duplicate IDs; the only
    // sign of refusal is a message on stderr.
    if (!txn.getAllowDuplicateIDs() && txnIdx >= 0) {
      System.err.println("Warning: tried to add online txn to list more than once!");
      System.err.println(" txn: "+txn);
    }
    else {
      internalTxns.add(txn);
      // Listeners are told only when a txn is really added.
      notifyOnlineListeners();
    }
  }

  /** 
   * Whether an online ledger balance has been stored.
   */
  public boolean hasOnlineLedgerBalance() {
    // Presence is tested by key, so a stored balance of zero still counts as having one.
    return info.getString("ol.ledgerbal", null) != null;
  }  
  
  public long getOFXLastTxnUpdate() {
  	return info.getLong("ofx_last_txn_update", 0);
  }
  
  public void setOFXLastTxnUpdate(long date) {
  	// Stored as a decimal string; getOFXLastTxnUpdate reads it back as a long and gives 0 when it
  	// is absent.
  	info.put("ofx_last_txn_update", String.valueOf(date));
  }

  /** The last download date for one online account number, as setOFXLastTxnUpdate(date, accountNum) stored it. */
  public long getOFXLastTxnUpdate(String accountNum) {
    return info.getLong("ofx_last_txn_update." + accountNum, 0);
  }

  public void setOFXLastTxnUpdate(long date, String accountNum) {
    info.put("ofx_last_txn_update." + accountNum, String.valueOf(date));
  }

  /** Forgets the last download date of one online account number, so its next download starts over. */
  public void resetLastUpdateDate(String accountNum) {
    info.remove("ofx_last_txn_update." + accountNum);
  }

  /** Forgets every last download date, so the next download starts over. */
  public void resetLastUpdateDates() {
    for (String key : new java.util.ArrayList<String>(info.keySet())) {
      if (key.startsWith("ofx_last_txn_update")) {
        info.remove(key);
      }
    }
  }

  /** The latest of the last download dates stored in this list, or 0 if there is none. */
  public long getMostRecentTxnUpdate() {
    long latest = 0;
    for (String key : info.keySet()) {
      if (key.startsWith("ofx_last_txn_update")) {
        latest = Math.max(latest, info.getLong(key, 0));
      }
    }
    return latest;
  }

  public long getOnlineLedgerBalance() {
    return info.getLong("ol.ledgerbal", 0);
  }

  public long getOnlineLedgerBalanceDate() {
    return info.getLong("ol.ledgerbalasof", 0);
  }

  public void setOnlineLedgerBalance(long onlineBalance, long asOfDate) {
    // An as-of date of zero clears both the balance and its date instead of storing them.
    if (asOfDate == 0) {
      info.remove("ol.ledgerbal");
      info.remove("ol.ledgerbalasof");
    }
    else {
      info.put("ol.ledgerbal", onlineBalance);
      info.put("ol.ledgerbalasof", asOfDate);
    }
  }
  
  /** 
   * Whether an online available balance has been stored.
   */
  public boolean hasOnlineAvailBalance() {
    return info.getString("ol.availbal", null) != null;
  }
  
  public long getOnlineAvailBalance() {
    return info.getLong("ol.availbal", 0);
  }
  
  public long getOnlineAvailBalanceDate() {
    return info.getLong("ol.availbalasof", 0);
  }

  public void setOnlineAvailBalance(long onlineBalance, long asOfDate) {
    // Same rule as the ledger balance: asOfDate 0 removes both keys.
    if (asOfDate==0) {
      info.remove("ol.availbal");
      info.remove("ol.availbalasof");
    }
    else {
      info.put("ol.availbal", onlineBalance);
      info.put("ol.availbalasof", asOfDate);
    }
  }

  void notifyOnlineListeners() {
    // A listener that throws is logged and skipped, so the rest are still notified.
    for (OnlineTxnListener l : listeners) {
      try {
        l.onlineTxnsModified(this);
      }
      catch (Exception e) {
        e.printStackTrace(System.err);
      }
    }
  }

  public synchronized void addListener(OnlineTxnListener listener) {
    listeners.add(listener);
  }

  public void removeListener(OnlineTxnListener listener) {
    listeners.remove(listener);
  }  

  /**
   * Sorts the transactions in the list by date, ascending.
   */
  public synchronized void sortTransactions() {
    // Collections.sort is stable, so txns with the same sort date keep their order.
    Collections.sort(internalTxns, new Comparator<OnlineTxn>() {
      public int compare(OnlineTxn txn1, OnlineTxn txn2) {
        // Compares directly instead of subtracting, so the result cannot overflow.
        int dt1 = txn1.getSortDateInt();
        int dt2 = txn2.getSortDateInt();
        if (dt1 < dt2) {
          return -1;
        }
        if (dt2 < dt1) {
          return 1;
        }
        return 0;
      }
    });
  }

}
