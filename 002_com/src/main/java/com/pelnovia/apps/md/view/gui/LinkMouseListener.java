/*
 * Makes a JLabel behave like a link: the cursor becomes a hand over it, and a click tints the
 * label, runs the bound Action later on the event thread, then restores the label's color.
 */
package com.pelnovia.apps.md.view.gui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

class LinkMouseListener
  implements MouseListener, Runnable
{
  private static final Color activeLinkFG = new Color(16746632);
  private JLabel linkLabel;
  private Action linkAction;
  private Color origFG = Color.black;
  private MouseEvent evt = null;
  
  LinkMouseListener(JLabel linkLabel, Action linkAction)
  {
    this.linkLabel = linkLabel;
    this.linkAction = linkAction;
  }
  
  private boolean working = false;
  
  /**
   * The tint and repaint are requested first and the action is deferred with invokeLater, so the
   * tinted label can paint before the action runs.
   */
  public void mouseClicked(MouseEvent evt)
  {
    this.origFG = this.linkLabel.getForeground();
    this.linkLabel.setForeground(activeLinkFG);
    this.linkLabel.repaint();
    this.working = true;
    this.evt = evt;
    SwingUtilities.invokeLater(this);
  }
  
  public void run()
  {
    try
    {
      // The label is the event source; with no stored event a fixed fallback ID and zero modifiers
      // are used, and a missing command value becomes the text "null" through String.valueOf.
      ActionEvent actionEvent = new ActionEvent(this.linkLabel, this.evt != null ? this.evt.getID() : 500, String.valueOf(this.linkAction.getValue("ActionCommandKey")), this.evt == null ? 0 : this.evt.getModifiers());
      
      this.linkAction.actionPerformed(actionEvent);
    } finally {
      // In finally so the label gets its color back even if the action throws.
      this.working = false;
      this.linkLabel.setForeground(this.origFG);
      this.linkLabel.repaint();
    }
  }
  
  public void mouseReleased(MouseEvent evt) {}
  
  public void mousePressed(MouseEvent evt) {}
  
  public void mouseEntered(MouseEvent evt)
  {
    this.linkLabel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
  }
  
  public void mouseExited(MouseEvent evt)
  {
    this.linkLabel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
  }
}
