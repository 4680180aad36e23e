package com.pelnovia.apps.md.view.gui.budgetbars.controller;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.FullAccountList;
import com.pelnovia.apps.md.view.gui.budgetbars.BudgetItemBarView;
import com.pelnovia.apps.md.view.gui.budgetbars.SettingsDialog;
import com.pelnovia.apps.md.view.gui.budgetbars.model.BudgetBarModel;
import com.pelnovia.apps.md.view.gui.budgetbars.model.BudgetBarSettings;
import com.pelnovia.apps.md.view.gui.budgetbars.model.BudgetItemBarModel;
import com.pelnovia.apps.md.view.gui.homepage.BudgetBarsView;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.apps.md.view.resources.Resources;
import com.pelnovia.awt.AwtUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;

/**
 * The Controller class for the main Budget Bar View.
 *
 */
public class BudgetBarController implements IBudgetBarController {
  private final BudgetBarModel       _model;
  private final BudgetBarsView       _view;
  private final MDResourceProvider   _resources;

  /**
   * Main Constructor.
   *
   * @param model - The BudgetBarModel for this controller
   * @param resources - The resources provider for this view
   * @param view - The view for this controller.
   */
  public BudgetBarController(BudgetBarModel model, final MDResourceProvider resources, final BudgetBarsView view) {
    _model = model;
    _view = view;
    _resources = resources;
  }

  /**
   * Can do a little clean up prior to this class being destroyed.
   *
   * @see com.pelnovia.apps.md.view.gui.budgetbars.controller.IBudgetBarController#cleanUp()
   */
  @Override
  public void cleanUp() {
    _model.setData(null);
    _model.setBudgetBarSettings(null);
  }

  /**
   * Set us up with a new account book.
   *
   * @param data  The new account book
   */
  @Override
  public void setData(final AccountBook data) {
    _model.setData(data);
  }

  /**
   * Set us up with new settings.
   *
   * @param settings  The new settings
   */
  @Override
  public void setSettings(final BudgetBarSettings settings) {
    // Settings must be installed before rebuildData, which reads the selected category ids passed
    // in from the same object.
    _model.setBudgetBarSettings(settings);
    // Note: this will recalculate the transactions and notify all the above bars of the change too.
    _model.rebuildData(settings.getSelectedCategoryIds());
    if (_view != null)
      _view.refresh();
  }

  /**
   * Get the current account book
   *
   * @return the current account book
   */
  @Override
  public AccountBook getData() {
    return _model.getData();
  }

  /**
   * Get the Settings for this view
   *
   * @return the current settings object
   */
  @Override
  public BudgetBarSettings getSettings() {
    return _model.getSettings();
  }

  /**
   * Save the settings and redisplay the panel
   */
  @Override
  public void saveSettings() {
    final AccountBook book = getData();

    if (book != null) {
      // save the data..
      final BudgetBarSettings updatedSettings = _model.getSettings();
      // The settings are written into the book before setSettings rebuilds the bars, so the
      // rebuild and the saved copy agree.
      updatedSettings.saveToSettings(book);
      setSettings(updatedSettings);
      // Marking the root account modified makes the book register the change so the saved settings
      // get persisted.
      book.notifyAccountModified(book.getRootAccount());
      _model.notifyAllListeners();
    }
  }

  /**
   * Get the number of bars to be displayed in this view.
   */
  @Override
  public int getBarCount() {
    return _model.getBarList().size();
  }

  /**
   * Get the BudgetItem view for the supplied index.
   *
   * @param index The index into the list of BudgetItemBars.
   * @return The BudgetItem view for the supplied index.
   */
  @Override
  public BudgetItemBarView getBarItem(final int index) {
    // The index must be within the bar list; List.get throws rather than returning null when it is
    // out of range.
    final BudgetItemBarModel model = _model.getBarList().get(index);

    if (model == null) {
      return null;
    }
    return new BudgetItemBarView(model, this);
  }

  /**
   * @return the highest limit to scale the bars against.
   */
  @Override
  public int getBarLimit() {
    // The floor of 1000 thousandths keeps the scale at least 100% even when every configured limit
    // is lower.
    int limit = Math.max(1000, _model.getSettings().getUnderLimit().getLimitInThousandths());

    limit = Math.max(limit, _model.getSettings().getWarningLimit().getLimitInThousandths());
    limit = Math.max(limit, _model.getSettings().getOverLimit().getLimitInThousandths());
    return limit;
  }

