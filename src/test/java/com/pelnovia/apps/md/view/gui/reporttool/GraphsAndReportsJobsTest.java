/*
 * Starts the program once for the whole class on a book built by saveBook. The tests then drive
 * the Graphs & Reports window through its real Swing controls, and check the rules behind single
 * report kinds by building them directly with build. The static fields gui, book and before are
 * shared by every test, so a test that adds to the book removes its change before it ends. find
 * polls only windows opened since the class started. amount and cells read the visible cells of a
 * generated Report2 by their label, and colours samples an image to tell drawn output from a blank
 * one. Amounts are in cents, and the expected totals follow from the transactions saveBook
 * records.
 */
package com.pelnovia.apps.md.view.gui.reporttool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.view.gui.GraphReportGenerator;
import com.pelnovia.apps.md.view.gui.GraphReportWindow;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.graphtool.GraphSet;
import com.pelnovia.apps.md.view.gui.graphtool.GraphViewer;
import com.pelnovia.security.SecretKeyCallback;
import com.pelnovia.security.SecretKeyVerifier;
import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.Budget;
import com.zaltaria.pelnovia.model.BudgetItem;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.InvestFields;
import com.zaltaria.pelnovia.model.InvestTxnType;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.ReportSpec;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.DateUtil;
import com.pelnovia.apps.md.view.gui.MDStrings;
import com.pelnovia.apps.md.view.gui.MainFrame;
import com.pelnovia.apps.md.view.gui.MDURLUtil;
import com.pelnovia.apps.md.view.gui.graphtool.ShowGraphWindow;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.SBTreeNode;
import java.awt.Button;
import java.awt.Component;
import java.awt.FileDialog;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import javax.swing.AbstractButton;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Tools › Graphs &amp; Reports on a book with income, expenses, a transfer into a euro account, an investment
 * account that buys and sells a security, price and rate history, a budget, a tag and cleared transactions:
 * J26 every report and graph the window lists generates with its totals and a report URI rebuilds one; J27 a
 * report and a graph are memorized, reopened, saved, copied and printed; then the rules the reports rest on.
 */
class GraphsAndReportsJobsTest {

  /**
   * Set by the class setup; when there is no display, the assumption there skips every test.
   */
  static PelnoviaGUI gui;
  static AccountBook book;
  /**
   * Windows open before the class started; find ignores them, and the teardown disposes only the
   * others.
   */
  static Set<Window> before;

  @BeforeAll
  static void startProgramOnBook() throws Exception {
    assumeFalse(GraphicsEnvironment.isHeadless(), "the graphs and reports windows need a display (Xvfb)");
    // Taken before the program opens anything.
    before = new HashSet<>(List.of(Window.getWindows()));
    System.setProperty("sun.awt.disableGtkFileDialogs", "true"); // the plain AWT file dialog, which a test can fill in
    Path home = Files.createTempDirectory("reports");
    String userHome = System.getProperty("user.home");
    // Points user.home at the temporary folder only while the program starts; the finally block
    // restores it.
    System.setProperty("user.home", home.toString());
    try {
      File folder = home.resolve("Reports.pelnovia").toFile();
      saveBook(folder);
      Main main = new Main();
      main.initializeApp(null, home.resolve("prefs.dict").toFile());
      main.getPreferences().setSetting("current_accountbook", folder.getAbsolutePath());
      Thread start = new Thread(main::startApplication, "test-start");
      start.setDaemon(true);
      start.start();
      click("I Accept");
      click("Cancel");
      // Waits at most 20 seconds for startup to finish before reading the UI and the book.
      start.join(20000);
      gui = (PelnoviaGUI) main.getUI();
      book = main.getCurrentAccountBook();
    } finally {
      System.setProperty("user.home", userHome);
    }
  }

  @AfterAll
  static void closeTheProgramsWindows() throws Exception {
    if (before == null) return; // no display
    SwingUtilities.invokeAndWait(() -> {
      // Only windows missing from the starting snapshot are disposed.
      for (Window w : Window.getWindows()) if (!before.contains(w)) w.dispose();
    });
  }

