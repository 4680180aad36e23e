package com.pelnovia.apps.md.view.gui.sync;

import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.security.SecretKeyCallback;
import com.pelnovia.security.SecretKeyVerifier;
import com.pelnovia.util.Platform;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

/**
 * The sync methods the settings window offers for a book and the one it starts with: off macOS no
 * iCloud; a Dropbox folder in the home folder is offered ahead of the Dropbox API; a book with no
 * stored method is not synced (even with a Dropbox folder at hand); a stored method that is no longer
 * offered gives no method rather than another one; the stored method gets the book's own folder name,
 * and a Dropbox method also the folder of a book migrated from an older Dropbox folder.
 */
class SyncMethodsTest {

  /**
   * The IDs in the order the methods are offered, for comparing with a list.
   */
  private static List<String> ids(List<SyncFolderConfigurer> methods) {
    List<String> ids = new ArrayList<>();
    for (SyncFolderConfigurer m : methods) ids.add(m.getSyncMethodID());
    return ids;
  }

  @Test
  void offeredMethodsAndTheOneChosenForABook(@TempDir File tmp) throws Exception {
    // iCloud is added on macOS, which would change every expected list.
    assumeFalse(Platform.isMac(), "iCloud is offered on macOS");
    String home = System.getProperty("user.home");
    // Home points at the temporary folder, so a Dropbox folder is found only when this test makes
    // one. It is restored in the finally block.
    System.setProperty("user.home", tmp.getPath());
    try {
      Main main = new Main();
      main.initializeApp(null, new File(tmp, "prefs.dict"));
      PelnoviaGUI gui = new PelnoviaGUI(main);
      AccountBookWrapper wrapper = AccountBookWrapper.createWrapperForNewFolder(new File(tmp, "Home.pelnovia"));
      // The callback supplies no passphrase, and the new book must still load.
      assertTrue(wrapper.loadLocalStorage(new SecretKeyCallback() {
        public void setVerifier(SecretKeyVerifier verifier) {}
        public String getPassphrase(String prompt) { return null; }
        public String getPassphrase(String prompt, String hint) { return null; }
      }));
      assertEquals(List.of("none", "dropbox_api", "shared_folder"), ids(SyncFolderUtil.getAvailableFolderConfigurers(gui, wrapper)));

      new File(tmp, "Dropbox").mkdirs();   // a Dropbox folder in the home folder
      List<SyncFolderConfigurer> methods = SyncFolderUtil.getAvailableFolderConfigurers(gui, wrapper);
      assertEquals(List.of("none", "dropbox_folder", "dropbox_api", "shared_folder"), ids(methods));
      // A book with no stored method gets "none", even though a Dropbox folder is now offered.
      assertEquals("none", SyncFolderUtil.getConfigurerForFile(gui, wrapper, methods).getSyncMethodID());

      wrapper.getBook().getLocalStorage().put("netsync.sync_type", "icloud_fs");
      // A stored method that is not offered gives null, not a fallback to another method.
      assertNull(SyncFolderUtil.getConfigurerForFile(gui, wrapper, methods));

      // a book migrated from an older Dropbox folder also keeps that one in step, under its old name
      wrapper.getBook().getLocalStorage().put("netsync.sync_type", "dropbox_folder");
      wrapper.getBook().getLocalStorage().put("migrated.netsync.dropbox.fileid", "old-id");
      SyncFolderConfigurer dropboxFolder = SyncFolderUtil.getConfigurerForFile(gui, wrapper, methods);
      // The primary folder is named by the book's file UUID, and the migrated file ID goes to the
      // secondary folder.
      assertEquals(wrapper.getBook().getFileUUID(), dropboxFolder.getSyncFolder().getSubpath());
      assertEquals("old-id", dropboxFolder.getSecondarySyncFolder().getSubpath());

      wrapper.getBook().getLocalStorage().put("netsync.sync_type", "shared_folder");
      SyncFolderConfigurer chosen = SyncFolderUtil.getConfigurerForFile(gui, wrapper, methods);
      assertEquals("shared_folder", chosen.getSyncMethodID());
      assertEquals(wrapper.getBook().getFileUUID(), chosen.getSubpath());
      assertNull(chosen.getSecondarySyncFolder(), "only the Dropbox methods keep a migrated folder");
    } finally {
      System.setProperty("user.home", home);
    }
  }
}
