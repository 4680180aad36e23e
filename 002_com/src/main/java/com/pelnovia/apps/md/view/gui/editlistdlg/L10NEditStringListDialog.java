package com.pelnovia.apps.md.view.gui.editlistdlg;

/** Resource keys for the edit list dialog. */
final class L10NEditStringListDialog
{
    static final String OK = "ok";
    static final String CANCEL = "cancel";

    static final String TITLE = "editlist_title";
    /**
     * Also used as the visible word after the count in the in-use tooltip.
     */
    static final String MORE = "more...";
    static final String EDITLIST_ERROR = "editlist_error";
    static final String IN_USE_ERROR = "editlist_inuse_msg";

    /** Deactivate the default constructor. */
    private L10NEditStringListDialog() {}
}
