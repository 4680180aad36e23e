/*
 * Tests for Foresight's forecast and its Manage Favourites dialog. The forecast tests build an
 * account book in a temporary folder with a bank account and an expense account, then add a weekly
 * reminder that moves 25.00 from the bank account to the expense account. They run DataSetManager
 * and wait on a CompletableFuture that the calculation listener completes. The dialog tests open
 * ManageFavouritesDialog on the Swing event thread, find its list and Remove button by walking the
 * component tree, and check what is selected after the dialog is reopened or a favourite is
 * removed.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.pelnovia.apps.md.controller.FeatureModuleContext;
import com.pelnovia.apps.md.controller.LocalStorageCipher;
import com.pelnovia.apps.md.view.gui.moneyforesight.account.AccountHelper;
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.favourites.ManageFavouritesDialog;
import com.pelnovia.apps.md.view.gui.moneyforesight.forecast.table.ForecastTransactionsTableModel;
import com.pelnovia.apps.md.view.gui.moneyforesight.prefs.PelnoviaDateFormatter;
import com.zaltaria.internal.AccountBookFileStorage;
import com.zaltaria.internal.AccountBookStorage;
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
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.SwingUtilities;
import org.jfree.data.time.TimeSeries;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Foresight's forecast: the balance of an account over the coming days, moved by the reminders that fall due. */
class ForecastJobsTest {

  /**
   * JUnit injects a fresh temporary directory for each test, so each test's account book folder
   * starts empty.
   */
  @TempDir Path tmp;

  @Test
  void weeklyReminderLowersTheForecastBalanceOncePerWeek() throws Exception {
    AccountBook book = AccountBook.accountBookForFolder(new File(tmp.toFile(), "Forecast.pelnovia"));
    book.getRootFolder().mkdirs();
    // The book gets file storage encrypted with a newly generated main key, and the storage is
    // reloaded and attached before any accounts are created.
    AccountBookStorage storage = new AccountBookStorage(book, new AccountBookFileStorage(book, "", false,
        new LocalStorageCipher(LocalStorageCipher.generateNewMainKey(LocalStorageCipher.MDCipherLevel.GOOD))));
    storage.reload();
    book.setLocalStorage(storage);
    book.initializeNewEmptyAccounts("USD");
    // Start balances are in the smallest currency unit: 100000 appears as 1000.0 in the forecast
    // series below.
    Account checking = account(book, "Checking", Account.AccountType.BANK, 100000);
    Account food = account(book, "Food", Account.AccountType.EXPENSE, 0);
    // Recomputes balances so the start balance just set counts before the forecast reads the
    // account.
    book.refreshAccountBalances();

    // One stripped date int is used for the transaction date, the reminder's first date and its
    // acknowledged date.
    int today = DateUtil.getStrippedDateInt();
    ParentTxn groceries = ParentTxn.makeParentTxn(book, today, today, 0, "", checking, "Groceries", "", -1,
        AbstractTxn.STATUS_UNRECONCILED);
    // The 2500 split to Food is the 25.0 that each Saturday's payment takes off the Checking
    // balance.
    groceries.addSplit(SplitTxn.makeSplitTxn(groceries, 2500, 2500, 1.0, food, "Groceries", -1,
        AbstractTxn.STATUS_UNRECONCILED));
    Reminder weekly = new Reminder(book);
    weekly.setDescription("Groceries");
    weekly.setReminderType(Reminder.Type.TRANSACTION);
    weekly.setTransaction(groceries);
    weekly.setInitialDateInt(today);
    weekly.setRepeatWeekly(0, new int[] {java.util.Calendar.SATURDAY});
    // Acknowledged through today, so only occurrences after today enter the forecast.
    weekly.setAcknowledgedInt(today);
    book.getReminders().addReminder(weekly);

    // fourteen days ahead: every weekday falls twice in the days after today
    DataSetManager manager = new DataSetManager(new AccountHelper(book));
    // Completed from the listener's finished callback; the 20-second get below fails the test
    // instead of hanging if the calculation never finishes.
    CompletableFuture<ForesightForecastCalculation> finished = new CompletableFuture<>();
    manager.addCalculationListener(new ForesightCalculationListener() {
      public void foresightCalculationFinished(ForesightForecastCalculation data) { finished.complete(data); }
      public void foresightCalculationReset(ForesightForecastCalculation data) { }
    });
    manager.refresh(List.of(checking), new FuturePeriod(14, FuturePeriod.Unit.DAYS), book.getReminders(),
        book.getTransactionSet(), book.getCurrencies().getBaseType(), false, true);
    ForesightForecastCalculation data = finished.get(20, TimeUnit.SECONDS);

    // The single series belongs to the single account passed to refresh.
    assertEquals(1, data.getDataSet().getSeriesCount());
    TimeSeries series = data.getDataSet().getSeries(0);
    double start = series.getValue(0).doubleValue();
    double end = series.getValue(series.getItemCount() - 1).doubleValue();
    assertEquals(1000.0, start, 0.001);
    // Two Saturdays fall in the fourteen days, so 1000.0 - 2 × 25.0 = 950.0.
    assertEquals(1000.0 - 2 * 25.0, end, 0.001);
    // At least the starting point plus one point for each of the two payments.
    assertTrue(series.getItemCount() >= 3);
  }

