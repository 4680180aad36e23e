/*
 * Records whether each entry of an edited string list was kept, added, deleted or changed.
 */
package com.pelnovia.apps.md.view.gui.editlistdlg;

public enum EditCommandType
{
    NONE, ADD, DELETE, EDIT
}
