/*
 * Backs editing of budget bar settings. Edits go to a separate BudgetBarSettings built from the
 * live one and reach the live object only when apply copies them across. Changes to the editing
 * copy are re-fired to this model's own listeners. The budget choice lives in a combo box model
 * that maps budget names to keys. An IAccountSelector supplied through setAccountSelector holds
 * the category choice: apply reads it and refresh pushes the edited IDs into it, so it must be set
 * before apply runs.
 */
package com.pelnovia.apps.md.view.gui.budgetbars.model;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.Budget;
import com.zaltaria.pelnovia.model.BudgetItem;
import com.zaltaria.pelnovia.model.BudgetList;
import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.controller.FullAccountList;
import com.pelnovia.apps.md.view.gui.select.IAccountSelector;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.util.BasePropertyChangeReporter;

import java.awt.Frame;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;

public class SettingsModel extends BasePropertyChangeReporter implements PropertyChangeListener
{
 private final AccountBook   _data; 
 private final Frame   _owner;
 private final MDResourceProvider   _resources;
 private final BudgetBarSettings   _actualSettings;
 private final BudgetBarSettings   _editSettings;  
 /**
  * Not final, because the selector is attached after construction.
  */
 private IAccountSelector  _accountSelector;
 private final FullAccountList   _fullAccountList;
 /**
  * Built with AccountFilter's copy constructor from the given filter and used as the template for
  * createAccountFilter.
  */
 private final AccountFilter   _originalFilter;
 private final BudgetComboBoxModel   _budgetListComboModel;

 public SettingsModel(AccountBook data,
        Frame owner,
        AccountFilter filter,
        BudgetBarSettings settings,
        MDResourceProvider resources) 
 {
  _data = data;
  _owner = owner;
  _resources = resources;
  _actualSettings = settings;
  _editSettings = new BudgetBarSettings(_actualSettings);
  // Lets propertyChange forward every change made to the editing copy.
  _editSettings.addPropertyChangeListener(this);
  _fullAccountList = filter.getFullList();
  _originalFilter = new AccountFilter(filter); 
  _budgetListComboModel = new BudgetComboBoxModel(_data.getBudgets());
  // Without a stored nonempty key the combo keeps its default, which DefaultComboBoxModel sets to
  // the first budget added.
  if (_actualSettings != null) {
   String currentKey = _actualSettings.getBudgetKey();
   if (currentKey != null && currentKey.length() > 0) {
    _budgetListComboModel.setSelectedKey(currentKey);
   }
  }
 }
 
 public void apply() 
 {
  _editSettings.setBudgetKey(getSelectedBudgetKey());
  // Dereferenced without a check, which is why setAccountSelector must come first.
  java.util.List<String> accountIds = _accountSelector.getSelectedAccountIds();
  _editSettings.setSelectedCategoryIds(accountIds);
  // copyTo runs between suspendNotifications(true) and suspendNotifications(false), so the whole
  // transfer is bracketed as one step on the live settings.
  _actualSettings.suspendNotifications(true);
  _editSettings.copyTo(_actualSettings);
  _actualSettings.suspendNotifications(false);
 }
 
 public void refresh() 
 {
  // The combo follows the live settings, while the category filter below is rebuilt from the
  // editing copy.
  _budgetListComboModel.setSelectedKey(_actualSettings.getBudgetKey());
  if (_accountSelector != null) 
  {
   AccountFilter displayFilter = _accountSelector.getAccountFilter();
   if (displayFilter == null) {
    displayFilter = createAccountFilter();
   }
   // Reset first, so the filter ends up including the editing copy's category IDs listed below.
   displayFilter.reset();
   for (String accountID : _editSettings.getSelectedCategoryIds()) {
    displayFilter.includeID(accountID);
   }
   _accountSelector.setAccountFilter(displayFilter);
  }
  notifyAllListeners();
 }
 
 /**
  To make a list of categories, you start with an AccountFilter, which contains the original list.
  This method creates a copy of the original AccountFilter provided in the constructor.
  */
 public AccountFilter createAccountFilter() 
 {
  return new AccountFilter(_originalFilter);
 }
 