  /**
   * Given a percentage of the budget used, return the appropriate bar color.
   *
   * @param percentage  fraction of the budget used (eg; 0.25 == 25%) ==> 1.0 means 100%
   * @param isIncome    true if this is for an income account
   * @return the appropriate color
   */
  @Override
  public Color getBarColor(final double percentage, final boolean isIncome) {
    // convert to thousandths...
    int value = (int) Math.round(percentage * 1000.0);
    // see if we switch the min/max definitions...
    final boolean useMinimum = isIncome && !_model.getSettings().getIncomeAsMaximum();

    // Double.MAX_VALUE marks spending against a zero budget; it short-circuits before the int
    // conversion above would clamp it.
    if (percentage == Double.MAX_VALUE){
      return useMinimum == true ? _model.getSettings().getUnderLimit().getColor() : _model.getSettings().getOverLimit().getColor();
    }
    
    // For income treated as a minimum the thresholds invert: staying at or under the under-limit
    // shows the over colour, and exceeding the warning limit shows the under colour.
    if (useMinimum) {
      if (value <= _model.getSettings().getUnderLimit().getLimitInThousandths())
        return _model.getSettings().getOverLimit().getColor();
      if (value <= _model.getSettings().getWarningLimit().getLimitInThousandths())
        return _model.getSettings().getWarningLimit().getColor();
      return _model.getSettings().getUnderLimit().getColor();
    }
    // Checks run from highest threshold down so a value past several limits takes the most severe
    // colour; e.g. 0.95 gives 950, which lands on warning when warning is 900 and over is 1000.
    if (value >= _model.getSettings().getOverLimit().getLimitInThousandths())
      return _model.getSettings().getOverLimit().getColor();
    if (value >= _model.getSettings().getWarningLimit().getLimitInThousandths())
      return _model.getSettings().getWarningLimit().getColor();
    return _model.getSettings().getUnderLimit().getColor();
  }

  /**
   * Recalculate the amount each bar is filled.
   */
  @Override
  public void recalculate() {
    _model.recalculate();
  }

  /**
   * Get the date range selection.
   *
   * @return string representation of the date range option for filtering transactions
   */
  @Override
  public String getDateRangeSelection() {
    return _model.getDateRangeSelection();
  }

  @Override
  public void setDateRangeSelection(final String dateRangeOption) {
    _model.setDateRangeSelection(dateRangeOption);
  }

  @Override
  public List<String> getDateRangeKeys() {
    return _model.getSettings().getDateRangeChoiceKeys();
  }

  /**
   * Given an account index, return the account name or an empty string
   * if the account cannot be found in the account book.
   */
  @Override
  public String getAccountName(final int accountID) {
    final AccountBook book = _model.getData();

    if (book != null) {
      // Returns an empty string both when no book is loaded and when no account has this number.
      final Account acct = book.getAccountByNum(accountID);
      if (acct == null) {
        return "";
      }
      return acct.getAccountName();
    }
    return "";
  }

  /**
   * Returns true if an account is being used by the budget bars plugin
   */
  @Override
  public boolean isAccountUsed(final Account account) {
    return _model.isAccountUsed(account);
  }

  /*=================================================================================
   * Event Handlers
   *===============================================================================*/

  /**
   * Display the Settings Dialog.
   */
  @Override
  public void showSettingsDialog() {
    final AccountBook data = getData();
    // Filter the full set of Accounts to only the Income and Expense categories.
    final AccountFilter categoryFilter = new AccountFilter("all_categories");

    categoryFilter.addAllowedType(Account.AccountType.INCOME);
    categoryFilter.addAllowedType(Account.AccountType.EXPENSE);
    // Only INCOME and EXPENSE accounts pass the filter, so the dialog offers categories only.
    final FullAccountList fullCategoryList = new FullAccountList(data, categoryFilter, true);
    categoryFilter.setFullList(fullCategoryList);
    // Now display the settings dialog with just the Category Accounts to select from.
    Component parent = null;
    if ((_view != null) && (_view.getView() != null)) {
      parent = _view.getView();
    }
    // The dialog is given the current settings object, and loadData runs on every showing so it
    // reflects any changes since the last time.
    final SettingsDialog dialog = new SettingsDialog(_model.getSettings().getMDGUI(), AwtUtil.getFrame(parent), this, data, getSettings(), categoryFilter);
    // since we need to reload the settings with each showing...
    dialog.loadData();
    // Restore the last saved Settings dialog size and location, if any
    final Point location = _model.getSettings().getSettingsDialogSavedLocation();
    final Dimension size = _model.getSettings().getSettingsDialogSavedSize();

    // A saved position is applied only when both location and size were stored; otherwise the
    // dialog centres on the parent, or the screen if there is none.
    if ((location != null) && (size != null)) {
      dialog.setLocation(location);
      dialog.setSize(size);
    } else {
      dialog.setLocationRelativeTo(parent);
    }
    
    dialog.setVisible(true);
  }

