/*
 * A panel held at 30 pixels tall, with a one-pixel top line in the main panel border color and an
 * opaque default background. The same styling is applied again whenever the look and feel
 * refreshes the UI.
 */
package com.pelnovia.apps.md.view.gui;

import java.awt.Dimension;
import java.awt.LayoutManager;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

public class StatusPanel extends JPanel {

  private PelnoviaGUI mdGUI;

  public StatusPanel(PelnoviaGUI mdGUI, LayoutManager m) {
    super(m);
    this.mdGUI = mdGUI;
    setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, mdGUI.getColors().mainPanelBorderColor));
    setOpaque(true);
    setBackground(mdGUI.getColors().defaultBackground);
  }

  public void updateUI() {
    super.updateUI();
    // JPanel's constructor calls updateUI before mdGUI is assigned, so the null check skips
    // styling on that first call and the constructor applies it instead.
    if(mdGUI!=null) {
      setBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, mdGUI.getColors().mainPanelBorderColor));
      setOpaque(true);
      setBackground(mdGUI.getColors().defaultBackground);
    }
  }

  public java.awt.Dimension getPreferredSize() {
    java.awt.Dimension dim = super.getPreferredSize();
    // Only the height is forced; the width still comes from the layout.
    dim.height = 30;
    return dim;
  }

  public java.awt.Dimension getMinimumSize() {
    java.awt.Dimension dim = super.getMinimumSize();
    dim.height = 30;
    return dim;
  }

  public java.awt.Dimension getMaximumSize() {
    java.awt.Dimension dim = super.getMaximumSize();
    dim.height = 30;
    return dim;
  }

}
