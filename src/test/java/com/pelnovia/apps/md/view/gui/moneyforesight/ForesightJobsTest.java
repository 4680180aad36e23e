/*
 * Starts the whole program on a freshly saved book under a temporary home folder, then drives the
 * Foresight forecast through its real Swing windows. It checks the home-page views, the
 * preferences file, the forecast table and chart, the CSV export and the saved favourites. Every
 * UI element is reached through find, which polls each window's component tree on the event
 * thread, and search, which walks one tree depth first. The test swaps the user.home property for
 * the run and records the windows already open, so the finally block can restore the property and
 * hide only the windows this run opened.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.view.HomePageView;
import com.pelnovia.apps.md.view.gui.MainFrame;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.moneyforesight.prefs.ForesightUserPreferencesFileHelper;
import com.pelnovia.security.SecretKeyCallback;
import com.pelnovia.security.SecretKeyVerifier;
import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.Reminder;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.util.DateUtil;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import org.jfree.chart.ChartPanel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The bundled Foresight module, from the program's start on a book with a weekly bill: its home-page views show;
 * Tools › Foresight Forecast keeps the getting-started choice in the module's preferences file under the home
 * folder, and charts, tables and exports the forecast for the chosen account.
 */
class ForesightJobsTest {

  /**
   * JUnit gives each test a fresh empty folder; it serves as the program's home folder, the book's
   * parent folder and the target of the CSV export.
   */
  @TempDir Path home;

