/*
 * Asks the user how a data file should be migrated and records one of three outcomes in
 * migrationOption, which starts as CANCELED. Each button's action sets the option and closes the
 * dialog, and confirmMigrationOption shows the dialog and reads the option back once setVisible
 * returns. When reference import is allowed, holding Alt relabels the import button, and the
 * import action then records the in-place option to match that label.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JTextPanel;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;

public class MigrateFileWindow extends SecondaryDialog {
	/**
	 * Result of the dialog; CANCELED is also what is reported if the dialog closes without any
	 * action setting another value.
	 */
	public enum MigrationOption {
		CONVERT_AND_MOVE,
		CONVERT_IN_PLACE,
		CANCELED
	}

	private MDAction importAction;
	private MDAction updateAction;
	/**
	 * False when the platform helper reports a sandbox; then the third button is left out and the
	 * Alt relabelling never switches the label.
	 */
	private boolean canImportByReference = false;
	/**
	 * Read by importAction so that pressing the relabelled button gives CONVERT_IN_PLACE, the same
	 * result as the separate external button.
	 */
	private boolean showingInPlaceLabel = false;
	private MigrationOption migrationOption = MigrationOption.CANCELED;

	public MigrateFileWindow(final PelnoviaGUI mdGUI) {
		super(mdGUI, null, mdGUI.getStr("move_internal_storage_title"),true);
		canImportByReference = !mdGUI.getMain().getPlatformHelper().isConstrainedToSandbox();

		importAction = new MDAction(mdGUI,"migrate_file_continue") {
			public void actionPerformed(ActionEvent evt) {
				migrationOption = showingInPlaceLabel ? MigrationOption.CONVERT_IN_PLACE : MigrationOption.CONVERT_AND_MOVE;
				goAway();
			}
		};
		updateAction = new MDAction(mdGUI,"migrate_file_continue_external") {
			public void actionPerformed(ActionEvent evt) {
				migrationOption = MigrationOption.CONVERT_IN_PLACE;
				goAway();
			}
		};		
		MDAction cancelAction = new MDAction(mdGUI, "cancel") {
			public void actionPerformed(ActionEvent evt) {
				migrationOption = MigrationOption.CANCELED;
				goAwayNow();
			}
		};

		JPanel p = new JPanel(new GridBagLayout());
		JTextPanel msg = new JTextPanel(mdGUI.getStr("migrate_file_internal_desc"));
		p.add(msg, GridC.getc(0,0).wxy(1.0f,1.0f).fillboth().insets(16,16,16,16));
		// Shares grid cell (0,0) with the message, so the cell is at least 400 by 120 however
		// short the text is.
		p.add(Box.createRigidArea(new Dimension(400,120)), GridC.getc(0,0));
		// Passes null as the third button when reference import is not allowed.
		p.add(OKButtonPanel.getButtonPanel(
			new JButton(importAction), new JButton(cancelAction),
			canImportByReference ? new JButton(updateAction) : null),
			GridC.getc(0,1).wx(1.0f).fillx());
		
		// relabel the import button while the Alt key is held down
		KeyListener altListener = new KeyListener() {
			@Override
			public void keyTyped(KeyEvent keyEvent) {
			}
			
			@Override
			public void keyPressed(KeyEvent keyEvent) {
				System.err.println("keyPressed:"+keyEvent);
				// Press and release both recompute from the current modifier mask, so the label
				// follows the Alt state in either direction.
				updateButtonLabel((keyEvent.getModifiersEx() & KeyEvent.ALT_DOWN_MASK) != 0);
			}
			
			@Override
			public void keyReleased(KeyEvent keyEvent) {
				System.err.println("keyReleased:"+keyEvent);
				updateButtonLabel((keyEvent.getModifiersEx() & KeyEvent.ALT_DOWN_MASK) != 0);
			}
		};
		// Registered on the dialog and on its content panel, so key events reach the listener from
		// whichever of the two has focus.
		this.addKeyListener(altListener);
		p.addKeyListener(altListener);
		setContentPane(p);
		pack();
		AwtUtil.setupWindow(this, 450, 200);
		AwtUtil.centerWindow(this);
	}
	
	public static MigrationOption confirmMigrationOption(final PelnoviaGUI mdGUI) {
		MigrateFileWindow win = new MigrateFileWindow(mdGUI);
		win.setVisible(true);
		return win.getMigrationOption();
	}

	private void updateButtonLabel(boolean isAltDown) {
		// The import action records the option that matches the label it currently shows.
		showingInPlaceLabel = canImportByReference && isAltDown;
		if (canImportByReference && isAltDown) {
			importAction.setLabelString(mdGUI.strings().migrate_file_continue_external);
		} else {
			importAction.setLabelString(mdGUI.strings().migrate_file_continue);
		}
	}


	public MigrationOption getMigrationOption() {
		return migrationOption;
	}
	
}
