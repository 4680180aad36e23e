package com.pelnovia.apps.md.view.gui.addremovedlg;

import com.pelnovia.util.BasePropertyChangeReporter;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ListModel;

/**
 * Model behind the add/remove dialog. Holds the node data and editing data and provides the lists for the dialog.
 * Uses {@link BasePropertyChangeReporter} to notify its listeners.
 */
class AddRemoveDialogModel<T> extends BasePropertyChangeReporter {

	/**
	 * data is the caller's list and is only changed by apply; all edits go to the copy in
	 * _editingList.
	 */
	AddRemoveDialogModel(final List<T> data, final List<T> fullList, IAddRemoveDialogProvider<T> provider) {
		_actualList = data;
		this._editingList = new ArrayList<T>(_actualList);
		_fullItemList = fullList;
		this._provider = provider;
		_candidateList = new AddRemoveListModel<T>(this);
		_includedList = new AddRemoveListModel<T>(this);
	}

	/**
	 * Replaces the caller's list contents in place so any outside reference to it sees the result.
	 */
	void apply() {
		_actualList.clear();
		_actualList.addAll(_editingList);

	}

	/**
	 * Returns the committed list, not the pending edits; reflects changes only after apply.
	 */
	List<T> getSelectedNodes() {
		return _actualList;
	}

	/**
	 * Rebuilds both views from the full item list so order follows sorting, not edit order. Items
	 * not in the full list never appear, even if included.
	 */
	void refresh() {
		// convert left and right lists to hierarchy
		_candidateList.clear(false);
		_includedList.clear(false);
		for (T node : _fullItemList) {
			// With filtering on, an item shows only if it is in the special filter or already
			// included; this assumes _specialFilter is set whenever hiding is on.
			if (_hideUnfilteredItems && !_specialFilter.contains(node) && !_editingList.contains(node))
				continue;
			if (_editingList.contains(node))
				_includedList.add(node, false);
			else
				_candidateList.add(node, false);
		}
		// Sort before notifying so listeners never see the unsorted lists.
		_candidateList.sort();
		_includedList.sort();
		_candidateList.notifyListeners();
		_includedList.notifyListeners();
		notifyAllListeners();
	}

	// --------------------------
	// Methods for drag and drop
	// --------------------------
	/**
	 * Utility for the move buttons. Moves the selected candidate rows into the included list,
	 * translating header selections into all of their children.
	 * @param selected display indices selected in the candidate list
	 */
	void moveToIncluded(int[] selected) {
		List<T> itemList = getIncludedItemList(_candidateList, selected);
		// do the move
		add(itemList);
		refresh();
	}

	void moveToExcluded(int[] selected) {
		List<T> includedList = getIncludedItemList(_includedList, selected);
		// do the move
		remove(includedList);
		refresh();
	}

	List<T> dragFromIncluded(int[] selected) {
		return getIncludedItemList(_includedList, selected);
	}

	List<T> dragFromExcluded(int[] selected) {
		return getIncludedItemList(_candidateList, selected);
	}

	boolean dragToIncluded(List<T> itemList) {
		add(itemList);
		refresh();
		return true;
	}

	boolean dragToExcluded(List<T> itemList) {
		remove(itemList);
		refresh();
		return true;
	}

	// --------------------------
	// Methods for context menu
	// --------------------------
	void includeExcept(int[] selected) {
		// Collects every non-header item of the list that was not selected, expanding selected
		// headers to their children first.
		List<T> itemList = getExcludedItemList(_candidateList, selected);
		// do the move
		add(itemList);
		refresh();
	}

	void excludeExcept(int[] selected) {
		List<T> removeList = getExcludedItemList(_includedList, selected);
		// do the move
		remove(removeList);
		refresh();
	}

	void includeAll() {
		_editingList.clear();
		// Includes every offered item, even those currently hidden by the filter.
		_editingList.addAll(_fullItemList);
		refresh();
	}

	void excludeAll() {
		_editingList.clear();
		refresh();
	}

	// --------------------------
	// Data Access
	// --------------------------

