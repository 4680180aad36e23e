package com.pelnovia.apps.md.view.gui.txnreg;

import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/** A bold section heading, with a little space above it, in the register's side panels. */
public class HeaderLabel extends JLabel {

  public HeaderLabel(String text) {
    super(text);
    // Eight pixels above the text separate the heading from the content before it.
    setBorder(BorderFactory.createEmptyBorder(8, 2, 2, 2));
  }

  @Override
  public void updateUI() {
    // Bold is applied after the delegate installs its defaults, so it also survives a
    // look-and-feel change; the font can be null at that point.
    super.updateUI();
    Font f = getFont();
    if (f != null) setFont(f.deriveFont(Font.BOLD));
  }

}
