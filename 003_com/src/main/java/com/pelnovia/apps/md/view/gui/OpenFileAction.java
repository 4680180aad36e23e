package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AccountBook;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.io.AccountBookUtil;

import java.awt.event.ActionEvent;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.SwingUtilities;

/**
 * A single menu item that represents a single account book.
 */
public class OpenFileAction extends MDAction {
  /**
   * Maps a directory prefix to the short text shown in its place in menu labels; every key here
   * maps to "~".
   */
  private static Map /*String fullPath, String abbreviation*/ PATH_ABBREVIATION_MAP = new HashMap();
  static {
    // Both property names are checked; when they hold the same path the second put just overwrites
    // the first entry.
    String p = System.getProperty("UserHome", null);
    if (p != null) {
      PATH_ABBREVIATION_MAP.put(p, "~");  //NL
    }
    p = System.getProperty("user.home", null);
    if (p != null) {
      PATH_ABBREVIATION_MAP.put(p, "~");  //NL
    }
  }

  private AccountBookWrapper bookToOpen;

  OpenFileAction(PelnoviaGUI mdGUI, AccountBookWrapper data) {
    super(mdGUI, data.getBook().getName());

    // Books kept in internal storage are labelled by name only, since their folder path means
    // nothing to the user.
    if (AccountBookUtil.isWithinInternalStorage(data.getBook())) {
      setNonKeyLabel(data.getBook().getName());
    } else {
      // abbreviate
      String fullPath = data.getBook().getRootFolder().getAbsolutePath();
      // Each matching prefix is replaced in turn, so once one prefix is swapped for "~", a later
      // prefix only matches if it also starts with "~".
      Iterator pathIt = PATH_ABBREVIATION_MAP.keySet().iterator();
      while (pathIt.hasNext()) {
        String path = (String) pathIt.next();
        if (fullPath.startsWith(path)) {
          fullPath = (String) PATH_ABBREVIATION_MAP.get(path) + fullPath.substring(path.length());
        }
      }
      setNonKeyLabel(fullPath);
    }

    bookToOpen = data;
  }

  public void actionPerformed(ActionEvent evt) {
    try {
      execute();
    } catch (Exception e) {
      if (Main.DEBUG) { e.printStackTrace(System.err); }
      mdGUI.showErrorMessage(mdGUI.getFirstMainFrame(), mdGUI.getStr("error") + ": "+e); //NL
    }
  }

  /**
   * Re-selecting the book that is already open does nothing. Opening runs off the event thread so
   * the UI stays responsive, and the menu refresh is posted back to it.
   */
  public void execute() {
    System.err.println("Opening account book: " + bookToOpen);

    AccountBook currentBook = mdGUI.getMain().getCurrentAccountBook();
    if (currentBook != null && currentBook.equals(bookToOpen.getBook())) {
      System.err.println("Was asked to re-open " + bookToOpen + "; ignoring");
      return;
    }

    if (SwingUtilities.isEventDispatchThread()) {
      new Thread(new Runnable() {
        public void run() {
          Exception failure = null;
          try {
            mdGUI.openAccountBook(bookToOpen);
          } catch (Exception e) {
            failure = e;
          }
          final Exception error = failure;

          // Menu updates must run on the Swing event thread, so this waits until the open call has
          // returned and then queues the refresh and any error message.
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              mdGUI.updateOpenFilesMenus();
              completionHandler();
              if (error != null) {
                if (Main.DEBUG) { error.printStackTrace(System.err); }
                mdGUI.showErrorMessage(mdGUI.getFirstMainFrame(), mdGUI.getStr("error") + ": "+error);
              }
            }
          });
        }
      }).start();
    } else {
      mdGUI.openAccountBook(bookToOpen);
      mdGUI.updateOpenFilesMenus();
      completionHandler();
    }
  }

  /**
   * Does nothing here; subclasses override it to run once the open has ended, whether or not the
   * book was opened.
   */
  public void completionHandler() {}

  public String toString() {
    return bookToOpen.getBook().getName();
  }
}
