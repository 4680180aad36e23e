/*
 * Panel that displays a fixed Billing Info label and keeps the GUI and account passed to its
 * constructor.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.Account;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class OFXBillPanel extends JPanel {
  private PelnoviaGUI mdGUI;
  private Account       defaultAccount;

  public void goingAway() {}

  public OFXBillPanel(PelnoviaGUI mdGUI, Account acct) {
    this.mdGUI = mdGUI;
    defaultAccount = acct;

    add(new JLabel("Billing Info", JLabel.CENTER));
  }
}
