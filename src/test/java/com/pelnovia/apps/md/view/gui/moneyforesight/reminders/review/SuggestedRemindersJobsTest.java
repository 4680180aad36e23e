/*
 * Builds an encrypted book in a temporary folder in which a checking account pays the same
 * electric bill once a month for twelve months. It opens the reminder review window on the event
 * thread and clicks each showing Next button, so the review generates its suggestions. It then
 * polls the book's reminders until the suggested one appears, and checks its type, accounts,
 * amount and monthly repeat. The nested Host subclass returns this book as the current one, so the
 * GUI and the review controller both work on it.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.reminders.review;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.pelnovia.apps.md.controller.LocalStorageCipher;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.moneyforesight.account.AccountHelper;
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
import java.nio.file.Path;
import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Foresight Review: a bill paid every month from one account becomes one suggested monthly reminder. */
class SuggestedRemindersJobsTest {

  /**
   * JUnit creates this folder before the test and deletes it afterwards; the book folder and the
   * preferences file both live in it.
   */
  @TempDir Path tmp;

  /** The host program with the test's book open. */
  static class Host extends Main {
    final AccountBook book;

    Host(AccountBook book) {
      this.book = book;
    }

    /**
     * Any caller that asks the host for its current book gets the test's book.
     */
    @Override public AccountBook getCurrentAccountBook() { return book; }
  }

  @Test
  void monthlyPaymentsBecomeOneMonthlyReminder() throws Exception {
    // The review window is real Swing, so on a headless JVM the test is skipped instead of
    // failing.
    assumeFalse(GraphicsEnvironment.isHeadless(), "the review window needs a display (Xvfb)");
    AccountBook book = AccountBook.accountBookForFolder(new File(tmp.toFile(), "Review.pelnovia"));
    book.getRootFolder().mkdirs();
    // The storage is keyed with a freshly generated main key, and reload reads the still-empty
    // folder before the book is given the storage.
    AccountBookStorage storage = new AccountBookStorage(book, new AccountBookFileStorage(book, "", false,
        new LocalStorageCipher(LocalStorageCipher.generateNewMainKey(LocalStorageCipher.MDCipherLevel.GOOD))));
    storage.reload();
    book.setLocalStorage(storage);
    book.initializeNewEmptyAccounts("USD");
    Account checking = account(book, "Checking", Account.AccountType.BANK);
    Account electric = account(book, "Electric", Account.AccountType.EXPENSE);
    // The loop counter is passed as a negative offset, so the twelve bills step back from today
    // one month apart, and the -10 keeps even the newest bill before today.
    int today = DateUtil.getStrippedDateInt();
    SplitTxn paid = null;
    for (int month = 0; month < 12; month++) {
      int date = DateUtil.incrementDate(today, 0, -month, -10);
      // Each bill is a parent in Checking with one 6000 split to Electric, and all twelve have the
      // same payee and amount; this repeated pattern is what the review has to find.
      ParentTxn bill = ParentTxn.makeParentTxn(book, date, date, 0, "", checking, "City Power", "", -1,
          AbstractTxn.STATUS_CLEARED);
      // paid ends up holding the last split made. All twelve amounts are equal, so it serves for
      // the amount check at the end.
      paid = SplitTxn.makeSplitTxn(bill, 6000, 6000, 1.0, electric, "City Power", -1, AbstractTxn.STATUS_CLEARED);
      bill.addSplit(paid);
      // syncItem is called after the split is added, so the stored transaction includes it.
      bill.syncItem();
    }

    Host host = new Host(book);
    // Pointing the preferences at a file inside the temporary folder keeps this run's settings
    // apart from the user's own.
    host.initializeApp(null, new File(tmp.toFile(), "prefs.dict"));
    PelnoviaGUI gui = new PelnoviaGUI(host);
    // The one-element array lets the lambda on the event thread hand the controller back to the
    // test thread.
    ReminderReviewController[] review = new ReminderReviewController[1];
    // invokeAndWait keeps all Swing work on the event dispatch thread and returns only after show
    // has run; the query asks the review to open on reminder generation.
    SwingUtilities.invokeAndWait(() -> {
      review[0] = new ReminderReviewController(gui, host, new PelnoviaDateFormatter(host), new AccountHelper(book), () -> { });
      review[0].show("showReminderReviewGui?showGenerateReminders=true");
    });
    // This second invokeAndWait starts only after the first one has finished, so the review window
    // exists when the windows are searched. Each showing window that has a Next button gets one
    // click.
    SwingUtilities.invokeAndWait(() -> {
      for (Window w : Window.getWindows()) {
        AbstractButton next = w.isShowing() ? button(w, "Next") : null;
        if (next != null) {
          next.doClick();
        }
      }
    });

    // Polls every 100 ms for up to 200 rounds, about twenty seconds. The null check in the loop
    // condition stops the wait as soon as a reminder with the suggested description appears.
    Reminder suggested = null;
    for (int i = 0; i < 200 && suggested == null; i++) {
      Thread.sleep(100);
      for (Reminder r : book.getReminders().getAllReminders()) {
        if (r.getDescription().equals("Electric [Suggested by Foresight]")) {
          suggested = r;
        }
      }
    }
    assertNotNull(suggested);
    assertEquals(Reminder.Type.TRANSACTION, suggested.getReminderType());
    // The suggestion keeps the bill's shape: it is paid from Checking, and its first split goes to
    // Electric.
    assertEquals(checking, suggested.getTransaction().getAccount());
    assertEquals(electric, suggested.getTransaction().getSplit(0).getAccount());
    // twelve equal payments a year: the monthly amount is one of them
    assertEquals(paid.getAmount(), suggested.getTransaction().getSplit(0).getAmount());
    assertEquals(Reminder.MONTHLY_EVERY, suggested.getRepeatMonthlyModifier());
    // Cleanup also runs on the event thread, after the assertions; if an assertion fails, this
    // line is not reached.
    SwingUtilities.invokeAndWait(review[0]::cleanup);
  }

  /**
   * Depth-first search for the first button whose text equals the given text. Each child is tested
   * before the search descends into it. The method returns null when nothing matches, which is how
   * windows without a Next button are skipped.
   */
  private static AbstractButton button(Container c, String text) {
    for (Component child : c.getComponents()) {
      if (child instanceof AbstractButton b && text.equals(b.getText())) {
        return b;
      }
      if (child instanceof Container inner) {
        AbstractButton found = button(inner, text);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  private static Account account(AccountBook book, String name, Account.AccountType type) {
    Account acct = Account.makeAccount(book, type, book.getRootAccount());
    acct.setAccountName(name);
    acct.syncItem();
    return acct;
  }
}