  /**
   * The category name to display in the View.
   *
   * @param categoryAccount the category account
   */
  @Override
  public String getCategoryName(final Account categoryAccount) {
    return _model.getCategoryDisplayName(categoryAccount, _model.getSettings().getShowFullCategoryName());
  }

  /**
   * Tooltip for the category's bar - only provides full category name when full category name is not already displayed in the bar.
   */
  @Override
  public String getCategoryTooltip(final Account categoryAccount) {
    // The tooltip carries the full name only when the bar shows the short name; returning null
    // suppresses the tooltip.
    if (!_model.getSettings().getShowFullCategoryName()) {
      return _model.getCategoryDisplayName(categoryAccount, true);
    }
    return null;
  }

  /**
   * Returns true if there is a BudgetItemBarModel object for a category that is sorted
   * before the category associated with the "model" param and model is therefore not the
   * "first" category on the list.
   *
   * @param model model is the budget bar for the category being tested
   * @return true if there's a budget bar displayed for a category that is earlier in the list
   */
  @Override
  public boolean isNotFirst(final BudgetItemBarModel model) {

    final Account catAccount = model.getCategoryAccount();
    String categoryId;
    int displayIndex;

    // Bars with no category account get an id built from their negated index purely for the error
    // message.
    if (catAccount != null) {
      categoryId = catAccount.getUUID();
      displayIndex = _model.getSettings().getCategoryOrderIndex(categoryId);
    } else {
      categoryId = String.valueOf(-model.getIndex());
      displayIndex = -1;
    }
    // Order comes from the settings' category order index, not from position in the bar list; bars
    // whose category has no index are ignored.
    if ((displayIndex >= 0) && (catAccount != null)) {
      for (final BudgetItemBarModel barModel : _model.getBarList()) {

        if (barModel != null && !barModel.equals(model)) {

          final Account searchAccount = barModel.getCategoryAccount();
          if (searchAccount == null)
            {continue;}
          final String searchCat = searchAccount.getUUID();
          final int searchIndex = _model.getSettings().getCategoryOrderIndex(searchCat);
          if ((searchIndex >= 0) && (searchIndex < displayIndex)) {
            return true;
          }
        }
      }
    } else {
      // An unknown category answers true so the move control stays enabled rather than hiding it.
      System.err.println("Budget Bars isNotFirst() error: category not found: " + categoryId);
      return true;
    }
    return false;
  }

  /**
   * Returns true if there is a BudgetItemBarModel object for a category that is sorted
   * after the category associated with the "model" param and model is therefore not the
   * "last" category on the list.
   *
   * @param model model is the budget bar for the category being tested
   * @return true if there's a budget bar displayed for a category that is later in the list
   */
  @Override
  public boolean isNotLast(final BudgetItemBarModel model) {

    final Account catAccount = model.getCategoryAccount();
    String categoryId;
    int displayIndex;

    if (catAccount != null) {
      categoryId = catAccount.getUUID();
      displayIndex = _model.getSettings().getCategoryOrderIndex(categoryId);
    } else {
      categoryId = String.valueOf(-model.getIndex());
      displayIndex = -1;
    }
    if ((displayIndex >= 0) && (catAccount != null)) {
      for (final BudgetItemBarModel barModel : _model.getBarList()) {

        if (barModel != null && !barModel.equals(model)) {

          final Account searchAccount = barModel.getCategoryAccount();
          if (searchAccount == null)
            {continue;}
          final String searchCat = searchAccount.getUUID();
          final int searchIndex = _model.getSettings().getCategoryOrderIndex(searchCat);
          // Mirrors isNotFirst with the comparison reversed.
          if ((searchIndex >= 0) && (searchIndex > displayIndex)) {
            return true;
          }
        }
      }
    } else {
      System.err.println("Budget Bars isNotLast() error: category not found: " + categoryId);
      return true;
    }
    return false;
  }

