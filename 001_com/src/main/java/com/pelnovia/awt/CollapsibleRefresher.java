package com.pelnovia.awt;

import javax.swing.SwingUtilities;

/**
 * Runs a refresh on the event thread after the events already queued. Requests made while one is
 * pending are collapsed into that one, so many change notifications in a row give one refresh.
 */
public class CollapsibleRefresher
{
  private final Runnable refresher;
  /**
   * Read and written only while holding this object's lock.
   */
  private boolean pending = false;

  public CollapsibleRefresher(Runnable refresher) {
    this.refresher = refresher;
  }

  /** Asks for a refresh; does nothing if one is already waiting to run. */
  public void enqueueRefresh() {
    synchronized (this) {
      // The check and the set happen under one lock, so callers on different threads queue only
      // one refresh.
      if (pending) return;
      pending = true;
    }
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        // cleared before running, so a request made during the refresh queues another one
        synchronized (CollapsibleRefresher.this) {
          pending = false;
        }
        // Runs outside the lock, so the refresh does not hold it.
        refresher.run();
      }
    });
  }
}
