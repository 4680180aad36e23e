/*
 * Dialog that asks how a file should be moved into internal storage. confirmMigrationOption builds
 * it, shows it and reads the choice once setVisible returns, so it relies on one of the actions
 * having set the option by then. The option starts as CANCELED and keeps that value if no button
 * is chosen. When importing by reference is allowed, meaning the app is not sandboxed, an extra
 * in-place button appears and Alt changes what the continue button does. A key listener relabels
 * that button while Alt is held.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JTextPanel;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Prompts the user to select an import option when moving a file from external storage to internal storage
 *
 */
public class MigrateFileWindow extends SecondaryDialog {
  public enum MigrationOption { CONVERT_AND_MOVE, CONVERT_IN_PLACE, CANCELED }

  /**
   * False when sandboxed: the in-place button is then left out, and Alt neither changes the label
   * nor the continue button's result.
   */
  private boolean canImportByReference = false;
  private MigrationOption migrationOption = MigrationOption.CANCELED;

  private MDAction importAction;
  private MDAction updateAction;

  public MigrateFileWindow(PelnoviaGUI mdGUI) {
    super(mdGUI, (Frame)null, mdGUI.getStr("move_internal_storage_title"), true);
    canImportByReference = !mdGUI.getMain().getPlatformHelper().isConstrainedToSandbox();

    importAction = new MDAction(mdGUI, "migrate_file_continue") {
      public void actionPerformed(ActionEvent evt) {
        // With reference import allowed, an Alt-click picks CONVERT_IN_PLACE and a plain click
        // picks CONVERT_AND_MOVE; when sandboxed, it is always CONVERT_AND_MOVE.
        migrationOption = (canImportByReference && (evt.getModifiers() & ActionEvent.ALT_MASK) != 0)
                          ? MigrationOption.CONVERT_IN_PLACE : MigrationOption.CONVERT_AND_MOVE;
        goAway();
      }
    };
    updateAction = new MDAction(mdGUI, "migrate_file_continue_external") {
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
    p.add(new JTextPanel(mdGUI.getStr("migrate_file_internal_desc")), GridC.getc(0, 0).wxy(1,1).fillboth().insets(16, 16, 16, 16));
    // Shares cell (0,0) with the text so that the cell is at least 400x120.
    p.add(Box.createRigidArea(new Dimension(400, 120)), GridC.getc(0, 0));
    // When reference import is not allowed, the third button is passed as null.
    p.add(OKButtonPanel.getButtonPanel(new JButton(importAction), new JButton(cancelAction),
            (canImportByReference ? new JButton(updateAction) : null)), GridC.getc(0, 1).wx(1).fillx());

    // holding Alt switches the import button's label
    KeyListener altListener = new KeyListener() {
      public void keyTyped(KeyEvent keyEvent) {

      }

      public void keyPressed(KeyEvent keyEvent) {
        System.err.println("keyPressed:"+keyEvent);
        // Press and release both read the current modifier state, so the label changes back once
        // Alt is released.
        updateButtonLabel((keyEvent.getModifiersEx() & KeyEvent.ALT_DOWN_MASK) != 0);
      }

      public void keyReleased(KeyEvent keyEvent) {
        System.err.println("keyReleased:"+keyEvent);
        updateButtonLabel((keyEvent.getModifiersEx() & KeyEvent.ALT_DOWN_MASK) != 0);
      }
    };
    this.addKeyListener(altListener);
    // Added to both the dialog and its content panel, so Alt changes are seen whichever of the two
    // gets the key events.
    p.addKeyListener(altListener);
    setContentPane(p);
    pack();
    AwtUtil.setupWindow(this, 450, 200);
    AwtUtil.centerWindow(this);
  }

  public static MigrationOption confirmMigrationOption(PelnoviaGUI mdGUI) {
    MigrateFileWindow win = new MigrateFileWindow(mdGUI);
    win.setVisible(true);
    return win.getMigrationOption();
  }

  private void updateButtonLabel(boolean isAltDown) {
    // The in-place label appears only when Alt is down and reference import is allowed, which
    // matches the check in importAction.
    if(canImportByReference && isAltDown) {
      importAction.setLabelString(mdGUI.strings().migrate_file_continue_external);
    } else {
      importAction.setLabelString(mdGUI.strings().migrate_file_continue);
    }
  }

  public MigrationOption getMigrationOption() { return this.migrationOption; }

}
