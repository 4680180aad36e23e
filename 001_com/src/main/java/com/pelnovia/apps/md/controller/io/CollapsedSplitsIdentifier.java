/*
 * Finds and removes "collapsed splits": single transactions that mirror one split group of a
 * same-dated parent transaction with several splits. A transaction matches a group when it lies in
 * the group's account, falls on the group's date, is not the group's own parent, and has a value
 * equal to minus the group total. isCollapsedSplit starts from the single transaction and searches
 * parents in its other side's account. removeResultingCollapsedSplitsFor starts from a parent and
 * deletes matches from the book's transaction set. Both build groups with GroupedSplits and test
 * them with isTransactionCollapsedSplitForGroup.
 */
package com.pelnovia.apps.md.controller.io;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.zaltaria.pelnovia.model.TxnSet;

import java.util.ArrayList;
import java.util.Iterator;

public class CollapsedSplitsIdentifier {
	public static boolean isCollapsedSplit(AbstractTxn inputTxn) {
		if (inputTxn.getOtherTxnCount() > 1) { // can't be - it has splits!
			return false;
		}

		// Only groups flagged as potential problems, in multi-split parents on the input's date,
		// are candidates.
		ArrayList<GroupedSplits.Group> potentialProblemGroups = getOtherSidePotentialProblemGroupsFor(inputTxn);
		for (Iterator it = potentialProblemGroups.iterator(); it.hasNext();) {
			GroupedSplits.Group group = (GroupedSplits.Group) it.next();
			if (isTransactionCollapsedSplitForGroup(inputTxn, group))
				return true;
		}
		return false;
	}

	public static void removeResultingCollapsedSplitsFor(ParentTxn txn) {
		// With fewer than two other sides the transaction has no splits to group, so there is
		// nothing to remove.
		if (txn.getOtherTxnCount() < 2)
			return;

		TransactionSet transactionSet = txn.getBook()
				.getTransactionSet();

		GroupedSplits groupedSplits = getGroupedSplitsFor(txn);
		for (GroupedSplits.Group group : groupedSplits.getGroups()) {
			if (group.isPotentialProblem()) {
				// Only the first matching transaction is returned, so each group removes at most
				// one transaction.
				AbstractTxn collapsedSplit = findMatchForGroup(group);
				if (collapsedSplit != null) {
					transactionSet.removeTxn(collapsedSplit);
					System.err.println("Removing collapsed split: "
							+ collapsedSplit + "\n");
				}
			}
		}
	}

	private static AbstractTxn findMatchForGroup(GroupedSplits.Group group) {
		Account otherSideAccount = group.getAccount();
		TxnSet txnSet = getTxnSetFor(otherSideAccount);

		for (Iterator it = txnSet.iterator(); it.hasNext();) {
			AbstractTxn txn = (AbstractTxn) it.next();
			if (isTransactionCollapsedSplitForGroup(txn, group))
				return txn;
		}
		return null;
	}

	private static TxnSet getTxnSetFor(Account account) {
		TransactionSet transactionSet = account.getBook()
				.getTransactionSet();
		return transactionSet.getTransactionsForAccount(account);
	}

	private static ArrayList<GroupedSplits.Group> getOtherSidePotentialProblemGroupsFor(
			AbstractTxn inputTxn) {
		ArrayList<GroupedSplits.Group> potentialProblemSplits = new ArrayList<GroupedSplits.Group>();
		// The input has at most one other side here, so its first one gives the account to search.
		Account otherSideAccount = inputTxn.getOtherTxn(0).getAccount();
		TxnSet txnSet = getTxnSetFor(otherSideAccount);

		for (Iterator it = txnSet.iterator(); it.hasNext();) {
			AbstractTxn txn = (AbstractTxn) it.next();
			// Dates are compared as whole ints, and only parents with more than one split are
			// grouped.
			if ((inputTxn.getDateInt() == txn.getDateInt())
					&& (txn instanceof ParentTxn)
					&& (((ParentTxn) txn).getSplitCount() > 1)) {

				ParentTxn ptxn = (ParentTxn) txn;
				GroupedSplits groupedSplits = getGroupedSplitsFor(ptxn);
				for (GroupedSplits.Group group : groupedSplits.getGroups()) {
					if (group.isPotentialProblem()) {
						potentialProblemSplits.add(group);
					}
				}
			}
		}
		return potentialProblemSplits;
	}

	private static GroupedSplits getGroupedSplitsFor(ParentTxn txn) {
		return new GroupedSplits(txn);
	}

	private static boolean isTransactionCollapsedSplitForGroup(AbstractTxn txn,
			GroupedSplits.Group group) {
		// Excluding the group's own parent keeps a parent from matching its own splits.
		if (txn == group.getParentTxn()) {
			return false;
		}
		// Accounts are compared by reference, not by number or name.
		if (txn.getAccount() != group.getAccount()) {
			return false;
		}
		// The value must be the exact negation, e.g. a group totalling 5000 matches only a
		// transaction of -5000.
		if (txn.getValue() != -group.totalValue()) {
			return false;
		}

		if (txn.getDateInt() != group.getDateInt()) {
			return false;
		}
		return true;
	}
}
