/*
 * Drives the running program through its windows. A saved book holding one 200.00 food payment
 * dated today is set as the last-open book, the app starts on a daemon thread, and its start
 * dialogs are clicked through. budgetJob then creates a monthly budget, opens it in the main
 * window, types 300.00 into this month's food cell, applies copy and rollover to the next period
 * and goes back to the home page to read the budget bar. click, find and search poll the window
 * tree on the event thread until a matching component shows; user.home points at the temporary
 * folder for the run and is restored afterwards.
 */
package com.pelnovia.apps.md.view.gui.budgettool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.budget.BudgetStatus;
import com.pelnovia.apps.md.view.gui.MainFrame;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.budget.model.BudgetTableModel;
import com.pelnovia.apps.md.view.gui.budget.view.BudgetTableView;
import com.pelnovia.apps.md.view.gui.budget.view.NewBudgetPanel;
import com.pelnovia.apps.md.view.gui.budgetbars.BudgetItemBarView;
import com.pelnovia.awt.JCurrencyField;
import com.pelnovia.security.SecretKeyCallback;
import com.pelnovia.security.SecretKeyVerifier;
import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.Budget;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.PeriodType;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.util.DateUtil;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Window;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tools › budgets on a book with spending this month: New... makes a monthly budget, Edit... shows it in the main
 * window, an amount entered for a category shows against what was spent, and "copy and rollover" fills the next
 * period with the amount plus what was left; the home page's budget bars show the spending against it.
 */
class BudgetToolJobsTest {

  @TempDir Path home;

