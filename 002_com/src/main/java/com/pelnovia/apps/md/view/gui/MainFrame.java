/*
 * The main window for one account book: it places a single account panel in the centre, keeps the
 * title bar in step with the selected account and where the book is stored, and saves and restores
 * its layout under a workspace token. The constructor builds and restores the panel, selects the
 * book's root account, registers for file notifications and finally restores the frame layout.
 * Most calls are handed on to the panel. When the window closes, the panel may refuse, the book
 * may be saved if this is its last frame, and the workspace is saved before goneAway drops the
 * file listener.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.Budget;
import com.zaltaria.pelnovia.model.MDFileListener;
import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.controller.io.AccountBookUtil;
import com.pelnovia.apps.md.view.gui.dashboard.Dashboard;
import com.pelnovia.util.StringUtils;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.JTextField;

/**
 * The main Pelnovia window.
 */
public class MainFrame
    extends SecondaryFrame
    implements PreferencesListener, MDFileListener, SecondaryWindow {

  /**
   * Token under which both the frame and its panel store settings; it also forms the preference
   * key "gui.is_maximized-mainwindow" read in restoreWorkspace.
   */
  public static final String DEFAULT_WORKSPACE = "mainwindow";

  /**
   * Book shown in this window; the title is built from it and it sends the file notifications this
   * frame listens for.
   */
  private AccountBook book;

  /**
   * Set once in the constructor. Some methods check it for null, while selectAccount,
   * getDashboard, the showEmbedded methods and getAccountPanel use it directly.
   */
  private AccountPanel currentPanel = null;

  public MainFrame(final PelnoviaGUI mdGUI, final AccountBook book) {

    super(mdGUI, mdGUI.getMain().getSourceInformation().getAppName());

    // The window icon is set only on platforms other than Mac.
    if (!PelnoviaGUI.isMac) {
      mdGUI.getImages();
      setIconImage(MDImages.getImage(mdGUI.getMain().getSourceInformation().getIconResource()));
    }
    this.book = book;

    getContentPane().setLayout(new BorderLayout());

    // Enables delivery of window, key, component and action events to this frame's processEvent
    // methods, even when no listeners are registered.
    enableEvents(AWTEvent.WINDOW_EVENT_MASK |
                 AWTEvent.KEY_EVENT_MASK |
                 AWTEvent.COMPONENT_EVENT_MASK |
                 AWTEvent.ACTION_EVENT_MASK);

    // set up the colors that we want to use in the frame
    mdGUI.getColors().decorateFrame(this);

    // make panel
    currentPanel = new AccountPanel(this);
    // The panel's saved state is restored before it is added to the frame, so it is sized and laid
    // out before the frame is packed.
    currentPanel.restoreWorkspace(DEFAULT_WORKSPACE);
    getContentPane().add(currentPanel, BorderLayout.CENTER);

    mainMenu.updateUndoMenu();

    // select the root account
    selectAccount(book.getRootAccount());

    // listen to the file for new property notifications
    book.addFileListener(this);

    // The frame layout is restored last, so pack() measures the panel after the root account is
    // selected; this restores the panel's workspace a second time.
    restoreWorkspace(DEFAULT_WORKSPACE);
  }

  public PelnoviaGUI getGUI() {
    return mdGUI;
  }

  @Override
  public boolean shouldSetMenuBar() {
    return true;
  }

  @Override
  public void dirtyStateChanged(final Account root) {

    // A notification for a different root detaches this frame from the book's listeners instead of
    // refreshing the title. Only a notification for this book's own root updates the title.
    if (book.getRootAccount() != root) {
      book.removeFileListener(this);
      return;
    }
    setTitleBar();
  }

  public void setStatus(final String status, final double progress) {
    // Status updates that arrive before the panel exists are dropped.
    if (currentPanel == null) {
      return;
    }
    currentPanel.setStatus(status, progress);
  }

  @Override
  public boolean selectAccount(final Account account) {
    // A null account changes nothing and reports true. Otherwise the panel's result is returned
    // after the title and menu enablement are refreshed, because both depend on the selection.
    if (account != null) {

      final boolean result = currentPanel.selectAccount(account);
      setTitleBar();
      mainMenu.updateEnabledMenus();
      return result;
    }
    return true;
  }

  public void showEmbeddedBudget(final String budgetKey) {
    currentPanel.showEmbeddedBudget(budgetKey);
  }

  public void showEmbeddedBudget(final Budget budget) {
    currentPanel.showEmbeddedBudget(budget);
  }

  public void showEmbeddedReminders() {
    currentPanel.showEmbeddedReminders();
  }

  @Override
  public Dashboard getDashboard() {
    return currentPanel.getDashboard();
  }

  @Override
  public JTextField getSearchField() {
    // Unlike getDashboard, this returns null when there is no panel yet.
    return currentPanel == null ? null : currentPanel.getSearchField();
  }

  /**
   * Builds the title as "<selection> - <book location>". The selection is the book name when the
   * root is selected and the full account name otherwise. It falls back to the visible panel's
   * name, then to the app name. Example: on macOS with the root of book "Home" selected, the title
   * is "Home - Home".
   */
  public void setTitleBar() {
    if (book == null) {
      setTitle(mdGUI.getMain().getSourceInformation().getAppName());
      return;
    }

    // update the small file icon in macosx
    if (PelnoviaGUI.isMacOSX) {
      // On macOS the root pane's "Window.documentFile" property points at the book's root folder,
      // which sets the small file icon in the title bar.
      getRootPane().putClientProperty("Window.documentFile", book.getRootFolder());
    }
    final StringBuffer titleSB = new StringBuffer();
    final Account selAcct = getSelectedAccount();
    String selectionStr = selAcct == null ? null
                                          : selAcct.getAccountType() == Account.AccountType.ROOT
                                            ? selAcct.getBook().getName()
                                            : selAcct.getFullAccountName();
    if (selectionStr == null && currentPanel != null) {
      final DisposablePanel panel = currentPanel.getVisiblePanel();
      if (panel != null) {
        selectionStr = panel.getName();
      }
    }
    if (selectionStr == null) {
      titleSB.append(mdGUI.getMain().getSourceInformation().getAppName());
    } else {
      titleSB.append(selectionStr);
    }
    if (book != null) {
      titleSB.append(" - ");
      // On macOS or for books in internal storage only the book name is shown; otherwise the
      // folder path without its extension, e.g. "/data/Home.pelnovia" becomes "/data/Home".
      if (PelnoviaGUI.isMacOSX || AccountBookUtil.isWithinInternalStorage(book)) {
        titleSB.append(book.getName());
      } else {
        titleSB.append(StringUtils.stripExtension(book.getRootFolder().getAbsolutePath()));
      }
    } else {
      titleSB.append(" *");
    }
    setTitle(titleSB.toString());
  }

  // windows state methods:

  @Override
  public Account getSelectedAccount() {
    if (currentPanel != null) {
      return currentPanel.getSelectedAccount();
    }
    return null;
  }

  public AccountDetailPanel getAccountPanel() {

    // Returns null unless the visible panel is an account detail panel.
    final DisposablePanel dp = currentPanel.getVisiblePanel();
    if (dp instanceof AccountDetailPanel) {
      return (AccountDetailPanel) dp;
    }
    return null;
  }

  public AccountPanel getMainPanel() {
    return currentPanel;
  }

  @Override
  public boolean goingAway() {

    // The panel can veto closing, and nothing is saved in that case.
    if (currentPanel != null && !currentPanel.goingAway()) {
      return false;
    }

    // For the last frame showing the current book with logged changes, the book is saved first,
    // and a failed save keeps the frame open.
    if (mdGUI.getMainFrameCount() == 1) {
      // The book is saved only if this frame's root is the GUI's current account and the current
      // book has logged changes. If that save fails, the frame stays open.
      final boolean needsPrompt = book.getRootAccount().equals(mdGUI.getCurrentAccount());
      if (needsPrompt && mdGUI.getCurrentBook().hasLoggedChanges() && !mdGUI.saveCurrentAccount()) {
        return false;
      }

    }
    // The workspace is saved only after the superclass agrees to close.
    if (super.goingAway()) {
      saveWorkspace(DEFAULT_WORKSPACE);
      return true;
    }
    return false;
  }

  @Override
  public void goneAway() {
    if (currentPanel != null) {
      currentPanel.goneAway();
    }
    // Stops this closed frame from receiving further notifications from the book.
    book.removeFileListener(this);
  }

  /**
   * Frame settings are stored through the GUI, then the panel stores its own settings under the
   * same token.
   */
  public void saveWorkspace(final String token) {
    // store the frame settings
    mdGUI.storeWindowSettings(this, token);
    if (currentPanel != null) {
      currentPanel.saveWorkspace(token);
    }
  }

  @Override
  void saveSizeAndLocation() {
    saveWorkspace(DEFAULT_WORKSPACE);
  }

  @Override
  public Dimension getPreferredSize() {
    // A fixed size that pack() uses in restoreWorkspace before the stored window settings are
    // applied by adjustWindow.
    return new Dimension(1150, 650);
  }

  public void restoreWorkspace(final String token) {
    // restore the frame
    try {
      // Exceptions from pack() are ignored so that the rest of the restore still runs.
      pack();
    } catch (final Exception ex) {}

    mdGUI.adjustWindow(this, null, null, token, null);
    if (currentPanel != null) {
      currentPanel.restoreWorkspace(token);
    }

    // The maximized flag is kept per token, for example "gui.is_maximized-mainwindow", and
    // defaults to false.
    if (prefs.getBoolSetting("gui.is_maximized-" + token, false)) {
      setExtendedState(MAXIMIZED_BOTH);
    }
    // A frame restored in the minimized state is returned to normal so that it is visible.
    if ((getExtendedState() & ICONIFIED) != 0) {
      System.err.println("un-minimizing iconified frame:" + this);
      setExtendedState(NORMAL);
    }
  }

}
