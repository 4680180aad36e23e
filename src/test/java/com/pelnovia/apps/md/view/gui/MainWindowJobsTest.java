package com.pelnovia.apps.md.view.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.SBTreeNode;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.AbstractButton;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program's start as a user meets it (needs a display; CI runs the tests under Xvfb): the
 * licence agreement, the welcome window, File › New through the new-file wizard, and the main
 * window whose sidebar shows the new book's accounts.
 */
class MainWindowJobsTest {

  @TempDir Path home;

  @Test
  void startAcceptLicenceCreateNewFileAndShowItsAccounts() throws Exception {
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "needs a display");
    System.setProperty("user.home", home.toString());
    Thread start = new Thread(() -> Main.main(new String[0]), "test-start");
    start.setDaemon(true);
    start.start();

    click("I Accept");                 // the licence agreement comes first; the program stays unregistered
    click("Cancel");                   // no update checks
    MainFrame frame = null;
    // the welcome window's "Create a new file" runs File › New
    PelnoviaGUI gui = (PelnoviaGUI) waitFor(() -> Main.mainObj == null ? null : Main.mainObj.getUI());
    SwingUtilities.invokeLater(() -> gui.newFile(null));
    for (int i = 0; i < 8 && frame == null; i++) {
      click("Next", "Done");
      frame = (MainFrame) find(c -> c instanceof MainFrame && c.isShowing(), 2000);
    }
    assertNotNull(frame, "the new book opens in a main window");

    AccountBook book = gui.getCurrentBook();
    assertNotNull(book);
    long roots = book.getItemsWithType("acct").stream()
        .filter(a -> ((Account) a).getAccountType() == Account.AccountType.ROOT).count();
    assertEquals(1, roots, "one root account");
    List<String> names = new ArrayList<>();
    for (Account a : book.getRootAccount().getSubAccounts()) names.add(a.getAccountName());
    assertTrue(names.contains("Checking") && !names.contains(book.getRootAccount().getAccountName()), names.toString());

    JTree sidebar = (JTree) waitFor(() -> find(c -> c instanceof JTree && c.isShowing(), 0));
    List<String> shown = new ArrayList<>();
    onEdt(() -> collect(sidebar.getModel(), sidebar.getModel().getRoot(), shown));
    assertTrue(shown.contains("Checking"), "the sidebar lists the book's bank account: " + shown);
  }

  private static void collect(TreeModel model, Object node, List<String> out) {
    if (node instanceof SBTreeNode) out.add(((SBTreeNode) node).getText());
    for (int i = 0; i < model.getChildCount(node); i++) collect(model, model.getChild(node, i), out);
  }

  /** Clicks the showing, enabled button with one of these texts once it appears. */
  private static void click(String... texts) throws Exception {
    List<String> wanted = java.util.Arrays.asList(texts);
    String text = String.join("/", texts);
    AbstractButton b = (AbstractButton) find(c -> c instanceof AbstractButton && c.isShowing() && c.isEnabled()
        && wanted.contains(((AbstractButton) c).getText()), 20000);
    if (b == null) {
      List<String> seen = new ArrayList<>();
      find(c -> { if (c instanceof AbstractButton && c.isShowing()) seen.add(((AbstractButton) c).getText()); return false; }, 0);
      assertNotNull(b, "button " + text + " among " + seen);
    }
    SwingUtilities.invokeLater(b::doClick);
    Thread.sleep(500);
  }

  private interface Check { boolean test(Component c); }
  private interface Source { Object get() throws Exception; }

  private static Object waitFor(Source s) throws Exception {
    for (int i = 0; i < 100; i++) {
      Object o = s.get();
      if (o != null) return o;
      Thread.sleep(200);
    }
    return null;
  }

  private static Component find(Check check, long timeoutMillis) throws Exception {
    long end = System.currentTimeMillis() + timeoutMillis;
    do {
      AtomicReference<Component> found = new AtomicReference<>();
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

  private static void onEdt(Runnable r) throws Exception {
    SwingUtilities.invokeAndWait(r);
  }
}
