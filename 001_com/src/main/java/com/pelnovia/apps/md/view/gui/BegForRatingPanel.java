/*
 * Shows a bar inviting the user to rate the application, with a rate button and a close button.
 * Rating and each choice in the close button's popup (not now, not for this version, never) are
 * passed straight to the shared RatingInfo, which owns the reminder state.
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

public class BegForRatingPanel
  extends JPanel
{
  private ToolbarLabel infoLabel;
  private PelnoviaGUI mdGUI;
  private JButton closeButton;
  private RatingInfo ratingInfo;

  /**
   * The anonymous actions capture the ratingInfo parameter, which is the same object stored in the
   * field.
   */
  public BegForRatingPanel(PelnoviaGUI theGUI, RatingInfo ratingInfo) {
    super(new GridBagLayout());
    mdGUI = theGUI;
    this.ratingInfo = ratingInfo;
    infoLabel = new ToolbarLabel(mdGUI.getStrings().beg_for_review);

    setBackground(mdGUI.getColors().filterBarBG);

    JButton rateButton = new JButton(new MDAction(mdGUI, "rating_yes") {
      public void actionPerformed(ActionEvent evt) {
        ratingInfo.rate();
      }
    });
    PelnoviaLAF.applyFilterBarProperties(rateButton);

    // The same highlighted icon serves the rollover, pressed, selected and rollover-selected
    // states.
    closeButton = new JButton(mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/icons/close_toolbar_14.png"));
    closeButton.setBorderPainted(false);
    closeButton.setBorder(BorderFactory.createEmptyBorder());

    closeButton.setRolloverEnabled(true);
    closeButton.setRolloverIcon(
        mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/icons/close_toolbar_hl_14.png"));

    closeButton.setPressedIcon(
        mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/icons/close_toolbar_hl_14.png"));

    closeButton.setSelectedIcon(
        mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/icons/close_toolbar_hl_14.png"));

    closeButton.setRolloverSelectedIcon(
        mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/icons/close_toolbar_hl_14.png"));


    // The label takes all extra width; the buttons at grid x 18 and 20 stay at the right edge,
    // since GridBagLayout gives empty grid columns no width.
    add(infoLabel, GridC.getc(0, 0)
        .fillboth().wx(1f)
        .west()
        .insets(4, 8, 4, 16));

    add(rateButton, GridC.getc(18, 0));
    add(closeButton, GridC.getc(20, 0).insets(8,8,8,8));

    closeButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
          closeButtonCalled();
      }
    });
  }

  private void closeButtonCalled() {
    // The popup opens just below the close button, at y equal to its height.
    JPopupMenu popup = new JPopupMenu();

    popup.add(new MDAction(mdGUI, "rating_no_not_now") {
      public void actionPerformed(ActionEvent evt) {
        // Passes today's stripped date with increments 0, 0 and 4 to DateUtil.incrementDate to get
        // the date reminders resume.
        ratingInfo.stopRemindingMeUntilDate(DateUtil.incrementDate(DateUtil.getStrippedDateInt(), 0,0,4));
      }
    });

    popup.add(new MDAction(mdGUI, "rating_no_not_this_version") {
      public void actionPerformed(ActionEvent evt) {
        ratingInfo.stopRemindingMeForThisVersion();
      }
    });

    popup.add(new MDAction(mdGUI, "rating_no_never"){
      public void actionPerformed(ActionEvent evt) {
        ratingInfo.stopRemindingMe();
      }
    });

    popup.show(closeButton, 0, closeButton.getHeight());

  }

  /**
   * Hides the whole bar.
   */
  public void actionPerformed(ActionEvent evt) {
    setVisible(false);
  }


}
