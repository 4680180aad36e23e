/*
 * Side panel that lets the user review new, unconfirmed transactions selected in one or more
 * registers and choose how each is recorded. A selection listener shared by every registered
 * register rebuilds a scrolling column of sections: the edited transaction, an as-downloaded
 * revert, potential duplicates, similar earlier transactions, alternatives, or, for a
 * multi-selection, a single batch button. Each choice is a VerticalTxn card showing date,
 * description, category and amount, with inline editing of those fields. Accepting a card copies
 * its edits into the matching transaction and records the action through the book's undo manager.
 * The panel and its cards share selectedTxns, the ordered card list vTxns whose ids match their
 * positions, selectedTxnId and the takeFocus flag that drives focus and the selection stripe
 * colour.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.AddressBook;
import com.zaltaria.pelnovia.model.AddressBookEntry;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.OnlineTxn;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.SplitTxn;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.zaltaria.pelnovia.online.OnlineTxnMerger;
import com.zaltaria.pelnovia.online.OnlineTxnMerger.DownloadedTxnAction;
import com.zaltaria.pelnovia.online.OnlineTxnMerger.SplitTxnCopier;
import com.zaltaria.pelnovia.online.OnlineTxnMerger.TxnCleanup;
import com.zaltaria.pelnovia.online.OnlineTxnMerger.TxnMatchType;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.gui.AutoCompletable;
import com.pelnovia.apps.md.view.gui.AutoCompletion;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.MainFrame;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JDateField;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.text.JTextComponent;

/**
 * The panel displayed when an unconfirmed txn is selected
 */
