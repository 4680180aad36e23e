/*
 * Starts the whole program on a daemon thread, pointed at a VendorStandIn that serves an extension
 * catalogue over HTTP on a local port, and answers its start-up dialogs. It then opens a book
 * created inside a folder named Dropbox, which brings up the move-to-local prompt. The tests drive
 * real windows by polling: find and findWindow wait about thirty seconds for a showing window that
 * passes a predicate, search walks its components depth first, and click presses an enabled,
 * showing button by its text on the event thread and then pauses. The static fields are set once
 * and shared, so every test runs against the same program, book and catalogue folder, and
 * catalogue edits persist between tests.
 */
package com.pelnovia.apps.md.view.gui.extensions;

import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.sync.SyncSettingsWindow;
import com.pelnovia.apps.md.view.gui.NewFileWizard;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.Wizard;
import com.pelnovia.apps.md.view.gui.bot.MoneyBotWindow;
import com.pelnovia.apps.md.view.gui.sync.SyncFolderConfigurer;
import com.pelnovia.security.SecretKeyCallback;
import com.pelnovia.security.SecretKeyVerifier;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.vendor.VendorStandIn;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * The extension manager, the developer console and File › Syncing in the started program with a book
 * open (needs a display; CI runs the tests under Xvfb): the catalogue from the vendor stand-in, install
 * of a signed extension and its menu item, the update it then offers, its removal, an unsigned file
 * behind the signature warning; a Python snippet that reads the open book; a shared sync folder set
 * with a passphrase, then syncing turned off.
 */
class DeveloperJobsTest {

  @TempDir static Path tmp;
  static VendorStandIn vendor;
  static Main main;
  /**
   * Taken from Main.mainObj once the program's UI exists; it stays null if startup did not finish
   * within the wait.
   */
  static PelnoviaGUI gui;

  @BeforeAll
  static void startWithABook() throws Exception {
    // An assumption failing in @BeforeAll skips every test in the class, since none of them can
    // run without the started program.
    assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
    File data = tmp.resolve("vendor").toFile();
    // The catalogue is assembled from files under stubs/vendor-data: the signing keys and the
    // hello_python extension, whose script is then replaced.
    copy(new File("stubs/vendor-data/keys"), new File(data, "keys"));
    copy(new File("stubs/vendor-data/extensions/hello_python"), new File(data, "extensions/hello_python"));
    // The replacement script stores the open book's name under the hello_ran preference, which the
    // menu-item check later compares with the current book's name.
    Files.writeString(new File(data, "extensions/hello_python/hello.py").toPath(),
        "pelnovia.getPreferences().setSetting('hello_ran', pelnovia_data.getName())\n");
    // Each of these two entries carries only a meta_info.dict; the manager test asserts that
    // neither name is listed.
    for (String[] other : new String[][] {{"too_new", "99999"}, {"too_old", "500"}}) {  // outside this build's range
      new File(data, "extensions/" + other[0]).mkdirs();
      Files.writeString(new File(data, "extensions/" + other[0] + "/meta_info.dict").toPath(),
          "{\"module_name\" = \"" + other[0] + "\" \"extension_type\" = \"python\" \"minbuild\" = \"" + other[1] + "\"}");
    }
    vendor = new VendorStandIn(0, data);
    vendor.start();
    // Both properties are set before the program starts. Redirecting user.home puts documents and
    // installed extensions under tmp/home, which the later checks on .pelnovia paths rely on.
    System.setProperty("pelnovia.extension_list_url", "http://127.0.0.1:" + vendor.getPort() + "/extensions.dct");
    System.setProperty("user.home", tmp.resolve("home").toString());

    // Main.main runs on its own thread so this one stays free to answer the dialogs it shows; as a
    // daemon thread it does not keep the JVM alive after the tests.
    Thread start = new Thread(() -> Main.main(new String[0]), "test-start");
    start.setDaemon(true);
    start.start();
    click(w -> true, "I Accept");   // the licence agreement; the program stays unregistered
    click(w -> true, "Cancel");     // no update checks
    // Polls up to 100 times at 200 ms, about twenty seconds, until Main.mainObj exists and returns
    // a UI; the cast expects that UI to be a PelnoviaGUI.
    for (int i = 0; i < 100 && (gui = (PelnoviaGUI) (Main.mainObj == null ? null : Main.mainObj.getUI())) == null; i++) Thread.sleep(200);
    main = Main.mainObj;

    File folder = tmp.resolve("Dropbox/Home.pelnovia").toFile();
    // The callback answers every passphrase request with null, and loadLocalStorage is still
    // required to succeed for the new book.
    AccountBookWrapper wrapper = AccountBookWrapper.createWrapperForNewFolder(folder);
    assertTrue(wrapper.loadLocalStorage(new SecretKeyCallback() {
      public void setVerifier(SecretKeyVerifier verifier) {}
      public String getPassphrase(String prompt) { return null; }
      public String getPassphrase(String prompt, String hint) { return null; }
    }));
    AccountBook book = wrapper.getBook();
    book.initializeNewEmptyAccounts("USD");
    Account checking = Account.makeAccount(book, Account.AccountType.BANK, book.getRootAccount());
    checking.setAccountName("Checking");
    // 12345 is the start balance that the console test prints and that the sync test expects in
    // the joined copy.
    checking.setStartBalance(12345);
    checking.syncItem();
    assertTrue(book.save());
    // File > Open; a book inside a Dropbox folder brings the warning, and it moves to the local documents
    Thread open = new Thread(() -> main.setCurrentBook(AccountBookWrapper.wrapperForFolder(folder)), "test-open");
    open.start();
    click(w -> true, "Move to Local Folder");
    open.join(30000);
    assertTrue(main.getCurrentAccountBook().getRootFolder().getPath().contains(".pelnovia/Documents"));
    assertFalse(folder.exists());
  }

