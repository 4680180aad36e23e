package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnSearch;

import java.util.Collections;
import java.util.List;

/**
 * Search on transactions and filter the register via keywords
 */
public class TxnTagsSearch implements TxnSearch {
  /**
   * Sorted in place by the constructor, so the caller's list is reordered and must be modifiable.
   * Null means no tags.
   */
  private final List<String> _includedTags;
  private final TagLogic      _combineLogic;

  public TxnTagsSearch(List<String> included, TagLogic combine) {
    _includedTags = included;
    if (_includedTags != null) {
      Collections.sort(_includedTags);
    }
    _combineLogic = combine;
  }

  @Override
  public final boolean matches(Txn txn) {
    // A null combine logic makes this switch throw. Any value other than EXACT or AND falls
    // through to any-tag matching.
    switch (_combineLogic) {
      case EXACT -> {
        return isExactMatch(txn);
      }
      case AND -> {
        return hasAllMatch(txn);
      }
      default -> {
        return hasAnyMatch(txn);
      }
    }
  }

  @Override
  public boolean matchesAll() {
    // EXACT never reports match-all. With an empty tag list it still passes only transactions that
    // have no keywords.
    return (!TagLogic.EXACT.equals(_combineLogic) && (_includedTags == null || _includedTags.size() == 0));
  }

  /**
   * A transaction matches if it, its parent (for a split) or any of its splits (for a parent)
   * carries exactly the included tag set.
   */
  private boolean isExactMatch(Txn txn) {
    boolean match = hasExactTags(txn);
    if (match) {
      return true;
    }
    // Include the parent txn split if present
    if (txn instanceof SplitTxn) {
      match = hasExactTags(txn.getParentTxn());
      if (match) {
        return true;
      }
    }
    // Include all splits in the parent txn split if present
    if (txn instanceof ParentTxn parentTxn) {
      for (int i = 0; i < parentTxn.getSplitCount(); i++) {
        SplitTxn splitTxn = parentTxn.getSplit(i);
        match = hasExactTags(splitTxn);
        if (match) {
          return true;
        }
      }
    }
    return false;
  }

  private boolean hasAllMatch(Txn txn) {
    if (_includedTags == null || _includedTags.size() <= 0) {
      return true; // if no tags, so nothing to filter
    }
    // Each candidate must carry every tag on its own. Tags spread across a parent and its splits
    // do not add up to a match.
    boolean result = hasAllTags(txn.getKeywords());
    // Include the parent txn split if present
    if (!result && txn instanceof SplitTxn) {
      result = hasAllTags(txn.getParentTxn().getKeywords());
      if (result) {
        return true;
      }
    }
    // Include all splits in the parent txn split if present
    if (!result && txn instanceof ParentTxn parentTxn) {
      for (int i = 0; i < parentTxn.getSplitCount(); i++) {
        SplitTxn splitTxn = parentTxn.getSplit(i);
        result = hasAllTags(splitTxn.getKeywords());
        if (result) {
          return true;
        }
      }
    }
    return result;
  }

  /**
   * Equal sizes plus every included tag present means the two sets are the same, provided neither
   * list repeats a tag.
   */
  private boolean hasExactTags(Txn txn) {
    List<String> txnTags = txn.getKeywords();
    if (_includedTags == null) {
      return txnTags.size() == 0;
    }
    if (txnTags.size() != _includedTags.size()) {
      return false;
    }
    return hasAllTags(txnTags);
  }

  private boolean hasAllTags(List<String> txnTags) {
    for (String includedTag : _includedTags) {
      if (!txnTags.contains(includedTag)) {
        return false;
      }
    }
    return true;
  }

  private boolean hasAnyTag(List<String> txnTags) {
    for (String includedTag : _includedTags) {
      if (txnTags.contains(includedTag)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Same lookup as the other modes: the transaction, then its parent, then each split, stopping at
   * the first one with any included tag.
   */
  private boolean hasAnyMatch(Txn txn) {
    if (_includedTags == null || _includedTags.size() <= 0) {
      return true; // if no tags, so nothing to filter
    }
    if (hasAnyTag(txn.getKeywords())) {
      return true;
    }
    // Include the parent txn split if present
    if (txn instanceof SplitTxn){
      if (hasAnyTag(txn.getParentTxn().getKeywords())) {
        return true;
      }
    }
    // Include all splits in the parent txn split if present
    if (txn instanceof ParentTxn parentTxn) {
      for (int i = 0; i < parentTxn.getSplitCount(); i++) {
        SplitTxn splitTxn = parentTxn.getSplit(i);
        if (hasAnyTag(splitTxn.getKeywords())) {
          return true;
        }
      }
    }
    return false;
  }
}
