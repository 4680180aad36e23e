/*
 * Tests the update check end to end. Each scenario writes a version list into a temporary folder,
 * serves it through a VendorStandIn on a free port and points the pelnovia.updater_url property at
 * it. It then runs Updater and polls the Swing window list for a showing UpdateNotificationWindow,
 * whose component tree is searched for the install button or the notes pane. A second test has an
 * HttpURLConnection start at a plain HTTP server that answers with a 301 to a DropboxStandIn over
 * HTTPS.
 */
package com.pelnovia.apps.md.view.gui.updater;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.view.gui.MDStrings;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.security.KeyUtil;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.dropbox.DropboxStandIn;
import standin.vendor.VendorStandIn;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import javax.net.ssl.SSLContext;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Help › Check for Updates against the vendor stand-in: a newer build in the signed version list is
 * offered with its install button and the notes of the builds since the running one (oldest first), the running build gets the "up to date" window, and a list whose
 * signature does not verify against the shipped key shows nothing; at start-up the check asks once
 * and the chosen track is checked in the background.
 */
class UpdateCheckTest {

  /**
   * JUnit gives each test a fresh directory; the served data folders and the preferences file both
   * live here, so nothing carries over between tests.
   */
  @TempDir Path tmp;

  /** Serves the version list with the running build or a newer one, signed with the stand-in's key or another. */
  private VendorStandIn server(String name, int build, boolean ownKey) throws Exception {
    File data = tmp.resolve(name).toFile();
    new File(data, "updater").mkdirs();
    new File(data, "keys").mkdirs();
    // The list has three entries: build, build - 4 and 5000. With running build R and build = R +
    // 7, they are R + 7 and R + 3 plus the 5000 entry, which the test expects to be left out.
    Files.writeString(new File(data, "updater/stable.dct").toPath(),
        "{\"current_version\" = \"v" + build + "\" \"current_build\" = \"" + build + "\" \"changes\" = ["
        + "{\"build\" = \"" + build + "\" \"release_notes\" = \"<li>latest</li>\"}"
        + "{\"build\" = \"" + (build - 4) + "\" \"release_notes\" = \"<li>between</li>\"}"
        + "{\"build\" = \"5000\" \"release_notes\" = \"<li>long ago</li>\"}]}");
    File key = new File(data, "keys/1.private.dict");
    // With ownKey the private key file from stubs/vendor-data is copied in; otherwise a new DSA
    // key is written in the same format, so the list's signature cannot match the shipped key.
    if (ownKey) {
      Files.copy(new File("stubs/vendor-data/keys/1.private.dict").toPath(), key.toPath());
    } else {
      KeyUtil.encodeKey(KeyPairGenerator.getInstance("DSA").generateKeyPair().getPrivate(), null).writeToFile(key);
    }
    // Port 0 lets the server pick a free port, read back with getPort; the property then replaces
    // any earlier address, so later checks go to this server.
    VendorStandIn server = new VendorStandIn(0, data);
    server.start();
    System.setProperty("pelnovia.updater_url", "http://127.0.0.1:" + server.getPort() + "/updater/");
    return server;
  }

  /** Runs the menu command and returns the update window that it shows (null if none within the wait). */
  private static UpdateNotificationWindow check(PelnoviaGUI gui, long waitMillis) throws Exception {
    // A new Updater per call, and the resulting window is found by polling rather than from a
    // return value.
    new Updater(gui).checkForUpdatesNow();
    return shown(waitMillis);
  }

  private static UpdateNotificationWindow shown(long waitMillis) throws Exception {
    // Polls every 100 ms until the deadline, scanning on the event dispatch thread through
    // invokeAndWait; if several update windows show, the last in Window.getWindows order is
    // returned.
    long end = System.currentTimeMillis() + waitMillis;
    while (System.currentTimeMillis() < end) {
      UpdateNotificationWindow[] found = new UpdateNotificationWindow[1];
      SwingUtilities.invokeAndWait(() -> {
        for (Window w : Window.getWindows()) {
          if (w instanceof UpdateNotificationWindow && w.isShowing()) found[0] = (UpdateNotificationWindow) w;
        }
      });
      if (found[0] != null) return found[0];
      Thread.sleep(100);
    }
    return null;
  }

  /**
   * Only a visible button carrying the localized install label counts.
   */
  private static boolean showsInstall(Component window) {
    return search(window, c -> c instanceof AbstractButton && c.isVisible()
        && MDStrings.getSingleton().install.equals(((AbstractButton) c).getText())) != null;
  }

  /**
   * Depth-first with the parent tested before its children; returns the first match or null.
   */
  private static Component search(Component c, java.util.function.Predicate<Component> check) {
    if (check.test(c)) return c;
    if (c instanceof Container) {
      for (Component child : ((Container) c).getComponents()) {
        Component found = search(child, check);
        if (found != null) return found;
      }
    }
    return null;
  }

