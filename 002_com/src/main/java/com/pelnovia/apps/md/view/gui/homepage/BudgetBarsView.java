/*
 * Connects a budget-bar home page panel to the open book and the user preferences. The constructor
 * builds the model and controller and listens to the model's property events. init, run from
 * getGUIView or lazily from getView, gives the controller the book and fresh settings and
 * registers budget, account and preference listeners. Those listeners and model events all end in
 * refresh, which does nothing until init has run and otherwise has the refresher run
 * reallyRefresh: recalculate, reload the panel from the model, lay it out again. reset removes the
 * listeners and drops the panel, so the next getView rebuilds and reinitialises.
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
 * This class acts as a mediator between the [Budget Bars] home page view
 * and the rest of the product.
 *
 */
public class BudgetBarsView implements HomePageView, PropertyChangeListener {
    /**
     * Built lazily by getView and cleared by reset; null means the next getView creates a new
     * panel.
     */
    private         BudgetBarHomePage           _view       = null;
    private final   IBudgetBarController        _controller;
    private final   PelnoviaGUI               _mdGui;
    /**
     * The listener objects are created once and kept so the same instances can be passed to the
     * matching remove calls.
     */
    private final   PreferencesListener         _prefListener   = new BudgetBarPreferencesListener();
    private final   BudgetListener              _budgetListener = new BudgetBarBudgetListener();
    private final   AccountListener             _accountListener= new BudgetBarAccountListener();
    /**
     * Passed unchanged to each BudgetBarHomePage this class creates.
     */
    private final   int                         _toolTipDelay   = 8000;
    
    /**
     * Set only by init and cleared only by reset; while false, refresh does nothing and getView
     * runs init before building the panel.
     */
    private         boolean                     _initDone       = false;
    
    /**
     * Creates a new instance of the [Budget Bars] view
     */
    public BudgetBarsView(PelnoviaGUI mdGui){
        this._mdGui         = mdGui;
        
        BudgetBarModel model    = new BudgetBarModel(mdGui);
        this._controller        = new BudgetBarController(model, mdGui, this);
        
        // Model property events arrive in propertyChange.
        model.addPropertyChangeListener(this);
    }
    
    /**
     * Returns the view's name (ID).
     * 
     * @return  view's string name
     */
    @Override
    public String getID(){
        return "BudgetBars";
    }
    
    /**
     * Returns the JComponent for this view.
     * 
     * @param book An AccountBook instance
     * 
     * @return JComponent for this view
     */
    @Override
    public JComponent getGUIView(AccountBook book){
        // init runs on each call here with the book passed in; getView then returns the existing
        // panel or builds one.
        this.init(book);
        return this.getView();
    }
    
    /**
     * Shows or hides this view.
     * 
     * @param isVisible whether the view is visible
     */
    @Override
    public void setActive(boolean isVisible){
        this.getView().setVisible(isVisible);
    }
    
    /**
     * Wraps reallyRefresh in a Runnable; refresh requests go through enqueueRefresh rather than
     * calling reallyRefresh directly.
     */
    private CollapsibleRefresher refresher = new CollapsibleRefresher(new Runnable(){
        @Override
        public void run() {
            reallyRefresh();
        }
    });

    private void reallyRefresh() {
        // The controller recalculates first so loadFromModel reads current figures, and layout
        // follows because the loaded content may change the panel's size.
        this._controller.recalculate();
        this.getView().loadFromModel();
        this.getView().layoutUI();
    }
    
    /**
     * Updates the view contents.
     */
    @Override
    public void refresh(){
        // Events that come before init, or after reset, are dropped, since there are no data or
        // settings to compute from yet.
        if (!this._initDone) {
            return;
        }
        refresher.enqueueRefresh();
    }
    
    /**
     * Resets the view, when re-initialisation is necessary.
     */
    @Override
    public void reset(){
        // Listeners are removed from whichever book the GUI holds now; a null book skips that
        // step.
        AccountBook data = this._mdGui.getCurrentBook();
        if (data != null) {
            this.removeDataListeners(data);
        }
        
        this.removePreferencesListener();
        // Preference and data listeners are removed before the controller is cleaned up, so their
        // callbacks no longer reach it.
        this._controller.cleanUp();
        this._initDone = false;
        // With both cleared, the next getView reruns init and builds a new panel.
        this._view = null;
    }
    
    /**
     * Returns the view's tabbed name.
     * 
     * @return Name
     */
    @Override
    public String toString(){
        return this._mdGui.getStr("title.text");
    }
    
