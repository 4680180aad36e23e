package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.StreamTable;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores a set of payees returned from the online provider as part of the protocol. These payees are managed
 * by Pelnovia - and can also be manipulated by the user.
 * 
 * This is a syncable, persistent list. The actual list of payees is saved in the
 * "payees" field.
 */
public class OnlinePayeeList extends PelnoviaSyncableItem {
  
  public static final String SYNCABLE_TYPE_VALUE = "olpayees";
  
  private boolean dirty   = false; // not used
  private ArrayList<OnlinePayee> payeeList = new ArrayList<OnlinePayee>();
  private ArrayList<OnlinePayeeListener> listeners = new ArrayList<OnlinePayeeListener>();
  
  /**
   * Loads the payees right away from a StreamTable that has been turned into a SyncRecord.
   */
  public OnlinePayeeList(AccountBook book, StreamTable infoTable) {
    super(book);
    
    itemWasUpdated(SyncRecord.createFrom(infoTable));
  }
  
  public OnlinePayeeList(AccountBook book) {
    super(book);
  }
  
  @Override
  public final String getSyncItemType() {
    return SYNCABLE_TYPE_VALUE;
  }
  
  @Override
  public synchronized void itemWasUpdated() {
    // Rebuilds the payee wrappers from "payees"; existing OnlinePayee objects are left detached
    // from this list.
    this.payeeList.clear();
    List<SyncRecord> payeesInfo = this.info.getSublist("payees");
    for (SyncRecord payeeInfo : payeesInfo) {
      this.payeeList.add(new OnlinePayee(this, payeeInfo));
    }
  }
  
  @Override
  public synchronized void itemWillSync() {
    // Payees are written back to "payees" only here, so changes made only in memory are saved at
    // sync time.
    ArrayList<SyncRecord> payeesInfo = new ArrayList<SyncRecord>();
    for (OnlinePayee payee : payeeList) {
      payeesInfo.add(payee.getInfo());
    }
    
    this.info.put("payees", payeesInfo);
  }
  
  public String getPayeeListSyncToken() {
    return this.info.getString("plsync_token", null);
  }
  
  public void setPayeeListSyncToken(String syncToken) {
    this.info.put("plsync_token", syncToken);
    // Listeners are told about a token change even though no payee changed.
    notifyOnlineListeners();
  }

  public int getPayeeCount() {
    // Not synchronized, so the count may be stale while another thread changes the list.
    return this.payeeList.size();
  }
  
  public synchronized OnlinePayee getPayeeByListID(String listID) {
    // A blank or whitespace-only ID never matches and gives null.
    if ((listID == null) || (listID.trim().length() <= 0)) return null;
    
    for (OnlinePayee payee : payeeList) {
      if (listID.equals(payee.getPayeeListID())) {
        return payee;
      }
    }
    return null;
  }

  public synchronized ArrayList<OnlinePayee> getPayeesByName(String name) {
    ArrayList<OnlinePayee> payees = new ArrayList<OnlinePayee>();

    // A blank name gives null instead of an empty list, so callers must check for both.
    if ((name == null) || (name.trim().length() <= 0)) return null;

    for (OnlinePayee payee : payeeList) {
    	if (name.equals(payee.getPayeeName())) payees.add(payee);
    }
    return payees;
  }
  
  public synchronized OnlinePayee getPayee(int i) {
    if(i >= payeeList.size() || i < 0) return null;
    return payeeList.get(i);
  }
  
  public synchronized int indexOf(OnlinePayee payee) {
    if (payee == null) return -1;
    
    // Searches from the end, so with duplicates the last match wins.
    for (int i=payeeList.size()-1; i>=0; i--) {
      if (getPayee(i).isSameAs(payee)) return i;
    }
    return -1;
  }
  
  public synchronized void removePayee(int i) {
    if ((i < 0) || (i >= payeeList.size())) return;
    if ( payeeList.remove(i) != null )  {
      notifyOnlineListeners();
    }
  }

  /**
   * Removes the payee from the payee list.
   * @param payee The payee to remove.
   * @return Whether or not the payee was found and removed.
   */
  public synchronized boolean removePayee(OnlinePayee payee) {
    // Listeners are notified twice on success: once in removePayee(int) and once below.
    int idx = indexOf(payee);
    if (idx >= 0) {
      removePayee(idx);
      notifyOnlineListeners();
      return true;
    } 
    return false;
  }

  public synchronized void clearAllPayees() {
    payeeList.clear();
    notifyOnlineListeners();
  }

  public synchronized OnlinePayee newPayee() {
    return new OnlinePayee(this, new SyncRecord());
  }
  
  public synchronized void addNewPayee(OnlinePayee payee) {
    // Duplicates are detected through isSameAs, meaning the same list ID in the same list, not the
    // same object.
    if (indexOf(payee) >= 0) {
      // this is a problem, this is catching a possible bug elsewhere
      System.err.println("Warning: tried to add online payee to list more than once!");
      System.err.println("payee: " + payee);
      System.err.println(" list: " + payeeList);
    } else {
      // Attaches the payee to this list before adding it so isSameAs and category lookups use this
      // list's book.
      payee.setPayeeList(this);
      payeeList.add(payee);
      notifyOnlineListeners();
    }
  }

  void notifyOnlineListeners() {
    // Runs outside the lock on the calling thread, so a listener added or removed meanwhile may be
    // skipped or seen.
    for(int i = 0; listeners != null && i < listeners.size(); i++) {
      OnlinePayeeListener listener = listeners.get(i);
      listener.onlinePayeesModified(this);
    }
  }

  public synchronized void addListener(OnlinePayeeListener listener) {
    listeners.add(listener);
  }
  
  public void removeListener(OnlinePayeeListener listener) {
    listeners.remove(listener);
  }
}
