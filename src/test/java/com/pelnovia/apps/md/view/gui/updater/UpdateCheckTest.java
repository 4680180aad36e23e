package com.pelnovia.apps.md.view.gui.updater;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.security.KeyUtil;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.vendor.VendorStandIn;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Help › Check for Updates against the vendor stand-in: the program ships no public key for the
 * stand-in's signing key, so a version list with a newer build signed by the stand-in is refused
 * and nothing is offered.
 */
class UpdateCheckTest {

  @TempDir Path tmp;

  /** Serves the version list with the running build or a newer one, signed with the stand-in's key or another. */
  private VendorStandIn server(String name, int build, boolean ownKey) throws Exception {
    File data = tmp.resolve(name).toFile();
    new File(data, "updater").mkdirs();
    new File(data, "keys").mkdirs();
    Files.writeString(new File(data, "updater/stable.dct").toPath(),
        "{\"current_version\" = \"v" + build + "\" \"current_build\" = \"" + build + "\" \"changes\" = ["
        + "{\"build\" = \"" + build + "\" \"release_notes\" = \"<li>latest</li>\"}"
        + "{\"build\" = \"" + (build - 4) + "\" \"release_notes\" = \"<li>between</li>\"}"
        + "{\"build\" = \"5000\" \"release_notes\" = \"<li>long ago</li>\"}]}");
    File key = new File(data, "keys/1.private.dict");
    if (ownKey) {
      Files.copy(new File("stubs/vendor-data/keys/1.private.dict").toPath(), key.toPath());
    } else {
      KeyUtil.encodeKey(KeyPairGenerator.getInstance("DSA").generateKeyPair().getPrivate(), null).writeToFile(key);
    }
    VendorStandIn server = new VendorStandIn(0, data);
    server.start();
    System.setProperty("pelnovia.updater_url", "http://127.0.0.1:" + server.getPort() + "/updater/");
    return server;
  }

  /** Runs the menu command and returns the update window that it shows (null if none within the wait). */
  private static UpdateNotificationWindow check(PelnoviaGUI gui, long waitMillis) throws Exception {
    new Updater(gui).checkForUpdatesNow();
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

  @Test
  void aListThatNoShippedKeyVerifiesShowsNothing() throws Exception {
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the update window needs a display");
    Main main = new Main();
    main.initializeApp(null, tmp.resolve("prefs.dict").toFile());
    PelnoviaGUI gui = new PelnoviaGUI(main);
    int running = main.getBuild();
    String before = System.getProperty("pelnovia.updater_url");
    VendorStandIn newer = server("newer", running + 7, true);
    try {
      assertNull(check(gui, 3000), "a list signed with the stand-in's key is refused");
    } finally {
      newer.stop();
      if (before == null) System.clearProperty("pelnovia.updater_url"); else System.setProperty("pelnovia.updater_url", before);
    }
  }
}
