/*
 * Groups a parent transaction's splits by the account they post to, in the order each account
 * first appears. The grouping is done once, in the constructor. Lookup compares accounts by
 * identity, so each account object gets exactly one group. A group counts as a potential problem
 * when it holds more than one split for an account that is neither income nor expense.
 */
package com.pelnovia.apps.md.controller.io;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;

import java.util.ArrayList;

public class GroupedSplits {

  private ArrayList<Group> groups;

  public GroupedSplits(ParentTxn txn) {
    groups = new ArrayList<Group>();
    createGroupsFor(txn);
  }

  private void createGroupsFor(ParentTxn txn) {
    int splitCount = txn.getSplitCount();
    for (int i = 0; i < splitCount; i++) {
      SplitTxn split = txn.getSplit(i);
      add(split);
    }    
  }
  
  public String toString() {
    String result;
    result = "Number of groups: " + numberOfGroups() + "\n";
    for (Group group : groups) {
      result += group.toString();
    }
    return result;
  }

  /**
   * A group is created the first time its account is seen, so group order follows split order.
   */
  private void add(SplitTxn split) {
    Group group;
    Account account;
    account = split.getAccount();
    group = getGroupForAccount(account);
    if (group == null) {
      group = new Group(account);
      groups.add(group);
    }
    group.add(split);
  }

  public Group[] getGroups() {
    Group[] result;
    result = new Group[numberOfGroups()];
    return groups.toArray(result);
  }
  
  public int numberOfGroups() {
    return groups.size();
  }

  /**
   * Linear search using ==; returns null when no group matches.
   */
  public Group getGroupForAccount(Account account) {
    for (Group group : groups) {
      if (group.matchesAccount(account)) {
        return group;
      }
    }
    return null;
  }



  /**
   * A group of splits by account
   */
  public class Group {
  
    private Account account;
    private ArrayList<SplitTxn> splits;

    public Group(Account account) {
      this.account = account;
      splits = new ArrayList<SplitTxn>();
    }

    public void add(SplitTxn split) {
      splits.add(split);
    } 

    public int size() {
      return splits.size();
    }
  
    public boolean matchesAccount(Account account) {
      return this.account == account;
    }

    public String toString() {
      String result = "";
      result += "Account: " + account + "\n";
      result += "Total value: " + totalValue() + "\n";
      result += "Number of splits in group: " + size() + "\n";
      result += "Is potential problem: " + isPotentialProblem() + "\n";
      for (SplitTxn split : splits) {
        result += split + "\n";
      }
      return result;  
    }

    public Account getAccount() {
      return account;
    }

    /**
     * Sums the raw split amounts; for example, splits of 500 and -200 give 300.
     */
    public long totalValue() {
      long result;
  
      result = 0;
      for (SplitTxn split : splits) {
        result += split.getAmount();
      }
      return result;
    }

    /**
     * For example, two splits to the same bank account give true, while two splits to one expense
     * account give false.
     */
    public boolean isPotentialProblem() {
      if ((size() > 1) && isNotIncomeOrExpense()) {
        return true;
      }
      return false;
    }

    /**
     * Reads the first split. Groups built by GroupedSplits always have one, but an empty Group
     * would throw here.
     */
    public int getDateInt() {
      return splits.get(0).getDateInt();
    }

    public ParentTxn getParentTxn() {
      return splits.get(0).getParentTxn();
    }

    private boolean isNotIncomeOrExpense() {
      return account.getAccountType() != Account.AccountType.EXPENSE &&
             account.getAccountType() != Account.AccountType.INCOME;
    }

  } // End Group

}
