package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.CurrencyListener;
import com.zaltaria.pelnovia.model.CurrencySearch;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import java.util.ArrayList;
import java.util.List;

/**
 * List and combo box model of the currencies of a CurrencyTable that match a search (all currencies,
 * one type, or a CurrencySearch), sorted by type and name. It follows changes to the table until
 * goneAway() is called.
 */
public class CurrencyModel extends AbstractListModel<CurrencyType>
  implements ComboBoxModel<CurrencyType>, CurrencyListener
{
  private final CurrencyTable table;
  private final CurrencySearch search;
  private final List<CurrencyType> items = new ArrayList<>();
  private Object selectedItem = null;

  public CurrencyModel(CurrencyTable table) {
    this(table, (CurrencySearch)null);
  }

  public CurrencyModel(CurrencyTable table, CurrencyType.Type type) {
    this(table, new CurrencySearch(type) {});
  }

  public CurrencyModel(CurrencyTable table, int typeCode) {
    this(table, new CurrencySearch(typeCode) {});
  }

  public CurrencyModel(CurrencyTable table, CurrencySearch search) {
    this.table = table;
    this.search = search;
    loadItems();
    // the reports and graphs that store no currency yet show their totals in the base currency
    if (items.contains(table.getBaseType())) selectedItem = table.getBaseType();
    // Registered only after the items are loaded. The model keeps getting table changes until
    // goneAway is called.
    table.addCurrencyListener(this);
  }

  private void loadItems() {
    items.clear();
    for (CurrencyType curr : table.getAllCurrencies()) {
      // With no search every non-null currency is listed; with a search, its matches decide.
      if (search == null ? curr != null : search.matches(curr)) items.add(curr);
    }
    items.sort(CurrencyUtil.CURRENCY_TYPENAME_CASE_INSENSITIVE_COMPARATOR);
  }

  /** reloads the list from the currency table */
  public void resynchronize() {
    int oldSize = items.size();
    loadItems();
    // Removal uses the old size and addition the new one. For example, 5 old and 3 new currencies
    // fire removed 0-4, then added 0-2.
    if (oldSize > 0) fireIntervalRemoved(this, 0, oldSize - 1);
    if (!items.isEmpty()) fireIntervalAdded(this, 0, items.size() - 1);
    // A selection no longer in the table is cleared. The -1, -1 range tells a combo box that its
    // selection may have changed.
    if (selectedItem != null && !items.contains(selectedItem)) selectedItem = null;
    fireContentsChanged(this, -1, -1);
  }

  /** stops following the currency table */
  public void goneAway() {
    table.removeCurrencyListener(this);
  }

  @Override
  public void currencyTableModified(CurrencyTable c) {
    resynchronize();
  }

  @Override
  public int getSize() {
    return items.size();
  }

  @Override
  public CurrencyType getElementAt(int index) {
    return items.get(index);
  }

  @Override
  public void setSelectedItem(Object item) {
    // Setting the same item again fires nothing.
    if (item == null ? selectedItem == null : item.equals(selectedItem)) return;
    selectedItem = item;
    fireContentsChanged(this, -1, -1);
  }

  @Override
  public Object getSelectedItem() {
    return selectedItem;
  }
}
