package com.pelnovia.awt;

public abstract interface ReorderableTable
{
  /**
   * Moves the entry at fromIndex to toIndex.
   */
  public abstract void reorder(int fromIndex, int toIndex);
}
