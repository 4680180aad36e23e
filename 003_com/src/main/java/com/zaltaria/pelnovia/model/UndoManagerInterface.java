package com.zaltaria.pelnovia.model;

import java.util.List;

/**
 * Undo Manager interface for items that are deleted, added or modified.
 */
public interface UndoManagerInterface {
  /**
   * Each method takes the affected items as one batch, so the batch can be undone as one unit.
   */
  public void deleteItems(List<? extends PelnoviaSyncableItem> itemsToDelete);
  public List<PelnoviaSyncableItem> addItems(List<? extends PelnoviaSyncableItem> itemsToSave);
  public void modifyItems(List<? extends PelnoviaSyncableItem> oldItems, List<? extends PelnoviaSyncableItem> newItems);

  /** Records a change that was made already, as one step that can be undone and redone. */
  public void recordChange(UndoableChange change);

}