  private static void saveBook(File folder) throws Exception {
    AccountBookWrapper wrapper = AccountBookWrapper.createWrapperForNewFolder(folder);
    wrapper.loadLocalStorage(new SecretKeyCallback() {
      public void setVerifier(SecretKeyVerifier verifier) { }
      public String getPassphrase(String prompt) { return null; }
      public String getPassphrase(String prompt, String hint) { return null; }
    });
    AccountBook book = wrapper.getBook();
    book.initializeNewEmptyAccounts("USD");
    // The base currency set up by initializeNewEmptyAccounts("USD").
    CurrencyType usd = book.getCurrencies().getBaseType();
    CurrencyType eur = book.getCurrencies().getCurrencyByIDString("EUR"); // 0.92 per dollar
    CurrencyType acme = new CurrencyType(book.getCurrencies());
    acme.setIDString("ACME");
    acme.setTickerSymbol("ACME");
    acme.setName("Acme Corp");
    // With four decimal places, share counts are stored times 10000, so 100000 is 10 shares.
    acme.setDecimalPlaces(4);
    acme.setCurrencyType(CurrencyType.Type.SECURITY);
    // A rate of 1/12 prices Acme at 12.00 a share. Prices are stored as the inverse throughout, as
    // in the snapshots below and in trade's fields.price.
    acme.setRate(1 / 12.0, null);
    book.getCurrencies().addCurrencyType(acme);
    Account root = book.getRootAccount();
    Account checking = account(book, Account.AccountType.BANK, root, "Checking", usd);
    Account euros = account(book, Account.AccountType.BANK, root, "Euro Savings", eur);
    Account broker = account(book, Account.AccountType.INVESTMENT, root, "Broker", usd);
    // The security account sits under Broker, so tests look it up as "Broker:Acme Corp".
    Account security = account(book, Account.AccountType.SECURITY, broker, "Acme Corp", acme);
    Account salary = account(book, Account.AccountType.INCOME, root, "Salary", usd);
    Account food = account(book, Account.AccountType.EXPENSE, root, "Food", usd);
    Account fees = account(book, Account.AccountType.EXPENSE, root, "Commissions", usd);
    int today = DateUtil.getStrippedDateInt();
    // For a date int YYYYMMDD, dividing and multiplying by 10000 keeps YYYY0000, and adding 101
    // makes January 1st of the current year.
    int jan1 = today / 10000 * 10000 + 101;
    // A negative amount reverses the direction, so Checking gains 3,000.00 from Salary.
    move(book, checking, salary, jan1, "", "Employer", -300000, -300000);
    // The numbered checks 101 and 103 stay uncleared and leave 102 missing, which the
    // missing-checks test relies on.
    move(book, checking, broker, jan1, "101", "Fund broker", 200000, 200000);
    move(book, checking, food, today, "103", "Grocer", 4500, 4500, "holiday");
    // 110.00 dollars leave Checking and 100.00 euros arrive; move derives the rate 10000 / 11000.
    move(book, checking, euros, today, "", "To euro", 11000, 10000);
    // Buys 10 shares at 10.00 with a 5.00 fee (105.00), then sells 4 at 15.00 less a 5.00 fee
    // (55.00).
    trade(book, broker, security, fees, InvestTxnType.BUY, jan1, 100000, 10.0, 500);
    trade(book, broker, security, fees, InvestTxnType.SELL, today, 40000, 15.0, 500);
    Budget budget = new Budget(book); // 100.00 a month for food
    budget.setName("Household");
    book.getBudgets().addBudget(budget);
    BudgetItem item = budget.createItem();
    item.setTransferAccount(food);
    // 10000 cents, that is 100.00, budgeted per interval from January 1st.
    item.setAmount(10000);
    item.setIntervalStartDate(jan1);
    item.syncItem();
    acme.setSnapshotInt(jan1, 1 / 10.0).syncItem(); // price history: 10.00 on January 1st, 12.00 today
    acme.setSnapshotInt(today, 1 / 12.0).syncItem();
    eur.setSnapshotInt(jan1, 0.90).syncItem();
    // jan1 + 1 is January 2nd as a date int.
    eur.setSnapshotInt(jan1 + 1, 0.91).syncItem();
    eur.setSnapshotInt(today, 0.92).syncItem();
    assertTrue(book.save());
  }

  /**
   * Creates an account under parent, names it, gives it a currency and syncs it, returning it for
   * later transactions.
   */
  private static Account account(AccountBook book, Account.AccountType type, Account parent, String name, CurrencyType curr) {
    Account acct = Account.makeAccount(book, type, parent);
    acct.setAccountName(name);
    acct.setCurrencyType(curr);
    acct.syncItem();
    return acct;
  }

  /** Moves amount (in from's currency; toAmount in to's) out of from into to. */
  private static void move(AccountBook book, Account from, Account to, int date, String check, String payee, long amount,
                           long toAmount, String... tags) {
    // An empty check number marks the transaction cleared. Salary and the euro transfer are
    // cleared; the two numbered ones are not, which gives the reconciliation report's 2,045.00
    // uncleared (2,000.00 + 45.00).
    byte status = check.isEmpty() ? AbstractTxn.STATUS_CLEARED : AbstractTxn.STATUS_UNRECONCILED;
    ParentTxn txn = ParentTxn.makeParentTxn(book, date, date, 0, check, from, payee, "", -1, status);
    // The rate is toAmount / amount: 1.0 for moves within one currency, and 10000 / 11000 for the
    // euro transfer.
    SplitTxn split = SplitTxn.makeSplitTxn(txn, amount, toAmount, (double) toAmount / amount, to, payee, -1, status);
    // Tags become the split's keywords; the "holiday" tag gives the tag report its -45.00.
    split.setKeywords(List.of(tags));
    txn.addSplit(split);
    txn.syncItem();
  }

  private static void trade(AccountBook book, Account acct, Account security, Account fees, InvestTxnType type,
                            int date, long shares, double price, long fee) {
    // The investment type's name doubles as the payee, with status 0.
    ParentTxn txn = ParentTxn.makeParentTxn(book, date, date, 0, "", acct, type.name(), "", -1, (byte) 0);
    InvestFields fields = new InvestFields();
    fields.setFieldStatus(type, txn);
    fields.date = date;
    fields.taxDate = date;
    fields.security = security;
    fields.shares = shares;
    fields.price = 1.0 / price;
    fields.fee = fee;
    fields.feeAcct = fees;
    // shares / 10000 is the share count, and multiplying by price and by 100 gives cents; the fee
    // is added on a buy and taken off a sell. For the buy, 100000 gives 10 × 10.0 × 100 = 10000,
    // plus 500 = 10500. For the sell, 40000 gives 4 × 15.0 × 100 = 6000, minus 500 = 5500.
    fields.amount = Math.round(shares / 10000.0 * price * 100) + (type == InvestTxnType.BUY ? fee : -fee);
    fields.storeFields(txn);
    txn.syncItem();
  }

