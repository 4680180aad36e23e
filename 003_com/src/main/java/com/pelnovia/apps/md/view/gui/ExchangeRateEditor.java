/*
 * Edits an exchange rate between a primary and an other currency. A combo box chooses which way
 * the rate is quoted, and a label previews the transaction amount converted into the other
 * currency. Setting either currency rebuilds the two direction entries and refreshes; key releases
 * in the rate field and direction changes also refresh. getValue and setValue take the reciprocal
 * when the second direction is chosen. With no other currency, or the same currency on both sides,
 * the field is fixed at 1 and disabled.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.JRateField;

import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class ExchangeRateEditor
  extends JPanel
  implements ItemListener, KeyListener
{

  private CurrencyTable currencyTable;
  private PelnoviaGUI mdGUI;
  private TxnEditorInterface editor;

  private CurrencyType primaryCurrency = null;
  private CurrencyType otherCurrency = null;

  private JComboBox rateDirectionChoice;
  private JRateField rateField;
  private JLabel otherAmountLabel;

  private DefaultComboBoxModel choiceModel = new DefaultComboBoxModel ();
  /**
   * Direction index seen at the last item event, so the field is inverted only when the index
   * really changes.
   */
  private int lastDirection = 0;
  private char dec;
  private char otherChar;


  /* *************************************************************** */

	public ExchangeRateEditor( PelnoviaGUI gui,
	  	                       CurrencyTable currencyTable,
							   CurrencyType primaryCurrency,
							   TxnEditorInterface editor ) {
        this.currencyTable = currencyTable;
		this.mdGUI = gui;
		this.primaryCurrency = primaryCurrency;
		this.editor = editor;

		this.setLayout( new GridBagLayout() );

		this.dec = gui.getMain().getPreferences().getDecimalChar();
	    // The separator that is not the decimal character: comma, or a period when the decimal is
	    // a comma.
	    this.otherChar = ((this.dec == ',') ? '.' : ',' );

		this.rateField = new JRateField( this.dec );
	    this.rateDirectionChoice = new JComboBox( this.choiceModel );
	    this.otherAmountLabel = new JLabel( "     ", SwingConstants.RIGHT );

	    // italicize the little message
	    Font cf = this.otherAmountLabel.getFont();
	    this.otherAmountLabel.setFont( new Font( cf.getName(),  Font.ITALIC, cf.getSize() ) );

		int currentRow = 0;
	    this.add( new JLabel (mdGUI.getStr("txn_rate")+ ":  ", SwingConstants.RIGHT ),
		         AwtUtil.getConstraints(0, currentRow, 0f, 0f, 1, 1, true, true));
	    this.add( this.rateField,
			     AwtUtil.getConstraints(1, currentRow, 1f, 0f, 1, 1, true, true));
	    this.add( this.rateDirectionChoice,
		     AwtUtil.getConstraints(2, currentRow++, 0f, 0f, 1, 1, true, true));

		// The converted-amount label is laid out only when an editor can supply a transaction
		// amount.
		if( editor != null ) {
		    this.add( this.otherAmountLabel,
			         AwtUtil.getConstraints(0, currentRow++, 1f, 1f, 3, 1, true, true));
		}

		this.rateDirectionChoice.addItemListener( this );
	    this.rateField.addKeyListener( this );
    }


	/* *************************************************************** */


	public void setPrimaryCurrencyType( CurrencyType currency ) {
		this.primaryCurrency = currency;
		this.resetDirectionChoice();
		this.refresh();
    }


    public void setOtherCurrencyType( CurrencyType currency ) {
		this.otherCurrency = currency;
		this.resetDirectionChoice();
		this.refresh();
    }


    /**
     * Overrides JPanel.setEnabled so that disabling also hides the whole panel; refresh calls it
     * according to the selected direction.
     */
    public void setEnabled( boolean editable ) {
		this.rateField.setEditable( editable );
		this.rateDirectionChoice.setEnabled( editable );
		this.setVisible( editable );
    }


	public void setDecimalCharacter( char dec ) {
		this.rateField.setDecimalCharacter( dec );
    }


	public double getValue() {

		// Index 0, or no selection, means the field holds the rate as returned; index 1 means it
		// holds the inverse. Example: field 1.25 with index 1 returns 0.8.
		if( this.rateDirectionChoice.getSelectedIndex() <= 0 )
			return this.rateField.getValue();
		else
			return( 1D / this.rateField.getValue() );
    }


	public void setValue( double newRate ) {

		// Mirror of getValue: with index 1, a rate of 0.8 is stored in the field as 1.25.
		if( this.rateDirectionChoice.getSelectedIndex() <= 0 )
			this.rateField.setValue( newRate );
		else
			this.rateField.setValue( 1D / newRate );

		this.refresh();
    }


    public void keyPressed( KeyEvent evt ) {

    }


    /**
     * Refreshing on each key release keeps the converted amount in step with typing; a read-only
     * field skips it.
     */
    public void keyReleased( KeyEvent evt ) {
		if( this.rateField.isEditable() )
			this.refresh();
    }


    public void keyTyped( KeyEvent evt ) {

    }


	private void resetDirectionChoice() {


	  	// Only a distinct pair of currencies gets direction entries; otherwise the editor is
	  	// frozen at a rate of 1.
	  	if( this.otherCurrency != null && 
		    this.primaryCurrency != null &&
		    this.otherCurrency != this.primaryCurrency ) {

	    	// try to select existing one, if there is one
	    	int currentIndex = this.rateDirectionChoice.getSelectedIndex();

		    // Keeps the model at two entries, primary/other at 0 and other/primary at 1. Trace
		    // with old entries [a, b]: inserting gives [new, a, b], removing 1 gives [new, b],
		    // inserting at 1 gives [new, rev, b], and removing 2 gives [new, rev]. On an empty
		    // model both removals are skipped.
		    this.choiceModel.insertElementAt(this.primaryCurrency.getIDString() +
				                          "/" +
				                          this.otherCurrency.getIDString(),
				                          0);
		    if( this.choiceModel.getSize() > 2 )
		        this.choiceModel.removeElementAt( 1 );

		    this.choiceModel.insertElementAt(this.otherCurrency.getIDString() +
				                          "/" +
				                          this.primaryCurrency.getIDString(),
				                          1);

			if( this.choiceModel.getSize() > 2 ) {
		      this.choiceModel.removeElementAt( 2 );
		    }

		    // The previous index is restored so the chosen direction survives a currency change;
		    // with nothing selected, the first entry is used.
		    if( currentIndex >= 0 )
			    this.rateDirectionChoice.setSelectedIndex( currentIndex );
		    else
			    this.rateDirectionChoice.setSelectedIndex( 0 );

		}
		else {
		    this.rateField.setValue( 1D );
			this.rateField.setEditable( false );
			this.rateDirectionChoice.setEnabled( false );
			this.otherAmountLabel.setText( "" );
		}
    }


	public void refresh() {
	  	if( this.otherCurrency != null && 
		    this.primaryCurrency != null &&
		    this.otherCurrency != this.primaryCurrency ) {

		    double rate = this.rateField.getValue();

		    // A zero rate becomes 1e-09 so the 1/rate below stays finite.
		    if( rate == 0 )
		    	rate = 1e-09;

		    int rateDir = this.rateDirectionChoice.getSelectedIndex();

		    if( rateDir >= 0 && rateDir <= 1 )
		    	this.setEnabled( true );
		    else
		    	this.setEnabled( false );

			// rate direction
		    if( rateDir == 1 )
			    rate = CurrencyTable.getRawRate( this.otherCurrency, this.primaryCurrency, rate );
			else
			    rate = CurrencyTable.getRawRate( this.otherCurrency, this.primaryCurrency, 1/ rate );

			// Without an editor the amount is 0. The converted value is rounded from the negated
			// amount, and the label shows its absolute value.
			long fromVal = ( this.editor == null ) ? 0 : this.editor.getTransactionAmount();
			long otherVal = Math.round( -fromVal * rate );

			// print other currency amount
			this.otherAmountLabel.setText(
			  (" => "+this.otherCurrency.getPrefix() + 
			    " "+
			    this.otherCurrency.format( Math.abs( otherVal ), this.dec ) + 
			    " "+
			    this.otherCurrency.getSuffix()
			   ).trim() + " ("+
				    this.otherCurrency.getIDString() +
				 ")"
			);

			this.validate();
		}
		else {
		    this.rateField.setValue( 1D );
			this.rateField.setEditable( false );
			this.rateDirectionChoice.setEnabled( false );
			this.otherAmountLabel.setText( "" );
		}
    }


	/* *************************************************************** */


	JTextField getRateField() {
		return this.rateField;
    }


	/* *************************************************************** */


	public void itemStateChanged( ItemEvent evt ) {
		if( evt.getSource() == this.rateDirectionChoice ) {
		  int thisDirection = this.rateDirectionChoice.getSelectedIndex();
		  if( thisDirection != this.lastDirection ) {

			double rate = this.rateField.getValue();
		    // Zero becomes 1e-08 so the inversion below does not divide by zero.
		    if( rate == 0 )
		    	rate = 1e-08;

		    // Inverting the field on a direction change keeps the same underlying rate; for
		    // example 1.25 one way becomes 0.8 the other way.
		    this.rateField.setValue( 1D / rate );
			this.refresh();
		  }

		  this.lastDirection = thisDirection;
		}
    }

}
