/*
 * Main application window that shows one AccountBook in an AccountPanel. The constructor builds
 * the panel, restores the saved layout under "mainwindow", selects the root account and listens to
 * the book for dirty-state changes. setTitleBar rebuilds the title from the selection and the book
 * each time the selection or dirty state changes. Closing runs goingAway, where the panel can
 * veto, the book may be saved and the workspace is stored, then goneAway, which cleans up the
 * panel and stops listening to the book. dispose clears the panel and book, and after that the
 * null-checking methods treat the window as empty.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.Budget;
import com.zaltaria.pelnovia.model.MDFileListener;
import com.zaltaria.pelnovia.model.ReportSpec;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.controller.io.AccountBookUtil;
import com.pelnovia.apps.md.view.gui.dashboard.Dashboard;
import com.pelnovia.util.Platform;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JTextField;

/**
 * The Main Frame of the app
 *
 * MDSecondaryFrame is the abstract Class used for all Frames
 * including this one
 */
public class MainFrame extends SecondaryFrame implements PreferencesListener, MDFileListener, SecondaryWindow {

  private AccountBook book;
  private AccountPanel currentPanel = null;
  public static final String DEFAULT_WORKSPACE = "mainwindow";

  public MainFrame(PelnoviaGUI mdGUI, AccountBook book) {
    super(mdGUI, mdGUI.getMain().getSourceInformation().getAppName());
    if (!Platform.isMac()) {
      this.setIconImage(MDImages.getImage(mdGUI.getMain().getSourceInformation().getIconResource()));
    }

    this.book = book;
    getContentPane().setLayout(new BorderLayout());
    enableEvents(201L);

    mdGUI.getColors().decorateFrame(this);

    // The panel must exist before selectAccount and restoreWorkspace below, because both go
    // through it.
    currentPanel = new AccountPanel(this);
    currentPanel.restoreWorkspace(DEFAULT_WORKSPACE);
    getContentPane().add(currentPanel, BorderLayout.CENTER);
    mainMenu.updateUndoMenu();
    selectAccount(book.getRootAccount());
    // The listener is added only after the first selection, so the initial title is set by
    // selectAccount and not by a file event.
    book.addFileListener(this);
    this.restoreWorkspace(DEFAULT_WORKSPACE);
  }

  public PelnoviaGUI getGUI() { return mdGUI; }


  public boolean shouldSetMenuBar() {
    return true;
  }

  /** releases references held by the main window so it can be garbage collected */
  @Override
  public synchronized void dispose() {
    // Clearing the panel and book after super.dispose makes getSelectedAccount, setStatus and
    // getSearchField return null or do nothing.
    super.dispose();

    getContentPane().removeAll();
    currentPanel = null;
    book = null;
  }

  // MDFileListener
  public void dirtyStateChanged(Account root) {
    // A notice for a different root stops this frame listening to its book and leaves the title
    // unchanged; with a null book, setTitleBar falls back to the app name.
    if (book != null && book.getRootAccount() != root) {
      book.removeFileListener(this);
      return;
    }
    setTitleBar();
  }

  public void setStatus(String status, double percent) {
    if (currentPanel == null)
      return;
    currentPanel.setStatus(status, percent);
  }

  /** @return true if the account was selected. */
  public boolean selectAccount(Account account) {
    // A null account is not an error: it returns true and changes nothing, while a non-null one
    // refreshes the title and menus whatever the panel returns.
    if (account != null) {
      boolean result = currentPanel.selectAccount(account);

      setTitleBar();
      mainMenu.updateEnabledMenus();
      return result;
    }

    return true;
  }

  /** shows the budget with the given key in the main panel. */
  public void showEmbeddedBudget(String budgetKey) {
    currentPanel.showEmbeddedBudget(budgetKey);
  }


  public void showEmbeddedBudget(Budget b) {
    currentPanel.showEmbeddedBudget(b);
  }

  public void showEmbeddedReport(ReportSpec info) {
    currentPanel.showEmbeddedReport(info);
  }

  public void showEmbeddedReminders() {
    currentPanel.showEmbeddedReminders();
  }

  public Dashboard getDashboard() { return currentPanel.getDashboard(); }

  public JTextField getSearchField() { return currentPanel==null ? null : currentPanel.getSearchField(); }

