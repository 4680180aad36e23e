package com.pelnovia.apps.md.view.gui.homepage;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountListener;
import com.zaltaria.pelnovia.model.CurrencyListener;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.pelnovia.apps.md.view.HomePageView;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.awt.CollapsibleRefresher;
import com.pelnovia.awt.GridC;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Home page component displaying net worth
 */

public class NetWorthView implements HomePageView {

    public static final String ID = "internal.networth";

    /** The main GUI object that owns this view */
    protected PelnoviaGUI   mdGUI;

    /** The net worth panel which appears on the screen */
    private ViewPanel        view   = null;

    /** Whether this view is currently visible */
    private boolean          active = false;

    /** A self-reference to this view */
    private NetWorthView     thisView;

    /**
     * Stored on the outer view but set by each new panel from the preferences' decimal character.
     */
    private char dec = '.';

    /**
     * Creates an instance of this component, associated with a particular GUI.
     */
    public NetWorthView(PelnoviaGUI mdGUI) {
        this.mdGUI  = mdGUI;
        this.thisView = this;
    }

    public String getID() {
        return ID;
    }

    public String toString() {
        return mdGUI.getStr("net_worth");
    }

    /**
     * Returns the appropriate component for displaying this item
     * on the home page
     */
    public JComponent getGUIView(AccountBook book) {
        // if the view has already been initialized and created, then
        // simply return it
        if(this.view!=null) {
            // Unsynchronized fast path; the null check is repeated inside the lock so only one
            // panel is ever built.
            return this.view;
        }
        ViewPanel view;
        synchronized(this) {
            if(this.view==null) {
                // create the view
                this.view = new ViewPanel(book);
            }
            view = this.view;
        }
        // return the net worth panel
        return view;
    }

    public void setActive(boolean active) {
        // if the activation state of this view changed, then we need to add or
        // remove listeners, depending on the state
        this.active = active;
        if(view!=null) {
            // Listener registration is delegated to the panel; the panel's constructor activates
            // itself if this flag is already set.
            if(active) view.activate(); else view.deactivate();
        }
    }

    public void refresh() {
        if(view!=null) view.refresh();
    }

    public synchronized void reset() {
        setActive(false);
        view = null;
    }



    private class ViewPanel extends JPanel implements AccountListener, CurrencyListener {

        private static final String REPORT_URL = "pelnovia:showreport:networthrpt";

        /** The book we are looking at */
        private AccountBook     book;

        private AccountRow netWorthRow;

        CurrencyType baseCurr;

        /**
         * Accumulated in base-currency units by getAccountBalance; it must be zeroed before every
         * recursive pass.
         */
        private long netWorth = 0L;

        ViewPanel(AccountBook b) {
            // hold the data we got
            super(new GridBagLayout());
            book = b;
            // set our border
            setBorder(PelnoviaLAF.homePageBorder);
            setOpaque(false);
            // obtain the decimal character from the preferences
            dec = mdGUI.getMain().getPreferences().getDecimalChar();
            netWorthRow = new AccountRow(mdGUI, mdGUI.getStr("net_worth"),
                    0 /*level*/, "", " "/*desc*/, 0 /*balance*/, REPORT_URL, null, new MDAction(mdGUI,null) {
                public void actionPerformed(ActionEvent evt) {
                    mdGUI.getMain().showURL(REPORT_URL);
                };
            });
            add(netWorthRow, GridC.getc(0,0)
                    .wx(1.0f).fillboth().insets(0,8,3,8));
            // Covers setActive(true) having been called before the panel was built.
            if(active) {
                activate();
            }
        }

        private void getAccountBalance(Account acct, CurrencyType baseCurrency) {
            // An inactive account ends the recursion, so its sub-accounts are left out too even if
            // they are themselves active.
            if(acct.getAccountOrParentIsInactive()) {
                return;
            }
            // Accounts excluded from net worth are skipped themselves, but their sub-accounts are
            // still visited.
            if(acct.shouldBeIncludedInNetWorth()) {
                netWorth += CurrencyTable.convertValue(acct.getCurrentBalance(),
                        acct.getCurrencyType(),
                        baseCurrency);
            }
            for(int i=acct.getSubAccountCount()-1; i>=0; i--) {
                getAccountBalance(acct.getSubAccount(i), baseCurrency);
            }
        }

        void activate() {
            book.addAccountListener(this);
            book.getCurrencies().addCurrencyListener(this);
            refresh();
        }

        void deactivate() {
            book.removeAccountListener(this);
            book.getCurrencies().removeCurrencyListener(this);
        }

        private CollapsibleRefresher refresher = new CollapsibleRefresher(new Runnable() {
            public void run() {
                reallyRefresh();
            }
        });

        void refresh() {
            if(mdGUI.getSuspendRefreshes()) {
                return;
            }
            refresher.enqueueRefresh();
        }

        void reallyRefresh() {
            // check once more before we commit to the refresh
            if(mdGUI.getSuspendRefreshes()) {
                return;
            }
            netWorth = 0L;
            baseCurr = book.getCurrencies().getBaseType();
            getAccountBalance(book.getRootAccount(), baseCurr);
            netWorthRow.setRightText(baseCurr.formatFancy(netWorth, dec));
            // Any total below zero uses the negative-balance colour.
            netWorthRow.setForeground(netWorth<0L ? mdGUI.getColors().negativeBalFG : mdGUI.getColors().defaultTextForeground);
            repaint();
        }

        public void accountModified(Account acct) {
            // we don't need to do anything
        }

        public void currencyTableModified(CurrencyTable ctable) {
            refresh();
        }

        public void accountBalanceChanged(Account acct) {
            refresh();
        }

        public void accountDeleted(Account pacct, Account cacct) {
            refresh();
        }

        /**
         * Unlike the budget bars, any added account triggers a recompute, since it may carry a
         * balance.
         */
        public void accountAdded(Account pacct, Account nacct) {
            refresh();
        }

    }

}
