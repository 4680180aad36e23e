package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn.ClearedStatus;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.ImageObserver;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.border.BevelBorder;

/**
 * <p>This is a status button for use in the edit panel.  A MouseListener
 * is attached that determines the appropriate status to use.</p>
 */

public class StatusButton 
  extends JComponent 
	implements MouseListener, KeyListener, FocusListener, ImageObserver, ActionListener
{
	private MDAction unclearedAction;
	private MDAction reconcilingAction;
	private MDAction clearedAction;

  private ClearedStatus status = ClearedStatus.UNRECONCILED;
	private PelnoviaGUI mdGUI;

	/**
	 * <p>The constructor class that accepts a reference to the PelnoviaGUI
	 * instance.</p>
	 */
  public StatusButton(PelnoviaGUI mdGUI) {
	
		this.mdGUI = mdGUI;
		
		// Each action reports back to actionPerformed, which tells them apart with matchesCommand.
		unclearedAction = new MDAction(mdGUI, "uncleared", "uncleared", this);
		unclearedAction.putValue(MDAction.SMALL_ICON, mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/glyphs/txn_status_uncleared.png"));

		reconcilingAction = new MDAction(mdGUI, "reconciling", "reconciling", this);
		reconcilingAction.putValue(MDAction.SMALL_ICON, mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/glyphs/txn_status_reconciling.png"));

		clearedAction = new MDAction(mdGUI, "cleared", "cleared", this);
		clearedAction.putValue(MDAction.SMALL_ICON, mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/glyphs/txn_status_cleared.png"));
		
		addMouseListener(this);
		addKeyListener(this);
		addFocusListener(this);
		setBorder(new BevelBorder(BevelBorder.LOWERED));
  }
  
	/**
	 * <p>Sets the current status of the status button.</p>
	 *
	 * @param newStatus  The new status for the status button.  One of:
	 * <UL>
	 *   <LI>ClearedStatus.UNRECONCILED
	 *	 <LI>ClearedStatus.RECONCILING
	 *	 <LI>ClearedStatus.CLEARED
	 * </UL>
	 */
  public void setStatus( ClearedStatus newStatus ) {
    status = newStatus;
    repaint();
  }
  
	/**
	 * <p>Retrieves the current status of the status button.</p>
	 *
	 * @return	The current status of the status button.  One of:
	 * <UL>
	 *   <LI>ClearedStatus.UNRECONCILED
	 *	 <LI>ClearedStatus.RECONCILING
	 *	 <LI>ClearedStatus.CLEARED
	 * </UL>
	 */
  public ClearedStatus getStatus() {
    return status;
  }
  
  /**
   * It must be focusable, or the key handlers never receive arrows, space or M.
   */
  public boolean isFocusTraversable() {
    return true;
  }

	/**
	 * <p>Paints the icon into the button based on the current status of the
	 * button as set with setStatus().</p>
	 */
  public void paintComponent(Graphics g) {
    g.clearRect(0, 0, getWidth(), getHeight());
    Image img = mdGUI.getImages().getStatusImage(status);
    g.drawImage(img, getWidth()/2 - img.getWidth(null)/2, getHeight()/2 - img.getHeight(null)/2, null, null);
    // The focus outline is inset by one pixel so its right and bottom edges fall inside the
    // component.
    if (hasFocus()) {
      g.setColor(Color.darkGray);
      g.drawRect(0, 0, getWidth()-1, getHeight()-1);
    }
  }
  
  public boolean imageUpdate( Image img, int infoflags, int x, int y, int width, int height ) {
    repaint();
    // This returns false once the image is fully loaded (ALLBITS) and its height is known, which
    // stops further updates. Until then it repaints on every update.
    return (img.getHeight( this ) <= 0) || (infoflags & ImageObserver.ALLBITS) == 0;  
  }

  /**
   * The cycle is UNRECONCILED to RECONCILING to CLEARED and back to UNRECONCILED. Any other status
   * advances as if it were unreconciled.
   */
  private void incrementStatus() {
    switch (status) {
    case CLEARED:
      status = ClearedStatus.UNRECONCILED;
      break;
    case RECONCILING:
      status = ClearedStatus.CLEARED;
      break;
    default:
      status = ClearedStatus.RECONCILING;
      break;
    }
    repaint();
  }
  
	/**
	 * <p>Updates the state of the button when it is clicked.</p>
	 *
	 * @param evt The MouseEvent that was fired.
	 */
  public void mouseClicked(MouseEvent evt) {
    // A click delivers mousePressed before mouseClicked, so the popup is shown before the status
    // advances.
    incrementStatus();
    requestFocus();
  }
  public void mouseEntered(MouseEvent evt) {}
  public void mouseExited(MouseEvent evt) {}
	/**
	 * <p>Displays a popup menu that enables the user to select his or her own
	 * status.</p>
	 *
	 * @param evt The MouseEvent that was fired.
	 */
  public void mousePressed(MouseEvent evt) { showPopup(); }
  public void mouseReleased(MouseEvent evt) {}

	/**
	 * <p>Upon receiving an up or down arrow key, displays the popup menu
	 * associated with the button.</p>
	 *
	 * @param evt The KeyEvent that was fired.
	 */
  public void keyPressed(KeyEvent evt) { 
    switch (evt.getKeyCode()) {
    case KeyEvent.VK_UP:
    case KeyEvent.VK_DOWN:
			// The arrow keys are consumed so they do not also move focus or selection in the
			// enclosing editor.
			evt.consume();
			showPopup();
      break;
    } 
  }
  public void keyReleased(KeyEvent evt) {}
	/**
	 * <p>Switches the status and consumes the event when either the space or M
	 * key are pressed.</p>
	 *
	 * @param evt The KeyEvent that was fired.
	 */
  public void keyTyped(KeyEvent evt) {
    if (evt.getKeyChar() == ' ' || 
       evt.getKeyChar() == 'm' || 
       evt.getKeyChar() == 'M') {
      // The typed character is consumed so it is not also handled by another component.
      evt.consume();
			incrementStatus();
    }
  }

	/**
	 * <p>Displays the popup menu associated with the button.</p>
	 */
  public void showPopup() {
    JPopupMenu popup = new JPopupMenu();
    popup.add(unclearedAction);
    popup.add(reconcilingAction);
    popup.add(clearedAction);
    // The popup opens at the button's top-left corner.
    popup.show(this, 0, 0);
  }

	/**
	 * <p>Repaints the button when it gains focus.</p>
	 */
  public void focusGained(FocusEvent evt) { repaint(); }
	/**
	 * <p>Repaints the button when it loses focus.</p>
	 */
  public void focusLost(FocusEvent evt) { repaint(); }

  public void actionPerformed(ActionEvent evt) {
    // Popup choices set the chosen status directly instead of cycling.
    if (unclearedAction.matchesCommand(evt)) {
      status = ClearedStatus.UNRECONCILED;
      repaint();
    } else if (reconcilingAction.matchesCommand(evt)) {
      status = ClearedStatus.RECONCILING;
      repaint();
    } else if (clearedAction.matchesCommand(evt)) {
      status = ClearedStatus.CLEARED;
      repaint();
    }
  }
  
	/**
	 * <p>Returns the preferred size.</p>
	 *
	 * @return	The preferred size of the button.
	 */
	public Dimension getPreferredSize() { return new Dimension(22, 22); }

	/**
	 * <p>Returns the minimum size.</p>
	 *
	 * @return	The minimum size of the button.
	 */
	public Dimension getMinimumSize() { return getPreferredSize(); }

	/**
	 * <p>Returns the maximum size.</p>
	 *
	 * @return	The maximum size of the button.
	 */
	public Dimension getMaximumSize() { return new Dimension(22, 22); }
}
