/*
 * Builds an account book with encrypted file storage in a temporary folder, holding one bank
 * account, one expense category and three payments between them. It then drives CalcBudgetWindow
 * on the Swing event thread to fill an empty budget's item list. The date-range combo is switched
 * to all dates before OK is pressed. The assertions then check that only the expense side gets an
 * item, with a monthly interval and the averaged amount.
 */
package com.pelnovia.apps.md.view.gui.budgettool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.pelnovia.apps.md.controller.LocalStorageCipher;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.time.DateRangeOption;
import com.pelnovia.apps.md.view.gui.DateRangeChooser;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.zaltaria.internal.AccountBookFileStorage;
import com.zaltaria.internal.AccountBookStorage;
import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.Budget;
import com.zaltaria.pelnovia.model.BudgetItem;
import com.zaltaria.pelnovia.model.BudgetItemList;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Path;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The "calculate budget" helper of a mixed-interval budget: one item per category, averaged per interval. */
class CalcBudgetWindowTest {

  /**
   * JUnit creates a fresh folder for each run and removes it afterwards, so the preferences file
   * and the book stay out of the real home folder.
   */
  @TempDir Path tmp;

  @Test
  void threeMonthsOfSpendingBecomeOneMonthlyItemPerCategory() throws Exception {
    // Skips rather than fails without a display, since Swing windows cannot be built in a headless
    // JVM.
    assumeFalse(GraphicsEnvironment.isHeadless(), "the helper is a dialog (Xvfb)");
    Main main = new Main();
    // Initialising with a preferences file under the temporary folder keeps the test away from the
    // user's own settings.
    main.initializeApp(null, new File(tmp.toFile(), "prefs.dict"));
    PelnoviaGUI gui = new PelnoviaGUI(main);
    AccountBook book = AccountBook.accountBookForFolder(new File(tmp.toFile(), "Calc.pelnovia"));
    book.getRootFolder().mkdirs();
    // The book's storage keeps its files in the book's own folder, encrypted with a main key
    // generated for this run at the GOOD cipher level.
    AccountBookStorage storage = new AccountBookStorage(book, new AccountBookFileStorage(book, "", false,
        new LocalStorageCipher(LocalStorageCipher.generateNewMainKey(LocalStorageCipher.MDCipherLevel.GOOD))));
    storage.reload();
    book.setLocalStorage(storage);
    book.initializeNewEmptyAccounts("USD");
    Account checking = account(book, "Checking", Account.AccountType.BANK);
    Account food = account(book, "Food", Account.AccountType.EXPENSE);
    // Dates are yyyymmdd integers, with one payment in each of January, February and March, so the
    // all-dates range spans exactly three months.
    for (int date : new int[] {20240101, 20240215, 20240331}) {
      ParentTxn txn = ParentTxn.makeParentTxn(book, date, date, 0, "", checking, "Market", "", -1,
          AbstractTxn.STATUS_UNRECONCILED);
      // Each payment has one split of 10000 to Food at rate 1.0, while the parent sits on
      // Checking, so every payment has a bank side and an expense side.
      txn.addSplit(SplitTxn.makeSplitTxn(txn, 10000, 10000, 1.0, food, "Market", -1, AbstractTxn.STATUS_UNRECONCILED));
      txn.syncItem();
    }
    // A new budget, synced into the book, supplies the empty item list that the window fills.
    Budget budget = new Budget(book);
    budget.setName("Mixed");
    budget.syncItem();
    BudgetItemList items = budget.getItemList();

    // Swing components are built and used on the event thread, and invokeAndWait holds the
    // assertions below until the whole block, including the OK press, has run.
    SwingUtilities.invokeAndWait(() -> {
      CalcBudgetWindow calc = new CalcBudgetWindow(gui, null, book, items);
      // The range selector is found as the first combo box, in a depth-first walk, whose selected
      // item is a date-range choice.
      JComboBox<?> range = (JComboBox<?>) search(calc, c -> c instanceof JComboBox<?> b
          && b.getSelectedItem() instanceof DateRangeChooser.DateRangeChoice);
      // Every entry is checked, so the last entry holding DR_ALL_DATES is the one selected; if
      // none holds it, the window keeps its starting range.
      for (int i = 0; i < range.getItemCount(); i++) {
        if (((DateRangeChooser.DateRangeChoice) range.getItemAt(i)).getValue() == DateRangeOption.DR_ALL_DATES) {
          range.setSelectedIndex(i);
        }
      }
      calc.buttonPressed(0); // OK, with the monthly interval it starts on
    });

    // A single item shows that the Checking side of the same three payments produced nothing.
    assertEquals(1, items.getItemCount(), "no item for the bank side of the payments");
    BudgetItem item = items.getItem(0);
    assertEquals(food, item.getTransferAccount());
    assertEquals(BudgetItem.INTERVAL_MONTHLY, item.getInterval());
    // Worked example: the three Food splits total 3 × 10000 = 30000 across January to March, and
    // 30000 / 3 monthly intervals = 10000.
    assertEquals(10000, item.getAmount()); // 300.00 over January to March
  }

  /**
   * Creates an account of the given type directly under the book's root, names it, and syncs it so
   * the book records it before it is returned.
   */
  private static Account account(AccountBook book, String name, Account.AccountType type) {
    Account acct = Account.makeAccount(book, type, book.getRootAccount());
    acct.setAccountName(name);
    acct.syncItem();
    return acct;
  }

  /**
   * Depth-first, pre-order walk that tests a component before its children and returns the first
   * match, or null when nothing in the tree passes.
   */
  private static Component search(Component c, java.util.function.Predicate<Component> check) {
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
