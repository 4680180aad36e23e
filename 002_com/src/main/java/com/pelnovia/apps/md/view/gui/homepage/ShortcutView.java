/*
 * Builds a home-page panel of links to the account book's memorized reports: graph reports first,
 * then text reports, each group in name order. getGUIView creates one ViewPanel lazily, and
 * setActive, refresh and reset are passed on to it. reset drops the panel, so the next getGUIView
 * builds a new one. While the panel is active it listens to the book's accounts and rebuilds
 * itself only when the root account is modified. Each rebuild goes through a CollapsibleRefresher
 * and is skipped while the GUI suspends refreshes.
 */
package com.pelnovia.apps.md.view.gui.homepage;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountListener;
import com.zaltaria.pelnovia.model.ReportSpec;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.URLUtil;
import com.pelnovia.apps.md.view.HomePageView;
import com.pelnovia.apps.md.view.gui.MDImages;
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
import javax.swing.SwingConstants;

public class ShortcutView implements HomePageView {
  /** The unique ID of this view */
  public static final String ID = "internal.shortcuts";

  protected PelnoviaGUI mdGUI;

  // THE VIEW PANEL
  private ViewPanel view = null;
  /**
   * Records whether the home page wants this view live, so that a panel created later by
   * getGUIView can be activated at once.
   */
  private boolean active = false;

  private ShortcutView thisView;

  private char dec = '.';

  /** Creates a new instance of ShortcutView */
  public ShortcutView(PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
    thisView = this;
  }

  public String getID() {
    return ID;
  }

  /** Returns the localized name of this view */
  public String toString() {
    return mdGUI.getStr("shortcuts");
  }
  
  /**
   * The unsynchronized check returns an existing panel quickly, and the check inside the lock
   * makes sure only one ViewPanel is built. A panel created while active is activated straight
   * away, which registers its listener and fills it with links.
   */
  public JComponent getGUIView(AccountBook book) {
    if(view != null) {
      return view;
    } else {
      synchronized(this) {
        if(view == null) {
          view = new ViewPanel(book);
          if(active) {
            view.activate();
          }
        }
        return view;
      }
    }
  }
  
  /**
   * Acts only on a real change of state, so a second setActive(true) does not register the
   * listener again. With no panel yet, only the flag is updated.
   */
  public void setActive(boolean act) {
    if(active != act) {
      if(act) {
        if(view != null) {
          view.activate();
        }
      } else {
        if(view != null) {
          view.deactivate();
        }
      }
    }
    active = act;
  }

  public void refresh() {
    if(view != null) {
      view.refresh();
    }
  }

  /**
   * Deactivates first so that the old panel removes its account listener before it is dropped and
   * a fresh one can be built.
   */
  public synchronized void reset() {
    setActive(false);
    view = null;
  }

  // **********************************************************************************

  private class ViewPanel extends JPanel implements AccountListener {

    private AccountBook book;

    ViewPanel(AccountBook book) {
      this.book = book;
      setLayout(new GridBagLayout());
      // we need transparent
      setOpaque(false);
    }

    /**
     * The listener is added before the first refresh, so a change to the root account during the
     * rebuild still triggers another refresh.
     */
    void activate() {
      book.addAccountListener(this);
      refresh();
    }

     void deactivate() {
      book.removeAccountListener(this);
    }

