/*
 * Creates a book with Checking under the root and Joint under Checking. It saves a Forecaster
 * favourite naming both, with a three-month period, as a memento string, then reads that back
 * starting from the root account. The assertion that both accounts return covers a sub-account
 * nested below another; the memento is the failure message, so a bad format can be seen.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.legacy.forecaster;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelnovia.apps.md.controller.LocalStorageCipher;
import com.pelnovia.apps.md.view.gui.moneyforesight.FuturePeriod;
import com.zaltaria.internal.AccountBookFileStorage;
import com.zaltaria.internal.AccountBookStorage;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import java.io.File;
import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A favourite saved by the older Forecaster is read back, by account number, when Foresight migrates it. */
class ForecasterFavouriteInfoTest {

  @TempDir Path tmp;

  @Test
  void subAccountOfAnAccountIsReadBack() throws Exception {
    AccountBook book = AccountBook.accountBookForFolder(new File(tmp.toFile(), "Old.pelnovia"));
    book.getRootFolder().mkdirs();
    AccountBookStorage storage = new AccountBookStorage(book, new AccountBookFileStorage(book, "", false,
        new LocalStorageCipher(LocalStorageCipher.generateNewMainKey(LocalStorageCipher.MDCipherLevel.GOOD))));
    storage.reload();
    book.setLocalStorage(storage);
    book.initializeNewEmptyAccounts("USD");
    Account checking = Account.makeAccount(book, Account.AccountType.BANK, book.getRootAccount());
    checking.setAccountName("Checking");
    checking.syncItem();
    Account joint = Account.makeAccount(book, Account.AccountType.BANK, checking);
    joint.setAccountName("Joint");
    // Joint is synced under Checking, so it is not among the root's direct children.
    joint.syncItem();

    // The period is 3 MONTHS; after the round trip, only the account count is checked.
    String memento = new ForecasterFavouriteInfo("Both", List.of(checking, joint),
        new FuturePeriod(3, FuturePeriod.Unit.MONTHS)).getMemento();
    // The lookup starts at the root account, so Joint has to be found one level down, under
    // Checking.
    ForecasterFavouriteInfo read = ForecasterFavouriteInfo.getInstance(memento, book.getRootAccount());

    assertEquals(2, read.getAccounts().size(), memento);
  }
}
