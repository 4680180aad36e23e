package com.pelnovia.apps.md.view.gui.moneyforesight.forecast.tree;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;
import com.pelnovia.apps.md.view.gui.moneyforesight.transactions.AmountAndCount;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A tree node for a category-focused Forecast tree.
 */
public final class ForecastCategoryTreeNode {
  private final Account account;
  private final double txnSum;
  private final List<ForecastCategoryTreeNode> childNodes = new ArrayList<>();

  /**
   * Creates a tree node for the specified account and transactions.
   * <p>
   * The node will create children nodes for sub-accounts of the account.
   *
   * @param account           The Money Dance account.
   * @param txnSumByAccountId A map of transaction summaries where the key is a UUID identifying the account associated with the transactions.
   * @throws NullArgumentException If an argument is null.
   */
  public ForecastCategoryTreeNode(Account account, Map<String, AmountAndCount> txnSumByAccountId) {
    NullArgumentException.throwIfNull(account, "account");
    NullArgumentException.throwIfNull(txnSumByAccountId, "txnSumByAccountId");

    this.account = account;
    // Children are built recursively before this node's own sum, and sub-accounts whose total
    // including their descendants is exactly zero are dropped.
    childNodes.addAll(
      this.account.getSubAccounts()
        .stream()
        .filter(this::isExpenseOrIncomeAccount)
        .map(subAccount -> new ForecastCategoryTreeNode(subAccount, txnSumByAccountId))
        .filter(subAccountTreeNode -> subAccountTreeNode.getTxnSumWithSubAccountsInBaseCurrency() != 0.0)
        .collect(Collectors.toList())
    );

    // Negated so that amounts stored with the opposite sign show in the tree with their sign
    // flipped.
    txnSum = -this.txnSum(txnSumByAccountId);
  }

  /**
   * Loan and liability accounts are kept alongside expense and income categories.
   */
  private boolean isExpenseOrIncomeAccount(Account account) {
    Account.AccountType accountType = account.getAccountType();
    return accountType == Account.AccountType.EXPENSE
      || accountType == Account.AccountType.INCOME
      || accountType == Account.AccountType.LOAN
      || accountType == Account.AccountType.LIABILITY;
  }

  private double txnSum(Map<String, AmountAndCount> txnsByAccountId) {
    // Accounts absent from the map count as zero.
    long txnAmountLong = txnsByAccountId.getOrDefault(account.getUUID(), new AmountAndCount(0L, 0L)).getAmount();
    return account.getCurrencyType().getDoubleValue(txnAmountLong);
  }

  /**
   * Gets the count of child nodes.
   *
   * @return The count of child nodes.
   */
  public int getChildCount() {
    return childNodes.size();
  }

  /**
   * Gets the child node at the specified index.
   * <p>
   * The child node is null if the index is invalid.
   *
   * @param index A child node index.
   * @return The child node at the specified index or null if an invalid index was specified.
   */
  public Object getChild(int index) {
    // Out-of-range indices give null instead of throwing, as the Javadoc promises.
    try {
      return childNodes.get(index);
    } catch (IndexOutOfBoundsException e) {
      return null;
    }
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }

    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    ForecastCategoryTreeNode that = (ForecastCategoryTreeNode) o;
    // Equality and hashing use only the account UUID, so indexOf finds a child by account, not by
    // instance.
    return this.account.getUUID().equals(that.account.getUUID());
  }

  @Override
  public int hashCode() {
    return this.account.getUUID().hashCode();
  }

  @Override
  public String toString() {
    return this.account.getAccountName();
  }

  /**
   * Gets the index of a child node.
   *
   * @param child The child node.
   * @return The index of the child node, or -1 if it is not found.
   */
  public int getIndexOfChild(ForecastCategoryTreeNode child) {
    return childNodes.indexOf(child);
  }

  /**
   * Gets the transaction sum in the book's base currency.
   * <p>
   * This does not include sub-account transactions.
   *
   * @return The sum of the transactions of this account.
   */
  public double getTxnSumInBaseCurrency() {
    return convertToBaseCurrency(txnSum);
  }

  /**
   * Gets the sum of the transaction sum of this category plus the transaction sums for all subcategories. All totals
   * have been adjusted to show a value in the base currency.
   * <p>
   * This does include sub-account transactions.
   *
   * @return The sum.
   */
  public double getTxnSumWithSubAccountsInBaseCurrency() {
    // Recomputed on every call by walking the whole subtree; nothing is cached.
    double sum = getTxnSumInBaseCurrency();
    for (ForecastCategoryTreeNode child : childNodes) {
      sum += child.getTxnSumWithSubAccountsInBaseCurrency();
    }
    return sum;
  }

  private double convertToBaseCurrency(double accountCurrencyAmount) {
    CurrencyType baseCurrency = account.getRootAccount().getBook().getCurrencies().getBaseType();
    CurrencyType accountCurrency = account.getCurrencyType();
    // Converts via the long form because CurrencyUtil.convertValue works on long amounts; e.g.
    // 12.34 in a two-decimal currency becomes 1234.
    long accountCurrencyAmountLong = accountCurrency.getLongValue(accountCurrencyAmount);
    long baseCurrencyAmountAsLong = CurrencyUtil.convertValue(accountCurrencyAmountLong, accountCurrency, baseCurrency);
    return baseCurrency.getDoubleValue(baseCurrencyAmountAsLong);
  }
}