    /**
     * Each overload puts one label in column 0 at row y. The y++ here changes only the local copy,
     * so callers must advance their own row counter, as reallyRefresh does with y++ in its call.
     */
    private void addLink(String name, Icon icon, String link, JLinkListener ll, int y) {
      JLinkLabel label = new JLinkLabel(name, icon, link, SwingConstants.LEFT);
      label.addLinkListener(ll);
      label.setDrawUnderline(false);
      label.setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));
      add(label, GridC.getc().xy(0, y++).west().insets(2, 0, 2, 2));
    }

    private void addLink(String name, Icon icon, ReportSpec link, JLinkListener ll, int y) {
      JLinkLabel label = new JLinkLabel(name, icon, link, SwingConstants.LEFT);
      label.addLinkListener(ll);
      label.setDrawUnderline(false);
      label.setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));
      add(label, GridC.getc().xy(0, y++).west().insets(2, 0, 2, 2));
    }

    private void addLink(String name, String link, JLinkListener ll, int y) {
      JLinkLabel label = new JLinkLabel(name, link, SwingConstants.LEFT);
      label.addLinkListener(ll);
      label.setDrawUnderline(false);
      label.setBorder(BorderFactory.createEmptyBorder(3, 6, 3, 6));
      add(label, GridC.getc().xy(0, y++).west().insets(2, 0, 2, 2));
    }

    /**
     * Every queued refresh ends in reallyRefresh. The CollapsibleRefresher is what lets several
     * refresh requests be collapsed into one.
     */
    private CollapsibleRefresher refresher = new CollapsibleRefresher(new Runnable(){
			public void run() {
				reallyRefresh();
			}
    });

    /**
     * While the GUI suspends refreshes the request is dropped, not deferred, so nothing is rebuilt
     * for this call.
     */
    void refresh() {
      if(mdGUI.getSuspendRefreshes())
        return;
      refresher.enqueueRefresh();
    }

    /**
     * Clears every child and rebuilds the whole list. The header goes in first but stays hidden
     * until at least one report link has been added.
     */
    void reallyRefresh() {
      removeAll();
      int y = 0;
      Main mainObj = mdGUI.getMain();
      // add a "Shortcuts" header
      String headerLinkURI = URLUtil.getPelnoviaURL("showgraphs");
      JLinkLabel header=new JLinkLabel(mdGUI.getStr("shortcuts"), headerLinkURI, SwingConstants.LEFT);
      header.setFont(mdGUI.getFonts().header);
      header.setForeground(mdGUI.getColors().headerFG);
      header.addLinkListener(mdGUI.getMain());
      add(header, GridC.getc(0,0).west());
      header.setVisible(false);

      Icon graphIcon = mdGUI.getImages().getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/glyph_graphs.png", MDImages.GRAPH_ICON_TINT);
      boolean somethingAdded = false;
      // The list is sorted in place by name, so both loops below visit the reports in alphabetical
      // order.
      List<ReportSpec> allReports = book.getMemorizedItems().getAllMemorizedItems();
      Collections.sort(allReports,
    		  new Comparator<ReportSpec>() {
				@Override
				public int compare(ReportSpec o1, ReportSpec o2) {
					return o1.getName().compareTo(o2.getName());
				}
    	  });
      // This first pass adds graph reports only. A 10-pixel strut goes in before the first graph
      // link.
      for(ReportSpec report: allReports) {
    	if(report.getReportGenerator().getReportType()!= ReportSpec.Type.GRAPH) continue;
        if (!somethingAdded) {
          add(Box.createVerticalStrut(10), GridC.getc().xy(0, y++).west());
        }
        somethingAdded = true;
        addLink(report.getName(), graphIcon, report, mainObj, y++);
      }
      Icon reportIcon = mdGUI.getImages().getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/glyph_reports.png", MDImages.REPORT_ICON_TINT);
      boolean addedReport = false;
      for(ReportSpec report:allReports) {
    	if(report.getReportGenerator().getReportType()!= ReportSpec.Type.TEXT) continue;

        // The strut is added only if neither loop has added a link yet, so a single strut
        // separates the header from the whole list.
        if (!addedReport&&!somethingAdded) {
          add(Box.createVerticalStrut(10), GridC.getc().xy(0, y++).west());
        }
        // The chained assignment sets both flags, which keeps the following text reports from
        // adding another strut.
        addedReport=somethingAdded=true;
        addLink(report.getName(), reportIcon, report, mainObj, y++);
      }
      // addedReport is only set together with somethingAdded, so this test is true exactly when
      // any link was added. Only then are the header and border shown, and a weighted strut in
      // column 10 takes up the spare space.
      if(addedReport||somethingAdded) {
        header.setVisible(true);
        add(Box.createVerticalStrut(2), GridC.getc().xy(10, y++).wxy(1, 1));
        this.setBorder(BorderFactory.createCompoundBorder(PelnoviaLAF.homePageBorder, BorderFactory.createEmptyBorder(0, 10, 0, 10)));
      }
    }

    // ******** AccountListener Interface Methods ******** //

    public void accountModified(Account acct) {
      // Changes to accounts other than the root are ignored, and the other listener callbacks do
      // nothing.
      if(acct == book.getRootAccount()) {
        refresh();
      }
    }

    public void accountBalanceChanged(Account acct) { }

    public void accountDeleted(Account pacct, Account cacct) { }

    public void accountAdded(Account pacct, Account nacct) { }
  }

}
