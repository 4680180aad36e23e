package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JTextPanel;

import java.awt.Frame;
import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Allows a user to enter a key in a dialog.
 */
public class LicenseKeyWindow extends SecondaryDialog implements OKButtonListener {

  /** The field used by the user to enter the key. */
  private JTextField keyField;

  /** Tells if this product is registered. */
  private boolean isRegistered = false;

  /**
   * Create a new <code>LicenseKeyWindow</code> instance.
   *
   * @param parent The parent from which this window is created.
   * @param mdGUI  the main interface
   */
  public LicenseKeyWindow( PelnoviaGUI mdGUI, Frame parent ) {
    // Modal dialog titled with the key_title text.
    super( mdGUI, parent, mdGUI.getStr( "key_title" ), true );

    // create a text area to display info about entry of the registration key
    isRegistered = mdGUI.getMain().isRegistered();
    JTextPanel descPanel = new JTextPanel( mdGUI.getStr( (isRegistered ? "is_reg_desc" : "key_desc") ) );
    descPanel.setRequestFocusEnabled( false );

    JPanel p = new JPanel( new GridBagLayout() );
    p.setBorder( new EmptyBorder( 20, 20, 15, 20 ) );

    // set up the components in the window
    int y = 0;
    // The horizontal and vertical struts share the same cell as the description, setting a minimum
    // size for it of about 300 by 60.
    p.add(
        Box.createHorizontalStrut( 300 ),
        AwtUtil.getConstraints( 0, y, 1, 1, 3, 1, true, true ) );
    p.add(
        Box.createVerticalStrut( 60 ),
        AwtUtil.getConstraints( 0, y, 1, 1, 3, 1, true, true ) );
    // y is incremented only after the description is added, so the struts above and the
    // description all occupy row 0.
    p.add(
        descPanel,
        AwtUtil.getConstraints( 0, y++, 1, 1, 3, 1, true, true ) );
    if ( !isRegistered ) {
      // keyField is null whenever the product is registered. buttonPressed reads it only on the
      // unregistered path.
      keyField = new JTextField( "", 19 );
      p.add(
          Box.createVerticalStrut( 12 ),
          AwtUtil.getConstraints( 0, y++, 0, 0, 1, 1, true, false ) );
      p.add(
          new JLabel( mdGUI.getMain().getSourceInformation().getPurchaseURL(), JLabel.CENTER ),
          AwtUtil.getConstraints( 0, y++, 1, 0, 3, 1, true, true ) );
      p.add(
          Box.createVerticalStrut( 12 ),
          AwtUtil.getConstraints( 0, y++, 0, 0, 1, 1, true, false ) );
      p.add(
          Box.createHorizontalStrut( 2 ),
          AwtUtil.getConstraints( 0, y, 1, 0, 1, 1, false, false ) );
      p.add(
          keyField,
          AwtUtil.getConstraints( 1, y, 1, 0, 1, 1, false, false ) );
      p.add(
          Box.createHorizontalStrut( 2 ),
          AwtUtil.getConstraints( 2, y++, 1, 0, 1, 1, false, false ) );
      p.add(
          Box.createVerticalStrut( 12 ),
          AwtUtil.getConstraints( 0, y++, 0, 1, 1, 1, true, false ) );
    }
    p.add(
        new OKButtonPanel( mdGUI, this,
                           (isRegistered ? 0 : 3) ),
        AwtUtil.getConstraints( 0, y++, 1, 0, 3, 1, true, true ) );
    getContentPane().add( p );
    AwtUtil.setupWindow( this, 4 );
  }

  /**
   * Called when the user presses a button in the OK button panel.
   *
   * @param buttonNum Indicator of the button which was pressed (OK, etc).
   */
  public void buttonPressed( int buttonNum ) {
    if ( buttonNum == 0 ) {
      if ( isRegistered ) {
        goAwayNow();
      }
      else {
        String key = keyField.getText().trim();
        // The dialog closes only when the key is accepted; otherwise it stays open with an error.
        if ( mdGUI.getMain().setRegistrationKey( key ) ) {
          goAwayNow();
        }
        else {
          mdGUI.showErrorMessage( mdGUI.getStr( "invalid_key" ) );
        }
      }
    }
    else if ( buttonNum == 2 ) {
      goAwayNow();
    }
  }
}
