package com.pelnovia.apps.md.controller;

/**
 * Receives application events such as "md:file:opened" or "md:app:exiting" from the AppEventManager.
 */
public interface AppEventListener {
  /**
   * Listeners get only the event ID string, with no payload.
   */
  void handleEvent(String eventID);
}
