/*
 * Shows a login form in an applet and, once credentials are entered, starts the main application
 * and gives it streams that read and write the account data file and the preferences file through
 * a servlet on the applet's own server. Each stream is built by appending an action, a file name
 * and the URL-encoded username and password to a fixed servlet path, resolved against the code
 * base. Saves go through an inner OutputStream that posts the written bytes and, on close, reads
 * and prints the server's reply. All four stream methods depend on the username and password that
 * doLogin stores.
 */
package com.pelnovia.apps.md.controller;

import com.pelnovia.awt.AwtUtil;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * Applet to download and save pelnovia data files
 * on a URL-based server rather than local storage
 */
public class MainApplet extends JApplet implements ActionListener
{
  /**
   * Starts with a slash, so resolving it against the code base keeps the code base's protocol,
   * host and port but replaces its whole path.
   */
  private final static String FILE_HELPER_PATH = "/servlets/pelnovia.FileHandler";

  private javax.swing.JTextField usernameField;
  private javax.swing.JPasswordField passwdField;
  private JButton startButton;
  
  private String initError = null;
  
  /**
   * The panel from which the user logs in
   */
  private JPanel loginPanel = null;
  
  /**
   * Copied from the form at login and sent again on every request as query parameters.
   */
  private String username = null;
  private String passwd = null;
  private String currentFile = null;

  /**
   * Applet init
   */
  public void init()
  {
    System.err.println("initializing applet...0");
    // Create the components
    usernameField = new javax.swing.JTextField("", 15);
    passwdField = new javax.swing.JPasswordField("", 15);
    // getParameter returns null for a parameter the page doesn't set, so a missing label text
    // would show as "null: ".
    startButton = new javax.swing.JButton(getParameter("str_login"));

    // now layout the components
    loginPanel = new javax.swing.JPanel(new GridBagLayout());
    loginPanel.add(new javax.swing.JLabel(getParameter("str_username")+": ", javax.swing.SwingConstants.RIGHT),
                   AwtUtil.getConstraints(1, 1, 0.0f, 0.0f, 1, 1, true, true));
    loginPanel.add(usernameField, AwtUtil.getConstraints(2, 1, 0.0f, 0.0f, 1, 1, true, true));
    loginPanel.add(new javax.swing.JLabel(getParameter("str_password")+": ", javax.swing.SwingConstants.RIGHT),
                   AwtUtil.getConstraints(1, 2, 0.0f, 0.0f, 1, 1, true, true));
    loginPanel.add(passwdField, AwtUtil.getConstraints(2, 2, 0.0f, 0.0f, 1, 1, true, true));
    loginPanel.add(startButton, AwtUtil.getConstraints(1, 3, 0.0f, 0.0f, 2, 1, false, false));
    
    // Enter in the username field moves focus to the password field; Enter in the password field
    // or a button click logs in (see actionPerformed).
    usernameField.addActionListener(this);
    passwdField.addActionListener(this);
    startButton.addActionListener(this);
    getContentPane().add(loginPanel);
  }


  /**
   * Start the applet
   */
  public void start()
  {
  }


  public void stop()
  {

  }
  
  /**
   * Only the password is cleared, so the username stays filled in for the next login.
   */
  void logout()
  {
    loginPanel.setEnabled(true);
    passwdField.setText("");
  }
  
  /**
   * Log in with the entered credentials and start the application
   */
  private void doLogin()
  {
    // The panel stays disabled after a successful start and is re-enabled here only if Main fails
    // to start, or later by logout.
    loginPanel.setEnabled(false);
    username = usernameField.getText();
    // The char array is turned into a String so it can be URL-encoded into each request.
    passwd = new String(passwdField.getPassword());
    try {
      Main main = new Main(this);
      main.startApplet();
    } catch (Exception e) {
      System.err.println("Unable to start pelnovia: "+e);
      e.printStackTrace(System.err);
      loginPanel.setEnabled(true);
    }
  }

/** Opens a download stream for the data file from the servlet engine */   
  InputStream getOpenDataStream()
  {
    try {
      // For example, username "jo smith" is encoded as "jo+smith", giving
      // ...?action=retrieve&file=Accounts.md&username=jo+smith&passwd=....
      StringBuffer queryStr = new StringBuffer(FILE_HELPER_PATH);
      queryStr.append("?action=retrieve");
      queryStr.append("&file=Accounts.md");
      queryStr.append("&username="+java.net.URLEncoder.encode(username));
      queryStr.append("&passwd="+java.net.URLEncoder.encode(passwd));
      URL dataURL = new URL(getCodeBase(), queryStr.toString());         
      return dataURL.openStream();
    } catch (Exception e) {
      System.err.println("Error: "+e);
      e.printStackTrace(System.err);
    }      
    // Any failure is printed and turned into null, so a caller gets null rather than an exception.
    return null;
  }
  
