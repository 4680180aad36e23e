package com.pelnovia.apps.md.controller.olb.ofx;

import com.zaltaria.pelnovia.model.OnlineAccountProxy;
import com.zaltaria.pelnovia.model.OnlineService;
import com.zaltaria.pelnovia.online.OFXAuthInfo;

/**
 * Supplies the credentials used to sign on to an online service for a user ID and account.
 */
public interface OFXAuthInterface {

  /**
   * @return The OFX user credentials for this user ID.
   */
  public OFXAuthInfo authenticateUser(OnlineService service, String userId, OnlineAccountProxy tk);

}
