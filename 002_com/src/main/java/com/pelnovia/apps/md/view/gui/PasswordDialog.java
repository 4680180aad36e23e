/*
 * Modal dialog that asks for a password, optionally showing a file name and a hint that stays
 * hidden until asked for. The constructor lays out a grid panel. The OK and Cancel buttons, and
 * Enter in the password field, all end in buttonPressed. That method checks the entry against an
 * optional verifier before storing it and closing. Callers read the result with getPassphrase once
 * the dialog has closed.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JTextPanel;
import com.pelnovia.util.StringUtils;
import com.pelnovia.util.UiUtil;

import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Method;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.border.EmptyBorder;

public class PasswordDialog extends SecondaryDialog implements OKButtonListener, ActionListener {

  private JPasswordField passwdField;
  /**
   * Kept as a field so showHint can swap the hint button for the hint label after construction.
   */
  private JPanel p;
  private JLabel hintLabel;
  private JButton hintButton;
  private String enteredPasswd = null;
  private com.pelnovia.security.SecretKeyVerifier verifier = null;

  public PasswordDialog(PelnoviaGUI mdGUI, Frame parent, String filename, String hint) {
    super(mdGUI, parent, mdGUI.getStr("enter_passwd"), true);

    // setIconImage is looked up reflectively since not every dialog class provides it
    try {
        Method method = this.getClass().getMethod("setIconImage", Image.class);
        method.invoke(this,mdGUI.getImages().getImage(mdGUI.getMain().getSourceInformation().getIconResource()));
    } catch (Throwable t) {
    }
    
    int x=0, y=0;
    GridBagLayout gridbag = new GridBagLayout();
    p = new JPanel(gridbag);
    p.setBorder(new EmptyBorder(20, 20, 10, 20));

    JTextPanel textPanel = new JTextPanel(mdGUI.getStr("enter_passwd_desc"));
    textPanel.setRequestFocusEnabled(false);
    textPanel.setFocusable(false);
    p.add(textPanel, GridC.getc(x,y++).colspan(2).fillboth());


    if (filename != null) {
      p.add(Box.createVerticalStrut(10), GridC.getc(0,y++));
      p.add(new JLabel(UiUtil.getLabelText(mdGUI, "file")), GridC.getc(x,y).label());
      // The label shows the name after stripPath and stripExtension, not the full path that was
      // passed in.
      filename = StringUtils.stripExtension(StringUtils.stripPath(filename));
      p.add(new JLabel(filename), GridC.getc(x+1,y++).field());
    }

    p.add(Box.createVerticalStrut(20), GridC.getc(0,y++));
    p.add(new JLabel(UiUtil.getLabelText(mdGUI, "password")), GridC.getc(x,y).center());

    passwdField = new JPasswordField(25);
    passwdField.setRequestFocusEnabled(true);
    p.add(passwdField, GridC.getc(x+1,y++).field());

    if (hint != null) {
      p.add(Box.createVerticalStrut(10), GridC.getc(0,y++));
      p.add(new JLabel(UiUtil.getLabelText(mdGUI, "hint")), GridC.getc(x,y).label());
      hintLabel = new JLabel(hint, JLabel.LEFT);
      hintButton = new JButton(mdGUI.getStr("show_hint"));

      // The hint label gets its constraints here but is not added yet. Because the layout already
      // knows them, showHint can use a plain add call and the label lands in the same cell as the
      // button.
      gridbag.setConstraints(hintLabel, GridC.getc(x+1,y).field());
      p.add(hintButton, GridC.getc(x+1,y++).wx(1.0f));

      hintButton.addActionListener(this);
    }

    p.add(Box.createVerticalStrut(20), GridC.getc(0,y++).wy(1.0f));

    OKButtonPanel buttonPanel = new OKButtonPanel(mdGUI, this, OKButtonPanel.QUESTION_OK_CANCEL, OKButtonPanel.ANSWER_OK);
    p.add(buttonPanel, GridC.getc(x,y++).wx(1.0f).colspan(2).fillx());

    getContentPane().add(p);
    passwdField.addActionListener(this);
    passwdField.requestFocusInWindow();
    try {
        pack();
    } catch (Exception e) {}
    AwtUtil.setupWindow(this, 4);
    buttonPanel.setDefaultButton(p);
  }

  public void isNowVisible() {
    // Repeats the focus request once the dialog is visible, because Swing's requestFocusInWindow
    // may not take effect while the window is not yet showing, as during the constructor.
    requestFocus();
    passwdField.requestFocusInWindow();
  }

  /** When set, a passphrase the verifier refuses is not taken: the dialog says so and stays open. */
  public void setVerifier(com.pelnovia.security.SecretKeyVerifier verifier) {
    this.verifier = verifier;
  }

  /**
   * Returns null until OK is pressed with an entry the verifier accepts, or any entry when there
   * is no verifier. So it stays null after Cancel.
   */
  public String getPassphrase() {
    return enteredPasswd;
  }

  /**
   * Only reached when a hint was given, since hintButton and hintLabel exist only then. validate
   * lays the panel out again so the label appears where the button was.
   */
  private void showHint() {
    hintButton.setVisible(false);
    p.remove(hintButton);
    p.add(hintLabel);
    p.validate();
  }

  public void actionPerformed(ActionEvent evt) {
    Object src = evt.getSource();
    if (src == passwdField) {
      buttonPressed(0);
    } else if (src == hintButton) {
      showHint();
    }
  }

  public void buttonPressed(int buttonNum) {
    if (buttonNum == OKButtonPanel.ANSWER_OK) {
      // The char array from the field is copied into a String, which is what both the verifier and
      // getPassphrase work with.
      String entered = new String(passwdField.getPassword());
      if (verifier != null && !verifier.verifySecretKey(entered)) {
        mdGUI.showErrorMessage(this, mdGUI.getStr("bad_password"));
        // On refusal the field is cleared and refocused, enteredPasswd is left unchanged, and
        // goAway is not called, so the user can try again.
        passwdField.setText("");
        passwdField.requestFocusInWindow();
        return;
      }
      enteredPasswd = entered;
      goAway();

    } else if (buttonNum == OKButtonPanel.ANSWER_CANCEL) {
      goAway();
    }
  }

}
