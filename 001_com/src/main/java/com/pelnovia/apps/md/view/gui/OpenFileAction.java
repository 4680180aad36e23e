package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AccountBook;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.io.AccountBookUtil;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

/*************************************************************************\
* Action for opening a new/different book.
\*************************************************************************/
public class OpenFileAction extends MDAction {

    /**
     * Maps home-folder paths to "~" for shorter menu labels. It is filled once, when the class
     * loads.
     */
    private static Map<String, String> PATH_ABBREVIATION_MAP = new HashMap<String, String>();

    private File bookPathToOpen;

    static {
        // get the user's home folder, so we can abbreviate it in our pathname
        String homePath = System.getProperty("UserHome", null);
        if (homePath != null) PATH_ABBREVIATION_MAP.put(homePath, "~");

        homePath = System.getProperty("user.home", null);
        // If both properties give the same path, the map keeps one entry for it.
        if (homePath != null) PATH_ABBREVIATION_MAP.put(homePath, "~");
    }

    OpenFileAction(PelnoviaGUI mdGUI, AccountBookWrapper wrapper) {
        this(mdGUI, wrapper.getBook());
    }

    OpenFileAction(PelnoviaGUI mdGUI, AccountBook book) {
        super(mdGUI,null);
        if (AccountBookUtil.isWithinInternalStorage(book)) {
            // for internal storage, just use the book name as the label
            setNonKeyLabel(book.getName());
        }
        else {
            // abbreviate the home folder
            String fullPath = book.getRootFolder().getAbsolutePath();
            // Each matching prefix is replaced in turn. For example, with home "/Users/x",
            // "/Users/x/Books/a" becomes "~/Books/a".
            for (String key : PATH_ABBREVIATION_MAP.keySet()) {
                if (fullPath.startsWith(key)) {
                    fullPath = PATH_ABBREVIATION_MAP.get(key) + fullPath.substring(key.length());
                }
            }
            setNonKeyLabel(fullPath);
        }
        bookPathToOpen = book.getRootFolder();
    }

    public void actionPerformed(ActionEvent evt) {
        try {
            execute();
        } catch(Exception e) {
            if(Main.DEBUG) e.printStackTrace(System.err);
            mdGUI.showErrorMessage(mdGUI.getMostActiveAccountPanel(), mdGUI.getStr("error")+": "+e);
        }
    }

    /** Opens the book unless it is already the current one */
    public void execute() {
        System.err.println("Opening account book: "+bookPathToOpen);
        AccountBook currentBook = mdGUI.getMain().getCurrentAccountBook();
        // Compares root folders, so the same book reached by a different path object is still
        // treated as open if equals holds.
        if (currentBook != null && currentBook.getRootFolder().equals(bookPathToOpen)) {
            // this is already the current account book, so don't open it again
            System.err.println("Was asked to re-open "+bookPathToOpen+"; ignoring");
            return;
        }
        if (SwingUtilities.isEventDispatchThread()) {
            // open the book on a background thread, then update the menus on the event thread
            new Thread(() -> {
                mdGUI.openAccountBook(AccountBookWrapper.wrapperForFolder(bookPathToOpen));
                SwingUtilities.invokeLater(() -> {
                    mdGUI.updateOpenFilesMenus();
                    completionHandler();
                });
            }).start();
        }
        else {
            // already off the event thread
            mdGUI.openAccountBook(AccountBookWrapper.wrapperForFolder(bookPathToOpen));
            mdGUI.updateOpenFilesMenus();
            completionHandler();
        }
    }

    public String toString() { return bookPathToOpen.getName(); }

    /**
     * Does nothing here; subclasses override it to run after the book has been opened.
     */
    public void completionHandler() {}

}
