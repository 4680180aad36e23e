/*
 * Builds a home-page panel that lists an exchange rate for each visible currency in an
 * AccountBook, sorted by name. The header is a link that opens the editor for all rates, and each
 * row links to the editor for its own currency. The outer view creates a single ViewPanel on first
 * request and passes activation, refresh and reset to it. While the panel is active it listens to
 * the book's CurrencyTable. Any table change, or a click on the 1/x link, queues a rebuild through
 * a CollapsibleRefresher that ends in reallyRefresh. The inverted-rates choice is kept in the
 * preferences, so a rebuilt panel shows rates the same way.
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

import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * A view for displaying exchange rates in the home page.
 */
public class ExchangeRateView implements HomePageView {

  private PelnoviaGUI mdGUI;
  private ViewPanel view = null;
  /**
   * Kept even when no panel exists, so a panel built later by getGUIView registers its listener at
   * once if the view was already activated.
   */
  private boolean active = false;
  private HomePageView thisView;

  public ExchangeRateView(PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
    thisView = this;
  }

  @Override
  public String getID() {return "internal.exch_rates";}

  @Override
  public String toString() {
    return mdGUI.getStr("home_exchangerates");
  }

  @Override
public JComponent getGUIView(AccountBook book) {
    // Unlocked fast path. The synchronized block checks null again, so two racing callers still
    // share one panel. The book argument is only used when the panel is first built; later calls
    // return the existing panel whatever book they pass.
    if(view!=null) { return view; }
    synchronized(this) {
      if(view==null) {
        view = new ViewPanel(book);
      }
      return view;
    }
  }

  @Override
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

  @Override
public void refresh() {
    if(view!=null) { view.refresh(); }
  }

  @Override
public synchronized void reset() {
    setActive(false);
    view = null;
  }

  private class ViewPanel extends JPanel implements JLinkListener, CurrencyListener {

    private AccountBook book;

    /**
     * Loaded from the gui.home.invert_rates preference in the constructor and written back each
     * time the 1/x link is clicked.
     */
    private boolean invertCurrencies = false;
    private static final String INVERT_CURRENCIES = "IC";
    private static final String EDIT_RATES = "ER";

    private JPanel listPanel;
    private JLinkLabel headerLabel;

    ViewPanel(AccountBook book) {
      this.book = book;
      GridBagLayout gridbag = new GridBagLayout();
      setLayout(gridbag);
      setOpaque(false);
      setBorder(PelnoviaLAF.homePageBorder);
      Font font = getFont();
      font = new Font(font.getName(), Font.BOLD, font.getSize()+2);

      invertCurrencies = mdGUI.getMain().getPreferences().getBoolSetting("gui.home.invert_rates", false);

      JPanel headerPanel = new JPanel(new GridBagLayout());
      headerPanel.setOpaque(false);

      headerLabel = new JLinkLabel(" ",EDIT_RATES,JLinkLabel.LEFT);
      JLinkLabel invertLabel = new JLinkLabel("1/x", INVERT_CURRENCIES, JLinkLabel.RIGHT);

      listPanel = new JPanel(gridbag);

      headerLabel.setFont(mdGUI.getFonts().header);
      headerLabel.setForeground(mdGUI.getColors().secondaryTextFG);

      headerLabel.addLinkListener(this);
      invertLabel.addLinkListener(this);

      add(headerPanel, GridC.getc(0,0).fillboth());

      headerPanel.add(headerLabel, GridC.getc(0,0).fillboth().insets(5,14,5,0));
      headerPanel.add(Box.createHorizontalStrut(2), GridC.getc(1,0).wx(1.0f).fillboth().insets(2,0,2,0));
      headerPanel.add(invertLabel, GridC.getc(2,0).fillboth().insets(2,0,2,14));

      add(listPanel, GridC.getc(0,1).wx(1.0f).fillboth());
      add(Box.createVerticalStrut(2), GridC.getc(0,2).wy(1.0f));
      listPanel.setOpaque(false);

      // Reads the outer view's active flag, which covers a panel created after setActive(true).
      if(active) { activate(); }
    }

    void activate() {
      book.getCurrencies().addCurrencyListener(this);
      refresh();
    }

    void deactivate() {
      book.getCurrencies().removeCurrencyListener(this);
    }

    private CollapsibleRefresher refresher =
            new CollapsibleRefresher(new Runnable() {
              @Override
              public void run() {reallyRefresh();}
            });

    void refresh() {
      // While the GUI reports refreshes suspended, the request is dropped rather than queued.
      if (mdGUI.getSuspendRefreshes()) { return; }
      refresher.enqueueRefresh();
    }