  @Test
  void everyReportAndGraphOfTheWindowGeneratesWithItsTotals() throws Exception {
    toolsMenu(gui.getStr("graphs_and_reports"));
    GraphReportWindow window = (GraphReportWindow) find(c -> c instanceof GraphReportWindow && c.isShowing());
    assertNotNull(window, "Tools › Graphs & Reports opens");
    JList<?> list = (JList<?>) search(window, c -> c instanceof JList);
    ListModel<?> model = list.getModel();
    // one entry per report and graph kind, then the memorized graphs and reports
    assertEquals(ReportSpec.ReportGenerator.values().length + 2, model.getSize());

    // the kinds that need a choice in their settings before they show anything
    Map<ReportSpec.ReportGenerator, SyncRecord> chosen = new EnumMap<>(ReportSpec.ReportGenerator.class);
    // The reconciliation kind is given the account number of Checking as a string.
    chosen.put(ReportSpec.ReportGenerator.RECONCILIATION_T,
        settings("accounts", String.valueOf(book.getRootAccount().getAccountByName("Checking").getAccountNum())));
    chosen.put(ReportSpec.ReportGenerator.MISSCHECKS_T, settings("account", "Checking"));
    chosen.put(ReportSpec.ReportGenerator.CURRENCY_HISTORY_T, settings("currencies", "c"));
    chosen.put(ReportSpec.ReportGenerator.CURRENCY_G, settings("fm_curr_id", "EUR"));
    Map<ReportSpec.ReportGenerator, Object> built = new EnumMap<>(ReportSpec.ReportGenerator.class);
    // Every kind is built in a single event-thread call, since the generators work on Swing state.
    SwingUtilities.invokeAndWait(() -> {
      for (int i = 0; i < model.getSize(); i++) {
        GraphReportGenerator gen = (GraphReportGenerator) model.getElementAt(i);
        if (gen.getInfo() == null || gen.getInfo().getReportGenerator() == null) continue; // memorized lists
        if (chosen.containsKey(gen.getInfo().getReportGenerator())) gen.setParameters(chosen.get(gen.getInfo().getReportGenerator()));
        // Suppressing message dialogs keeps a kind with nothing to show from stopping the loop
        // with a modal message.
        gen.setSuppressMessageDialogs(true);
        Object out = gen.buildIt();
        // Older Report results are converted so that amount and cells can read every text result
        // as a Report2.
        built.put(gen.getInfo().getReportGenerator(), out instanceof Report ? ((Report) out).convertToNewReport() : out);
      }
    });
    // Checking 3,000.00 − 2,000.00 − 45.00 − 110.00 = 845.00; the euro account's 100.00 at 0.92 =
    // 108.70; the broker's cash 2,000.00 − 105.00 + 55.00 = 1,950.00; and 6 shares at 12.00 =
    // 72.00. Together they make 2,975.70.
    assertEquals("2,975.70", amount(built, ReportSpec.ReportGenerator.NETWORTH_T, "Total"));
    assertEquals("2,975.70", amount(built, ReportSpec.ReportGenerator.ACCBALANCE_T, "Total"));
    // bank accounts: 3,000.00 in, 2,000.00 to the broker and 45.00 out; the euro account's 100.00 is worth 108.70
    assertEquals("953.70", amount(built, ReportSpec.ReportGenerator.CASHFLOW_T, "Ending Balance"));
    // 3,000.00 of salary less 45.00 for food and two 5.00 commissions gives 2,945.00.
    assertEquals("2,945.00", amount(built, ReportSpec.ReportGenerator.INCEXP_T, "TOTAL INCOME - EXPENSES"));
    assertEquals("2,945.00", amount(built, ReportSpec.ReportGenerator.XFER_T, "TOTAL TRANSFERS IN - TRANSFERS OUT"));
    // Matches Checking's balance of 845.00, as the date-range test below traces.
    assertEquals("845.00", amount(built, ReportSpec.ReportGenerator.TXN_T, "Total"));
    // 10 shares bought for 105.00 with the fee; 4 sold for 55.00 after the fee: basis 42.00, gain 13.00
    assertEquals("63.00", amount(built, ReportSpec.ReportGenerator.COSTBASIS_T, "Total"));
    assertEquals("13.00", amount(built, ReportSpec.ReportGenerator.CAPGAINS_T, "Total:"));
    // cost 2,013.00 (the cash and the 6 shares left at 10.50), market value 2,022.00
    assertEquals("2,013.00", amount(built, ReportSpec.ReportGenerator.PORTFOLIO_T, "Total:"));
    assertTrue(cells(built, ReportSpec.ReportGenerator.PORTFOLIO_T, "Total:").contains("$ 2,022.00"));
    // the detailed kinds and the other views of the same book agree with the summaries
    assertEquals("2,975.70", amount(built, ReportSpec.ReportGenerator.ASSETALLOCATE_T, "Total"));
    assertEquals("$ 953.70", cells(built, ReportSpec.ReportGenerator.DETAILEDCASHFLOW_T, "Ending Balance").get(1));
    assertEquals("2,945.00", amount(built, ReportSpec.ReportGenerator.DETAILEDINCEXP_T, "TOTAL INCOME - EXPENSES"));
    assertEquals("2,945.00", amount(built, ReportSpec.ReportGenerator.DETAILEDXFER_T, "TOTAL TRANSFERS IN - TRANSFERS OUT"));
    assertEquals("1,950.00", amount(built, ReportSpec.ReportGenerator.INVSEARCH_T, "Total")); // the broker's cash
    assertEquals("63.00", amount(built, ReportSpec.ReportGenerator.SECURITY_DETAILS_T, "Total"));
    assertEquals("-45.00", amount(built, ReportSpec.ReportGenerator.TAGTOTAL_T, "holiday"));
    // The two uncleared checks: 2,000.00 to the broker and 45.00 for food.
    assertEquals("2,045.00", amount(built, ReportSpec.ReportGenerator.RECONCILIATION_T, "Uncleared"));
    // the budget report sets the 45.00 spent on food against the 100.00 a month budgeted so far this year
    assertEquals("45.00", cells(built, ReportSpec.ReportGenerator.BUDGET_T, "Food").get(1));
    // every other report kind gives its table
    for (ReportSpec.ReportGenerator kind : ReportSpec.ReportGenerator.values()) {
      // Every text kind must have produced a Report2, including any whose totals are not checked
      // above.
      if (kind.getReportType() == ReportSpec.Type.TEXT) {
        assertTrue(built.get(kind) instanceof Report2, kind + " gives a report");
      }
    }

    // the URI rebuilds a report from its settings in a main window of its own
    gui.getMain().showURL("pelnovia:showreport:networthrpt?to_curr_id=EUR");
    // The viewer is matched by its report's title and by sitting inside a MainFrame rather than a
    // separate report window.
    ReportViewer embedded = (ReportViewer) find(c -> c instanceof ReportViewer r && c.isShowing()
        && SwingUtilities.getWindowAncestor(c) instanceof MainFrame && r.getReport() != null && r.getReport().getTitle().equals(gui.strings().net_worth));
    assertNotNull(embedded, "pelnovia:showreport shows the report");
    assertEquals(List.of("€ 2,737.64"), cells(Map.of(ReportSpec.ReportGenerator.NETWORTH_T, embedded.getReport()),
        ReportSpec.ReportGenerator.NETWORTH_T, "Total"));

    // each graph renders
    Map<ReportSpec.ReportGenerator, String> titles = new EnumMap<>(ReportSpec.ReportGenerator.class);
    for (ReportSpec.ReportGenerator kind : ReportSpec.ReportGenerator.values()) {
      if (kind.getReportType() != ReportSpec.Type.GRAPH) continue;
      assertTrue(built.get(kind) instanceof GraphSet, kind + " gives a graph");
      AtomicReference<BufferedImage> image = new AtomicReference<>();
      SwingUtilities.invokeAndWait(() -> {
        // Each graph gets a fresh viewer sized 640 × 400, so getGraphAsImage has an area to draw
        // into.
        GraphViewer viewer = new GraphViewer(gui);
        viewer.setGraph((GraphSet) built.get(kind));
        viewer.setSize(640, 400);
        image.set(viewer.getGraphAsImage());
        titles.put(kind, viewer.getTitle());
      });
      // More than three distinct sampled colours rules out a blank or background-only image.
      assertTrue(colours(image.get()) > 3, kind + " draws");
    }
    // the income graph is the expense graph's twin for income, titled as such
    assertEquals(gui.strings().graph_income, titles.get(ReportSpec.ReportGenerator.INCOME_G));
  }

