package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.PelnoviaSyncableItem;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.UndoManagerInterface;
import com.zaltaria.tiksync.SyncRecord;
import com.pelnovia.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEdit;
import javax.swing.undo.UndoableEditSupport;

/**
 * Undo manager holding at most 300 edits. Every public operation applies its edit immediately
 * through redo() and then posts it, and each added edit refreshes the undo menus.
 */
public class MDUndoManager extends UndoManager implements UndoManagerInterface {

  private PelnoviaGUI mdGUI;
  private UndoableEditSupport undoSupport;

  public MDUndoManager(final PelnoviaGUI mdGUI) {
    super();
    this.mdGUI = mdGUI;
    undoSupport = new UndoableEditSupport();
    undoSupport.addUndoableEditListener(this);
    // limit it to 300
    setLimit(300);
  }

  public void deleteItem(final PelnoviaSyncableItem txn) {
    final DelItemEdit edit = new DelItemEdit(txn);
    edit.redo();
    undoSupport.postEdit(edit);
  }

  public void deleteItems(List<PelnoviaSyncableItem> items) {
    final DelItemEdit edit = new DelItemEdit(items);
    edit.redo();
    undoSupport.postEdit(edit);
  }

  public PelnoviaSyncableItem addItem(final PelnoviaSyncableItem txn) {
    if (txn == null)
      return null;
    // Returns the item the add edit holds, which is the same object that was passed in.
    return addItems(Arrays.asList(txn)).get(0);
  }

  public List<PelnoviaSyncableItem> addItems(List<PelnoviaSyncableItem> items) {
    AddItemEdit edit = new AddItemEdit(items);
    edit.redo();
    undoSupport.postEdit(edit);
    return edit.newItems;
  }

  public void modifyItem(final PelnoviaSyncableItem originalItem, final PelnoviaSyncableItem modifiedItem) {
    modifyItems(Arrays.asList(originalItem), Arrays.asList(modifiedItem));
  }

  public void modifyItems(List<PelnoviaSyncableItem> originalItems, List<PelnoviaSyncableItem> modifiedItems) {
    ModItemEdit edit = new ModItemEdit(originalItems, modifiedItems);
    edit.redo();
    undoSupport.postEdit(edit);
  }
  
  public boolean addEdit(UndoableEdit anEdit) {
    boolean result = super.addEdit(anEdit);
    mdGUI.updateUndoMenus();
    return result;
  }
  
  /**
   * Undoable edit that replaces the state of modified items.
   */
  private class ModItemEdit extends AbstractUndoableEdit {
    private List<SyncRecord> oldTxnsInfo;
    private List<SyncRecord> newTxnsInfo;
    private List<PelnoviaSyncableItem> newTxns;
    
    /**
     * Both lists are matched by index and iterated by newTxns.size(), so oldTxns must be at least
     * as long. A null old entry marks an item that had no prior state, and undo deletes it.
     */
    ModItemEdit(final List<PelnoviaSyncableItem> oldTxns, final List<PelnoviaSyncableItem> newTxns) {
      this.newTxns = newTxns;
      oldTxnsInfo = new ArrayList<>(oldTxns.size());
      newTxnsInfo = new ArrayList<>(newTxns.size());
      for (int i=0;i<newTxns.size();i++) {
        if (oldTxns.get(i)==null) {
          // this txn was added, so there is no old state to restore
          oldTxnsInfo.add(null);
        }
        else {
          // keep the sync information of the old txn.  during undo we'll just
          // change the txn to go back to the same parameters of the old txn ...
          // as if we replaced it with the old version
          oldTxnsInfo.add(oldTxns.get(i).getSyncInfo());
        }
        newTxnsInfo.add(newTxns.get(i).getSyncInfo());
      }
    }
    
    public boolean canRedo() {
      return true;
    }
    
    public String getUndoPresentationName() {
      // The count shown comes from the old list size, which equals the new list size.
      boolean multiple= oldTxnsInfo.size()>1;
      String str = mdGUI.getStr(multiple ? "undo_mod_items" : "undo_mod_item");
      return StringUtils.replaceAll(str, "{num}", String.valueOf(oldTxnsInfo.size()));
    }
    
    public String getRedoPresentationName() {
      boolean multiple= oldTxnsInfo.size()>1;
      String str = mdGUI.getStr(multiple ? "redo_mod_items" : "redo_mod_item");
      return StringUtils.replaceAll(str, "{num}", String.valueOf(oldTxnsInfo.size()));
    }
    
    public void redo() {
      AccountBook book = mdGUI.getCurrentBook();
      for (int i=0;i<newTxnsInfo.size();i++) {
        String txnID = newTxns.get(i).getUUID();
        // Items are looked up by UUID in the current book at each redo, because earlier undos may
        // have deleted and recreated them.
        PelnoviaSyncableItem realTxn = book.getItemForID(txnID);
        SyncRecord newTxn = newTxnsInfo.get(i);
        
        if (realTxn!=null) {
          realTxn.itemWasUpdated(newTxn); // sets the info but doesn't actually sync the item
          book.logModifiedItem(realTxn);
        } else {
          // the item is no longer in the book, so rebuild the transaction
          // from scratch, using the new parameters and replacing the txn here
          // with the recreated one.
          realTxn = PelnoviaSyncableItem.makeSyncableItem(book, newTxn);
          realTxn.syncItem();
          // The recreated item's duplicate replaces the stored one, so a later undo acts on the
          // live UUID.
          newTxns.set(i, realTxn.duplicate());
        }
      }
    }
    
