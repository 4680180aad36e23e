package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.PelnoviaSyncableItem;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.tiksync.SyncRecord;
import com.pelnovia.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;
import javax.swing.undo.UndoableEditSupport;

public class MDUndoManager extends UndoManager {
  private PelnoviaGUI mdGUI;
  private MDUndoManager thisManager;
  private UndoableEditSupport undoSupport;

  public MDUndoManager(PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
    // Registers this manager as the listener, so postEdit reaches addEdit.
    this.thisManager = this;
    this.undoSupport = new UndoableEditSupport();
    this.undoSupport.addUndoableEditListener(thisManager);
    // Keeps at most 300 edits, and the oldest are discarded.
    setLimit(300);
  }

  public void deleteItem(PelnoviaSyncableItem txn) {
    DelItemEdit edit = new DelItemEdit(txn);
    // Each edit is applied once before posting, so the first redo performs the action.
    edit.redo();
    undoSupport.postEdit(edit);
  }

  public void deleteItems(PelnoviaSyncableItem[] txns) {
    DelItemEdit edit = new DelItemEdit(txns);
    edit.redo();
    undoSupport.postEdit(edit);
  }

  public PelnoviaSyncableItem addItem(PelnoviaSyncableItem txn) {
    if(txn==null)
      return null;
    PelnoviaSyncableItem[] txns = addItems(new PelnoviaSyncableItem[] { txn });
    // Returns the item as stored in the edit, which could differ from the argument.
    return txns[0];
  }

  public PelnoviaSyncableItem[] addItems(PelnoviaSyncableItem[] txns) {
    AddItemEdit edit = new AddItemEdit(txns);
    edit.redo();
    undoSupport.postEdit(edit);
    return edit.newTxns;
  }

  public void modifyItem(PelnoviaSyncableItem origParent, PelnoviaSyncableItem modifiedTxn) {
    modifyItems(new PelnoviaSyncableItem[] { origParent },
                new PelnoviaSyncableItem[] { modifiedTxn });
  }

  /**
   * Modifies the corresponding items in the online list so as to change them
   * from the original items. The two input arrays must be the same size.
   * If one of the items was a new item, then that item should be set into the
   * original array as null. Any modified item that is not yet in the book is
   * created and a duplicate of it is saved back into the modified array.
   */
  public void modifyItems(PelnoviaSyncableItem[] origParents,
                          PelnoviaSyncableItem[] modifiedTxns) {
    ModItemEdit edit = new ModItemEdit(origParents, modifiedTxns);
    edit.redo();
    undoSupport.postEdit(edit);
  }

  public boolean addEdit(UndoableEdit anEdit) {
    boolean result = super.addEdit(anEdit);
    // The undo and redo menu labels are refreshed after every posted edit.
    mdGUI.updateUndoMenus();
    return result;
  }

  private class AddItemEdit
          extends AbstractUndoableEdit {
    PelnoviaSyncableItem[] newTxns;

    public AddItemEdit(PelnoviaSyncableItem[] txns) {
      this.newTxns = txns;
    }

    public boolean canRedo() {
      return true;
    }

    public String getUndoPresentationName() {
      String str = mdGUI.getStr(newTxns.length > 1 ? "undo_add_items" : "undo_add_item");
      return StringUtils.replaceAll(str, "{num}", String.valueOf(newTxns.length));
    }

    public String getRedoPresentationName() {
      String str = mdGUI.getStr(newTxns.length > 1 ? "redo_add_items" : "redo_add_item");
      return StringUtils.replaceAll(str, "{num}", String.valueOf(newTxns.length));
    }

    public void redo() {
      for(int i = 0; i < newTxns.length; i++) {
        // Called before logging, presumably so the item has an ID first.
        newTxns[i].getUUID();
        mdGUI.getCurrentBook().logModifiedItem(newTxns[i]);
      }
    }

    public void undo() {
      for(int i = 0; i < newTxns.length; i++)
        mdGUI.getCurrentBook().logRemovedItem(newTxns[i]);
    }
  }

