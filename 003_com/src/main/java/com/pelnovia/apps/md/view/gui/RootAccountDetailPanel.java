/*
 * Builds the home screen for the root account: a scrollable area with header notices above one or
 * two columns of home page views, plus a second card holding a read-only transaction search
 * register. The constructor assembles both cards and then calls preferencesUpdated, which reads
 * view ID lists from preferences through loadViews, splits the views into left and right arrays
 * and requests a layout. Layout and refresh requests both pass through CollapsibleRefresher
 * instances and are dropped while the GUI suspends refreshes. activate and goneAway are a pair
 * that register and remove the same listeners and switch every view active or inactive. The header
 * notices (license status, rating prompt, unverified extension warnings) are rebuilt by their
 * update methods when activation, transaction, license or module events arrive.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.TransactionListener;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnSearch;
import com.zaltaria.util.StreamTable;
import com.zaltaria.util.StreamVector;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.AppEventListener;
import com.pelnovia.apps.md.controller.FeatureModule;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.ModuleListener;
import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.controller.ViewListener;
import com.pelnovia.apps.md.view.HomePageView;
import com.pelnovia.apps.md.view.ViewFactory;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegister;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegisterPrinter;
import com.pelnovia.apps.md.view.gui.txnreg.TxnRegisterType;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.CollapsibleRefresher;
import com.pelnovia.awt.GridC;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Container;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The top-level panel in the Pelnovia window, showing the current, user-configurable
 * "Home Page" views in a 2-column layout.
 */
