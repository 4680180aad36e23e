package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AccountBook;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.Main;

import java.awt.event.ActionEvent;

import javax.swing.SwingUtilities;

public class OpenFileAction extends MDAction {
  private AccountBookWrapper bookToOpen;

  OpenFileAction(PelnoviaGUI mdGUI, AccountBookWrapper book) {
    super(mdGUI, book.getBook().getName());
    this.setNonKeyLabel(book.getBook().getName());
    this.bookToOpen = book;
  }

  /**
   * Responds to the open file action being fired.  Any error is shown to the
   * user in an error message.
   */
  public void actionPerformed(ActionEvent evt) {
    try {
      this.execute();
    }
    catch (Exception e) {
      if (Main.DEBUG) {
        e.printStackTrace(System.err);
      }
      this.mdGUI.showErrorMessage(mdGUI.getFirstMainFrame(), mdGUI.getStr("error") + ": " + e);
    }
  }
  
  /**
   * Opens the book.  When called on the event dispatch thread the book is
   * opened in a separate thread so the user interface is not blocked.
   */
  public void execute() {
    System.err.println("Opening account book: " + bookToOpen);
    AccountBook currentBook = mdGUI.getMain().getCurrentAccountBook(); 
    // Reopening the current book is skipped. Note that this compares an AccountBook against an
    // AccountBookWrapper.
    if (currentBook!=null && currentBook.equals(this.bookToOpen)) {
      System.err.println("Was asked to re-open " + this.bookToOpen + "; ignoring");
      return;
    }
    // On the event dispatch thread the book opens on a new thread so the UI does not block. The
    // menus are updated back on the EDT afterwards.
    if (SwingUtilities.isEventDispatchThread()) {
      new Thread(new Runnable() {
        @Override
        public void run() {
          Exception failure = null;
          try {
            mdGUI.openAccountBook(bookToOpen);
          }
          catch (Exception e) {
            failure = e;
          }
          final Exception error = failure;
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              mdGUI.updateOpenFilesMenus();            
              completionHandler();
              if (error != null) {
                if (Main.DEBUG) {
                  error.printStackTrace(System.err);
                }
                mdGUI.showErrorMessage(mdGUI.getFirstMainFrame(), mdGUI.getStr("error") + ": " + error);
              }
            }
          });
        }
      }).start();
    } else {
      // Off the EDT the book opens synchronously, and the menu update also runs on the calling
      // thread.
      this.mdGUI.openAccountBook(this.bookToOpen);
      this.mdGUI.updateOpenFilesMenus();
      completionHandler();
    }
  }

  /**
   * Does nothing here; subclasses override it to run once the open has ended, whether or not the
   * book was opened.
   */
  public void completionHandler() {}
  
  public String toString() {
    return this.bookToOpen.getBook().getName();
  }
}
