/*
 * Keeps the "payees" vector of payee tables in step with an array of OnlinePayee wrappers that has
 * the same indices and is filled lazily. initPayeeList binds the vector on first use, and getPayee
 * creates wrappers on demand. Every change (add, remove, clear) ends in setDirty, which re-sorts
 * both structures by payee name, sets the dirty flag and calls the registered listeners. An index
 * is only good until the next change, because the sort can move entries.
 */
package com.pelnovia.apps.md.model;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StreamVector;

import java.util.Vector;

/** 
 * List of payees for the Online Bill Payment service.
 */

public class OnlinePayeeList {

  /**
   * Backing table that holds the "payees" vector and the sync token; writes go straight into it.
   */
  private StreamTable payeesInfo = null;
  private boolean dirty = false;
  private StreamVector payeeVector = null;
  /**
   * Wrapper cache kept parallel to payeeVector: slot i wraps element i, or is null until
   * getPayee(i) fills it.
   */
  private OnlinePayee payeeList[] = null;
  private Vector listeners = null;

  OnlinePayeeList(StreamTable info) {
    payeesInfo = info;
  }

  public StreamTable getInfo() {
    return payeesInfo;
  }
  
  private synchronized void initPayeeList() {
    // Runs once; later calls return here until clearAllPayees nulls the vector again.
    if(payeeVector!=null)
      return;

    Object payees = payeesInfo.get("payees");
    if(payees!=null && payees instanceof StreamVector)
      payeeVector = (StreamVector)payees;
    else {
      // A missing or non-vector "payees" entry is replaced by an empty vector that is put back
      // into the table, so later additions reach the table.
      payeeVector = new StreamVector();
      payeesInfo.put("payees",payeeVector);
    }

    payeeList = new OnlinePayee[payeeVector.size()];
    for(int i=0;i<payeeList.length;i++)
      payeeList[i] = null;
  }

  /* Returns null if no token has been stored. */
  public String getPayeeListSyncToken() {
    // The cast fails if anything other than a String is stored under this key.
    return (String)payeesInfo.get("plsync_token");
  }

  public void setPayeeListSyncToken(String syncToken) {
    payeesInfo.put("plsync_token", syncToken);
  }
  
  public int getPayeeCount() {
    initPayeeList();
    return payeeVector.size();
  }
  
  /** Return payee matching the specified list ID, or null if none matches. */
  public synchronized OnlinePayee getPayeeByListID(String listID) {
    // Blank IDs such as "  " match nothing, even a payee whose list ID is also blank.
    if (listID == null || listID.trim().length() <= 0) {
      return null;
    }
    // Scans from the end, so when IDs repeat, the payee at the highest index is returned.
    for (int i = getPayeeCount() - 1; i >= 0; i--) {
      OnlinePayee payee = getPayee(i);
      if (listID.equals(payee.getPayeeListID())) {
        return payee;
      }
    }
    return null;
  }

  public synchronized OnlinePayee getPayee(int i) {
    
    initPayeeList();
    
    if(i>=payeeVector.size() || i<0)
      return null;
    
    if(payeeList==null)
      payeeList = new OnlinePayee[payeeVector.size()];
    else if(i>=payeeList.length) {
      OnlinePayee newPayeeList[] = new OnlinePayee[payeeVector.size()];
      System.arraycopy(payeeList,0,newPayeeList,0,payeeList.length);
      payeeList = newPayeeList;
    }
    
    if(payeeList[i]==null) {
      Object payeeObj = payeeVector.elementAt(i);
      // An element that is not a StreamTable leaves the slot null, so null is returned.
      if(payeeObj!=null && payeeObj instanceof StreamTable)
        payeeList[i]=new OnlinePayee(this,(StreamTable)payeeObj);
    }    
        
    return payeeList[i];
  }
  
  public synchronized int indexOf(OnlinePayee payee) {
    
    initPayeeList();
    
    for(int i=payeeVector.size()-1;i>=0;i--)
      if( getPayee(i).isSameAs(payee) )
        return i;
      
    return -1;
  }
  
