/*
 * Keeps the home-page views by ID in two tables: views supplied by the Main application and views
 * built here. reloadViews fills both tables when the object is constructed and again on each
 * viewListModified. viewForID checks the built-in views first, so a built-in view hides an
 * external view with the same ID. goneAway resets every view, printing and skipping any reset that
 * fails.
 */
package com.pelnovia.apps.md.view;

import com.zaltaria.pelnovia.model.Account;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.ViewListener;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class ViewFactory
  implements ViewListener
{
  /** Reference to the application */
  private Main main;

  private PelnoviaGUI mdGUI;

  /** Way to provide access to the information for externally-created views */
  private Hashtable externalViews = new Hashtable();

  /** Way to provide access to the information for internally-created views */
  private Hashtable internalViews = new Hashtable();

  /**
   * main must already provide its external views and source information, because the constructor
   * reads them through reloadViews.
   */
  public ViewFactory(Main main, PelnoviaGUI mdGUI) {
    this.main = main;
    this.mdGUI = mdGUI;

    reloadViews();
  }

  /** Add an internal view. Used as a convenience */
  public void addInternalView(HomePageView view) {
    // Null views are ignored; a view whose ID is null makes Hashtable.put throw
    // NullPointerException.
    if(view == null) return;
    internalViews.put(view.getID(), view);
  }

  private void reloadViews() {
    /** Load all of the externally-created views */
    Hashtable viewTable = new Hashtable();
    // Each external element is cast to HomePageView, so any other type throws ClassCastException;
    // when views share an ID, only the last one is kept.
    Iterator extViews = main.getExternalViews().iterator();
    while(extViews.hasNext()) {
      HomePageView externalView = (HomePageView)extViews.next();
      viewTable.put(externalView.getID(), externalView);
    }

    /** internally-created views */
    addInternalView(new com.pelnovia.apps.md.view.gui.homepage.CalendarView(mdGUI));
    // internalViews is not cleared here. put replaces entries by ID, so an entry from an earlier
    // load stays if its view is not added again, e.g. ExchangeRateView after multi-currency is
    // turned off.
    if (main.getSourceInformation().getMultiCurrencyEnabled())
      addInternalView(new com.pelnovia.apps.md.view.gui.homepage.ExchangeRateView(mdGUI));
    addInternalView(new com.pelnovia.apps.md.view.gui.homepage.StockPricesView(mdGUI));

    addInternalView(new com.pelnovia.apps.md.view.gui.homepage.NetWorthView(mdGUI));
    addInternalView(new com.pelnovia.apps.md.view.gui.homepage.ReminderView(mdGUI));
    addInternalView(new com.pelnovia.apps.md.view.gui.homepage.ShortcutView(mdGUI));
    addInternalView(new com.pelnovia.apps.md.view.gui.homepage.GenericAccountView(mdGUI, "internal.bank_accts", Account.AccountType.BANK, "home_bank_balances", "gui.home.bank_bal_type", "gui.home.bank_expanded"));
    addInternalView(new com.pelnovia.apps.md.view.gui.homepage.GenericAccountView(mdGUI, "internal.cc_accts", Account.AccountType.CREDIT_CARD, "home_cc_balances", "gui.home.cc_bal_type", "gui.home.cc_expanded"));
    addInternalView(new com.pelnovia.apps.md.view.gui.homepage.GenericAccountView(mdGUI, "internal.invst_accts", Account.AccountType.INVESTMENT, "home_invst_balances", "gui.home.invst_bal_type", "gui.home.invst_expanded"));
    addInternalView(new com.pelnovia.apps.md.view.gui.homepage.GenericAccountView(mdGUI, "internal.asset_accts", Account.AccountType.ASSET, "home_asset_balances", "gui.home.asset_bal_type", "gui.home.asset_expanded"));
    addInternalView(new com.pelnovia.apps.md.view.gui.homepage.GenericAccountView(mdGUI, "internal.liability_accts", Account.AccountType.LIABILITY, "home_liability_balances", "gui.home.liability_bal_type", "gui.home.liability_expanded"));
    addInternalView(new com.pelnovia.apps.md.view.gui.homepage.GenericAccountView(mdGUI, "internal.loan_accts", Account.AccountType.LOAN, "home_loan_balances", "gui.home.loan_bal_type", "gui.home.loan_expanded"));
    addInternalView(new com.pelnovia.apps.md.view.gui.homepage.ExpenseGraphView(mdGUI));
    addInternalView(new com.pelnovia.apps.md.view.gui.homepage.BudgetBarsView(mdGUI));
    
    // The version view is added only when both extensions and updates are enabled.
    if (main.getSourceInformation().getExtensionsEnabled() && main.getSourceInformation().getUpdatesEnabled()) {
      addInternalView(new com.pelnovia.apps.md.view.gui.homepage.VersionView(mdGUI));
    }

    // The new external table replaces the old one only after all internal views are built, so if a
    // constructor throws, the previous external views stay in place.
    externalViews = viewTable;
  }

  /** Return all known HomePageViews */
  public java.util.List<HomePageView> getAllViews() {
    // Internal views come before external ones; within each group the order follows Hashtable
    // enumeration, not insertion order.
    Vector<HomePageView> v = new Vector<>();
    Enumeration en = internalViews.elements();
    while(en.hasMoreElements())
      v.addElement((HomePageView) en.nextElement());
    en = externalViews.elements();
    while(en.hasMoreElements())
      v.addElement((HomePageView) en.nextElement());

    return v;
  }

  public HomePageView viewForID(String viewID) {
    // Null is screened here because Hashtable.get(null) throws NullPointerException.
    if(viewID == null) return null;

    HomePageView result = (HomePageView)internalViews.get(viewID);
    if(result != null) return result;

    return (HomePageView)externalViews.get(viewID);
  }

  private void reset() {
    Enumeration views = internalViews.elements();
    while(views.hasMoreElements()) {
      // Each reset has its own try, so a failing view is printed to stderr and the remaining views
      // are still reset.
      try {
        ((HomePageView)views.nextElement()).reset();
      }
      catch(Throwable t) {
        t.printStackTrace(System.err);
      }
    }
    views = externalViews.elements();
    while(views.hasMoreElements()) {
      try {
        ((HomePageView)views.nextElement()).reset();
      }
      catch(Throwable t) {
        t.printStackTrace(System.err);
      }
    }
  }

  /** Called when releasing all resources. Resets all known views */
  public void goneAway() {
    // The views stay in both tables after the reset.
    reset();
  }

  /** Called when a HomePageView is added or removed. This will simply
      load all of the views to make sure these changes are affected. */
  @Override
  public void viewListModified() {
    // Rebuilds the external table and puts new instances of the internal views in place.
    reloadViews();
  }
}