  @Test
  void forecastForChosenAccountIsChartedTabledAndExported() throws Exception {
    // Skips rather than fails when there is no display, since every step below needs real windows.
    assumeFalse(GraphicsEnvironment.isHeadless(), "the forecast window needs a display (Xvfb)");
    String userHome = System.getProperty("user.home");
    // Set before the program starts so that the module's preferences file is created under the
    // temporary folder, where the test later reads it.
    System.setProperty("user.home", home.toString());
    // Snapshot of the windows open before the program starts, used in the finally block to tell
    // this run's windows apart.
    List<Window> before = List.of(Window.getWindows());
    try {
      File folder = home.resolve("Forecast.pelnovia").toFile();
      // The book must exist on disk first, because the program opens it by path through the
      // current_accountbook setting below.
      saveBook(folder);
      // the program starts (loading the bundled module) on the book it had open last
      Main main = new Main();
      main.initializeApp(null, home.resolve("prefs.dict").toFile());
      main.getPreferences().setSetting("current_accountbook", folder.getAbsolutePath());
      // startApplication does not return while its startup dialogs wait for a click, so it runs on
      // its own thread while this thread clicks them. It is a daemon thread so a start that never
      // returns does not keep the JVM alive.
      Thread start = new Thread(main::startApplication, "test-start");
      start.setDaemon(true);
      start.start();
      // click polls for up to about ten seconds, so each call also waits for its dialog to appear.
      click("I Accept");
      click("Cancel");
      // Waits at most 20 seconds; the getters below assume the start has finished by then.
      start.join(20000);
      PelnoviaGUI gui = (PelnoviaGUI) main.getUI();
      MainFrame frame = gui.getFirstMainFrame();

      // the home page shows the module's two views
      assertEquals(2, main.getExternalViews().size());
      // Each view's component must lie inside the main frame; the check runs on the event thread
      // because it reads live Swing state.
      for (HomePageView view : main.getExternalViews()) {
        SwingUtilities.invokeAndWait(() -> assertTrue(
            SwingUtilities.isDescendingFrom(view.getGUIView(main.getCurrentAccountBook()), frame)));
      }

      // Tools › Foresight Forecast
      JMenuItem forecast = null;
      // Scans every menu, not just Tools; the last item with that text wins, and if none matches
      // the assertion below fails.
      for (int m = 0; m < frame.getJMenuBar().getMenuCount(); m++) {
        for (Component item : frame.getJMenuBar().getMenu(m).getMenuComponents()) {
          if (item instanceof JMenuItem i && "Foresight Forecast".equals(i.getText())) forecast = i;
        }
      }
      assertNotNull(forecast, "the module adds Foresight Forecast to the Tools menu");
      // Queued with invokeLater rather than invokeAndWait because the click opens a modal dialog,
      // which would hold the test thread until the dialog closed.
      SwingUtilities.invokeLater(forecast::doClick);

      // first use: the getting-started dialog; its "don't show again" is kept in the module's file
      JDialog gettingStarted = (JDialog) find(c -> c instanceof JDialog d && d.isShowing()
          && "Foresight - Getting Started".equals(d.getTitle()));
      assertNotNull(gettingStarted);
      SwingUtilities.invokeAndWait(() -> {
        ((AbstractButton) search(gettingStarted, c -> c instanceof javax.swing.JCheckBox)).setSelected(true);
        // Closes the dialog with a WINDOW_CLOSING event, as its close box does. The checkbox is
        // ticked first, and the test expects that choice to be written when the dialog closes.
        gettingStarted.dispatchEvent(new WindowEvent(gettingStarted, WindowEvent.WINDOW_CLOSING));
      });
      File prefs = home.resolve(".moneyforesight/foresight-user-prefs.json").toFile();
      // The file is written away from the test thread, so this polls up to 100 × 50 ms = 5 s until
      // it exists and is non-empty before parsing it.
      for (int i = 0; i < 100 && (!prefs.exists() || prefs.length() == 0); i++) Thread.sleep(50);
      assertFalse(new ForesightUserPreferencesFileHelper(prefs).getForesightUserPreferences().showGettingStartedDialog());

      // Checking moved to the selected accounts: its forecast is calculated
      JFrame window = (JFrame) find(c -> c instanceof JFrame f && f.isShowing() && f.getJMenuBar() != null
          && f.getJMenuBar().getMenu(0).getItem(0).getText().equals("Save"));
      assertNotNull(window);
      SwingUtilities.invokeAndWait(() -> {
        JList<?> available = (JList<?>) search(window, c -> c instanceof JList);
        // Selects the first entry of the first list in the window and presses ">" to move it to
        // the selected accounts.
        available.setSelectedIndex(0);
        button(window, ">").doClick();
      });
      JTable table = (JTable) search(window, c -> c instanceof JTable);
      // The forecast is filled in asynchronously, so this waits up to 10 s for rows. More than one
      // row means the opening balance plus at least one weekly payment.
      for (int i = 0; i < 100 && table.getRowCount() == 0; i++) Thread.sleep(100);
      assertTrue(table.getRowCount() > 1, "the forecast table lists the reminder's payments");
      ChartPanel chart = (ChartPanel) search(window, c -> c instanceof ChartPanel);
      // The chart's dataset arrives asynchronously too, so this waits up to 10 s before counting
      // its series.
      for (int i = 0; i < 100 && chart.getChart().getXYPlot().getDataset() == null; i++) Thread.sleep(100);
      assertEquals(1, chart.getChart().getXYPlot().getDataset().getSeriesCount(), "one balance line");

      // File › Export to CSV...
      File csv = home.resolve("forecast.csv").toFile();
      // Item 3 of the first menu is Export to CSV; it is queued because the file chooser it opens
      // is modal.
      SwingUtilities.invokeLater(() -> window.getJMenuBar().getMenu(0).getItem(3).doClick());
      JFileChooser chooser = (JFileChooser) find(c -> c instanceof JFileChooser && c.isShowing());
      // The chooser first proposes a default name with this prefix; the test then replaces it with
      // its own file.
      assertTrue(chooser.getSelectedFile().getName().startsWith("moneyforesight-forecast-"),
          chooser.getSelectedFile().getName());
      SwingUtilities.invokeAndWait(() -> {
        chooser.setSelectedFile(csv);
        chooser.approveSelection();
      });
      // Polls up to 50 × 100 ms.
      for (int i = 0; i < 50 && csv.length() == 0; i++) Thread.sleep(100); // written when the chooser closes
      List<String> lines = Files.readAllLines(csv.toPath());
      // The file holds one header line plus one line per table row. The start balance of 100000
      // cents reads $ 1000.00, and one 2500-cent payment leaves $ 975.00.
      assertEquals(table.getRowCount() + 1, lines.size());
      // the current balance, then each week's payment lowers it
      assertTrue(lines.get(1).contains("$ 1000.00") && lines.get(2).contains("Groceries,Food,$ -25.00,$ 975.00"),
          lines.toString());

      // File › Save As... twice under one name, confirming the overwrite: one favourite of that name is kept
      for (int i = 0; i < 2; i++) {
        // Item 1 of the first menu is Save As. Each round names the favourite Weekly and presses
        // OK.
        SwingUtilities.invokeLater(() -> window.getJMenuBar().getMenu(0).getItem(1).doClick());
        JDialog save = (JDialog) find(c -> c instanceof JDialog d && d.isShowing() && "Save Favourite".equals(d.getTitle()));
        SwingUtilities.invokeAndWait(() -> ((javax.swing.JTextField) search(save, c -> c instanceof javax.swing.JTextField)).setText("Weekly"));
        click("OK");
        // On the second round the name already exists, so a confirmation appears, and Yes
        // overwrites the first favourite.
        if (i == 1) click("Yes");
      }
      // Saved favourites are kept as a parameter of the book's root account, with "" when none
      // exist.
      String saved = main.getCurrentAccountBook().getRootAccount().getParameter("moneyforesight.savedForecasts", "");
      // With limit -1 the split keeps trailing empty parts, so the part count minus one is the
      // number of occurrences: one "Weekly" gives two parts and a count of 1, while a duplicate
      // would give 2.
      assertEquals(1, saved.split("Weekly", -1).length - 1, saved);
    } finally {
      // Restored even when an assertion fails, so later tests see the real home folder.
      System.setProperty("user.home", userHome);
      // hidden without closing: closing the last main window ends the program (and the test run)
      SwingUtilities.invokeAndWait(() -> {
        // Only windows missing from the starting snapshot are hidden.
        for (Window w : Window.getWindows()) if (!before.contains(w)) hide(w);
      });
    }
  }

