/*
 * A non-instantiable holder of string constants: empty and space text, the add and remove button
 * labels, Swing client property keys and values, and action map keys.
 */
package com.pelnovia.apps.md.view.gui.editlistdlg;

final class N12EEditStringListDialog
{
    static final String EMPTY              ="";
    static final String SPACE              =" ";
    static final String ADD_BUTTON         ="+";
    static final String REMOVE_BUTTON      ="-";
    static final String BUTTON_TYPE_PROP   ="JButton.buttonType"; //$NON-NLS-1$ 
    static final String BUTTON_TYPE_TOOLBAR="toolbar";             //$NON-NLS-1$
    static final String JTABLE_AUTO_EDIT   ="JTable.autoStartsEdit"; //$NON-NLS-1$
    static final String DELETE_ACTION_KEY="delete";
    static final String INSERT_ACTION_KEY="insert";

    /**
     * Private so the holder is never instantiated.
     */
    private N12EEditStringListDialog()
    {
    }
}
