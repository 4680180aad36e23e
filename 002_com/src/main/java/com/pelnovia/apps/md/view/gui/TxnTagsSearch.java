package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnSearch;

import java.util.Collections;
import java.util.List;

/**
 * Searches for transactions that contain the tags specified by the user.
 * The smarts of whether the exact set, all, or any of the tags apply
 * happens in here.
 */
public class TxnTagsSearch
	implements TxnSearch {
	
	private final List<String> _includedTags;
	private final TagLogic _combineLogic;
	
	/**
	 * @param included List of tags that should be present in the results
	 * @param combine How the tags are combined: exact, all or any of them
	 */
	public TxnTagsSearch(final List<String> included,
	                     final TagLogic combine) {
		// The caller's list is sorted in place, not copied, so the caller sees the new order.
		_includedTags = included;
		if (_includedTags != null) {
			Collections.sort(_includedTags);
		}
		_combineLogic = combine;
	}

	@Override
	public final boolean matches(final Txn txn) {
		// Any logic other than EXACT or AND, including OR, falls to the any-tag match; a null
		// logic throws here.
		switch (_combineLogic) {
			case EXACT:
				return isExactMatch(txn);
			case AND:
				return hasAllMatch(txn);
			default:
				return hasAnyMatch(txn);
		}
	}
	
	@Override
	public boolean matchesAll() {
		// EXACT never matches everything, because an empty tag list still requires transactions
		// with no tags.
		return !TagLogic.EXACT.equals(_combineLogic)
		       && (_includedTags == null
		           || _includedTags.size() == 0);
	}
	
	/**
	 * Check for exact matches with the tags.  Note that sorting is
	 * implicitly checked for via inclusion of the tags in the list
	 * of tags.  Also, ParentTxn results match SplitTxn results. We
	 * only return results that have the exact set of tags.
	 *
	 * @param txn The transaction to check
	 * @return True if an exact match
	 */
	private boolean isExactMatch(final Txn txn) {
		// check this transaction
		boolean match = hasExactTags(txn);
		if (match) {
			return true;
		}
		// check parent
		if (txn instanceof SplitTxn) {
			match = hasExactTags(txn.getParentTxn());
			if (match) {
				return true;
			}
		}
		// check splits
		if (txn instanceof ParentTxn) {
			final ParentTxn parentTxn = (ParentTxn)txn;
			for (int i = 0; i < parentTxn.getSplitCount(); i++) {
				final SplitTxn splitTxn = parentTxn.getSplit(i);
				match = hasExactTags(splitTxn);
				if (match) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Check to see if all the tags we're looking for are in the transaction.
	 * Note that SplitTxn results match ParentTxn results.
	 *
	 * @param txn The transaction to check
	 * @return True if all tags, or no tags specified
	 */
	private boolean hasAllMatch(final Txn txn) {
		// An empty or null tag list matches every transaction.
		if (_includedTags != null && _includedTags.size() > 0) {
			// check for the given transaction
			boolean result = hasAllTags(txn.getKeywords());
			// check for the parent / child transactions
			if (!result && txn instanceof SplitTxn) {
				// A split without all tags can still match through its parent's tags.
				result = hasAllTags(txn.getParentTxn().getKeywords());
				if (result) {
					return true;
				}
			}
			// check for child split transactions, if no match yet
			if (!result && txn instanceof ParentTxn) {
				final ParentTxn parentTxn = (ParentTxn)txn;
				for (int i = 0; i < parentTxn.getSplitCount(); i++) {
					final SplitTxn splitTxn = parentTxn.getSplit(i);
					result = hasAllTags(splitTxn.getKeywords());
					if (result) {
						return true;
					}
				}
			}
			return result;
		}
		return true;
	}
	
	/**
	 * Checks if the given transaction has the same tags as what we're
	 * looking for.
	 *
	 * @param txn Transaction whose tags are checked
	 * @return True if exact match
	 */
	private boolean hasExactTags(final Txn txn) {
		// check for the same quantity
		final List<String> txnTags = txn.getKeywords();
		// Equal counts plus containment means same set, assuming no duplicate tags; with
		// duplicates, for example wanted [a, a] and having [a, b], this would pass. A null tag
		// list throws here under EXACT.
		if (txnTags.size() != _includedTags.size()) {
			return false;
		}
		return hasAllTags(txnTags);
	}
	
	/**
	 * Checks all tags are in the given list of transaction tags.
	 *
	 * @param txnTags Tags to look through
	 * @return True if all tags are found in the given list of tags
	 */
	private boolean hasAllTags(final List<String> txnTags) {
		for (String includedTag : _includedTags) {
			if (!txnTags.contains(includedTag)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Checks any tags are in the given list of transaction tags.
	 *
	 * @param txnTags Tags to look through
	 * @return True if any tags are found in the given list of tags
	 */
	private boolean hasAnyTag(final List<String> txnTags) {
		for (String includedTag : _includedTags) {
			if (txnTags.contains(includedTag)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Check for any tag to match.  ParentTxn results match SplitTxn
	 * results.
	 *
	 * @param txn The transaction to check
	 * @return True when at least one tag matches, or no tags specified
	 */
	private boolean hasAnyMatch(final Txn txn) {
		if (_includedTags != null && _includedTags.size() > 0) {
			if (hasAnyTag(txn.getKeywords())) {
				return true;
			}
			if (txn instanceof SplitTxn) {
				if (hasAnyTag(txn.getParentTxn().getKeywords())) {
					return true;
				}
			}
			if (txn instanceof ParentTxn) {
				final ParentTxn parentTxn = (ParentTxn)txn;
				for (int i = 0; i < parentTxn.getSplitCount(); i++) {
					final SplitTxn splitTxn = parentTxn.getSplit(i);
					if (hasAnyTag(splitTxn.getKeywords())) {
						return true;
					}
				}
			}
			return false;
		}
		return true;
	}

}
