/*
 * Runs a modal dialog where the user moves items of type T between a candidate list and an
 * included list. The lists are built from the subclass's full item list and an initial selection.
 * init wires up a model, a controller over that model, and a view that listens to the model's
 * property changes, then lays out the view and a button row. init must run before loadData, the
 * filter setters, or getSelectedNodes. OK applies the pending edits to the initial list and
 * records result 0, Cancel records 2, and a mode button switches between the starting mode and the
 * combined mode.
 */
package com.pelnovia.apps.md.view.gui.addremovedlg;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.util.StringUtils;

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

abstract public class AddRemoveDialog<T>
  extends SecondaryDialog
  implements IAddRemoveDialogProvider<T>
{
  /**
   * Mode values choose the view layout and the OK button text; getResult reuses them as codes, 0
   * after OK and 2 after Cancel or when neither button was pressed.
   */
  public static final int MODE_INITIALLY_ADD = 0;
  public static final int MODE_INITIALLY_REMOVE = 1;
  public static final int MODE_BOTH_ADD_AND_REMOVE = 2;
  private AddRemoveDialogModel<T> _model;
  private AddRemoveDialogController _controller;
  private AddRemoveDialogView _view;
  protected final MDResourceProvider _resources;
  /**
   * Kept so changeMode can restore the starting title and mode after switching to the combined
   * layout.
   */
  private final String _originalTitleKey;
  private final int _originalMode;
  /**
   * Mode the view is currently laid out in; it differs from _originalMode only while the combined
   * layout is toggled on.
   */
  private int _currentMode;
  /**
   * Set by init; decides whether the bottom row shows the filter checkbox or the plain info label.
   */
  private boolean _showFilterToggle = false;
  private final JLabel _infoText = new JLabel();
  private final JCheckBox _filterBox = new JCheckBox();
  private final JButton _modeButton = new JButton();
  private final JButton _okButton = new JButton();
  private int _result;
  
  public AddRemoveDialog(Frame frame, PelnoviaGUI gui)
  {
    // Starting directly in combined mode means no mode button is shown.
    this(frame, gui, "selector_title", MODE_BOTH_ADD_AND_REMOVE);
  }

  public AddRemoveDialog(Frame frame, PelnoviaGUI gui, String titleKey, int mode)
  {
    // The title is resolved from the key here; changeMode resolves it again when switching back.
    super(gui, frame, gui.getStr(titleKey), true);
    _resources = gui;
    _originalMode = mode;
    _originalTitleKey = titleKey;
  }

  public void loadData()
  {
    try
    {
      // Refresh rebuilds both lists and notifies listeners; any failure is passed to the view
      // instead of propagating to the caller.
      _model.refresh();
    }
    catch (Exception error)
    {
      _view.handleException(error);
    }
  }
  
  /**
   * Items in the given list are drawn with the color and font style, and the same list decides
   * which candidates survive when the filter checkbox hides the rest.
   */
  public void setSpecialDisplayFilter(List<T> items, Color color, int fontStyle)
  {
    _model.setSpecialDisplayFilter(items, color, fontStyle);
  }
  
  public void setHeadersAreSpecial(boolean flag)
  {
    _model.setHeadersAreSpecial(flag);
  }
  
  public void setInfoText(String text)
  {
    // Blank text leaves the label or checkbox hidden, so calling this with null or blank text has
    // no visible effect. Both get the text, since before init it is not yet known which is shown.
    if (!StringUtils.isBlank(text))
    {
      _filterBox.setText(text);
      _infoText.setText(text);
      if (_showFilterToggle)
      {
        _filterBox.setVisible(true);
      }
      else
      {
        _infoText.setVisible(true);
      }
    }
  }
  
  public int getResult()
  {
    return _result;
  }
  
  /**
   * Returns the list passed to init, which holds the edited selection only after OK has applied
   * it.
   */
  public List<T> getSelectedNodes()
  {
    return _model.getSelectedNodes();
  }
  
  public void cleanUp()
  {
    // Detaches the view so later model changes no longer reach it.
    _model.removePropertyChangeListener(_view);
  }
  
  /**
   * Supplies every item the dialog may show; it is called once per init, and the model keeps the
   * result for all later refreshes.
   */
  abstract protected List<T> getFullItemList();
  
  protected void init(List<T> initialList, boolean showFilterToggle)
  {
    // Resetting the mode here lets a dialog be initialized again in its starting mode.
    _currentMode = _originalMode;
    _model = new AddRemoveDialogModel<T>(initialList, getFullItemList(), this);
    _controller = new AddRemoveDialogController<T>(_model);
    _view = new AddRemoveDialogView(_controller, _resources);
    _showFilterToggle = showFilterToggle;
    // Registered so each model refresh updates the view; the lists stay empty until loadData is
    // called.
    _model.addPropertyChangeListener(_view);
    
    buildMainPanel();
    
    // Result starts at the cancel code 2, so closing the window without pressing a button reads
    // the same as Cancel.
    _result = MODE_BOTH_ADD_AND_REMOVE;
  }

  private void buildMainPanel()
  {
    _view.layoutUI(_currentMode);
    setLayout(new BorderLayout());
    Container contentPane = getContentPane();
    // The empty border is applied only when the content pane is a JComponent, because Container
    // has no setBorder.
    if (contentPane instanceof JComponent)
    {
      JComponent jcontent = (JComponent)contentPane;
      jcontent.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
    }
    add(_view, BorderLayout.CENTER);
    add(buildButtonPanel(), BorderLayout.SOUTH);
  }
  
  private JPanel buildButtonPanel()
  {
    double gap = 18;
    double pref = TableLayout.PREFERRED;
    double fill = TableLayout.FILL;
    // Columns: mode button, 18px gap, a filling column for the checkbox or label, OK, 6px gap,
    // Cancel; in combined mode the checkbox or label spans columns 0 to 2 instead.
    double col[][] =
      {
        { pref                  , gap      , fill        , TableLayout.PREFERRED , 6          , TableLayout.PREFERRED },
        { TableLayout.PREFERRED }
      };
    JPanel buttonPanel = new JPanel(new TableLayout(col));
    
    _filterBox.setVerticalAlignment(SwingConstants.CENTER);
    // The checkbox is hidden unless the toggle is on and setInfoText has already given it text;
    // when shown it starts checked, and the model is told to hide unfiltered items before the
    // first load.
    if (!_showFilterToggle || StringUtils.isBlank(_filterBox.getText()))
    {
      _filterBox.setVisible(false);
    }
    else
    {
      _filterBox.setSelected(true);
      _model.setHideUnfilteredItems(true);
    }
    
    _infoText.setVerticalAlignment(SwingConstants.CENTER);
    
    // The mode button is placed only when the dialog starts in a single add or remove mode.
    if (_originalMode != MODE_BOTH_ADD_AND_REMOVE)
    {
      buttonPanel.add(_modeButton, new TableLayoutConstraints(0, 0));
      if (_showFilterToggle)
      {
        buttonPanel.add(_filterBox, new TableLayoutConstraints(2, 0));
      }
      else
      {
        buttonPanel.add(_infoText, new TableLayoutConstraints(2, 0));
      }
      _modeButton.setText(_resources.getStr("selector_advanced"));
    }
    else
    {
      if (_showFilterToggle)
      {
        buttonPanel.add(_filterBox, new TableLayoutConstraints(0, 0, 2, 0));
      }
      else
      {
        buttonPanel.add(_infoText, new TableLayoutConstraints(0, 0, 2, 0));
      }
      
      _modeButton.setVisible(false);
    }

    // listeners
    if (_showFilterToggle)
    {
      _filterBox.addItemListener(new ItemListener()
        {
          public void itemStateChanged(ItemEvent evt)
          {
            // Checked hides candidates outside the special filter; unchecked shows all items
            // again.
            toggleFilter(evt.getStateChange() == ItemEvent.SELECTED);
          }
        });
    }
    
    _modeButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          changeMode();
        }
      });
    
    _okButton.setText(getOKButtonText(_originalMode));
    buttonPanel.add(_okButton, new TableLayoutConstraints(3, 0));
    _okButton.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          onOk();
        }
      });
    
    JButton cancel = new JButton(_resources.getStr("cancel"));
    buttonPanel.add(cancel, new TableLayoutConstraints(5, 0));
    cancel.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          onCancel();
        }
      });
    
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
    return buttonPanel;
  }
  
  private void toggleFilter(boolean isHideUnfiltered)
  {
    _model.setHideUnfilteredItems(isHideUnfiltered);
    // Selections are cleared before reloading, since the controller works with display indices,
    // which shift once the list contents change.
    _view.clearSelections();
    loadData();
  }
  
  private String getOKButtonText(int mode)
  {
    if (mode == MODE_INITIALLY_ADD)
    {
      return _resources.getStr("add");
    }
    
    if (mode == MODE_INITIALLY_REMOVE)
    {
      return _resources.getStr("remove");
    }
    
    return _resources.getStr("ok");
  }
  
  private void onOk()
  {
    // In a single mode, OK first moves whatever is selected in the view, so selecting items and
    // pressing Add or Remove is enough; combined mode applies only moves already made.
    if (_currentMode == MODE_INITIALLY_ADD)
    {
      _view.doAddSelected();
    }
    else if (_currentMode == MODE_INITIALLY_REMOVE)
    {
      _view.doRemoveSelected();
    }
    
    // Copies the edited list into the list given to init; Cancel skips this and leaves that list
    // untouched.
    _controller.apply();
    _result = MODE_INITIALLY_ADD;
    setVisible(false);
  }
  
  private void onCancel()
  {
    _result = MODE_BOTH_ADD_AND_REMOVE;
    setVisible(false);
  }
  
  private void changeMode()
  {
    // Example: started in mode 0, the first press sets mode 2 with the basic label and
    // selector_title, and the second press restores mode 0, the advanced label and the original
    // title.
    if (_currentMode != _originalMode)
    {
      _currentMode = _originalMode;
      _modeButton.setText(_resources.getStr("selector_advanced"));
      setTitle(_resources.getStr(_originalTitleKey));
    }
    else
    {
      _currentMode = MODE_BOTH_ADD_AND_REMOVE;
      _modeButton.setText(_resources.getStr("selector_basic"));
      setTitle(_resources.getStr("selector_title"));
    }
    
    _okButton.setText(getOKButtonText(_currentMode));
    _view.layoutUI(_currentMode);
    // Repacks because the layout for the new mode can need a different size.
    pack();
  }
}
