package com.zaltaria.pelnovia.model

import com.zaltaria.internal.AccountBookFileStorage
import com.zaltaria.internal.AccountBookStorage

/**
 * Storage layer for a fake AccountBook that ignores save requests and never stores
 * authentication in the file.
 *
 * @param fakeBook              The fake AccountBook
 * @param actualBookStorage     The storage layer of the real book
 */
class AccountBookCompanionFakeAccountBookClosure(fakeBook: AccountBook, actualBookStorage: AccountBookFileStorage) :
    AccountBookStorage(fakeBook, actualBookStorage) {
    /**
     * Returning false keeps authentication out of the fake book's file, whatever the real book's
     * storage would do.
     */
    override fun shouldStoreAuthenticationInFile(): Boolean = false

    // do nothing so that save requests are ignored
    override fun storageNeedsSaving() { }
}