  @Test
  void recalculatingWhileACalculationRunsShowsOnlyTheNewRows() throws Exception {
    AccountBook book = AccountBook.accountBookForFolder(new File(tmp.toFile(), "Again.pelnovia"));
    book.getRootFolder().mkdirs();
    AccountBookStorage storage = new AccountBookStorage(book, new AccountBookFileStorage(book, "", false,
        new LocalStorageCipher(LocalStorageCipher.generateNewMainKey(LocalStorageCipher.MDCipherLevel.GOOD))));
    storage.reload();
    book.setLocalStorage(storage);
    book.initializeNewEmptyAccounts("USD");
    Account checking = account(book, "Checking", Account.AccountType.BANK, 100000);
    Account food = account(book, "Food", Account.AccountType.EXPENSE, 0);
    book.refreshAccountBalances();
    int today = DateUtil.getStrippedDateInt();
    ParentTxn groceries = ParentTxn.makeParentTxn(book, today, today, 0, "", checking, "Groceries", "", -1,
        AbstractTxn.STATUS_UNRECONCILED);
    groceries.addSplit(SplitTxn.makeSplitTxn(groceries, 2500, 2500, 1.0, food, "Groceries", -1,
        AbstractTxn.STATUS_UNRECONCILED));
    Reminder weekly = new Reminder(book);
    weekly.setReminderType(Reminder.Type.TRANSACTION);
    weekly.setTransaction(groceries);
    weekly.setInitialDateInt(today);
    weekly.setRepeatWeekly(0, new int[] {java.util.Calendar.SATURDAY});
    weekly.setAcknowledgedInt(today);
    book.getReminders().addReminder(weekly);

    // the model formats dates only when shown
    ForecastTransactionsTableModel table = new ForecastTransactionsTableModel(new PelnoviaDateFormatter((FeatureModuleContext)
        Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {FeatureModuleContext.class}, (p, m, a) -> null)));
    // Given the table model, the manager also writes forecast rows into it, and the test counts
    // those rows.
    DataSetManager manager = new DataSetManager(new AccountHelper(book), table);
    CompletableFuture<ForesightForecastCalculation> finished = new CompletableFuture<>();
    manager.addCalculationListener(new ForesightCalculationListener() {
      public void foresightCalculationFinished(ForesightForecastCalculation data) { finished.complete(data); }
      public void foresightCalculationReset(ForesightForecastCalculation data) { }
    });
    // a long forecast is still running when the user asks for a short one
    manager.refresh(List.of(checking), new FuturePeriod(100, FuturePeriod.Unit.YEARS), book.getReminders(),
        book.getTransactionSet(), book.getCurrencies().getBaseType(), false, true);
    // Waits up to about 1000 ms for the long run to add its first row, so the next refresh
    // replaces a calculation that is in progress. The loop can also end with no rows.
    for (int i = 0; i < 1000 && table.getRowCount() == 0; i++) Thread.sleep(1);
    manager.refresh(List.of(checking), new FuturePeriod(14, FuturePeriod.Unit.DAYS), book.getReminders(),
        book.getTransactionSet(), book.getCurrencies().getBaseType(), false, true);
    // Returns after the first finished callback.
    finished.get(20, TimeUnit.SECONDS);
    Thread.sleep(1000); // time for a calculation left running to add its rows

