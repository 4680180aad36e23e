package com.pelnovia.apps.md.view.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.ParentTxn;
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

  static Path dir;
  static PelnoviaGUI gui;
  static AccountBook home;

  static final String QIF = "!Type:Cat\nNFood\nE\n^\nNFood:Groceries\nE\n^\nNHousehold\nE\n^\nNSalary\nI\n^\n"
      + "!Account\nNChecking\nTBank\n^\n!Type:Bank\n"
      + "D01/02/2024\nT1,500.00\nPEmployer\nLSalary\n^\n"
      + "D01/05/2024\nT-45.25\nPCorner Grocer\nMWeekly shop\nLFood:Groceries\n^\n"
      + "D01/10/2024\nT-100.00\nPTo savings\nL[Savings]\n^\n"
      + "D01/15/2024\nT-80.00\nPMarket\nSFood\n$-50.00\nESnacks\nSHousehold\n$-30.00\n^\n"
      + "!Account\nNSavings\nTBank\n^\n!Type:Bank\nD01/10/2024\nT100.00\nPTo savings\nL[Checking]\n^\n";

  @BeforeAll
  static void start() throws Exception {
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
    // the save dialogs are answered through AWT's own file dialog (the GTK one can't be driven)
    System.setProperty("sun.awt.disableGtkFileDialogs", "true");
    dir = Files.createTempDirectory("io-jobs");
    System.setProperty("user.home", dir.toString());
    Main before = Main.mainObj;
    Thread start = new Thread(() -> Main.main(new String[0]), "test-start");
    start.setDaemon(true);
    start.start();
    click(null, "I Accept");           // the licence agreement; the program stays unregistered
    click(null, "Cancel");             // no update checks
    gui = (PelnoviaGUI) waitFor(() -> Main.mainObj != before && Main.mainObj.getUI() != null ? Main.mainObj.getUI() : null);
  }

  @Test
  @Order(1)
  void qifFileBecomesANewBookWithSplitsAndOneTransfer() throws Exception {
    File qif = write("home.qif", QIF);
    gui.importFile(qif, true, null);   // File › Import with no book open
    click("QIF Import", "Import");
    home = (AccountBook) waitFor(() -> gui.getCurrentBook());
    Account checking = acct(home, "Checking"), savings = acct(home, "Savings");
    home.refreshAccountBalances();
    assertEquals(150000 - 4525 - 10000 - 8000, checking.getBalance());
    assertEquals(10000, savings.getBalance());
    assertEquals(1, home.getTransactionSet().getTransactionsForAccount(savings).getSize(), "one transfer, not two");
    assertEquals(4525, acct(home, "Food:Groceries").getBalance());
    ParentTxn market = parent(checking, "Market");
    assertEquals(2, market.getSplitCount());
    assertEquals("Food", market.getSplit(0).getAccount().getFullAccountName());
    assertEquals(5000, market.getSplit(0).getAmount());
    assertEquals("Snacks", market.getSplit(0).getDescription());
    assertEquals(20240115, market.getDateInt());
  }

  @Test
  @Order(2)
  void ofxStatementImportedTwiceAddsItsLinesOnce() throws Exception {
    Account checking = acct(home, "Checking");
    int before = count(checking);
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
    onEdt(() -> chooser.setSelectedAccount(checking));
    JCheckBox remember = (JCheckBox) find("Select Account", c -> c instanceof JCheckBox);
    onEdt(() -> remember.setSelected(true));
    click("Select Account", "OK");
    waitFor(() -> count(checking) == before + 2 ? true : null);
    assertEquals(-1234, parent(checking, "Coffee Shop").getValue());

    gui.importFile(ofx);                // the same file again: no chooser, no new lines
    Thread.sleep(3000);
    assertEquals(before + 2, count(checking));
  }

  @Test
  @Order(3)
  void csvFileFromTheImportUriGoesThroughTheColumnMapping() throws Exception {
    Account checking = acct(home, "Checking");
    int before = count(checking);
    File csv = write("bank.csv", "Date,Description,Amount\n01/21/2024,Book Store,-19.99\n01/22/2024,Bakery,\"1,005.50\"\n");
    gui.getMain().showURL("pelnovia:importfile:" + csv.getAbsolutePath());
    click(null, "Next");                // into Checking, comma-delimited, MM/DD/YYYY
    List<String> columns = new ArrayList<>();
    find(null, c -> c instanceof JComboBox && columns.add(String.valueOf(((JComboBox<?>) c).getSelectedItem())) && columns.size() == 3);
    assertEquals(List.of("Date", "Description", "Amount"), columns, "columns guessed from the header");
    click(null, "Done");
    waitFor(() -> count(checking) == before + 2 ? true : null);
    assertEquals(-1999, parent(checking, "Book Store").getValue());
    assertEquals(100550, parent(checking, "Bakery").getValue());
    assertEquals(20240122, parent(checking, "Bakery").getDateInt());
  }

  @Test
  @Order(4)
  void backupIsSavedAndRestoredAsANewBook() throws Exception {
    File archive = new File(dir.toFile(), "home-backup.moneydancearchive");
    SwingUtilities.invokeLater(() -> gui.saveToBackup(gui.getFirstMainFrame()));   // File › Save Backup
    answerFileDialog(archive);
    click(null, "OK");                 // "export completed"
    assertTrue(archive.length() > 0);
    SwingUtilities.invokeLater(() -> gui.openBackup(gui.getFirstMainFrame()));     // File › Restore Backup
    answerFileDialog(archive);
    JTextField bookName = (JTextField) find("Restore From Archive", c -> c instanceof JTextField);
    onEdt(() -> bookName.setText("Restored"));   // the restored copy opens as a new book of its own
    click("Restore From Archive", "OK");
    AccountBook restored = (AccountBook) waitFor(() -> gui.getCurrentBook() != home ? gui.getCurrentBook() : null);
    restored.refreshAccountBalances();
    for (String name : List.of("Checking", "Savings", "Food:Groceries", "Household")) {
      assertEquals(acct(home, name).getBalance(), acct(restored, name).getBalance(), name);
    }
    assertEquals(home.getTransactionSet().getTransactionCount(), restored.getTransactionSet().getTransactionCount());
  }

  /** Types the path into the program's open/save dialog (AWT's own, on X11) and presses Enter. */
  static void answerFileDialog(File f) throws Exception {
    FileDialog fd = (FileDialog) waitFor(() -> {
      for (Window w : Window.getWindows()) if (w instanceof FileDialog && w.isShowing()) return w;
      return null;
    });
    Thread.sleep(500);
    onEdt(() -> {
      TextField name = null;
      for (Component c : fd.getComponents()) if (c instanceof TextField) name = (TextField) c;
      name.setText(f.getAbsolutePath());
      for (ActionListener l : name.getActionListeners()) l.actionPerformed(new ActionEvent(name, ActionEvent.ACTION_PERFORMED, ""));
    });
  }

  static int count(Account acct) {
    return acct.getBook().getTransactionSet().getTransactionsForAccount(acct).getSize();
  }

  private static File write(String name, String text) throws Exception {
    File f = new File(dir.toFile(), name);
    Files.writeString(f.toPath(), text);
    return f;
  }

  static Account acct(AccountBook book, String fullName) {
    Account a = book.getRootAccount().getAccountByName(fullName);
    assertNotNull(a, fullName);
    return a;
  }

  static ParentTxn parent(Account acct, String desc) {
    for (AbstractTxn t : acct.getBook().getTransactionSet().getTransactionsForAccount(acct)) {
      if (t instanceof ParentTxn && desc.equals(t.getDescription())) return (ParentTxn) t;
    }
    throw new AssertionError("no " + desc + " in " + acct);
  }

  /** Clicks the showing, enabled button with this text (in the window with this title) once it appears. */
  static void click(String title, String text) throws Exception {
    AbstractButton b = (AbstractButton) find(title, c -> c instanceof AbstractButton && c.isEnabled()
        && text.equals(((AbstractButton) c).getText()));
    SwingUtilities.invokeLater(b::doClick);
    Thread.sleep(500);
  }

  /** The first showing component that passes the check, in a showing window with this title (any if null). */
  static Component find(String title, Predicate<Component> check) throws Exception {
    return (Component) waitFor(() -> {
      AtomicReference<Component> found = new AtomicReference<>();
      onEdt(() -> {
        for (Window w : Window.getWindows()) {
          if (!w.isShowing() || title != null && !(w instanceof Dialog && ((Dialog) w).getTitle().startsWith(title))) continue;
          Component c = search(w, check);
          if (c != null && found.get() == null) found.set(c);
        }
      });
      return found.get();
    });
  }

  private static Component search(Component c, Predicate<Component> check) {
    if (c.isShowing() && check.test(c)) return c;
    if (c instanceof Container) {
      for (Component child : ((Container) c).getComponents()) {
        Component r = search(child, check);
        if (r != null) return r;
      }
    }
    return null;
  }

  static Object waitFor(Supplier<Object> s) throws Exception {
    for (int i = 0; i < 150; i++) {
      Object o = s.get();
      if (o != null) return o;
      Thread.sleep(200);
    }
    List<String> shown = new ArrayList<>();
    onEdt(() -> {
      for (Window w : Window.getWindows()) {
        if (w.isShowing()) shown.add(w.getClass().getSimpleName() + (w instanceof Dialog ? " " + ((Dialog) w).getTitle() : ""));
      }
    });
    throw new AssertionError("timed out; showing " + shown);
  }

  static void onEdt(Runnable r) {
    try {
      SwingUtilities.invokeAndWait(r);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }
}
