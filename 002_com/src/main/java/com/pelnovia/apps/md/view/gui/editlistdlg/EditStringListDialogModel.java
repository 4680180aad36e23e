package com.pelnovia.apps.md.view.gui.editlistdlg;

import com.pelnovia.util.BasePropertyChangeReporter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Model for a list of strings to be edited. */
class EditStringListDialogModel
    extends BasePropertyChangeReporter
{
    private final List<EditStringListResult> _actualList = new ArrayList<EditStringListResult>();
    private final List<EditStringListResult> _editingList;
    private final EditStringListTableModel _listModel;
    
    /**
     * Construct an instance for use
     *
     * @param currentList List of the current items in their current
     * sequence.
     *
     * @param inUseList A parallel list to the index list, where each
     * entry is a list of other locations where the item is currently
     * in use (empty if the item is not used).
     * 
     * @param columnName The name of the source data (e.g.,
     * "Index".).
     */
    EditStringListDialogModel( List<String> currentList, List<List<String>> inUseList,
                           String columnName ) {
        buildInitialList( currentList, inUseList );

        // Starts as a copy holding the same result objects; edits replace entries with new results
        // and never change them in place.
        _editingList = new ArrayList<EditStringListResult>( _actualList );

        _listModel = new EditStringListTableModel( columnName );
    }

    /**
     * Apply the edited list as the current list.
     */
    void apply() {
        // Replaces the applied list only; until then getEditedList shows the list as it was at
        // construction.
        _actualList.clear();
        _actualList.addAll( _editingList );
    }

    /**
     * Get the list of the current items in their current sequence.
     */
    List<EditStringListResult> getEditedList() {
        return _actualList;
    }

    /**
     * This is used to get a simple list from the results as the
     * unedited list may have more items or have flags as to how to
     * proceed with the result.
     *
     * @return The simplified list from the editing list.
     */
    List<String> getCurrentList() {
        List<String> result = new ArrayList<String>( _editingList.size() );

        // Deleted entries are skipped, so indexes here match the table rows.
        for ( EditStringListResult edited : _editingList ) {
            if ( !EditCommandType.DELETE.equals( edited.getCommandType() ) ) {
                result.add( edited.getEditedText() );
            }
        }

        return result;
    }

    /**
     * Refresh the listener & the table model.
     */
    void refresh() {
        _listModel.clear();

        // Counts only shown rows, so table row n is the n-th non-deleted entry.
        int index = 0;
        for ( EditStringListResult item : _editingList ) {
            if ( !EditCommandType.DELETE.equals( item.getCommandType() ) ) {
                _listModel.add( index, item.getEditedText(), false );
                ++index;
            }
        }
        
        _listModel.fireTableDataChanged();

        notifyAllListeners();
    }

    /**
     * Get the model for the list being edited.
     */
    EditStringListTableModel getEditingListModel() {
        return _listModel;
    }

    /**
     * Delete the item from the list that is at the given index.
     *
     * @param listModelIndex The index of the item to be deleted.
     */
    void deleteItem( int listModelIndex ) {
        int index =
            convertListModelIndexToTrackingIndex( listModelIndex );

        if ( index < 0 ) {
            return;
        }
        
        // The deleted entry stays in place, marked DELETE, so its original text still reaches the
        // caller. An added entry that is then deleted remains too, with a null original text.
        EditStringListResult old = _editingList.remove( index );

        _editingList.add( index,
                             new EditStringListResult( old, null, EditCommandType.DELETE ) );

        refresh();
    }

    /**
     * Add the item to the list at the given index.
     *
     * @param listModelIndex The index where the new item is to be
     * added.
     * 
     * @param newItem The new item to be added.
     */
    void addItem( int listModelIndex, final String newItem ) {
        String editedText = newItem.trim();

        int index =
            convertListModelIndexToTrackingIndex( listModelIndex );

        // An index past the last visible row appends at the end, e.g. when inserting after the
        // final row.
        if ( index < 0 ) {
            index = _editingList.size();
        }
        
        List<String> notUsed = Collections.emptyList();
        _editingList.add( index, new EditStringListResult( null,
                                                         editedText,
                                                         notUsed,
                                                         EditCommandType.ADD ) );

        refresh();
    }

    /**
     * Update the item at the given index.
     *
     * @param listModelIndex The index of the item to be updated.
     * 
     * @param newText The new text that should be stored at the index.
     */
    void updateItem( int listModelIndex, String newText ) {
        String editedText = newText.trim();

        int index =
            convertListModelIndexToTrackingIndex( listModelIndex );

        if ( index < 0 ) {
            return;
        }
        
        EditStringListResult old = _editingList.remove( index );

        EditCommandType type;
        // An entry added in this session stays ADD after edits, so callers never see EDIT with a
        // null original text.
        if ( EditCommandType.ADD.equals( old.getCommandType() ) ) {
            type = EditCommandType.ADD;
        } else {
            type = EditCommandType.EDIT;
        }
        
        _editingList.add( index,
                             new EditStringListResult( old,
                                                     editedText,
                                                     type ) );

        // Updates only that table cell instead of a full refresh, which would drop the row
        // selection during editing.
        _listModel.setValueAt( editedText, listModelIndex, 0 );
    }

    /**
     * Determine if an item is in use.
     *
     * @param listModelIndex The index of the item to be checked.
     * 
     * @return A list of the other locations where the item is in use,
     * else an empty list.
     */
    List<String> isItemInUse( int listModelIndex ) {
        List<String> result;

        int index =
            convertListModelIndexToTrackingIndex( listModelIndex );

        if ( index < 0 ) {
            result = Collections.emptyList();
        } else {
            result = _editingList.get( index ).isInUse();
        }

        return result;
    }

    /**
     * Build up initial list.
     */
    private void buildInitialList( List<String> currentList,
                                   List<List<String>> inUseList ) {
        if ( (currentList != null) &&
             !currentList.isEmpty() ) {
            int index = 0;
            for ( String text : currentList ) {
                List<String> inUse;

                // A missing or shorter in-use list leaves the remaining items marked unused.
                if ( (inUseList != null) &&
                     (index < inUseList.size()) ) {
                    inUse = inUseList.get( index );
                } else {
                    inUse = Collections.emptyList();
                }

                _actualList.add( new EditStringListResult( text, text,
                                                                 inUse,
                                                                 EditCommandType.NONE ) );
                ++index;
            }
        }
    }

    /**
     * Convert from an index on the list to an index for the edited
     * list.
     *
     * @param listModelIndex The index on the list that should be
     * converted.
     * 
     * @return The converted index, else <code>-1</code> if the index
     * is invalid.
     */
    private int convertListModelIndexToTrackingIndex( int listModelIndex ) {
        // Maps a visible row to its place in the editing list by skipping DELETE entries; with [A,
        // B(deleted), C], row 1 maps to index 2.
        int trackIndex = 0;
        for ( int editIndex = 0; editIndex < _editingList.size();
              ++editIndex ) {
            EditStringListResult result = _editingList.get( editIndex );
            if ( !EditCommandType.DELETE.equals( result.getCommandType() ) ) {
                if ( trackIndex == listModelIndex ) {
                    return editIndex;
                }

                ++trackIndex;
            }
        }

        return -1;
    }
}
