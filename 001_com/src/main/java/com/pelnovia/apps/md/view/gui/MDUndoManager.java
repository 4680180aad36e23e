/*
 * Connects the model's UndoableChange objects to Swing's UndoManager so the GUI's undo and redo
 * menus can drive them. recordChange applies a change by calling its redo, wraps it and posts it
 * through UndoableEditSupport. That support has this manager as its listener, so the edit arrives
 * in addEdit and joins the undo stack. Adding, undoing and redoing each ask the GUI to refresh its
 * undo menus. The wrapper passes undo and redo to the change and builds the menu labels from the
 * change's type and item count. The deprecated helpers turn lists of items into one change and
 * pass it to recordChange.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.PelnoviaSyncableItem;
import com.zaltaria.pelnovia.model.UndoManagerInterface;
import com.zaltaria.pelnovia.model.UndoableChange;
import com.zaltaria.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;
import javax.swing.undo.UndoableEditSupport;

/** Keeps track of user edits and lets them undo/redo their edits */
public class MDUndoManager  extends UndoManager implements UndoManagerInterface {

  private final PelnoviaGUI mdGUI;
  /**
   * Registered with this manager as its listener in the constructor, so postEdit hands each
   * wrapped edit to addEdit.
   */
  private final UndoableEditSupport undoSupport;

  public MDUndoManager(PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
    this.undoSupport = new UndoableEditSupport();
    this.undoSupport.addUndoableEditListener(this);
    // Swing's UndoManager discards the oldest edits once more than 300 are held.
    this.setLimit(300);
  }

  @Override public void recordChange(UndoableChange change) {
    // A change that touches no items is dropped, so no empty entry reaches the undo menu.
    if(change.getChangeCount()<=0) return;
    // The change is applied here by redo before it is posted, so the edit on top of the stack
    // matches the state just produced.
    change.redo();
    undoSupport.postEdit(new UndoableChangeWrapper(change));
    mdGUI.updateUndoMenus();
  }
  public void deleteItem(PelnoviaSyncableItem txn) {
      // finishDeletion returns the change, so a single-item deletion is built and recorded in one
      // step.
      UndoableChange change = new UndoableChange().finishDeletion(txn);
      recordChange(change);
  }

  @Override public boolean addEdit(UndoableEdit anEdit) {
    // The menus are refreshed whether or not the superclass accepted the edit, and its answer is
    // passed back unchanged.
    boolean b = super.addEdit(anEdit);
    mdGUI.updateUndoMenus();
    return b;
  }

  private class UndoableChangeWrapper extends AbstractUndoableEdit {

    final UndoableChange change;

    UndoableChangeWrapper(UndoableChange change) {
      this.change = change;
    }

    @Override public void undo() {
      // The superclass throws CannotUndoException when this edit cannot be undone, so change.undo
      // is skipped and Swing's done/undone flag stays in step with the model.
      super.undo();
      change.undo();
      mdGUI.updateUndoMenus();
    }

    @Override public void redo() throws CannotRedoException {
      // Same ordering as undo: the superclass check runs first and throws CannotRedoException
      // before the change is reapplied.
      super.redo();
      change.redo();
      mdGUI.updateUndoMenus();
    }

    @Override public String getPresentationName() {
      return super.getPresentationName();
    }

    @Override public String getUndoPresentationName() {
      MDStrings strings = MDStrings.getSingleton();
      int changeCount = change.getChangeCount();
      // A count above one picks the plural label, and {num} is then replaced with the count; for
      // example, a DELETION of 3 items uses undo_del_items with "{num}" turned into "3".
      boolean multiple = changeCount > 1;
      String name = null;
      switch (change.getChangeType()) {
        case CREATION:
          name = multiple ? strings.undo_add_items : strings.undo_add_item;
          break;
        case DELETION:
          name = multiple ? strings.undo_del_items : strings.undo_del_item;
          break;
        case MODIFICATION:
        // MIXED changes share the modification labels.
        case MIXED:
          name = multiple ? strings.undo_mod_items : strings.undo_mod_item;
          break;
      }
      return StringUtils.replaceAll(name, "{num}", String.valueOf(changeCount));
    }

    @Override public String getRedoPresentationName() {
      MDStrings strings = MDStrings.getSingleton();
      int changeCount = change.getChangeCount();
      boolean multiple = changeCount > 1;
      String name = null;
      switch (change.getChangeType()) {
        case CREATION:
          name = multiple ? strings.redo_add_items : strings.redo_add_item;
          break;
        case DELETION:
          name = multiple ? strings.redo_del_items : strings.redo_del_item;
          break;
        case MODIFICATION:
        case MIXED:
          name = multiple ? strings.redo_mod_items : strings.redo_mod_item;
          break;
      }
      return StringUtils.replaceAll(name, "{num}", String.valueOf(changeCount));
    }
  }



  // THESE METHODS ARE DEPRECATED

  /**
   * @deprecated use recordChange methods instead
   */
  @Deprecated
  public void deleteItems(List<? extends PelnoviaSyncableItem> itemsToDelete) {
    // All deletions build up in one change, so a single undo restores every item in the list.
    UndoableChange change = new UndoableChange();
    for(PelnoviaSyncableItem itemToDelete: itemsToDelete) {
      change.finishDeletion(itemToDelete);
    }
    recordChange(change);
  }
  /**
   * Records the given items as added in a single change. For example, use this if the objects were ready to be added the moment they were created.
   * @deprecated use recordChange instead
   */
  @Deprecated public List<PelnoviaSyncableItem> addItems(List<? extends PelnoviaSyncableItem> itemsToAdd) {
    // A null list records nothing and returns null.
    if(itemsToAdd==null) return null;
    UndoableChange change = new UndoableChange();
    for(PelnoviaSyncableItem itemToAdd: itemsToAdd) {
      // Each item is finished as a modification with no beginModification, so no earlier state is
      // stored for it.
      change.finishModification(itemToAdd);
    }
    recordChange(change);
    // Callers get a new list with the same items, not the list they passed in.
    return new ArrayList<>(itemsToAdd);
  }
  /**
   * @deprecated use recordChange instead
   */
  @Deprecated public void modifyItems(List<? extends PelnoviaSyncableItem> originalItems, List<? extends PelnoviaSyncableItem> modifiedItems) {
    UndoableChange change = new UndoableChange();
    // Items are paired by index, and pairing stops at the end of the shorter list.
    for(int i=0, len=originalItems.size(); i<len && i<modifiedItems.size(); i++) {
      PelnoviaSyncableItem before = originalItems.get(i);
      PelnoviaSyncableItem after = modifiedItems.get(i);
      // If after is null and before is not, before is recorded as deleted; if both are null, the
      // pair is skipped. For example, before=A and after=null records A as a deletion.
      if(before!=null) change.beginModification(before);
      if(after!=null) {
        change.finishModification(after);
      } else if(before!=null) {
        change.finishDeletion(before);
      }
    }
    recordChange(change);
  }



}
