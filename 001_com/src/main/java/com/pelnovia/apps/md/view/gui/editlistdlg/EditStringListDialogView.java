package com.pelnovia.apps.md.view.gui.editlistdlg;

import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.MDHeaderRenderer;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PlainButton;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.UiUtil;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

/**
 * Panel holding the table of items being edited and the add/remove buttons.
 */
class EditStringListDialogView
	extends JPanel
	implements PropertyChangeListener
{
	private final EditStringListDialogController _controller;
	private final PelnoviaGUI _mdGui;
	private final String _inUseTooltip;

	private final JTable _table;
	private JScrollPane _includedHost;
	private final JButton _addItemButton;
	private final JButton _delItemButton;
	private final JLabel _validWarning;

	private final MDAction _deleteAction;
	private final MDAction _addAction;

	/**
	 * Constructor
	 * 
	 * @param controller
	 *            Provides commands to the app
	 * @param resources
	 *            The interface to the main application resources
	 * @param inUseTooltip
	 *            The tool tip to be used when an item is in use
	 */
	public EditStringListDialogView(
		EditStringListDialogController controller,
		PelnoviaGUI resources, 
		String inUseTooltip)
	{
		_controller = controller;
		_mdGui = resources;
		_inUseTooltip = inUseTooltip;

		_table = new JTable();
		_table.getTableHeader().setDefaultRenderer(new MDHeaderRenderer(controller.getGUI()));

		Icon plusIcon = _mdGui.getImages().getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_plus.png");
		_addAction = MDAction.makeIconAction(_mdGui, plusIcon, 
			new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent evt)
				{
					doAddSelected();
				}
			}
		);
		_addItemButton = new PlainButton(plusIcon, _addAction);
		Dimension d = _addItemButton.getPreferredSize();
		_addItemButton.setPreferredSize(new Dimension(Math.max(d.width, d.height),Math.max(d.width, d.height)));

		Icon minusIcon = _mdGui.getImages().getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_minus.png");
		_deleteAction = MDAction.makeIconAction(_mdGui, minusIcon, 
			new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent evt)
				{
					doRemoveSelected();
				}
			}
		);
		_delItemButton = new PlainButton(minusIcon, _deleteAction);
		d = _delItemButton.getPreferredSize();
		_delItemButton.setPreferredSize(new Dimension(Math.max(d.width, d.height),Math.max(d.width, d.height)));

		// valid warning
		_validWarning = new JLabel("");
	}
		
	/**
	 * Called whenever the system model changes
	 *
	 * @param event The property change event
	 */
	@Override
	public void propertyChange(
		PropertyChangeEvent event)
	{
		// Just refreshes the view
		refresh();
	}
	
	/**
	 * Layout the UI
	 */
	void layoutUI()
	{
		removeAll();
		// One column and three rows: the table fills the space, then a 2-pixel gap, then the
		// button row at its preferred height.
		double[][] sizes = {{TableLayout.FILL},{TableLayout.FILL,2,TableLayout.PREFERRED}};
		setLayout(new TableLayout(sizes));
		setBorder(BorderFactory.createEmptyBorder(0,0,4,0));

        setupItemsList();
        // _includedHost is created inside setupItemsList(), so that call must come first.
        add(_includedHost, new TableLayoutConstraints(0,0));
        add(buildButtonPanel(), new TableLayoutConstraints(0,2));
        validate();

        clearSelections();
        
        // by configuring the client property, this prevents starting an edit with navigation keys
        _table.putClientProperty("JTable.autoStartsEdit", Boolean.FALSE);
        
        // add the keystrokes for delete to delete the selection
        _table.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
        	.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), "delete");
        // Delete and Insert are bound in WHEN_IN_FOCUSED_WINDOW, so they work wherever focus is in
        // the dialog, not only on the table.
        _table.getActionMap().put("delete", _deleteAction);
        
        // ... and insert should insert
        _table.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
    		.put(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0), "insert");
        _table.getActionMap().put("insert", _addAction);
        
	}
	
	/**
	 * Adds a new item
	 */
	void doAddSelected() 
	{
		// An open edit is committed first so its text is saved against the old row before
		// inserting shifts the row indexes.
		if(_table.isEditing())
			_table.getCellEditor().stopCellEditing();
		// With no selection the new item is appended. Otherwise it goes just below the selected
		// row, e.g. selected row 2 inserts at 3.
		int index = _table.getSelectedRow();
		if(index<0)
			index = _table.getModel().getRowCount();
		else
			index++;
		_controller.insertAt(index);
		
		_table.requestFocusInWindow();
		// reselect
		_table.getSelectionModel().setSelectionInterval(index, index);
		// start the edit
		setEditingCell(index);
    }

	/**
	 * Deletes a selected item
	 */
	void doRemoveSelected()
    {
		// Does nothing with no selection. An item that is in use is never deleted; the user gets
		// an error instead.
		int index = _table.getSelectedRow();
		if(index>=0)
		{
			List<String> inUseBy = _controller.isItemInUse(index);
			if(!inUseBy.isEmpty())
			{
				_mdGui.showErrorMessage(
					this, 
					_mdGui.getStr("editlist_inuse_msg"));
			}
			else
			{
				_controller.deleteItem(index);
			}
			clearSelections();
		}
    }
	
	/**
	 * Stopping the editor fires editingStopped, which passes the text to the controller through
	 * updateSelectedItem(String).
	 */
	void updateSelectedItem()
	{
		TableCellEditor t = _table.getCellEditor();
		if(t!=null)
			t.stopCellEditing();
	}

	void updateSelectedItem(String editedText) 
	{
		// The edited text goes to the selected row, which single selection and the reselect in
		// doAddSelected keep the same as the edited row.
		int index = _table.getSelectedRow();
		if(index>=0)
			_controller.updateItem(index,editedText);
		setValid(_controller.isValid());
	}

   /**
	* Shows or clears the warning icon and tooltip for an invalid list.
	*/
	private void setValid(boolean valid) 
	{
		if(valid)
		{
			_validWarning.setToolTipText("");
			_validWarning.setIcon(null);
		}
		else
		{
			_validWarning.setToolTipText(_mdGui.getStr("editlist_error"));
			_validWarning.setIcon(_mdGui.getIcon("/com/pelnovia/apps/md/view/gui/icons/alert16.png"));
		}
	}


	/**
	 * Repaints the list and the panel on the UI thread. Called when a property
	 * changes in the model.
	 */
	private void refresh()
	{
		// Model events may arrive off the event thread, so the repaint is handed to the UI thread.
		Runnable repaintRunner = new Runnable() {
            public void run() {
                if( _includedHost != null ) _includedHost.repaint();
                repaint();
            }
        };
        UiUtil.runOnUIThread(repaintRunner);	    
	}


	/**
	 * Sets up the included items list
	 */
	private void setupItemsList()
	{
		_table.setModel(_controller.getEditingListModel());
	    _table.setBorder(BorderFactory.createEmptyBorder(0, 8, 0, 8));
	    _includedHost = new JScrollPane(
	        _table,
	        JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
	        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	    // Adds 8 pixels to the default row height, e.g. 16 becomes 24.
	    _table.setRowHeight(_table.getRowHeight()+8);
	    _table.setRowSelectionAllowed(true);
	    _table.setColumnSelectionAllowed(false);
	    _table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		String moreText = _mdGui.getStr("more...");

	    TableColumn column = _table.getColumnModel().getColumn(0);
		column.setCellRenderer(new ItemListCellRenderer(_mdGui, _inUseTooltip, moreText));
		column.setCellEditor(new ItemListCellEditor());
	    
	    // Only stopped edits update the model; a cancelled edit leaves the item unchanged.
	    column.getCellEditor().addCellEditorListener(new CellEditorListener()
	    {
			@Override
			public void editingCanceled(ChangeEvent e)
			{
			}

			@Override
			public void editingStopped(ChangeEvent e)
			{
				ItemListCellEditor source = (ItemListCellEditor)e.getSource();
				updateSelectedItem(source.getEditedText());
			}
	    	
	    });
    }
	
	
	/**
	 * Build the panel with the add and remove buttons and the warning label
	 */
	private JPanel buildButtonPanel() 
	{
		JPanel buttonPanel = new JPanel(new GridBagLayout());
		buttonPanel.add(_addItemButton, 
			GridC.getc().xy(0, 0).north());
		buttonPanel.add(_delItemButton, 
			GridC.getc().xy(1, 0).north());
	
		// The strut has weight 1 and takes the spare width, so the warning label stays at the
		// right edge.
		buttonPanel.add(Box.createHorizontalStrut(10), 
			GridC.getc().xy(2, 0).wx(1));

		//Valid warning
		buttonPanel.add(_validWarning,
			GridC.getc().xy(4, 0).east());

		return buttonPanel;
	}
		
	/**
	 * Clear the selection in the table
	 */
	void clearSelections()
	{
		_table.clearSelection();
		_table.requestFocusInWindow();
	}

	/**
	 * Sets the editing cell. Ensures that focus is transferred to the editor 
	 * if one is created
	 * @param row Row to edit
	 */
	private void setEditingCell(int row) 
	{
		_table.editCellAt(row, 0);
		
		// pass the focus to the editor if one was created,
		// otherwise keep it on the table
		if(_table.isEditing())
			_table.getEditorComponent().requestFocus();
		else
			_table.requestFocus();
	}

	/**
	 * Text cell editor that keeps the value entered when editing stops
	 */
	private class ItemListCellEditor
		extends DefaultCellEditor
	{
		private String _value;
		
		public ItemListCellEditor() 
		{
			super(new JTextField());
			Component comp = getComponent();
			comp.setName("Table.editor");
		}

		public boolean stopCellEditing() 
		{
			// The value is taken before super.stopCellEditing(), because the listeners notified
			// there read it through getEditedText().
			_value = (String) super.getCellEditorValue();
			return super.stopCellEditing();
		}
	
		public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) 
		{
			// Cleared on each new edit so a value from an earlier edit is never reported.
			_value = null;
			JTextField comp = (JTextField)super.getTableCellEditorComponent(table, value, isSelected, row, column);
			
			comp.requestFocusInWindow();
			comp.selectAll();
			return comp;
		} 
	
		public Object getCellEditorValue() 
		{
			return _value;
		}
		
		/**
		 * @return The text that was entered
		 */
		String getEditedText()
		{
			return _value;
		}
	}
	
	/**
	 * Cell renderer for list items
	 */
	private class ItemListCellRenderer
		extends DefaultTableCellRenderer
	{
		private final PelnoviaGUI _mdGui;
		private final String _inUseTooltip;
		private final String _moreText;
		
		/**
		 * Constructor
		 * 
		 * @param mdGui			The UI
		 * @param inUseTooltip	The tool tip to be used when an item is in use
		 * @param moreText		"more..."
		 */
		ItemListCellRenderer(
			final PelnoviaGUI mdGui,
			final String inUseTooltip,
			final String moreText)
		{
			_mdGui = mdGui;
			_inUseTooltip = inUseTooltip;
			_moreText = moreText;
		}
		
		/**
		 * Returns the custom renderer component for the to-be edited item text field
		 * 
		 * @param table 		The table containing the call being rendered
		 * @param value 		The value to be rendered
		 * @param isSelected 	True if the cell is selected
		 * @param hasFocus 		True if the cell has the focus
		 * @param row 			The row
		 * @param column 		The column
		 * 
		 * @return The component to render
		 */
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) 
		{
			// Tooltips are set on every call because the renderer component is shared by all rows.
			JComponent result = (JComponent)super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			
			// get the tooltip
			List<String> inUseBy = _controller.isItemInUse(row);
			
			if(inUseBy.isEmpty())
			{
				// clear it
				result.setToolTipText(null);
			}
			else
			{
				// not empty, so we must build a tooltip
				result.setToolTipText(getInUseTooltip(inUseBy));
			}
			
			// For selected rows, the backgound comes from the super
			if(!isSelected)
			{
				// Alternates row colours: even rows get homePageBG and odd rows homePageAltBG.
				if(row%2==0)
					setBackground(_mdGui.getColors().homePageBG);
				else
					setBackground(_mdGui.getColors().homePageAltBG);
			}
			return result;
		}
		
		/**
		 * Returns the tooltip for when an item is in use
		 * 
		 * @param inUseBy The users of this item
		 * @return HTML for the tool tip
		 */
		private String getInUseTooltip(List<String> inUseBy)
		{
			StringBuilder builder = new StringBuilder("<html>");
			builder.append("<p>");
			builder.append(_inUseTooltip);
			builder.append("</p>");
			// Only the first entry is checked. If it is null or empty, no list is shown, only the
			// tooltip text.
			String firstItem = inUseBy.get(0);
			if(firstItem!=null && firstItem.length()>0)
			{
				builder.append("<ul>");
				int count = 1;
				for(String item:inUseBy)
				{
					builder.append("<li>");
					// Up to 10 entries are listed. If more than 11 remain, the tenth line
					// summarises the rest, e.g. 15 users show 9 names then "6 more...". With
					// exactly 11, all 11 are listed, since one name takes no more room than a
					// summary.
					if(count>9 && (inUseBy.size()-count)>1)
					{
						builder.append(inUseBy.size()-count+1);
						builder.append(" ");
						builder.append(_moreText);
					}
					else
						builder.append(item);
					builder.append("</li>");
					
					if(count>9)
						break;
					count++;
				}
				builder.append("</ul>");
			}
			builder.append("</html>");
			return builder.toString();
		}
	}
}
