package com.pelnovia.apps.md.view.gui;

/** A TaskIndicator over the main window: shows a message while a task runs in the background. */
public class ProcessIndicator extends TaskIndicator {
  public ProcessIndicator(PelnoviaGUI mdGUI) {
    // Always placed over the GUI's top-level frame, whichever window started the task.
    super(mdGUI, mdGUI.getTopLevelFrame());
  }
}
