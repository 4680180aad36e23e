package com.pelnovia.apps.md.view.gui.txnreg;

import java.awt.Component;

/**
 * Something that scrolls its content itself, by blocks (pages) or units (rows); MDScrollUtil
 * drives it from the mouse wheel over its component.
 */
public interface MDScrollable {

  /**
   * Negative counts come from the wheel turning away from the user.
   */
  public void scrollBlocks(int numBlocks);

  public void scrollUnits(int numUnits);

  /** The component that receives the mouse wheel events. */
  public Component getComponent();

}