  @Test
  void newerBuildIsOfferedSameBuildIsUpToDateAndABadSignatureShowsNothing() throws Exception {
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the update window needs a display");
    Main main = new Main();
    main.initializeApp(null, tmp.resolve("prefs.dict").toFile());
    PelnoviaGUI gui = new PelnoviaGUI(main);
    // R, the build the app reports as running; servers offer R + 7 or R.
    int running = main.getBuild();
    String before = System.getProperty("pelnovia.updater_url");
    VendorStandIn newer = server("newer", running + 7, true), same = null, forged = null;
    try {
      UpdateNotificationWindow offer = check(gui, 10000);
      assertNotNull(offer, "a newer build is offered");
      assertTrue(showsInstall(offer));
      String notes = ((JEditorPane) search(offer, c -> c instanceof JEditorPane)).getText();
      // Requires "between" at a positive offset and before "latest", so notes run oldest first.
      assertTrue(notes.indexOf("between") < notes.indexOf("latest") && notes.indexOf("between") > 0, notes);
      assertFalse(notes.contains("long ago"), "notes of builds up to the running one are left out");
      // Disposed so the next poll cannot find this window again.
      SwingUtilities.invokeAndWait(offer::dispose);

      same = server("same", running, true);
      UpdateNotificationWindow upToDate = check(gui, 10000);
      assertNotNull(upToDate, "an explicit check says when the program is up to date");
      assertFalse(showsInstall(upToDate));
      SwingUtilities.invokeAndWait(upToDate::dispose);

      // Same newer build as the first case but signed with another key; no window within 3 seconds
      // counts as refused.
      forged = server("forged", running + 7, false);
      assertNull(check(gui, 3000), "a list signed with another key is refused");

      // at start-up the program asks once how to check; the chosen track is kept and checked in the background
      System.setProperty("pelnovia.updater_url", "http://127.0.0.1:" + newer.getPort() + "/updater/");
      // Run on its own thread so the test can find and answer the question window while the check
      // is under way.
      new Thread(() -> new Updater(gui).performStartupCheck()).start();
      Component[] question = new Component[1];
      // Up to 100 tries of 100 ms; the first showing window holding a JComboBox is taken as the
      // question.
      for (int i = 0; i < 100 && question[0] == null; i++) {
        Thread.sleep(100);
        SwingUtilities.invokeAndWait(() -> {
          for (Window w : Window.getWindows()) if (w.isShowing() && question[0] == null) question[0] = search(w, c -> c instanceof JComboBox);
        });
      }
      JComboBox<?> choice = (JComboBox<?>) question[0];
      SwingUtilities.invokeAndWait(() -> choice.setSelectedItem(Updater.UpdateOption.STABLE));
      AbstractButton ok = (AbstractButton) search(SwingUtilities.getWindowAncestor(choice),
          c -> c instanceof AbstractButton && "OK".equals(((AbstractButton) c).getText()));
      // Queued with invokeLater so the test thread goes straight on to polling for the update
      // window.
      SwingUtilities.invokeLater(ok::doClick);
      assertNotNull(shown(15000), "the background check offers the newer build");
      // The chosen track must be stored in the preferences.
      assertEquals(Updater.UpdateOption.STABLE, Updater.UpdateOption.optionFromPreferences(gui.getPreferences()));
    } finally {
      // Servers never started stay null when an earlier assertion fails, so only the started ones
      // are stopped.
      for (VendorStandIn s : new VendorStandIn[] {newer, same, forged}) if (s != null) s.stop();
      // Puts the property back as it was, clearing it if it was unset.
      if (before == null) System.clearProperty("pelnovia.updater_url"); else System.setProperty("pelnovia.updater_url", before);
    }
  }

  @Test
  void anHttpAddressThatRedirectsToHttpsIsFollowedOverTLS() throws Exception {
    Main main = new Main();
    main.initializeApp(null, tmp.resolve("prefs.dict").toFile());
    DropboxStandIn secure = new DropboxStandIn(0, tmp.resolve("secure").toFile());
    secure.start();
    HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // Every path gets a 301 with no body (-1) pointing at the HTTPS authorize address on the
    // secure server.
    plain.createContext("/", ex -> {
      ex.getResponseHeaders().add("Location", "https://127.0.0.1:" + secure.getPort() + "/oauth2/authorize?client_id=app&response_type=code");
      ex.sendResponseHeaders(301, -1);
      ex.close();
    });
    plain.start();
    // The default SSL context is JVM-wide, so it is saved here and restored in finally.
    SSLContext defaultContext = SSLContext.getDefault();
    try {
      SSLContext.setDefault(secure.getClientContext());
      HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + plain.getAddress().getPort() + "/updater/").openConnection();
      // The plain server only ever answers 301, so a 200 can only come from the secure server
      // after the redirect.
      assertEquals(200, conn.getResponseCode());
    } finally {
      SSLContext.setDefault(defaultContext);
      plain.stop(0);
      secure.stop();
    }
  }
}