  @Test
  void newMonthlyBudgetShowsBudgetAgainstActualAndRollsOver() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless(), "the budget windows need a display (Xvfb)");
    String userHome = System.getProperty("user.home");
    System.setProperty("user.home", home.toString());
    // Windows open before the test are recorded so cleanup hides only those this test made.
    List<Window> before = List.of(Window.getWindows());
    try {
      File folder = home.resolve("Budget.pelnovia").toFile();
      saveBook(folder);
      // the program starts on the book it had open last
      Main main = new Main();
      main.initializeApp(null, home.resolve("prefs.dict").toFile());
      // The program reads this setting to open the book saved above on startup.
      main.getPreferences().setSetting("current_accountbook", folder.getAbsolutePath());
      Thread start = new Thread(main::startApplication, "test-start");
      start.setDaemon(true);
      start.start();
      click("I Accept");
      click("Cancel");
      // Waits up to 20 seconds for startup to end before the UI and book are read.
      start.join(20000);
      PelnoviaGUI gui = (PelnoviaGUI) main.getUI();
      AccountBook book = main.getCurrentAccountBook();
      assertEquals("Budget", book.getName());
      budgetJob(gui, book);
    } finally {
      System.setProperty("user.home", userHome);
      // hidden without closing: closing the last main window ends the program (and the test run)
      SwingUtilities.invokeAndWait(() -> {
        for (Window w : Window.getWindows()) if (!before.contains(w)) hide(w);
      });
    }
  }

  private void budgetJob(PelnoviaGUI gui, AccountBook book) throws Exception {
    // Shown on the event thread; the click below then polls until the New... button appears.
    SwingUtilities.invokeLater(gui::showBudgetTool);
    click(gui.getStr("new..."));
    NewBudgetPanel newBudget = (NewBudgetPanel) find(c -> c instanceof NewBudgetPanel && c.isShowing());
    assertNotNull(newBudget, "the new-budget dialog");
    SwingUtilities.invokeAndWait(() -> {
      ((JTextField) search(newBudget, c -> c instanceof JTextField)).setText("Household");
      JComboBox<?> period = (JComboBox<?>) search(newBudget, c -> c instanceof JComboBox);
      for (int i = 0; i < period.getItemCount(); i++) {
        // Items are matched by the same localized month name the combo shows, through each item's
        // toString.
        if (period.getItemAt(i).toString().equals(gui.getResources().getString(PeriodType.MONTH))) {
          period.setSelectedIndex(i);
        }
      }
    });
    click(gui.getStr("create"));
    // The book had no budgets before, so the created one is first.
    Budget budget = book.getBudgets().getAllBudgets().get(0);
    assertEquals("Household", budget.getName());
    assertEquals(PeriodType.MONTH, budget.getPeriodType());

    click(gui.getStr("edit..."));
    MainFrame frame = gui.getFirstMainFrame();
    BudgetTableView table = (BudgetTableView) find(c -> c instanceof BudgetTableView && c.isShowing()
        && SwingUtilities.isDescendingFrom(c, frame));
    assertNotNull(table, "the budget shows in the main window");
    BudgetTableModel model = (BudgetTableModel) table.getModel();
    int row = 0;
    while (!model.getAccount(row).getAccountName().equals("Food")) row++;
    int foodRow = row;
    // 300.00 typed into this month's cell
    SwingUtilities.invokeAndWait(() -> {
      // The model row is converted to a view row, since the two can differ when the table is
      // sorted.
      table.editCellAt(table.convertRowIndexToView(foodRow), BudgetTableModel.BUDGET_STATUS_CURRENT_IDX);
      ((JCurrencyField) search(table.getEditorComponent(), c -> c instanceof JCurrencyField)).setText("300.00");
      // stopCellEditing commits the typed text to the model.
      table.getCellEditor().stopCellEditing();
    });
    BudgetStatus now = (BudgetStatus) model.getValueAt(foodRow, BudgetTableModel.BUDGET_STATUS_CURRENT_IDX);
    assertEquals(30000, now.getBudgetedAmount());
    // Today's 200.00 payment.
    assertEquals(20000, now.getActualAmount());

    // the next period's menu: copy and rollover; the table and its header show the new amount
    SwingUtilities.invokeLater(() -> table.getNextPeriodView().showPopupMenu(gui, budget, model,
        table.getTableHeader(), new Point(0, 0), model.getNextBudgetPeriod()));
    click(gui.getStr("budget_copy_and_rollover_prev_period"));
    BudgetStatus next = (BudgetStatus) model.getValueAt(foodRow, BudgetTableModel.BUDGET_STATUS_NEXT_IDX);
    // 300.00 copied plus 100.00 left unspent.
    assertEquals(40000, next.getBudgetedAmount());
    JLabel expenses = (JLabel) search(table.getNextPeriodView(),
        c -> c instanceof JLabel l && l.getText().startsWith("Expenses:"));
    assertTrue(expenses.getText().endsWith("400.00"), expenses.getText());

    // back to the home page (as the sidebar's Home does): its budget bar has 200.00 of this month's 300.00 for Food
    SwingUtilities.invokeAndWait(() -> frame.selectAccount(book.getRootAccount()));
    BudgetItemBarView bar = (BudgetItemBarView) find(c -> c instanceof BudgetItemBarView && c.isShowing()
        && SwingUtilities.isDescendingFrom(c, frame));
    assertNotNull(bar, "a budget bar on the home page");
    assertNotNull(search(bar, c -> c instanceof JLabel l && "Food".equals(l.getText())));
    JProgressBar progress = (JProgressBar) search(bar, c -> c instanceof JProgressBar);
    // 200.00 of 300.00 is 666.67 tenths of a percent; 666, not 667, shows the value is cut, not
    // rounded.
    assertEquals(666, progress.getValue()); // 66.6%, in tenths of a percent
  }

  @SuppressWarnings("deprecation")
  private static void hide(Window w) {
    w.hide(); // Window's own hide, past SecondaryFrame.setVisible(false), which closes the window
  }

  /**
   * Writes the book to disk before the program starts, so the program loads it from the folder.
   */
  private static void saveBook(File folder) throws Exception {
    AccountBookWrapper wrapper = AccountBookWrapper.createWrapperForNewFolder(folder);
    wrapper.loadLocalStorage(new SecretKeyCallback() {
      public void setVerifier(SecretKeyVerifier verifier) { }
      public String getPassphrase(String prompt) { return null; }
      public String getPassphrase(String prompt, String hint) { return null; }
    });
    AccountBook book = wrapper.getBook();
    book.initializeNewEmptyAccounts("USD");
    Account checking = Account.makeAccount(book, Account.AccountType.BANK, book.getRootAccount());
    checking.setAccountName("Checking");
    checking.syncItem();
    Account food = Account.makeAccount(book, Account.AccountType.EXPENSE, book.getRootAccount());
    food.setAccountName("Food");
    food.syncItem();
    int today = DateUtil.getStrippedDateInt();
    ParentTxn txn = ParentTxn.makeParentTxn(book, today, today, 0, "", checking, "Market", "", -1,
        AbstractTxn.STATUS_UNRECONCILED);
    txn.addSplit(SplitTxn.makeSplitTxn(txn, 20000, 20000, 1.0, food, "Market", -1, AbstractTxn.STATUS_UNRECONCILED));
    txn.syncItem();
    // The test stops here if saving fails, before the program tries to open the folder.
    assertTrue(book.save());
  }

  /** Clicks the showing, enabled button or menu item with this text once it appears. */
  private static void click(String text) throws Exception {
    // Only showing, enabled buttons match, so a hidden or greyed copy with the same text is passed
    // over.
    AbstractButton b = (AbstractButton) find(c -> c instanceof AbstractButton a && c.isShowing() && c.isEnabled()
        && text.equals(a.getText()));
    assertNotNull(b, text);
    // invokeLater rather than invokeAndWait: a click that opens a modal dialog would keep
    // invokeAndWait from returning until the dialog closed.
    SwingUtilities.invokeLater(b::doClick);
    Thread.sleep(300);
  }

  /**
   * Polls up to 100 times with a 100 ms pause, about ten seconds plus search time, and returns
   * null if nothing matched.
   */
  private static Component find(Predicate<Component> check) throws Exception {
    for (int i = 0; i < 100; i++) {
      AtomicReference<Component> found = new AtomicReference<>();
      // The walk runs on the event thread so the component tree does not change under it.
      SwingUtilities.invokeAndWait(() -> {
        for (Window w : Window.getWindows()) {
          // Once a match is found the later windows are skipped, so the first window in order
          // wins.
          if (found.get() == null) found.set(search(w, check));
        }
      });
      if (found.get() != null) return found.get();
      Thread.sleep(100);
    }
    return null;
  }

  /**
   * Depth-first, testing a component before its children, and returns the first match in component
   * order.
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
