/*
 * Modal dialog that guards an account deletion by making the user type a localized confirmation
 * word before OK counts. The OK button panel calls buttonPressed, which hands off to okPressed or
 * cancelPressed. The dialog is hidden only once an answer is final, and didUserConfirm reports the
 * outcome afterwards.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.apps.md.model.Account;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JTextPanel;

import java.awt.Frame;
import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * A dialog box for asking the user to confirm the action of deleting
 * an account.
 *
 */
public
class ConfirmDeleteAccount
  extends JDialog
  implements OKButtonListener
{
  private JTextField  confirmField;
  /**
   * Stays false unless OK was pressed with a matching entry, so closing the dialog any other way
   * reads as not confirmed.
   */
  private boolean     userConfirmed = false;
  private String      confirmString;

  private PelnoviaGUI  mdGUI;
  
  public
  ConfirmDeleteAccount( PelnoviaGUI mdGUI, Frame parent,
			Account acct ) {
    super( parent, mdGUI.getStr( "delete" ) + ": " +
	   acct.getFullAccountName(),
	   true );
	   this.mdGUI = mdGUI;
    confirmString = mdGUI.getStr("confirm_yes");
    // The field is four columns wider than the confirmation word.
    confirmField  = new JTextField("", confirmString.length()+4);

    // the question text
    String		question = mdGUI.getStr( "confirm_del_acct_q" );
    JTextPanel		questionArea = new JTextPanel( question );

    int                 currentY = 0;
    
    // the main window
    JPanel p = new JPanel( new GridBagLayout() );
    p.setBorder( new EmptyBorder( 10, 10, 5, 10 ) );
    int y = 0;
    p.add(questionArea,
	  AwtUtil.getConstraints(0,y++,1f,1f,3,1,false,false));

    // Blank labels in columns 0 and 2 flank the field in column 1 so it sits centered.
    p.add( new JLabel(" "),
	   AwtUtil.getConstraints(0,y,1f,0f,1,1,true,false));

    p.add(confirmField,
	  AwtUtil.getConstraints(1,y,1f,0f,1,1,false,false));

    p.add( new JLabel(" "),
	   AwtUtil.getConstraints(2,y++,1f,0f,1,1,true,false));

    p.add(Box.createVerticalStrut(14),
	  AwtUtil.getConstraints(1,y++,0,0,1,1,false,false));
    
    
    // the OK/Cancel Buttons
    p.add( new OKButtonPanel( mdGUI, this, 3 ),
	   AwtUtil.getConstraints( 0,y++,1,0,3,1,true,true ) );

    getContentPane().add(p);

    AwtUtil.setupWindow( this, 4 );
  }

  /**
   * What did the user end up doing.
   * @return True if the user chose OK and entered the given
   * string into the field, false otherwise.
   */
  public boolean
  didUserConfirm() { return userConfirmed; }

  private void
  cancelPressed() {
    userConfirmed = false;
    setVisible( false );
  }

  private void
  okPressed() {
    String		enteredStr = confirmField.getText();

    // The comparison is exact and case-sensitive; on a mismatch the dialog stays open so the user
    // can try again.
    if( !enteredStr.equals(confirmString) ) {
      mdGUI.showErrorMessage(mdGUI.getStr("confirm_no_match"));
      return;
    }
    
    userConfirmed = true;
    setVisible( false );
  }

  public void
  buttonPressed( int buttonNum ) {
    // Button 0 is OK and 2 is Cancel; any other number is ignored.
    if( buttonNum == 0 ) {
      okPressed();
    } else if ( buttonNum == 2 ) {
      cancelPressed();
    }
  }
}
