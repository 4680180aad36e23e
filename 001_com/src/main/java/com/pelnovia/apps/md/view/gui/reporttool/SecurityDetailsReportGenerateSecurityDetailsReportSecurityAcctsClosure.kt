/*
 * An account filter that accepts only non-null accounts whose currency type is the very same
 * instance as the given security.
 */
package com.pelnovia.apps.md.view.gui.reporttool

import com.zaltaria.pelnovia.model.Account
import com.zaltaria.pelnovia.model.AcctFilter
import com.zaltaria.pelnovia.model.CurrencyType

class SecurityDetailsReportGenerateSecurityDetailsReportSecurityAcctsClosure internal constructor(private val security: CurrencyType) : AcctFilter {
    override fun matches(acct: Account?): Boolean {
        // Uses identity (===) rather than equals, so a separate but equal CurrencyType object does
        // not match.
        return acct != null && acct.currencyType === security
    }
    override fun format(acct: Account): String {
        return ""
    }
}
