/*
 * Shows a start-up frame that, while no book window is active, offers create, import and help
 * actions on the left and a list of previously used account books on the right. showWelcomeWindow
 * keeps one shared instance, building it on the event dispatch thread the first time and showing
 * it on each call. Every show re-reads and re-sorts the book list through setVisible.
 * Double-clicking a book, or picking "open" from its popup menu, goes through openBook, which
 * disables the frame until the open completes. Adding a MainFrame hides this window, and closing
 * it exits the application unless some MainFrame is still open.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AccountBook;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
import com.pelnovia.apps.md.controller.AppSource;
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
import java.awt.Desktop;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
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
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * The main welcome window that appears when no window is active.
 * Provides actions such as help, open, etc.
 */

public class WelcomeWindow extends JFrame {

  private PelnoviaGUI mdGUI;
  /**
   * All of these are built in the constructor, but only those in the platform-dependent list
   * become WelcomeButtons; openOtherAction drives the link label at the bottom right.
   */
  private MDAction newFileAction, importFileAction, importQEMAction, helpAction, subscribeAction, openOtherAction;

  private JCheckBox showOnOpenBox;
  private JList fileList;
  /**
   * Read once in the constructor; the renderer compares each row's book against it.
   */
  private AccountBook currentBook;
  private TIKScrollBarUI scrollBarUI;
  private MDColors colors;

  /**
   * Gives the anonymous listeners and actions below a handle on the frame, where a plain this
   * would name the anonymous object.
   */
  private WelcomeWindow thisWindow;

  /**
   * Derived in the constructor from the look-and-feel label font and read by WelcomeButton and
   * AccountBookRenderer, so they must be set before either is created.
   */
  private Font actionTitleFont, actionDescriptionFont, bookInfoFont, bookNameFont;

