package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AccountBook;
import com.pelnovia.apps.md.view.gui.ofxsetup.MDPlusAccountsPanel;
import com.pelnovia.apps.md.view.gui.ofxsetup.MDPlusSetupPanel;
import com.pelnovia.awt.AwtUtil;

import java.awt.Dimension;

import javax.swing.JTabbedPane;
import javax.swing.border.EmptyBorder;

/**
 * The Plus settings of a file: its sign-up status (the setup panel) and the accounts linked
 * through it (the accounts panel), one tab each.
 */
public class MDPlusSettingsWindow extends SecondaryFrame {
  private final MDPlusSetupPanel setupPanel;
  private final MDPlusAccountsPanel accountsPanel;
  private final JTabbedPane tabs = new JTabbedPane();

  public MDPlusSettingsWindow(PelnoviaGUI mdGUI, SecondaryFrame attachedTo, AccountBook book) {
    super(mdGUI, mdGUI.strings().mdplus);
    setupPanel = new MDPlusSetupPanel(mdGUI, book);
    accountsPanel = new MDPlusAccountsPanel(mdGUI);
    // Only the setup panel gets the 15-pixel margin.
    setupPanel.setBorder(new EmptyBorder(15, 15, 15, 15));
    tabs.addTab(mdGUI.strings().mdplus_setup, setupPanel);
    tabs.addTab(mdGUI.strings().mdplus_setup_accounts, accountsPanel);
    getContentPane().add(tabs);
    // Size and location are remembered under these keys, with 640x480 as the size when nothing is
    // saved.
    setRememberSizeLocationKeys("gui.mdplus_size", "gui.mdplus_location", new Dimension(640, 480));
    // The setup panel's buttons are set once it is built and added.
    setupPanel.updateButtons();
    AwtUtil.setupWindow(this, 640, 480, attachedTo);
  }

  /** Brings the linked accounts to the front. */
  public void showAccounts() {
    tabs.setSelectedComponent(accountsPanel);
  }

  @Override
  public void goneAway() {
    // Both panels stop their work before super.goneAway() runs.
    setupPanel.cancelOperations();
    accountsPanel.cancelOperations();
    super.goneAway();
  }
}
