/*
 * Shows, under a transaction register, the downloaded transactions in its selection that are still
 * flagged new, and lets the user accept them. The constructor attaches a selection listener to the
 * parent register, builds a top label bar, an embedded match register and a bottom bar with an
 * accept button, then installs itself as the register's extra panel. On each selection change,
 * selectionUpdated rebuilds the shared matchOptions list from the account's online merger for a
 * single transaction, or hides the match list when several are selected. confirmSelection then
 * records the chosen match action, or clears the new flag on every selected transaction through
 * recordAsSuggested. MatchDecorator and MatchingTxnsModelReg both read matchOptions, so its order
 * sets the row order and the row-to-action mapping, and goneAway detaches the listener.
 */
package com.pelnovia.apps.md.view.gui.txnreg;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.PelnoviaSyncableItem;
import com.zaltaria.pelnovia.model.OnlineTxn;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.Txn;
import com.zaltaria.pelnovia.model.TxnSortOrder;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.zaltaria.pelnovia.online.OnlineTxnMerger;
import com.zaltaria.util.CustomDateFormat;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.view.gui.AccountPanel;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.MDImages;
import com.pelnovia.apps.md.view.gui.MainMenu;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.ToolbarLabel;
import com.pelnovia.apps.md.view.gui.TxnListModel;
import com.pelnovia.apps.md.view.gui.TxnWrapper;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.Platform;
import com.pelnovia.util.UiUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class OnlineTxnStatusPanel extends JPanel {
    
    /**
     * Height of the vertical strut that shares the bottom bar's first cell with the accept button,
     * so the bar is at least this many pixels tall even when the button and label are shorter.
     */
    private static final int PANEL_HEIGHT = 42;
    
    private PelnoviaGUI _mdGUI;
    private TxnRegister register;

    private MDAction acceptAction;
    private ListSelectionListener selListener;
    
    private JPanel matchRegisterPanel;
    private TxnRegister matchRegister;
    private MatchingTxnsModelReg matchModel;
    private MatchDecorator matchDecorator;
    /**
     * Actions listed in the match register, where element i is row i of matchModel; element 0 is
     * the merger's default matching action; cleared and rebuilt on every real selection change.
     */
    private ArrayList<OnlineTxnMerger.DownloadedTxnAction> matchOptions = new ArrayList<>();    
    
    /**
     * Filtered copy of the parent register's selection, holding only non-null, new transactions
     * other than the one being edited; it also serves as the previous selection when checking
     * whether anything changed.
     */
    private ArrayList<AbstractTxn> selectedTxns = new ArrayList<>();
    
    private JPanel bottomPanel;
    private JLabel bottomLabel;
    
    private JPanel topPanel;
    private JLabel topLabel;
    
    private CustomDateFormat dateFmt;
    
    /** Creates a new instance of OnlineTxnStatusPanel */
    public OnlineTxnStatusPanel(PelnoviaGUI mdGUI, TxnRegister reg) {
    	_mdGUI = mdGUI;
        register = reg;
        setOpaque(false);
        
        // update when the selection changes
        selListener = new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                selectionUpdated();
            }
        };
        // The listener stays attached until goneAway removes it; until then every selection change
        // in the parent register calls selectionUpdated.
        reg.addSelectionListener(selListener);
        // Short date format used for the original download date placed in the top label.
        dateFmt = mdGUI.getPreferences().getShortDateFormatter();
        
        // create bottom panel
        bottomPanel = new JPanel(new GridBagLayout()) {
            public void paintComponent(Graphics g) {
                super.paintComponent(g);
                _mdGUI.getImages();
                // The toolbar background image is stretched over the whole bar on every paint,
                // after the normal component painting.
                Image img = MDImages.getImage("/com/pelnovia/apps/md/view/gui/icons/bottom_toolbar_bg.png");
                g.drawImage(img, 0, 0, getWidth(), getHeight(), null);
            }           
        };
        
        bottomLabel = new JLabel(" ");
        bottomLabel.setForeground(Color.white);
        
        // top panel
         topPanel = new JPanel(new GridBagLayout()) {
            public void paintComponent(Graphics g) {
                super.paintComponent(g);
                _mdGUI.getImages();
                Image img = MDImages.getImage("/com/pelnovia/apps/md/view/gui/images/FilterBarBG.png");
                g.drawImage(img, 0, 0, getWidth(), getHeight(), null);
            }                 
        };
        // Matte border with only a top inset of 1, drawing a single gray line above the label bar.
        topPanel.setBorder(BorderFactory.createMatteBorder(1,0,0,0, Color.gray));
        // Placeholder text; selectionUpdated replaces it with setText on every real update.
        topLabel = new ToolbarLabel(mdGUI, " BLAH blah blah ");
        
        // create the accept action & button
        acceptAction = new MDAction(mdGUI, "accept_txn", null) {
            public void actionPerformed(ActionEvent evt) {
                confirmSelection();
            }
        };
        
        // create the register
        matchRegister = register.getDerivedRegister();
        matchRegister.setBackground(mdGUI.getColors().hudBG1);
        matchDecorator = new MatchDecorator();
        matchRegister.setTxnDecorator(matchDecorator);
        matchModel = new MatchingTxnsModelReg(reg.book);
        matchRegister.setTxnModel(matchModel);
        // Single selection, because the single-transaction path in confirmSelection requires
        // exactly one selected row here.
        matchRegister.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        
        matchRegisterPanel = new JPanel(new GridBagLayout());
        matchRegisterPanel.add(matchRegister, GridC.getc(0, 0).wxy(1, 1).fillboth());
        
        // reserve room for about five register rows
        matchRegisterPanel.add(Box.createVerticalStrut(register.getRegisterInfo().rowHeight*5));
        
        setLayout(new GridBagLayout());
        topPanel.add(topLabel, GridC.getc(0,0).insets(6,10,6,10).west());
        // Rows of this panel: 0 is the top label bar, 1 the match register, which alone takes
        // extra vertical space, and 2 the bottom bar.
        add(topPanel, GridC.getc(0, 0).wx(1).fillboth());
        add(matchRegisterPanel, GridC.getc(0, 1).wxy(1,1).fillboth());

        bottomPanel.add(Box.createVerticalStrut(PANEL_HEIGHT), GridC.getc(0, 0));
        // Button placed in the strut's cell, so it is centred within the fixed bar height; the
        // label takes the remaining width in column 1.
        bottomPanel.add(new JButton(acceptAction), GridC.getc(0, 0).insets(0, 10, 0, 10));
        bottomPanel.add(bottomLabel, GridC.getc(1, 0).wx(1).insets(0, 10, 0, 10).fillboth());
        add(bottomPanel, GridC.getc(0, 2).wx(1).fillboth());
        
        // install this panel as the register's extra panel
        register.setExtraPanel(this);
        
        // finish setup
        selectionUpdated();
    }
    
    /**
     * Marks down all new transactions as received
     */
    private void confirmSelection() {        
        // An empty selection beeps and changes nothing.
        if (selectedTxns == null || selectedTxns.size() <= 0) { _mdGUI.beep(); return; }
        AbstractTxn firstTxn = selectedTxns.get(0);
        TxnRegisterList list = register.getRegisterListForTxn(firstTxn);
        // Index of the first transaction taken before recording, so the selection can be advanced
        // from that position afterwards; -1 when no register list holds it.
        int firstTxnIdx = list==null ? -1 : list.getTxnIndex(firstTxn);
        // With several selected, or with the match list hidden (investment accounts, and other
        // cases where selectionUpdated hid it), every selected transaction is marked received as
        // it is.
        if (selectedTxns.size() > 1 || !matchRegisterPanel.isVisible()) {
            // if multiple items are selected, we will confirm all of the balance adjustments
            // or else some that we have selected are not showing possible matches
            recordAsSuggested();
        } else {
            // a single item is selected, have the match register do the record operation, if possible
            AbstractTxn[] txns = matchRegister.getSelectedTxns();
            // No row, or more than one row, chosen in the match register: beep and return without
            // recording or moving the selection.
            if (txns == null || txns.length != 1) {
                _mdGUI.beep();
                return;
            }
            com.zaltaria.pelnovia.model.UndoableChange change = new com.zaltaria.pelnovia.model.UndoableChange();
            matchModel.getActionForTxn(txns[0]).record(true, change);
            txns[0].getBook().getUndoManager().recordChange(change);
        }
        if (list != null && firstTxnIdx >= 0) {
            // Moves the parent register's selection to the next new transaction from the saved
            // index.
            list.selectNextNewTxn(firstTxnIdx);
        }
        // refresh for the new selection
        selectionUpdated();
        if (firstTxn != null) {
            // Only the account of the first selected transaction is notified that its downloaded
            // transactions changed.
            firstTxn.getAccount().downloadedTxnsUpdated();
        }
    }
    
    /**
     * Marks the selected txn as received as entered
     */
    private void recordAsSuggested() {
        // Builds parallel before and after lists of parent copies, one pair per selected
        // transaction; for example three selected transactions give three pairs, all passed to
        // modifyItems as one undoable edit.
        ArrayList<PelnoviaSyncableItem> originalTxns = new ArrayList<>();
        ArrayList<PelnoviaSyncableItem> modifiedTxns = new ArrayList<>();
        // Used only to reach the book; confirmSelection returns early on an empty selection, so
        // the loop sets it before it is read.
        AbstractTxn firstTxn = null;
        for (Iterator it=selectedTxns.iterator(); it.hasNext(); ) {
            AbstractTxn txn = (AbstractTxn)it.next();
            if (firstTxn==null) {
                firstTxn = txn;
            }
            ParentTxn preCommitTxn = txn.getParentTxn().duplicate();
            ParentTxn postCommitTxn = txn.getParentTxn().duplicate();
            // find the corresponding split in the new parent and mark it as no longer new
            txn = TxnUtil.getCorrespondingDuplicate(postCommitTxn, txn);
            txn.setIsNew(false);
            originalTxns.add(preCommitTxn);
            modifiedTxns.add(postCommitTxn);
        }
        
        // turn off the recalculation of balances during this operation
    	AccountBook book = firstTxn.getBook();
        // Balance recalculation is switched off for the batch, and the finally block turns it back
        // on even if modifyItems throws.
        book.setRecalcBalances(false);
        try {
            book.getUndoManager().modifyItems(originalTxns, modifiedTxns);
        } finally {
            book.setRecalcBalances(true);
        }
    }
    
    /**
     * When the selection in our parent register changes
     */
    void selectionUpdated() {
        AbstractTxn txns[] = register.getSelectedTxns();
        // True only when the old list is non-empty, has the same size as the raw selection and
        // contains all of it; a null selection counts as size 0, so the test fails before
        // Arrays.asList is reached, and a raw selection holding non-new items differs in size and
        // counts as changed.
        boolean selectionUnchanged = (selectedTxns.size() > 0) && (selectedTxns.size() == (txns==null?0:txns.length)) && selectedTxns.containsAll(Arrays.asList(txns));
        int numPreviousSelections = selectedTxns.size();

    	// find the confirm action of the enclosing account panel's menu
        MDAction confirmAction = null;
        // Walks up the ancestors to the first AccountPanel, stopping at a Window; when none is
        // found confirmAction stays null and the enable and disable steps below are skipped.
        for (Component parent = getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof AccountPanel) {
                AccountPanel acctPanel = (AccountPanel) parent;
                MainMenu menu = acctPanel.mainFrame.mainMenu;
                confirmAction = menu.confirmSelectedTxnsAction;
                // Re-set on every update, so the menu's confirm command always runs this panel's
                // accept action.
                confirmAction.setCallback(acceptAction);
                break;
            } else if (parent instanceof Window) {
                break;
            }
        }
        String bottomStr = _mdGUI.getStr("accept_oltxn_label");
        String topStr = "";
                    
        // the list of selected txns may have changed, update it if neccessary
        selectedTxns.clear();
        AbstractTxn editingTxn = register.getEditingTxn();
        for (int i=0; txns!=null && i<txns.length; i++) {
            if (txns[i] != null && txns[i] != editingTxn && txns[i].isNew()) {
                selectedTxns.add(txns[i]);
            }
        }

        // sometimes we are triggered even when there hasn't really been a selection change
        // in this case, we don't want to blow away the match register's selection
        if (selectionUnchanged && numPreviousSelections == 1 && selectedTxns.size() == 1) {
        	return;
        }

        // un-highlight old possible matches
        matchOptions.clear();
        
        // selection has change, make some changes
        switch (selectedTxns.size()) {
            case 0:
                // Nothing new selected: the menu command is disabled and the whole panel hidden.
                if (confirmAction != null) confirmAction.setEnabled(false);
                setVisible(false);
                break;

            case 1:
                final AbstractTxn visTxn;
                AbstractTxn txn = selectedTxns.get(0);
                acceptAction.setLabelString(_mdGUI.strings().accept_txn);
                // Investment accounts get no match list or top label; accepting one then goes
                // through recordAsSuggested because the match panel is hidden.
                if (txn.getAccount().getAccountType()==Account.AccountType.INVESTMENT) {
                    topPanel.setVisible(false);
                    matchRegisterPanel.setVisible(false);
                } else {
                    // The ol.orig-payee parameter holds the payee as downloaded, with the current
                    // description as fallback.
                    String origDesc = txn.getParameter("ol.orig-payee", txn.getDescription());
                    String origMemo = txn.getParameter("ol.orig-memo", txn.getDescription());
                    
                    OnlineTxnMerger merger = _mdGUI.getOnlineManager().getTxnMerger(txn.getAccount());
                    // Added first, so the merger's default matching action is always row 0.
                    matchOptions.add(merger.getMatchingAction(txn)); // the default action should come first
                    java.util.ArrayList<OnlineTxnMerger.DownloadedTxnAction> matches = new java.util.ArrayList<>();
                    OnlineTxnMerger.DownloadedTxnAction defaultMatch = null;
                    OnlineTxn onlineTxn = txn.getOriginalOnlineTxn();
                    
                    // get the possible match actions, and check to see if any of them are determinable as default
                    topStr = _mdGUI.getStr("orig_oltxn_label");
                    // Fills the localized template: the date comes from the original online
                    // transaction when there is one, otherwise from the transaction's own date.
                    topStr = StringUtils.replaceAll(topStr, "{orig_date}", dateFmt .format(onlineTxn==null ? txn.getDateInt() : onlineTxn.getDate()));
                    topStr = StringUtils.replaceAll(topStr, "{orig_desc}", origDesc);
                    topStr = StringUtils.replaceAll(topStr, "{orig_memo}", origMemo);
                    
                    // determine if there has already been a possible merge, and offer the ability to revert if so
                    String matchTypeStr = txn.getParameter("ol.match-type", "");
                    OnlineTxnMerger.TxnMatchType txnMatchType = OnlineTxnMerger.TxnMatchType.valueForString(matchTypeStr);
                    // A revert option is offered when original online data exists and either the
                    // description no longer equals the downloaded payee or the match-type
                    // parameter records a merge; for example a payee renamed after download makes
                    // revert row 1.
                    if (onlineTxn != null && (!origDesc.equals(txn.getDescription())
                            || txnMatchType == OnlineTxnMerger.TxnMatchType.POSSIBLE_MERGE || txnMatchType == OnlineTxnMerger.TxnMatchType.EXACT_MERGE)) {
                        matchOptions.add(merger.getRevertAction(onlineTxn, txn));
                    }
                    
                    merger.findMatches(onlineTxn, txn, matches);
                    // Candidate matches are sorted by DownloadedTxnAction's natural order before
                    // being appended, and the first one flagged default becomes defaultMatch.
                    Collections.sort(matches);
                    for (Iterator it=matches.iterator(); it.hasNext(); ) {
                        OnlineTxnMerger.DownloadedTxnAction match = (OnlineTxnMerger.DownloadedTxnAction)it.next();
                        matchOptions.add(match);
                        if (match.isDefault() && defaultMatch == null) {
                            defaultMatch = match;
                        }
                    }
                    
                    // get the possible similar transactions, that show similar patterns but aren't matches
                    matches.clear();
                    // Similar earlier transactions are appended after the matches in the order the
                    // merger returns them, and can only become the default if no match was one.
                    merger.findSimilarPreviousTxns(txn, matches);
                    for (Iterator it=matches.iterator(); it.hasNext(); ) {
                        OnlineTxnMerger.DownloadedTxnAction match = (OnlineTxnMerger.DownloadedTxnAction)it.next();
                        matchOptions.add(match);
                        if (match.isDefault() && defaultMatch == null) {
                            defaultMatch = match;
                        }
                    }
                    
                    // select the default if there is one, otherwise select the first match action
                    matchRegister.setTxnModel(matchModel);
                    matchModel.resetModelChanged();
                    // Without any flagged default, row 0, the merger's matching action, is
                    // selected.
                    defaultMatch = defaultMatch==null ? matchOptions.get(0) : defaultMatch;
                    matchRegisterPanel.setVisible(matchOptions.size() > 0);
                    matchRegister.setSelectedTransaction(defaultMatch.getMatchingTxn());
                    
                    // show the orig txn label
                    topPanel.setVisible(true);
                }
                
                // show confirm action
                if (confirmAction != null) confirmAction.setEnabled(true);
                setVisible(true);
                visTxn = txn;
                // The scroll is deferred to a later event so it runs after the visibility changes
                // made in this handler are processed.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() { 
                        // make sure the selected transaction is visible
                        register.ensureTxnIsVisible(visTxn);                         
                    }
                });
                
                break;
                
            default:
                // Two or more selected: the bottom label uses the multi-transaction text with a
                // count, the button reads accept-all, and the match list and top bar are hidden so
                // confirmSelection uses recordAsSuggested.
                bottomStr = _mdGUI.strings().accept_oltxns_label;
                acceptAction.setLabelString(_mdGUI.strings().accept_all_txns);
                if (confirmAction != null) confirmAction.setEnabled(true);
                matchRegisterPanel.setVisible(false);
                topPanel.setVisible(false);
                setVisible(true);
                break;
        }

        // Keystroke glyph for the label: a return-arrow symbol on Mac, otherwise a hyphen and a
        // return symbol, prefixed by the accelerator mask string.
        String ksStr = Platform.isMac() ? "\u21a9" :  "-\u21b5";
        bottomStr = StringUtils.replaceAll(bottomStr, "{keystroke}", PelnoviaGUI.ACCELERATOR_MASK_STR+ksStr);
        // The {numtxns} placeholder gets the filtered count, for example 3 when three new
        // transactions are selected.
        bottomStr = StringUtils.replaceAll(bottomStr, "{numtxns}", String.valueOf(selectedTxns.size())); 
        topLabel.setText(topStr);
        bottomLabel.setText(bottomStr);
    }

    /**
     * Draw the panel background
     */
    public void paintComponent(Graphics g) {
        // The same bottom toolbar image is stretched over the whole panel behind its children,
        // which Swing paints after this method.
        super.paintComponent(g);
        Dimension sz = getSize();
        Image img = MDImages.getImage("/com/pelnovia/apps/md/view/gui/icons/bottom_toolbar_bg.png");
        g.drawImage(img, 0, 0, sz.width, sz.height, null);  
    }   
    
    /** 
     * Clean-up when the panel is no longer used
     */
    public void goneAway() {
                
        // remove selection listener from parent register
        register.removeSelectionListener(selListener);
    }
    
    /**
     * Colours of the two chevron strokes in the balance column; the second stroke is drawn one
     * pixel to the right of the first.
     */
    private static final Color tick1c = Color.red;
    private static final Color tick2c = Color.blue;    
    
    /**
     * Paints checkmark decorator for matching transactions
     */
    class MatchDecorator extends TxnDecorator {
        public void paintBackground(TxnRegisterType regType, Graphics g, RegisterInfo info, Rectangle rect, int numRows, TxnWrapper txn) {
            Graphics2D g2 = g instanceof Graphics2D ? (Graphics2D)g : null;
            if (txn.isSelected) {
                if (g2 != null) {
                    g2.setPaint(new GradientPaint(0, rect.y,
                            txn.isFocused ? colors.selectedRowGradient1 : colors.selectedRowUFGradient1,
                            0, (float)rect.getMaxY(),
                            txn.isFocused ? colors.selectedRowGradient2 : colors.selectedRowUFGradient2));
                } else {
                    g.setColor(colors.selectedRowGradient1);
                }
                g2.fill(rect);
            } else if (numRows > 1) {
                // split rows background
                int halfH = rect.height/2;
                g.setColor(colors.hudBG1);
                g.fillRect(rect.x, rect.y, rect.width, halfH);
                g.setColor(colors.hudBG1);
                g.fillRect(rect.x, rect.y+halfH, rect.width, rect.height - halfH);
            } else {
                // normal background
                g.setColor(txn.row % 2 == 0 ? colors.hudBG1 : colors.hudBG2);
                g.fillRect(rect.x, rect.y, rect.width, rect.height);
            }
            g.setColor(Color.white);
        }
        
        /** Foreground text uses the HUD or selected color */
        public Color getForegroundColor(TxnWrapper txn) {
            if (txn.isSelected) {
                // Focused selected rows use the register's selected foreground; every other row
                // uses the HUD foreground.
                return txn.isFocused ? colors.registerSelectedFG : colors.hudFG;
            } else {
                return colors.hudFG;
            }
        }
        
        /**
         * Paints over columns with the row background to hide fields not relevant to the action:
         * for investment accounts only the last column, otherwise every column except description
         * and account, with check number, amount and date columns cleared only for similar
         * matches.
         */
        private void clearIrrelevantFields(TxnRegisterType regType, Graphics g, Graphics2D g2, RegisterInfo info, Rectangle rect, int numRows, TxnWrapper t, OnlineTxnMerger.DownloadedTxnAction action) {
            boolean isInvestment = t.txn.getAccount().getAccountType() == Account.AccountType.INVESTMENT;
            OnlineTxnMerger.TxnMatchType matchType = action.getMatchType();
            
            if (t.isSelected) {
                if (g2 != null) {
                    g2.setPaint(new GradientPaint(0, rect.y,
                            t.isFocused ? colors.selectedRowGradient1 : colors.selectedRowUFGradient1,
                            0, (float)rect.getMaxY(),
                            t.isFocused ? colors.selectedRowGradient2 : colors.selectedRowUFGradient2));
                } else {
                    g.setColor(colors.selectedRowGradient1);
                }
            } else {
                // The paint or colour chosen here is reused for each cleared column of a
                // single-row or selected row.
                g.setColor(t.row % 2 == 0 ? colors.hudBG1 : colors.hudBG2);
            }
            
            for (int i=0; i<regType.getNumColumns(); i++) {
                boolean clearRect = true;
                if (isInvestment) {
                    // just clear last column
                    clearRect = (i == regType.getNumColumns()-1);
                } else {
                    // keep description and account; checknum, amount and date are cleared only for similar matches
                    switch (regType.columnViewToModel(i)) {
                        case DESCRIPTION: clearRect = false; break;
                        case ACCOUNT: clearRect = false; break;
                        case CHECKNUM:
                        case CHECKNUM_INT: clearRect = matchType==OnlineTxnMerger.TxnMatchType.SIMILAR_MATCH; break;
                        case AMOUNT: clearRect = matchType==OnlineTxnMerger.TxnMatchType.SIMILAR_MATCH; break;
                        case DATE_THEN_AMOUNT:
                        case DATE_THEN_CHECKNUM:
                        case DATE_THEN_STATUS:
                        case DATE: clearRect = matchType==OnlineTxnMerger.TxnMatchType.SIMILAR_MATCH; break;
                    }
                }                
                if (clearRect) {
                    // Column rectangles are relative to the row, so the row's x and y are added to
                    // them.
                    Rectangle colRect = info.rowRectangles[i];
                    if (!t.isSelected && numRows > 1) {
                        // for split rows, fill each half separately
                        int halfH = rect.height/2;
                        g.setColor(colors.hudBG1);
                        g.fillRect(rect.x+colRect.x, rect.y+colRect.y, colRect.width, halfH);
                        g.setColor(colors.hudBG1);
                        g.fillRect(rect.x+colRect.x, rect.y+colRect.y+halfH, colRect.width, colRect.height - halfH);
                    } else {
                        g.fillRect(rect.x+colRect.x, rect.y+colRect.y, colRect.width, colRect.height);
                    }
                }
            }
        }
        
        public void paintForeground(TxnRegisterType regType, Graphics g, RegisterInfo info, Rectangle rect, int numRows, TxnWrapper t) {
            // The attachment is set by the model's getTxnAt(int, TxnWrapper); rows without an
            // action get no foreground.
            OnlineTxnMerger.DownloadedTxnAction action = (OnlineTxnMerger.DownloadedTxnAction)t.attachment;
            if (action == null) { return; }
            // The last column hosts the chevron and the match-type text in this register.
            final int balCol = regType.getNumColumns()-1;
            Rectangle balRect = info.rowRectangles[balCol];
            g.setColor(Color.black);
            Graphics2D g2 = g instanceof Graphics2D ? (Graphics2D)g : null;
            if (g2 != null) {
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, UiUtil.TEXT_ANTIALIAS_HINT);
            }
            // Clearing comes first so the chevron and text are drawn over the cleared area.
            clearIrrelevantFields(regType, g, g2, info, rect, numRows, t, action);

            // draw the checkmark
        	final int h = rect.height;
        	g2.setColor(tick1c);
            g2.drawLine(rect.x+balRect.x+h/2, rect.y+balRect.y, rect.x+balRect.x, rect.y+balRect.y+h/2-1);
            g2.drawLine(rect.x+balRect.x, rect.y+balRect.y+h/2-1, rect.x+balRect.x+h/2, rect.y+balRect.y+rect.height);
            g2.setColor(tick2c);
            g2.drawLine(rect.x+balRect.x+h/2+1, rect.y+balRect.y, rect.x+balRect.x+1, rect.y+balRect.y+h/2-1);
            g2.drawLine(rect.x+balRect.x+1, rect.y+balRect.y+h/2-1, rect.x+balRect.x+h/2+1, rect.y+balRect.y+rect.height);
            
        	// show the text description of the match type
    		g.setColor(getForegroundColor(t));
    		// For split rows the y of the shared balance rectangle is moved to a quarter of the
    		// row height, for example 10 for a 40 pixel row, and set back to 0 afterwards because
    		// info's rectangles are reused for other rows.
    		if (numRows > 1) {
    			balRect.y = rect.height/4;
    		}
    		regType.paintField(g, info, rect, balRect, getMatchTypeStr(action.getMatchType()), 2, g.getClip());
        	// Selected rows get a divider line along their top edge.
        	if (t.isSelected) {
        		// draw a line at the top
        		g.setColor(colors.mainDivider);
        		g.drawLine(rect.x, rect.y, rect.x + rect.width, rect.y);
        	}
    		if (numRows > 1) {
    			balRect.y = 0;
    		}
        }
    }
    
    /**
     * Maps each match type to its localized label; a type not listed keeps "?".
     */
    private final String getMatchTypeStr(OnlineTxnMerger.TxnMatchType matchType) {
		String actionStr = "?";
		switch (matchType) {
    		case NO_MATCH: actionStr= _mdGUI.getStr("match_type_orig"); break;
    		case SIMILAR_MATCH: actionStr= _mdGUI.getStr("match_type_similar"); break;
    		case POSSIBLE_MERGE: actionStr= _mdGUI.getStr("match_type_merge"); break;
    		case EXACT_MERGE: actionStr= _mdGUI.getStr("match_type_duplicate"); break;
    		case CORRECTION: actionStr= _mdGUI.getStr("match_type_correction"); break;
    		case DELETION: actionStr= _mdGUI.getStr("match_type_delete"); break;
    		case REVERT: actionStr= _mdGUI.getStr("match_type_revert"); break;
		}
		return actionStr;
    }
    
    /**
     * A transaction model for the embedded register that shows the potential transactions
     */
    class MatchingTxnsModelReg extends TxnListModel {

        public MatchingTxnsModelReg(AccountBook bk) {
            super(bk, TxnSortOrder.DATE_THEN_AMOUNT);
        }

        /**
         * Searches from the end, so when two options refer to the same transaction, for example
         * options 0 and 2, the higher index 2 is returned.
         */
        public int getTxnIndex(AbstractTxn t) {
            for (int i=matchOptions.size()-1; i>=0; i--) {
                if (matchOptions.get(i).getMatchingTxn()==t) return i;
            }
            return -1;
        }

        public AbstractTxn getTxnAt(int txnNum) {
            return matchOptions.get(txnNum).getMatchingTxn();
        }
        
        public void resetModelChanged() {
            super.refresh();
            if (getSize() > 0) {
                matchRegister.ensureTxnIsVisible(getTxnAt(0));
            }
        }

        public OnlineTxnMerger.DownloadedTxnAction getActionForTxn(AbstractTxn txn) {
            // An index of -1 makes ArrayList.get throw IndexOutOfBoundsException; confirmSelection
            // passes a row taken from the match register, so the transaction is in the list.
            return matchOptions.get(getTxnIndex(txn));
        }
        
        public void connect() { }
        
        public void disconnect() { }
        
        /**
         * Fills the wrapper with the transaction and its action as the attachment that
         * MatchDecorator.paintForeground reads.
         */
        public void getTxnAt(int txnNum, TxnWrapper txnWrapper) {
            txnWrapper.txn = matchOptions.get(txnNum).getMatchingTxn();
            txnWrapper.attachment = matchOptions.get(txnNum);
        }
        
        public boolean doesTxnMatch(Txn txn) { return false; }
        
        /**
         * Live view of matchOptions; remove is not supported, and changing the list during
         * iteration makes the ArrayList iterator throw ConcurrentModificationException.
         */
        public Iterator<AbstractTxn> iterator() {
            final Iterator<OnlineTxnMerger.DownloadedTxnAction> matchIter = matchOptions.iterator();
            return new Iterator<AbstractTxn>() {
                
                public AbstractTxn next() {
                    return matchIter.next().getMatchingTxn();
                }
                
                public boolean hasNext() {
                    return matchIter.hasNext();
                }
                
                public void remove() {
                    throw new UnsupportedOperationException();
                }
            };
        }
        
        /**
         * Enumeration over the live option list, yielding each action's matching transaction.
         */
        public Enumeration getAllTransactions() {
            final Iterator<OnlineTxnMerger.DownloadedTxnAction> matchIter = matchOptions.iterator();
            return new Enumeration() {
                
                public boolean hasMoreElements() {
                    return matchIter.hasNext();
                }
                
                public Object nextElement() {
                    return matchIter.next().getMatchingTxn();
                }
            };
        }
        
        public TxnSortOrder getSortOrder() {
            // Reports date-entered order, though the constructor passes date-then-amount to the
            // superclass.
            return TxnSortOrder.DATE_ENTERED;
        }
        
        public boolean getSortAscending() {
            return true;
        }
        
        /**
         * Row count equals the number of options, 0 right after selectionUpdated clears them.
         */
        public int getSize() {
            return matchOptions.size();
        }
        
        public Object getElementAt(int index) { return getTxnAt(index); }
        
        /**
         * Balance, sorting and ordering requests are ignored because the rows are match actions,
         * not a running account list.
         */
        public void recalcBalances() { }
        
        public boolean isInSecondaryList(AbstractTxn t) { return false; }
        
        public void setStartBalance(long startBalance, boolean isRunningBalance) {  }
        
        public void sortTransactions(int field, boolean ascending) {  }
        
        public void toggleAscending() {  }
    }
}
