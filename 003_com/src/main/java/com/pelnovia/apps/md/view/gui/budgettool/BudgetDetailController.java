/*
 * Drives budget bars over a BudgetBarModel, handing data and settings through to the model and
 * turning each bar's percentage into a color from the settings' under, warning and over limits.
 * Bar views are created lazily and cached by list index, so the cache must be cleared whenever the
 * model's bar list is rebuilt; loadFromTable and cleanUp both clear it. Reordering, removing,
 * saving settings and the settings dialog are no-ops here, and isNotFirst and isNotLast always
 * return false. loadFromTable turns the rows of a detail table into an ordered list of category
 * IDs and rebuilds the model's bars from it.
 */
package com.pelnovia.apps.md.view.gui.budgettool;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.BudgetItem;
import com.pelnovia.apps.md.view.gui.MDStrings;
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
     * Maps a bar's list index to its view; entries stay valid only while the model's bar list
     * keeps the same order.
     */
    private final Map<Integer, BudgetItemBarView> _viewCache = new HashMap<>();

    public BudgetDetailController(BudgetBarModel model, MDResourceProvider resources) {
        _model = model;
        _resources = resources;
    }

    @Override
    public void cleanUp() {
        // The cache is cleared before the model's data and settings are set to null, so no cached
        // view outlives them.
        clearViewCache();
        _model.setData(null);
        _model.setBudgetBarSettings(null);
    }

    @Override
    public void setData(AccountBook data) {
        _model.setData(data);
    }

    @Override
    public void setSettings(BudgetBarSettings settings) {
        _model.setBudgetBarSettings(settings);
    }

    @Override
    public AccountBook getData() {
        return _model.getData();
    }

    @Override
    public BudgetBarSettings getSettings() {
        return _model.getSettings();
    }

    @Override
    public void saveSettings() {
        // Do nothing
    }

    @Override
    public int getBarCount() {
        return _model.getBarList().size();
    }

    @Override
    public BudgetItemBarView getBarItem(int index) {

        // Boxes the index once so that the lookup and the store use the same map key.
        Integer key = index;
        BudgetItemBarView result = _viewCache.get(key);
        if (result != null) {
            return result;
        }

        // List.get throws on an index out of range, so null comes back only when the list itself
        // holds null at that position.
        BudgetItemBarModel model = _model.getBarList().get(index);
        if (model == null) {
            return null;
        }

        result = new BudgetItemBarView(model, this);
        _viewCache.put(key, result);
        return result;
    }

    @Override
    public int getBarLimit() {
        // The bar scale is the largest of the three limits and never less than 1000; with limits
        // 800, 1000 and 1200 it is 1200, and with all three below 1000 it stays 1000.
        int limit = Math.max(1000, _model.getSettings().getUnderLimit().getLimitInThousandths());
        limit = Math.max(limit, _model.getSettings().getWarningLimit().getLimitInThousandths());
        limit = Math.max(limit, _model.getSettings().getOverLimit().getLimitInThousandths());
        return limit;
    }

    @Override
    public Color getBarColor(double percentage, boolean incomeCategory) {

        // A percentage of 0.9 gives 900, which is compared with the limits stored in thousandths.
        int value = (int) Math.round(percentage * 1000);
        // Income is treated as a minimum only when the settings do not ask for income to be a
        // maximum.
        boolean useMinimum = incomeCategory && !_model.getSettings().getIncomeAsMaximum();

        // This check must come before any comparison: Double.MAX_VALUE times 1000 is infinity,
        // Math.round gives Long.MAX_VALUE, and the int cast yields -1, which would otherwise fall
        // below every limit.
        if (percentage == Double.MAX_VALUE) {
            if (useMinimum) {
                return _model.getSettings().getUnderLimit().getColor();
            }
            return _model.getSettings().getOverLimit().getColor();
        }

        // Based on the setting, either treat the 'Over Limit' as a
        // lower bound or upper bound.
        if (useMinimum) {
            // Inverted scale for income minimums: with an under limit of 800 and a warning limit
            // of 1000, a value of 750 gets the over color, 900 the warning color, and 1100 the
            // under color.
            if (value <= _model.getSettings().getUnderLimit().getLimitInThousandths()) {
                return _model.getSettings().getOverLimit().getColor();
            }
            if (value <= _model.getSettings().getWarningLimit().getLimitInThousandths()) {
                return _model.getSettings().getWarningLimit().getColor();
            }
            return _model.getSettings().getUnderLimit().getColor();

        }

        // Ordinary scale, checked from the top down: with a warning limit of 850 and an over limit
        // of 1000, a value of 900 gets the warning color and 1000 the over color.
        if (value >= _model.getSettings().getOverLimit().getLimitInThousandths()) {
            return _model.getSettings().getOverLimit().getColor();
        }
        if (value >= _model.getSettings().getWarningLimit().getLimitInThousandths()) {
            return _model.getSettings().getWarningLimit().getColor();
        }
        return _model.getSettings().getUnderLimit().getColor();

    }

    @Override
    public void recalculate() {
        _model.recalculate();
    }

    @Override
    public String getDateRangeSelection() {
        return _model.getDateRangeSelection();
    }

    @Override
    public void setDateRangeSelection(String dateRangeOption) {
        _model.setDateRangeSelection(dateRangeOption);
    }

    @Override
    public List<String> getDateRangeKeys() {
        return _model.getSettings().getDateRangeChoiceKeys();
    }

    public JFrame getFrame() {
        return null;
    }

    @Override
    public String getAccountName(int accountID) {

        // Returns an empty string both when there is no data and when the number matches no
        // account.
        AccountBook book = _model.getData();
        if (book != null) {
            Account acct = book.getAccountByNum(accountID);
            if (acct == null) {
                return "";
            }
            return acct.getAccountName();
        }
        return "";
    }


    @Override
    public boolean isAccountUsed(Account account) {
        return _model.isAccountUsed(account);
    }


    @Override
    public void showSettingsDialog() {
        // Do nothing
    }

    @Override
    public String getCategoryName(Account categoryAccount) {
        return _model.getCategoryDisplayName(categoryAccount, _model.getSettings().getShowFullCategoryName());
    }

    @Override
    public String getCategoryTooltip(Account categoryAccount) {

        // A tooltip is needed only when the label shows the short name, so it carries the full
        // name; otherwise null means no tooltip.
        if (!_model.getSettings().getShowFullCategoryName()) {
            return _model.getCategoryDisplayName(categoryAccount, true);
        }

        return null;
    }

    @Override
    public boolean isNotFirst(BudgetItemBarModel model) {
        return false;
    }

    @Override
    public boolean isNotLast(BudgetItemBarModel model) {
        return false;
    }

    @Override
    public void moveUp(BudgetItemBarModel model) {
        // Do nothing
    }

    @Override
    public void moveDown(BudgetItemBarModel model) {
        // Do nothing
    }

    @Override
    public void remove(BudgetItemBarModel model) {
        // Do nothing
    }

    @Override
    public MDStrings strings() {
        return _resources.strings();
    }

    @Override
    public String getStr(String resourceKey) {
        // Returns null when no resource provider was given.
        if (_resources != null) {
            return _resources.getStr(resourceKey);
        }
        return null;
    }

    @Override
    public Resources getResources() {
        return _resources.getResources();
    }

    @Override
    public Image getImage(String resourceKey) {
        if (_resources != null) {
            return _resources.getImage(resourceKey);
        }
        return null;
    }

    @Override
    public Icon getIcon(String iconPath) {
        if (_resources != null) {
            return _resources.getIcon(iconPath);
        }
        return null;
    }

    public void setFrame(JFrame topLevelFrame) {
        // Do nothing
    }

    void loadFromTable(BudgetDetailPanel.DetailTableModel tableModel) {
        int count = tableModel.getRowCount();
        // Builds one ID per table row in row order, so the model's bars line up with the table's
        // rows.
        List<String> categoryIds = new ArrayList<>(count);

        for (int row = 0; row < count; row++) {
            BudgetItem budgetItem = tableModel.getItemAtRow(row);
            if (budgetItem == null) {
                // Rows without an item or a transfer account still get the NO_CATEGORY_ID
                // placeholder, which keeps later positions aligned.
                categoryIds.add(BudgetBarModel.NO_CATEGORY_ID);
            }
            else {
                Account category = budgetItem.getTransferAccount();
                if (category == null) {
                    categoryIds.add(BudgetBarModel.NO_CATEGORY_ID);
                }
                else {
                    categoryIds.add(category.getUUID());
                }
            }
        }

        // Clear the stored category map
        getSettings().getCategoryMap().clear();

        // Now rebuild the entire list
        _model.rebuildData(categoryIds);
        // The rebuild changes which model each index holds, so views cached by index are dropped
        // and recreated on demand by getBarItem.
        clearViewCache();
    }

    void clearViewCache() {
        _viewCache.clear();
    }

}
