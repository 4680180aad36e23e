package com.pelnovia.apps.md.view.gui;

/**
 * Root interface for listening for account info updates.
 */
public interface AccountInfoListener
{
  /** Called when an account's info has been updated */
  public void accountInfoUpdated();
}
