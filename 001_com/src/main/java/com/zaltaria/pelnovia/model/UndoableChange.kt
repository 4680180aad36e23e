/*
 * Records edits to account-book items as before/after snapshot pairs and replays them forward
 * (redo) or backward (undo). Each item is first reduced to its group object, and one Change is
 * kept per group-object UUID, so edits to parts such as splits land on the parent's record. The
 * expected order is: call beginModification before editing, then finishModification or
 * finishDeletion after. If beginModification was skipped, finishModification recovers by
 * snapshotting the item's originalItem. In a Change, a null originalItem means a creation and a
 * null changedItem means a deletion.
 */
package com.zaltaria.pelnovia.model

import com.zaltaria.util.AppDebug

class UndoableChange {

    /**
     * getChangeType builds MIXED from the whole set; a single Change only ever reports CREATION,
     * MODIFICATION or DELETION.
     */
    enum class ChangeType { CREATION, MODIFICATION, DELETION, MIXED }

    /**
     * Keyed by the group object's UUID, so repeated edits to one item reuse its first Change.
     * HashMap order means changes replay in no fixed order.
     */
    private val changeMap: MutableMap<String, Change> = HashMap<String, Change>()

    fun getChangeCount(): Int {
        return changeMap.size
    }

    /**
     * Folds every Change's kind into one value. For example, two MODIFICATION entries give
     * MODIFICATION, while a CREATION plus a DELETION give MIXED. An empty map returns null.
     */
    fun getChangeType(): ChangeType? {
        var ct: ChangeType? = null
        val changes = changeMap.values
        for (change in changes) {
            if (ct == null) {
                ct = change!!.getChangeType()
                continue
            }
            if (ct != change.getChangeType()) {
                ct = ChangeType.MIXED
            }
        }
        return ct
    }

    /**
     * Returns true no matter what has been recorded.
     */
    fun canRedo(): Boolean {
        return true
    }

    /**
     * Writes each recorded after-state into the book and does nothing when the map is empty. The
     * book comes from whichever Change the map yields first, and it serves for the whole batch.
     */
    fun redo() {
        if (this.changeMap.size <= 0) {
            return
        }
        val book = this.changeMap.values.stream().findFirst().get().getBook()
        val recalcB = book.recalcBalances
        try {
            // Balance recalculation is turned off while replaying and put back to its saved value
            // in finally, even if a logChange throws.
            book.recalcBalances = false
            val changes = this.changeMap.values
            for (change in changes) {
                change!!.logChange()
            }
        } finally {
            book.recalcBalances = recalcB
            System.gc()
        }
    }

    /**
     * Undoes each Change in turn: created items are removed and every other item is restored from
     * its before-snapshot. The saved recalcBalances value is put back in finally.
     */
    fun undo() {
        if (this.changeMap.size <= 0) {
            return
        }
        val book = this.changeMap.values.stream().findFirst().get().getBook()
        val recalcB = book.recalcBalances
        try {
            val changes = this.changeMap.values
            for (change in changes) {
                change!!.undoChange()
            }
        } finally {
            book.recalcBalances = recalcB
            System.gc()
        }
    }

    // Internal support functions for recording an edit

    fun beginModification(preModificationItem: PelnoviaSyncableItem) {
        // Must run before the live item is edited so the snapshot captures its prior state.
        this.internalBeginModification(preModificationItem)
    }

    /**
     * Only the first call for a UUID creates a Change, and later calls return the existing one, so
     * the earliest before-state is kept. Items never synced are marked as creations, which makes
     * undo remove them.
     */
    private fun internalBeginModification(preModificationItem: PelnoviaSyncableItem): Change {
        var preModificationItem = preModificationItem
        preModificationItem = preModificationItem.groupObject
        val itemID = preModificationItem.getUUID()
        var change: Change? = this.changeMap.get(itemID)
        if (change == null) {
            change = Change(preModificationItem)
            if (!preModificationItem.hasBeenSynced()) {
                change.setCreation()
            }
            this.changeMap.put(itemID, change)
        }
        return change
    }

    /**
     * Overwrites the after-state with a fresh copy of the group object each time it is called. It
     * returns this so calls can be chained.
     */
    fun finishModification(modifiedItem: PelnoviaSyncableItem): UndoableChange {
        var modifiedItem = modifiedItem
        modifiedItem = modifiedItem.groupObject
        val itemID = modifiedItem.getUUID()
        var change: Change? = this.changeMap.get(itemID)
        // Falls back to the item's originalItem as the before-state. The warning is printed only
        // for synced items, because an unsynced item is new and has no earlier begin call.
        if (change == null) {
            if (modifiedItem.hasBeenSynced()) {
                System.err.println("Unbalanced call to UndoableChange.finishModification for item " + modifiedItem)
            }
            change = this.internalBeginModification(modifiedItem.originalItem)
        }
        change.setModification(modifiedItem)
        return this
    }

