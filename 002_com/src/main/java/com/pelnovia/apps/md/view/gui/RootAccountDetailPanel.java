/*
 * Home page panel for the root account, showing configurable home page views in one or two columns
 * and switching to a read-only transaction search register when a search string is entered. View
 * IDs come from three preference lists and are turned into views by a private ViewFactory; any
 * view missing from every list is added to a column, and layout and refresh requests go through
 * CollapsibleRefresher queues. A CardLayout flips between the scrollable main card and the search
 * card. A header above the views can show a demo license banner and a rating prompt. activate adds
 * view, app event and transaction listeners, and goneAway removes the same ones.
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
import com.pelnovia.apps.md.controller.AppSource;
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
import java.awt.Color;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/** The home page panel shown for the root account */
public class RootAccountDetailPanel
		extends AccountDetailPanel
		implements PreferencesListener, ViewListener, AppEventListener
{

	/**
	 * Prints the search register; while the search card is showing, updateSearch installs it as
	 * the main menu's print-transactions callback.
	 */
	private MDAction printSearchAction;

	/**
	 * Card names passed to add() and cards.show(); each name must match between the two calls.
	 */
	private static final String MAIN_CARD_ID = "main";
	private static final String SEARCH_CARD_ID = "search";

	// this viewFactory is only used here, and isn't shared with the
	//  account detail panels
	private ViewFactory viewFactory = null;

	private JPanel headerPanel;
	private JPanel mainPanel; // this is the panel embedded in the scrollpane
	private JPanel leftPanel;
	private JPanel rightPanel;
	private JPanel regPanel;

	/**
	 * Both arrays start empty so that refresh, activate and goneAway loop zero times until
	 * loadViews fills them.
	 */
	private HomePageView leftSideViews[] = new HomePageView[0];
	private HomePageView rightSideViews[] = new HomePageView[0];

	private CardLayout cards;

	StreamTable settingsTable = null;

	public RootAccountDetailPanel(AccountPanel panel) {
		super(panel);

		// Built per panel, so goneAway also calls viewFactory.goneAway() and removes it as a view
		// listener.
		viewFactory = new ViewFactory(mdGUI.getMain(), mdGUI);

		cards = new CardLayout();

		// searchReg is created lazily by the first non-blank updateSearch, so printing before any
		// search does nothing.
		printSearchAction = new MDAction(mdGUI, "report_print", null) {
			public void actionPerformed(ActionEvent evt) {
				if(searchReg == null) {
          return;
        }
				TxnRegisterPrinter printj = new TxnRegisterPrinter(mdGUI, searchReg, mdGUI.getStr("find_txn"));
				printj.doPrintJob();
			}
		};

		// create the register view
		regPanel = new JPanel(new GridBagLayout());
		// A weighted strut in column 0 takes the spare width and pushes the two buttons to the
		// right; row 1 is left for the search register.
		regPanel.add(Box.createHorizontalStrut(12), GridC.getc(0,0).wx(1));
		MDAction detailedSearchAction = new MDAction(
			mdGUI, "advanced_search", null) {
				public void actionPerformed(ActionEvent evt) {
					TxnSearchWindow findWin = new TxnSearchWindow(mdGUI);
					AwtUtil.setupWindow(findWin, thisPanel);
					findWin.setVisible(true);
				}
			};
		regPanel.add(mdGUI.makeButtonBarButton(detailedSearchAction),
								 GridC.getc(1, 0).east().insets(4, 12, 4, 4));
		regPanel.add(mdGUI.makeButtonBarButton(printSearchAction),
								 GridC.getc(2, 0).east().insets(4, 12, 4, 4));

		// create all the placeholder panels of the gui...
		mainPanel = new JPanel();
		mainPanel.setOpaque(true);

		leftPanel = new JPanel(new GridBagLayout());
		leftPanel.setOpaque(false);

		rightPanel = new JPanel(new GridBagLayout());
		rightPanel.setOpaque(false);

		headerPanel = new JPanel(new GridBagLayout());
		headerPanel.setOpaque(false);

		// the header panel (license and rating prompts) sits above the main panel
		JPanel containerPanel = new JPanel(new BorderLayout());

		containerPanel.add(headerPanel, BorderLayout.NORTH);
		containerPanel.add(mainPanel, BorderLayout.CENTER);

		JScrollPane scrollPane = new JScrollPane(containerPanel);

		scrollPane.getVerticalScrollBar().setUnitIncrement(10);

		scrollPane.setBackground(Color.white);

		// now lay out the panels
		setLayout(new BorderLayout());

		int borderColor = 0;

		AppSource src = 	mdGUI.getMain().getSourceInformation();
		boolean useGradient = mdGUI.getMain().getSourceInformation().getGradientPanelsEnabled();
		if (useGradient == true) {
			borderColor = src.getTopPanelColorTo();
		}

		// use an empty border for the scroll pane
		scrollPane.setBorder(BorderFactory.createEmptyBorder());
		// This CardLayout instance is the one installed as the layout, and it is the one every
		// later cards.show call must use.
		cards = new CardLayout();
		setLayout(cards);
		add(scrollPane, MAIN_CARD_ID);
		add(regPanel, SEARCH_CARD_ID);
		// The panel opens on the home page views, not the search results.
		cards.show(thisPanel, MAIN_CARD_ID);

		// Runs last because it sets mainPanel colors and calls loadViews, which needs every panel
		// above to exist.
		preferencesUpdated();

	}

	/* Reloads the home page views from the preferences */

	public void resetHomePageViews() {
		loadViews();
	}

	public String getBalanceString() {
		return("");
	}

	// view ids are read from the left, right and unused home page preference lists
private void loadViews() {
	Vector unused = new Vector();
	Vector left = new Vector();
	Vector right = new Vector();

	StreamVector leftVect = prefs.getVectorSetting("gui.home.lefties", null);
	if(leftVect == null) {
    leftVect = new StreamVector();
  }
	StreamVector rightVect = prefs.getVectorSetting("gui.home.righties", null);
	if(rightVect == null) {
    rightVect = new StreamVector();
  }
	StreamVector unusedVect = prefs.getVectorSetting("gui.home.unused", null);
	if(unusedVect == null) {
    unusedVect = new StreamVector();
  }

	HomePageView tmp;

	// load left side views
	Enumeration leftViews = leftVect.elements();
	while(leftViews.hasMoreElements()){
		tmp = this.viewFactory.viewForID(String.valueOf(leftViews.nextElement()));
		if(tmp != null) {
      left.addElement(tmp);
    }
	}

	// load right side views
	Enumeration rightViews = rightVect.elements();
	while(rightViews.hasMoreElements()){
		tmp = this.viewFactory.viewForID(String.valueOf(rightViews.nextElement()));
		if (tmp != null) {
      right.addElement(tmp);
    }
	}

	// load unused views
	Enumeration unusedViews = unusedVect.elements();
	while(unusedViews.hasMoreElements()){
		tmp = this.viewFactory.viewForID(String.valueOf(unusedViews.nextElement()));
		if(tmp != null) {
      unused.addElement(tmp);
    }
	}

	// go through all views and make sure we aren't missing any in the
	//  unused, left or right sides
	Enumeration allViews = viewFactory.getAllViews();
	while(allViews.hasMoreElements()) {
		tmp = (HomePageView)allViews.nextElement();
		if((!left.contains(tmp) &&
	!right.contains(tmp) &&
	!unused.contains(tmp))) {
			// this view isn't included, add it to left or right depending on
			// sizes
			int rsz = right.size();
			int lsz = left.size();
			// The first two branches keep a single-column layout: with left=3 and right=0 the view
			// goes left, but with left=1 and right=0 it falls through to the final else and goes
			// right; otherwise the shorter side wins, and ties go right.
			if((rsz <= 0) && (lsz > 1)) {
				left.addElement(tmp);
			}
			else if((lsz <= 0) && (rsz > 1)) {
				right.addElement(tmp);
			}
			else if(lsz < rsz) {
				left.addElement(tmp);
			}
			else {
				right.addElement(tmp);
			}
		}
	}

	// copy in the final views
	leftSideViews = new HomePageView[left.size()];
	left.copyInto(leftSideViews);
	rightSideViews = new HomePageView[right.size()];
	right.copyInto(rightSideViews);

	layoutViews();
  }

  /**
   * Layout requests are handed to this refresher instead of running reallyLayoutViews at once.
   */
  private CollapsibleRefresher layouter = new CollapsibleRefresher(new Runnable() {
  	public void run() {
  		reallyLayoutViews(); 
  	}
  });  

void layoutViews() {
	// While refreshes are suspended the request is dropped, not queued for later.
	if(mdGUI.getSuspendRefreshes()) return;
	layouter.enqueueRefresh();
}

	/**
	 * Rebuilds the column panels; if either side has no views, the other panel fills mainPanel
	 * alone (the right panel when both are empty), else GridLayout(1,2) gives two equal halves.
	 */
	private void reallyLayoutViews() {
		mainPanel.removeAll();
		leftPanel.removeAll();
		rightPanel.removeAll();

		if(leftSideViews.length <= 0) {
			mainPanel.setLayout(new BorderLayout());
			mainPanel.add(rightPanel, BorderLayout.CENTER);
		}
		else if(rightSideViews.length <= 0) {
			mainPanel.setLayout(new BorderLayout());
			mainPanel.add(leftPanel, BorderLayout.CENTER);
		}
		else {
			mainPanel.setLayout(new GridLayout(1,2));
			mainPanel.add(leftPanel);
			mainPanel.add(rightPanel);
		}

		// now add the views...
		JComponent comp;
		int row = 0;

		for(int i=0; i<leftSideViews.length; ++i) {
			if(leftSideViews[i] != null) {
				comp = leftSideViews[i].getGUIView(book);
				if(comp != null) {
					// Rows count only components actually added, so null views or null GUI views
					// leave no gaps; the 20/10 insets put the wider margin on the outer edge.
					leftPanel.add(comp, GridC.getc(0, row++).wx(1.0f).fillboth().center().insets(11, 20, 11, 10));
				}
			}
		}
		// filler that takes up the remaining vertical space
		leftPanel.add(Box.createVerticalStrut(1), GridC.getc(0,row++).wy(1.0f));

		row = 0;
		for(int i=0; i<rightSideViews.length; ++i) {
			if(rightSideViews[i] != null) {
				comp = rightSideViews[i].getGUIView(book);
				if(comp != null) {
					rightPanel.add(comp, GridC.getc(0, row++).wx(1.0f).fillboth().center().insets(11, 10, 11, 20));
				}
			}
		}
		// filler that takes up the remaining vertical space
		rightPanel.add(Box.createVerticalStrut(1), GridC.getc(0,row++).wy(1.0f));

		// Asks each view to refresh its contents after the rebuild.
		refresh();
	}

	public void preferencesUpdated() {
		MDColors colors = mdGUI.getColors();
	mainPanel.setBackground(colors.homePageBG);
	mainPanel.setForeground(colors.homePageFG);
	
	// Reloads views after the colors are set, so a preferences change can also move views between
	// columns.
	loadViews();
}

	public void viewListModified() {
		// Only refreshes the current views; the view arrays are not reloaded here.
		refresh();
	}

	private CollapsibleRefresher refresher = new CollapsibleRefresher(new Runnable() {
		public void run() {
			reallyRefresh();
		}
	});

	void refresh() {
		if(mdGUI.getSuspendRefreshes()) return;
		refresher.enqueueRefresh();
	}

	/**
	 * Each view refreshes inside its own try block, so one failing view is logged and the rest
	 * still refresh before the panels are revalidated.
	 */
	void reallyRefresh() {
		for(int i=0; i<leftSideViews.length; ++i) {
			try {
			if(leftSideViews[i] != null){
    		leftSideViews[i].refresh();
    	}
			}
			catch(Throwable t) {
				t.printStackTrace(System.err);
			}
		}
		for(int i=0; i<rightSideViews.length; ++i) {
			try {
			if(rightSideViews[i] != null){
        rightSideViews[i].refresh();
      }
			}
			catch(Throwable t) {
				t.printStackTrace(System.err);
			}
		}
		validate();
		mainPanel.validate();
		leftPanel.validate();
		rightPanel.validate();
	}

	public Account getAccount(){
		// Null while no book is loaded.
		return this.book == null ? null : this.book.getRootAccount();
	}

	public void setAccount(Account acct) {
		// do nothing
	}
	
	public boolean showOnlineTxns() {
		return false;
	}

	// search register
	private TxnRegister searchReg = null;
	private TxnRegisterType searchRegType = null;

	/**
	 * The fixed first criterion of every search: it accepts only ParentTxn instances and reports
	 * that it does not match everything.
	 */
	private TxnSearch baseSearchCriteria = new TxnSearch() {
			public boolean matches(Txn txn) {
				return txn instanceof ParentTxn;
			}
			public boolean matchesAll() {
				return false;
			}
	};

	/**
	 * A blank string returns to the home views and disables menu printing; any other string runs a
	 * search in the register on the search card.
	 */
	public void updateSearch(String searchString) {
		if(!StringUtils.isBlank(searchString)) {
			// The register and its type are made once and kept; later searches only replace its
			// criteria.
			if(searchReg == null) {
				searchRegType = new TxnRegisterType(mdGUI) {
					public boolean isEditable() {
						return false;
					}
					// One column fewer than the type it extends.
					public int getNumColumns() {
						// one column fewer than the default register
						return super.getNumColumns()-1;
					}
				};
				searchReg = new TxnRegister(mdGUI, book, searchRegType);
				searchReg.setSingleLineMode(true);
				// show the first selected transaction when the register fires an action
				searchReg.addActionListener(new ActionListener() {
						// Acting on a row opens the first selected transaction; an empty selection
						// does nothing.
						public void actionPerformed(ActionEvent evt) {
							AbstractTxn[] txns = searchReg.getSelectedTxns();
							if (txns == null || txns.length <= 0) {
								return;
							}
							mdGUI.showTxn(txns[0]);
						}
					});
				// Row 1 under the buttons, spanning the columns and taking all spare space in both
				// directions.
				regPanel.add(searchReg,
										 GridC.getc(0,1).wxy(1.0f, 1.0f).colspan(10).fillboth());
			}
			AggregateTxnSearch newSearch = new AggregateTxnSearch();

			// The grouping code and the 70/50 criterion codes below are passed through as given.
			newSearch.setGrouping((byte) 2);

			newSearch.addCriteria(baseSearchCriteria);

			// Splits on whitespace; for "rent 500" the search gets the base criterion, a code-50
			// criterion for "rent", and, if isNumeric accepts "500", a code-70 criterion that also
			// carries the preferred decimal character.
			StringTokenizer tokenizer = new StringTokenizer(searchString);

			String str;
			while(tokenizer.hasMoreTokens()) {
				str = tokenizer.nextToken();
				if(str == null) {
          break;
        }
				str = str.trim();
				if(str.length() <= 0) {
          continue;
        }

				if(StringUtils.isNumeric(str)) {
					newSearch.addCriteria(new GenericTxnSearch(70,
							str, prefs.getDecimalChar()));
				}
				else {
					newSearch.addCriteria(new GenericTxnSearch(50, str));
				}
			}
			searchReg.setTxnSearch(newSearch);

			cards.show(this, SEARCH_CARD_ID);
      // for the print search
      super.mainPanel.mainFrame.mainMenu.printTxnsAction.setCallback(printSearchAction);
      super.mainPanel.mainFrame.mainMenu.printTxnsAction.setEnabled(true);
		}
		else {
			cards.show(this, MAIN_CARD_ID);
			super.mainPanel.mainFrame.mainMenu.printTxnsAction.setCallback(null);
			super.mainPanel.mainFrame.mainMenu.printTxnsAction.setEnabled(false);
		}
	}

	// --- panel for home page license status begin ---

	private class InfoPanel
			extends JPanel
			implements ActionListener {
		private ToolbarLabel infoLabel;
		private JButton closeButton;
		/**
		 * Banner with a status label, buy and license-key buttons, and a close button; the label's
		 * horizontal weight fills the width and leaves the buttons at the right.
		 */
		InfoPanel() {
			super(new GridBagLayout());
			infoLabel = new ToolbarLabel(mdGUI, " ");
			setBackground(mdGUI.getColors().filterBarBG);

			closeButton = new JButton(mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/icons/close_toolbar_14.png"));
			closeButton.setBorderPainted(false);
			closeButton.setBorder(BorderFactory.createEmptyBorder());
			closeButton.setRolloverEnabled(true);
			closeButton.setRolloverIcon(mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/icons/close_toolbar_hl_14.png"));
			closeButton.setPressedIcon(mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/icons/close_toolbar_hl_14.png"));
			closeButton.setSelectedIcon(mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/icons/close_toolbar_hl_14.png"));
			closeButton.setRolloverSelectedIcon(mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/icons/close_toolbar_hl_14.png"));

			// create the buy button here --
			JButton purchaseButton = new JButton(new MDAction(mdGUI, "buy_now") {
					public void actionPerformed(ActionEvent evt) {
						mdGUI.getMain().showURL(mdGUI.getMain().getSourceInformation().getDirectPurchaseURL());
					}
				});
			mdGUI.applyFilterBarProperties(purchaseButton);

			JButton enterKeyButton = new JButton(new MDAction(mdGUI, "enter_license_key") {
					public void actionPerformed(ActionEvent evt) {
						(new LicenseKeyWindow(mdGUI, AwtUtil.getFrame(thisPanel))).setVisible(true);
					}
				});
			mdGUI.applyFilterBarProperties(enterKeyButton);

			// layout
			add(infoLabel, GridC.getc(0,0).fillboth().wx(1.0f).west().insets(4, 8, 4, 16));
			// Columns 18 to 20 only order the buttons after the label; the empty columns between
			// take no space.
			add(purchaseButton, GridC.getc(18,0));
			add(enterKeyButton, GridC.getc(19,0).insets(0, 8, 0, 0));
			add(closeButton, GridC.getc(20,0).insets(8, 8, 8, 8));

			closeButton.addActionListener(this);
		}

		public void actionPerformed(ActionEvent evt) {
			// Closing only hides the banner; it stays in headerPanel, and the next
			// updateRegistrationPanel call shows it again.
			setVisible(false);
		}

		public void setText(String newText) {
			infoLabel.setText(newText);
		}
	};


	// this panel prompts the user for a rating; it is removed when no prompt is due
	private BegForRatingPanel ratingPanel = null;
	private RatingInfo ratingInfo = null;

	private void updateRatingPanel() {
		// Created once; its update callback runs this method again so the prompt appears or
		// disappears as the rating info changes.
		if(ratingInfo == null) {
			ratingInfo = new RatingInfo(mdGUI.getMain()) {
					public void ratingInfoWasUpdated() {
						updateRatingPanel();
					}
				};
		}
		// When no prompt is due, the panel is taken out of the header and the reference cleared,
		// so a later prompt builds a new one.
		if(!ratingInfo.shouldPrompt()) {
			if(ratingPanel != null) {
				if(headerPanel.isAncestorOf(ratingPanel)) {
					headerPanel.remove(ratingPanel);
				}
				ratingPanel = null;
				// headerPanel's parent is the container that also holds mainPanel, so validating
				// it re-lays the header and views together.
				headerPanel.getParent().validate();
			}
			return;
		}

		if(ratingPanel == null) {
			ratingPanel = new BegForRatingPanel(mdGUI, ratingInfo);
			// Row 1 of the header, below the license banner at row 0.
			headerPanel.add(ratingPanel,
											GridC.getc(0, 1).fillx().wx(1.0f));
		}
		ratingPanel.setVisible(true);
		headerPanel.getParent().validate();
	}

	private InfoPanel licensePanel = null;
	private void updateRegistrationPanel() {
		// Nothing changes unless the app is limited; an unregistered limited app with a book gets
		// the banner, and a registered one has the banner removed.
		boolean isLimited = mdGUI.getMain().isLimited();
		if(isLimited) {
			boolean isRegistered = mdGUI.getMain().getLicenseInfo().isRegistered();
			if((!isRegistered) && (book != null)) {
				if(licensePanel == null) {
					licensePanel = new InfoPanel();
					headerPanel.add(licensePanel,
													GridC.getc(0, 0).fillx().wx(1.0f));
				}
				int numTxns;
				String statusStr = mdGUI.getStr("num_txns_left_in_demo");
				numTxns = book.getLocalStorage().getInt("newtxncount", 0);
				// Remaining count is 100 minus the stored new-transaction count, floored at zero:
				// a count of 37 shows 63, and a count of 120 shows 0.
				statusStr = StringUtils.replaceAll(statusStr, "{num}",
								 String.valueOf(Math.max(0, 100 - numTxns)));
				licensePanel.setText(statusStr);
				licensePanel.setVisible(true);
				headerPanel.getParent().validate();
			} else if(licensePanel != null) {
				if(headerPanel.isAncestorOf(licensePanel)) {
					headerPanel.remove(licensePanel);
				}
				licensePanel = null;
				headerPanel.getParent().validate();
			}
		}
	}

	// --- panel for home page license status end ---

	// --- view overrides begin ---
	public void activate() {
		// add the view listener
		mdGUI.getMain().addViewListener(this);
		mdGUI.getMain().addViewListener(viewFactory);
		mdGUI.getMain().addAppEventListener(this);
		// force layout
		if (SwingUtilities.isEventDispatchThread()) {
			reallyLayoutViews();
		} else {
			layoutViews();
		}
		// Each view is activated inside its own try block so one failure does not block the
		// others.
		for(int i=0; i<leftSideViews.length; ++i) {
			try {
				if(leftSideViews[i] != null){
          leftSideViews[i].setActive(true);
        }
			}
			catch(Throwable t) {
				t.printStackTrace(System.err);
			}
		}
		for(int i=0; i<rightSideViews.length; ++i) {
			try {
				if(rightSideViews[i] != null){
          rightSideViews[i].setActive(true);
        }
			}
			catch(Throwable t) {
				t.printStackTrace(System.err);
			}
		}
		super.mainPanel.resetSearchField("", true);

		// Needs a non-null book; this listener keeps the demo count in the banner current.
		book.getTransactionSet().addTransactionListener(txnListener);

		updateRegistrationPanel();
		updateRatingPanel();
	}

  TransactionListener txnListener = new TransactionListener() {

    @Override
    public void transactionAdded(final AbstractTxn t) {
      // update the license panel's remaining transaction count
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

  public boolean goingAway() {
		// Leaving the page is always allowed.
		return true;
	}

	/**
	 * Undoes activate: the same listeners are removed and every view deactivated, each view in its
	 * own try block.
	 */
	public void goneAway() {
		// remove listeners
		// the ViewFactory isn't shared, so it will stay around even
		// after this page is removed -- remove it here
		mdGUI.getMain().removeViewListener(this);
		mdGUI.getMain().removeViewListener(viewFactory);
		mdGUI.getMain().removeAppEventListener(this);

		for(int i=0; i<leftSideViews.length; ++i) {
			try{
				if(leftSideViews[i] != null) {
          leftSideViews[i].setActive(false);
        }
			}
			catch(Throwable t) {
				t.printStackTrace(System.err);
			}
		}
		for(int i=0; i<rightSideViews.length; ++i) {
			try{
				if(rightSideViews[i] != null){
          rightSideViews[i].setActive(false);
        }
			}
			catch(Throwable t) {
				t.printStackTrace(System.err);
			}
		}
		viewFactory.goneAway();

		// Needs the same book that activate registered this listener with.
		book.getTransactionSet().removeTransactionListener(txnListener);
	}
	// --- view overrides end ---


	// does nothing on this page
	public void createNewTransaction()
	{}

	// does nothing on this page
	public boolean setCurrentTransaction(AbstractTxn txn) {
		// This page has no register of its own, so it reports the transaction as not selected.
		return false;
	}

	// handle the app event
	public void handleEvent(String eventID) {
		// Only a license update is handled; it refreshes the demo banner, and other event IDs are
		// ignored.
		if(eventID.equals("md:licenseupdated")) {
			updateRegistrationPanel();
		}
	}

}
