package com.pelnovia.awt;

import java.awt.event.InputEvent;

/**
 * Told when a link (a {@link JLinkLabel} or a label acting as one) is activated.
 */
public interface JLinkListener
{
  /**
   * @param linkTarget the object the link stands for, as given to the link
   * @param evt the mouse or key event that activated it (may be null)
   */
  public void linkActivated(Object linkTarget, InputEvent evt);
}
