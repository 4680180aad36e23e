package com.zaltaria.pelnovia.model;

import com.zaltaria.tiksync.SyncableItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Access to information about different online providers / online services
 * that the user has access to.
 */
public class OnlineInfo {
  private ArrayList<OnlineInfoListener> listeners = new ArrayList<OnlineInfoListener>();
  private ArrayList<OnlineService> serviceList = new ArrayList<OnlineService>();

  private AccountBook book;

  OnlineInfo(AccountBook book) {
    this.book = book;
  }
  
  /**
   * Returns a list of service objects available to the user file.
   * 
   * @return A list of OnlineService objects
   */
  public List<OnlineService> getAllServices() {
    // Builds a new list on every call from the book's "olsvc" items, so callers may change it
    // freely; serviceList is not consulted.
    List<OnlineService> services = new ArrayList<OnlineService>();
    for (SyncableItem item : this.book.getItemsWithType("olsvc")) {
      // Skips any item of that type that is not an OnlineService instead of failing on the cast.
      if (item instanceof OnlineService) {
        services.add((OnlineService) item);
      }
    }
    return services;
  }

  /**
   * The svc argument is not passed on; every listener only receives this OnlineInfo and must look
   * up what changed.
   */
  void notifyServiceModified(OnlineService svc) {
    for (OnlineInfoListener listener : this.listeners) {
      listener.onlineInfoModified(this);
    }
  }

  /**
   * Adding is synchronized but removing and notifying are not, so add and remove should stay on
   * one thread.
   */
  public synchronized void addListener(OnlineInfoListener listener) {
    this.listeners.add(listener);
  }
  
  public void removeListener(OnlineInfoListener listener) {
    listeners.remove(listener);
  }
}