  public synchronized void removePayee(int i) {
    
    initPayeeList();
    
    if(i<0 || i>=payeeVector.size())
      return;
    
    payeeVector.removeElementAt(i);
    
    // Shifts cached wrappers left by one so slot k still matches vector element k. With a cache of
    // 4 and i=1, slots 2 and 3 move to 1 and 2, and slot 3 becomes null.
    if(payeeList!=null && i<payeeList.length) {
      for(int j=i+1;j<payeeList.length;j++)
        payeeList[j-1]=payeeList[j];
      payeeList[payeeList.length-1]=null;
    }
    
    setDirty();
  }
  
  /** Removes payee from list. */
  public synchronized boolean removePayee(OnlinePayee payee) {
    // An unknown payee gives -1, which removePayee(int) ignores, so nothing changes and false is
    // returned.
    int payeeIdx = indexOf(payee);
    removePayee(payeeIdx);
    return (payeeIdx >= 0);
  }
  
  /** Remove all payees */
  public synchronized void clearAllPayees() {
    // Nulling both fields makes the next initPayeeList bind to the new empty vector put below.
    payeeVector = null;
    payeeList = null;
    payeesInfo.put("payees", new StreamVector());
    setDirty();
  }

  public synchronized OnlinePayee newPayee() {
    // The payee points to this list but is not in it until it is passed to addNewPayee.
    return new OnlinePayee(this,new StreamTable());
  }
  
  /** Adds a new payee to the payee list, and sets its payeeList field. */
  public synchronized void addNewPayee(OnlinePayee payee) {
    
    initPayeeList();

    // A payee that indexOf already finds is not added a second time; with Main.DEBUG on, a warning
    // is printed instead.
    if(indexOf(payee)<0) {
      payee.setPayeeList(this);
      // Appends at the end and grows the cache by one slot; setDirty then moves the entry to its
      // sorted place.
      int newIndex = payeeVector.size();

      if(payeeList==null)
        payeeList = new OnlinePayee[newIndex+1];
      else if(newIndex>=payeeList.length) {
        OnlinePayee newPayeeList[] = new OnlinePayee[newIndex+1];
        System.arraycopy(payeeList,0,newPayeeList,0,payeeList.length);
        payeeList = newPayeeList;
      }
      
      payeeList[newIndex] = payee;
      payeeVector.insertElementAt(payee.getTable(),newIndex);
      setDirty();
    }
    else if(Main.DEBUG) {
      System.err.println("Warning: tried to add online payee to list more than once!");
      System.err.println("payee: "+payee);
      System.err.println(" list: "+payeeVector);
    }
  }
  
  void notifyOnlineListeners() {
    // Runs on the caller's thread; when reached through setDirty from a synchronized method, the
    // list lock is still held.
    for(int i=0;listeners!=null && i<listeners.size();i++)
      ((OnlinePayeeListener)listeners.elementAt(i)).onlinePayeesModified(this);
  }
  
  public synchronized void addListener(OnlinePayeeListener listener) {
    if(listeners==null)
      listeners = new Vector();
    listeners.addElement(listener);
  }

  public void removeListener(OnlinePayeeListener listener) {
    if(listeners!=null)
      listeners.removeElement(listener);
  }

  /* Sorts the payee list by payee name, marks the list dirty
   * and notifies listeners.
   */
  void setDirty() {

    synchronized(this) {

      initPayeeList();
      // Exchange sort by payee name that swaps vector elements and cached wrappers together, so
      // the indices stay parallel. Names C, A, B become A, C, B at i=0, then A, B, C when C and B
      // swap at i=1.
      for(int i=0;i<payeeVector.size();i++)
        for(int j=i+1;j<payeeVector.size();j++)
          if(getPayee(i).getPayeeName().compareTo(getPayee(j).getPayeeName())>0) {
            Object tmp = payeeVector.elementAt(i);
            payeeVector.setElementAt(payeeVector.elementAt(j),i);
            payeeVector.setElementAt(tmp,j);
            OnlinePayee tmpPayee = payeeList[i];
            payeeList[i]=payeeList[j];
            payeeList[j]=tmpPayee;
          }
    }
    // Set after the sort and before the listeners run, so a listener sees a sorted list and
    // isDirty true.
    dirty = true;
    notifyOnlineListeners();
  }
  
  boolean isDirty() {
    return dirty;
  }
  
  void resetDirtyFlags() {
    dirty = false;
  }
}
