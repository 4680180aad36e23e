/*
 * Lets a window take files dropped onto it: canImport accepts only transfers that offer the Java
 * file-list flavor, and importData reads that list and passes it to the GUI's importFiles,
 * returning false when the list is empty or reading it fails.
 */
package com.pelnovia.apps.md.view.gui;

import javax.swing.TransferHandler;
import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.util.List;

/** Accepts files dropped on a window and hands them to the GUI to be imported (or opened). */
public class ImportFileTransferHandler extends TransferHandler {
  private final PelnoviaGUI mdGUI;

  public ImportFileTransferHandler(PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
  }

  @Override
  public boolean canImport(TransferSupport support) {
    return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
  }

  @Override
  @SuppressWarnings("unchecked")
  public boolean importData(TransferSupport support) {
    // Checked again because importData can be reached without a prior canImport call.
    if (!canImport(support)) return false;
    try {
      List<File> files = (List<File>) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
      if (files == null || files.isEmpty()) return false;
      mdGUI.importFiles(files);
      return true;
    } catch (Exception e) {
      e.printStackTrace(System.err);
      return false;
    }
  }
}
