/*
 * Shows a home page panel that lists each visible currency with its user rate, optionally
 * inverted, as clickable labels. The outer view builds one ViewPanel lazily in getGUIView and
 * forwards setActive, refresh and reset to it; an active panel is subscribed to the book's
 * currency table. Currency table events, the invert toggle and outer refreshes all go through
 * refresh, which skips work while GUI refreshes are suspended and otherwise has the refresher run
 * reallyRefresh to rebuild the rows. Clicking the header edits all rates, clicking a row edits
 * that currency, and clicking "1/x" flips and saves the inversion preference.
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

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class ExchangeRateView implements HomePageView {
  
  private PelnoviaGUI mdGUI;
  /**
   * Null until getGUIView first runs, and again after reset.
   */
  private ViewPanel view = null;
  /**
   * Kept even when no panel exists, so a panel built later can read it in its constructor and
   * activate itself.
   */
  private boolean active = false;
  /**
   * Used by the inner panel to set the header text from this view's toString.
   */
  private HomePageView thisView;
  
  /** Creates new ExchangeRateView */
  public ExchangeRateView(PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
    thisView = this;
  }

  public String getID() {
    return "internal.exch_rates";
  }
  
  /** Returns the name of this view */
  public String toString() {
    return mdGUI.getStr("home_exchangerates");
  }
  
  /** Returns the GUI component of this view */
  public JComponent getGUIView(AccountBook book) {
    // The fast path returns the existing panel without locking; the check is repeated under the
    // lock so two callers cannot both build one. A book passed after the panel exists is ignored.
    if (view!=null)
      return view;
    
    synchronized(this) {
      if (view==null) {
        view = new ViewPanel(book);
      }
      return view;
    }
  }
  
  /** This view can override this method to do something useful
      when it is made active */
  public void setActive(boolean active) {
    // Before the panel exists only the flag is stored; afterwards the panel subscribes or
    // unsubscribes its currency listener.
    this.active = active;
    if (view!=null) {
      if (active)
        view.activate();
      else
        view.deactivate();
    }
  }

  /** This method can be overridden to do something useful when the view
      is refreshed */
  public void refresh() {
    if (view!=null)
      view.refresh();
  }
    
  /** This method ensures that everything is drawn fresh if the gui needs to
      be reset for some reason */
  public synchronized void reset() {
    // Deactivating first removes the panel's currency listener, so the discarded panel stops
    // receiving table events; the next getGUIView builds a new one.
    setActive(false);
    view = null;
  }
  
  private class ViewPanel extends JPanel implements JLinkListener, CurrencyListener {
    private AccountBook book;
    /**
     * Loaded from the "gui.home.invert_rates" preference at construction and written back on each
     * toggle.
     */
    private boolean invertCurrencies = false;
    
    /**
     * Link identifiers carried by the "1/x" and header labels; linkActivated compares against them
     * to pick the action.
     */
    private static final String INVERT_CURRENCIES = "IC";
    private static final String EDIT_RATES = "ER";
    
    private JPanel listPanel;
    private JLinkLabel headerLabel;
    
    ViewPanel(AccountBook book) {
      this.book = book;
        
      GridBagLayout gridbag = new GridBagLayout();
      setLayout(gridbag);
      setOpaque(false);
      setBorder(BorderFactory.createCompoundBorder(PelnoviaLAF.homePageBorder,
                                                   BorderFactory.createEmptyBorder(0,10,0,10)));
      
      Font font = getFont();
      font = new Font(font.getName(), Font.BOLD, font.getSize()+2);
      
      invertCurrencies = mdGUI.getMain().getPreferences().getBoolSetting("gui.home.invert_rates", false);
      JPanel headerPanel = new JPanel(new GridBagLayout());
      headerPanel.setOpaque(false);
      // Starts blank; reallyRefresh sets it to the view's name.
      headerLabel = new JLinkLabel(" ", EDIT_RATES, SwingConstants.LEFT);
      JLinkLabel invertLabel = new JLinkLabel("1/x", INVERT_CURRENCIES, SwingConstants.RIGHT);
      listPanel = new JPanel(gridbag);
      
      headerLabel.setFont(mdGUI.getFonts().header);
      headerLabel.setForeground(mdGUI.getColors().secondaryTextFG);
      
      headerLabel.addLinkListener(this);
      invertLabel.addLinkListener(this);
      
      add(headerPanel, AwtUtil.getConstraints(0,0,0,0,1,1,true,true));
      headerPanel.add(headerLabel, GridC.getc(0,0).fillboth().insets(5,8,5,0));
      headerPanel.add(Box.createHorizontalStrut(2),
                      AwtUtil.getConstraints(1,0,1,0,1,1,true,true,2,0,2,0));
      headerPanel.add(invertLabel,
                      AwtUtil.getConstraints(2,0,0,0,1,1,true,true,2,0,2,0));
        
      add(listPanel, AwtUtil.getConstraints(0,1,1,0,1,1,true,true));
      add(Box.createVerticalStrut(2), AwtUtil.getConstraints(0,2,0,1,1,1,false,false));
      listPanel.setOpaque(false);
      
      // A panel built while the view is already active subscribes and fills itself at once, since
      // setActive had no panel to forward to.
      if (active)
        activate();
    }
    
    void activate() {
      book.getCurrencies().addCurrencyListener(this);
      // Refreshes right after subscribing so the rates already in the table show without waiting
      // for an event.
      refresh();
    }
    
    void deactivate() {
      book.getCurrencies().removeCurrencyListener(this);
    }

    private CollapsibleRefresher refresher = new CollapsibleRefresher(new Runnable(){
        public void run() {
            reallyRefresh();
        }
    });
    
    void refresh() {
      // Requests are dropped while GUI refreshes are suspended; nothing is kept to run later.
      if(mdGUI.getSuspendRefreshes()) {
          return;
      }
      refresher.enqueueRefresh();
    }

    void reallyRefresh(){
      // Rows are cleared before the null check, so a missing currency table leaves an empty list.
      listPanel.removeAll();

      CurrencyTable ct = book.getCurrencies();
      if (ct==null)
        return;

      headerLabel.setText(thisView.toString());

      char dec = mdGUI.getMain().getPreferences().getDecimalChar();

      ArrayList<CurrencyType> currencies = new ArrayList<CurrencyType>(book.getCurrencies().getAllCurrencies());
      ct.getBaseType();
      int numCurrencies = 0;
      // Sorting a copy by name leaves the table's own collection untouched and gives a stable row
      // order.
      Collections.sort(currencies, CurrencyUtil.CURRENCY_NAME_COMPARATOR);
      for (CurrencyType currency : currencies) {
          // Hidden entries and entries whose type is not CURRENCY get no row.
          if (currency.getHideInUI() || currency.getCurrencyType() != CurrencyType.Type.CURRENCY) {
              continue;
          }
          JLinkLabel nameLabel = new JLinkLabel(currency.getName(), currency, SwingConstants.LEFT);
          double rate = currency.getUserRate();
          // A rate of exactly 1 is skipped, so any currency at par gets no row.
          if (rate==1) {
              continue;
          }
          if (invertCurrencies) {
              // A zero rate becomes 0.0000001 to avoid dividing by zero, which inverts to
              // 10,000,000; a rate of 0.8 inverts to 1.25.
              if (rate==0) {
                  rate = .0000001;
              }
              rate = 1/rate;
          }
          // The counter rises before the row is added, so rows start at grid y 1, and every second
          // row (2, 4, ...) gets the alternate background.
          numCurrencies++;
          // Both labels carry the CurrencyType as their link object, so a click on either reaches
          // the CurrencyType branch of linkActivated.
          JLinkLabel rateLabel = new JLinkLabel(
              StringUtils.formatShortRate(rate, dec),
              currency, SwingConstants.RIGHT);
          rateLabel.setFont(mdGUI.getFonts().mono);
          
          if (numCurrencies % 2 == 0){
            nameLabel.setOpaque(true);
            nameLabel.setBackground(mdGUI.getColors().homePageAltBG);
            
            rateLabel.setOpaque(true);
            rateLabel.setBackground(mdGUI.getColors().homePageAltBG);
          }
          
          nameLabel.setDrawUnderline(false);
          rateLabel.setDrawUnderline(false);
          nameLabel.setBorder(AccountView.nameBorder);
          rateLabel.setBorder(AccountView.amountBorder);
          listPanel.add(nameLabel, GridC.getc().xy(0,numCurrencies).wx(1).fillboth().pady(2));
          listPanel.add(rateLabel, GridC.getc().xy(1,numCurrencies).fillboth().pady(2));
          
          nameLabel.addLinkListener(this);
          rateLabel.addLinkListener(this);
      }
      
      // The whole panel hides when no currency qualifies and shows again with a revalidated layout
      // once one does.
      if (numCurrencies>0) {
        setVisible(true);
        validate();
      } else {
        setVisible(false);
      }
    }

    public void linkActivated(Object link, InputEvent evt) {
      // The string links are checked before the CurrencyType case; the toggle flips the field,
      // saves the preference and refreshes.
      if (link.equals(INVERT_CURRENCIES)) {
        invertCurrencies = !invertCurrencies;
        mdGUI.getMain().getPreferences().setSetting("gui.home.invert_rates", invertCurrencies);
        refresh();
      } else if (link.equals(EDIT_RATES)) {
        mdGUI.editCurrencies(AwtUtil.getFrame(this));
      } else if (link instanceof CurrencyType) {
        mdGUI.editCurrency((CurrencyType)link);
      }
    }

    public void currencyTableModified(CurrencyTable table) {
      refresh();
    }
  }
}
