/*
 * Tests how Main starts, loads and refuses feature modules, runs background work and quits. Most
 * tests build Main in this JVM through startedMain. extension() packs Python extensions as zip
 * files, optionally signed with KeyAdmin's signextjar. Their script writes the open book's account
 * names and the URI parameter to a file the test reads. The display tests start a child JVM
 * through startOnLastBook, which first runs one start in this JVM whose saved settings the child
 * reads, then creates the book and installs the extension.
 */
package com.pelnovia.apps.md.controller;

import static org.junit.jupiter.api.Assertions.*;

import com.pelnovia.admin.KeyAdmin;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start-up, feature modules and quitting as Main runs them, with a temp home folder as the program's root. */
class MainJobsTest {

  /**
   * Temporary home folder per test; every start and settings file in a test points into it.
   */
  @TempDir Path home;

  /** Main as it starts: its root is DIR/.pelnovia (the settings, fmodules, python folders). */
  static Main startedMain(Path home) throws Exception {
    // Set before Main is built, since the root folder comes from user.home.
    System.setProperty("user.home", home.toString());
    Main main = new Main();
    main.initializeApp(null, home.resolve(".pelnovia/config.dict").toFile());
    return main;
  }

  /** A Python extension (a menu action and an invoke method) packed and signed by KeyAdmin signextjar. */
  static File extension(Path dir, String id, String meta, String script, boolean signed) throws Exception {
    // The jar is named after the id; each entry is written as UTF-8 text, with script_info.dict
    // tying both the menu action and the invoke method to hello.py.
    File jar = dir.resolve(id + ".jar").toFile();
    try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(jar))) {
      for (String[] e : new String[][] {{"meta_info.dict", meta}, {"hello.py", script},
          {"script_info.dict", "{\"actions\" = [{\"type\" = \"menu\" \"name\" = \"Say hello\" \"script_file\" = \"hello.py\"}"
              + " {\"type\" = \"method\" \"method\" = \"invoke\" \"script_file\" = \"hello.py\"}]}"}}) {
        z.putNextEntry(new ZipEntry(e[0]));
        z.write(e[1].getBytes(StandardCharsets.UTF_8));
        z.closeEntry();
      }
    }
    // Unsigned extensions stay as the plain jar.
    if (!signed) return jar;
    // the stand-in catalogue's key: its public half ships as pubkeys/1.dict
    KeyAdmin.main(new String[] {"signextjar", "stubs/vendor-data/keys/1.private.dict", "1", id, jar.getPath()});
    // signextjar writes its output as s-<id>.mxt next to the jar, and the test relies on that
    // name.
    return new File(dir.toFile(), "s-" + id + ".mxt");
  }

  /**
   * A Python extension with minimum build 1000; the refusal tests change only the build fields.
   */
  static final String META = "{\"extension_type\" = \"python\" \"module_name\" = \"Hello\" \"minbuild\" = \"1000\"}";

  /** A script that writes the open book's account names (or "none") and the URI's parameter to the file. */
  static String script(File out) {
    // The result is the names joined by commas, a colon, then the parameter as Python prints it.
    // With no book and no parameter it is "none:None"; with a book holding only Checking and the
    // parameter go it is "Checking:go".
    return "names = [a.getAccountName() for a in pelnovia_data.getRootAccount().getSubAccounts()] if pelnovia_data else ['none']\n"
        + "with open(r'" + out.getAbsolutePath() + "', 'w') as f: f.write(','.join(names) + ':' + str(globals().get('pelnovia_extension_parameter')))\n";
  }

  @Test
  void versionFlagPrintsTheVersionAndStartsNothing() {
    // Standard output is captured for the check and restored in finally; SUPPRESS_BACKUPS is
    // static, so it is reset there too, or it would leak into later tests.
    java.io.PrintStream out = System.out;
    java.io.ByteArrayOutputStream printed = new java.io.ByteArrayOutputStream();
    System.setOut(new java.io.PrintStream(printed, true));
    try {
      // -nobackup comes before -v and is applied; book.qif comes after it and must not be opened.
      Main.main(new String[] {"-nobackup", "-v", "book.qif"});
      assertTrue(Main.SUPPRESS_BACKUPS, "the flags before -v are read");
    } finally {
      System.setOut(out);
      Main.SUPPRESS_BACKUPS = false;
    }
    // The whole trimmed output must be the single version line, so nothing else was printed.
    assertEquals("Pelnovia 2024.4 (5253)", printed.toString().trim());
  }

  @Test
  void installedSignedExtensionRunsFromItsMenuUriAndTheBundledModuleLoads() throws Exception {
    Main main = startedMain(home);
    File out = home.resolve("hello.txt").toFile();
    // Installing copies the signed file to the module's external file path, which the next line
    // checks.
    main.installModule(extension(home, "hello", META, script(out), true), "hello", true);
    assertTrue(main.getFileForExternalModule("hello").isFile());

    FeatureInvoker sayHello = null;
    // The iterator is untyped; the menu action is found by comparing each invoker's module by
    // identity with the module registered under "hello".
    for (java.util.Iterator<?> it = main.getFeatureInvokers(); it.hasNext(); ) {
      FeatureInvoker invoker = (FeatureInvoker) it.next();
      if (invoker.getModule() == main.getModuleForID("hello")) sayHello = invoker;
    }
    assertNotNull(sayHello, "the extension's menu action is registered");
    // No book is open in startedMain and the menu URI carries no parameter, so the script writes
    // "none:None".
    main.showURL(sayHello.getURI());                   // as the Extensions menu item runs it
    assertEquals("none:None", Files.readString(out.toPath()));

    main.uninstallModule(main.getModuleForID("hello"));
    assertFalse(main.getFileForExternalModule("hello").exists());

    main.loadInternalFeatureModule("moneyforesight"); // as startApplication loads the bundled module
    assertNotNull(main.getModuleForID("moneyforesight"));
  }

  @Test
  void extensionsThatFailTheSignatureOrBuildChecksAreRefused() throws Exception {
    Main main = startedMain(home);
    File out = home.resolve("x.txt").toFile();
    File unsigned = extension(home, "plain", META, script(out), false);
    // With verification asked for, an unsigned extension is refused with code 1001.
    MDException refused = assertThrows(MDException.class, () -> main.getExternalFeatureModule("plain", unsigned, true));
    assertEquals(1001, refused.getCode());
    // loaded unsigned only when the user allows it (prefs verify=false)
    assertNotNull(main.getExternalFeatureModule("plain", unsigned, false));
    // a signed extension whose script was changed after signing loads, but the changed script does not run
    File signed = extension(home, "changed", META, script(out), true), changed = home.resolve("changed.mxt").toFile();
    // Every entry of the signed file is copied unchanged except hello.py. Its replacement would
    // create the output file, and that file does not exist before, so its absence afterwards shows
    // the script never ran.
    try (java.util.zip.ZipFile in = new java.util.zip.ZipFile(signed); ZipOutputStream z = new ZipOutputStream(new FileOutputStream(changed))) {
      for (ZipEntry e : java.util.Collections.list(in.entries())) {
        z.putNextEntry(new ZipEntry(e.getName()));
        z.write(e.getName().equals("hello.py") ? ("open(r'" + out + "', 'w').close()\n").getBytes(StandardCharsets.UTF_8)
            : in.getInputStream(e).readAllBytes());
        z.closeEntry();
      }
    }
    // Loaded with verification on, after the signed content was changed.
    main.loadExternalFeatureModule("changed", changed, true);
    // The fmodule URI names the module id, then the parameter handed to it.
    main.showURL("pelnovia:fmodule:changed:go");
    assertFalse(out.exists());

    // These extensions are unsigned and loaded with verification off, so only the build checks can
    // refuse them.
    Path dir = Files.createDirectories(home.resolve("gated"));
    // minbuild 99999 is beyond the running program's build, which throws OutdatedAppException.
    // maxbuild 1500 or a missing minbuild both throw OutdatedExtensionException.
    assertThrows(OutdatedAppException.class, () -> main.getExternalFeatureModule("g",
        extension(dir, "newer", "{\"extension_type\" = \"python\" \"minbuild\" = \"99999\"}", "", false), false));
    assertThrows(OutdatedExtensionException.class, () -> main.getExternalFeatureModule("g",
        extension(dir, "older", "{\"extension_type\" = \"python\" \"minbuild\" = \"1000\" \"maxbuild\" = \"1500\"}", "", false), false));
    assertThrows(OutdatedExtensionException.class, () -> main.getExternalFeatureModule("g",
        extension(dir, "nomin", "{\"extension_type\" = \"python\"}", "", false), false));
  }

  @Test
  @org.junit.jupiter.api.Timeout(30)
  void quittingRunsTheQueuedBackgroundTaskToItsEnd() throws Exception {
    // The background thread is tied to a started Main.
    BackgroundOpsThread ops = new BackgroundOpsThread(startedMain(home));
    ops.start();
    Thread.sleep(300);                    // the thread waits for work
    java.util.concurrent.atomic.AtomicBoolean finished = new java.util.concurrent.atomic.AtomicBoolean();
    ops.runOnBackgroundThread(() -> {     // e.g. the closed book's clean-up and backup
      // An interrupted task returns without setting the flag, so an interrupt before the task ends
      // fails the assertion.
      try { Thread.sleep(300); } catch (InterruptedException e) { return; }
      finished.set(true);
    });
    // Must block until the queued task has finished its 300 ms sleep; the 30 s timeout bounds a
    // hang.
    ops.waitForAllTasksToFinish();
    assertTrue(finished.get());
  }

  @Test
  void aNewInstallRunsUnregisteredAndNoMadeUpKeyRegistersIt() throws Exception {
    // The licence check is pointed at a local port where nothing answers, before Main starts and
    // reads it.
    System.setProperty("pelnovia.license_check_url", "http://127.0.0.1:9/checkupgrade"); // no licence server here
    Main main = startedMain(home);
    assertEquals(LicenseInfo.LicenseStatus.UNREGISTERED, main.getLicenseInfo().getStatus());
    assertTrue(main.isLimited());
    // A made-up key is refused with false, and the program stays limited.
    assertFalse(main.setRegistrationKey("ABCD-EFGH-IJKL-MNOP"));
    assertTrue(main.isLimited());
    // a key standing in the settings is checked again at the next start
    main.getPreferences().setSetting(LicenseKeyVersion.CURRENT.preferenceKey, "ABCD-EFGH-IJKL-MNOP");
    assertEquals(LicenseInfo.LicenseStatus.UNREGISTERED, new LicenseInfo(main).getStatus());
  }

  /**
   * A home folder whose settings name FOLDER (a book with a Checking account) as the book open last,
   * with the extension installed whose invoke method runs SCRIPT; then the program started on it.
   */
  Process startOnLastBook(File folder, String script, String... args) throws Exception {
    // The child JVM reads this folder as its root through the user.home passed below.
    Path root = Files.createDirectories(home.resolve(".pelnovia"));
    acceptLicenceAtAFirstStart();
    newBook(folder, "Checking");
    UserPreferences prefs = UserPreferences.getInstance(root.resolve("config.dict").toFile());
    prefs.setSetting("current_version", (String) null);        // the program under test writes it again
    prefs.setSetting("current_accountbook", folder.getAbsolutePath());
    if (script != null) {
      // The signed file is copied into fmodules as hello.mxt and registered with addModule, so the
      // child loads it at start.
      File mxt = extension(home, "hello", META, script, true);
      Files.copy(mxt.toPath(), Files.createDirectories(root.resolve("fmodules")).resolve("hello.mxt"));
      prefs.addModule("hello", true);
    }
    prefs.setSetting("updater.check_version_at_startup", false);
    prefs.writeSettings(root.resolve("config.dict").toFile());

    // Child JVM with the same Java, class path and main class, but with user.home set to the
    // temporary folder; the caller's arguments follow.
    List<String> cmd = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), Main.class.getName()));
    cmd.addAll(List.of(args));
    // Output and errors go to out.log; the caller waits on the returned process.
    return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(home.resolve("out.log").toFile()).start();
  }

  /**
   * A first start of the program in this home folder (in this JVM): the user presses "I Accept" in the
   * licence agreement it shows, and the program saves its settings, which the later starts read.
   */
  void acceptLicenceAtAFirstStart() throws Exception {
    // Snapshot of the existing windows, so only the new ones are searched and later disposed.
    java.util.Set<java.awt.Window> before = java.util.Set.of(java.awt.Window.getWindows());
    Main main = startedMain(home);
    main.getPreferences().setSetting("updater.check_version_at_startup", false);
    Thread start = new Thread(main::startApplication, "first-start");
    start.setDaemon(true);
    start.start();
    javax.swing.AbstractButton accept = null;
    // Up to 100 searches, 200 ms apart (the sleep runs in the loop update), until the button is
    // found.
    for (int i = 0; i < 100 && accept == null; i++, Thread.sleep(200)) {
      javax.swing.AbstractButton[] found = {null};
      javax.swing.SwingUtilities.invokeAndWait(() -> {
        for (java.awt.Window w : java.awt.Window.getWindows()) if (!before.contains(w)) found[0] = button(w, "I Accept", found[0]);
      });
      accept = found[0];
    }
    assertNotNull(accept, "the licence agreement is shown at the first start");
    // The click waits on the event thread; the start thread is then given up to 30 s to finish.
    javax.swing.SwingUtilities.invokeAndWait(accept::doClick);
    start.join(30000);
    // the program's settings, as it saves them (Main.savePreferences names the settings file of the
    // first start in a JVM, since PlatformHelper fixes its root folder once, so they go to their own file)
    main.getPreferences().writeSettings(main.getPreferences().getFile());
    // Closing the windows this start opened keeps them out of later searches in the same JVM.
    javax.swing.SwingUtilities.invokeAndWait(() -> {
      for (java.awt.Window w : java.awt.Window.getWindows()) if (!before.contains(w)) w.dispose();
    });
  }

  /**
   * The found value is threaded through the recursion. Once it is set, no later component replaces
   * it, so the first showing button with that exact text in depth-first order wins.
   */
  static javax.swing.AbstractButton button(java.awt.Component c, String text, javax.swing.AbstractButton found) {
    if (found == null && c instanceof javax.swing.AbstractButton b && b.isShowing() && text.equals(b.getText())) return b;
    if (c instanceof java.awt.Container box) for (java.awt.Component child : box.getComponents()) found = button(child, text, found);
    return found;
  }

  /**
   * A book with one bank account, saved to disk; the save must succeed.
   */
  static void newBook(File folder, String accountName) throws Exception {
    AccountBookWrapper wrapper = AccountBookWrapper.createWrapperForNewFolder(folder);
    wrapper.loadLocalStorage(null);
    AccountBook book = wrapper.getBook();
    book.initializeNewEmptyAccounts("USD");
    Account account = Account.makeAccount(book, Account.AccountType.BANK, book.getRootAccount());
    account.setAccountName(accountName);
    account.syncItem();
    assertTrue(book.save());
  }

  /**
   * Sums the lengths of the files directly in the folder; subfolders count only by their own entry
   * length.
   */
  static long size(File folder) {
    long n = 0;
    for (File f : folder.listFiles()) n += f.length();
    return n;
  }

  /**
   * Reads a book back from disk: local storage first, then the data model, before getBook.
   */
  static AccountBook open(File folder) throws Exception {
    AccountBookWrapper wrapper = AccountBookWrapper.wrapperForFolder(folder);
    wrapper.loadLocalStorage(null);
    wrapper.loadDataModel(null);
    return wrapper.getBook();
  }

  @Test
  void invokeAndQuitReopensTheLastBookAndRunsTheUriInAnInstalledExtension() throws Exception {
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the opened book is shown in a main window");
    File folder = home.resolve("Home.pelnovia").toFile(), out = home.resolve("hello.txt").toFile();
    // The extension's invoke method runs the URI against the reopened book, which holds only
    // Checking, with parameter go, so the file should read "Checking:go".
    Process p = startOnLastBook(folder, script(out), "-invoke_and_quit", "pelnovia:fmodule:hello:go");
    assertTrue(p.waitFor(120, TimeUnit.SECONDS), "the program quits");
    assertEquals(0, p.exitValue());

    assertEquals("Checking:go", Files.readString(out.toPath()), "the URI ran against the reopened book");
  }

  @Test
  void aBookNamedOnTheCommandLineOpensInsteadOfTheLastOne() throws Exception {
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the opened book is shown in a main window");
    File other = home.resolve("Other.pelnovia").toFile(), out = home.resolve("hello.txt").toFile();
    newBook(other, "Savings");
    // The other book's path is passed ahead of the flags, so the script sees its Savings account
    // instead of Checking.
    Process p = startOnLastBook(home.resolve("Home.pelnovia").toFile(), script(out),
        other.getAbsolutePath(), "-invoke_and_quit", "pelnovia:fmodule:hello:go");
    assertTrue(p.waitFor(120, TimeUnit.SECONDS), "the program quits");
    assertEquals("Savings:go", Files.readString(out.toPath()));
  }

  @Test
  void quitThroughTheExitUriSavesTheBookAndWritesTheSettings() throws Exception {
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the opened book is shown in a main window");
    File folder = home.resolve("Home.pelnovia").toFile();
    // No extension is installed; the exit URI alone makes the program quit.
    Process p = startOnLastBook(folder, null, "-invoke", "pelnovia:exit");
    assertTrue(p.waitFor(120, TimeUnit.SECONDS), "the program quits");
    assertEquals(0, p.exitValue());
    String config = Files.readString(home.resolve(".pelnovia/config.dict"));
    // current_version was cleared before start, so finding it shows the program wrote the settings
    // on quit.
    assertTrue(config.contains("\"current_version\" = \"2024.4\""), config);
    // Read from the reopened book's local storage, defaulting to 0, so a missing value fails the
    // check.
    assertEquals(5253, open(folder).getLocalStorage().getInt("internal.last_build_num", 0), "the book was saved on quit");
  }

  @Test
  void changesAreSavedPeriodicallyWhileTheProgramRuns() throws Exception {
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the opened book is shown in a main window");
    File folder = home.resolve("Home.pelnovia").toFile();
    // The journal folder the book writes changes to, and a marker file the script creates once its
    // change is made.
    File journal = new File(folder, "safe/tiksync/out"), ran = home.resolve("ran.txt").toFile();
    // The script adds a Savings bank account to the open book and syncs it, then creates the
    // marker.
    Process p = startOnLastBook(folder, "from com.zaltaria.pelnovia.model import Account\n"
        + "a = Account.makeAccount(pelnovia_data, Account.AccountType.BANK, pelnovia_data.getRootAccount())\n"
        + "a.setAccountName('Savings')\na.syncItem()\nopen(r'" + ran + "', 'w').close()\n", "-invoke", "pelnovia:fmodule:hello:go");
    try {
      // Waits up to 60 s for the marker, then takes the journal size, then waits up to 60 s for
      // that size to change, plus one more second.
      for (int i = 0; i < 60 && !ran.exists(); i++) Thread.sleep(1000);
      long journalSize = size(journal);
      for (int i = 0; i < 60 && size(journal) == journalSize; i++) Thread.sleep(1000);
      Thread.sleep(1000);
    } finally {
      p.destroyForcibly().waitFor(); // no quit: only the auto-save wrote the change
    }
    List<String> names = new ArrayList<>();
    for (Account a : open(folder).getRootAccount().getSubAccounts()) names.add(a.getAccountName());
    // Reopened from disk after the forced kill, the book must list Checking and then Savings.
    assertEquals(List.of("Checking", "Savings"), names);
  }
}
