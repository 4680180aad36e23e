/*
 * Keeps the current alerts keyed by ID and tells registered listeners what was added or removed.
 * Changes to the alert map run on the Swing event thread. They run inline when already on that
 * thread and through invokeLater otherwise, so listeners are always called there. The listener
 * list is locked for add and remove, and notification walks a copy of it as an array. Every shown
 * call passes an empty list for updated alerts.
 */
package com.pelnovia.apps.md.view.gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.swing.Action;
import javax.swing.SwingUtilities;

public class AlertController {
  private final PelnoviaGUI mdGUI;
  private final List<AlertListener> alertListeners = new ArrayList<>();
  /**
   * Written only inside the event-thread runnables and in shutdown().
   */
  private final HashMap<String, AlertInfo> alerts = new HashMap<>();

  AlertController(final PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
  }

  public void addAlertListener(AlertListener listener) {
    synchronized (alertListeners) {
      alertListeners.add(listener);
    }
  }

  public void removeAlertListener(AlertListener listener) {
    synchronized (alertListeners) {
      alertListeners.remove(listener);
    }
  }

  public interface AlertListener {
    void alertsChanged(AlertController controller, List<AlertInfo> addedAlerts, List<AlertInfo> updatedAlerts, List<AlertInfo> removedAlerts);
  }

  public enum AlertType {
    problem, // Something really bad happened
    information, // Something the user may want to know, but shouldn't alarm them
    mdplus_relink_needed,
    other
  }

  public static final class AlertInfo {
    private final String alertID;
    private final String alertTitle;
    private final String alertDescription;
    private final AlertType alertType;
    private final Action alertHandler;

    public AlertInfo(String id, AlertType type, String title, String desc, Action action) {
      this.alertID = id;
      this.alertType = type;
      this.alertTitle = title;
      this.alertDescription = desc;
      this.alertHandler = action;
    }

    public String getAlertID() {
      return alertID;
    }

    public String getAlertTitle() {
      return alertTitle;
    }

    public String getAlertDescription() {
      return alertDescription;
    }

    public AlertType getAlertType() {
      return alertType;
    }

    public Action getAlertHandler() {
      return alertHandler;
    }
  }

  public void addAlert(String alertID, AlertType type, String title, String description, Action handler) {
    final Runnable swingRunnable = () -> {
      // The first alert with a given ID wins; a later one is dropped without any notification.
      if (alertID != null && alerts.containsKey(alertID)) {
        // we already have this alert and a new one with the same alertID isn't allowed
        return;
      }
      // A null ID becomes the current time in milliseconds as a decimal string.
      final AlertInfo info = new AlertInfo((alertID != null ? alertID : "" + System.currentTimeMillis()), type, title, description, handler);
      alerts.put(info.alertID, info);
      notifyAlertsUpdated(List.of(info), Collections.emptyList(), Collections.emptyList());
    };

    // On the event thread, listeners are notified before addAlert returns; from any other thread,
    // the change happens later.
    if (SwingUtilities.isEventDispatchThread()) {
      swingRunnable.run();
    } else {
      SwingUtilities.invokeLater(swingRunnable);
    }
  }


  /**
   * This method will only add a new alert if there is no pre-existing alert with this specified alertID.  This should
   * be used for situations where the alert will recur on some schedule until addressed by the user.
   */
  public void addAlert(String alertID, AlertType type, Action handler) {
    // Title and description come from the action's NAME and SHORT_DESCRIPTION values, which must
    // be Strings or the cast throws.
    addAlert(alertID, type, (String) handler.getValue(Action.NAME), (String) handler.getValue(Action.SHORT_DESCRIPTION), handler);
  }

  private void notifyAlertsUpdated(List<AlertInfo> added, List<AlertInfo> updated, List<AlertInfo> removed) {
    // Iterating over an array copy lets a listener add or remove listeners during the callback
    // without disturbing the loop.
    for (AlertListener l : alertListeners.toArray(new AlertListener[0])) {
      // Each listener's failure is printed and skipped so the rest are still notified.
      try {
        l.alertsChanged(this, added, updated, removed);
      } catch (Throwable t) {
        System.err.println("Exception notifying alert listener: " + t);
        t.printStackTrace(System.err);
      }
    }
  }

  public void removeAlert(String alertID) {
    final Runnable swingRunnable = () -> {
      final AlertInfo alert = alerts.remove(alertID);
      // Removing an unknown ID does nothing and sends no notification.
      if (alert == null) {
        return;
      }
      notifyAlertsUpdated(Collections.emptyList(), Collections.emptyList(), List.of(alert));
    };

    if (SwingUtilities.isEventDispatchThread()) {
      swingRunnable.run();
    } else {
      SwingUtilities.invokeLater(swingRunnable);
    }
  }

  // clears all listeners and alerts
  void shutdown() {
    // Clears both collections on the calling thread and notifies no one.
    alertListeners.clear();
    alerts.clear();
  }

}
