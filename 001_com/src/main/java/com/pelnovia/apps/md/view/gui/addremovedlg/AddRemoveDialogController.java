/*
 * Forwards the dialog's user actions (move buttons, context menu operations and drag and drop) to
 * the one shared model, and passes list and styling queries from the renderers straight through. A
 * drag wraps the items the model resolves from the selected rows in a local Transferable. A drop
 * unwraps that list again and returns false when none can be extracted.
 */
package com.pelnovia.apps.md.view.gui.addremovedlg;

import java.awt.Color;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.List;

import javax.swing.ListModel;

/**
 * Controller for the dialog. Everything in the dialog that the user can do something will always go through the
 * controller
 * @param <T> the item type shown in the dialog
 */
class AddRemoveDialogController<T> {
	/**
	 * The controller keeps no state of its own, so every edit lands in the model's editing list
	 * and reaches the caller's list only when apply runs.
	 */
	private final AddRemoveDialogModel<T> _model;

	AddRemoveDialogController(AddRemoveDialogModel<T> model) {
		_model = model;
	}

	/**
	 * Copies the edited items into the caller's list; the dialog's cancel path never calls this,
	 * so its edits are dropped.
	 */
	void apply() {
		_model.apply();
	}

	// move buttons
	void moveToIncluded(int[] rows) throws Exception {
		// Rows are display indices; a selected header row stands for all items under it, and both
		// lists are rebuilt afterwards.
		_model.moveToIncluded(rows);
	}

	void moveToExcluded(int[] rows) throws Exception {
		_model.moveToExcluded(rows);
	}

	// drag and drop: drag from included
	Transferable dragFromIncluded(int[] rows) {
		List<T> nodes = _model.dragFromIncluded(rows);
		return new ItemTransferContainer<>(nodes);
	}

	// drag and drop: drag from excluded
	Transferable dragFromExcluded(int[] rows) {
		List<T> nodes = _model.dragFromExcluded(rows);
		return new ItemTransferContainer<>(nodes);
	}

	// drag and drop: drop to included
	boolean dragToIncluded(Transferable theTransfer) {
		List<T> theList = extractItemsFromTransferable(theTransfer);
		// With no usable list, false reports the drop as refused and the model is left untouched.
		if (theList == null)
			return false;
		return _model.dragToIncluded(theList);
	}

	// drag and drop: drop to excluded
	boolean dragToExcluded(Transferable theTransfer) {
		List<T> theList = extractItemsFromTransferable(theTransfer);
		if (theList == null)
			return false;
		return _model.dragToExcluded(theList);
	}

	// list logic
	void includeExcept(int[] rows) throws Exception {
		// Includes each candidate item that is neither selected nor under a selected header;
		// header rows themselves are skipped.
		_model.includeExcept(rows);
	}

	void excludeExcept(int[] rows) throws Exception {
		_model.excludeExcept(rows);
	}

	void includeAll() throws Exception {
		_model.includeAll();
	}

	void excludeAll() throws Exception {
		_model.excludeAll();
	}

	// helpers
	ListModel getCandidateList() {
		return _model.getCandidateList();
	}

	ListModel getIncludedList() {
		return _model.getIncludedList();
	}

	/**
	 * Returns false whenever no special display filter has been set.
	 */
	boolean isItemSpecial(boolean includedList, int displayIndex) {
		return _model.isItemSpecial(includedList, displayIndex);
	}

	Color getSpecialColor() {
		return _model.getSpecialColor();
	}

	int getSpecialFontStyle() {
		return _model.getSpecialFontStyle();
	}

	// custom data flavor
	static final DataFlavor CUSTOM_FLAVOR = new DataFlavor("application/x-java-jvm-local-objectref", "Item");


	/**
	 * A container made by this class is read directly; any other Transferable is asked for the
	 * custom flavor, and a failure or a non-List payload gives null.
	 */
	private List<T> extractItemsFromTransferable(Transferable theTransfer) {
		if (theTransfer == null)
			return null;
		if (theTransfer instanceof ItemTransferContainer)
			return ((ItemTransferContainer<T>)theTransfer)._data;
		else {
			Object dndData;
			try {
				dndData = theTransfer.getTransferData(CUSTOM_FLAVOR);
			} catch (IOException e) {
				System.err.println("Error in drag and drop:");
				e.printStackTrace();
				return null;
			} catch (UnsupportedFlavorException e) {
				System.err.println("Error in drag and drop:");
				e.printStackTrace();
				return null;
			}
			if (dndData instanceof List)
				// unchecked: the element type of the list can't be verified
				return (List<T>) dndData;
		}
		return null;
	}

	private static class ItemTransferContainer<T> implements Transferable  {
		private ItemTransferContainer(final List<T> data) {
			_data = data;
		}

		@Override
		public DataFlavor[] getTransferDataFlavors() {
			return new DataFlavor[] { CUSTOM_FLAVOR, DataFlavor.stringFlavor };
		}

		@Override
		public boolean isDataFlavorSupported(DataFlavor flavor) {
			return CUSTOM_FLAVOR.equals(flavor);
		}

		@Override
		public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
			// Only the custom flavor returns the list; any other flavor throws.
			if(isDataFlavorSupported(flavor)) {
				return _data;
			}
			throw new UnsupportedFlavorException(flavor);
		}

		private final List<T> _data;
	}
}