  @Test
  void reportAndGraphAreMemorizedReopenedSavedCopiedAndPrinted() throws Exception {
    toolsMenu(gui.getStr("graphs_and_reports"));
    GraphReportWindow window = (GraphReportWindow) find(c -> c instanceof GraphReportWindow && c.isShowing());
    JList<?> list = (JList<?>) search(window, c -> c instanceof JList);
    // Net Worth, Go: the report opens in its window
    choose(list, ReportSpec.ReportGenerator.NETWORTH_T);
    click(gui.getStr("gen_graph_report"));
    ShowReportWindow reportWin = (ShowReportWindow) find(c -> c instanceof ShowReportWindow && c.isShowing());
    ReportViewer viewer = (ReportViewer) search(reportWin, c -> c instanceof ReportViewer);
    Report2 shown = viewer.getReport();

    // Memorize under a name: the book keeps it with the report's settings
    SwingUtilities.invokeLater(() -> click(reportWin, gui.getStr("report_memorize")));
    name("Year end");
    ReportSpec memorized = book.getMemorizedItems().getMemorizedReports().stream()
        .filter(s -> "Year end".equals(s.getName())).findFirst().orElseThrow();
    // The "?" default makes a missing parameter fail the comparison instead of matching a null.
    assertEquals(shown.getSettings().getStr("accounts", null), memorized.getReportParameters().getStr("accounts", "?"));
    // the sidebar lists it; choosing it shows the report again in the main window
    javax.swing.JTree sidebar = (javax.swing.JTree) find(c -> c instanceof javax.swing.JTree t && c.isShowing()
        && select(t, new javax.swing.tree.TreePath(t.getModel().getRoot()), "Year end", false));
    SwingUtilities.invokeAndWait(() -> select(sidebar, new javax.swing.tree.TreePath(sidebar.getModel().getRoot()), "Year end", true));
    ReportViewer reopened = (ReportViewer) find(c -> c instanceof ReportViewer r && c.isShowing()
        && SwingUtilities.getWindowAncestor(c) instanceof MainFrame && r.getReport() != null && r.getReport().getTitle().equals("Year end"));
    assertNotNull(reopened, "the memorized report opens from the sidebar");
    assertEquals("2,975.70", amount(Map.of(ReportSpec.ReportGenerator.NETWORTH_T, reopened.getReport()), ReportSpec.ReportGenerator.NETWORTH_T, "Total"));

    // and the window's list of memorized reports builds it again
    SwingUtilities.invokeAndWait(() -> {
      for (int i = 0; i < list.getModel().getSize(); i++) {
        // Choosing the memorized-reports entry shows a second list of the memorized specs.
        if (list.getModel().getElementAt(i) instanceof MemorizedReport) list.setSelectedIndex(i);
      }
      JList<?> memorizedList = (JList<?>) search(window, c -> c instanceof JList<?> l && l != list && c.isShowing());
      for (int i = 0; i < memorizedList.getModel().getSize(); i++) {
        // Compares by identity with the spec found in the book above.
        if (((MemorizedSpecWrapper) memorizedList.getModel().getElementAt(i)).spec == memorized) memorizedList.setSelectedIndex(i);
      }
    });
    click(gui.getStr("gen_graph_report"));
    // The regenerated report's window title begins with the memorized name.
    assertNotNull(find(c -> c instanceof ShowReportWindow w && c.isShowing() && w.getTitle().startsWith("Year end")));

    // Copy as tab-delimited text
    SwingUtilities.invokeLater(() -> click(reportWin, gui.getStr("edit_copy")));
    click(gui.strings().format_tabdel);
    // Tab-delimited text puts a tab between the label and its amount.
    String copied = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
    assertTrue(copied.contains("Total\t$ 2,975.70"), copied);
    ((javax.swing.JPopupMenu) find(c -> c instanceof javax.swing.JPopupMenu && c.isShowing())).setVisible(false);

    // Save as comma-delimited, through the file dialog
    File csv = Files.createTempDirectory("saved").resolve("networth.csv").toFile();
    // Queued because the save choice opens the modal file dialog that fillInFileDialog fills in.
    SwingUtilities.invokeLater(() -> click(reportWin, gui.getStr("report_save")));
    click(gui.strings().format_commadel);
    fillInFileDialog(csv);
    String saved = "";
    for (int i = 0; i < 50 && !saved.contains("Total"); i++) {
      Thread.sleep(100);
      if (csv.exists()) saved = Files.readString(csv.toPath());
    }
    // The comma-delimited file writes the amount without a thousands separator.
    assertTrue(saved.contains("Total,$ 2975.70"), saved);
    File html = new File(csv.getParentFile(), "networth.html");
    SwingUtilities.invokeLater(() -> click(reportWin, gui.getStr("report_save")));
    click(gui.strings().format_html);
    fillInFileDialog(html);
    // Polls up to 5 s, until the closing tag appears, so a partly written file is not judged.
    for (int i = 0; i < 50 && !(saved = html.exists() ? Files.readString(html.toPath()) : "").contains("</html>"); i++) Thread.sleep(100);
    // The HTML joins the currency symbol and the amount with &nbsp;.
    assertTrue(saved.contains(">Total<") && saved.contains("$&nbsp;2,975.70"), saved);

    // Print: the report's pages drawn into an image
    BufferedImage page = new BufferedImage(612, 792, BufferedImage.TYPE_INT_RGB);
    // Prints page 0 into an image of the size passed (612 × 792 at 72 per inch); more than one
    // colour means something was drawn.
    new ReportPrinter(gui, shown, false).printPage(page.createGraphics(), 0, 612, 792, 72);
    assertTrue(colours(page) > 1, "the page has ink");

    // a graph: Go opens it, it is memorized, saved as PNG, copied and printed
    choose(list, ReportSpec.ReportGenerator.NETWORTH_G);
    click(gui.getStr("gen_graph_report"));
    ShowGraphWindow graphWin = (ShowGraphWindow) find(c -> c instanceof ShowGraphWindow && c.isShowing());
    SwingUtilities.invokeLater(() -> click(graphWin, gui.getStr("graph_memorize")));
    name("Worth over time");
    ReportSpec memorizedGraph = book.getMemorizedItems().getMemorizedGraphs().stream()
        .filter(s -> "Worth over time".equals(s.getName())).findFirst().orElseThrow();
    AtomicReference<Object> regraphed = new AtomicReference<>();
    // Rebuilds the graph from the memorized spec alone, on the event thread.
    SwingUtilities.invokeAndWait(() -> regraphed.set(GraphReportGenerator.getGenerator(memorizedGraph, gui).buildIt()));
    assertTrue(regraphed.get() instanceof GraphSet, "the memorized graph draws again");
    GraphViewer graph = (GraphViewer) search(graphWin, c -> c instanceof GraphViewer);
    File pngFile = new File(csv.getParentFile(), "worth"); // ".png" is added
    SwingUtilities.invokeLater(() -> click(graphWin, gui.getStr("graph_save")));
    fillInFileDialog(pngFile);
    File written = new File(csv.getParentFile(), "worth.png");
    for (int i = 0; i < 50 && written.length() == 0; i++) Thread.sleep(100);
    // The length can become non-zero before the writer finishes, so this pauses again before
    // reading the image.
    Thread.sleep(200);
    BufferedImage image = javax.imageio.ImageIO.read(written);
    // The PNG is as wide as the viewer that showed the graph.
    assertEquals(graph.getWidth(), image.getWidth());
    assertTrue(colours(image) > 3);
    // copied as an image; printed onto a page
    SwingUtilities.invokeAndWait(() -> click(graphWin, gui.getStr("edit_copy")));
    assertTrue(Toolkit.getDefaultToolkit().getSystemClipboard().isDataFlavorAvailable(DataFlavor.imageFlavor));
    BufferedImage graphPage = new BufferedImage(792, 612, BufferedImage.TYPE_INT_RGB);
    // The graph prints onto a landscape page, 792 × 612.
    SwingUtilities.invokeAndWait(() -> graph.printPage(graphPage.createGraphics(), 0, 792, 612, 72));
    assertTrue(colours(graphPage) > 3);
  }

