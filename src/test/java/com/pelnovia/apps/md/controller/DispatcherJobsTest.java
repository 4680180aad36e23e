/*
 * Drives the started program end to end through URI commands. The test saves a book in a temporary
 * home folder and writes settings naming it as the last book, so Main.main reopens it. After the
 * licence button is clicked on the event thread, each URI goes through Main.showURL. The test then
 * polls the windows through waitFor, whose helpers read Swing state only inside invokeAndWait. The
 * checks share one MainFrame and run in order, so the unknown command is judged against the
 * account the first URI selected.
 */
package com.pelnovia.apps.md.controller;

import static org.junit.jupiter.api.Assertions.*;

import com.pelnovia.apps.md.view.gui.MainFrame;
import com.pelnovia.apps.md.view.gui.PreferencesWindow;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** pelnovia: URIs through Main.showURL and the controller's Dispatcher in the started program (needs a display). */
class DispatcherJobsTest {

  /**
   * Temporary home folder: the program's .pelnovia root and the book both live here and are
   * removed after the test.
   */
  @TempDir Path home;

  @Test
  void uriCommandsShowTheirObjectsAndWindowsAndAnUnknownOneDoesNothing() throws Exception {
    // An assumption aborts the test as skipped rather than failed when there is no screen to show
    // windows on.
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
    // Must come before any program code runs, since the settings root is derived from user.home.
    System.setProperty("user.home", home.toString());
    Path root = Files.createDirectories(home.resolve(".pelnovia"));
    File folder = home.resolve("Home.pelnovia").toFile();
    // The wrapper makes the folder; its local storage has to be loaded before getBook returns a
    // book to fill.
    AccountBookWrapper wrapper = AccountBookWrapper.createWrapperForNewFolder(folder);
    wrapper.loadLocalStorage(null);
    AccountBook book = wrapper.getBook();
    book.initializeNewEmptyAccounts("USD");
    Account checking = Account.makeAccount(book, Account.AccountType.BANK, book.getRootAccount());
    checking.setAccountName("Checking");
    checking.syncItem();
    Account rent = Account.makeAccount(book, Account.AccountType.EXPENSE, book.getRootAccount());
    rent.setAccountName("Rent");
    rent.syncItem();
    // The transaction belongs to Checking, and its one split, added before syncItem, points at
    // Rent, so the saved transaction holds both accounts.
    ParentTxn txn = ParentTxn.makeParentTxn(book, 20260105, 20260105, 0, "", checking, "Rent", "", -1, AbstractTxn.STATUS_UNRECONCILED);
    txn.addSplit(SplitTxn.makeSplitTxn(txn, 50000, 50000, 1.0, rent, "Rent", -1, AbstractTxn.STATUS_UNRECONCILED));
    txn.syncItem();
    // The book must be on disk before start, because the started program reads it from the folder,
    // not from this object.
    assertTrue(book.save());
    // The settings are written before start so the program finds the last book, and start-up skips
    // its version check.
    UserPreferences prefs = UserPreferences.getInstance(root.resolve("config.dict").toFile());
    prefs.setSetting("current_accountbook", folder.getAbsolutePath());
    prefs.setSetting("updater.check_version_at_startup", false);
    prefs.writeSettings(root.resolve("config.dict").toFile());

    // Main.main runs on its own thread so this thread stays free to poll the windows; as a daemon
    // it does not keep the JVM alive after the test.
    Thread start = new Thread(() -> Main.main(new String[0]), "test-start");
    start.setDaemon(true);
    start.start();
    // waitFor polls up to 100 times, 200 ms apart (about 20 s), and gives null on timeout so the
    // assertion reports it.
    javax.swing.AbstractButton accept = (javax.swing.AbstractButton) waitFor(() -> button("I Accept"));
    assertNotNull(accept, "the licence agreement is shown first");
    // The click is queued on the event thread without waiting for whatever it sets off.
    SwingUtilities.invokeLater(accept::doClick);
    MainFrame frame = (MainFrame) waitFor(() -> window(MainFrame.class));
    assertNotNull(frame, "the last book opens in a main window");
    // The instance Main.main created; every URI below goes through it.
    Main main = Main.mainObj;

    // Selection is compared by UUID, not identity, since the frame holds the program's own copy of
    // the account.
    main.showURL("pelnovia:showobj?id=" + checking.getUUID());
    assertNotNull(waitFor(() -> frame.getSelectedAccount() != null
        && checking.getUUID().equals(frame.getSelectedAccount().getUUID()) ? frame : null), "the account is shown");

    main.showURL("pelnovia:nosuchcommand?id=x");          // refused: nothing changes
    // There is no change to wait for, so a fixed pause gives the refused command time to act
    // before the selection is checked.
    Thread.sleep(500);
    assertEquals(checking.getUUID(), frame.getSelectedAccount().getUUID());
    main.showURL("pelnovia:gohome");                        // in a main window of its own
    assertNotNull(waitFor(() -> homeShown(main)), "the home page is shown");

    main.showURL("pelnovia:showprefs");
    assertNotNull(waitFor(() -> window(PreferencesWindow.class)), "the preferences window opens");

    // Snapshot of the windows so the main window this URI opens can be told from the first one.
    List<Window> before = List.of(Window.getWindows());   // a URI with two parameters
    main.showURL("pelnovia:showtxn?txnid=" + txn.getUUID() + "&from=test");
    assertNotNull(waitFor(() -> {
      Window w = window(MainFrame.class);
      // window returns the last showing MainFrame in getWindows order; one already in the snapshot
      // counts as not found yet.
      Account shown = w == null || before.contains(w) ? null : ((MainFrame) w).getSelectedAccount();
      return shown != null && checking.getUUID().equals(shown.getUUID()) ? w : null;
    }), "the transaction is shown in a new main window");
  }

