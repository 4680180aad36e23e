/*
 * Base class for handlers of parsed OFX response tags. Callers set the account, service and
 * credentials with setContext before handleResponseTag, so subclasses can read them from the
 * protected fields. All three start out null.
 */
package com.pelnovia.apps.md.controller.olb.ofx;

import com.zaltaria.pelnovia.model.OnlineAccountProxy;
import com.zaltaria.pelnovia.model.OnlineService;
import com.zaltaria.pelnovia.online.OFXAuthInfo;

public abstract class OFXResponseHandler {

  protected OnlineAccountProxy account = null;
  protected OnlineService service = null;
  protected OFXAuthInfo authInfo = null;

  public final void setContext(OnlineAccountProxy account, OnlineService service, OFXAuthInfo authInfo) {
    this.account = account;
    this.service = service;
    this.authInfo = authInfo;
  }

  public final OnlineAccountProxy getContextAccount() {
    return account;
  }

  /**
   * @return A boolean indicating whether the response was successfully handled
   */
  public abstract boolean handleResponseTag(OFXTag t);

}