  @AfterAll
  static void stop() throws Exception {
    // vendor is null when setup stopped before creating it, as on a headless machine.
    if (vendor != null) vendor.stop();
    System.clearProperty("pelnovia.extension_list_url");
  }

  @Test
  void developerConsoleRunsASnippetAgainstTheOpenBookAndShowsItsErrors() throws Exception {
    SwingUtilities.invokeAndWait(() -> MoneyBotWindow.showBotView(gui)); // Window > Developer Console
    Predicate<Window> console = w -> w instanceof MoneyBotWindow;
    // The snippet editor is told apart as the editable area whose initial text starts with print;
    // the output is the first non-editable area.
    JTextArea snippet = (JTextArea) find(console, c -> c instanceof JTextArea && ((JTextArea) c).isEditable()
        && ((JTextArea) c).getText().startsWith("print"));
    JTextArea output = (JTextArea) find(console, c -> c instanceof JTextArea && !((JTextArea) c).isEditable());
    // The snippet prints the name and balance of each direct sub-account of the root, so Checking
    // with its start balance shows as "balance Checking 12345".
    SwingUtilities.invokeAndWait(() -> snippet.setText(
        "for a in pelnovia_data.getRootAccount().getSubAccounts():\n  print 'balance', a.getAccountName(), a.getBalance()"));
    click(console, "Run Snippet");
    // The output text is the failure message, so a failed run shows what the console printed.
    assertTrue(waitUntil(() -> output.getText().contains("balance Checking 12345")), output.getText());

    // A call to a method the book lacks is expected to be reported as an error in the same output
    // area.
    SwingUtilities.invokeAndWait(() -> snippet.setText("pelnovia_data.noSuchMethod()"));
    click(console, "Run Snippet");
    assertTrue(waitUntil(() -> output.getText().contains("Error running snippet")), output.getText());
  }