public class OnlineTxnStatusPanel2
  extends TxnInfoPanel
{
  
  /**
   * Register whose selection is currently shown; selListener switches it when an event arrives
   * from another registered register.
   */
  private TxnRegister register;
  /**
   * Bound to accelerator+Enter on the register, and installed as the main menu's confirm callback
   * whenever at least one card is shown.
   */
  private MDAction acceptAction;
  /**
   * Optional hook run with a null event before every rebuild triggered by a selection change;
   * setRefreshRegAction ignores null.
   */
  private MDAction refreshRegAction;
  protected MDColors colors;
    
  /**
   * Actions for a single-transaction selection, rebuilt each time; element 0 is always the edited
   * transaction's accept action, which also serves as the fallback default.
   */
  private ArrayList<DownloadedTxnAction> matchOptions;
  /**
   * New, non-editing transactions from the last selection; compared with the next selection to
   * decide whether a rebuild is needed.
   */
  private ArrayList<AbstractTxn> selectedTxns;
  /**
   * Every register that has been given selListener, so goneAway can detach it from each.
   */
  private final ArrayList<TxnRegister> registers;
  
  private AddressBook addressBook;
  /**
   * Cards in keyboard navigation order: edited card, revert cards, duplicates, similar,
   * alternatives; or the batch button alone. idVTxns makes each id equal its index.
   */
  private Vector<VerticalTxn> vTxns;
  private final ListSelectionListener selListener;
  private CustomDateFormat dateFmt;
  private AbstractTxn lastTxn;  
  private Border selectedBorder;
  private Border nonSelectedBorder;
  private JScrollPane scroll;
  private JPanel main;
  private JPanel editedPanel;
  private JPanel dldTxnPanel;
  private JPanel dupesPanel;
  private JPanel simsPanel;
  private JPanel xtraPanel;
  private JPanel batPanel;
  private VerticalTxn batButton;
  /**
   * Width 290 and height 0, applied in setupPanel as preferred and minimum size; each card derives
   * its field width from the panel's minimum size.
   */
  private final Dimension SIZE;
  /**
   * Gates the alternatives section; true unless changed elsewhere.
   */
  private boolean showXtraPanel = true;
  private boolean caseSensitiveAutoCompletion;
  /**
   * True when the panel, not the register, should own keyboard focus; a newly selected card then
   * focuses its button, and the selection stripe uses the focused colour.
   */
  private boolean takeFocus;
  
  /**
   * Decimal character from preferences, passed to currency formatting of amounts.
   */
  private char dec = '.';

  /**
   * Id of the selected card; reset to -1 on every rebuild and only set again by setSelectedTxn.
   */
  private int selectedTxnId;
  /**
   * Used for scroll increments: a block scroll moves 50 px and a unit scroll 50/3 = 16 px.
   */
  private int btnHeight = 50; 
  private int btnWidth = 70;
  /**
   * x stays 0; y is the next free grid row in main and is restarted by setupPanel.
   */
  private int x =0; 
  private int y =0; 
  private MainFrame mainFrame = null;
  private boolean hasInformation = false;
  private Color uneditableFG, editableFG;
 
  /**
   * Creates the online status panel for the given register.
   * 
   * @param theMDGUI the GUI
   * @param mainFrame the main frame
   * @param reg the transaction register
   */
  public OnlineTxnStatusPanel2(PelnoviaGUI theMDGUI, MainFrame mainFrame, TxnRegister reg)
  {
    super (theMDGUI, reg);
    this.mainFrame = mainFrame;
    colors = mdGUI.getColors();
    editableFG = colors.defaultTextForeground;
    uneditableFG = colors.defaultTextForeground; 
    takeFocus =  false;
    SIZE = new Dimension(290, 0);
    matchOptions = new ArrayList<DownloadedTxnAction>();
    selectedTxns = new ArrayList<AbstractTxn>();
    registers =  new ArrayList<TxnRegister>();
    // One listener is shared by all registers. An event from a different register first makes it
    // current, so selectionUpdated reads that register's selection; takeFocus is cleared so focus
    // stays with the register.
    selListener = new ListSelectionListener() {
      @Override
      public void valueChanged(ListSelectionEvent e) {
        TxnRegister src = (TxnRegister)e.getSource();  
        if(src != register)
          setRegister(src);
        takeFocus = false;
          selectionUpdated();                
      }          
    };
    // Attaches selListener and the right-arrow key listener to reg and makes it current.
    setRegister(reg);
    UserPreferences prefs = mdGUI.getPreferences();
    caseSensitiveAutoCompletion = prefs.getBoolSetting("gen.case_sensitive_ac", false);
    dec = prefs.getDecimalChar();
    dateFmt = prefs.getShortDateFormatter();
    // Looks up the selected card and passes its action, whose getAxn commits inline edits; a null
    // action still lets a multi-selection be accepted through recordAsSuggested.
    acceptAction = new MDAction(theMDGUI, "accept_txn", null) {
      @Override
      public void actionPerformed(ActionEvent actionEvent) {
        VerticalTxn selTxn = getSelectedTxnAction();
        confirmSelection( (selTxn == null) ? null : selTxn.getAxn());
      }
    };
        
    // Accelerator+Enter fires accept whenever the window containing the register has focus.
    reg.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
        KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, PelnoviaGUI.ACCELERATOR_MASK),
        acceptAction.getCommand());
    reg.getActionMap().put(acceptAction.getCommand(), acceptAction);
    // Both borders reserve 6 px on the right, so swapping one for the other does not shift the
    // layout.
    selectedBorder = BorderFactory.createMatteBorder(0, 0, 0, 6, colors.registerUnconfirmedIconFG);
    nonSelectedBorder = BorderFactory.createEmptyBorder(0, 0, 0, 6);
    this.setLayout(new GridBagLayout());
    main = new JPanel(new GridBagLayout());
    main.setOpaque(false);
    main.setBackground(null);
    // Only vertical scrolling, since the panel width is fixed by SIZE.
    scroll = new JScrollPane(main, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
            ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
    scroll.getVerticalScrollBar().setBlockIncrement(btnHeight);
    scroll.getVerticalScrollBar().setUnitIncrement(btnHeight/3);
    scroll.setOpaque(false);
    scroll.setBackground(null);
    scroll.setBorder(BorderFactory.createEmptyBorder());
    this.add(scroll, GridC.getc(0, 0).wxy(1,1).fillboth());
  }

  @Override
  public String getTitle() {
    return mdGUI.getStr("online_menu");
  }

  /**
   * Ignores null and registers already listed, so the selection listener and key listener are
   * attached once per register. Right arrow in the register moves focus intent to this panel.
   */
  public void addRegister(TxnRegister reg) {
    if(null == reg)
      return;

    if(registers.indexOf(reg) < 0) {
      registers.add(reg);
      reg.addSelectionListener(selListener);
      reg.addKeyListener(new KeyAdapter() {
        @Override
        public void keyPressed(KeyEvent e) {
          if(e.getKeyCode() == KeyEvent.VK_RIGHT)
            takeFocus(true);
        }
      });
    }
  }
    
  /**
   * Null is ignored, leaving the current register unchanged.
   */
  private void setRegister(TxnRegister reg) {
    if(null == reg)
      return;

    addRegister(reg);
    this.register = reg;
  }
 
  /**
   * Beeps when nothing is selected. Several selections are all marked as seen and axn is ignored;
   * a single one records axn into a fresh UndoableChange registered with the book's undo manager,
   * and a null axn records nothing. Either way the register then advances to the next new
   * transaction, the panel is rebuilt and keeps focus, and the account is told its downloaded
   * transactions changed.
   */
  private void confirmSelection(DownloadedTxnAction axn) {    
    if((selectedTxns == null) || (selectedTxns.size() <= 0))
      mdGUI.beep();
    else {
      AbstractTxn firstTxn = selectedTxns.get(0);
      // The index of the first transaction is read before recording, so selectNextNewTxn starts
      // from its position in the list as it was before the change.
      TxnRegisterList list = register.getRegisterListForTxn(firstTxn);
      int firstTxnIdx = (list == null) 
          ? -1 : list.getTxnIndex(firstTxn);

      if(selectedTxns.size() > 1)
        recordAsSuggested();
      else
        if(axn != null) {
          com.zaltaria.pelnovia.model.UndoableChange change = new com.zaltaria.pelnovia.model.UndoableChange();
          axn.record(true, change);
          firstTxn.getBook().getUndoManager().recordChange(change);
        }

      if(((list != null) && (firstTxnIdx >= 0)))
        list.selectNextNewTxn(firstTxnIdx);

      // Rebuilds from the register's selection as left by selectNextNewTxn.
      selectionUpdated();
      takeFocus(true);
      if(firstTxn != null)
        firstTxn.getAccount().downloadedTxnsUpdated();
    }    
  }

  /**
   * Record txn as seen
   */
  private void recordAsSuggested() {
    // For each selected transaction two copies of its parent are made: one untouched as the undo
    // snapshot, and one in which the corresponding child is marked not new and, by preference,
    // cleared. modifyItems applies all pairs as one undoable step. Relies on selectedTxns being
    // non-empty, which confirmSelection ensures.
    ArrayList originalTxns = new ArrayList();
    ArrayList modifiedTxns = new ArrayList();
    AbstractTxn firstTxn = null;
    for(AbstractTxn txn : selectedTxns) {
      if(firstTxn == null)
        firstTxn = txn;
      ParentTxn preCommitTxn = txn.getParentTxn().duplicate();
      // modify copy & add to undo
      ParentTxn postCommitTxn = txn.getParentTxn().duplicate();
      // find corresponding txn in duplicat & commit changes
      txn = TxnUtil.getCorrespondingDuplicate(postCommitTxn, txn);
      txn.setIsNew(false);

      // Clearing on confirm is off unless the net.clear_confirmed_txns preference is set.
      if(mdGUI.getPreferences().getBoolSetting("net.clear_confirmed_txns", false))
        txn.setStatus(AbstractTxn.STATUS_CLEARED);

      originalTxns.add(preCommitTxn);
      modifiedTxns.add(postCommitTxn);
    }
    AccountBook book = firstTxn.getBook();
    // Balance recalculation is suspended for the batch and switched back on in finally even if
    // modifyItems throws.
    book.setRecalcBalances(false);
    try {
      book.getUndoManager().modifyItems(originalTxns, modifiedTxns);
    } finally {
      book.setRecalcBalances(true);
    }
  }
  
  /**
   * Clears all cards and rebuilds main's fixed skeleton: edited section at row 0, downloaded at
   * row 1, then duplicates, similar, alternatives, batch and a glue row. Section panels are reused
   * but emptied; each starts hidden with its header at row 0, so cards go in from row 1.
   */
  private void setupPanel() {
    selectedTxnId = -1;
    if(vTxns == null) {
      vTxns = new Vector<VerticalTxn>();
    }
    else {   
      vTxns.clear();
    }
    main.removeAll();
    
    if(editedPanel == null) {
      editedPanel = new JPanel(new GridBagLayout());
      editedPanel.setOpaque(false);
    }	else 
      editedPanel.removeAll();
    editedPanel.add(new HeaderLabel(mdGUI.getStr("edited_txn")), GridC.getc(0, 0).wx(1).fillx());
    editedPanel.setVisible(false);
    main.add(editedPanel, GridC.getc(0, 0).wxy(1,0).fillx());

    if(dldTxnPanel == null) {
      dldTxnPanel = new JPanel(new GridBagLayout());
      dldTxnPanel.setOpaque(false);
    } else 
      dldTxnPanel.removeAll();
    dldTxnPanel.add(new HeaderLabel(mdGUI.getStr("as_downloaded_txn")), GridC.getc(0, 0).wx(1).fillx());
    dldTxnPanel.setVisible(false);
    main.add(dldTxnPanel, GridC.getc(0, 1).wxy(1,0).fillx());
    
    if(dupesPanel == null) {
      dupesPanel = new JPanel(new GridBagLayout());
      dupesPanel.setOpaque(false);
    } else 
      dupesPanel.removeAll();
    dupesPanel.setVisible(false);
    dupesPanel.add(new HeaderLabel(mdGUI.getStr("potential_duplicate_txns")), GridC.getc(0, 0).wx(1).fillx());
    // x and y are fields, and y restarts at row 2 on each rebuild. Rows 0 and 1 are taken by the
    // edited and downloaded sections.
    y = 2;
    main.add(dupesPanel, GridC.getc(x, y++).wx(1).fillx());

    if(simsPanel == null) {
      simsPanel = new JPanel(new GridBagLayout());
      simsPanel.setOpaque(false);
    } else 
      simsPanel.removeAll();
    simsPanel.setVisible(false);
    simsPanel.add(new HeaderLabel(mdGUI.getStr("similar_txns")), GridC.getc(0, 0).wx(1).fillx());
    main.add(simsPanel, GridC.getc(x, y++).wx(1).fillx());

    if(xtraPanel == null) {
      xtraPanel = new JPanel(new GridBagLayout());
      xtraPanel.setOpaque(false);
    } else 
      xtraPanel.removeAll();
    xtraPanel.setVisible(false);
    xtraPanel.add(new HeaderLabel(mdGUI.getStr("alternatives")), GridC.getc(0, 0).wx(1).fillx());
    main.add(xtraPanel, GridC.getc(x, y++).wx(1).fillx());

    if(batPanel == null) {
      batPanel = new JPanel(new GridBagLayout());
      batPanel.setOpaque(false);
    } else {
      batPanel.removeAll();
    }
    batPanel.add(new HeaderLabel(mdGUI.getStr("multiple_selections")), GridC.getc(0, 0).wx(1).fillx());
    // A new batch card is built on every rebuild; with type BATCH and no action it shows only a
    // centred button.
    batButton = new VerticalTxn(null, this, VerticalTxn.BATCH);
    batPanel.add(batButton, GridC.getc(0, 1).wx(1).fillx());
    batPanel.setVisible(false);
    main.add(batPanel, GridC.getc(x, y++).wx(1).fillx());

    // The glue row takes all spare vertical weight so the sections stack at the top.
    main.add(Box.createGlue(), GridC.getc(x, y++).wxy(1,1).fillboth());
       
    // Runs before any card is built, so cards reading the panel's minimum size see width 290.
    scroll.setPreferredSize(SIZE);
    scroll.setMinimumSize(SIZE);
    this.setPreferredSize(SIZE);
    this.setMinimumSize(SIZE);
  }

  /**
   * Runs the refresh hook first, then rebuilds from the current register's selection.
   */
  private void selectionUpdated() {

    if(refreshRegAction != null)
      refreshRegAction.actionPerformed(null);

    selectionWasUpdated(Arrays.asList(register.getSelectedTxns()));
  }

  /**
   * Rebuilds the panel for the given selection of txns.
   * 
   * @return true if there is something to display
   */
  @Override
  public boolean selectionWasUpdated(List<AbstractTxn> txns) {
       
    // if the selections haven't changed since last time there is nothing to do
    // except update the panel in case a txn has been updated
    boolean selectionUnchanged = selectedTxns.size() > 0 && 
    		selectedTxns.size() == (txns == null ? 0 : txns.size()) &&
    		selectedTxns.containsAll(txns);

    // The unchanged test above compares against the previous filtered list before it is cleared
    // here. Example: previous {A}, new [A] counts as unchanged; new [A, B] differs in size and
    // forces a rebuild.
    selectedTxns.clear();
    // Skips nulls, the transaction the register is editing and any that are no longer new.
    AbstractTxn editingTxn = register.getEditingTxn();
    if (txns != null) {
    	for (final AbstractTxn txn : txns) {
    		if (txn != null && txn != editingTxn && txn.isNew())
    			selectedTxns.add(txn);
      }
    }

    // No rebuild: only the selected card ends category editing and the panel repaints. True is
    // returned only when selectedTxnId is set, which after a rebuild needs a call to
    // setSelectedTxn first.
    if (selectionUnchanged) {
    	boolean shouldDisplay = false;
        if (selectedTxnId >= 0) {
	        VerticalTxn selTxn = vTxns.get(selectedTxnId);
	        if (selTxn != null) {
		        selTxn.setEditing(false); 
	        }
	        shouldDisplay = true;
        }
        repaint();
        return shouldDisplay;
    }

    setupPanel();
    matchOptions.clear();
    switch(selectedTxns.size()) {
      // Nothing to show, so the main menu's confirm action is disabled and unhooked.
      case 0: {        
    	mainFrame.mainMenu.confirmSelectedTxnsAction.setEnabled(false);
    	mainFrame.mainMenu.confirmSelectedTxnsAction.setCallback(null);
        if (acceptAction != null)
    	    acceptAction.setEnabled(false);
        break;
      }
      case 1: {
        AbstractTxn txn = selectedTxns.get(0);          
        // Investment accounts get no cards here, leaving vTxns empty so the method returns false.
        if(txn.getAccount().getAccountType() != Account.AccountType.INVESTMENT) {
          // The ol.orig-payee parameter, or the current description when absent; a difference
          // means the payee was changed after download.
          String origDesc = txn.getParameter("ol.orig-payee", txn.getDescription());
          OnlineTxnMerger merger = mdGUI.getOnlineManager().getTxnMerger(txn.getAccount());
          // The accept action is always the first option and is shown as the edited card.
          DownloadedTxnAction accept = merger.getMatchingAction(txn);
          matchOptions.add(accept);
          VerticalTxn vTxn = new VerticalTxn(accept, this, VerticalTxn.EDITED);
          editedPanel.add(vTxn, GridC.getc(0,1).wx(1).fillx());        
          vTxns.add(vTxn); // add to main list
          editedPanel.setVisible(true);

          // find any matches
          ArrayList<DownloadedTxnAction>  matches = new ArrayList<DownloadedTxnAction>();
          // First action flagged default, searched across merge matches and then similar
          // transactions, each list sorted by the actions' natural order.
          DownloadedTxnAction defaultMatch = null;
          OnlineTxn onlineTxn = txn.getOriginalOnlineTxn();
          String matchTypeStr = txn.getParameter("ol.match-type", "");
          TxnMatchType txnMatchType = TxnMatchType.valueForString(matchTypeStr);
          // A revert to the as-downloaded data is offered only if the original online transaction
          // exists and either the payee changed or the stored match type is a merge.
          if ((onlineTxn != null)
              && (!origDesc.equals(txn.getDescription())
                  || (txnMatchType == TxnMatchType.POSSIBLE_MERGE)
                  || (txnMatchType == TxnMatchType.EXACT_MERGE)))
            matchOptions.add(merger.getRevertAction(onlineTxn, txn));
          if (onlineTxn != null) {
            merger.findMatches(onlineTxn, txn, matches);
            Collections.sort(matches);
            for (DownloadedTxnAction match : matches) {
              matchOptions.add(match);
              if(match.isDefault() && defaultMatch == null)
                defaultMatch = match;
            }
          }

          //  find any similar actions
          matches.clear();
          merger.findSimilarPreviousTxns(txn, matches);
          Collections.sort(matches);

          for(DownloadedTxnAction match : matches) {
            matchOptions.add(match);
            if(match.isDefault() && defaultMatch == null)
              defaultMatch = match;
          }
          // No flagged default, so the accept action at index 0 is used.
          if (defaultMatch == null)
            defaultMatch = matchOptions.get(0);

          if(matchOptions.size() > 0) {
            int nextDupe = 1;
            int nextSim = 1;
            int nextXtra = 1;
            int nextDld = 0;
            Vector<VerticalTxn> dupes = new Vector<VerticalTxn>();
            Vector<VerticalTxn> sims = new Vector<VerticalTxn>();
            Vector<VerticalTxn> xtras = new Vector<VerticalTxn>();
            VerticalTxn defaultVTxn = null;
            // Also visits the accept action at index 0. When an option gets no card, vTxn still
            // holds the last card built; so when the default is a NO_MATCH accept action,
            // defaultVTxn becomes the edited card created above.
            for(DownloadedTxnAction axn : matchOptions) {
              TxnMatchType matchType = axn.getMatchType();
              if ((matchType == TxnMatchType.POSSIBLE_MERGE) || (matchType == TxnMatchType.EXACT_MERGE)) {
                // only merge actions are offered as duplicates
                if(axn.isMergeAction()) {
                  vTxn = new VerticalTxn(axn, this, VerticalTxn.DUPE);
                  dupesPanel.add(vTxn, GridC.getc(0, nextDupe).wxy(1,1).fillx());
                  nextDupe++;
                  dupes.add(vTxn);
                }
              }
              else if (matchType == TxnMatchType.SIMILAR_MATCH) {          
                vTxn = new VerticalTxn(axn, this, VerticalTxn.SIMILAR);
                simsPanel.add(vTxn, GridC.getc(0, nextSim).wxy(1,1).fillx());
                nextSim++;
                sims.add(vTxn);
              }
              else if (matchType == TxnMatchType.REVERT) {                
                vTxn = new VerticalTxn(axn, this, VerticalTxn.REVERT_ORIG);
                // Rows follow vTxns.size(): with only the edited card listed, the first revert
                // lands at row 1 under the header. Adding it to vTxns at once places reverts right
                // after the edited card in navigation order.
                dldTxnPanel.add(vTxn, GridC.getc(0, vTxns.size()).wxy(1,1).fillx());
                vTxns.add(vTxn);
                nextDld++;                
              }
              else if(matchType != TxnMatchType.NO_MATCH) {
                vTxn = new VerticalTxn(axn, this, 0);
                xtraPanel.add(vTxn, GridC.getc(0, nextXtra).wxy(1,1).fillx());
                nextXtra++;
                xtras.add(vTxn);
              }
              if(defaultMatch == axn) {
                defaultVTxn = vTxn;
              }
              
            } // make first default action
            if(defaultVTxn != null) {
              defaultVTxn.setSelected(true);
            }
            // The downloaded section appears only when at least one revert card exists.
            dldTxnPanel.setVisible(nextDld > 0);
            // only show dupe panel if we have a dupe to offer
            if(nextDupe > 1) {
              dupesPanel.setVisible(true);
              vTxns.addAll(dupes);                          
            }
            if(nextSim > 1) {
              simsPanel.setVisible(true);
              vTxns.addAll(sims);
            }
            if(nextXtra > 1 && showXtraPanel){
              xtraPanel.setVisible(true);
              vTxns.addAll(xtras);
            }
          }
        }
        break;
      }
      default: {
        // Two or more selections: accept becomes accept-all and the preselected batch button is
        // the only card.
        acceptAction.setLabelString(mdGUI.strings().accept_all_txns);
        batPanel.setVisible(true);
        vTxns.add(batButton);
        batButton.setSelected(true);
      }
    }

    // Ids are assigned by position, and the menu's confirm action is wired to acceptAction only
    // when a card exists.
    if(vTxns.size() > 0) {
      idVTxns();
      mainFrame.mainMenu.confirmSelectedTxnsAction.setCallback(acceptAction);
      mainFrame.mainMenu.confirmSelectedTxnsAction.setEnabled(true);
      if (acceptAction != null)
       acceptAction.setEnabled(true);
      revalidate();
      return true;
	 }
     else {
    	 revalidate();
    	 return false;
     }
  }
  
  /**
   * true just records focus intent; false clears it and hands focus back to the register after
   * pending events. Either way the current card is re-selected, which refreshes its stripe colour
   * and, when takeFocus is true, focuses its button.
   */
  private void takeFocus(boolean b) {
    if(b) {
      takeFocus = true;
    }else {
      takeFocus = false;
      SwingUtilities.invokeLater(new Runnable() {
        @Override
        public void run() {
          register.requestFocusInWindow();}
      });
    }      
    VerticalTxn selTxn = getSelectedTxnAction();
    if(selTxn != null)
      selTxn.setSelected(true);    
  }
  
  /**
   * First card whose selected flag is set, or null when none is.
   */
  public VerticalTxn getSelectedTxnAction() {
    for(VerticalTxn v : vTxns) {
      if(v.getSelected())
        return v;
    }
    return null;  
  }
  
  public void setRefreshRegAction(MDAction a) {
    if(null == a)
      return;
    this.refreshRegAction = a;
  }
  
  /**
   * Detaches the selection listener from every register; the key listeners stay attached.
   */
  public void goneAway() {
    for(TxnRegister reg : registers)
      reg.removeSelectionListener(selListener);        
  }
  
  /**
   * Ids equal list positions, so the plus and minus one arithmetic in keyPressed maps straight to
   * neighbouring cards.
   */
  private void idVTxns() {
    int id = 0;
    for(VerticalTxn theTxn : this.vTxns) {
      theTxn.setId(id);
      id++;
    }
  }
  
  /**
   * Returns "?" for any match type without a case here.
   */
  private final String getMatchTypeStr(TxnMatchType matchType) {
    String actionStr = "?";
    switch (matchType) {
      case NO_MATCH:
        actionStr = mdGUI.getStr("match_type_orig");
        break;
      case SIMILAR_MATCH:
        actionStr = mdGUI.getStr("match_type_similar");
        break;
      case POSSIBLE_MERGE:
        actionStr = mdGUI.getStr("match_type_merge");
        break;
      case EXACT_MERGE:
        actionStr = mdGUI.getStr("match_type_duplicate");
        break;
      case CORRECTION:
        actionStr = mdGUI.getStr("match_type_correction");
        break;
      case DELETION:
        actionStr = mdGUI.getStr("match_type_delete");
        break;
      case REVERT:
        actionStr = mdGUI.getStr("match_type_revert");
        break;        
    }
    return actionStr;
  }
  
  /**
   * Takes the lazily recorded id as the previous selection, then selects the new card and
   * deselects only that previous one; negative ids and the current id are ignored. Example: card 0
   * preselected, Down on its button gives id 1, selectedTxnId goes from -1 to 0 and then 1, card 1
   * is selected and card 0 cleared.
   */
  private void setSelectedTxn(int id) {
    if (selectedTxnId == -1) {
      // no id recorded yet, so take it from the currently selected entry
      for (VerticalTxn v : vTxns)
        if (v.getSelected())
          selectedTxnId = v.getId();
    }
    if(id < 0 || id == selectedTxnId)
      return;
    
    int lastId = selectedTxnId;
    selectedTxnId = id;    
    for(VerticalTxn v : vTxns) {
      int vId = v.getId();
      if(vId == selectedTxnId)
        v.setSelected(true);
      else if(vId == lastId)
        v.setSelected(false);
    }
  }

  /**
   * Card for one action, or for the batch button. Its fields show as labels; clicking one swaps in
   * an editor, and edits live only in the labels until getAxn copies them into matchingTxn.
   */
  class VerticalTxn extends JPanel 
    implements MouseListener, KeyListener, FocusListener, AutoCompletable
  {
    private JPanel datePanel;
    private JDateField dateField;
    private JLabel dateLabel;
    private JLabel descLabel;
    private JPanel descPanel;
    private JTextField descField;
    private JLabel catLabel;
    private JPanel catPanel;
    private AccountSelector catAccount;
    private JLabel amountLabel;
    private JPanel amountPanel;
    private JTextField amountText;
    private JButton button;
    private RoundedBorder notSelBorder;
    private RoundedBorder selBorder;
    private RoundedBorder selLineBorder;
    private Border emptyBorder;
    private Dimension max;
    private DownloadedTxnAction axn;
    private AutoCompletion descCompleter;
    private OnlineTxnStatusPanel2 statPanel;
    private AbstractTxn matchingTxn;
    private SplitsWindow splitsWin;
    private int inset = 3;
    private int id = -1;
    private long tStamp;
    private int type;
    /**
     * Card kinds; the type picks the button label and tooltip, while DUPE cards are read-only and
     * SIMILAR cards hide date and amount.
     */
    static final int EDITED = 1;
    static final int SIMILAR = 2;
    static final int DUPE = 3;
    static final int REVERT_ORIG = 4;
    static final int BATCH = 5;
    /**
     * Set once any editor opens and kept until clean runs on deselection.
     */
    boolean isDirty = false;
    private boolean editable = true;
    private boolean selected = false;
    private boolean repaint = true;
    
    
    public VerticalTxn(DownloadedTxnAction axn, OnlineTxnStatusPanel2 statPanel, int type) {
      super();
      tStamp = Calendar.getInstance().getTimeInMillis();
      this.axn = axn;
      this.statPanel = statPanel;
      this.type = type;
      String buttonLabel;

      notSelBorder =  new RoundedBorder(inset);
      selLineBorder = new RoundedBorder(inset, true);
      selBorder =  new RoundedBorder(inset, false);
      emptyBorder = BorderFactory.createEmptyBorder(inset/2, inset, inset/2, inset);

      this.setLayout(new GridBagLayout());
      this.setOpaque(true);
      this.setBackground(colors.listBackground);
      // Duplicate cards show fixed data: hover, click editing and Enter chaining are all skipped.
      editable = this.type != OnlineTxnStatusPanel2.VerticalTxn.DUPE;

      switch (type) {
        case OnlineTxnStatusPanel2.VerticalTxn.DUPE:
          buttonLabel = mdGUI.getStr("merge_txn");
          break;
        case OnlineTxnStatusPanel2.VerticalTxn.BATCH:
          buttonLabel = mdGUI.getStr("accept_all_txns");
          break;
        default:
          buttonLabel = mdGUI.getStr("accept_txn");
      }
      button = makeButton(buttonLabel);
      switch (type) {
        case OnlineTxnStatusPanel2.VerticalTxn.EDITED:
          button.setToolTipText(mdGUI.getStr("edited_txn_description"));
          break;
        case OnlineTxnStatusPanel2.VerticalTxn.SIMILAR:
          button.setToolTipText(mdGUI.getStr("similar_txns_description"));
          break;
        case OnlineTxnStatusPanel2.VerticalTxn.DUPE:
          button.setToolTipText(mdGUI.getStr("potential_duplicate_txns_description"));
          break;
        case OnlineTxnStatusPanel2.VerticalTxn.REVERT_ORIG:
          button.setToolTipText(mdGUI.getStr("as_downloaded_txn_description"));
          break;
        case OnlineTxnStatusPanel2.VerticalTxn.BATCH:
          button.setToolTipText(mdGUI.getStr("multiple_selections_description"));
          break;
      }

      this.setBorder(nonSelectedBorder);
      // Batch cards have no action or transaction, so none of the field panels are built for them.
      if (this.type != VerticalTxn.BATCH) {
        matchingTxn = axn.getMatchingTxn();
        max = statPanel.getMinimumSize();
        // Field width is the panel minimum less the button, insets and a 23 px margin: 290 - (70 +
        // 6 + 23) = 191.
        max.width -= (btnWidth + (2 * inset) + 23);
        // Each field panel is built in display mode before being stacked in rows 0 to 3, with the
        // button in column 1 spanning all four rows.
        editDesc(false);
        editDate(false);
        editCat(false);
        editAmount();

        int y = 0;
        int leftSpace = 12;
        this.add (datePanel, GridC.getc(0,y++).wxy(1,1).fillx().insets
            (1,leftSpace,1,3));
        this.add (descPanel, GridC.getc(0,y++).wxy(1,1).fillx().insets
            (1,leftSpace,1,3));
        this.add (catPanel, GridC.getc(0,y++).wxy(1,1).fillx().insets
            (1,leftSpace,1,3));
        this.add (amountPanel, GridC.getc(0,y++).wxy(1,1).fillx().insets
            (1,leftSpace,1,3));
        this.add(button, GridC.getc(1, 0).wxy(0,1).rowspan(4).east().insets(4, 4, 4, 2));

      }
      else
        this.add(button, GridC.getc(1, 0).wxy(0,1).rowspan(4).center().insets(8, 8, 8, 2));
      // Calls getAxn first, so inline edits are committed before the action is confirmed.
      button.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent actionEvent) {
          confirmSelection(getAxn());
        }
      });
      button.addMouseListener(this);
      button.addKeyListener(this);
      button.addFocusListener(this);
      this.addMouseListener(this);
      this.addKeyListener(this);

      this.revalidate();
      this.setVisible(true);
    }

    /**
     * Assigns the button field as well as returning it.
     */
    private JButton makeButton(String s) {
      button = new JButton(s);
      button.setUI(PelnoviaLAF.filterBarButtonUIBoth);
      return button;
    }

    /**
     * Amount is formatted with the account's currency and the preference decimal character. Its
     * label text is set only when the label is first created, and the panel is hidden on
     * similar-transaction cards.
     */
    private JPanel editAmount() {
      if(axn == null)
        return null;
      CurrencyType c = matchingTxn.getAccount().getCurrencyType();

      if(amountPanel == null) {
        amountPanel = new JPanel(new BorderLayout());
        amountPanel.setBackground(null);
        amountPanel.setOpaque(false);
      }

      String amt = c.formatSemiFancy(matchingTxn.getValue(), dec);
      if(amountLabel == null) {
        amountLabel = new JLabel(amt);
        amountLabel.setBorder(emptyBorder);
        amountLabel.addMouseListener(this);
      }
      amountLabel.setForeground(colors.secondaryTextFG);
      amountPanel.add(amountLabel, BorderLayout.CENTER);
      amountPanel.setVisible(type != OnlineTxnStatusPanel2.VerticalTxn.SIMILAR);

      return amountPanel;
    }

    /**
     * Width is always 10 + 2 * inset = 16 px whatever the text, and height is the font's line
     * height plus 10; fillx in the layout stretches the field across the card.
     */
    public Dimension getFieldSize(JLabel l) {
      Dimension d = getStringDimension(l.getText(), l.getFont());
      d.width = 10 + 2 * inset;
      d.height +=10;
      return d;
    }


    public boolean getSelected() { return selected; }

    /**
     * Copies the labels into matchingTxn: the description placeholder becomes null, and the parsed
     * date is set as both date and tax date. The category is applied only with exactly one split,
     * a non-placeholder label and a name that resolves to an account. Returns the same action
     * object.
     */
    public DownloadedTxnAction getAxn() {
      if(axn == null)
        return null;

      // commit changes to txn before returning action
      setEditing(false);

      matchingTxn.setDescription(descLabel.getText().trim()
          .equals("(" + mdGUI.getStr("table_column_description") +
              ")") ? null : descLabel.getText().trim());

      int date = dateFmt.parseInt(dateLabel.getText());
      matchingTxn.getParentTxn().setDateInt(date);
      matchingTxn.getParentTxn().setTaxDateInt(date);

      if (matchingTxn.getOtherTxnCount() == 1) {
        String acctName = catLabel.getText().trim();
        if (!acctName.equals("(" + mdGUI.getStr("table_column_category") + ")")) {
          Account acct = mdGUI.getMain().
              getRootAccount().getAccountByName(acctName);
          if (acct != null)
            matchingTxn.getOtherTxn(0).setAccount(acct);
        }
      }

      return axn;
    }

    private Dimension getStringDimension(String s, Font f) {
      FontMetrics fm = getFontMetrics(f);
      int width = fm.stringWidth(s);
      int height = fm.getHeight();
      return new Dimension(width, height);
    }

    public JButton getButton() { return button; }

    /**
     * Toggles the description between label and text field. Editing starts from the label text, or
     * the transaction's description when blank; the field and its auto-completion are created once
     * and reused. Ending takes the field's text, shows a placeholder when blank, and adds memo and
     * check number to the tooltip when non-empty.
     */
    private JPanel editDesc(boolean beginEditing){
      if(axn == null)
        return null;
      isDirty = beginEditing || isDirty;
      if(descPanel == null) {
        descPanel = new JPanel(new BorderLayout());
        descPanel.setBackground(null);
        descPanel.setOpaque(false);
      }else
        descPanel.removeAll();

      if(descLabel == null) {
        descLabel = new JLabel();
        descLabel.addMouseListener(this);
      }

      descPanel.setBorder(beginEditing ? selLineBorder : emptyBorder);
      String s = "";

      if(beginEditing) {
        s = StringUtils.isBlank(descLabel.getText()) ? matchingTxn.getDescription() :
          descLabel.getText();

        if(descField == null) {
          descField = new JTextField();
          descField.setFont(descLabel.getFont());
          descField.setForeground(colors.defaultTextForeground);
          descField.addFocusListener(this);
          descField.addKeyListener(this);
          descField.setBorder(null);
          descField.setBackground(null);
          descField.setOpaque(false);
        }

        if (descCompleter == null)
          descCompleter = new AutoCompletion(this, descField);

        descField.setText(s);
        descPanel.add(descField, BorderLayout.CENTER);


        // Focus and select-all are deferred so they run after the field has been added and laid
        // out.
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            descField.requestFocusInWindow();
            descField.selectAll();
          }
        });
      }
      else {
        s = ((descField == null) ? matchingTxn.getDescription() :
          descField.getText());
        s = (StringUtils.isBlank(s)) ?
            "(" + mdGUI.getStr("table_column_description") + ")" : s;
        descLabel.setText(s);
        String tooltip = "<html><body>" + mdGUI.getStr("table_column_description") + ": " + s;
        String checkNum = matchingTxn.getCheckNumber();
        String memo = matchingTxn.getParentTxn().getMemo();
        if (!memo.equals(""))
          tooltip += "<br/>" + mdGUI.getStr("table_column_memo") + ": " + memo;
        if (!checkNum.equals("")) 
          tooltip += "<br/>" + mdGUI.getStr("table_column_checknum") + ": " + checkNum;
        tooltip += "</body></html>";
        descLabel.setToolTipText(tooltip);
        descPanel.add(descLabel, BorderLayout.CENTER);
        descLabel.setForeground(editable ? editableFG : uneditableFG);
        descPanel.setPreferredSize(getFieldSize(descLabel));

      }

      descPanel.revalidate();
      descPanel.repaint();

      return descPanel;
    }

    /**
     * Same pattern for the date: editing starts from the label text or the formatted transaction
     * date, and ending takes the field's date, or the transaction's if no field exists. The panel
     * is hidden on similar-transaction cards.
     */
    private JPanel editDate(boolean beginEditing){
      if(axn == null)
        return null;
      isDirty = beginEditing ? beginEditing : isDirty;

      if(datePanel == null) {
        datePanel = new JPanel(new BorderLayout());
        datePanel.setBackground(null);
        datePanel.setOpaque(false);
      }else
        datePanel.removeAll();

      if(dateLabel == null) {
        dateLabel = new JLabel();
        dateLabel.addMouseListener(this);
      }
      datePanel.setBorder(beginEditing ? selLineBorder : emptyBorder);

      if(beginEditing) {
        if(dateField == null) {
          dateField = new JDateField(mdGUI);
          dateField.setBorder(null);
          dateField.setBackground(null);
          dateField.setFont(dateLabel.getFont());
          dateField.setForeground(colors.defaultTextForeground);
          dateField.addFocusListener(this);
          dateField.addKeyListener(this);
          dateField.setOpaque(false);
        }
        dateField.setText(! dateLabel.getText().equals("") ? dateLabel.getText() :
          dateFmt.format(matchingTxn.getDateInt()));
        datePanel.add(dateField, BorderLayout.CENTER);

        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            dateField.requestFocusInWindow();}
        });
      }
      else {
        int d = dateField == null ?  matchingTxn.getDateInt() : dateField.getDateInt();
        String formattedD = dateFmt.format(d);
        dateLabel.setText(formattedD);
        datePanel.add(dateLabel, BorderLayout.CENTER);
        dateLabel.setForeground(editable ? editableFG : uneditableFG);
        dateLabel.setToolTipText(mdGUI.getStr("table_column_date") + ": " + formattedD);
        datePanel.setPreferredSize(getFieldSize(dateLabel));
      }

      datePanel.setVisible(type != OnlineTxnStatusPanel2.VerticalTxn.SIMILAR);
      datePanel.revalidate();
      datePanel.repaint();

      return datePanel;
    }

    /**
     * With more than one split, editing works on a duplicate of the parent adjusted to the
     * downloaded value, which needs axn to be a TxnCleanup, and opens a splits window created
     * once; hiding it rebuilds the label. Otherwise an active-category selector replaces the
     * label. The label reads "Split (n)" for several splits, else the category name, with a
     * tooltip table of splits.
     */
    private JPanel editCat(boolean beginEditing) {
      if(axn == null)
        return null;

      String tooltip = "<html><body>";
      isDirty = beginEditing || isDirty;
      if(catPanel == null) {
        catPanel = new JPanel(new BorderLayout());
        catPanel.setBackground(null);
        catPanel.setOpaque(false);
      }else
        catPanel.removeAll();

      catPanel.setBorder(beginEditing ? selLineBorder : emptyBorder);
      int numSplits = matchingTxn.getOtherTxnCount();

      if(catLabel == null) {
        catLabel = new JLabel("");
        catLabel.addMouseListener(this);
      }
      String s = mdGUI.getStr("split_txn") + " (" + numSplits + ")";

      if(beginEditing) {
        if (numSplits > 1) {
          // launch split window
          ParentTxn copy = matchingTxn.getParentTxn().duplicate();
          matchingTxn = copy;
          SplitTxnCopier.adjustValue(matchingTxn.getParentTxn(), ((TxnCleanup)axn).getTxn().getValue());
          if (splitsWin == null) {
            splitsWin = new SplitsWindow( statPanel, matchingTxn.getParentTxn(), matchingTxn.getBook(), 
                mdGUI, matchingTxn.getAccount(), true, false, 
                matchingTxn.getValue(), matchingTxn.getDescription());
            splitsWin.addComponentListener(new ComponentAdapter() {
              public void componentHidden(ComponentEvent e) {
                editCat(false);
              }
            });
          }
          // Shows the label again before the window opens, so the card does not stay in edit mode
          // while the window is used.
          editCat(false);
          splitsWin.setVisible(true);
        }
        else {
          s = StringUtils.isBlank(catLabel.getText()) ?
              matchingTxn.getOtherTxn(0).getAccount().getFullAccountName() : catLabel.getText();
          if(catAccount == null) {
            catAccount = new AccountSelector(mdGUI,
                mdGUI.getCurrentAccount().getRootAccount(),
                AcctFilter.ACTIVE_CATEGORY_CHOICE_FILTER);
            catAccount.setSelectorButtonPosition(2);
            catAccount.setTextBgColor(null);
            catAccount.setTextBorder(null);
            catAccount.setTextFont(catLabel.getFont());
            catAccount.setBackground(null);
            catAccount.setTextFgColor(editable ? editableFG : uneditableFG);
            catAccount.addEditingListener(this);
          }

          // The placeholder text is turned into an empty name so the selector starts with no
          // account.
          s = (s.equals("(" + mdGUI.getStr("table_column_category") + ")")) ? "" : s;
          catAccount.setSelectedAccountByName(s);
          SwingUtilities.invokeLater(new Runnable() {
            public void run() {
              catAccount.requestFocus();}
          });
          catPanel.add (catAccount, BorderLayout.CENTER);
        }
      } else {
        if (numSplits <= 1) {
          s = catAccount == null ?
              matchingTxn.getOtherTxn(0).getAccount().getFullAccountName() :
              catAccount.getSelectedAccount().getFullAccountName();
          tooltip += mdGUI.getStr("table_column_category") + ": " + s;
        }
        else {
          CurrencyType c = matchingTxn.getAccount().getCurrencyType();
          tooltip += "<table border='0'><tr><th>" + mdGUI.getStr("table_column_description") + "</th><th>" +
              mdGUI.getStr("table_column_category") + "</th><th>" +
              mdGUI.getStr("table_column_amount") + "</th></tr>";
          ParentTxn ptxn = (ParentTxn) matchingTxn;
          for (int i=0; i<numSplits; i++) {
            SplitTxn split = ptxn.getSplit(i);
            String sDesc = split.getDescription();
            tooltip += "<tr><td>" + sDesc + "</td><td>" + split.getAccount() + "</td><td align=right>" + c.format(split.getAmount(), dec) + "</td></tr>";
          }
          tooltip += "</table>";
        }
        tooltip += "</body></html>";
        catLabel.setForeground(editable ? editableFG : uneditableFG);
        catPanel.add(catLabel, BorderLayout.CENTER);
      }

        s = StringUtils.isBlank(s) ?
            "(" + mdGUI.getStr("table_column_category") + ")" : s;
        catLabel.setText(s);
        catLabel.setToolTipText(tooltip);
        catPanel.setPreferredSize(getFieldSize(catLabel));

      catPanel.revalidate();
      catPanel.repaint();
      return catPanel;
    }

    public int getId() { return this.id;}
    public void setId(int id) {this.id = id;}

    /**
     * Refreshes every field display and ends category editing. Deselecting discards unconfirmed
     * edits through clean; selecting while the panel holds focus moves focus to the button after
     * pending events.
     */
    public void setSelected(boolean newSelected) {
      selected = newSelected;
      editAmount();
      editCat(false);
      editDesc(false);
      editDate(false);
      setEditing(newSelected);
      if (!newSelected)
        clean(isDirty);
      else if(takeFocus)
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            button.requestFocusInWindow();
          }
        });
      this.revalidate();
      this.repaint();
    }

    /**
     * Only ending has an effect: it closes category editing. Starting is done by the individual
     * edit methods.
     */
    public void setEditing(boolean beginEditing) {
      if (!beginEditing)
        editCat(beginEditing); 
    }

    /**
     * Drops the labels, editors and selector so the edit methods rebuild them from matchingTxn,
     * throwing away inline edits that getAxn has not committed. The amount label is left as is.
     */
    private void clean(boolean isDirty) {
      if(isDirty) {
        dateLabel = null;
        dateField = null;
        descLabel = null;
        descField = null;
        catAccount =  null;
        catLabel =  null;
        editDate(false);
        editDesc(false);
        editCat(false);
        this.isDirty = false;
      }
    }

    /**
     * A 10 px stripe on the left marks the selected card, with a different colour depending on
     * whether the panel holds focus; every card gets a bottom grid line.
     */
    protected void paintComponent(Graphics g) {
      super.paintComponent(g);

      int panelHeight = this.getHeight();
      int panelWidth = this.getWidth();

      if(selected) {
        g.setColor(takeFocus ? colors.registerSelectedBG : colors.registerUnfocusedSelectedBG);
        g.fillRect(0,0,10,panelHeight -1);
      }

      g.setColor(colors.registerGrid);
      g.drawLine(0, panelHeight-1, panelWidth, panelHeight-1);
    }

    /**
     * Enter chain: button to date, or to description when the date is hidden, then description,
     * then category, then back to the button. Leaving the selector is deferred so the focus change
     * completes before the label is restored.
     */
    private void nextComponent(Object o) {
      if(!editable)
        return;
      if(o == button) {
        if(this.datePanel.isVisible())
          editDate(true);
        else
          editDesc(true);
      }
      else if(o == dateField) {
        editDesc(true);
      } 
      else if(o == descField) {
        editCat(true);
      }
      else if((catAccount != null)) {
        if(catAccount.hasEditFocus()) {
          // if we were manually called from a key stroke we need to wait
          // till focus changes
          SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
              button.requestFocusInWindow();
              editCat(false);
            }
          });
        }
      }
    }

    /**
     * Selects this card first. On editable cards, clicking the description or date label opens
     * that editor, and the category editor opens only on its own label and closes otherwise. A
     * click on the card body moves focus intent to the panel.
     */
    public void mouseClicked(MouseEvent e) {
      takeFocus = true;
      Object src = e.getSource();

      if(id != selectedTxnId)
        statPanel.setSelectedTxn(id);
      if(editable) {
        if (src == descLabel)
          editDesc(true);
        else if (src == dateLabel)
          editDate(true);
        editCat(src == catLabel);
      }
      if(src == this) {
        takeFocus(true);
        editCat(false);
      }
       else {
        this.revalidate();
        this.repaint();
      }
    }
    /**
     * Hover shows a rounded border on the field under the mouse, filled or not depending on
     * whether the card is selected.
     */
    public void mouseEntered(MouseEvent e) {
      if(editable) {
        Border theBorder = selected ? selBorder : notSelBorder;
        Object src = e.getSource();
        if(src ==  descLabel) {
          descPanel.setBorder(theBorder);
          descLabel.setForeground(colors.defaultTextForeground);
        } else if(src ==  dateLabel) {
          datePanel.setBorder(theBorder);
          dateLabel.setForeground(colors.defaultTextForeground);
        } else if(src ==  catLabel) {
          catPanel.setBorder(theBorder);
          catLabel.setForeground(colors.defaultTextForeground);
        } else if (src ==  catAccount ) {
          catAccount.setBorder(theBorder);
        }
      }
    }
    /**
     * Restores the empty border and the normal text colour when the mouse leaves a field.
     */
    public void mouseExited(MouseEvent e) {
      if(editable) {
        Object src = e.getSource();
        if(src == descLabel) {
          descPanel.setBorder(emptyBorder);
          descLabel.setForeground(editable ? editableFG : uneditableFG);
        } else if(src == dateLabel) {
          datePanel.setBorder(emptyBorder);
          dateLabel.setForeground(editable ? editableFG : uneditableFG);
        } else if(src == catLabel) {
          catPanel.setBorder(emptyBorder);
          catLabel.setForeground(editable ? editableFG : uneditableFG);
        } else if(src == catAccount) {
          catAccount.setBorder(emptyBorder);
        }
      }
    }
    /**
     * Selects the card on press, before the button's action fires on release.
     */
    public void mousePressed(MouseEvent e) {
      Object src = e.getSource(); 
      if(src ==  button) {
        setSelectedTxn(id);
      }    
    }
    public void mouseReleased(MouseEvent e) {}

    public  void  focusGained (FocusEvent e) {}     
    /**
     * Leaving the description or date editor commits it back to a label; the category selector is
     * handled through its editing listener.
     */
    public void focusLost( FocusEvent e ) {
      Object src = e.getSource();

      if (src == descField)
        editDesc(false); 
      else
        if(src == dateField)
          editDate(false);
    }

    /**
     * In an editor, Enter moves to the next field. On the button, Up and Down move the selection,
     * clamped to the first and last card (with three cards, Down on id 2 stays on 2); Alt+Enter
     * starts editing, Enter confirms this card, and Left returns focus to the register.
     */
    public void keyPressed( KeyEvent e )
    {
      int k = e.getKeyCode();
      Object src = e.getSource();
      if(src != button) {
        if(k == KeyEvent.VK_ENTER)
          nextComponent(src);
      }
      else {
        if( k == KeyEvent.VK_DOWN )
          setSelectedTxn(id < vTxns.size() -1 ? id+1 : id);
        else
          if( k == KeyEvent.VK_UP )
            setSelectedTxn(id > 0 ? id-1 : 0);
          else
            if(e.isAltDown() && k == KeyEvent.VK_ENTER) {
              nextComponent(src);
            }                
            else
              if(k == KeyEvent.VK_ENTER) {
                confirmSelection(getAxn());             
              }
              else 
                if(k == KeyEvent.VK_LEFT)
                  takeFocus(false);                
      }
    } 

    public void keyReleased( KeyEvent e ) { 
    }

    public void keyTyped( KeyEvent e ) { 
    }

    /**
     * Rounded border whose insets are inset/2 top and bottom and inset at the sides: with inset 3
     * that is 1, 3, 1, 3. It reads the enclosing card's selected flag when painting.
     */
    class RoundedBorder implements Border {
      private RoundRectangle2D outer;
      private boolean line = false;
      private int inset = 0;

      public RoundedBorder(int inset) {
        this(inset, false);
      }
      public RoundedBorder(int inset, boolean line) {
        this.line = line;
        this.inset = inset;
      }

      public Insets getBorderInsets(Component c) {
        return new Insets(inset/2, inset, inset/2,inset);
      }

      public boolean isBorderOpaque() { return false; }

      public void paintBorder(Component c, Graphics g, int x, int y,
          int width, int height) {
        Graphics2D g2d = (Graphics2D) g;
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
            RenderingHints.VALUE_ANTIALIAS_ON);
        getBorderShape(width, height, x, y);

        if (selected && !line){
          g2d.setColor(colors.defaultBackground);

          g2d.fill(outer);}
        else if (selected && line) {
          g2d.setColor(colors.defaultBackground);
          g2d.setStroke(new BasicStroke(1));
          g2d.draw(outer);}
        else {
          g2d.setColor(colors.defaultBackground);
          g2d.fill(outer);
        }
      }
      /**
       * The shape is inset 1 px from the component's origin, ignoring the x and y passed to
       * paintBorder, with arc width and height 2 * inset = 6.
       */
      private RoundRectangle2D getBorderShape(int width, int height, int x, int y) {

        outer = new RoundRectangle2D.Float(1, 1, width-2, height-2,inset*2, inset*2);
        return outer;
      }
    }


    /**
     * Only the description field completes, and only once a character is typed. The book's
     * transaction set is asked for payee matches first, passing 1 as the last argument; failing
     * that, the first address book entry whose name starts with the prefix is returned, always
     * compared case-sensitively. The address book is fetched once and cached in the panel.
     */
    @Override
    public Object[] findAutoCompletions(JTextComponent field, String prefix) {
      if(field == descField) {
        if (prefix.length() < 1)
          return null;

        Account acct = matchingTxn.getAccount();

        if (acct == null)
          return null;

        ParentTxn[] matches = acct.getBook().getTransactionSet().
            matchPayee(acct, prefix,
                caseSensitiveAutoCompletion,
                1);

        if (matches != null && matches.length > 0)
          return matches;

        if (addressBook == null)
          addressBook = acct.getBook().getAddresses();
          
        for(AddressBookEntry entry : addressBook.getAllEntries()) {
          if(entry.getName().startsWith(prefix)) {
            AddressBookEntry[] abes = new AddressBookEntry[1];
            abes[0] = entry;
            return abes;
          }
        }
      }
      return null;
    }

    /**
     * Transactions complete to their description and address entries to their name; anything else
     * falls back to its string form.
     */
    @Override
    public String getTextForObject(JTextComponent completionField, Object obj) {
      if (obj instanceof AbstractTxn)
        return ((AbstractTxn)obj).getDescription();
      if (obj instanceof AddressBookEntry) 
        return ((AddressBookEntry)obj).getName();
      if (obj instanceof String)
        return (String)obj;
      return String.valueOf(obj);
    }
  }
}
