/*
 * Builds a Swing transaction register: a panel showing a primary list and an optional secondary
 * list of transactions, with an inline editor for the transaction being edited and keyboard and
 * popup-menu actions on the current selection. The selection lives in selectedTxns and the editing
 * state in currentEditTxn and currentTxnEditor. Nearly every change of selection first passes
 * through saveEditsIfDifferentFrom, which records, drops or refuses pending edits. The list models
 * are a primary SearchRegTxnListModel wrapping a secondary one, and setTxnSearch and setTxnModel
 * swap filters and reconnect them. Sort order, column widths, split state and list positions are
 * written by savePreferences and restored by loadPreferences.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.InvestFields;
import com.zaltaria.pelnovia.model.InvestTxnType;
import com.zaltaria.pelnovia.model.Legacy;
import com.zaltaria.pelnovia.model.PelnoviaSyncableItem;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.Reminder;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnSearch;
import com.zaltaria.pelnovia.model.TxnSortOrder;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.zaltaria.tiksync.SyncRecord;
import com.pelnovia.apps.md.controller.Util;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.MDFileDialog;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.SearchRegTxnListModel;
import com.pelnovia.apps.md.view.gui.TxnDetailsView;
import com.pelnovia.apps.md.view.gui.TxnListModel;
import com.pelnovia.apps.md.view.gui.TxnReminderInfoWindow;
import com.pelnovia.apps.md.view.gui.batch.BatchChangeAction;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.StringUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.KeyboardFocusManager;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.MouseInputAdapter;
import javax.swing.text.JTextComponent;

public class TxnRegister
  extends JPanel
  implements Runnable
{
  PelnoviaGUI mdGUI;
  AccountBook book;
  /**
   * Index of the editor child to focus the next time beginEditing runs, or -1 for none; set by
   * updateFocusIdx and reset to -1 once used.
   */
  private int focusIdx = -1;
  /**
   * Point at which the next beginEditing places focus, used only when focusIdx is -1; cleared
   * after use.
   */
  Point focusPnt = null;
  TxnRegisterType registerType;
  
  /**
   * Column widths, sort order and the one-line flag; a derived register receives this same
   * instance from the register it came from.
   */
  RegisterInfo registerInfo;
  
  /**
   * Column header; null for a register built with a supplied RegisterInfo, which also leaves out
   * the popup button.
   */
  RegHeader registerHeader;
  
  /**
   * Used as a set: the keys are the selected transactions and every value is an empty string. The
   * map's iteration order, not the list order, decides the order getSelectedTxns returns.
   */
  HashMap<AbstractTxn, String> selectedTxns = new HashMap();
  
  /**
   * Model shown by the primary list; searchModel and secondarySearchModel point at it and at its
   * secondary model when those are search models, else they are null.
   */
  private TxnListModel listModel;
  
  protected SearchRegTxnListModel searchModel;
  
  protected SearchRegTxnListModel secondarySearchModel;
  /**
   * Lets the anonymous listeners below reach this register as a component, for dialogs, focus
   * lookups and event sources.
   */
  private TxnRegister thisRegister = this;
  
  /**
   * Item whose own preferences hold this register's layout; together with preferencesKey it
   * decides where savePreferences writes and where loadPreferences reads.
   */
  private PelnoviaSyncableItem preferencesObject = null;
  private String preferencesKey = null;
  
  protected TxnRegisterList txnList;
  
  private TxnRegisterList secondaryList;
  
  private JPanel dividerPanel;
  
  /**
   * Selection listeners; adding, removing and notifying also lock _listenerSync, so a listener
   * added during notification waits until it ends.
   */
  private CopyOnWriteArrayList<ListSelectionListener> selectionListeners = new CopyOnWriteArrayList();
  private final Object _listenerSync = new Object();
  private JPanel extraInfoPanel;
  private JPanel sidePanel;
  private JPanel mainPanel;
  private JSplitPane splitPane;
  private GridBagLayout gridBagLayout;
  /**
   * Grid slots for the new-transaction panel: row 4 sits under the primary list and row 2 above
   * it; positionEditors picks one from newTxnFormAtTop.
   */
  private final GridBagConstraints newTxnAtBottomConstraints;
  private final GridBagConstraints newTxnAtTopConstraints;
  /**
   * Editor shown by setExtraTxn, kept apart from currentTxnEditor and its inline editing state.
   */
  private RegTxnEditor extraTxnEditor = null;
  
  private RegTxnEditor currentTxnEditor = null;
  
  /**
   * Transaction open in the inline editor, or null when nothing is being edited; set by
   * beginEditing and cleared by cancelEdits.
   */
  private AbstractTxn currentEditTxn = null;
  AbstractTxn lastSelectedTxn = null;
  /**
   * Holds the inline editor when the edited transaction is in neither list, as with a duplicate or
   * an auto-created transaction.
   */
  private JPanel newTxnPanel = null;
  
  private boolean isEditable = true;
  
  private MDAction upAction;
  
  private MDAction downAction;
  
  private MDAction shiftUpAction;
  
  private MDAction shiftDownAction;
  private MDAction endAction;
  private MDAction beginAction;
  private MDAction pgupAction;
  private MDAction pgdnAction;
  private MDAction scrollToTodayAction;
  private MDAction scrollToSelectionAction;
  public MDAction editTxnAction;
  public MDAction cancelAction;
  public MDAction deleteSelTxnAction;
  public MDAction clearTxnAction;
  public MDAction unclearTxnAction;
  public MDAction reconcileTxnAction;
  public MDAction oneLineAction;
  public MDAction twoLineAction;
  public MDAction selectAllAction;
  public MDAction copyTxnsAction;
  public MDAction pasteTxnsAction;
  public MDAction addAttachmentAction;
  public MDAction showOtherSideAction;
  public MDAction memorizeAction;
  public MDAction duplicateTxnAction;
  private MDAction showXMLAction;
  private MDAction regPopupAction;
  public MDAction sortMenuAction;
  public MDAction sortAscendingAction;
  private JButton regPopupButton;
  private JPopupMenu actionMenu;
  private ArrayList actionListeners;
  private ArrayList sortActions;
  private ArrayList sortMenuItems;
  private JCheckBoxMenuItem sortAscendingMenuItem;
  private JMenu batchChangeMenu;
  TxnDecorator customDecorator;
  /**
   * Mode 0 keeps at most one selected transaction: select-all is refused and additions replace the
   * selection. Any other value, including this default, allows several.
   */
  private int selectionMode = 2;
  
  /**
   * Keys under which the side-panel divider location is stored by goingAway and
   * toggleTransactionDetailsVisible.
   */
  private List<String> preferencesKeys = new ArrayList();
  
  private ArrayList<TxnInfoPanel> infoPanels = new ArrayList();
  
  private TxnDetailsView detailsView;
  
  /**
   * Shared filters for SearchRegTxnListModel; matchesAll is true only for this pass-everything
   * filter, and each toString yields that filter's key.
   */
  public static final TxnSearch allTxnFilter = new TxnSearch()
  {
    public boolean matches(Txn txn)
    {
      return true;
    }
    
    public boolean matchesAll()
    {
      return true;
    }
    
    public String toString()
    {
      return "txn_filter_all";
    }
  };
  /**
   * Matches nothing; setTxnSearch puts it on the secondary model when no secondary search is
   * given, which leaves the secondary list empty.
   */
  public static final TxnSearch noTxnFilter = new TxnSearch()
  {
    public boolean matches(Txn txn)
    {
      return false;
    }
    
    public boolean matchesAll()
    {
      return false;
    }
    
    public String toString()
    {
      return "txn_filter_none";
    }
  };
  /**
   * Keeps only transactions whose status is STATUS_CLEARED; unclearedTxnFilter below keeps exactly
   * the others.
   */
  public static final TxnSearch clearedTxnFilter = new TxnSearch()
  {
    public boolean matches(Txn txn)
    {
      return txn.getStatus() == AbstractTxn.STATUS_CLEARED;
    }
    
    public boolean matchesAll()
    {
      return false;
    }
    
    public String toString()
    {
      return "txn_filter_cleared";
    }
  };
  public static final TxnSearch unclearedTxnFilter = new TxnSearch()
  {
    public boolean matches(Txn txn)
    {
      return txn.getStatus() != AbstractTxn.STATUS_CLEARED;
    }
    
    public boolean matchesAll()
    {
      return false;
    }
    
    public String toString()
    {
      return "txn_filter_uncleared";
    }
  };
  public static final TxnSearch lastThirtyTxnFilter = new TxnSearch()
  {
    public boolean matches(Txn txn)
    {
      // Compares the day count that Util computes from the transaction date to today against 30;
      // lastSixtyTxnFilter repeats the test with 60.
      return Util.calculateDaysBetween(txn.getDateInt(), Util.getStrippedDateInt()) <= 30;
    }
    
    public boolean matchesAll()
    {
      return false;
    }
    
    public String toString()
    {
      return "txn_filter_last30days";
    }
  };
  public static final TxnSearch lastSixtyTxnFilter = new TxnSearch()
  {
    public boolean matches(Txn txn)
    {
      return Util.calculateDaysBetween(txn.getDateInt(), Util.getStrippedDateInt()) <= 60;
    }
    
    public boolean matchesAll()
    {
      return false;
    }
    
    public String toString()
    {
      return "txn_filter_last60days";
    }
  };
  public static final TxnSearch thisMonthTxnFilter = new TxnSearch()
  {
    public boolean matches(Txn txn)
    {
      // Integer division by 100 drops the last two digits of both date ints, so a transaction
      // matches when its date agrees with today's in every other digit. thisYearTxnFilter drops
      // four digits instead.
      return txn.getDateInt() / 100 == Util.getStrippedDateInt() / 100;
    }
    
    public boolean matchesAll()
    {
      return false;
    }
    
    public String toString()
    {
      return "txn_filter_thismonth";
    }
  };
  public static final TxnSearch thisYearTxnFilter = new TxnSearch()
  {
    public boolean matches(Txn txn)
    {
      return txn.getDateInt() / 10000 == Util.getStrippedDateInt() / 10000;
    }
    
    public boolean matchesAll()
    {
      return false;
    }
    
    public String toString()
    {
      return "txn_filter_thisyear";
    }
  };
  public static final TxnSearch newTxnFilter = new TxnSearch()
  {
    public boolean matches(Txn txn)
    {
      // Keeps transactions still flagged as new; confirmedTxnFilter keeps the rest.
      return txn.isNew();
    }
    
    public boolean matchesAll()
    {
      return false;
    }
    
    public String toString()
    {
      return "txn_filter_new";
    }
  };
  public static final TxnSearch confirmedTxnFilter = new TxnSearch()
  {
    public boolean matches(Txn txn)
    {
      return !txn.isNew();
    }
    
    public boolean matchesAll()
    {
      return false;
    }
    
    public String toString()
    {
      return "txn_filter_confirmed";
    }
  };
  public static final TxnSearch bankInvestmentTxnFilter = new TxnSearch()
  {
    // One InvestFields object is shared by every call to matches, which refills it from the
    // transaction before reading txnType.
    InvestFields investFields = new InvestFields();
    
    public boolean matches(Txn txn)
    {
      this.investFields.setFieldStatus((AbstractTxn)txn);
      // Both tests must pass: the account must be an investment account and the investment type
      // must be BANK.
      return (txn.getAccount().getAccountType() == Account.AccountType.INVESTMENT) && (this.investFields.txnType.equals(InvestTxnType.BANK));
    }
    
    public boolean matchesAll()
    {
      return false;
    }
    
    public String toString()
    {
      return "txn_filter_bank_invest";
    }
  };
  
  /**
   * True when the register sorts on column 0 in descending order; positionEditors then places the
   * new-transaction editor above the list instead of below it.
   */
  private boolean newTxnFormAtTop = false;
  
  public TxnRegister(PelnoviaGUI gui, AccountBook book, TxnRegisterType register)
  {
    this(gui, book, register, null);
  }
  
  public TxnRegister(final PelnoviaGUI gui, AccountBook book, TxnRegisterType register, RegisterInfo regInfo)
  {
    this.mdGUI = gui;
    this.book = book;
    this.registerType = register;
    
    // With no RegisterInfo supplied the register builds its own and a header over it; with one
    // supplied it shares that object and has no header.
    this.registerInfo = (regInfo != null ? regInfo : new RegisterInfo(this.registerType, this));
    this.registerHeader = (regInfo != null ? null : new RegHeader(this.registerType, this, this.registerInfo));
    
    this.newTxnPanel = new JPanel(new GridBagLayout());
    this.newTxnPanel.setOpaque(false);
    // The secondary model starts with noTxnFilter, so it is empty, and the primary model wraps it;
    // both use the default date order.
    this.secondarySearchModel = new SearchRegTxnListModel(book, noTxnFilter, TxnSortOrder.defaultDateOrder());
    this.searchModel = new SearchRegTxnListModel(book, allTxnFilter, TxnSortOrder.defaultDateOrder(), this.secondarySearchModel);
    this.listModel = this.searchModel;
    
    this.actionListeners = new ArrayList();
    
    setOpaque(true);
    
    // Both lists must exist before setupRegisterActions runs, because addKeyStroke writes key
    // bindings into their input and action maps.
    this.txnList = new TxnRegisterList(this, this.listModel);
    this.txnList.debug = false;
    
    this.secondaryList = new TxnRegisterList(this, this.listModel.getSecondaryModel());
    
    this.extraInfoPanel = new JPanel(new BorderLayout());
    
    this.sidePanel = new JPanel(new BorderLayout());
    
    this.mainPanel = new JPanel(this.gridBagLayout = new GridBagLayout());
    // Resize weight 1.0 gives all extra width to the main panel, and a divider size of 0 hides the
    // split bar; the side panel appears only when details are shown.
    this.splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, this.mainPanel, this.sidePanel);
    this.splitPane.setResizeWeight(1.0D);
    this.splitPane.setDividerSize(0);
    
    this.splitPane.setBorder(BorderFactory.createEmptyBorder());
    
    this.detailsView = new TxnDetailsView(this.mdGUI, this);
    
    // Strip between the primary and secondary lists, filled with the header gradient and dragged
    // or double-clicked to resize the secondary list.
    this.dividerPanel = new JPanel(new GridBagLayout())
    {
      private Paint gradientPaint = gui.getColors().headerBGGradient;
      
      protected void paintComponent(Graphics g)
      {
        super.paintComponent(g);
        int panelHeight = getHeight();
        int panelWidth = getWidth();
        if ((g instanceof Graphics2D))
        {
          Graphics2D graphics2D = (Graphics2D)g;
          graphics2D.setPaint(this.gradientPaint);
          graphics2D.fillRect(0, 0, panelWidth, panelHeight);
        }
      }
    };
    MouseInputAdapter dividerMouseHandler = new MouseInputAdapter()
    {
      private boolean isDragging = false;
      private Point click = null;
      
      public void mouseClicked(MouseEvent e)
      {
        // A double-click toggles the secondary list: taller than 10 px collapses it to 0,
        // otherwise it opens to 30% of the register height but at least 100 px. A 600 px register
        // gives 180 px; a 200 px register gives 60, raised to 100.
        if (e.getClickCount() == 2)
        {
          this.isDragging = false;
          this.click = null;
          Dimension d = TxnRegister.this.secondaryList.getSize();
          if (d.height > 10) {
            d.height = 0;
          } else {
            d.height = Math.max(100, Math.round(TxnRegister.this.thisRegister.getHeight() * 0.3F));
          }
          d.width = 0;
          TxnRegister.this.secondaryList.setPreferredSize(d);
          TxnRegister.this.secondaryList.setMinimumSize(d);
          TxnRegister.this.revalidate();
          TxnRegister.this.repaint();
        }
      }
      
      public void mouseEntered(MouseEvent e)
      {
        // S_RESIZE_CURSOR signals a vertical drag.
        TxnRegister.this.setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
      }
      
      public void mouseExited(MouseEvent e)
      {
        // Keeps the resize cursor while a drag that began on the divider moves outside it.
        if (!this.isDragging) {
          TxnRegister.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
      }
      
      public void mousePressed(MouseEvent e)
      {
        TxnRegister.this.setCursor(Cursor.getPredefinedCursor(Cursor.S_RESIZE_CURSOR));
        this.isDragging = true;
        this.click = e.getPoint();
      }
      
      public void mouseReleased(MouseEvent e)
      {
        // The default cursor comes back only when the button is released outside the divider; a
        // release inside keeps the resize cursor.
        if (!TxnRegister.this.dividerPanel.contains(e.getPoint())) {
          TxnRegister.this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
        this.isDragging = false;
      }
      
      private int call = 5;
      private int rate = 5;
      
      public void mouseDragged(MouseEvent e)
      {
        // only resize on every few drag events
        if (this.call % this.rate == 0)
        {
          Point mousePoint = e.getPoint();
          // The offset is measured from the press point in divider coordinates; negating it makes
          // an upward drag grow the secondary list, so a pointer 20 px above the press point adds
          // 20 px to its height.
          int diff = mousePoint.y - this.click.y;
          diff = -diff;
          Dimension d = TxnRegister.this.secondaryList.getSize();
          d.height += diff;
          // Caps the height at the register height less the header, when there is one, and less
          // the divider, so the secondary list cannot push them out of view.
          d.height = Math.min(d.height, TxnRegister.this.thisRegister.getHeight() - (TxnRegister.this.registerHeader == null ? 0 : TxnRegister.this.registerHeader.getHeight()) - TxnRegister.this.dividerPanel.getHeight());
          d.width = 0;
          TxnRegister.this.secondaryList.setPreferredSize(d);
          TxnRegister.this.secondaryList.setMinimumSize(d);
          TxnRegister.this.secondaryList.revalidate();
          TxnRegister.this.secondaryList.repaint();
          TxnRegister.this.revalidate();
          TxnRegister.this.repaint();
          this.call = 0;
        }
        else
        {
          this.call += 1;
        }
      }
    };
    this.dividerPanel.addMouseListener(dividerMouseHandler);
    this.dividerPanel.addMouseMotionListener(dividerMouseHandler);
    // The divider is 30 px high and stays hidden until setSecondaryListVisible(true) shows it
    // together with the secondary list.
    this.dividerPanel.setPreferredSize(new Dimension(0, 30));
    this.dividerPanel.setMinimumSize(new Dimension(0, 30));
    this.dividerPanel.setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, gui.getColors().headerBorder));
    this.dividerPanel.setVisible(false);
    
    this.secondaryList.setVisible(false);
    
    // Must run before the layout below, because it creates regPopupButton, which is placed next to
    // the header.
    setupRegisterActions();
    
    setLayout(new BoxLayout(this, 2));
    if (this.registerHeader != null) {
      this.mainPanel.add(this.registerHeader, 
        GridC.getc(0, 1).wx(1.0F).fillboth());
    }
    // Main panel rows: 1 header, 2 new-transaction slot above the list, 3 primary list, 4
    // new-transaction slot below it, 5 divider, 6 secondary list, 7 extra info panel.
    this.newTxnAtTopConstraints = ((GridBagConstraints)GridC.getc(0, 2).wx(1.0F).fillboth().clone());
    // In single-transaction mode the lists, divider and popup button stay out of the layout,
    // leaving only the header, the new-transaction panel and the extra panel.
    if (!this.registerType.getSingleTxnMode())
    {
      if (this.registerHeader != null)
      {
        this.mainPanel.add(this.regPopupButton, GridC.getc(1, 1).fillboth());
        // A strut as wide as the list's scrollbar fills the cell under the popup button, keeping
        // the header columns lined up with the rows below.
        this.mainPanel.add(Box.createHorizontalStrut(this.txnList.getScrollBar().getPreferredSize().width), 
          GridC.getc(1, 2));
      }
      this.mainPanel.add(this.txnList, GridC.getc(0, 3).wxy(1.0F, 1.0F).colspan(2).fillboth());
      
      this.mainPanel.add(this.dividerPanel, GridC.getc(0, 5).wxy(1.0F, 0.0F).fillboth());
      this.mainPanel.add(this.secondaryList, GridC.getc(0, 6).wxy(1.0F, 0.0F).colspan(2).fillboth());
      this.secondaryList.setPreferredSize(new Dimension(10, 100));
      this.secondaryList.setMinimumSize(new Dimension(10, 100));
    }
    this.newTxnAtBottomConstraints = ((GridBagConstraints)GridC.getc(0, 4).wx(1.0F).fillboth().clone());
    this.mainPanel.add(this.newTxnPanel, this.newTxnAtBottomConstraints);
    this.mainPanel.add(this.extraInfoPanel, 
      GridC.getc(0, 7).wxy(1.0F, 0.0F).colspan(3).fillboth());
    
    this.sidePanel.setVisible(false);
    this.sidePanel.setBorder(BorderFactory.createEmptyBorder());
    
    add(this.splitPane);
    
    // The register type configures the register last, once every component exists.
    this.registerType.configureRegister(this);
  }
  
  /**
   * Creates every keyboard and menu action, binds their keys on the register and on both lists,
   * and builds the popup menu and the button that opens it.
   */
  private void setupRegisterActions()
  {
    // Arrow, page, Home, End and scroll keys act on focusedList(), so they move through whichever
    // list holds focus.
    this.downAction = addAction("arrow_down", KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        TxnRegister.this.focusedList().handleDownAction(e);
      }
    });
    this.upAction = addAction("arrow_up", KeyStroke.getKeyStroke(KeyEvent.VK_UP, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        TxnRegister.this.focusedList().handleUpAction(e);
      }
    });
    this.shiftDownAction = addAction("shift_arrow_down", KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.SHIFT_DOWN_MASK), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        TxnRegister.this.focusedList().handleShiftDownAction();
      }
    });
    this.shiftUpAction = addAction("shift_arrow_up", KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.SHIFT_DOWN_MASK), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        TxnRegister.this.focusedList().handleShiftUpAction();
      }
    });
    this.pgupAction = addAction("pg_up", KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_UP, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        TxnRegister.this.focusedList().scrollBlocks(-1);
      }
    });
    this.pgdnAction = addAction("pg_down", KeyStroke.getKeyStroke(KeyEvent.VK_PAGE_DOWN, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        TxnRegister.this.focusedList().scrollBlocks(1);
      }
    });
    this.endAction = addAction("end", KeyStroke.getKeyStroke(KeyEvent.VK_END, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        TxnRegister.this.focusedList().positionChanged(true);
      }
    });
    this.beginAction = addAction("begin", KeyStroke.getKeyStroke(KeyEvent.VK_HOME, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        TxnRegister.this.focusedList().scrollToTop();
      }
    });
    this.scrollToTodayAction = addAction("scroll_to_today", KeyStroke.getKeyStroke(KeyEvent.VK_T, PelnoviaGUI.ACCELERATOR_MASK), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        TxnRegister.this.focusedList().scrollToToday();
      }
    });
    this.selectAllAction = addAction("select_all", KeyStroke.getKeyStroke(KeyEvent.VK_A, PelnoviaGUI.ACCELERATOR_MASK), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        TxnRegister.this.selectAllTransactions();
      }
    });
    // Enter toggles editing. In a read-only register it is passed to the action listeners; while
    // editing it records the edit; otherwise it opens the editor on the first element of
    // getSelectedTxns, which with several selected is whichever one the selection map yields
    // first.
    this.editTxnAction = addAction("edittxn", KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        if (!TxnRegister.this.isEditable())
        {
          // not editable here, so pass the edit request on to the listeners
          ActionEvent aevt = new ActionEvent(TxnRegister.this.thisRegister, 1001, "edittxn", e.getModifiers());
          
          Iterator it = TxnRegister.this.actionListeners.iterator();
          while (it.hasNext())
          {
            ActionListener listener = (ActionListener)it.next();
            listener.actionPerformed(aevt);
          }
          return;
        }
        if ((TxnRegister.this.currentEditTxn != null) && (TxnRegister.this.currentTxnEditor != null))
        {
          TxnRegister.this.recordEdits();
        }
        else
        {
          AbstractTxn[] txns = TxnRegister.this.getSelectedTxns();
          if ((txns == null) || (txns.length < 1)) {
            return;
          }
          TxnRegister.this.beginEditing(txns[0]);
        }
      }
    });
    this.cancelAction = addAction("cancel_txn", KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        TxnRegister.this.cancelEdits();
      }
    });
    // Backspace deletes the selected transactions only when nothing is being edited and focus is
    // not in a text component, so the key still edits text in fields.
    this.deleteSelTxnAction = addAction("del_sel_txns", KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        if (TxnRegister.this.currentEditTxn == null)
        {
          Component fc = SwingUtilities.findFocusOwner(SwingUtilities.windowForComponent(TxnRegister.this.thisRegister));
          if ((fc == null) || (!(fc instanceof JTextComponent))) {
            TxnRegister.this.deleteSelectedTxns();
          }
        }
      }
    });
    // Delete is bound to the same action as Backspace.
    addKeyStroke(this.deleteSelTxnAction, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
    // The three status shortcuts change every selected transaction in one undoable step through
    // batchChangeTxns, and do nothing when nothing is selected.
    this.clearTxnAction = addAction("set_cleared", KeyStroke.getKeyStroke(KeyEvent.VK_C, PelnoviaGUI.ACCELERATOR_MASK | InputEvent.ALT_MASK), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        TxnRegister.this.batchChangeTxns(TxnRegister.this.getSelectedTxns(), AbstractTxn.ClearedStatus.CLEARED);
      }
    });
    this.unclearTxnAction = addAction("set_uncleared", KeyStroke.getKeyStroke(KeyEvent.VK_U, PelnoviaGUI.ACCELERATOR_MASK | InputEvent.ALT_MASK), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        TxnRegister.this.batchChangeTxns(TxnRegister.this.getSelectedTxns(), AbstractTxn.ClearedStatus.UNRECONCILED);
      }
    });
    this.reconcileTxnAction = addAction("set_reconciling", KeyStroke.getKeyStroke(KeyEvent.VK_R, PelnoviaGUI.ACCELERATOR_MASK | InputEvent.ALT_MASK), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        TxnRegister.this.batchChangeTxns(TxnRegister.this.getSelectedTxns(), AbstractTxn.ClearedStatus.RECONCILING);
      }
    });
    // Needs exactly one selected transaction. A null directory means the dialog was cancelled. The
    // tag gets a random UUID after the reg_attach_ prefix so tags stay distinct; if setting it
    // throws, an error is shown and the transaction set is not told of any change.
    this.addAttachmentAction = addAction("add_attachment", null, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        AbstractTxn[] txns = TxnRegister.this.getSelectedTxns();
        if ((txns == null) || (txns.length != 1)) {
          return;
        }
        AbstractTxn txn = txns[0];
        FileDialog fd = new MDFileDialog(TxnRegister.this.mdGUI.getFirstMainFrame(), 
          TxnRegister.this.mdGUI.getStr("add_attachment"), 
          
          0);
        fd.setVisible(true);
        if (fd.getDirectory() == null) {
          return;
        }
        File chosenFile = new File(fd.getDirectory(), fd.getFile());
        AccountBook book = TxnRegister.this.mdGUI.getCurrentAccount().getBook();
        try
        {
          txn.setAttachmentTag("reg_attach_" + UUID.randomUUID().toString(), chosenFile);
        }
        catch (Exception e)
        {
          TxnRegister.this.mdGUI.showErrorMessage(TxnRegister.this.mdGUI.getStr("attachment_error"), e);
          return;
        }
        book.getTransactionSet().txnModified(txn);
      }
    });
    this.showOtherSideAction = addAction("show_other_side", KeyStroke.getKeyStroke(Character.valueOf('['), PelnoviaGUI.ACCELERATOR_MASK), 1, new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        AbstractTxn[] txns = TxnRegister.this.getSelectedTxns();
        if ((txns == null) || (txns.length != 1)) {
          return;
        }
        TxnRegister.this.mdGUI.showOtherSideOfTxn(txns[0]);
      }
    });
    // Second binding for the key-code form of the bracket key. The new action wraps
    // showOtherSideAction and shares its command key, so it replaces that entry in the action maps
    // while still calling the same code.
    addAction("show_other_side", KeyStroke.getKeyStroke(KeyEvent.VK_OPEN_BRACKET, PelnoviaGUI.ACCELERATOR_MASK), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, this.showOtherSideAction);
    this.memorizeAction = addAction("memorize_txn", null, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        AbstractTxn[] txns = TxnRegister.this.getSelectedTxns();
        if ((txns == null) || (txns.length != 1)) {
          return;
        }
        // The reminder works on a new copy of the whole parent transaction, so the original stays
        // unchanged. The parent and every split get the same status, STATUS_UNRECONCILED.
        ParentTxn memTxn = txns[0].getParentTxn().duplicateAsNew();
        memTxn.setStatus(AbstractTxn.STATUS_UNRECONCILED);
        for (int i = memTxn.getSplitCount() - 1; i >= 0; i--) {
          memTxn.getSplit(i).setStatus(AbstractTxn.STATUS_UNRECONCILED);
        }
        // The reminder is built from the copy with its description and today's stripped date, then
        // opened in a TxnReminderInfoWindow.
        Reminder reminder = 
          Legacy.makeTransactionReminder(TxnRegister.this.book, -1L, memTxn.getDescription(), Util.getStrippedDateInt(), 0, -1, null, 0, null, 0, 
          
          false, memTxn);
        TxnReminderInfoWindow reminderWin = new TxnReminderInfoWindow(TxnRegister.this.mdGUI, AwtUtil.getFrame(TxnRegister.this), 
          reminder, TxnRegister.this.book);
        reminderWin.setVisible(true);
      }
    });
    // Duplicates the whole parent of the single selected transaction as new, resets the parent and
    // every split to UNRECONCILED, and opens the copy in the editor. The copy is in neither list,
    // so positionEditors puts the editor in the new-transaction panel.
    this.duplicateTxnAction = addAction("duplicate_txn", null, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        AbstractTxn[] txns = TxnRegister.this.getSelectedTxns();
        if ((txns == null) || (txns.length != 1)) {
          return;
        }
        ParentTxn txn = txns[0].getParentTxn().duplicateAsNew();
        txn.setClearedStatus(AbstractTxn.ClearedStatus.UNRECONCILED);
        for (int i = 0; i < txn.getSplitCount(); i++)
        {
          SplitTxn split = txn.getSplit(i);
          split.setClearedStatus(AbstractTxn.ClearedStatus.UNRECONCILED);
        }
        TxnRegister.this.beginEditing(txn, true);
      }
    });
    // It has no keystroke, so the context argument has no effect; the popup menu reaches it, and
    // it needs exactly one selection.
    this.showXMLAction = addAction("show_xml", null, JComponent.WHEN_FOCUSED, new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        AbstractTxn[] txns = TxnRegister.this.getSelectedTxns();
        if ((txns == null) || (txns.length != 1)) {
          return;
        }
        TxnRegister.this.mdGUI.showRawItemDetails(txns[0].getParentTxn(), TxnRegister.this);
      }
    });
    // Flips the direction of the current sort order, then re-sorts both lists, updates the menu
    // and saves preferences through sortFieldUpdated.
    this.sortAscendingAction = addAction("sort_ascending", null, JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        TxnRegister.this.registerInfo.setSortByID(TxnRegister.this.registerInfo.getSortID().getInvertedOrder());
        TxnRegister.this.sortFieldUpdated();
      }
    });
    this.actionMenu = new JPopupMenu();
    this.actionMenu.add(this.addAttachmentAction);
    this.actionMenu.add(this.memorizeAction);
    this.actionMenu.add(this.duplicateTxnAction);
    this.actionMenu.add(this.showOtherSideAction);
    this.actionMenu.addSeparator();
    this.actionMenu.add(this.unclearTxnAction);
    this.actionMenu.add(this.reconcileTxnAction);
    this.actionMenu.add(this.clearTxnAction);
    
    // The batch-change submenu gets one BatchChangeAction for each field the register type allows,
    // and it joins the popup only when at least one was allowed.
    this.batchChangeMenu = new JMenu(this.mdGUI.getStr("batch_change"));
    if (this.registerType.allowsBatchChanges("table_column_description")) {
      this.batchChangeMenu.add(new BatchChangeAction(this.mdGUI, this.book, this, "table_column_description"));
    }
    if (this.registerType.allowsBatchChanges("table_column_date")) {
      this.batchChangeMenu.add(new BatchChangeAction(this.mdGUI, this.book, this, "table_column_date"));
    }
    if (this.registerType.allowsBatchChanges("table_column_checknum")) {
      this.batchChangeMenu.add(new BatchChangeAction(this.mdGUI, this.book, this, "table_column_checknum"));
    }
    if (this.registerType.allowsBatchChanges("memo")) {
      this.batchChangeMenu.add(new BatchChangeAction(this.mdGUI, this.book, this, "memo"));
    }
    if (this.registerType.allowsBatchChanges("table_column_tags")) {
      this.batchChangeMenu.add(new BatchChangeAction(this.mdGUI, this.book, this, "table_column_tags"));
    }
    if (this.registerType.allowsBatchChanges("category")) {
      this.batchChangeMenu.add(new BatchChangeAction(this.mdGUI, this.book, this, "category"));
    }
    if (this.registerType.allowsBatchChanges("account")) {
      this.batchChangeMenu.add(new BatchChangeAction(this.mdGUI, this.book, this, "account"));
    }
    if (this.batchChangeMenu.getItemCount() > 0)
    {
      this.actionMenu.addSeparator();
      this.actionMenu.add(this.batchChangeMenu);
    }
    this.actionMenu.addSeparator();
    this.actionMenu.add(this.deleteSelTxnAction);
    // The one-line and two-line actions exist only for registers with several rows per transaction
    // that can also show one row; otherwise both fields stay null. Each switches oneLineMode only
    // when it differs, then repaints and saves preferences.
    if ((this.registerType.getRowsPerTxn() > 1) && (this.registerType.canDoSingleLineMode()))
    {
      this.oneLineAction = addAction("one_line_mode", KeyStroke.getKeyStroke(KeyEvent.VK_1, PelnoviaGUI.ACCELERATOR_MASK | InputEvent.ALT_MASK), 
        JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          if (!TxnRegister.this.registerInfo.oneLineMode)
          {
            TxnRegister.this.registerInfo.oneLineMode = true;
            TxnRegister.this.repaint();
            TxnRegister.this.savePreferences();
          }
        }
      });
      this.twoLineAction = addAction("two_line_mode", KeyStroke.getKeyStroke(KeyEvent.VK_2, PelnoviaGUI.ACCELERATOR_MASK | InputEvent.ALT_MASK), 
        JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          if (TxnRegister.this.registerInfo.oneLineMode)
          {
            TxnRegister.this.registerInfo.oneLineMode = false;
            TxnRegister.this.repaint();
            TxnRegister.this.savePreferences();
          }
        }
      });
      this.actionMenu.addSeparator();
      this.actionMenu.add(this.oneLineAction);
      this.actionMenu.add(this.twoLineAction);
    }
    // Each sort menu item carries a field ID as its action command; the listener builds the sort
    // order for that field while keeping the current ascending flag.
    ActionListener sortListener = new ActionListener()
    {
      public void actionPerformed(ActionEvent evt)
      {
        String command = evt.getActionCommand();
        if (command == null) {
          return;
        }
        TxnSortOrder sortOrder = TxnSortOrder.fromFieldID(command, TxnRegister.this.registerInfo.sortID.isAscending());
        
        TxnRegister.this.registerInfo.setSortByID(sortOrder);
        TxnRegister.this.sortFieldUpdated();
      }
    };
    this.actionMenu.addSeparator();
    this.sortMenuAction = new MDAction(this.mdGUI, "sort_by", "sort_by", null);
    JMenu sortMenu = new JMenu(this.sortMenuAction);
    this.actionMenu.add(sortMenu);
    this.sortActions = new ArrayList();
    this.sortMenuItems = new ArrayList();
    ButtonGroup sortButtonGroup = new ButtonGroup();
    // Items are added in RegisterInfo.SORT_IDS order; updateSortSelection relies on sortMenuItems
    // having the same indexes as SORT_IDS.
    for (TxnSortOrder sortOrder : RegisterInfo.SORT_IDS)
    {
      MDAction sortAction = new MDAction(null, this.mdGUI.getResources().getSortFieldName(sortOrder), 
        sortOrder.getFieldID(), sortListener);
      JRadioButtonMenuItem sortItem = new JRadioButtonMenuItem(sortAction);
      sortMenu.add(sortItem);
      this.sortActions.add(sortAction);
      this.sortMenuItems.add(sortItem);
      sortButtonGroup.add(sortItem);
    }
    this.sortAscendingMenuItem = new JCheckBoxMenuItem(this.sortAscendingAction);
    this.actionMenu.add(this.sortAscendingMenuItem);
    updateSortSelection();
    this.actionMenu.addSeparator();
    this.actionMenu.add(this.showXMLAction);
    
    // Clicking the popup button hides the menu when it is showing and otherwise opens it beside
    // the button.
    this.regPopupAction = MDAction.makeIconAction(this.mdGUI, 
      this.mdGUI.getImages()
      .getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/selector_sm.png", 
      this.mdGUI.getColors().defaultTextForeground), (e) -> {
        if ((this.actionMenu != null) && (this.actionMenu.isVisible())) {
          this.actionMenu.setVisible(false);
        } else {
          showContextMenu();
        }
      });
    // Fills the table-header colour first, lets the button paint its icon over it, then draws
    // one-pixel lines along the top and bottom edges to match the header.
    this.regPopupButton = new JButton(this.regPopupAction)
    {
      public void paintComponent(Graphics g)
      {
        Dimension sz = getSize();
        if ((g instanceof Graphics2D))
        {
          Graphics2D g2 = (Graphics2D)g;
          g2.setPaint(TxnRegister.this.mdGUI.getColors().tableHeaderBG);
          g2.fillRect(0, 0, sz.width, sz.height);
        }
        super.paintComponent(g);
        
        g.setColor(TxnRegister.this.mdGUI.getColors().headerBorder);
        
        g.drawLine(0, 0 + sz.height - 1, 0 + sz.width - 1, 
          0 + sz.height - 1);
        g.drawLine(0, 0, 0 + sz.width - 1, 0);
      }
    };
    this.regPopupButton.setBorder(null);
    this.regPopupButton.setBorderPainted(false);
    this.regPopupButton.setOpaque(false);
    this.regPopupButton.setContentAreaFilled(false);
  }
  
  /**
   * Sets the cleared status on several transactions as one undoable change. Each parent is
   * duplicated twice: one copy keeps the old state and the other receives the change. The undo
   * manager then applies old to new, with balance recalculation turned off while the copies are
   * built and changed.
   */
  private void batchChangeTxns(AbstractTxn[] txns, AbstractTxn.ClearedStatus newStatus)
  {
    if ((txns == null) || (txns.length <= 0)) {
      return;
    }
    this.book.setRecalcBalances(false);
    
    ArrayList<PelnoviaSyncableItem> oldTxns = new ArrayList<>();
    ArrayList<PelnoviaSyncableItem> newTxns = new ArrayList<>();
    int i = 0;
    while (i < txns.length)
    {
      oldTxns.add(txns[i].getParentTxn().duplicate());
      newTxns.add(txns[i].getParentTxn().duplicate());
      // For a security account the new parent copy itself is changed; otherwise TxnUtil finds the
      // part of the copy matching the selected transaction. The caller's array slots are
      // overwritten, but getSelectedTxns builds a new array on each call, so the selection is
      // untouched.
      if (txns[i].getAccount().getAccountType() == Account.AccountType.SECURITY) {
        txns[i] = ((AbstractTxn)newTxns.get(i));
      } else {
        txns[i] = TxnUtil.getCorrespondingDuplicate((ParentTxn)newTxns.get(i), txns[i]);
      }
      i++;
    }
    i = 0;
    while (i < txns.length)
    {
      txns[i].setClearedStatus(newStatus);
      i++;
    }
    this.book.getUndoManager().modifyItems(oldTxns, newTxns);
    
    this.book.setRecalcBalances(true);
  }
  
  public void hideBatchChangeMenu(boolean hide)
  {
    // Only enables or disables the submenu; it stays in the popup.
    this.batchChangeMenu.setEnabled(!hide);
  }
  
  public void setDividerComponent(JComponent comp)
  {
    this.dividerPanel.removeAll();
    if (comp != null) {
      this.dividerPanel.add(comp, GridC.getc(0, 0).wx(1.0F).fillboth());
    }
    // A 3 px strut under the optional component keeps the divider content off its bottom border.
    this.dividerPanel.add(Box.createVerticalStrut(3), GridC.getc(0, 1));
  }
  
  public TxnRegister getDerivedRegister()
  {
    // The derived register shares this RegisterInfo, so it has no header and sees the same column
    // widths and sort. It gets no popup and is read-only, so Enter goes to its action listeners.
    TxnRegister newReg = new TxnRegister(this.mdGUI, this.book, this.registerType, this.registerInfo);
    newReg.setActionPopup(null);
    newReg.setEditable(false);
    return newReg;
  }
  
  public void setActionPopup(JPopupMenu popupMenu)
  {
    this.actionMenu = popupMenu;
  }
  
  public void setSelectionMode(int selectionMode)
  {
    this.selectionMode = selectionMode;
  }
  
  public void addActionListener(ActionListener listener)
  {
    this.actionListeners.add(listener);
  }
  
  /**
   * Listeners run in the order they were added; an exception from one stops the rest.
   */
  void fireActionEvent(ActionEvent aevt)
  {
    Iterator it = this.actionListeners.iterator();
    while (it.hasNext())
    {
      ActionListener listener = (ActionListener)it.next();
      listener.actionPerformed(aevt);
    }
  }
  
  private void selectEditorFieldAtPoint(Point p)
  {
    RegTxnEditor editor = this.currentTxnEditor;
    if (editor == null) {
      return;
    }
    // p.y is shifted by the editor's y offset to reach the editor's own coordinates; the editor
    // itself and components that cannot take focus are skipped.
    Component c = editor.getComponentAt(p.x, p.y - editor.getY());
    if ((c == null) || (!c.isFocusTraversable()) || (c == editor)) {
      return;
    }
    c.requestFocus();
  }
  
  public RegisterInfo getRegisterInfo()
  {
    return this.registerInfo;
  }
  
  public RegHeader getRegisterHeader()
  {
    return this.registerHeader;
  }
  
  public TxnRegisterType getRegisterType()
  {
    return this.registerType;
  }
  
  public int getRowsPerTxn()
  {
    // One-line mode forces a single row per transaction whatever the register type asks for.
    return this.registerInfo.oneLineMode ? 1 : this.registerType.getRowsPerTxn();
  }
  
  public boolean isEditable()
  {
    return (this.isEditable) && (this.registerType.isEditable());
  }
  
  public boolean setEditable(boolean editable)
  {
    // Any open edit is saved or dropped first; if the user cancels, the flag stays as it was and
    // false is returned.
    if (!saveEditsIfDifferentFrom(null)) {
      return false;
    }
    this.isEditable = editable;
    return true;
  }
  
  public synchronized RegTxnEditor getExtraTxnEditor(AbstractTxn txn)
  {
    if (txn == null) {
      return null;
    }
    RegTxnEditor newEditor = this.registerType.getTxnEditor(txn);
    if (newEditor != null)
    {
      // Each extra editor gets its own RegisterInfo rather than the register's shared one.
      newEditor.init(new RegisterInfo(this.registerType, this), true);
      newEditor.loadTxn(txn);
    }
    return newEditor;
  }
  
  public synchronized void setExtraPanel(JComponent extraComponent)
  {
    this.extraInfoPanel.removeAll();
    if (extraComponent != null)
    {
      boolean oldStatPanel = true;
      if (oldStatPanel) {
        this.extraInfoPanel.add(extraComponent, "Center");
      }
    }
  }
  
  public void setRegisterInfo(RegisterInfo regInfo)
  {
    this.registerInfo = regInfo;
  }
  
  /**
   * Shows one transaction in a separate editor. Pending edits are handled first, then the inline
   * editing state is dropped and the new-transaction panel and primary list children are removed.
   * The extra editor is swapped only when the register type returns a different one, and the
   * chosen editor reloads txn on every call.
   */
  public synchronized RegTxnEditor setExtraTxn(AbstractTxn txn)
  {
    if (!saveEditsIfDifferentFrom(txn)) {
      return null;
    }
    this.currentTxnEditor = null;
    this.currentEditTxn = null;
    
    RegTxnEditor newEditor = this.registerType.getTxnEditor(txn);
    
    this.newTxnPanel.removeAll();
    this.txnList.removeAll();
    if (this.extraTxnEditor != newEditor)
    {
      if (this.extraTxnEditor != null) {
        remove(this.extraTxnEditor);
      }
      if (newEditor != null)
      {
        newEditor.init(this.registerInfo, true);
        add(newEditor, GridC.getc(0, 5).wx(1.0F).fillboth());
      }
      this.extraTxnEditor = newEditor;
      validate();
    }
    if (this.extraTxnEditor != null) {
      this.extraTxnEditor.loadTxn(txn);
    }
    return this.extraTxnEditor;
  }
  
  private MDAction addAction(String labelKey, KeyStroke ks, int context, ActionListener listener)
  {
    MDAction action = new MDAction(this.mdGUI, labelKey, labelKey, listener);
    return addKeyStroke(action, ks, context);
  }
  
  private MDAction addKeyStroke(MDAction action, KeyStroke ks, int context)
  {
    // The action's command key links the input maps to the action maps. A keystroke goes into the
    // input maps of the register and both lists for the given context; the action is always put in
    // all three action maps so menus and key bindings reach it.
    Object commandKey = action.getValue("ActionCommandKey");
    if (ks != null)
    {
      getInputMap(context).put(ks, commandKey);
      this.txnList.getInputMap(context).put(ks, commandKey);
      this.secondaryList.getInputMap(context).put(ks, commandKey);
      action.putValue("AcceleratorKey", ks);
    }
    getActionMap().put(commandKey, action);
    this.txnList.getActionMap().put(commandKey, action);
    this.secondaryList.getActionMap().put(commandKey, action);
    return action;
  }
  
  public AbstractTxn getTxnAtPoint(Point p)
  {
    if (p == null) {
      return null;
    }
    // The primary list is tried first; the point is converted into the hit list's coordinates
    // before asking it for the transaction.
    if (this.txnList.contains(p)) {
      return this.txnList.getTxnAtPoint(SwingUtilities.convertPoint(this, p, this.txnList));
    }
    if ((this.secondaryList != null) && (this.secondaryList.contains(p))) {
      return this.secondaryList.getTxnAtPoint(SwingUtilities.convertPoint(this, p, this.secondaryList));
    }
    return null;
  }
  
  /**
   * Realigns the open editor's fields to the new column widths and saves the widths at once.
   */
  void columnsResized()
  {
    if (this.currentTxnEditor != null) {
      this.currentTxnEditor.setFieldAlignment();
    }
    repaint();
    
    savePreferences();
  }
  
  public AbstractTxn getEditingTxn()
  {
    return this.currentEditTxn;
  }
  
  public RegTxnEditor getTxnEditor()
  {
    return this.currentTxnEditor;
  }
  
  public AbstractTxn[] getSelectedTxns()
  {
    // An empty selection gives an empty array, never null.
    return this.selectedTxns.keySet().toArray(new AbstractTxn[0]);
  }
  
  public List<AbstractTxn> getSelectedTxnList()
  {
    return new ArrayList<>(this.selectedTxns.keySet());
  }
  
  /**
   * Null adds nothing and succeeds, and one element goes through the single-transaction version.
   * Otherwise any open edit is ended against null, even one on an added transaction. In mode 0 the
   * old selection is cleared and only the first non-null element is kept.
   */
  public synchronized boolean addToSelectedTransactions(List<AbstractTxn> txns)
  {
    if (txns == null) {
      return true;
    }
    if (txns.size() == 1) {
      return addToSelectedTransactions(txns.get(0));
    }
    if (!saveEditsIfDifferentFrom(null)) {
      return false;
    }
    if ((this.selectionMode == 0) && (this.selectedTxns.size() > 0)) {
      this.selectedTxns.clear();
    }
    Iterator<AbstractTxn> it = txns.iterator();
    while (it.hasNext())
    {
      AbstractTxn txn = it.next();
      if (txn != null)
      {
        this.selectedTxns.put(txn, "");
        if (this.selectionMode == 0) {
          break;
        }
      }
    }
    selectedTxnsUpdated();
    return true;
  }
  
  /**
   * Passing txn to saveEditsIfDifferentFrom leaves an edit of that same transaction open; a null
   * txn still handles edits but changes nothing and sends no update.
   */
  public synchronized boolean addToSelectedTransactions(AbstractTxn txn)
  {
    if (!saveEditsIfDifferentFrom(txn)) {
      return false;
    }
    if (txn != null)
    {
      if ((this.selectionMode == 0) && (this.selectedTxns.size() > 0)) {
        this.selectedTxns.clear();
      }
      this.selectedTxns.put(txn, "");
      selectedTxnsUpdated();
    }
    return true;
  }
  
  public void addSelectionListener(ListSelectionListener listener)
  {
    synchronized (this._listenerSync)
    {
      this.selectionListeners.add(listener);
    }
  }
  
  public void removeSelectionListener(ListSelectionListener listener)
  {
    synchronized (this._listenerSync)
    {
      this.selectionListeners.remove(listener);
    }
  }
  
  /**
   * Shared refresh after every selection change: single-item actions are enabled only for exactly
   * one selection and bulk actions for one or more, then listeners hear of it, and the details
   * view returns a panel to show, or null to hide details.
   */
  private void selectedTxnsUpdated()
  {
    int numTxns = this.selectedTxns.size();
    
    this.memorizeAction.setEnabled(numTxns == 1);
    this.duplicateTxnAction.setEnabled(numTxns == 1);
    this.showXMLAction.setEnabled(numTxns == 1);
    this.showOtherSideAction.setEnabled(numTxns == 1);
    this.addAttachmentAction.setEnabled(numTxns == 1);
    
    this.deleteSelTxnAction.setEnabled(numTxns > 0);
    this.clearTxnAction.setEnabled(numTxns > 0);
    this.unclearTxnAction.setEnabled(numTxns > 0);
    this.reconcileTxnAction.setEnabled(numTxns > 0);
    this.sortAscendingMenuItem.setState(this.registerInfo.sortID.isAscending());
    
    // A bare event with this register as source; listeners read the new selection from the
    // register itself.
    ListSelectionEvent evt = new ListSelectionEvent(this, 0, 0, false);
    synchronized (this._listenerSync)
    {
      for (ListSelectionListener selListener : this.selectionListeners)
      {
        // A failing listener is logged to stderr so the remaining listeners still run.
        try
        {
          selListener.valueChanged(evt);
        }
        catch (Throwable t)
        {
          t.printStackTrace(System.err);
        }
      }
    }
    ArrayList<AbstractTxn> newSelTxns = new ArrayList<>();
    newSelTxns.addAll(this.selectedTxns.keySet());
    TxnInfoPanel infoPanel = this.detailsView.selectionWasUpdated(newSelTxns);
    
    toggleTransactionDetailsVisible(infoPanel);
    
    repaint();
  }
  
  /**
   * A transaction that was not selected still triggers the full update.
   */
  public synchronized boolean removeFromSelectedTransactions(AbstractTxn txn)
  {
    if (txn != null)
    {
      this.selectedTxns.remove(txn);
      selectedTxnsUpdated();
    }
    return true;
  }
  
  /**
   * Replaces the whole selection. Several transactions in mode 0 are refused. Only a one-element
   * array keeps an edit of that transaction open; null or several end any edit. Null elements are
   * skipped, and a null array clears the selection.
   */
  public synchronized boolean setSelectedTransactions(AbstractTxn[] txns)
  {
    if ((txns != null) && (txns.length > 1) && (this.selectionMode == 0)) {
      return false;
    }
    if (!saveEditsIfDifferentFrom((txns != null) && (txns.length == 1) ? txns[0] : null)) {
      return false;
    }
    this.selectedTxns.clear();
    for (int i = 0; (txns != null) && (i < txns.length); i++)
    {
      AbstractTxn txn = txns[i];
      if (txn != null) {
        this.selectedTxns.put(txn, "");
      }
    }
    selectedTxnsUpdated();
    
    return true;
  }
  
  public synchronized boolean selectAllTransactions()
  {
    if (this.selectionMode == 0) {
      return false;
    }
    ArrayList<AbstractTxn> txns = new ArrayList<>();
    
    // Only the primary model is walked, so transactions in the secondary list are never selected
    // here.
    Iterator<AbstractTxn> allTxns = this.listModel.iterator();
    while (allTxns.hasNext()) {
      txns.add(allTxns.next());
    }
    return setSelectedTransactions(txns.toArray(new AbstractTxn[txns.size()]));
  }
  
  /**
   * Continues from lastTxn's index in the primary model; failing that, from its index in the
   * secondary model; and when it is in neither, from index 0 of the secondary list.
   */
  public void selectNextNewTxn(AbstractTxn lastTxn)
  {
    int lastPrimaryIdx = this.listModel.getTxnIndex(lastTxn);
    if (lastPrimaryIdx >= 0)
    {
      this.txnList.selectNextNewTxn(lastPrimaryIdx);
    }
    else
    {
      TxnListModel secondaryModel = this.listModel.getSecondaryModel();
      if (secondaryModel != null) {
        lastPrimaryIdx = secondaryModel.getTxnIndex(lastTxn);
      }
      if (lastPrimaryIdx >= 0) {
        this.secondaryList.selectNextNewTxn(lastPrimaryIdx);
      } else {
        this.secondaryList.selectNextNewTxn(0);
      }
    }
  }
  
  public void selectNextNewTxn(TxnRegisterList list, int index)
  {
    if (list == null) {
      return;
    }
    list.selectNextNewTxn(index);
  }
  
  /**
   * Returns the list whose model holds the transaction, checking primary before secondary, or null
   * when neither does.
   */
  public TxnRegisterList getRegisterListForTxn(AbstractTxn atxn)
  {
    int index = this.listModel.getTxnIndex(atxn);
    if (index >= 0) {
      return this.txnList;
    }
    TxnListModel secondaryModel = this.listModel.getSecondaryModel();
    if (secondaryModel != null)
    {
      index = secondaryModel.getTxnIndex(atxn);
      if (index >= 0) {
        return this.secondaryList;
      }
    }
    return null;
  }
  
  public synchronized boolean setSelectedTransaction(AbstractTxn txn)
  {
    return setSelectedTransaction(txn, true);
  }
  
  public boolean mouseClickedOnTxn(AbstractTxn txn)
  {
    getSelectedTxns();
    boolean result = setSelectedTransaction(txn);
    
    return result;
  }
  
  /**
   * With askToSaveChanges false, pending edits are left alone and the selection is replaced
   * outright.
   */
  public synchronized boolean setSelectedTransaction(AbstractTxn txn, boolean askToSaveChanges)
  {
    if ((askToSaveChanges) && (!saveEditsIfDifferentFrom(txn))) {
      return false;
    }
    this.selectedTxns.clear();
    if (txn != null) {
      this.selectedTxns.put(txn, "");
    }
    selectedTxnsUpdated();
    return true;
  }
  
  /**
   * Decides whether leaving the current edit may go ahead. With no edit open, or with newTxn the
   * transaction already edited, it returns true and does nothing. Unchanged data just closes the
   * editor. Changed data is recorded without asking when the register type auto-records or the
   * confirm preference is off; otherwise the user chooses. A failed recording returns false, which
   * stops the caller.
   */
  public synchronized boolean saveEditsIfDifferentFrom(AbstractTxn newTxn)
  {
    AbstractTxn oldTxn = this.currentEditTxn;
    RegTxnEditor oldEditor = this.currentTxnEditor;
    if ((oldTxn == null) || (oldEditor == null)) {
      return true;
    }
    if ((oldTxn != null) && (oldEditor != null) && (oldTxn != newTxn))
    {
      if (oldEditor.dataNeedsSaving(this.currentEditTxn))
      {
        int result;
        if (this.registerType.getAutoRecordTxns()) {
          return oldEditor.recordTxnWithModifier(oldTxn, this.registerType.getPostEditModifier());
        }
        if (!this.mdGUI.getPreferences().getBoolSetting("confirm_transaction_changes", true)) {
          return oldEditor.recordTxnWithModifier(oldTxn, this.registerType.getPostEditModifier());
        }
        // The dialog offers Yes, No and Cancel. YES_OPTION records the edit, NO_OPTION drops it and
        // moves on, and any other result, including closing the dialog, cancels the move.
        result = JOptionPane.showConfirmDialog(this.thisRegister, this.mdGUI
          .getStr("save_txn_changes?"), this.mdGUI
          .getStr("save_changes"), JOptionPane.YES_NO_CANCEL_OPTION, 
          JOptionPane.QUESTION_MESSAGE, 
          this.mdGUI.getIcon("/com/pelnovia/apps/md/view/gui/glyphs/appicon_64.png"));
        if (result == JOptionPane.YES_OPTION) {
          return oldEditor.recordTxnWithModifier(oldTxn, this.registerType.getPostEditModifier());
        }
        if (result == JOptionPane.NO_OPTION) {
          // "No" drops the pending changes and closes the editor before moving on.
          cancelEdits();
          return true;
        }
        return false;
      }
      cancelEdits();
    }
    return true;
  }
  
  public synchronized void setStartBalance(long balance, boolean negate)
  {
    // The start balance goes to the primary search model, and only the primary list is repainted.
    this.searchModel.setStartBalance(balance, negate);
    this.txnList.repaint();
  }
  
  /**
   * The total value of the selected transactions when more than one is selected, otherwise null
   * (a single selected row is just the register's current row).
   */
  public synchronized Long getSelectionValue()
  {
    if (this.selectedTxns.size() < 2) return null;
    long value = 0L;
    for (AbstractTxn txnObj : this.selectedTxns.keySet())
    {
      value += txnObj.getValue();
    }
    return value;
  }

  /**
   * Sums getValue over every transaction in the primary model, whatever the selection.
   */
  public synchronized long getTxnValue()
  {
    long value = 0L;
    for (AbstractTxn txnObj : this.listModel)
    {
      value += txnObj.getValue();
    }
    return value;
  }
  
  public TxnListModel getTxnModel()
  {
    return this.listModel;
  }
  
  /**
   * A different model ends any edit and clears the selection; if clearing is refused, the old
   * model stays. The old model gets goneAway even when it is the same object, and connect is then
   * called on it, so passing the current model runs it afresh. Both lists get
   * positionChanged(true), the call the End key makes.
   */
  public synchronized void setTxnModel(TxnListModel model)
  {
    if (model == null) {
      return;
    }
    if (model != this.listModel)
    {
      cancelEdits();
      if (!setSelectedTransactions(null)) {
        return;
      }
    }
    if (this.listModel != null) {
      this.listModel.goneAway();
    }
    this.listModel = model;
    // The search-model fields are refreshed here so the filter methods reach the current models;
    // they become null for models of other kinds.
    if ((model instanceof SearchRegTxnListModel)) {
      this.searchModel = ((SearchRegTxnListModel)model);
    } else {
      this.searchModel = null;
    }
    TxnListModel secondaryModel = model.getSecondaryModel();
    if ((secondaryModel != null) && ((secondaryModel instanceof SearchRegTxnListModel))) {
      this.secondarySearchModel = ((SearchRegTxnListModel)secondaryModel);
    } else {
      this.secondarySearchModel = null;
    }
    this.txnList.setNewModel(model);
    this.secondaryList.setNewModel(secondaryModel);
    if (secondaryModel != null) {
      setSecondaryListVisible(false);
    }
    this.txnList.positionChanged(true);
    this.secondaryList.positionChanged(true);
    
    model.connect();
    
    positionEditors();
  }
  
  /**
   * Uses the first transaction, in array order, that has editor bounds in the primary list, then
   * tries the secondary list; the bounds come back in register coordinates, or null when none is
   * on screen.
   */
  public Rectangle rectangleOfFirstVisibleTxn(AbstractTxn[] txns)
  {
    if (txns == null) {
      return null;
    }
    Rectangle rect = new Rectangle();
    for (AbstractTxn txn : txns) {
      if (this.txnList.getEditorBounds(txn, null, rect)) {
        return SwingUtilities.convertRectangle(this.txnList, rect, this);
      }
    }
    
    if (this.secondaryList != null) {
      for (AbstractTxn txn : txns) {
        if (this.secondaryList.getEditorBounds(txn, null, rect)) {
          return SwingUtilities.convertRectangle(this.secondaryList, rect, this);
        }
      }
    }
    return null;
  }
  
  synchronized void positionEditors()
  {
    new Rectangle(0, 0, 0, 0);
    
    // Both lists are always asked to place the editor; if either reports that it holds the edited
    // transaction, the new-transaction panel is emptied.
    boolean inPrimary = this.txnList.placeEditor(getTxnEditor(), getEditingTxn());
    boolean inSecondary = this.secondaryList.placeEditor(getTxnEditor(), getEditingTxn());
    if ((inPrimary) || (inSecondary))
    {
      this.newTxnPanel.removeAll();
    }
    else
    {
      // the edited txn is not in either list, so show the editor in the new-txn panel
      if (getEditingTxn() != null) {
        if (!this.newTxnPanel.isAncestorOf(this.currentTxnEditor))
        {
          // The slot comes from newTxnFormAtTop: above the list when sorting descending on column
          // 0, below it otherwise. The editor is added only when it is not already in the panel.
          this.gridBagLayout.setConstraints(this.newTxnPanel, this.newTxnFormAtTop ? this.newTxnAtTopConstraints : this.newTxnAtBottomConstraints);
          this.newTxnPanel.add(this.currentTxnEditor, GridC.getc(0, 0).wx(1.0F).fillboth());
          validate();
        }
      } else {
        this.newTxnPanel.removeAll();
      }
    }
  }
  
  /**
   * Clears the selection first, which ends any edit, and stops if that is refused. A null
   * secondary search becomes noTxnFilter, so the secondary list goes empty. Calling setTxnModel
   * with the current model then disconnects and reconnects it, which applies the new searches.
   */
  public synchronized void setTxnSearch(TxnSearch primarySearch, TxnSearch secondarySearch)
  {
    if (!setSelectedTransactions(null)) {
      return;
    }
    cancelEdits();
    if (this.searchModel != null)
    {
      this.searchModel.setSearch(primarySearch);
      if (secondarySearch == null) {
        secondarySearch = noTxnFilter;
      }
      if (this.secondarySearchModel != null) {
        this.secondarySearchModel.setSearch(secondarySearch);
      }
    }
    setTxnModel(this.listModel);
  }
  
  public synchronized void setTxnSearch(TxnSearch txnSearch)
  {
    setTxnSearch(txnSearch, null);
  }
  
  /**
   * Sets the filter on the primary search model and does nothing without one.
   */
  public synchronized void setSecondaryFilter(TxnSearch txnSearch)
  {
    if (this.searchModel != null) {
      this.searchModel.setFilter(txnSearch);
    }
  }
  
  /**
   * Null when the primary model is not a search model.
   */
  public synchronized TxnSearch getSecondaryFilter()
  {
    if (this.searchModel != null) {
      return this.searchModel.getFilter();
    }
    return null;
  }
  
  /**
   * The divider and the secondary list are shown or hidden together.
   */
  public void setSecondaryListVisible(boolean showSecondary)
  {
    this.secondaryList.setVisible(showSecondary);
    this.dividerPanel.setVisible(showSecondary);
  }
  
  public boolean isSecondaryListVisible()
  {
    return this.secondaryList.isVisible();
  }
  
  /**
   * Scrolls to txn even when the selection change was refused.
   */
  public synchronized boolean setCurrentTxn(AbstractTxn txn)
  {
    boolean result = setSelectedTransaction(txn);
    ensureTxnIsVisible(txn);
    return result;
  }
  
  /**
   * A column is sortable when the register type maps its view index to a model column.
   */
  public synchronized boolean columnIsSortable(int column)
  {
    return this.registerType.columnViewToModel(column) != null;
  }
  
  /**
   * Re-sorts both lists, then syncs the sort menu and saves preferences so the order is kept.
   */
  public synchronized void sortFieldUpdated()
  {
    this.txnList.sortFieldUpdated();
    if (this.secondaryList != null) {
      this.secondaryList.sortFieldUpdated();
    }
    updateSortSelection();
    
    savePreferences();
  }
  
  private void updateSortSelection()
  {
    if (this.sortMenuItems == null) {
      return;
    }
    // newTxnFormAtTop is set here: sorting on column 0 in descending order puts the
    // new-transaction editor on top.
    this.newTxnFormAtTop = ((this.registerInfo.getSortColumn() == 0) && (!this.registerInfo.getSortAscending()));
    this.sortAscendingMenuItem.setState(this.registerInfo.getSortAscending());
    
    TxnSortOrder sortID = this.registerInfo.sortID;
    
    JRadioButtonMenuItem sortItem = null;
    for (int i = 0; i < RegisterInfo.SORT_IDS.length; i++) {
      // Matching is by identity, so sortID must be one of the SORT_IDS instances; otherwise no
      // radio item changes.
      if (sortID == RegisterInfo.SORT_IDS[i])
      {
        sortItem = (JRadioButtonMenuItem)this.sortMenuItems.get(i);
        break;
      }
    }
    if (sortItem == null) {
      return;
    }
    sortItem.setSelected(true);
  }
  
  /**
   * Dismisses the details view and, while the side panel is visible, stores its divider location
   * under every preferences key. It returns whether pending edits were dealt with, so false means
   * the user cancelled.
   */
  public boolean goingAway()
  {
    if (this.detailsView != null) {
      this.detailsView.dismiss();
    }
    if (this.sidePanel.isVisible())
    {
      int divLoc = this.splitPane.getDividerLocation();
      Iterator<String> it = this.preferencesKeys.iterator();
      while (it.hasNext())
      {
        String prefKey = it.next();
        this.mdGUI.getPreferences().setSetting("gui.confirm_divider_loc-" + prefKey, divLoc);
      }
    }
    return saveEditsIfDifferentFrom(null);
  }
  
  /**
   * Clears the selection, which sends listeners one last update, then disconnects the model and
   * both lists.
   */
  public synchronized void goneAway()
  {
    this.selectedTxns.clear();
    selectedTxnsUpdated();
    
    this.listModel.goneAway();
    this.txnList.goneAway();
    this.secondaryList.goneAway();
  }
  
  /**
   * Runnable entry point that revalidates the layout and repaints the primary list.
   */
  public void run()
  {
    validate();
    this.txnList.repaint();
  }
  
  /**
   * Scrolls both lists to the transaction just recorded.
   */
  public void txnRecorded(AbstractTxn txn)
  {
    ensureTxnIsVisible(txn);
  }
  
  /**
   * Returning false skips both auto-creation and re-selection in recordEdits.
   */
  public boolean allowsAutoCreateAfterRecording()
  {
    return true;
  }
  
  /**
   * Requires an open edit, since currentTxnEditor is used without a null check. Whether the
   * transaction is new is decided before recording, by its absence from both models. If recording
   * fails, false is returned and the editor stays open. A new transaction may be followed by an
   * auto-created one.
   */
  public final boolean recordEdits()
  {
    AbstractTxn txn = this.currentEditTxn;
    boolean isNewTxn = true;
    if (this.listModel.getTxnIndex(txn) >= 0) {
      isNewTxn = false;
    } else if ((this.secondarySearchModel != null) && (this.secondarySearchModel.getTxnIndex(txn) >= 0)) {
      isNewTxn = false;
    }
    if (!this.currentTxnEditor.recordTxnWithModifier(this.currentEditTxn, this.registerType.getPostEditModifier())) {
      return false;
    }
    if (allowsAutoCreateAfterRecording())
    {
      boolean autoCreated = false;
      if (isNewTxn) {
        autoCreated = autoCreateTxn(txn);
      }
      if (!autoCreated)
      {
        // The saved transaction is looked up by UUID before cancelEdits, and it is selected on a
        // later event-queue pass, after the current event finishes.
        AbstractTxn savedTxn = this.book.getTransactionSet().getTxnByID(txn.getUUID());
        
        cancelEdits();
        
        SwingUtilities.invokeLater(() -> setSelectedTransaction(savedTxn));
      }
    }
    return true;
  }
  
  /**
   * Starts editing a follow-on transaction supplied by the register type, unless basedOnTxn has no
   * account, the gui.new_txn_on_record preference is off (default on), or the type offers none.
   * askToSaveChanges is false because the previous edit was just recorded.
   */
  public boolean autoCreateTxn(AbstractTxn basedOnTxn)
  {
    if ((basedOnTxn == null) || (basedOnTxn.getAccount() == null)) {
      return false;
    }
    if (!this.mdGUI.getPreferences().getBoolSetting("gui.new_txn_on_record", true)) {
      return false;
    }
    AbstractTxn newTxn = this.registerType.getAutomaticNewTxn(basedOnTxn);
    if (newTxn == null) {
      return false;
    }
    beginEditing(newTxn, false);
    
    return true;
  }
  
  public final void deleteSelectedTxns()
  {
    AbstractTxn[] txns = getSelectedTxns();
    if ((txns == null) || (txns.length <= 0)) {
      return;
    }
    // The {num_txns} placeholder in the question is replaced with the number of selected
    // transactions.
    String question = this.mdGUI.getStr("delete_txns_q")
      .replace("{num_txns}", Integer.toString(txns.length));
    if (!this.mdGUI.askQuestion(this.thisRegister, question)) {
      return;
    }
    boolean containsClearedTxns = false;
    AbstractTxn lastTxn = null;
    // Looks for CLEARED status on the selected transactions and on their other sides, so that a
    // second question is asked before cleared transactions are deleted.
    for (AbstractTxn txn : txns)
    {
      if (txn.getClearedStatus() == AbstractTxn.ClearedStatus.CLEARED)
      {
        containsClearedTxns = true;
        break;
      }
      for (int index = 0; index < txn.getOtherTxnCount(); index++)
      {
        AbstractTxn other = txn.getOtherTxn(index);
        if (other.getClearedStatus() == AbstractTxn.ClearedStatus.CLEARED)
        {
          containsClearedTxns = true;
          break;
        }
      }
    }
    if ((containsClearedTxns) && 
      (!this.mdGUI.askQuestion(this.mdGUI.getStr("question"), 
      this.mdGUI
      .getStr("ask_delete_cleared_txn")))) {
      return;
    }
    // lastTxn is the last element of the selection array, in map order. The walk moves forward
    // through the primary list until it reaches an unselected transaction; if it runs off the end,
    // a second walk from lastTxn moves to the secondary list whenever the primary has no next
    // transaction.
    lastTxn = txns.length > 0 ? txns[(txns.length - 1)] : null;
    
    // find the first unselected txn after the last selected one, to select after deleting
    AbstractTxn nextTxn = lastTxn;
    while ((nextTxn != null) && (this.selectedTxns.containsKey(nextTxn))) {
      nextTxn = this.txnList.getNextTxnAfter(nextTxn);
    }
    if (nextTxn == null)
    {
      nextTxn = lastTxn;
      while ((nextTxn != null) && (this.selectedTxns.containsKey(nextTxn)))
      {
        AbstractTxn next = this.txnList.getNextTxnAfter(nextTxn);
        if (next == null) {
          next = this.secondaryList.getNextTxnAfter(nextTxn);
        }
        nextTxn = next;
      }
    }
    AbstractTxn finalNextTxn = nextTxn;
    
    this.mdGUI.getCurrentAccount().getBook();
    // The register type performs the deletion; afterwards the neighbour found above is selected
    // and scrolled to, or the selection is cleared when none was found.
    this.registerType.deleteTxns(txns);
    if (finalNextTxn != null)
    {
      setSelectedTransaction(finalNextTxn);
      ensureTxnIsVisible(finalNextTxn);
    }
    else
    {
      setSelectedTransactions(null);
    }
    repaint();
  }
  
  public void setDetailPanels(List<TxnInfoPanel> someInfoPanels)
  {
    this.infoPanels.clear();
    if (someInfoPanels != null) {
      this.infoPanels.addAll(someInfoPanels);
    }
    // Copies the given panels into the register's own list; null leaves that list empty.
    this.detailsView.setInfoPanels(this.infoPanels);
  }
  
  /**
   * When details_view_mode is popup, details appear near the first visible selected transaction.
   * Otherwise the side panel opens with its divider at the register width less the panel's minimum
   * width, so 1000 − 300 puts it at 700. A null infoPanel dismisses the details, saves the divider
   * location under each key and hides the side panel.
   */
  public void toggleTransactionDetailsVisible(TxnInfoPanel infoPanel)
  {
    if (infoPanel != null)
    {
      if (this.mdGUI.getPreferences().getSetting("details_view_mode", "inwindow").equals("popup"))
      {
        Rectangle rect = rectangleOfFirstVisibleTxn(getSelectedTxns());
        if (rect == null) {
          // Falls back to the visible area when no selected transaction is on screen.
          rect = getVisibleRect();
        }
        this.detailsView.showDetails(this, rect, infoPanel);
      }
      else if (!this.sidePanel.isVisible())
      {
        this.detailsView.showDetailsInPanel(this.sidePanel, infoPanel);
        
        this.sidePanel.setVisible(true);
        
        int loc = this.sidePanel.getMinimumSize().width;
        this.splitPane.setDividerLocation(getSize().width - loc);
      }
    }
    else
    {
      this.detailsView.dismiss();
      if (this.sidePanel.isVisible())
      {
        int divLoc = this.splitPane.getDividerLocation();
        Iterator<String> it = this.preferencesKeys.iterator();
        while (it.hasNext())
        {
          String prefKey = it.next();
          this.mdGUI.getPreferences().setSetting("gui.confirm_divider_loc-" + prefKey, divLoc);
        }
        this.sidePanel.setVisible(false);
      }
    }
  }
  
  /**
   * p is in parentComponent's coordinates; with no popup, as on a derived register, nothing is
   * shown.
   */
  public void showContextMenu(Component parentComponent, Point p)
  {
    if (this.actionMenu == null) {
      return;
    }
    this.actionMenu.show(parentComponent, p.x, p.y);
  }
  
  /**
   * The menu is packed first so its preferred width is known. Showing it at x = −width puts its
   * right edge on the button's left edge, just below the button, so a 220 px menu appears at x =
   * −220.
   */
  public void showContextMenu()
  {
    if (this.actionMenu == null) {
      return;
    }
    this.actionMenu.pack();
    Dimension dim = this.actionMenu.getPreferredSize();
    if (dim == null) {
      dim = new Dimension(0, 0);
    }
    this.actionMenu.show(this.regPopupButton, -dim.width, this.regPopupButton.getHeight());
  }
  
  public void printRegister(String title)
  {
    TxnRegisterPrinter printer = new TxnRegisterPrinter(this.mdGUI, this, title);
    printer.doPrintJob();
  }
  
  public boolean beginEditing(AbstractTxn editTxn)
  {
    return beginEditing(editTxn, true);
  }
  
  /**
   * Opening the transaction already being edited does nothing and returns true. Otherwise editTxn
   * is selected, with pending edits handled per askToSaveChanges, and false is returned if that is
   * refused or the register type has no editor for it. The editor is set up in a fixed order:
   * shared RegisterInfo, field alignment, load, preferences. Then the state is set and the editor
   * placed.
   */
  public boolean beginEditing(AbstractTxn editTxn, boolean askToSaveChanges)
  {
    if (editTxn == this.currentEditTxn) {
      return true;
    }
    if (!setSelectedTransaction(editTxn, askToSaveChanges)) {
      return false;
    }
    this.detailsView.dismiss();
    
    ensureTxnIsVisible(editTxn);
    
    RegTxnEditor newEditor = this.registerType.getTxnEditor(editTxn);
    if (newEditor == null) {
      return false;
    }
    newEditor.init(this.registerInfo, true);
    newEditor.setFieldAlignment();
    newEditor.loadTxn(editTxn);
    newEditor.preferencesUpdated();
    
    this.currentEditTxn = editTxn;
    this.currentTxnEditor = newEditor;
    this.lastSelectedTxn = editTxn;
    
    positionEditors();
    
    validate();
    selectedTxnsUpdated();
    // Focus goes to the saved child index first, else the saved point, else the editor's first
    // focusable component, and each saved value is consumed. invokeLater lets validation finish
    // before focus is requested.
    if (this.focusIdx != -1)
    {
      SwingUtilities.invokeLater(new FocusRunner(this.currentTxnEditor, this.focusIdx));
      
      this.focusIdx = -1;
    }
    else if (this.focusPnt != null)
    {
      SwingUtilities.invokeLater(new FocusRunner(this.currentTxnEditor, this.focusPnt));
      
      this.focusPnt = null;
    }
    else
    {
      SwingUtilities.invokeLater(new FocusRunner(this.currentTxnEditor));
    }
    return true;
  }
  
  /**
   * Records the index of the focused child of comp so the next beginEditing can return focus to
   * the same field; focusIdx is unchanged when no child has focus.
   */
  void updateFocusIdx(Component comp)
  {
    if ((comp instanceof JComponent))
    {
      JComponent jcomp = (JComponent)comp;
      for (int i = 0; i < jcomp.getComponentCount(); i++) {
        if (jcomp.getComponent(i).hasFocus()) {
          this.focusIdx = i;
        }
      }
    }
  }
  
  /**
   * Deferred focus request for an editor. Each constructor sets at most one of focusIdx and
   * focusPnt; run then focuses the first focusable component, the child at that index, or the
   * child under the point. A target that is not a JComponent simply requests focus.
   */
  private class FocusRunner
    implements Runnable
  {
    Component comp;
    int focusIdx;
    Point focusPnt;
    
    FocusRunner(Component comp)
    {
      this.comp = comp;
      this.focusIdx = -1;
      this.focusPnt = null;
    }
    
    FocusRunner(Component comp, int focusIdx)
    {
      this.comp = comp;
      this.focusIdx = focusIdx;
      this.focusPnt = null;
    }
    
    FocusRunner(Component comp, Point focusPnt)
    {
      this.comp = comp;
      this.focusIdx = -1;
      this.focusPnt = focusPnt;
    }
    
    public void run()
    {
      if ((this.comp instanceof JComponent))
      {
        JComponent jcomp = (JComponent)this.comp;
        if ((this.focusIdx == -1) && (this.focusPnt == null))
        {
          Component firstComponent = jcomp.getFocusTraversalPolicy().getFirstComponent(jcomp);
          if (firstComponent != null) {
            firstComponent.requestFocusInWindow();
          }
        }
        else if ((this.focusIdx != -1) && (this.focusPnt == null))
        {
          Component focusedComponent = jcomp.getComponent(this.focusIdx);
          if (focusedComponent != null) {
            focusedComponent.requestFocusInWindow();
          }
        }
        else if ((this.focusIdx == -1) && (this.focusPnt != null))
        {
          // As in selectEditorFieldAtPoint, the point's y is shifted by the component's y, and the
          // container itself is never given focus.
          Component c = jcomp.getComponentAt(this.focusPnt.x, this.focusPnt.y - jcomp.getY());
          if ((c != null) && (c.isFocusTraversable()) && (c != jcomp)) {
            c.requestFocus();
          }
        }
      }
      else
      {
        this.comp.requestFocus();
      }
    }
  }
  
  /**
   * True only when an edit is open and its editor is actually inside this register.
   */
  public boolean isEditingTxn()
  {
    RegTxnEditor editor = this.currentTxnEditor;
    if ((editor == null) || (this.currentEditTxn == null)) {
      return false;
    }
    return this.thisRegister.isAncestorOf(editor);
  }
  
  /**
   * Drops the open edit without recording. currentEditTxn is cleared before positionEditors so the
   * lists and the new-transaction panel let go of the editor. The focused list is captured first,
   * because focus inside the removed editor is moved away and handed back to that list.
   */
  public final void cancelEdits()
  {
    if (this.currentEditTxn == null) {
      return;
    }
    this.currentEditTxn = null;
    
    boolean needShiftFocus = false;
    TxnRegisterList focusedReg = focusedList();
    
    KeyboardFocusManager focusMgr = KeyboardFocusManager.getCurrentKeyboardFocusManager();
    Component focusOwner = focusMgr.getFocusOwner();
    needShiftFocus = (this.currentTxnEditor != null) && (focusOwner != null) && (this.currentTxnEditor.isAncestorOf(focusOwner));
    
    positionEditors();
    if (needShiftFocus)
    {
      transferFocus();
      if (focusedReg != null) {
        focusedReg.requestFocus();
      }
    }
    validate();
    selectedTxnsUpdated();
    this.txnList.repaint();
  }
  
  /**
   * Both lists are asked, since the transaction may be in either.
   */
  public synchronized void ensureTxnIsVisible(AbstractTxn txn)
  {
    this.txnList.ensureTxnIsVisible(txn);
    this.secondaryList.ensureTxnIsVisible(txn);
  }
  
  /**
   * For date order, an ascending sort scrolls both lists to the bottom and a descending sort to
   * the top; other orders pass false to each list's positionChanged.
   */
  public synchronized void scrollToLogicalPosition()
  {
    TxnSortOrder sortID = this.registerInfo == null ? null : this.registerInfo.getSortID();
    if ((sortID != null) && (sortID.isDateOrder())) {
      if (this.registerInfo.getSortAscending())
      {
        this.txnList.scrollToBottom();
        this.secondaryList.scrollToBottom();
      }
      else
      {
        this.txnList.scrollToTop();
        this.secondaryList.scrollToTop();
      }
    } else {
      this.txnList.positionChanged(false);
      
      this.secondaryList.positionChanged(false);
    }
  }
  
  /**
   * Writes sort field, direction, logical position, one-line flag, split state and size, and
   * column widths into a SyncRecord under col_widths, suffixed with preferencesKey when set.
   * Global preferences get it only when preferencesKey is set; the offset is added afterwards, so
   * only the copy stored on preferencesObject carries it.
   */
  public void savePreferences()
  {
    if (this.registerInfo == null) {
      return;
    }
    SyncRecord colPrefs = new SyncRecord();
    TxnSortOrder sortOrder = this.registerInfo.getSortID();
    colPrefs.put("sort", sortOrder.getLegacyID());
    colPrefs.put("ascending", sortOrder.isAscending());
    
    colPrefs.put("position", this.txnList.getLogicalPosition());
    
    colPrefs.put("oneline", this.registerInfo.oneLineMode);
    if (isSecondaryListVisible())
    {
      colPrefs.put("splitreg", true);
      // The split size is the secondary list's current height, read back as splitsz by
      // loadPreferences.
      colPrefs.put("splitsz", this.secondaryList.getHeight());
    }
    else
    {
      colPrefs.put("splitreg", false);
    }
    int numCols = this.registerType.getNumColumns();
    int[] colWidths = new int[numCols];
    for (int i = 0; i < numCols; i++) {
      colWidths[i] = this.registerInfo.getColumnWidth(i);
    }
    colPrefs.put("cols", colWidths);
    
    String dataPrefKey = this.preferencesKey == null ? "col_widths" : new StringBuilder().append("col_widths.").append(this.preferencesKey).toString();
    if (this.preferencesKey != null) {
      this.mdGUI.getPreferences().setSetting(dataPrefKey, colPrefs.writeToString());
    }
    colPrefs.put("offset", this.txnList.getFirstVisibleIndex());
    if (this.preferencesObject != null) {
      this.preferencesObject.setPreference(dataPrefKey, colPrefs.writeToString());
    }
  }
  
  /**
   * Remembers where to save, then restores settings. The stored text comes from the data object
   * first, and from global preferences only when that is blank and a key exists; blank text leaves
   * everything as it was.
   */
  public void loadPreferences(PelnoviaSyncableItem dataObject, String preferencesKey)
  {
    this.preferencesKey = preferencesKey;
    this.preferencesObject = dataObject;
    if (this.registerInfo == null) {
      return;
    }
    String dataPrefKey = preferencesKey == null ? "col_widths" : "col_widths." + preferencesKey;
    String colWidthPrefs = null;
    if (dataObject != null) {
      colWidthPrefs = dataObject.getPreference(dataPrefKey, null);
    }
    if ((StringUtils.isBlank(colWidthPrefs)) && (preferencesKey != null)) {
      colWidthPrefs = this.mdGUI.getPreferences().getSetting(dataPrefKey, null);
    }
    if ((colWidthPrefs == null) || (StringUtils.isBlank(colWidthPrefs))) {
      return;
    }
    // The text is made to begin with ':' before SyncRecord parses it.
    if (!colWidthPrefs.startsWith(":")) {
      colWidthPrefs = ":" + colWidthPrefs;
    }
    SyncRecord params = new SyncRecord();
    try
    {
      params.readSet(new StringReader(colWidthPrefs));
    }
    catch (IOException e)
    {
      // A parse error is only logged; reading continues below with whatever params holds.
      System.err.println("Error parsing register settings: " + colWidthPrefs + " key=" + preferencesKey + " dataObj=" + this.preferencesObject);
      
      e.printStackTrace();
    }
    int[] widths = params.getIntArray("cols");
    int numCols = this.registerType.getNumColumns();
    // Widths are used only when at least one is stored per column. Any width of 0 or less discards
    // the whole set, and widths 1 to 3 are raised to 4, so {120, 2, 80} becomes {120, 4, 80} while
    // {120, 0, 80} is ignored.
    if ((widths != null) && (widths.length >= numCols))
    {
      boolean somethingIsBroken = false;
      for (int i = 0; i < numCols; i++) {
        if (widths[i] <= 0)
        {
          somethingIsBroken = true;
          break;
        }
        if (widths[i] < 4) {
          widths[i] = 4;
        }
      }
      if (!somethingIsBroken) {
        this.registerInfo.setNewColumnWidths(widths);
      }
    }
    if (params.getBoolean("splitreg", false))
    {
      // A stored split size is clamped to at least 0 and defaults to 100 px.
      Dimension splitSz = new Dimension(10, Math.max(0, params.getInt("splitsz", 100)));
      
      this.secondaryList.setPreferredSize(splitSz);
      this.secondaryList.setMinimumSize(splitSz);
      
      setSecondaryListVisible(true);
      invalidate();
    }
    else
    {
      setSecondaryListVisible(false);
    }
    boolean ascending = params.getBoolean("ascending", true);
    // A missing sort entry gives -1 to TxnSortOrder.fromInt; only a non-null result changes the
    // sort.
    TxnSortOrder sortID = TxnSortOrder.fromInt(params.getInt("sort", -1), ascending);
    if (sortID != null)
    {
      this.registerInfo.setSortByID(sortID);
      this.txnList.sortFieldUpdated();
      if (this.secondaryList != null) {
        this.secondaryList.sortFieldUpdated();
      }
      updateSortSelection();
    }
    // The stored one-line flag applies only to registers that can switch modes, and only when the
    // key is present.
    if ((this.registerType.getRowsPerTxn() > 1) && (this.registerType.canDoSingleLineMode()) && 
      (params.containsKey("oneline")))
    {
      boolean oneLineMode = params.getBoolean("oneline", false);
      if (oneLineMode != this.registerInfo.oneLineMode)
      {
        this.registerInfo.oneLineMode = oneLineMode;
        
        repaint();
      }
    }
    // Positions fall back from position to offset for the primary list, and from position2 to
    // offset2 for the secondary list.
    String position = params.getString("position", params.getString("offset", null));
    
    String position2 = params.getString("position2", params.getString("offset2", 
      null));
    if (position != null) {
      this.txnList.setPosition(position);
    }
    if (position2 != null) {
      this.secondaryList.setPosition(position2);
    }
  }
  
  /**
   * Passes a preferences change on to the navigation, editing, status, single-selection and menu
   * actions held in fields here.
   */
  public void preferencesUpdated()
  {
    this.upAction.preferencesUpdated();
    this.downAction.preferencesUpdated();
    this.shiftUpAction.preferencesUpdated();
    this.shiftDownAction.preferencesUpdated();
    this.endAction.preferencesUpdated();
    this.beginAction.preferencesUpdated();
    this.pgupAction.preferencesUpdated();
    this.pgdnAction.preferencesUpdated();
    this.editTxnAction.preferencesUpdated();
    this.deleteSelTxnAction.preferencesUpdated();
    this.clearTxnAction.preferencesUpdated();
    this.unclearTxnAction.preferencesUpdated();
    this.reconcileTxnAction.preferencesUpdated();
    this.showOtherSideAction.preferencesUpdated();
    this.addAttachmentAction.preferencesUpdated();
    this.memorizeAction.preferencesUpdated();
    this.duplicateTxnAction.preferencesUpdated();
    this.showXMLAction.preferencesUpdated();
    
    this.regPopupAction.preferencesUpdated();
    this.sortAscendingAction.preferencesUpdated();
    this.sortMenuAction.preferencesUpdated();
  }
  
  /**
   * Sends navigation keys to the secondary list when the focus owner is that list or inside it,
   * and otherwise to the primary list, including when nothing has focus.
   */
  private TxnRegisterList focusedList()
  {
    KeyboardFocusManager focusMgr = KeyboardFocusManager.getCurrentKeyboardFocusManager();
    Component comp = focusMgr.getFocusOwner();
    if ((comp != null) && 
      (this.secondaryList != null) && ((this.secondaryList == comp) || (this.secondaryList.isAncestorOf(comp)))) {
      return this.secondaryList;
    }
    return this.txnList;
  }
  
  public TxnRegisterList getPrimaryList()
  {
    return this.txnList;
  }
  
  public TxnRegisterList getSecondaryList()
  {
    return this.secondaryList;
  }
  
  /**
   * Unlike the one-line and two-line actions, this does not save preferences.
   */
  public void setSingleLineMode(boolean singleLineMode)
  {
    this.registerInfo.oneLineMode = singleLineMode;
    repaint();
  }
  
  public boolean getSingleLineMode()
  {
    return this.registerInfo.oneLineMode;
  }
  
  /**
   * Always focus-traversable, so keyboard focus can land on the register itself.
   */
  public boolean isFocusTraversable()
  {
    return true;
  }
  
  public void setTxnDecorator(TxnDecorator txnDecorator)
  {
    this.customDecorator = txnDecorator;
  }
}
