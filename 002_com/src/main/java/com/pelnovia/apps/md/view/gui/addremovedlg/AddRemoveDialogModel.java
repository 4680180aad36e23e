/*
 * Holds the dialog's selection state: every move edits a working copy of the initial list, and
 * apply copies that copy back into the caller's list. Each edit then calls refresh, which rebuilds
 * the candidate and included display models from the full item list, sorts them and fires list and
 * property-change notifications. Display text, sorting text, group headers and typed arrays come
 * from the provider. An optional special filter marks items for highlighting and, while hiding is
 * on, limits which candidates appear.
 */
package com.pelnovia.apps.md.view.gui.addremovedlg;

import com.pelnovia.util.BasePropertyChangeReporter;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ListModel;

class AddRemoveDialogModel<T>
  extends BasePropertyChangeReporter
{
  /**
   * The caller's list; only apply writes to it, so edits are discarded unless apply runs.
   */
  private final List<T> _actualList;
  /**
   * Working copy that every move edits; it decides which display list each item lands in.
   */
  private final List<T> _editingList;
  private final List<T> _fullItemList;
  private final IAddRemoveDialogProvider<T> _provider;
  private final AddRemoveListModel<T> _candidateList;
  private final AddRemoveListModel<T> _includedList;
  private List<T> _specialFilter = null;
  private Color _specialColor = null;
  private int _specialFontStyle = Font.PLAIN;
  private boolean _headersAreSpecial = false;
  private boolean _hideUnfilteredItems = false;
  
  AddRemoveDialogModel(List<T> currentNodeList, List<T> fullItemList, IAddRemoveDialogProvider<T> provider)
  {
    _actualList = currentNodeList;
    _editingList = new ArrayList<T>(_actualList);
    _fullItemList = fullItemList;
    _provider = provider;
    
    _candidateList = new AddRemoveListModel<T>(this);
    _includedList = new AddRemoveListModel<T>(this);
  }

  void apply()
  {
    _actualList.clear();
    for (T item : _editingList)
    {
      _actualList.add(item);
    }
  }

  List<T> getSelectedNodes()
  {
    return _actualList;
  }
  
  void refresh()
  {
    // Both lists are emptied and filled with false passed, then sorted and notified once at the
    // end.
    _candidateList.clear(false);
    _includedList.clear(false);
    
    for (T item : _fullItemList)
    {
      // With hiding on, which needs a special filter to be set, an item is dropped only if it is
      // neither in the filter nor included, so included items stay visible. Example: full list
      // A,B,C, filter B, included C gives A skipped, B in candidates, C in included.
      if (_hideUnfilteredItems && _specialFilter.contains(item) == false && _editingList.contains(item) == false) continue;
      
      // contains is a linear search of the working list, so refresh cost grows with full list size
      // times selection size.
      if (_editingList.contains(item))
      {
        _includedList.add(item, false);
      }
      else
      {
        _candidateList.add(item, false);
      }
    }
    
    _candidateList.sort();
    _includedList.sort();
    
    // notify
    _candidateList.notifyListeners();
    _includedList.notifyListeners();
    notifyAllListeners();
  }

  void moveToIncluded(int[] indices)
  {
    List<T> items = getIncludedItemList(_candidateList, indices);
    add(items);
    refresh();
  }
  
  void moveToExcluded(int[] indices)
  {
    List<T> items = getIncludedItemList(_includedList, indices);
    remove(items);
    refresh();
  }

  List<T> dragFromIncluded(int[] indices)
  {
    return getIncludedItemList(_includedList, indices);
  }

  List<T> dragFromExcluded(int[] indices)
  {
    return getIncludedItemList(_candidateList, indices);
  }

  boolean dragToIncluded(List<T> items)
  {
    add(items);
    refresh();
    return true;
  }

  boolean dragToExcluded(List<T> items)
  {
    remove(items);
    refresh();
    return true;
  }

  /**
   * Includes every displayed candidate except those under the indices; example: candidates X,Y,Z
   * with Y selected adds X and Z.
   */
  void includeExcept(int[] indices)
  {
    List<T> items = getExcludedItemList(_candidateList, indices);
    add(items);
    refresh();
  }

  void excludeExcept(int[] indices)
  {
    List<T> items = getExcludedItemList(_includedList, indices);
    remove(items);
    refresh();
  }
  
  void includeAll()
  {
    // Includes every item of the full list, including those currently hidden by the filter.
    _editingList.clear();
    for (T item : _fullItemList)
    {
      _editingList.add(item);
    }
    refresh();
  }
  
  void excludeAll()
  {
    _editingList.clear();
    refresh();
  }

  ListModel getCandidateList()
  {
    return _candidateList;
  }
  
  ListModel getIncludedList()
  {
    return _includedList;
  }

  void setHeadersAreSpecial(boolean value)
  {
    _headersAreSpecial = value;
  }

  boolean isItemSpecial(boolean isInclude, int index)
  {
    if (_specialFilter == null) return false;
    
    AddRemoveListModel<T> selectedModel = _candidateList;
    if (isInclude)
    {
      selectedModel = _includedList;
    }
    
    // Headers count as special only when setHeadersAreSpecial is on, and only once a special
    // filter has been set.
    if (selectedModel.isNodeTypeHeader(index) && _headersAreSpecial)
    {
      return true;
    }
    
    T item = selectedModel.getByDisplayIndex(index);
    if (item == null) return false;
    
    return _specialFilter.contains(item);
  }
  
  String getNodeHeader(T node)
  {
    return _provider.getNodeHeader(node);
  }
  
  T[] getNodeArray(int size)
  {
    return _provider.getNodeArray(size);
  }
  
  String getItemDisplayText(T item)
  {
    return _provider.getItemDisplayText(item);
  }
  
  String getItemSortingText(T item)
  {
    return _provider.getItemSortingText(item);
  }

  void setHideUnfilteredItems(boolean flag)
  {
    _hideUnfilteredItems = flag;
  }

  void setSpecialDisplayFilter(List<T> filter, Color color, int fontStyle)
  {
    _specialFilter = filter;
    _specialColor = color;
    _specialFontStyle = fontStyle;
  }

  Color getSpecialColor()
  {
    return _specialColor;
  }

  int getSpecialFontStyle()
  {
    return _specialFontStyle;
  }

  /**
   * A header index expands to all items in its group, and any other index maps to one item, with
   * nulls skipped; a header and one of its items both selected yield duplicates, which add
   * ignores.
   */
  private List<T> getIncludedItemList(AddRemoveListModel<T> candidateModel, int[] indices)
  {
    List<T> list = new ArrayList<T>();
    for (int index : indices)
    {
      if (candidateModel.isNodeTypeHeader(index))
      {
        // all including child nodes
        list.addAll(candidateModel.getAllByTypeIndex(index));
      }
      else
      {
        T item = candidateModel.getByDisplayIndex(index);
        if (item != null) list.add(item);
      }
    }
    return list;
  }
  
  /**
   * Collects the displayed non-header items not covered by the indices, giving the complement of
   * the selection.
   */
  private List<T> getExcludedItemList(AddRemoveListModel<T> listModel, int[] indices)
  {
    List<T> toFilterOut = getIncludedItemList(listModel, indices);
    
    List<T> list = new ArrayList<T>();
    int count = listModel.getSize();
    for (int index = 0; index < count; index++)
    {
      if (listModel.isNodeTypeHeader(index) == false)
      {
        T item = listModel.getByDisplayIndex(index);
        if (item != null)
        {
          if (toFilterOut.contains(item) == false)
          {
            list.add(item);
          }
        }
      }
    }
    return list;
  }

  private void add(List<T> items)
  {
    for (T item : items)
    {
      // Nulls are skipped and items already present are not added again, so moves never put
      // duplicates into the working list.
      if (item == null) continue;
      
      if (_editingList.contains(item) == false)
      {
        _editingList.add(item);
      }
    }
  }
  
  private void remove(List<T> items)
  {
    for (T item : items)
    {
      if (item == null) continue;
      
      // remove(Object) drops the first equal occurrence; items not in the working list are
      // ignored.
      _editingList.remove(item);
    }
  }
}