 public BudgetBarSettings getEditingSettings() {
  return _editSettings;
 }
 
 public BudgetBarSettings getActualSettings() {
  return _actualSettings;
 }
 
 public ComboBoxModel getBudgetListModel() {
  return _budgetListComboModel;
 }
 
 public AccountBook getData() {
  return _data;
 }
 
 public Frame getOwner() {
  return _owner;
 }

/**
 This method allows an external entity to notify the SettingsModel of a category list change. 
 */
 public void categoryListUpdated() 
 {
  // Old and new values are both null, and PropertyChangeSupport still fires in that case, because
  // it suppresses only events whose non-null values are equal.
  _eventNotify.firePropertyChange(N12EBudgetBar.CATEGORIES_CHANGE, null, null);
 }
 
 /**
  This method listens for any change in the settings it's editing and re-notifies any listeners.
  */
 public void propertyChange( PropertyChangeEvent event ) {
  // Forwarded as is, so the event's source stays the editing BudgetBarSettings rather than this
  // model.
  _eventNotify.firePropertyChange(event);
 }
 
 public String getSelectedBudgetKey() {
  return (String)_budgetListComboModel.getSelectedKey();
 }
 
 public AccountFilter buildIncludedInBudgetFilter() 
 {
  // Limited to income and expense accounts before any budget items are included.
  AccountFilter result = new AccountFilter("all_categories");
  result.addAllowedType(Account.AccountType.INCOME);
  result.addAllowedType(Account.AccountType.EXPENSE);
  result.setFullList(_fullAccountList);
  result.reset();
  BudgetList budgetList = _data.getBudgets();
  if (budgetList == null) {
   return result;
  }
  // Reads the editing copy's key, not the combo selection, which reaches the copy only in apply; a
  // missing budget list or an unknown key returns the reset filter with nothing included.
  Budget budget = budgetList.getBudgetWithKey(_editSettings.getBudgetKey());
  if (budget == null) {
   return result;
  }
  for (BudgetItem item : budget.getAllItems()) {
   Account accountToInclude = item.getTransferAccount(); 
   // Budget items without a transfer account add nothing.
   if (accountToInclude == null) {
    continue;
   }
   result.include(accountToInclude);
  }
  return result;
 }
 
 public void setAccountSelector(IAccountSelector accountSelector) {
  this._accountSelector = accountSelector;
 }
 
 public void cleanUp() {
  if (this._accountSelector != null) {
   this._accountSelector.cleanUp();
  }
 }

 /**
  * Display elements are budget names, and _keys holds each budget's key at the same index; within
  * this class, elements are added only in the constructor, which keeps both lists aligned.
  */
 private class BudgetComboBoxModel extends DefaultComboBoxModel {
  private final List<String> _keys;

  BudgetComboBoxModel(BudgetList list) { _keys = new ArrayList<String>();
   if (list != null) {
    for (Iterator iter = list.getAllBudgets().iterator(); iter.hasNext(); ) {
     Budget b = (Budget)iter.next();
     addElement(b.getName());
     _keys.add(b.getKey());
    }
   }
  }

  public void setSelectedKey(Object aKey)
  {
   String lookupKey = (String)aKey;
   int index = _keys.indexOf(lookupKey);
   if (index >= 0) {
    super.setSelectedItem(this.getElementAt(index));
   } else {
    // An unknown key becomes the selected item itself, so the combo shows the raw key and
    // getSelectedKey returns it unchanged.
    super.setSelectedItem(aKey);
   }
  }

  public Object getSelectedKey() {
   Object displayObject = super.getSelectedItem();
   // getIndexOf finds the first equal element, so if two budgets are both named "Home", selecting
   // the second returns the first one's key; with nothing selected the index is -1 and null comes
   // back.
   int index = this.getIndexOf(displayObject);
   if (index >= 0) {
    return _keys.get(index);
   }
   return displayObject;
  }
 }
}