  /**
   * Window.hide is deprecated, so the warning is suppressed.
   */
  @SuppressWarnings("deprecation")
  private static void hide(Window w) {
    w.hide(); // Window's own hide, past SecondaryFrame.setVisible(false), which closes the window
  }

  /**
   * Builds the book the test opens: Checking starts at 100000 cents, Food is an expense account,
   * and a weekly reminder repeats a 2500-cent grocery payment out of Checking.
   */
  private static void saveBook(File folder) throws Exception {
    AccountBookWrapper wrapper = AccountBookWrapper.createWrapperForNewFolder(folder);
    // The callback supplies no passphrase: both prompts return null and the verifier is ignored.
    wrapper.loadLocalStorage(new SecretKeyCallback() {
      public void setVerifier(SecretKeyVerifier verifier) { }
      public String getPassphrase(String prompt) { return null; }
      public String getPassphrase(String prompt, String hint) { return null; }
    });
    AccountBook book = wrapper.getBook();
    book.initializeNewEmptyAccounts("USD");
    Account checking = Account.makeAccount(book, Account.AccountType.BANK, book.getRootAccount());
    checking.setAccountName("Checking");
    // Amounts are in cents, so 100000 is 1000.00.
    checking.setStartBalance(100000);
    checking.syncItem();
    Account food = Account.makeAccount(book, Account.AccountType.EXPENSE, book.getRootAccount());
    food.setAccountName("Food");
    food.syncItem();
    // Today as a date int; both the grocery transaction and the reminder start from it.
    int today = DateUtil.getStrippedDateInt();
    ParentTxn groceries = ParentTxn.makeParentTxn(book, today, today, 0, "", checking, "Groceries", "", -1,
        AbstractTxn.STATUS_UNRECONCILED);
    // 2500 cents in both amounts with rate 1.0, because Checking and Food share a currency.
    groceries.addSplit(SplitTxn.makeSplitTxn(groceries, 2500, 2500, 1.0, food, "Groceries", -1,
        AbstractTxn.STATUS_UNRECONCILED));
    Reminder weekly = new Reminder(book);
    weekly.setDescription("Groceries");
    weekly.setReminderType(Reminder.Type.TRANSACTION);
    weekly.setTransaction(groceries);
    weekly.setInitialDateInt(today);
    // Repeats on Saturday.
    weekly.setRepeatWeekly(0, new int[] {java.util.Calendar.SATURDAY});
    weekly.setAcknowledgedInt(today);
    book.getReminders().addReminder(weekly);
    // Refreshes the balances so the start balance counts in the saved book.
    book.refreshAccountBalances();
    // save returns false on failure, which fails the test here.
    assertTrue(book.save());
  }

  /** Clicks the showing, enabled button with this text once it appears. */
  private static void click(String text) throws Exception {
    // Matches only a showing, enabled button whose text is exactly this, polling through find.
    AbstractButton b = (AbstractButton) find(c -> c instanceof AbstractButton a && c.isShowing() && c.isEnabled()
        && text.equals(a.getText()));
    assertNotNull(b, text);
    // Queued so that a modal dialog opened by the click cannot block the test thread; the 300 ms
    // pause gives the click's effects time to appear.
    SwingUtilities.invokeLater(b::doClick);
    Thread.sleep(300);
  }

  private static AbstractButton button(Container in, String text) {
    // Unlike click, this searches once, without polling or a showing check, and returns null when
    // nothing matches.
    return (AbstractButton) search(in, c -> c instanceof AbstractButton b && text.equals(b.getText()));
  }

  /**
   * Tries up to 100 times, 100 ms apart (about 10 s), and returns null when nothing matches;
   * callers assert on that.
   */
  private static Component find(Predicate<Component> check) throws Exception {
    for (int i = 0; i < 100; i++) {
      AtomicReference<Component> found = new AtomicReference<>();
      // Walks the trees on the event thread so they cannot change mid-walk; the first window
      // holding a match wins.
      SwingUtilities.invokeAndWait(() -> {
        for (Window w : Window.getWindows()) {
          if (found.get() == null) found.set(search(w, check));
        }
      });
      if (found.get() != null) return found.get();
      Thread.sleep(100);
    }
    return null;
  }

  /**
   * Pre-order, depth first: c itself is tested before its children, and the first hit in child
   * order is returned.
   */
  private static Component search(Component c, Predicate<Component> check) {
    if (check.test(c)) return c;
    if (c instanceof Container) {
      for (Component child : ((Container) c).getComponents()) {
        Component r = search(child, check);
        if (r != null) return r;
      }
    }
    return null;
  }
}
