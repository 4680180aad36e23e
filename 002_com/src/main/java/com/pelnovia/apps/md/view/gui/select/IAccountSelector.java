package com.pelnovia.apps.md.view.gui.select;

import com.pelnovia.apps.md.controller.AccountFilter;

import java.util.List;

/**
 * Generic interface for an account selection component.  Implementations
 * provide {@link #getSelectedAccountIds()} to acquire the selected accounts
 * within the control.
 */
public interface IAccountSelector {

  /**
   * Sets the current filter (i.e. display settings) for the selector
   *
   * @param filter Filter for the component
   */
  void setAccountFilter(AccountFilter filter);

  /**
   * Retrieves the current Account filter for this component
   *
   * @return Current filter
   */
  AccountFilter getAccountFilter();

  /**
   * Sets a special display filter which shows items that are 
   * selected but should <B>NOT</b> be switchable to in the main selection
   * lists.
   *
   * @param filter Filter for the component
   */
  void setSpecialDisplayFilter(AccountFilter filter);

  /**
   * Returns a list of currently selected account ids.
   * 
   * @return Selected accounts
   */
  List<String> getSelectedAccountIds();

  /**
   * Returns a count of the number of selected items
   *
   * @return Number of selected accounts
   */
  int getSelectedCount();

  /**
   * In the event the selector is no longer needed,
   * this method should clean-up any resources.
   */
  void cleanUp();
}
