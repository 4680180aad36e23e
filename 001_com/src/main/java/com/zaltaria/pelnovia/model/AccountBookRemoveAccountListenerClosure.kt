package com.zaltaria.pelnovia.model

import java.lang.ref.WeakReference

/**
 * Matches the weak references that point at the listener being removed.
 */
internal class AccountBookRemoveAccountListenerClosure(private val listener: AccountListener) : (WeakReference<AccountListener>) -> Boolean {
    /**
     * A cleared reference yields null and so never matches the listener.
     */
    override fun invoke(ref: WeakReference<AccountListener>): Boolean = ref.get() == listener
}
