/*
 * Builds the startup window, with an action column on the left and, on the right, a list of known
 * account books sorted newest first. A book is opened from the list by double-click, Enter or a
 * popup menu, and each of these goes through openBook. openBook disables the window until
 * OpenFileAction calls its completion handler. The window hides itself when a MainFrame is added,
 * and closing it exits the application if no MainFrame is open. One shared instance is kept in the
 * static welcomeWindow field, which is reached through showWelcomeWindow on the event dispatch
 * thread.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AccountBook;
import com.pelnovia.apps.md.controller.AccountBookWrapper;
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
import java.awt.event.ActionListener;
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
import java.util.Collections;
import java.util.Comparator;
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
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Frame whose constructor builds the whole layout; later calls only refresh the list, highlight
 * buttons or start an open.
 */
public class WelcomeWindow extends JFrame {

  /**
   * Top content panel, assigned once at the end of the constructor after all sub-panels are laid
   * out.
   */
  private final JPanel rootPanel;
  private PelnoviaGUI mdGUI;
  /**
   * subscribeAction and openOtherAction are not in the button list; openOtherAction is shown as a
   * link label under the file list.
   */
  private MDAction newFileAction, importFileAction, importQEMAction, helpAction, subscribeAction, openOtherAction;
  private JComboBox<String> showOnOpenBox;
  private JList<AccountBookWrapper> fileList;
  /**
   * Captured once at construction, so the renderer greys out the book that was open then. openBook
   * instead asks mdGUI for the current book each time.
   */
  private AccountBook currentBook;
  private TIKScrollBarUI scrollBarUI;
  private MDColors colors;
  /**
   * Set in the constructor before any WelcomeButton or AccountBookRenderer is created, because
   * both read these fonts when they are built.
   */
  private Font actionTitleFont, actionDescriptionFont, bookNameFont;
  