	/**
	 * @return list model for the candidate items
	 */
	ListModel<Object> getCandidateList() {
		return _candidateList;
	}

	/**
	 * @return list model for the selected items
	 */
	ListModel<Object> getIncludedList() {
		return _includedList;
	}

	// --------------------------
	// Methods for renderers
	// --------------------------

	void setHeadersAreSpecial(boolean b) {
		_headersAreSpecial = b;
	}

	boolean isItemSpecial(boolean isIncludedList, int displayIndex) {
		if (_specialFilter == null)
			return false;

		AddRemoveListModel<T> theList = _candidateList;
		if (isIncludedList)
			theList = _includedList;

		// Headers count as special only when both a filter is set and setHeadersAreSpecial(true)
		// was called.
		if (theList.isNodeTypeHeader(displayIndex) && _headersAreSpecial)
			return true;

		T theNode = theList.getByDisplayIndex(displayIndex);
		if (theNode == null)
			return false;
		return _specialFilter.contains(theNode);
	}

	// --------------------------
	// used by the gui or the model
	// --------------------------

	String getNodeHeader(T node) {
		return _provider.getNodeHeader(node);
	}

	T[] getNodeArray(int length) {
		return _provider.getNodeArray(length);
	}

	String getItemDisplayText(T item) {
		return _provider.getItemDisplayText(item);
	}

	String getItemSortingText(T item) {
		return _provider.getItemSortingText(item);
	}

	void setHideUnfilteredItems(boolean hide) {
		_hideUnfilteredItems = hide;
	}

	void setSpecialDisplayFilter(final List<T> filter, Color specialColor, int specialFontStyle) {
		_specialFilter = filter;
		_specialColor = specialColor;
		_specialFontStyle = specialFontStyle;
	}

	Color getSpecialColor() {
		return _specialColor;
	}

	int getSpecialFontStyle() {
		return _specialFontStyle;
	}


	// --------------------------
	// private
	// --------------------------

	private List<T> getIncludedItemList(AddRemoveListModel<T> listModel, int[] selected) {
		List<T> result = new ArrayList<T>();
		for (int id : selected) {
			if (listModel.isNodeTypeHeader(id)) {
				result.addAll(listModel.getAllByTypeIndex(id));
			}
			else {
				T item = listModel.getByDisplayIndex(id);
				if (item != null)
					result.add(item);
			}
		}
		return result;
	}

	private List<T> getExcludedItemList(AddRemoveListModel<T> listModel, int[] selected) {
		List<T> includedList = getIncludedItemList(listModel, selected);
		List<T> result = new ArrayList<T>();
		final int count = listModel.getSize();
		// Iterates display rows, which include header rows; those are skipped since only real
		// items can be moved.
		for (int i = 0; i < count; i++) {
			if (listModel.isNodeTypeHeader(i))
				continue;
			T item = listModel.getByDisplayIndex(i);
			if (item == null)
				continue;
			if (!includedList.contains(item))
				result.add(item);
		}
		return result;
	}

	/**
	 * Skips nulls and items already present, so _editingList holds no duplicates from here.
	 */
	private void add(List<T> itemList) {
		for (T item : itemList) {
			if (item != null && !_editingList.contains(item))
				_editingList.add(item);
		}
	}

	/**
	 * List.remove drops only the first equal item; add keeps items unique so that is enough.
	 */
	private void remove(List<T> itemList) {
		for (T item : itemList) {
			if (item != null)
				_editingList.remove(item);
		}
	}


	// variables
	private final List<T> _actualList;			// the items we want to remove/add in the dialog.
	private final List<T> _editingList;			// the list we perform the edits on
	private final List<T> _fullItemList;				// A list containing all items
	private final IAddRemoveDialogProvider<T> _provider;
	// display lists for the candidate items and the included items
	private final AddRemoveListModel<T> _candidateList;
	private final AddRemoveListModel<T> _includedList;
	// filter and display
	private List<T> _specialFilter = null;
	private Color _specialColor = null;
	private int _specialFontStyle = Font.PLAIN;
	private boolean _headersAreSpecial = false;
	// control refresh
	private boolean _hideUnfilteredItems = false;
}
