/*
 * Callbacks the online-banking code uses to reach the host application. Through them it asks for
 * credentials, account and security matches, client ids and resource text, and it reports
 * statements, errors, item link status and undoable changes.
 */
package com.zaltaria.pelnovia.online

import com.zaltaria.pelnovia.model.CurrencyType
import com.zaltaria.pelnovia.model.OnlineAccountProxy
import com.zaltaria.pelnovia.model.OnlineService
import com.zaltaria.pelnovia.model.UndoableChange
import java.text.DateFormat

interface OnlineBankingUI {

    fun authenticateUser(svc: OnlineService?, realm: String?, account: OnlineAccountProxy?): OFXAuthInfo?

    fun selectBankAccount(svc: OnlineService?, acctID: String?): OnlineAccountProxy?

    fun selectCreditCardAccount(svc: OnlineService?, acctID: String?): OnlineAccountProxy?

    fun selectInvestmentAccount(svc: OnlineService?, acctID: String?): OnlineAccountProxy?

    fun matchSecurity(service: OnlineService?, securityID: String?, securityIDType: String?, securityName: String?): CurrencyType?

    fun receivedStatement(acct: OnlineAccountProxy?)

    /**
     * needsLinking carries whether the item identified by itemID must be linked again.
     */
    fun setPlaidItemStatus(
        institutionInfo: InstitutionInfo?,
        onlineAccount: OnlineAccountProxy?,
        itemID: String?,
        needsLinking: Boolean
    )

    /**
     * Receives an ErrorMessage, whose localMessageKey may name a resource string.
     */
    fun showOFXError(msg: ErrorMessage?)

    fun getClientUID(service: OnlineService?, auth: OFXAuthInfo?): String?

    fun recordUndoableChange(change: UndoableChange?)

    fun getResourceString(resourceKey: String?): String?

    val shortDateFormat: DateFormat?
}