    /**
     * Called when models PropertyChangeListener callbacks are fired.
     * 
     * @param evt PropertyChangeEvent Information about the event. 
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        String eventName = evt.getPropertyName();
        // A date range change only needs a refresh; "UpdateAll" also revalidates the parent
        // container so it lays out the panel again.
        if ("dateRangeOption".equals(eventName)){
            this.refresh();
        } else if("UpdateAll".equals(eventName)) {
            // getView runs first so the panel exists before its parent is looked up; a panel not
            // yet added to a container has no parent and is skipped.
            BudgetBarHomePage view = this.getView();
            this.refresh();
            Container parent = view.getParent();
            if (parent != null) {
                parent.validate();
            }
        }
    }
    
    /**
     * Gets the <code>JPanel</code> for this tab, lazily creating it as necessary.
     * 
     * @return  Target container
     * @see BudgetBarHomePage
     */
    public BudgetBarHomePage getView(){
        // With a null controller nothing is built, and the current _view, possibly null, is
        // returned.
        if (this._view == null && this._controller != null) {
            if (!this._initDone){
                // Uses the GUI's current book when getGUIView has not run init; a null book is
                // passed on, and addDataListeners skips it.
                this.init(this._mdGui.getCurrentBook());
            }
            this._view = new BudgetBarHomePage(this._controller, this._toolTipDelay);
            this._view.layoutUI();
        }
        
        return this._view;
    }

    /** One-time initialisation, controller, settings and listeners */
    private void init(AccountBook data){
        // The controller gets its data before the settings are created, and listeners are added
        // last, so callbacks registered here find a book and settings already in place.
        this._controller.setData(data);
        this.createSettings(data);
        this.addDataListeners(data);
        this.addPreferencesListener();
       
        this._initDone  = true;
    }
    
    /** Gets the current settings from an open book */
    private void createSettings(AccountBook data){
        // Settings are built editable here and loaded from the given book before being handed to
        // the controller.
        boolean readOnly    = false;
        BudgetBarSettings settings = new BudgetBarSettings(this._mdGui, readOnly);
        settings.loadFromSettings(data);
        this._controller.setSettings(settings);
    }
    
    /** Adds a PreferencesListener */
    private void addPreferencesListener(){
        if(this._mdGui != null){
            this._mdGui.getPreferences().addListener(this._prefListener);
        }
    }
    
    /** Adds a BudgetListener and an AccountListener */
    private void addDataListeners(AccountBook data){
        if(data != null){
            data.getBudgets().addListener(this._budgetListener);
            data.addAccountListener(this._accountListener);
        }
    }

    private void removeDataListeners(AccountBook data){
        if(data != null){
            data.getBudgets().removeListener(this._budgetListener);
            data.removeAccountListener(this._accountListener);
        }
    }
    
    private void removePreferencesListener(){
        if(this._mdGui != null){
            this._mdGui.getPreferences().removeListener(this._prefListener);
        }
    }
    
    /**
     * A preference change rebuilds the settings from the book the controller holds, then
     * refreshes, so new display options take effect.
     */
    private class BudgetBarPreferencesListener implements PreferencesListener {
        @Override
        public void preferencesUpdated() {
            AccountBook data = _controller.getData();
            createSettings(data);
            refresh();
        }
    }
    
    /**
     * Only removing or modifying a budget triggers a refresh; additions and list-wide changes are
     * ignored.
     */
    private class BudgetBarBudgetListener implements BudgetListener {
        @Override
        public void budgetListModified(BudgetList blist) {
            // NOP
        }
        
        @Override
        public void budgetAdded(Budget b) {
            // NOP
        }
        
        @Override
        public void budgetRemoved(Budget b) {
            refresh();
        }
        
        @Override
        public void budgetModified(Budget rb) {
            refresh();
        }
    }

    private class BudgetBarAccountListener implements AccountListener {

        @Override
        public void accountModified(Account acct) {
            // NOP
        }

        @Override
        public void accountBalanceChanged(Account acct) {
            // A balance change refreshes only when the controller reports the account is used, so
            // changes to unrelated accounts cause no recalculation.
            if (_controller.isAccountUsed(acct)) {
                refresh();
            }
        }

        @Override
        public void accountDeleted(Account parent, Account acct) {
            // A deletion always refreshes, whether or not the account was used.
            refresh();
        }

        @Override
        public void accountAdded(Account parent, Account acct) {
            // NOP
        }
    }
}
