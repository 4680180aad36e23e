/*
 * Shows a form for name, email, phone and postal address plus a choice about receiving email,
 * prefilled from reg.* preferences. Pressing OK URL-encodes the fields, a source ID and the email
 * choice into a query string and sends it in an HTTP request to a fixed registration address. The
 * trimmed first reply line must equal SUCCESS; otherwise an error is shown and the typed values
 * are written to the reg.* preferences so the next form opens with them. didUserRegister reports
 * the flag set on the OK path.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JTextPanel;

import java.awt.Frame;
import java.awt.GridBagLayout;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class RegisterWindow extends SecondaryDialog implements OKButtonListener
{
    private static final String REGISTER_URL = "http://registration.example/cgi-bin/register";
    
    private JTextField nameField;
    private JTextField emailField;
    private JTextField addressField1;
    private JTextField addressField2;
    private JTextField cityField;
    private JTextField stateField;
    private JTextField countryField;
    private JTextField zipField;
    private JTextField phoneField;
    private JRadioButton yesMailButton, noMailButton;
    /**
     * Starts false; the OK path in buttonPressed and a successful send in saveFields set it, while
     * cancelling leaves it false.
     */
    private boolean hasRegistered;
    private PelnoviaGUI mdGUI;
    private UserPreferences prefs;
    private Frame parent;
    
    public RegisterWindow(PelnoviaGUI mdGUI, Frame parent)
    {
	super(mdGUI, parent, mdGUI.getStr("reg_window"), true);
	hasRegistered = false;
	this.mdGUI = mdGUI;
	this.parent = parent;
	prefs = mdGUI.getMain().getPreferences();
	
	JPanel mainPanel = new JPanel(new GridBagLayout());
	mainPanel.setBorder(BorderFactory.createEmptyBorder(8,8,8,8));
	// Each field starts with the value last saved under its reg.* key, or empty if none was saved.
	nameField = new JTextField(prefs.getSetting("reg.name", ""), 35);
	emailField = new JTextField(prefs.getSetting("reg.email", ""), 35);
	addressField1 = new JTextField(prefs.getSetting("reg.address1", ""), 35);
	addressField2 = new JTextField(prefs.getSetting("reg.address2", ""), 35);
	cityField = new JTextField(prefs.getSetting("reg.city", ""), 20);
	stateField = new JTextField(prefs.getSetting("reg.state", ""), 15);
	countryField = new JTextField(prefs.getSetting("reg.country", ""), 20);
	zipField = new JTextField(prefs.getSetting("reg.zip", ""), 10);
	phoneField = new JTextField(prefs.getSetting("reg.phone", ""), 14);
	JTextPanel txtPanel = new JTextPanel(mdGUI.getStr("product_info"));
	ButtonGroup choiceGroup = new ButtonGroup();
	// The yes button starts selected unless reg.contactok is false; the no button always starts
	// unselected, so with false saved neither is selected and the sent contactok value reads
	// false.
	yesMailButton = new JRadioButton(mdGUI.getStr("yes_emails"), prefs.getBoolSetting("reg.contactok", true));
	choiceGroup.add(yesMailButton);
	noMailButton = new JRadioButton(mdGUI.getStr("no_emails"));
	choiceGroup.add(noMailButton);
	
	int y = 0;
	// Labels sit in grid column 0 and most fields span columns 1 to 5; the asterisk marks the
	// fields the req_field note below calls required.
	mainPanel.add(new JLabel("*" + mdGUI.getStr("name") + ": ", JLabel.RIGHT), 
	    AwtUtil.getConstraints(0,y, 0f, 0f, 1,1, true, false));
	mainPanel.add(nameField, AwtUtil.getConstraints(1,y++, 1f, 0f, 5, 1, true, false));
	
	mainPanel.add(new JLabel("*" + mdGUI.getStr("email") + ": ", JLabel.RIGHT), 
	    AwtUtil.getConstraints(0,y, 0f, 0f, 1,1, true, false));
	mainPanel.add(emailField, AwtUtil.getConstraints(1,y++, 1f, 0f, 5, 1, true, false));
	
	mainPanel.add(new JLabel(mdGUI.getStr("phone") +": ", JLabel.RIGHT), 
	    AwtUtil.getConstraints(0,y, 0f, 0f, 1,1, true, false));
	mainPanel.add(phoneField, AwtUtil.getConstraints(1,y++, 1f, 0f, 5, 1, true, false));
	
	mainPanel.add(new JLabel(mdGUI.getStr("address1") + ": ", JLabel.RIGHT), 
	    AwtUtil.getConstraints(0,y, 0f, 0f, 1,1, true, false));
	mainPanel.add(addressField1, AwtUtil.getConstraints(1,y++, 1f, 0f, 5, 1, true, false));
	
	mainPanel.add(new JLabel(mdGUI.getStr("address2") + ": ", JLabel.RIGHT), 
	    AwtUtil.getConstraints(0,y, 0f, 0f, 1,1, true, false));
	mainPanel.add(addressField2, AwtUtil.getConstraints(1,y++, 1f, 0f, 5, 1, true, false));
	
	mainPanel.add(new JLabel(mdGUI.getStr("city") + ": ", JLabel.RIGHT), 
	    AwtUtil.getConstraints(0,y, 0f, 0f, 1,1, true, false));
	// City and state share one row, as do country and zip: label, field, label, field across
	// columns 0 to 3.
	mainPanel.add(cityField, AwtUtil.getConstraints(1,y, 1f, 0f, 1, 1, true, false));
	mainPanel.add(new JLabel(mdGUI.getStr("state") + ": ", JLabel.RIGHT), 
	    AwtUtil.getConstraints(2,y, 0f, 0f, 1,1, true, false));
	mainPanel.add(stateField, AwtUtil.getConstraints(3,y++, 1f, 0f, 1, 1, true, false));
	
	mainPanel.add(new JLabel(mdGUI.getStr("country") + ": ", JLabel.RIGHT), 
	    AwtUtil.getConstraints(0,y, 0f, 0f, 1,1, true, false));
	mainPanel.add(countryField, AwtUtil.getConstraints(1,y, 1f, 0f, 1, 1, true, false));
	mainPanel.add(new JLabel(mdGUI.getStr("zip") + ": ", JLabel.RIGHT), 
	    AwtUtil.getConstraints(2,y, 0f, 0f, 1,1, true, false));
	mainPanel.add(zipField, AwtUtil.getConstraints(3,y++, 1f, 0f, 1, 1, true, false));
	
	mainPanel.add(new JLabel(mdGUI.getStr("req_field")), 
	    AwtUtil.getConstraints(1,y++, 1f, 0f, 1, 1, true, false));
	
	mainPanel.add(Box.createVerticalStrut(6), AwtUtil.getConstraints(0,y++, 0f, 0f, 1, 1, false, false));
	
	mainPanel.add(txtPanel, AwtUtil.getConstraints(1,y++, 0f, 0f, 5, 1, true, false));
	mainPanel.add(Box.createVerticalStrut(4), AwtUtil.getConstraints(1,y++, 0f, 0f, 1, 1, false, false));
	mainPanel.add(yesMailButton, AwtUtil.getConstraints(1,y++, 0f, 0f, 5, 1, true, false));
	
	mainPanel.add(Box.createVerticalStrut(4), AwtUtil.getConstraints(1,y++, 0f, 0f, 1, 1, false, false));
	mainPanel.add(noMailButton, AwtUtil.getConstraints(1,y++, 0f, 0f, 5, 1, true, false));
	
	mainPanel.add(Box.createVerticalStrut(6), AwtUtil.getConstraints(1,y++, 0f, 0f, 1, 1, false, false));

	// The OK button panel spans all six grid columns and reports presses to buttonPressed through
	// this listener.
	mainPanel.add(new OKButtonPanel(mdGUI, this, 3),
	    AwtUtil.getConstraints(0, y++, 1f, 0f, 6, 1, true, false));

	    
	getContentPane().add(mainPanel);
	AwtUtil.setupWindow(this, 4);
    }
    
    /* append postString with the key/val pair appropriately encoded */
    private static final void addInfo(StringBuffer sb, String key, String val)
    {
	// Pairs are joined with '&', with none before the first; e.g. city "Old Town" then state "K&L"
	// yields city=Old+Town&state=K%26L, the encoding keeping a value's own '&' from splitting
	// pairs.
	if(sb.length() > 0)
	    sb.append('&');
	sb.append(URLEncoder.encode(key));
	sb.append("=");
	sb.append(URLEncoder.encode(val));
    }
    
    
    private void saveFields()
    {
	// The source ID from the main controller's source information is sent alongside the typed
	// fields.
	StringBuffer postString = new StringBuffer();
	addInfo(postString, "name", nameField.getText());
	addInfo(postString, "email", emailField.getText());
	addInfo(postString, "address1", addressField1.getText());
	addInfo(postString, "address2", addressField2.getText());
	addInfo(postString, "city", cityField.getText());
	addInfo(postString, "state", stateField.getText());
	addInfo(postString, "country", countryField.getText());
	addInfo(postString, "zip", zipField.getText());
	addInfo(postString, "phone", phoneField.getText());
	addInfo(postString, "source", mdGUI.getMain().getSourceInformation().getSourceID());
	addInfo(postString, "contactok", yesMailButton.isSelected() ? "true" : "false");
	
	// Values go into preferences only when sending fails; after a success nothing is written.
	if(registerInfo(postString))
	    hasRegistered = true;
	else
	{
	    /* save registration info so user won't have to re-enter it */
	    prefs.setSetting("reg.name", nameField.getText());
	    prefs.setSetting("reg.email", emailField.getText());
	    prefs.setSetting("reg.address1", addressField1.getText());
	    prefs.setSetting("reg.address2", addressField2.getText());
	    prefs.setSetting("reg.city", cityField.getText());
	    prefs.setSetting("reg.state", stateField.getText());
	    prefs.setSetting("reg.country", countryField.getText());
	    prefs.setSetting("reg.zip", zipField.getText());
	    prefs.setSetting("reg.phone", phoneField.getText());
	    prefs.setSetting("reg.contactok", yesMailButton.isSelected());
	}
    }
    
    private final boolean registerInfo(StringBuffer postData)
    {
	BufferedReader in = null;
	
        try
	{
	    // The data travels in the query string of the request, not in a request body.
	    URL dataURL = new URL(REGISTER_URL + "?" + postData);

	    URLConnection conn = dataURL.openConnection();
	    in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	    // Only the first reply line is read, and it is logged to stderr before being checked.
	    String line = in.readLine();
	    
	    System.err.println("REG_RESP:" + line);
	    // A missing line is thrown so the catch block shows the error together with the exception
	    // text.
	    if(line == null)
		throw new Exception("No response from server");
	    
	    line = line.trim();
	    // The comparison is exact and case-sensitive after trimming; any other reply shows the
	    // no-response message and returns false.
	    if(line.equals("SUCCESS"))
		return true;
		
	    mdGUI.showErrorMessage(mdGUI.getStr("reg_no_response"));
	    return false;
        }
        catch (Exception e)
        {
            if(Main.DEBUG)
	        e.printStackTrace(System.err);
	    mdGUI.showErrorMessage(mdGUI.getStr("reg_no_response") + "\n\n" + e);
        }
	finally
	{
	    // The reader is closed on every path, and a failure while closing is ignored so it cannot
	    // replace the result.
	    if(in != null)
	        try { in.close(); } catch(Exception ex) { }
	}
        // Reached only after the catch block has shown its error.
        return false;
    }


    public boolean didUserRegister()
    {
	return hasRegistered;
    }


    /**
     * Button 0 is OK and 2 is cancel; any other number does nothing.
     */
    public void buttonPressed(int buttonNum)
    {
	switch(buttonNum)
	{
	    case 0: // okay button
		// A null field text keeps the dialog open after the message.
		if((nameField.getText() == null) || (emailField.getText() == null))
		{
		    mdGUI.showInfoMessage(mdGUI.getStr("missing_field"));
		    return;
		}
		
		saveFields();
		hasRegistered = true;
	    // No break above: after saving, OK falls through into this case, so the dialog closes
	    // either way.
	    case 2: // cancel button
		goAwayNow();
		break;
	}
    }
}
