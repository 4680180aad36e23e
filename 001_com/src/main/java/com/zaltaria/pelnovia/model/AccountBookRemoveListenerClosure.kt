package com.zaltaria.pelnovia.model

import java.lang.ref.WeakReference

/**
 * Matches the weak references that point at the listener being removed.
 */
internal class AccountBookRemoveListenerClosure(private val listener: AccountBookListener) : (WeakReference<AccountBookListener>) -> Boolean {
    /**
     * Compares with equals, not identity, so an equal listener also matches.
     */
    override fun invoke(ref: WeakReference<AccountBookListener>): Boolean = ref.get() == listener
}
