package com.pelnovia.apps.md.view.gui;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 Extends JButton but does not have a border drawn.
 */

public class PlainButton extends JButton {
  
  public PlainButton(Icon icon) {
    super(icon);
    // Not opaque and with no content fill, so only the icon is painted over the parent.
    setOpaque(false);
    setContentAreaFilled(false);
    setBorderPainted (false);
  }
  
  public PlainButton(Icon icon, Action myAction) {
    this(icon);
    setAction(myAction);
  }

}
