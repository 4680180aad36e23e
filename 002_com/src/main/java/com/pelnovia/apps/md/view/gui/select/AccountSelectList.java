/*
 * Wraps a model, controller and table view into an account selector that lists rows to tick,
 * either single accounts or whole account types depending on the mode. Unlike the combo, the
 * constructor does not lay out the view, so layoutComponentUI must be called. Rows are only built
 * once a table model has been set and a filter has been given.
 */
package com.pelnovia.apps.md.view.gui.select;

import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.util.List;

import javax.swing.JPanel;

public class AccountSelectList implements IAccountSelector {
    
    private final AccountSelectListModel _model;
    private final AccountSelectListView _view;
    private final AccountSelectListController _controller;
    
    public AccountSelectList(PelnoviaGUI mdGui) {
        _model = new AccountSelectListModel();
        _controller = new AccountSelectListController(_model, mdGui);
        _view = new AccountSelectListView(_controller);
        _model.addPropertyChangeListener(_view);
    }

    public void setAccountFilter(AccountFilter filter) {
        _model.setAccountFilter(filter);
        // Reloads the rows from the new filter; loadData does nothing while no table model is set.
        _controller.loadData();
    }

    public AccountFilter getAccountFilter() {
        return _model.getAccountFilter();
    }

    public void setSpecialDisplayFilter(AccountFilter filter) {
        _model.setSpecialDisplayFilter(filter);
    }

    public List<String> getSelectedAccountIds() {
        return _controller.getSelectedAccountIds();
    }

    public int getSelectedCount() {
        // Counts ticked table rows, so a whole-type row counts as one.
        return _controller.getSelectedAccountCount();
    }

    public void cleanUp() {
        _model.removePropertyChangeListener(_view);
        _model.cleanUp();
    }

    public void setMode(AccountSelectListMode mode) {
        _controller.setSelectionMode(mode);
    }

    public void layoutComponentUI() {
        _view.layoutViewUI();
    }

    public JPanel getView() {
        return _view;
    }

    public void setSpecialDisplayToolTip(String toolTip) {
        _view.setSpecialDisplayToolTip(toolTip);
    }
    
    public void setAutoSelectChildAccounts(boolean autoSelect) {
        _model.setAutoSelectChildAccounts(autoSelect);
    }

}
