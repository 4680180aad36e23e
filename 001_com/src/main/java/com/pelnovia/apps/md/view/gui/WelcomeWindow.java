/*
 * Builds the startup frame shown before any account book is in use, with action buttons on the
 * left, a list of account books on the right, and a bottom row holding a startup-preference
 * combobox and an open-other link. showWelcomeWindow, always run on the event thread, either
 * reuses the visible instance held in the static welcomeWindow or builds a new one. Enter, a
 * double-click or the popup's open item on the list all go through openBook, which disables the
 * window until OpenFileAction's completionHandler runs. The window hides itself when another
 * MainFrame is added, and closing it exits the application if no MainFrame remains open.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AccountBook;
import com.pelnovia.apps.md.controller.AppSource;
import com.pelnovia.apps.md.controller.Main;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.controller.io.AccountBookUtil;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JLinkLabel;
import com.pelnovia.awt.JTextPanel;
import com.pelnovia.awt.TIKScrollBarUI;
import com.pelnovia.util.Platform;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FilenameFilter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/** 
 * The Welcome (pre-file open) screen.
 */
@SuppressWarnings("serial")
public class WelcomeWindow extends JFrame {

  /**
   * Root of the content pane, assigned once near the end of the constructor after the left, right
   * and bottom panels are assembled.
   */
  private final JPanel rootPanel;
  
  private PelnoviaGUI mdGUI;
  private MDAction newFileAction;
  private MDAction importFileAction;
  private MDAction importQEMAction;
  private MDAction helpAction;
  private MDAction subscribeAction;
  private MDAction openOtherAction;
  
  private JComboBox<String> showOnOpenBox;
  private JList<AccountBook> fileList;
  
  /**
   * Book that was current when this window was built; the list renderer draws that book's name in
   * the tertiary colour, while openBook asks mdGUI for the current book at call time instead.
   */
  private AccountBook currentBook;
  
  private MDColors colors;

  private Font actionTitleFont;
  private Font actionDescriptionFont;
  private Font bookNameFont;
  /**
   * Buttons in display order; unhighlightTheRest walks this list so that at most one button shows
   * the hover colours at a time.
   */
  List<WelcomeButton> actionButtons;
  
