package com.pelnovia.apps.md.view.gui.sidebar

import com.zaltaria.pelnovia.model.Account

/**
 * Root and security accounts can never appear as sidebar items; every other account type is
 * allowed.
 */
val Account.AccountType.allowInSidebar: Boolean
    get() = when (this) {
        Account.AccountType.ROOT -> false
        Account.AccountType.SECURITY -> false
        else -> true
    }