    public void undo() {
      mdGUI.getCurrentBook();
      for (int i=0;i<newTxns.size();i++) {
        if (oldTxnsInfo.get(i)==null) {
          // this item was created new in the redo so we need to delete it in the undo
          newTxns.get(i).deleteItem();
        } else {
          newTxns.get(i).itemWasUpdated(oldTxnsInfo.get(i));
          newTxns.get(i).syncItem();
        }
      }
    }
  }
  
  private class AddItemEdit extends AbstractUndoableEdit {
    
    List<PelnoviaSyncableItem> newItems;
    
    public AddItemEdit(List<PelnoviaSyncableItem> items) {
      this.newItems = items;
    }
    
    public boolean canRedo() {
      return true;
    }
    
    public String getUndoPresentationName() {
      String str = mdGUI.getStr(newItems.size()>1 ? "undo_add_items" : "undo_add_item");
      return StringUtils.replaceAll(str, "{num}", String.valueOf(newItems.size()));
    }

    public String getRedoPresentationName() {
      String str = mdGUI.getStr(newItems.size()>1 ? "redo_add_items" : "redo_add_item");
      return StringUtils.replaceAll(str, "{num}", String.valueOf(newItems.size()));
    }

    /**
     * Undo and redo log the same item objects, so redo re-adds exactly what undo removed.
     */
    public void redo() {
      // we have to ensure that each of the incoming items has a UUID
      // BEFORE logging the change
      for(PelnoviaSyncableItem item : newItems) {
        item.getUUID(); // this will generate and load the UUID string
      }
      mdGUI.getCurrentBook().logModifiedItems(newItems);
    }

    public void undo() {
      mdGUI.getCurrentBook().logRemovedItems(newItems);
    }
  }
  

  /**
   * Undoable edit that deletes items, or splits from their parent transactions.
   */
  private class DelItemEdit extends AbstractUndoableEdit {
    private ArrayList<SyncableItemChange> changes = new ArrayList<>();
    
    DelItemEdit(final PelnoviaSyncableItem txn) {
      this(Arrays.asList(txn));
    }

    DelItemEdit(final PelnoviaSyncableItem[] txns) {
      this(new ArrayList<>(Arrays.asList(txns)));
    }
    
    /**
     * Deleting a split is stored as a change to its parent: a copy without that split. If the
     * split is the parent's only split, the whole parent is removed instead. Both states are
     * duplicated when recorded.
     */
    DelItemEdit(List<PelnoviaSyncableItem> txns) {
      for (PelnoviaSyncableItem item : txns) {
        // it's possible for this item to be either a split or a txn ...
        if (item instanceof SplitTxn) {
          final SplitTxn split = (SplitTxn)item;
          ParentTxn ptxn = split.getParentTxn();
          ParentTxn parentWithDeletedSplit = null;
          if (ptxn.getSplitCount() > 1) {
            final int splitIdx = ptxn.indexOfSplit(split);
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
      final AccountBook book = mdGUI.getCurrentBook();
      final boolean recalcB = book.getRecalcBalances(); // save old flag state
      try {
        for (SyncableItemChange change : changes) {
          change.logChange();
        }
        // Balance recalculation is switched off only after logging and is restored in the finally
        // block, so this assignment has no lasting effect.
        book.setRecalcBalances(false);
      } finally {
        // we will be generating a lot of garbage, so let's make sure that we get
        // rid of it without waiting on the GC to do it for us
        book.setRecalcBalances(recalcB);
        System.gc();
      }
    }
    
    public void undo() {
      for (SyncableItemChange change : changes) {
        change.undoChange();
      }
    }
  }

  /**
   * Keeps track of the states of an item before and after it has been changed.
   */
  class SyncableItemChange {
    PelnoviaSyncableItem originalItem;
    PelnoviaSyncableItem changedItem;
    
    /**
     * Keep track of the before and after states of the item or items; 
     * note that changedItem can be null if it has been deleted; 
     * originalItem is non-null. 
     */
    SyncableItemChange(PelnoviaSyncableItem originalItem, PelnoviaSyncableItem changedItem) {
      // Duplicates are kept so that later edits to the live objects cannot change the recorded
      // states.
      this.originalItem = originalItem!=null ? originalItem.duplicate() : null;
      this.changedItem = changedItem!=null ? changedItem.duplicate() : null;
    }
    
    /**
     * Apply the change to the book, ensuring that both the in-memory
     * representation of the item is updated and the journal reflects
     * the change as well.
     */
    public void logChange() {
      if (changedItem == null) {
        // deleted
        mdGUI.getCurrentBook().logRemovedItem(originalItem);
      }
      else {
        // just modified
        mdGUI.getCurrentBook().logModifiedItem(changedItem);
      }
    }

    /**
     * Undo the change in the book to ensure that both the in-memory
     * representation of the item is updated and the journal reflects
     * the reversal as well.
     */
    public void undoChange() {
      // Logs a fresh duplicate each time, so repeated undo/redo cycles never hand the book the
      // stored snapshot itself.
      mdGUI.getCurrentBook().logModifiedItem(originalItem.duplicate());
    }
    
  }
  
}
