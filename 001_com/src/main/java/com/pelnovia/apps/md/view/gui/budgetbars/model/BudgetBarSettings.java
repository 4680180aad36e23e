/*
 * Holds the budget-bar screen settings: the budget key, the date range option and the interval
 * derived from it, the ordered category ids, three limit objects, display flags and the
 * settings-dialog geometry. Setters fire property changes through the inherited _eventNotify
 * unless notifications are suspended. The budget, category, limit and flag state is serialized as
 * a StreamTable string in the root account parameter "budgetBar" by saveToSettings and read back
 * by loadFromSettings. The date range and dialog geometry go to GUI preferences instead. The copy
 * constructor makes an editing snapshot via copyTo, and copyTo later pushes that snapshot back
 * into the live instance.
 */
package com.pelnovia.apps.md.view.gui.budgetbars.model;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.Budget;
import com.zaltaria.pelnovia.model.BudgetItem;
import com.zaltaria.pelnovia.model.BudgetList;
import com.zaltaria.pelnovia.model.DateRange;
import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StringEncodingException;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.time.DateRangeOption;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.util.BasePropertyChangeReporter;

import java.awt.Dimension;
import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * <p/>
 * Holder for settings of the budgetbars screen.
 * <p/>
 * The settings consist of: <ul> <li>selected budget</li> <li>date range of dates
 * for a budget period</li> <li>list of selected categories</li> <li>the setting
 * for showing the full category name</li> <li>auto rollup setting for
 * categories</li> <li>the setting for which value to use as the maximum bar
 * value</li> <li>settings for the under budget limit</li> <li>settings for the
 * warning limit</li> <li>settings for the over budget limit</li> </ul>
 * <p/>
 * This object is used directly by the BudgetBarDisplayScreen as its current
 * settings, and the settings dialog uses them as a template what to edit.
 */
public class BudgetBarSettings extends BasePropertyChangeReporter {
    /**
     * The selected option; _displayInterval is derived from it and must be rebuilt through
     * buildDateRangeFromOption whenever this changes.
     */
    private DateRangeOption _dateRangeType;
    private Point _settingsDlgLocation = null;
    private Dimension _settingsDlgSize = null;
    private DateRange _displayInterval;
    private String _budgetKey;
    private boolean _showFullCategoryName;
    private boolean _autoRollUpCategories;
    private boolean _incomeAsMaximum;
    /**
     * Key is the display order index and value is the category UUID; the TreeMap keeps keys
     * ascending, so values() yields categories in display order.
     */
    private final Map<Integer, String> _categoryIds = new TreeMap<Integer, String>();
    private final BudgetLimit _underLimit;
    private final BudgetLimit _warnLimit;
    private final BudgetLimit _overLimit;
    private final List<String> _dateRangeKeys = new ArrayList<String>();
    /**
     * Cleared by suspendNotifications(true); while false, setters change state without firing
     * property changes.
     */
    private boolean _fireNotifications = true;
    private final PelnoviaGUI _mdGui;
    /**
     * Cached once at construction, so a later preference change is not seen by an existing
     * instance.
     */
    private final char _decimalChar;
    /**
     * When true, writes to preferences and to the book are skipped, but in-memory state still
     * changes.
     */
    private final boolean _readOnly;

    // first constructor for the real singleton instance
    public BudgetBarSettings(PelnoviaGUI mdGui, boolean readOnly) {
        _mdGui = mdGui;

        // cache the decimal point character from preferences
        if (_mdGui != null) {
            _decimalChar = _mdGui.getPreferences().getDecimalChar();
        } else {
            _decimalChar = '.';
        }

        _readOnly = readOnly;
        // The limits must exist before setDefaults runs below, because it calls setDefaults on
        // each one; they share _eventNotify, so their changes reach this object's listeners.
        _underLimit = new BudgetLimit(BudgetLimitType.UNDER, _eventNotify);
        _warnLimit = new BudgetLimit(BudgetLimitType.WARNING, _eventNotify);
        _overLimit = new BudgetLimit(BudgetLimitType.OVER, _eventNotify);

        loadChoiceList();
        // Runs after _mdGui is assigned, since it reads the date range and dialog geometry from
        // preferences when a GUI is present.
        setDefaults();
    }

