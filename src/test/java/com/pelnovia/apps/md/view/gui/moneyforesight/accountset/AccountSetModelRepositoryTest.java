/*
 * Builds a book with encrypted file storage in a temporary folder and stores, under a root-account
 * parameter, a set that lacks the savings goals field. It hands the book to an
 * AccountSetModelRepository through a proxy context. The test checks that opening the book leaves
 * that stored JSON exactly as it was, and that adding a new set afterwards writes it to the same
 * parameter.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.accountset;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnovia.apps.md.controller.FeatureModuleContext;
import com.pelnovia.apps.md.controller.LocalStorageCipher;
import com.pelnovia.apps.md.view.gui.moneyforesight.account.AccountHelper;
import com.pelnovia.apps.md.view.gui.moneyforesight.gson.GsonFactory;
import com.zaltaria.internal.AccountBookFileStorage;
import com.zaltaria.internal.AccountBookStorage;
import com.zaltaria.pelnovia.model.AccountBook;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Foresight's account sets are kept as JSON on the book's root account. */
class AccountSetModelRepositoryTest {

  /**
   * The root-account parameter that holds the sets as a JSON array.
   */
  private static final String KEY = "moneyforesight.savedAccountSets";

  @TempDir Path tmp;

  @Test
  void setsThatCannotBeReadSurviveOpeningTheBook() throws Exception {
    AccountBook book = AccountBook.accountBookForFolder(new File(tmp.toFile(), "Sets.pelnovia"));
    book.getRootFolder().mkdirs();
    AccountBookStorage storage = new AccountBookStorage(book, new AccountBookFileStorage(book, "", false,
        new LocalStorageCipher(LocalStorageCipher.generateNewMainKey(LocalStorageCipher.MDCipherLevel.GOOD))));
    storage.reload();
    book.setLocalStorage(storage);
    book.initializeNewEmptyAccounts("USD");
    // a set stored without its savings goals, which the reader requires
    String stored = "[{\"id\":\"" + UUID.randomUUID() + "\",\"name\":\"Bills\",\"accountUUIDs\":[]}]";
    // The random UUID makes the stored text differ on each run, yet it must come back unchanged.
    book.getRootAccount().setParameter(KEY, stored);
    // the repository asks its context only for the open book
    FeatureModuleContext context = (FeatureModuleContext) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {FeatureModuleContext.class}, (proxy, method, args) -> book);
    // The proxy answers every FeatureModuleContext call with the book, so any call that expects
    // another type would fail with a ClassCastException.
    AccountSetModelRepository repository =
        new AccountSetModelRepository(context, GsonFactory.getGson(context, new AccountHelper(book)));

    // Opening the book is when the stored sets are read; the assertion shows that the unreadable
    // entry is neither rewritten nor dropped.
    repository.onAccountBookOpened();
    assertEquals(stored, book.getRootAccount().getParameter(KEY));

    // a set the user then adds is saved
    repository.getAccountSetViewModel().addNewAccountSet(
        new AccountSetModel(UUID.randomUUID(), "Savings", Optional.empty(), List.of(), List.of()));
    // The check looks only for the quoted name, so it holds whether or not the Bills entry is
    // still in the saved JSON.
    assertTrue(book.getRootAccount().getParameter(KEY).contains("\"Savings\""));
  }
}
