/*
 * Supplies budget bars for a budget's detail table and delegates nearly all data, settings and
 * date-range calls to one shared BudgetBarModel. loadFromTable turns the table's rows into an
 * ordered list of category ids, and the model rebuilds its bar list from that list. getBarItem
 * then builds one view per bar index on first request and caches it. Bar colours come from
 * comparing a percentage, scaled to thousandths, against the under, warning and over limits in the
 * settings. The view cache has to be cleared whenever the bar list is rebuilt or the model is
 * emptied.
 */
package com.pelnovia.apps.md.view.gui.budgettool;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.BudgetItem;
import com.pelnovia.apps.md.view.gui.budgetbars.BudgetItemBarView;
import com.pelnovia.apps.md.view.gui.budgetbars.controller.IBudgetBarController;
import com.pelnovia.apps.md.view.gui.budgetbars.model.BudgetBarModel;
import com.pelnovia.apps.md.view.gui.budgetbars.model.BudgetBarSettings;
import com.pelnovia.apps.md.view.gui.budgetbars.model.BudgetItemBarModel;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.apps.md.view.resources.Resources;

import java.awt.Color;
import java.awt.Image;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JFrame;

public class BudgetDetailController implements IBudgetBarController {

  private final BudgetBarModel _model;
  private final MDResourceProvider _resources;
  
  /**
   * Keyed by bar index rather than by bar model, so an entry is only valid while the model's bar
   * list stays the same; cleanUp and loadFromTable clear it.
   */
  private final Map<Integer, BudgetItemBarView> _viewCache = new HashMap<Integer, BudgetItemBarView>();
  
  /**
   * 
   * @param model Budget Bar Model instance
   */
  public BudgetDetailController(final BudgetBarModel model, final MDResourceProvider resources) {
    _model = model;
    _resources = resources;
  }
  
  @Override
  public void cleanUp() {
    // Views are dropped before the model's data and settings are set to null, so no cached view is
    // left pointing at a model that has been emptied.
    clearViewCache();
    _model.setData(null);
    _model.setBudgetBarSettings(null);
  }
  
  @Override
  public void setData(final AccountBook data) {
    _model.setData(data);
  }
  
  @Override
  public void setSettings(final BudgetBarSettings settings) {
    _model.setBudgetBarSettings(settings);
  }
  
  @Override
  public AccountBook getData() { return _model.getData(); }
  
  @Override
  public BudgetBarSettings getSettings() { return _model.getSettings(); }
  
  @Override
  public void saveSettings() { 
  }
  
  @Override
  public int getBarCount() { return _model.getBarList().size(); }
  
  @Override
  public BudgetItemBarView getBarItem(final int index) { 
    // Views are cached per index so the same instance is returned each time.
    Integer key = index;
    BudgetItemBarView result = _viewCache.get(key);
    if (result != null) {
      return result; 
    }
    
    // No view yet, create a new instance.
    BudgetItemBarModel model = (BudgetItemBarModel) _model.getBarList().get(index);
    if (model == null) {
      return null; 
    }
    
    result = new BudgetItemBarView(model, this);
    _viewCache.put(key, result);
    return result; 
  }

  @Override
  public int getBarLimit() { 
    // The result is at least 1000 (a full budget) and otherwise the largest of the three limits;
    // with under 800, warning 900 and over 1200 it returns 1200.
    int limit = Math.max(1000, _model.getSettings().getUnderLimit().getLimitInThousandths()); // 1 is min
    limit = Math.max(limit, _model.getSettings().getWarningLimit().getLimitInThousandths());
    limit = Math.max(limit, _model.getSettings().getOverLimit().getLimitInThousandths());
    return limit;
  }

  @Override
  public Color getBarColor(final double percentage, final boolean incomeCategory) { 
    // The percentage is a fraction: 0.953 rounds to 953, which is then compared with limits kept
    // in thousandths.
    final int value = (int)Math.round(percentage*1000.0);
    // Income categories use the reversed minimum scale below unless the settings treat income as a
    // maximum.
    final boolean useMinimum = incomeCategory && !_model.getSettings().getIncomeAsMaximum();
    
    // This must be checked before any comparison, because rounding Double.MAX_VALUE to a long and
    // casting it to int gives -1, which would wrongly fall under every limit.
    if (percentage == Double.MAX_VALUE) {
      // Max value means bar with no top
      if (useMinimum) return _model.getSettings().getUnderLimit().getColor();
      return _model.getSettings().getOverLimit().getColor();
    }
    
    // On the reversed scale, low values are the bad case; with under 800 and warning 900, 750
    // gives the over colour, 850 the warning colour and 950 the under colour.
    if (useMinimum) {
      // This is an income category and we are doing minimums here, so reverse it.
      if (value <= _model.getSettings().getUnderLimit().getLimitInThousandths()) return _model.getSettings().getOverLimit().getColor();
      if (value <= _model.getSettings().getWarningLimit().getLimitInThousandths()) return _model.getSettings().getWarningLimit().getColor();
      return _model.getSettings().getUnderLimit().getColor();
    }
    // Regular handling.
    if (value >= _model.getSettings().getOverLimit().getLimitInThousandths()) return _model.getSettings().getOverLimit().getColor();
    if (value >= _model.getSettings().getWarningLimit().getLimitInThousandths()) return _model.getSettings().getWarningLimit().getColor();
    return _model.getSettings().getUnderLimit().getColor();
  }
  
