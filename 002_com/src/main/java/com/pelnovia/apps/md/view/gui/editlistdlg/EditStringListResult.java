package com.pelnovia.apps.md.view.gui.editlistdlg;

import java.util.ArrayList;
import java.util.List;

/** Results from using the <code>EditStringListDialog</code>. In addition to
 * provide the strings in the list, the results also provide information
 * about the original list elements. */
public class EditStringListResult
{
    private final String _originalText;
    private final String _editedText;
    private final List<String> _inUse;
    private final EditCommandType _commandType;

    /**
     * Construct an instance for use
     *
     * @param originalText The original text, which may be <code>null</code>.
     * 
     * @param editedText The edited text, which may be <code>null</code>.
     *
     * @param inUse The list of locations where the item is used
     * elsewhere; empty if not used.
     *
     * @param commandType The command that resulted in the edit list
     * element.
     */
    EditStringListResult( String originalText, String editedText,
                       List<String> inUse, EditCommandType commandType )
    {
        _originalText = originalText;
        _editedText = editedText;
        // Copies the list, so later changes to the caller's list do not reach this result.
        _inUse = new ArrayList<String>( inUse );
        _commandType = commandType;
    }

    /**
     * Construct an instance from old result, editedText and the new
     * edit type.
     *
     * @param old The old result to use for elements not being changed.
     *
     * @param editedText If not <code>null</code>, use as the edited text for
     * the result.
     * 
     * @param commandType The command type to set for the new
     * element.
     */
    EditStringListResult( EditStringListResult old, String editedText, EditCommandType commandType ) {
        _originalText = old.getOriginalText();

        // If the caller provides, use it, else retain old value
        if ( editedText != null ) {
            _editedText = editedText;
        } else {
            _editedText = old.getEditedText();
        }

        _inUse = new ArrayList<String>( old.isInUse() );
        _commandType = commandType;
    }

    /**
     * Get the original text of the list entry.
     * 
     * @return The original text, or <code>null</code> for added entries.
     */
    public String getOriginalText() {
        return _originalText;
    }

    /**
     * Get the edited text for this entry.
     * 
     * @return The edited text.
     */
    public String getEditedText() {
        return _editedText;
    }

    /**
     * Indicate if the list entry is in use in any other locations. If it is
     * in use, the list indicates where the element is used.
     * 
     * @return The list entry in-use information.
     */
    public List<String> isInUse() {
        return _inUse;
    }

    /**
     * Provide the command type that was executed on this element.
     *
     * @return The command type.
     */
    public EditCommandType getCommandType() {
        return _commandType;
    }

    /**
     * Provide a default representation of this list element.
     *
     * @return The default representation of this element.
     */
    @Override
    public String toString() {
        // Tables and lists display the edited text.
        return _editedText;
    }
}
