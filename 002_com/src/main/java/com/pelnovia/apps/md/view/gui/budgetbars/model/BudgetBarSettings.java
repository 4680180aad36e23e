/*
 * Holds the budget bar display settings (selected budget, ordered category list, three limit
 * thresholds, date range and display flags) and reports changes through the inherited
 * property-change support, which the three BudgetLimit objects share. Book-specific values are
 * serialized with StreamTable into the root account's "budgetBar" parameter by saveToSettings and
 * read back by loadFromSettings. The date range choice and the settings dialog position live in
 * the GUI preferences instead. The limits must exist before setDefaults or copyTo run, since both
 * call into them. suspendNotifications silences this object and its limits together, and a
 * read-only instance never writes to the book or to preferences.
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

public class BudgetBarSettings extends BasePropertyChangeReporter {
    private DateRangeOption _dateRangeType;
    /**
     * Null means no saved location; setDefaults also turns a stored location with both coordinates
     * negative into null.
     */
    private Point _settingsDlgLocation = null;
    private Dimension _settingsDlgSize = null;
    /**
     * Set from _dateRangeType by buildDateRangeFromOption, or to a plain new DateRange when there
     * is no GUI.
     */
    private DateRange _displayInterval;
    /**
     * Key of the selected budget; an empty string after setDefaults.
     */
    private String _budgetKey;
    private boolean _showFullCategoryName;
    private boolean _autoRollUpCategories;
    private boolean _incomeAsMaximum;
    // key = order index, value = category key, kept sorted by order index.
    private final Map<Integer, String> _categoryIds = new TreeMap<>();
    private final BudgetLimit _underLimit;
    private final BudgetLimit _warnLimit;
    private final BudgetLimit _overLimit;
    /**
     * Resource keys of the offered date range options in sort-key order, filled by loadChoiceList
     * and handed out directly by getDateRangeChoiceKeys.
     */
    private final List<String> _dateRangeKeys = new ArrayList<>();
    /**
     * When false, this object's setters skip firing events; toggled by suspendNotifications.
     */
    private boolean _fireNotifications = true;
	private final PelnoviaGUI _mdGui;
	/**
	 * Decimal separator from the GUI preferences, or '.' when built without a GUI.
	 */
	private final char _decimalChar;
	/**
	 * Read-only instances skip every write to the book and to preferences.
	 */
	private final boolean _readOnly;

    /**
     * A null GUI is allowed: setDefaults then uses the this-month option and no saved dialog
     * geometry.
     */
    public BudgetBarSettings(final PelnoviaGUI mdGui, final boolean readOnly) {
	    super();
	    _mdGui = mdGui;
        if (mdGui != null) {
            _decimalChar = _mdGui.getPreferences().getDecimalChar();
        } else {
            _decimalChar = '.';
        }
        _readOnly = readOnly;

	    // Must create before loading settings from string, or notifications won't work.
        _underLimit = new BudgetLimit(BudgetLimitType.UNDER,
		                              _eventNotify);
        _warnLimit = new BudgetLimit(BudgetLimitType.WARNING,
		                             _eventNotify);
        _overLimit = new BudgetLimit(BudgetLimitType.OVER,
		                            _eventNotify);
        // Defaults come after the limits are built, because setDefaults resets each of them.
        loadChoiceList();
        setDefaults();
    }

    /**
     * Copy Constructor
     */
    public BudgetBarSettings(final BudgetBarSettings other) {
	    super();

	    _mdGui = other._mdGui;
	    _decimalChar = other._decimalChar;
	    _readOnly = other._readOnly;

	    // Must create before loading settings from string, or notifications won't work.
	    _underLimit = new BudgetLimit(BudgetLimitType.UNDER,
			                          _eventNotify);
	    _warnLimit = new BudgetLimit(BudgetLimitType.WARNING,
	                                 _eventNotify);
	    _overLimit = new BudgetLimit(BudgetLimitType.OVER,
	                                 _eventNotify);

	    // Values go through this object's setters, so it fires its own change events; dialog
	    // location and size are not copied and stay null.
	    other.copyTo(this);

	    loadChoiceList();
    }

	/**
	 * Copies settings into target through its setters, firing events on target if its
	 * notifications are on. Limits are copied by a save/load round trip of their StreamTable
	 * strings, and the map overload replaces target's categories with this object's keys and ids.
	 * setDateRangeOption also rebuilds target's interval and stores the option in preferences
	 * unless target is read-only.
	 */
	public final void copyTo(final BudgetBarSettings target) {
		target.setDateRangeOption(this.getDateRangeOption());
		target.setBudgetKey(this.getBudgetKey());
		target.getUnderLimit().loadFromSettings(BudgetLimitType.UNDER,
		                                        this._underLimit.saveToSettings());
		target.getWarningLimit().loadFromSettings(BudgetLimitType.WARNING,
		                                          this._warnLimit.saveToSettings());
		target.getOverLimit().loadFromSettings(BudgetLimitType.OVER,
		                                       this._overLimit.saveToSettings());
		target.setSelectedCategoryIds(_categoryIds);
		target.setShowFullCategoryName(_showFullCategoryName);
		target.setAutoRollUpCategories(_autoRollUpCategories);
		target.setIncomeAsMaximum(_incomeAsMaximum);
	}

	// Leak the underlying md gui
	public PelnoviaGUI getMDGUI() {
		return _mdGui;
	}

	String getBudgetKey() {
			return _budgetKey;
		}

	/**
	 * PropertyChangeSupport drops the "selectedBudget" event when the old and new keys are equal
	 * and non-null.
	 */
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

	/**
	 * Returns the option's resource key, the same string that setDateRangeOption and the
	 * preferences take.
	 */
	String getDateRangeOption() {
		return _dateRangeType.getResourceKey();
	}

	/**
	 * Get the last saved position of where in screen coordinates where the settings dialog
	 * was positioned.  Will be saved null if the value was not saved before.
	 *
	 * @return last saved dialog location, or null if not saved yet
	 */
	public Point getSettingsDialogSavedLocation() {
		return _settingsDlgLocation;
	}

	/**
	 * Similar to settings dialog location, get the saved size of the dialog.
	 *
	 * @return last saved size of dialog, or null is not saved yet.
	 */
	public Dimension getSettingsDialogSavedSize() {
		return _settingsDlgSize;
	}

	public boolean getShowFullCategoryName() {
		return _showFullCategoryName;
	}

	public void setShowFullCategoryName(boolean showFullCategoryName) {
		boolean old = _showFullCategoryName;
		this._showFullCategoryName = showFullCategoryName;
		if (_fireNotifications) {
			_eventNotify.firePropertyChange("showFullName", old, showFullCategoryName);
		}
	}

	public boolean getAutoRollUpCategories() {
		return true;
	}

	public void setAutoRollUpCategories(boolean autoRollUp) {
		boolean old = _autoRollUpCategories;
		this._autoRollUpCategories = autoRollUp;
		if (_fireNotifications) {
			_eventNotify.firePropertyChange("autoRollUp", old, autoRollUp);
		}
	}

	public boolean getIncomeAsMaximum() {
		return _incomeAsMaximum;
	}

	public void setIncomeAsMaximum(boolean incomeAsMaximum) {
		boolean old = _incomeAsMaximum;
		this._incomeAsMaximum = incomeAsMaximum;
		if (_fireNotifications) {
			_eventNotify.firePropertyChange("incomeAsMax", old, incomeAsMaximum);
		}
	}

	/**
	 * Parses the key, rebuilds the display interval, then stores the key in preferences; it fires
	 * no property change.
	 */
	void setDateRangeOption(String dateRangeOption) {
		_dateRangeType = DateRangeOption.fromKey(dateRangeOption);
		buildDateRangeFromOption();
		saveDateRangeToPreferences();
	}

	/**
	 * Save the last size and position so the dialog opens exactly the same the next time it is opened.
	 */
	public void saveSettingsDialogPosition(final Point location, final Dimension size) {
		if (_readOnly) {
			return;
		}

		// Both fields are cleared first, so a null argument, or a missing GUI, leaves that value
		// null instead of keeping an older one.
		_settingsDlgLocation = null;
		_settingsDlgSize = null;
		if (_mdGui != null) {
			if (location != null) {
				// Copy values
				_settingsDlgLocation = new Point(location.x, location.y);
				// The field holds its own new Point, so later changes to the caller's object don't
				// reach it.
				_mdGui.getPreferences().setXYSetting("gui.budgetbars_settings_location", location);
			}
			if (size != null) {
				_settingsDlgSize = new Dimension(size.width, size.height);
				_mdGui.getPreferences().setSizeSetting("gui.budgetbars_settings_size", size);
			}
		}
	}

	/**
	 * Returns a new list in order-index order; editing it does not change the settings.
	 */
	public List<String> getSelectedCategoryIds() {
		return new ArrayList<>(_categoryIds.values());
	}

    // Categories already selected keep their order; new ones are appended. A negative
    // number stands for an account type and is expanded to all accounts of that type.
	void setSelectedCategoryIds(List<String> newCategoryList) {
		List<String> currentCategories = new ArrayList<>(_categoryIds.values());
		// New ids get indexes starting at the current count, so they cannot collide with a kept
		// id's position (0 to size-1) and sort after all kept ids. Example: current {0:A, 1:B} and
		// new list [B, C, A] give {1:B, 2:C, 0:A}, which the TreeMap orders A, B, C.
		int orderIndex = currentCategories.size();
		Map<Integer, String> newCategoryIds = new TreeMap<>();
		for (String newCategoryId : newCategoryList) {
			if (currentCategories.contains(newCategoryId)) {
				int existingIndex = currentCategories.indexOf(newCategoryId);
				newCategoryIds.put(existingIndex, newCategoryId);
			} else if (StringUtils.isAllNumber(newCategoryId) && newCategoryId.startsWith("-")) {
				// An id "-n" maps to account type code n, and matching accounts are appended in
				// search order; this branch reads the GUI's current book, so it needs a GUI.
				Account.AccountType catType = Account.AccountType.typeForCode(-1 * Integer.parseInt(newCategoryId));
				List<Account> accountsOfType = AccountUtil.allMatchesForSearch(
						_mdGui.getCurrentBook().getRootAccount(),
						AccountUtil.getFilterForType(catType));
				for (Account account : accountsOfType) {
					newCategoryIds.put(orderIndex, account.getUUID());
					orderIndex++;
				}
			} else {
				// add to list
				newCategoryIds.put(orderIndex, newCategoryId);
				orderIndex++;
			}
		}
		// Ids absent from the new list are dropped, and renumbering to 0..n-1 closes the gaps.
		// Example: current {0:A, 1:B, 2:C} and new list [C] give {2:C}, stored as {0:C}.
		_categoryIds.clear();
		orderIndex = 0;
		for (String categoryId : newCategoryIds.values()) {
			_categoryIds.put(orderIndex, categoryId);
			orderIndex++;
		}
		// Notify change!
		categoryListUpdated();
	}

	/**
	 * Takes the map's keys as given, gaps included, without renumbering.
	 */
	void setSelectedCategoryIds(Map<Integer, String> newCategoryList) {
		_categoryIds.clear();
		_categoryIds.putAll(newCategoryList);
		// Notify change!
		categoryListUpdated();
	}

	public void categoryListUpdated() {
		if (_fireNotifications) {
			// PropertyChangeSupport does fire when old and new are both null, so listeners hear
			// this on every call unless notifications are suspended.
			_eventNotify.firePropertyChange("budgetBarCatList", null, null);
		}
	}

    /**
     * A missing "budgetBar" parameter builds first-time settings from the book's budgets, an empty
     * value resets to defaults, and anything else is parsed as a StreamTable string. Fields are
     * assigned directly, so no property-change events fire, and the date range keeps its current
     * value.
     */
    public void loadFromSettings(final AccountBook book) {
        if (!book.getRootAccount().doesParameterExist("budgetBar")) {
            buildInitialSettings(book);
        } else {
            String settings = book.getRootAccount().getParameter("budgetBar");

            if (settings == null || settings.length() == 0) {
                setDefaults();
            } else {
                try {
                    StreamTable stream = new StreamTable();
                    stream.readFrom(settings);
                    _budgetKey = stream.getStr("budgetName", "");
                    final String[] catStrList = stream.getStrList("cats");
	                _categoryIds.clear();
	                int backupIndex = 0;
	                for (String catStr : catStrList) {
		                // Entries are "index:id" as written by saveToSettings, while a bare id
		                // falls back to its position in the list. Example: "3:abc" puts abc at key
		                // 3, and a lone "abc" third in the list goes to key 2. Entries with more
		                // than one colon are skipped but still advance the fallback position.
		                String[] keyPair = catStr.split(":");
		                if (keyPair.length == 1) {
			                _categoryIds.put(backupIndex, keyPair[0]);
		                } else if (keyPair.length == 2) {
			                _categoryIds.put(Integer.valueOf(keyPair[0]), keyPair[1]);
		                }
		                backupIndex++;
	                }
		            String value;
                    value = stream.getStr("underLimit", "");
                    _underLimit.loadFromSettings(BudgetLimitType.UNDER, value);
                    value = stream.getStr("warnLimit", "");
                    _warnLimit.loadFromSettings(BudgetLimitType.WARNING, value);
                    value = stream.getStr("overLimit", "");
                    _overLimit.loadFromSettings(BudgetLimitType.OVER, value);
	                _showFullCategoryName = stream.getBoolean("showFullCatName", false);
	                _autoRollUpCategories = stream.getBoolean("autoRollUp", true);
	                _incomeAsMaximum = stream.getBoolean("incomeAsMax", false);
                } catch (StringEncodingException e) {
                    System.err.println("Error loading settings for Budget Bar plugin, setting defaults.");
                    // Resets everything, including any categories already read from the bad
                    // string.
                    setDefaults();
                }
            }
        }
    }

    /**
     * Stores the budget key, the categories, each limit's own StreamTable string and the flags as
     * one string in the root account's "budgetBar" parameter; date range and dialog geometry are
     * not part of it.
     */
    public void saveToSettings(final AccountBook book) {
	    if (_readOnly) {
		    return;
	    }
        StreamTable stream = new StreamTable();
        stream.put("budgetName", _budgetKey);
        String[] catStrList = new String[_categoryIds.size()];
	    int index = 0;
	    // Walks the keys in TreeMap order, writing each entry as "index:id", e.g. "0:abc".
	    for (Integer orderIndex : _categoryIds.keySet()) {
		    String categoryID = _categoryIds.get(orderIndex);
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

	void suspendNotifications(final boolean suspend) {
		// Applies to this object and all three limits, which share the same change support; events
		// stay off until called again with false.
		_fireNotifications = !suspend;
		_underLimit.suspendNotifications(suspend);
		_warnLimit.suspendNotifications(suspend);
		_overLimit.suspendNotifications(suspend);
	}

	/**
	 * Linear scan returning the key of the first entry holding the id, or -1 when it is absent.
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
		// Returns the live map, not a copy; edits through it fire no event unless the caller then
		// calls categoryListUpdated.
		return _categoryIds;
	}

	/**
	 * Starts from defaults, picks a budget, selects its non-zero income and expense categories and
	 * writes the result to the book. With no budget at all it returns after the defaults and
	 * writes nothing.
	 */
	private void buildInitialSettings(final AccountBook book) {
        setDefaults();
        String budgetKey = getDefaultBudgetKey(book.getRootAccount());
        if (budgetKey == null) {
            return;
        }
        addNonzeroBudgetItems(book.getRootAccount(), budgetKey);
        // Save this first pass for the book
        saveToSettings(book);
    }

    /**
     * Prefers the key stored in the root's "sel_iyf_bdgt" parameter while that budget still
     * exists, then the last budget in the list, else null.
     */
    private String getDefaultBudgetKey(Account root) {
        BudgetList budgetList = root.getBook().getBudgets();
        String budgetKey = root.getParameter("sel_iyf_bdgt", null);
        if ((budgetKey != null) && (null != budgetList.getBudgetWithKey(budgetKey))) {
            return budgetKey;
        }

        List<Budget> budgets = budgetList.getAllBudgets();
        if (budgets.size() > 0) {
            // last budget in the list
            return budgets.get(budgets.size() - 1).getKey();
        }
        return null;
    }

    /**
     * Expects a key naming an existing budget, which getDefaultBudgetKey ensures. Items count only
     * with a non-zero amount and an income or expense transfer account, kept in item order; since
     * the map was cleared first, the list setter numbers them 0, 1, 2 in that order.
     */
    private void addNonzeroBudgetItems(Account root, String budgetKey) {
        Budget budget = root.getBook().getBudgets().getBudgetWithKey(budgetKey);
        List<String> categoryIds = new ArrayList<>();
        for (BudgetItem item : budget.getAllItems()) {
            Account category = item.getTransferAccount();
            if (category != null) {
                if ((item.getAmount() != 0L) && ((category.getAccountType() == Account.AccountType.INCOME)
                        || (category.getAccountType() == Account.AccountType.EXPENSE))) {
                    categoryIds.add(category.getUUID());
                }
            }
        }
        setBudgetKey(budgetKey);
        setSelectedCategoryIds(categoryIds);
    }

    /**
     * Offers every option except all-dates and custom, sorted ascending by sort key, and keeps
     * only their resource keys.
     */
    private void loadChoiceList() {
        _dateRangeKeys.clear();
        List<DateRangeOption> options = new ArrayList<>();
        for (DateRangeOption candidate : DateRangeOption.values()) {
            if (DateRangeOption.DR_ALL_DATES.equals(candidate)) {
                // all dates and custom ranges are not offered
                continue;
            } else if (DateRangeOption.DR_CUSTOM_DATE.equals(candidate)) {
                continue;
            }
            options.add(candidate);
        }
        Collections.sort(options, new Comparator<DateRangeOption>() {
            @Override
            public int compare(DateRangeOption o1, DateRangeOption o2) {
                return o1.getSortKey() - o2.getSortKey();
            }
        });

        for (DateRangeOption dateRange : options) {
            _dateRangeKeys.add(dateRange.getResourceKey());
        }

    }

    private void buildDateRangeFromOption() {
        _displayInterval = _dateRangeType.getDateRange();
    }

	private void saveDateRangeToPreferences() {
		if (_readOnly) {
			return;
		}

		if (_mdGui != null) {
		    _mdGui.getPreferences().setSetting("budgetbars_date_range", _dateRangeType.getResourceKey());
		}
	}

	/**
	 * Resets flags, categories, budget key and limits. With a GUI the date range option comes from
	 * preferences, this month if unset, and the saved dialog geometry is loaded.
	 */
	private void setDefaults() {
		_showFullCategoryName = false;
		_autoRollUpCategories = true;
		_incomeAsMaximum = false;
		_categoryIds.clear();
		_budgetKey = "";
		if (_mdGui != null) {
			_dateRangeType = DateRangeOption.fromKey(_mdGui.getPreferences().getSetting(
					"budgetbars_date_range",
					DateRangeOption.DR_THIS_MONTH.getResourceKey()));
			buildDateRangeFromOption();
			_settingsDlgLocation = _mdGui.getPreferences().getXYSetting(
					"gui.budgetbars_settings_location", -1, -1);
			// Only when both coordinates are negative; a location with one negative coordinate is
			// kept.
			if (_settingsDlgLocation.x < 0 && _settingsDlgLocation.y < 0) {
				_settingsDlgLocation = null;
			}
			_settingsDlgSize = _mdGui.getPreferences().getSizeSetting(
					"gui.budgetbars_settings_size", 0, 0);
			// A 0 by 0 size is the fallback default, so it counts as unsaved.
			if (_settingsDlgSize.width == 0 && _settingsDlgSize.height == 0) {
				_settingsDlgSize = null;
			}
		} else {
			_dateRangeType = DateRangeOption.DR_THIS_MONTH;
			_displayInterval = new DateRange();
			_settingsDlgLocation = null;
			_settingsDlgSize = null;
		}
		// BudgetLimit.setDefaults assigns fields directly, so these resets fire no events.
		_underLimit.setDefaults();
		_warnLimit.setDefaults();
		_overLimit.setDefaults();
	}
}
