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

/** View for the edit string list dialog. */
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
     * Construct an instance for use
     *
     * @param controller The controller associated with the view.
     *
     * @param mdGui PelnoviaGUI instance to use.
     *
     * @param inUseTooltip The text to be displayed in the tooltip if an
     * item is in use.
     */
    public EditStringListDialogView( EditStringListDialogController controller,
                                  final PelnoviaGUI mdGui,
                                  String inUseTooltip ) {
        _controller = controller;
        _mdGui = mdGui;
        _inUseTooltip = inUseTooltip;

        _table = new JTable();
        _table.getTableHeader().setDefaultRenderer( new MDHeaderRenderer( controller.getGUI() ) );

        // Action to enable the add function
        Icon plusIcon =
            _mdGui.getImages().getIcon( "/com/pelnovia/apps/md/view/gui/glyphs/glyph_plus.png" );
        _addAction = MDAction.makeIconAction( _mdGui,
                                             plusIcon,
                                             new ActionListener() {
                                                 public void actionPerformed( ActionEvent evt ) {
                                                     doAddSelected();
                                                 }
                                             } );
        _addItemButton = new PlainButton( plusIcon, _addAction );
        Dimension d = _addItemButton.getPreferredSize();
        // Makes the button square, using its larger side, e.g. 20x16 becomes 20x20.
        _addItemButton.setPreferredSize( new Dimension( Math.max( d.width, d.height ), Math.max( d.width, d.height ) ) );

        // Action to enable the delete function
        Icon minusIcon =
            _mdGui.getImages().getIcon( "/com/pelnovia/apps/md/view/gui/glyphs/glyph_minus.png" );
        _deleteAction = MDAction.makeIconAction( _mdGui,
                                             minusIcon,
                                             new ActionListener() {
                                                 public void actionPerformed( ActionEvent evt ) {
                                                     doRemoveSelected();
                                                 }
                                             } );
        _delItemButton = new PlainButton( minusIcon, _deleteAction );
        d = _delItemButton.getPreferredSize();
        _delItemButton.setPreferredSize( new Dimension( Math.max( d.width, d.height ), Math.max( d.width, d.height ) ) );

        _validWarning = new JLabel( "" );
    }

    /**
     * Refresh the UI on changes in the view's model.
     */
    @Override
    public void propertyChange( PropertyChangeEvent event ) {
        refresh();
    }

    /** The view components has been initialized and ready to lay out for final display */
    void layoutUI() {
        removeAll();

        double sizes[][] = { {TableLayout.FILL}, {TableLayout.FILL, 2, TableLayout.PREFERRED} };

        setLayout( new TableLayout( sizes ) );
        setBorder( BorderFactory.createEmptyBorder( 0, 0, 4, 0 ) );

        setupItemsList();

        add( _includedHost, new TableLayoutConstraints(0, 0) );
        add( buildButtonPanel(), new TableLayoutConstraints(0, 2) );

        validate();

        clearSelections();
        // Stops typing from starting an edit by itself; edits begin through setEditingCell or a
        // double click.
        _table.putClientProperty( "JTable.autoStartsEdit", Boolean.FALSE );

        // Delete and Insert work anywhere in the focused window, not only while the table has
        // focus.
        _table.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).
            put(KeyStroke.getKeyStroke( KeyEvent.VK_DELETE, 0 ), "delete");
        _table.getActionMap().put( "delete", _deleteAction );

        _table.getInputMap( JComponent.WHEN_IN_FOCUSED_WINDOW ).
            put(KeyStroke.getKeyStroke( KeyEvent.VK_INSERT, 0 ), "insert");
        _table.getActionMap().put( "insert", _addAction );
    }

    /**
     * When the add selected entry is pressed, add a new entry to the
     * list, with new generated name. The list is forced to have no
     * blank, duplicate or default names. The new list item is marked
     * as the selection.
     */
    void doAddSelected() {
        // Saves any open edit before inserting, so that text is not lost and the row indexes still
        // match.
        if ( _table.isEditing() ) {
            _table.getCellEditor().stopCellEditing();
        }
        int index = _table.getSelectedRow();
        if (index < 0){
            index = _table.getModel().getRowCount();
        } else {
            // Inserts below the selected row, or at the end when nothing is selected.
            index++;
        }
        _controller.insertAt( index );
        
        // make sure the new list item is selected and editing, in case of add item by keyboard short-if no selection exists
        _table.requestFocusInWindow();
        _table.getSelectionModel().setSelectionInterval(index, index);
        setEditingCell( index );
    }

    /**
     * Delete the selected item unless it is in use.
     */
    void doRemoveSelected() {
        int index = _table.getSelectedRow();

        if ( index >= 0 ) {
            // Items used elsewhere cannot be deleted; the user is shown an error instead.
            if (!(_controller.isItemInUse( index ).isEmpty())) {
               _mdGui.showErrorMessage( this, _mdGui.getStr( L10NEditStringListDialog.IN_USE_ERROR ) );
            } else {
               _controller.deleteItem( index );
            }

            // Clears the selection after any attempt, so a second Delete press does nothing.
            clearSelections();
        }
    }

    /**
     * Update the selected item if it is being edited.
     */
    void updateSelectedItem() {
        TableCellEditor t = _table.getCellEditor();
        if (t != null) {
           t.stopCellEditing();
        }
    }
    
    /**
     * Update the item in the list when the name is changed.
     *
     * @param editedText The new name for the selected entry.
     */
    void updateSelectedItem( final String editedText ) {
        int index = _table.getSelectedRow();

        if ( index >= 0 ) {
            // The selected row is used as the model index because refresh keeps table rows aligned
            // with non-deleted entries.
            _controller.updateItem( index, editedText );
        }
        // Validity is checked again after each edit so the warning icon updates live, before OK is
        // pressed.
        setValid(_controller.isValid());
    }
    
    private void setValid(boolean valid) {
        if (valid) {
            _validWarning.setToolTipText( "" );
            _validWarning.setIcon( null );
        } else {
            _validWarning.setToolTipText( _mdGui.getStr( L10NEditStringListDialog.EDITLIST_ERROR ) );

            _validWarning.setIcon( _mdGui.getIcon( "/com/pelnovia/apps/md/view/gui/icons/alert16.png" ) );
        }
}

    /**
     * Indicate that the model has changed and the view should refresh
     * to reflect the changes.
     */
    private void refresh() {
        Runnable repaintRunner = new Runnable() {
                    public void run() {
                        if ( _includedHost != null ) {
                            _includedHost.repaint();
                        }

                        repaint();
                    }
                };

        // Model events can arrive off the event thread; the repaint is sent to the UI thread.
        UiUtil.runOnUIThread( repaintRunner );
    }

    /**
     * Set up the table and scroll pane that hold the list items.
     */
    private void setupItemsList() {
        _table.setModel( _controller.getEditingListModel() );

        // Padding
        _table.setBorder( BorderFactory.createEmptyBorder( 0, 6, 0, 6 ) );

        _includedHost = new JScrollPane( _table,
                                      JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                      JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );

        // Adds 8 pixels of vertical padding to each row.
        _table.setRowHeight( _table.getRowHeight() + 8 );

        _table.setRowSelectionAllowed( true );
        _table.setColumnSelectionAllowed( false );
        _table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

        String moreText = _mdGui.getStr( L10NEditStringListDialog.MORE );

        // Set the column's cell renderer
        TableColumn column = _table.getColumnModel().getColumn( 0 );
        column.setCellRenderer( new ItemListCellRenderer( _mdGui, _inUseTooltip, moreText ) );

        column.setCellEditor( new ItemListCellEditor() );

        column.getCellEditor().addCellEditorListener( new CellEditorListener() {
            public void editingStopped( ChangeEvent event ) {
                ItemListCellEditor source =
                    (ItemListCellEditor)event.getSource();

                // Saves the typed text when an edit commits; a cancelled edit leaves the model
                // unchanged.
                updateSelectedItem( source.getEditedText() );
            }

            public void editingCanceled( ChangeEvent event ) {
                // nothing to do
            }
        } );
    }

    /**
     * Column cell renderer that handles displaying current list entries. This
     * is basically the default cell renderer except when the item is in use.
     * Then, it displays a tooltip.
     */
    private class ItemListCellRenderer
        extends DefaultTableCellRenderer
    {
        private final PelnoviaGUI _mdGui;
        private final String _inUseTooltip;
        private final String _moreText;

        ItemListCellRenderer( final PelnoviaGUI mdGui,
                              String inUseTooltip,
                              String moreText ) {
            _mdGui = mdGui;
            _inUseTooltip = inUseTooltip;
            _moreText = moreText;
        }
        
        /**
         * Return the cell render component.
         */
        @Override
        public Component getTableCellRendererComponent( JTable table,
                                                        Object value,
                                                        boolean isSelected,
                                                        boolean hasFocus,
                                                        int row,
                                                        int column ) {
            JComponent result =
                (JComponent)super.getTableCellRendererComponent( table,
                        value,
                        isSelected,
                        hasFocus,
                        row,
                        column );

            // The in-use lookup takes the view row directly, so table sorting would break the
            // match.
            List<String> users = _controller.isItemInUse(row);
            if ( users.isEmpty() ) {
                result.setToolTipText( null );
            } else {
                result.setToolTipText( getInUseTooltip( users ) );
            }

            // Set alternate row background unless the row is selected
            if ( !isSelected ) {
                // Unselected rows alternate between two background colours, even and odd.
                if ( (row % 2) == 0 ) {
                    setBackground( _mdGui.getColors().homePageBG );
                } else {
                    setBackground( _mdGui.getColors().homePageAltBG );
                }
            }

            return result;
        }

        /**
         * Construct the in use tooltip that is shown in the cell renderer.
         *
         * @param users The list of locations where the item is used.
         *
         * @return An HTML list of the in-use tooltip.
         */
        private String getInUseTooltip( List<String> users ) {
            StringBuilder builder = new StringBuilder( "<html>" );

            builder.append( "<p>" );
            builder.append( _inUseTooltip );
            builder.append( "</p>" );

            String firstItem = users.get( 0 );
            // An empty first entry means no details are given, so only the message paragraph is
            // shown.
            if ( (firstItem != null) &&
                 (firstItem.length() > 0) ) {
                int count = 1;
                builder.append( "<ul>" );
                for ( String item : users ) {
                    builder.append( "<li>" );

                    // Shows at most 10 lines: the first 9 items, then either the 10th item or an
                    // "N more" line. With 15 users, line 10 reads "6 more...".
                    if ( (count > 9) && ((users.size() - count) > 1) ) {
                        builder.append( users.size() - count + 1 );
                        builder.append( " " );
                        builder.append( _moreText );
                    } else {
                        builder.append( item );
                    }

                    builder.append( "</li>" );

                    if ( count > 9 ) {
                        break;
                    }

                    ++count;
                }
                builder.append( "</ul>" );
            }

            builder.append("</html>");

            return builder.toString();
        }
    }

    /**
     * Cell editor used for editing table entries.
     */
    private class ItemListCellEditor
        extends DefaultCellEditor
    {
        private String _value;

        public ItemListCellEditor() {
            super(new JTextField());
            getComponent().setName("Table.editor");
        }

        @Override
        public boolean stopCellEditing() {
            // Keeps the text before the base class ends the edit; getCellEditorValue returns this
            // copy, which is null until an edit is stopped.
            this._value = (String)super.getCellEditorValue();
            return super.stopCellEditing();
        }

        @Override
        public Component getTableCellEditorComponent( JTable table, Object value,
                                                      boolean isSelected, int row, int column ) {
            // Clears the previous value so a stale text is not reported for this edit.
            this._value = null;
            JTextField editor = (JTextField)super.getTableCellEditorComponent( table,
                                                                               value,
                                                                               isSelected,
                                                                               row,
                                                                               column );

            // Assure the editing field is selected and focused
            editor.requestFocusInWindow();
            // Selects the whole text so typing replaces the old name.
            editor.selectAll();

            return editor;
        }
        
        @Override
        public Object getCellEditorValue() {
            return this._value;
        }

        String getEditedText() {
            return this._value;
        }
    }

    /**
     * Add the buttons, etc.
     */
    private JPanel buildButtonPanel() {
        JPanel buttonPanel = new JPanel( new GridBagLayout() );
        buttonPanel.add( _addItemButton, GridC.getc().xy( 0, 0 ).north() ); // add item button
        buttonPanel.add( _delItemButton, GridC.getc().xy( 1, 0 ).north() ); // del item button

        // spring...
        buttonPanel.add( Box.createHorizontalStrut( 10 ), GridC.getc().xy( 2, 0 ).wx( 1 ) );
        buttonPanel.add(_validWarning, GridC.getc().xy(4, 0).east());

        return buttonPanel;
    }

    /**
     * Clear selections in the view, without removing the focus from the view
     * window.
     */
    void clearSelections() {
        _table.clearSelection();
        
        _table.requestFocusInWindow();
    }

    /**
     * Set the table row as if it were double clicked (ready to edit)
     */
    private void setEditingCell(int row) {
        // Does nothing if the cell cannot be edited, and focus then falls back to the table.
        _table.editCellAt(row, 0); // ok to always do this because it does no harm if editing is disabled
        if ( _table.isEditing() ) {
            _table.getEditorComponent().requestFocus();
        } else {
            _table.requestFocus();
        }
    }
}
