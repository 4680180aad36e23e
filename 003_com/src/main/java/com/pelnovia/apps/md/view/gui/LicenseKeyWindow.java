/*
 * Shows a modal dialog that takes a license key, or, when the app is already registered, only
 * shows a message with an OK button. The constructor reads the registration state once and builds
 * either layout from it. buttonPressed then acts on that same state. For an unregistered app, OK
 * passes the typed key to setRegistrationKey. If the key is accepted, the dialog fires
 * "md:licenseupdated" and closes. If not, it shows an error and stays open.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JLinkLabel;
import com.pelnovia.awt.JTextPanel;

import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

public class LicenseKeyWindow
    extends SecondaryDialog
    implements OKButtonListener {

	private JTextField keyField;
    /**
     * Fixed at construction, so keyField is non-null exactly when this is false, which
     * buttonPressed relies on.
     */
    private boolean isRegistered  = false;
    
    public LicenseKeyWindow(final PelnoviaGUI mdGUI, Frame parent) {
    	super(mdGUI, parent, mdGUI.getStr("key_title") , true);
        isRegistered = mdGUI.getMain().isRegistered();
        final String purchaseURL = mdGUI.getMain().getSourceInformation().getPurchaseURL();
        
        // The link label built from this action shows the purchase URL itself, because both its
        // name and its tooltip are set to that URL.
        AbstractAction purchaseAction = new AbstractAction() {
			public void actionPerformed(ActionEvent e)
		      {
		        mdGUI.showInternetURL(purchaseURL);
		      }
		    };
		    
        purchaseAction.putValue("ShortDescription", purchaseURL);
        purchaseAction.putValue("Name", purchaseURL);
    	
    	JTextPanel descPanel = new JTextPanel(mdGUI.getStr(isRegistered ? "is_reg_desc" : "key_desc"));
    	descPanel.setRequestFocusEnabled(false);
    	JPanel p = new JPanel(new GridBagLayout());
    	p.setBorder(new EmptyBorder(20, 20, 15, 20));
    	// y is the grid row. The two struts and the description all sit in row 0, since y only
    	// advances on the third add, so the struts give that cell a minimum of 300 by 60.
    	int y = 0;
    	p.add(Box.createHorizontalStrut(300),
    			AwtUtil.getConstraints(0, y, 1.0f, 1.0f, 3, 1, true, true));
    	p.add(Box.createVerticalStrut(60),
    			AwtUtil.getConstraints(0, y, 1.0f, 1.0f, 3, 1, true, true));    	
    	p.add(descPanel,
    			AwtUtil.getConstraints(0, y++, 1.0f, 1.0f, 3, 1, true, true));
    	if(!isRegistered) {
	    	keyField = new JTextField("", 19);
            p.add(Box.createVerticalStrut(12),
                    AwtUtil.getConstraints(0, y++, 0.0f, 0.0f, 1, 1, true, false));
            
            p.add(new JLinkLabel(purchaseAction), GridC.getc(0, y++).wx(1.0f).colspan(3).center());

            p.add(Box.createVerticalStrut(12),
                    AwtUtil.getConstraints(0, y++, 0.0f, 0.0f, 1, 1, true, false));
            
	    	// Equal-weight struts in columns 0 and 2 flank the key field in column 1, which keeps
	    	// it centred.
	    	p.add(Box.createHorizontalStrut(2),
	    			AwtUtil.getConstraints(0, y, 1.0f, 0.0f, 1, 1, false, false));
	    	p.add(keyField,
	    			AwtUtil.getConstraints(1, y, 1.0f, 0.0f, 1, 1, false, false));
	    	p.add(Box.createHorizontalStrut(2),
	    			AwtUtil.getConstraints(2, y++, 1.0f, 0.0f, 1, 1, false, false));
	    	p.add(Box.createVerticalStrut(12),
	    			AwtUtil.getConstraints(0, y++, 0.0f, 1.0f, 1, 1, true, false));
    	}
    	// button set: 0 shows only OK, 3 shows OK and Cancel
    	p.add(new OKButtonPanel(mdGUI, this, isRegistered ? 0 : 3),
    			AwtUtil.getConstraints(0, y++, 1.0f, 0.0f, 3, 1, true, true));
    	getContentPane().add(p);
    	AwtUtil.setupWindow(this, 4);
    }
    
    public void buttonPressed(int buttonNum) {    
      // 0 is OK, 2 is Cancel
      if (buttonNum == 0)
      {
        if (this.isRegistered) {
        	goAwayNow();
        }
        else {
	        // Leading and trailing whitespace is removed before the key is checked.
	        String key = this.keyField.getText().trim();
	        if (this.mdGUI.getMain().setRegistrationKey(key)) {
	          this.mdGUI.getMain().fireAppEvent("md:licenseupdated");
	          goAwayNow();
	        }
	        else {
	          // The dialog stays open after a rejected key, so the user can correct it and press
	          // OK again.
	          this.mdGUI.showErrorMessage(this.mdGUI.getStr("invalid_key"));
	        }
        }
      }
      else if (buttonNum == 2) {
        goAwayNow();
      }
    }
}
