/*
 * Builds a new data folder through AccountBookWrapper after the app is initialized, adds two
 * accounts and one transaction, sets a passphrase with a hint and saves. The folder is then opened
 * by fresh wrappers: one with a wrong passphrase must throw, one with the right passphrase must
 * load, give the checking account the same balance and return the hint.
 */
package com.pelnovia.apps.md.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovia.security.SecretKeyCallback;
import com.pelnovia.security.SecretKeyVerifier;
import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import java.io.File;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A new data folder through the wrapper, with a passphrase, saved and
 * opened again; a wrong passphrase is refused.
 */
class AccountBookWrapperTest {

  @TempDir Path tmp;

  /**
   * Returns the same passphrase for every prompt and ignores the verifier, so a load sees one
   * fixed answer.
   */
  static SecretKeyCallback answering(String passphrase) {
    return new SecretKeyCallback() {
      public void setVerifier(SecretKeyVerifier verifier) {}
      public String getPassphrase(String prompt) { return passphrase; }
      public String getPassphrase(String prompt, String hint) { return passphrase; }
    };
  }

  @Test
  void encryptedFolderReopensWithItsPassphraseOnly() throws Exception {
    // Program setup runs first with its preferences file inside the temporary folder.
    new Main().initializeApp(null, new File(tmp.toFile(), "prefs.dict")); // as the program starts
    File folder = new File(tmp.toFile(), "Home.pelnovia");
    AccountBookWrapper wrapper = AccountBookWrapper.createWrapperForNewFolder(folder);
    // A new folder has no key yet, so a null passphrase is answered.
    assertTrue(wrapper.loadLocalStorage(answering(null)));
    AccountBook book = wrapper.getBook();
    book.initializeNewEmptyAccounts("USD");
    Account checking = Account.makeAccount(book, Account.AccountType.BANK, book.getRootAccount());
    checking.setAccountName("Checking");
    checking.setStartBalance(100000);
    // Each item is synced once its fields are set, after it is made.
    checking.syncItem();
    Account food = Account.makeAccount(book, Account.AccountType.EXPENSE, book.getRootAccount());
    food.setAccountName("Food");
    food.syncItem();
    ParentTxn txn = ParentTxn.makeParentTxn(book, 20240105, 20240105, 0, "", checking, "Market", "", -1,
        AbstractTxn.STATUS_UNRECONCILED);
    // The split moves 2500 from checking to food.
    txn.addSplit(SplitTxn.makeSplitTxn(txn, 2500, 2500, 1.0, food, "Market", -1, AbstractTxn.STATUS_UNRECONCILED));
    txn.syncItem();
    // The key is set before save, so the saved folder needs the passphrase to open.
    wrapper.setEncryptionKey("right horse", "an animal");
    book.refreshAccountBalances();
    assertTrue(book.save());

    AccountBookWrapper again = AccountBookWrapper.wrapperForFolder(folder);
    // The wrong passphrase must make loading throw.
    assertThrows(Exception.class, () -> again.loadDataModel(answering("wrong horse")));

    AccountBookWrapper opened = AccountBookWrapper.wrapperForFolder(folder);
    assertTrue(opened.loadDataModel(answering("right horse")));
    // Balances are refreshed on the reopened book before they are compared with the saved one.
    opened.getBook().refreshAccountBalances();
    Account checkingAgain = (Account) opened.getBook().getItemForID(checking.getUUID());
    assertEquals(checking.getBalance(), checkingAgain.getBalance());
    assertEquals("an animal", opened.getEncryptionHint());
  }
}
