package com.pelnovia.apps.md.view.gui.addremovedlg;

import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Dialog for moving items between a candidate list and an included list.
 * @param <T> a typing specific to the dialog. We assume the items will have a hierarchy of list
 * items, where a node item (which is not a node at all but just another list item) is
 * the header of the sub items.
 */
public abstract class AddRemoveDialog<T> extends SecondaryDialog implements IAddRemoveDialogProvider<T> {
	/** general mode meaning "add" */
	public static final int MODE_INITIALLY_ADD = 0;
	/** general mode meaning "remove" */
	public static final int MODE_INITIALLY_REMOVE = 1;
	/** general mode meaning "add and remove". This is the default */
	public static final int MODE_BOTH_ADD_AND_REMOVE = 2;

	/**
	 * ONLY_ADD keeps the mode button hidden, so it can never switch into ADD_AND_REMOVE;
	 * INITIALLY_ADD and INITIALLY_REMOVE can toggle.
	 */
	public enum AddRemoveMode {INITIALLY_ADD, ONLY_ADD, INITIALLY_REMOVE, ADD_AND_REMOVE};

	private AddRemoveDialogModel<T> _model; 		// the middle layer containing all data lists and control
	private AddRemoveDialogController<T> _controller; // the interface to the gui
	private AddRemoveDialogView _view; 			// the gui
	protected final MDResourceProvider _resources;
	private final String _originalTitleKey;
	private final AddRemoveMode _originalMode;
	private AddRemoveMode _currentMode;

	// gui components
	private final JCheckBox _filterBox = new JCheckBox();
	private final JLabel _infoText = new JLabel();
	private final JButton _modeButton = new JButton();
	private final JButton _okButton = new JButton();
	/**
	 * Set to MODE_INITIALLY_ADD when OK closes the dialog and MODE_BOTH_ADD_AND_REMOVE on cancel
	 * or before either is pressed.
	 */
	private int _result;

	/**
	 * Constructor with the default title and full add and remove mode.
	 * @param owner the main frame
	 * @param resources MD's registered ResourceProvider
	 */
	public AddRemoveDialog(Frame owner, PelnoviaGUI resources) {
		// Delegates with the "selector_title" key, which changeMode also uses as the title for the
		// full add-and-remove layout.
		this(owner, resources, "selector_title", AddRemoveMode.ADD_AND_REMOVE);
	}

	/**
	 * Constructor for custom use
	 * @param owner the main frame
	 * @param resources Pelnovia' registered ResourceProvider
	 * @param titleKey text resource key for the dialog's title
	 * @param model specify how much the dialog will allow adding and removing
	 */
	public AddRemoveDialog(Frame owner, PelnoviaGUI resources, String titleKey, AddRemoveMode model) {
		// The title is resolved once here; changeMode re-resolves _originalTitleKey when returning
		// to the original mode.
		super(resources, owner, resources.getStr(titleKey), true);
		_resources = resources;
		_originalMode = model;
		_originalTitleKey = titleKey;
	}

	/**
	 * Rebuilds both display lists from the model; any failure goes to the view instead of
	 * propagating to the caller.
	 */
	public void loadData() {
		try {
			_model.refresh();
		}
		catch(Exception err) {
			_view.handleException(err);
		}
	}

	/**
	 * Must be called after init, since _model is null until then; the filter list is kept by
	 * reference, not copied.
	 */
	public void setSpecialDisplayFilter(final List<T> filter, Color specialColor, int specialFontStyle) {
		_model.setSpecialDisplayFilter(filter, specialColor, specialFontStyle);
	}

	public void setHeadersAreSpecial(boolean areSpecial) {
		_model.setHeadersAreSpecial(areSpecial);
	}

	/**
	 * Blank text is ignored and leaves both components as they were. Both get the text, since
	 * before init it is not yet known which one is shown; called before init with the filter
	 * toggle on, it labels the filter checkbox, which then starts checked.
	 */
	public void setInfoText(final String s) {
		if (!StringUtils.isBlank(s)) {
			_filterBox.setText(s);
			_infoText.setText(s);
			if (_showFilterToggle)
				_filterBox.setVisible(true);
			else
				_infoText.setVisible(true);
		}
	}

	public int getResult() {
		return _result;
	}

	public List<T> getSelectedNodes() {
		return _model.getSelectedNodes();
	}

	/**
	 * Detaches the view from the model's change events; call once the dialog is finished with.
	 */
	public void cleanUp() {
		_model.removePropertyChangeListener(_view);
	}

	// ------------------------
	// abstract or overrides
	// ------------------------

	/**
	 * Must be implemented by caller
	 * @return all items the dialog can offer
	 */
	protected abstract List<T> getFullItemList();

	/**
	 * Order matters: the model must exist before the controller and view, and _showFilterToggle
	 * must be set before buildMainPanel reads it while building the buttons.
	 */
	protected void init(final List<T> current, boolean showFilter) {

		_currentMode = _originalMode;
		_model = new AddRemoveDialogModel<T>(current, getFullItemList(), this);
		_controller = new AddRemoveDialogController<T>(_model);
		_view = new AddRemoveDialogView(_controller, _resources);
		_showFilterToggle = showFilter;
		_model.addPropertyChangeListener(_view);
		buildMainPanel();
		// Stays at the cancel value until onOk runs, so closing the window without OK reads as
		// cancelled.
		_result = AddRemoveDialog.MODE_BOTH_ADD_AND_REMOVE;
	}

	// ------------------------
	// construction methods
	// ------------------------

