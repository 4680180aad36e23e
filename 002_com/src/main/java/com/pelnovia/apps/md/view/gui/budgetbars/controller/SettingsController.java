/*
 * Backs the budget bar settings dialog by reading and writing the editing BudgetBarSettings held
 * by a SettingsModel and by checking typed percentage limits before storing them. Resource lookups
 * and the account book come from the main budget bar controller. apply() calls the model's apply
 * and then asks the main controller to save, which BudgetBarController does only when it has an
 * account book.
 */
package com.pelnovia.apps.md.view.gui.budgetbars.controller;

import com.zaltaria.pelnovia.model.AccountBook;
import com.pelnovia.apps.md.view.gui.budgetbars.model.BudgetBarSettings;
import com.pelnovia.apps.md.view.gui.budgetbars.model.SettingsModel;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.apps.md.view.resources.Resources;

import java.awt.Image;

import javax.swing.Icon;

/**
 * The Controller class for the Budget Bar Settings view.
 *
 */
public class SettingsController
    implements
      MDResourceProvider {

  /**
   * Source of the editing settings that every accessor and validator reads and writes.
   */
  private final SettingsModel _model;
  /**
   * Receives saveSettings on apply and answers all resource and account book requests.
   */
  private final IBudgetBarController _mainController;

  /**
   * Constructor.
   *
   * @param model The model for the view
   * @param mainController The Controller for the main Budget Bar view that is valid when this view is valid.
   */
  public SettingsController(final SettingsModel model, final IBudgetBarController mainController) {
    _model = model;
    _mainController = mainController;
  }

  /*=================================================================================
   * General handlers not associated with an editable UI element
   *===============================================================================*/

  /**
   * Notify the model that the settings have been changed.
   */
  public void apply() {
    _model.apply();
    // Runs after the model's apply, so the save and redisplay see whatever that apply changed.
    _mainController.saveSettings();
  }

  /*=================================================================================
   * Handlers associated with an editable UI element
   *===============================================================================*/
  public boolean validateUnderLimit(final String userInput) {
    // Returns true when the input must be reverted and false once the new limit is stored;
    // unparsable text is marked for reversion at once and given a dummy 1.0 so the checks below
    // still run.
    boolean revert = false;
    double result;

    try {
      result = Double.parseDouble(userInput);
    } catch (final NumberFormatException error) {
      result = 1.0d; // just put down something
      revert = true;
    }
    // Converts a percentage to thousandths at one decimal: 85.5 gives round(8550) / 10.0 = 855,
    // and 12.34 gives 123.4, truncated to 123.
    final int limit = (int) (Math.round(result * 100.0) / 10.0);
    final int warnLimit= _model.getEditingSettings().getWarningLimit().getLimitInThousandths();
    final int overLimit = _model.getEditingSettings().getOverLimit().getLimitInThousandths();

    // Only 0 to 1000 percent (0 to 10000 thousandths) is accepted; NaN and infinities are
    // rejected.
    revert |= (result < 0) || (result > 1000.0) || Double.isInfinite(result) || Double.isNaN(result);
    // With a warning limit of 800, an input of 85 (850) is reverted.
    revert |= (limit > warnLimit) || (limit > (overLimit));
    if (!revert)
        {_model.getEditingSettings().getUnderLimit().setLimitInThousandths(limit);}
    return revert;

  }

  public boolean validateWarningLimit(final String userInput) {
    boolean revert = false;
    double result;

    try {
      result = Double.parseDouble(userInput);
    } catch (final NumberFormatException error) {
      result = 1.0d; // just put down something
      revert = true;
    }
    final int limit = (int) (Math.round(result * 100.0) / 10.0);
    // Accepting a warning limit also sets the under limit to half of it, truncated: input 80.1
    // gives 801 and an under limit of 400.
    final int underLimit = limit / 2;
    final int overLimit = _model.getEditingSettings().getOverLimit().getLimitInThousandths();

    revert |= (result < 0) || (result > 1000.0) || Double.isInfinite(result) || Double.isNaN(result);
    // With an over limit of 1000, an input of 120 (1200) is reverted.
    revert |= (limit < underLimit) || (limit > overLimit);
    if (!revert) {
      _model.getEditingSettings().getWarningLimit().setLimitInThousandths(limit);
      _model.getEditingSettings().getUnderLimit().setLimitInThousandths(underLimit);
    }
    return revert;
  }

  public boolean validateOverLimit(final String userInput) {
    boolean revert = false;
    double result;

    try {
      result = Double.parseDouble(userInput);
    } catch (final NumberFormatException error) {
      result = 1.0d; // just put down something
      revert = true;
    }
    final int limit = (int) (Math.round(result * 100.0) / 10.0);
    final int underLimit = _model.getEditingSettings().getUnderLimit().getLimitInThousandths();
    final int warnLimit = _model.getEditingSettings().getWarningLimit().getLimitInThousandths();

    revert |= (result < 0) || (result > 1000.0) || Double.isInfinite(result) || Double.isNaN(result);

    // The over limit must be at least both the warning and under limits; equal values pass.
    revert |= (limit < warnLimit) || (limit < underLimit);
    if (!revert)
        {_model.getEditingSettings().getOverLimit().setLimitInThousandths(limit);}
    return revert;
  }

  /*=================================================================================
   * Resource Provider Methods - forwards all calls to the main IResources Provider.
   *===============================================================================*/

  @Override
  public String getStr(final String resourceKey) {
    return _mainController.getStr(resourceKey);
  }

  @Override
  public Resources getResources() {
    return _mainController.getResources();
  }

  @Override
  public Image getImage(final String name) {
    return _mainController.getImage(name);
  }

  @Override
  public Icon getIcon(final String iconFile) {
    return _mainController.getIcon(iconFile);
  }

  public AccountBook getData() {
    return _mainController.getData();
  }

  /*=================================================================================
   * Accessors for the settings being edited.
   *===============================================================================*/

  public boolean getShowFullCategoryName() {
    return _model.getEditingSettings().getShowFullCategoryName();
  }

  public void setShowFullCategoryName(final boolean show) {
    _model.getEditingSettings().setShowFullCategoryName(show);
  }

  public boolean getAutoRollUpCategories() {
    return _model.getEditingSettings().getAutoRollUpCategories();
  }

  public void setAutoRollUpCategories(final boolean rollUp) {
    _model.getEditingSettings().setAutoRollUpCategories(rollUp);
  }

  /**
   * When this flag is false, BudgetBarController.getBarColor reverses the order for income bars,
   * so usage at or below the under limit shows the over colour.
   */
  public boolean getIncomeAsMaximum() {
    return _model.getEditingSettings().getIncomeAsMaximum();
  }

  public void setIncomeAsMaximum(final boolean rollUp) {
    _model.getEditingSettings().setIncomeAsMaximum(rollUp);
  }

  public BudgetBarSettings getSettings() {
    return _model.getEditingSettings();
  }

  /**
   * @return the highest limit to scale the bars against.
   */
  public int getBarLimit() {
    // Uses the editing settings: the largest of 1000 thousandths (100%) and the three limits, so
    // 500, 800 and 1200 give 1200.
    int limit = Math.max(1000, _model.getEditingSettings().getUnderLimit().getLimitInThousandths());

    limit = Math.max(limit, _model.getEditingSettings().getWarningLimit().getLimitInThousandths());
    limit = Math.max(limit, _model.getEditingSettings().getOverLimit().getLimitInThousandths());
    return limit;
  }

}