  /**
   * True when some showing MainFrame has the current book's root account selected, compared by
   * identity; null otherwise, which waitFor reads as "not yet".
   */
  private static Object homeShown(Main main) throws Exception {
    // A one-element array so the lambda run on the event thread can hand its result back.
    boolean[] shown = {false};
    SwingUtilities.invokeAndWait(() -> {
      for (Window w : Window.getWindows()) {
        if (w instanceof MainFrame && w.isShowing()
            && ((MainFrame) w).getSelectedAccount() == main.getCurrentAccountBook().getRootAccount()) shown[0] = true;
      }
    });
    return shown[0] ? Boolean.TRUE : null;
  }

  /**
   * The loop does not stop at a match, so the last showing window of the type in getWindows order
   * wins.
   */
  private static Window window(Class<?> type) throws Exception {
    Window[] found = new Window[1];
    SwingUtilities.invokeAndWait(() -> {
      for (Window w : Window.getWindows()) if (type.isInstance(w) && w.isShowing()) found[0] = w;
    });
    return found[0];
  }

  /** The showing button with this text in any window, or null. */
  private static Object button(String text) throws Exception {
    Object[] found = new Object[1];
    SwingUtilities.invokeAndWait(() -> {
      // The first window holding the button wins; later windows are skipped once found[0] is set.
      for (Window w : Window.getWindows()) if (found[0] == null) found[0] = button(w, text);
    });
    return found[0];
  }

  /**
   * Depth-first search: a match must be a showing AbstractButton whose text equals the given text
   * exactly.
   */
  private static Object button(java.awt.Component c, String text) {
    if (c instanceof javax.swing.AbstractButton && c.isShowing() && text.equals(((javax.swing.AbstractButton) c).getText())) return c;
    Object r = null;
    if (c instanceof java.awt.Container)
      for (java.awt.Component child : ((java.awt.Container) c).getComponents()) if (r == null) r = button(child, text);
    return r;
  }

  /**
   * Lets waitFor take lambdas that throw checked exceptions, as invokeAndWait does.
   */
  private interface Source { Object get() throws Exception; }

  /**
   * Null means "not yet": the source is asked again every 200 ms, up to 100 tries, and the first
   * non-null value is returned.
   */
  private static Object waitFor(Source s) throws Exception {
    for (int i = 0; i < 100; i++) {
      Object o = s.get();
      if (o != null) return o;
      Thread.sleep(200);
    }
    return null;
  }
}
