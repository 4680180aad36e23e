/*
 * Builds the budget bar settings window and wires a model, a controller and a view to one another.
 * The model is built from the account book, filter and initial settings, the controller wraps that
 * model and the main controller, and the view shows the model and reports edits to the controller.
 * OK applies the controller's changes, records the window bounds and closes. Cancel closes without
 * applying. Callers read the outcome through getResult.
 */
package com.pelnovia.apps.md.view.gui.budgetbars;

import com.zaltaria.pelnovia.model.AccountBook;
import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OKButtonListener;
import com.pelnovia.apps.md.view.gui.OKButtonPanel;
import com.pelnovia.apps.md.view.gui.SecondaryDialog;
import com.pelnovia.apps.md.view.gui.budgetbars.controller.IBudgetBarController;
import com.pelnovia.apps.md.view.gui.budgetbars.controller.SettingsController;
import com.pelnovia.apps.md.view.gui.budgetbars.model.BudgetBarSettings;
import com.pelnovia.apps.md.view.gui.budgetbars.model.SettingsModel;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.awt.GridC;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

/**
 * BudgetBar Extension
 * 
 */
public class SettingsDialog extends SecondaryDialog {

    private final static KeyStroke ENTER_KEY = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);

    /**
     * Width floor in pixels, enforced after packing.
     */
    private final static int MIN_WIDTH = 500;

    private final SettingsModel                 _model;
    private final SettingsController            _controller;
    private final SettingsView                  _view;
    private final Action                        _cancelAction;
    private final MDResourceProvider            _resources;

    /**
     * Outcome code read by getResult: 0 after OK and 2 after cancel or before any button is
     * pressed.
     */
    private int                                 _result;

    /**
     * Constructor
     */
    public SettingsDialog(PelnoviaGUI mdGui, Frame owner,
                          IBudgetBarController mainController,
                          AccountBook data,
                          BudgetBarSettings initialSettings,
                          AccountFilter acctFilter) {
        
        super(mdGui, owner, mdGui.strings().settingsTitle_text, false);

        // Order matters here. The controller needs the model, the view needs both, and
        // setController on the view attaches its input listeners and marks it ready.
        _model = new SettingsModel(data, owner, acctFilter, initialSettings, mainController);
        _controller = new SettingsController(_model, mainController);
        _view = new SettingsView(mdGui, _controller, _model);
        _view.setController(_controller);

        // The main controller also acts as the string source, so IBudgetBarController must be an
        // MDResourceProvider for this assignment to compile.
        _resources = mainController;

        // The view gets every model property event from now until goingAway removes it.
        _model.addPropertyChangeListener(_view);

        _cancelAction = new AbstractAction(_resources.getStr(L10NBudgetBar.CANCEL)) {
            @Override
            public void actionPerformed(ActionEvent e) {
                onCancel();
            }
        };

        JPanel p = new JPanel(new GridBagLayout());
        p.setLayout(new GridBagLayout());
        p.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

        OKButtonPanel okButtonPanel = new OKButtonPanel(mdGui, new OKButtonListener() {
            @Override
            public void buttonPressed(int answerCode) {
                // OK panel answer codes: ANSWER_OK applies and closes, ANSWER_CANCEL cancels; any other code is
                // ignored and the dialog stays open.
                switch (answerCode) {
                case OKButtonPanel.ANSWER_OK:
                    onOk();
                    break;
                case OKButtonPanel.ANSWER_CANCEL:
                    onCancel();
                    break;
                default:
                    break;
                }
            }
        });


        // Only the view takes vertical weight, so extra height goes to it while the button row
        // stretches sideways below an 18-pixel gap.
        p.add(_view, GridC.getc(0, 0).wxy(1,1).fillboth());
        p.add(okButtonPanel, GridC.getc(0,1).wx(1).topInset(18).fillboth());

        setContentPane(p);
        pack();
        // For example, a packed width of 430 becomes 500 at the same height. Window.setMinimumSize
        // also enlarges the open window to that floor.
        Dimension newSize = getPreferredSize();
        if (newSize.getWidth() < MIN_WIDTH) {
            newSize = new Dimension(MIN_WIDTH, (int)newSize.getHeight());
            setMinimumSize(newSize);
            setPreferredSize(newSize);
        }

        // Starting at 2 makes a close that bypasses both buttons read the same as Cancel.
        _result = 2;
    }

    /**
     * Reloads model data; the model's property events then update the registered view.
     */
    public void loadData() {
	_model.refresh();
    }

    int getResult() {
        return _result;
    }

    /**
     * Detaches the view before cleaning up the model, so no event reaches the view during or after
     * cleanup. Returning true lets the close go ahead.
     */
    @Override
    public boolean goingAway() {
        _model.removePropertyChangeListener(_view);
        _model.cleanUp();
        return true;
    }


    private void onOk() {
	// The controller's changes are applied before the result is set, so a result of 0 means they
	// were applied.
	_controller.apply();
        _result = 0;

        // save the size and position
        if (_model.getActualSettings() != null) {
            _model.getActualSettings().saveSettingsDialogPosition(getLocation(), getSize());
        }
        goAway();
    }

    private void onCancel() {
        // Nothing is applied here, so edits made in the view are not pushed through the
        // controller.
        _result = 2;
        goAway();
    }


}
