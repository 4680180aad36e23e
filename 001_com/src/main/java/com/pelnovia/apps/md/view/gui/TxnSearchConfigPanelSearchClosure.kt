/*
 * Account filter that accepts every non-null account except the root type, and formats each
 * account by its full account name.
 */
package com.pelnovia.apps.md.view.gui

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AcctFilter

class TxnSearchConfigPanelSearchClosure : AcctFilter {
    override fun matches(acct: Account?): Boolean {
        acct ?: return false
        return acct.accountType != Account.AccountType.ROOT
    }

    // accounts are formatted using their full account name
    override fun format(acct: Account): String {
        return acct.fullAccountName
    }
}
