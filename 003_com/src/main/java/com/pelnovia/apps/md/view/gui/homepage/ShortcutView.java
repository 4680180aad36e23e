/*
 * Shows a home-page panel of links to the book's memorized graphs and then to its memorized text
 * reports, each group in name order. The outer class builds one panel on first request and keeps
 * an active flag. Activating the panel registers it as an account listener and queues a refresh,
 * and deactivating it removes the listener. Each refresh rebuilds every component, and the header
 * and border appear only when at least one link was added.
 */
package com.pelnovia.apps.md.view.gui.homepage;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountListener;
import com.zaltaria.pelnovia.model.ReportSpec;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.URLUtil;
import com.pelnovia.apps.md.view.HomePageView;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.awt.CollapsibleRefresher;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JLinkLabel;
import com.pelnovia.awt.JLinkListener;

import java.awt.GridBagLayout;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class ShortcutView implements HomePageView {
  
  /**
   * Identifier that getID returns for this home-page view.
   */
  public static final String ID = "internal.shortcuts";
  protected PelnoviaGUI mdGUI;
  
  private ViewPanel     view   = null;
  /**
   * Kept even while no panel exists, so that getGUIView can activate a panel created after
   * setActive(true).
   */
  private boolean       active = false;
  private ShortcutView  thisView;
  private char dec;

  public ShortcutView(PelnoviaGUI mdGUI) {
    dec = '.';
    this.mdGUI = mdGUI;
    this.thisView = this;
  }
  
  public String getID() {
    return ID;
  }
  
  public String toString() {
    return mdGUI.getStr("shortcuts"); //$NON-NLS-1$
  }

  /**
   * Returns the cached panel without locking when one exists. Otherwise it builds the panel inside
   * the lock and checks for null again, so two callers that both reach the lock share one panel. A
   * panel built while active is activated at once, which registers its listener and queues a
   * refresh.
   */
  @Override
  public JComponent getGUIView(AccountBook book) {
    if (view != null)
      return view;
    synchronized (this) {
      if (view == null) {
        view = new ViewPanel(book);
        if (active)
          view.activate();
      }
      return view;
    }
  }
  
  /**
   * Calls activate or deactivate only when the flag changes and a panel exists, so repeated calls
   * do not register the panel as a listener twice. The flag is stored either way.
   */
  public void setActive(boolean active) {
    if (this.active != active) {
      if (active) {
        if (view != null) {
          view.activate();
        }
      } else {
        if (view != null) {
          view.deactivate();
        }
      }
    }
    this.active = active;
  }

  @Override
  public void refresh() {
    if (view != null)
      view.refresh();
  }
  
  /**
   * Deactivates before dropping the panel so that the old panel's account listener is removed. The
   * next getGUIView call then builds a new panel for whatever book it is given.
   */
  @Override
  public synchronized void reset() {
    setActive(false);
    view=null;
  }
  
  /**
   * Panel that holds the links and listens to account changes on its book while active.
   */
  private class ViewPanel extends JPanel implements AccountListener {
    
    private AccountBook book;
    
    ViewPanel(AccountBook book) {
      this.book = book;
      setLayout(new GridBagLayout());
      setOpaque(false);
    }
    
    void activate() {
      book.addAccountListener(this);
      refresh();
    }

    void deactivate() {
      book.removeAccountListener(this);
    }
    
    /**
     * Adds a left-aligned link label in column 0 at row y, with no underline and padding of 3 px
     * top and bottom and 6 px left and right.
     */
    private void addLink(String label, Icon icon, String str, JLinkListener listener, int y) {
      JLinkLabel li = new JLinkLabel(label, icon, str, JLinkLabel.LEFT);
      li.addLinkListener(listener);
      li.setDrawUnderline(false);
      li.setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));
      add(li, GridC.getc().xy(0,y++).west().insets(2, 0, 2, 2));
    }
    
    private void addLink(String label, Icon icon, ReportSpec data, JLinkListener listener, int y) {
      JLinkLabel li = new JLinkLabel(label, icon, data, JLinkLabel.LEFT);
      li.addLinkListener(listener);
      li.setDrawUnderline(false);
      li.setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));
      add(li, GridC.getc().xy(0,y++).west().insets(2, 0, 2, 2));
    }
    
    private void addLink(String label, String str, JLinkListener listener, int y) {
      JLinkLabel li = new JLinkLabel(label, str, JLinkLabel.LEFT);
      li.addLinkListener(listener);
      li.setDrawUnderline(false);
      li.setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));
      add(li, GridC.getc().xy(0,y++).west().insets(2, 0, 2, 2));
    }
    
    /**
     * Refresh requests go through this refresher, which calls reallyRefresh.
     */
    private CollapsibleRefresher refresher = new CollapsibleRefresher(new Runnable() {
      public void run() {reallyRefresh();}});
    
    void refresh() {
      // While the GUI suspends refreshes, the request is dropped rather than queued.
      if(mdGUI.getSuspendRefreshes()) return;
      refresher.enqueueRefresh();
    }
    
    void reallyRefresh() {
      // Clears every child first so that links from the previous pass do not pile up.
      removeAll();
      int y = 0;
      Main mainObj = mdGUI.getMain();
      String headerURL = URLUtil.getPelnoviaURL("showgraphs"); //$NON-NLS-1$
      JLinkLabel headerLabel = new JLinkLabel(mdGUI.getStr("shortcuts"), headerURL, JLinkLabel.LEFT); //$NON-NLS-1$
      headerLabel.setFont(mdGUI.getFonts().header);
      headerLabel.setForeground(mdGUI.getColors().headerFG);
      headerLabel.addLinkListener(mdGUI.getMain());
      add(headerLabel, GridC.getc(0,0).west());
      // Stays hidden until at least one graph or report link has been added.
      headerLabel.setVisible(false);
      // add our list
      Icon graphIcon = mdGUI.getImages().getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/glyph_graphs.png", mdGUI.getColors().graphIconTint);
      boolean includedGraphHeader = false;
      List<ReportSpec> memReports = book.getMemorizedItems().getAllMemorizedItems();
      // Sorted by name once, so both loops below list their items in alphabetical order.
      Collections.sort(memReports, new Comparator<ReportSpec>() {
        public int compare(ReportSpec o1, ReportSpec o2) {
          return o1.getName().compareTo(o2.getName());
        }});
      for (ReportSpec graphInfo : memReports) {
        // First pass takes only graph-type reports.
        if (graphInfo.getReportGenerator().getReportType() != ReportSpec.Type.GRAPH) {
          continue;
        }
        // Only the first graph link gets a 10 px strut above it.
        if (!includedGraphHeader) {
          add(Box.createVerticalStrut(10), GridC.getc().xy(0,y++).west());
        }
        includedGraphHeader = true;
        addLink(graphInfo.getName(), graphIcon, graphInfo, mainObj, y++);
      }
      // reports
      Icon reportIcon = mdGUI.getImages().getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/glyph_reports.png", mdGUI.getColors().reportIconTint);
      boolean includedReportsHeader = false;
      for (ReportSpec reportInfo : memReports) {
        if (reportInfo.getReportGenerator().getReportType() != ReportSpec.Type.TEXT) {
          continue;
        }
        // The report section gets its own 10 px gap only when no graph link has already added one,
        // so at most one gap appears.
        if (!includedReportsHeader && !includedGraphHeader) {
          add(Box.createVerticalStrut(10), GridC.getc().xy(0, y++).west());
        }
        includedReportsHeader = true;
        addLink(reportInfo.getName(), reportIcon, reportInfo, mainObj, y++);
      }
      // The last strut carries weights of 1.0 and absorbs the leftover space, which keeps the
      // links packed together.
      if(includedReportsHeader||includedGraphHeader) {
        headerLabel.setVisible(true);
        add(Box.createVerticalStrut(2), GridC.getc().xy(10,y++).wxy(1.0f, 1.0f));
        setBorder(PelnoviaLAF.homePageBorder);
      }
    }
    
    /**
     * Only a change to the book's root account triggers a rebuild. Balance, delete and add events
     * are ignored.
     */
    public void accountModified(Account acct) {
      if (acct==book.getRootAccount()) {
        refresh();
      }
    }
    public void accountBalanceChanged(Account acct) {
    }
    public void accountDeleted(Account pacct, Account acct) {
    }
    public void accountAdded(Account parent, Account acct) {
    }
  }
}
