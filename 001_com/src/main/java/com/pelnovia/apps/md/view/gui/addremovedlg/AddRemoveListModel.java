/*
 * Groups items under header rows for display in a JList. Items are stored per header in a TreeMap,
 * so headers appear in sorted order, and are then flattened into rows: a header row followed by
 * its indented item rows. Rows are rebuilt only when needed. add and clear with notify rebuild at
 * once; otherwise the caller runs sort, which rebuilds if anything changed, and then
 * notifyListeners.
 */
package com.pelnovia.apps.md.view.gui.addremovedlg;

import com.zaltaria.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.AbstractListModel;

class AddRemoveListModel<T> extends AbstractListModel<Object>  {
	private final Map<String, List<T>> _nodeList;
	/**
	 * Maps a row index to its item. Header rows have no entry, so lookups for them return null.
	 */
	private final Map<Integer, T> _displayIndex;
	private final List<String> _displayText;
	/**
	 * Holds the row indices of header rows, used to tell headers from items.
	 */
	private final Set<Integer> _typeIndices;
	private boolean _needsRebuild;

	private final AddRemoveDialogModel<T> _nodeSelectModel;

	AddRemoveListModel( AddRemoveDialogModel<T> model ) {
		_nodeSelectModel = model;
		_nodeList = new TreeMap<String, List<T>>();
		_displayIndex = new HashMap<Integer, T>();
		_displayText = new ArrayList<String>();
		_typeIndices = new HashSet<Integer>();
	}


	/**
	 * With notify true the rows are rebuilt at once and every former row is reported removed.
	 */
	void clear( boolean notify ) {
		int lastIndex = getSize() - 1;
		_nodeList.clear();
		_needsRebuild = true;
		if ( notify ) {
			rebuildDisplayText();
			if ( lastIndex >= 0 )
				this.fireIntervalRemoved( this, 0, lastIndex );
		}
	}
	
	
	/**
	 * An item with a blank header is dropped silently. A duplicate inside the same header is not
	 * added again, but the model is still marked for rebuild and a notify event still fires. The
	 * event reports a single row at the previous size.
	 */
	void add( T item, boolean notify ) {
		int index = getSize();
		String nodeTypeDisplay = _nodeSelectModel.getNodeHeader( item );
		if ( StringUtils.isBlank(nodeTypeDisplay) )
			return;
		List<T> nodeList = _nodeList.get( nodeTypeDisplay );
		if ( nodeList == null )
			nodeList = new ArrayList<T>();
		
		//item is not added if the nodeList already contains it
		if ( !nodeList.contains(item) )
			nodeList.add( item );

		_needsRebuild = true;
		_nodeList.put( nodeTypeDisplay, nodeList );

		if ( notify ) {
			rebuildDisplayText();
			this.fireIntervalAdded( this, index, index );
		}
	}


	/**
	 * Sorts each group by getItemSortingText, using a typed array from getNodeArray. A rebuild is
	 * needed afterwards, because row text follows list order.
	 */
	void sort() {
		//sort _nodeList lists
		for ( List<T> nodesByType : _nodeList.values() ) {
			if ( nodesByType.size() > 0 ) {
				T[] values = nodesByType.toArray( _nodeSelectModel.getNodeArray(nodesByType.size()) );
				Arrays.sort(values, new NodeSorterByName());
				nodesByType.clear();
				nodesByType.addAll( Arrays.asList(values) );
			}
		}

		if ( _needsRebuild )
			rebuildDisplayText();
	}


	boolean isNodeTypeHeader( int index ) {
		return _typeIndices.contains( index );
	}


	void notifyListeners() {
		int lastIndex = getSize() - 1;
		this.fireContentsChanged( this, 0, lastIndex );
	}


	@Override
	public int getSize() {
		return _displayText.size();
	}

	@Override
	public Object getElementAt(int index) {
		return _displayText.get( index );
	}


	private void rebuildDisplayText() {
		_displayText.clear();
		_displayIndex.clear();
		_typeIndices.clear();

		for ( String nodeType : _nodeList.keySet() ) {
			int index = _displayText.size();
			_displayText.add( nodeType );
			_typeIndices.add( index );

			List<T> nodesByType = _nodeList.get( nodeType );
			for ( T node : nodesByType ) {
				StringBuffer buffer = new StringBuffer();
				// The five-space indent separates item rows from header rows. Example: header "A"
				// with items x and y gives rows "A", "     x", "     y"; row 0 is in _typeIndices,
				// and rows 1 and 2 map to x and y.
				buffer.append( "     " );
				buffer.append( _nodeSelectModel.getItemDisplayText(node) );
				
				index = _displayText.size();
				_displayText.add( buffer.toString() );
				_displayIndex.put( index, node );
			}
		}

		_needsRebuild = false;
	}


	//accessors

	public T getByDisplayIndex( int index ) {
		return _displayIndex.get(index);
	}


	public List<T> getAllByTypeIndex( int index ) {
		// Looks up the group by the row's text, so it is meant for header rows; an indented item
		// row's text will not normally match a header key.
		String nodeType = _displayText.get(index);
		return _nodeList.get( nodeType );
	}


	//inner classes


	private class NodeSorterByName implements Comparator<T> {
		@Override
		public int compare( T lhs, T rhs ) {
			//make sure neither are null
			if ( lhs == null && rhs == null )
				return 0;
			// A null item, or a null sorting text, sorts before a non-null one. Two nulls compare
			// as equal.
			if ( lhs == null )
				return -1;
			if ( rhs == null )
				return 1;

			String lhsName = _nodeSelectModel.getItemSortingText( lhs );
			String rhsName = _nodeSelectModel.getItemSortingText( rhs );
			
			if ( lhsName == null && rhsName == null )
				return 0;
			if ( lhsName == null )
				return -1;
			if ( rhsName == null )
				return 1;

			return lhsName.compareTo( rhsName );
		}
	}
}
