/*
 * Keeps a list of listeners and broadcasts string event IDs, such as the constants below, to each
 * of them in turn. After the listeners, fireEvent forwards the same ID to Main's extensions.
 * Listeners register and unregister through the add and remove methods.
 */
package com.pelnovia.apps.md.controller;

import java.util.Vector;

/**
 * Handles creation and delivery of application events.
 */

public class AppEventManager {
  public static final String FILE_CLOSING = "md:file:closing";
  public static final String FILE_CLOSED = "md:file:closed";
  public static final String FILE_OPENING = "md:file:opening";
  public static final String FILE_OPENED = "md:file:opened";
  public static final String FILE_BEFORE_SAVE = "md:file:presave";
  public static final String FILE_AFTER_SAVE = "md:file:postsave";
  public static final String APP_EXITING = "md:app:exiting";
  public static final String ACCOUNT_SELECTED = "md:account:select";
  public static final String HOME_SELECTED = "md:account:root";
  public static final String GRAPH_REPORT_SELECTED = "md:graphreport";
  public static final String BUDGET_SELECTED = "md:viewbudget";
  public static final String REMINDERS_SELECTED = "md:viewreminders";
  public static final String LICENSE_UPDATED = "md:licenseupdated";


  /**
   * Listeners are held in registration order. Adding does not check for duplicates, so a listener
   * added twice receives each event twice.
   */
  private Vector<AppEventListener> eventListeners = new Vector<AppEventListener>();
  private Main main;

  /**
   * The Main reference is kept so that fireEvent can pass each event on to extensions.
   */
  AppEventManager(Main main) {
    this.main = main;
  }

  /**
   * Add a listener for application events.
   *
   * @param listener The listener to be added.
   */
  public void addAppEventListener(AppEventListener listener) {
    eventListeners.add(listener);
  }

  /**
   * Removes only the first matching registration, and returns false if the listener was not
   * registered.
   */
  public boolean removeAppEventListener(AppEventListener listener) {
    return eventListeners.remove(listener);
  }

  /**
   * Each listener's Throwable is caught and printed, so one failing listener neither stops the
   * later listeners nor prevents the extension call.
   */
  public void fireEvent(String eventID) {
    for (AppEventListener listener : eventListeners) {
      try {
        listener.handleEvent(eventID);
      } catch (Throwable t) {
        System.err.println("Exception dispatching event: " + eventID + " to: " + listener);
        t.printStackTrace();
      }
    }

    // fire an event to extensions
    main.sendEventToExtensions(eventID);


  }

}
