/*
 * Shows a home-page panel that lists each visible security in the book's currency table, in name
 * order, with the value of one unit in its relative currency. The outer class builds one panel on
 * first request and forwards setActive, refresh and reset to it. Activation registers the panel as
 * a currency-table listener, so any change to the table queues a rebuild. A rebuild clears the
 * list, fills alternating rows of name and value links, and hides the whole panel when no security
 * qualifies. Clicking the header opens the securities editor, and clicking a row opens that
 * security's editor.
 */
package com.pelnovia.apps.md.view.gui.homepage;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyListener;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.HomePageView;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.CollapsibleRefresher;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JLinkLabel;
import com.pelnovia.awt.JLinkListener;

import java.awt.GridBagLayout;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class StockPricesView implements HomePageView {
    private PelnoviaGUI mdGUI;

    private ViewPanel view = null;
    private boolean active = false;
    /**
     * Used by reallyRefresh to take the header text from toString.
     */
    private HomePageView thisView;

    public StockPricesView(PelnoviaGUI mdGUI) {
        this.mdGUI = mdGUI;
        thisView = this;
    }

    public String getID() {
        return "internal.stock_prices";
    }

    public String toString() {
        return mdGUI.getStr("home_stocksprices"); 
    }

    /**
     * Returns the cached panel without locking when one exists. Otherwise it builds the panel
     * under the lock with a second null check. The ViewPanel constructor activates the panel
     * itself when the active flag is already set.
     */
    @Override
    public JComponent getGUIView(AccountBook book) {
        if (view != null) {
            return view;
        }
        synchronized (this) {
            if (view == null) {
                view = new ViewPanel(book);
            }
            return view;
        }
    }

    /**
     * Stores the flag, then forwards it to the panel if one exists. True registers the currency
     * listener and queues a refresh, and false removes the listener.
     */
    public void setActive(boolean active) {
        this.active = active;
        if (view != null) {
            if (active) {
                view.activate();
            } else {
                view.deactivate();
            }
        }
    }

    @Override
    public void refresh() {
        if (view != null) {
            view.refresh();
        }
    }

    /**
     * Deactivates first so that the panel's currency listener is removed before the panel is
     * dropped. The next getGUIView call builds a new panel.
     */
    @Override
    public synchronized void reset() {
        setActive(false);
        view = null;
    }

    private class ViewPanel extends JPanel implements JLinkListener, CurrencyListener {
        private AccountBook book;

        /**
         * Link value of the header label. linkActivated compares against it to tell the header
         * apart from a security row.
         */
        private static final String EDIT_RATES = "ER"; 

        private JPanel listPanel;
        private JLinkLabel headerLabel;

        /**
         * Puts the header row at grid row 0, the list panel at row 1 with the horizontal weight,
         * and a strut at row 2 whose vertical weight of 1.0 absorbs the leftover height. The
         * header text starts as a single space and is set on each rebuild.
         */
        ViewPanel(AccountBook book) {
            this.book = book;
            GridBagLayout gridbag = new GridBagLayout();
            setLayout(gridbag);
            setBorder(PelnoviaLAF.homePageBorder);
            setOpaque(false);
            JPanel headerPanel = new JPanel(new GridBagLayout());
            headerPanel.setOpaque(false);
            headerLabel = new JLinkLabel(" ", EDIT_RATES, JLinkLabel.LEFT); 
            listPanel = new JPanel(gridbag);
            listPanel.setOpaque(false);

            headerLabel.setFont(mdGUI.getFonts().header);
            headerLabel.addLinkListener(this);
            headerLabel.setFont(mdGUI.getFonts().header);
            headerLabel.setForeground(mdGUI.getColors().secondaryTextFG);
            add(headerPanel, GridC.getc(0, 0).fillboth());
            headerPanel.add(headerLabel, GridC.getc(0, 0).fillboth().insets(5, 7, 5, 7));
            headerPanel.add(Box.createHorizontalStrut(2), GridC.getc(1, 0).wx(1.0f).fillboth().insets(2, 0, 2, 0));
            add(listPanel, GridC.getc(0, 1).wx(1.0f).fillboth());
            add(Box.createVerticalStrut(2), GridC.getc(0, 2).wy(1.0f));
            if (active) {
                activate();
            }
        }

        void activate() {
            book.getCurrencies().addCurrencyListener(this);
            refresh();
        }

        void deactivate() {
            book.getCurrencies().removeCurrencyListener(this);
        }

        /**
         * Refresh requests are passed to this refresher, which runs reallyRefresh.
         */
        private CollapsibleRefresher refresher = new CollapsibleRefresher(this::reallyRefresh);

        void refresh() {
            // Requests made while the GUI suspends refreshes are dropped, not queued.
            if (mdGUI.getSuspendRefreshes()) {
                return;
            }
            refresher.enqueueRefresh();
        }

        void reallyRefresh() {
            // The list is cleared before the null checks, so when there is no book or currency
            // table it stays empty.
            listPanel.removeAll();
            
            headerLabel.setText(thisView.toString()); 
            // Decimal separator from the preferences, used only to format values for display. The
            // parse below always uses '.'.
            char dec = mdGUI.getMain().getPreferences().getDecimalChar();
            if (book == null) {
                return;
            }
            CurrencyTable ct = book.getCurrencies();
            if (ct == null) {
                return;
            }

            CurrencyType baseCurrency = ct.getBaseType();
            int numCurrencies = 0;
            // Copied into a new list before sorting, so the sort works on this copy.
            ArrayList<CurrencyType> currencies = new ArrayList<CurrencyType>(ct.getAllCurrencies());
            Collections.sort(currencies, CurrencyUtil.CURRENCY_NAME_COMPARATOR);

            // Skips null entries, currencies hidden in the UI, and anything that is not a
            // security.
            for (CurrencyType currency : currencies) {
                if (currency == null) {
                    continue;
                }
                if (currency.getHideInUI()) {
                    continue;
                }
                if (currency.getCurrencyType() != CurrencyType.Type.SECURITY) {
                    continue;
                }
                CurrencyType relativeTo = currency.getRelativeCurrency();
                JLinkLabel nameLabel = new JLinkLabel(currency.getName(), currency, JLinkLabel.LEFT);
                // Inverts the rate after passing it through Util.safeRate; for example, a rate of
                // 0.04 gives 25.0. When the result is exactly 1.0 the security is skipped and gets
                // no row.
                double rate = 1.0 / Util.safeRate(currency.getRate(relativeTo)); // the rate values are inverted
                if(rate==1.0) {
                    continue;
                }
                // Parses "1.0" into the security's own long form, then converts that one unit into
                // the relative currency to get the value shown.
                long one = currency.parse("1.0", '.');
                long valueOfOne = CurrencyUtil.convertValue(one, currency, relativeTo);
                numCurrencies++;
                // The relative currency's ID and ": " go in front of the value only when that
                // currency is not the base currency.
                String relativeCurrStr = (relativeTo.equals(baseCurrency) ? "" : relativeTo.getIDString() + ": "); 
                JLinkLabel rateLabel = new JLinkLabel(relativeCurrStr + relativeTo.formatSemiFancy(valueOfOne, dec), currency, JLinkLabel.RIGHT);
                rateLabel.setFont(mdGUI.getFonts().mono);
                // numCurrencies is incremented before this test, so the 2nd, 4th and later even
                // rows get the alternate background.
                if (numCurrencies % 2 == 0) {
                    // alternating row background
                    nameLabel.setOpaque(true);
                    nameLabel.setBackground(mdGUI.getColors().homePageAltBG);
                    rateLabel.setOpaque(true);
                    rateLabel.setBackground(mdGUI.getColors().homePageAltBG);
                }
                nameLabel.setDrawUnderline(false);
                rateLabel.setDrawUnderline(false);
                nameLabel.setBorder(AccountView.nameBorder);
                rateLabel.setBorder(AccountView.amountBorder);
                // The name goes in column 0 with the horizontal weight and the value in column 1.
                // Both use the running count as their grid row, so rows start at 1.
                listPanel.add(nameLabel, GridC.getc().xy(0, numCurrencies).wx(1.0f).fillboth().pady(2));
                listPanel.add(rateLabel, GridC.getc().xy(1, numCurrencies).fillboth().pady(2));
                nameLabel.addLinkListener(this);
                rateLabel.addLinkListener(this);
            }

            // Hides the whole panel when no security qualifies, and validates it when rows were
            // added so that the new labels are laid out.
            if (numCurrencies > 0) {
                this.setVisible(true);
                this.validate();
            } else {
                this.setVisible(false);
            }
        }

        /**
         * The header's link is EDIT_RATES and opens the securities editor for the enclosing frame.
         * Each row's link is its CurrencyType and opens that security's editor.
         */
        public void linkActivated(Object link, InputEvent evt) {
            // click on the edit links, as appropriate
            if (link.equals(EDIT_RATES)) {
                mdGUI.editSecurities(AwtUtil.getFrame(this));
            } else if (link instanceof CurrencyType) {
                mdGUI.editCurrency((CurrencyType) link);
            }
        }

        @Override
        public void currencyTableModified(CurrencyTable currencyTable) {
            this.refresh();
        }
    }
}
