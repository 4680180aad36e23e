package com.pelnovia.apps.md.model;

/**
 * Listener that is notified when transaction tags are added, removed
 * or modified.
 *
 */
public interface TxnTagListener {
  /**
   * These are called when a tag is added, changed or removed.
   */
  public void tagRemoved(TxnTag removed);
  public void tagAdded(TxnTag added);
  public void tagModified(TxnTag modified);
}
