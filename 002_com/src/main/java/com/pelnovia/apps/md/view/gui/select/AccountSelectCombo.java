/*
 * Bundles a model, controller and view into an account selector that shows the chosen accounts as
 * a label beside a select button. The model holds its own filter and a list of that filter's
 * collapsed account ids. The controller edits that filter through a dialog, and the view redraws
 * its label whenever the model fires its list event. Callers only talk to this class, which
 * forwards each request to the model or the controller.
 */
package com.pelnovia.apps.md.view.gui.select;

import com.pelnovia.apps.md.controller.AccountFilter;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.JPanel;

public class AccountSelectCombo implements IAccountSelector {
    
    private final AccountSelectComboModel _model;
    private final AccountSelectComboView _view;
    private final AccountSelectComboController _controller;

    public AccountSelectCombo(PelnoviaGUI mdGui) {
        _model = new AccountSelectComboModel();
        _controller = new AccountSelectComboController(_model, mdGui);
        _view = new AccountSelectComboView(_controller, mdGui);
        // The view is registered before layoutUI so that every later list event reaches it.
        // layoutUI runs here, in the constructor, because propertyChange needs the label that
        // layoutUI creates.
        _model.addPropertyChangeListener(_view);
        _view.layoutUI();
    }

    public void setAccountFilter(AccountFilter filter) {
        _model.setAccountFilter(filter);
    }

    public AccountFilter getAccountFilter() {
        return _model.getAccountFilter();
    }

    public void setSpecialDisplayFilter(AccountFilter filter) {
        _model.setSpecialDisplayFilter(filter);
    }

    public List<String> getSelectedAccountIds() {
        return _model.getSelectedAccountIds();
    }

    public int getSelectedCount() {
        int count = 0;
        for (String value : _model.getSelectedAccountIds()) {
            // negative numeric ids stand for a whole account type
            if (AccountFilter.isAccountNumOrTypeHack(value) && value.startsWith("-")) {
                // The id is negated back to a positive type code, so "-5" adds the number of
                // accounts matching type 5, while any other id counts as one.
                count += _controller.getAccountTypeCount(-Integer.parseInt(value));
            } else {
                count++;
            }
        }
        return count;
    }

    public void cleanUp() {
        _model.removePropertyChangeListener(_view);
        _model.cleanUp();
    }

    public void setPreSelectTask(Runnable task) {
        _controller.setPreSelectTask(task);
    }

    public JPanel getView() {
        return _view;
    }

    public void setInfoText(String infoText) {
        _model.setInfoText(infoText);
    }
    
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        _model.addPropertyChangeListener(listener);
    }
    
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        _model.removePropertyChangeListener(listener);
    }

}