    // second constructor for the singleton used in the settings dialog
    // it works with a snapshot and notifies of changed settings that can be
    // used later to re-sync with the real singleton instance
    public BudgetBarSettings(BudgetBarSettings other) {
        _mdGui = other._mdGui;
        _decimalChar = other._decimalChar;
        _readOnly = other._readOnly;

        _underLimit = new BudgetLimit(BudgetLimitType.UNDER, _eventNotify);
        _warnLimit = new BudgetLimit(BudgetLimitType.WARNING, _eventNotify);
        _overLimit = new BudgetLimit(BudgetLimitType.OVER, _eventNotify);

        // copyTo goes through the setters, but no listener can be registered on this new object
        // yet. setDefaults is not called, so the dialog location and size stay null in the
        // snapshot.
        other.copyTo(this);

        // Built after the copy; the choice keys do not depend on the copied state.
        loadChoiceList();
    }

    /**
     * Copies the date range first, which also recomputes the target's interval and stores the key
     * in preferences unless the target is read-only. Limits are copied through their serialized
     * string form. Categories go as a map, so the source's order keys, gaps included, are kept.
     * Dialog geometry is not copied.
     */
    public final void copyTo(BudgetBarSettings target) {
        target.setDateRangeOption(getDateRangeOption());
        target.setBudgetKey(getBudgetKey());

        target.getUnderLimit().loadFromSettings(BudgetLimitType.UNDER, _underLimit.saveToSettings());
        target.getWarningLimit().loadFromSettings(BudgetLimitType.WARNING, _warnLimit.saveToSettings());
        target.getOverLimit().loadFromSettings(BudgetLimitType.OVER, _overLimit.saveToSettings());

        target.setSelectedCategoryIds(_categoryIds);
        target.setShowFullCategoryName(_showFullCategoryName);
        target.setAutoRollUpCategories(_autoRollUpCategories);
        target.setIncomeAsMaximum(_incomeAsMaximum);
    }

    public PelnoviaGUI getMDGUI() {
        return _mdGui;
    }

    String getBudgetKey() {
        return _budgetKey;
    }

    public void setBudgetKey(String newSelectedBudgetKey) {
        String old = _budgetKey;
        _budgetKey = newSelectedBudgetKey;
        if (_fireNotifications) {
            _eventNotify.firePropertyChange("selectedBudget", old, newSelectedBudgetKey);
        }
    }

    DateRange getDateRange() {
        return _displayInterval;
    }

    String getDateRangeOption() {
        // Returns the resource key rather than the enum, which is the form setDateRangeOption and
        // the choice list use.
        return _dateRangeType.getResourceKey();
    }

    public Point getSettingsDialogSavedLocation() {
        return _settingsDlgLocation;
    }

    public Dimension getSettingsDialogSavedSize() {
        return _settingsDlgSize;
    }

    public boolean getShowFullCategoryName() {
        return _showFullCategoryName;
    }

    public void setShowFullCategoryName(boolean showFullCategoryName) {
        boolean old = _showFullCategoryName;
        _showFullCategoryName = showFullCategoryName;
        if (_fireNotifications) {
            _eventNotify.firePropertyChange("showFullName", old, showFullCategoryName);
        }
    }

    public boolean getAutoRollUpCategories() {
        return true;
    }

    public void setAutoRollUpCategories(boolean autoRollUp) {
        boolean old = _autoRollUpCategories;
        _autoRollUpCategories = autoRollUp;
        if (_fireNotifications) {
            _eventNotify.firePropertyChange("autoRollUp", old, autoRollUp);
        }
    }

    public boolean getIncomeAsMaximum() {
        return _incomeAsMaximum;
    }

