package com.pelnovia.apps.md.view.gui;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;

/** Button without background or border, showing only its icon */
public class PlainButton extends JButton {
  private String iconID = null;
  public PlainButton(String iconID) {
    this(MDImages.getSingletonImages().getIconWithColor(iconID, MDColors.getSingleton().defaultTextForeground));
    // Set after the delegated constructor runs, so updateUI during construction finds no ID and
    // skips the icon lookup.
    this.iconID = iconID;
  }
  public PlainButton(Icon i) { super(i); }
  public PlainButton(Icon i, Action a) { super(i); this.setAction(a); }
  public PlainButton(Action a) { super(a); }

  /** sets the icon by ID, drawn in the default text color */
  public void setIconID(String id) {
    iconID = id;
    updateIcon();
  }

  @Override
  public void updateUI() {
    super.updateUI();
    this.setOpaque(false);
    this.setContentAreaFilled(false);
    this.setBorderPainted(false);
    // Reapplies the icon in the default text color after a look-and-feel change.
    updateIcon();
  }

  private void updateIcon() {
    if (iconID == null) return; // no icon ID set (yet)
    setIcon(MDImages.getSingletonImages().getIconWithColor(iconID, MDColors.getSingleton().defaultTextForeground));
  }

}
