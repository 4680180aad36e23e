/*
 * Runs two account books in temporary folders that sync through one shared folder wrapped in the
 * passphrase cipher. A joining copy tells the right passphrase from a wrong one by the key test
 * file, and changes travel between the copies until one of them stops syncing. A transaction log
 * replayed by SyncTxnReaderX keeps the change with the newer timestamp. Syncing happens in the
 * background, so results are awaited by polling with within.
 */
package com.pelnovia.apps.md.controller.sync;

import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.zaltaria.internal.AccountBookFileStorage;
import com.zaltaria.internal.AccountBookStorage;
import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.Account.AccountType;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.tiksync.Syncer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Two copies of a book on this machine kept in step through a shared folder, the way the program
 * sets a book's sync folder: the folder wrapped in the passphrase cipher, the first copy syncing
 * as the primary node and a second copy joining it (reset from the folder) as a secondary node.
 */
class FolderSyncTest {

  /**
   * Creates the book folder, then gives the book file storage at that path with a null cipher.
   */
  private static AccountBook newBook(File dir) {
    dir.mkdirs();
    AccountBook book = AccountBook.accountBookForFolder(dir);
    book.setLocalStorage(new AccountBookStorage(book, new AccountBookFileStorage(book, dir.getAbsolutePath(), false, null)));
    return book;
  }

  /**
   * Each call builds a fresh wrapper over the same shared directory and home-book subpath, so two
   * books given the same passphrase read and write the same files.
   */
  private static AbstractSyncFolder syncFolder(File shared, String passphrase) throws Exception {
    GenericFSSyncFolder folder = new GenericFSSyncFolder("shared_folder", shared);
    folder.setSubpath("home-book");
    return new EncryptedSyncFolder(folder, MDSyncCipher.getSyncCipher(passphrase));
  }

  private static Account account(AccountBook book, AccountType type, String name) {
    Account acct = Account.makeAccount(book, type, book.getRootAccount());
    acct.setAccountName(name);
    acct.syncItem();
    return acct;
  }

  /**
   * Looks the accounts up by UUID in the given book, so accounts made in the first copy work in
   * the second once they have synced there; then commits a one-split transaction and asserts the
   * save succeeded.
   */
  private static void enterTxn(AccountBook book, Account bankInFirst, Account categoryInFirst, String desc) {
    Account bank = book.getAccountByUUID(bankInFirst.getUUID());
    Account category = book.getAccountByUUID(categoryInFirst.getUUID());
    ParentTxn txn = ParentTxn.makeParentTxn(book, 20240105, 20240105, 0, "", bank, desc, "", -1, (byte) 0);
    txn.addSplit(SplitTxn.makeSplitTxn(txn, 1234, 1234, 1.0, category, desc, -1, (byte) 0));
    txn.syncItem();
    assertTrue(book.save());
  }

  private static boolean hasTxn(AccountBook book, String desc) {
    for (AbstractTxn txn : book.getTransactionSet().iterableTxns()) {
      if (desc.equals(txn.getDescription())) return true;
    }
    return false;
  }

  /**
   * Checks the condition every 200 ms until the time runs out, waking each given book's syncer
   * between checks, and tests the condition once more at the deadline.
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

  /** The check a joining copy makes on the folder's key test file before it accepts a passphrase. */
  private static boolean passphraseOpens(byte[] keyTestBytes, String passphrase) {
    try {
      SyncRecord keyTest = new SyncRecord();
      // Decrypts with the passphrase, parses the result as a sync record and accepts only when the
      // test key holds the expected test value.
      return keyTest.readSet(new ByteArrayInputStream(MDSyncCipher.decryptBytes(keyTestBytes, passphrase)))
          && Syncer.SYNC_KEY_TEST_VALUE.equals(keyTest.getString(Syncer.SYNC_KEY_TEST_KEY, "monkeys"));
    } catch (Exception e) {
      // A wrong passphrase can make decryption or parsing throw, and that counts as failing to
      // open.
      return false;
    }
  }

