/*
 * Keeps a list of online payments inside a StreamTable, whose "payments" entry holds a
 * StreamVector of per-payment tables. paymentList is a cache of OnlinePayment wrappers at the same
 * indexes as that vector. initPaymentList binds the vector on first use, and getPayment builds
 * wrappers only when asked. Add and remove calls update the vector and the cache together. Adding,
 * removing and clearing call setDirty, which raises the dirty flag and notifies listeners.
 */
package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StreamVector;

import java.util.Vector;

public class OnlinePaymentList {

  private StreamTable paymentsInfo = null;
  private StreamVector paymentVector = null;
  private OnlinePayment[] paymentList = null;
  private boolean dirty = false;
  private Vector listeners = null;

  public OnlinePaymentList(StreamTable info) {
    paymentsInfo = info;
  }

  public StreamTable getInfo() { return paymentsInfo; }

  /**
   * Returns at once after the first call. Otherwise it uses the stored vector, or stores a new
   * empty one when the entry is missing or not a StreamVector, so later changes land in
   * paymentsInfo. Every cache slot starts out null.
   */
  private synchronized void initPaymentList() {
    if(paymentVector!=null) {
      return;
    }
    Object payments = paymentsInfo.get("payments");
    if(payments!=null && payments instanceof StreamVector) {
      paymentVector = (StreamVector)payments;
    } else {
      paymentVector = new StreamVector();
      paymentsInfo.put("payments", paymentVector);
    }
    paymentList = new OnlinePayment[paymentVector.size()];
    for(int i=0; i<paymentList.length; i++) {
      paymentList[i] = null;
    }
  }

  /** Clear all payments */
  public synchronized void clearAllPayments() {
    // Setting both fields to null makes the next initPaymentList pick up the empty vector stored
    // below.
    paymentVector = null;
    paymentList = null;
    paymentsInfo.put("payments", new StreamVector());
    setDirty();
  }

  public String getPaymentListSyncToken() {
    return (String)paymentsInfo.get("plsync_token");
  }

  /** Set payment list sync token **/
  public void setPaymentListSyncToken(String syncToken) {
    paymentsInfo.put("plsync_token", syncToken);
  }

  public int getPaymentCount() {
    initPaymentList();
    return paymentVector.size();
  }

  public synchronized OnlinePayment getPaymentByID(String id) {
    if(id==null) return null;
    // Scans from last to first, so when two payments share an ID, the one at the higher index is
    // returned.
    for(int i=getPaymentCount()-1; i>=0; i--) {
      OnlinePayment payment = getPayment(i);
      if(id.equals(payment.getPaymentID())) {
        return payment;
      }
    }
    return null;
  }

  public synchronized OnlinePayment getPayment(int i) {
    initPaymentList();
    if(i>=paymentVector.size() || i<0) return null;
    // Grows the cache to the vector's size when i falls past its end, and copies existing wrappers
    // so they keep their indexes.
    if(paymentList==null) {
      paymentList = new OnlinePayment[paymentVector.size()];
    } else if(i>=paymentList.length) {
      // pad out the list as necessary
      OnlinePayment[] newPmtList = new OnlinePayment[paymentVector.size()];
      System.arraycopy(paymentList, 0, newPmtList, 0, paymentList.length);
      paymentList = newPmtList;
    }
    // now we look up the item
    if(paymentList[i]==null) {
      // A wrapper is built only for a StreamTable element. For any other element the slot stays
      // null, null is returned, and the next call tries again.
      Object paymentObj = paymentVector.elementAt(i);
      if(paymentObj!=null && paymentObj instanceof StreamTable) {
        paymentList[i] = new OnlinePayment(this, (StreamTable)paymentObj);
      }
    }
    return paymentList[i];
  }

  public synchronized int indexOf(OnlinePayment payment) {
    initPaymentList();
    for(int i=paymentVector.size()-1; i>=0; i--) {
      if(getPayment(i).isSameAs(payment)) {
        return i;
      }
    }
    return -1;
  }

