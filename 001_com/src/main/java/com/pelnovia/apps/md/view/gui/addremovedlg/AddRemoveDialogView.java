/*
 * Shows two lists, the candidate ("excluded") items and the included items, and moves items
 * between them with buttons or drag and drop. The controller supplies both list models and
 * performs every move, so this view only passes it the selected row indices or transferables.
 * layoutUI must run before the panel is shown, because it builds the whole content for the chosen
 * mode. After each move the view clears both selections, and any exception is shown in an error
 * dialog. Property change events repaint the panel on the UI thread.
 */
package com.pelnovia.apps.md.view.gui.addremovedlg;

import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.util.UiUtil;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.Component;
import java.awt.Font;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.TransferHandler;

class AddRemoveDialogView extends JPanel implements PropertyChangeListener {
	private final AddRemoveDialogController _controller;
	private final MDResourceProvider _resources;

	private final JList _excludedList;
	/**
	 * Stays null until setupAvailableItemsList runs, and is replaced each time that method runs,
	 * so code that touches it must allow for null.
	 */
	private JScrollPane _candidateHost;
	private final JList _includedList;
	private JScrollPane _includedHost;


	public AddRemoveDialogView(AddRemoveDialogController controller,
								MDResourceProvider resources)
	{
		_controller = controller;
		_resources = resources;
		_excludedList = new JList();
		_includedList = new JList();
	}	


	@Override
	public void propertyChange(PropertyChangeEvent e) {
		refresh();
	}


	/**
	 * The null checks are needed because a single-list layout creates only one scroll pane, and
	 * before layoutUI no scroll pane exists at all.
	 */
	private void refresh() {
		//must put this on EDT
        Runnable repaintRunner = new Runnable() {
            @Override
            public void run() {
                if ( _candidateHost != null )
                	_candidateHost.repaint();
                if ( _includedHost != null )
                	_includedHost.repaint();
            	AddRemoveDialogView.this.repaint();
            }
        };
        
        UiUtil.runOnUIThread(repaintRunner);
	}


	/**
	 * INITIALLY_ADD and ONLY_ADD share the add-only layout. An unmatched mode leaves the current
	 * children in place, but validate still runs.
	 */
	void layoutUI( AddRemoveDialog.AddRemoveMode layoutMode ) {
        switch( layoutMode ) {
        case INITIALLY_ADD:
        case ONLY_ADD:
			layoutAddOnly();
			break;
        case INITIALLY_REMOVE:
        	layoutRemoveOnly();
        	break;
        case ADD_AND_REMOVE:
            layoutBothAddAndRemove();
            break;
        default:
            break;
        }

        // Lays out the components that the chosen layout method just added.
        validate();
	}


	/**
	 * Passes the controller the display-row indices of the excluded list. An empty selection skips
	 * the controller, but selections are still cleared.
	 */
	void doAddSelected() {
		int[] selectedIndices = _excludedList.getSelectedIndices();
		
		try {
	    	if ( selectedIndices != null && selectedIndices.length > 0 )
	    		_controller.moveToIncluded( selectedIndices );
		} catch( Exception ex ) {
			handleException( ex );
		}

		// Runs even after a failed move, because the old indices may no longer match the rebuilt
		// rows.
		clearSelections();
	}


	void doRemoveSelected() {
		int[] selectedIndices = _includedList.getSelectedIndices();
		
		try {
	    	if ( selectedIndices != null && selectedIndices.length > 0 )
	    		_controller.moveToExcluded( selectedIndices );
		} catch( Exception ex ) {
			handleException( ex );
		}

		clearSelections();
	}


	//private region


	private void layoutBothAddAndRemove() {
		//setup dialog for list-of-available, buttons, and list-of-selected
		removeAll();
    	// Five columns: left list, 8px gap, button column at preferred width, 8px gap, right list.
    	// Three rows: header, 2px gap, list area. Labels go in row 0 and lists in row 2 of columns
    	// 0 and 4.
    	double[][] sizes = {
    			{TableLayout.FILL, 8.0, TableLayout.PREFERRED, 8.0, TableLayout.FILL},
    			{TableLayout.PREFERRED, 2.0, TableLayout.FILL}};
    	setLayout(new TableLayout(sizes));
        setBorder( BorderFactory.createEmptyBorder(4, 8, 4, 8));

        //add header and font info

        JLabel label = new JLabel(_resources.getStr("avail_items"));
        Font boldFont = label.getFont().deriveFont(Font.BOLD);
        label.setFont( boldFont );
        add(label, new TableLayoutConstraints(0,0));
        label = new JLabel(_resources.getStr("incl_items"));
        label.setFont( boldFont );
        add(label, new TableLayoutConstraints(4,0));

        //add the scroll panes

        setupAvailableItemsList();
        add( _candidateHost, new TableLayoutConstraints(0,2));

        setupIncludedItemsList();
        add( _includedHost, new TableLayoutConstraints(4,2));

        //setup drag and drop

        _excludedList.setDragEnabled( true );
        _includedList.setDragEnabled( true );
        _includedList.setTransferHandler( new ItemTransferHandler(true) );
        _excludedList.setTransferHandler( new ItemTransferHandler(false) );

        //add buttons in between panes

        add( buildButtonPanel(), new TableLayoutConstraints(2,2) );
	}


