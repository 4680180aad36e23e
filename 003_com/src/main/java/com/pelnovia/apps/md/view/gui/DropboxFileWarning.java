/*
 * Before a book is opened, checks whether its root folder sits under a folder named "Dropbox" and,
 * if so, offers to move it into the default folder container. A move is tried first as an atomic
 * rename, then as a copy followed by deleting the original. A wrapper for the new folder is
 * returned only when one of these succeeds. In every other case the original wrapper is returned
 * unchanged.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.util.IOUtils;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.io.AccountBookUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.swing.JOptionPane;

public class DropboxFileWarning { public static AccountBookWrapper checkFileBeforeOpening(PelnoviaGUI mdGUI, AccountBookWrapper wrapper)
  {
    File oldFile = wrapper.getBook().getRootFolder();
    boolean fileIsUnderDropbox = false;
    // A marker file inside the book folder skips the whole check.
    boolean suppressionFileExists = new File(oldFile, "suppress_file_in_dropbox_restriction.txt").exists();
    if (!suppressionFileExists)
    {
      // Starts at the book folder itself and walks up through each ancestor, comparing names
      // without regard to case, until the first match or the filesystem root.
      for (File parent = oldFile; parent != null; parent = parent.getParentFile())
      {
        if (parent.getName().equalsIgnoreCase("Dropbox")) {
          fileIsUnderDropbox = true;
          break;
        }
      }
    }

    if (fileIsUnderDropbox) {
      Object[] options = { mdGUI.getStr("move_file_from_dropbox"), mdGUI.getStr("continue") };

      int choice = JOptionPane.showOptionDialog(null, mdGUI
        .getStr("move_file_from_dropbox_msg"), mdGUI
        .getStr("error_loading_title"), JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, mdGUI
        .getIcon("/com/pelnovia/apps/md/view/gui/glyphs/appicon_64.png"), options, options[1]);

      // 0 is the first button, the move. Continue, or closing the dialog (-1), leaves the book
      // where it is.
      if (choice == 0) {
        // The new folder keeps the old name without its extension, made unique within the default
        // container.
        File newFile = AccountBook.getUnusedFileNameWithBase(AccountBookUtil.DEFAULT_FOLDER_CONTAINER, StringUtils.stripExtension(oldFile.getName()));

        Path oldPath = Paths.get(oldFile.toURI());
        Path newPath = Paths.get(newFile.toURI());
        boolean success = false;
        try {
          System.err.println("attempting to move file from " + oldFile
            .getAbsolutePath() + " to " + newFile
            .getAbsolutePath());
          // An atomic move throws an IOException, for example when source and target are on
          // different file stores, which leads to the copy fallback.
          Files.move(oldPath, newPath, StandardCopyOption.ATOMIC_MOVE);
          success = true;
        } catch (IOException moveException) {
          System.err.println("nio atomic move failed.  Reverting to old-fashioned copy-and-move. Error was " + moveException);
          try
          {
            IOUtils.copyDirectoryContents(oldFile, newFile);
            IOUtils.deleteFolder(oldFile);
            success = true;
          } catch (IOException copyException) {
            System.err.println("copy folder failed.  Deleting destination and sticking with the original. Error was: " + copyException);
            copyException.printStackTrace();
            mdGUI.showErrorMessage(mdGUI.getStr("move_internal_storage_failed"));
            // The partly copied destination is removed and the book stays at its original
            // location.
            IOUtils.deleteFolder(newFile);
            return wrapper;
          }
        }
        if (success) {
          return AccountBookWrapper.wrapperForFolder(newFile);
        }
      }
    }
    return wrapper;
  }
}
