/*
 * Modal prompt for online-banking credentials for one realm, showing an OFXAuthPanel above OK and
 * Cancel buttons. The constructor prefills the panel from cached authentication keyed by realm and
 * account, then from the service's stored user ID, then from a realm-wide cache entry and the user
 * ID again. OK keeps the panel's auth info and closes the dialog, or beeps and stays open if it is
 * null; Cancel clears it. getAuthInfo returns null unless OK was accepted.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.OnlineAccountProxy;
import com.zaltaria.pelnovia.model.OnlineService;
import com.zaltaria.pelnovia.online.OFXAuthInfo;
import com.zaltaria.util.StringUtils;
import com.pelnovia.awt.AwtUtil;

import java.awt.BorderLayout;
import java.awt.Frame;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class OLBAuthWin extends SecondaryDialog implements OKButtonListener {

    private OFXAuthPanel authPanel;
    private OFXAuthInfo authInfo = null;

    public OLBAuthWin(Frame parent,
                      OnlineService service,
                      String realm,
                      OnlineAccountProxy account,
                      PelnoviaGUI mdGUI) {
        super(mdGUI, parent, mdGUI.getStr("online_auth"), true);
        this.authPanel = new OFXAuthPanel(service, realm, account, mdGUI);
        OKButtonPanel btnPanel = new OKButtonPanel(mdGUI, this,
                OKButtonPanel.QUESTION_OK_CANCEL);
        JPanel p = new JPanel(new BorderLayout());
        p.add(authPanel, BorderLayout.CENTER);
        p.add(btnPanel, BorderLayout.SOUTH);
        p.setBorder(new EmptyBorder(10, 10, 10, 10));
        getContentPane().add(p);
        // p is already in the content pane, so its root pane exists and the default button and key
        // bindings can be set at once.
        btnPanel.setDefaultButton(p);

        AwtUtil.setupWindow(this, 4);

        // load bank-specific auth info, if we have it saved
        boolean foundLastUsedUserID = false;
        if (account != null) {
            // With realm R and account key K the cache key is "ofx:R::K".
            String authKey = "ofx:" + realm + "::" + account.getAccountKey();
            String authObj = service.getCachedAuthentication(authKey);
            // A null or empty cache string gives null without parsing.
            OFXAuthInfo auth = StringUtils.isEmpty(authObj) ? null : OFXAuthInfo.fromCacheString(authObj);
            if (auth != null) {
                foundLastUsedUserID = true;
                authPanel.setAuthInfo(auth);
            } else {
                String userID = service.getUserId(realm, account);
                if (!StringUtils.isEmpty(userID)) {
                    foundLastUsedUserID = true;
                    // Only the user ID is known here, so the PIN starts empty.
                    authPanel.setAuthInfo(new OFXAuthInfo(userID, ""));
                }
            }
        }
        // Also reached when account is null, and then only the realm-wide key "ofx:" + realm is
        // tried.
        if (!foundLastUsedUserID) {
            String authKey = "ofx:" + realm;
            String authObj = service.getCachedAuthentication(authKey);
            OFXAuthInfo auth = StringUtils.isEmpty(authObj) ? null : OFXAuthInfo.fromCacheString(authObj);
            if (auth != null) {
                authPanel.setAuthInfo(auth);
            } else {
                String userID = service.getUserId(realm, account);
                if (!StringUtils.isEmpty(userID)) {
                    authPanel.setAuthInfo(new OFXAuthInfo(userID, ""));
                }
            }
        }
    }

    public void isNowVisible() {
        authPanel.requestFocus();
    }


    /**
     * Codes other than OK and Cancel are ignored and leave the dialog open.
     */
    public void buttonPressed(int buttonNum) {
        if (buttonNum == OKButtonPanel.ANSWER_OK) {
            authInfo = authPanel.getAuthInfo();
            if (authInfo == null) {
                getToolkit().beep();
                return;
            }
            goAway();
        } else if (buttonNum == OKButtonPanel.ANSWER_CANCEL) {
            authInfo = null;
            goAway();
        }
    }

    public OFXAuthInfo getAuthInfo() {
        return authInfo;
    }
}
