package com.pelnovia.apps.md.view.gui;

import javax.swing.JComponent;

/**
 * The interface that must be implemented to add new panes to the generic Wizard class
 */
public interface WizardPane {
  /** notification that this pane has been activated */
  void activated(Wizard wizard);

  /** retrieve any user-entered values, returning null if it's not ok to proceed */
  WizardPane storeValues();

  /** notification that the user has gone past this pane */
  void goneAway();

  /** returns the panel to display */
  JComponent getPanel();

  /** are we at the last pane in the sequence? */
  boolean isLastPane();

}
