/*
 * A modal-style prompt asking how a data file should be moved into internal storage, giving back
 * one of three migration options. The continue button ingests the data, or references the file
 * when Alt is held and referencing is allowed. A separate button references the file directly and
 * is shown only when referencing is allowed, and cancel gives CANCELED. A key listener swaps the
 * continue button's label while Alt is held, and confirmMigrationOption shows the dialog and reads
 * the choice after setVisible returns.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JTextPanel;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;

public class MigrateFileWindow extends SecondaryDialog {

  /**
   * The three outcomes the caller can receive.
   */
  public enum MigrationOption {INGEST_DATA, REFERENCE_FILE, CANCELED}

  private MDAction importAction;
  private MDAction updateAction;
  /**
   * False when the platform helper reports a sandbox. It controls the Alt shortcut, the label swap
   * and whether the external button is shown.
   */
  private boolean canImportByReference = false;

  /**
   * Starts as CANCELED, so closing the dialog without pressing a button reports a cancel.
   */
  private MigrationOption migrationOption = MigrationOption.CANCELED;

  public MigrateFileWindow(PelnoviaGUI mdGUI) {
    super(mdGUI, null, mdGUI.getStr("move_internal_storage_title"), true);
    this.canImportByReference = !mdGUI.getMain().getPlatformHelper().isConstrainedToSandbox();
    importAction = new MDAction(mdGUI, "migrate_file_continue") {
      public void actionPerformed(ActionEvent evt) {
        // Example: with Alt held outside a sandbox the result is REFERENCE_FILE; inside a sandbox
        // the result is INGEST_DATA even with Alt held.
        MigrateFileWindow.this.migrationOption = (canImportByReference && (evt.getModifiers() & ActionEvent.ALT_MASK) != 0)
                                                 ? MigrationOption.REFERENCE_FILE : MigrationOption.INGEST_DATA;
        MigrateFileWindow.this.goAway();
      }
    };
    updateAction = new MDAction(mdGUI, "migrate_file_continue_external") {
      public void actionPerformed(ActionEvent evt) {
        MigrateFileWindow.this.migrationOption = MigrationOption.REFERENCE_FILE;
        MigrateFileWindow.this.goAway();
      }
    };
    MDAction cancelAction = new MDAction(mdGUI, "cancel") {
      public void actionPerformed(ActionEvent evt) {
        MigrateFileWindow.this.migrationOption = MigrationOption.CANCELED;
        MigrateFileWindow.this.goAwayNow();
      }
    };
    JPanel p = new JPanel(new GridBagLayout());
    p.add(new JTextPanel(mdGUI.getStr("migrate_file_internal_desc")), GridC.getc(0, 0).wxy(1, 1).fillboth().insets(16, 16, 16, 16));
    // Rigid area placed in the same cell as the text, so the description area is at least 400 by
    // 120.
    p.add(Box.createRigidArea(new Dimension(400, 120)), GridC.getc(0, 0));
    // The third button is passed as null when referencing is not allowed.
    p.add(OKButtonPanel.getButtonPanel(new JButton(importAction), new JButton(cancelAction), canImportByReference ? new JButton(updateAction) : null), GridC.getc(0, 1).wx(1).fillx());

    KeyListener altListener = new KeyListener() {

      @Override
      public void keyTyped(KeyEvent keyEvent) {

      }

      @Override
      public void keyPressed(KeyEvent keyEvent) {
        System.err.println("keyPressed:"+ keyEvent);
        // The label is updated on both press and release, so it reverts when Alt is let go.
        updateButtonLabel((keyEvent.getModifiersEx() & InputEvent.ALT_MASK) != 0);
      }

      @Override
      public void keyReleased(KeyEvent keyEvent) {
        System.err.println("keyReleased:"+ keyEvent);
        updateButtonLabel(((keyEvent.getModifiersEx() & InputEvent.ALT_MASK) != 0));
      }
    };
    // The listener is attached to both the dialog and its panel.
    this.addKeyListener(altListener);
    p.addKeyListener(altListener);

    setContentPane(p);
    pack();
    AwtUtil.setupWindow(this, 450, 200);
    AwtUtil.centerWindow(this);

  }

  /**
   * Displays the dialog prompt to indicate which data migration option was taken. Returns
   * CANCELED if the prompt is cancelled.
   */
  public static MigrationOption confirmMigrationOption(PelnoviaGUI mdGUI) {
    MigrateFileWindow win = new MigrateFileWindow(mdGUI);
    win.setVisible(true);
    // The option is read once setVisible returns.
    return win.getMigrationOption();
  }

  /**
   * Only the label key changes; the action still picks its option from the event's modifiers when
   * it fires.
   */
  private void updateButtonLabel(boolean isAltDown) {
    if(canImportByReference && isAltDown) {
      importAction.setLabelKey("migrate_file_continue_external");
    } else {
      importAction.setLabelKey("migrate_file_continue");
    }
  }

  public MigrationOption getMigrationOption() {
    return migrationOption;
  }

}
