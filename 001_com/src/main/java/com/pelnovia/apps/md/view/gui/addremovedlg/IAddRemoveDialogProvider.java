package com.pelnovia.apps.md.view.gui.addremovedlg;

/**
 * What an add/remove dialog needs to know about its items: the group header an item is listed
 * under, how it is shown and sorted, and how to make an array of items.
 */
public interface IAddRemoveDialogProvider<T> {
  String getNodeHeader(T node);

  /**
   * Makes a T array of the given size, which generic code cannot create on its own.
   */
  T[] getNodeArray(int size);

  String getItemDisplayText(T item);

  String getItemSortingText(T item);
}
