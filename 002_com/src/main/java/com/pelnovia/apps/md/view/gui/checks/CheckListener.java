package com.pelnovia.apps.md.view.gui.checks;

/**
 * Listens to updates from the check
 * layout settings screen.
 */
public interface CheckListener {

  /**
   * Called after the renderer's layout settings change.
   */
  public void checkUpdated(CheckRenderer renderer);

}
