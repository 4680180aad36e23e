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

/**
 * View provider for a dialog which allows editing of a list of string values.
 * This dialog has a table (as opposed to a list) layout.
 */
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
	 * Constructor. 
	 * 
	 * @param owner		The owning frame
	 * @param resources The interface to the main application resources
	 */
	public EditStringListDialog(
		Frame owner,
		PelnoviaGUI resources)
	{
		super(
			resources,
			owner,
			resources.getStr("editlist_title"),
			true);
		_resources = resources;
	}
	
	/**
	 * @return The result of the dialog
	 */
	public int getResult()
	{
		return _result;
	}

	/**
	 * @return Gets the items after editing
	 */
	public List<EditStringListResult> getEditedList()
	{
		// Only valid after init(); before that _model is null and this throws.
		return _model.getEditedList();
	}

	/**
	 * Clean up any resources
	 */
	public void cleanUp()
	{
		// Detaches the view so the model no longer holds it after the dialog closes. Call only
		// after init().
		_model.removePropertyChangeListener(_view);
	}
		
	/**
	 * Provide the dialog with the data to work with
	 * 
	 * @param current The items to edit
	 * @param inUse The users of each item
	 * @param itemPrompt Prompt for the column containing the items
	 * @param newItemName The name to use when adding a new item
	 * @param inUseTooltip The text for the tooltip when an item is in use
	 */
	public void init(
		List<String> current,
		List<List<String>> inUse,
		String itemPrompt,
		String newItemName,
		String inUseTooltip)
	{
		// The model, controller and view are rebuilt on every call, so init() can be called again
		// with new data.
		_model = new EditStringListDialogModel(
			current,
			inUse,
			itemPrompt);
		_controller = new EditStringListDialogController(_model, newItemName, _resources);
		_view = new EditStringListDialogView(_controller, _resources, inUseTooltip);
		// Registered before refresh() below so the view sees the first change event.
		_model.addPropertyChangeListener(_view);
		
	    // The panel must be built before getPreferredSize(), or the window would be sized for an
	    // empty dialog.
	    buildMainPanel();
	    Dimension pfsz = getPreferredSize();
	    AwtUtil.setupWindow(this, pfsz.width, pfsz.height, this.getParent());

	    // canceled until the user confirms
	    _result = 2;
	    
	    _model.refresh();
	}
	
	/**
	 * @see com.pelnovia.apps.md.view.gui.OKButtonListener
	 */
	@Override
	public void buttonPressed(
		int answerCode)
	{
		// ANSWER_OK is OK, ANSWER_CANCEL is cancel
		if(answerCode==OKButtonPanel.ANSWER_OK)
			onOk();
		else if(answerCode==OKButtonPanel.ANSWER_CANCEL)
			onCancel();
	}
	
	/**
	 * Build the main panel
	 */
	private void buildMainPanel() 
	{		
		_view.layoutUI();
		
		setLayout(new BorderLayout());

		Container contentPane = getContentPane();
		if (contentPane instanceof JComponent)
			((JComponent)contentPane).setBorder(
				BorderFactory.createEmptyBorder(0,0,8,0));

		add(_view, BorderLayout.CENTER);
		add(buildButtonPanel(), BorderLayout.SOUTH);
		pack();
	}

	/**
	 * Build the button panel on the bottom
	 */
	private JPanel buildButtonPanel() 
	{
		return new OKButtonPanel(mdGUI, this, OKButtonPanel.QUESTION_OK_CANCEL);
	}
	
	/**
	 * User pressed "Ok" button.
	 */
	private void onOk() 
	{
		_view.updateSelectedItem();
		// Committing an open cell edit first means the text being typed is counted in the validity
		// check. An invalid list keeps the dialog open and applies nothing.
		if(_controller.isValid())
		{
			_controller.apply();
			_result = 0;
			setVisible(false);
		}
		else
		{
			mdGUI.showInfoMessage(this, mdGUI.getStr("editlist_error"));
		}
	}
	
	/**
	 * User pressed "Cancel" button
	 */
	private void onCancel() 
	{
		// Closing by cancel never calls apply(), so the edits stay in the model only.
		_result = 2;
		setVisible(false);
	}
}
