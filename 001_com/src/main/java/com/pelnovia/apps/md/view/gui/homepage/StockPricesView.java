/*
 * Builds a home-page panel that lists a price for each visible security in an AccountBook, sorted
 * by name. The header links to the securities editor, and each row links to the editor for its own
 * security. The outer view creates a single ViewPanel on first request, and setActive attaches or
 * detaches the panel's CurrencyTable listener. Table changes queue a rebuild through a
 * CollapsibleRefresher that runs reallyRefresh. Each price comes from CurrencyUtil.getUserRate
 * against the security's relative currency.
 */
package com.pelnovia.apps.md.view.gui.homepage;

import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CurrencyListener;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.view.HomePageView;
import com.pelnovia.apps.md.view.gui.MDStrings;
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

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;

/** 
 * A view for displaying stock prices in the home page.
 */
public class StockPricesView implements HomePageView {
  
  private PelnoviaGUI mdGUI;
  private ViewPanel view = null;
  /**
   * Kept so a panel created later activates itself in its constructor.
   */
  private boolean active = false;
  private HomePageView thisView;
  
  public StockPricesView(PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
    thisView = this;
  }
  
public String getID() {return "internal.stock_prices";}

  public String toString() {
    return MDStrings.getSingleton().home_stocksprices;
  }
  
public JComponent getGUIView(AccountBook book) {
    // Unlocked fast path, with a second null check under the lock. Only the first call's book is
    // used.
    if(view!=null) { return view; }
    synchronized(this) {
      if(view==null) {
        view = new ViewPanel(book);
      }
      return view;
    }
  }

public void setActive(boolean active) {
    this.active = active;
    if(view!=null) {
      if(active) {
        view.activate();
      }else{
        view.deactivate();
      }
    }
  }
    
public void refresh() {
    if(view!=null) { view.refresh(); }
  }
  
public synchronized void reset() {
    // Removes the listener before dropping the panel, so the next getGUIView builds a new one.
    setActive(false);
    view = null;
  }
    
private class ViewPanel extends JPanel implements JLinkListener, CurrencyListener {
    
    private AccountBook book;
    
    private static final String EDIT_RATES = "ER";
    
    private JPanel listPanel;
    private JLinkLabel headerLabel;
        
    ViewPanel(AccountBook book) {
      this.book = book;
      GridBagLayout gridbag = new GridBagLayout();
      setLayout(gridbag);
      setBorder(PelnoviaLAF.homePageBorder);
      setOpaque(false);
      
      JPanel headerPanel = new JPanel(new GridBagLayout());
      headerPanel.setOpaque(false);

      headerLabel = new JLinkLabel(" ",EDIT_RATES,JLinkLabel.LEFT);
      
      listPanel = new JPanel(gridbag);
      listPanel.setOpaque(false);

      headerLabel.setFont(mdGUI.getFonts().header);
      headerLabel.addLinkListener(this);
      headerLabel.setFont(mdGUI.getFonts().header);
      headerLabel.setForeground(mdGUI.getColors().secondaryTextFG);

      
      add(headerPanel, GridC.getc(0,0).fillboth());

      headerPanel.add(headerLabel, GridC.getc(0,0).fillboth().insets(5,14,5,14));
      headerPanel.add(Box.createHorizontalStrut(2), GridC.getc(1,0).wx(1.0f).fillboth().insets(2,0,2,0));
      
      add(listPanel, GridC.getc(0,1).wx(1.0f).fillboth());
      add(Box.createVerticalStrut(2), GridC.getc(0,2).wy(1.0f));
      
      // Covers a panel built after the view was already set active.
      if(active) { activate(); }
    }
    
    void activate() {
      book.getCurrencies().addCurrencyListener(this);
      refresh();
    }
    
    void deactivate() {
      book.getCurrencies().removeCurrencyListener(this);
    }

    /**
     * refresh only enqueues; the actual rebuild is this reallyRefresh Runnable run by the
     * refresher.
     */
    private CollapsibleRefresher refresher = new CollapsibleRefresher(this::reallyRefresh);