    public void setIncomeAsMaximum(boolean incomeAsMaximum) {
        boolean old = _incomeAsMaximum;
        _incomeAsMaximum = incomeAsMaximum;
        if (_fireNotifications) {
            _eventNotify.firePropertyChange("incomeAsMax", old, incomeAsMaximum);
        }
    }

    /**
     * Fires no property change; listeners must read getDateRange again after calling this.
     */
    void setDateRangeOption(String dateRangeOption) {
        _dateRangeType = DateRangeOption.fromKey(dateRangeOption);
        buildDateRangeFromOption();
        saveDateRangeToPreferences();
    }

    public void saveSettingsDialogPosition(Point location, Dimension size) {
        if (_readOnly) {
            return;
        }

        // Cleared first, so a null argument forgets previously cached geometry instead of keeping
        // it.
        _settingsDlgLocation = null;
        _settingsDlgSize = null;

        if (_mdGui != null) {
            if (location != null) {
                // Copied so the caller's mutable Point and Dimension are not shared with these
                // fields.
                _settingsDlgLocation = new Point(location.x, location.y);
                _mdGui.getPreferences().setXYSetting("gui.budgetbars_settings_location",
                                                     location);
            }

            if (size != null) {
                _settingsDlgSize = new Dimension(size.width, size.height);
                _mdGui.getPreferences().setSizeSetting("gui.budgetbars_settings_size",
                                                       size);
            }
        }
    }

    public List<String> getSelectedCategoryIds() {
        // A new list in display order; changing it does not affect these settings.
        return new ArrayList<String>(_categoryIds.values());
    }

    /**
     * Keeps the earlier relative order of categories that stay and appends new ones in the given
     * order. For example, with current [A,B,C] and new [C,D,A], C gets key 2, D gets key 3 and A
     * gets key 0, which renumbers to A,C,D. Ids missing from the new list are dropped.
     */
    void setSelectedCategoryIds(List<String> newCategoryList) {
        // in order to remember the user's manual sorting
        // get the current category ids
        List<String> currentCategories = new ArrayList<String>(_categoryIds.values());

        // New entries start after every existing position, so they can never collide with keys
        // reused for retained categories.
        int orderIndex = currentCategories.size();

        Map<Integer, String> newCategoryIds = new TreeMap<Integer, String>();

        // add to this map in ordering based on the given parameter array of ids
        for (String newCategoryId : newCategoryList) {
            // indexOf gives the position in the ordered values, not the old map key, which still
            // preserves relative order when the keys had gaps.
            if (currentCategories.contains(newCategoryId)) {
                // add existing categories using the previous sort index
                int existingIndex = currentCategories.indexOf(newCategoryId);
                // A repeated existing id maps to the same key and is stored once; a repeated new
                // id gets two keys and appears twice.
                newCategoryIds.put(existingIndex, newCategoryId);
            } else if (StringUtils.isAllNumber(newCategoryId, true) &&
                       newCategoryId.startsWith("-")) {
                // handle expansion of an entire category when it's been
                // given as a negative account type value
                Account.AccountType catType = Account.AccountType
                        .typeForCode(-1 * Integer.parseInt(newCategoryId));
                // A value such as "-5" selects every account of the type whose code is 5; this
                // needs a non-null _mdGui and its current book.
                List<Account> accountsOfType = AccountUtil.allMatchesForSearch(_mdGui.getCurrentBook(),
                                                                               AccountUtil
                                                                                       .getFilterForType(catType));
                for (Account account : accountsOfType) {
                    // Expanded accounts are appended in the order the search returns them.
                    newCategoryIds.put(orderIndex, account.getUUID());
                    orderIndex++;
                }
            } else {
                // new category not in the previous set, place it at the end
                newCategoryIds.put(orderIndex, newCategoryId);
                orderIndex++;
            }
        }

        // in order to remove the gaps in between the order indexes
        // remap the tree of category id's to a range starting at zero
        _categoryIds.clear();
        // Renumbers to 0..n-1, so after this method the keys are contiguous.
        orderIndex = 0;
        for (String categoryId : newCategoryIds.values()) {
            _categoryIds.put(orderIndex, categoryId);
            orderIndex++;
        }

        // Fires once after the whole rebuild rather than once per category.
        categoryListUpdated();
    }

