package com.zaltaria.pelnovia.model;

/**
 * An API for listening for events related to dirty state for Pelnovia file
 */
public interface MDFileListener 
{

  /**
   * Called when top-level item has been modified and the dirty state for that item must be updated.
   */
  public void dirtyStateChanged(Account acct);
}
