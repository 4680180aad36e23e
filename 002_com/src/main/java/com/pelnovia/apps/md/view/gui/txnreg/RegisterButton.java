/*
 * Builds a register button whose background starts white with a border one shade darker. Both
 * constructors pass their Action or label to JButton first, then run the same init step.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.border.LineBorder;

/**
 * White bordered button used in registers.
 */
public class RegisterButton extends JButton {
  
  /**
   * Base background colour; init derives the border colour from it with darker().
   */
  private Color realBG = Color.white;
  
  /**
   * @see javax.swing.JButton#JButton(Action)
   */
  public RegisterButton(Action action) {
    super(action);
    init();
  }
  
  /**
   * @see javax.swing.JButton#JButton(String)
   */
  public RegisterButton(String txt) {
    super(txt);
    init();
  }
  
  /**
   * Shared by both constructors so every button gets the same colours and border.
   */
  private void init() {
    setBackground(realBG);
    setBorder(new LineBorder(realBG.darker()));
    addMouseMotionListener(new MouseMotionListener() {
      public void mouseEntered(MouseEvent evt) {
              setBackground(Color.red);
              repaint();
      }
      
      public void mouseExited(MouseEvent evt) {
              setBackground(realBG);
              repaint();
      }
      
      public void mouseMoved(MouseEvent evt) {
      }
      
      public void mouseDragged(MouseEvent evt) {
      }
    });
  }

}
