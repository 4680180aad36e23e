package com.zaltaria.pelnovia.model

import java.lang.ref.WeakReference

/**
 * Matches the weak references that point at the listener being removed.
 */
internal class AccountBookRemoveFileListenerClosure(private val listener: MDFileListener) : (WeakReference<MDFileListener>) -> Boolean {
    /**
     * A cleared reference gives null, which never equals the non-null listener.
     */
    override fun invoke(ref: WeakReference<MDFileListener>): Boolean = ref.get() == listener
}
