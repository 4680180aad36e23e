/*
 * Builds a form that shows the financial institution's name, an account row for Pelnovia-backed
 * accounts, a user ID field and a password field. The user ID starts from what the service has
 * stored for this realm and account. setAuthInfo can refill both fields, and getAuthInfo reads
 * them back. getAuthInfo also saves the typed user ID to the service, so reading the panel changes
 * the service's stored state.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.OnlineAccountProxy;
import com.zaltaria.pelnovia.model.OnlineService;
import com.zaltaria.pelnovia.online.OFXAuthInfo;
import com.zaltaria.util.StringUtils;
import com.pelnovia.awt.GridC;

import java.awt.GridBagLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * A panel to gather and warn the user that OFX username and password information is needed.
 */
public class OFXAuthPanel extends JPanel
 {
  private JTextField idField;
  private JPasswordField passField;
  private PelnoviaGUI mdGUI;
  private OnlineAccountProxy account;
  private String realm;
  private OnlineService service;

  public OFXAuthPanel(OnlineService service, String realm, OnlineAccountProxy account, PelnoviaGUI mdGUI) {
    super(new GridBagLayout());
    this.mdGUI = mdGUI;
    this.service = service;
    this.realm = realm;
    this.account = account;
    // The user ID is looked up by both realm and account; the password always starts empty, since
    // nothing is read from the service for it.
    idField = new JTextField(service.getUserId(realm, account), 15);
    passField = new JPasswordField("", 15);

    int y = 0, x = 0;

    add(new JLabel(mdGUI.getStr("fi") + ": "),GridC.getc(x, y).label());
    add(new JLabel(service.getFIName()),      GridC.getc(x+1, y++).field());
    // The account row is added only for Pelnovia-backed accounts; y counts rows, so later fields
    // move up otherwise.
    if(account instanceof MDAccountProxy) {
      Account mdAcct = ((MDAccountProxy)account).getAccount();
      add(new JLabel(mdGUI.getStr("account") + ":"),  GridC.getc(x, y).label());
      add(new JLabel(mdAcct.getFullAccountName()),    GridC.getc(x+1, y++).field());
    }
    add(new JLabel(mdGUI.getStr("ofx_userid") + ":"), GridC.getc(x, y).label());
    add(idField,                                      GridC.getc(x+1, y++).field());
    add(new JLabel(mdGUI.getStr("password_pin") + ":"), GridC.getc(x, y).label());
    add(passField,                                      GridC.getc(x+1, y++).field());

    setBorder(new EmptyBorder(10,10,10,10));
  }

  /**
   * After the panel's own focus request, focus moves on to the password field, the one field never
   * filled at construction.
   */
  public void requestFocus() {
    super.requestFocus();
    if(passField!=null) passField.requestFocus();
  }

  public void setAuthInfo(OFXAuthInfo authInfo) {
    // A null argument leaves both fields as they are; null members inside it become non-null text
    // before display.
    if(authInfo!=null) {
      idField.setText(StringUtils.getNonNull(authInfo.getUserId()));
      passField.setText(StringUtils.getNonNull(authInfo.getPasswd()));
    }
  }

  /**
   * Each call first stores the current user ID text with the service for this realm and account,
   * then fetches the session cookie using that same text.
   */
  public OFXAuthInfo getAuthInfo() {
    service.setUserId(realm, account, idField.getText());
    return new OFXAuthInfo(idField.getText(),
                           new String(passField.getPassword()),
                           "",
                           service.getSessionCookie(idField.getText()),
                           OFXAuthInfo.AUTH_TYPE_FIXED);
  }
}
