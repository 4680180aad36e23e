package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnSearch;

/**
 * The purpose of this class is to allow a composite search, where multiple searches
 * may be combined. With UNION grouping a txn matches if any of the contained searches
 * matches it; with INTERSECTION grouping it matches only if all of them match it.
 * <br/>
 * See {@link TxnSearch#matchesAll()}
 */
public class AggregateTxnSearch implements TxnSearch {
  
  public static final byte UNION = 1;
  public static final byte INTERSECTION = 2;
  
  /**
   * Any grouping value other than UNION is evaluated as INTERSECTION.
   */
  private byte grouping = UNION;
  private TxnSearch criteria[] = new TxnSearch[0];
  
  public void setGrouping(byte newGrouping) {
    grouping = newGrouping;
  }
  
  /**
   * With no criteria, UNION matches nothing and INTERSECTION matches everything. The same holds in
   * matches().
   */
  public synchronized boolean matchesAll() {
    if(grouping == UNION) {
      for(int i=criteria.length-1; i>=0; i--) {
        if(criteria[i].matchesAll()) {
          return true;
        }
      }
      return false;
    }
    
    for(int i=criteria.length-1; i>=0; i--) {
      if(!criteria[i].matchesAll()) {
        return false;
      }
    }
    return true;
  }
  
  public synchronized void addCriteria(TxnSearch newSearch) {
    // Null criteria are ignored.
    if(newSearch == null) return;
    // The array is replaced by a copy one element longer rather than changed in place, so an array
    // already being iterated is never modified.
    TxnSearch newCriteria[] = new TxnSearch[criteria.length+1];
    System.arraycopy(criteria, 0, newCriteria, 0, criteria.length);
    newCriteria[criteria.length] = newSearch;
    criteria = newCriteria;
  }
  
  public final boolean matches(Txn txn) {
    if(grouping == UNION) {
      for (TxnSearch search : criteria) {
        if (search.matches(txn)) {
          return true;
        }
      }
      return false;
    }
    
    for (TxnSearch search : criteria) {
      if (!search.matches(txn)) {
        return false;
      }
    }
    return true;
  }
}