    /**
     * Takes the map's keys as given, gaps included; copyTo relies on this to keep order keys
     * unchanged.
     */
    void setSelectedCategoryIds(Map<Integer, String> newCategoryList) {
        _categoryIds.clear();
        _categoryIds.putAll(newCategoryList);
        categoryListUpdated();
    }

    /**
     * Notify listeners the category list was updated in some way, either by
     * add/remove of categories or by custom ordering them with the up/down
     * buttons.
     */
    public void categoryListUpdated() {
        // The event carries no old or new value, so listeners must re-read the category list.
        if (_fireNotifications) {
            _eventNotify.firePropertyChange("budgetBarCatList", null, null);
        }
    }

    /**
     * Three cases: a missing parameter builds settings from the book's budgets and persists them,
     * an empty one resets to defaults, and anything else is parsed. Parsed values are assigned to
     * fields directly, so this object fires no property change for them. The date range is not
     * stored in the book and is left untouched.
     */
    public void loadFromSettings(AccountBook book) {
        if (!book.getRootAccount().doesParameterExist("budgetBar")) {
            // build initial setup from available data
            buildInitialSettings(book);
            return;
        }

        String settings = book.getRootAccount().getParameter("budgetBar");
        if (settings == null || settings.length() == 0) {
            // no settings - set defaults
            setDefaults();
            return;
        }

        try {
            StreamTable stream = new StreamTable();
            stream.readFrom(settings);
            // A missing budgetName gives an empty key, the same as the default.
            _budgetKey = stream.getStr("budgetName", "");

            // block to read in the category id list
            String[] catStrList = stream.getStrList("cats");
            _categoryIds.clear();
            int backupIndex = 0;
            // Entries are "index:uuid" as written by saveToSettings, while a bare "uuid" takes its
            // list position. For example, ["0:X","Y","5:Z"] gives 0:X, 1:Y, 5:Z. Entries with more
            // than two parts are skipped but still advance backupIndex.
            for (String catStr : catStrList) {
                String[] keyPair = catStr.split(":");
                if (keyPair.length == 1) {
                    _categoryIds.put(backupIndex, keyPair[0]);
                } else if (keyPair.length == 2) {
                    // Integer.valueOf needs a numeric prefix, and the catch below covers only
                    // StringEncodingException; a repeated index overwrites the earlier entry.
                    _categoryIds.put(Integer.valueOf(keyPair[0]), keyPair[1]);
                }
                backupIndex++;
            }

            String value = stream.getStr("underLimit", "");
            _underLimit.loadFromSettings(BudgetLimitType.UNDER, value);
            value = stream.getStr("warnLimit", "");
            _warnLimit.loadFromSettings(BudgetLimitType.WARNING, value);
            value = stream.getStr("overLimit", "");
            _overLimit.loadFromSettings(BudgetLimitType.OVER, value);

            _showFullCategoryName = stream.getBoolean("showFullCatName", false);
            // Defaults to true when absent, matching setDefaults.
            _autoRollUpCategories = stream.getBoolean("autoRollUp", true);
            _incomeAsMaximum = stream.getBoolean("incomeAsMax", false);
        } catch (StringEncodingException e) {
            System.err.println("Error loading settings for Budget Bar plugin, setting defaults.");
            // setDefaults also clears categories and resets the limits, discarding anything read
            // before the failure.
            setDefaults();
        }
    }