	/**
	 * Puts together the view the user interacts with. It all goes inside the standard main Dialog's JPanel and
	 * that's it.
	 */
	private void buildMainPanel() {
		// The view is laid out for the current mode before being added to the content pane.
		_view.layoutUI(_currentMode);
		setLayout(new BorderLayout());
		Container p = getContentPane();
		if (p instanceof JComponent) {
			((JComponent)p).setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
		}
		add(_view, BorderLayout.CENTER);
		add(buildButtonPanel(), BorderLayout.SOUTH);
	}

	private JPanel buildButtonPanel() {
		// Columns: mode button, 24 px gap, filling filter or info area, OK, 8 px gap, Cancel; one
		// row.
		final double[][] size = {
				{TableLayout.PREFERRED, 6 * 4, TableLayout.FILL, TableLayout.PREFERRED, 8, TableLayout.PREFERRED},
				{TableLayout.PREFERRED}};
		JPanel buttonPanel = new JPanel(new TableLayout(size));
		// modify the gui
		_filterBox.setVerticalAlignment(SwingConstants.CENTER);
		// Filtering is on by default only when setInfoText supplied a label before init; otherwise
		// the checkbox stays hidden.
		if (_showFilterToggle && !StringUtils.isBlank(_filterBox.getText())) {
			_filterBox.setSelected(true);
			_model.setHideUnfilteredItems(true);		// filter by default if the filter box has a text.
		}
		else
			_filterBox.setVisible(false);

		_infoText.setVerticalAlignment(SwingConstants.CENTER);

		// In these modes there is no mode button, so the filter or info text spans columns 0 to 2
		// on its own.
		if (_originalMode == AddRemoveMode.ADD_AND_REMOVE || _originalMode == AddRemoveMode.ONLY_ADD) {
			if (_showFilterToggle)
				buttonPanel.add(_filterBox, new TableLayoutConstraints(0, 0, 2, 0));
			else
				buttonPanel.add(_infoText, new TableLayoutConstraints(0, 0, 2, 0));
			_modeButton.setVisible(false);
		}
		else {
			// Only the INITIALLY_* modes get the toggle button; it starts labelled "advanced"
			// since the dialog opens in the original mode.
			buttonPanel.add(_modeButton, new TableLayoutConstraints(0, 0));
			if (_showFilterToggle)
				buttonPanel.add(_filterBox, new TableLayoutConstraints(2, 0));
			else
				buttonPanel.add(_infoText, new TableLayoutConstraints(2, 0));
			_modeButton.setText(_resources.getStr("selector_advanced"));
		}
		// add listeners
		if (_showFilterToggle) {
			_filterBox.addItemListener(new ItemListener() {
				public void itemStateChanged(ItemEvent e) {
					toggleFilter(e.getStateChange() == ItemEvent.SELECTED);
				}
			});
		}
		_modeButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				changeMode();
			}
		});
		_okButton.setText(getOKButtonText(_originalMode));
		buttonPanel.add(_okButton, new TableLayoutConstraints(3, 0));
		_okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onOk();
			}
		});
		JButton cancelButton = new JButton(_resources.getStr("cancel"));
		buttonPanel.add(cancelButton, new TableLayoutConstraints(5, 0));
		cancelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				onCancel();
			}
		});
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
		return buttonPanel;
	}

	// ------------------------
	// Controller
	// ------------------------
	private void toggleFilter(boolean changeToFilterOn) {
		_model.setHideUnfilteredItems(changeToFilterOn);
		_view.clearSelections();
		loadData();
	}

	private String getOKButtonText(AddRemoveMode mode) {
		switch (mode) {
			case INITIALLY_ADD:
			case ONLY_ADD:
				return _resources.getStr("add");
			case INITIALLY_REMOVE:
				return _resources.getStr("remove");
			case ADD_AND_REMOVE:
				return _resources.getStr("ok");
			default:
				return _resources.getStr("ok");
		}
	}

	/**
	 * In the add-only or remove-only modes OK first moves the current selection; in ADD_AND_REMOVE
	 * it just commits the edits already made.
	 */
	private void onOk() {
		if (_currentMode == AddRemoveMode.INITIALLY_ADD || _currentMode == AddRemoveMode.ONLY_ADD) {
			_view.doAddSelected();
		}
		else if (_currentMode == AddRemoveMode.INITIALLY_REMOVE) {
			_view.doRemoveSelected();
		}
		// Copies the edited list into the caller's list; nothing is written back before this
		// point.
		_controller.apply();
		_result = MODE_INITIALLY_ADD;
		goAwayNow();
	}

	private void onCancel() {
		_result = MODE_BOTH_ADD_AND_REMOVE;
		goAwayNow();
	}

	/**
	 * Toggles between the original mode and ADD_AND_REMOVE, updating button text, title, OK label
	 * and layout together.
	 */
	private void changeMode() {
		if (_currentMode != _originalMode) {
			_currentMode = _originalMode;
			_modeButton.setText(_resources.getStr("selector_advanced"));
			setTitle(_resources.getStr(_originalTitleKey));
		}
		else {
			_currentMode = AddRemoveMode.ADD_AND_REMOVE;
			_modeButton.setText(_resources.getStr("selector_basic"));
			setTitle(_resources.getStr("selector_title"));
		}
		_okButton.setText(getOKButtonText(_currentMode));
		_view.layoutUI(_currentMode);
		// Repacks because the view's layout differs between modes.
		pack();
	}

	/**
	 * Assigned in init; read by setInfoText and buildButtonPanel.
	 */
	private boolean _showFilterToggle = false;
}