public class RootAccountDetailPanel extends AccountDetailPanel
                                    implements PreferencesListener, ViewListener, AppEventListener, ModuleListener
{
    /**
     * Action which prints the list of transactions being displayed in search mode.
     */
    private MDAction printSearchAction;

    /** The card identifier for the main panel (home page) card. */
    private static final String MAIN_CARD_ID = "main";
    /** The card identifier for the search list card. */
    private static final String SEARCH_CARD_ID = "search";
    
    /**
     * The main card: wraps a container with headerPanel to the north and mainPanel in the center,
     * so the notices scroll together with the views.
     */
    private final JScrollPane scrollPane;
    /**
     * Holds the header notices in one GridBag column: the license panel at row 0, the rating panel
     * at row 1 and extension warnings from row 200 on, so warnings always sort below the other
     * two.
     */
    private JPanel headerPanel;
    /**
     * Rebuilt on each layout to hold leftPanel, rightPanel or both, depending on which side has
     * views.
     */
    private JPanel mainPanel;
    private JPanel leftPanel;
    private JPanel rightPanel;
    /**
     * The search card: a button row at row 0, with the search register added at row 1 the first
     * time a search runs.
     */
    private JPanel regPanel;
    
    private ViewFactory viewFactory = null;
    
    /**
     * Filled by loadViews from preferences and read by layout, refresh, activate and goneAway;
     * entries may be null and every loop skips them.
     */
    private HomePageView[] leftSideViews = new HomePageView[0];    // Default = none
    private HomePageView[] rightSideViews = new HomePageView[0];  // Default = none
    
    /**
     * The card layout used to switch between the home page and the search list.
     */
    private CardLayout cards;

    StreamTable settingsTable = null;

    /** Prints the results of the last search (nothing before the first search). */
    public void printRegister() {
        // searchReg is created lazily by updateSearch, so nothing prints until a non-blank search
        // has been entered.
        if (searchReg != null) {
            searchReg.printRegister(mdGUI.getStr("find_txn"));
        }
    }

    /** The register of the last search's results (null before the first search). */
    public TxnRegister getRegister() {
        return searchReg;
    }

    /** The root has no register to reconcile. */
    public void reconcileAccount() {
    }

    /**
     * Order matters: mainPanel, scrollPane and the card layout must exist before
     * preferencesUpdated runs at the end, because it colors those panels and loads the views into
     * them.
     */
    public RootAccountDetailPanel(AccountPanel panel) {
        super(panel);

        this.viewFactory = new ViewFactory(this.mdGUI.getMain(), this.mdGUI);
        
        this.cards = new CardLayout();
    
        // create the print search action
        this.printSearchAction = new MDAction(this.mdGUI, "report_print", null) {
            public void actionPerformed(ActionEvent evt) {
                // The menu callback is only installed by updateSearch after the register exists,
                // but this guard keeps a direct invocation from failing before the first search.
                if (searchReg == null) {
                    return;
                }
    
                // print the list
                TxnRegisterPrinter printer = new TxnRegisterPrinter(mdGUI, searchReg, mdGUI.getStr("find_txn"));
                printer.doPrintJob();
            }
        };
    
        // create "search" panel with a button to print the search results
    
        this.regPanel = new JPanel(new GridBagLayout());
        // A strut with all the horizontal weight sits in column 0, pushing the two buttons in
        // columns 1 and 2 to the right edge.
        this.regPanel.add(Box.createHorizontalStrut(12), GridC.getc(0, 0).wx(1.0f));
        
        MDAction detailedSearchAction = new MDAction(this.mdGUI, "advanced_search", null) {
            @Override
			public void actionPerformed(ActionEvent evt) {
                TxnSearchWindow findWin = new TxnSearchWindow(RootAccountDetailPanel.this.mdGUI);
                AwtUtil.setupWindow(findWin, RootAccountDetailPanel.this.thisPanel);
                findWin.setVisible(true);
            }
        };
    
        this.regPanel.add(this.mdGUI.makeButtonBarButton(detailedSearchAction), GridC.getc(1, 0)
                                                         .east().insets(4, 12, 4, 4));
        this.regPanel.add(this.mdGUI.makeButtonBarButton(this.printSearchAction), GridC.getc(2, 0)
                                                         .east().insets(4, 12, 4, 4));
    
        this.mainPanel = new JPanel();
        this.mainPanel.setOpaque(true);
        
        this.leftPanel = new JPanel(new GridBagLayout());
        this.leftPanel.setOpaque(false);
        
        this.rightPanel = new JPanel(new GridBagLayout());
        this.rightPanel.setOpaque(false);
        
        this.headerPanel = new JPanel(new GridBagLayout());
        this.headerPanel.setOpaque(false);

        JPanel containerPanel = new JPanel(new BorderLayout());
        containerPanel.add(this.headerPanel, BorderLayout.NORTH);
        containerPanel.add(this.mainPanel,   BorderLayout.CENTER);
        
        this.scrollPane = new JScrollPane(containerPanel);
        // Scrolls 10 pixels per unit step, which is smoother than the small default step for a
        // tall page of views.
        this.scrollPane.getVerticalScrollBar().setUnitIncrement(10);
        this.scrollPane.setBorder(BorderFactory.createEmptyBorder());
        
        setLayout(new BorderLayout());
        
        this.cards = new CardLayout();
        setLayout(this.cards);
        
        // The scroll pane and the search panel become two cards; updateSearch switches between
        // them by these IDs.
        add(this.scrollPane, MAIN_CARD_ID);
        add(this.regPanel, SEARCH_CARD_ID);
    
        // now show the home page
        cards.show(thisPanel, MAIN_CARD_ID);
        // Populates and lays out the views through loadViews, and applies the home page colors.
        preferencesUpdated();
    
    }

    /**
     * Rereads the view lists from preferences and queues a new layout without touching colors.
     */
    public void resetHomePageViews() {
        loadViews();
    }

    @Override
	public String getBalanceString() { return ""; }

    /**
     * Builds the left and right view arrays from three preference lists of view IDs. A missing
     * list counts as empty, and an ID for which viewForID returns null is dropped. Views listed as
     * unused are collected only so that they are not placed again below.
     */
    private void loadViews() {
        Vector unused = new Vector();
        Vector left = new Vector();
        Vector right = new Vector();
        StreamVector leftVect = this.prefs.getVectorSetting("gui.home.lefties", null);
        if(leftVect == null)
            leftVect = new StreamVector();
        StreamVector rightVect = this.prefs.getVectorSetting("gui.home.righties", null);
        if(rightVect == null)
            rightVect = new StreamVector();
        StreamVector unusedVect = this.prefs.getVectorSetting("gui.home.unused", null);
        if(unusedVect == null)
            unusedVect = new StreamVector();

        // Each stored element is turned into a string with String.valueOf, so non-string entries
        // are matched by their string form.
        for(Enumeration leftViews = leftVect.elements(); leftViews.hasMoreElements();) {
            HomePageView view = this.viewFactory.viewForID(String.valueOf(leftViews.nextElement()));
            if (view != null) {
                left.addElement(view);
            }
        }

        for(Enumeration<?> rightViews = rightVect.elements(); rightViews.hasMoreElements();) {
            HomePageView view = this.viewFactory.viewForID(String.valueOf(rightViews.nextElement()));
            if (view != null) {
                right.addElement(view);
            }
        }

        for(Enumeration<?> unusedViews = unusedVect.elements(); unusedViews.hasMoreElements();) {
            HomePageView view = this.viewFactory.viewForID(String.valueOf(unusedViews.nextElement()));
            if (view != null) {
                unused.addElement(view);
            }
        }

        // step 4: now add any views which were not seen before
        for (HomePageView view: this.viewFactory.getAllViews()) {
            // A view from the factory that is in none of the three lists (checked with contains,
            // so by equals) is new and is given a side. If right is empty and left has two or
            // more, it goes left; if left is empty and right has two or more, it goes right;
            // otherwise it goes to the shorter side, with ties going right. Example: starting from
            // 0 and 0, the first new view goes right (a tie), and the second goes left because 0 <
            // 1.
            if(left.contains(view) || right.contains(view) || unused.contains(view)) {
            } else {
                int rsz = right.size();
                int lsz = left.size();
                if(rsz <= 0 && lsz > 1) {
                    left.addElement(view);
                } else
                if(lsz <= 0 && rsz > 1) {
                    right.addElement(view);
                } else if(lsz < rsz) {
                    left.addElement(view);
                } else
                    right.addElement(view);
            }
        }

        // step 5: load views
        this.leftSideViews = new HomePageView[left.size()];
        // The vectors are copied into fresh arrays, replacing the previous views outright; the old
        // view objects are not deactivated here.
        left.copyInto(this.leftSideViews);
        this.rightSideViews = new HomePageView[right.size()];
        right.copyInto(this.rightSideViews);

        layoutViews();
    }
    
    /**
     * Runs reallyLayoutViews for requests queued by layoutViews.
     */
    private CollapsibleRefresher layouter = new CollapsibleRefresher(new Runnable() {
        @Override
		public void run() {
            reallyLayoutViews();
        }
    });
    
    void layoutViews() {
        // While refreshes are suspended the request is discarded, not deferred, so a caller must
        // request layout again afterwards.
        if (this.mdGUI.getSuspendRefreshes()) {
            return;
        }
        this.layouter.enqueueRefresh();
    }

    /**
     * Rebuilds the panel tree from the current view arrays. When one side has no views, the other
     * side alone fills mainPanel through a BorderLayout; when both have views, a 1x2 GridLayout
     * gives the two columns equal width.
     */
    private void reallyLayoutViews() {
        this.mainPanel.removeAll();
        this.leftPanel.removeAll();
        this.rightPanel.removeAll();

        if (this.leftSideViews.length <= 0) {
            this.mainPanel.setLayout(new BorderLayout());
            this.mainPanel.add(this.rightPanel, BorderLayout.CENTER);
        } else if (this.rightSideViews.length <= 0) {
            this.mainPanel.setLayout(new BorderLayout());
            this.mainPanel.add(this.leftPanel, BorderLayout.CENTER);
        } else {
            this.mainPanel.setLayout(new GridLayout(1, 2));
            this.mainPanel.add(this.leftPanel);
            this.mainPanel.add(this.rightPanel);
        }

        JComponent comp;
        int row = 0;
        for (int i = 0; i < this.leftSideViews.length; i++) {
            if (this.leftSideViews[i] != null) {
                // Each view builds its component from the current book; a view that returns null
                // takes up no row.
                comp = this.leftSideViews[i].getGUIView(this.book);

                if (comp != null) {
                    // Views stack down column 0, one row each. The insets are mirrored on the
                    // right side (20 outer, 10 inner), so the gap between the columns matches the
                    // outer margins.
                    this.leftPanel.add(comp, GridC.getc(0, row++).wx(1).fillboth()
                                                      .center().insets(11,20,11,10));
                }
            }
        }

        // A 1-pixel strut carrying all the vertical weight takes up the spare height, keeping the
        // views packed at the top instead of spread out.
        this.leftPanel.add(Box.createVerticalStrut(1), GridC.getc(0, row++).wy(1));
        row = 0;
        for (int i = 0; i < this.rightSideViews.length; i++) {
            if (this.rightSideViews[i] != null) {
                comp = this.rightSideViews[i].getGUIView(this.book);

                if (comp != null) {
                    this.rightPanel.add(comp, GridC.getc(0, row++).wx(1).fillboth()
                                                       .center().insets(11,10,11,20));
                }
            }
        }

        this.rightPanel.add(Box.createVerticalStrut(1), GridC.getc(0, row++).wy(1));

        //because our children may have changed, we've got to tell ourselves to
        //repaint so that the loading of stuff gets caught properly
        refresh();
    }

    @Override
	public void preferencesUpdated() {
        // Sets the home page colors before reloading the views, because the view set itself may
        // have changed in preferences.
        MDColors colors = this.mdGUI.getColors();
        this.mainPanel.setBackground(colors.homePageBG);
        this.mainPanel.setForeground(colors.homePageFG);
        this.scrollPane.setBackground(this.mdGUI.getColors().homePageBG);
        loadViews();
    }

    /**
     * Only refreshes the current views; their layout is left unchanged.
     */
    @Override
	public void viewListModified() {
        refresh();
    }
    
    private CollapsibleRefresher refresher = new CollapsibleRefresher(new Runnable() {
            @Override
    		public void run() {
                reallyRefresh();
            }
        });
        
        /**
         * Like layoutViews, this discards the request while refreshes are suspended; otherwise it
         * queues reallyRefresh through the refresher.
         */
        void refresh() {
            if (this.mdGUI.getSuspendRefreshes()) {
                return;
            }
            this.refresher.enqueueRefresh();
        }

    /**
     * Refreshes each view in turn, catching Throwable per view, so a failing view is logged to
     * standard error and the rest are still refreshed. Validation comes after, so the size changes
     * of all views are laid out in one pass.
     */
    void reallyRefresh() {
        for (int i = 0; i < this.leftSideViews.length; i++) {
            try {
                if (this.leftSideViews[i] != null) {
                    this.leftSideViews[i].refresh();
                }
            } catch (Throwable t) {
                System.err.println("Error refreshing summary view: " + t);
                t.printStackTrace(System.err);
            }
        }

        for (int i = 0; i < this.rightSideViews.length; i++) {
            try {
                if (this.rightSideViews[i] != null) {
                    this.rightSideViews[i].refresh();
                }
            } catch (Throwable t) {
                System.err.println("Error refreshing summary view: " + t);
                t.printStackTrace(System.err);
            }
        }

        validate();
        this.mainPanel.validate();
        this.leftPanel.validate();
        this.rightPanel.validate();
    }

    @Override
	public Account getAccount() {
        // The root panel shows the book's root account; with no book loaded it reports null.
        return this.book == null ? null : this.book.getRootAccount();
    }

    @Override
    public boolean showOnlineTxns() {
        return false;
    }

    private TxnRegister searchReg = null;
    private TxnRegisterType searchRegType = null;
    /**
     * Search filter passed to searchFromString: it accepts a transaction only if it is a
     * ParentTxn, and it reports that it does not match everything.
     */
    private TxnSearch baseSearchCriteria = new TxnSearch() {
        @Override
        public boolean matches(Txn txn) {
            return (txn instanceof ParentTxn) ? true : false;
        }
        @Override
        public boolean matchesAll() {
            return false;
        }
    };
    
    /**
     * A blank search shows the home page card and detaches the print menu action. A non-blank
     * search creates the register on first use, applies the new search and shows the search card,
     * with the menu print action pointed at printSearchAction.
     */
    @Override
    public void updateSearch(String searchText) {
        if(!StringUtils.isBlank(searchText)) {
            if (this.searchReg == null) {
                // create the search register
                this.searchRegType =
                    new TxnRegisterType(this.mdGUI) {
                        @Override
                        public boolean isEditable() {
                            return false;
                        }
                        @Override
                        public int getNumColumns() {
                            return super.getNumColumns() - 1;
                        }
                    };
                this.searchReg = new TxnRegister(this.mdGUI, this.book, this.searchRegType);
                this.searchReg.setSingleLineMode(true);
                // Selecting a transaction in the results opens it through showTxn; when several
                // are selected, only the first is used, and an empty selection is ignored.
                this.searchReg.addActionListener(new ActionListener() {
                    @Override
					public void actionPerformed(ActionEvent evt) {
                        // open the register corresponding to the transaction
                        // which was single-clicked
                        AbstractTxn[] txns = RootAccountDetailPanel.this.searchReg.getSelectedTxns();
                        if ((txns == null) || (txns.length <= 0)) {
                            return;
                        }
    
                        RootAccountDetailPanel.this.mdGUI.showTxn(txns[0]);
                    }
                });
    
                // Added once, at row 1 under the button row. It takes all spare space and spans 10
                // columns, so it stretches across the three button columns above it.
                this.regPanel.add(this.searchReg, GridC.getc(0, 1).wxy(1.0f, 1.0f).colspan(10).fillboth());
            }
            
            // Later searches reuse the same register and only replace its search criteria.
            this.searchReg.setTxnSearch(searchFromString(searchText, this.baseSearchCriteria, null));
    
            this.cards.show(this, SEARCH_CARD_ID);
            super.mainPanel.mainFrame.mainMenu.printTxnsAction.setCallback(this.printSearchAction);
            super.mainPanel.mainFrame.mainMenu.printTxnsAction.setEnabled(true);
        } else {
            this.cards.show(this, MAIN_CARD_ID);
            super.mainPanel.mainFrame.mainMenu.printTxnsAction.setCallback(null);
            super.mainPanel.mainFrame.mainMenu.printTxnsAction.setEnabled(false);
        }
    }
    
    @Override
	public void setAccount(Account acct) {
        // do nothing
    }

    /**
     * License notice bar for the header, with a text label, a purchase button, a license key
     * button and a close button. Closing only hides the bar; updateRegistrationPanel makes it
     * visible again on its next run.
     */
    private class InfoPanel extends JPanel implements ActionListener {
		private ToolbarLabel infoLabel;
		private JButton closeButton;

		InfoPanel() {
			super(new GridBagLayout());

            // A single space gives the label a nonempty text so it keeps its normal height before
            // setText is called.
            this.infoLabel = new ToolbarLabel(RootAccountDetailPanel.this.mdGUI, " ");
            setBackground(RootAccountDetailPanel.this.mdGUI.getColors().filterBarBG);
			this.infoLabel.setForegroundTextColor(RootAccountDetailPanel.this.mdGUI.getColors().filterBarFG);
			this.infoLabel.setForeground(RootAccountDetailPanel.this.mdGUI.getColors().filterBarFG);

			this.closeButton = PelnoviaLAF.makeCloseButton(RootAccountDetailPanel.this.mdGUI.getImages());

			// create a register button to buy now
			JButton purchaseButton = new JButton(new MDAction(RootAccountDetailPanel.this.mdGUI, "buy_now") {
				@Override
				public void actionPerformed(ActionEvent evt) {
					// open the direct purchase URL
					this.mdGUI.getMain().showURL(this.mdGUI.getMain().getSourceInformation().getDirectPurchaseURL());
				}
			});

			RootAccountDetailPanel.this.mdGUI.applyFilterBarProperties(purchaseButton);

			JButton enterKeyButton = new JButton(new MDAction(RootAccountDetailPanel.this.mdGUI, "enter_license_key") {
				@Override
				public void actionPerformed(ActionEvent evt) {
					new LicenseKeyWindow(this.mdGUI, AwtUtil.getFrame(RootAccountDetailPanel.this.thisPanel)).setVisible(true);
				}
			});

			RootAccountDetailPanel.this.mdGUI.applyFilterBarProperties(enterKeyButton);

			// add the label and buttons
			add(this.infoLabel, GridC.getc(0, 0).fillboth().wx(1).west()
					.insets(4, 8, 4, 16));
			// Columns 18 to 20 are far past the label's column 0. Since the label alone has
			// horizontal weight, the buttons stay packed at the right edge.
			add(purchaseButton, GridC.getc(18, 0));
			add(enterKeyButton, GridC.getc(19, 0).insets(0, 8, 0, 0));
			add(this.closeButton, GridC.getc(20, 0).insets(8, 8, 8, 8));

			// hide this panel when the close button is pressed
			this.closeButton.addActionListener(this);
		}

		@Override
		public void actionPerformed(ActionEvent evt) {
			setVisible(false);
		}

		public void setText(String newText) {
			this.infoLabel.setText(newText);
		}
	}
    
    /**
     * Header bar in the error colors, with a message label and one button for each non-null action
     * in the given list.
     */
    private class WarningPanel extends JPanel {
        private JLabel warningLabel;

        WarningPanel(List<Action> buttonActions) {
            super(new GridBagLayout());

            MDColors colors = RootAccountDetailPanel.this.mdGUI.getColors();
            setBackground(colors.errorPanelBG);
            
            warningLabel = new JLabel(" ");
            warningLabel.setForeground(colors.errorPanelFG);
            warningLabel.setBackground(colors.errorPanelBG);

            // add our panels
            add(warningLabel, GridC.getc(0, 0).fillboth().wx(1).west().insets(4, 8, 4, 16));
            
            // Buttons take columns from 20 upward, in list order; null actions take no column.
            int buttonX = 20;
            for (Action buttonAction : buttonActions) {
                if (buttonAction != null) {
                    JButton actionButton = new JButton(buttonAction);
                    actionButton.setBackground(null);
                    add(actionButton, GridC.getc(buttonX++, 0).insets(4, 8, 4, 8));
                }
            }
        }

        public void setWarningText(String newText) {
            this.warningLabel.setText(newText);
        }
    }
    
    /**
     * Warning for one unverified extension, with an uninstall action and an ignore action.
     * Uninstall failures are shown as an error message. Ignore records the extension's current
     * build under "confirmedext." plus its ID, then rebuilds all warnings, so this warning stays
     * hidden until the extension reports a different build.
     */
    private class ExtensionWarningPanel extends WarningPanel {
        private FeatureModule extension;

        ExtensionWarningPanel(final FeatureModule extension) {
            super(List.of(
                   MDAction.create(mdGUI, "unsigned_ext_uninstall", (event) -> {
                            try {
                                mdGUI.getMain().uninstallModule(extension);
                            } catch (Exception e) {
                                mdGUI.showErrorMessage(e);
                            }
                        }),
                   MDAction.create(mdGUI, "ignore",                 (event) -> {
                            prefs.setSetting("confirmedext."+extension.getIDStr(), extension.getBuild());
    
                            updateExtensionWarnings();
                        })));

            this.extension = extension;
            
            // set the warning text
            String warningMsg = mdGUI.getStr("unsigned_ext_warning_short");
            // A null extension shows "<unknown>" in place of {name} in the warning text.
            String extName = (extension == null? "<unknown>" : extension.getName());
            warningMsg = warningMsg.replace("{name}", extName);
            
            setWarningText(warningMsg);
        }

        public String getExtensionID() {
            return extension.getIDStr();
        }
    }

    /**
     * A panel that will help encourage the user to give MD a rating.
     */
    private BegForRatingPanel ratingPanel = null;

    /**
     * The rating prompt state.
     */
    private RatingInfo        ratingInfo  = null;

    /**
     * Update the state of the rating panel.
     */
    private void updateRatingPanel() {
        // Created once. Its update callback runs this method again, so changes in the rating state
        // add or remove the panel.
        if (this.ratingInfo == null) {
            this.ratingInfo = new RatingInfo(this.mdGUI.getMain()) {
                @Override
                public void ratingInfoWasUpdated() {
                    RootAccountDetailPanel.this.updateRatingPanel();
                }
            };
        }

        // When no prompt is due, any existing panel is removed and the reference cleared, so a
        // later prompt builds a new panel.
        if (!this.ratingInfo.shouldPrompt()) {
            if (this.ratingPanel != null) {
                if (this.headerPanel.isAncestorOf(this.ratingPanel)) {
                    this.headerPanel.remove(this.ratingPanel);
                }

                this.ratingPanel = null;
                this.headerPanel.getParent().validate();
            }
        } else {
            if (this.ratingPanel == null) {
                this.ratingPanel = new BegForRatingPanel(this.mdGUI, this.ratingInfo);
                // Row 1 places the rating prompt directly below the license panel at row 0.
                this.headerPanel.add(this.ratingPanel, GridC.getc(0, 1)
                                                      .fillx().wx(1.0f));
            }

            this.ratingPanel.setVisible(true);
            // Validation goes through the header's parent, because adding or removing a row
            // changes the header's height within that container.
            this.headerPanel.getParent().validate();
        }
    }

    /**
     * A panel that will help encourage the user to register Pelnovia.
     */
	private InfoPanel licensePanel = null;

	/**
	 * Update the state of the license panel.
	 */
	private void updateRegistrationPanel() {
		// The panel appears only for a limited license with a book loaded; otherwise any existing
		// panel is removed and dropped.
		boolean isLimited = this.mdGUI.getMain().isLimited();

		if (isLimited && (this.book != null)) {
			// check for a panel to display
			if (this.licensePanel == null) {
				this.licensePanel = new InfoPanel();
				this.headerPanel.add(this.licensePanel, GridC.getc(0, 0).fillx().wx(1.0f));
			}

			// update the label
			String statusStr = this.mdGUI.getStr("num_txns_left_in_demo");
			// The count is read from the book's local storage, with 0 when the key is absent.
			int numTxns = this.book.getLocalStorage().getInt("newtxncount", 0);

			// The number shown is 100 minus the stored count, clamped at zero. Example: a count of
			// 30 shows 70, and a count of 120 shows 0, not -20.
			statusStr = StringUtils.replaceAll(statusStr, "{num}",
					String.valueOf(Math.max(0, 100 - numTxns)));
			this.licensePanel.setText(statusStr);
            this.licensePanel.setVisible(true);
            this.headerPanel.getParent().validate();
		} else if (this.licensePanel != null) {
            if (this.headerPanel.isAncestorOf(this.licensePanel)) {
                this.headerPanel.remove(this.licensePanel);
            }

            this.licensePanel = null;
            this.headerPanel.getParent().validate();
		}
	}

    /**
     * List of currently open warning panels.
     */
    private List<ExtensionWarningPanel> extensionWarnings = new ArrayList<>();

    /**
     * Removes every existing warning panel, then adds one for each loaded module that is not
     * verified and whose build differs from the build stored by the ignore action. The default of
     * -999 means a module never confirmed always gets a warning.
     */
    private void updateExtensionWarnings() {
        boolean updatedWarnings = false;

        for (ExtensionWarningPanel warning : this.extensionWarnings) {
            this.headerPanel.remove(warning);
            updatedWarnings = true;
        }
        this.extensionWarnings.clear();

        // loop through all modules, looking for unsigned modules
        FeatureModule[] extensions = this.mdGUI.getMain().getLoadedModules();
        // Warnings start at row 200 and take one row each, staying below the license and rating
        // rows in the order the modules are returned.
        int warningIdx = 200;
        for (FeatureModule extension: extensions) {
            if (!extension.isVerified()) {
                int lastApprovedBuild = this.prefs.getIntSetting("confirmedext."+extension.getIDStr(), -999);
                if (lastApprovedBuild != extension.getBuild()) {
                    // present a warning panel for the unverified extension
                    ExtensionWarningPanel warning = new ExtensionWarningPanel(extension);
    
                    this.headerPanel.add(warning, GridC.getc(0, warningIdx++).fillx().wx(1.0f));
                    this.extensionWarnings.add(warning);
                    
                    updatedWarnings = true;
                }
            }
        }

        // Layout runs only when panels were removed or added. It lays out the header and then up
        // to two of its ancestors, stopping early if the parent chain ends, so the height change
        // reaches the scrolling container.
        if (updatedWarnings) {
            // present the header panel
            Container container = this.headerPanel;
            container.doLayout();
            
            for (int i=0; i<3; i++) {
                if (container == null) {
                    break;
                }
                container.doLayout();
                container = container.getParent();
            }
        }
    }

    /**
     * Must be called with a book loaded, since it registers txnListener on the book's transaction
     * set; goneAway removes the same listeners.
     */
    @Override
	public void activate() {
        // install the listeners necessary
        Main main = this.mdGUI.getMain();
        main.addViewListener(this);
        main.addViewListener(this.viewFactory);
        main.addAppEventListener(this);
        main.addModuleListener(this);


        // render all of the views
        if (SwingUtilities.isEventDispatchThread()) {
            // On the event thread the layout runs at once, so the views are in place before they
            // are activated below; from other threads it is queued.
            reallyLayoutViews();
        } else {
            layoutViews();
        }

        // Each view is activated in its own try block, so one failure is logged and does not stop
        // the rest.
        for (int i = 0; i < this.leftSideViews.length; i++) {
            try {
                if (this.leftSideViews[i] != null) {
                    this.leftSideViews[i].setActive(true);
                }
            } catch (Throwable t) {
                t.printStackTrace(System.err);
            }
        }

        for (int i = 0; i < this.rightSideViews.length; i++) {
            try {
                if (this.rightSideViews[i] != null) {
                    this.rightSideViews[i].setActive(true);
                }
            } catch (Throwable t) {
                t.printStackTrace(System.err);
            }
        }

        // clear the search box
        super.mainPanel.resetSearchField("", true);

        // listen to changes to transactions (whether an unregistered txn has
        // been entered)
        this.book.getTransactionSet().addTransactionListener(this.txnListener);

        // check for registration panel
        updateRegistrationPanel();

        // update the list of unsigned modules
        updateExtensionWarnings();

        // check for rating panel
        updateRatingPanel();
        
        // The extension warnings are rebuilt a second time here, after the rating panel update.
        updateExtensionWarnings();
    }
    
    /**
     * Only additions matter: each one can change the count read by updateRegistrationPanel. That
     * update is posted to the event thread with invokeLater because it changes Swing components.
     */
    TransactionListener txnListener = new TransactionListener() {
        @Override
		public void transactionAdded(AbstractTxn t) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
				public void run() {
                    updateRegistrationPanel();
                }
            });
        }

        @Override
		public void transactionModified(AbstractTxn t) {
        }

        @Override
		public void transactionRemoved(AbstractTxn t) {
        }
    };
    
    /**
     * The root panel always allows itself to be closed.
     */
    @Override
    public boolean goingAway() {
        return true;
    }
    
    /**
     * Undoes activate: it removes the same four listeners, deactivates each view with the same
     * per-view error handling, tells the view factory, and finally detaches txnListener from the
     * book.
     */
    @Override
    public void goneAway() {
        // remove the listeners
        Main main = this.mdGUI.getMain();
        main.removeViewListener(this);
        main.removeViewListener(this.viewFactory);
        main.removeAppEventListener(this);
        main.removeModuleListener(this);

        for (int i = 0; i < this.leftSideViews.length; i++) {
            try {
                if (this.leftSideViews[i] != null) {
                    this.leftSideViews[i].setActive(false);
                }
            } catch (Throwable t) {
                t.printStackTrace(System.err);
            }
        }

        for (int i = 0; i < this.rightSideViews.length; i++) {
            try {
                if (this.rightSideViews[i] != null) {
                    this.rightSideViews[i].setActive(false);
                }
            } catch (Throwable t) {
                t.printStackTrace(System.err);
            }
        }

        // tell the view factory things are going away
        this.viewFactory.goneAway();

        // remove the transaction listener 
        this.book.getTransactionSet().removeTransactionListener(this.txnListener);
    }

    @Override
	public void createNewTransaction() {
        // Do Nothing
    }

    /**
     * The root panel has no register of its own to select a transaction in, so it always reports
     * failure.
     */
    @Override
	public boolean setCurrentTransaction(AbstractTxn txn) {
        return false;
    }

    @Override
	public void handleEvent(String eventID) {
        // Only the license update event is handled; all other event IDs are ignored.
        if (eventID.equals("md:licenseupdated")) {
            updateRegistrationPanel();
        }
    }

    /**
     * Invoked when the list of plugins in the system has been updated.
     */
    @Override
	public void moduleListUpdated() {
        // Loading or removing a module can change which unverified modules need warnings, so the
        // whole set is rebuilt.
        updateExtensionWarnings();
    }
}
