/*
 * Builds the list of usable account books from two sources: entries ending in ".pelnovia" inside
 * each internal container folder, and paths registered in the "external_files" preference.
 * registerExternalAccountBook adds paths to that preference, and isWithinInternalStorage decides
 * whether a book sits directly inside one of the containers. The container list is shared static
 * state that starts with only the default documents directory.
 */
package com.pelnovia.apps.md.controller.io;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.util.StreamVector;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.Common;
import com.pelnovia.apps.md.controller.UserPreferences;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * a utility class for finding the list of existing account books in internal storage locations
 */
public class AccountBookUtil {
  /**
   * Public and mutable; each scan here walks whatever folders the list holds at call time, so
   * folders added later are included in later calls.
   */
  public static List<File> INTERNAL_FOLDER_CONTAINERS = new ArrayList<File>();
  public static final File DEFAULT_FOLDER_CONTAINER = Common.getDocumentsDirectory();

  private static FilenameFilter fileFilter;

  static {
    INTERNAL_FOLDER_CONTAINERS.add(DEFAULT_FOLDER_CONTAINER);

    // Matches by name suffix only, so entries are not checked here to be folders; wrapperForFolder
    // and isValid decide whether an entry is usable.
    fileFilter = new FilenameFilter(){
      public boolean accept(File dir, String name) {
        return name.endsWith(".pelnovia");
      }
    };
  }

  /**
   * @return a list of AccountBookWrapper objects for each pelnovia folder found under any of the
   *  INTERNAL_FOLDER_CONTAINERS that is accepted by the fileFilter, plus any valid registered external files
   */
  public static List<AccountBookWrapper> getAccountBooks() {
    List<AccountBookWrapper> books = new ArrayList<AccountBookWrapper>();

    for (File folder : INTERNAL_FOLDER_CONTAINERS) {
      File[] documents = folder.listFiles(fileFilter);
      if (documents == null) {
        // the container folder is missing or unreadable
        continue;
      }
      for(File document : documents) {
        // An entry whose wrapper is null or whose book is invalid is logged and left out rather
        // than stopping the scan.
        AccountBookWrapper wrapper = AccountBookWrapper.wrapperForFolder(document);
        if (wrapper != null && wrapper.getBook().isValid()) {
          books.add(wrapper);
        } else {
          System.err.println("no valid wrapper/book found at " + document.getAbsolutePath());
        }
      }
    }

    UserPreferences prefs = UserPreferences.getInstance();
    // Paths here are the absolute paths added by registerExternalAccountBook; when the setting is
    // absent, an empty vector is used and the loop does nothing.
    StreamVector externalFiles = prefs.getVectorSetting("external_files", new StreamVector());
    for (Object externalFileObj : externalFiles) {
      // Each entry is handled on its own: a non-String entry fails the cast and, like any other
      // exception here, is logged before the next entry is tried. Unlike internal books, invalid
      // external ones are skipped without a message.
      try {
        String externalFilename = (String) externalFileObj;
        if (externalFilename.endsWith(".pelnovia")) {
          AccountBookWrapper wrapper = AccountBookWrapper.wrapperForFolder(new File(externalFilename));
          if(wrapper != null && wrapper.getBook().isValid()) {
            books.add(wrapper);
          }
        }
      } catch(Exception e) {
        System.err.println("Error checking external file ('"+externalFileObj+"')status: " + e);
        e.printStackTrace(System.err);
      }
    }

    return books;
  }

  /**
   * Stores the book's absolute root-folder path in "external_files" so later getAccountBooks calls
   * include it; a path already listed leaves the preference untouched, so no duplicates build up.
   */
  public static void registerExternalAccountBook(AccountBook book) {
    UserPreferences prefs = UserPreferences.getInstance();
    StreamVector externalFiles = prefs.getVectorSetting("external_files", new StreamVector());
    File file = book.getRootFolder();
    String absPath = file.getAbsolutePath();
    if(!externalFiles.contains(absPath)) {
      System.err.println("adding file " + book.getRootFolder().getAbsolutePath() + " to external account list");
      externalFiles.add(absPath);
      prefs.setSetting("external_files", externalFiles);
    }
  }

  /**
   * True only when the book's root folder is a direct child of a container, because the absolute
   * parent path must equal the container's; a book nested one level deeper returns false.
   */
  public static boolean isWithinInternalStorage(AccountBook book) {
    for (File internalFolder : INTERNAL_FOLDER_CONTAINERS) {
      File parentFolder = book.getRootFolder().getParentFile();
      if (parentFolder.getAbsoluteFile().equals(internalFolder.getAbsoluteFile())) {
        return true;
      }
    }

    return false;
  }
  /**
   * Runs a full getAccountBooks scan, including the validity check on every book, just to count
   * the results.
   */
  public static int getAccountBooksCount() {
    List<AccountBookWrapper> books = getAccountBooks();
    return (books!=null ? books.size() : 0);
  }
}
