/*
 * Carries copied book items through the clipboard as an ITEMS_FLAVOR list of the items, plus plain
 * text when a string was given. The item list is copied on the way in and again for each request,
 * so neither the caller's list nor a pasting reader can change what the selection holds.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.PelnoviaSyncableItem;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.ArrayList;
import java.util.List;

/**
 * Clipboard contents for copied items of a book: the items themselves (for pasting within the
 * program) and, when there is one, their text.
 */
public class MDSelection implements Transferable {
  public static final DataFlavor ITEMS_FLAVOR =
    new DataFlavor(List.class, "Pelnovia items");

  private final List<PelnoviaSyncableItem> items;
  private final String stringValue;

  public MDSelection(List<? extends PelnoviaSyncableItem> items, String stringValue) {
    this.items = new ArrayList<>(items);
    this.stringValue = stringValue;
  }

  @Override
  public DataFlavor[] getTransferDataFlavors() {
    // The string flavor is offered only when there is text, so a null string leaves the items
    // flavor as the only one.
    return stringValue == null ? new DataFlavor[]{ITEMS_FLAVOR}
                               : new DataFlavor[]{ITEMS_FLAVOR, DataFlavor.stringFlavor};
  }

  @Override
  public boolean isDataFlavorSupported(DataFlavor flavor) {
    for (DataFlavor f : getTransferDataFlavors()) {
      if (f.equals(flavor)) return true;
    }
    return false;
  }

  @Override
  public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
    if (ITEMS_FLAVOR.equals(flavor)) return new ArrayList<>(items);
    if (stringValue != null && DataFlavor.stringFlavor.equals(flavor)) return stringValue;
    throw new UnsupportedFlavorException(flavor);
  }
}
