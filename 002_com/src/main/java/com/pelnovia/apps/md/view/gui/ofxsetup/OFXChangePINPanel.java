/*
 * Guides the user through changing the PIN for each realm of an online service that must have its
 * PIN changed before signup, reusing one form for every realm. activated rewinds the realm cursor,
 * and nextRealm loads the first realm that still needs a change into the realm label and user ID
 * field and clears the PIN fields. Each storeValues call checks the new PIN, sends the change
 * through the online manager and then advances the cursor. It hands off to the account chooser
 * pane only when no realm is left or when the bypass box is ticked.
 */
package com.pelnovia.apps.md.view.gui.ofxsetup;

import com.zaltaria.pelnovia.model.OnlineService;
import com.pelnovia.apps.md.controller.olb.ofx.OFXAuthInfo;
import com.pelnovia.apps.md.view.gui.MDAccountProxy;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.Wizard;
import com.pelnovia.apps.md.view.gui.WizardPane;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JTextPanel;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class OFXChangePINPanel
  extends JPanel
  implements WizardPane
{
  private Wizard wizard = null;
  private OFXSignupWizard ofxWizard;
  /**
   * Replaced with the wizard's current service each time the pane is activated, so the value
   * passed to the constructor is only used before then.
   */
  private OnlineService service;
  private PelnoviaGUI mdGUI;
  private MDAccountProxy account;
  /**
   * Realm names to visit in order; when null, nextRealm finds nothing.
   */
  private List<String> realms = null;
  /**
   * Index into realms of the realm shown on the form; -1 means none is loaded yet, so the first
   * nextRealm call starts at index 0.
   */
  private int currentRealm = -1;
  private JCheckBox bypassBox;
  private JTextField userIDField;
  private JPasswordField oldPINField, newPINField, newPINField2;
  private JLabel realmLabel;

  public OFXChangePINPanel(PelnoviaGUI mdGUI,
                            OFXSignupWizard wiz,
                            OnlineService svc,
                            MDAccountProxy account,
                            List<String> realmsToChange )
  {
    super(new GridBagLayout());
    this.account = account;
    this.realms = realmsToChange;
    this.currentRealm = -1;

    this.service = svc;

    this.mdGUI = mdGUI;
    this.ofxWizard = wiz;

    setLayout(new GridBagLayout());

    this.userIDField = new JTextField("", 15);
    this.oldPINField = new JPasswordField("", 15);
    this.newPINField = new JPasswordField("", 15);
    this.newPINField2 = new JPasswordField("", 15);
    this.realmLabel = new JLabel("", JLabel.LEFT);

    // Wrapping the resource text in html tags makes Swing render the check box label as HTML.
    this.bypassBox = new JCheckBox("<html>"
                                  + mdGUI.getStr("already_changed_pin")
                                  + "</html>");

    // Row counter: a label and its field share a row, so the label uses y and the field advances
    // it with y++.
    int y = 0;
    setBorder(new EmptyBorder(10, 10, 10, 10));
    // The description spans both columns and takes spare space through its weights of 1 and 1.
    add(new JTextPanel(mdGUI.getStr("ofx_signup_needs_pin_chg") + "\n\n"
                    + mdGUI.getStr("ofx_chg_pin_desc")),
        GridC.getc(0, y++).wxy(1,1).colspan(2).fillboth());
    add(this.bypassBox, GridC.getc(1, y++).field());
    add(new JLabel(mdGUI.getStr("ofx_realm") + ": "), GridC.getc(0, y).label());
    add(this.realmLabel, GridC.getc(1, y++).field());
    add(new JLabel(mdGUI.getStr("ofx_userid") + ": "), GridC.getc(0, y).label());
    add(this.userIDField, GridC.getc(1, y++).field());
    add(new JLabel(mdGUI.getStr("ofx_oldpass") + ": "), GridC.getc(0, y).label());
    add(this.oldPINField, GridC.getc(1, y++).field());
    add(new JLabel(mdGUI.getStr("ofx_newpass") + ": "), GridC.getc(0, y).label());
    add(this.newPINField, GridC.getc(1, y++).field());
    add(new JLabel(mdGUI.getStr("ofx_newpass2") + ": "), GridC.getc(0, y).label());
    add(this.newPINField2, GridC.getc(1, y++).field());
    // The strut on the last row carries vertical weight, so it absorbs leftover height below the
    // fields.
    add(Box.createVerticalStrut(10), GridC.getc(1, y++).wy(1));

    this.bypassBox.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        bypassBoxClicked();
      }
    });
    // Runs once so the fields start in the state that matches the unticked box, which is all
    // enabled.
    bypassBoxClicked();
  }

  /**
   * Ticking the box disables all four entry fields, because storeValues then skips validation and
   * the PIN change.
   */
  private void bypassBoxClicked() {
    boolean bypass = this.bypassBox.isSelected();
    this.userIDField.setEnabled(!bypass);
    oldPINField.setEnabled(!bypass);
    newPINField.setEnabled(!bypass);
    newPINField2.setEnabled(!bypass);
  }

  /**
   * Moves currentRealm past realms whose service flag no longer asks for a PIN change and fills
   * the form for the first one that does, returning its name. For realms a, b, c with only c
   * flagged and currentRealm at 0, it tries index 1, skips it, then loads index 2 and returns c. A
   * later call returns null and leaves the cursor at the last index.
   */
  private String nextRealm() {
    if(this.realms != null && this.currentRealm + 1 < this.realms.size())
    {
      while(this.realms != null && this.currentRealm + 1 < realms.size())
      {
        this.currentRealm++;
        if(this.service.getMustChngPINFirst(this.realms.get(this.currentRealm)))
        {
          this.realmLabel.setText((this.realms.get(this.currentRealm)));
          String userID = this.service.getUserId(this.realms.get(this.currentRealm), this.account);
          // If the service holds no user ID for this realm, the field keeps whatever text it
          // already had.
          if(userID != null)
          {
            this.userIDField.setText(userID);
          }
          // The PIN fields are cleared for every realm, so entries typed for the previous realm
          // are not carried over.
          this.oldPINField.setText("");
          this.newPINField.setText("");
          this.newPINField2.setText("");
          return (this.realms.get(this.currentRealm));
        }
      }
      return null;
    }
    else
      return null;
  }



  public void activated(Wizard wizard) {
    this.wizard = wizard;
    this.service = ofxWizard.getCurrentService();

    // Rewinding to -1 means each activation starts again from the first realm that needs a change.
    this.currentRealm = -1;
    nextRealm();

    // Next is enabled at once; all checks happen in storeValues.
    wizard.setNextButtonEnabled(true);
    validate();
  }

  public void goneAway() {}
  public boolean isLastPane() { return false; }
  public JComponent getPanel() { return this; }

  /**
   * Reads the realm at currentRealm, so it relies on activated having loaded one. It returns null,
   * giving no next pane, after a failed check, after a failed change, or after a successful change
   * when more realms remain and the form already shows the next one.
   */
  public synchronized WizardPane storeValues()
  {
    if(!bypassBox.isSelected()) {
      String newPIN1 = new String(newPINField.getPassword());
      String newPIN2 = new String(newPINField2.getPassword());
      String realm = this.realms.get(this.currentRealm);

      if(!newPIN1.equals(newPIN2)) {
        mdGUI.showErrorMessage(mdGUI.getStr("ofx_pin_mismatch"));
        return null;
      }

      // Example: with a minimum of 4 and a maximum of 8, a 3- or 9-character PIN is rejected, and
      // the message joins ofx_bad_pin1, 4, ofx_bad_pin2, 8 and ofx_bad_pin3 in that order.
      if(newPIN1.length() < service.getMinPasswdLength(realm) ||
         newPIN1.length() > service.getMaxPasswdLength(realm)) {
        String msg =
            mdGUI.getResources().getString("ofx_bad_pin1") +
            service.getMinPasswdLength(realm) +
            mdGUI.getResources().getString("ofx_bad_pin2") +
            service.getMaxPasswdLength(realm) +
            mdGUI.getResources().getString("ofx_bad_pin3");
        mdGUI.showErrorMessage(msg);
        return null;
      }

      try {
        OFXAuthInfo auth = new OFXAuthInfo(this.userIDField.getText(),
                                           new String(oldPINField.getPassword()),
                                           null,
                                           0);
        // A false result ends the step without advancing to the next realm.
        if(!mdGUI.getOnlineManager().changePIN(service, auth, newPIN1)) {
          return null;
        }
      } catch(Exception e) {
        mdGUI.showErrorMessage(String.valueOf(e));
        e.printStackTrace(System.err);
        return null;
      }

      // Reached only after a successful change, and moves on to the next realm that still needs
      // one.
      String realm1 = nextRealm();
      if(realm1 == null)
        return new OFXChooseAcctPanel(mdGUI, ofxWizard);
      else
        return null;
    }
    else {
      return new OFXChooseAcctPanel(mdGUI, ofxWizard);
    }
  }

}
