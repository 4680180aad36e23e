package com.zaltaria.pelnovia.model;

import java.util.List;

/**
 * Undo Manager interface for items that are deleted, added or modified.
 */
public interface UndoManagerInterface {
  /**
   * Each method takes the affected items as one batch, so the batch can be undone as one unit.
   */
  public void deleteItems(List<PelnoviaSyncableItem> itemsToDelete);
  public List<PelnoviaSyncableItem> addItems(List<PelnoviaSyncableItem> itemsToSave);
  public void modifyItems(List<PelnoviaSyncableItem> oldItems, List<PelnoviaSyncableItem> newItems);

}