  // ---- the rules the reports rest on

  @Test
  void dateRangeFoldsEarlierTransactionsIntoTheOpeningBalance() throws Exception {
    int today = DateUtil.getStrippedDateInt();
    // On January 1st the early transactions would fall inside the one-day range, and the opening
    // balance would no longer be 1,000.00.
    assumeTrue(today % 10000 != 101, "the book's early transactions fall on January 1st");
    SyncRecord settings = new SyncRecord();
    settings.put("daterange_option", "custom_date");
    MDURLUtil.putDate(settings, "start_date", today);
    MDURLUtil.putDate(settings, "end_date", today);
    Map<ReportSpec.ReportGenerator, Object> built = build(ReportSpec.ReportGenerator.TXN_T, settings);
    // salary 3,000.00 less 2,000.00 to the broker on January 1st; today 45.00 and 110.00 go out
    assertEquals("1,000.00", amount(built, ReportSpec.ReportGenerator.TXN_T, "Beginning Balance"));
    // Cells 5 and 6 after the label are the day's −45.00 − 110.00 = −155.00 and the closing
    // 1,000.00 − 155.00 = 845.00.
    assertEquals(List.of("$ -155.00", "$ 845.00"), cells(built, ReportSpec.ReportGenerator.TXN_T, "Total").subList(5, 7));
  }

