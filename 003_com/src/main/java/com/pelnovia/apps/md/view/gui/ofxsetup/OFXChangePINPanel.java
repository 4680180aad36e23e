/*
 * Walks the user through changing the PIN for each realm in the given list that the current
 * service flags as needing a change first, one realm at a time on the same pane. activated resets
 * the realm cursor and loads the first flagged realm into the form. Each storeValues call checks
 * the new PIN, sends the change through the online manager, then either loads the next flagged
 * realm and returns null or, when none remain, returns the account-chooser pane. The realms list
 * and the currentRealm index are the state that nextRealm advances.
 */
package com.pelnovia.apps.md.view.gui.ofxsetup;

import com.zaltaria.pelnovia.model.OnlineService;
import com.zaltaria.pelnovia.online.OFXAuthInfo;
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
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

/** 
 * Change PIN Wizard pane:
 * <li> ask realm, user ID, old PIN, new PIN. 
 * <li> Validates password lengths as well.
 */
public class OFXChangePINPanel 
	extends JPanel
	implements WizardPane
{
	/** The wizard being used */
	private Wizard						wizard;
	
	/** The signup wizard we are part of */
	private OFXSignupWizard				ofxWizard;
	
	/** The service we are contacting */
	private OnlineService				service;
	
	/** The GUI */
	private PelnoviaGUI				mdGUI;
	
	/** The account we are changing */
	private MDAccountProxy				account;
	
	/** A list of realms needing password change */
	private List<String>				realms = null;
	
	/** The current realm index */
	private int							currentRealm = -1;
	
	/**
	 * When checked, the input fields are disabled and storeValues skips the PIN change entirely.
	 */
	private JCheckBox					bypassBox;
	private JTextField					userIDField;
	private JPasswordField				oldPINField;
	private JPasswordField				newPINField;
	private JPasswordField				newPINField2;
	private JLabel						realmLabel;

	public OFXChangePINPanel (PelnoviaGUI mdGUI, 
							  OFXSignupWizard wiz, 
							  OnlineService svc, 
							  MDAccountProxy pAcct, 
							  List<String> realmsToChange)
	{
		super(new GridBagLayout());
		
		this.account 	= pAcct;
		realms 			= realmsToChange;
		// -1 means no realm is loaded yet; nextRealm increments before reading, so index 0 is the
		// first realm examined.
		currentRealm	= -1;
		service 		= svc;
		
		this.mdGUI = mdGUI;
		ofxWizard = wiz;
		
		this.setLayout(new GridBagLayout());
		
		userIDField 	= new JTextField("", 15);
		oldPINField 	= new JPasswordField("", 15);
		newPINField 	= new JPasswordField("", 15);
		newPINField2 	= new JPasswordField("", 15);
		realmLabel 		= new JLabel("", SwingConstants.LEFT);
		bypassBox 		= new JCheckBox("<html>" + mdGUI.getStr("already_changed_pin") + "</html>");
		
		// y is the grid row, bumped after each row so the label and field pairs stack downward;
		// the description row spans both columns and takes the spare space.
		int y = 0;
		
		this.setBorder(new EmptyBorder(10, 10, 10, 10));
		
		this.add(new JTextPanel(mdGUI.getStr("ofx_signup_needs_pin_chg")
								+ "\n\n"
								+ mdGUI.getStr("ofx_chg_pin_desc")), 
				 GridC.getc(0,y++).wxy(1.0F, 1.0F).colspan(2).fillboth());
		
		this.add(bypassBox, GridC.getc(1,y++).field());
		
		this.add(new JLabel(mdGUI.getStr("ofx_realm") + ": "), GridC.getc(0,y).label());
		this.add(realmLabel, GridC.getc(1,y++).field());
		
		this.add(new JLabel(mdGUI.getStr("ofx_userid") + ": "), GridC.getc(0,y).label());
		this.add(userIDField, GridC.getc(1,y++).field());


		
		this.add(new JLabel(mdGUI.getStr("ofx_oldpass") + ": "), GridC.getc(0,y).label());
		this.add(oldPINField, GridC.getc(1,y++).field());
	
		this.add(new JLabel(mdGUI.getStr("ofx_newpass") + ": "), GridC.getc(0,y).label());
		this.add(newPINField, GridC.getc(1,y++).field());

		this.add(new JLabel(mdGUI.getStr("ofx_newpass2") + ": "), GridC.getc(0,y).label());
		this.add(newPINField2, GridC.getc(1,y++).field());

		this.add(Box.createVerticalStrut(10), GridC.getc(1, y++).wy(1.0F));
		
		bypassBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				bypassBoxClicked();
			}
		});
		// Runs once so the enabled state of the fields matches the box's initial unchecked state.
		bypassBoxClicked();
	}
	private void bypassBoxClicked() {
		boolean bypass = bypassBox.isSelected();
		userIDField.setEnabled(!bypass); 
		oldPINField.setEnabled(!bypass);
		newPINField.setEnabled(!bypass);
		newPINField2.setEnabled(!bypass);
	}
	/**
	 * Skips realms the service doesn't flag and fills the form for the first flagged one. For
	 * example, with realms [A, B, C] where only C is flagged, the index moves from -1 through 0
	 * and 1 to 2 and C is returned; the next call finds 2+1 >= 3 and returns null.
	 */
	private String nextRealm() 
	{
		// if no realms left, return null
		if (realms == null || currentRealm + 1 >= realms.size())
			return null;
		
		// init fields
		while (realms != null
			   && currentRealm + 1 < realms.size()) 
		{
			currentRealm++;
			
			if (service.getMustChngPINFirst(realms.get(currentRealm))) 
			{
				realmLabel.setText(realms.get(currentRealm));
				String userID = service.getUserId(realms.get(currentRealm), account);
				// A null user ID leaves the field as it was, for example still holding the
				// previous realm's ID.
				if (userID != null)
					userIDField.setText(userID);
				oldPINField.setText("");
				newPINField.setText("");
				newPINField2.setText("");
				return realms.get(currentRealm);
			}
		}
		return null;
	}
	/**
	 * Restarts from the first realm each time the pane is shown, using the service the wizard
	 * currently holds rather than the one passed to the constructor.
	 */
	public void activated(Wizard pWizard)	{
		wizard = pWizard;
		service = ofxWizard.getCurrentService();
		currentRealm = -1;
		nextRealm();

		wizard.setNextButtonEnabled(true);
		
		validate();
	}
	
	public void goneAway() { }
	
	public boolean isLastPane() {
		return false;
	}
	
	public JComponent getPanel() {
		return this;
	}
	
	public synchronized WizardPane storeValues() 
	{
		// change the PIN unless the box is checked to bypass this
		if (!bypassBox.isSelected()) 
		{
			// getPassword returns char arrays; they are turned into Strings for the match test,
			// the length test and the change request.
			String newPIN1 	= new String(newPINField.getPassword());
			String newPIN2 	= new String(newPINField2.getPassword());
			String realm 	= realms.get(currentRealm);
			
			// check new passwords match
			if (!newPIN1.equals(newPIN2)) {
				mdGUI.showErrorMessage(mdGUI.getStr("ofx_pin_mismatch"));
				return null;
			} 
			
			// check password length against min and max requirements
			if (newPIN1.length() < service.getMinPasswdLength(realm)
			||  newPIN1.length() > service.getMaxPasswdLength(realm)) 
			{
				// With a minimum of 4 and a maximum of 8, a 3-character PIN produces bad_pin1 +
				// "4" + bad_pin2 + "8" + bad_pin3.
				String msg  = mdGUI.getResources().getString("ofx_bad_pin1")
							+ service.getMinPasswdLength(realm)
							+ mdGUI.getResources().getString("ofx_bad_pin2")
							+ service.getMaxPasswdLength(realm)
							+ mdGUI.getResources().getString("ofx_bad_pin3");

				mdGUI.showErrorMessage(msg);
				return null;
			}
			
			// try to change PIN
			try {
				// The session cookie is looked up by the user ID as typed, which may differ from
				// the prefilled one.
				OFXAuthInfo auth = new OFXAuthInfo(	userIDField.getText(),
													new String(oldPINField.getPassword()),
													null,
													service.getSessionCookie(userIDField.getText()), OFXAuthInfo.AUTH_TYPE_FIXED);
				
				// A false result returns null here without showing a message, so the form keeps
				// the current realm.
				if (!mdGUI.getOnlineManager().changePIN(service, auth, newPIN1)) 
					return null; 

			} catch (Exception e) {
				// Any exception is shown to the user as its toString text.
				mdGUI.showErrorMessage(String.valueOf(e));
				e.printStackTrace(System.err);
				return null;
			}
			
			// if no more realms to change, choose accounts
			if (nextRealm() == null) 
			{
				// The wizard moves on only after the last flagged realm succeeds; otherwise
				// nextRealm has already refilled the form and the null at the end is returned.
				return new OFXChooseAcctPanel(mdGUI, ofxWizard);
			}
		} else {
			// The bypass skips every remaining realm at once.
			return new OFXChooseAcctPanel(mdGUI, ofxWizard);
		}
		return null;
	}	
}
