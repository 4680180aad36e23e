package com.pelnovia.apps.md.controller.sync;

import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.sync.DropboxSyncConfigurer;
import com.pelnovia.apps.md.view.gui.sync.SyncFolderConfigurer;
import com.pelnovia.security.SecretKeyCallback;
import com.pelnovia.security.SecretKeyVerifier;
import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.dropbox.DropboxStandIn;

import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.SSLContext;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Sync through the Dropbox API (the served SDK against the Dropbox stand-in on 127.0.0.1), the way
 * the sync settings window and the new-file wizard's "join a synced file" path run it on two
 * machines: each copy signs in (code flow), the first sets Dropbox as its sync method, the second
 * finds the synced book in the list, joins it as a secondary node; both then edit different items
 * and the same item and end equal.
 */
class DropboxSyncTest {

  /** The user: opens the sign-in page that the program shows and types the code from it. */
  static class SigningInGUI extends PelnoviaGUI {
    /**
     * The code scraped from the sign-in page; null when the page has no code element.
     */
    private String code;

    SigningInGUI(Main main) {
      super(main);
    }

    /**
     * The page is fetched instead of opened in a browser, and the code is taken from its <pre
     * id="code"> element; \w+ means the code can only be word characters.
     */
    @Override
    public void showInternetURL(String url) {
      try {
        Matcher m = Pattern.compile("<pre id=\"code\">(\\w+)</pre>")
            .matcher(new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8));
        code = m.find() ? m.group(1) : null;
      } catch (Exception e) {
        // Rethrown unchecked so a failed fetch fails the test at once.
        throw new RuntimeException(e);
      }
    }