    public void saveToSettings(AccountBook book) {
        if (_readOnly) {
            return;
        }

        StreamTable stream = new StreamTable();
        stream.put("budgetName", _budgetKey);

        String[] catStrList = new String[_categoryIds.size()];

        int index = 0;
        for (Integer orderIndex : _categoryIds.keySet()) {
            String categoryID = _categoryIds.get(orderIndex);
            // Stored keys are preserved, so gaps in the order survive a save and load round trip.
            catStrList[index] = orderIndex.toString() + ":" + categoryID;
            index++;
        }
        stream.setField("cats", catStrList);

        stream.put("underLimit", _underLimit.saveToSettings());
        stream.put("warnLimit", _warnLimit.saveToSettings());
        stream.put("overLimit", _overLimit.saveToSettings());
        stream.put("showFullCatName", _showFullCategoryName);
        stream.put("autoRollUp", _autoRollUpCategories);
        stream.put("incomeAsMax", _incomeAsMaximum);
        String settings = stream.writeToString();
        // Stored on the root account, so the settings travel with the book rather than the user
        // preferences.
        book.getRootAccount().setParameter("budgetBar", settings);
    }

    public List<String> getDateRangeChoiceKeys() {
        return _dateRangeKeys;
    }

    public BudgetLimit getUnderLimit() {
        return _underLimit;
    }

    public BudgetLimit getWarningLimit() {
        return _warnLimit;
    }

    public BudgetLimit getOverLimit() {
        return _overLimit;
    }

    public char getDecimalChar() {
        return _decimalChar;
    }

    void suspendNotifications(boolean suspend) {
        // Also applied to all three limits; apply in SettingsModel brackets copyTo with true and
        // then false so the live settings fire no events while being overwritten.
        _fireNotifications = !suspend;
        _underLimit.suspendNotifications(suspend);
        _warnLimit.suspendNotifications(suspend);
        _overLimit.suspendNotifications(suspend);
    }

    /**
     * A linear scan returning the map key, which can differ from the list position when keys have
     * gaps; returns -1 when the id is absent.
     */
    public int getCategoryOrderIndex(String categoryId) {
        for (Map.Entry<Integer, String> pair : _categoryIds.entrySet()) {
            if (pair.getValue().equals(categoryId)) {
                return pair.getKey();
            }
        }
        return -1;
    }

    public Map<Integer, String> getCategoryMap() {
        // Returns the live map, so edits made through it fire nothing until categoryListUpdated is
        // called.
        return _categoryIds;
    }

    /////////////////////////////////////////////////////////////
    // PRIVATE methods

    private void buildInitialSettings(AccountBook book) {
        // Defaults are applied first, so a book without budgets still ends in a cleared state. In
        // that case nothing is saved, the parameter stays absent, and the next load repeats this
        // path.
        setDefaults();
        String budgetKey = getDefaultBudgetKey(book.getRootAccount());
        if (budgetKey == null) {
            return;
        }

        addNonzeroBudgetItems(book.getRootAccount(), budgetKey);
        saveToSettings(book);
    }

    private String getDefaultBudgetKey(Account root) {
        BudgetList budgetList = root.getBook().getBudgets();
        String budgetKey = root.getParameter("sel_iyf_bdgt", null);
        // A stored selection is used only while it still names an existing budget; otherwise the
        // last budget in getAllBudgets order is used.
        if (budgetKey == null || budgetList.getBudgetWithKey(budgetKey) == null) {
            // user doesn't have select budget in the budget screen
            // get the last one of possibly many
            List<Budget> budgets = budgetList.getAllBudgets();
            if (budgets.size() > 0) {
                return budgets.get(budgets.size() - 1).getKey();
            }
            return null;
        }
        return budgetKey;
    }