  /**
   * Event handler for moving a budget bar up the list, within the UI and relative to other budget bars.
   *
   * @param model model is the budget bar that is to be moved
   */
  @Override
  public void moveUp(final BudgetItemBarModel model) {

    // get the index of the budget bar being moved
    final int existingIndex = model.getIndex();

    // Indices are positions in the settings category map, so the swap key must be one lower and
    // non-negative.
    if (existingIndex <= 0)
      {return;} // can't move to before the 0th position
    final Integer key = existingIndex;
    final Integer swapKey = existingIndex - 1;
    final Map<Integer, String> categoryMap = _model.getSettings().getCategoryMap();

    swapItems(model, key, swapKey, categoryMap);
  }

  /**
   * Event handler for moving a budget bar down the list, within the UI and relative to other budget bars.
   *
   * @param model model is the budget bar that is to be moved
   */
  @Override
  public void moveDown(final BudgetItemBarModel model) {

    // get the index of the budget bar being moved
    final int existingIndex = model.getIndex();
    // Only the upper bound is checked here; when the bar is last the swap key has no map entry and
    // swapItems reports the failure.
    if (existingIndex >= _model.getSettings().getSelectedCategoryIds().size())
        {return;} // cannot move beyond the length of the list
    final Integer key = existingIndex;
    final Integer swapKey = existingIndex + 1;
    final Map<Integer, String> categoryMap = _model.getSettings().getCategoryMap();

    swapItems(model, key, swapKey, categoryMap);
  }

  /**
   * Event handler for removing a budget bar from the list.
   * The selected category will be removed from both the displayed list as well as the
   * associated categoryMap which controls persistence of the list.
   *
   * @param model model is the budget bar that is to be removed
   */
  @Override
  public void remove(final BudgetItemBarModel model) {

    // get the index of the budget bar being removed
    final int existingIndex = model.getIndex();

    if (existingIndex >= _model.getSettings().getSelectedCategoryIds().size())
        {return;} // index is beyond the length of the list
    final int key = existingIndex;
    final Map<Integer, String> categoryMap = _model.getSettings().getCategoryMap();

    // The map is keyed by position, so removal leaves a gap; categoryListUpdated is then relied on
    // to rebuild the selection before the bar list is reloaded.
    if (!categoryMap.containsKey(key))
        {return;}  // just in case the item and its categoryMap entry have become unsychronized
    categoryMap.remove(key);

    // Settings are saved first so the rebuild below sees the category list without the removed
    // entry.
    saveSettings();
    _model.getSettings().categoryListUpdated();
    // need to reload the budget bar list in the current view
    _model.rebuildData(_model.getSettings().getSelectedCategoryIds());
  }

  /**
   * Reusable method for UI action operation that re-orders items in the budget bar list.
   *
   * @param model
   * @param key
   * @param swapKey
   * @param categoryMap
   */
  private void swapItems(final BudgetItemBarModel model, final Integer key, final Integer swapKey, final Map<Integer, String> categoryMap) {

    // get the categoryIDs of the key and the swapKey positions in the Map.
    final String sourceCategoryId = categoryMap.get(key);
    final String targetCategoryId = categoryMap.get(swapKey);
    // swap the index on the two categoryIDs
    if ((sourceCategoryId != null) && (targetCategoryId != null)) {
      // The partner bar is looked up before the map changes, so a failed lookup leaves the order
      // untouched.
      final BudgetItemBarModel swapModel = _model.getBarForCategoryId(targetCategoryId);
      if (swapModel == null) {
        System.err.println("Budget Bars plugin could not find bar for category ID: " + targetCategoryId);
        return;
      }
      // Both map entries and both bar indices are swapped together so the stored order and the
      // displayed bars stay matched.
      categoryMap.put(key, categoryMap.get(swapKey));
      swapModel.setIndex(key);
      categoryMap.put(swapKey, sourceCategoryId);
      model.setIndex(swapKey);

      saveSettings();
      _model.getSettings().categoryListUpdated();
      // No need to reload the budget bar list in the current view, since nothing has been removed
    } else {
      System.err.println("Budget Bars plugin could not change order of bars.");
    }
  }

  /*=================================================================================
   * Resource Provider Routines
   *===============================================================================*/

  @Override
  public String getStr(final String key) {
    if (_resources != null)
      {return _resources.getStr(key);}
    return null;
  }

  @Override
  public Resources getResources() {
    // Unlike the other resource methods this one has no null check on the provider.
    return _resources.getResources();
  }

  @Override
  public Image getImage(final String image) {
    if (_resources != null)
      {return _resources.getImage(image);}
    return null;
  }

  @Override
  public Icon getIcon(final String icon) {
    if (_resources != null)
      {return _resources.getIcon(icon);}
    return null;
  }
}
