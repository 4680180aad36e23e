/*
 * Adapts StatusMonitor to a Swing ProgressMonitor with a range of 0 to 100, passing the status
 * text to its note.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.StatusMonitor;

import java.awt.Component;

import javax.swing.ProgressMonitor;

public class PopUpStatusMonitor implements StatusMonitor {
  private ProgressMonitor progressMonitor;

  public PopUpStatusMonitor(Component parent, String message) {
    progressMonitor = new ProgressMonitor(parent, message, "", 0, 100); //NL
  }

  /**
   * Expects a fraction: 0.375 becomes 37.5, which is rounded to 38.
   */
  public void setPercentComplete(float percentComplete) {
    progressMonitor.setProgress(Math.round(percentComplete * 100));
  }

  public void setStatus(String statusText) {
    progressMonitor.setNote(statusText);
  }

  public boolean isCanceled() {
    return progressMonitor.isCanceled();
  }
}
