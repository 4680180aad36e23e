/*
 * Holds the online-banking settings table and wraps its "services" list in OnlineService objects.
 * It also caches login objects per service and tracks a dirty flag with change listeners.
 * initServices builds the persisted list and the wrapper list lazily and keeps them index-aligned,
 * so adding or removing a service touches both. Replacing the table with setInfo drops both lists,
 * and the next access rebuilds them from the new table. Each change that marks the object dirty
 * also calls the listeners synchronously.
 */
package com.pelnovia.apps.md.model;

import com.pelnovia.util.StreamTable;
import com.pelnovia.util.StreamVector;
import com.pelnovia.util.StringUtils;

import java.util.Iterator;
import java.util.Vector;

/** contains information for doing online banking */
public class OnlineInfo {
  /** list of listeners for changes to this object */
  private Vector listeners = null;

  /** information from disk */
  private StreamTable info;

  /** vector of info objects for each service */
  private StreamVector serviceList = null;
  /**
   * Holds one wrapper per entry of serviceList at the same index; both lists stay null until
   * initServices runs.
   */
  private Vector serviceObjList = null;

  /**
   * cached authentication objects, keyed by FI org, FI id and authentication
   * key
   */
  private StreamTable loginTable = new StreamTable();
  /** indicator used to determine if this object needs saving */
  private boolean dirty = false;

  OnlineInfo(RootAccount root) {
    this();
  }

  OnlineInfo() {
    info = new StreamTable();
  }

  /**
   * Copies every cached login into the vault without clearing it first, so vault entries under
   * other keys remain.
   */
  synchronized void storeAuthentication(StreamTable vault) {
    vault.putAll(loginTable);
  }

  /**
   * Replaces the whole cache with the vault's contents; a null vault leaves the cache as it was.
   */
  synchronized void restoreAuthentication(StreamTable vault) {
    if (vault == null)
      return;
    loginTable.clear();
    loginTable.putAll(vault);
  }

  synchronized void cacheAuthentication(OnlineService svc, String authKey,
                                        Object authObj) {
    // The key has the form org--id--authKey; for example org "A", id "7" and key "pw" give
    // "A--7--pw". A null authObj removes the entry instead of storing it.
    String key = svc.getFIOrg() + "--" + svc.getFIId() + "--" + authKey;
    if (authObj == null)
      loginTable.remove(key);
    else
      loginTable.put(key, authObj);
  }

  synchronized Object getCachedAuthentication(OnlineService svc, String authKey) {
    String key = svc.getFIOrg() + "--" + svc.getFIId() + "--" + authKey;
    return loginTable.get(key);
  }

  synchronized void clearAuthenticationCache(OnlineService svc) {
    // The trailing "--" limits the prefix match to exactly this org and id, so the prefix "A--7--"
    // does not match the key "A--70--pw".
    String key = svc.getFIOrg() + "--" + svc.getFIId() + "--";
    Iterator it = loginTable.keySet().iterator();
    while (it.hasNext()) {
      String itKey = (String) it.next();
      if (itKey.startsWith(key)) {
        // Removing through the iterator avoids a ConcurrentModificationException while scanning
        // the key set.
        it.remove();
      }
    }
  }

  public StreamTable getInfo() {
    return info;
  }

  /**
   * Clearing both cached lists makes the next service access rebuild the wrappers from the new
   * table's "services" entry.
   */
  public void setInfo(StreamTable newInfo) {
    info = newInfo;
    serviceList = null;
    serviceObjList = null;
    setDirty();
  }

  private synchronized void initServices() {
    if (serviceList == null) {
      Object svo = info.get("services");
      // If the table has no StreamVector under "services", an empty one is created and stored, so
      // later additions are kept in the table.
      if (svo != null && svo instanceof StreamVector) {
        serviceList = (StreamVector) svo;
        serviceObjList = new Vector();
        for (int i = 0; i < serviceList.size(); i++) {
          // Each stored table gets a wrapper linked back to this object; an element that is not a
          // StreamTable would throw ClassCastException here.
          serviceObjList.addElement(new OnlineService(this, (StreamTable) serviceList.elementAt(i)));
        }
      } else {
        serviceList = new StreamVector();
        serviceObjList = new Vector();
        info.put("services", serviceList);
      }
    }
  }

  /**
   * get the number of OnlineServices
   * 
   * @return the number of OnlineServices
   */
  public int getServiceCount() {
    initServices();
    return serviceList.size();
  }

  public synchronized OnlineService getService(int i) {
    initServices();
    if (i < 0 || i >= serviceObjList.size())
      return null;
    return (OnlineService) serviceObjList.elementAt(i);
  }

  /**
   * See if this OnlineInfo object contains the given OSP.
   */
  public synchronized boolean containsService(OnlineService service) {
    // A match is decided by OnlineService.isSameAs rather than object identity.
    initServices();
    int numServices = getServiceCount();
    for (int i = 0; i < numServices; i++) {
      if (getService(i).isSameAs(service)) {
        return true;
      }
    }
    return false;
  }

  public synchronized OnlineService getServiceById(String serviceId) {
    // IDs that StringUtils.isBlank rejects return null without scanning the services.
    if (StringUtils.isBlank(serviceId))
      return null;
    int cnt = getServiceCount();
    for (int i = 0; i < cnt; i++) {
      OnlineService svc = getService(i);
      if (svc.isSameAs(serviceId))
        return svc;
    }
    return null;
  }

  /**
   * Remove the specified OSP.
   */
  public synchronized void removeService(int i) {
    initServices();
    // An out-of-range index is ignored and does not mark the object dirty.
    if (i >= 0 && i < serviceList.size()) {
      // Removing at the same index in both lists keeps them aligned.
      serviceList.removeElementAt(i);
      serviceObjList.removeElementAt(i);
      setDirty();
    }
  }

  /**
   * add the specified OSP if we don't already have it
   * 
   * @param newService
   *          the OSP to add
   */
  public synchronized void addService(OnlineService newService) {
    initServices();
    // don't allow duplicate OSPs to get added
    if (containsService(newService))
      return;

    // The service's own table is appended and the service is pointed at this object, so later
    // edits through it change this object's data.
    serviceList.addElement(newService.getTable());
    serviceObjList.addElement(newService);
    newService.setOnlineInfo(this);
    setDirty();
  }

  void notifyOnlineListeners() {
    // Listeners are called in the order they were added, on the caller's thread.
    for (int i = 0; (listeners != null) && (i < listeners.size()); i++)
      ((OnlineInfoListener) listeners.elementAt(i)).onlineInfoModified(this);
  }

  public synchronized void addListener(OnlineInfoListener listener) {
    if (listeners == null)
      listeners = new Vector();
    listeners.addElement(listener);
  }

  public void removeListener(OnlineInfoListener listener) {
    if (listeners != null)
      listeners.removeElement(listener);
  }

  void setDirty() {
    // The flag is set before notifying, so listeners already see isDirty() return true.
    dirty = true;
    notifyOnlineListeners();
  }

  boolean isDirty() {
    return dirty;
  }

  /**
   * Clears only the flag; listeners are not notified.
   */
  void resetDirtyFlags() {
    dirty = false;
  }
}
