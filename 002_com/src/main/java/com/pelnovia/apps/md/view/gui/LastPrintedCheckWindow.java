package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JTextPanel;

import java.awt.Frame;
import java.awt.GridBagLayout;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * After printing checks, asks the user for the number of the first check
 * that did not print correctly, if any.
 */
public class LastPrintedCheckWindow
    extends JDialog
    implements OKButtonListener {

  /** The field in which the user enters the first check number that failed to print. */
  private JTextField checkNumField;

  /** The lowest legal check number. */
  private long firstCheckNum;

  /** The highest legal check number. */
  private long lastCheckNum;

  /** The main Interface we interact with . */
  private PelnoviaGUI mdGUI;
  
  /**
   * Creates a new <code>LastPrintedCheckWindow</code> instance using the
   * indicated parent frame and the range of printed check numbers.
   *
   * @param mdGUI  the main interface
   * @param parent The parent from which this Window will be created.
   * @param firstCheckNum The lowest legal check number.
   * @param lastCheckNum The highest legal check number.
   */
  public LastPrintedCheckWindow( PelnoviaGUI mdGUI, Frame parent, long firstCheckNum, long lastCheckNum ) {
    // Modal, so the caller blocks until the dialog hides and can then read the result through
    // allChecksPrinted and getFirstErrorCheck.
    super( parent, mdGUI.getStr( "printchk_verify" ), true );
    this.firstCheckNum = firstCheckNum; 
    this.lastCheckNum = lastCheckNum;
    this.mdGUI = mdGUI;
    // The window close box does nothing; the only way out is the OK button, which hides the dialog
    // only once validateEntry passes.
    setDefaultCloseOperation( JDialog.DO_NOTHING_ON_CLOSE );

    // put the components in the window
    GridBagLayout gridbag = new GridBagLayout();
    JPanel p = new JPanel( gridbag );
    p.setBorder( new EmptyBorder( 12, 12, 12, 12 ) ); 
    getContentPane().add( p );

    // Starts empty, which validateEntry and allChecksPrinted both read as "every check printed".
    checkNumField = new JTextField( "", 8 );

    // the window asks the user for the first check number that failed to print
      p.add(
          new JTextPanel( mdGUI.getStr( "printchk_first_err_text1" ) + firstCheckNum +
                          mdGUI.getStr( "printchk_first_err_text2" ) + lastCheckNum +
                          mdGUI.getStr( "printchk_first_err_text3" ) ),
          AwtUtil.getConstraints( 0, 0, 1, 1, 2, 1, false, false ) );
      p.add(
          new JLabel( " " ), AwtUtil.getConstraints( 0, 1, 1, 1, 2, 1, true, true ) );
      p.add(
          new JLabel( mdGUI.getStr( "printchk_first_err_num" ) + ": ", JLabel.LEFT ),
          AwtUtil.getConstraints( 0, 2, 0, 1, 1, 1, true, true ) );
      p.add(
          checkNumField,
          AwtUtil.getConstraints( 1, 2, 1, 1, 1, 1, true, false ) );
      p.add(
          new JLabel( " " ), AwtUtil.getConstraints( 0, 3, 1, 1, 2, 1, true, true ) );
      // Button index 0 is the OK button that buttonPressed handles.
      p.add(
          new OKButtonPanel( mdGUI, this, OKButtonPanel.QUESTION_OK ),
          AwtUtil.getConstraints( 0, 4, 1, 1, 2, 1, false, false ) );
      AwtUtil.setupWindow( this, parent );
  }

  /**
   * Returns true if all checks have been printed for this set. i.e., the user
   * didn't enter the first check number field.
   */
  public boolean allChecksPrinted()
  {
      // nothing in the check number text field means all checks were printed
      return ( checkNumField.getText().trim().length() <= 0 );
  }

  /**
   * Returns the first check number that encountered a printing error. This value is
   * valid only if the Window was closed by pressing OK.
   */
  public long getFirstErrorCheck() {
    try {
        // Text that does not parse as a long yields 0. validateEntry rejects such text before the
        // dialog can close, so 0 only shows up if this is called while the field is still
        // unvalidated.
        return Long.parseLong( checkNumField.getText().trim() );
    } catch( Exception e ) { return 0; }
  }

  /**
   * Returns true if the values entered are legal.
   */
  private boolean validateEntry() {
    // An empty or all-blank field is legal and means no check failed, so no range check is done.
    if ( checkNumField.getText().trim().length() <= 0 ) {
        return true;
    }
    boolean wasError = false;
    try {
        long num = Long.parseLong( checkNumField.getText().trim() );   // do a quick number conversion...
        // Both bounds are inclusive. With a range of 100 to 110, both 100 and 110 are accepted and
        // 111 is rejected.
        if ( ( num < firstCheckNum ) || ( num > lastCheckNum ) ) {     // be sure it's in the allowed range
            wasError = true;
        }
    } catch ( Exception e ) {        // a conversion exception occurred, so it's not valid either
        // Text that is not a number, or that overflows a long, gets the same message as an
        // out-of-range number.
        wasError = true;
        if( Main.DEBUG ) { e.printStackTrace( System.err ); }
    }
    if ( wasError ) {
        mdGUI.showErrorMessage( mdGUI.getStr( "printchk_first_err_error1" ) + firstCheckNum +
                              mdGUI.getStr( "printchk_first_err_error2" ) + lastCheckNum +
                              mdGUI.getStr( "printchk_first_err_error3" ) );
        // Returning false keeps the dialog open so the user can correct the entry.
        return false;
    }
    return true;
  }

  /**
   * Called when the user presses a button in the OK button panel.
   */
  public void buttonPressed( int buttonNum) {
    // Any button other than ANSWER_OK is ignored, so OK is the only way to dismiss this dialog.
    if ( buttonNum == OKButtonPanel.ANSWER_OK ) {
      if ( validateEntry() ) {
        setVisible( false );
      }
    }
  }

}
