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
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start-up, feature modules and quitting as Main runs them, with a temp home folder as the program's root. */
class MainJobsTest {

  @TempDir Path home;

  /** Main as it starts: its root is DIR/.pelnovia (the settings, fmodules, python folders). */
  static Main startedMain(Path home) throws Exception {
    System.setProperty("user.home", home.toString());
    Main main = new Main();
    main.initializeApp(null, home.resolve(".pelnovia/config.dict").toFile());
    return main;
  }

  /** A Python extension (a menu action and an invoke method) packed and signed by KeyAdmin signextjar. */
  static File extension(Path dir, String id, String meta, String script, boolean signed) throws Exception {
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
    if (!signed) return jar;
    // the stand-in catalogue's key: its public half ships as pubkeys/1.dict
    KeyAdmin.main(new String[] {"signextjar", "stubs/vendor-data/keys/1.private.dict", "1", id, jar.getPath()});
    return new File(dir.toFile(), "s-" + id + ".mxt");
  }

  static final String META = "{\"extension_type\" = \"python\" \"module_name\" = \"Hello\" \"minbuild\" = \"1000\"}";

  /** A script that writes the open book's account names (or "none") and the URI's parameter to the file. */
  static String script(File out) {
    return "names = [a.getAccountName() for a in pelnovia_data.getRootAccount().getSubAccounts()] if pelnovia_data else ['none']\n"
        + "with open(r'" + out.getAbsolutePath() + "', 'w') as f: f.write(','.join(names) + ':' + str(globals().get('pelnovia_extension_parameter')))\n";
  }

  @Test
  void installedSignedExtensionRunsFromItsMenuUriAndTheBundledModuleLoads() throws Exception {
    Main main = startedMain(home);
    File out = home.resolve("hello.txt").toFile();
    main.installModule(extension(home, "hello", META, script(out), true), "hello", true);
    assertTrue(main.getFileForExternalModule("hello").isFile());

    FeatureInvoker sayHello = null;
    for (java.util.Iterator<?> it = main.getFeatureInvokers(); it.hasNext(); ) {
      FeatureInvoker invoker = (FeatureInvoker) it.next();
      if (invoker.getModule() == main.getModuleForID("hello")) sayHello = invoker;
    }
    assertNotNull(sayHello, "the extension's menu action is registered");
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
    MDException refused = assertThrows(MDException.class, () -> main.getExternalFeatureModule("plain", unsigned, true));
    assertEquals(1001, refused.getCode());
    // loaded unsigned only when the user allows it (prefs verify=false)
    assertNotNull(main.getExternalFeatureModule("plain", unsigned, false));

    Path dir = Files.createDirectories(home.resolve("gated"));
    assertThrows(OutdatedAppException.class, () -> main.getExternalFeatureModule("g",
        extension(dir, "newer", "{\"extension_type\" = \"python\" \"minbuild\" = \"99999\"}", "", false), false));
    assertThrows(OutdatedExtensionException.class, () -> main.getExternalFeatureModule("g",
        extension(dir, "older", "{\"extension_type\" = \"python\" \"minbuild\" = \"1000\" \"maxbuild\" = \"1500\"}", "", false), false));
    assertThrows(OutdatedExtensionException.class, () -> main.getExternalFeatureModule("g",
        extension(dir, "nomin", "{\"extension_type\" = \"python\"}", "", false), false));
  }

  @Test
  void invokeAndQuitReopensTheLastBookRunsTheUriThenSavesTheBookAndSettings() throws Exception {
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the opened book is shown in a main window");
    // a book with one account, named in config.dict as the one open last; the extension installed
    Path root = Files.createDirectories(home.resolve(".pelnovia"));
    File folder = home.resolve("Home.pelnovia").toFile();
    AccountBookWrapper wrapper = AccountBookWrapper.createWrapperForNewFolder(folder);
    wrapper.loadLocalStorage(null);
    AccountBook book = wrapper.getBook();
    book.initializeNewEmptyAccounts("USD");
    Account checking = Account.makeAccount(book, Account.AccountType.BANK, book.getRootAccount());
    checking.setAccountName("Checking");
    checking.syncItem();
    assertTrue(book.save());
    File out = home.resolve("hello.txt").toFile();
    File mxt = extension(home, "hello", META, script(out), true);
    Files.copy(mxt.toPath(), Files.createDirectories(root.resolve("fmodules")).resolve("hello.mxt"));
    UserPreferences prefs = UserPreferences.getInstance(root.resolve("config.dict").toFile());
    prefs.setSetting("current_accountbook", folder.getAbsolutePath());
    prefs.addModule("hello", true);
    prefs.writeSettings(root.resolve("config.dict").toFile());

    Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
        Main.class.getName(), "-invoke_and_quit", "pelnovia:fmodule:hello:go")
        .redirectErrorStream(true).redirectOutput(home.resolve("out.log").toFile()).start();
    assertTrue(p.waitFor(120, TimeUnit.SECONDS), "the program quits");
    assertEquals(0, p.exitValue());

    assertEquals("Checking:go", Files.readString(out.toPath()), "the URI ran against the reopened book");
    String config = Files.readString(root.resolve("config.dict"));
    assertTrue(config.contains("\"current_version\" = \"2024.4\""), config);
    AccountBookWrapper saved = AccountBookWrapper.wrapperForFolder(folder);
    saved.loadLocalStorage(null);
    assertEquals(5253, saved.getBook().getLocalStorage().getInt("internal.last_build_num", 0), "the book was saved on quit");
  }
}
