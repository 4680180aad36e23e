/*
 * Shows a toolbar strip asking the user for a rating, with a rate button and a close button, and
 * passes each choice to the shared RatingInfo object, which decides what happens next. Closing
 * does not hide the strip; it opens a popup of three ways to postpone or stop the reminder, while
 * actionPerformed hides the panel.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.util.DateUtil;
import com.pelnovia.awt.GridC;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
* Creates a special-message panel that sits in the toolbar.
* This panel has a close button.
*/
public class BegForRatingPanel
  extends    JPanel
{
  private ToolbarLabel infoLabel;
  private PelnoviaGUI mdGUI;
  private JButton closeButton;
  private RatingInfo ratingInfo;
  
  public BegForRatingPanel(PelnoviaGUI theGUI, RatingInfo ratingInfo)
  {
    super(new GridBagLayout());
    
    this.mdGUI = theGUI;
    this.ratingInfo = ratingInfo;
    
    infoLabel = new ToolbarLabel(mdGUI, mdGUI.getStr("beg_for_review"));
    
    setBackground(mdGUI.getColors().filterBarBG);
    
    JButton rateButton = new JButton(new MDAction(mdGUI, "rating_yes") {
      public void actionPerformed(ActionEvent evt) {
        ratingInfo.rate();
      }
    });
    mdGUI.applyFilterBarProperties(rateButton);
    
    closeButton = new JButton(
      mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/icons/close_toolbar_14.png"));
    // Border painting is off and the border is empty so that only the icon shows, letting the
    // close button blend into the filter-bar background.
    closeButton.setBorderPainted(false);
    closeButton.setBorder(BorderFactory.createEmptyBorder());
    closeButton.setRolloverEnabled(true);
    // The highlighted icon is reused for the rollover, pressed, selected and rollover-selected
    // states, so every interaction shows the same look.
    closeButton.setRolloverIcon(
      mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/icons/close_toolbar_hl_14.png"));
    closeButton.setPressedIcon(
      mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/icons/close_toolbar_hl_14.png"));
    closeButton.setSelectedIcon(
      mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/icons/close_toolbar_hl_14.png"));
    closeButton.setRolloverSelectedIcon(
      mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/icons/close_toolbar_hl_14.png"));
  
    // The label takes all extra width (weightx 1.0) and fills its cell, pushing both buttons to
    // the right edge; the gaps in column numbers 18 and 20 only fix their order, since empty
    // GridBag columns take no space.
    add(infoLabel, 
      GridC.getc(0, 0).fillboth().wx(1.0f).west().insets(4, 8, 4, 16));
    add(rateButton, 
      GridC.getc(18, 0));
    add(closeButton, 
      GridC.getc(20, 0).insets(8, 8, 8, 8));
    
    closeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        closeButtonCalled();
      };
    });
  }

  /**
   * Called when the user clicks the 'X' button.
   * Pop up a menu asking when they would like to be reminded again.
   */
  private void closeButtonCalled() {
    JPopupMenu popup = new JPopupMenu();
    popup.add(new MDAction(mdGUI, "rating_no_not_now") {
      public void actionPerformed(ActionEvent evt) {
        // The date is today's date with the time stripped, passed through DateUtil.incrementDate
        // with offsets 0, 0 and 4.
        ratingInfo.stopRemindingMeUntilDate(
            DateUtil.incrementDate(DateUtil.getStrippedDateInt(), 0, 0, 4));
      }
    });
    popup.add(new MDAction(mdGUI, "rating_no_not_this_version") {
      public void actionPerformed(ActionEvent evt) {
        ratingInfo.stopRemindingMeForThisVersion();
      }
    });
    popup.add(new MDAction(mdGUI, "rating_no_never") {
      public void actionPerformed(ActionEvent evt) {
        ratingInfo.stopRemindingMe();
      }
    });
    // Setting y to the button's height opens the popup directly below the close button.
    popup.show(closeButton, 0, closeButton.getHeight());
  }
  
  /**
   * Hides the whole panel without disposing of it, so it can be shown again.
   */
  public void actionPerformed(ActionEvent evt)
  {
    setVisible(false);
  }
}
