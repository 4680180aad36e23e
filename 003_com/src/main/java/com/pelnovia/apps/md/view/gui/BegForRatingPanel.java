/*
 * Shows a toolbar-style strip asking the user to rate the application, with a rate button and a
 * close button. The rate button hands the choice straight to the shared RatingInfo through its
 * rate call. The close button does not hide the strip. It opens a popup of three decline choices,
 * and each one passes a different stop-reminding request to the same RatingInfo.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.util.DateUtil;
import com.pelnovia.awt.GridC;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

public class BegForRatingPanel extends JPanel {

	private ToolbarLabel infoLabel;
	private PelnoviaGUI mdGUI;
	private JButton closeButton;
	private RatingInfo ratingInfo;
	
	public BegForRatingPanel(PelnoviaGUI theGUI, RatingInfo ratingInfo) {
		super(new GridBagLayout());

		this.mdGUI = theGUI;
		this.ratingInfo = ratingInfo;
		
		// create toolbar-like components
		infoLabel = new ToolbarLabel(mdGUI, mdGUI.getStrings().beg_for_review);
		// Uses the filter bar background, and the rate button below gets the filter bar styling,
		// so the strip matches that bar.
		setBackground(mdGUI.getColors().filterBarBG);

		JButton rateButton = new JButton(new MDAction(mdGUI,"rating_yes") {
			
			@Override
			public void actionPerformed(ActionEvent evt) {
				ratingInfo.rate();
			}
		});
		mdGUI.applyFilterBarProperties(rateButton);
		
		// The close button has no border and only its icon shows. The highlighted icon is used for
		// the rollover, pressed, selected and rollover-selected states, so any interaction lights
		// it up.
		closeButton = new JButton(mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/icons/close_toolbar_14.png"));
		closeButton.setBorderPainted(false);
		closeButton.setBorder(BorderFactory.createEmptyBorder());
		
		closeButton.setRolloverEnabled(true);
		closeButton.setRolloverIcon(mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/icons/close_toolbar_hl_14.png"));
		closeButton.setPressedIcon(mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/icons/close_toolbar_hl_14.png"));
		closeButton.setSelectedIcon(mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/icons/close_toolbar_hl_14.png"));
		closeButton.setRolloverSelectedIcon(mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/icons/close_toolbar_hl_14.png"));

		// Only the label has horizontal weight, so it takes all spare width and pushes the rate
		// and close buttons to the right edge.
		add(infoLabel, GridC.getc(0, 0).fillboth().wx(1).west().insets(4, 8, 4, 16));
		add(rateButton, GridC.getc(18, 0));
		add(closeButton, GridC.getc(20, 0).insets(8, 8, 8, 8));
		
		closeButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				closeButtonCalled();
			}
		});
	}

	private void closeButtonCalled() {
		JPopupMenu popup = new JPopupMenu();
		popup.add(new MDAction(mdGUI,"rating_no_not_now") {
			
			@Override
			public void actionPerformed(ActionEvent evt) {
				ratingInfo.stopRemindingMeUntilDate(DateUtil.incrementDate(DateUtil.getStrippedDateInt(), 0, 0, 4));
			}
		});
		popup.add(new MDAction(mdGUI,"rating_no_not_this_version") {
			
			@Override
			public void actionPerformed(ActionEvent evt) {
				ratingInfo.stopRemindingMeForThisVersion();
			}
		});
		popup.add(new MDAction(mdGUI,"rating_no_never") {
			
			@Override
			public void actionPerformed(ActionEvent evt) {
				ratingInfo.stopRemindingMe();
			}
		});
		// Opens the popup just below the close button, aligned to its left edge.
		popup.show(closeButton, 0, closeButton.getHeight());
	}

	/**
	 * Hides the whole strip on any action event it receives.
	 */
	public void actionPerformed(ActionEvent evt) {
		setVisible(false);
	}

}
