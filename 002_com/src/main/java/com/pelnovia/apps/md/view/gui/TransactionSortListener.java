package com.pelnovia.apps.md.view.gui;

public interface TransactionSortListener {

  /**
    * Sort the transactions by the specified sortKey and direction.
    */
   public void setSortKey(int sortKey, boolean reverse);
   
}