    /**
     * A single column holding only the candidate list. Drag is switched off because no counterpart
     * list exists to drop onto.
     */
    private void layoutAddOnly() {
		//setup dialog for list-of-available only
		removeAll();
    	double[][] sizes = {{TableLayout.FILL}, {TableLayout.PREFERRED, 2.0, TableLayout.FILL}};
    	setLayout(new TableLayout(sizes));
        setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));

        //add header and font info

        JLabel label = new JLabel(_resources.getStr("avail_items"));
        Font boldFont = label.getFont().deriveFont(Font.BOLD);
        label.setFont( boldFont );
        add(label, new TableLayoutConstraints(0,0));

        //add the scroll pane

        setupAvailableItemsList();
        _excludedList.setDragEnabled( false );
        add( _candidateHost, new TableLayoutConstraints(0,2));
	}


    private void layoutRemoveOnly() {
		//setup dialog for list-of-selected only
		removeAll();
    	double[][] sizes = {{TableLayout.FILL}, {TableLayout.PREFERRED, 2.0, TableLayout.FILL}};
    	setLayout(new TableLayout(sizes));
        setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));

        //add header and font info

        JLabel label = new JLabel(_resources.getStr("incl_items"));
        Font boldFont = label.getFont().deriveFont(Font.BOLD);
        label.setFont( boldFont );
        add(label, new TableLayoutConstraints(0,0));

        //add the scroll pane

        setupIncludedItemsList();
        _includedList.setDragEnabled( false );
        add( _includedHost, new TableLayoutConstraints(0,2));
    }


	/**
	 * The same JList is reused, but its model is refetched from the controller and a new scroll
	 * pane wraps it on every call.
	 */
	private void setupAvailableItemsList() {
        _excludedList.setModel( _controller.getCandidateList() );
        _excludedList.setBorder( BorderFactory.createEmptyBorder(0, 8, 0, 8) );
        _excludedList.setVisibleRowCount( 20 );
        _excludedList.setCellRenderer( new NodeNameRenderer(false) );
        _excludedList.getSelectionModel().setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
        // With no horizontal scrollbar, text wider than the pane is clipped rather than scrolled.
        _candidateHost = new JScrollPane( _excludedList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
												JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
	}


	private void setupIncludedItemsList() {
        _includedList.setModel( _controller.getIncludedList() );
        _includedList.setBorder( BorderFactory.createEmptyBorder(0, 8, 0, 8) );
        _includedList.setVisibleRowCount( 20 );
        _includedList.setCellRenderer( new NodeNameRenderer(true) );

        _includedList.getSelectionModel().setSelectionMode( ListSelectionModel.MULTIPLE_INTERVAL_SELECTION );
        _includedHost = new JScrollPane( _includedList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
												JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
	}


	private JPanel buildButtonPanel() {
    	// The FILL rows at top and bottom centre the buttons vertically. Add buttons go in rows 2,
    	// 4 and 6, a 12px gap follows, and remove buttons go in rows 8, 10 and 12.
    	double[][] sizes = {
    			{TableLayout.PREFERRED},
    			{TableLayout.FILL, 4.0, TableLayout.PREFERRED,
	    					4.0, TableLayout.PREFERRED,
	    					4.0, TableLayout.PREFERRED,
	    					12.0, TableLayout.PREFERRED,
	    					4.0, TableLayout.PREFERRED,
	    					4.0, TableLayout.PREFERRED,
	    					4.0, TableLayout.FILL}};

		JPanel panel = new JPanel( new TableLayout(sizes) );
		panel.setBorder( BorderFactory.createEmptyBorder(0, 16, 0, 16) );

		JButton addButton = new JButton( _resources.getStr("selector_add") ); 
		addButton.addActionListener( new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				doAddSelected();
			}
		});

		panel.add(addButton, new TableLayoutConstraints(0,2));

		JButton addExceptButton = new JButton( _resources.getStr("selector_addexcept") );
		addExceptButton.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Unlike doAddSelected, the selection goes to the controller even when it is
				// empty, so the controller decides what an empty selection means.
				int[] selectedIndices = _excludedList.getSelectedIndices();
				
				try {
					_controller.includeExcept( selectedIndices );
				} catch( Exception ex ) {
					handleException( ex );
				}

				clearSelections();
			}
		});		panel.add(addExceptButton, new TableLayoutConstraints(0,4));

		JButton addAllButton = new JButton( _resources.getStr("selector_addall") );
		addAllButton.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				try {
					// Moves every candidate without reading any selection.
					_controller.includeAll();
				} catch( Exception ex ) {
					handleException( ex );
				}
				clearSelections();
			}
		});		panel.add(addAllButton, new TableLayoutConstraints(0,6));


		JButton removeButton = new JButton( _resources.getStr("selector_remove") );
		removeButton.addActionListener( new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				doRemoveSelected();
			}
		});		panel.add(removeButton, new TableLayoutConstraints(0,8));

		JButton removeExceptButton = new JButton( _resources.getStr("selector_removeexcept") );
		removeExceptButton.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				int[] selectedIndices = _includedList.getSelectedIndices();
				
				try {
					// Passes the included list's selected indices with no empty check, mirroring
					// the add-except button.
					_controller.excludeExcept( selectedIndices );
				} catch( Exception ex ) {
					handleException( ex );
				}

				clearSelections();
			}
		});		panel.add(removeExceptButton, new TableLayoutConstraints(0, 10));

		JButton removeAllButton = new JButton( _resources.getStr("selector_removeall") );
		removeAllButton.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				try {
					_controller.excludeAll();
				} catch( Exception ex ) {
					handleException( ex );
				}
				clearSelections();
			}
		});		panel.add(removeAllButton, new TableLayoutConstraints(0, 12));

		return panel;
	}


	void clearSelections() {
		_excludedList.clearSelection();
		_includedList.clearSelection();
	}


	/**
	 * Prints the stack trace, then picks the message shown in the dialog.
	 */
	void handleException( Exception ex ) {
		ex.printStackTrace();

		String title = _resources.getStr( "error" );
		// Falls back from the localized message to getMessage to toString. For example, a
		// NullPointerException with no message displays as "java.lang.NullPointerException".
		String msg = ex.getLocalizedMessage();
		if ( msg == null || msg.length() == 0 )
			msg = ex.getMessage();
		if ( msg == null || msg.length() == 0 )
			msg = ex.toString();

		JOptionPane.showMessageDialog(this, msg, title, JOptionPane.ERROR_MESSAGE );
	}


	//inner classes


	private class ItemTransferHandler extends TransferHandler {
		/**
		 * Records which list this handler is installed on: true for the included list.
		 */
		private final boolean _isIncludedList;

		ItemTransferHandler(final boolean isIncludedList) {
			super();
			_isIncludedList = isIncludedList;
		}

		@Override
		public boolean canImport( JComponent comp, DataFlavor[] flavors ) {
			boolean hasTransf = false;

			for ( DataFlavor flavor : flavors ) {
				if ( AddRemoveDialogController.CUSTOM_FLAVOR.equals(flavor) ) {
					hasTransf = true;
					break;
				}
			}

			return hasTransf;
		}

		@Override
		public boolean importData( JComponent comp, Transferable t ) {
			boolean isImported = false;

			if ( comp.equals(_includedList) )
				isImported = _controller.dragToIncluded(t);
			else if ( comp.equals(_excludedList) )
				isImported = _controller.dragToExcluded(t);

			return isImported;
		}

		@Override
		public int getSourceActions( JComponent component ) {
			// Only moves are offered, so a drag never copies an item into both lists.
			return TransferHandler.MOVE;
		}

		@Override
		protected Transferable createTransferable( JComponent component ) { 
			JList list = (JList)component;
			boolean includedList = component.equals(_includedList);
			
			Transferable t = null;
			int[] selectedIndices = list.getSelectedIndices();
			if ( includedList )
				t = _controller.dragFromIncluded(selectedIndices);
			else //dragging from the excluded list
				t = _controller.dragFromExcluded(selectedIndices);

			return t;
		}

		@Override
		protected void exportDone( JComponent component, Transferable data, int action ) {
			// A non-move export returns here, leaving the selections intact.
			if ( action != TransferHandler.MOVE )
				return;

        	//whichever list the transferable was dragged _FROM_ needs to remove its cargo
			if ( component.equals(_includedList) ) {
				if ( !_isIncludedList ) //moving toward _excludedList
					_controller.dragToExcluded(data);
			}

			if ( component.equals(_excludedList) ) {
				if ( _isIncludedList ) //moving toward _includedList
					_controller.dragToIncluded(data);
			}

    		// Reached after any move, whether or not a controller call was made.
    		clearSelections();
		}
	}


	/**
	 * Restyles the rows that the controller marks as special for this side, and leaves other rows
	 * with the default look.
	 */
	private class NodeNameRenderer extends DefaultListCellRenderer {
		private final boolean _includedList;

	    NodeNameRenderer( final boolean includedList ) {
			_includedList = includedList;
	    }

	    @Override
	    public Component getListCellRendererComponent(
	    					JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
	    	Component component = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

	        // The index is the display row, including header rows. A null color keeps the default
	        // foreground, and a font style of 0 (plain) or less keeps the default font.
	        if ( _controller.isItemSpecial(_includedList, index) ) {
	            if ( _controller.getSpecialColor() != null )
	            	component.setForeground( _controller.getSpecialColor() );
	            if ( _controller.getSpecialFontStyle() > 0 )
	                component.setFont( component.getFont().deriveFont(_controller.getSpecialFontStyle()) );
	        }

	        return component;
	    }
	}
}