  public WelcomeWindow(final PelnoviaGUI gui) {
  	super(gui.getStr("getting_started_win_title"));
  	this.mdGUI = gui;
  	
  	this.currentBook = this.mdGUI.getMain().getCurrentAccountBook();
  	this.colors = mdGUI.getColors();
  	
  	// set up app icon if not Mac; don't want window to set dock icon
    if (!Platform.isMac()) {
      // The icon is set only off the Mac, as the existing comment explains.
      setIconImage(MDImages.getImage(mdGUI.getMain().getSourceInformation().getIconResource()));
    }
  	
  	// the source information
  	AppSource source = mdGUI.getMain().getSourceInformation();
  	
  	// the version string
  	String versionString = this.mdGUI.getStr("welcome_version");
  	// Fills the {version} placeholder with version and build, giving text of the form "<version>
  	// (<build>)".
  	versionString = versionString.replace("{version}",
  		Main.mainObj.getVersion() + " (" + Main.mainObj.getBuild() + ")");

    // common fonts for the welcome window
    actionTitleFont = UIManager.getFont("Label.font");
    // Falls back to a plain 12-point SansSerif font when the look and feel defines no Label.font.
    if(actionTitleFont == null) {
      actionTitleFont = new Font("SansSerif", Font.PLAIN, 12);
    }
    // Derives the other fonts from the base size: with a 12-point base the description is 9.6
    // points, the main title 30 points and the action titles and book names 12-point bold.
    actionDescriptionFont = actionTitleFont.deriveFont(actionTitleFont.getSize2D() * 0.80f);
    Font mainTitleFont = actionTitleFont.deriveFont(30f);
    actionTitleFont = actionTitleFont.deriveFont(Font.BOLD);
    bookNameFont = actionTitleFont; // name of book in sidebar

    // open other action
    openOtherAction = new MDAction(mdGUI, "open_other") {
      public void actionPerformed(ActionEvent evt) {
        mdGUI.openExternalFile(WelcomeWindow.this);
      }
    };

    // create file action
  	newFileAction = new MDAction(this.mdGUI, "welcome_create_file") {
  		public void actionPerformed(final ActionEvent evt) {
  			mdGUI.newFile(AwtUtil.getFrame(WelcomeWindow.this));
  		}
  	};
  	newFileAction.putValue(Action.LONG_DESCRIPTION,
  		this.mdGUI.getStr("welcome_create_file_desc"));
  	
  	// import file action
  	importFileAction = new MDAction(this.mdGUI, "welcome_import_file") {
  		public void actionPerformed(final ActionEvent evt) {
  			mdGUI.importFile(AwtUtil.getFrame(WelcomeWindow.this), true);
  		}
  	};
  	importFileAction.putValue(Action.LONG_DESCRIPTION,
  		this.mdGUI.getStr("welcome_import_file_desc"));
  	
  	// import Quicken action
  	importQEMAction = new MDAction(this.mdGUI, "welcome_import_qem") {
      public void actionPerformed(final ActionEvent evt) {
        importFromQEM();
      }
    };
    importQEMAction.putValue(Action.LONG_DESCRIPTION,
      this.mdGUI.getStr("welcome_import_qem_desc"));
    
    // get help action
  	helpAction = new MDAction(this.mdGUI, "welcome_get_help") {
  		public void actionPerformed(final ActionEvent evt) {
  			mdGUI.showInternetURL(mdGUI.getMain().getSourceInformation().getSupportURL());
  		}
  	};
  	helpAction.putValue(Action.LONG_DESCRIPTION,
  		this.mdGUI.getStr("welcome_get_help_desc"));
  	
  	// subscribe action
  	subscribeAction = new MDAction(this.mdGUI, "welcome_subscribe") {
  		public void actionPerformed(final ActionEvent evt) {
  		}
  	};
  	subscribeAction.putValue(Action.LONG_DESCRIPTION,
  	  this.mdGUI.getStr("welcome_subscribe_desc"));
  	
  	// create the buttons
  	final List<MDAction> actions;
  	// The QEM import button is added only on OS X, so that platform shows four buttons and the
  	// others show three.
  	if(Platform.isOSX()) {
  	  actions = Arrays.asList(newFileAction, importFileAction, importQEMAction, helpAction);
  	} else {
      actions = Arrays.asList(newFileAction, importFileAction, helpAction);
  	}
  	actionButtons = new ArrayList<WelcomeButton>();
  	for (MDAction action: actions) {
  		actionButtons.add(new WelcomeButton(action));
  	}
  	
  	// actions panel
    JPanel actionPanel = new JPanel(new GridBagLayout());
    actionPanel.setOpaque(false);
    {
      int i = 0;
      for (WelcomeButton button: actionButtons) {
        // Each button takes its own grid row with full horizontal weight, so all buttons share the
        // column width.
        actionPanel.add(button, GridC.getc(0, i++).wx(1.0f).fillboth());
      }
      // add a horizontal strut so the right side will bleed through
      actionPanel.add(Box.createHorizontalStrut(450), GridC.getc(0,i));
    }
    
    // account book list
    fileList = new JList<AccountBook>() {
    	// Colours and border are applied inside updateUI, so they are applied again after every
    	// look-and-feel change instead of being lost when the UI delegate is replaced.
    	public void updateUI() {
    		super.updateUI();
    		setBackground(colors.listBackground);
    		setBorder(BorderFactory.createEmptyBorder());
    	}
    };
    fileList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    fileList.setCellRenderer(new AccountBookRenderer());
    
    // the title in top-left of window: icon and app info
    JLabel title = new JLabel(mdGUI.getStr("welcome_to_xxx").replace("{appname}",
    	source.getAppName()), (mdGUI.getIcon("/com/pelnovia/apps/md/view/gui/glyphs/appicon_128.png")), JLabel.CENTER) {
      public void updateUI() {
        super.updateUI();
        setForeground(colors.defaultTextForeground);
        setHorizontalTextPosition(JLabel.CENTER);
        setVerticalTextPosition(JLabel.BOTTOM);
        setFont(mainTitleFont);
      }
    };
    JLabel versionLabel = new JLabel(versionString);
    versionLabel.setForeground(colors.tertiaryTextFG);
    
    // show on open: combobox
    showOnOpenBox = new JComboBox<String>(new String[] {
    		mdGUI.getStr("open_most_recent"),
    		mdGUI.getStr("open_this_window")
    });
    // An unset preference counts as "recent"; any stored value other than "recent" (case ignored)
    // selects the second entry, the welcome window.
    String startupAction = mdGUI.getPreferences().getSetting("startup_action", "recent");
    if(startupAction.equalsIgnoreCase("recent")) {
      showOnOpenBox.setSelectedIndex(0);
    } else {
      showOnOpenBox.setSelectedIndex(1);
    }
    
    // LEFT SIDE of window: Title + actions
    JPanel leftPanel = new JPanel(new GridBagLayout()) {
      public void updateUI() {
        super.updateUI();
        setBackground(colors.defaultBackground);
      }
    };
    leftPanel.add(title,
      GridC.getc(0, 0).wxy(0, 0).fillboth().insets(10, 0, 0, 0));
    leftPanel.add(versionLabel,
      GridC.getc(0, 1).center().insets(0, 0, 12, 0));
    leftPanel.add(actionPanel,
      GridC.getc(0, 2).north().fillboth().wxy(0, 1.0f).insets(10, 0, 10, 0));
    
    // RIGHT SIDE of window: AccountBook List
    JPanel rightPanel = new JPanel(new GridBagLayout()) {
      public void updateUI() {
        super.updateUI();
        setBackground(colors.listBackground);
        setBorder(BorderFactory.createMatteBorder(0,1,0,0, colors.mainDivider));
      }
    };
    JScrollPane fileScroll = new JScrollPane(fileList) {
      public void updateUI() {
        super.updateUI();
        setBackground(colors.listBackground);
        // Thumb registration sits in updateUI, so it is applied again whenever the scroll pane's
        // UI is rebuilt.
        TIKScrollBarUI.registerViewForDisappearingThumbs(this, fileList, MDColors.getSingleton().listBackground);
        setBorder(BorderFactory.createEmptyBorder());
      }
    };
    fileScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    rightPanel.add(fileScroll, GridC.getc(0,1).wxy(1.0f, 1.0f).fillboth());
    rightPanel.add(Box.createHorizontalStrut(321), GridC.getc(0,1)); // box to hide some overflow for horizontal stays at zero

    // BOTTOM-RIGHT of window: open other link
    JPanel botRight = new JPanel(new GridBagLayout()) {
      public void updateUI() {
        super.updateUI();
        setBackground(colors.listBackground);
      }
    };
    botRight.add(new JLinkLabel(openOtherAction),
        GridC.getc(0,0).insets(4, 8, 4, 20).west());
    botRight.add(Box.createVerticalStrut(36),
        GridC.getc(1,0).wx(1.0f));

    // BOTTOM-LEFT of window: show on open combobox
    JPanel botLeft = new JPanel(new GridBagLayout()) {
      public void updateUI() {
        super.updateUI();
        // Copies the left panel's background, so the bottom-left strip matches the column above
        // it.
        setBackground(leftPanel.getBackground());
      }
    };
    botLeft.add(Box.createVerticalStrut(36), GridC.getc(0,0));
    botLeft.add(new JLabel(mdGUI.getStr("show_on_open_label") + ":"), 
        GridC.getc(0,0).insets(4, 8, 4, 8));
    botLeft.add(showOnOpenBox, GridC.getc(1,0).insets(4,0,4,16).west());
    
    // LEFT and RIGHT of bottom
    JPanel p = new JPanel(new GridBagLayout()) {
      public void updateUI() {
        super.updateUI();
        setOpaque(true);
        setBackground(leftPanel.getBackground());
      }
    };
    p.add(leftPanel, GridC.getc(0,0).wxy(0,1.0f).fillboth());
    p.add(rightPanel, GridC.getc(1,0).wxy(1.0f, 1.0f).fillboth());
    
    // bottom components
    p.add(botLeft, GridC.getc(0, 1).wxy(0f, 0f).fillboth());
    p.add(botRight, GridC.getc(1, 1).wxy(1f, 0f).fillboth());

    // save root panel
    this.rootPanel = p;

    // show it
  	getContentPane().add(p);
    // Clearing the static reference makes the next showWelcomeWindow call build a fresh window
    // rather than reuse this one.
    addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        welcomeWindow = null;
        exitIfNoDataWindowsAreOpen();
      }
    });
    this.mdGUI.addWindowListener(new MDWindowListener() {
			public void windowAdded(SecondaryWindow win) {
			  // Any new MainFrame other than this window hides it, so the welcome screen steps
			  // aside once a data window appears.
			  if(win instanceof MainFrame && win != WelcomeWindow.this) {
			    setVisible(false);
			  }
			}
			public void windowRemoved(SecondaryWindow win) { } // not used
		});
    fileList.addKeyListener(new KeyAdapter() {
			public void keyReleased(KeyEvent e) {
				// Acts on key release; the list allows single selection only, so the size check
				// beeps when nothing is selected.
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					final List<AccountBook> selectedValues = fileList.getSelectedValuesList();
					if (selectedValues.size() != 1) {
						mdGUI.beep();
						return;
					}
					openBook(selectedValues.get(0));
				}
			}
		});
    fileList.addMouseListener(new MouseAdapter() {
    	// Press recorded by mousePressed; a release opens a book only while this is set, and
    	// entering or leaving the list clears it.
    	private MouseEvent pressedEvent = null;
    	private void showPopup(final MouseEvent e, final AccountBook book) {
    		final JPopupMenu popup = new JPopupMenu();
    		popup.add(new MDAction(mdGUI, "open") {
    			public void actionPerformed(final ActionEvent evt) {
    				openBook(book);
    			}
    		});
        // The reveal item is added only where java.awt.Desktop is supported, matching the guard in
        // showInFinder; its label key depends on whether the platform is Mac.
        if(Desktop.isDesktopSupported()) {
          popup.add(new MDAction(mdGUI,
              Platform.isMac() ? "show_in_finder" : "show_file_location") {
            public void actionPerformed( final ActionEvent evt ) {
              showInFinder( book );
            }
          });
        }
				popup.show(e.getComponent(), e.getX(), e.getY());
    	}
    	public void mousePressed(MouseEvent e) {
    		int index = fileList.locationToIndex(e.getPoint());
	      // A press outside any row is ignored, so pressedEvent stays unset and the matching
	      // release does nothing.
	      if (index < 0) return;
	      final AccountBook book = fileList.getModel().getElementAt(index);
	    	if (AwtUtil.isPopupTrigger(e)) {
	    		// show popup menu for account files
	    		showPopup(e, book);
	    	} else {
	    		// mark it as pressed, so a click will open the book
	    		pressedEvent = e;
	    	}
    	}
      public void mouseReleased(MouseEvent e) {
      	if (pressedEvent == null) return;
  			int index = fileList.locationToIndex(e.getPoint());
  			final AccountBook book = fileList.getModel().getElementAt(index);
    		// The popup trigger is tested on both press and release, so the menu appears whichever
    		// of the two events reports the trigger.
    		if (AwtUtil.isPopupTrigger(e)) {
          // show popup menu
          showPopup(e, book);
      	} else if (e.getClickCount() == 2) {
    			// open the book on double-click
    			openBook(book);
    			// Only the double-click branch clears the stored press; after a popup or a single
    			// click it stays set for the next release.
    			pressedEvent = null;
    		}
      }
      public void mouseEntered(MouseEvent e) {
      	// if you drag into the list, cancel the press action
      	if (pressedEvent != null) pressedEvent = null;
      }
      public void mouseExited(MouseEvent e) {
      	// if you drag out of the list, cancel the press action
      	if (pressedEvent != null) pressedEvent = null;
      }
    });
    
    // The platform accelerator with W only hides the window; windowClosing does not run, so the
    // application does not exit.
    this.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).
      put(KeyStroke.getKeyStroke(KeyEvent.VK_W, PelnoviaGUI.ACCELERATOR_MASK), "close_window");
    this.getRootPane().getActionMap().
      put("close_window", MDAction.make().command("close_window)").callback(evt -> this.setVisible(false)));
    // show files in list
    p.setTransferHandler(new ImportFileTransferHandler(mdGUI));
    this.updateAccountBookList();
    // The listener is attached after the initial selection was set from the preference, so
    // building the window does not write the preference back.
    showOnOpenBox.addActionListener(evt -> {
      UserPreferences prefs = this.mdGUI.getPreferences();
      if(showOnOpenBox.getSelectedIndex() == 0) {
        prefs.setSetting("startup_action", "recent");
      } else {
        prefs.setSetting("startup_action", "welcome");
      }
    });
    pack();
    AwtUtil.setupWindow(this, 4);
  }
  
  /** Set the window to be visible */
  public void setVisible(final boolean vis) {
  	// Reloads the list each time the window is shown, so books created or changed since the last
  	// showing appear in it.
  	if (vis) { 
      updateAccountBookList();
	    // select the first entry
	    if (fileList.getModel().getSize() > 0) {
	      // An existing selection is kept; the first row (the most recently modified book) is
	      // selected only when nothing is selected.
	      if (fileList.getSelectedValue() == null)
	        fileList.setSelectedIndex(0);
	      fileList.requestFocusInWindow();
	    }
    }
    super.setVisible(vis);
    // SwingUtilities.invokeLater() will ensure this is executed AFTER the current UI event is dispatched
    SwingUtilities.invokeLater( () -> {
      if(vis) {
        mdGUI.getCurrentTheme().registerWindow(WelcomeWindow.this);
      } else {
        mdGUI.getCurrentTheme().unregisterWindow(WelcomeWindow.this);
      }
    });
  }
  
  /** Update the account book list */
  private void updateAccountBookList() {
    // show most recent account book first
    final List<AccountBook> files = AccountBookUtil.getAccountBooks();
    // Orders by last-modified time, newest first: for books modified at 1000 and 2000, cmp is 2000
    // - 1000 = 1000, which is positive, so the one at 2000 comes first. Only the sign of the long
    // difference is returned, so large gaps are never cast down to int.
    files.sort((o1, o2) -> {
      long cmp = o2.getLastModified()-o1.getLastModified();
      if(cmp != 0L) {
        return (cmp < 0) ? -1 : 1;
      }
      // Equal timestamps fall back to name in reverse order, so "B" is listed before "A".
      return o2.getName().compareTo(o1.getName());
    });
    fileList.setListData(files.toArray(new AccountBook[0]));    
  }

  /** Exit if no data windows are open */
  private void exitIfNoDataWindowsAreOpen() {
    // Returns as soon as any MainFrame is found among the secondary windows; only when none is
    // found does the application exit.
    for(final SecondaryWindow window: mdGUI.getSecondaryWindows()) {
      if(window instanceof MainFrame)
        return;
    }
    mdGUI.exit();
  }

  /**
   * A button in the welcome window.
   */
  private class WelcomeButton extends JPanel {
    /**
     * Action run on a completed click; its name and LONG_DESCRIPTION value supply the two labels.
     */
    private final MDAction action;
    private final JLabel titleLabel;
    private final JTextPanel descriptionField;

	  WelcomeButton(final MDAction theAction) {
	    super(new GridBagLayout());
	    this.action = theAction;
	    this.titleLabel = new JLabel(action.getName());
	    // String.valueOf turns a missing description into the text "null" rather than throwing.
	    this.descriptionField = new JTextPanel(String.valueOf(action.getValue(Action.LONG_DESCRIPTION)));
	    this.titleLabel.setFont(actionTitleFont);
	    this.descriptionField.setFont(actionDescriptionFont);
	    
	    add(titleLabel, GridC.getc(0,0).wx(1.0f).west().fillx().insets(6,  0, 4,  10));
	    add(descriptionField, GridC.getc(0,1).wx(1.0f).northWest().fillboth().insets(0,  0, 6, 10));
	    
	    MouseAdapter mouser = new MouseAdapter() {
      	// Set by a press and consumed by the next release; entering the button or fully leaving it
      	// clears it, so a press then drag away does not fire the action.
      	private MouseEvent pressedEvent = null;
	    	public void mouseEntered(MouseEvent mouseEvent) { 
          if (pressedEvent != null) pressedEvent = null;
	    		highlight();
	    	}
        public void mousePressed(MouseEvent evt) {
        	pressedEvent = evt;
        }
        public void mouseReleased(MouseEvent evt) {
        	if (pressedEvent == null) return;
          // The action runs on release, not on mouseClicked, once a press was recorded on this
          // button or one of its children.
          action.actionPerformed(new ActionEvent(this,0,action.getCommand()));
          if (pressedEvent != null) pressedEvent = null;
        }

        public void mouseExited(MouseEvent event) {
          // only unhighlight once the pointer is outside this button and all of its children
          Component c = SwingUtilities.getDeepestComponentAt(event.getComponent(), event.getX(), event.getY());
          if(c == null || !SwingUtilities.isDescendingFrom(c, WelcomeButton.this)) {
            unhighlight();
            if (pressedEvent != null) pressedEvent = null;
          }
        }
        public void mouseClicked(MouseEvent evt) { /* not used */ }
			};
	    addMouseListener(mouser);
	    // The same listener goes on every nested child, so hovering over or clicking the title or
	    // description text behaves like the panel itself.
	    addMouseListenerToSubviews(this, mouser);
	  }
	  
	  public void updateUI() {
	  	super.updateUI();
	  	setOpaque(true);
	    setBackground(colors.defaultBackground);
	    setBorder(BorderFactory.createCompoundBorder(
	    		BorderFactory.createEmptyBorder(0, 20, 0, 0),
	    		BorderFactory.createMatteBorder(1, 0, 0, 0, colors.mainDivider)
	    	));
	    // The JPanel constructor calls updateUI before the label fields are assigned, so
	    // titleLabel is still null on that first call and the colour reset is skipped.
	    if (titleLabel != null) unhighlight();
	  }
	  
	  /** Recursively add the mouse listener to children */
	  private void addMouseListenerToSubviews(Container container, MouseListener ml) {
	  	for (Component subcomp: container.getComponents()) {
	  		subcomp.addMouseListener(ml);
	  		// Recursion follows every nested Container, so children added later to a sub-container
	  		// are not covered.
	  		if (subcomp instanceof Container) { 
	  			addMouseListenerToSubviews((Container)subcomp, ml);
	  		}
	  	}
	  }
	  
	  /** Unhighlight the button colors */
	  public void unhighlight() {
	  	setBackground(colors.defaultBackground);
	  	titleLabel.setForeground(colors.defaultTextForeground);
	  	descriptionField.setForeground(colors.defaultTextForeground);
  		repaint();
	  }

	  /** Highlight the button colors */
	  public void highlight() {
	  	setBackground(colors.listSelectionBG);
	  	titleLabel.setForeground(colors.registerSelectedFG);
	  	descriptionField.setForeground(colors.registerSelectedFG);
	  	// Clears the other buttons after setting this one's colours, so a missed exit event cannot
	  	// leave two buttons highlighted.
	  	unhighlightTheRest(this);
  		repaint();
	  }
	}
	
	/** Unhighlight all the buttons besides the highlighted one */
	private void unhighlightTheRest(final WelcomeButton highlighted) {
		for (WelcomeButton actionButton: actionButtons) {
			if (highlighted != actionButton) {
				actionButton.unhighlight();
			}
		}
	}
	
	/**
	 * True from the start of a book open until OpenFileAction's completionHandler runs; openBook
	 * beeps and ignores requests while it is set.
	 */
	private boolean openingBook = false;
	
	/** Open the book */
	public void openBook(final AccountBook book) {
    if(book == null || openingBook) {
      mdGUI.beep();
      return;
    }
    openingBook = true;
    final AccountBook currentBook = mdGUI.getCurrentBook();
    // Reopening the book that is already loaded just hides this window instead of loading it
    // again.
    if (currentBook != null && currentBook.equals(book)) {
      // don't re-open a loaded file -- just leave it as is
      setVisible(false);
      return;
    }
    // Disables the frame before the open starts, so the book list and buttons cannot start a
    // second open while the first is running.
    setInteractionsEnabled(false);
    new OpenFileAction(mdGUI, book) {
      public void completionHandler() {
        openingBook = false;
        // Interaction is restored only when the window is still visible; if the open hid it, it
        // stays disabled.
        if (WelcomeWindow.this.isVisible()) {
          setInteractionsEnabled(true);
        }
      }
    }.execute();
  }
  
  private void setInteractionsEnabled(boolean enabled) {
    setEnabled(enabled);
    final Container container = getContentPane();
    if (container != null) {
      // Switches the content pane between the wait and default cursors to match the enabled state.
      container.setCursor(Cursor.getPredefinedCursor(enabled ? Cursor.DEFAULT_CURSOR : Cursor.WAIT_CURSOR));
    }
  }
  
  /** Show the file in the Finder */
  public void showInFinder(final AccountBook book) {
    if(book == null) {
      return;
    }
    if(Desktop.isDesktopSupported()) {
      // Passes the book's root folder, not a single file, to the platform helper to open.
      mdGUI.getMain().getPlatformHelper().openDirectory(book.getRootFolder());
    }
  }
  
  /** import from QEM */
  private void importFromQEM() {
    final UserPreferences prefs = mdGUI.getPreferences();
    if (Platform.isOSX()) {
      // On OS X this property makes the AWT file dialog pick directories; it is set to false again
      // after the dialog closes so later dialogs pick files.
      System.setProperty("apple.awt.fileDialogForDirectories", "true"); 
    }
    final FileDialog fwin = new MDFileDialog(this, mdGUI.getStr("choose_qem_file"), FileDialog.LOAD);
    fwin.setFilenameFilter(new FilenameFilter() {
      public boolean accept(final File dir, final String name) {
        // Lists only entries whose name ends in ".quickendata", case ignored.
        return (name != null && name.toLowerCase().endsWith(".quickendata"));
      }
    });
    // The starting directory is the last import folder, falling back to the data folder; with
    // neither set the dialog opens in its default location.
    final String defaultDir = prefs.getSetting("gen.import_dir", 
                                               prefs.getSetting("gen.data_dir", null));
    if(defaultDir != null) {
      fwin.setDirectory(defaultDir);
    }
    fwin.setVisible(true);
    final String fileName = fwin.getFile();
    final String dirName = fwin.getDirectory();
    if(Platform.isOSX()) {
      System.setProperty("apple.awt.fileDialogForDirectories", "false"); 
    }
    // A cancelled dialog returns a null file or directory, and the method returns before any
    // preference is changed.
    if (fileName == null || dirName == null) {
      return; // user cancelled
    }
    final File f = new File(dirName, fileName);
    // Both folder preferences point at the chosen entry's parent while the import runs; afterwards
    // gen.data_dir is set again to the dialog's reported directory.
    prefs.setSetting("gen.data_dir", f.getParentFile().getAbsolutePath());
    prefs.setSetting("gen.import_dir", f.getParentFile().getAbsolutePath());
    mdGUI.importFile(f, true);
    prefs.setSetting("gen.data_dir", dirName); // set it back
  }
  
  private static WelcomeWindow welcomeWindow = null;
  
  /** Show the welcome window */
  public static void showWelcomeWindow(final PelnoviaGUI mdGUI) {
    // Calls from other threads are re-posted to the event thread, so construction and display
    // always run there.
    if(!SwingUtilities.isEventDispatchThread()) {
      // make sure that it is always called on the EDT
      SwingUtilities.invokeLater(() -> showWelcomeWindow(mdGUI));
      return;
    }
    WelcomeWindow currentWindow = welcomeWindow;
    if(currentWindow == null) {
      currentWindow = new WelcomeWindow(mdGUI);
    } else {
      // Only a visible window is reused; a hidden one, for example after another MainFrame
      // appeared or the close accelerator was used, is replaced by a freshly built window.
      if(!currentWindow.isVisible()) {
        currentWindow = new WelcomeWindow(mdGUI);        
      }
    }
    currentWindow.setVisible(true);
    currentWindow.toFront();
    // Stored last, so the static field always refers to the window that was just shown.
    welcomeWindow = currentWindow;
  }
  
  /**
   * Account book list renderer
   */
  private class AccountBookRenderer extends JPanel implements ListCellRenderer<AccountBook> {
  
    private final JLabel mainLabel, secondaryLabel;
    /**
     * Each renderer keeps its own DateFormat instance in the default locale's date and time style,
     * since the renderer runs only on the event thread.
     */
    private final DateFormat dateFormat = DateFormat.getDateTimeInstance();
    
    AccountBookRenderer() {
      super(new GridBagLayout());
      // Labels start with a single space, not empty text, so they have a text-line height before
      // the first cell is rendered.
      mainLabel = new JLabel(" ");
      mainLabel.setFont(bookNameFont);
      secondaryLabel = new JLabel(" ");
      secondaryLabel.setForeground(mdGUI.getColors().secondaryTextFG);
      add(mainLabel, GridC.getc(0,0).wx(1.0f).fillboth().insets(3,8,1,6).southWest());
      add(secondaryLabel, GridC.getc(0,1).wx(1.0f).fillboth().insets(0,8,3,6).northWest());
    }
  
    /**
     * One panel is reused for every row, so each call must reset text and colours for both labels;
     * nothing carries over safely from the previous row.
     */
    @Override
    public Component getListCellRendererComponent(
        final JList list,
        final AccountBook book, 
        final int index, 
        final boolean isSelected, 
        final boolean cellHasFocus) 
    {
      // A book equal to the window's currentBook counts as disabled and, when unselected, has its
      // name drawn in the tertiary colour.
      boolean isEnabled = (currentBook == null || !currentBook.equals(book));
  
      mainLabel.setText(book.getName());
      
      // Cleared before formatting, so if the timestamp throws the row shows an empty date rather
      // than the previous row's date.
      secondaryLabel.setText("");
      try {
        secondaryLabel.setText(dateFormat.format(new Date(book.getLastModified())));
      } catch (Exception e) {
        System.err.println("error getting file timestamp: " + e);
        e.printStackTrace(System.err);
      }
      
      MDColors colors = mdGUI.getColors();
      
      if (isSelected) {
        // A selected row uses the focused selection colour only while the cell has focus, and the
        // unfocused selection colour otherwise.
        this.setBackground(cellHasFocus 
            ? colors.listSelectionBG 
            : colors.registerUnfocusedSelectedBG);
        mainLabel.setForeground(colors.registerSelectedFG);
        secondaryLabel.setForeground(colors.registerSelectedFG);
      } else {
      	setBackground(colors.listBackground);
        mainLabel.setForeground(isEnabled 
            ? colors.defaultTextForeground 
            : colors.tertiaryTextFG);
        secondaryLabel.setForeground(colors.secondaryTextFG);
      }
      return this;
    }
    
  }
  
}
