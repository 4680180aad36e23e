/*
 * Supplies passphrases for one account book by showing a PasswordDialog and returning what it
 * holds once setVisible returns. The one-argument form passes the book's name as the file name.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.security.SecretKeyCallback;

/**
 * Asks the user for an account book's passphrase using a PasswordDialog.
 */
public class PassphraseCallbackProxy implements SecretKeyCallback {
  private PelnoviaGUI mdGUI;
  private AccountBookWrapper data;

  PassphraseCallbackProxy(PelnoviaGUI mdGUI, AccountBookWrapper data) {
    this.mdGUI = mdGUI;
    this.data = data;
  }

  public String getPassphrase(String hint) {
    return getPassphrase(data.getBook().getName(), hint);
  }

  public String getPassphrase(String filename, String hint) {
    PasswordDialog pd = new PasswordDialog(mdGUI, null, filename, hint);
    pd.setVisible(true);
    return pd.getPassphrase();
  }
}