  @Test
  void cashFlowByMonthTotalsTheBalancesAtTheRangesStartAndEnd() throws Exception {
    // from January 1st to two months ahead, by month: the total column holds the first month's starting balance
    // and the last month's ending balance, not the sum of every month's
    int today = DateUtil.getStrippedDateInt();
    SyncRecord settings = settings("group_by", "m");
    settings.put("daterange_option", "custom_date");
    // The range runs from January 1st of this year to two months after today.
    MDURLUtil.putDate(settings, "start_date", today / 10000 * 10000 + 101);
    MDURLUtil.putDate(settings, "end_date", DateUtil.incrementDate(today, 0, 2, 0));
    Map<ReportSpec.ReportGenerator, Object> built = build(ReportSpec.ReportGenerator.CASHFLOW_T, settings);
    List<String> start = cells(built, ReportSpec.ReportGenerator.CASHFLOW_T, gui.getStr("rec_start_bal"));
    List<String> end = cells(built, ReportSpec.ReportGenerator.CASHFLOW_T, gui.getStr("rec_end_bal"));
    // The first and last cells of the start row (the first month's column and the total column)
    // must agree.
    assertEquals(start.get(0), start.get(start.size() - 1));
    // The last ending cell equals the whole-book cash-flow balance of 953.70.
    assertEquals("$ 953.70", end.get(end.size() - 1));
  }

  @Test
  void totalsAreConvertedIntoTheChosenCurrency() throws Exception {
    // 2,975.70 dollars at 0.92 euro per dollar; the euro account counts as it stands (net worth: see the URI in J26)
    Map<ReportSpec.ReportGenerator, Object> built = build(ReportSpec.ReportGenerator.ACCBALANCE_T, settings("to_curr_id", "EUR"));
    // 2,975.70 × 0.92 = 2,737.644, shown as € 2,737.64.
    assertEquals("€ 2,737.64", cells(built, ReportSpec.ReportGenerator.ACCBALANCE_T, "Total").get(0));
    // The bank accounts' 953.70 × 0.92 = 877.404, shown as € 877.40; trim drops the padding around
    // the value.
    assertEquals("€ 877.40", cells(built, ReportSpec.ReportGenerator.ACCBALANCE_T, "Bank Accounts - Total").get(0).trim());
  }

  @Test
  void missingChecksShowTheGapBetweenCheckNumbers() throws Exception {
    Map<ReportSpec.ReportGenerator, Object> built = build(ReportSpec.ReportGenerator.MISSCHECKS_T, settings("account", "Checking"));
    MDStrings strings = gui.strings();
    // Checks 101 and 103 leave a gap that both starts and ends at 102.
    assertTrue(cells(built, ReportSpec.ReportGenerator.MISSCHECKS_T, "").contains(
        strings.rpt_mischcks_0 + " 102 " + strings.rpt_mischcks_1 + " 102 " + strings.rpt_mischcks_2));
  }

  @Test
  void transactionsSubtotalledByCategoryAreSortedByCategoryTypeThenName() throws Exception {
    Report2 rpt = (Report2) build(ReportSpec.ReportGenerator.TXN_T, settings("group_by", "5")).get(ReportSpec.ReportGenerator.TXN_T);
    List<String> categories = new ArrayList<>();
    List<String> subtotals = new ArrayList<>();
    for (int r = 0; r < rpt.getRowCount(); r++) {
      List<ReportCell> row = rpt.getRow(r).getVisibleCells();
      // A wide row with text in column 4 is a category heading; a wide row with an empty first
      // cell is a subtotal, read from column 6.
      if (row.size() > 6 && row.get(4).getText() != null) categories.add(row.get(4).getText());
      else if (row.size() > 6 && row.get(0).getText() == null) subtotals.add(row.get(6).getText());
    }
    // Euro Savings is a bank account, Broker an investment account, Food an expense and Salary
    // income.
    assertEquals(List.of("Euro Savings", "Broker", "Food", "Salary"), categories);
    // The subtotals are 110.00 to the euro account, 2,000.00 to the broker, 45.00 on food and
    // 3,000.00 from salary.
    assertEquals(List.of("$ -110.00", "$ -2,000.00", "$ -45.00", "$ 3,000.00"), subtotals);
  }

  @Test
  void reconciliationShowsADepositFromAnotherCurrencyInThatCurrency() throws Exception {
    // 55.00 dollars out of checking come into the euro account as 50.00 euros, not yet cleared
    Account euros = book.getRootAccount().getAccountByName("Euro Savings");
    int today = DateUtil.getStrippedDateInt();
    ParentTxn txn = ParentTxn.makeParentTxn(book, today, today, 0, "104", book.getRootAccount().getAccountByName("Checking"),
        "More euros", "", -1, AbstractTxn.STATUS_UNRECONCILED);
    // The rate 5000 / 5500 turns 55.00 dollars into 50.00 euros.
    txn.addSplit(SplitTxn.makeSplitTxn(txn, 5500, 5000, 5000 / 5500.0, euros, "More euros", -1, AbstractTxn.STATUS_UNRECONCILED));
    txn.syncItem();
    try {
      Map<ReportSpec.ReportGenerator, Object> built =
          build(ReportSpec.ReportGenerator.RECONCILIATION_T, settings("accounts", String.valueOf(euros.getAccountNum())));
      List<String> row = cells(built, ReportSpec.ReportGenerator.RECONCILIATION_T, "[More euros]");
      assertEquals("$ 55.00", row.get(row.size() - 1)); // the deposit, not "€ 55.00"
    } finally {
      // Removed even on failure, because book is shared and other tests' totals assume it is gone.
      txn.deleteItem();
    }
  }

