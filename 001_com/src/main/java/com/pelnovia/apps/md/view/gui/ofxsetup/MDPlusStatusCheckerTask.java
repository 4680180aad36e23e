/*
 * Registers itself as a recurring task on the plus controller. On each run it forwards the license
 * and status to a listener on the Swing event thread.
 */
package com.pelnovia.apps.md.view.gui.ofxsetup;

import com.pelnovia.apps.md.controller.MDPlus;
import com.pelnovia.apps.md.view.gui.MDPlusController;

import javax.swing.SwingUtilities;

public class MDPlusStatusCheckerTask implements MDPlusController.TaskRunner {
  private final MDPlusController.StatusListener statusListener;
  private final MDPlusController plusController;
  
  public MDPlusStatusCheckerTask(MDPlusController plusController, MDPlusController.StatusListener statusListener) {
    this.statusListener = statusListener;
    this.plusController = plusController;
  }
  
  void updateTask(boolean fastMode) {
    // Fast mode asks for a 2000 delay instead of 15000. The same instance is later passed to
    // removeTask by cancel.
    plusController.addTask(this, false, true, fastMode?2000:15000, 0, true /* waitOnSuccess */, 0, false);
  }
  public void cancel() {
    plusController.removeTask(this);
  }
  @Override
  public void runTask(MDPlus.MDPlusLicense plusLicense, MDPlus.Status status) {
      // Runs on the controller's calling thread, so the listener call is deferred onto the event
      // thread.
      SwingUtilities.invokeLater(()-> statusListener.licenseStatusUpdated(plusLicense,status));
  }
}
