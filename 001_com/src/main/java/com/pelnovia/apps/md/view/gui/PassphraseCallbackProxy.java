package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.security.SecretKeyCallback;
import com.pelnovia.security.SecretKeyVerifier;

import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

import javax.swing.SwingUtilities;

public class PassphraseCallbackProxy implements SecretKeyCallback {
  final private PelnoviaGUI mdGUI;
  final private AccountBookWrapper  data;
  private SecretKeyVerifier verifier;
  
  /** Keep the GUI and the data so we can display the password dialog */
  PassphraseCallbackProxy(PelnoviaGUI mdGUI, AccountBookWrapper data) {
    this.mdGUI = mdGUI;
    this.data = data;
  }

  @Override
  public void setVerifier(SecretKeyVerifier v) {
    this.verifier = v;
  }

  @Override
  public String getPassphrase(String hint) {
    // Uses the book's name as the filename, so environment lookup and the dialog go through the
    // same path as the two-argument call.
    return getPassphrase(data.getBook().getName(), hint);
  }
  
  @Override
  public String getPassphrase(String filename, String hint) {
    // if we are not on the event dispatch thread, ask for the passphrase there
    // and wait for the result
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingRunner sw = new SwingRunner(filename, hint);
      try {
        // Blocks until the dialog closes; on interruption or an exception the stack trace is
        // printed and the runner's password, possibly null, is returned.
        SwingUtilities.invokeAndWait(sw);
      } catch (InterruptedException | InvocationTargetException e) {
        e.printStackTrace();
      }
      return sw.getPassword();
    }

    // if we get here, then we are in the swing thread so it's safe to show the dialog
    if (filename != null) {
        // A per-file variable wins: a file named "Home " is looked up as md_passphrase_home, and
        // md_passphrase is the fallback.
        String environmentPass = System.getenv("md_passphrase_" + filename.toLowerCase(Locale.ROOT).trim());
        if (environmentPass == null) environmentPass = System.getenv("md_passphrase");
        if (environmentPass != null) {
            // An environment passphrase the verifier rejects is ignored and the dialog is shown
            // instead.
            if (verifier == null || verifier.verifySecretKey(environmentPass))
                return environmentPass;
        }
    }

    // The dialog gets the same verifier so typed passphrases are checked the same way.
    PasswordDialog pd = new PasswordDialog(mdGUI, null, filename, hint);
    pd.setVerifier(verifier);
    pd.setVisible(true);

    return pd.getPassphrase();
  }

  /** Asks for the passphrase on the Event Dispatch Thread so that a caller on another thread
   * can wait for the result. */
  private class SwingRunner implements Runnable {
    private final String filename;
    private final String hint;
    private String password;

    public SwingRunner(String filename, String hint) {
      this.filename = filename;
      this.hint = hint;
    }

    public void run() {
      // Calls back into the outer method, which now runs on the Event Dispatch Thread and can show
      // the dialog.
      password = getPassphrase(filename, hint);
    }

    /** the passphrase obtained by run() */
    public String getPassword() {
      return password;
    }
  }
	
	

  
}
