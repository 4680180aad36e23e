package com.pelnovia.apps.md.model;

/**
 * Listener notified when an online payee list is modified.
 */

public interface OnlinePayeeListener {
  /**
   * Called after every add, remove or clear, on the thread that made it.
   */
  public void onlinePayeesModified(OnlinePayeeList payeeList);
}