  /** Creates new form WelcomeWindow */
  public WelcomeWindow(PelnoviaGUI gui) {
    super(gui.getStr("getting_started_win_title"));
    mdGUI = gui;
    thisWindow = this;
    currentBook = mdGUI.getMain().getCurrentAccountBook();
    colors=mdGUI.getColors();

    AppSource source=mdGUI.getMain().getSourceInformation();

    // the version string
    String versionString=mdGUI.getStr("welcome_version");
    // Fills the {version} placeholder of the localized welcome_version text with a fixed literal.
    versionString=versionString.replace("{version}", "2017 (1530)");

    // setup fonts
    actionTitleFont= UIManager.getFont("Label.font");
    // The look-and-feel may supply no Label.font, so a 12-point SansSerif base is used and every
    // derived font below still has a source.
    if(actionTitleFont==null) {
      actionTitleFont=new Font("SansSerif", Font.PLAIN, 12);
    }

    // Sizes are scaled from the plain base before it is made bold: with a 12-point base the
    // description font is 9.6 points and the book info font 6 points.
    actionDescriptionFont=actionTitleFont.deriveFont(actionTitleFont.getSize2D()*0.8f);
    bookInfoFont=actionTitleFont.deriveFont(actionTitleFont.getSize2D()*0.5f);

    // create fonts needed for various text in the welcome window
    Font mainTitleFont=actionTitleFont.deriveFont(30f);
    // Bold is applied only after the scaled fonts are made, so those stay plain; book names in the
    // list reuse this bold font.
    actionTitleFont=actionTitleFont.deriveFont(Font.BOLD);
    bookNameFont =actionTitleFont;

    // create all the actions that we will use
    openOtherAction=new MDAction(mdGUI, "open_other") {
      public void actionPerformed(ActionEvent evt) { mdGUI.openExternalFile(thisWindow); }
    };

    newFileAction=new MDAction(mdGUI, "welcome_create_file") {
      public void actionPerformed(ActionEvent evt) { mdGUI.newFile(AwtUtil.getFrame(thisWindow)); }
    };
    newFileAction.putValue(AbstractAction.LONG_DESCRIPTION, mdGUI.getStr("welcome_create_file_desc"));

    importFileAction=new MDAction(mdGUI, "welcome_import_file") {
      public void actionPerformed(ActionEvent evt) { mdGUI.importFile(AwtUtil.getFrame(thisWindow), true); }
    };
    importFileAction.putValue(AbstractAction.LONG_DESCRIPTION, mdGUI.getStr("welcome_import_file_desc"));

    importQEMAction=new MDAction(mdGUI, "welcome_import_qem") {
      public void actionPerformed(ActionEvent evt) { importFromQEM(); }
    };
    importQEMAction.putValue(AbstractAction.LONG_DESCRIPTION, mdGUI.getStr("welcome_import_qem_desc"));

    helpAction=new MDAction(mdGUI, "welcome_get_help") {
      public void actionPerformed(ActionEvent evt) {
        mdGUI.showInternetURL(mdGUI.getMain().getSourceInformation().getSupportURL());
      }
    };
    helpAction.putValue(AbstractAction.LONG_DESCRIPTION, mdGUI.getStr("welcome_get_help_desc"));

    subscribeAction=new MDAction(mdGUI,"welcome_subscribe") {
      public void actionPerformed(ActionEvent evt) {
      }
    };
    subscribeAction.putValue(AbstractAction.LONG_DESCRIPTION, mdGUI.getStr("welcome_subscribe_desc"));

    // now create buttons for each of the actions
    List<MDAction> actions=Platform.isOSX() ? Arrays.asList(newFileAction, importFileAction, importQEMAction,helpAction) : Arrays.asList(newFileAction, importFileAction, helpAction);

    // Must be filled before any hover, because highlight calls unhighlightTheRest, which walks
    // this list.
    actionButtons=new ArrayList<>();
    for(MDAction action : actions) {
      actionButtons.add(new WelcomeButton(action));
    }

    // create a panel with all the actions in it
    JPanel actionPanel=new JPanel(new GridBagLayout());
    actionPanel.setOpaque(false);
    int row=0;
    for(WelcomeButton button : actionButtons) {
      // Each button takes its own row and stretches horizontally; the strut added after them holds
      // the column at least 450 pixels wide.
      actionPanel.add(button, GridC.getc(0,row++).wx(1).fillboth());
    }
    actionPanel.add(Box.createHorizontalStrut(450), GridC.getc(0, row++));

    // create the scrolling list of previously-opened books
    fileList=new JList();
    fileList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    fileList.setCellRenderer(new AccountBookRenderer());
    fileList.setBackground(colors.listBackground);
    fileList.setBorder(BorderFactory.createEmptyBorder());

    // the image and app name
    JLabel title = new JLabel(mdGUI.getStr("welcome_to_xxx").replace("{appname}", source.getAppName()), mdGUI.getIcon("/com/pelnovia/apps/md/view/gui/glyphs/appicon_128.png"), JLabel.CENTER);
    title.setHorizontalTextPosition(JLabel.CENTER);
    title.setVerticalTextPosition(JLabel.BOTTOM);
    title.setFont(mainTitleFont);

    JLabel versionLabel=new JLabel(versionString);
    versionLabel.setForeground(colors.tertiaryTextFG);

    JPanel leftPanel=new JPanel(new GridBagLayout());
    leftPanel.setBackground(UIManager.getColor("Panel.background"));


    leftPanel.add(title, GridC.getc(0, 0).wxy(1,0).fillboth().insets(10, 0, 0, 0));
    leftPanel.add(versionLabel, GridC.getc(0,1).center().insets(0,0,12,0));
    leftPanel.add(actionPanel, GridC.getc(0, 2).north().fillboth().wxy(1,1).insets(10, 0, 0, 0));

    // the right panel that has recently opened files
    JPanel rightPanel=new JPanel(new GridBagLayout());
    rightPanel.setBackground(colors.listBackground);
    rightPanel.setBorder(BorderFactory.createMatteBorder(0,1,0,0, colors.mainDivider));

    JScrollPane fileScroll=new JScrollPane(fileList);
    fileScroll.setBackground(colors.listBackground);
    fileScroll.setBorder(BorderFactory.createEmptyBorder());
    // The assignment keeps the scroll bar UI so its background can be set next and the auto-hide
    // listener can be attached to it later.
    fileScroll.getVerticalScrollBar().setUI(scrollBarUI=new TIKScrollBarUI(fileList));
    scrollBarUI.setBackgroundColor(colors.listBackground);

    rightPanel.add(fileScroll, GridC.getc(0, 1).wxy(1, 1).fillboth());
    // The strut shares cell (0,1) with the scroll pane, so the right column stays at least 321
    // pixels wide even when the list is empty.
    rightPanel.add(Box.createHorizontalStrut(321), GridC.getc(0,1));

    // the panel underneath the right panel, with the "open other" link
    JPanel botRight = new JPanel(new GridBagLayout());
    botRight.setBackground(mdGUI.getColors().listBackground);
    JLinkLabel openLabel = new JLinkLabel(openOtherAction);
    botRight.add(openLabel, GridC.getc(0, 0).insets(4, 8, 4, 20).west());
    // The 36-pixel vertical strut sets the height of the bottom row; botLeft uses the same height
    // so both bottom cells line up.
    botRight.add(Box.createVerticalStrut(36), GridC.getc(1, 0).wx(1));

    JPanel botLeft=new JPanel(new GridBagLayout());
    botLeft.setBackground(leftPanel.getBackground());
    botLeft.add(Box.createVerticalStrut(36), GridC.getc(0,0));

    // the content pane
    JPanel contentPanel=new JPanel(new GridBagLayout());
    contentPanel.setOpaque(true);
    contentPanel.setBackground(leftPanel.getBackground());
    // Only the left panel gets horizontal weight, so extra width goes to it while the right column
    // keeps its preferred width; the bottom row gets no extra height.
    contentPanel.add(leftPanel,   GridC.getc(0, 0).wxy(1,1).fillboth());
    contentPanel.add(rightPanel,  GridC.getc(1, 0).wxy(0,1).fillboth());
    contentPanel.add(botLeft,   GridC.getc(0, 1).wxy(0,0).fillboth());
    contentPanel.add(botRight,  GridC.getc(1, 1).wxy(0,0).fillboth());

    getContentPane().add(contentPanel);

    // setup listeners
    TIKScrollBarUI.setupMouseListenerToAutoHideScrollBar(rightPanel, fileScroll, scrollBarUI);

    // Closing through the window controls clears the static instance, so the next
    // showWelcomeWindow builds a new frame, and then exits unless a MainFrame remains open.
    this.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) {
        welcomeWindow = null;
        exitIfNoDataWindowsAreOpen();
      }
    });

    mdGUI.addWindowListener(new MDWindowListener() {

      public void windowRemoved(SecondaryWindow win) {
      }

      // The frame is only hidden, not disposed, when a data window appears.
      public void windowAdded(SecondaryWindow win) {
        if(win instanceof MainFrame) {
          thisWindow.setVisible(false);
        }
      }
    });

    fileList.addMouseListener(new MouseAdapter() {
      private void showPopup(MouseEvent e, final AccountBookWrapper wrapper) {
        JPopupMenu popup = new JPopupMenu();
        popup.add(new MDAction(mdGUI, "open") {
          public void actionPerformed(ActionEvent evt) {
            openBook(wrapper);
          }
        });
        if (Desktop.isDesktopSupported()) {
          popup.add(new MDAction(mdGUI, PelnoviaGUI.isMac
                  ? "show_in_finder": "show_file_location") {
            public void actionPerformed(ActionEvent evt) {
              showInFinder(wrapper);
            }
          });
        }
        popup.show(e.getComponent(), e.getX(), e.getY());
      }

      public void mousePressed(MouseEvent e) {
        // locationToIndex gives -1 for an empty list, leaving wrapper null; openBook and
        // showInFinder return at once on null.
        int index = fileList.locationToIndex(e.getPoint());
        final AccountBookWrapper wrapper = index < 0 ? null : (AccountBookWrapper) fileList.getModel().getElementAt(index);
        // The popup trigger is tested on both press and click because platforms differ on which
        // mouse event carries it.
        if (e.isPopupTrigger()) {
          showPopup(e, wrapper);
        }
      }

      public void mouseClicked(MouseEvent e) {
        int index=fileList.locationToIndex(e.getPoint());
        AccountBookWrapper wrapper=index<0 ? null : (AccountBookWrapper)fileList.getModel().getElementAt(index);
        if (e.isPopupTrigger()) {
          showPopup(e, wrapper);
        } else if(e.getClickCount()==2) {
          openBook(wrapper);
        }
      }
    });


    // key binding to close the window
    getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_W, PelnoviaGUI.ACCELERATOR_MASK), "close_window");
    // The accelerator plus W hides the frame rather than closing it, so the windowClosing exit
    // path is not taken.
    getRootPane().getActionMap().put("close_window", new MDAction(mdGUI, "close_window", "close_window", new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent evt) {
        setVisible(false);
      }
    }));

    // for drag & drop support
    contentPanel.setTransferHandler(new ImportFileTransferHandler(mdGUI));

    // The list is filled before pack so the first layout accounts for its rows.
    updateAccountBookList();
    pack();
    AwtUtil.setupWindow(this, 4);
  }

  @Override
  public void setVisible(boolean vis) {
    // Only showing refreshes the list, so books created or changed while hidden appear in current
    // order; hiding does no extra work.
    if(vis) {
      updateAccountBookList();
    }
    super.setVisible(vis);
  }

  private void updateAccountBookList() {
    // get all the books, sort them, and display them
    List<AccountBookWrapper> files = AccountBookUtil.getAccountBooks();
    // Newest last-modified first: for times 200 and 100, cmp is 100-200=-100, giving -1, so the
    // 200 book comes first. Equal times fall back to name in reverse natural order, so "B" comes
    // before "A". The long difference is reduced to -1 or 1 rather than cast to int.
    files.sort(new Comparator<AccountBookWrapper>() {
      public int compare(AccountBookWrapper o1, AccountBookWrapper o2) {
        long cmp = o2.getBook().getLastModified() - o1.getBook().getLastModified();
        if (cmp != 0) {
          return cmp < 0 ? -1 : 1;
        }
        return o2.getBook().getName().compareTo(o1.getBook().getName());
      }
    });
    fileList.setListData(files.toArray());
  }

  /**
   * Buttons in display order, filled in the constructor and walked by unhighlightTheRest.
   */
  List<WelcomeButton> actionButtons;

  /**
   * A panel that acts as one clickable action row: a bold title over a wrapped description,
   * highlighted while the pointer is over it, running its action on click.
   */
  private class WelcomeButton extends JPanel {
    private JLabel titleLabel;
    private JTextPanel descriptionField;
    private MDAction action;

    WelcomeButton(MDAction theAction) {
      super(new GridBagLayout());

      action=theAction;
      setOpaque(true);
      setBackground(UIManager.getColor("Panel.background"));
      setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0),
                                                   BorderFactory.createMatteBorder(1, 0, 0, 0, mdGUI.getColors().mainDivider)));

      titleLabel=new JLabel(action.getName());
      // String.valueOf turns an action with no LONG_DESCRIPTION into the text "null" instead of
      // failing.
      descriptionField=new JTextPanel(String.valueOf(action.getValue(AbstractAction.LONG_DESCRIPTION)));
      titleLabel.setFont(actionTitleFont);
      descriptionField.setFont(actionDescriptionFont);

      add(titleLabel,        GridC.getc(0, 0).wx(1).west().fillx().insets(6, 0, 4, 10));
      add(descriptionField, GridC.getc(0, 1).wx(1).northWest().fillboth().insets(0, 0, 6, 10));

      MouseAdapter mouser=new MouseAdapter() {
        @Override
        public void mouseEntered(MouseEvent mouseEvent) {
          highlight();
        }

        @Override
        public void mouseExited(MouseEvent event) {
          // Moving from the panel onto one of its own children fires mouseExited; looking up the
          // deepest component under the pointer keeps the highlight while the pointer is still
          // inside this button.
          Component c= SwingUtilities.getDeepestComponentAt(event.getComponent(), event.getX(), event.getY());
          if(c==null || !SwingUtilities.isDescendingFrom(c, WelcomeButton.this)) {
            unhighlight();
          }
        }

        @Override
        public void mouseClicked(MouseEvent evt) {
          // The event's source is the mouse adapter, with id 0 and the action's command string.
          action.actionPerformed(new ActionEvent(this, 0, action.getCommand()));
        }
      };

      // we have to explicitly add mouse event listeners to all subviews
      addMouseListener(mouser);
      // Child components receive their own mouse events, so the same listener goes on every
      // descendant, letting a click on the description run the action. Only children added before
      // this call are covered.
      addMouseListenerToSubviews(this, mouser);
    }

    /**
     * Recurses depth-first into every Container, which includes every Swing component, so each
     * nested level gets the listener.
     */
    private void addMouseListenerToSubviews(Container container, MouseListener ml) {
      for(Component subcomp : container.getComponents()) {
        subcomp.addMouseListener(ml);
        if(subcomp instanceof Container) {
          addMouseListenerToSubviews((Container)subcomp, ml);
        }
      }
    }

    public void unhighlight() {
      setBackground(UIManager.getColor("Panel.background"));
      repaint();
    }

    /**
     * Clearing every other button means a missed mouseExited can never leave two buttons
     * highlighted.
     */
    public void highlight() {
      setBackground(colors.listSelectionBG);
      unhighlightTheRest(this);
      repaint();
    }
  }

  private void unhighlightTheRest(WelcomeButton highlighted) {
    for(WelcomeButton actionButton : actionButtons) {
      if(highlighted!=actionButton) {
        actionButton.unhighlight();
      }
    }
  }

  /**
   * Blocks repeated opens while one is already running, for example from a second double-click. It
   * is set to true here and reset when the open ends.
   */
  private boolean openingBook =false;

  /**
   * Ignores null and repeated requests; if the chosen book is already the GUI's current one, it
   * only hides this window. Otherwise it disables the frame and runs an OpenFileAction whose
   * completion handler re-enables it.
   */
  public void openBook(AccountBookWrapper book) {
    if (book==null || openingBook) {
      return;
    }
    // perform a sanity test to see if the book is actually open
    AccountBook currentBook= mdGUI.getCurrentBook();
    // Uses a local fetched from mdGUI now, which shadows the field read at construction.
    if(currentBook!=null && currentBook.equals(book.getBook())) {
      setVisible(false);
      return;
    }
    // The flag and the disabled state are set before execute, so a second double-click arriving
    // before completion does nothing.
    openingBook =true;
    setEnabled(false);
    new OpenFileAction(mdGUI, book) {
      public void completionHandler() {
        // A failed or cancelled open leaves this window showing, so it is made usable again.
        openingBook = false;
        WelcomeWindow.this.setEnabled(true);
      }
    }.execute();
  }

  /**
   * Opens the folder that contains the book's root folder. Does nothing for a null wrapper or when
   * Desktop is unsupported.
   */
  public void showInFinder(AccountBookWrapper wrapper) {
    if(wrapper==null) {
      return;
    }
    if (Desktop.isDesktopSupported()) {
      mdGUI.getMain().getPlatformHelper().openDirectory(wrapper.getBook().getRootFolder().getParentFile());
    }
  }


  /**
   * One panel is reused to paint every row: the book name in bold on top, its last-modified date
   * and time below.
   */
  private class AccountBookRenderer extends JPanel implements ListCellRenderer {
    private JLabel mainLabel, secondaryLabel;

    AccountBookRenderer() {
      super(new GridBagLayout());
      mainLabel =new JLabel(" ");
      mainLabel.setFont(bookNameFont);

      secondaryLabel=new JLabel(" ");
      secondaryLabel.setForeground(mdGUI.getColors().secondaryTextFG);

      add(mainLabel, GridC.getc(0,0).wx(1).fillboth().insets(3,8,1,6).southWest());
      add(secondaryLabel, GridC.getc(0,1).wx(1).fillboth().insets(0,8,3,6).northWest());

    }

    /**
     * Default date-time style for the default locale, created once per renderer.
     */
    private DateFormat dateFormat=DateFormat.getDateTimeInstance();

    public Component getListCellRendererComponent(JList jList, Object value, int index, boolean selected, boolean hasFocus) {
      AccountBook book;
      boolean isEnabled=true;

      // Values that are not wrappers render as "??" followed by their string form, with an empty
      // second line.
      if(!(value instanceof AccountBookWrapper)) {
        mainLabel.setText("??" + value);
        secondaryLabel.setText("");
        return this;
      }

      AccountBookWrapper wrapper = (AccountBookWrapper)value;
      book = wrapper.getBook();

      if(currentBook==null || !currentBook.equals(book)) {
        isEnabled=true;
      } else {
        isEnabled=false;
      }

      mainLabel.setText(book.getName());
      secondaryLabel.setText("");

      // A failure reading or formatting the timestamp is logged to stderr and leaves the second
      // line blank, as set just above, while the row still renders.
      try {
        secondaryLabel.setText(dateFormat.format(new Date(book.getLastModified())));
      } catch(Exception e) {
        System.err.println("error getting file timestamp: " + e);
        e.printStackTrace(System.err);
      }

      MDColors colors=mdGUI.getColors();
      // A selected row uses the focused selection colour only when the cell has focus, and the
      // unfocused selection colour otherwise.
      if(selected) {
        setBackground(hasFocus ? colors.listSelectionBG : colors.registerUnfocusedSelectedBG);
      } else {
        setBackground(colors.listBackground);
      }

      return this;
    }
  }

  /**
   * Any open MainFrame stops the exit; other secondary windows do not count.
   */
  private void exitIfNoDataWindowsAreOpen() {
    // we have to check to see if there's a main frame open
    WelcomeWindow welcome=thisWindow;

    for(SecondaryWindow window : welcome.mdGUI.getSecondaryWindows()) {
      if(window instanceof MainFrame) {
        return;
      }
    }
    // no other data windows are open
    welcome.mdGUI.exit();
  }

  /**
   * Shows a modal native dialog limited to names ending in .quickendata, in any letter case, and
   * imports the chosen item. setVisible blocks until the dialog closes.
   */
  private void importFromQEM() {
    UserPreferences prefs = mdGUI.getPreferences();

    if (Platform.isOSX()) {
      // On macOS this property lets the dialog select directories; it is set back to false once
      // the dialog returns.
      System.setProperty("apple.awt.fileDialogForDirectories", "true");
    }
    FileDialog fwin=new FileDialog(thisWindow, mdGUI.getStr("choose_qem_file"), FileDialog.LOAD);
    fwin.setFilenameFilter(new FilenameFilter() {
      public boolean accept(File dir, String name) {
        return name!=null && name.toLowerCase().endsWith(".quickendata");
      }
    });
    // Starts in the last import directory, else the last data directory, else the dialog's own
    // default.
    String defaultDir=prefs.getSetting("gen.import_dir", prefs.getSetting("gen.data_dir", null));
    if(defaultDir!=null) {
      fwin.setDirectory(defaultDir);
    }
    fwin.setVisible(true);

    String fileName = fwin.getFile();
    String dirName = fwin.getDirectory();
    if (Platform.isOSX()) {
      System.setProperty("apple.awt.fileDialogForDirectories", "false");
    }
    // Cancelling leaves getFile null, so preferences stay untouched and nothing is imported.
    if(fileName==null || dirName==null) return;

    File f=new File(dirName, fileName);
    // Both settings take the chosen item's parent before importing; after the import, gen.data_dir
    // is set to the dialog's directory string.
    prefs.setSetting("gen.data_dir", f.getParentFile().getAbsolutePath());
    prefs.setSetting("gen.import_dir", f.getParentFile().getAbsolutePath());
    mdGUI.importFile(f, true);
    prefs.setSetting("gen.data_dir", dirName);
  }

  // =======================================
  // static-related code for when no books are open

  private static WelcomeWindow welcomeWindow=null;

  /** this does the work on the EDT */
  public static void showWelcomeWindow(final PelnoviaGUI mdGUI) {
    // Called off the event dispatch thread, it re-posts itself with invokeLater and returns at
    // once, so the window may not be visible yet when the caller continues.
    if(!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          showWelcomeWindow(mdGUI);
        }
      });
      return;
    }

    if(welcomeWindow==null) {
      welcomeWindow=new WelcomeWindow(mdGUI);
    }
    welcomeWindow.setVisible(true);
  }
}
