package com.zaltaria.pelnovia.online;

import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.PelnoviaSyncableItem;
import com.zaltaria.pelnovia.model.OnlineAccountProxy;
import com.zaltaria.pelnovia.model.OnlineService;

import java.text.DateFormat;
import java.util.List;

/** An interface that allows the user to interact with the online banking process */
public interface OnlineBankingUI
{
    /** Authenticate the user for online banking */
    OFXAuthInfo authenticateUser(OnlineService fi,String clientUID,OnlineAccountProxy acct);
    /** Select/create the account to use when receiving a scrubbed statement */
    OnlineAccountProxy selectBankAccount(OnlineService fi,String name);
    /** Select/create the account to use when receiving a scrubbed statement */
    OnlineAccountProxy selectCreditCardAccount(OnlineService fi,String name);
    /** Select/create the account to use when receiving a scrubbed statement */
    OnlineAccountProxy selectInvestmentAccount(OnlineService fi,String name);
    /** Called when the security info is encountered and we need to match or create the local security */
    CurrencyType matchSecurity(OnlineService fi,String secName,String secTicker,String secID);
    /** Called when the scrubbed statement is received */
    void receivedStatement(OnlineAccountProxy account);
    /** Notify the UI that an error occurred */
    void showOFXError(ErrorMessage errorMsg);
    /** Get the client UID for this user on this account */
    String getClientUID(OnlineService fi, OFXAuthInfo authInfo);
    /** Record an undoable change to the pelnovia datastore */
    void recordUndoableChange(List<PelnoviaSyncableItem> before,List<PelnoviaSyncableItem> after);
    /** Get a language specific resource string */
    String getResourceString(String key);
    /** Get the short date format to print dates */
    DateFormat getShortDateFormat();
}
