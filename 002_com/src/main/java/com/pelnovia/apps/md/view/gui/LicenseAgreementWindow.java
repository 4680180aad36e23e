package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.AwtUtil;

import java.awt.AWTEvent;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Displays a Dialog to the user, and asks them to agree to the
 * license agreement.
 */
public class LicenseAgreementWindow extends JDialog implements ActionListener {

  private PelnoviaGUI mdGUI;

  /** Closes the window and approves the agreement. */
  private JButton agreeButton;

  /** Closes the window and rejects the agreement. */
  private JButton disagreeButton;

  /** the user pressed a button. */
  private boolean haveAnswer = false;

  /** True means the user agreed. */
  private boolean userAgreed = false;

  /**
   * Create a new <code>LicenseAgreementWindow</code> instance.
   *
   * @param parent The parent from which this window is created.
   */
  public LicenseAgreementWindow( PelnoviaGUI mdGUI, JFrame parent ) {
    // Modal, so the caller blocks until agree or disagree is pressed.
    super( parent, mdGUI.getStr( "license_agree" ), true );
    this.mdGUI = mdGUI;

    // create the text area which will hold the license info
    JTextArea txtArea = new JTextArea();
    try {
      Font f = txtArea.getFont();
      if ( f != null ) {   // the size should be 2pts smaller than the system font
        // Errors are swallowed because if the font cannot be set the text still shows, just in the
        // default size.
        txtArea.setFont( new Font( f.getName(), f.getStyle(), f.getSize() - 2 ) );
      }
    }
    catch ( Throwable e ) { }      // if we can't set the font, then not much difference...

    txtArea.setEditable( false );
    txtArea.setText( getLicenseTxt() );
    // Moves the caret to the top so the license text is shown from the beginning.
    txtArea.setCaretPosition( 0 );
    JScrollPane sp = new JScrollPane( txtArea );

    // configure the button panel
    agreeButton = new JButton( mdGUI.getStr( "agree" ) );
    disagreeButton = new JButton( mdGUI.getStr( "disagree" ) );
    agreeButton.addActionListener( this );
    disagreeButton.addActionListener( this );
    JPanel buttonPanel = new JPanel( new GridBagLayout() );
    buttonPanel.setBorder( BorderFactory.createEmptyBorder( 6, 6, 6, 6 ) );
    buttonPanel.add(
        Box.createHorizontalStrut( 8 ),
        AwtUtil.getConstraints( 0, 2, 0, 0, 1, 1, false, false ) );
    buttonPanel.add(
        agreeButton,
        AwtUtil.getConstraints( 1, 2, 1, 0, 1, 1, false, false ) );
    buttonPanel.add(
        Box.createHorizontalStrut( 8 ),
        AwtUtil.getConstraints( 2, 2, 0, 0, 1, 1, false, false ) );
    buttonPanel.add(
        disagreeButton,
        AwtUtil.getConstraints( 3, 2, 1, 0, 1, 1, false, false ) );

    // lay out the window
    getContentPane().setLayout( new GridBagLayout() );
    getContentPane().add(
        sp,
        AwtUtil.getConstraints( 0, 0, 1, 1, 1, 1, true, true ) );
    getContentPane().add(
        buttonPanel,
        AwtUtil.getConstraints( 0, 1, 1, 0, 1, 1, true, false ) );

    // The close box is disabled. processEvent also drops WINDOW_CLOSING, so only the two buttons
    // can dismiss the dialog.
    setDefaultCloseOperation( JFrame.DO_NOTHING_ON_CLOSE );
    // Turning on window events lets processEvent see WINDOW_CLOSING and discard it.
    enableEvents( AWTEvent.COMPONENT_EVENT_MASK | AWTEvent.KEY_EVENT_MASK |
                  AWTEvent.WINDOW_EVENT_MASK | AWTEvent.ACTION_EVENT_MASK );

    try {
      // Any failure in pack is ignored. The explicit size set below takes over in that case.
      pack();
    }
    catch ( Exception e ) { }       // this doesn't always work - ignore errors
    Dimension prefSz = getPreferredSize();
    // Width is the preferred width limited to the range 570 to 650, and height is fixed at 500.
    // For example, a preferred width of 700 gives 650, and 400 gives 570.
    AwtUtil.setupWindow( this, Math.max( 570, Math.min( prefSz.width, 650 ) ), 500, 4 );
  }

  /**
   * Ignores window-closing events so that the user has to press a button.
   *
   * @param evt An event of some kind.
   */
  public final void processEvent( AWTEvent evt ) {
    int id = evt.getID();
    // Swallowing the closing event forces an explicit answer from the user.
    if ( id == WindowEvent.WINDOW_CLOSING ) {
      return;
    }
    super.processEvent( evt );
  }

  /**
   * Retrieve the license information to be displayed in the Window.
   *
   * @return The String to be shown in the window.
   */
  private String getLicenseTxt() {
    StringBuffer sb = new StringBuffer( 500 );
    try {
      InputStream in = getClass().getResourceAsStream( "/com/pelnovia/apps/md/etc/license.txt" );
      // If the resource is missing, in is null and this throws. The error is logged and the text
      // stays empty.
      BufferedReader rdr = new BufferedReader( new InputStreamReader( in, "UTF8" ) );
      while ( true ) {
        String line = rdr.readLine();
        if ( line == null ) {
          break;
        }
        // Each line is padded with two spaces on both sides.
        sb.append( "  " );
        sb.append( line );
        sb.append( "  " );  // end with extra spaces to workaround Java text component bug
        sb.append( '\n' );
      }
    }
    catch ( Exception e ) {
      System.err.println( "Unable to access license info: " + e );
      e.printStackTrace( System.err );
    }
    return sb.toString();
  }

  /**
   * Tells whether the user agreed to the license.
   *
   * @return True means the user pressed the agree button.
   */
  public boolean didUserAgree() {
    // Stays false if the dialog was hidden without a button press.
    return userAgreed;
  }

  /**
   * The user pressed one of the buttons.
   *
   * @param evt The event which caused this to be invoked.
   */
  public void actionPerformed( ActionEvent evt ) {
    Object src = evt.getSource();
    if ( src == agreeButton ) {
      haveAnswer = true;
      userAgreed = true;
      setVisible( false );
    }
    else if ( src == disagreeButton ) {
      haveAnswer = true;
      userAgreed = false;
      setVisible( false );
    }
  }
}