  @Test
  void manageExtensionsListsInstallsOffersTheUpdateRemovesAndWarnsOfUnsignedFiles() throws Exception {
    SwingUtilities.invokeAndWait(() -> ExtensionsWindow.showYourself(gui)); // Extensions > Manage Extensions
    Predicate<Window> manager = w -> w instanceof ExtensionsWindow;
    // The install confirmation is recognised by its title, the add_module entry of the UI's
    // strings.
    Predicate<Window> confirm = w -> w instanceof Dialog && gui.strings().add_module.equals(((Dialog) w).getTitle());

    // the catalogue entry, installed from the stand-in with its signature checked
    Container entry = (Container) find(manager, c -> c instanceof ModuleInfoPanel && hasLabel((Container) c, "Hello Python"));
    assertFalse(hasLabel(findWindow(manager), "too_new") || hasLabel(findWindow(manager), "too_old"), "only entries for this build are listed");
    // The first click opens the confirmation and the second confirms it; getModuleForID then
    // returns the module once it is installed.
    click(entry, "Install");
    click(confirm, "Install");
    assertTrue(waitUntil(() -> main.getModuleForID("hello_python") != null), "installed");

    // its item in the Extensions menu runs its script through the module's URI
    JMenuItem[] sayHello = new JMenuItem[1];
    // Every showing frame's menus are scanned on the event thread, repeating until an item
    // labelled Say hello appears, since it may show up some time after the install.
    waitUntil(() -> {
      SwingUtilities.invokeAndWait(() -> {
        for (Window w : Window.getWindows()) {
          JMenuBar bar = w instanceof JFrame && w.isShowing() ? ((JFrame) w).getJMenuBar() : null;
          for (int m = 0; bar != null && m < bar.getMenuCount(); m++) {
            for (int i = 0; bar.getMenu(m) != null && i < bar.getMenu(m).getItemCount(); i++) {
              // getItem returns null for separators, hence the null check; if several items match,
              // the last one scanned is kept.
              JMenuItem item = bar.getMenu(m).getItem(i);
              if (item != null && "Say hello".equals(item.getText())) sayHello[0] = item;
            }
          }
        }
      });
      return sayHello[0] != null;
    });
    // waitUntil's result is ignored above, so this assertion is what fails when the item never
    // appeared.
    assertNotNull(sayHello[0], "menu item");
    // doClick is posted with invokeLater so this thread can keep polling while the script runs.
    SwingUtilities.invokeLater(sayHello[0]::doClick);
    // Passes once the hello_ran preference equals the current book's name, which the replaced
    // hello.py writes.
    assertTrue(waitUntil(() -> main.getCurrentAccountBook().getName().equals(main.getPreferences().getSetting("hello_ran", null))),
        "the extension's script ran");

    // a newer build in the catalogue is offered as an update, and installs over the old one
    File meta = tmp.resolve("vendor/extensions/hello_python/meta_info.dict").toFile();
    // Raises module_build from 1 to 2 in the served file. The replace changes nothing unless the
    // file spells key and value exactly so, in which case the update check times out. The edit
    // persists for the tests that follow.
    Files.writeString(meta.toPath(), Files.readString(meta.toPath()).replace("\"module_build\" = \"1\"", "\"module_build\" = \"2\""));
    ExtensionsWindow window = (ExtensionsWindow) findWindow(manager);
    // Called so the already open window reads the edited catalogue and offers the Update button.
    SwingUtilities.invokeAndWait(window::reloadExtensionInfo);
    click(manager, "Update");
    click(confirm, "Install");
    // getBuild() == 2 shows that the newer build replaced build 1.
    assertTrue(waitUntil(() -> main.getModuleForID("hello_python") != null && main.getModuleForID("hello_python").getBuild() == 2), "updated");

    // removed from the installed entry
    Container installed = (Container) find(manager, c -> c instanceof ModuleInfoPanel && hasLabel((Container) c, "Hello Python")
        && button((Container) c, "Uninstall") != null && button((Container) c, "Uninstall").isVisible());
    // The installed entry is the Hello Python panel whose Uninstall button is visible, which tells
    // it apart from any Hello Python panel where that button is hidden.
    click(installed, "Uninstall");
    assertTrue(waitUntil(() -> main.getModuleForID("hello_python") == null), "removed");
    // Removal must also delete hello_python.mxt from fmodules under the redirected home.
    assertFalse(tmp.resolve("home/.pelnovia/fmodules/hello_python.mxt").toFile().exists());

    // an unsigned file: the warning comes first; declined, nothing is installed; accepted, it loads unverified
    File unsigned = tmp.resolve("unsigned_hello.mxt").toFile();
    // The archive holds only a meta_info.dict under the module's package path, so the install goes
    // through the signature warning.
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(unsigned))) {
      zip.putNextEntry(new ZipEntry("com/pelnovia/modules/features/unsigned_hello/meta_info.dict"));
      zip.write("{\"module_name\" = \"Unsigned\" \"extension_type\" = \"python\" \"module_build\" = \"1\" \"minbuild\" = \"1000\"}".getBytes(StandardCharsets.UTF_8));
    }
    Predicate<Window> warning = w -> w instanceof SignatureWarningWindow;
    // invokeLater leaves this thread free to answer the warning that installFromFile shows.
    SwingUtilities.invokeLater(() -> window.installFromFile(unsigned, "unsigned_hello"));
    click(warning, "No");
    // Half a second gives a confirmation time to appear if declining had not stopped the install;
    // findWindowNow then looks just once, without waiting.
    Thread.sleep(500);
    assertNull(findWindowNow(confirm));
    assertNull(main.getModuleForID("unsigned_hello"));
    // Second attempt with the same file, this time accepting the warning, which leads to the usual
    // install confirmation.
    SwingUtilities.invokeLater(() -> window.installFromFile(unsigned, "unsigned_hello"));
    click(warning, "Yes");
    click(confirm, "Install");
    assertTrue(waitUntil(() -> main.getModuleForID("unsigned_hello") != null), "loaded when the user accepts");
    // Uninstalled directly through Main so later tests do not find it installed.
    main.uninstallModule(main.getModuleForID("unsigned_hello"));
  }

  @Test
  void anExtensionWithATwoLetterIdInstallsFromTheCatalogue() throws Exception {
    File hi = tmp.resolve("vendor/extensions/hi").toFile(); // served as hi.mxt
    // A copy of the hello_python extension under the folder hi, with its display name changed to
    // Hi so its panel can be picked out.
    copy(new File("stubs/vendor-data/extensions/hello_python"), hi);
    File meta = new File(hi, "meta_info.dict");
    Files.writeString(meta.toPath(), Files.readString(meta.toPath()).replace("Hello Python", "Hi"));
    SwingUtilities.invokeAndWait(() -> ExtensionsWindow.showYourself(gui));
    Predicate<Window> manager = w -> w instanceof ExtensionsWindow;
    // The manager may still be open from the other extension test, so the catalogue is reloaded to
    // list the new folder.
    SwingUtilities.invokeAndWait(((ExtensionsWindow) findWindow(manager))::reloadExtensionInfo);
    // hasLabel compares the whole label text, so Hi does not match Hello Python.
    click((Container) find(manager, c -> c instanceof ModuleInfoPanel && hasLabel((Container) c, "Hi")), "Install");
    click(w -> w instanceof Dialog && gui.strings().add_module.equals(((Dialog) w).getTitle()), "Install");
    assertTrue(waitUntil(() -> main.getModuleForID("hi") != null), "installed");
    main.uninstallModule(main.getModuleForID("hi"));
  }

  @Test
  void fileSyncingSetsASharedFolderWithAPassphraseAndTurnsSyncingOff() throws Exception {
    File shared = tmp.resolve("shared").toFile();
    shared.mkdirs();
    Predicate<Window> settings = w -> w instanceof SyncSettingsWindow;
    // invokeLater leaves this thread free to work the settings window that opens.
    SwingUtilities.invokeLater(() -> gui.getSyncManager().showSyncSettings(gui, null)); // File > Syncing
    choose(settings, "shared_folder");
    click(settings, "Choose Shared Folder");
    // The chooser is looked for in any showing window, since it may open in a dialog of its own.
    JFileChooser chooser = (JFileChooser) find(w -> true, c -> c instanceof JFileChooser);
    SwingUtilities.invokeAndWait(() -> { chooser.setSelectedFile(shared); chooser.approveSelection(); });
    click(settings, "OK");
    // After OK, a dialog titled Sync Password asks for the passphrase; the later join must give
    // the same one.
    Predicate<Window> passphrase = w -> w instanceof Dialog && "Sync Password".equals(((Dialog) w).getTitle());
    JTextField field = (JTextField) find(passphrase, c -> c instanceof JTextField);
    SwingUtilities.invokeAndWait(() -> field.setText("right horse"));
    click(passphrase, "OK");
    // The synced data is expected under the shared folder in a folder named after the book's file
    // UUID, with a v3 folder inside it.
    String book = main.getCurrentAccountBook().getFileUUID();
    assertTrue(waitUntil(() -> new File(shared, book + "/v3").isDirectory()), "the book syncs into the folder");
    assertTrue(main.getCurrentAccounts().isSyncingEnabled());

    // File > New: open the synced file from the shared folder as a second copy
    File first = main.getCurrentAccountBook().getRootFolder();
    // The new-file wizard opens a second copy of the same book from the shared folder, which is
    // expected to become the current book.
    SwingUtilities.invokeLater(() -> gui.newFile(null));
    Predicate<Window> wizard = w -> w instanceof Wizard;
    click(wizard, "Open Synced File");
    JComboBox<?> types = (JComboBox<?>) find(wizard, c -> c instanceof JComboBox);
    SwingUtilities.invokeAndWait(() -> types.setSelectedItem(NewFileWizard.SyncFolderType.FOLDER));
    click(wizard, "Next");
    click(wizard, "Choose Shared Folder");
    JFileChooser folderChooser = (JFileChooser) find(w -> true, c -> c instanceof JFileChooser);
    SwingUtilities.invokeAndWait(() -> { folderChooser.setSelectedFile(shared); folderChooser.approveSelection(); });
    click(wizard, "Next");
    // The list of synced books is found by its size of exactly one: the book just synced into the
    // shared folder.
    JList<?> books = (JList<?>) find(wizard, c -> c instanceof JList && ((JList<?>) c).getModel().getSize() == 1);
    SwingUtilities.invokeAndWait(() -> books.setSelectedIndex(0));
    click(wizard, "Next");
    // The first showing text field in the wizard is the passphrase field on this page.
    JTextField joinPassphrase = (JTextField) find(wizard, c -> c instanceof JTextField && c.isShowing());
    SwingUtilities.invokeAndWait(() -> joinPassphrase.setText("wrong horse"));
    // A short pause lets the wizard react to the typed passphrase before the Next button's state
    // is read.
    Thread.sleep(300);
    // button finds Next even when it is disabled, unlike click, which waits for an enabled one.
    assertFalse(button((Container) findWindow(wizard), "Next").isEnabled(), "a wrong passphrase is refused");
    SwingUtilities.invokeAndWait(() -> joinPassphrase.setText("right horse"));
    click(wizard, "Next");
    click(wizard, "Done");
    // The joined copy counts as open once the current book has a root folder other than the first
    // one's, loaded accounts, an undo manager, and Checking at 12345.
    assertTrue(waitUntil(() -> {
      AccountBook joined = main.getCurrentAccountBook();
      return !joined.getRootFolder().equals(first) && joined.getRootAccountNullable() != null
          && joined.getUndoManager() != null  // the main window has taken the book
          && joined.getRootAccountNullable().getSubAccounts().stream().anyMatch(a -> "Checking".equals(a.getAccountName()) && a.getBalance() == 12345);
    }), "the joined copy opens with the first one's accounts");

    // Syncing is turned off through the same settings window, using the none method.
    SwingUtilities.invokeLater(() -> gui.getSyncManager().showSyncSettings(gui, null));
    choose(settings, "none");
    click(settings, "OK");
    assertTrue(waitUntil(() -> !main.getCurrentAccounts().isSyncingEnabled()), "syncing is off");
  }

  /**
   * Selects the entry whose sync method ID equals methodID. Every item is cast to
   * SyncFolderConfigurer, and if none matches, the selection is left as it was.
   */
  private static void choose(Predicate<Window> settings, String methodID) throws Exception {
    JComboBox<?> methods = (JComboBox<?>) find(settings, c -> c instanceof JComboBox);
    SwingUtilities.invokeAndWait(() -> {
      for (int i = 0; i < methods.getItemCount(); i++) {
        if (methodID.equals(((SyncFolderConfigurer) methods.getItemAt(i)).getSyncMethodID())) methods.setSelectedIndex(i);
      }
    });
  }

  // ---------------------------------------------------------------- helpers

  private static void copy(File from, File to) throws Exception {
    // Copies only the direct children of from into to, creating to first; Files.copy throws if a
    // file of that name already exists in to.
    to.mkdirs();
    for (File f : from.listFiles()) Files.copy(f.toPath(), new File(to, f.getName()).toPath());
  }

  /**
   * A supplier that may throw, so a check can call invokeAndWait inside waitUntil.
   */
  private interface Check { boolean get() throws Exception; }

  /**
   * Polls up to 150 times with 200 ms sleeps, about 30 seconds plus check time, then checks once
   * more so a condition that turns true during the last sleep still counts; it returns false on
   * timeout instead of throwing.
   */
  private static boolean waitUntil(Check check) throws Exception {
    for (int i = 0; i < 150; i++) {
      if (check.get()) return true;
      Thread.sleep(200);
    }
    return check.get();
  }

  /**
   * Matches the exact text whatever the button's state, and returns null when no button has it.
   */
  private static AbstractButton button(Container in, String text) {
    return (AbstractButton) search(in, c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()));
  }

  private static boolean hasLabel(Container in, String text) {
    return search(in, c -> c instanceof JLabel && text.equals(((JLabel) c).getText())) != null;
  }

  /**
   * One pass on the event thread; when several showing windows match, the last one in
   * Window.getWindows order is returned, or null if none match.
   */
  private static Window findWindowNow(Predicate<Window> which) throws Exception {
    AtomicReference<Window> found = new AtomicReference<>();
    SwingUtilities.invokeAndWait(() -> {
      for (Window w : Window.getWindows()) if (w.isShowing() && which.test(w)) found.set(w);
    });
    return found.get();
  }

  /**
   * Waits for findWindowNow to succeed, then fails the test instead of returning null if the wait
   * runs out.
   */
  private static Window findWindow(Predicate<Window> which) throws Exception {
    Window[] w = new Window[1];
    waitUntil(() -> (w[0] = findWindowNow(which)) != null);
    assertNotNull(w[0], "window");
    return w[0];
  }

  /** The first component of a showing window of that kind that passes the check, once it appears. */
  private static Component find(Predicate<Window> which, Predicate<Component> check) throws Exception {
    // Once found is filled, no further windows are searched in this pass or later ones, so the
    // first hit is kept.
    Component[] found = new Component[1];
    waitUntil(() -> {
      SwingUtilities.invokeAndWait(() -> {
        for (Window w : Window.getWindows()) if (w.isShowing() && which.test(w) && found[0] == null) found[0] = search(w, check);
      });
      return found[0] != null;
    });
    assertNotNull(found[0], "component");
    return found[0];
  }

  /**
   * find waits for a showing, enabled button with this text, and the Container overload then
   * searches that button itself, which matches as the root of its own search.
   */
  private static void click(Predicate<Window> which, String text) throws Exception {
    click((Container) find(which, c -> c instanceof AbstractButton && c.isShowing() && c.isEnabled()
        && text.equals(((AbstractButton) c).getText())), text);
  }

  /**
   * Presses with doClick on the event thread without waiting for the action, then sleeps 300 ms so
   * the resulting dialog or change can begin; later steps still poll for what they need.
   */
  private static void click(Container in, String text) throws Exception {
    AbstractButton[] b = new AbstractButton[1];
    waitUntil(() -> {
      SwingUtilities.invokeAndWait(() -> b[0] = (AbstractButton) search(in, c -> c instanceof AbstractButton && c.isShowing()
          && c.isEnabled() && text.equals(((AbstractButton) c).getText())));
      return b[0] != null;
    });
    assertNotNull(b[0], "button " + text);
    SwingUtilities.invokeLater(b[0]::doClick);
    Thread.sleep(300);
  }

  /**
   * Depth-first, pre-order walk that returns the first component passing the check, a container
   * before its children, or null.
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
