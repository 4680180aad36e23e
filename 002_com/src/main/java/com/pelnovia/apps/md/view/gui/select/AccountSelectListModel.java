package com.pelnovia.apps.md.view.gui.select;

import com.zaltaria.pelnovia.model.Account;
import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.util.BasePropertyChangeReporter;

/**
 * A modeling class that can be used to hold state and data for account
 * selectors.  Views associated with a controller can register with the model
 * as a {@link java.beans.PropertyChangeListener} to get change events related to
 * items changing in the UI.
 */
public class AccountSelectListModel extends BasePropertyChangeReporter {

  /** Model for the table */
  private AccountSelectListTableModel _tableModel;

  /** Filter for the accounts that are displayed */
  private AccountFilter _accountFilter;

  /** A special display filter to allow for off-filter values to show up in list */
  private AccountFilter _specialDisplayFilter;

  /**
   * Starts in per-account mode; setMode changes it and fires "selModeChange" with the old and new
   * values.
   */
  private AccountSelectListMode _currentMode = AccountSelectListMode.MODE_ACCOUNT;

  /** By default, do not auto-select child accounts */
  private boolean _autoSelectChildAccounts = false;

  /**
   * Sets the table model associated with this model.
   *
   * @param tableModel Table model to set
   */
  void setTableModel(AccountSelectListTableModel tableModel) {
    // Stored without firing an event; getTooltip and updateAccountFilterAll read it, so it must be
    // set before rows are queried.
    _tableModel = tableModel;
  }


  AccountSelectListTableModel getTableModel() {
    return _tableModel;
  }


  /**
   * Sets the account filter associated with this model.  A change notification
   * event is fired once a new account filter is established.<P>
   *
   * An application should listen for filter change events in order to force
   * an action of some kind (such as setting a setting to force the change
   * to persist)
   *
   * @param accountFilter List to retrieve selection from
   */
  void setAccountFilter(AccountFilter accountFilter) {
    _accountFilter = accountFilter;
    // The old and new values are always false and true, so PropertyChangeSupport never drops the
    // event as unchanged; listeners must re-read the filter rather than use the event values.
    _eventNotify.firePropertyChange("filterChange", false, true);
  }


  /**
   * Retrieves the account filter associated with this model.  This object
   * is not guaranteed to be immutable.
   *
   * @return Account filter for this model
   */
  AccountFilter getAccountFilter() {
    return _accountFilter;
  }


  /**
   * Sets the special display filter associated with this model. This is a filter
   * associated with pre-selected items OUTSIDE of an active account filter which
   * should be highlighted in some special way.  A change notification event is
   * fired once the filter is set.
   *
   * @param accountFilter List to retrieve selection from
   */
  void setSpecialDisplayFilter(AccountFilter accountFilter) {
    _specialDisplayFilter = accountFilter;
    // Fires the same "filterChange" name as setAccountFilter, so listeners cannot tell which
    // filter changed.
    _eventNotify.firePropertyChange("filterChange", false, true);
  }


  /**
   * Retrieves the special display filter associated with this model.  This is
   * a filter associated with pre-selected items OUTSIDE of an active account
   * filter which should be highlighted in some special way.
   * Does not return a <code>copy</code> of this information.
   *
   * @return Special display filter for this model
   */
  AccountFilter getSpecialDisplayFilter() {
    return _specialDisplayFilter;
  }


  /**
   * Prepares the model for being no longer needed as a selector.  This
   * resets the filters and unlinks them from their account lists.
   */
  void cleanUp() {
    // release the filters...
    if (_accountFilter!=null) {
      // Reset happens before unlinking, and a null filter is skipped, so calling this twice is
      // harmless.
      _accountFilter.reset();
      // unlink the filter from any associated account list
      _accountFilter.setFullList(null);
    }

    // The special filter is released the same way as the main filter, independently, so either may
    // be null.
    if (_specialDisplayFilter!=null) {
      _specialDisplayFilter.reset();
      _specialDisplayFilter.setFullList(null);
    }

  }


  /**
   * Retrieves the tooltip to show for a specific row
   *
   * @param modelRow <B>MODEL</B> row index
   * @return Tooltip for that row
   */
  String getTooltip(int modelRow) {
    // Requires the table model to be set first; a null entry for the row gives no tooltip.
    AccountSelectListTableEntry entry = _tableModel.getEntry(modelRow);

    if (entry==null) {
      // Callers get null both for a missing entry and for an entry with no separate tooltip.
      return null;
    }

    return entry.getToolTip();
  }


