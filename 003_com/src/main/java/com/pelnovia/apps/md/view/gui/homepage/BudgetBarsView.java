/*
 * Shows the budget bars on the home page by wrapping a BudgetBarHomePage and handing most of the
 * work to a BudgetBarController. The constructor builds the model and the controller, and
 * subscribes this object to the model's property changes. init binds the controller to a book,
 * loads the settings, and registers listeners for budgets, accounts and preferences. Each of those
 * listeners, and the model's property events, calls refresh, which queues a recalculation followed
 * by a reload and relayout of the page. reset unregisters everything and drops the page, so the
 * next getView or getGUIView rebuilds it from scratch.
 */
package com.pelnovia.apps.md.view.gui.homepage;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountListener;
import com.zaltaria.pelnovia.model.Budget;
import com.zaltaria.pelnovia.model.BudgetList;
import com.zaltaria.pelnovia.model.BudgetListener;
import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.view.HomePageView;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.budgetbars.BudgetBarHomePage;
import com.pelnovia.apps.md.view.gui.budgetbars.controller.BudgetBarController;
import com.pelnovia.apps.md.view.gui.budgetbars.controller.IBudgetBarController;
import com.pelnovia.apps.md.view.gui.budgetbars.model.BudgetBarModel;
import com.pelnovia.apps.md.view.gui.budgetbars.model.BudgetBarSettings;
import com.pelnovia.awt.CollapsibleRefresher;

import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

/**
 * This is the HomePageView for the Budget Bars not the Budget Bars itself. It delegates most of the work to the
 * Budget Bar controller.
 */
public class BudgetBarsView implements HomePageView, PropertyChangeListener {

    /**
     * Built lazily by getView; reset sets it back to null, so the next getView creates a fresh
     * page.
     */
    private BudgetBarHomePage _view = null;
    private final IBudgetBarController _controller;
    private final PelnoviaGUI _mdGui;
    /**
     * The listener objects are kept in fields because removal in reset must pass the same
     * instances that init registered.
     */
    private final PreferencesListener _prefListener = new BudgetBarPreferencesListener();
    private final BudgetListener _budgetListener = new BudgetBarBudgetListener();
    private final AccountListener _accountListener = new BudgetBarAccountListener();
    private final int _toolTipDelay = 8000;
    /**
     * Set by init and cleared by reset; while it is false, refresh requests are dropped.
     */
    private boolean _initDone = false;

    public BudgetBarsView(PelnoviaGUI mdGui) {
        _mdGui = mdGui;
        BudgetBarModel model = new BudgetBarModel(mdGui);
        _controller = new BudgetBarController(model, mdGui, this);
        // Routes model property events to propertyChange below.
        model.addPropertyChangeListener(this);
    }

    public String getID() {
        return "BudgetBars";
    }

    public JComponent getGUIView(final AccountBook data) {
        // Running init first means getView finds the data already bound and skips its own init
        // branch.
        init(data);
        return getView();
    }

    /**
     * Calling getView here may build the page, and init it with the GUI's current book, if
     * getGUIView has not run yet.
     */
    public void setActive(boolean active) {
        //We register listeners in the init but don't remove them here, so the view stays up to date as
        //settings change.
        getView().setVisible(active);
    }

    private CollapsibleRefresher refresher = new CollapsibleRefresher(new Runnable() {
        public void run() {
            reallyRefresh();
        }
    });

    /**
     * The controller must recalculate before loadFromModel, so that the page reads the updated
     * model values.
     */
    private void reallyRefresh() {
        _controller.recalculate();
        getView().loadFromModel();
        getView().layoutUI();
    }

    public void refresh() {
        // Before init the controller has no data or settings, so there is nothing to recalculate.
        if (_initDone) {
            refresher.enqueueRefresh();
        }
    }

    public void reset() {
        // Listeners are removed from the GUI's current book, which must be the same book that init
        // registered them on for the removal to take effect.
        AccountBook data = _mdGui.getCurrentBook();
        if (data != null) {
            removeDataListeners(data);
        }
        removePreferencesListener();
        _controller.cleanUp();
        _initDone = false;
        _view = null;
    }

    public String toString() {
        return _mdGui.getStr("title.text");
    }

    public void propertyChange(PropertyChangeEvent event) {
        String eventName = event.getPropertyName();
        if("dateRangeOption".equals(eventName)) {
            refresh();
        }
        else if("UpdateAll".equals(eventName)) {
            // getView is called before refresh so that the page exists, and its parent can be
            // revalidated for any change in size.
            BudgetBarHomePage view = getView();
            refresh();
            Container parent = view.getParent();
            if(parent != null) {
                parent.validate();
            }
        }
    }

    public BudgetBarHomePage getView() {
        // _controller is final and set in the constructor, so in practice only a null _view
        // triggers the build.
        if (_view == null && _controller != null) {
            if (!_initDone) {
                init(_mdGui.getCurrentBook());
            }
            _view = new BudgetBarHomePage(_controller, _toolTipDelay);
            _view.layoutUI();
        }
        return _view;
    }

    private void init(AccountBook data) {
        _controller.setData(data);
        createSettings(data);
        addDataListeners(data);
        addPreferencesListener();
        _initDone = true;

    }

    private void createSettings(AccountBook data) {
        boolean readOnly = false;
        // Rebuilt from the book on every call, which is how a preferences update reaches the
        // controller.
        BudgetBarSettings settings = new BudgetBarSettings(_mdGui, false);
        settings.loadFromSettings(data);
        _controller.setSettings(settings);
    }



    private void addPreferencesListener() {
        if(_mdGui != null) {
            _mdGui.getPreferences().addListener(_prefListener);
        }
    }

    private void addDataListeners(AccountBook data) {
        // With a null book no listeners are added, but init still marks itself as done.
        if(data != null) {
            data.getBudgets().addListener(_budgetListener);
            data.addAccountListener(_accountListener);
        }
    }



    private void removeDataListeners(AccountBook data) {
        if(data != null) {
            data.getBudgets().removeListener(_budgetListener);
            data.removeAccountListener(_accountListener);
        }
    }

    private void removePreferencesListener() {
        if(_mdGui != null) {
            _mdGui.getPreferences().removeListener(_prefListener);
        }
    }

    private class BudgetBarPreferencesListener implements PreferencesListener {

        public void preferencesUpdated() {
            // Uses the book that the controller was given in init, not the GUI's current book.
            AccountBook book = _controller.getData();
            if (book != null) {
                createSettings(book);
            }
            refresh();
        }
    }


    private class BudgetBarBudgetListener implements BudgetListener {

        public void budgetListModified(BudgetList budgetList) {
            // budgets are added and removed individually, no need to refresh the list here.
        }

        public void budgetAdded(Budget budget) {
        }

        public void budgetRemoved(Budget budget) {
            refresh();
        }

        public void budgetModified(Budget budget) {
            refresh();
        }
    }

  private class BudgetBarAccountListener implements AccountListener {


        public void accountModified(Account account) {
        }

        public void accountBalanceChanged(Account account) {
            // only refresh when the changed account is used by the budget bars
            if(_controller.isAccountUsed(account)) {
                refresh();
            }
        }

        /**
         * A deletion refreshes without the isAccountUsed check that balance changes go through.
         */
        public void accountDeleted(Account parentAccount, Account deletedAccount) {
            refresh();
        }

        public void accountAdded(Account parentAccount, Account newAccount) {
            //We don't need to refresh on this.
        }
    }
}
