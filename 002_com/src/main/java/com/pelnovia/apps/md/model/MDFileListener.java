package com.pelnovia.apps.md.model;

/**
 * A listener interface for notification about MD file events.
 */
public interface MDFileListener
{
  /**
   * Called when the root's dirty state changes.
   */
  public void dirtyStateChanged( RootAccount root);
}