  /**
   * This is called when a given {@link Account} in the list changes its selection
   *
   * @param account Account changed
   * @param isSelected TRUE means selected, FALSE means not
   */
  void fireSelectionChanged(Account account, boolean isSelected) {
    // The filter is updated before the event fires, so listeners see the new state.
    updateAccountFilter(account, isSelected);
    _eventNotify.firePropertyChange("selectionChange", false, true);
  }


  /**
   * This is called when every {@link Account} in the table model is selected
   */
  void fireSelectAll() {
    // The filter only changes in all-accounts mode, but "selectionChange" fires in every mode.
    updateAccountFilterAll();
    _eventNotify.firePropertyChange("selectionChange", false, true);
  }


  /**
   * This is called when any {@link Account} of a given {@link Account.AccountType}
   * changes its selection
   *
   * @param actType Account type changed
   * @param isSelected TRUE means selected, FALSE means not
   */
  void fireSelectionChanged(Account.AccountType actType, boolean isSelected) {
    updateAccountFilter(actType, isSelected);
    _eventNotify.firePropertyChange("selectionChange", false, true);
  }


  /**
   * If the filter is currently managing a list of accounts (i.e. it cares
   * about accounts), this will use the passed {@link Account} and selection
   * state to update the filter.
   *
   * @param account Account to update
   * @param isSelected TRUE means the Account is selected
   */
  void updateAccountFilter(Account account, boolean isSelected) {
    // With no filter the selection is not recorded, yet the caller still fires "selectionChange".
    if (_accountFilter==null) {
      // no filter to adjust...
      return;
    }

    if (isSelected) {
      // we set the state in the filter to being properly included...
      _accountFilter.include(account);
    } else {
      // we set the state in the filter to being properly excluded...
      _accountFilter.exclude(account);
    }
  }


  /**
   * If the filter is currently managing a list of AccountType's (i.e. it
   * cares about account type values), this will use the AccountType and
   * selection state to update the account type
   *
   * @param actType AccountType in question
   * @param isSelected TRUE means the AccountType is selected
   */
  void updateAccountFilter(Account.AccountType actType, boolean isSelected) {
    // Same rule as the per-account overload: no filter means a silent no-op.
    if (_accountFilter==null) {
      // no filter to adjust...
      return;
    }

    if (isSelected) {
      // we set the state in the filter to being properly included...
      _accountFilter.includeAllOfType(actType);
    } else {
      // we set the state in the filter to being properly excluded...
      _accountFilter.excludeAllOfType(actType);
    }
  }


  /**
   * In the "all accounts" mode, this includes every allowed account type in
   * the filter.  It performs very similar to
   * {@link #updateAccountFilter(Account.AccountType, boolean)} but for all types.
   */
  @SuppressWarnings({"RedundantIfStatement"})
  void updateAccountFilterAll() {
    // Both the table model and the filter are required; the table model itself is not used below.
    if (_tableModel==null || _accountFilter==null) {
      return;
    }

    // In any other mode this method leaves the filter unchanged.
    if (AccountSelectListMode.MODE_ALL_ACCOUNTS.equals(_currentMode)) {
      for (Account.AccountType type : _accountFilter.getAllowedTypes()) {
        _accountFilter.includeAllOfType(type);
      }

    }

  }


  /**
   * Sets the current selection mode for this view.  Intended to only be
   * called from this controller's view
   *
   * @param mode Selection mode
   */
  void setMode(AccountSelectListMode mode) {
    AccountSelectListMode oldMode = _currentMode;
    _currentMode = mode;
    // oldMode is captured before assignment so listeners receive the real previous mode; setting
    // the same mode fires no event.
    _eventNotify.firePropertyChange("selModeChange", oldMode, mode);
  }


  /**
   * Retrieves the current selection mode for this view.  Intended to only
   * be called from this controller's view
   *
   * @return Current selection mode
   */
  AccountSelectListMode getMode() {
    return _currentMode;
  }


  /**
   * Sets whether selecting an account also selects all child accounts under
   * that account as well.
   *
   * @param autoSelect TRUE means auto-select, FALSE means not
   */
  void setAutoSelectChildAccounts(boolean autoSelect) {
    // Only stored here; no event fires, so a view must query it when it needs it.
    _autoSelectChildAccounts = autoSelect;
  }


  /**
   * Returns whether selecting an account also selects all child accounts under
   * that account as well.
   *
   * @return TRUE means autoselect, FALSE means not
   */
  boolean getAutoSelectChildAccounts() {
    return _autoSelectChildAccounts;
  }
}