  /**
   * Order matters here: the actions and fonts must exist before the buttons are created, and the
   * list must be filled before pack() sizes the window.
   */
  public WelcomeWindow(PelnoviaGUI mdGUI) {
    super(mdGUI.getStr("getting_started_win_title"));
    this.mdGUI = mdGUI;

    currentBook = mdGUI.getMain().getCurrentAccountBook();

    colors = mdGUI.getColors();
    if (!Platform.isMac()) 
      setIconImage(MDImages.getImage(mdGUI.getMain().getSourceInformation().getIconResource()));
    AppSource source = mdGUI.getMain().getSourceInformation();
  
    String versionString = mdGUI.getStr("welcome_version");
    // The placeholder becomes "version (build)", for example "{version}" with version 5 and build
    // 100 gives "5 (100)".
    versionString = versionString.replace("{version}", Main.mainObj.getVersion()+" ("+Main.mainObj.getBuild()+")");

    actionTitleFont = UIManager.getFont("Label.font");
    if (actionTitleFont==null)
      actionTitleFont = new Font("SansSerif", Font.PLAIN, 12);
    // The description font is 80% of the label size, so a 12pt label font gives 9.6pt
    // descriptions.
    actionDescriptionFont = actionTitleFont.deriveFont(actionTitleFont.getSize2D()*.8f);
    Font mainTitleFont = actionTitleFont.deriveFont(30f);
    // Chained assignment: both fields hold the bold font. The 30pt title font was derived before
    // this line, so it stays plain.
    bookNameFont = actionTitleFont = actionTitleFont.deriveFont(Font.BOLD);

    openOtherAction = new MDAction(mdGUI, "open_other") {
      public void actionPerformed(ActionEvent evt) {
        WelcomeWindow.this.mdGUI.openExternalFile(WelcomeWindow.this);
      }
    };

    newFileAction = new MDAction(mdGUI, "welcome_create_file") {
      public void actionPerformed(ActionEvent evt) {
        WelcomeWindow.this.mdGUI.newFile(AwtUtil.getFrame(WelcomeWindow.this));
      }
    };
    // WelcomeButton shows LONG_DESCRIPTION under the title, passed through String.valueOf, so an
    // action without one would show "null".
    newFileAction.putValue(Action.LONG_DESCRIPTION, mdGUI.getStr("welcome_create_file_desc"));

    importFileAction = new MDAction(mdGUI, "welcome_import_file") {
      public void actionPerformed(ActionEvent evt) {
        WelcomeWindow.this.mdGUI.importFile(AwtUtil.getFrame(WelcomeWindow.this), true);
      }
    };
    importFileAction.putValue(Action.LONG_DESCRIPTION, mdGUI.getStr("welcome_import_file_desc"));

    importQEMAction = new MDAction(mdGUI, "welcome_import_qem") {
      public void actionPerformed(ActionEvent evt) {
        WelcomeWindow.this.importFromQEM();
      }
    };
    importQEMAction.putValue(Action.LONG_DESCRIPTION, mdGUI.getStr("welcome_import_qem_desc"));
    
    helpAction = new MDAction(mdGUI, "welcome_get_help") { 
      public void actionPerformed(ActionEvent evt) {
        WelcomeWindow.this.mdGUI.showInternetURL(WelcomeWindow.this.mdGUI.getMain().getSourceInformation().getSupportURL());
      }
    };
    helpAction.putValue(Action.LONG_DESCRIPTION, mdGUI.getStr("welcome_get_help_desc"));
    
    subscribeAction = new MDAction(mdGUI, "welcome_subscribe") { 
      public void actionPerformed(ActionEvent evt) {
      }
    };
    subscribeAction.putValue(Action.LONG_DESCRIPTION, mdGUI.getStr("welcome_subscribe_desc"));

    // Only on OS X does the QEM import button appear, giving four buttons there and three
    // elsewhere.
    List<MDAction> actions = Platform.isOSX() ? 
        Arrays.asList(new MDAction[] { newFileAction, importFileAction, importQEMAction, helpAction }) : 
        Arrays.asList(new MDAction[] { newFileAction, importFileAction, helpAction });
    // The field is declared near the end of the class, and it must be filled before any hover can
    // reach unhighlightTheRest.
    actionButtons = new ArrayList<WelcomeButton> ();
    for (MDAction action : actions) {
      actionButtons.add(new WelcomeButton(action));
    }

    JPanel actionPanel = new JPanel(new GridBagLayout());
    actionPanel.setOpaque(false);
    int i=0;
    for (WelcomeButton button : actionButtons) 
      actionPanel.add(button, GridC.getc(0, i++).wx(1).fillboth());
    actionPanel.add(Box.createHorizontalStrut(450), GridC.getc(0, i));

    fileList = new JList<AccountBookWrapper>();
    fileList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    fileList.setCellRenderer(new AccountBookRenderer());
    fileList.setBackground(colors.listBackground);
    fileList.setBorder(BorderFactory.createEmptyBorder());

    JLabel title = new JLabel(mdGUI.getStr("welcome_to_xxx").replace("{appname}", source.getAppName()),
        mdGUI.getIcon("/com/pelnovia/apps/md/view/gui/glyphs/appicon_128.png"), SwingConstants.CENTER);
    title.setHorizontalTextPosition(JLabel.CENTER);
    title.setVerticalTextPosition(JLabel.BOTTOM);
    title.setFont(mainTitleFont);
    
    JLabel versionLabel = new JLabel(versionString); 
    versionLabel.setForeground(colors.tertiaryTextFG);

    // Index 0 stands for the preference value "recent" and index 1 for "welcome". Any stored value
    // other than "recent" (case-insensitive) selects index 1.
    showOnOpenBox = new JComboBox<String>(new String[] { mdGUI.getStr("open_most_recent"), mdGUI.getStr("open_this_window")});
    String startupAction = mdGUI.getPreferences().getSetting("startup_action", "recent");
    if (startupAction.equalsIgnoreCase("recent")) {
      showOnOpenBox.setSelectedIndex(0);
    }
    else {
      showOnOpenBox.setSelectedIndex(1);
    }

    JPanel leftPanel = new JPanel(new GridBagLayout());
    leftPanel.setBackground(UIManager.getColor("Panel.background"));
    leftPanel.add(title, GridC.getc(0, 0).wxy(0, 0).fillboth().insets(10, 0, 0, 0));
    leftPanel.add(versionLabel, GridC.getc(0, 1).center().insets(0, 0, 12, 0));
    // Only the action panel gets vertical weight, so extra height goes below the buttons rather
    // than around the title.
    leftPanel.add(actionPanel, GridC.getc(0, 2).north().fillboth().wxy(0, 1).insets(10, 0, 10, 0));

    JPanel rightPanel = new JPanel(new GridBagLayout());
    rightPanel.setBackground(colors.listBackground);
    rightPanel.setBorder(BorderFactory.createMatteBorder(0, 1, 0, 0, colors.mainDivider));
    
    JScrollPane fileScroll = new JScrollPane(fileList);
    fileScroll.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    fileScroll.setBackground(colors.listBackground);
    fileScroll.setBorder(BorderFactory.createEmptyBorder());
    // Kept in a field so the auto-hide listener and the track colour below can use the same UI
    // instance.
    fileScroll.getVerticalScrollBar().setUI(scrollBarUI = new TIKScrollBarUI(fileList));
    rightPanel.add(fileScroll, GridC.getc(0, 1).wxy(1, 1).fillboth());
    // The strut shares cell (0,1) with the scroll pane, giving the list column a 321-pixel minimum
    // width.
    rightPanel.add(Box.createHorizontalStrut(321), GridC.getc(0, 1));

    JPanel botRight = new JPanel(new GridBagLayout());
    botRight.setBackground(mdGUI.getColors().listBackground);
    botRight.add(new JLinkLabel(openOtherAction), GridC.getc(0, 0).insets(4, 8, 4, 20).west());
    // Both bottom bars carry a 36-pixel vertical strut, so the two halves of the bottom row are at
    // least the same height.
    botRight.add(Box.createVerticalStrut(36), GridC.getc(1, 0).wx(1));
    
    JPanel botLeft = new JPanel(new GridBagLayout());
    botLeft.setBackground(leftPanel.getBackground());
    botLeft.add(Box.createVerticalStrut(36), GridC.getc(0, 0));
    botLeft.add(new JLabel(mdGUI.getStr("show_on_open_label")+":"), GridC.getc(0, 0).insets(4, 8, 4, 8));
    botLeft.add(showOnOpenBox, GridC.getc(1, 0).insets(4, 0, 4, 16).west());

    JPanel p = new JPanel(new GridBagLayout());
    p.setOpaque(true);
    p .setBackground(leftPanel.getBackground());
    // The left column has zero horizontal weight, so when the window is widened all extra width
    // goes to the file list.
    p.add(leftPanel, GridC.getc(0, 0).wxy(0, 1).fillboth());
    p.add(rightPanel, GridC.getc(1, 0).wxy(1, 1).fillboth());
    p.add(botLeft, GridC.getc(0, 1).wxy(0, 0).fillboth());
    p.add(botRight, GridC.getc(1, 1).wxy(1, 0).fillboth());

    rootPanel = p;
    
    getContentPane().add(p);

    TIKScrollBarUI.setupMouseListenerToAutoHideScrollBar(rightPanel, fileScroll, scrollBarUI);
    scrollBarUI.setTrackColor(colors.listBackground);

    // manage window closing actions
    addWindowListener(new WindowAdapter() {
      // Clearing the static field makes the next showWelcomeWindow build a fresh window. The app
      // then exits if no MainFrame is open.
      public void windowClosing(WindowEvent e) {
        welcomeWindow = null;
        exitIfNoDataWindowsAreOpen();
      }
    });

    mdGUI.addWindowListener(new MDWindowListener() {
      public void windowRemoved(SecondaryWindow win) { }
      // When a data window opens, this window is only hidden. welcomeWindow still points to it,
      // but showWelcomeWindow replaces a hidden window with a new one.
      public void windowAdded(SecondaryWindow win) {
        if (win instanceof MainFrame) {
          setVisible(false);
        }
      }
    });

    fileList.addKeyListener(new KeyAdapter() {
      public void keyReleased(KeyEvent e) {
        // The list uses single selection, so the size is 0 or 1. An empty selection beeps instead
        // of opening.
        if (e.getKeyCode()==KeyEvent.VK_ENTER) {
          List<AccountBookWrapper> selectedValues = fileList.getSelectedValuesList();
          if (selectedValues.size()!=1) {
            WelcomeWindow.this.mdGUI.beep();
            return;
          }
          WelcomeWindow.this.openBook(selectedValues.get(0));
        }
      }
    });

    // pressedEvent records a plain press on a row, and a release acts only if one is recorded.
    // Entering or leaving the list clears it, so a press that started elsewhere never opens a
    // book.
    MouseAdapter ml = new MouseAdapter() {
      private MouseEvent pressedEvent=null;

      private void showPopup(MouseEvent e, final AccountBookWrapper wrapper) {
        JPopupMenu popup = new JPopupMenu();
        popup.add(new MDAction(WelcomeWindow.this.mdGUI, "open") {
          public void actionPerformed(ActionEvent evt) {
            WelcomeWindow.this.openBook(wrapper);
          }
        });            
        if (Desktop.isDesktopSupported()) {
          popup.add(new MDAction(WelcomeWindow.this.mdGUI, Platform.isMac() ? "show_in_finder" : "show_file_location") {
            public void actionPerformed(ActionEvent evt) {
              WelcomeWindow.this.showInFinder(wrapper);
            }
          });
        }
        popup.show(e.getComponent(), e.getX(), e.getY());
      }

      public void mousePressed(final MouseEvent e) {
        // locationToIndex gives -1 when the list is empty, and the press is then ignored.
        final int index = fileList.locationToIndex(e.getPoint());
        if (index<0) 
          return;
        final AccountBookWrapper wrapper = fileList.getModel().getElementAt(index);
        // The popup trigger is checked on both press and release because AWT platforms differ in
        // which of the two events reports it.
        if (e.isPopupTrigger()) {
          showPopup(e, wrapper);
        }
        else {
          pressedEvent = e;
        }
      }
      public void mouseReleased(final MouseEvent e) {
        if (pressedEvent==null) {
          return;
        }
        final int index = fileList.locationToIndex(e.getPoint());
        final AccountBookWrapper wrapper = fileList.getModel().getElementAt(index);
        if (e.isPopupTrigger()) {
          showPopup(e, wrapper);
        }
        else {
          // The second release of a double-click opens the book. Clearing pressedEvent makes
          // further releases wait for a new press.
          if (e.getClickCount()==2) {
            WelcomeWindow.this.openBook(wrapper);
            pressedEvent=null;
          }
        }
      }

      public void mouseEntered(MouseEvent evt) { 
        if (pressedEvent!=null) {
          pressedEvent=null;
        }
      }
      public void mouseExited(MouseEvent evt) { 
        if (pressedEvent!=null) {
          pressedEvent=null;
        }
      }
    };
    fileList.addMouseListener(ml);

    // Cmd/Ctrl+W only hides the window. Unlike the close button, it does not run the windowClosing
    // listener, so it never exits the application.
    getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
      .put(KeyStroke.getKeyStroke(KeyEvent.VK_W, PelnoviaGUI.ACCELERATOR_MASK), "close_window");
    getRootPane().getActionMap().put("close_window", new MDAction(mdGUI, "close_window", "close_window", evt -> setVisible(false)));

    // Files dropped anywhere on the content panel are handed to ImportFileTransferHandler.
    p.setTransferHandler(new ImportFileTransferHandler(mdGUI));

    updateAccountBookList();

    // The listener is added after the initial selection, so setting the index from the stored
    // preference does not write that preference back.
    showOnOpenBox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        UserPreferences prefs = WelcomeWindow.this.mdGUI.getPreferences();
        if (showOnOpenBox.getSelectedIndex()==0) {
          prefs.setSetting("startup_action", "recent");
        }
        else {
          prefs.setSetting("startup_action", "welcome");
        }
      }
    });

    // pack() sizes the frame to the preferred layout, including the list rows loaded above, before
    // AwtUtil.setupWindow is applied.
    pack();
    AwtUtil.setupWindow(this, 4);
  }

  /**
   * Each time the window is shown, the list is reloaded and its first row is selected if nothing
   * is. Focus then goes to the list so Enter works at once. Hiding skips the reload.
   */
  public void setVisible(boolean vis) {
    if (vis) {
      updateAccountBookList();
      if (fileList.getModel().getSize()>0) {
        if (fileList.getSelectedValue()==null) {
          fileList.setSelectedIndex(0);
        }
        fileList.requestFocusInWindow();
      }
    }

    super.setVisible(vis);
  }

  private void updateAccountBookList() {
    List<AccountBookWrapper> files = AccountBookUtil.getAccountBooks();
    // Sorts the returned list in place, newest last-modified first. For example, times 200 and 100
    // give cmp = 100 - 200 < 0, so the 200 book comes first. Equal times fall back to descending
    // names, so "B" is listed before "A".
    Collections.sort(files, new Comparator<AccountBookWrapper>() {
      @Override
      public int compare(AccountBookWrapper o1, AccountBookWrapper o2) {
        long cmp = o2.getBook().getLastModified() - o1.getBook().getLastModified();
        if (cmp!=0) return cmp<0 ? -1 : 1;
        return o2.getBook().getName().compareTo(o1.getBook().getName());
      }
    });
    // Replaces the whole list model with a new snapshot of the sorted books.
    fileList.setListData(files.toArray(new AccountBookWrapper[0]));
  }
  
  /**
   * Any MainFrame among the secondary windows keeps the application running. Otherwise
   * mdGUI.exit() is called.
   */
  private void exitIfNoDataWindowsAreOpen() {
    for (SecondaryWindow window : mdGUI.getSecondaryWindows()) {
      if (window instanceof MainFrame) {
        return;
      }
    }
    
    mdGUI.exit();
  }

  /**
   * Panel that behaves like a large button, with a bold title over a smaller description. It
   * highlights on hover and runs its action on a press followed by a release.
   */
  private class WelcomeButton extends JPanel {
    private final MDAction action;

    WelcomeButton(MDAction theAction) {
      super(new GridBagLayout());
      action = theAction;
      setOpaque(true);
      setBackground(UIManager.getColor("Panel.background"));
      // The 20-pixel empty inset sits outside the one-pixel top divider, so the divider line
      // starts 20 pixels in from the left edge.
      setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(0, 20, 0, 0), 
          BorderFactory.createMatteBorder(1, 0, 0, 0, mdGUI.getColors().mainDivider)));

      JLabel titleLabel = new JLabel(action.getName());
      JTextPanel descriptionField = new JTextPanel(String.valueOf(action.getValue(Action.LONG_DESCRIPTION)));
      titleLabel.setFont(actionTitleFont);
      descriptionField.setFont(actionDescriptionFont);
      
      add(titleLabel, GridC.getc(0, 0).wx(1).west().fillx().insets(6, 0, 4, 10));
      add(descriptionField, GridC.getc(0, 1).wx(1).northWest().fillboth().insets(0, 0, 6, 10));
      
      // The same listener is attached to the panel and to every child. Hovering over the labels
      // therefore still counts as being over the button, and a press on a label still fires the
      // action.
      MouseAdapter mouser = new MouseAdapter() {
        private MouseEvent pressedEvent=null;
        @Override
        public void mouseEntered(MouseEvent mouseEvent) {
          if (pressedEvent!=null)
            pressedEvent=null;
          highlight();
        }

        @Override
        public void mousePressed(MouseEvent evt) {
          pressedEvent=evt;
        }

        @Override
        public void mouseReleased(MouseEvent evt) {
          if (pressedEvent==null)
            return;
          // The ActionEvent's source is this adapter, and its command string comes from the action
          // itself.
          action.actionPerformed(new ActionEvent(this, 0, action.getCommand()));
          if (pressedEvent!=null)
            pressedEvent=null;
        }

        @Override
        public void mouseClicked(MouseEvent evt) {
        }

        @Override
        public void mouseExited(MouseEvent event) { 
          // Exit events fire when the pointer moves from the panel onto one of its own labels. The
          // pointer's position is checked, and the highlight is dropped only if it is no longer
          // over this button or a descendant.
          Component c = SwingUtilities.getDeepestComponentAt(event.getComponent(), event.getX(), event.getY());
          if (c==null || !SwingUtilities.isDescendingFrom(c, WelcomeButton.this)) {
            unhighlight();
            if (pressedEvent!=null) {
              pressedEvent=null;
            }
          }
        }
      };
      addMouseListener(mouser);
      addMouseListenerToSubviews(this, mouser);
    }
    
    /**
     * Recurses through nested containers, so components at any depth get the listener.
     */
    private void addMouseListenerToSubviews(Container container, MouseListener ml) {
      for (Component subcomp : container.getComponents()) {
        subcomp.addMouseListener(ml);
        if (subcomp instanceof Container) {
          addMouseListenerToSubviews((Container)subcomp, ml);
        }
      }
    }

    public void unhighlight() {
      setBackground(UIManager.getColor("Panel.background"));
      repaint();
    }

    /**
     * Clears the other buttons as well, so at most one stays highlighted even if an exit event was
     * missed.
     */
    public void highlight() {
      setBackground(colors.listSelectionBG);
      unhighlightTheRest(this);
      repaint();
    }
  }

  private void unhighlightTheRest(WelcomeButton highlighted) {
    for (WelcomeButton actionButton : actionButtons) {
      if (highlighted!=actionButton) {
        actionButton.unhighlight();
      }
    }
  }

  List<WelcomeButton> actionButtons;

  private boolean openingBook = false;
  /**
   * A null book, or a call while another open is still running, just beeps. Picking the book that
   * is already current only hides the window. Any other book disables the window and shows a wait
   * cursor while OpenFileAction runs.
   */
  public void openBook(AccountBookWrapper book) {
    if (book==null || openingBook)  {
      mdGUI.beep();
      return;
    }
    // The flag is set even on the early return below, which hides the window; otherwise it is
    // cleared when the open ends.
    openingBook = true;
    
    AccountBook currentBook = mdGUI.getCurrentBook();
    if (currentBook!=null && currentBook.equals(book.getBook())) {
      setVisible(false);
      return;
    }
    setEnabled(false);
    Container container = getContentPane();
    // The cursor is set on the content pane, and the completion handler restores it on the same
    // container.
    if (container!=null) container.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    OpenFileAction openFileAction = new OpenFileAction(mdGUI, book) {
      public void completionHandler() {
        // A failed or cancelled open leaves this window showing, so it is made usable again.
        openingBook = false;
        WelcomeWindow.this.setEnabled(true);
        Container container = getContentPane();
        if (container!=null) container.setCursor(Cursor.getDefaultCursor());
      }
    };
    openFileAction.execute();
  }

  /**
   * Opens the book's root folder through the platform helper. It does nothing for a null wrapper
   * or where java.awt.Desktop is unsupported.
   */
  public void showInFinder(AccountBookWrapper wrapper) {
    if (wrapper==null) 
      return;
    if (Desktop.isDesktopSupported()) {
      mdGUI.getMain().getPlatformHelper().openDirectory(wrapper.getBook().getRootFolder());
    }
  }

  /**
   * One panel is reused to paint every row, so each call must reset all of the text and colours it
   * changes.
   */
  private class AccountBookRenderer extends JPanel implements ListCellRenderer<AccountBookWrapper> {
    private final JLabel mainLabel;
    private final JLabel secondaryLabel;
    /**
     * Uses the default locale's date-time style for the last-modified stamp.
     */
    private final DateFormat dateFormat = DateFormat.getDateTimeInstance();

    AccountBookRenderer() {
      super(new GridBagLayout());
      mainLabel = new JLabel(" ");
      mainLabel.setFont(bookNameFont);
      secondaryLabel = new JLabel(" ");
      secondaryLabel.setForeground(mdGUI.getColors().secondaryTextFG);

      add(mainLabel, GridC.getc(0, 0).wx(1).fillboth().insets(3, 8, 1, 6).southWest());
      add(secondaryLabel, GridC.getc(0, 1).wx(1).fillboth().insets(0, 8, 3, 6).northWest());
    }

    public Component getListCellRendererComponent(JList jList, AccountBookWrapper value, int index, boolean selected, boolean hasFocus) {
      AccountBook book = value.getBook();
      // Compared against the book captured when the window was built, so the open book is drawn
      // greyed only when its row is not selected.
      boolean isEnabled = currentBook==null || !currentBook.equals(book);
      mainLabel.setText(book.getName());
      // Cleared first so that, if formatting the timestamp throws, the row shows blank text
      // instead of the previous row's date.
      secondaryLabel.setText("");
      try {
        secondaryLabel.setText(dateFormat.format(new Date(book.getLastModified())));
      }
      catch (Exception e) {
        System.err.println("error getting file timestamp: "+e);
        e.printStackTrace(System.err);
      }

      MDColors colors = WelcomeWindow.this.mdGUI.getColors();
      if (selected) {
        // The hasFocus argument is the cell-focus flag, so a selected row without cell focus uses
        // the unfocused selection colour.
        setBackground(hasFocus ? colors.listSelectionBG : colors.registerUnfocusedSelectedBG);
        mainLabel.setForeground(colors.registerSelectedFG);
        secondaryLabel.setForeground(colors.registerSelectedFG);
      }
      else {
        setBackground(colors.listBackground);
        mainLabel.setForeground(isEnabled ? colors.defaultTextForeground : colors.tertiaryTextFG);
        secondaryLabel.setForeground(colors.secondaryTextFG);
      }
      return this;
    }
  }

  /**
   * Shows a load dialog filtered to QEM data and remembers the chosen folder in the preferences.
   * The chosen file is then passed to mdGUI.importFile. On OS X a system property is switched on
   * for the dialog and switched off again once it returns.
   */
  private void importFromQEM() {
    UserPreferences prefs = mdGUI.getPreferences();
    // set some properties so we can get the choose directory option
    if (Platform.isOSX()) {
      System.setProperty("apple.awt.fileDialogForDirectories", "true");
    }
    MDFileDialog fwin = new MDFileDialog(this, mdGUI.getStr("choose_qem_file"), FileDialog.LOAD);

    fwin.setFilenameFilter(new FilenameFilter() {
      public boolean accept(File dir, String name) {
        // The match is case-insensitive on the suffix, and null names are rejected.
        return name!=null && name.toLowerCase().endsWith(".quickendata");
      }
    });
    // if the base directory is set, then open from that directory
    String defaultDir = prefs.getSetting("gen.import_dir", prefs.getSetting("gen.data_dir", null));
    if (defaultDir!=null)
      fwin.setDirectory(defaultDir);
    // open the open file window
    fwin.setVisible(true);

    // The dialog is modal, so these are read after it closes. Both are null when the user cancels.
    String fileName = fwin.getFile();
    String dirName  = fwin.getDirectory();
    if (Platform.isOSX()) {
      System.setProperty("apple.awt.fileDialogForDirectories", "false");
    }
    if (fileName==null || dirName==null) {
      return;
    }
    File f = new File(dirName, fileName);
    // Both folders are saved before the import runs, so the next dialog starts in the same place.
    prefs.setSetting("gen.data_dir", f.getParentFile().getAbsolutePath());
    prefs.setSetting("gen.import_dir", f.getParentFile().getAbsolutePath());
    mdGUI.importFile(f, true);
    // After the import, gen.data_dir is written once more with the dialog's own directory string.
    prefs.setSetting("gen.data_dir", dirName);
  }

  /**
   * The single shared instance. It is read and written only on the event dispatch thread, by
   * showWelcomeWindow and by the closing listener.
   */
  private static WelcomeWindow welcomeWindow = null;

  /**
   * Called off the event dispatch thread, it reposts itself there. A visible window is reused and
   * brought to front; otherwise a new one is built, shown and stored.
   */
  public static void showWelcomeWindow(final PelnoviaGUI mdGUI) {
    if (!SwingUtilities.isEventDispatchThread()) {
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          showWelcomeWindow(mdGUI);
        }
      });
    }
    else {
      WelcomeWindow currentWindow = welcomeWindow;
      if (currentWindow==null || !currentWindow.isVisible()) {
        currentWindow = new WelcomeWindow(mdGUI);
      }
      currentWindow.setVisible(true);
      currentWindow.toFront();
      welcomeWindow=currentWindow;
    }
  }
}
