package com.pelnovia.apps.md.view.gui.select;

import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.StringUtils;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The View for the AccountCategorySelectCombo.  This is where the configured
 * Display string from the component is displayed to users and from which the
 * control dialog is opened for modification by the user.
 */
class AccountSelectComboView extends JPanel
	implements PropertyChangeListener {
	
	// the view controller
	private final AccountSelectComboController _controller;
	
	private final MDResourceProvider _resources;
	
	// the label which displays the account list for the selected filter option
	private JLabel _categoryList;
	
	AccountSelectComboView( AccountSelectComboController inController, MDResourceProvider resources ) {
		_controller = inController;
		_resources = resources;
	}
	
	void layoutUI() {
		setLayout( new GridBagLayout() );
		
		_categoryList = new JLabel();
		Dimension minLabelSize = _categoryList.getMinimumSize();
		// The label gets a floor of 60 pixels wide and at least 16 high, so it stays visible when
		// the layout shrinks; a long list is clipped rather than pushing the button out.
		minLabelSize = new Dimension( 60, Math.max( 16, minLabelSize.height ) );
		_categoryList.setMinimumSize( minLabelSize );
		add( _categoryList, GridC.getc( 0, 0 ).wx( 1.0F ).insets( 6, 0, 0, 6 ).fillx() );
		
		JButton categorySelect = createButton( "select", "findCategoriesSelect.mnemonic" );
		add( categorySelect, GridC.getc( 0, 1 ).rightInset( 6 ) );
		// Captured so the anonymous listener can pass this panel, not the listener itself, as the
		// dialog parent.
		final JPanel parent = this;
		categorySelect.addActionListener(
			new ActionListener() {
				public void actionPerformed( ActionEvent e ) {
					_controller.selectCategories( parent );				
				}
			}
		);
	}
	
	
	public void propertyChange( PropertyChangeEvent inEvent ) {
		String eventName = inEvent.getPropertyName();
		
		// Only the list property refreshes the label; other property events from the controller
		// are ignored.
		if ( "acctSelectComboList".equals( eventName ) ) {
			// update the category list
			String strList = _controller.getCategoryListDisplay();
			_categoryList.setText( strList );
			_categoryList.setToolTipText( getDisplayToolTipText( strList ) );
		}
	}
	
	// builds an HTML tooltip, breaking the comma separated list every five entries
	private String getDisplayToolTipText( String strList ) {
		// Up to five entries are returned as one HTML paragraph; with twelve entries a break goes
		// before entries 5 and 10, giving lines of 5, 5 and 2.
		int countFields = StringUtils.countFields( strList, ',' );
		if ( countFields <= 5 ) {
			return String.format( "<html><p>%s</p></html>", strList );
		}
		StringBuilder sb = new StringBuilder( "<html><p>" );
		for ( int ii = 0; ii < countFields; ii++ ) {
			if ( (ii != 0) && (( ii % 5) == 0) ) {
				sb.append( "<br/>" );
			}
			sb.append( StringUtils.fieldIndex( strList, ',', ii ) );
			// Separators are put back after every entry but the last, since fieldIndex returns the
			// fields without the commas.
			if ( (ii + 1) < countFields ) {
				sb.append( ", " );
			}
		}
		sb.append( "</p></html>" );
		return sb.toString();
	}
	
	/**
	 * Create the standard style button instance.
	 * @return A new JButton instance initialized with standard properties.
	 */
	private JButton createButton( final String buttonTextKey, final String buttonMnemonicKey ) {
		final JButton button = new JButton( _resources.getStr( buttonTextKey ) );
		if ( buttonMnemonicKey != null ) {
			setButtonMnemonic( button, buttonMnemonicKey );
		}
		return button;
	}
	
	private void setButtonMnemonic( final AbstractButton button, final String buttonMnemonicKey ) {
		String mnemonic = _resources.getStr( buttonMnemonicKey );
		// An empty or missing mnemonic string leaves the button without a mnemonic; only the first
		// character is used.
		if ( mnemonic != null && mnemonic.length() > 0 ) {
			button.setMnemonic( mnemonic.charAt( 0 ) );
		}
	}
	
}