  private class ModItemEdit
          extends AbstractUndoableEdit {
    private SyncRecord[] oldTxnsInfo;
    private SyncRecord[] newTxnsInfo;
    private PelnoviaSyncableItem[] newTxns;

    ModItemEdit(PelnoviaSyncableItem[] oldTxns,
                PelnoviaSyncableItem[] newTxns) {
      this.newTxns = newTxns;
      oldTxnsInfo = new SyncRecord[oldTxns.length];
      newTxnsInfo = new SyncRecord[newTxns.length];
      // Iterates by the length of newTxns, so origParents must be at least as long.
      for(int i = 0; i < newTxns.length; i++) {
        // A null original means the item was new, so undo deletes it instead of restoring it.
        if(oldTxns[i] == null)
          oldTxnsInfo[i] = null;
        else
          oldTxnsInfo[i] = oldTxns[i].getSyncInfo();
        newTxnsInfo[i] = newTxns[i].getSyncInfo();
      }
    }

    public boolean canRedo() {
      return true;
    }

    public String getUndoPresentationName() {
      boolean multiple = oldTxnsInfo.length > 1;
      String str = mdGUI.getStr(multiple ? "undo_mod_items" : "undo_mod_item");
      return StringUtils.replaceAll(str, "{num}", String.valueOf(oldTxnsInfo.length));
    }

    public String getRedoPresentationName() {
      boolean multiple = oldTxnsInfo.length > 1;
      String str = mdGUI.getStr(multiple ? "redo_mod_items" : "redo_mod_item");
      return StringUtils.replaceAll(str, "{num}", String.valueOf(oldTxnsInfo.length));
    }

    public void redo() {
      AccountBook book = mdGUI.getCurrentBook();
      for(int i = 0; i < newTxnsInfo.length; i++) {
        String txnID = newTxns[i].getUUID();
        PelnoviaSyncableItem realTxn = book.getItemForID(txnID);

        // Do we actually have the real transaction for this?
        if(realTxn != null) {
          // Modify it by the latest "new" txn info.
          realTxn.itemWasUpdated(newTxnsInfo[i]);
          book.logModifiedItem(realTxn);
        } else {
          // We don't have the txn; create one from the info,
          // then save that info back into the array.
          realTxn = PelnoviaSyncableItem.makeSyncableItem(book, newTxnsInfo[i]);
          realTxn.syncItem();
          // A duplicate of the created item replaces the array slot, so undo acts on the item that
          // now exists.
          newTxns[i] = realTxn.duplicate();
        }
      }
    }

    public void undo() {
      mdGUI.getCurrentBook();
      for(int i = 0; i < newTxns.length; i++) {
        // Source item was new, so lets delete the one we've subsequently created.
        if(oldTxnsInfo[i] == null) {
          // Sync for this change must be performed inside deleteItem() method
          newTxns[i].deleteItem();
        } else {
          // Restore this item to its original state and sync it.
          newTxns[i].itemWasUpdated(oldTxnsInfo[i]);
          newTxns[i].syncItem();
        }
      }
    }
  }

  private class DelItemEdit
          extends AbstractUndoableEdit {
    private ArrayList<SyncableItemChange> changes = new ArrayList<SyncableItemChange>();

    DelItemEdit(PelnoviaSyncableItem txn) {
      this(Arrays.asList(new PelnoviaSyncableItem[] { txn }));
    }

    DelItemEdit(PelnoviaSyncableItem[] txns) {
      this(new ArrayList<PelnoviaSyncableItem>(Arrays.asList(txns)));
    }

    DelItemEdit(List<PelnoviaSyncableItem> txns) {
      for(PelnoviaSyncableItem item : txns) {
        // Deleting a split from a parent with several splits becomes a modification of the parent
        // with that split removed; deleting a sole split removes the whole parent.
        if(item instanceof SplitTxn) {
          SplitTxn split = (SplitTxn)item;
          ParentTxn ptxn = split.getParentTxn();
          ParentTxn parentWithDeletedSplit = null;
          // check to see if this transaction has more than one split. if it does, then the undo manager should
          // consider this a modification of the parent transaction, instead of the destruction of the split transaction
          if(ptxn.getSplitCount()>1) {
            int splitIdx = ptxn.indexOfSplit(split);
            // The split is removed from a copy, so the live parent stays intact until logChange.
            parentWithDeletedSplit = ptxn.duplicate();
            parentWithDeletedSplit.removeSplit(splitIdx);
          }
          changes.add(new SyncableItemChange(ptxn, parentWithDeletedSplit));
        } else {
          changes.add(new SyncableItemChange(item, null));
        }
      }
    }

    public boolean canRedo() {
      return true;
    }

    public String getUndoPresentationName() {
      String str = mdGUI.getStr(changes.size()>1 ? "undo_del_items" : "undo_del_item");
      return StringUtils.replaceAll(str, "{num}", String.valueOf(changes.size()));
    }

    public String getRedoPresentationName() {
      String str = mdGUI.getStr(changes.size()>1 ? "redo_del_items" : "redo_del_item");
      return StringUtils.replaceAll(str, "{num}", String.valueOf(changes.size()));
    }

    public void redo() {
      AccountBook book = mdGUI.getCurrentBook();
      boolean recalcB = book.getRecalcBalances();
      try {
        for(SyncableItemChange change : changes) {
          change.logChange();
        }
        // Because setRecalcBalances(false) runs after the loop and the finally block restores it,
        // the setting is unchanged after redo.
        book.setRecalcBalances(false);
      } finally {
        book.setRecalcBalances(recalcB);
        System.gc();
      }
    }

    public void undo() {
      for(SyncableItemChange change : changes) {
        change.undoChange();
      }
    }
  }

  class SyncableItemChange {
    PelnoviaSyncableItem originalItem;
    PelnoviaSyncableItem changedItem;

    SyncableItemChange(PelnoviaSyncableItem originalItem, PelnoviaSyncableItem changedItem) {
      // Snapshots are taken at construction, so later edits to the live items do not change what
      // undo restores.
      this.originalItem = originalItem!=null ? originalItem.duplicate() : null;
      this.changedItem = changedItem!=null ? changedItem.duplicate() : null;
    }

    public void logChange() {
      AccountBook book = mdGUI.getCurrentBook();
      if(changedItem==null) {
        // With no changed item the original is removed; otherwise the modified copy replaces it.
        book.logRemovedItem(originalItem);
      } else {
        book.logModifiedItem(changedItem);
      }
    }

    public void undoChange() {
      AccountBook book = mdGUI.getCurrentBook();
      // Undo re-logs a fresh copy of the snapshot, so the same change can be undone again after a
      // redo.
      book.logModifiedItem(originalItem.duplicate());
    }
  }
}
