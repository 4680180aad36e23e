/*
 * Shows a home-page panel that lists exchange rates for the book's visible currencies. The outer
 * view creates one ViewPanel lazily in getGUIView. setActive forwards to that panel's activate or
 * deactivate, which add or remove it as a listener on the book's currency table. Refresh requests
 * come from the outer view, from currency table changes and from the invert link. Each one passes
 * through a CollapsibleRefresher to reallyRefresh, which rebuilds every row. The invert choice is
 * read from preferences when the panel is built and written back when the user toggles it.
 */
package com.pelnovia.apps.md.view.gui.homepage;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyListener;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.pelnovia.apps.md.view.HomePageView;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.CollapsibleRefresher;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JLinkLabel;
import com.pelnovia.awt.JLinkListener;
import com.pelnovia.util.StringUtils;

import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class ExchangeRateView implements HomePageView {

    /** The main GUI object that owns this view */
    private PelnoviaGUI    mdGUI;

    /** The exchange rate panel which appears on the screen */
    private ViewPanel        view   = null;

    /** Whether this view is currently visible */
    private boolean          active = false;

    /** A self-reference to this view */
    private HomePageView     thisView;

    /**
     * Creates an instance of this component, associated with a particular GUI.
     */
    public ExchangeRateView(PelnoviaGUI mdGUI) {
        this.mdGUI     = mdGUI;
        // The inner panel uses this reference to take its header text from toString.
        this.thisView  = this;
    }

    public String getID() {
        return "internal.exch_rates";
    }

    public String toString() {
        return mdGUI.getStr("home_exchangerates");
    }

    /**
     * Returns the appropriate component for displaying this item
     * on the home page
     */
    public JComponent getGUIView(AccountBook book) {
        // if the view has already been initialized and created, then
        // simply return it
        if(this.view!=null) {
            // Fast path without locking once the panel exists.
            return this.view;
        }
        ViewPanel view;
        synchronized(this) {
            // The check is repeated under the lock so that two callers racing past the first check
            // still create only one panel.
            if(this.view==null) {
                // create the view
                this.view = new ViewPanel(book);
            }
            // Copied to a local while locked, so the method returns the panel that this call saw,
            // even if reset clears the field afterwards.
            view = this.view;
        }
        // return the exchange rate panel
        return view;
    }

    /**
     * The flag is kept even when no panel exists yet; the ViewPanel constructor reads it and
     * activates itself.
     */
    public void setActive(boolean active) {
        // if the activation state of this view changed, then we need to add or
        // remove listeners, depending on the state
        this.active = active;
        if(view!=null) {
            if(active) view.activate(); else view.deactivate();
        }
    }

    public void refresh() {
        if(view!=null) view.refresh();
    }

    public synchronized void reset() {
        // Deactivating first removes the panel's currency listener before the panel is dropped.
        setActive(false);
        view = null;
    }



    /**
     * Class which displays exchange rates
     */
    private class ViewPanel extends JPanel implements JLinkListener, CurrencyListener {

        /** The book we are looking at */
        private AccountBook     book;

        /**
         * When true, each displayed rate is the reciprocal of the stored rate.
         */
        private boolean         invertCurrencies = false;
        /**
         * Link keys carried by the header labels; linkActivated compares against them to tell
         * these links apart from currency rows.
         */
        private static final String INVERT_CURRENCIES = "IC";
        private static final String EDIT_RATES = "ER";
        private JPanel listPanel;
        /**
         * Starts as a single space and gets its real text on each reallyRefresh.
         */
        private JLinkLabel headerLabel;

        ViewPanel(AccountBook b) {
            // hold the data we got
            book = b;
            // initialize the panel
            GridBagLayout gridbag = new GridBagLayout();
            setLayout(gridbag);
            setOpaque(false);
            setBorder(PelnoviaLAF.homePageBorder);
            Font font = getFont();
            font = new Font(font.getName(),Font.BOLD,font.getSize()+2);
            invertCurrencies =
                mdGUI.getMain()
                    .getPreferences()
                        .getBoolSetting("gui.home.invert_rates", false);
            JPanel headerPanel = new JPanel(new GridBagLayout());
            headerPanel.setOpaque(false);
            headerLabel = new JLinkLabel(" ", EDIT_RATES, JLinkLabel.LEFT);
            JLinkLabel invertLabel = new JLinkLabel("1/x", INVERT_CURRENCIES, JLinkLabel.RIGHT);
            listPanel = new JPanel(gridbag);
            // set up the components
            headerLabel.setFont(mdGUI.getFonts().header);
            headerLabel.setForeground(mdGUI.getColors().secondaryTextFG);
            headerLabel.addLinkListener(this);
            invertLabel.addLinkListener(this);
            add(headerPanel, AwtUtil.getConstraints(0, 0, 0.0f,0.0f, 1, 1, true, true));
            headerPanel.add(headerLabel, GridC.getc(0,0).fillboth().insets(5,8,5,0));
            headerPanel.add(Box.createHorizontalStrut(2), AwtUtil.getConstraints(1, 0, 1.0f, 0.0f, 1, 1, true, true, 2, 0, 2, 0));
            headerPanel.add(invertLabel, AwtUtil.getConstraints(2, 0, 0.0f, 0.0f, 1, 1, true, true, 2, 0, 2, 0));
            add(listPanel, AwtUtil.getConstraints(0, 1, 1.0f, 0.0f, 1, 1, true, true));
            add(Box.createVerticalStrut(2), AwtUtil.getConstraints(0, 2, 0.0f, 1.0f, 1, 1, false, false));
            listPanel.setOpaque(false);
            // Covers the case where setActive(true) ran before this panel existed and so had
            // nothing to forward to.
            if(active) {
                activate();
            }
        }

        void activate() {
            // Registers first and then refreshes, so the list is filled immediately and stays
            // current afterwards.
            book.getCurrencies().addCurrencyListener(this);
            refresh();
        }

        void deactivate() {
            book.getCurrencies().removeCurrencyListener(this);
        }

        private CollapsibleRefresher refresher = new CollapsibleRefresher(new Runnable() {
            public void run() {
                reallyRefresh();
            }
        });

        void refresh() {
            // A refresh requested while the GUI suspends refreshes is dropped, not deferred.
            if(mdGUI.getSuspendRefreshes()) {
                return;
            }
            refresher.enqueueRefresh();
        }

        void reallyRefresh() {
            // set up our overall panel
            listPanel.removeAll();
            CurrencyTable ct = book.getCurrencies();
            if(ct==null) {
                return; // bail
            }
            headerLabel.setText(thisView.toString());
            char dec = mdGUI.getMain().getPreferences().getDecimalChar();
            // obtain a list of all currencies set up in this database and sort it
            // by currency name
            ArrayList<CurrencyType> currencies = new ArrayList<CurrencyType>(book.getCurrencies().getAllCurrencies());
            CurrencyType baseType = ct.getBaseType();
            int numCurrencies  = 0;
            // Rows, and so the striping, follow currency-name order.
            Collections.sort(currencies,CurrencyUtil.CURRENCY_NAME_COMPARATOR);
            for(CurrencyType currency: currencies) {
                if(currency.getHideInUI()) {
                    continue;
                }
                // Only entries of Type.CURRENCY are listed.
                if(currency.getCurrencyType()!=CurrencyType.Type.CURRENCY) {
                    continue;
                }
                JLinkLabel nameLabel = new JLinkLabel(currency.getName(), currency, JLinkLabel.LEFT);
                CurrencyType relativeCurrency = currency.getRelativeCurrency();
                double rate = currency.getRate(relativeCurrency);
                double baseRate = currency.getRate(baseType);
                // A currency whose rate is exactly 1 against both its relative currency and the
                // base is neither shown nor counted.
                if(rate==1D && baseRate==1D) {
                    // skip unit rates
                    continue;
                }
                if(invertCurrencies) {
                    // A zero rate becomes 0.0000001 before inversion, so 1/x yields 10,000,000
                    // instead of infinity.
                    if(rate==0D) rate=0.0000001D;
                    rate = 1D/rate;
                    if(baseRate==0D) baseRate=0.0000001D;
                    baseRate = 1D/baseRate;
                }
                // Counts the shown rows and doubles as the grid row, so the first row sits at y=1.
                numCurrencies++;
                String rateStr = StringUtils.formatShortRate(baseRate, dec);
                // When the two rates differ, the text is "(rate relativeID)  baseRate"; when they
                // match, only the base rate is shown.
                if(rate!=baseRate) {
                    rateStr = "("+StringUtils.formatShortRate(rate, dec)+" "+relativeCurrency.getIDString()+")  "+rateStr;
                }
                JLinkLabel rateLabel = new JLinkLabel(rateStr, currency, JLinkLabel.RIGHT);
                rateLabel.setFont(mdGUI.getFonts().mono);
                // set the background colors for every other row
                if((numCurrencies%2)==0) {
                    nameLabel.setOpaque(true);
                    nameLabel.setBackground(mdGUI.getColors().homePageAltBG);
                    rateLabel.setOpaque(true);
                    rateLabel.setBackground(mdGUI.getColors().homePageAltBG);
                }
                // add detail labels to the list panel
                nameLabel.setDrawUnderline(false);
                rateLabel.setDrawUnderline(false);
                nameLabel.setBorder(AccountView.nameBorder);
                rateLabel.setBorder(AccountView.amountBorder);
                // Giving the name column wx 1.0 lets it take all extra width, while the rate
                // column stays at its preferred width.
                listPanel.add(nameLabel, GridC.getc().xy(0, numCurrencies).wx(1.0f).fillboth().pady(2));
                listPanel.add(rateLabel, GridC.getc().xy(1, numCurrencies).fillboth().pady(2));
                // Both labels carry the CurrencyType as their link object, so clicking either
                // label opens that currency's editor.
                nameLabel.addLinkListener(this);
                rateLabel.addLinkListener(this);
            }

            // A book whose currencies are all hidden, non-currency or unit-rate leaves the panel
            // hidden.
            if(numCurrencies>0) {
                // show
                this.setVisible(true);
                validate();
            } else {
                // hide
                this.setVisible(false);
            }
        }

        // ===============================================================
        // JLinkListener interface
        // ===============================================================

        public void linkActivated(Object link, InputEvent evt) {
            // check for special values
            if(link.equals(INVERT_CURRENCIES)) {
                // toggle inverting
                invertCurrencies = !invertCurrencies;
                // Saved so that a ViewPanel built later starts in the same mode.
                mdGUI.getMain().getPreferences().setSetting("gui.home.invert_rates", invertCurrencies);
                refresh();
            } else if(link.equals(EDIT_RATES)) {
                // edit rates
                mdGUI.editCurrencies(AwtUtil.getFrame(this));
            } else if(link instanceof CurrencyType) {
                // bring up the currency frame
                mdGUI.editCurrency((CurrencyType)link);
            }

        }

        // ===============================================================
        // CurrencyListener ...
        // ===============================================================

        public void currencyTableModified(CurrencyTable currencyTable) {
            // if a currency rate got changed, we need to reload our table
            refresh();
        }

    }

}
