/*
 * Puts a caller's component above an OKButtonPanel in a dialog and records which button closed it.
 * The window listens to its own panel: buttonPressed stores the code, forwards it to the optional
 * outer listener and closes. showDialog resets the result to ANSWER_CANCEL, installs the
 * component, shows the dialog and returns whatever result holds once setVisible(true) returns.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.Dimension;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class OKButtonWindow extends SecondaryDialog implements OKButtonListener {

  private JComponent inputComponent;
  /**
   * Stays ANSWER_CANCEL unless a button is pressed, so closing the window any other way reads as
   * cancel.
   */
  private int result = OKButtonPanel.ANSWER_CANCEL;

  private OKButtonPanel okPanel;
  private OKButtonListener listener;
  private JPanel windowPanel = null;
  private java.awt.Component parentComp = null;
  private Dimension maxWindowSize = null;

  public OKButtonWindow(PelnoviaGUI mdGUI, java.awt.Component parent, String title, OKButtonListener listener, int buttonSet) {
    this(mdGUI, parent, title, listener, buttonSet, OKButtonPanel.DEFAULT_DEFAULT_ANSWER);
  }

  public OKButtonWindow(PelnoviaGUI mdGUI, java.awt.Component parent, String title, OKButtonListener listener, int buttonSet, int defaultButton) {
    super(mdGUI, AwtUtil.getFrame(parent), title, true);
    this.listener = listener;
    parentComp = parent;
    this.okPanel = new OKButtonPanel(mdGUI, this, buttonSet, defaultButton);

    windowPanel = new JPanel(new GridBagLayout());
    // The button row takes row 1 so the input component can sit above it in row 0.
    windowPanel.add(okPanel, GridC.getc(0, 1).wx(1).fillx().insets(12, 12, 12, 12));
    getContentPane().add(windowPanel);
  }

  /**
   * Passing the current component again skips the swap but still repacks and resizes, using
   * 500×500 and maxWindowSize, which is null unless set.
   */
  public void setInputPanel(JComponent component) {
    if (component != inputComponent) {
      if (inputComponent != null) {
        windowPanel.remove(inputComponent);
      }

      inputComponent = component;
      windowPanel.add(inputComponent, GridC.getc(0, 0).wxy(1, 1).fillboth());
    }
    pack();
    this.mdGUI.adjustWindow(this, parentComp, new java.awt.Dimension(500, 500), null, maxWindowSize);
  }

  public OKButtonPanel getButtonPanel() {
    return okPanel;
  }

  public void setMaxWindowSize(Dimension maxWindowSize) {
    this.maxWindowSize = maxWindowSize;
  }

  /**
   * The code is stored before the outer listener runs and before the window closes.
   */
  public void buttonPressed(int buttonCode) {
    this.result = buttonCode;
    if (this.listener != null) {
      this.listener.buttonPressed(buttonCode);
    }
    goAway();
  }

  public void isNowVisible() {
    if (inputComponent != null) {
      inputComponent.requestFocusInWindow();
    }
  }

  public int showDialog(JComponent component) {
    // Reset so an earlier answer is never returned.
    result = OKButtonPanel.ANSWER_CANCEL;
    setInputPanel(component);
    setVisible(true);
    return result;
  }

}