  public synchronized void removePayment(int i) {
    initPaymentList();
    if(i<0 || i>=paymentVector.size()) {
      // invalid index
      return;
    }
    // remove from vector
    paymentVector.removeElementAt(i);
    // Shifts the cache the same way as the vector, so index i still means the same payment in
    // both. For example, removing index 1 from [A,B,C] gives [A,C,null].
    if(paymentList!=null && i<paymentList.length) {
      // shift down by one...
      for(int j=i+1; j<paymentList.length; j++) {
        paymentList[j-1] = paymentList[j];
      }
      paymentList[paymentList.length-1] = null;
    }
    setDirty();
  }

  public synchronized boolean removePayment(OnlinePayment payment) {
    int idx = indexOf(payment);
    // An unknown payment gives idx -1, so the call above changes nothing and false is returned.
    removePayment(idx);
    return (idx>=0);
  }

  public synchronized OnlinePayment newPayment(OnlinePayee payee) {
    // The payment is created with an empty table but is not added to this list; addNewPayment
    // stores it.
    OnlinePayment toReturn = new OnlinePayment(this, new StreamTable());
    if(payee!=null) {
      toReturn.setPayeeListID(payee.getPayeeListID());
    }
    return toReturn;
  }

  public synchronized void addNewPayment(OnlinePayment payment) {
    initPaymentList();
    // Duplicates are found with isSameAs; adding the same payment again only logs, and only when
    // Main.DEBUG is set.
    if(indexOf(payment)<0) {
      payment.setPaymentList(this);
      // Inserting at the current size appends the payment. The cache is first grown to newIndex+1
      // so that slot exists.
      int newIndex = paymentVector.size();
      if(paymentList==null) {
        paymentList = new OnlinePayment[newIndex+1];
      } else if(newIndex>=paymentList.length) {
        // pad out the list as necessary
        OnlinePayment[] newPmtList = new OnlinePayment[newIndex+1];
        System.arraycopy(paymentList, 0, newPmtList, 0, paymentList.length);
        paymentList = newPmtList;
      }
      paymentList[newIndex] = payment;
      paymentVector.insertElementAt(payment.getTable(), newIndex);
      setDirty();
    } else {
      if (Main.DEBUG) {
        System.err.println("Warning: tried to add online payment to list more than once!");
        System.err.println("payment: " + payment);
        System.err.println(" list: " + paymentVector);
      }
    }
  }

  public synchronized void clearOldPayments() {
    // only remove payments that were due more than 30 days ago
    for(int i=getPaymentCount()-1; i>=0; i--) {
      // Walks backward, so removing a payment does not shift indexes that are still to be visited.
      OnlinePayment pmt = getPayment(i);
      // The limit is 30*24*60*60*1000L = 2,592,000,000 ms. The L makes the last multiply use long,
      // since that value is above the int maximum.
      if(pmt!=null &&
          System.currentTimeMillis()-pmt.getDateDue()>30*24*60*60*1000L) {
        removePayment(pmt);
      }
    }
  }

  void notifyOnlineListeners() {
    // Listeners run one after another in the caller's thread, holding this list's lock when the
    // caller is synchronized.
    for(int i=0; listeners!=null && i<listeners.size(); i++) {
      ((OnlinePaymentListener)listeners.elementAt(i)).onlinePaymentsModified(this);
    }
  }

  public synchronized void addListener(OnlinePaymentListener listener) {
    if(listeners==null) {
      listeners = new Vector();
    }
    listeners.addElement(listener);
  }

  public void removeListener(OnlinePaymentListener listener) {
    if(listeners!=null) {
      listeners.removeElement(listener);
    }
  }

  public void setDirty() {
    dirty = true;
    notifyOnlineListeners();
  }
  boolean isDirty() {
    return dirty;
  }
  /**
   * Clears the flag without notifying listeners.
   */
  void resetDirtyFlags() {
    dirty = false;
  }


  @Override
  public String toString() {
    return "OnlinePaymentList "+paymentsInfo.toString();
  }

}
