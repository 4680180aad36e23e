/*
 * Holds a cleared status and shows it on a small focusable component. Mouse presses and the space
 * bar both go through nextStatus, which sets the value with setStatus, so every change repaints.
 * The painter centres an icon from TxnRenderer, or falls back to the status character. It outlines
 * the field for focus only when no icon is drawn.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * The register field for the cleared status of a transaction. A click or the space bar steps the
 * status from unreconciled to reconciling to cleared and back; the status is drawn with the same
 * icons as the register rows (TxnRenderer).
 */
public class TxnStatusField implements TxnEditField {

  /**
   * setStatus turns null into UNRECONCILED, so this field is never null.
   */
  private AbstractTxn.ClearedStatus status = AbstractTxn.ClearedStatus.UNRECONCILED;
  private final JComponent comp;
  private final PelnoviaGUI mdGUI;

  public TxnStatusField(PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
    comp = new JComponent() {
      public void paintComponent(Graphics g) {
        g.setColor(getBackground());
        g.fillRect(0, 0, getWidth(), getHeight());
        Image icon = null;
        // UNRECONCILED has no icon; the other two statuses use TxnRenderer's static images, which
        // may be null.
        if (status == AbstractTxn.ClearedStatus.CLEARED) icon = TxnRenderer.clearedIcon;
        else if (status == AbstractTxn.ClearedStatus.RECONCILING) icon = TxnRenderer.reconcilingIcon;
        if (icon != null) {
          // The icon is centred; for example, a 20-pixel-wide cell with a 12-pixel icon gives x =
          // 4.
          g.drawImage(icon, (getWidth() - icon.getWidth(this)) / 2, (getHeight() - icon.getHeight(this)) / 2, this);
        } else if (status != AbstractTxn.ClearedStatus.UNRECONCILED) {
          // without the icon images, the status character (x or X) is drawn
          g.setColor(getForeground());
          String ch = String.valueOf(status.getCharacter());
          // The baseline is (height + ascent) / 2 - 1; for example, height 20 and ascent 12 put
          // the baseline at 15.
          g.drawString(ch, (getWidth() - g.getFontMetrics().stringWidth(ch)) / 2,
              (getHeight() + g.getFontMetrics().getAscent()) / 2 - 1);
        }
        // The focus rectangle is inset by 1 pixel and is drawn only when there is no icon.
        if (icon == null && hasFocus()) {
          g.setColor(getForeground());
          g.drawRect(1, 1, getWidth() - 3, getHeight() - 3);
        }
      }
    };
    // The component must be focusable to receive the space-bar key events.
    comp.setFocusable(true);
    comp.setOpaque(true);
    comp.setBackground(mdGUI.getColors().registerBG1);
    comp.setForeground(mdGUI.getColors().registerTextFG);
    comp.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        // A disabled field ignores presses; focus is taken first so the space bar works
        // afterwards.
        if (!comp.isEnabled()) return;
        comp.requestFocus();
        nextStatus();
      }
    });
    comp.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        if (comp.isEnabled() && e.getKeyCode() == KeyEvent.VK_SPACE) {
          nextStatus();
          // The space key is consumed so it is not handled again elsewhere.
          e.consume();
        }
      }
    });
  }

  /**
   * The order is UNRECONCILED, then RECONCILING, then CLEARED, then back; any other value falls to
   * UNRECONCILED.
   */
  private void nextStatus() {
    switch (status) {
      case UNRECONCILED: setStatus(AbstractTxn.ClearedStatus.RECONCILING); break;
      case RECONCILING: setStatus(AbstractTxn.ClearedStatus.CLEARED); break;
      default: setStatus(AbstractTxn.ClearedStatus.UNRECONCILED); break;
    }
  }

  public AbstractTxn.ClearedStatus getStatus() {
    return status;
  }

  public void setStatus(AbstractTxn.ClearedStatus newStatus) {
    status = newStatus == null ? AbstractTxn.ClearedStatus.UNRECONCILED : newStatus;
    comp.repaint();
  }

  @Override
  public boolean hasEditFocus() {
    return comp.hasFocus();
  }

  @Override
  public void setEnabled(boolean newVal) {
    comp.setEnabled(newVal);
  }

  @Override
  public JComponent getComponent() {
    return comp;
  }

  @Override
  public void configureForRegister(RegTxnEditor editor) {
    // Only the background is taken from the register colours here; the foreground stays as set in
    // the constructor.
    comp.setBackground(mdGUI.getColors().registerBG1);
  }

  @Override
  public void preferencesUpdated(PelnoviaGUI mdGUI) {}

}
