/*
 * Detects and removes collapsed splits, which are standalone transactions that mirror a group of
 * splits inside a multi-split parent transaction. A transaction matches a group when it is in the
 * group's account, falls on the same date, is not the group's own parent, and its value is the
 * negated group total. GroupedSplits builds the groups from a parent transaction and flags the
 * potential problems. These helpers compare only against the flagged groups.
 */
package com.pelnovia.apps.md.controller.io;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.TransactionSet;
import com.zaltaria.pelnovia.model.TxnSet;

import java.util.ArrayList;

public class CollapsedSplitsIdentifier {
  /**
   * Only transactions with at most one other side qualify. The check then looks for a flagged
   * group in the other side's account that this transaction mirrors and stops at the first match.
   */
  public static boolean isCollapsedSplit(AbstractTxn inputTxn) {
    if(inputTxn.getOtherTxnCount() > 1) {
      return false;
    }

    ArrayList<GroupedSplits.Group> potentialProblemGroups = getOtherSidePotentialProblemGroupsFor(inputTxn);
    for (GroupedSplits.Group group : potentialProblemGroups) {
      if (isTransactionCollapsedSplitForGroup(inputTxn, group)) {
        return true;
      }

    }

    return false;
  }

  /**
   * For each flagged group, the first mirroring transaction in the group's account is removed from
   * the book's transaction set, so each group causes at most one removal.
   */
  public static void removeResultingCollapsedSplitsFor(ParentTxn txn) {
    if(txn.getOtherTxnCount() < 2){
      //this is not a multi-split txn
      return;
    }

    TransactionSet transactionSet = txn.getBook().getTransactionSet();

    GroupedSplits groupedSplits = getGroupedSplitsFor(txn);
    for (GroupedSplits.Group group : groupedSplits.getGroups()) {
      if (group.isPotentialProblem()) {
        AbstractTxn collapsedSplit = findMatchForGroup(group);
        if (collapsedSplit != null) {
          transactionSet.removeTxn(collapsedSplit);
          System.err.println("Removing collapsed split: " + collapsedSplit + "\n");
        }
      }
    }
  }
  /**
   * Scans the group's account in TxnSet order and returns the first match, or null when nothing
   * mirrors the group.
   */
  private static AbstractTxn findMatchForGroup(GroupedSplits.Group group) {
    Account otherSideAccount = group.getAccount();
    TxnSet txnSet = getTxnSetFor(otherSideAccount);

    for (AbstractTxn txn : txnSet) {
      if(isTransactionCollapsedSplitForGroup(txn, group)) {
        return txn;
      }
    }

    return null;
  }

  private static TxnSet getTxnSetFor(Account account) {
    return account.getBook().getTransactionSet().getTransactionsForAccount(account);
  }

  /**
   * Collects flagged groups from each parent transaction in the other side's account that shares
   * the input's date and has more than one split. Parents on other dates are never grouped.
   */
  private static ArrayList<GroupedSplits.Group> getOtherSidePotentialProblemGroupsFor(AbstractTxn inputTxn) {
    ArrayList<GroupedSplits.Group> potentialProblemSplits = new ArrayList<GroupedSplits.Group>();

    Account otherSideAccount = inputTxn.getOtherTxn(0).getAccount();

    TxnSet txnSet = getTxnSetFor(otherSideAccount);

    for (AbstractTxn txn : txnSet) {
      if (inputTxn.getDateInt() == txn.getDateInt() && txn instanceof ParentTxn) {
        ParentTxn ptxn = (ParentTxn) txn;
        if (ptxn.getSplitCount() > 1) {
          GroupedSplits groupedSplits = getGroupedSplitsFor(ptxn);
          for (GroupedSplits.Group group : groupedSplits.getGroups()) {
            if (group.isPotentialProblem()) {
              potentialProblemSplits.add(group);
            }
          }
        }
      }
    }

    return potentialProblemSplits;
  }

  private static GroupedSplits getGroupedSplitsFor(ParentTxn txn) {
    GroupedSplits groupedSplits = new GroupedSplits(txn);
    return groupedSplits;
  }
  /**
   * Any single test can reject a transaction. For example, a group totalling 150 matches only a
   * transaction in the group's account with value -150 on the same date. Account and parent are
   * compared by reference.
   */
  private static boolean isTransactionCollapsedSplitForGroup(AbstractTxn txn, GroupedSplits.Group group) {
    // Keeps the group's own parent transaction from being reported as its mirror.
    if(txn == group.getParentTxn()) {
      return false;
    }
    if(txn.getAccount() != group.getAccount()) {
      return false;
    }
    if(txn.getValue() != -group.totalValue())
    {
      return false;
    }
    if(txn.getDateInt() != group.getDateInt()) {
      return false;
    }

    return true;
  }
}