  /**
   * Unlike the open methods, failures here are thrown as IOException to the caller.
   */
  public OutputStream getSaveDataStream() throws IOException
  {
    StringBuffer queryStr = new StringBuffer(FILE_HELPER_PATH);
    queryStr.append("?action=save");
    queryStr.append("&file=Accounts.md");
    queryStr.append("&username="+java.net.URLEncoder.encode(username));
    queryStr.append("&passwd="+java.net.URLEncoder.encode(passwd));
    URL dataURL = new URL(getCodeBase(), queryStr.toString());
    System.err.println("Getting save data stream...");
    return new URLStream(dataURL.openConnection());
  }
  
  /**
   * Same request as getSaveDataStream except that it names the preferences file.
   */
  public OutputStream getSavePreferencesStream() throws IOException
  {
    StringBuffer queryStr = new StringBuffer(FILE_HELPER_PATH);
    queryStr.append("?action=save");
    queryStr.append("&file=preferences.dict");
    queryStr.append("&username="+java.net.URLEncoder.encode(username));
    queryStr.append("&passwd="+java.net.URLEncoder.encode(passwd));
    URL dataURL = new URL(getCodeBase(), queryStr.toString());
    System.err.println("Getting save data stream...");
    return new URLStream(dataURL.openConnection());
  }

  /** Opens a download stream for the preferences from the servlet engine */   
  public InputStream getOpenPreferencesStream()
  {
    // Same pattern as getOpenDataStream, with the same null result on any failure.
    try {
      StringBuffer queryStr = new StringBuffer(FILE_HELPER_PATH);
      queryStr.append("?action=retrieve");
      queryStr.append("&file=preferences.dict");
      queryStr.append("&username="+java.net.URLEncoder.encode(username));
      queryStr.append("&passwd="+java.net.URLEncoder.encode(passwd));
      URL dataURL = new URL(getCodeBase(), queryStr.toString());         
      return dataURL.openStream();
    } catch (Exception e) {
      System.err.println("Error: "+e);
      e.printStackTrace(System.err);
    }      
    return null;
  }
  
  
  /**
   * Handle saving via a URL POST
   */
  private class URLStream extends OutputStream
  {
    private URLConnection connection = null;
    private OutputStream out = null;
    
    URLStream(URLConnection conn) throws IOException
    {
      connection = conn;
      // setDoOutput must come before getOutputStream; on an HTTP connection it turns the request
      // into a POST whose body is whatever is written to this stream.
      connection.setDoOutput(true);
      out = connection.getOutputStream();
    }

    public void write(int b) throws IOException
    {
      out.write(b);
    }

    public void write(byte[] b) throws IOException
    {
      out.write(b);
    }

    public void write(byte[] b, int offset, int len) throws IOException
    {
      out.write(b, offset, len);
    }

    public void flush() throws IOException
    {
      out.flush();
    }

    /**
     * Errors while closing the request body are ignored, but asking for the input stream
     * afterwards completes the POST, so a failed save shows up as an IOException from this call.
     */
    public void close() throws IOException
    {
      // close our end
      try {
        out.close();
      } catch (Throwable t) {}      
      // close the other end and read the response
        InputStream in = connection.getInputStream();
        BufferedReader reader = 
        	new BufferedReader(new InputStreamReader(in, "UTF8"));
        String line = null;
        System.err.println("servlet response: ");
        // The reply is decoded as UTF-8 and only echoed to standard error; its content is not
        // checked.
        while ( (line = reader.readLine())!=null ) {
          System.err.println(line);
        }
        reader.close();
      }
    
  }
  
  
  public void actionPerformed(ActionEvent evt)
  {
    // Events are matched by source object identity against the three components registered in
    // init.
    Object src = evt.getSource();
    if (src==usernameField) {
      // shift to password field
      passwdField.requestFocus();
    } else if (src==passwdField) {
      // log in      
      doLogin();
    } else if (src==startButton) {
      doLogin();
    }      
    
  }
  
}