    void reallyRefresh() {
      // Clears old rows first so each rebuild starts from an empty list. If the table is missing,
      // the list stays empty and the panel's visibility is left as it was.
      listPanel.removeAll();
      CurrencyTable ct = book.getCurrencies();
      if (ct == null) {
        return;
      }
      headerLabel.setText(thisView.toString());
      char dec = mdGUI.getMain().getPreferences().getDecimalChar();
      ArrayList<CurrencyType> currencies=new ArrayList<CurrencyType>(book.getCurrencies().getAllCurrencies());
      CurrencyType baseType=ct.getBaseType();
      double rate;
      JLinkLabel nameLabel, rateLabel;
      String rateStr;
      CurrencyType relativeCurrency, displayCurr;
      double baseRate;
      int numCurrencies = 0;
      Collections.sort(currencies,CurrencyUtil.CURRENCY_NAME_COMPARATOR);
      for(CurrencyType currency : currencies) {
        // Only currencies of Type.CURRENCY that are not marked hidden get a row, in the name order
        // set by the sort above.
        if (currency.getHideInUI() ||
            currency.getCurrencyType()!=CurrencyType.Type.CURRENCY) {
          continue;
        }
        nameLabel = new JLinkLabel(currency.getName(), currency, JLinkLabel.LEFT);
        // find the base rate
        relativeCurrency=currency.getRelativeCurrency();
        displayCurr=currency;
        rate=currency.getRate(relativeCurrency);
        baseRate=currency.getRate(baseType);
        // certain const currencies need to be skipped
        // such as parent types of security subtypes
        // where the defined rate is just 1.
        if(rate==1.0 && baseRate==1.0) { continue; }
        // Inverting replaces both figures with their reciprocals and labels them against the
        // relative and base currencies. A zero rate is first replaced by 0.0000001, so 1/x gives
        // 10,000,000 instead of infinity. For example, a rate of 0.5 becomes 2.0.
        if(invertCurrencies) {
          if(rate==0.0) { rate = 0.0000001; }
          rate=1.0/rate;
          if(baseRate==0.0) { baseRate = 0.0000001; }
          baseRate=1.0/baseRate;
          displayCurr=relativeCurrency;
          relativeCurrency=baseType;
        }
        // Counted only after the skips, so numCurrencies is both the grid row (the first row is 1)
        // and the stripe counter: odd rows get the alternate background.
        numCurrencies++;
        rateStr=displayCurr.formatRate(baseRate, dec, null, false);
        // When the two rates differ, the row shows the relative rate with that currency's ID in
        // parentheses before the base rate, e.g. "(0.5 XYZ)  0.8". When they are equal, only one
        // figure appears.
        if(rate!=baseRate) {
          rateStr="("+displayCurr.formatRate(rate, dec, null, false)+" "+relativeCurrency.getIDString()+")  "+rateStr;
        }
        rateLabel = new JLinkLabel(rateStr,currency,JLinkLabel.RIGHT);
        rateLabel.setFont(mdGUI.getFonts().mono);
        if(numCurrencies%2==1) {
          nameLabel.setOpaque(true);
          nameLabel.setBackground(mdGUI.getColors().homePageAltBG);
          rateLabel.setOpaque(true);
          rateLabel.setBackground(mdGUI.getColors().homePageAltBG);
        }
        nameLabel.setDrawUnderline(false);
        rateLabel.setDrawUnderline(false);
        nameLabel.setBorder(AccountView.nameBorder);
        rateLabel.setBorder(AccountView.amountBorder);
        listPanel.add(nameLabel,
                      GridC.getc().xy(0,numCurrencies).wx(1.0f).fillboth().pady(2));
        listPanel.add(rateLabel,
                      GridC.getc().xy(1,numCurrencies).fillboth().pady(2));
        nameLabel.addLinkListener(this);
        rateLabel.addLinkListener(this);
      }
      // Hides the whole panel when no currency qualified.
      if (numCurrencies > 0) {
        setVisible(true);
        validate();
      } else {
        setVisible(false);
      }
    }

    /**
     * Links carry either the header and 1/x action keys or a row's CurrencyType, so this one
     * listener handles every click.
     */
    public void linkActivated(Object link, InputEvent evt) {
      if(link.equals(INVERT_CURRENCIES)) {
        invertCurrencies = !invertCurrencies;
        mdGUI.getMain().getPreferences().setSetting("gui.home.invert_rates", invertCurrencies);
        refresh();
      } else if(link.equals(EDIT_RATES)) {
        mdGUI.editCurrencies(AwtUtil.getFrame(this));
      } else if(link instanceof CurrencyType) {
        mdGUI.editCurrency((CurrencyType) link);
      }
    }

    /**
     * Called only while registered, that is between activate and deactivate.
     */
    public void currencyTableModified(CurrencyTable currencyTable) {
      refresh();
    }
  }
}