  public void setTitleBar() {
    if (book == null) {
      setTitle(mdGUI.getMain().getSourceInformation().getAppName());
      return;
    }

    // -- handle Mac stuff
    if (PelnoviaGUI.isMac) {
      if (book != null) {
        // On macOS this root pane property ties the window to the book's folder as its represented
        // document.
        getRootPane().putClientProperty("Window.documentFile", book.getRootFolder());
      } else {
        getRootPane().putClientProperty("Window.documentFile", null);
      }
    }

    StringBuilder titleSB = new StringBuilder();
    Account selAcct = getSelectedAccount();
    // The root account shows the book's name, and any other account shows its full name; with no
    // selection, the visible panel's name is used, and after that the app name.
    String selectionStr = (selAcct == null ? null :
            (selAcct.getAccountType() == Account.AccountType.ROOT) ? selAcct.getBook().getName() : selAcct.getFullAccountName());
    if (selectionStr == null && currentPanel != null) {
      DisposablePanel p = currentPanel.getVisiblePanel();
      if (p != null) {
        selectionStr = p.getName();
      }
    }
    if (selectionStr == null) {
      titleSB.append(mdGUI.getMain().getSourceInformation().getAppName());
    } else {
      titleSB.append(selectionStr);
    }

    if (book != null) {
      String appendStr;

      // On Mac, or for books in internal storage, the suffix is the book name; otherwise it is the
      // folder path without its extension.
      if (PelnoviaGUI.isMac ||
              AccountBookUtil.isWithinInternalStorage(book)) {
        appendStr = book.getName();
      } else {
        appendStr = StringUtils.stripExtension(book.getRootFolder().getAbsolutePath());
      }

      // The suffix is left out when it matches the selection, so selecting the root of book "Home"
      // on Mac gives "Home" rather than "Home - Home".
      if (selectionStr == null || !selectionStr.equals(appendStr)) {
        titleSB.append(" - ");

        if (PelnoviaGUI.isMac ||
                AccountBookUtil.isWithinInternalStorage(book)) {
          titleSB.append(book.getName());

        } else {
          titleSB.append(StringUtils.stripExtension(book.getRootFolder().getAbsolutePath()));
        }
      }

    } else {
      titleSB.append(" *");
    }

    setTitle(titleSB.toString());
  }

  public Account getSelectedAccount() {
    if (currentPanel != null) {
      return currentPanel.getSelectedAccount();
    }
    return null;
  }

  public AccountDetailPanel getAccountPanel() {
    DisposablePanel dp = currentPanel.getVisiblePanel();
    // Returns null whenever the visible panel is not an account detail panel.
    if (dp instanceof AccountDetailPanel)
      return (AccountDetailPanel) dp;
    return null;
  }

  public AccountPanel getMainPanel() {
    return currentPanel;
  }

  public boolean goingAway() {
    if (currentPanel != null) {
      // The panel can veto closing before any save is attempted.
      if (!currentPanel.goingAway()) {
        return false;
      }
    }

    // With this as the only main frame on the current book and logged changes, the book is saved
    // first, and a failed save keeps the frame open.
    if (mdGUI.getMainFrameCount() == 1) {
      boolean needsPrompt = (book != null && book.getRootAccount().equals(mdGUI.getCurrentAccount()));
      if (needsPrompt) {
        if (mdGUI.getCurrentBook().hasLoggedChanges() && !mdGUI.saveCurrentAccount()) {
          return false;
        }
      }
    }

    // The workspace is saved only once closing is sure to go ahead, so a vetoed close leaves the
    // stored layout unchanged.
    if (super.goingAway()) {
      saveWorkspace(DEFAULT_WORKSPACE);
      return true;
    }

    return false;
  }

  public void goneAway() {
    if (currentPanel != null) {
      currentPanel.goneAway();
    }

    if (book != null) {
      // Stops file notices reaching a frame that has gone away.
      book.removeFileListener(this);
    }
  }

  /** save workspace to preferences, which will be loaded again with similar key. */
  public void saveWorkspace(String windowKey) {
    mdGUI.storeWindowSettings(this, windowKey);
    if (currentPanel != null) {
      currentPanel.saveWorkspace(windowKey);
    }
  }

  /** override to call saveWorkspace with default workspace key. */
  void saveSizeAndLocation() {
    saveWorkspace(DEFAULT_WORKSPACE);
  }

  public Dimension getPreferredSize() {
    // pack in restoreWorkspace sizes the frame from this fixed 1150x650 before adjustWindow runs.
    return new Dimension(1150, 650);
  }

  public void restoreWorkspace(String windowKey) {
    try {
      // A failure in pack is ignored so the rest of the restore still runs.
      pack();
    } catch (Exception e) {
    }

    mdGUI.adjustWindow(this, null, null, windowKey, null);

    if (currentPanel != null) {
      currentPanel.restoreWorkspace(windowKey);
    }

    // The key joins the prefix and the window key, for example "gui.is_maximized-mainwindow", and
    // is false when absent.
    if (prefs.getBoolSetting("gui.is_maximized-" + windowKey, false)) {
      setExtendedState(java.awt.Frame.MAXIMIZED_BOTH);
    }

    // A frame restored in the minimized state is returned to normal so the main window is not
    // hidden.
    if ((getExtendedState() & Frame.ICONIFIED) != 0) {
      System.err.println("un-minimizing iconified frame:" + this);
      setExtendedState(Frame.NORMAL);
    }
  }
}