  @Test
  void priceHistoryShowsThePriceOfTheRangesLastDay() throws Exception {
    // Acme is priced at 12.00 today; a range of today alone holds that one price
    int today = DateUtil.getStrippedDateInt();
    SyncRecord settings = new SyncRecord();
    settings.put("daterange_option", "custom_date");
    MDURLUtil.putDate(settings, "start_date", today);
    MDURLUtil.putDate(settings, "end_date", today);
    Map<ReportSpec.ReportGenerator, Object> built = build(ReportSpec.ReportGenerator.SECURITY_HISTORY_T, settings);
    // Only one price falls in the range, so the average equals it: 12.
    assertEquals("12", amount(built, ReportSpec.ReportGenerator.SECURITY_HISTORY_T, gui.getStr("graph_avg")));
  }

  @Test
  void accountBalanceGraphCountsEveryTransactionOfTheFirstDay() throws Exception {
    int today = DateUtil.getStrippedDateInt();
    // On January 1st the first day's transactions would also be today's, and the range checked
    // below would shift.
    assumeTrue(today % 10000 != 101, "the book's early transactions fall on January 1st");
    // checking gets 3,000.00 and sends 2,000.00 on January 1st, then 155.00 goes out today
    SyncRecord settings = settings("account", "Checking");
    settings.put("daterange_option", "all_dates");
    GraphSet graph = (GraphSet) build(ReportSpec.ReportGenerator.ACCBALANCE_G, settings).get(ReportSpec.ReportGenerator.ACCBALANCE_G);
    org.jfree.data.time.TimeSeries balances = graph.getTimeSeries();
    for (int i = 0; i < balances.getItemCount(); i++) {
      double balance = balances.getValue(i).doubleValue();
      // Balances are in cents. The two January 1st transactions together leave 100000 (1,000.00),
      // and today's 155.00 takes it to 84500. A point with only the 3,000.00 salary counted would
      // read 300000 and fail.
      assertTrue(balance >= 84500 && balance <= 100000, "balance " + balance);
    }
  }

  @Test
  void securityValueGraphShowsTheIntervalOfTheLastTransaction() throws Exception {
    // 10 shares bought on January 1st, 4 sold today: the interval holding today ends with 6 shares at 12.00
    Account security = book.getRootAccount().getAccountByName("Broker:Acme Corp");
    SyncRecord settings = settings("accounts", String.valueOf(security.getAccountNum()));
    settings.put("display_price", "value");
    GraphSet graph = (GraphSet) build(ReportSpec.ReportGenerator.SECPERF_G, settings).get(ReportSpec.ReportGenerator.SECPERF_G);
    org.jfree.data.time.TimeSeries values = graph.getTimeSeries();
    assertNotNull(values, "the security's value series");
    // 6 shares × 12.00 = 72.00, that is 7200 cents, within a tolerance of 1.
    assertEquals(7200, values.getValue(values.getItemCount() - 1).doubleValue(), 1);
  }

  /**
   * A record holding the single key and value; callers add more keys as needed.
   */
  private static SyncRecord settings(String key, String value) {
    SyncRecord settings = new SyncRecord();
    settings.put(key, value);
    return settings;
  }

  /** Builds one report kind with the given settings, the way a memorized report's settings are applied. */
  private static Map<ReportSpec.ReportGenerator, Object> build(ReportSpec.ReportGenerator kind, SyncRecord settings) throws Exception {
    // A fresh unnamed spec on the shared book, with its parameters replaced by these settings.
    ReportSpec spec = new ReportSpec(book, null, kind);
    spec.setReportParameters(settings);
    Map<ReportSpec.ReportGenerator, Object> built = new EnumMap<>(ReportSpec.ReportGenerator.class);
    SwingUtilities.invokeAndWait(() -> {
      GraphReportGenerator generator = GraphReportGenerator.getGenerator(spec, gui);
      generator.setSuppressMessageDialogs(true);
      Object out = generator.buildIt();
      built.put(kind, out instanceof Report ? ((Report) out).convertToNewReport() : out);
    });
    return built;
  }

  /** Whether the sidebar has a node under path whose text starts with name; selects it when choose is set. */
  private static boolean select(javax.swing.JTree tree, javax.swing.tree.TreePath path, String name, boolean choose) {
    // Depth-first over the tree model; the first matching node ends the walk.
    Object node = path.getLastPathComponent();
    if (node instanceof SBTreeNode sb && sb.getText().startsWith(name)) {
      if (choose) tree.setSelectionPath(path);
      return true;
    }
    for (int i = 0; i < tree.getModel().getChildCount(node); i++) {
      if (select(tree, path.pathByAddingChild(tree.getModel().getChild(node, i)), name, choose)) return true;
    }
    return false;
  }