  @Override
  public void recalculate() { _model.recalculate(); }
  
  @Override
  public String getDateRangeSelection() { return _model.getDateRangeSelection(); }
  
  @Override
  public void setDateRangeSelection(final String dateRangeOption) { _model.setDateRangeSelection(dateRangeOption); }
  
  @Override
  public List<String> getDateRangeKeys() { return _model.getSettings().getDateRangeChoiceKeys(); }
  
  public JFrame getFrame() { return null; }
  
  @Override
  public String getAccountName(final int accountID) { 
    // Returns an empty string, not null, when no book is loaded or the account number is not
    // found.
    String accountName = "";
    AccountBook book = _model.getData();
    if (book != null) {
      Account acct = book.getAccountByNum(accountID);
      if (acct == null) return accountName; // Not found.
      accountName = acct.getAccountName();
    }
    return accountName;
  }
  
  @Override
  public boolean isAccountUsed(final Account account) { return _model.isAccountUsed(account); }
  
  @Override
  public void showSettingsDialog() {
  }
  
  @Override
  public String getCategoryName(final Account categoryAccount) { return _model.getCategoryDisplayName(categoryAccount, _model.getSettings().getShowFullCategoryName()); }
  
  @Override
  public String getCategoryTooltip(final Account categoryAccount) {
    // A tooltip is given only when the label shows the short name; null is returned when the full
    // name is already visible.
    if (!_model.getSettings().getShowFullCategoryName()) {
      // Cram full category name into tooltip
      return _model.getCategoryDisplayName(categoryAccount, true);
    }
    return null;
  }
  
  @Override
  public boolean isNotFirst(final BudgetItemBarModel model) { 
    return false;
  }
  
  @Override
  public boolean isNotLast(final BudgetItemBarModel model) { 
    return false;
  }
  
  @Override
  public void moveUp(final BudgetItemBarModel model) {
  }
  
  @Override
  public void moveDown(final BudgetItemBarModel model) {
  }
  

  @Override
  public void remove(final BudgetItemBarModel model) {
  }

  @Override
  public String getStr(final String resourceKey) {
    // The string, image and icon lookups return null when the controller was built without a
    // resource provider.
    if (_resources != null) return _resources.getStr(resourceKey);
    return null;
  }

  @Override
  public Resources getResources() { return _resources.getResources(); }

  @Override
  public Image getImage(final String resourceKey) {
    if (_resources != null) return _resources.getImage(resourceKey);
    return null;
  }

  @Override
  public Icon getIcon(final String iconPath) {
    if (_resources != null) return _resources.getIcon(iconPath);
    return null;
  }
  
  public void setFrame(final JFrame topLevelFrame) { ; }
  
  /**
   * Adds exactly one id per row, in row order, so bar index i matches table row i; a row with no
   * item or no transfer account gets NO_CATEGORY_ID so later rows do not shift.
   */
  void loadFromTable(final BudgetDetailPanel.DetailTableModel tableModel) {
    int count = tableModel.getRowCount();
    List<String> categoryIds = new ArrayList<String>(count);
    for(int irow = 0; irow < count; irow++) {
      BudgetItem budgetItem = tableModel.getItemAtRow(irow);
      if (budgetItem == null) {
        categoryIds.add(BudgetBarModel.NO_CATEGORY_ID);
        continue;
      }
      Account category = budgetItem.getTransferAccount();
      if (category == null) {
        categoryIds.add(BudgetBarModel.NO_CATEGORY_ID);
        continue;
      }
      categoryIds.add(category.getUUID());
    }
    
    // Config and recalc.
    getSettings().getCategoryMap().clear(); // Clear it of any old vestiges.
    _model.rebuildData(categoryIds);
    // Cached views are indexed by the old bar list, so they must be dropped after the rebuild.
    clearViewCache();
  }
  
  void clearViewCache() { _viewCache.clear(); }

}
