/*
 * Walks a book's "acct" items in AccountUtil.ACCOUNT_TYPE_NAME_COMPARATOR order, optionally only
 * those descending from an ancestor account. It looks one item ahead: the constructor sorts the
 * items and calls findNextItem to buffer the first match in nextAccount. hasNext only checks that
 * buffer, and next hands it out and then buffers the following match. With no book at all, the
 * iterator is empty from the start.
 */
package com.zaltaria.pelnovia.model

import com.zaltaria.tiksync.SyncableItem
import java.util.Collections

class AccountIterator : Iterator<Account> {
    /**
     * Stays null when no book could be found, which findNextItem treats as exhausted.
     */
    private var allAccounts: Iterator<SyncableItem>?
    private var nextAccount: Account? = null
    private var ancestorAccount: Account?

    constructor(topLevelAcct: Account?) : this(topLevelAcct?.book, topLevelAcct)

    /**
     *
     * @param book the book of accounts from which to construct the iterator
     * @param ancestorAccount if non-null, only accounts that descend from this account will
     * be iterated over
     */
    @JvmOverloads
    constructor(book: AccountBook?, ancestorAccount: Account? = null) {
        // With no book given, the ancestor's own book is used.
        val theBook = book ?: ancestorAccount?.book

        if (theBook == null) {
            allAccounts = null
            nextAccount = null
            this.ancestorAccount = ancestorAccount
        } else {
            val foundAllAccounts = theBook.getItemsWithType("acct")
            // The comparator casts every item to Account, so each "acct" item must be an Account.
            Collections.sort(foundAllAccounts, accountItemSorter)
            allAccounts = foundAllAccounts.iterator()
            // Identity check against the root: every account descends from it, so filtering is
            // dropped.
            if (ancestorAccount === theBook.getRootAccountNullable()) {
                // starting at the root account needs no ancestor filtering
                this.ancestorAccount = null
            } else {
                this.ancestorAccount = ancestorAccount
            }
            // Priming the buffer here lets hasNext answer before the first next call.
            findNextItem()
        }
    }

    private fun findNextItem() {
        val theAllAccounts = allAccounts
        if (theAllAccounts == null) {
            nextAccount = null
            return
        }
        // Non-descendants are skipped until a match is found or the items run out.
        while (theAllAccounts.hasNext()) {
            val acct = theAllAccounts.next() as Account
            val ancestor = ancestorAccount
            if (ancestor == null) {
                nextAccount = acct
                return
            } else if (acct.isDescendantOf(ancestor)) {
                nextAccount = acct
                return
            }
        }
        // Clearing the buffer is what makes hasNext return false.
        nextAccount = null
    }

    override fun hasNext(): Boolean {
        return nextAccount != null
    }

    @Synchronized override fun next(): Account {
        val returnVal = nextAccount!! // throws if empty iterator
        findNextItem()
        return returnVal
    }

    companion object {
        private val accountItemSorter = Comparator<SyncableItem> { o1, o2 ->
            AccountUtil.ACCOUNT_TYPE_NAME_COMPARATOR.compare(o1 as Account, o2 as Account)
        }
    }
}
