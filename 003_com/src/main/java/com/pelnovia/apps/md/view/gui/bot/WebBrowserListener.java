package com.pelnovia.apps.md.view.gui.bot;

/**
 * Listener interface for events of a web browser session, used to report
 * back to the window that shows the session.
 */
public interface WebBrowserListener {
  /**
   * Each method reports one kind of change from the browser session.
   */
  public void logEvent(String s);
  public void titleChanged(String newTitle);
  public void statusChanged(String newStatus);
  public void locationChanged(String newLocation);
  public void progressUpdated(Number newProgress);
  public void errorOccurred(String message, Throwable t);
}