    // the starting balance and the two payments of the short forecast
    assertEquals(3, table.getRowCount());
  }

  // Options > Manage Favourites of the forecast window, with the window's Remove action

  @Test
  void manageFavouritesShownAgainStartsWithNothingSelected() throws Exception {
    // Skips the test rather than failing it when there is no display, because the dialog is a real
    // window.
    assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display (Xvfb)");
    // The one-element array lets the Remove action reach the dialog that is created inside
    // invokeAndWait.
    ManageFavouritesDialog[] dialog = favouritesDialog();
    List<SavedForecastInfo> favourites = List.of(favourite("Alpha"), favourite("Beta"));
    Window shown = showFavourites(dialog[0], favourites);
    // The empty key finds the favourites list; index 1 selects "Beta".
    SwingUtilities.invokeAndWait(() -> ((JList<?>) find(shown, "")).setSelectedIndex(1));
    // Closes the same dialog instance, which is then shown again with the same favourites.
    SwingUtilities.invokeAndWait(dialog[0]::close);
    Window again = showFavourites(dialog[0], favourites);
    // The checks run on the event thread, and the finally block closes the modal dialog even when
    // an assertion fails.
    SwingUtilities.invokeAndWait(() -> {
      try {
        assertNull(dialog[0].getSelectedFavourite());
        assertFalse(find(again, "Remove").isEnabled());
      } finally {
        dialog[0].close();
      }
    });
  }

  @Test
  void removingTheSelectedLastFavouriteLeavesNothingSelected() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless(), "the dialog needs a display (Xvfb)");
    ManageFavouritesDialog[] dialog = favouritesDialog();
    Window shown = showFavourites(dialog[0], List.of(favourite("Alpha"), favourite("Beta")));
    SwingUtilities.invokeAndWait(() -> {
      try {
        ((JList<?>) find(shown, "")).setSelectedIndex(1);
        ((AbstractButton) find(shown, "Remove")).doClick();
        assertNull(dialog[0].getSelectedFavourite());
        assertFalse(find(shown, "Remove").isEnabled());
      } finally {
        dialog[0].close();
      }
    });
  }

  private static ManageFavouritesDialog[] favouritesDialog() throws Exception {
    // The array is filled on the event thread; the action classes capture the array itself, so
    // they can read the dialog after it is built.
    ManageFavouritesDialog[] dialog = new ManageFavouritesDialog[1];
    SwingUtilities.invokeAndWait(() -> dialog[0] = new ManageFavouritesDialog(new JFrame(),
        new AbstractAction("Load") { public void actionPerformed(java.awt.event.ActionEvent e) { } },
        new AbstractAction("Remove") {
          public void actionPerformed(java.awt.event.ActionEvent e) {
            // Removes whatever the dialog reports as selected, the same way the window's own
            // Remove action is wired.
            dialog[0].removeFavourite(dialog[0].getSelectedFavourite());
          }
        }));
    return dialog;
  }

  private static SavedForecastInfo favourite(String name) {
    // A random UUID gives each favourite its own id. The favourite has no accounts and a
    // three-month period.
    return new SavedForecastInfo(UUID.randomUUID(), name, List.of(), FuturePeriod.THREE_MONTHS, false);
  }

  /** Shows the modal dialog from the event thread and returns its window once it is up. */
  private static Window showFavourites(ManageFavouritesDialog dialog, List<SavedForecastInfo> favourites) throws Exception {
    // invokeLater is used because show is modal: invokeAndWait would block this thread until the
    // dialog closed.
    SwingUtilities.invokeLater(() -> dialog.show(favourites));
    // Polls up to 100 times, 100 ms apart, about ten seconds in all, before giving up.
    for (int i = 0; i < 100; i++) {
      for (Window w : Window.getWindows()) {
        // Matches a showing JDialog by its title.
        if (w.isShowing() && w instanceof javax.swing.JDialog d && "Manage Favourites".equals(d.getTitle())) return w;
      }
      Thread.sleep(100);
    }
    throw new AssertionError("Manage Favourites not shown");
  }

  /** The button with this text, or with "" the list. */
  private static Component find(Component c, String text) {
    // Searches depth-first and returns the first match. An empty key matches any JList; any other
    // key matches an AbstractButton whose text equals it exactly. The method returns null when
    // nothing matches.
    if (text.isEmpty() ? c instanceof JList : c instanceof AbstractButton b && text.equals(b.getText())) return c;
    if (c instanceof Container) {
      for (Component child : ((Container) c).getComponents()) {
        Component r = find(child, text);
        if (r != null) return r;
      }
    }
    return null;
  }

  private static Account account(AccountBook book, String name, Account.AccountType type, long startBalance) {
    // New accounts are placed directly under the book's root account.
    Account acct = Account.makeAccount(book, type, book.getRootAccount());
    acct.setAccountName(name);
    acct.setStartBalance(startBalance);
    acct.syncItem();
    return acct;
  }
}
