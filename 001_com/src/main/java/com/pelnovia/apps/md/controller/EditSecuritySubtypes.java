/*
 * Builds the editor for one security type's subtype list and applies what the user did in it to
 * the securities under a root account. Each subtype shown in the editor comes with the names of
 * the securities that carry it. processSubtypeEdits then walks the edit results in order: it
 * renames or clears the subtype on matching securities and collects the surviving names as the new
 * list. Both the in-use lookup and the renaming walk every account below the root and match on
 * account type, security type and exact subtype text.
 */
package com.pelnovia.apps.md.controller;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.SecurityType;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.editlistdlg.EditCommandType;
import com.pelnovia.apps.md.view.gui.editlistdlg.EditStringListDialog;
import com.pelnovia.apps.md.view.gui.editlistdlg.EditStringListResult;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The editor of the subtype list of one security type, and applying its edits: a renamed subtype
 * is renamed on every security that has it, a deleted one is cleared from them.
 */
public final class EditSecuritySubtypes {
  private EditSecuritySubtypes() {
  }

  public static EditStringListDialog buildSubtypeEditor(PelnoviaGUI mdGui, Frame owner,
                                                        SecuritySubtypeManager manager,
                                                        SecurityType securityType) {
    EditStringListDialog editor = new EditStringListDialog(owner, mdGui);
    // The list is copied so the editor works on its own list, not on the manager's.
    List<String> current = new ArrayList<>(manager.getSubTypeList(securityType));
    List<List<String>> inUse = new ArrayList<>();
    // inUse is filled in the same order as current, so entry i names the securities that use
    // subtype i.
    for (String subtype : current) {
      inUse.add(securitiesUsing(mdGui.getCurrentAccount(), securityType, subtype));
    }
    editor.init(current, inUse, mdGui.getStr("sec_subtype"), mdGui.getStr("sec_subtype"),
        mdGui.getStr("sec_subtype_inuse_tip"));
    return editor;
  }

  /** Applies the edits to the book's securities and returns the new subtype list. */
  public static List<String> processSubtypeEdits(SecurityType securityType,
                                                 List<EditStringListResult> editedList,
                                                 Account rootAccount) {
    List<String> result = new ArrayList<>();
    for (EditStringListResult item : editedList) {
      String original = item.getOriginalText();
      // Edited text is trimmed, so an edit to " Value " renames to and keeps "Value"; a blank edit
      // counts as empty.
      String edited = item.getEditedText() == null ? null : item.getEditedText().trim();
      if (EditCommandType.DELETE.equals(item.getCommandType())) {
        // A deleted subtype is cleared from its securities by renaming it to the empty string, and
        // it is left out of the result.
        renameSubtype(rootAccount, securityType, original, "");
      } else if (EditCommandType.EDIT.equals(item.getCommandType())) {
        // An edit to blank text renames nothing and drops the subtype from the list, so securities
        // keep the old name.
        if (edited != null && !edited.isEmpty()) {
          renameSubtype(rootAccount, securityType, original, edited);
          result.add(edited);
        }
      } else if (edited != null && !edited.isEmpty()) {
        result.add(edited);
      } else if (original != null && !original.isEmpty()) {
        result.add(original);
      }
    }
    return result;
  }

  private static List<String> securitiesUsing(Account root, SecurityType type, String subtype) {
    List<String> names = new ArrayList<>();
    if (root == null) {
      return names;
    }
    for (Iterator<Account> it = AccountUtil.getAccountIterator(root); it.hasNext(); ) {
      Account acct = it.next();
      // A name is listed only once even if several accounts share it.
      if (isSecurityWith(acct, type, subtype) && !names.contains(acct.getFullAccountName())) {
        names.add(acct.getFullAccountName());
      }
    }
    return names;
  }

  private static void renameSubtype(Account root, SecurityType type, String from, String to) {
    // A null source name or a rename to the same text changes nothing, so unchanged entries cost
    // no walk.
    if (root == null || from == null || from.equals(to)) {
      return;
    }
    for (Iterator<Account> it = AccountUtil.getAccountIterator(root); it.hasNext(); ) {
      Account acct = it.next();
      if (isSecurityWith(acct, type, from)) {
        acct.setSecuritySubType(to);
        // Each changed security is synced right after its subtype is set.
        acct.syncItem();
      }
    }
  }

  private static boolean isSecurityWith(Account acct, SecurityType type, String subtype) {
    // A null subtype never matches, and the comparison is exact and case-sensitive.
    return acct.getAccountType() == Account.AccountType.SECURITY
        && acct.getSecurityType() == type
        && subtype != null && subtype.equals(acct.getSecuritySubType());
  }
}
