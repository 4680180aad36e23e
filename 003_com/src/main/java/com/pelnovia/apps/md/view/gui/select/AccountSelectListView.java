package com.pelnovia.apps.md.view.gui.select;

import com.pelnovia.apps.md.view.gui.AccountTreeCellRenderer;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.UiUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.AttributedCharacterIterator;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The View for the Account Select List component which uses a JTable to present
 * the allowed Account or Account Types (AccountSelectListMode).  The actual table
 * data contents is managed by the associated Model and the data is populated by the
 * controller.  The table contents display can be altered by the user based on the
 * enable and selection state of the items in the table based on the column control.
 */
class AccountSelectListView extends JPanel
	implements PropertyChangeListener {
	
	// the view controller
	private final AccountSelectListController _controller;
	
	// the table to display the account or type items
	private JTable _table;
	
	// the labels defined for controlling selection states in the table
	private ClickLabelListPanel _selectClickLabels;
	
	// The menu trigger label to show the Type selection menu
	private JComponent _typeLabel;
	
	// The menu trigger label to show the except Type selection menu
	private JComponent _exceptTypeLabel;
	
	// the action to toggle the select mode and display the appropriate label
	private MDAction _modeAction;
	
	// the tooltip to use for the special item row
	private String _specialToolTip = null;
	
	// the underlying util that provides access to shared mdGUI resources
	private PelnoviaGUI mdGUI;
	
	AccountSelectListView( AccountSelectListController inController ) {
		setLayout( new GridBagLayout() );
		_controller = inController;
		mdGUI = _controller.getMDGUI();
		
		setMinimumSize( new Dimension( 200, 88 ) );
	}
	
	public void layoutViewUI() {
		MDResourceProvider resources = _controller.getResourceProvider();
		
		// the panel lays out all labels left to right
		_selectClickLabels = new ClickLabelListPanel();
		
		// the words that identify the control area
		_selectClickLabels.addLabel( UiUtil.getLabelText( resources, "select" ) );
		
		// ACTION all selected button bindings
		_selectClickLabels.addLabel(
			MDAction.makeKeyedAction(
				mdGUI, "accountfilter.all", "list_select_all", new ActionListener() {
					public void actionPerformed( ActionEvent inEvent ) {
						_controller.selectAll();
						_table.requestFocusInWindow();
					}
				}
			)
		);
		
		// ACTION the none selected button bindings
		_selectClickLabels.addLabel(
			MDAction.makeKeyedAction(
				mdGUI, "none", "list_select_none", new ActionListener() {
					public void actionPerformed( ActionEvent inEvent ) {
						_controller.selectNone();
						_table.requestFocusInWindow();
					}
				}
			)
		);
		
		// only add type selection if multiple types are possible
		if ( _controller.getAllowedTypeCount() > 1 ) {
			
			// use a type specific model of attaching a menu to  labels
			_typeLabel =
				_selectClickLabels.addLabel( MDAction.makeKeyedAction( mdGUI, "type", "type_menu_label", new ActionListener() {
					public void actionPerformed( ActionEvent inEvent ) {
						_controller.showTypeMenu( _typeLabel, true );
						_table.requestFocusInWindow();
					}
				} ).addIcon(  mdGUI.getImages().getIconWithColor( "/com/pelnovia/apps/md/view/gui/glyphs/glyph_triangle_down.png", mdGUI.getColors().defaultTextForeground ) ) );
			
			// use a type specific model of attaching a menu to  labels
			_exceptTypeLabel =
				_selectClickLabels.addLabel( MDAction.makeKeyedAction(mdGUI, "except_type", "except_menu_label", new ActionListener() {
					public void actionPerformed( ActionEvent inEvent ) {
						_controller.showTypeMenu( _exceptTypeLabel, false );
						_table.requestFocusInWindow();
					}
				} ).addIcon( mdGUI.getImages().getIconWithColor( "/com/pelnovia/apps/md/view/gui/glyphs/glyph_triangle_down.png", mdGUI.getColors().defaultTextForeground ) ) );
		}
		
		// only add change by account if multiple types are possible
		if ( _controller.getAllowedTypeCount() > 1 ) {
			// the words that identify the mode control area
			_selectClickLabels.addLabel( UiUtil.getLabelText( resources, "show" ) );
			
			// ACTION the change by account mode label
			final String labelKey;
			// The link names the mode the user would switch to, so in type mode it offers the
			// by-account text and the reverse.
			if ( AccountSelectListMode.MODE_TYPE.equals( _controller.getSelectionMode() ) ) {
				labelKey = getByIndividualText();
			} else {
				labelKey = getByTypeText();
			}
			_modeAction = MDAction.makeNonKeyedAction( mdGUI, labelKey, "mode_label", new ActionListener() {
				public void actionPerformed( ActionEvent inEvent ) {
					// this toggles the mode state and relies on the controller to raise an event
					// to signal the current mode which the listener assigns to alter action state
					toggleDisplayMode();
				}
			} );
			_selectClickLabels.addLabel( _modeAction );
		}
		_selectClickLabels.layoutUI();
		add( _selectClickLabels, GridC.getc( 0, 0 ).west() );
		
		setupTable();
		setupTableColumns();
		
		add(
			new JScrollPane(
				_table,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
			),
			GridC.getc( 0, 1 ).wxy( 1.0F, 1.0F ).fillboth()
		);
	}
	
	public void setVisible( boolean inComponentVisible ) {
		if ( inComponentVisible ) {
			// Column widths are applied again on every show, so the limits set after loading still
			// hold when the panel is redisplayed.
			setupTableColumns();
		}
		super.setVisible( inComponentVisible );
	}
	
	private void toggleDisplayMode() {
		AccountSelectListMode nowMode = _controller.getSelectionMode();
		if ( AccountSelectListMode.MODE_ACCOUNT.equals( nowMode ) ) {
			_controller.setSelectionMode( AccountSelectListMode.MODE_TYPE );
		} else {
			_controller.setSelectionMode( AccountSelectListMode.MODE_ACCOUNT );
		}
		// Turning the mode back on re-enables the table and links even if a prior step had
		// disabled them.
		enableTable( true );
		_table.requestFocusInWindow();
	}
	
	/**
	 * Overridden to enable the table and sub controls contained with this
	 * class.
	 * @param inComponentEnabled the enabled state the component should have.
	 */
	public void setEnabled( final boolean inComponentEnabled ) {
		super.setEnabled( inComponentEnabled );
		
		enableTable( inComponentEnabled );
		// setupTable removes the header, so this is normally null and is checked before recursing.
		if ( _table.getTableHeader() != null ) {
			recurseEnable( _table.getTableHeader(), inComponentEnabled );
		}
	}
	
	public void propertyChange( final PropertyChangeEvent inEvent ) {
		final String eventId = inEvent.getPropertyName();
		
		if ( "filterChange".equals( eventId ) ) {
			// the filter change may change the mode, so refresh the label
			updateModeLabel();
		}
		
		if ( "selModeChange".equals( eventId ) ) {
			updateModeLabel();	
		}
	}
	
	private void enableTable( boolean inComponentEnabled ) {
		recurseEnable( _table, inComponentEnabled );
		recurseEnable( _selectClickLabels, inComponentEnabled );
	}
	
	/**
	 * Loop and enable/disable the current component and all children if there
	 * are any.
	 * @param inComponent the component to enable/disable as well as recursively
	 * through all sub containers.
	 * @param inComponentEnabled the enabled state the component should have.
	 */
	private static void recurseEnable( Component inComponent, boolean inComponentEnabled ) {
		// The component itself is set before its children, which are reached depth first through
		// every nested container.
		inComponent.setEnabled( inComponentEnabled );
		if ( inComponent instanceof Container ) {
			Container containComponent = (Container)inComponent;
			for ( Component subComponent: containComponent.getComponents() ) {
				recurseEnable( subComponent, inComponentEnabled );
			}
		}
	}
	
	/**
	 * Creates the account selection table, sets up the table models and
	 * renderers, as well as our cell renderer, and loads it with data.
	 */
	private void setupTable() {
		TableColumnModel columnModel = new DefaultTableColumnModel();
		TableColumn column = new TableColumn( 0 );
		columnModel.addColumn( column );
		column = new TableColumn( 1 );
		columnModel.addColumn( column );
		
		_table = new JTable();
		
		// setup our cell renderer
		AccountListCellRenderer defaultRenderer =
			new AccountListCellRenderer( _controller.getMDGUI(), _specialToolTip );
		SelectCellRenderer selectColumnRenderer = new SelectCellRenderer();
		
		_table.setDefaultRenderer( String.class, defaultRenderer );
		_table.setDefaultRenderer( Boolean.class, selectColumnRenderer );
		_table.setColumnModel( columnModel );
		
		// set the table row height
		FontMetrics fm = defaultRenderer.getFontMetrics( selectColumnRenderer.getFont() );
		// Rows are 1.5 times the font height, so a 14 pixel font gives rows of 21 pixels.
		_table.setRowHeight( (int)Math.round( fm.getHeight() * 1.5 ) );
		
		// setup table model
		AccountSelectListTableModel tableModel = new AccountSelectListTableModel( _controller );
		// The controller must hold the model before loadData, which fills it.
		_controller.setTableModel( tableModel );

		// the model also serves as the selection model
		_table.setModel( tableModel );
		// The same model object serves as the selection model, so row selection and the check
		// column share one state.
		_table.setSelectionModel( tableModel );
		_controller.loadData();
		
		_table.setShowGrid( false );
		_table.setRowMargin( 0 );
		
		// setup our listener for entire row select
		_table.setTableHeader( null );	
		_table.addMouseListener( new SelectTableMouseListener() );
	}
	
	/**
	 * Sets the widths for the two table columns.  This method is
	 * called after loadData has been called.
	 */
	private void setupTableColumns() {
		// Column 0 holds the check box and is kept between 24 and 36 pixels; column 1 takes the
		// remaining width.
		_table.getColumnModel().getColumn( 0 ).setMinWidth( 24 );
		_table.getColumnModel().getColumn( 0 ).setMaxWidth( 36 );
		_table.getColumnModel().getColumn( 1 ).setPreferredWidth( 250 );
	}
	
	/**
	 * Notify the view to use the special tooltip instead of the default when
	 * the special items row is shown.
	 */
	public void setSpecialDisplayToolTip( String inToolTipText ) {
		// Only renderers built after this call see the value, because setupTable passes it to the
		// renderer when the table is created.
		_specialToolTip = inToolTipText;
	}
	
	/**
	 * Set the label text for the current mode state.  This call is presumed to
	 * be called only when the current mode has changed and the label should be
	 * set to its alternate state.
	 */
	private void updateModeLabel() {
		// The mode link exists only when more than one type is allowed, so with a single type
		// there is nothing to relabel.
		if ( _modeAction == null ) {
			return;
		}

		AccountSelectListMode newMode = _controller.getSelectionMode();
		if ( AccountSelectListMode.MODE_TYPE.equals( newMode ) ) {
			_modeAction.setNonKeyLabel( getByIndividualText() );
		} else {
			_modeAction.setNonKeyLabel( getByTypeText() );
		}
		
		// the label needs a resize and layout pass
		_selectClickLabels.invalidate();
		_selectClickLabels.layoutUI();
		invalidate();
		revalidate();
	}
	
	/**
	 * Read the currently defined "by account" mode text for the current allowed
	 * selection settings.
	 */
	private String getByIndividualText() {
		MDResourceProvider resources = _controller.getResourceProvider();
		return resources.getStr( "selby_acct_both" );
	}
	
	/**
	 * Read the currently defined "by type" mode text for the current allowed
	 * selection settings.
	 */
	private String getByTypeText() {
		MDResourceProvider resources = _controller.getResourceProvider();
		return resources.getStr( "selby_type_both" );
	}
	
	/**
	 * An AccountListCellRenderer for the account tree list.
	 */
	private class AccountListCellRenderer extends AccountTreeCellRenderer {
		// the display configuration for setting special value attributes
		private final Map<AttributedCharacterIterator.Attribute, Object> _specialSettings
			= new HashMap<AttributedCharacterIterator.Attribute, Object>();
		
		// The special tooltip to display when the current rendered row is a special row
		// and a value is set.  Null indicates no special tip will be shown (equivalent to normal)
		private final String _specialToolTip;
		
		AccountListCellRenderer( PelnoviaGUI inMdGUI, String inSpecialToolTip ) {
			super( inMdGUI );
			_specialToolTip = inSpecialToolTip;
			
			_specialSettings.put( TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD );
		}
		
		public Component getTableCellRendererComponent(
			JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

			// The selection highlight is always suppressed here by passing false; a selected row
			// shows instead through the bold font for special rows and the tooltip.
			JComponent result = (JComponent)super.getTableCellRendererComponent( table, value, false, hasFocus, row, column );
			
			// the tooltip text is set when in column 1 based on the row
			// being rendered
			if ( column == 1 ) {
				result.setToolTipText( _controller.getTooltip( row ) );
			}
			
			boolean isSpecial = _controller.isRowSpecial( row );
			boolean isTableEnabled = table.isEnabled();
			// When the row is selected and the table enabled, the tooltip from getTooltip is
			// replaced: special rows get the special tip, and other rows get none.
			if ( isSelected && isTableEnabled ) {
				if ( isSpecial ) {
					setFont( getFont().deriveFont( _specialSettings ) );
					result.setToolTipText( _specialToolTip );
				} else {
					result.setToolTipText( null );
				}
			}
			// set the disabled state after all results values are set
			result.setEnabled( isTableEnabled );
			
			return result;
		}
	}
	
	/**
	 * Trivial renderer for the select column of the table. We need a
	 * separate class because of our need to explicitly say that we need it
	 * centered.
	 */
	static class SelectCellRenderer extends JCheckBox implements TableCellRenderer {
		private static final Border noFocusBorder = new EmptyBorder( 1, 1, 1, 1 );
		
		public SelectCellRenderer() {
			setHorizontalAlignment( SwingConstants.CENTER );
			setBorderPainted( true );
		}
		
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
			boolean hasFocus, int row, int column) {
			
			boolean isTableEnabled = table.isEnabled();
			setEnabled( isTableEnabled );
			if (isTableEnabled) {
				setForeground(table.getForeground());
				setBackground(table.getBackground());
			} else {
				setForeground(UIManager.getColor("Label.disabledForeground"));
				setBackground(UIManager.getColor("control"));
			}
			
			// A null value draws an unchecked box.
			setSelected((value != null && ((Boolean)value).booleanValue()));
			
			if (hasFocus) {
				setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
			} else {
				setBorder(noFocusBorder);
			}
			
			return this;
		}
	}
	
	private class SelectTableMouseListener extends MouseAdapter {
		public void mousePressed( MouseEvent inEvent ) {
			if ( SwingUtilities.isLeftMouseButton( inEvent ) ) {
				// the table is not enabled no actions are allowed
				if ( ! _table.isEnabled() ) return;

				// only handle events in the correct col
				int colIndex = _table.columnAtPoint( inEvent.getPoint() );
				// Clicks outside columns 0 and 1, or below the last row, where rowAtPoint returns
				// -1, are ignored.
				if ( colIndex < 0 || colIndex > 1 ) {
					return;
				}
				int rowIndex = _table.rowAtPoint( inEvent.getPoint() );
				if ( rowIndex < 0 || rowIndex >= _controller.getTableModel().getRowCount() ) {
					return;
				}
				
				// determine the current lead selection prior to the new
				// click and selection to receive it
				int leadIndex = _table.getSelectionModel().getLeadSelectionIndex();
				
				// If shift is down, select the range from the lead
				if ( inEvent.isShiftDown() ) {
					// select a range if the leads are different, otherwise we
					// just repeated the state of the item that was clicked.
					if ( leadIndex >= 0 && rowIndex != leadIndex ) {
						_controller.selectRowRange( leadIndex, rowIndex, true );
					}
					return;
				}
				
				AccountSelectListTableModel tableModel = _controller.getTableModel();
				
				// determine the new selection of the target row, making it the opposite
				// of the current state of the row 
				boolean isSelected = !tableModel.isSelectedIndex( rowIndex );
				_controller.selectRow( rowIndex, isSelected, true );
				
				// setting the selected cell as the lead selection
				if ( isSelected ) {
					// Only a newly checked row becomes the lead; unchecking leaves the old lead in
					// place for later shift-clicks.
					_table.getSelectionModel().setLeadSelectionIndex( rowIndex );
					// and repaint the old lead row
					if ( leadIndex >= 0 ) {
						// The previous lead row is repainted so its lead appearance is cleared.
						tableModel.fireTableRowsUpdated( leadIndex, leadIndex );
					}
				}
			}
		}
	}	
}
