/*
 * Saves an encrypted book in a temporary home folder, names it in the settings as the last book
 * and starts Main.main on a daemon thread. The test then answers the dialogs in the order they
 * appear: a wrong passphrase and its refusal, the right passphrase, then the licence agreement.
 * find polls every window's component tree inside invokeAndWait, up to 100 times, 200 ms apart.
 * enterPassphrase and clickWhenShown build on find to type into the password field and click
 * buttons by their text.
 */
package com.pelnovia.apps.md.controller;

import static org.junit.jupiter.api.Assertions.*;

import com.pelnovia.apps.md.view.gui.MainFrame;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.swing.AbstractButton;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An encrypted book opened at the program's start asks for its passphrase and refuses a wrong one (needs a display). */
class PassphraseJobsTest {

  @TempDir Path home;

  @Test
  void encryptedLastBookOpensOnlyWithItsPassphrase() throws Exception {
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
    System.setProperty("user.home", home.toString());
    Path root = Files.createDirectories(home.resolve(".pelnovia"));
    File folder = home.resolve("Home.pelnovia").toFile();
    AccountBookWrapper wrapper = AccountBookWrapper.createWrapperForNewFolder(folder);
    wrapper.loadLocalStorage(null);
    AccountBook book = wrapper.getBook();
    book.initializeNewEmptyAccounts("USD");
    Account checking = Account.makeAccount(book, Account.AccountType.BANK, book.getRootAccount());
    checking.setAccountName("Checking");
    checking.syncItem();
    // Set before save, so the book is written encrypted with the passphrase "right horse".
    wrapper.setEncryptionKey("right horse", "an animal");   // File › Encryption
    assertTrue(book.save());
    UserPreferences prefs = UserPreferences.getInstance(root.resolve("config.dict").toFile());
    prefs.setSetting("current_accountbook", folder.getAbsolutePath());
    prefs.setSetting("updater.check_version_at_startup", false);
    prefs.writeSettings(root.resolve("config.dict").toFile());

    // A daemon thread, so the test thread can answer the dialogs and the thread does not keep the
    // JVM alive.
    Thread start = new Thread(() -> Main.main(new String[0]), "test-start");
    start.setDaemon(true);
    start.start();
    enterPassphrase("wrong horse");
    clickWhenShown("OK");                                    // the wrong passphrase is refused
    enterPassphrase("right horse");                          // and asked for again
    clickWhenShown("I Accept");                              // then the licence agreement
    MainFrame frame = (MainFrame) find(c -> c instanceof MainFrame && c.isShowing());
    assertNotNull(frame, "the book opens");
    // The book holds one subaccount, so the first one must be Checking, compared by UUID.
    assertEquals(checking.getUUID(), Main.mainObj.getCurrentAccountBook().getRootAccount().getSubAccounts().get(0).getUUID());
  }

  private static void enterPassphrase(String passphrase) throws Exception {
    JPasswordField field = (JPasswordField) find(c -> c instanceof JPasswordField && c.isShowing());
    assertNotNull(field, "the passphrase is asked for");
    // The text is set on the event thread, where Swing components are changed.
    SwingUtilities.invokeAndWait(() -> field.setText(passphrase));
    clickWhenShown("OK");
    // A pause so the next search does not find this dialog's field or button before it closes.
    Thread.sleep(500);
  }

  private static void clickWhenShown(String text) throws Exception {
    AbstractButton b = (AbstractButton) find(c -> c instanceof AbstractButton && c.isShowing() && text.equals(((AbstractButton) c).getText()));
    assertNotNull(b, text);
    // The click is queued without waiting, since it can set off the next modal dialog.
    SwingUtilities.invokeLater(b::doClick);
  }

  /**
   * Predicate over components, tested on the event thread.
   */
  private interface Check { boolean test(Component c); }

  /**
   * Null when nothing matched within about 20 s; the caller's assertNotNull reports it.
   */
  private static Component find(Check check) throws Exception {
    for (int i = 0; i < 100; i++) {
      Component[] found = {null};
      SwingUtilities.invokeAndWait(() -> {
        for (Window w : Window.getWindows()) if (found[0] == null) found[0] = search(w, check);
      });
      if (found[0] != null) return found[0];
      Thread.sleep(200);
    }
    return null;
  }

  /**
   * Depth-first; the component itself is tested before its children, and the search stops at the
   * first match.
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
}
