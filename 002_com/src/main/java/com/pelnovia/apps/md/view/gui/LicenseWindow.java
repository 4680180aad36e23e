/*
 * Shows the license text in a scrollable, read-only area with a single OK button panel. The
 * constructor loads the text through getLicenseTxt, which reads a resource named by the source
 * information. buttonPressed hides the window whatever button was pressed.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.AwtUtil;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

public class LicenseWindow extends SecondaryDialog implements OKButtonListener {

  public LicenseWindow( PelnoviaGUI mdGUI, Frame parent ) {
    // The title comes from the "license" string resource.
    super( mdGUI, parent, mdGUI.getStr( "license" ), false );

    JTextArea txtArea = new JTextArea();

    txtArea.setEditable( false );
    txtArea.setRequestFocusEnabled( false );
    try {
      Font f = txtArea.getFont();
      // The text is set two points smaller than the default font. Any failure here is ignored and
      // the default font is kept.
      if ( f != null ) {   // the size should be 2pts smaller than the system font
        txtArea.setFont( new Font( f.getName(), f.getStyle(), f.getSize() - 2 ) );
      }
    }
    catch ( Throwable e ) { }      // if we can't set the font, then not much difference...
    txtArea.setText( getLicenseTxt() );
    // Moves the caret to the start so the view opens at the top of the text rather than the end.
    txtArea.setCaretPosition( 0 );  // scroll the text pane to the top

    // set up the window
    getContentPane().setLayout( new BorderLayout() );
    JPanel mainPanel = new JPanel();
    mainPanel.setBorder( new EmptyBorder( 10, 10, 10, 10 ) );
    mainPanel.setLayout( new GridBagLayout() );
    mainPanel.add(
        new JScrollPane( txtArea ),
        AwtUtil.getConstraints( 0, 0, 1, 1, 1, 1, true, true ) );
    mainPanel.add(
        new OKButtonPanel( mdGUI, this, 0 ),
        AwtUtil.getConstraints( 0, 1, 1, 0, 1, 1, true, true ) );
    getContentPane().add( mainPanel, BorderLayout.CENTER );
    // Opens at 520 by 500 pixels.
    AwtUtil.setupWindow( this, 520, 500, 4 );
  }

  /**
   * Every button number hides the dialog.
   */
  public void buttonPressed( int buttonNum ) {
    setVisible( false );
  }

  private String getLicenseTxt() {
    StringBuffer sb = new StringBuffer( 500 );
    try {
      // The resource path is supplied by the source information, so the license shown depends on
      // that setting.
      String licenseResource = mdGUI.getMain().getSourceInformation().getLicenseResource();
      // getResourceAsStream returns null for a missing resource, so building the reader then
      // fails. The catch block logs the error and the window shows whatever text was read, which
      // may be none.
      InputStream in = getClass().getResourceAsStream( licenseResource );
      BufferedReader rdr = new BufferedReader( new InputStreamReader( in, "UTF8" ) );
      while ( true ) {
        String line = rdr.readLine();
        if ( line == null ) {
          break;
        }
        // Each line is copied as read and ended with a newline, so the text keeps its original
        // line layout.
        sb.append( line );
        sb.append( '\n' );
      }
    }
    catch ( Exception e ) {
      System.err.println( "Unable to access license info: " + e );
      e.printStackTrace( System.err );
    }
    return sb.toString();
  }
}
