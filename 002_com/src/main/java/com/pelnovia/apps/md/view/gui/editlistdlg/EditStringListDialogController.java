package com.pelnovia.apps.md.view.gui.editlistdlg;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.util.List;

import javax.swing.table.TableModel;

/** Controller for the edit list dialog. */
class EditStringListDialogController
{
    private final EditStringListDialogModel _model;
    private final String _newItemName;
    private PelnoviaGUI mdGUI;

    /**
     * Construct an instance for use
     *
     * @param model The model associated with the controller.
     *
     * @param newItemName The base name (e.g., "New Index") used when
     * inserting and entry in the list.
     */
    EditStringListDialogController( EditStringListDialogModel model, final String newItemName, PelnoviaGUI mdGUI ) {
        this.mdGUI = mdGUI;
        _model = model;
        _newItemName = newItemName;
    }

    public PelnoviaGUI getGUI() { return this.mdGUI; }

    /**
     * Insert a new entry at the indicated location.
     *
     * @param modelIndex The index in the view where the insert should
     * happen.
     */
    void insertAt( final int modelIndex ) {
        // The index is a visible-row index; the model maps it past deleted entries.
        String newItem =
            getNewItemName( _model.getCurrentList() );

        _model.addItem( modelIndex, newItem );
    }

    /**
     * Delete the indicated item from the list.
     *
     * @param modelIndex The index in the view where the delete should
     * happen.
     */
    void deleteItem( final int modelIndex ) {
        _model.deleteItem( modelIndex );
    }

    /**
     * Update the indicated item's text. 
     *
     * @param modelIndex The index in the model where the update should
     * happen.
     * 
     * @param newText The new text to be stored in the item.
     */
    void updateItem( int modelIndex, final String newText ) {
        _model.updateItem( modelIndex, newText );
    }

    /**
     * Apply the edited list to the source data.
     */
    void apply() {
        _model.apply();
    }

    /**
     * Get a reference to the edit list's internal model.
     */
    TableModel getEditingListModel() {
        return _model.getEditingListModel();
    }

    /**
     * Determine if the edited list is valid. We check for no blank
     * strings and no duplicate entries.
     */
    boolean isValid() {
        List<String> currentList = _model.getCurrentList();

        boolean valid = true;

        for ( int checkIndex = 0;
              (valid) &&
                  (checkIndex < currentList.size());
              ++checkIndex ) {
            String itemToCheck = currentList.get( checkIndex );

            // Reject zero length and whitespace only list items
            if ( (itemToCheck == null) ||
                 (itemToCheck.trim().length() == 0) ) {
                valid = false;
                break;
            }

            // Reject duplicates
            for ( int index = 0; index < currentList.size(); ++index ) {
                if ( index != checkIndex ) {
                    String other = currentList.get( index );

                    if ( itemToCheck.compareToIgnoreCase( other ) == 0 ) {
                        valid = false;
                        break;
                    }
                }
            }
        }

        return valid;
    }

    /**
     * Get a new item name that is not duplicated in the list.
     */
    private String getNewItemName( List<String> currentList ) {
        // Finds the first free name by numeric suffix, e.g. "New", "New1", "New2". The check is
        // case sensitive, unlike isValid.
        String candidate = _newItemName;

        int suffix = 1;
        while ( currentList.contains( candidate ) ) {
            candidate = _newItemName + Integer.toString( suffix );
            ++suffix;
        }

        return candidate;
    }

    /**
     * Indicate if the item is currently in use by other locations.
     *
     * @param listModelIndex The model index of the list item.
     *
     * @return The list of locations where the item is currently in use.
     */
    List<String> isItemInUse( int listModelIndex ) {
        return _model.isItemInUse( listModelIndex );
    }
}
