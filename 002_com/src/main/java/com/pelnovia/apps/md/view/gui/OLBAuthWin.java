/*
 * Dialog that asks for online-banking sign-in details through an OFXAuthPanel and an OK/Cancel
 * OKButtonPanel. The constructor pre-fills the panel from the service's cached authentication or
 * its stored user ID, trying sources for the account before those for the whole realm. OK reads
 * the panel's details and closes the window only when they are non-null; Cancel clears them and
 * closes. After the window closes, getAuthInfo returns the details, or null when the user
 * cancelled or never confirmed.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.OnlineAccountProxy;
import com.zaltaria.pelnovia.model.OnlineService;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.olb.ofx.OFXAuthInfo;
import com.pelnovia.awt.AwtUtil;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class OLBAuthWin
  extends SecondaryDialog
  implements OKButtonListener
{

  private OFXAuthPanel authPanel;
  /**
   * Stays null until OK is pressed with valid details, and is reset to null on Cancel.
   */
  private OFXAuthInfo authInfo = null;


  public OLBAuthWin(Frame        parent,
                    OnlineService service,
                    String       realm,
                    OnlineAccountProxy acct,
                    PelnoviaGUI mdGUI)
  {
    super(mdGUI, parent, mdGUI.getStr("online_auth"), true);
    this.authPanel = new OFXAuthPanel(service, realm, acct, mdGUI);
    OKButtonPanel btnPanel = new OKButtonPanel(mdGUI, this, OKButtonPanel.QUESTION_OK_CANCEL);
    JPanel p = new JPanel(new BorderLayout());
    p.add(authPanel, BorderLayout.CENTER);
    p.add(btnPanel, BorderLayout.SOUTH);
    p.setBorder(new EmptyBorder(10, 10, 10, 10));
    getContentPane().add(p);
    // Because p is already in the content pane, its root pane exists and the default button and
    // key bindings are set now, without waiting for the panel's deferred call.
    btnPanel.setDefaultButton(p);
    AwtUtil.setupWindow(this, 4);

    // look up cache first with account specific key, then
    // look up cache with realm, then try service.getUserId
    boolean foundLastUsedUserID = false;
    // With realm R and account key K, the lookup order is the cached entry "ofx:R::K", then
    // service.getUserId(R, acct), then the cached entry "ofx:R", then getUserId again. An empty
    // cache string, or one that fromCacheString turns into null, counts as missing. A user ID
    // alone fills the panel with an empty string as the second value.
    if(acct!=null) {
      String lastAuthKey = "ofx:"+realm+"::"+acct.getAccountKey();
      String lastAuth = service.getCachedAuthentication(lastAuthKey);
      OFXAuthInfo lastUsedInfo = StringUtils.isEmpty(lastAuth) ? null : OFXAuthInfo.fromCacheString(lastAuth);
      if(lastUsedInfo!=null) {
        //found the last successfully used userID, given the realm and acctKey,
        //which is stored in key: ofx:realm::acctKey
        foundLastUsedUserID = true;
        this.authPanel.setAuthInfo(lastUsedInfo);
      } else {
        String ofxUserID = service.getUserId(realm,acct);
        if(!StringUtils.isEmpty(ofxUserID)) {
          foundLastUsedUserID = true;
          this.authPanel.setAuthInfo(new OFXAuthInfo(ofxUserID,""));
        }
      }
    }
    // Reached when acct is null or the steps for the account found nothing; the realm-wide cache
    // entry is then tried before getUserId.
    if (!foundLastUsedUserID) {
      String lastAuthKey = "ofx:"+realm;
      String lastAuth = service.getCachedAuthentication(lastAuthKey);
      OFXAuthInfo lastUsedInfo = StringUtils.isEmpty(lastAuth) ? null : OFXAuthInfo.fromCacheString(lastAuth);
      if(lastUsedInfo!=null) {
        //found the last successfully used userID, given the realm,
        //which is stored in key: ofx:realm
        this.authPanel.setAuthInfo(lastUsedInfo);
      } else {
        String ofxUserID = service.getUserId(realm,acct);
        if(!StringUtils.isEmpty(ofxUserID)) {
          this.authPanel.setAuthInfo(new OFXAuthInfo(ofxUserID,""));
        }
      }
    }
  }

  /**
   * Moves focus into the authentication panel once the window is shown.
   */
  public void isNowVisible() {
    this.authPanel.requestFocus();
  }

  /**
   * On OK, a null result from getAuthInfo sounds a beep and leaves the window open for correction;
   * any code other than OK or Cancel is ignored.
   */
  public void buttonPressed(int buttonNum) {
    if (buttonNum == OKButtonPanel.ANSWER_OK) {
      this.authInfo = authPanel.getAuthInfo();
      if (this.authInfo == null) {
        getToolkit().beep();
      } else {
        goAway();
      }
    } else
    if (buttonNum == OKButtonPanel.ANSWER_CANCEL) {
      this.authInfo = null;
      goAway();
    }
  }

  public OFXAuthInfo getAuthInfo() {
    return this.authInfo;
  }

}
