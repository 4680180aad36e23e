/*
 * Abstract base for handlers that receive parsed OFX tags through handleResponseTag, carrying an
 * optional context account that callers set.
 */
package com.pelnovia.apps.md.controller.olb.ofx;

import com.zaltaria.pelnovia.model.OnlineAccountProxy;

public abstract class OFXResponseHandler 
{
  private OnlineAccountProxy account = null;
  
  public final void setContextAccount(OnlineAccountProxy account) { this.account=account; }
  public final OnlineAccountProxy getContextAccount() { return account; }
  
  public abstract boolean handleResponseTag(OFXTag t);
}