    private void addNonzeroBudgetItems(Account root, String budgetKey) {
        Budget budget = root.getBook().getBudgets().getBudgetWithKey(budgetKey);
        final List<String> categoryIds = new ArrayList<String>();

        // Keeps only items with a transfer account, a non-zero amount and an income or expense
        // type. For example, a zero-amount expense item or a non-zero item on another account type
        // is skipped.
        for (BudgetItem item : budget.getAllItems()) {
            Account category = item.getTransferAccount();
            if (category == null) {
                continue;
            }

            // check to make sure amount is non-zero
            if (item.getAmount() != 0) {
                // make sure it is either an income or expense category
                if (category.getAccountType() == Account.AccountType.INCOME ||
                    category.getAccountType() == Account.AccountType.EXPENSE) {
                    categoryIds.add(category.getUUID());
                }
            }
        }

        // Both go through setters, so listeners are notified; the id list passes through
        // setSelectedCategoryIds, which appends in budget item order.
        setBudgetKey(budgetKey);
        setSelectedCategoryIds(categoryIds);
    }

    private void loadChoiceList() {
        _dateRangeKeys.clear();

        // add all but two choices to our list
        // we're not using all dates or custom since BudgetBar has to have a finite value
        List<DateRangeOption> options = new ArrayList<DateRangeOption>();
        // All dates and custom dates are left out because the bars need a bounded period.
        for (DateRangeOption candidate : DateRangeOption.values()) {
            if (!DateRangeOption.DR_ALL_DATES.equals(candidate) &&
                !DateRangeOption.DR_CUSTOM_DATE.equals(candidate)) {
                options.add(candidate);
            }
        }

        // sort for drop list
        Collections.sort(options, new Comparator<DateRangeOption>() {
            @Override
            public int compare(DateRangeOption o1, DateRangeOption o2) {
                // Sorted ascending by sort key so the drop list shows options in the order that
                // key defines.
                return o1.getSortKey() - o2.getSortKey();
            }
        });

        // save the resource keys of the sorted choices
        for (DateRangeOption dateRange : options) {
            _dateRangeKeys.add(dateRange.getResourceKey());
        }
    }

    private void buildDateRangeFromOption() {
        // Computed at call time and not refreshed later unless the option is set again.
        _displayInterval = _dateRangeType.getDateRange();
    }

    private void saveDateRangeToPreferences() {
        if (_readOnly) {
            return;
        }

        if (_mdGui != null) {
            _mdGui.getPreferences()
                    .setSetting("budgetbars_date_range", _dateRangeType.getResourceKey());
        }
    }

    private void setDefaults() {
        _showFullCategoryName = false;
        _autoRollUpCategories = true;
        _incomeAsMaximum = false;
        _categoryIds.clear();
        _budgetKey = "";

        if (_mdGui != null) {
            // Uses the preference saved by saveDateRangeToPreferences and falls back to this month
            // when none exists.
            _dateRangeType = DateRangeOption.fromKey(
                    _mdGui.getPreferences().getSetting("budgetbars_date_range",
                                                       DateRangeOption.DR_THIS_MONTH
                                                               .getResourceKey()));
            buildDateRangeFromOption();

            _settingsDlgLocation = _mdGui.getPreferences()
                    .getXYSetting("gui.budgetbars_settings_location", -1, -1);
            // (-1,-1) is the not-stored marker; the location is dropped only when both coordinates
            // are negative, so (-1,200) is kept.
            if (_settingsDlgLocation.x < 0 && _settingsDlgLocation.y < 0) {
                _settingsDlgLocation = null;
            }

            _settingsDlgSize = _mdGui.getPreferences()
                    .getSizeSetting("gui.budgetbars_settings_size", 0, 0);
            // (0,0) marks no stored size; only when both are zero does the size become null.
            if (_settingsDlgSize.width == 0 && _settingsDlgSize.height == 0) {
                _settingsDlgSize = null;
            }
        } else {
            // Without a GUI there are no preferences, so the date range and geometry use fixed
            // fallbacks.
            _dateRangeType = DateRangeOption.DR_THIS_MONTH;
            _displayInterval = new DateRange();
            _settingsDlgLocation = null;
            _settingsDlgSize = null;
        }

        _underLimit.setDefaults();
        _warnLimit.setDefaults();
        _overLimit.setDefaults();
    }
}