  @Test
  void secondCopyJoinsAndBothStayInStepUntilSyncIsTurnedOff(@TempDir File tmp) throws Exception {
    File shared = new File(tmp, "shared");
    shared.mkdirs();
    AccountBook first = newBook(new File(tmp, "first/Home.pelnovia"));
    first.initializeNewEmptyAccounts("USD");
    Account bank = account(first, AccountType.BANK, "Checking");
    Account food = account(first, AccountType.EXPENSE, "Food");
    enterTxn(first, bank, food, "Groceries");
    AbstractSyncFolder firstFolder = syncFolder(shared, "right horse");
    first.startSyncing(firstFolder, null, true);
    // The first copy has set up the folder once the key test file exists in it.
    assertTrue(within(20000, () -> {
      try { return firstFolder.exists(Syncer.SYNC_KEY_TEST_FILE); } catch (Exception e) { return false; }
    }, first));

    // joining: the passphrase is checked against the folder's key test, then the copy is reset from the folder
    byte[] keyTest = firstFolder.readUnencrypted(Syncer.SYNC_KEY_TEST_FILE).readByteArray();
    assertFalse(passphraseOpens(keyTest, "wrong horse"));
    assertTrue(passphraseOpens(keyTest, "right horse"));
    AccountBook second = newBook(new File(tmp, "second/Home.pelnovia"));
    // Written before doInitialLoad, the empty force-pull file marks the second copy to be reset
    // from the folder's data.
    second.getLocalStorage().writeToFileAtomically(new byte[0], Syncer.FORCE_PULL_RESYNC_FILE);
    second.doInitialLoad(false);
    second.getSyncer().initializeAsNewSecondary();
    // Passing false here, where the first copy passed true, starts this copy as a secondary node.
    second.startSyncing(syncFolder(shared, "right horse"), null, false);
    assertTrue(second.getSyncer().waitForRemoteData());
    assertTrue(hasTxn(second, "Groceries"));

    // a change entered in one copy reaches the other after its sync
    enterTxn(second, bank, food, "Bakery");
    // Both books are woken, so the second copy sends its change and the first copy takes it in.
    assertTrue(within(30000, () -> hasTxn(first, "Bakery"), first, second));

    // turned off, the second copy no longer takes in changes
    second.stopSyncing();
    enterTxn(first, bank, food, "Lunch");
    // Only the first copy is woken; three seconds without Lunch arriving shows that the second
    // copy no longer syncs.
    assertFalse(within(3000, () -> hasTxn(second, "Lunch"), first));
  }

  @Test
  void olderChangeInATxnLogLeavesTheNewerTransactionAsItIs(@TempDir File tmp) throws Exception {
    AccountBookWrapper wrapper = AccountBookWrapper.createWrapperForNewFolder(new File(tmp, "Home.pelnovia"));
    assertTrue(wrapper.loadLocalStorage(null));
    AccountBook book = wrapper.getBook();
    book.initializeNewEmptyAccounts("USD");
    int bank = account(book, AccountType.BANK, "Checking").getAccountNum();
    int food = account(book, AccountType.EXPENSE, "Food").getAccountNum();
    // The add line has ts=2000 and the mod line for the same id has ts=1000, so the mod is older
    // and must be dropped, which leaves the description Bakery rather than Baker.
    String log = "add.txn:id=phone-1&ts=2000&dt=20240105&acct=" + bank + "&desc=Bakery&0.acct=" + food + "&0.pamt=12.34&0.samt=12.34\n"
        + "mod.txn:id=phone-1&ts=1000&dt=20240105&acct=" + bank + "&desc=Baker&0.acct=" + food + "&0.pamt=12.34&0.samt=12.34\n";
    SyncTxnReaderX reader = new SyncTxnReaderX(wrapper, new ByteArrayInputStream(log.getBytes(StandardCharsets.UTF_8)));
    reader.run();
    assertNull(reader.error);
    assertTrue(hasTxn(book, "Bakery"), "the change made before the newer one is ignored");
  }
}