    /**
     * Records a deletion for a whole group object, or turns a part's deletion into a deletion or
     * modification of its group.
     */
    fun finishDeletion(itemToDelete: PelnoviaSyncableItem): UndoableChange {
        val groupObject = itemToDelete.groupObject
        // if the item-to-delete isn't the "group object" then this
        // may be one part of composite object such as a SplitTxn that should be deleted
        // if this is the single split, then just delete the parent object. Otherwise
        // remove this split and treat it as a modification
        if (groupObject !== itemToDelete) {
            if (itemToDelete is SplitTxn) {
                val ptxn = itemToDelete.parentTxn
                // For example, deleting the only split deletes the whole parent transaction. With
                // three splits, the split is removed and the parent is recorded as modified with
                // two.
                if (ptxn.splitCount <= 1) {
                    this.finishDeletion(ptxn)
                } else {
                    ptxn.removeSplit(itemToDelete)
                    this.finishModification(ptxn)
                }
            } else {
                // Other parts are not removed; only the group object is recorded as modified, and
                // the stack is dumped to find the caller.
                System.err.println("Warning: attempt to record deletion of one part of a group item (" + itemToDelete + "). Should instead record modification of the group item (" + groupObject + ").")
                Thread.dumpStack()
                this.finishModification(groupObject)
            }
            return this
        }
        // Returns without recording anything, so any Change already held for this item stays as it
        // is.
        if (!groupObject.hasBeenSynced()) {
            System.err.println("Warning: attempt to delete an item that hasn't been synced (" + groupObject + "). Ignoring")
            return this
        }
        // Reuses an existing Change so its earliest before-state survives, then clears the
        // after-state.
        val change: Change = this.internalBeginModification(groupObject)
        change.setDeletion()
        return this
    }

    /**
     * Holds one item's before- and after-snapshots; whichever side is null sets the kind reported
     * by getChangeType.
     */
    private class Change {

        private var originalItem: PelnoviaSyncableItem?
        private var changedItem: PelnoviaSyncableItem?

        constructor(originalItem: PelnoviaSyncableItem) {
            // Both sides begin as separate copies of the pre-edit state, so later edits to the
            // live object do not touch them.
            this.originalItem = originalItem.duplicate()
            this.changedItem = originalItem.duplicate()
        }

        /**
         * Moves the snapshot to the after side and clears the before side, so undo removes the
         * item and redo re-adds it.
         */
        fun setCreation() {
            if (this.changedItem == null) {
                this.changedItem = this.originalItem
            }
            this.originalItem = null
        }

        /**
         * Mirror of setCreation: keeps the before side and clears the after side.
         */
        fun setDeletion() {
            if (this.originalItem == null) {
                this.originalItem = this.changedItem
            }
            this.changedItem = null
        }

        override fun toString(): String {
            val sb: StringBuilder = StringBuilder("----Change----\n from: ")
            sb.append(if (this.originalItem == null) "<none>" else this.originalItem!!.getInfo().toMultilineHumanReadableString())
            sb.append("\n to: ")
            sb.append(if (this.changedItem == null) "<deleted>" else this.changedItem!!.getInfo().toMultilineHumanReadableString())
            sb.append("\n-----end change----")
            return sb.toString()
        }

        fun setModification(changedItem: PelnoviaSyncableItem) {
            val groupObject: PelnoviaSyncableItem = changedItem.groupObject
            // Copies the group object rather than the argument itself, keeping the after-state
            // whole for composite items.
            this.changedItem = groupObject.duplicate()
        }

        /**
         * A deletion logs removal of the before-state. Otherwise a copy of the after-state is
         * logged, so the stored snapshot is never the object handed to the book.
         */
        fun logChange() {
            AppDebug.UNDO.log { "logging change: " + this }
            if (this.changedItem == null) {
                val book: AccountBook = this.originalItem!!.getBook()
                book.logRemovedItem(this.originalItem!!)
            } else {
                val book: AccountBook = this.changedItem!!.getBook()
                book.logModifiedItem(changedItem!!.duplicate())
            }
        }

        /**
         * Reverses logChange: a creation removes the after-state, while a modification or deletion
         * restores a copy of the before-state.
         */
        fun undoChange() {
            if (this.originalItem == null) {
                val book: AccountBook = this.changedItem!!.getBook()
                book.logRemovedItem(this.changedItem!!)
            } else {
                val book: AccountBook = this.originalItem!!.getBook()
                book.logModifiedItem(originalItem!!.duplicate())
            }
        }

        /**
         * Prefers the before-state's book and uses the after-state only for creations, where the
         * before-state is null.
         */
        fun getBook(): AccountBook {
            val book: AccountBook
            if (this.originalItem != null) {
                book = this.originalItem!!.getBook()
            } else {
                book = this.changedItem!!.getBook()
            }
            return book
        }

        fun getChangeType(): ChangeType {
            if (this.originalItem == null) {
                return ChangeType.CREATION
            }
            return if (this.changedItem == null) ChangeType.DELETION else ChangeType.MODIFICATION
        }
    }
}