    /**
     * Every prompt gets the scraped code, whatever its label or whether it is a password.
     */
    @Override
    public String askForInput(String label, String description, String defaultValue, boolean isPassword) {
      return code;
    }
  }

  /**
   * The key callback gives no passphrase, so the assertion fails unless local storage opens
   * without one.
   */
  private static AccountBookWrapper newWrapper(File folder) throws Exception {
    AccountBookWrapper wrapper = AccountBookWrapper.createWrapperForNewFolder(folder);
    assertTrue(wrapper.loadLocalStorage(new SecretKeyCallback() {
      public void setVerifier(SecretKeyVerifier verifier) {}
      public String getPassphrase(String prompt) { return null; }
      public String getPassphrase(String prompt, String hint) { return null; }
    }));
    return wrapper;
  }

  /**
   * Accounts are looked up by UUID in the target book, so the same helper enters a transaction in
   * either copy; dates are yyyymmdd ints.
   */
  private static ParentTxn enterTxn(AccountBook book, Account bankInFirst, Account categoryInFirst, String desc) {
    Account bank = book.getAccountByUUID(bankInFirst.getUUID());
    Account category = book.getAccountByUUID(categoryInFirst.getUUID());
    ParentTxn txn = ParentTxn.makeParentTxn(book, 20240105, 20240105, 0, "", bank, desc, "", -1, AbstractTxn.STATUS_UNRECONCILED);
    txn.addSplit(SplitTxn.makeSplitTxn(txn, 1234, 1234, 1.0, category, desc, -1, AbstractTxn.STATUS_UNRECONCILED));
    txn.syncItem();
    assertTrue(book.save());
    return txn;
  }

  /**
   * Null while the transaction has not arrived yet; the cast assumes the id belongs to a parent
   * transaction.
   */
  private static String memoOf(AccountBook book, String uuid) {
    AbstractTxn txn = book.getTransactionSet().getTxnByID(uuid);
    return txn == null ? null : ((ParentTxn) txn).getMemo();
  }

  /**
   * Polls every 200 ms and wakes each listed book's syncer, so a sync round starts without waiting
   * for its own schedule. After the deadline it checks once more, so a condition met during the
   * last sleep still counts; 20000 ms allows about 100 polls.
   */
  private static boolean within(long millis, BooleanSupplier condition, AccountBook... books) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (System.currentTimeMillis() < end) {
      if (condition.getAsBoolean()) return true;
      for (AccountBook book : books) book.getSyncer().wakeUp();
      Thread.sleep(200);
    }
    return condition.getAsBoolean();
  }

  @Test
  void twoCopiesStayInStepThroughTheDropboxAPI(@TempDir File tmp) throws Exception {
    DropboxStandIn dropbox = new DropboxStandIn(0, new File(tmp, "dropbox"));
    dropbox.start();
    // The default SSL context and user.home are JVM-wide, so both are saved here and restored in
    // finally.
    SSLContext defaultContext = SSLContext.getDefault();
    String home = System.getProperty("user.home");
    System.setProperty("pelnovia.dropbox.host", dropbox.getHost());
    try {
      SSLContext.setDefault(dropbox.getClientContext()); // as -Djavax.net.ssl.trustStore=DATA/trust.p12 does
      // The program's own files go under the temp dir, not the real home folder.
      System.setProperty("user.home", tmp.getPath());
      Main main = new Main();
      main.initializeApp(null, new File(tmp, "prefs.dict"));
      // finishedStartup is static, hence the null target in set.
      java.lang.reflect.Field started = Main.class.getDeclaredField("finishedStartup");
      started.setAccessible(true);
      started.set(null, true); // as Main.main does once the program has started
      SigningInGUI gui = new SigningInGUI(main);
      SyncManager syncManager = gui.getSyncManager();

      // first machine: a book with a transaction; File > Syncing: Dropbox, passphrase, connect, OK
      AccountBookWrapper firstWrapper = newWrapper(new File(tmp, "first/Home.pelnovia"));
      AccountBook first = firstWrapper.getBook();
      first.initializeNewEmptyAccounts("USD");
      Account bank = Account.makeAccount(first, Account.AccountType.BANK, first.getRootAccount());
      bank.setAccountName("Checking");
      bank.syncItem();
      Account food = Account.makeAccount(first, Account.AccountType.EXPENSE, first.getRootAccount());
      food.setAccountName("Food");
      food.syncItem();
      ParentTxn groceries = enterTxn(first, bank, food, "Groceries");
      firstWrapper.setSyncEncryptionPassword("right horse");
      DropboxSyncConfigurer firstMethod = new DropboxSyncConfigurer(gui, firstWrapper);
      firstMethod.getConnected();
      assertTrue(firstMethod.isConnected());
      firstMethod.saveConnectionSettings();
      assertEquals("dropbox_api", syncManager.loadSyncFolderForData(firstWrapper).getSyncMethodID());
      // Exactly one folder must appear at the top of the server's files, holding the book's file
      // UUID with a v3 folder inside.
      assertTrue(within(20000, () -> {   // the program's one sync folder at the top of the stand-in's files
        File[] top = new File(tmp, "dropbox/files").listFiles();
        return top != null && top.length == 1 && new File(top[0], first.getFileUUID() + "/v3").isDirectory();
      }, first));

      // second machine: New file > join a synced file > Dropbox: sign in, pick the book, passphrase
      AccountBookWrapper secondWrapper = newWrapper(new File(tmp, "second/Home.pelnovia"));
      SyncFolderConfigurer secondMethod = new DropboxSyncConfigurer(gui, secondWrapper);
      secondMethod.getConnected();
      List<AbstractSyncFolder> found = secondMethod.listAvailableExistingSyncFolders();
      assertEquals(1, found.size());
      assertNotNull(found.get(0).getModified(null), "the wizard lists the book with the time of its last change");
      // The second copy is made secondary, given the first copy's passphrase and flagged for
      // reset, all before its connection settings are saved.
      secondWrapper.setIsMasterSyncNode(false);
      secondWrapper.setSyncEncryptionPassword("right horse");
      secondWrapper.setNeedsResetFromSyncFolder();
      secondMethod.setSubpath(found.get(0).getSubpath());
      secondMethod.saveConnectionSettings();
      AccountBook second = secondWrapper.getBook();
      second.doInitialLoad(false);
      second.getSyncer().initializeAsNewSecondary();
      second.save();
      // The returned folder is not used; the call is made for its effect.
      syncManager.loadSyncFolderForData(secondWrapper); // as the opened file's sync starts
      assertTrue(second.getSyncer().waitForRemoteData());
      assertNotNull(second.getTransactionSet().getTxnByID(groceries.getUUID()));

      // each copy adds its own item and both change the same one; the later change wins
      ParentTxn bakery = enterTxn(first, bank, food, "Bakery");
      ParentTxn lunch = enterTxn(second, bank, food, "Lunch");
      groceries.setMemo("from the first");
      groceries.syncItem();
      first.save();
      // Gives the second copy's memo change a strictly later time than the first's, so "from the
      // second" is the expected winner.
      Thread.sleep(50);
      ParentTxn groceriesInSecond = (ParentTxn) second.getTransactionSet().getTxnByID(groceries.getUUID());
      groceriesInSecond.setMemo("from the second");
      groceriesInSecond.syncItem();
      second.save();
      // Both adds must cross and the conflicting memo settle in both copies, hence the longer
      // wait.
      assertTrue(within(40000, () -> second.getTransactionSet().getTxnByID(bakery.getUUID()) != null
          && first.getTransactionSet().getTxnByID(lunch.getUUID()) != null
          && "from the second".equals(memoOf(first, groceries.getUUID()))
          && "from the second".equals(memoOf(second, groceries.getUUID())), first, second));
      // after each sync the book's state goes to the folder for the phone apps, encrypted, and reads back
      assertTrue(within(20000, () -> {
        // readFile decrypts, so finding the plain account text proves the file reads back; an
        // error counts as not written yet.
        try { return secondWrapper.getSyncFolder().readFile("mdata-v1").readUtf8().contains("acct:name=Checking&"); }
        catch (Exception e) { return false; }
      }, second));
      // Syncing stops before the server is stopped in finally.
      first.stopSyncing();
      second.stopSyncing();
    } finally {
      SSLContext.setDefault(defaultContext);
      System.setProperty("user.home", home);
      // Cleared rather than restored: it is expected to be unset before the test.
      System.clearProperty("pelnovia.dropbox.host");
      dropbox.stop();
    }
  }
}
