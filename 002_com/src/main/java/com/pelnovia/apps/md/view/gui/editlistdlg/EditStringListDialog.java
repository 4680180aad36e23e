package com.pelnovia.apps.md.view.gui.editlistdlg;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OKButtonListener;
import com.pelnovia.apps.md.view.gui.OKButtonPanel;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.awt.AwtUtil;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;

/** A dialog with an OK/CANCEL button that allows the user to edit a
 * list of strings. */
public class EditStringListDialog
    extends SecondaryDialog
    implements OKButtonListener
{
    private EditStringListDialogModel _model;

    private EditStringListDialogController _controller;

    private EditStringListDialogView _view;

    private final PelnoviaGUI _resources;
    private int _result;

    /**
     * Construct an instance for use
     */
    public EditStringListDialog( Frame owner, PelnoviaGUI resources ) {
        super( resources, owner, resources.getStr( "editlist_title" ), true );
        _resources = resources;
    }

    /**
     * Get the button pressed from the dialog
     */
    public int getResult() {
        return _result;
    }

    /**
     * Get the edit list.
     *
     * @return List of the edit list.
     */
    public List<EditStringListResult> getEditedList() {
        // Returns the applied list, which holds the original entries until OK has run apply.
        return _model.getEditedList();
    }

    /**
     * Perform cleanup when the dialog is no longer needed.
     */
    public void cleanUp() {
        // Detaches the view from the model; call once after use, and only after init, since the
        // model is null before it.
        _model.removePropertyChangeListener( _view );
    }

    /**
     * Initialize the editing controller and UI.
     *
     * @param current A list of the current items. Elements must not be
     * <code>null</code>, or blank strings (only spaces or other
     * whitespace).
     * 
     * @param inUse A list of lists of strings, where the same index
     * in the first list as the lookup in the second list for a list of
     * zero or more locations that depend on the item.
     *
     * @param itemPrompt The prompt displayed in the editing column.
     *
     * @param newItemName The base name (e.g., "New Index") used when
     * inserting and entry in the list.
     *
     * @param inUseTooltipText The text to be displayed in the tooltip
     * if an item is in use.
     */
    public void init( List<String> current, final List<List<String>> inUse,
                      final String itemPrompt, String newItemName,
                      String inUseTooltipText ) {
        // Build the controller & UI
        _model = new EditStringListDialogModel( current, inUse, itemPrompt );

        _controller = new EditStringListDialogController( _model, newItemName,_resources);

        _view = new EditStringListDialogView( _controller, _resources, inUseTooltipText );
        _model.addPropertyChangeListener( _view );

        // Setup the UI
        buildMainPanel();

        // Initialize the new dialog
        Dimension pfsz = getPreferredSize();

        AwtUtil.setupWindow( this, pfsz.width, pfsz.height, getParent() );

        // cancel as default
        _result = 2;

        // Make sure we have the right empty state
        _model.refresh();
    }

    /*
     * Implement OKButtonListener interface: 0 is OK, 2 is cancel
     */
    public void buttonPressed( int answerCode ) {
        if ( answerCode == 0 ) {
            onOk();
        } else if ( answerCode == 2 ) {
            onCancel();
        }
    }

    /** 
     * Lay out the UI.
     */
    private void buildMainPanel() {
        _view.layoutUI();

        setLayout( new BorderLayout() );

        Container contentPane = getContentPane();
        if ( contentPane instanceof JComponent ) {
            JComponent pane = (JComponent)contentPane;
            pane.setBorder( BorderFactory.createEmptyBorder( 0, 0, 8, 0 ) );
        }
        
        add( _view, BorderLayout.CENTER );
        add( buildButtonPanel(), BorderLayout.SOUTH );
        pack();
    }

    /**
     * Build up the OK/Cancel buttons panel.
     */
    private JPanel buildButtonPanel() {
        // Code 3 is passed through to the button panel; buttonPressed only acts on 0 (OK) and 2
        // (cancel).
        return new OKButtonPanel( mdGUI, this, 3 );
    }

    /**
     * Handle a click of the ok button.
     */
    private void onOk() {
        // Ends any open cell edit first so the text being typed is stored and validated.
        _view.updateSelectedItem();

        // On failure the dialog stays open and the result stays unchanged.
        if ( _controller.isValid() ) {
            _controller.apply();

            _result = 0;

            setVisible( false );
        } else {
            mdGUI.showInfoMessage( this, mdGUI.getStr( L10NEditStringListDialog.EDITLIST_ERROR ) );
        }
    }

    /**
     * Handle cancel button; exit without updates
     */
    private void onCancel() {
        _result = 2;
        setVisible( false );
    }
}
