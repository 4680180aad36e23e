package com.zaltaria.pelnovia.model;

/**
 * The balances and transaction counts of one account, as worked out by a balance recalculation.
 * A new set starts at the account's start balance with no transactions; the transaction set then
 * adds each transaction on top.
 */
public class Balances {
  long balance;
  long currentBalance;
  long clearedBalance;
  long reconcilingBalance;
  long confirmedBalance;
  long txnCount;
  int newTxnCount;

  public Balances() {
  }

  /**
   * All five balances start equal to the start balance, and both counts start at zero.
   */
  public Balances(Account account) {
    balance = account.getStartBalance();
    currentBalance = balance;
    clearedBalance = balance;
    reconcilingBalance = balance;
    confirmedBalance = balance;
  }

  public long getBalance() { return balance; }
  public long getCurrentBalance() { return currentBalance; }
  public long getClearedBalance() { return clearedBalance; }
  public long getReconcilingBalance() { return reconcilingBalance; }
  public long getConfirmedBalance() { return confirmedBalance; }
  public long getTxnCount() { return txnCount; }
  public int getNewTxnCount() { return newTxnCount; }

  /**
   * Every field is compared, including both counts, so a change in transaction count alone makes
   * the sets differ.
   */
  public boolean hasEqualBalances(Balances other) {
    return balance == other.balance && currentBalance == other.currentBalance
      && clearedBalance == other.clearedBalance && reconcilingBalance == other.reconcilingBalance
      && confirmedBalance == other.confirmedBalance && txnCount == other.txnCount
      && newTxnCount == other.newTxnCount;
  }
}