  /** Chooses the item of the main window's Tools menu, as the user does. */
  private static void toolsMenu(String item) throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      for (Window w : Window.getWindows()) {
        // Picks the showing main frame whose title starts with "Reports"; the book is saved as
        // Reports.pelnovia.
        if (w instanceof MainFrame f && f.isShowing() && f.getTitle().startsWith("Reports")) {
          for (int m = 0; m < f.getJMenuBar().getMenuCount(); m++) {
            javax.swing.JMenu menu = f.getJMenuBar().getMenu(m);
            for (int i = 0; i < menu.getItemCount(); i++) {
              if (menu.getItem(i) != null && item.equals(menu.getItem(i).getText())) {
                // Queued so a window opened by the item cannot hold this event-thread call; return
                // ends the search at the first matching item.
                SwingUtilities.invokeLater(menu.getItem(i)::doClick);
                return;
              }
            }
          }
        }
      }
    });
  }

  /** Types the path into the (plain AWT) file dialog that is showing and presses its Save button. */
  private static void fillInFileDialog(File file) throws Exception {
    FileDialog dialog = (FileDialog) find(c -> c instanceof FileDialog && c.isShowing());
    // The AWT Save button is found by its label.
    Button save = (Button) find(c -> c instanceof Button b && c.isShowing() && b.getLabel().equals("Save"));
    SwingUtilities.invokeAndWait(() -> {
      TextField name = null; // the file name field is the dialog's last text field
      for (Component part : dialog.getComponents()) if (part instanceof TextField) name = (TextField) part;
      // Typing the full path makes the dialog's current folder irrelevant.
      name.setText(file.getPath());
      // Sending ACTION_PERFORMED straight to the AWT Button acts as a press.
      save.dispatchEvent(new ActionEvent(save, ActionEvent.ACTION_PERFORMED, save.getActionCommand()));
    });
  }

  private static void choose(JList<?> list, ReportSpec.ReportGenerator kind) throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      for (int i = 0; i < list.getModel().getSize(); i++) {
        ReportSpec info = ((GraphReportGenerator) list.getModel().getElementAt(i)).getInfo();
        // The last entry of that kind wins; entries with no info, the memorized lists, are passed
        // over.
        if (info != null && info.getReportGenerator() == kind) list.setSelectedIndex(i);
      }
    });
  }

  /** Types a name into the memorize dialog and presses OK. */
  private static void name(String name) throws Exception {
    MemorizeDialog dialog = (MemorizeDialog) find(c -> c instanceof MemorizeDialog && c.isShowing());
    assertNotNull(dialog, "the memorize dialog");
    SwingUtilities.invokeAndWait(() -> ((JTextField) search(dialog, c -> c instanceof JTextField)).setText(name));
    click(gui.getStr("ok"));
    // Waits up to 5 s for the dialog to close, so the memorized item exists when the caller reads
    // the book.
    for (int i = 0; i < 50 && dialog.isShowing(); i++) Thread.sleep(100);
  }

  /**
   * Clicks synchronously on the calling thread; callers wrap it in invokeLater wherever the button
   * opens a modal dialog.
   */
  private static void click(Container in, String text) {
    ((AbstractButton) search(in, c -> c instanceof AbstractButton a && text.equals(a.getText()))).doClick();
  }

  /** The first amount (without currency symbol) after label, in the first row that holds both. */
  static String amount(Map<ReportSpec.ReportGenerator, Object> built, ReportSpec.ReportGenerator kind, String label) {
    assertTrue(built.get(kind) instanceof Report2, kind + " gives a report");
    Report2 rpt = (Report2) built.get(kind);
    for (int r = 0; r < rpt.getRowCount(); r++) {
      boolean after = false;
      for (ReportCell cell : rpt.getRow(r).getVisibleCells()) {
        String text = cell.getText() == null ? "" : cell.getText();
        // after is set only once a cell has been checked, so the label cell itself is never
        // returned. The first later cell containing a digit is stripped to digits, dots, commas
        // and minus signs: "$ 2,975.70" becomes "2,975.70".
        if (after && text.matches(".*[0-9].*")) return text.replaceAll("[^0-9.,-]", "");
        after |= text.trim().equals(label);
      }
    }
    // null when no row holds both the label and a number after it, which fails the caller's
    // assertEquals.
    return null;
  }

  /** The cells after label in the first row that holds label. */
  static List<String> cells(Map<ReportSpec.ReportGenerator, Object> built, ReportSpec.ReportGenerator kind, String label) {
    assertTrue(built.get(kind) instanceof Report2, kind + " gives a report");
    Report2 rpt = (Report2) built.get(kind);
    for (int r = 0; r < rpt.getRowCount(); r++) {
      List<String> texts = new ArrayList<>();
      for (ReportCell cell : rpt.getRow(r).getVisibleCells()) texts.add(cell.getText());
      for (int c = 0; c < texts.size(); c++) {
        // Returns a view of the cells after the label in the first row that holds it; the label
        // cell is trimmed before comparing.
        if (texts.get(c) != null && texts.get(c).trim().equals(label)) return texts.subList(c + 1, texts.size());
      }
    }
    // Failing here names the kind and label, instead of a null showing up later.
    throw new AssertionError(kind + " has no row " + label);
  }

  static int colours(BufferedImage img) {
    Set<Integer> seen = new HashSet<>();
    // Samples every fourth pixel both ways, so a 640 × 400 image gives 160 × 100 samples.
    for (int x = 0; x < img.getWidth(); x += 4) for (int y = 0; y < img.getHeight(); y += 4) seen.add(img.getRGB(x, y));
    return seen.size();
  }

  /** Clicks the showing, enabled button with this text once it appears. */
  static void click(String text) throws Exception {
    AbstractButton b = (AbstractButton) find(c -> c instanceof AbstractButton a && c.isShowing() && c.isEnabled()
        && text.equals(a.getText()));
    assertNotNull(b, text);
    SwingUtilities.invokeLater(b::doClick);
    Thread.sleep(300);
  }

  /**
   * Tries up to 100 times, 100 ms apart (about 10 s), and returns null when nothing matches.
   */
  static Component find(Predicate<Component> check) throws Exception {
    for (int i = 0; i < 100; i++) {
      AtomicReference<Component> found = new AtomicReference<>();
      SwingUtilities.invokeAndWait(() -> {
        for (Window w : Window.getWindows()) { // only this program's windows, not those earlier tests left
          if (found.get() == null && !before.contains(w)) found.set(search(w, check));
        }
      });
      if (found.get() != null) return found.get();
      Thread.sleep(100);
    }
    return null;
  }

  static Component search(Component c, Predicate<Component> check) {
    // Pre-order, depth first: c itself is tested before its children, and the first hit in child
    // order is returned.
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
