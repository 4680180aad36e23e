/*
 * Drives the running desktop program through File › Import, File › Export, backups and quick
 * entry, then checks the books it produces by reading accounts, balances and transactions straight
 * from the model. All tests share one started program and run in @Order sequence: the first import
 * leaves its book in home for the next tests, and most later tests read or extend whatever book is
 * current, so skipping or reordering one can break those after it. Dialogs are found and answered
 * from the test thread through find, click and answerFileDialog, which poll with waitFor, while
 * Swing state is touched through onEdt. Amounts are compared in hundredths and dates as yyyymmdd
 * integers.
 */
package com.pelnovia.apps.md.view.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.grammar.FreeFormTransaction;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.txtimport.ImportFieldType;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.GraphicsEnvironment;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.function.Supplier;
import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * File › Import, File › Export and backups as the user runs them in the started program (needs a
 * display; CI runs the tests under Xvfb): the settings windows, the account chooser and the save
 * dialogs are answered the way a user answers them.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ImportExportJobsTest {

  /**
   * Temporary directory that serves as user.home for the program and holds every file the tests
   * write and export.
   */
  static Path dir;
  /**
   * The program's UI once start has seen a new Main come up; every test drives imports and exports
   * through it.
   */
  static PelnoviaGUI gui;
  /**
   * Book made from QIF by the first test; the OFX, CSV and backup tests reuse it, and the backup
   * test waits for a current book other than this one.
   */
  static AccountBook home;

  /**
   * Food with a Groceries child, Household and the income category Salary, then Checking with a
   * salary, a grocery payment, a transfer to Savings and an 80.00 payment split 50.00 Food and
   * 30.00 Household, then Savings with the other side of the same transfer, same date, naming
   * Checking.
   */
  static final String QIF = "!Type:Cat\nNFood\nE\n^\nNFood:Groceries\nE\n^\nNHousehold\nE\n^\nNSalary\nI\n^\n"
      + "!Account\nNChecking\nTBank\n^\n!Type:Bank\n"
      + "D01/02/2024\nT1,500.00\nPEmployer\nLSalary\n^\n"
      + "D01/05/2024\nT-45.25\nPCorner Grocer\nMWeekly shop\nLFood:Groceries\n^\n"
      + "D01/10/2024\nT-100.00\nPTo savings\nL[Savings]\n^\n"
      + "D01/15/2024\nT-80.00\nPMarket\nSFood\n$-50.00\nESnacks\nSHousehold\n$-30.00\n^\n"
      + "!Account\nNSavings\nTBank\n^\n!Type:Bank\nD01/10/2024\nT100.00\nPTo savings\nL[Checking]\n^\n";

  @BeforeAll
  static void start() throws Exception {
    // Without a display the assumption aborts the class setup, so every test here is reported as
    // skipped rather than failed.
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
    // the save dialogs are answered through AWT's own file dialog (the GTK one can't be driven)
    System.setProperty("sun.awt.disableGtkFileDialogs", "true");
    dir = Files.createTempDirectory("io-jobs");
    // Set before the program is started, so its first read of the home directory already sees the
    // temporary one.
    System.setProperty("user.home", dir.toString());
    onEdt(() -> { for (Window w : Window.getWindows()) w.dispose(); });   // windows earlier tests left
    // Remembering the earlier Main lets the wait below accept only the object this start creates,
    // not one an earlier test in the JVM left behind.
    Main before = Main.mainObj;
    // Main.main runs on its own thread so this thread stays free to answer the licence and update
    // dialogs; as a daemon it cannot keep the JVM alive after the tests.
    Thread start = new Thread(() -> Main.main(new String[0]), "test-start");
    start.setDaemon(true);
    start.start();
    click(null, "I Accept");           // the licence agreement; the program stays unregistered
    click("Check For Updates", "Cancel");   // no update checks
    // Polled until the new Main exposes its UI; the cast takes that UI to be a PelnoviaGUI.
    gui = (PelnoviaGUI) waitFor(() -> Main.mainObj != before && Main.mainObj.getUI() != null ? Main.mainObj.getUI() : null);
  }

  /** The program's windows go, so that later tests in this JVM see only their own. */
  @AfterAll
  static void closeWindows() {
    // Skipped when start never reached the UI, as when the display assumption failed.
    if (gui != null) onEdt(() -> { for (Window w : Window.getWindows()) w.dispose(); });
  }

  @Test
  @Order(1)
  void qifFileBecomesANewBookWithSplitsAndOneTransfer() throws Exception {
    File qif = write("home.qif", QIF);
    gui.importFile(qif, true, null);   // File › Import with no book open
    // The import settings window must be confirmed before the file is read.
    click("QIF Import", "Import");
    // With no book open beforehand, getCurrentBook stays null until the import has made one, so
    // waitFor polls it.
    home = (AccountBook) waitFor(() -> gui.getCurrentBook());
    Account checking = acct(home, "Checking"), savings = acct(home, "Savings");
    // Balances are recomputed before they are read.
    home.refreshAccountBalances();
    // 1,500.00 in, then 45.25, 100.00 and 80.00 out, in hundredths: 150000 - 4525 - 10000 - 8000 =
    // 127475.
    assertEquals(150000 - 4525 - 10000 - 8000, checking.getBalance());
    assertEquals(10000, savings.getBalance());
    // Both account sections list the 100.00 transfer; the test expects one entry in Savings, not
    // one per section.
    assertEquals(1, home.getTransactionSet().getTransactionsForAccount(savings).getSize(), "one transfer, not two");
    // The expense category holds the 45.25 paid for groceries as a positive balance.
    assertEquals(4525, acct(home, "Food:Groceries").getBalance());
    ParentTxn market = parent(checking, "Market");
    assertEquals(2, market.getSplitCount());
    assertEquals("Food", market.getSplit(0).getAccount().getFullAccountName());
    // The QIF split line says $-50.00; the split's own amount is expected as a positive 5000,
    // split 0 being the first S line, Food.
    assertEquals(5000, market.getSplit(0).getAmount());
    assertEquals("Snacks", market.getSplit(0).getDescription());
    // D01/15/2024 read month first gives 20240115.
    assertEquals(20240115, market.getDateInt());
  }

  @Test
  @Order(2)
  void ofxStatementImportedTwiceAddsItsLinesOnce() throws Exception {
    Account checking = acct(home, "Checking");
    // Counted before the import, so the check holds whatever Checking already contains.
    int before = count(checking);
    // Two statement lines for an account number the book does not yet know: a 12.34 debit and a
    // 250.00 credit.
    File ofx = write("stmt.ofx", "OFXHEADER:100\nDATA:OFXSGML\nVERSION:102\nSECURITY:NONE\nENCODING:USASCII\n"
        + "CHARSET:1252\nCOMPRESSION:NONE\nOLDFILEUID:NONE\nNEWFILEUID:NONE\n\n<OFX><SIGNONMSGSRSV1><SONRS>"
        + "<STATUS><CODE>0<SEVERITY>INFO</STATUS><DTSERVER>20240201120000<LANGUAGE>ENG</SONRS></SIGNONMSGSRSV1>"
        + "<BANKMSGSRSV1><STMTTRNRS><TRNUID>1<STATUS><CODE>0<SEVERITY>INFO</STATUS><STMTRS><CURDEF>USD"
        + "<BANKACCTFROM><BANKID>111000025<ACCTID>556677<ACCTTYPE>CHECKING</BANKACCTFROM>"
        + "<BANKTRANLIST><DTSTART>20240101<DTEND>20240131"
        + "<STMTTRN><TRNTYPE>DEBIT<DTPOSTED>20240120<TRNAMT>-12.34<FITID>T1001<NAME>Coffee Shop</STMTTRN>"
        + "<STMTTRN><TRNTYPE>CREDIT<DTPOSTED>20240125<TRNAMT>250.00<FITID>T1002<NAME>Refund</STMTTRN>"
        + "</BANKTRANLIST><LEDGERBAL><BALAMT>1000.00<DTASOF>20240131</LEDGERBAL></STMTRS></STMTTRNRS>"
        + "</BANKMSGSRSV1></OFX>\n");
    gui.importFile(ofx);
    // the statement's account number is new: the user picks the account and has it remembered
    AccountSelector chooser = (AccountSelector) find("Select Account", c -> c instanceof AccountSelector);
    // The chooser and its check box sit in the same Select Account dialog; both are set on the
    // event thread.
    onEdt(() -> chooser.setSelectedAccount(checking));
    JCheckBox remember = (JCheckBox) find("Select Account", c -> c instanceof JCheckBox);
    onEdt(() -> remember.setSelected(true));
    click("Select Account", "OK");
    // Polled until both lines are in Checking; returning null keeps waitFor waiting.
    waitFor(() -> count(checking) == before + 2 ? true : null);
    // -12.34 becomes -1234 hundredths.
    assertEquals(-1234, parent(checking, "Coffee Shop").getValue());

    gui.importFile(ofx);                // the same file again: no chooser, no new lines
    // A repeat import that adds nothing gives nothing to poll for, so the test waits three seconds
    // and then checks the count is still two above the start.
    Thread.sleep(3000);
    assertEquals(before + 2, count(checking));
  }

  @Test
  @Order(3)
  void csvFileFromTheImportUriGoesThroughTheColumnMapping() throws Exception {
    Account checking = acct(home, "Checking");
    int before = count(checking);
    File csv = write("bank.csv", "Date,Description,Amount\n01/21/2024,Book Store,-19.99\n01/22/2024,Bakery,\"1,005.50\"\n");
    // The URL naming the file is handed to the program as a link would be, and an Import window
    // opens for it.
    gui.getMain().showURL("pelnovia:importfile:" + csv.getAbsolutePath());
    click("Import", "Next");            // into Checking, comma-delimited, MM/DD/YYYY
    List<String> columns = new ArrayList<>();
    // The predicate records each JComboBox's selected item as the depth-first search meets it and
    // passes only on the third, so columns holds the first three mappings in tree order.
    find("Import", c -> c instanceof JComboBox && columns.add(String.valueOf(((JComboBox<?>) c).getSelectedItem())) && columns.size() == 3);
    assertEquals(List.of("Date", "Description", "Amount"), columns, "columns guessed from the file");
    click("Import", "Done");
    waitFor(() -> count(checking) == before + 2 ? true : null);
    assertEquals(-1999, parent(checking, "Book Store").getValue());
    // "1,005.50" is quoted, so its comma stays inside the field and reads as a thousands
    // separator: 100550.
    assertEquals(100550, parent(checking, "Bakery").getValue());
    // 01/22/2024 read month first gives 20240122.
    assertEquals(20240122, parent(checking, "Bakery").getDateInt());

    // the same file again with "Automatically Merge Duplicates" ticked: its lines match the ones in
    gui.getMain().showURL("pelnovia:importfile:" + csv.getAbsolutePath());
    // The first check box in the Import window is taken to be the merge option.
    JCheckBox merge = (JCheckBox) find("Import", c -> c instanceof JCheckBox);
    onEdt(() -> merge.setSelected(true));
    click("Import", "Next");
    click("Import", "Done");
    // As with the OFX repeat, the wait is fixed because a merge that adds nothing leaves nothing
    // to poll for.
    Thread.sleep(3000);
    assertEquals(before + 2, count(checking));
  }

  @Test
  @Order(4)
  void backupIsSavedAndRestoredAsANewBook() throws Exception {
    // Placed in the temporary directory and ending in the program's archive extension.
    File archive = new File(dir.toFile(), "home-backup" + com.pelnovia.apps.md.controller.Common.ARCHIVE_FILE_EXTENSION);
    // invokeLater rather than onEdt: saving shows a modal file dialog, and invokeAndWait would not
    // return until this thread had answered it.
    SwingUtilities.invokeLater(() -> gui.saveToBackup(gui.getFirstMainFrame()));   // File › Save Backup
    answerFileDialog(archive);
    click(null, "OK");                 // "export completed"
    // A non-empty archive shows the save went through before it is read back.
    assertTrue(archive.length() > 0);
    SwingUtilities.invokeLater(() -> gui.openBackup(gui.getFirstMainFrame()));     // File › Restore Backup
    answerFileDialog(archive);
    // The first JTextField in the restore dialog is taken as the name for the restored book.
    JTextField bookName = (JTextField) find("Restore From Archive", c -> c instanceof JTextField);
    onEdt(() -> bookName.setText("Restored"));   // the restored copy opens as a new book of its own
    click("Restore From Archive", "OK");
    // The restored book counts as arrived once the current book is no longer home.
    AccountBook restored = (AccountBook) waitFor(() -> gui.getCurrentBook() != home ? gui.getCurrentBook() : null);
    restored.refreshAccountBalances();
    // Each account's balance, categories included, must match the original.
    for (String name : List.of("Checking", "Savings", "Food:Groceries", "Household")) {
      assertEquals(acct(home, name).getBalance(), acct(restored, name).getBalance(), name);
    }
    assertEquals(home.getTransactionSet().getTransactionCount(), restored.getTransactionSet().getTransactionCount());
  }

  @Test
  @Order(5)
  void exportWritesQifTabAndJsonAndTheQifReadsBackTheSame() throws Exception {
    // The restored book from the previous test is current here.
    AccountBook book = gui.getCurrentBook();
    // Three exports in a row, one per format index; each opens the Export dialog afresh.
    File qif = export(0, "out.qif"), tab = export(1, "out.txt"), json = export(2, "out.json");

    List<String> lines = Files.readAllLines(tab.toPath());
    // Header row of the tab-delimited file; every row, header included, ends in a tab.
    assertTrue(lines.contains("#Date\tTax Date\tDate Entered\tCheck Number\tDescription\tStatus\tAccount\tMemo\tAmount\t"));
    // A parent row repeats the date in the Date and Tax Date columns and carries the whole -80.00
    // on Checking.
    assertTrue(lines.stream().anyMatch(l -> l.startsWith("2024.01.15\t2024.01.15\t") && l.endsWith("\tMarket\t \tChecking\t\t-80.00\t")), "the Market line");
    // Its split rows put - in the five leading columns and show the category, the memo and the
    // split amount.
    assertTrue(lines.contains("-\t-\t-\t-\t-\t \tFood\tSnacks\t-50.00\t"), "its Food split");

    // Parsed with Gson; the top level is expected to be an object holding metadata, local_settings
    // and all_items.
    com.google.gson.JsonObject data = com.google.gson.JsonParser.parseString(Files.readString(json.toPath())).getAsJsonObject();
    assertEquals(book.getName(), data.getAsJsonObject("metadata").get("file_name").getAsString());
    assertTrue(data.getAsJsonObject("local_settings").size() > 0);
    // all_items must hold an object of type acct named Savings.
    assertTrue(data.getAsJsonArray("all_items").asList().stream().map(e -> e.getAsJsonObject())
        .anyMatch(o -> "acct".equals(o.get("obj_type").getAsString()) && "Savings".equals(o.get("name").getAsString())));

    // Reading the exported QIF with no context creates a further book, which the wait below tells
    // apart from book by identity.
    gui.importFile(qif, true, null);    // the QIF read back into a new book
    click("QIF Import", "Import");
    AccountBook again = (AccountBook) waitFor(() -> gui.getCurrentBook() != book ? gui.getCurrentBook() : null);
    again.refreshAccountBalances();
    // Type and balance must match for bank accounts and categories alike.
    for (String name : List.of("Checking", "Savings", "Food", "Food:Groceries", "Household", "Salary")) {
      assertEquals(acct(book, name).getAccountType(), acct(again, name).getAccountType(), name);
      assertEquals(acct(book, name).getBalance(), acct(again, name).getBalance(), name);
    }
    ParentTxn market = parent(acct(again, "Checking"), "Market");
    assertEquals(2, market.getSplitCount());
    assertEquals("Snacks", market.getSplit(0).getDescription());
    // The transfer written by both account sections must again give a single Savings entry.
    assertEquals(1, count(acct(again, "Savings")), "the transfer is read back once");
  }

  @Test
  @Order(6)
  void quickenEssentialsDatabaseConvertsIntoANewBook() throws Exception {
    // The database is laid out as a .quickendata directory holding an SQLite file named data.
    File bundle = new File(dir.toFile(), "Family.quickendata");
    bundle.mkdirs();
    // Seconds from 1 January 2001 to noon on 5 January 2024: 8404 days plus half a day, times
    // 86400, is 726148800.
    double jan5 = (java.time.LocalDate.of(2001, 1, 1).until(java.time.LocalDate.of(2024, 1, 5), java.time.temporal.ChronoUnit.DAYS) + 0.5) * 86400;
    // The SQLite JDBC driver creates the data file on connecting.
    try (java.sql.Connection db = java.sql.DriverManager.getConnection("jdbc:sqlite:" + new File(bundle, "data"));
         java.sql.Statement sql = db.createStatement()) {
      // Each entry is a table definition left open; the loop adds a ZDELETIONCOUNT column and
      // closes it, so every one of these tables ends with that column.
      for (String table : List.of("ZACCOUNTTYPE(Z_PK,ZNAME", "ZFINANCIALINSTITUTION(Z_PK,ZNAME", "ZUSERPAYEE(Z_PK,ZNAME",
          "ZFIPAYEE(Z_PK,ZNAME", "ZCASHFLOWACTION(Z_PK,ZNAME", "ZGENERICCOMPONENT(Z_PK,ZNAME,ZTYPE",
          "ZGENERICTYPE(Z_PK,ZGENERICCOMPONENTCLASSNAME", "ZTAG(Z_PK,Z_ENT,ZPARENTCATEGORY,ZNAME,ZUSERDESCRIPTION,ZTAXRELATED",
          "ZACCOUNT(Z_PK,ZNAME,ZTYPE,ZCURRENCY,ZCREATIONDATE,ZUSERDESCRIPTION,ZNOTES,ZONLINEBANKINGROUTINGNUMBER,"
              + "ZONLINEBANKINGACCOUNTNUMBER,ZTAXABLE,ZACTIVE,ZFINANCIALINSTITUTION",
          "ZCASHFLOWTRANSACTIONENTRY(Z_PK,ZPARENT,ZAMOUNT,ZCATEGORYTAG,ZNOTE,ZQUICKENID,ZSEQUENCENUMBER,ZTRANSFER",
          "ZTRANSACTION(Z_PK,Z_ENT,ZENTEREDDATE,ZMODIFICATIONDATE,ZNOTE,ZACCOUNT,ZTARGETACCOUNT,ZUSERPAYEE,ZFIPAYEE,"
              + "ZAMOUNT,ZRECONCILESTATUS,ZACTION,ZQUICKENID,ZCHECKNUMBER")) {
        sql.execute("create table " + table + ",ZDELETIONCOUNT)");
      }
      // These three tables are created empty and have no ZDELETIONCOUNT column.
      sql.execute("create table Z_9USERTAGS(Z_9CASHFLOWTRANSACTIONENTRIES,Z_39USERTAGS1)");
      sql.execute("create table ZBUDGETLINEITEM(Z_PK,ZTAGBUNDLE,ZBUDGET)");
      sql.execute("create table ZBUDGETTARGET(ZLINEITEM,ZAMOUNT)");
      // Values follow the column order above, the last one always being ZDELETIONCOUNT.
      sql.execute("insert into ZACCOUNTTYPE values(1,'Checking',0)");
      // Account 1, Joint Checking, of account type 1, in USD, active, with no institution.
      sql.execute("insert into ZACCOUNT values(1,'Joint Checking',1,'USD',0,'','','','',0,1,null,0)");
      sql.execute("insert into ZUSERPAYEE values(1,'Corner Grocer',0)");
      // Two category tags, 1 Groceries and 2 Household.
      sql.execute("insert into ZTAG values(1,37,null,'Groceries','',0,0), (2,37,null,'Household','',0,0)");
      // One -45.25 transaction in account 1 to payee 1, reconcile status 2, with both dates bound
      // to jan5.
      try (java.sql.PreparedStatement txn = db.prepareStatement("insert into ZTRANSACTION values(1,44,?,?,'weekly',1,null,1,null,-45.25,2,null,501,'',0)")) {
        txn.setDouble(1, jan5);
        txn.setDouble(2, jan5);
        txn.execute();
      }
      // Two entries of transaction 1: 30.00 on tag 1 and 15.25 on tag 2, which together make the
      // -45.25.
      sql.execute("insert into ZCASHFLOWTRANSACTIONENTRY values(1,1,-30.0,1,'food',601,0,null,0), (2,1,-15.25,2,'soap',602,1,null,0)");
    }
    AccountBookWrapper wrapper = gui.createNewAccountBookBaseOnFilename(bundle.getName());   // as importFile does on a Mac
    // A non-null book is the converter's signal that it succeeded.
    AccountBook family = com.pelnovia.apps.qemconvert.Qem2MdConvert.importQEMData(gui, wrapper.getBook(), bundle);
    assertNotNull(family, "the conversion reports success");
    // Half a second for the progress window to close before the check below.
    Thread.sleep(500);
    // An assertion failing inside onEdt reaches the test wrapped in a RuntimeException.
    onEdt(() -> { for (Window w : Window.getWindows()) assertTrue(!w.isShowing() || !w.getClass().getSimpleName().equals("ProgressWindow"), "the progress window went away"); });
    family.refreshAccountBalances();
    Account checking = acct(family, "Joint Checking");
    assertEquals(Account.AccountType.BANK, checking.getAccountType());
    // The whole 45.25 comes out of the bank account, in hundredths.
    assertEquals(-4525, checking.getBalance());
    assertEquals(Account.AccountType.EXPENSE, acct(family, "Groceries").getAccountType());
    // The 15.25 soap entry lands in Household as 1525.
    assertEquals(1525, acct(family, "Household").getBalance());
    ParentTxn t = parent(checking, "Corner Grocer");
    assertEquals(20240105, t.getDateInt());
    assertEquals(2, t.getSplitCount());
    // The test expects reconcile status 2 to come through as CLEARED.
    assertEquals(AbstractTxn.ClearedStatus.CLEARED, t.getClearedStatus());
  }

  @Test
  @Order(7)
  void typedFreeFormTransactionIsParsedAndCompletedFromThePayeesHistory() throws Exception {
    // The book read back from the QIF export is current here.
    AccountBook book = gui.getCurrentBook();
    // Built on the running UI so that parsing and matching can look at the current book.
    FreeFormTransaction typed = new FreeFormTransaction(gui);   // as the quick-entry helper reads the typed line
    assertTrue(typed.parse("Coffee Shop $4.50 yesterday"));
    // "yesterday" gives today less one day, the last argument of incrementDate being the day step.
    assertEquals(Util.incrementDate(Util.getStrippedDateInt(), 0, 0, -1), typed.getDate());
    assertEquals("Coffee Shop", typed.getDescription());
    // Before matching only the size of the amount is checked, as its sign is not yet settled.
    assertEquals(450, Math.abs(typed.getValue()));
    // Matching by payee finds the Coffee Shop entry already in this book's Checking, which the
    // later asserts compare against.
    assertTrue(typed.findSimilarMatches());
    assertEquals(-450, typed.getValue(), "a payment, as the payee's last transaction was");
    assertEquals(acct(book, "Checking"), typed.getTxn().getAccount());
    // The new transaction's first split takes the same category account as the earlier Coffee Shop
    // entry.
    assertEquals(parent(acct(book, "Checking"), "Coffee Shop").getSplit(0).getAccount(), typed.getTxn().getSplit(0).getAccount());
  }

  /**
   * Shares order 7 with the test above, so the ordering annotation does not fix which of the two
   * runs first.
   */
  @Test
  @Order(7)
  void typedRelativeDateBecomesTheTransactionsDate() {
    FreeFormTransaction typed = new FreeFormTransaction(gui);
    assertTrue(typed.parse("Coffee Shop $4.50 3 days ago"));
    // "3 days ago" gives today less three days.
    assertEquals(Util.incrementDate(Util.getStrippedDateInt(), 0, 0, -3), typed.getDate());
  }

  @Test
  @Order(8)
  void qifDateOrderAndDecimalCommaChosenInTheSettingsWindowAndAnInvestmentSection() throws Exception {
    // Day-first dates and decimal commas, so 03/04/2024 is 3 April and -1.234,56 is -1234.56; the
    // second account buys 5 ACME Corp at 10,00 for 50,00.
    File qif = write("euro.qif", "!Account\nNGiro\nTBank\n^\n!Type:Bank\nD03/04/2024\nT-1.234,56\nPLandlord\nLRent\n^\n"
        + "!Account\nNBroker\nTInvst\n^\n!Type:Invst\nD05/04/2024\nNBuy\nYACME Corp\nI10,00\nQ5\nT50,00\n^\n");
    gui.importFile(qif, true, null);
    // The decimal choice is the combo with exactly two items; the date order is one with more
    // items whose current choice contains YY.
    JComboBox<?> decimal = (JComboBox<?>) find("QIF Import", c -> c instanceof JComboBox && ((JComboBox<?>) c).getItemCount() == 2);
    JComboBox<?> dates = (JComboBox<?>) find("QIF Import", c -> c instanceof JComboBox && ((JComboBox<?>) c).getItemCount() > 2
        && ((JComboBox<?>) c).getSelectedItem().toString().contains("YY"));
    // The DMY label comes from the program's resources, so the item is chosen by the same text the
    // combo shows.
    String dmy = gui.getResources().getString(com.zaltaria.pelnovia.model.txtimport.ImportDateFieldOrder.DMY);
    // Index 1 of the decimal combo is the comma choice, which a later CSV test expects to find
    // remembered.
    onEdt(() -> { decimal.setSelectedIndex(1); dates.setSelectedItem(dmy); });
    click("QIF Import", "Import");
    // The book is named after the file, so waiting for the name euro passes over the previous
    // current book.
    AccountBook euro = (AccountBook) waitFor(() -> "euro".equals(gui.getCurrentBook().getName()) ? gui.getCurrentBook() : null);
    ParentTxn rent = parent(acct(euro, "Giro"), "Landlord");
    assertEquals(20240403, rent.getDateInt());
    assertEquals(-123456, rent.getValue());
    Account broker = acct(euro, "Broker");
    assertEquals(Account.AccountType.INVESTMENT, broker.getAccountType());
    // The bought security is expected as the investment account's first sub-account.
    Account acme = broker.getSubAccount(0);
    assertEquals("ACME Corp", acme.getAccountName());
    assertEquals(Account.AccountType.SECURITY, acme.getAccountType());
    euro.refreshAccountBalances();
    // Five shares at 10,00 cost 50,00, so the account's cash balance is -5000.
    assertEquals(-5000, broker.getBalance(), "the purchase is paid from the account's cash");
  }

  @Test
  @Order(9)
  void ofcStatementGoesIntoTheChosenAccount() throws Exception {
    // Giro holds only the rent line, so after this import it has two transactions.
    Account giro = acct(gui.getCurrentBook(), "Giro");
    File ofc = write("stmt.ofc", "OFCHEADER:100\nDATA:OFCSGML\nVERSION:102\n\n<OFC><ACCTSTMT><ACCTFROM><ACCTID>998877"
        + "</ACCTFROM><STMTRS><DTSTART>20240401<DTEND>20240430<LEDGER>500.00"
        + "<STMTTRN><TRNTYPE>DEBIT<DTPOSTED>20240410<TRNAMT>-7.25<FITID>C1<NAME>Kiosk<MEMO>paper</STMTTRN>"
        + "</STMTRS></ACCTSTMT></OFC>\n");
    gui.importFile(ofc);
    AccountSelector chooser = (AccountSelector) find("Select Account", c -> c instanceof AccountSelector);
    onEdt(() -> chooser.setSelectedAccount(giro));
    click("Select Account", "OK");
    waitFor(() -> count(giro) == 2 ? true : null);
    ParentTxn kiosk = parent(giro, "paper");   // an OFC line's memo is its payee
    // -7.25 becomes -725 hundredths.
    assertEquals(-725, kiosk.getValue());
    assertEquals(20240410, kiosk.getDateInt());
  }

  @Test
  @Order(11)
  void csvDebitAndCreditColumnsMappedByTheUserGiveSignedAmounts() throws Exception {
    // Order 11 follows test 10, which only opens and closes an error message, so Giro is still in
    // the current book.
    Account giro = acct(gui.getCurrentBook(), "Giro");
    int before = count(giro);
    gui.importFile(write("giro.csv", "Date,Payee,Debit,Credit,Balance\n04/12/2024,Gas Co,60.00,,940.00\n"
        + "04/13/2024,Interest,,1.25,941.25\nTotal,,60.00,1.25,\n"));
    // The settings page offers an account chooser and the two-item decimal choice.
    AccountSelector into = (AccountSelector) find("Import", c -> c instanceof AccountSelector);
    // the decimal comma chosen for the last QIF file is offered again: this file has points
    JComboBox<?> decimal = (JComboBox<?>) find("Import", c -> c instanceof JComboBox && ((JComboBox<?>) c).getItemCount() == 2);
    assertEquals(1, decimal.getSelectedIndex());
    // Points for this file are index 0.
    onEdt(() -> { into.setSelectedAccount(giro); decimal.setSelectedIndex(0); });
    click("Import", "Next");
    // Each combo is set by the position of its wanted type in allFields, which the test takes to
    // be the combo's item order.
    List<ImportFieldType> all = ImportFieldType.allFields();
    // One type per file column: Date, Payee, Debit, Credit, Balance.
    List<ImportFieldType> mapping = List.of(ImportFieldType.DATE, ImportFieldType.DESCRIPTION,
        ImportFieldType.DEBIT_AMOUNT, ImportFieldType.CREDIT_AMOUNT, ImportFieldType.BALANCE);
    List<JComboBox<?>> columns = new ArrayList<>();
    // Up to five rounds: collect the mapping combos, and while fewer than five show, ask for more
    // fields.
    for (int i = 0; i < 5; i++) {
      // A predicate that always passes returns the showing Import dialog itself, whose whole tree
      // is then searched.
      Component wizard = find("Import", c -> true);
      // The trailing && false keeps search from stopping, so every showing combo is added in tree
      // order.
      onEdt(() -> { columns.clear(); search(wizard, c -> c instanceof JComboBox && columns.add((JComboBox<?>) c) && false); });
      if (columns.size() < 5) click("Import", "More Fields");
    }
    // The first five combos, taken as the columns from left to right, get their mapped types.
    onEdt(() -> { for (int i = 0; i < 5; i++) columns.get(i).setSelectedIndex(all.indexOf(mapping.get(i))); });
    click("Import", "Done");
    waitFor(() -> count(giro) == before + 2 ? true : null);   // the total line has no date and is left out
    // 60.00 in the debit column is recorded as -6000.
    assertEquals(-6000, parent(giro, "Gas Co").getValue(), "a debit is money out");
    // 1.25 in the credit column is recorded as +125.
    assertEquals(125, parent(giro, "Interest").getValue());
  }

  @Test
  @Order(12)
  void investmentAccountSurvivesAQifRoundTrip() throws Exception {
    // euro is current again, after the OFC and CSV imports into it.
    AccountBook euro = gui.getCurrentBook();
    // Export format 0 is QIF.
    File qif = export(0, "euro-out.qif");
    gui.importFile(qif, true, null);
    click("QIF Import", "Import");
    AccountBook again = (AccountBook) waitFor(() -> gui.getCurrentBook() != euro ? gui.getCurrentBook() : null);
    again.refreshAccountBalances();
    euro.refreshAccountBalances();
    // The cash balance must survive the round trip, and so must the security's balance, the shares
    // held.
    assertEquals(acct(euro, "Broker").getBalance(), acct(again, "Broker").getBalance());
    Account acme = acct(again, "Broker").getSubAccount(0);
    assertEquals("ACME Corp", acme.getAccountName());
    assertEquals(acct(euro, "Broker").getSubAccount(0).getBalance(), acme.getBalance(), "the shares held");
  }

  @Test
  @Order(13)
  void qifRegisterWithoutATypeLineKeepsItsFirstDate() throws Exception {
    // No !Account or !Type header at all: two bank lines, each closed by ^.
    gui.importFile(write("plain.qif", "D05/05/2024\nT-5\nPKiosk\n^\nD06/06/2024\nT-7\nPBakery\n^\n"), true, null);
    click("QIF Import", "Import");
    AccountBook plain = (AccountBook) waitFor(() -> "plain".equals(gui.getCurrentBook().getName()) ? gui.getCurrentBook() : null);
    // Without a header the lines go into an account named Imported Bank Account.
    Account bank = acct(plain, "Imported Bank Account");
    // Polled because the book may appear before its lines are in.
    waitFor(() -> count(bank) == 2 ? true : null);
    assertEquals(20240505, parent(bank, "Kiosk").getDateInt(), "the first line of the file is the first entry's date");
    assertEquals(20240606, parent(bank, "Bakery").getDateInt());
  }

  @Test
  @Order(14)
  void qifFileImportedFromTheHomePageGoesIntoTheAccountItNames() throws Exception {
    AccountBook book = gui.getCurrentBook();
    gui.importFile(write("card.qif", "!Account\nNCard\nTCCard\n^\n!Type:CCard\nD02/01/2024\nT-20.00\nPShop\n^\n"),
        false, book.getRootAccount());   // File › Import on the home page: the root is the context
    click("QIF Import", "Import");
    // The Card account is created under the current book's root rather than in a new book; waitFor
    // polls the lookup until it is non-null.
    Account card = (Account) waitFor(() -> book.getRootAccount().getAccountByName("Card"));
    waitFor(() -> count(card) == 1 ? true : null);
    // -20.00 becomes -2000 hundredths.
    assertEquals(-2000, parent(card, "Shop").getValue());
  }

  @Test
  @Order(15)
  void csvFileInLatin1KeepsItsAccentedPayee() throws Exception {
    Account bank = acct(gui.getCurrentBook(), "Imported Bank Account");
    int before = count(bank);
    File csv = new File(dir.toFile(), "latin1.csv");
    // Written in ISO-8859-1, where each accented letter is one byte, unlike write, which uses
    // Files.writeString and so UTF-8.
    Files.write(csv.toPath(), "Date,Description,Amount\n07/01/2024,Café Müller,-4.50\n".getBytes(StandardCharsets.ISO_8859_1));
    gui.importFile(csv);
    AccountSelector into = (AccountSelector) find("Import", c -> c instanceof AccountSelector);
    JComboBox<?> decimal = (JComboBox<?>) find("Import", c -> c instanceof JComboBox && ((JComboBox<?>) c).getItemCount() == 2);
    // The plain book's bank account as target, and points, index 0.
    onEdt(() -> { into.setSelectedAccount(bank); decimal.setSelectedIndex(0); });
    click("Import", "Next");
    click("Import", "Done");
    // One new line is expected.
    waitFor(() -> count(bank) == before + 1 ? true : null);
    assertEquals(-450, parent(bank, "Café Müller").getValue(), "the file is read in the encoding it was found in");
  }

  @Test
  @Order(16)
  void qifInvestmentOpeningBalanceLeavesTheNextAccountWhole() throws Exception {
    AccountBook book = gui.getCurrentBook();
    // An investment account whose only entry is a 1000.00 opening-balance XIn, followed by a bank
    // section for Savings with a 10.00 deposit.
    gui.importFile(write("fund.qif", "!Account\nNFund\nTInvst\n^\n!Type:Invst\nD01/02/2024\nNXIn\nPOpening Balance\nT1000.00\n^\n"
        + "!Account\nNSavings\nTBank\n^\n!Type:Bank\nD01/03/2024\nT10.00\nPDeposit\n^\n"), false, book.getRootAccount());
    click("QIF Import", "Import");
    // Savings is new in the plain book; its lookup is polled until the import has added it.
    Account savings = (Account) waitFor(() -> book.getRootAccount().getAccountByName("Savings"));
    waitFor(() -> count(savings) == 1 ? true : null);
    // The deposit keeps its own 10.00 as 1000 hundredths, unaffected by the opening balance read
    // just before.
    assertEquals(1000, parent(savings, "Deposit").getValue());
  }

  @Test
  @Order(17)
  void ofcStatementOnOneLongLineAfterTheHeadersIsReadWhole() throws Exception {
    Account bank = acct(gui.getCurrentBook(), "Imported Bank Account");
    int before = count(bank);
    StringBuilder lines = new StringBuilder();
    // Twenty lines for days 11 to 30 of April, line i paying i.00 with memo line i, appended with
    // no line breaks between them.
    for (int i = 1; i <= 20; i++) {
      lines.append("<STMTTRN><TRNTYPE>DEBIT<DTPOSTED>202404" + (10 + i) + "<TRNAMT>-" + i + ".00<FITID>L" + i + "<NAME>Shop<MEMO>line " + i + "</STMTTRN>");
    }
    // Unlike the first OFC file, no blank line follows the headers; everything after them is one
    // long line.
    gui.importFile(write("long.ofc", "OFCHEADER:100\nDATA:OFCSGML\nVERSION:102\n<OFC><ACCTSTMT><ACCTFROM><ACCTID>554433</ACCTFROM>"
        + "<STMTRS><DTSTART>20240401<DTEND>20240430<LEDGER>0.00" + lines + "</STMTRS></ACCTSTMT></OFC>\n"));
    AccountSelector chooser = (AccountSelector) find("Select Account", c -> c instanceof AccountSelector);
    onEdt(() -> chooser.setSelectedAccount(bank));
    click("Select Account", "OK");
    // All twenty lines must arrive.
    waitFor(() -> count(bank) == before + 20 ? true : null);
    assertEquals(-2000, parent(bank, "line 20").getValue());
  }

  @Test
  @Order(18)
  void qifSecurityListGoesOnAfterAMarketIndex() throws Exception {
    AccountBook book = gui.getCurrentBook();
    // The security list starts with a market index, then lists Beta Corp with ticker BETA, which
    // the Trader account then buys.
    gui.importFile(write("securities.qif", "!Type:Security\nNDow Jones Industrials\nSDJI\nTMarket Index\n^\n"
        + "NBeta Corp\nSBETA\nTStock\n^\n!Account\nNTrader\nTInvst\n^\n!Type:Invst\n"
        + "D02/01/2024\nNBuy\nYBeta Corp\nI10.00\nQ5\nT50.00\n^\n"), false, book.getRootAccount());
    click("QIF Import", "Import");
    Account trader = (Account) waitFor(() -> book.getRootAccount().getAccountByName("Trader"));
    // Polled until the buy has created a security under Trader.
    Account beta = (Account) waitFor(() -> trader.getSubAccountCount() > 0 ? trader.getSubAccount(0) : null);
    assertEquals("Beta Corp", beta.getAccountName());
    assertEquals("BETA", beta.getCurrencyType().getTickerSymbol(), "the ticker from the list after the index");
  }

  @Test
  @Order(10)
  void fileOfAnUnknownTypeIsRefusedWithItsName() throws Exception {
    // A type the program does not import; order 10 places this test between the OFC test and the
    // debit and credit CSV test.
    gui.importFile(write("notes.xyz", "hello"));
    // the error message names the file and says why
    javax.swing.text.JTextComponent message = (javax.swing.text.JTextComponent) find(null, c ->
        c instanceof javax.swing.text.JTextComponent && ((javax.swing.text.JTextComponent) c).getText().contains("notes.xyz"));
    // The text is expected to end in a colon, a space and the unknown_file_type resource string.
    assertTrue(message.getText().endsWith(": " + gui.getStr("unknown_file_type")), message.getText());
    // Closes the message before the next test starts.
    click(null, "OK");
  }

  /** File › Export in the given format (0 QIF, 1 tab-delimited, 2 JSON) into this file. */
  static File export(int format, String name) throws Exception {
    // Placed in the temporary directory; callers pass a name with the extension the format writes.
    File f = new File(dir.toFile(), name);
    // invokeLater because exportFile opens the modal Export dialog, which this thread then
    // answers.
    SwingUtilities.invokeLater(() -> gui.exportFile(gui.getFirstMainFrame()));
    // The first combo in the Export dialog is the format list, indexed as the method comment
    // gives.
    JComboBox<?> formats = (JComboBox<?>) find("Export", c -> c instanceof JComboBox);
    onEdt(() -> formats.setSelectedIndex(format));
    click("Export", "OK");
    // OK leads to a save dialog for the target path.
    answerFileDialog(f);
    // A non-zero length shows writing has begun; the half-second pause after it gives the writer
    // time to finish before the caller reads the file.
    waitFor(() -> f.length() > 0 ? true : null);
    Thread.sleep(500);
    return f;
  }

  /** Types the path into the program's open/save dialog (AWT's own, on X11) and presses Enter. */
  static void answerFileDialog(File f) throws Exception {
    // Polls until an AWT FileDialog is showing, whichever window opened it.
    FileDialog fd = (FileDialog) waitFor(() -> {
      for (Window w : Window.getWindows()) if (w instanceof FileDialog && w.isShowing()) return w;
      return null;
    });
    // The pause lets the dialog finish showing before its fields are touched.
    Thread.sleep(500);
    onEdt(() -> {
      TextField name = null;
      // The last TextField among the dialog's direct children is taken as the name field.
      for (Component c : fd.getComponents()) if (c instanceof TextField) name = (TextField) c;
      name.setText(f.getAbsolutePath());
      // Firing its action listeners directly acts as Enter in that field, so the dialog takes the
      // typed full path.
      for (ActionListener l : name.getActionListeners()) l.actionPerformed(new ActionEvent(name, ActionEvent.ACTION_PERFORMED, ""));
    });
  }

  /**
   * Number of transactions the book's set lists for this account; tests compare it before and
   * after an import.
   */
  static int count(Account acct) {
    return acct.getBook().getTransactionSet().getTransactionsForAccount(acct).getSize();
  }

  /**
   * Writes the text as UTF-8 into the temporary directory and returns the file for importFile.
   */
  private static File write(String name, String text) throws Exception {
    File f = new File(dir.toFile(), name);
    Files.writeString(f.toPath(), text);
    return f;
  }

  /**
   * Looks the account up from the root by its full name, a colon joining levels as in
   * Food:Groceries; the assertion makes a miss fail with the name.
   */
  static Account acct(AccountBook book, String fullName) {
    Account a = book.getRootAccount().getAccountByName(fullName);
    assertNotNull(a, fullName);
    return a;
  }

  /**
   * First parent transaction in the account whose description equals desc exactly; split entries
   * are passed over, and no match fails the test naming the account.
   */
  static ParentTxn parent(Account acct, String desc) {
    for (AbstractTxn t : acct.getBook().getTransactionSet().getTransactionsForAccount(acct)) {
      if (t instanceof ParentTxn && desc.equals(t.getDescription())) return (ParentTxn) t;
    }
    throw new AssertionError("no " + desc + " in " + acct);
  }

  /** Clicks the showing, enabled button with this text (in the window with this title) once it appears. */
  static void click(String title, String text) throws Exception {
    // Polled through find, so the button may appear and become enabled some time after the call.
    AbstractButton b = (AbstractButton) find(title, c -> c instanceof AbstractButton && c.isEnabled()
        && text.equals(((AbstractButton) c).getText()));
    // Clicked later on the event thread so that a modal dialog opened by the click does not hold
    // this thread; the half second gives the click time to act.
    SwingUtilities.invokeLater(b::doClick);
    Thread.sleep(500);
  }

  /** The first showing component that passes the check, in a showing window with this title (any if null). */
  static Component find(String title, Predicate<Component> check) throws Exception {
    // Each poll scans the windows afresh on the event thread, so components that appear later are
    // found within waitFor's limit.
    return (Component) waitFor(() -> {
      AtomicReference<Component> found = new AtomicReference<>();
      onEdt(() -> {
        for (Window w : Window.getWindows()) {
          // With a title, only showing Dialogs whose title starts with it are searched, so frames
          // are skipped; a null title searches every showing window.
          if (!w.isShowing() || title != null && !(w instanceof Dialog && ((Dialog) w).getTitle().startsWith(title))) continue;
          Component c = search(w, check);
          // The first match in Window.getWindows order wins; later windows are still searched but
          // cannot replace it.
          if (c != null && found.get() == null) found.set(c);
        }
      });
      return found.get();
    });
  }

  /**
   * Depth-first, parent before children: a container that passes is returned before anything
   * inside it, so a predicate that always passes yields the window itself.
   */
  private static Component search(Component c, Predicate<Component> check) {
    // A component that is not showing never matches, though its children are still visited.
    if (c.isShowing() && check.test(c)) return c;
    if (c instanceof Container) {
      for (Component child : ((Container) c).getComponents()) {
        Component r = search(child, check);
        if (r != null) return r;
      }
    }
    return null;
  }

  /**
   * Polls s every 200 ms up to 150 times, about 30 seconds, and returns its first non-null result;
   * suppliers return null for not yet and often true for done.
   */
  static Object waitFor(Supplier<Object> s) throws Exception {
    for (int i = 0; i < 150; i++) {
      Object o = s.get();
      if (o != null) return o;
      Thread.sleep(200);
    }
    // On timeout the classes and titles of showing windows go into the failure message, so it
    // shows what was on screen.
    List<String> shown = new ArrayList<>();
    onEdt(() -> {
      for (Window w : Window.getWindows()) {
        if (w.isShowing()) shown.add(w.getClass().getSimpleName() + (w instanceof Dialog ? " " + ((Dialog) w).getTitle() : ""));
      }
    });
    throw new AssertionError("timed out; showing " + shown);
  }

  /**
   * Runs r on the event thread and waits for it; it must not be called from the event thread
   * itself, where invokeAndWait throws.
   */
  static void onEdt(Runnable r) {
    try {
      SwingUtilities.invokeAndWait(r);
    } catch (Exception e) {
      // Checked exceptions, and failures inside r that invokeAndWait wraps, come back as a
      // RuntimeException.
      throw new RuntimeException(e);
    }
  }
}
