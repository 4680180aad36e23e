package com.zaltaria.pelnovia.model;

/** Told of changes to a whole {@link AccountBook}: data replaced or updated, sync passes, balances. */
public interface AccountBookListener {
  void accountBookDataReplaced(AccountBook book);
  void accountBookDataUpdated(AccountBook book);
  void syncingFinished(AccountBook book, boolean success, String errorMessageIfAny);
  /**
   * These callbacks are optional; implementers override them only if they need sync start or
   * balance changes.
   */
  default void syncingBegan(AccountBook book) { }
  default void balancesHaveChanged(AccountBook book) { }
}
