/*
 * Opens a dialog that edits budget bar settings through a model, view and controller built
 * together in the constructor: the view listens to the model and drives the controller, and the
 * model wraps the account data, owner, filter, settings and main controller. OK applies the
 * controller's changes, records the dialog's position and size on the actual settings, and closes
 * with result 0. Cancel closes with result 2 without applying anything. goingAway detaches the
 * view from the model and cleans the model up.
 */
package com.pelnovia.apps.md.view.gui.budgetbars;

import com.zaltaria.pelnovia.model.AccountBook;
import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.apps.md.view.gui.budgetbars.controller.IBudgetBarController;
import com.pelnovia.apps.md.view.gui.budgetbars.controller.SettingsController;
import com.pelnovia.apps.md.view.gui.budgetbars.model.BudgetBarSettings;
import com.pelnovia.apps.md.view.gui.budgetbars.model.SettingsModel;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;

import info.clearthought.layout.TableLayout;
import info.clearthought.layout.TableLayoutConstraints;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

/**
 * A dialog that allows a detached instance of budget bar chart
 * settings to be modified.  Saving the dialog causes the settings to
 * get saved into the host instance.
 */
public class SettingsDialog extends SecondaryDialog {
  private static final KeyStroke ENTER_KEY = KeyStroke.getKeyStroke(
		    KeyEvent.VK_ENTER,
		    0);
  private static final int MIN_WIDTH = 500;
  
  private final SettingsModel _model;
  private final SettingsController _controller;
  private final SettingsView _view;
  private final MDResourceProvider _resources;
  
  private final Action _cancelAction;
  
  // 0 when confirmed with OK, 2 when cancelled
  private int _result;

  /**
   * Create a new instance of this dialog.
   */
  public SettingsDialog(final PelnoviaGUI mdGui, Frame owner,
                        final IBudgetBarController mainController,
                        final AccountBook data,
                        final BudgetBarSettings settings,
                        final AccountFilter filter) {
    // The main controller also serves as the resource provider, so the title is looked up on it
    // before any field is set.
    super(mdGui, owner, mainController.getStr(L10NBudgetBar.SETTINGS_TITLE), false);
    
    _model = new SettingsModel(data, owner, filter, settings, mainController);
    _view = new SettingsView(mdGui, _model);
    _controller = new SettingsController(_model, mainController);
    _view.setController(_controller);
    _resources = mainController;
    // Paired with the removal in goingAway, so the model stops notifying the view once the dialog
    // goes away.
    _model.addPropertyChangeListener(_view);
    
    _cancelAction = new AbstractAction(_resources.getStr(L10NBudgetBar.CANCEL)) {
      public void actionPerformed(ActionEvent e) { onCancel(); }
    };
    
    buildMainPanel();
    // Set after the panel is built; only onOk changes it to 0, so any other way of closing reports
    // cancelled.
    _result = 2;
  }
  
  public void loadData() {
    _model.refresh();
  }
  
  int getResult() { return _result; }

  @Override
  public boolean goingAway() {
    _model.removePropertyChangeListener(_view);
    _model.cleanUp();
    return true;
  }

  private void buildMainPanel() {
    _view.layoutUI();
    setLayout(new BorderLayout());
    add(_view, BorderLayout.CENTER);
    add(buildButtonPanel(), BorderLayout.SOUTH);
    pack();
    // After pack, a preferred width under MIN_WIDTH is raised while the height is kept, for
    // example 420 by 300 becomes 500 by 300; only the minimum and preferred sizes change and the
    // dialog is not packed again here.
    Dimension newSize = getPreferredSize();
    if (newSize.getWidth() < MIN_WIDTH) {
      newSize = new Dimension(MIN_WIDTH, (int)newSize.getHeight());
      setMinimumSize(newSize);
      setPreferredSize(newSize);
    }
  }
  
  private JPanel buildButtonPanel() {
    // Columns are a filling column that pushes the buttons to the right, the OK button, a 6-pixel
    // gap and the Cancel button, all in one row of preferred height.
    final double[][] sizes = { { TableLayout.FILL, 
      TableLayout.PREFERRED, 6, TableLayout.PREFERRED },
      { TableLayout.PREFERRED } };
    final JPanel buttonPanel = new JPanel(new TableLayout(sizes));
    final Action okAction = new AbstractAction(_resources.getStr(L10NBudgetBar.OK)) {
      public void actionPerformed(ActionEvent e) { onOk(); }
    };
    
    // A blank placeholder label, drawn 2 points smaller and disabled, that occupies the filling
    // first column.
    final JLabel version = new JLabel(" ");
    version.setOpaque(false);
    version.setHorizontalAlignment(SwingConstants.LEFT);
    version.setVerticalAlignment(SwingConstants.BOTTOM);
    final Font smallFont = version.getFont().deriveFont(version.getFont().getSize()-2.0f);
    version.setFont(smallFont);
    version.setEnabled(false);
    buttonPanel.add(version, new TableLayoutConstraints(0, 0));
    
    final JButton ok = new JButton(okAction);
    buttonPanel.add(ok, new TableLayoutConstraints(1, 0));
    // Enter is bound in each button's own input map to that button's action, so pressing Enter
    // while Cancel has focus cancels instead of confirming.
    ok.getActionMap().put("enterKey", okAction);
    ok.getInputMap().put(ENTER_KEY, "enterKey");
    
    final JButton cancel = new JButton(_cancelAction);
    buttonPanel.add(cancel, new TableLayoutConstraints(3, 0));
    cancel.getActionMap().put("enterKey", _cancelAction);
    cancel.getInputMap().put(ENTER_KEY, "enterKey");
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
    return buttonPanel;
  }

  private void onOk() {
    _controller.apply();
    _result = 0;
    // Position and size are saved only when the model has actual settings, after apply and before
    // goAway while the dialog still has its current location and size.
    if (_model.getActualSettings() != null) {
      _model.getActualSettings().saveSettingsDialogPosition(getLocation(), getSize());
    }
    goAway();
  }

  private void onCancel() {
    _result = 2;
    goAway();
  }
}
