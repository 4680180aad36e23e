package com.pelnovia.apps.md.controller.budget;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.CurrencyType;

/**
 * A container class used to represent the actual and budgeted user resources for a category and
 * category group.  Provides convenience methods for determining budget health.
 */
public class BudgetStatus {
  private final Account category;
  private final CurrencyType currencyType;
  private final long actualAmount;
  private final long budgetedAmount;

  /**
   * The thresholds are static and not final, so the bands can be changed at runtime for every
   * instance; they are compared with the float from getBudgetRatio(). For example, 55 spent of 100
   * budgeted gives 0.55, which counts as healthy.
   */
  private static float HEALTHY_THRESHOLD = 0.55f;              //for expense budgets: when "getBudgetRatio()" is at or below this threshold it is considered healthy
  private static float OK_THRESHOLD = 1.00f;                   //for expense budgets: when "getBudgetRatio()" is between healthy_threshold and ok_threshold it is considered ok

  public BudgetStatus(Account category, long actualAmount, long budgetedAmount) {
    this.category = category;
    this.actualAmount = actualAmount;
    this.budgetedAmount = budgetedAmount;
    // A null category is allowed, and then the currency is also null. Callers of getCurrencyType()
    // must handle that case.
    this.currencyType = (category == null) ? null : category.getCurrencyType();
  }

  /**
   * @return The actual amount of assets that have been spent or gained depending upon whether this is an INCOME or EXPENSE budget
   */
  public long getActualAmount() {
    return actualAmount;
  }

  /**
   * @return The amount of user assets that have been budgeted for a category or category group.
   */
  public long getBudgetedAmount() {
    return budgetedAmount;
  }

  /**
   * @return The CurrencyType associated with this BudgetStatus.
   */
  public CurrencyType getCurrencyType() {
    return currencyType;
  }

  /**
   * @return The Account representation (category or top-level category)
   */
  public Account getCategory() {
    return category;
  }

  /**
   * Determines if the budget has sufficient funds to support spending.
   * @return True if the budget has sufficient funds to support spending. False otherwise
   */
  public boolean isHealthy(Account.AccountType accountType) {
    // A zero budget is never healthy. getBudgetRatio() returns 0 in that case, so without the
    // budgetedAmount>0 check an unbudgeted expense category would always pass.
    if (accountType==Account.AccountType.INCOME)
      return (getBudgetRatio() >= HEALTHY_THRESHOLD) && budgetedAmount>0;
    else
      return (getBudgetRatio() <= HEALTHY_THRESHOLD) && budgetedAmount>0;
  }

  /**
   * Determines if the budget is hovering around the budgeted amount for this time frame
   * @return True if the budgeted amount is being met. False otherwise
   */
  public boolean isOK(Account.AccountType accountType) {
    float ratio = getBudgetRatio();
    // For income, any ratio from 0 up to but not including 0.55 is OK, and that includes a zero
    // budget. For expenses, the band is above 0.55 and up to 1.00, so a zero budget is not OK.
    if (accountType==Account.AccountType.INCOME)
      return ratio < HEALTHY_THRESHOLD && ratio>=0;
    else
      return ratio > HEALTHY_THRESHOLD && ratio<=OK_THRESHOLD;
  }

  /**
   * Determines how far off we are from meeting our budgeted amount.
   * @return A ratio whose value is between 0 and 1.0 max if funds are sufficient. Greater than 1.0 if the budget has been exceeded.
   * Returns 0 when nothing has been budgeted.
   */
  public float getBudgetRatio() {
    // This guard prevents float division by zero, which would return Infinity or NaN instead of 0.
    if(budgetedAmount == 0) {
      return 0.00f;
    }
    else
      return ((float)actualAmount) / ((float)budgetedAmount);
  }

  /**
   * When the ratio is 1 or less, it is scaled to maxValue: a ratio of 0.75 with maxValue 50 gives
   * 37, and a budget exactly used up gives maxValue. A ratio above 1 returns maxValue.
   */
  public int getNormalizedBudgetRatio(int maxValue) {
    float ratio = getBudgetRatio();
    if(ratio > 1)
      return maxValue;
    else
      return (int)(ratio * maxValue);
  }

  /**
   * @return A String representation of the BudgetStatus.  Includes values for both the actual and budgeted amounts.
   */
  public String toString() {
    return "Actual: " + actualAmount + " Budgeted: " + budgetedAmount;
  }

}
