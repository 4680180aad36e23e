/*
 * Presents an MDAction as a clickable panel: a bold title from the action name above a smaller
 * description from its "LongDescription" value. One mouse listener, attached to the panel and to
 * every nested child, highlights on hover and fires the action when a press is followed by a
 * release. The listener's pressedEvent records a pending press; entering, exiting the panel or
 * firing clears it. updateUI restores the background, border and unhighlighted colors whenever the
 * look and feel is reapplied.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JTextPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class
  BigDetailedButton
  extends JPanel
{
  private final MDAction action;
  private final JLabel titleLabel;
  private final JTextPanel descriptionField;

  public BigDetailedButton(MDAction theAction) {
    super(new GridBagLayout());
    action = theAction;

    titleLabel = new JLabel(action.getName());
    // String.valueOf turns a missing description into the text "null".
    descriptionField = new JTextPanel(String.valueOf(action.getValue("LongDescription")));

    MDFonts fonts = MDFonts.getSingleton();
    titleLabel.setFont(fonts.defaultText.deriveFont(Font.BOLD));
    // The description is drawn at 80% of the default text size.
    descriptionField.setFont(fonts.defaultText.deriveFont(fonts.defaultText.getSize2D() * 0.8f));


    add(titleLabel, GridC.getc(0, 0)
        .wx(1f).west().fillx().insets(6, 0, 4, 10));
    add(descriptionField, GridC.getc(0, 1)
        .wx(1f).northWest().fillboth().insets(0, 0, 6, 10));

    MouseAdapter mouser  = new MouseAdapter() {

      private MouseEvent pressedEvent = null;

      public void mouseClicked(MouseEvent evt) {
      }

      public void mouseEntered(MouseEvent mouseEvent) {
        // Any enter event, including moving from the panel onto a child, discards a pending press,
        // so dragging across children before releasing does not fire.
        if (pressedEvent != null)
          pressedEvent = null;
        highlight();
      }

      public void mousePressed(MouseEvent evt) {
        pressedEvent = evt;
      }

      public void mouseReleased(MouseEvent evt) {
        // A release without a recorded press is ignored.
        if (pressedEvent == null)
          return;

        // The event source is the listener object, not the panel.
        action.actionPerformed(new ActionEvent(this, 0, action.getCommand()));
        if (pressedEvent != null)
          pressedEvent = null;
      }

      public void mouseExited(MouseEvent event) {
        // Exit events also fire when the pointer moves onto a child; the deepest-component test
        // keeps the highlight then, and only clears it once the point is outside this panel's
        // hierarchy.
        Component c = SwingUtilities.getDeepestComponentAt(event.getComponent(), event.getX(), event.getY());
        if (c == null || !SwingUtilities.isDescendingFrom(c, BigDetailedButton.this)) {
          unhighlight();
          if (pressedEvent != null)
            pressedEvent = null;
        }
      }
    };
    addMouseListener(mouser);

    // Only children present at construction get the listener; components added later do not.
    addMouseListenerToSubviews(this, mouser);
  }

  @Override
  public void updateUI() {
    // JPanel's constructor calls updateUI before the fields are set, so the null check skips
    // unhighlight on that first call.
    super.updateUI();
    setOpaque(true);

    MDColors colors = MDColors.getSingleton();
    setBackground(colors.defaultBackground);
    setBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0));

    if (titleLabel != null) {
      unhighlight();
    }
  }

  /**
   * Walks the hierarchy depth-first so clicks on labels and text panels reach the same listener.
   */
  private void addMouseListenerToSubviews(Container container, MouseListener ml) {
    for (Component subcomp : container.getComponents()) {
      subcomp.addMouseListener(ml);
      if (subcomp instanceof Container) {
        addMouseListenerToSubviews((Container) subcomp, ml);
      }
    }
  }

  public void unhighlight() {

    MDColors colors = MDColors.getSingleton();
    setBackground(colors.defaultBackground);

    titleLabel.setForeground(colors.defaultTextForeground);
    descriptionField.setForeground(colors.defaultTextForeground);

    repaint();
  }

  public void highlight() {
    MDColors colors = MDColors.getSingleton();
    // Highlight reuses the list-selection background and register-selected foreground colors.
    setBackground(colors.listSelectionBG);

    titleLabel.setForeground(colors.registerSelectedFG);
    descriptionField.setForeground(colors.registerSelectedFG);

    repaint();
  }

}
