package com.pelnovia.apps.md.controller.olb.ofx;

import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.OnlineAccountProxy;
import com.zaltaria.pelnovia.model.OnlineService;
import com.pelnovia.apps.md.controller.olb.ErrorMessage;

public interface OFXUIProxy
{
  /**
   * authenticateUser() is called when online banking attempts to send a request
   * before the user has been authenticated.
   */
  OFXAuthInfo authenticateUser(
          OnlineService ofxService, String futureOFXserver, OnlineAccountProxy account);

  /**
   * The description is passed so the user can pick which local account matches the one the server
   * reports.
   */
  OnlineAccountProxy selectBankAccount(          OnlineService ofxService, String description);
  OnlineAccountProxy selectCreditCardAccount(    OnlineService ofxService, String description);
  OnlineAccountProxy selectInvestmentAccount(    OnlineService ofxService, String description);

  /**
   * Matches a server-reported security to a local currency by its id, symbol and name.
   */
  CurrencyType matchSecurity(OnlineService ofxService, String id, String symbol, String name);

  /** Called after a statement is successfully received.
   */
  void receivedStatement(OnlineAccountProxy account);

  /**
   * Shows the error message to the user of the OFX plugin.
   */
  void showOFXError(ErrorMessage message);

  /**
   * Called if a client UID isn't found in the OnlineService object. Returns the UID, or null if
   * no client UID has been defined, or an empty string if the user has disabled using client UIDs
   * for this service.
   */
  String getClientUID(OnlineService ofxService, OFXAuthInfo authInfo);
}
