/*
 * Connects the tag set of a RootAccount with a generic dialog for editing a list of strings.
 * buildTagEditor fills the dialog with the sorted tag names and, position by position, the names
 * of the accounts whose split transactions use each tag. processEditedTags later applies the
 * dialog's delete, rename and add results to the tag set. Existing tags are found again by the
 * names they had when the dialog was built.
 */
package com.pelnovia.apps.md.controller;

import com.pelnovia.apps.md.model.AbstractTxn;
import com.pelnovia.apps.md.model.RootAccount;
import com.pelnovia.apps.md.model.SplitTxn;
import com.pelnovia.apps.md.model.TransactionSet;
import com.pelnovia.apps.md.model.TxnTag;
import com.pelnovia.apps.md.model.TxnTagSet;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.editlistdlg.EditCommandType;
import com.pelnovia.apps.md.view.gui.editlistdlg.EditStringListDialog;
import com.pelnovia.apps.md.view.gui.editlistdlg.EditStringListResult;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * Helper class in order populating and processing the dialog for editing
 * transaction tags.
 */
public final class EditTransactionTags {
    /**
     * Builds an edit tag editor and populate the fields with the current
     * tag data.
     */
    public static EditStringListDialog buildTagEditor(PelnoviaGUI mdGui,
                                                      Frame owner,
                                                      RootAccount rootAccount) {
        EditStringListDialog editor = new EditStringListDialog(owner, mdGui);

        // Initialise the dialog.
        String prompt = mdGui.getStr("edit_txn_tag_prompt");
        TxnTagSet txnTagSet = rootAccount.getTxnTagSet();
        // Both this list and inUse follow getSortedTags order, so entry i of inUse belongs to the
        // tag name at entry i here.
        List<String> current = getCurrentTagList(txnTagSet);
        List<List<String>> inUse = getTagsInUse(txnTagSet, rootAccount);
        String newItemName = mdGui.getStr("tag");
        String inUseTooltip = mdGui.getStr("tag_inuse_tip");

        editor.init(current, inUse, prompt, newItemName, inUseTooltip);

        return editor;
    }

    /**
     * Processes the edited tag list.
     * @param editedList A list of EditStringListResult.
     * @param rootAccount The account root.
     */
    public static void processEditedTags(List<EditStringListResult> editedList,
                                         RootAccount rootAccount) {
        TxnTagSet txnTagSet = rootAccount.getTxnTagSet();

        for (EditStringListResult item : editedList) {
            // Looks the tag up by its name as shown in the dialog; a null original name, as an add
            // carries, gives null.
            TxnTag original = findTag(txnTagSet, item.getOriginalText());

            // Each result is checked against all three commands separately, and a delete or edit
            // whose tag is not found is skipped without error.
            if (EditCommandType.DELETE.equals(item.getCommandType()) &&
                       original != null) {
                txnTagSet.removeTag(original);
            }

            if (EditCommandType.EDIT.equals(item.getCommandType()) &&
                       original != null) {
                // A rename stores the edited text as given, while an add trims it, so " food "
                // stays padded on edit but becomes "food" on add.
                original.setName(item.getEditedText());
            }

            // Null or blank text such as "   " creates no tag.
            if (EditCommandType.ADD.equals(item.getCommandType()) &&
                       item.getEditedText() != null &&
                       item.getEditedText().trim().length() > 0) {
                txnTagSet.makeNewTag(item.getEditedText().trim());
            }
        }
    }

    private static List<String> getCurrentTagList(TxnTagSet txnTagSet) {
        List<String> result = new ArrayList<String>(txnTagSet.getNumTags());
        for (TxnTag tag : txnTagSet.getSortedTags()) {
            result.add(tag.getName());
        }
        return result;
    }

    private static List<List<String>> getTagsInUse(TxnTagSet txnTagSet,
                                                  RootAccount rootAccount) {
        List<List<String>> result = new ArrayList<List<String>>(txnTagSet.getNumTags());
        // Adds one empty list per tag in advance, so processTransactionForTag can fill lists by
        // index and unused tags still get an empty entry.
        for (int tagIndex = 0; tagIndex < txnTagSet.getNumTags(); tagIndex ++) {
            result.add(new ArrayList<String>());
        }

        // Collect the list of accounts using each tag.
        TxnTag[] tagList = txnTagSet.getSortedTags();
        TransactionSet txnSet = rootAccount.getTransactionSet();

        // Visits every transaction once and tests each split against every tag, so the work grows
        // with transactions times tags.
        Enumeration txnEnum = txnSet.getAllTransactions();
        while (txnEnum.hasMoreElements()) {
            AbstractTxn txnBase = (AbstractTxn) txnEnum.nextElement();
            if (txnBase != null && txnBase instanceof SplitTxn) {
                SplitTxn split = (SplitTxn) txnBase;
                // tagIndex counts through the same sorted order used for the name list, which
                // keeps each account list aligned with its tag.
                int tagIndex = 0;
                for (TxnTag tag : tagList) {
                    processTransactionForTag(split, tag, tagIndex, result);
                    tagIndex++;
                }
            }
        }

        return result;
    }

    private static void processTransactionForTag(SplitTxn split,
                                                 TxnTag tag,
                                                 int tagIndex,
                                                 List<List<String>> inUseLists) {
        if (TxnTagSet.txnContainsTag(split, tag)) {
            // Records the account of the split's parent transaction, adding each name at most once
            // and keeping the order in which names are first seen.
            String accountName = split.getParentTxn().getAccount().getFullAccountName();
            List<String> users = inUseLists.get(tagIndex);
            if (!users.contains(accountName)) {
                users.add(accountName);
            }
        }

    }

    /**
     * Scans every tag and returns the first whose name equals the given one exactly, case
     * included, or null when there is no match or the name is null.
     */
    private static TxnTag findTag(TxnTagSet txnTagSet, String originalName) {
        if (originalName == null) {
            return null;
        }
        Iterator iter = txnTagSet.getAllTags();
        while (iter.hasNext()) {
            TxnTag tag = (TxnTag) iter.next();
            if (originalName.equals(tag.getName())) {
                return tag;
            }
        }
        return null;
    }

    /**
     * The private constructor keeps the class from being instantiated, since all of its methods
     * are static.
     */
    private EditTransactionTags() {
    }
}
