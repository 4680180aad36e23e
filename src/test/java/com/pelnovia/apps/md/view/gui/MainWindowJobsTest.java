/*
 * Drives the running desktop program through a user's main-window tasks in one JVM and checks the
 * book, preferences and files that result. The @BeforeAll hook starts the program on its own
 * thread with user.home pointed at a temporary folder. The ordered tests then share the fields
 * gui, frame, book and secondBook, which later tests read and sometimes reassign, so they only
 * pass when run in Order sequence. Most interactions go through the private helpers at the end.
 * find and waitFor poll the live windows and the model until a condition holds, search walks one
 * component tree depth first, and the click, setText and menu helpers queue their action on the
 * event dispatch thread, then pause so the program can react.
 */
package com.pelnovia.apps.md.view.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovia.apps.md.controller.BackupOption;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.io.FileUtils;
import com.pelnovia.apps.md.view.gui.sidebar.adddlg.AddRemoveSideBarDialog;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.SBTreeNode;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.pelnovia.awt.JRateField;
import com.pelnovia.apps.md.view.gui.addressbook.AddressBookEntryWindow;
import com.pelnovia.apps.md.view.gui.addressbook.AddressBookWin;
import com.pelnovia.apps.md.view.gui.homepage.AccountRow;
import com.pelnovia.apps.md.view.gui.homepage.CalendarView;
import com.pelnovia.apps.md.view.gui.theme.EditThemePanel;
import com.pelnovia.apps.md.view.gui.theme.ThemeInfo;
import com.pelnovia.apps.md.view.gui.vat.VATConfigWindow;
import com.pelnovia.apps.md.view.gui.vat.VATTxnsWindow;
import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.AddressBookEntry;
import com.zaltaria.pelnovia.model.Legacy;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.CheckNumSettings;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.util.StreamTable;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.TreeModel;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The main window's jobs as a user meets them, in one started program (needs a display; CI runs the
 * tests under Xvfb): the licence agreement, the welcome window, File › New through the new-file
 * wizard, then the Account, Tools, View, Help and File menus on the new book. The tests run in order
 * and each starts from the book the ones before left.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainWindowJobsTest {

  /**
   * Temporary folder set as user.home in start; the preferences and theme tests read the program's
   * .pelnovia files back from under it, and the restore test creates its backups folder here.
   */
  private Path home;
  /**
   * The program's UI object, taken from Main.mainObj once start sees it non-null; tests reach the
   * book, preferences and localized strings through it.
   */
  private PelnoviaGUI gui;
  /**
   * The main window the menu commands run against; set once the wizard's book opens and reassigned
   * in the File › Open test, first to the second book's window and then to the window that shows
   * the first book again.
   */
  private MainFrame frame;
  /**
   * The book that the account and address helpers search; it must be refreshed from
   * gui.getCurrentBook() whenever another book is opened, as the File › Open test does.
   */
  private AccountBook book;
  /**
   * Root folder of the book made in the File › Open test; the welcome window test at Order 30
   * looks for it in the recent-books list, so it needs that test to have run first.
   */
  private File secondBook;

  @BeforeAll
  void start() throws Exception {
    // On a headless JVM the assumption aborts here, and every test in the class is reported as
    // skipped rather than failed.
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
    home = Files.createTempDirectory("mainwin");
    // Set before Main.main runs, so the program reads and writes its settings under the temporary
    // folder.
    System.setProperty("user.home", home.toString());
    // Main.main runs on its own thread so the test thread stays free to answer the startup
    // dialogs; as a daemon thread it does not keep the JVM alive once the tests end.
    Thread start = new Thread(() -> Main.main(new String[0]), "test-start");
    start.setDaemon(true);
    start.start();
    click("I Accept");                 // the licence agreement comes first; the program stays unregistered
    click("Cancel");                   // no update checks
    // waitFor polls about ten seconds (50 tries, 200 ms apart) until Main.mainObj and its UI both
    // exist; the cast expects the desktop UI class.
    gui = (PelnoviaGUI) waitFor(() -> Main.mainObj == null ? null : Main.mainObj.getUI());
  }

  @Test @Order(1)
  void welcomeWindowShowsWithNoBookAndStartsTheNewFileWizard() throws Exception {
    // A find timeout of 0 makes a single pass over the windows, so the surrounding waitFor
    // supplies the retries.
    WelcomeWindow welcome = (WelcomeWindow) waitFor(() -> find(c -> c instanceof WelcomeWindow && c.isShowing(), 0));
    assertNotNull(welcome, "the welcome window shows while no book is open");
    assertNull(gui.getCurrentBook());
    // The link is found by the same localized string the UI shows, so the match follows the
    // display language.
    JLabel create = (JLabel) find(c -> c instanceof JLabel && c.isShowing()
        && gui.getStr("welcome_create_file").equals(((JLabel) c).getText()), 5000);
    assertNotNull(create);
    // The label offers no doClick, so a press and a release are dispatched to it directly;
    // invokeLater keeps the test thread free while the wizard opens.
    SwingUtilities.invokeLater(() -> {
      create.dispatchEvent(new MouseEvent(create, MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false));
      create.dispatchEvent(new MouseEvent(create, MouseEvent.MOUSE_RELEASED, 0, 0, 1, 1, 1, false));
    });
    // The wizard counts as open once a showing Next button appears within ten seconds.
    assertNotNull(find(c -> c instanceof AbstractButton && c.isShowing() && "Next".equals(((AbstractButton) c).getText()), 10000),
        "the new-file wizard opens");
  }

  @Test @Order(2)
  void newFileWizardOpensTheNewBookWithItsAccountsInTheSidebar() throws Exception {
    // Each round clicks Next or Done, whichever shows, then waits up to two seconds for a showing
    // MainFrame; the loop stops when one appears or after eight rounds.
    for (int i = 0; i < 8 && frame == null; i++) {
      click("Next", "Done");
      frame = (MainFrame) find(c -> c instanceof MainFrame && c.isShowing(), 2000);
    }
    assertNotNull(frame, "the new book opens in a main window");
    // From here on the shared book is the wizard's new book, which the following tests work on
    // until the File › Open test.
    book = gui.getCurrentBook();
    // Counts items of type acct whose account type is ROOT; exactly one must exist.
    long roots = book.getItemsWithType("acct").stream()
        .filter(a -> ((Account) a).getAccountType() == Account.AccountType.ROOT).count();
    assertEquals(1, roots, "one root account");
    assertTrue(book.getRootAccount().getSubAccounts().stream().anyMatch(a -> a.getAccountName().equals("Checking")));
    // sidebarNames reads the frame's sidebar tree model, so this checks what is displayed, not
    // only the book.
    assertTrue(sidebarNames().contains("Checking"), "the sidebar lists the book's bank account");
  }

  @Test @Order(3)
  void accountMenuNewAccountCreatesABankAccount() throws Exception {
    // The root is selected first as the context for New Account; the new account is expected
    // directly under it.
    onEdt(() -> frame.selectAccount(book.getRootAccount()));
    menu(frame.mainMenu.acctNewAction);
    click("Next >");
    // The name field is located by its initial text, the localized default name, and overwritten.
    setText(gui.getStrings().new_account_name, "Travel");
    click("OK");
    // Polled because the OK click is only queued; the account exists once the dialog's action has
    // run.
    Account savings = waitFor(() -> account("Travel"));
    assertNotNull(savings);
    assertEquals(Account.AccountType.BANK, savings.getAccountType());
    assertEquals(book.getRootAccount(), savings.getParentAccount());
    // The sidebar follows the model, so its listing is polled separately; waitFor treats null as
    // not yet.
    assertTrue(waitFor(() -> sidebarNames().contains("Travel") ? true : null) != null, "the sidebar lists it");
  }

  @Test @Order(4)
  void accountMenuEditAccountRenamesIt() throws Exception {
    // The edit window's name field is found by its current text below, so this needs the Travel
    // account from the previous test.
    onEdt(() -> frame.selectAccount(account("Travel")));
    menu(frame.mainMenu.acctEditAction);
    setText("Travel", "Holiday");
    click("OK");
    assertNotNull(waitFor(() -> account("Holiday")), "the account is renamed");
    // The old name no longer matches any account.
    assertNull(account("Travel"));
  }

  @Test @Order(5)
  void adjustBalanceBringsTheAccountToTheTarget() throws Exception {
    // The same Account object is held across the adjustment, undo and redo, so every balance check
    // reads one instance.
    Account acct = account("Holiday");
    onEdt(() -> frame.selectAccount(acct));
    menu(frame.mainMenu.acctAdjustBalanceAction);
    // The target field starts at 0.00 for this empty account.
    setText("0.00", "250.00");
    click(gui.getStrings().adjustment_save);
    // Balances are stored in hundredths: 250.00 typed becomes 25000, the whole difference from 0.
    assertNotNull(waitFor(() -> acct.getBalance() == 25000 ? true : null), "balance " + acct.getBalance());
    // Undo must come before redo, since redo only has something to redo after the undo; the
    // balance goes 25000, 0, 25000.
    menu(frame.mainMenu.undoAction);
    assertNotNull(waitFor(() -> acct.getBalance() == 0 ? true : null), "undone");
    menu(frame.mainMenu.redoAction);
    assertNotNull(waitFor(() -> acct.getBalance() == 25000 ? true : null), "and redone");
  }

  @Test @Order(6)
  void deleteAccountRefusesTheRootThenDeletesAndUndoBringsItBack() throws Exception {
    // invokeLater rather than onEdt, because the refusal is a modal dialog and invokeAndWait would
    // not return until it closed.
    SwingUtilities.invokeLater(() -> gui.deleteAccount(book.getRootAccount(), frame));
    // The refusal is recognized by the exact localized message text in a showing text component.
    assertNotNull(find(c -> c instanceof JTextComponent && c.isShowing()
        && gui.getStr("cant_delete_root_acct").equals(((JTextComponent) c).getText()), 5000), "the root is refused");
    click("OK");
    Account acct = account("Holiday");
    onEdt(() -> frame.selectAccount(acct));
    // Delete runs with Holiday selected, and the Yes click confirms it.
    menu(frame.mainMenu.acctDeleteAction);
    click("Yes");
    assertNotNull(waitFor(() -> account("Holiday") == null ? true : null), "the account is deleted");
    menu(frame.mainMenu.undoAction);
    // Undo must restore the account under the same name; the File › Open test later checks its
    // 25000 balance.
    assertNotNull(waitFor(() -> account("Holiday")), "undo brings it back");
  }

  @Test @Order(7)
  void chartOfAccountsAndCategoriesWindowsListTheBook() throws Exception {
    menu(frame.mainMenu.toolsCOAAction);
    // tableText gathers every table cell and text field of this chart of accounts window.
    Window coa = window(COAWindow.class);
    assertTrue(tableText(coa).contains("Checking"));
    JTable accounts = (JTable) search(coa, c -> c instanceof JTable);
    // Rows are matched on column 0's text; if several contain Checking, the last match keeps the
    // selection because each match resets it.
    onEdt(() -> {                                             // Edit opens the selected account's window
      for (int r = 0; r < accounts.getRowCount(); r++) if (String.valueOf(accounts.getValueAt(r, 0)).contains("Checking")) accounts.setRowSelectionInterval(r, r);
    });
    // The Edit button is looked up by its localized label inside this window only.
    click(coa, gui.getStrings().edit);
    Window info = window(AccountInfoWindow.class);
    // The opened window shows Checking's name in a text field, which proves the selected row was
    // the one edited.
    assertNotNull(search(info, c -> c instanceof JTextComponent && "Checking".equals(((JTextComponent) c).getText())));
    click(info, "Cancel");
    // closeAll casts each showing COAWindow to SecondaryFrame and calls goAway.
    closeAll(COAWindow.class);
    menu(frame.mainMenu.toolsCategoriesAction);
    // The categories command opens the same window class; its list must hold a category and no
    // bank account.
    String cats = tableText(COAWindow.class);
    assertTrue(cats.contains("Groceries") && !cats.contains("Checking"), cats);
    closeAll(COAWindow.class);
  }

  @Test @Order(8)
  void currencyAndSecurityAreAddedAndPriced() throws Exception {
    menu(frame.mainMenu.toolsCurrencyAction);
    Window win = window(EditCurrencyWindow.class);
    click(win, 0);                                            // the "+" button

    // The new-currency dialog is the showing window, other than the list window and the frame,
    // that contains a CurrInfoPanel.
    Window dlg = (Window) waitFor(() -> find(c -> c instanceof Window && c.isShowing() && c != win && c != frame
        && search(c, x -> x instanceof CurrInfoPanel) != null, 0));
    assertNotNull(dlg, "the new-currency dialog");
    // fields returns editable text fields in depth-first order; here the first is the ID and the
    // second the name.
    List<JTextComponent> f = fields(dlg);
    onEdt(() -> { f.get(0).setText("XTS"); f.get(1).setText("Test Crowns"); });
    // The global click searches all windows for a showing, enabled OK button.
    click("OK");
    // getCurrencyByIDString returns null until the dialog has added XTS, which is the condition
    // waitFor polls.
    CurrencyType xts = waitFor(() -> book.getCurrencies().getCurrencyByIDString("XTS"));
    assertNotNull(xts, "the currency is added");
    assertEquals("Test Crowns", xts.getName());
    JList<?> list = (JList<?>) search(win, c -> c instanceof JList);
    onEdt(() -> list.setSelectedValue(xts, true));            // a double click opens its rate and history
    // clickCount 2 in the MouseEvent makes a double click; it is posted with invokeLater because
    // it opens a window.
    SwingUtilities.invokeLater(() -> list.dispatchEvent(new MouseEvent(list, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 2, false)));
    Window hist = window(CurrHistoryWindow.class);
    JRateField rate = (JRateField) search(hist, c -> c instanceof JRateField && c.isShowing());
    // The rate text is set and the window closed with goAway; the assertion then reads the user
    // rate against the book's base currency.
    onEdt(() -> rate.setText("4"));
    onEdt(() -> ((SecondaryDialog) hist).goAway());
    // The delta of 1e-9 allows for floating-point rounding of the stored rate.
    assertEquals(4.0, CurrencyUtil.getUserRate(xts, book.getCurrencies().getBaseType()), 1e-9, "the rate is kept");
    onEdt(() -> ((SecondaryDialog) win).goAway());

    menu(frame.mainMenu.toolsSecuritiesAction);
    Window secWin = window(EditSecuritiesWindow.class);
    // In this window the "+" is the second action button in depth-first order, hence index 1.
    click(secWin, 1);                                         // the "+" button
    Window secDlg = (Window) waitFor(() -> find(c -> c instanceof Window && c.isShowing() && c != secWin && c != frame
        && search(c, x -> x instanceof CurrInfoPanel) != null, 0));
    List<JTextComponent> sf = fields(secDlg);                 // id, name, ticker, price, ...
    // The price of 25 becomes the security's user rate against the base currency, checked below.
    onEdt(() -> { sf.get(0).setText("XSEC"); sf.get(1).setText("Example Corp"); sf.get(2).setText("EXC"); sf.get(3).setText("25"); });
    click("OK");
    CurrencyType sec = waitFor(() -> book.getCurrencies().getCurrencyByIDString("XSEC"));
    assertNotNull(sec, "the security is added");
    // Opened from the securities window, the same kind of dialog must create a SECURITY type with
    // the typed ticker.
    assertEquals(CurrencyType.Type.SECURITY, sec.getCurrencyType());
    assertEquals("EXC", sec.getTickerSymbol());
    assertEquals(25.0, CurrencyUtil.getUserRate(sec, book.getCurrencies().getBaseType()), 1e-9, "its price");
    onEdt(() -> ((SecondaryDialog) secWin).goAway());

    menu(frame.mainMenu.toolsTranslateCurrencyAction);          // 100 of the base currency at 4 per crown
    Window translate = window(TranslateCurrencyWindow.class);
    // The first editable field is the amount to translate.
    onEdt(() -> fields(translate).get(0).setText("100.00"));
    // The crown row is found by its label; the translated amount sits two components after it in
    // the same parent.
    JLabel crowns = (JLabel) search(translate, c -> c instanceof JLabel && String.valueOf(((JLabel) c).getText()).contains("Test Crowns"));
    List<Component> row = java.util.Arrays.asList(crowns.getParent().getComponents());
    JLabel amount = (JLabel) row.get(row.indexOf(crowns) + 2);
    // 100.00 at a rate of 4 per crown gives 100 / 4 = 25.00 crowns.
    assertTrue(amount.getText().contains("25.00"), amount.getText());
    onEdt(translate::dispose);
  }

  @Test @Order(9)
  void loanCalculatorComputesTheScheduleAndTheCalculatorAFormula() throws Exception {
    menu(frame.mainMenu.toolsLoanCalcAction);
    Window win = window(LoanToolsWin.class);
    List<JTextComponent> f = fields(win);
    // The first two fields are the loan amount and the yearly rate in percent.
    onEdt(() -> { f.get(0).setText("100000.00"); f.get(1).setText("6"); });
    // The term combo is told apart from the others by holding exactly 45 items.
    JComboBox<?> years = (JComboBox<?>) search(win, c -> c instanceof JComboBox && ((JComboBox<?>) c).getItemCount() == 45);
    onEdt(() -> years.setSelectedItem("15"));
    JTable schedule = (JTable) search(win, c -> c instanceof JTable);
    // 15 years of 12 payments gives 180 rows, indexed 0 to 179.
    assertEquals(180, schedule.getRowCount(), "15 years of monthly payments");
    String text = tableText(win);
    // 6% a year is 0.5% a month; 100000 × 0.005 / (1 − 1.005^−180) comes to about 843.86 a month.
    assertTrue(text.contains("843.86"), "the monthly payment");
    // Column 4 of the last row is the balance left; the pattern accepts a dot or a comma as the
    // decimal separator.
    assertTrue(String.valueOf(schedule.getValueAt(179, 4)).matches("0[.,]00"), "paid off at the end");
    onEdt(win::dispose);
    menu(frame.mainMenu.toolsNormalCalcAction);
    Window calc = window(FieldCalculator.class);
    // (2+3) is 5, times 4.5 is 22.5, which a label must show as "= 22.5".
    onEdt(() -> fields(calc).get(0).setText("(2+3)*4.5"));
    assertNotNull(search(calc, c -> c instanceof JLabel && "= 22.5".equals(((JLabel) c).getText())), "the calculator's figure");
    onEdt(calc::dispose);
  }

  @Test @Order(10)
  void addressBookEntriesAreAddedEditedAndRemoved() throws Exception {
    menu(frame.mainMenu.toolsAddressBookAction);
    Window win = window(AddressBookWin.class);
    // This click searches only the address book window; the entry window that New... opens is then
    // found by its class.
    click(win, "New...");
    Window entryWin = window(AddressBookEntryWindow.class);
    List<JTextComponent> f = fields(entryWin);
    // Field 0 is the name and field 2 the phone number; field 1 is left empty.
    onEdt(() -> { f.get(0).setText("Ann Example"); f.get(2).setText("555-0100"); });
    click("OK");
    click(win, "New...");
    List<JTextComponent> f2 = fields(window(AddressBookEntryWindow.class));
    onEdt(() -> f2.get(0).setText("Bob Example"));
    click("OK");
    // Both entries must be stored before the list is used, because the selections below go by
    // index.
    assertNotNull(waitFor(() -> book.getAddresses().getAllEntries().size() == 2 ? true : null), "the entries are added");
    assertEquals("555-0100", addressEntry("Ann Example").getPhoneNumber());
    JList<?> list = (JList<?>) search(win, c -> c instanceof JList);
    onEdt(() -> list.setSelectedIndex(0));                    // sorted by name: Ann first
    click(win, "Edit");
    // The edit window is found by class, and its name field by the current text.
    setText(window(AddressBookEntryWindow.class), "Ann Example", "Ann Sample");
    click("OK");
    assertNotNull(waitFor(() -> addressEntry("Ann Sample")), "the entry is edited");
    onEdt(() -> list.setSelectedIndex(1));
    // Index 1 is Bob, since Ann Sample still sorts first after the rename.
    click(win, "Delete");
    // Yes or OK, whichever confirmation button shows first.
    click("Yes", "OK");
    assertNotNull(waitFor(() -> addressEntry("Bob Example") == null ? true : null), "the entry is removed");
    assertEquals(1, book.getAddresses().getAllEntries().size());
    onEdt(() -> ((SecondaryDialog) win).goAway());

    // the transaction editor's address selector offers the book's entries
    AddressSelector selector = new AddressSelector(gui, book);
    // The selector is placed in a throwaway dialog owned by the frame, so it is showing when it
    // receives the click.
    JDialog host = new JDialog(frame);
    onEdt(() -> { host.add(selector); host.pack(); host.setVisible(true); });
    // A single click on the selector, posted without waiting, opens its list of entries.
    SwingUtilities.invokeLater(() -> selector.dispatchEvent(new MouseEvent(selector, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
    JLabel row = (JLabel) find(c -> c instanceof JLabel && c.isShowing() && "Ann Sample".equals(((JLabel) c).getText()), 5000);
    assertNotNull(row, "the selector lists the entry");
    // onEdt waits until the click on the entry's row has been handled, so getAddress is read after
    // it.
    onEdt(() -> row.dispatchEvent(new MouseEvent(row, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
    // The selector must return the same entry object that the address book holds.
    assertEquals(addressEntry("Ann Sample"), selector.getAddress());
    onEdt(host::dispose);
  }

  @Test @Order(11)
  void vatToolsAreOfferedOnlyWithTheVatSetting() throws Exception {
    // With the new book's settings both VAT commands start disabled.
    assertFalse(frame.mainMenu.toolsVATTxnsAction.isEnabled());
    assertFalse(frame.mainMenu.toolsExpensesVATEditorAction.isEnabled());
    // updateEnabledMenus is called after the setting so the actions' enabled state reflects it
    // before menu asserts it.
    onEdt(() -> { gui.getPreferences().setSetting("gen.use_vat", true); frame.mainMenu.updateEnabledMenus(); });
    menu(frame.mainMenu.toolsExpensesVATEditorAction);
    // window asserts each VAT window shows before it is disposed.
    window(VATConfigWindow.class).dispose();
    menu(frame.mainMenu.toolsVATTxnsAction);
    window(VATTxnsWindow.class).dispose();
    // The setting is switched back off, so the later tests run with VAT disabled.
    onEdt(() -> { gui.getPreferences().setSetting("gen.use_vat", false); frame.mainMenu.updateEnabledMenus(); });
  }

  @Test @Order(12)
  void preferencesAreSavedToConfigDictForTheNextStart() throws Exception {
    // The beep setting starts true, either stored so or falling back to the default of true passed
    // here.
    assertTrue(gui.getPreferences().getBoolSetting("beep_on_transaction_change", true));
    menu(frame.mainMenu.filePreferencesAction);
    Window win = window(PreferencesWindow.class);
    // The beep and proxy check boxes are found by their localized labels.
    AbstractButton beep = (AbstractButton) search(win, c -> c instanceof AbstractButton
        && gui.getStrings().beep_on_txn_change.equals(((AbstractButton) c).getText()));
    AbstractButton proxy = (AbstractButton) search(win, c -> c instanceof AbstractButton
        && gui.getStrings().use_proxy.equals(((AbstractButton) c).getText()));
    // The host and port fields are the components right after their labels in the proxy check
    // box's parent.
    JTextComponent host = fieldAfter(proxy.getParent(), gui.getStr("proxy_host"));
    JTextComponent port = fieldAfter(proxy.getParent(), gui.getStr("proxy_port"));
    onEdt(() -> { beep.setSelected(false); proxy.setSelected(true); host.setText("127.0.0.1"); port.setText("3128"); });
    // OK applies the changes; the https proxy system properties show they took effect in this JVM.
    click("OK");
    assertEquals("127.0.0.1", System.getProperty("https.proxyHost"), "the proxy setting is applied");
    assertEquals("3128", System.getProperty("https.proxyPort"));
    // config.dict sits under the temporary user.home set in start.
    File config = new File(home.toFile(), ".pelnovia/config.dict");
    StreamTable saved = new StreamTable();
    // StreamTable parses the saved text, and the value is compared as a string, so a stored
    // Boolean false or the text "false" both match.
    saved.readFrom(Files.readString(config.toPath()));
    assertEquals("false", String.valueOf(saved.get("beep_on_transaction_change")), "kept in config.dict");
    assertFalse(gui.getPreferences().getBoolSetting("beep_on_transaction_change", true));
  }

  @Test @Order(13)
  void chosenThemeIsAppliedAndKept() throws Exception {
    menu(frame.mainMenu.filePreferencesAction);
    Window win = window(PreferencesWindow.class);
    @SuppressWarnings("unchecked")
    JComboBox<ThemeInfo> themes = (JComboBox<ThemeInfo>) search(win, c -> c instanceof JComboBox
        && ((JComboBox<?>) c).getItemAt(0) instanceof ThemeInfo);
    // The themes combo is the one whose first item is a ThemeInfo; the theme is picked by its ID,
    // and the last match wins.
    ThemeInfo dark = null;
    for (int i = 0; i < themes.getItemCount(); i++) {
      if ("solarized_dark".equals(themes.getItemAt(i).getThemeID())) dark = themes.getItemAt(i);
    }
    assertNotNull(dark, "the theme list offers Solarized Dark");
    // Copied into an effectively final local so the lambda can capture it.
    ThemeInfo chosen = dark;
    onEdt(() -> themes.setSelectedItem(chosen));
    click("OK");
    // The theme is applied after OK, so the current theme is polled.
    assertNotNull(waitFor(() -> gui.getCurrentTheme() != null && "solarized_dark".equals(gui.getCurrentTheme().getThemeID()) ? true : null));
    assertEquals("solarized_dark", gui.getPreferences().getSetting("gui.current_theme", null));
    Properties props = new Properties();
    // The expected colour comes from the theme's own properties resource on the classpath, so the
    // check follows that file rather than a fixed value.
    props.load(getClass().getResourceAsStream("/themes/solarized_dark.properties"));
    Color darkBackground = Color.decode(props.getProperty("color.defaultBackground"));
    // The defaultBackground in use must equal that file's value.
    assertEquals(darkBackground, gui.getColors().defaultBackground, "its colours are in use");

    // Customize... copies the chosen theme into the custom theme file (listed from the next start)
    menu(frame.mainMenu.filePreferencesAction);
    Window again = window(PreferencesWindow.class);
    AbstractButton customize = (AbstractButton) search(again, c -> c instanceof AbstractButton
        && gui.getStr("customize_theme").equals(((AbstractButton) c).getText()));
    // The button can sit on a tab that is not selected, so the tab holding it is found and
    // selected before the click.
    JTabbedPane tabs = (JTabbedPane) SwingUtilities.getAncestorOfClass(JTabbedPane.class, customize);
    onEdt(() -> {                                             // its tab
      for (int i = 0; i < tabs.getTabCount(); i++) if (SwingUtilities.isDescendingFrom(customize, tabs.getComponentAt(i))) tabs.setSelectedIndex(i);
    });
    click(again, gui.getStr("customize_theme"));
    // The theme editor is an OKButtonWindow containing an EditThemePanel, waited for up to ten
    // seconds.
    Window edit = (Window) find(c -> c instanceof OKButtonWindow && c.isShowing()
        && search(c, x -> x instanceof EditThemePanel) != null, 10000);
    assertNotNull(edit, "the theme editor");
    // OK on the editor, then OK on the preferences, writes the custom theme file.
    click(edit, "OK");
    click(again, "OK");
    Properties custom = new Properties();
    custom.load(Files.newBufferedReader(new File(home.toFile(), ".pelnovia/custom_theme.properties").toPath()));
    // The copied theme keeps the chosen background, and the colours in use stay the same.
    assertEquals(darkBackground, Color.decode(custom.getProperty("color.defaultBackground")), "written to custom_theme.properties");
    assertEquals(darkBackground, gui.getColors().defaultBackground);
  }

  @Test @Order(14)
  void viewMenuSwitchesDashboardSidebarAndOpensANewWindow() throws Exception {
    // The dashboard choice is stored at once as the preference value networth.
    menu(frame.mainMenu.viewDBNetWorth);
    assertEquals("networth", gui.getPreferences().getSetting("gui.dashboard.item", null));
    // The toggle is asynchronous: the hiding is polled, and the command must be enabled again
    // before the second toggle because menu asserts that.
    menu(frame.mainMenu.toggleSourceListAction);
    assertNotNull(waitFor(() -> frame.getMainPanel().isSourceListVisible() ? null : true), "the sidebar hides");
    waitFor(() -> frame.mainMenu.toggleSourceListAction.isEnabled() ? true : null);
    menu(frame.mainMenu.toggleSourceListAction);
    assertNotNull(waitFor(() -> frame.getMainPanel().isSourceListVisible() ? true : null), "and shows again");
    Account checking = account("Checking");
    onEdt(() -> frame.selectAccount(checking));
    menu(frame.mainMenu.viewHomeAction);
    // Home selects the root account even though Checking was selected just before.
    assertNotNull(waitFor(() -> frame.getSelectedAccount() == book.getRootAccount() ? true : null), "home shows the book");
    assertNotNull(find(c -> c instanceof AccountRow && c.isShowing() && SwingUtilities.getWindowAncestor(c) == frame, 5000),
        "the home page's accounts view lists the accounts");
    // an account removed from the sidebar (as its context menu does) is added back with the sidebar's "+"
    Account savings = account("Savings");
    // Clearing the flag and firing a preferences update must make the sidebar drop Savings, which
    // the next line polls for.
    onEdt(() -> { savings.setShowInSidebar(false); gui.getPreferences().firePreferencesUpdated(); });
    assertNotNull(waitFor(() -> sidebarNames().contains("Savings") ? null : true), "removed from the sidebar");
    Component around = find(c -> c instanceof JTree && c.isShowing() && SwingUtilities.getWindowAncestor(c) == frame, 5000);
    PlainButton add = null;                                   // the button nearest the sidebar's tree
    // Walks up from the tree one parent at a time and searches each ancestor's subtree for a
    // showing PlainButton, so the first one found is the nearest; a null ancestor ends the loop.
    while (add == null && around != null) {
      around = around.getParent();
      add = (PlainButton) search(around, c -> c instanceof PlainButton && c.isShowing());
    }
    PlainButton plus = add;
    SwingUtilities.invokeLater(plus::doClick);
    Window addDlg = window(AddRemoveSideBarDialog.class);
    // The candidates list is the first JList with at least one item.
    JList<?> candidates = (JList<?>) search(addDlg, c -> c instanceof JList && ((JList<?>) c).getModel().getSize() > 0);
    assertNotNull(candidates, "the dialog offers the hidden account");
    onEdt(() -> {
      for (int i = 0; i < candidates.getModel().getSize(); i++) {
        // Entries are matched on their trimmed text, so leading spaces in the list do not stop the
        // match.
        if (String.valueOf(candidates.getModel().getElementAt(i)).trim().startsWith("Savings")) candidates.setSelectedIndex(i);
      }
    });
    click(addDlg, gui.getStr("add"));
    assertNotNull(waitFor(() -> sidebarNames().contains("Savings") ? true : null), "the sidebar lists it again");

    // New Window opens a second MainFrame; the frame count is polled, then that frame is closed so
    // later searches meet only one.
    menu(frame.mainMenu.fileNewWindowAction);
    assertNotNull(waitFor(() -> gui.getMainFrameCount() == 2 ? true : null), "a second main window");
    MainFrame other = (MainFrame) find(c -> c instanceof MainFrame && c != frame && c.isShowing(), 5000);
    onEdt(() -> other.goAway());
  }

  @Test @Order(15)
  void helpMenuShowsTheConsoleLogAndAbout() throws Exception {
    menu(frame.mainMenu.helpConsoleAction);
    // The console window's JTextArea holds the log.
    Window console = window(ConsoleWindow.class);
    JTextArea log = (JTextArea) search(console, c -> c instanceof JTextArea);
    // Polled, since the log text may arrive after the window opens.
    assertNotNull(waitFor(() -> log.getText().contains("JVM status") ? true : null), "the console shows errlog.txt");
    onEdt(() -> ((SecondaryFrame) console).goAway());
    menu(frame.mainMenu.helpAboutAction);
    Window about = window(AboutWindow.class);
    // The version label is matched on its ending text only.
    assertNotNull(search(about, c -> c instanceof JLabel && String.valueOf(((JLabel) c).getText()).endsWith("2024.4 (5253)")), "the version");
    // The program runs unregistered because start only accepted the licence.
    assertNotNull(search(about, c -> c instanceof JLabel && gui.getStr("unregistered").equals(((JLabel) c).getText())), "runs unregistered");
    onEdt(about::dispose);
  }

  @Test @Order(16)
  void fileOpenReopensTheFirstBookWithWhatWasKept() throws Exception {
    // The first book's folder and name are captured before a second book replaces it as current.
    File first = book.getRootFolder();
    String firstName = book.getName();
    menu(frame.mainMenu.fileNewAction);
    MainFrame second = null;
    // Same loop as the wizard test, except a window only counts once the current book is no longer
    // the first one.
    for (int i = 0; i < 8 && second == null; i++) {
      click("Next", "Done");
      second = (MainFrame) find(c -> c instanceof MainFrame && c.isShowing() && gui.getCurrentBook() != book, 2000);
    }
    assertNotNull(second, "a second book is made and shown");
    assertFalse(first.equals(gui.getCurrentBook().getRootFolder()));
    // Kept for the welcome window test at Order 30.
    secondBook = gui.getCurrentBook().getRootFolder();
    frame = second;
    // menuItem searches the whole menu bar depth first for an enabled item whose action opens a
    // file and whose text is the first book's name.
    JMenuItem item = (JMenuItem) menuItem(frame.getJMenuBar(), m -> m.getAction() instanceof OpenFileAction && m.isEnabled()
        && firstName.equals(m.getText()));
    assertNotNull(item, "File › Open lists the first book");
    SwingUtilities.invokeLater(item::doClick);
    assertNotNull(waitFor(() -> first.equals(gui.getCurrentBook().getRootFolder()) ? true : null), "it is open again");
    // book and frame must both be switched back because the helpers read them; frame becomes the
    // showing MainFrame other than the second book's.
    book = gui.getCurrentBook();
    MainFrame secondFrame = second;
    frame = (MainFrame) find(c -> c instanceof MainFrame && c.isShowing() && c != secondFrame, 5000);
    // Reopened, the book must still hold the earlier tests' work: the 250.00 adjustment, the
    // edited entry and the added currency.
    assertEquals(25000, account("Holiday").getBalance(), "the account and its adjusted balance were kept");
    assertNotNull(addressEntry("Ann Sample"), "the address book entry was kept");
    assertNotNull(book.getCurrencies().getCurrencyByIDString("XTS"), "the currency was kept");
  }

  @Test @Order(17)
  void changingOnlyALoansPointsMovesItsStartBalance() throws Exception {
    // The loan account is made in the model and synced, without the UI.
    Account loan = Legacy.makeAccount(book, Account.AccountType.LOAN, "Car loan", book.getCurrencies().getBaseType(), book.getRootAccount());
    loan.setInitialPrincipal(1000000);                        // 10,000.00 lent at 1.5 points
    loan.setPoints(1.5);
    // The start balance is minus the points on the principal: 1.5% of 1,000,000 hundredths is
    // 15,000, that is -150.00.
    loan.setStartBalance(-15000);
    loan.syncItem();
    // A transaction from Checking with one split of -1,000,000 hundredths to the loan carries the
    // amount lent.
    ParentTxn xfr = ParentTxn.makeParentTxn(book, 20260105, 20260105, 0, "", account("Checking"), "Car loan", "", -1, AbstractTxn.STATUS_UNRECONCILED);
    xfr.addSplit(SplitTxn.makeSplitTxn(xfr, -1000000, -1000000, 1.0, loan, "Car loan", -1, AbstractTxn.STATUS_UNRECONCILED));
    xfr.syncItem();
    // That split becomes the loan's initial transfer, set before the edit below.
    loan.setInitialTransfer(xfr.getSplit(0));
    onEdt(() -> frame.selectAccount(loan));
    menu(frame.mainMenu.acctEditAction);
    // Only the points change, 1.5 to 2.5; the field is found by its text.
    setText("1.5", "2.5");
    click("OK");
    click("No");                                              // no payment reminder
    // 2.5% of 1,000,000 hundredths is 25,000, so the start balance must move to -25000.
    assertNotNull(waitFor(() -> loan.getStartBalance() == -25000 ? true : null), "start balance " + loan.getStartBalance());
  }

  @Test @Order(18)
  void aCheckNumberEntryStillBeingTypedIsSaved() throws Exception {
    // Filled by saveEdits on the EDT and read on the test thread; invokeAndWait makes the read
    // come after the fill.
    CheckNumSettings saved = new CheckNumSettings();
    onEdt(() -> {
      CheckNumbersEditor editor = new CheckNumbersEditor(gui, account("Checking"));
      // The action is fetched from the editor's action map by its key and run directly with a null
      // event.
      editor.getActionMap().get("add_checknum").actionPerformed(null);   // a new entry, opened for typing
      JTable list = (JTable) search(editor, c -> c instanceof JTable);
      ((JTextComponent) list.getEditorComponent()).setText("Fee");
      editor.saveEdits(saved);                                // OK while the entry is still being typed
    });
    // The typed text must appear although the cell editor was never stopped.
    assertTrue(saved.getPopupStrings().contains("Fee"), String.valueOf(saved.getPopupStrings()));
  }

  @Test @Order(19)
  void extraPrincipalBeyondTheBalanceStillPaysTheLoanOff() throws Exception {
    menu(frame.mainMenu.toolsLoanCalcAction);
    Window win = window(LoanToolsWin.class);
    List<JTextComponent> f = fields(win);
    onEdt(() -> { f.get(0).setText("100000.00"); f.get(1).setText("6"); });
    JComboBox<?> years = (JComboBox<?>) search(win, c -> c instanceof JComboBox && ((JComboBox<?>) c).getItemCount() == 45);
    onEdt(() -> years.setSelectedItem("15"));
    JTable schedule = (JTable) search(win, c -> c instanceof JTable);
    onEdt(() -> {                                             // 1,000.00 extra on the second-last payment
      // Row 178 is the 179th payment, one before the last; column 3 holds the extra principal.
      schedule.editCellAt(178, 3);
      ((JTextComponent) schedule.getEditorComponent()).setText("1000.00");
      // Stopping the cell editor commits the value to the schedule.
      schedule.getCellEditor().stopCellEditing();
    });
    // The regular payment plus 1,000.00 exceeds what is still owed, and the balance must still
    // read zero on that row.
    assertTrue(String.valueOf(schedule.getValueAt(178, 4)).matches("0[.,]00"), "paid off: " + schedule.getValueAt(178, 4));
    onEdt(win::dispose);
  }

  @Test @Order(20)
  void newCategoryGoesUnderACategoryOfItsTypeElseUnderTheRoot() throws Exception {
    // Auto is expected to exist as an expense category in the new book.
    Account auto = account("Auto");
    Account.AccountType[] categoryTypes = {Account.AccountType.EXPENSE, Account.AccountType.INCOME};
    // createAccount shows modal dialogs, so it is queued with invokeLater and answered with
    // clicks.
    SwingUtilities.invokeLater(() -> gui.createAccount(auto, categoryTypes, frame));
    click("Next >");                                          // expense is chosen first
    setText(gui.getStrings().new_category_name, "Tyres");
    click("OK");
    // With Auto as the context, the new expense category becomes its child.
    assertEquals(auto, waitFor(() -> account("Tyres")).getParentAccount());
    // Checking is not a category, so the new category must go under the root.
    SwingUtilities.invokeLater(() -> gui.createAccount(account("Checking"), categoryTypes, frame));
    click("Next >");
    setText(gui.getStrings().new_category_name, "Gifts");
    click("OK");
    assertEquals(book.getRootAccount(), waitFor(() -> account("Gifts")).getParentAccount());
  }

  @Test @Order(21)
  void anAccountInUseIsDeletedOnlyAfterTheConfirmationWordIsTypedAndASecurityInUseNotAtAll() throws Exception {
    Account checking = account("Checking");
    // A transaction in Checking with one split of 50000 hundredths to the Rent category puts
    // Checking in use.
    ParentTxn txn = ParentTxn.makeParentTxn(book, 20260105, 20260105, 0, "", checking, "Rent", "", -1, AbstractTxn.STATUS_UNRECONCILED);
    txn.addSplit(SplitTxn.makeSplitTxn(txn, 50000, 50000, 1.0, account("Rent"), "Rent", -1, AbstractTxn.STATUS_UNRECONCILED));
    txn.syncItem();
    onEdt(() -> frame.selectAccount(checking));
    menu(frame.mainMenu.acctDeleteAction);
    // For an account in use, delete asks for a typed confirmation word in a ConfirmDeleteDialog.
    Window confirm = window(ConfirmDeleteDialog.class);
    // A wrong word first: the dialog must show an error and stay open.
    onEdt(() -> fields(confirm).get(0).setText("no"));
    click(confirm, "OK");
    Window error = (Window) find(c -> c instanceof JDialog && c.isShowing() && search(c, x -> x instanceof JOptionPane) != null, 5000);
    assertNotNull(error, "the word does not match: an error");
    click(error, "OK");
    assertTrue(confirm.isShowing(), "and the dialog stays");
    // The localized confirmation word is then typed, and OK deletes.
    onEdt(() -> fields(confirm).get(0).setText(gui.getStr("confirm_yes")));
    click(confirm, "OK");
    assertNotNull(waitFor(() -> account("Checking") == null ? true : null), "the account is deleted");
    // Deleting Checking also removes its transaction, so none is left for Rent.
    assertEquals(0, book.getTransactionSet().getTransactionsForAccount(account("Rent")).getSize(), "with its transaction");

    // a security account in use is not deleted at all
    Account broker = Legacy.makeAccount(book, Account.AccountType.INVESTMENT, "Broker", book.getCurrencies().getBaseType(), book.getRootAccount());
    broker.syncItem();
    // The security account holds the XSEC security added in the currency test and sits under the
    // investment account.
    Account shares = Legacy.makeAccount(book, Account.AccountType.SECURITY, "Example shares", book.getCurrencies().getCurrencyByIDString("XSEC"), broker);
    shares.syncItem();
    ParentTxn buy = ParentTxn.makeParentTxn(book, 20260105, 20260105, 0, "", broker, "Buy", "", -1, AbstractTxn.STATUS_UNRECONCILED);
    // The split's two amounts are tied by the rate: 25000 × 0.04 = 1000.
    buy.addSplit(SplitTxn.makeSplitTxn(buy, 25000, 1000, 0.04, shares, "Buy", -1, AbstractTxn.STATUS_UNRECONCILED));
    buy.syncItem();
    // Queued with invokeLater because the refusal is modal.
    SwingUtilities.invokeLater(() -> gui.deleteAccount(shares, frame));
    Window refusal = (Window) find(c -> c instanceof JDialog && c.isShowing() && search(c, x -> x instanceof JTextComponent
        && gui.getStrings().cant_delete_nonempty_acct.equals(((JTextComponent) x).getText())) != null, 5000);
    assertNotNull(refusal, "refused with a message");
    click(refusal, "OK");
    // After the refusal, shares must still be among the broker's sub-accounts.
    assertTrue(broker.getSubAccounts().contains(shares), "the security account stays");
  }

  @Test @Order(22)
  void aBackupPickedInTheRestoreListThenCancelledIsNotRestored() throws Exception {
    // A backups folder with one archive file named after the book, holding plain text.
    File backups = Files.createDirectories(home.resolve("backups")).toFile();
    Files.writeString(new File(backups, book.getName() + ".2026-01-05.moneydancearchive").toPath(), "old");
    // The backup location points here, so the restore list has that file at index 0.
    gui.getPreferences().setSetting("backup.location", backups.getAbsolutePath());
    AtomicReference<List<File>> restored = new AtomicReference<>();
    // showRestoreFromBackupOptions blocks in its window, so it runs through invokeLater; wrapping
    // its result in a singleton list hands waitFor a non-null value even when the result is null.
    SwingUtilities.invokeLater(() -> restored.set(java.util.Collections.singletonList(gui.showRestoreFromBackupOptions(book))));
    Window win = window(RestoreBackupWindow.class);
    onEdt(() -> ((JList<?>) search(win, c -> c instanceof JList)).setSelectedIndex(0));
    click(win, 0);                                            // Cancel
    // The wrapper arrives once the window closes, and its single element must be null, meaning
    // nothing was restored.
    assertNull(waitFor(restored::get).get(0), "nothing to restore");
  }

  @Test @Order(23)
  void untickingTheBackupLocationKeepsTheStoredFolder() throws Exception {
    String folder = home.resolve("backups").toString();
    gui.getPreferences().setSetting("backup.location", folder);
    gui.getPreferences().setSetting("backup.location_selected", true);
    // A daily backup option with a selected location sets the state the preferences window opens
    // with.
    gui.getPreferences().setBackupOption(BackupOption.daily);
    menu(frame.mainMenu.filePreferencesAction);
    Window win = window(PreferencesWindow.class);
    AbstractButton location = (AbstractButton) search(win, c -> c instanceof AbstractButton
        && gui.getStrings().p_bkup_s_l.equals(((AbstractButton) c).getText()));
    // The location check box starts ticked, so one click unticks it.
    onEdt(location::doClick);
    click(win, "OK");
    assertFalse(gui.getPreferences().getBoolSetting("backup.location_selected", true));
    // The stored folder survives the untick; only the selected flag changes.
    assertEquals(folder, gui.getPreferences().getSetting("backup.location", null));
  }

  @Test @Order(24)
  void aCalendarActivatedBeforeItsPanelIsBuiltStillListensToReminders() throws Exception {
    AccountBook current = gui.getCurrentBook();
    // A fresh view built on the gui and the current book, not the one on the home page.
    CalendarView view = new CalendarView(gui);
    onEdt(() -> {
      view.setActive(true);            // the home page activates the view, then shows it
      view.getGUIView(current);
      // Activated again once the panel exists; the check below needs the calendar built by
      // getGUIView to be registered.
      view.setActive(true);
    });
    // Private fields are read by reflection: the view's calendar and the reminders object's
    // listener list.
    java.lang.reflect.Field calendar = CalendarView.class.getDeclaredField("calendar");
    java.lang.reflect.Field listeners = current.getReminders().getClass().getDeclaredField("listeners");
    calendar.setAccessible(true);
    listeners.setAccessible(true);
    assertTrue(((List<?>) listeners.get(current.getReminders())).contains(calendar.get(view)), "the calendar hears of reminder changes");
    // reset runs on the EDT once the check is done.
    onEdt(view::reset);
  }

  @Test @Order(25)
  void onceTheBackupLocationIsUntickedTheRestoreListShowsTheDefaultFolder() throws Exception {
    gui.getPreferences().setSetting("backup.location_selected", false);   // the old folder stays stored
    // ensureDirectoryExists returns the default backup folder, and a new archive named after the
    // book is written into it.
    File archive = new File(FileUtils.ensureDirectoryExists(FileUtils.getDefaultBackupDir()), book.getName() + ".2026-02-01.moneydancearchive");
    Files.writeString(archive.toPath(), "new");
    AtomicReference<RestoreBackupWindow> win = new AtomicReference<>();
    // The window is built on the EDT and read only after invokeAndWait has returned.
    onEdt(() -> win.set(new RestoreBackupWindow(gui, book)));
    JList<?> list = (JList<?>) search(win.get(), c -> c instanceof JList);
    List<File> listed = new ArrayList<>();
    // Each list element is cast to BackupFileInfo and its file collected.
    for (int i = 0; i < list.getModel().getSize(); i++) listed.add(((RestoreBackupWindow.BackupFileInfo) list.getModel().getElementAt(i)).file);
    onEdt(win.get()::dispose);
    assertTrue(listed.contains(archive), "the backups now written to the default folder are listed: " + listed);
  }

  @Test @Order(26)
  void onceTheBackupLocationIsUntickedOpenBackupStartsInTheDefaultFolder() throws Exception {
    gui.getPreferences().setSetting("backup.location_selected", false);
    // The last-browsed and last-saved paths are cleared, leaving no remembered path for the
    // chooser.
    gui.getPreferences().setSetting("backup.last_browsed", (String) null);
    gui.getPreferences().setSetting("backup.last_saved", (String) null);
    File folder = FileUtils.ensureDirectoryExists(FileUtils.getDefaultBackupDir());
    // openBackup shows a modal file dialog, hence invokeLater.
    SwingUtilities.invokeLater(() -> gui.openBackup(frame));
    java.awt.FileDialog chooser = (java.awt.FileDialog) find(c -> c instanceof java.awt.FileDialog && c.isShowing(), 10000);
    assertNotNull(chooser, "the backup chooser shows");
    String dir = chooser.getDirectory();
    onEdt(() -> chooser.setVisible(false));
    // Both sides are made absolute, so a relative directory string still compares equal.
    assertEquals(folder.getAbsoluteFile(), new File(dir).getAbsoluteFile());
  }

  @Test @Order(30)
  void welcomeWindowListsTheRecentBooksAndOpensOneWithADoubleClick() throws Exception {
    // The welcome window is reopened from the menu while a book is open.
    menu(frame.mainMenu.showWelcomeScreenAction);
    Window welcome = window(WelcomeWindow.class);
    // The recent-books list is the JList whose first element is an AccountBook.
    JList<?> books = (JList<?>) search(welcome, c -> c instanceof JList && ((JList<?>) c).getModel().getSize() > 0
        && ((JList<?>) c).getModel().getElementAt(0) instanceof AccountBook);
    assertNotNull(books, "the recent books");
    int row = -1;
    for (int i = 0; i < books.getModel().getSize(); i++) {
      // Matched by root folder, the last match winning; row stays -1 when the second book is
      // missing.
      if (secondBook.equals(((AccountBook) books.getModel().getElementAt(i)).getRootFolder())) row = i;
    }
    assertTrue(row >= 0, "the second book is listed");
    // The events are aimed 5 pixels into the row's cell so they land on that row.
    java.awt.Rectangle cell = books.getCellBounds(row, row);
    SwingUtilities.invokeLater(() -> {
      // clickCount 2 on both press and release makes the list see a double click.
      books.dispatchEvent(new MouseEvent(books, MouseEvent.MOUSE_PRESSED, 0, 0, cell.x + 5, cell.y + 5, 2, false));
      books.dispatchEvent(new MouseEvent(books, MouseEvent.MOUSE_RELEASED, 0, 0, cell.x + 5, cell.y + 5, 2, false));
    });
    // The switch is seen through gui.getCurrentBook, polled for about ten seconds.
    assertNotNull(waitFor(() -> secondBook.equals(gui.getCurrentBook().getRootFolder()) ? true : null), "it is opened");
  }

  @Test @Order(31)
  void aQuestionClosedWithTheWindowButtonIsANo() throws Exception {
    AtomicReference<Boolean> answer = new AtomicReference<>();
    // askQuestion blocks in a modal option pane, so its answer is stored in an AtomicReference
    // when it returns.
    SwingUtilities.invokeLater(() -> answer.set(gui.askQuestion("Overwrite the file?")));
    // The option pane's window is its nearest Window ancestor.
    Window question = SwingUtilities.getWindowAncestor(find(c -> c instanceof JOptionPane && c.isShowing(), 10000));
    // WINDOW_CLOSING is the event the title-bar close button sends.
    onEdt(() -> question.dispatchEvent(new java.awt.event.WindowEvent(question, java.awt.event.WindowEvent.WINDOW_CLOSING)));
    // Boolean.FALSE means closing counts as No; a null answer would make waitFor time out and this
    // assertion fail.
    assertEquals(Boolean.FALSE, waitFor(answer::get));
  }

  /**
   * First entry whose name equals this one, or null; tests pass it to waitFor, where null means
   * keep polling.
   */
  private AddressBookEntry addressEntry(String name) {
    for (AddressBookEntry e : book.getAddresses().getAllEntries()) if (name.equals(e.getName())) return e;
    return null;
  }

  /**
   * A test on one menu item, used by menuItem.
   */
  private interface ItemCheck { boolean test(JMenuItem m); }

  /**
   * Depth first over the menu tree, each element tested before its sub-elements, so the first
   * match in menu order is returned, or null if none.
   */
  private static JMenuItem menuItem(MenuElement menu, ItemCheck check) {
    for (MenuElement e : menu.getSubElements()) {
      if (e instanceof JMenuItem && check.test((JMenuItem) e)) return (JMenuItem) e;
      JMenuItem r = menuItem(e, check);
      if (r != null) return r;
    }
    return null;
  }

  /**
   * First account with this exact name among the current book field's acct items, or null.
   */
  private Account account(String name) {
    for (Object o : book.getItemsWithType("acct")) {
      if (name.equals(((Account) o).getAccountName())) return (Account) o;
    }
    return null;
  }

  /**
   * Finds the frame's sidebar tree, waiting up to five seconds, then copies its node texts on the
   * EDT; with no tree showing, the lambda fails on the null tree.
   */
  private List<String> sidebarNames() throws Exception {
    JTree sidebar = (JTree) find(c -> c instanceof JTree && c.isShowing() && SwingUtilities.getWindowAncestor(c) == frame, 5000);
    List<String> shown = new ArrayList<>();
    onEdt(() -> collect(sidebar.getModel(), sidebar.getModel().getRoot(), shown));
    return shown;
  }

  /**
   * Preorder walk of the model: only SBTreeNode nodes add text, and every node's children are
   * still visited.
   */
  private static void collect(TreeModel model, Object node, List<String> out) {
    if (node instanceof SBTreeNode) out.add(((SBTreeNode) node).getText());
    for (int i = 0; i < model.getChildCount(node); i++) collect(model, model.getChild(node, i), out);
  }

  /**
   * First showing window of the type within ten seconds; the assertion fails the test otherwise.
   */
  private static Window window(Class<? extends Window> type) throws Exception {
    Window w = (Window) find(c -> type.isInstance(c) && c.isShowing(), 10000);
    assertNotNull(w, type.getSimpleName() + " shows");
    return w;
  }

  /**
   * Each showing window of the type is cast to SecondaryFrame for goAway, so the type must be one.
   */
  private static void closeAll(Class<? extends Window> type) throws Exception {
    onEdt(() -> { for (Window w : Window.getWindows()) if (type.isInstance(w) && w.isShowing()) ((SecondaryFrame) w).goAway(); });
  }

  /** The text field placed after the label that starts with this text. */
  private static JTextComponent fieldAfter(Container panel, String label) {
    // Only direct children are compared, and the field must come right after its label; a label
    // placed last matches nothing, and a following non-text component fails the cast.
    Component[] parts = panel.getComponents();
    for (int i = 0; i + 1 < parts.length; i++) {
      if (parts[i] instanceof JLabel && ((JLabel) parts[i]).getText().startsWith(label)) return (JTextComponent) parts[i + 1];
    }
    return null;
  }

  /** The editable text fields of a window, in their order. */
  private static List<JTextComponent> fields(Window w) {
    List<JTextComponent> out = new ArrayList<>();
    // The check always returns false, so search visits every component and the collection happens
    // as a side effect, in depth-first order.
    search(w, c -> { if (c instanceof JTextComponent && c.isShowing() && ((JTextComponent) c).isEditable()) out.add((JTextComponent) c); return false; });
    return out;
  }

  /** The cell texts of the tables in the first showing window of this type. */
  private static String tableText(Class<? extends Window> type) throws Exception {
    // window waits up to ten seconds for the first showing window of the type.
    return tableText(window(type));
  }

  /**
   * Read on the EDT, the thread Swing components are meant to be used from; each cell value and
   * each text component's text is followed by a bar.
   */
  private static String tableText(Component w) throws Exception {
    StringBuilder sb = new StringBuilder();
    onEdt(() -> search(w, c -> {
      if (c instanceof JTable) {
        JTable t = (JTable) c;
        for (int r = 0; r < t.getRowCount(); r++) for (int k = 0; k < t.getColumnCount(); k++) sb.append(t.getValueAt(r, k)).append('|');
      } else if (c instanceof JTextComponent) {
        sb.append(((JTextComponent) c).getText()).append('|');
      }
      return false;
    }));
    return sb.toString();
  }

  /** Clicks the n-th button of a window that runs an action (scroll bar arrows left out). */
  private static void click(Window w, int n) throws Exception {
    // Only buttons with an Action count, which leaves out the scroll bar arrows; n is the position
    // in depth-first order, and a too-large n throws IndexOutOfBoundsException.
    List<AbstractButton> buttons = new ArrayList<>();
    search(w, c -> { if (c instanceof AbstractButton && c.isShowing() && ((AbstractButton) c).getAction() != null) buttons.add((AbstractButton) c); return false; });
    // The click is queued, and the 500 ms sleep gives any window it opens time to appear.
    SwingUtilities.invokeLater(buttons.get(n)::doClick);
    Thread.sleep(500);
  }

  private static void click(Window w, String text) throws Exception {
    // Unlike the global click, this looks once in one window and does not wait.
    AbstractButton b = (AbstractButton) search(w, c -> c instanceof AbstractButton && c.isShowing() && c.isEnabled()
        && text.equals(((AbstractButton) c).getText()));
    assertNotNull(b, text);
    SwingUtilities.invokeLater(b::doClick);
    Thread.sleep(500);
  }

  private static void setText(Window w, String old, String text) throws Exception {
    // Looks once, in this window only, for an editable field holding exactly old.
    JTextComponent f = (JTextComponent) search(w, c -> c instanceof JTextComponent && c.isShowing()
        && ((JTextComponent) c).isEditable() && old.equals(((JTextComponent) c).getText()));
    assertNotNull(f, "a field holding " + old);
    onEdt(() -> f.setText(text));
  }

  /** Runs a menu command as its menu item does, once the menu has it enabled. */
  private static void menu(MDAction action) throws Exception {
    // Fails at once instead of running a disabled command.
    assertTrue(action.isEnabled(), action.getCommand() + " is enabled");
    // The action is called directly with an event carrying its command, as its menu item would,
    // and queued so a modal dialog it opens does not block the test.
    SwingUtilities.invokeLater(() -> action.actionPerformed(new ActionEvent(action, ActionEvent.ACTION_PERFORMED, action.getCommand())));
    Thread.sleep(300);
  }

  /** Types into the showing text field that holds this text. */
  private static void setText(String old, String text) throws Exception {
    // Searches every window for up to ten seconds.
    JTextComponent f = (JTextComponent) find(c -> c instanceof JTextComponent && c.isShowing()
        && ((JTextComponent) c).isEditable() && old.equals(((JTextComponent) c).getText()), 10000);
    assertNotNull(f, "a field holding " + old);
    onEdt(() -> f.setText(text));
  }

  /** Clicks the showing, enabled button with one of these texts once it appears. */
  private static void click(String... texts) throws Exception {
    // Any of the texts may match; String.valueOf turns a null button text into "null" so the
    // contains check works.
    List<String> wanted = List.of(texts);
    AbstractButton b = (AbstractButton) find(c -> c instanceof AbstractButton && c.isShowing() && c.isEnabled()
        && wanted.contains(String.valueOf(((AbstractButton) c).getText())), 20000);
    // When no button appears within 20 seconds, the texts of all showing buttons are gathered in a
    // single pass (timeout 0, check always false) for the failure message.
    if (b == null) {
      List<String> seen = new ArrayList<>();
      find(c -> { if (c instanceof AbstractButton && c.isShowing()) seen.add(((AbstractButton) c).getText()); return false; }, 0);
      // b is null here, so this assertion always fails, naming the wanted and the seen texts.
      assertNotNull(b, "button " + wanted + " among " + seen);
    }
    SwingUtilities.invokeLater(b::doClick);
    Thread.sleep(500);
  }

  /**
   * A component condition used by find and search.
   */
  private interface Check { boolean test(Component c); }
  /**
   * A value source that may throw; waitFor treats null as not yet.
   */
  private interface Source<T> { T get() throws Exception; }

  /**
   * Up to 50 tries 200 ms apart, about ten seconds; returns the first non-null value, or null when
   * time runs out.
   */
  private static <T> T waitFor(Source<T> s) throws Exception {
    for (int i = 0; i < 50; i++) {
      T o = s.get();
      if (o != null) return o;
      Thread.sleep(200);
    }
    return null;
  }

  /**
   * A do-while loop, so a timeout of 0 still makes exactly one pass.
   */
  private static Component find(Check check, long timeoutMillis) throws Exception {
    long end = System.currentTimeMillis() + timeoutMillis;
    do {
      AtomicReference<Component> found = new AtomicReference<>();
      // Windows and their trees are walked on the EDT; the first window in Window.getWindows order
      // that holds a match wins.
      onEdt(() -> {
        for (Window w : Window.getWindows()) {
          Component c = search(w, check);
          if (c != null) { found.set(c); return; }
        }
      });
      if (found.get() != null) return found.get();
      Thread.sleep(200);
    } while (System.currentTimeMillis() < end);
    return null;
  }

  /**
   * Preorder depth first: the component is tested before its children, so a matching container
   * stops the descent.
   */
  private static Component search(Component c, Check check) {
    if (check.test(c)) return c;
    if (c instanceof Container) {
      for (Component child : ((Container) c).getComponents()) {
        Component r = search(child, check);
        if (r != null) return r;
      }
    }
    return null;
  }

  /**
   * invokeAndWait blocks until r has run on the EDT, so what r writes is visible to the caller
   * afterwards; it must not be called from the EDT itself, and an exception from r comes back
   * wrapped in an InvocationTargetException.
   */
  private static void onEdt(Runnable r) throws Exception {
    SwingUtilities.invokeAndWait(r);
  }
}
