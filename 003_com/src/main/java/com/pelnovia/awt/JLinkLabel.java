package com.pelnovia.awt;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.SwingUtilities;

/**
 * A label that acts as a link. Pressing it turns the text red, and releasing it runs the link
 * action on a later turn of the event queue.
 */
public class JLinkLabel
  extends JUnderlineLabel
  implements MouseListener
  
{
  private List<JLinkListener> linkListeners = new ArrayList();
  private Object linkTarget                 = null;
  private Color origFG;
  private MouseEvent pressedEvent = null;
  private Action linkAction       = null;
  private InputEvent inputEvent   = null;
  
  
  /**
   * Text and icon come from the action's "Name" and "SmallIcon" values and follow later changes to
   * them. Releasing the label runs this action directly and never notifies link listeners;
   * linkTarget stays null.
   */
  public JLinkLabel(Action action) {
    // A missing name gives the text "null", because String.valueOf is called on an Object.
    super(String.valueOf(action.getValue("Name")), (Icon)action.getValue("SmallIcon"), 2);
    linkAction = action;
    addMouseListener(this);
    action.addPropertyChangeListener(new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent evt) {
        setText(String.valueOf(linkAction.getValue("Name")));
        setIcon((Icon)linkAction.getValue("SmallIcon"));
      }
    });
  }
  
  public JLinkLabel(String text, Icon icon, Object linkTarget, int alignment) {
    super(text, icon, alignment);
    this.linkTarget = linkTarget;
    linkAction = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        notifyLinkListeners(inputEvent);
      }
    };
    addMouseListener(this);
  }
  
  public JLinkLabel(String text, Object linkTarget, int alignment) {
    super(text, alignment);
    this.linkTarget = linkTarget;
    linkAction = new AbstractAction() {
      public void actionPerformed(ActionEvent e) {
        notifyLinkListeners(inputEvent);
      }
    };
    addMouseListener(this);
  }
  
  /**
   * Each listener's exception is caught and printed, so the remaining listeners are still
   * notified.
   */
  private void notifyLinkListeners(InputEvent evt) {
    for (JLinkListener listener : linkListeners) {
      try {
        listener.linkActivated(linkTarget, evt);
      } catch (Exception e) {
        System.err.println("Exception notifying link listeners: " + e);
        e.printStackTrace(System.err);
      }
    }
  }
  
  public void addLinkListener(JLinkListener listener) { linkListeners.add(listener); }
  
  public void removeLinkListener(JLinkListener listener)
  {
    linkListeners.remove(listener);
  }
  
  private boolean working = false;
  
  public void mouseClicked(MouseEvent evt) {}
  
  public void mouseReleased(MouseEvent evt)
  {
    // A release with no matching press does nothing, for example after entering or leaving the
    // label cancelled the click.
    if (pressedEvent == null)
      return;
    repaint();
    working = true;
    setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    // Kept so the built-in action can pass the release event on to link listeners.
    inputEvent = evt;
    // Runs after the events already queued, so the action starts only after the pending repaint
    // and the wait cursor change.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        repaint();
        
        linkAction.actionPerformed(new ActionEvent(JLinkLabel.this, 1, 
          String.valueOf(linkAction.getValue("ActionCommandKey"))));
        

        // Enter and exit may already have restored the colour and cleared the press.
        if (pressedEvent != null) {
          pressedEvent = null;
          if (origFG != null)
            setForeground(origFG);
          origFG = null;
        }
        // While working is set, mouseExited leaves the wait cursor in place.
        working = false;
        
        setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
      }
    });
  }
  
  public void mousePressed(MouseEvent evt)
  {
    pressedEvent = evt;
    origFG = getForeground();
    setForeground(Color.red);
  }
  
  public void mouseEntered(MouseEvent evt)
  {
    // Entering or leaving while pressed cancels the click. The colour is restored, and the later
    // release does nothing.
    if (pressedEvent != null) {
      pressedEvent = null;
      if (origFG != null)
        setForeground(origFG);
      origFG = null;
      repaint();
    }
    // Hand cursor while over the link.
    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
  }
  
  public void mouseExited(MouseEvent evt)
  {
    if (pressedEvent != null) {
      pressedEvent = null;
      if (origFG != null)
        setForeground(origFG);
      origFG = null;
      repaint();
    }
    if (!working)
      setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
  }
}