    void refresh() {
      // Requests made while refreshes are suspended are discarded, not deferred.
      if (mdGUI.getSuspendRefreshes()) { return; }
      refresher.enqueueRefresh();
    }
    void reallyRefresh() {
      // The header text is set before the null checks, so a missing book or table leaves a titled
      // header over an empty list.
      listPanel.removeAll();
      headerLabel.setText(thisView.toString());
      char dec = mdGUI.getMain().getPreferences().getDecimalChar();
      if (book == null) { return; }
      CurrencyTable ct = book.getCurrencies();
      if (ct == null) { return; }

      CurrencyType baseCurrency = ct.getBaseType();
      CurrencyType securityCurrency;
      double price;
      JLinkLabel nameLabel, stockLabel;
      String altPrice;
      int numCurrencies = 0;
      ArrayList<CurrencyType> currencies = new ArrayList<CurrencyType>(ct.getAllCurrencies());
      currencies.sort(CurrencyUtil.CURRENCY_NAME_COMPARATOR);
      for(CurrencyType currency : currencies) {
        // Null entries, hidden ones and anything not of Type.SECURITY are skipped.
        if (currency == null || currency.getHideInUI() || currency.getCurrencyType()!=CurrencyType.Type.SECURITY) {
          continue;
        }
        securityCurrency = currency.getRelativeCurrency();
        nameLabel = new JLinkLabel(currency.getName(),currency,JLinkLabel.LEFT);
        price = CurrencyUtil.getUserRate(currency, securityCurrency);
        // A price of exactly 1.0, or one that is zero or negative, is treated as no real price.
        // The row is left out and the row counter is not advanced.
        if (price == 1.0 || price <= 0.0f) { continue; }
        // The number of digits comes from the security's own price display setting, not from its
        // relative currency.
        altPrice = StringUtils.formatRate(price, dec, currency.getPriceDisplayDecimalPlaces(), false);
        numCurrencies++;
        
        // A price in the base currency shows as a bare number. Any other price gets its relative
        // currency's ID as a prefix: a price of 12.5 in a currency with ID XYZ shows as "XYZ:
        // 12.5".
        String relativeCurrStr = securityCurrency.equals(baseCurrency) ? "" : (securityCurrency.getIDString() + ": ");
        stockLabel = new JLinkLabel(relativeCurrStr + altPrice, currency, JLinkLabel.RIGHT);
        stockLabel.setFont(mdGUI.getFonts().mono);
        // numCurrencies starts the rows at 1 and shades odd rows, giving alternating stripes.
        if(numCurrencies%2==1) {
          nameLabel.setOpaque(true);
          nameLabel.setBackground(mdGUI.getColors().homePageAltBG);
          stockLabel.setOpaque(true);
          stockLabel.setBackground(mdGUI.getColors().homePageAltBG);
        }
        nameLabel.setDrawUnderline(false);
        stockLabel.setDrawUnderline(false);
        nameLabel.setBorder(AccountView.nameBorder);
        stockLabel.setBorder(AccountView.amountBorder);
        listPanel.add(nameLabel,
          GridC.getc().xy(0,numCurrencies).wx(1.0f).fillboth().pady(2));
        listPanel.add(stockLabel,
          GridC.getc().xy(1,numCurrencies).fillboth().pady(2));
        nameLabel.addLinkListener(this);
        stockLabel.addLinkListener(this);
      }
      // An empty result hides the panel entirely.
      if (numCurrencies > 0) {
        setVisible(true);
        validate();
      } else {
        setVisible(false);
      }
    }
    
/**
 * Here the header's EDIT_RATES key opens the securities editor rather than the currency editor.
 * Row links carry the security's CurrencyType.
 */
public void linkActivated(Object link, InputEvent evt) {
      if(link.equals(EDIT_RATES)) {
        mdGUI.editSecurities(AwtUtil.getFrame(this));
      } else if(link instanceof CurrencyType) {
        mdGUI.editCurrency((CurrencyType) link);
      } 
    }
    
/**
 * Any table change rebuilds the whole list through the refresher.
 */
public void currencyTableModified(CurrencyTable currencyTable) {
      refresh();
    }
  }

}
