package com.pelnovia.apps.md.view.gui;

/**
 * Holds the detail panel for an account.
 */
public class AccountDetailWindow
{
  /** The panel to display for a particular account */
  private AccountDetailPanel acctPanel;
  
}
