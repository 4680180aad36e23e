/*
 * Shows a dialog that asks the user to register with a name and email address, and offers three
 * choices. Register sends both fields as query parameters to a fixed address and reads the first
 * line of the reply; only a reply of SUCCESS sets gen.has_registered in the UserPreferences passed
 * in. Later just hides the dialog, while Never sets gen.dont_bother_register and hides it.
 * Failures are reported through the GUI's error message.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JTextPanel;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Popup window with a request to register.
 */
public class RegistrationNotificationWindow extends SecondaryDialog
{
	/**
	 * Base address of the request; registerUser appends the name and email parameters after a
	 * question mark.
	 */
	private static final String REGISTER_URL = "http://registration.example/cgi-bin/register";

	private JButton registerButton;
	private JButton notNowButton;
	private JButton neverButton;
	private JTextField nameField;
	private JTextField emailField;
	private PelnoviaGUI mdGUI;
	private UserPreferences prefs;
	
	
	/** Creates a new instance of RegistrationNotificationWindow */
	public RegistrationNotificationWindow(PelnoviaGUI mdGUI, UserPreferences prefs)
	{
		// The dialog gets no owner frame. The null is cast to Frame so the compiler can pick one
		// SecondaryDialog constructor, and the title comes from the reg_notice2 string.
		super(mdGUI, (java.awt.Frame) null, mdGUI.getStr("reg_notice2"), true);
		this.mdGUI = mdGUI;
		this.prefs = prefs;
		
		registerButton = new JButton(mdGUI.getStr("reg_now"));
		notNowButton = new JButton(mdGUI.getStr("reg_later"));
		neverButton = new JButton(mdGUI.getStr("reg_never"));
		
		nameField = new JTextField("", 25);
		emailField = new JTextField("", 25);
		// x is the next GridBag row, and each x++ moves later parts down: message is row 0, name
		// 1, email 2, strut 3 and buttons 4.
		int x = 0;
		JPanel mainPanel = new JPanel(new GridBagLayout());
		mainPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		
		// message
		mainPanel.add(new JTextPanel(mdGUI.getStr("reg_message2")), GridC.getc(0, x++).wxy(1.0f, 1.0f).colspan(2).fillboth().insets(0, 0, 20, 0));

		// editor fields
		mainPanel.add(new JLabel(mdGUI.getStr("name")), GridC.getc(0, x).label());
		mainPanel.add(nameField, GridC.getc(1, x++).field());
		mainPanel.add(new JLabel(mdGUI.getStr("email")), GridC.getc(0, x).label());
		mainPanel.add(emailField, GridC.getc(1, x++).field());
		mainPanel.add(Box.createVerticalStrut(6), GridC.getc(0, x++).wy(1));
		
		// buttons
		JPanel bp = new JPanel(new GridBagLayout());
		// Weight 1 and a west anchor keep Never at the left edge, with a 60-pixel gap before the
		// other two buttons.
		bp.add(neverButton, GridC.getc(0, 0).west().wx(1).insets(0, 0, 0, 60));
		bp.add(notNowButton, GridC.getc(1, 0).insets(0, 0, 0, 12));
		bp.add(registerButton, GridC.getc(2, 0));
		mainPanel.add(bp, GridC.getc(0, x).colspan(2).fillx().insets(20, 0, 0, 0));

		getContentPane().add(mainPanel);
		AwtUtil.setupWindow(this, 4);
		
		// add the listeners
		registerButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				registerUser();
			}
		});
		notNowButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				setVisible(false);
			}
		});
		neverButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				stopBuggingMe();
			}
		});
	}
	
	/** Register the user officially */
	private void registerUser()
	{
		BufferedReader in = null;
		try
		{
			// Both fields are trimmed and URL-encoded as UTF-8, so spaces or an ampersand cannot
			// break the query; a name of Ann Lee is sent as name=Ann+Lee.
			URL dataURL = new URL(REGISTER_URL+"?name="+URLEncoder.encode(nameField.getText().trim(), "UTF8")+"&email="+URLEncoder.encode(emailField.getText().trim(), "UTF8"));
			URLConnection conn = dataURL.openConnection();
			// retrieve the result from the server
			in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			String line = in.readLine();
			// An empty reply is turned into an exception, so it takes the same error path as a
			// network failure.
			if (line == null)
				throw new Exception("No response from server");
			line = line.trim();
			// The comparison is exact after trimming, so any other first line, even a lowercase
			// success, counts as a failure.
			if (line.equals("SUCCESS"))
			{
				// we've successfully registered with the server. Stop it from
				// doing that any more
				prefs.setSetting("gen.has_registered", true);
				setVisible(false);
				return;
			}
			// A reply other than SUCCESS shows the error and hides the dialog, while the catch
			// block below leaves the dialog open so the user can try again.
			mdGUI.showErrorMessage(mdGUI.getStr("reg_no_response"));
			setVisible(false);
		}
		catch (Exception e)
		{
			if (Main.DEBUG)
				e.printStackTrace(System.err);
			mdGUI.showErrorMessage(mdGUI.getStr("reg_no_response"));
		}
		finally
		{
			try { in.close(); } catch (Exception e) {}
		}
	}

	/** The user asked never to be reminded again, so stop bugging the user */
	private void stopBuggingMe()
	{
		prefs.setSetting("gen.dont_bother_register", true);
		setVisible(false);
	}
}
