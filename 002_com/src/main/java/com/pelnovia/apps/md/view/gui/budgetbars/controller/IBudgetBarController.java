/*
 * Declares what the budget bar views and actions ask of their controller: account book and
 * settings access, bar count, scale and colour, date range choice, category names and ordering,
 * and the settings dialog. Because it extends MDResourceProvider, any implementation also hands
 * out strings, images and icons.
 */
package com.pelnovia.apps.md.view.gui.budgetbars.controller;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.pelnovia.apps.md.view.gui.budgetbars.BudgetItemBarView;
import com.pelnovia.apps.md.view.gui.budgetbars.model.BudgetBarSettings;
import com.pelnovia.apps.md.view.gui.budgetbars.model.BudgetItemBarModel;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;

import java.awt.Color;
import java.util.List;

public interface IBudgetBarController extends MDResourceProvider {

  void cleanUp();

  void setData(AccountBook data);

  void setSettings(BudgetBarSettings settings);

  AccountBook getData();

  BudgetBarSettings getSettings();

  void saveSettings();

  int getBarCount();

  BudgetItemBarView getBarItem(int index);

  int getBarLimit();

  Color getBarColor(double percentage, boolean isIncome);

  void recalculate();

  String getDateRangeSelection();

  void setDateRangeSelection(String dateRangeOption);

  List<String> getDateRangeKeys();

  String getAccountName(int accountID);

  boolean isAccountUsed(Account account);

  void showSettingsDialog();

  String getCategoryName(Account categoryAccount);

  String getCategoryTooltip(Account categoryAccount);

  boolean isNotFirst(BudgetItemBarModel model);

  boolean isNotLast(BudgetItemBarModel model);

  /**
   * In BudgetBarController, moving swaps the model's index with its neighbour's in the settings'
   * category map and saves, while remove deletes the entry and rebuilds the bars.
   */
  void moveUp(BudgetItemBarModel model);

  void moveDown(BudgetItemBarModel model);

  void remove(BudgetItemBarModel model);
}
