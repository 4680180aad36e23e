/*
 * Recovers a book folder that will not load, either by rebuilding its sync files in place or by
 * swapping in an unzipped backup. Both methods return a fresh wrapper for the book's root folder,
 * or null when they fail. repairWrapper works under safe/tiksync in that folder: it deletes
 * processed.dct and trunk, promotes a lone trunk*.mdtxn file from in to trunk, and moves the
 * remaining .mdtxn files to out. restoreFromBackup renames the current folder aside and moves the
 * extracted backup into its path.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.util.IOUtils;
import com.pelnovia.apps.md.controller.AccountBookWrapper;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class FileFixer {

  /**
   * Attempts to repair the file. Returns null if the repair fails.
   */
  public AccountBookWrapper repairWrapper(AccountBookWrapper wrapper) {
    System.err.println("Trying to repair file: " + wrapper);
    try {
      String syncPath = wrapper.getBook().getRootFolder() + "/safe/tiksync/";

      File processedFile = new File(syncPath + "processed.dct");
      Files.deleteIfExists(processedFile.toPath());

      File trunkFile = new File(syncPath + "trunk");
      Files.deleteIfExists(trunkFile.toPath());

      File inDir = new File( syncPath + "in");
      File[] trunks = inDir.listFiles(new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
          return name.startsWith("trunk") && name.endsWith(".mdtxn");
        }
      });
      // listFiles returns null when the in folder is missing or unreadable, and then no repair is
      // attempted.
      if (trunks == null) {
        System.err.println("No trunk file found in file wrapper: " + wrapper);
        return null;
      }
      // Only a single trunk file is promoted; with several, none becomes the trunk and all are
      // moved to out below.
      if (trunks.length == 1) {
        File newTrunk = new File(syncPath + "trunk");
        Files.move(trunks[0].toPath(), newTrunk.toPath());
      }
      // move the remaining transaction files from "in" to "out"
      File outDir = new File(syncPath + "out");

      // Listing again after the promotion means a promoted trunk is no longer found here.
      File[] txnFiles = inDir.listFiles(new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
          return name.endsWith(".mdtxn");
        }
      });
      for (File file : txnFiles) {
        // A .txn suffix is appended to the full name, so abc.mdtxn becomes out/abc.mdtxn.txn.
        File newFile = new File(outDir, file.getName() + ".txn");
        Files.move(file.toPath(), newFile.toPath());
      }

    } catch (IOException e) {
      System.err.println("Error repairing file: " + wrapper);
      e.printStackTrace();
      return null;
    }

    return AccountBookWrapper.wrapperForFolder(wrapper.getBook().getRootFolder());
  }

  public AccountBookWrapper restoreFromBackup(PelnoviaGUI mdGUI, AccountBookWrapper wrapper) {
    File file = mdGUI.showRestoreFromBackupOptions(wrapper.getBook());
    if (file != null) {
      try {
        File oldFile = wrapper.getBook().getRootFolder();
        Path oldSource = oldFile.toPath();
        Files.move(
            oldSource,
            oldSource.resolveSibling(oldFile.getName() + "-error_" + System.currentTimeMillis()),
            StandardCopyOption.ATOMIC_MOVE
        );
        // The backup is unzipped next to the zip file, and the returned path is then moved into
        // the original folder's place.
        File newFile = new File(IOUtils.openZip(file, file.getParent()));
        Path newSource = newFile.toPath();
        Files.move(
            newSource,
            oldSource,
            StandardCopyOption.ATOMIC_MOVE
        );
        return AccountBookWrapper.wrapperForFolder(oldSource.toFile());
      } catch (IOException e) {
        e.printStackTrace();
        return null;
      }
    } else {
      return null;
    }
  }

}
