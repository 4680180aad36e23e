/*
 * Dialog that shows a caller-supplied component above an OKButtonPanel and records which answer
 * was pressed. The window registers itself as the panel's listener, so each press reaches
 * buttonPressed. That method stores the code, passes it on to an optional outer listener and
 * closes the window through goAway. showDialog resets the result to ANSWER_CANCEL, installs the
 * component, shows the window and then returns the stored code.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A window that asks a question and has an area for a component.
 */
public class OKButtonWindow
  extends SecondaryDialog
  implements OKButtonListener
{

  private JComponent inputComponent;
  /**
   * Starts as ANSWER_CANCEL, so showDialog returns ANSWER_CANCEL when no button was pressed.
   */
  private int result = OKButtonPanel.ANSWER_CANCEL;
  private OKButtonPanel okPanel;
  private OKButtonListener listener;
  private JPanel windowPanel = null;
  private Component parentComp = null;

  /**
   * Upper size limit passed to adjustWindow, null when unset; it must be set before setInputPanel
   * runs to affect the window's size.
   */
  private Dimension maxWindowSize = null;
  

  public OKButtonWindow(PelnoviaGUI  mdGUI,
                        Component      parent,
                        String         title,
                        OKButtonListener listener,
                        int            buttonSet)
  {
  	this(mdGUI, parent, title, listener, buttonSet, OKButtonPanel.DEFAULT_DEFAULT_ANSWER); 
  }
		
  public OKButtonWindow(PelnoviaGUI  mdGUI,
		  				Component      parent,
		  				String         title,
		  				OKButtonListener listener,
		  				int            buttonSet,
		  				final int      defaultButton)
  {
    super(mdGUI, AwtUtil.getFrame(parent), title, true);
    this.listener  = listener;
    this.parentComp = parent;
    
    // The window itself is the panel's listener; the caller's listener is kept separately and
    // called from buttonPressed.
    this.okPanel = new OKButtonPanel(mdGUI, this, buttonSet, defaultButton);
    
    this.windowPanel = new JPanel(new GridBagLayout());
    // The buttons sit in row 1 of windowPanel, below the component that setInputPanel puts in row
    // 0.
    this.windowPanel.add(this.okPanel,
                         GridC.getc(0, 1).wx(1.0f).fillx().insets(12, 12, 12, 12));
    getContentPane().add(windowPanel);
  }


  /**
   * Sets the component in the window above the buttons where the caller of
   * this class can add whatever they like
   */
  public void setInputPanel(JComponent component)
  {
    // Removing the old component first keeps a single component in row 0 when the window is
    // reused. After adding the new one, the window is packed and then sized by adjustWindow with a
    // 500 by 500 dimension and the optional maximum.
    if(this.inputComponent != null) {
      this.windowPanel.remove(this.inputComponent);
    }
    this.inputComponent = component;
    this.windowPanel.add(component,
                         GridC.getc(0, 0).wxy(1.0f,1.0f).fillboth()
                           .insets(12, 12, 0, 12));
    pack();
    mdGUI.adjustWindow(this, parentComp, new Dimension(500, 500), null, this.maxWindowSize);
  }


  public OKButtonPanel getButtonPanel() {
    return this.okPanel;
  }

  public void setMaxWindowSize(Dimension dim) {
    this.maxWindowSize = dim;
  }

  // OKButtonListener method:
  public void buttonPressed(int buttonPressed) {
    // The result is stored before the outer listener runs and before goAway closes the window.
    this.result = buttonPressed;
    if (listener != null)
      listener.buttonPressed(buttonPressed);
    goAway();
  }
  
  public void isNowVisible() {
    if(this.inputComponent != null) {
      this.inputComponent.requestFocusInWindow();
    }
  }
  
  /**
   * Resetting result stops an answer from an earlier showing from carrying over. The returned
   * value is whatever buttonPressed has stored by the time setVisible returns.
   */
  public int showDialog(JComponent component) {
    this.result = OKButtonPanel.ANSWER_CANCEL;
    setInputPanel(component);
    setVisible(true);
    return this.result;
  }
}
