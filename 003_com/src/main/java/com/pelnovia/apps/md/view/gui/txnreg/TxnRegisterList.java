package com.pelnovia.apps.md.view.gui.txnreg;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.MediaType;
import com.zaltaria.pelnovia.model.TxnSortOrder;
import com.zaltaria.util.DateUtil;
import com.pelnovia.apps.md.view.gui.AccountDetailPanel;
import com.pelnovia.apps.md.view.gui.DropTargetDelegate;
import com.pelnovia.apps.md.view.gui.GenericDropTargetListener;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.RegTxnListModel;
import com.pelnovia.apps.md.view.gui.TxnWrapper;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.TIKScrollBarUI;
import com.pelnovia.util.Platform;
import com.pelnovia.util.StringUtils;
import com.pelnovia.util.UiUtil;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.KeyboardFocusManager;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * <p>This custom component manages individual transactions within a register.
 *    Each transaction row consists of one or more rows of text.  The component
 *    will service a register and an arbitrary list of transactions.
 *           
 * <p>This code also supports the notion of multi-select rows and of single 
 *    editable rows.  It will render all rows correctly and draw editing components
 *    as needed.</p>
 */
public class TxnRegisterList extends JPanel implements MDScrollable, DropTargetDelegate {
  private static final Color dimmedRegisterOverlay = MDColors.dimmedRegisterOverlay;
  private JPanel emptyPanel;
  private JScrollBar scrollbar;
  /** the register that owns this list. */
  private TxnRegister reg;
  /** our drawing & event capture area. */
  private Renderer txnListRenderer;
  /** the index of the first transaction to be rendered. */
  private int firstIdx = 0;
  /** the model holding the transactions shown in this list */
  private RegTxnListModel listModel;
  /** the last mouse position seen by mouse move, drag and drag-over events. */
  private Point lastMousePoint = null;
  /** when in 'option' mode, we display the transaction info. */
  private boolean showTxnInfo = false;
  public boolean debug = false;
  private ListDataListener listDataListener;
  private TxnRegisterList thisList;
  private AbstractTxn lastPointedTransaction;
  /** for handling drag and drops onto individual transactions */
  private final GenericDropTargetListener<TxnRegisterList> dropTargetListener;
  /** the transaction currently under a drag, drawn highlighted */
  private AbstractTxn dragAwareTxn;
  
  public TxnRegisterList(TxnRegister register, RegTxnListModel model) {
    super(null);
    // define the register & add the scrollbar
    reg = register;

    scrollbar = new JScrollBar(JScrollBar.VERTICAL, 0,0,0,0) {
      public void updateUI() {
        setBackground(MDColors.getSingleton().defaultBackground);
      }
    };

    TIKScrollBarUI scrollBarUI = new TIKScrollBarUI(this);
    scrollbar.setUI(scrollBarUI);
    
    // now build the contents
    txnListRenderer = new Renderer();
    listModel = model; // The list's model 
        
    setOpaque(true);
    setBackground(register.mdGUI.getColors().defaultBackground);

    thisList = this;
    add(txnListRenderer, GridC.getc(0, 0).wxy(1.f, 1.f).fillboth());    
    add(scrollbar, GridC.getc(1, 0).wxy(0.f, 1.f).fillboth());
    emptyPanel = new JPanel();
    emptyPanel.setLayout(new BorderLayout());
    emptyPanel.add(new JLabel("jello"));
    emptyPanel.setBackground (Color.pink);
    emptyPanel.setPreferredSize (new Dimension (500, 250));
    emptyPanel.setVisible (true);
    
    
    scrollbar.addAdjustmentListener(new AdjustmentListener() {
      public void adjustmentValueChanged(AdjustmentEvent evt) {
        firstIdx = evt.getValue();
        reg.positionEditors();
        txnListRenderer.repaint();
      }
    });

    RegMouseListener evtListener = new RegMouseListener();
    txnListRenderer.addMouseListener(evtListener);
    txnListRenderer.addMouseMotionListener(evtListener);
    txnListRenderer.addFocusListener(evtListener);
    addFocusListener(evtListener);
    txnListRenderer.addKeyListener(evtListener);
    addKeyListener(evtListener);

    MDScrollUtil.addScrolling(this);

    setRequestFocusEnabled(true);

    dropTargetListener = new GenericDropTargetListener<TxnRegisterList>(this);
    txnListRenderer.setDropTarget(dropTargetListener.getDropTarget());

    listDataListener = new ListDataListener() {
      public void contentsChanged(ListDataEvent evt) {
        positionChanged(false);      
      }
      public void intervalAdded(ListDataEvent evt) {
        positionChanged(false);
      }
      public void intervalRemoved(ListDataEvent evt) {
        positionChanged(false);
      }
    };
    setNewModel(listModel);
  }

  public void doLayout() {
    super.doLayout();
    Dimension d = getSize();
    Dimension scrollSz = scrollbar.getPreferredSize();
    scrollbar.setBounds(d.width-scrollSz.width, 0, scrollSz.width, d.height);
    txnListRenderer.setBounds(0, 0, d.width-scrollSz.width, d.height);
    reg.positionEditors();    
  }

  public void scrollBlocks(int numBlocks) {
    firstIdx += (numBlocks * txnListRenderer.getNumVisibleRows() );
    positionChanged(false);
  }
  public void scrollUnits(int numUnits) {
    firstIdx += numUnits;
    positionChanged(false);
  }

  public Component getComponent() { return txnListRenderer; }
  public JScrollBar getScrollBar() { return scrollbar; }

  public String getLogicalPosition() {
    // With an ascending sort, the bottom of the list holds the largest dates, so it reports "max".
    // A descending sort swaps this. A list that fits entirely on screen is both at top and at
    // bottom, and reports "max".
    if ((reg.registerInfo.sortID.isAscending()?isAtBottom():isAtTop())) return "max";
    if ((reg.registerInfo.sortID.isAscending()?isAtTop():isAtBottom())) return "min";
    return null;
  }

  public boolean isAtBottom() { return (firstIdx + txnListRenderer.getNumVisibleRows()) >= listModel.getSize(); }
  public boolean isAtTop() { return (firstIdx <= 0); }
  public int getFirstVisibleIndex() { return firstIdx; }

  /** replace the list model, moving the data listener over to the new model. */
  public void setNewModel(RegTxnListModel newModel) {
    if (listModel != null) 
      listModel.removeListDataListener(listDataListener);
    listModel = newModel;
    if (newModel != null)
      newModel.addListDataListener(listDataListener);
  }

  /** every time the position of the updates changes, we must scroll accordingly. */
  void positionChanged(boolean scrollToEnd) {
    if (listModel == null) return;
    // Clamps firstIdx so the last page can be scrolled one row past the end. With 50 transactions
    // and 10 visible rows, firstIdx becomes 41, which leaves an empty row below the last
    // transaction. scrollToEnd always jumps to that position.
    if (scrollToEnd) firstIdx = listModel.getSize() - txnListRenderer.getNumVisibleRows()+1;
    else firstIdx = Math.min(firstIdx, listModel.getSize() - txnListRenderer.getNumVisibleRows()+1);
    // This is needed when the list is shorter than the visible row count. For example, 3
    // transactions and 10 rows give 3-10+1 = -6, which must become 0.
    if (firstIdx < 0) firstIdx = 0;
    // The extent never exceeds the list size, so JScrollBar gets a consistent value, extent, min
    // and max. For an empty list, all of them are 0.
    int newExtent = Math.min(listModel.getSize(), txnListRenderer.getNumVisibleRows());
    int newMax = listModel.getSize();
    // setValues fires the adjustment listener, which copies the value back into firstIdx and
    // repositions the editors. The calls below repeat that work for the case where the value did
    // not change.
    scrollbar.setValues(firstIdx, newExtent, 0, newMax);
    reg.positionEditors();
    txnListRenderer.repaint();
  }

  /** position the passed-in rectangle to contain the given transaction based on the current 
    * value of [firstIdx] and the current contents of the list model.
    * @param editor is the editor that corresponds to this text.
    * @return true if the transaction is in the visible range, false otherwise */
  public boolean getEditorBounds(AbstractTxn txn, RegTxnEditor editor, Rectangle rect) {
    if (txn == null) return false;

    int givenTxnIndex = (listModel == null ? -1 : listModel.getTxnIndex(txn));
    if (givenTxnIndex < 0) return false; // listModel is null or txn is not contained in it

    // if it isn't even visible,, just do the trivial thing
    if (givenTxnIndex < firstIdx) { 
      rect.x = 0; rect.y = -300; 
      rect.width = txnListRenderer.getWidth();
      rect.height = editor == null ? 
       (reg.registerInfo.rowHeight * reg.getRowsPerTxn()) : editor.getEditorHeight();
      return false;
    } 

    int rowHeight = reg.registerInfo.rowHeight * reg.getRowsPerTxn();

    // find the y index of this coord 
    givenTxnIndex -= firstIdx; 
    int editorY  = givenTxnIndex*rowHeight;

    // we've got the coordinate of this row, make sure it's visible
    if (editorY <= getHeight()) {
      rect.x = 0; rect.y = editorY;
      rect.width = txnListRenderer.getWidth();
      rect.height = editor == null ? 
        (reg.registerInfo.rowHeight * reg.getRowsPerTxn()) : editor.getEditorHeight();
    } else {
      rect.x = 0; rect.y = -300;
      rect.width = txnListRenderer.getWidth();
      rect.height = editor == null ? 
       (reg.registerInfo.rowHeight * reg.getRowsPerTxn()) : editor.getEditorHeight();
      return false;
    }
    return true;
  }

  /** puts the given editor in the correct place (or removes it) 
    * @return false if the component is removed, true otherwise */
  public boolean placeEditor(RegTxnEditor editor, AbstractTxn txn) {
    Rectangle editR = new Rectangle(0,0,0,0);
    boolean shouldBeVisible = getEditorBounds(txn, editor, editR);
    // Removing all children assumes the renderer holds no component other than the editor.
    if (!shouldBeVisible) txnListRenderer.removeAll();
    else {
      if (!txnListRenderer.isAncestorOf(editor)) txnListRenderer.add(editor);
      editor.setBounds(editR);
    }
    // maybe number of rows changed so now fewer are visible...
    txnListRenderer.calcNumVisibleRows();
    txnListRenderer.validate();
    return shouldBeVisible;
  }

  /** return the transaction at the passed-in point, or null 
    * if there is no transaction there. */
  public AbstractTxn getTxnAtPoint(Point p) {
    if (p == null || firstIdx < 0) return null;
    AbstractTxn clickedTxn = null;
    // our job is to calculate what this maps to in terms of the list index.
    int y = p.y;
    int txnY = 0;
    int txnIdx = firstIdx;
    // firstIdx is an index into the list and the transaction it's pointing to is also first
    int registerHeight = reg.registerInfo.rowHeight;
    int rowHeight = registerHeight * reg.getRowsPerTxn();

    // Every transaction takes the same height, so the row under the point is found by division
    // instead of by walking the rows. A row height of 20 with 2 rows per transaction, y=95 and
    // firstIdx=10 gives index 12. Negative y within the first row still maps to firstIdx, because
    // integer division truncates toward zero.
    int rowIndex = (p.y / rowHeight) + firstIdx;
    // Points below the last transaction return null.
    if (rowIndex >= 0 && rowIndex < listModel.getSize()) return listModel.getTxnAt(rowIndex);
    return null;
  }

  public synchronized boolean selectNextNewTxn(int afterIdx) {
    // Only new transactions at or after afterIdx are considered, and a negative start is treated
    // as 0. If the register refuses the first new transaction it finds, the search stops there and
    // the later ones are not tried.
    for (int i=Math.max(0, afterIdx); i<listModel.getSize(); i++) {
      AbstractTxn txn = listModel.getTxnAt(i);
      if (txn.isNew()) {
        if (reg.setSelectedTransaction(txn, true)) {
          ensureIndexIsVisible(i);
          return true;
        } else return false;
      }
    }
    // This point is reached only when no new transaction exists past afterIdx, so the selection is
    // cleared.
    reg.setSelectedTransaction(null); // unselect current
    return false;
  }

  /** scroll the register if necesary to make sure the given transaction is visible. */
  public synchronized void ensureIndexIsVisible(int idx) { ensureIndexIsVisible(idx, false); }

  private synchronized void ensureIndexIsVisible(int idx, boolean forEditing) {
    if (idx < 0) return; // ignore it
    if (idx < firstIdx) firstIdx = idx;
    else if (idx > firstIdx+txnListRenderer.getNumVisibleRows()-2) {
      if (forEditing) idx++;
      // Scrolls so that idx lands near the bottom of the view. The upper clamp to size-1 keeps
      // firstIdx inside the list even when few rows are visible.
      firstIdx = Math.max(0, Math.min(listModel.getSize()-1, idx-txnListRenderer.getNumVisibleRows()+1));
    } else return; // nothing changed
    positionChanged(false);
  }
  public synchronized void scrollToBottom() { positionChanged(true); }
  public synchronized void scrollToTop() { firstIdx = 0; positionChanged(false); }
  public synchronized void scrollToMin() {
    if (reg.registerInfo.sortID.isAscending()) scrollToTop();
    else scrollToBottom();
  }
  public synchronized void scrollToMax() {
    if (reg.registerInfo.sortID.isAscending()) scrollToBottom();
    else scrollToTop();
  }
  public synchronized void scrollToToday() {
    // first, see if anything is visible as today
    int today = DateUtil.getStrippedDateInt();
    int firstVisibleIdx = getFirstVisibleIndex();
    int lastVisibleIdx = Math.min(listModel.getSize()-1, 
                                 firstVisibleIdx+txnListRenderer.getNumVisibleRows()-1);
    for (int i=firstVisibleIdx; i<=lastVisibleIdx; i++) {
      AbstractTxn txn = listModel.getTxnAt(i);
      // If any transaction dated today is already on screen, the view is left alone.
      if (txn.getDateInt() == today) return; // it's visible!
    }

    // find the range of today's transactions, or the first one past today
    boolean ascending = reg.registerInfo.sortID.isAscending();

    int firstTodayIdx = -1;
    int lastTodayIdx = -1;
    // This scan assumes the list is sorted by date in the register's direction. It stops at the
    // end of today's run, or at the first transaction past today when today has none.
    for (int i=0; i<listModel.getSize(); i++) {
      AbstractTxn txn = listModel.getTxnAt(i);
      int txnDate = txn.getDateInt();
      if (txnDate == today) {
        if (firstTodayIdx < 0) firstTodayIdx = i;
        lastTodayIdx = i;
      } else if (firstTodayIdx >= 0) break;
      else if (ascending && txnDate > today) {
        firstTodayIdx = i; lastTodayIdx = i; break;
      } else if (!ascending && txnDate < today) {
        firstTodayIdx = i; lastTodayIdx = i; break;
      }
    }

    // Nothing is found when every transaction lies before today in sort order, and the list is
    // left where it is.
    if (firstTodayIdx < 0) return;

    // Centres today's run in the view but never scrolls past its first entry. A run at indices
    // 100..104 with 20 visible rows gives min(100, 102-10) = 92.
    firstIdx = Math.max(0, Math.min(firstTodayIdx, 
      (firstTodayIdx+lastTodayIdx)/2 - txnListRenderer.getNumVisibleRows()/2));

    positionChanged(false);
  
  }

  /** for positioning this list. */
  public void setPosition(String position) {
    // Accepts the keywords that getLogicalPosition and the scroll commands produce. Any other
    // value is read as a saved first index. That index is applied only if it is inside the list
    // and the register type restores scroll positions; text that cannot be parsed is ignored.
    if (position.equals("min")) scrollToMin();
    else if (position.equals("max")) scrollToMax();
    else if (position.equals("top")) scrollToTop();
    else if (position.equals("bottom")) scrollToBottom();
    else try {
      int first = Integer.parseInt(position);
      if (first >= 0 && first < listModel.getSize() && reg.registerType.restoreScrollPosition()) {
        firstIdx = first;
        positionChanged(false);
      }
    } catch(Exception e) {}
  }
  /** when the sort field is updated, we must both re-sort the transactions, then re-paint
    * the screen, and possibly fix the scroll position. */
  public synchronized void sortFieldUpdated() {
    AbstractTxn eTxn = reg.getEditingTxn();
    if (eTxn != null) {
      int idx = listModel.getTxnIndex(eTxn);
      // The editing transaction is tracked across the re-sort only when it was visible before.
      // That way the view follows it only in that case.
      if (idx < firstIdx || idx > firstIdx+txnListRenderer.getNumVisibleRows()) eTxn = null;
    }
    TxnSortOrder sortOrder = reg.getRegisterInfo().getSortID();
    if (listModel != null) listModel.sortTransactions(sortOrder); 
    if (eTxn != null) {
      int idx = (listModel == null ? -1 : listModel.getTxnIndex(eTxn));
      // After sorting, the list scrolls just enough to bring the editing transaction back into
      // view, either at the top or with it as the last visible row.
      if (idx < firstIdx) firstIdx = idx;
      else if (idx >= firstIdx+txnListRenderer.getNumVisibleRows()) firstIdx = 
        Math.max(0, idx - txnListRenderer.getNumVisibleRows() + 1);
    }
    positionChanged(false);
    repaint();
  }

  private void keyboardUpPressed() {
    if (listModel == null) return;

    reg.updateFocusIdx(reg.getTxnEditor());
    // select the previous transaction if there is a selected transaction
    AbstractTxn[] txns = reg.getSelectedTxns();
    AbstractTxn selectedTxn = txns != null && txns.length > 0 ? txns[0] : reg.getEditingTxn();
    boolean editing = (selectedTxn != null && selectedTxn == reg.getEditingTxn());

    if (selectedTxn != null) {
      int idx = listModel.getTxnIndex(selectedTxn);
      if (idx > 0 && idx-1 < listModel.getSize()) {
        AbstractTxn newTxn = listModel.getTxnAt(idx-1);
        if (!editing) reg.setSelectedTransaction(newTxn);
        reg.lastSelectedTxn = newTxn;
        // Scrolls up only when the new row would be above the view. Moving within the view leaves
        // firstIdx unchanged.
        if (firstIdx > idx-1) firstIdx = idx-1;
        if (editing) reg.beginEditing(newTxn);

        positionChanged(false);
      }
    }
  }

  private void keyboardDownPressed() {
    if (listModel == null) return;

    reg.updateFocusIdx(reg.getTxnEditor());
    // select the next transaction if there is a selected transaction
    AbstractTxn[] txns = reg.getSelectedTxns();
    AbstractTxn selectedTxn = txns != null && txns.length > 0 ? txns[0] : reg.getEditingTxn();
    boolean editing = (selectedTxn != null && selectedTxn == reg.getEditingTxn());

    if (selectedTxn != null) {
      int idx = listModel.getTxnIndex(selectedTxn);
      // The focus owner is captured before beginEditing changes it, so focus can be handed back to
      // the same child afterwards.
      Component fc = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
      if (idx >= 0 && idx + 1 < listModel.getSize()) {
        AbstractTxn newTxn = listModel.getTxnAt(idx+1);
        if (!editing) reg.setSelectedTransaction(newTxn);
        reg.lastSelectedTxn = newTxn;
        while((firstIdx+txnListRenderer.getNumVisibleRows()-2) <= idx) firstIdx++;
        if (editing) {
          reg.beginEditing(newTxn);
          // give focus back to the component inside this list that had it before
          if (fc != null && this != fc && isAncestorOf(fc)) 
            SwingUtilities.invokeLater(new FocusRunner(fc));
        }
        
        positionChanged(false);
      }
    }
  }

  public void handleShiftUpAction() {
    if (listModel == null) return;
    if (reg.lastSelectedTxn == null) return;
    int lastIdx = listModel.getTxnIndex(reg.lastSelectedTxn);
    if (lastIdx <= 0) return;
    AbstractTxn txn = listModel.getTxnAt(lastIdx-1);
    if (txn != null) {
      // Shift-moving back onto an already selected row shrinks the range by dropping the row being
      // left. Moving onto an unselected row extends the range.
      if (reg.selectedTxns.containsKey(txn)) {
        reg.removeFromSelectedTransactions(reg.lastSelectedTxn);
      } else reg.addToSelectedTransactions(txn);
      ensureIndexIsVisible(lastIdx-1);
      reg.lastSelectedTxn = txn;
      repaint();
    }
  }
  public void handleShiftDownAction() {
    if (listModel == null) return;
    if (reg.lastSelectedTxn == null) return;
    int lastIdx = listModel.getTxnIndex(reg.lastSelectedTxn);
    if (lastIdx < 0 || lastIdx+1 >= listModel.getSize()) return;
    AbstractTxn txn = listModel.getTxnAt(lastIdx+1);
    if (txn != null) {
      if (reg.selectedTxns.containsKey(txn)) {
        reg.removeFromSelectedTransactions(reg.lastSelectedTxn);
      } else reg.addToSelectedTransactions(txn);
      reg.lastSelectedTxn = txn;
      ensureIndexIsVisible(lastIdx+1);
      repaint();
    }
  }

  public void handleUpAction(ActionEvent evt) {
    if (listModel == null) return;
    // move the selection if a transaction is selected and no accelerator is held, otherwise scroll
    AbstractTxn[] txns = reg.getSelectedTxns();
    AbstractTxn selectedTxn = txns != null && txns.length > 0 ? txns[0] : reg.getEditingTxn();
    int txnIdx = selectedTxn == null ? -1 : listModel.getTxnIndex(selectedTxn);
    // The accelerator modifier turns the arrow key into a plain scroll. With nothing selected or
    // editing, the key also scrolls.
    if (txnIdx >= 0 && (evt.getModifiers() & PelnoviaGUI.ACCELERATOR_MASK) == 0) 
      keyboardUpPressed();
    else scrollUnits(-1);
  }

  public void handleDownAction(ActionEvent evt) {
    if (listModel == null) return;
    AbstractTxn[] txns = reg.getSelectedTxns();
    AbstractTxn selectedTxn = txns != null && txns.length > 0 ? txns[0] : reg.getEditingTxn();
    int txnIdx = selectedTxn == null ? -1 : listModel.getTxnIndex(selectedTxn);
    if (txnIdx >= 0 && (evt.getModifiers() & PelnoviaGUI.ACCELERATOR_MASK) == 0) 
      keyboardDownPressed();
    else scrollUnits(1);
  }

  /**
   * @return true if the file can be added
   */
  @Override public boolean isAcceptableFile (File f) {
    // Files are accepted only over a transaction, using the position recorded by the last
    // drag-over. Only document and image types are accepted.
    AbstractTxn txn = getTxnAtPoint(lastMousePoint);
    if (txn == null) return false;

    String extension = StringUtils.getExtensionFromFilename(f.getName());
    MediaType givenFileMediaType = MediaType.withExtension(extension);
    return givenFileMediaType.equals(MediaType.DOCUMENT) || givenFileMediaType.equals(MediaType.IMAGE);
  }

  /**
   * Add the files as attachments to the transaction under the drop point,
   * or import them if there is no transaction there
   * @param attachmentFiles a List of Files to add
   */
  @Override public void droppedFiles (final List<File> attachmentFiles) {
    final AbstractTxn txn = getTxnAtPoint(lastMousePoint);
    // Drops outside any transaction are imported instead, into the register account of the
    // enclosing panel. That account may be null.
    if(txn == null) {
      reg.mdGUI.importFiles(attachmentFiles, getContextRegisterAccount());
      return;
    }

    new SwingWorker<Void, Void>() {

      @Override protected Void doInBackground() throws Exception {
        for(File attachmentFile : attachmentFiles) {
          // Each file gets a random tag key, so several attachments on one transaction never
          // overwrite each other.
          txn.setAttachmentTag("reg_attach_" + UUID.randomUUID().toString(), attachmentFile);
        }
        reg.mdGUI.getCurrentBook().getTransactionSet().txnModified(txn);
        return null;
      }

      @Override protected void done() {
        // Clears the drag highlight once the attachments are stored. done() runs on the event
        // thread.
        dragAwareTxn = null;
      }
    }.execute();
  }

  /**
   * Walk the list of ancestors for an AccountDetailPanel
   * @return the Account for the panel
   */
  private Account getContextRegisterAccount() {
    for (Container comp = this; comp != null; comp = comp.getParent()) {
      if (comp instanceof AccountDetailPanel) {
        Account account = ((AccountDetailPanel) comp).getAccount();
        // Only a register account is returned. An enclosing panel for another kind of account does
        // not end the search, and the walk continues up the parents.
        if (account.isRegisterAccount()) return account;
      }
    }
    return null;
  }

  @Override public void dragEntered() {}
  @Override public void dragExited() {
    dragAwareTxn = null;
    repaint();
  }
  @Override public void dragOver (Point location) {
    lastMousePoint = location;
    AbstractTxn txnAtPoint = getTxnAtPoint(lastMousePoint);
    dragAwareTxn = txnAtPoint;
    repaint();
  }

  // event handling methods
  private class RegMouseListener implements MouseListener, KeyListener, FocusListener, MouseMotionListener {
    
    public synchronized void keyPressed(KeyEvent evt) {
      switch(evt.getKeyCode()) {
        case KeyEvent.VK_ALT: 
          showTxnInfo = true; 
          txnListRenderer.repaint();
          break;
        default:
          break;
      }
    }
    
    public synchronized void keyReleased(KeyEvent evt) { 
      if (showTxnInfo) {
        showTxnInfo = false;
        txnListRenderer.repaint();
      }
    }
    
    public void keyTyped(KeyEvent evt) {
          
    }
    
    public void focusGained(FocusEvent evt) {
      txnListRenderer.repaint();
    }
    
    public void focusLost(FocusEvent evt) {
      txnListRenderer.repaint();
    }
    
    public void mouseMoved(MouseEvent evt) {
      AbstractTxn txn = getTxnAtPoint(evt.getPoint());
      lastPointedTransaction = txn;
      lastMousePoint = evt.getPoint();
      // Holding the Alt key while moving shows the info overlay for the transaction under the
      // pointer. Releasing any key in keyReleased hides it.
      if (evt.isAltDown()) showTxnInfo = true;
      else if (showTxnInfo) showTxnInfo = false;
      txnListRenderer.repaint();
    }
    
    public void mouseDragged(MouseEvent evt) { 
      lastMousePoint = evt.getPoint();
      if (showTxnInfo) txnListRenderer.repaint();
    }
    
    public void mousePressed(MouseEvent evt) {
      emptyPanel.setVisible (false);
      boolean acceleratorClick = ((evt.getModifiers() & PelnoviaGUI.ACCELERATOR_MASK) != 0);
      Component fc = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
      // Focus already inside the register or in an editor within the list is left as it is.
      // Otherwise, clicks would steal focus from an open editor.
      if (fc != null && ((reg == fc) || txnListRenderer.isAncestorOf(fc))) {
        ; // focus is OK
      } else { 
        // need to request focus
        thisList.requestFocus();
      }
    
      AbstractTxn clickedTxn = getTxnAtPoint(evt.getPoint());
      if (clickedTxn == null) return;
      // don't select the currently edited txn somehow...
      if (reg.getEditingTxn() == clickedTxn) return;
        
      boolean popup = evt.isPopupTrigger();
      // Outside the Mac, a middle or right button press also counts as a popup trigger, since
      // isPopupTrigger may only report it on release.
      popup = popup || (!Platform.isMac() && ( 
        ((evt.getModifiers() & InputEvent.BUTTON2_MASK) != 0) || 
        ((evt.getModifiers() & InputEvent.BUTTON3_MASK) != 0) ));
            
    
      if (popup) { // pop up Edit menu
        // A right-click on an unselected row replaces the selection before the menu opens. A click
        // on a selected row keeps a multi-selection. The menu is shown only if the selection
        // change succeeds.
        if (reg.selectedTxns.size()>0) {
          if (reg.selectedTxns.containsKey(clickedTxn)) {
            reg.showContextMenu(evt.getComponent(), evt.getPoint());
          } else if (reg.setSelectedTransaction(clickedTxn)) {
            reg.showContextMenu(evt.getComponent(), evt.getPoint());
          }
        } else {
          if (reg.addToSelectedTransactions(clickedTxn)) {
            reg.showContextMenu(evt.getComponent(), evt.getPoint());
          }
        }
      } else if (acceleratorClick) { 
        if (reg.selectedTxns.containsKey(clickedTxn)) {
          reg.removeFromSelectedTransactions(clickedTxn);
        } else reg.addToSelectedTransactions(clickedTxn);
      } else if (evt.isShiftDown()) {
        // we must add a group of transactions, from the last to this given point
        if (reg.lastSelectedTxn == null) 
          ; // nothing to do
        else {
          int lastIdx = listModel.getTxnIndex(reg.lastSelectedTxn);
          if (lastIdx >= 0) {
            int idx = listModel.getTxnIndex(clickedTxn);
            if (idx < 0) return;
            // The two indices are swapped so that idx is the lower one. The range between the last
            // selected row and the clicked row is then added, both ends included.
            if (lastIdx <= idx) { int tmp = lastIdx; lastIdx = idx; idx = tmp; }
            ArrayList<AbstractTxn> txnsToAdd = new ArrayList<AbstractTxn>();
            while(idx <= lastIdx) txnsToAdd.add((AbstractTxn) listModel.getElementAt(idx++));
            reg.addToSelectedTransactions(txnsToAdd);
          }
        }
      } else {
        // A plain click first tries to save the open edit. If the save is refused, the click is
        // dropped and the editor stays.
        if (!reg.saveEditsIfDifferentFrom(clickedTxn)) return;
        // ok we can process this click
        reg.cancelEdits();
        reg.mouseClickedOnTxn(clickedTxn);
      }
      // Records the anchor for later shift-clicks and shift-arrows, even after a popup or an
      // accelerator click.
      reg.lastSelectedTxn = clickedTxn;
      repaint(); // so selection is rendered
    }
        
    public void mouseClicked(MouseEvent evt) { 
      // clicks are handled in mousePressed and mouseReleased
    }
    
    public void mouseEntered(MouseEvent evt) { }
    
    public void mouseExited(MouseEvent evt) {
      lastPointedTransaction = null;
      if (showTxnInfo) {
        showTxnInfo = false;
        txnListRenderer.repaint();
      }
    }
    
    public void mouseReleased(MouseEvent evt) { 
      AbstractTxn clickedTxn = getTxnAtPoint(evt.getPoint());
    
      // double click
      if (evt.getClickCount() >= 2) {
        if (reg.isEditable()) {
          reg.focusPnt = evt.getPoint();
          reg.beginEditing(clickedTxn);
        } else {
          // pass the double click on to the register's action listeners
          ActionEvent aevt = new ActionEvent(reg, ActionEvent.ACTION_PERFORMED, 
                                             "doubleclick", evt.getModifiers());
          reg.fireActionEvent(aevt);
        }
      }
    }  
  }
    
  /** for rendering the transaction list. */
  private class Renderer extends JComponent {
    private final Color DRAG_BG_COLOR = reg.mdGUI.getColors().registerUnfocusedSelectedBG;
    private final Stroke DASHED = new BasicStroke(1.f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 2.f, new float[] {4.f, 2.f}, 0.f);
    
    private Rectangle bounds, renderRect;
    private int numVisibleRows = 0;

    Renderer() {
      bounds = new Rectangle(0,0,18,500);
      renderRect = new Rectangle(0,0,0,0);
      setFocusable(true);
      calcNumVisibleRows();
    }
    
    public void setBounds(int x, int y, int w, int h) {
      super.setBounds(x,y,w,h);
      bounds.x = x;
      bounds.y = y;
      bounds.width = w;
      bounds.height = h;
      calcNumVisibleRows();
      // The block increment leaves one row of overlap between pages. With a single visible row,
      // the previous increment is kept.
      if (numVisibleRows > 1) scrollbar.setBlockIncrement(numVisibleRows-1);
      positionChanged(false);
      reg.positionEditors();   
    }

    public void calcNumVisibleRows() {
      int rowHeight = reg.registerInfo.rowHeight * reg.getRowsPerTxn();
      if (listModel == null) { numVisibleRows = 0; return; }

      // When an editor is showing, its rows take the place of ordinary rows, and one row is given
      // back for the transaction row the editor covers. For example, 500 pixels at 20 per row is
      // 25 rows; an editor using 3 rows leaves 23.
      int rows = bounds.height / rowHeight;
      if (getEditorBounds(reg.getEditingTxn(), reg.getTxnEditor(),
                          new Rectangle(0,0,0,0))) {
        // if an edit component is rendered, we must reserve part of the 
        // square for the edit box.  we might need several extra rows
        // for this, just depending on the height of this component.
        rows-=reg.getTxnEditor().getNumRowsUsed();
        rows++;
      }
      numVisibleRows = rows;
    }


    public int getNumVisibleRows() { return numVisibleRows; }

    public void paintComponent(Graphics g1) {
      Graphics2D g = (Graphics2D)g1;

      TxnWrapper txnw = new TxnWrapper();
      if (reg.customDecorator != null) txnw.decorator = reg.customDecorator;
      txnw.decorator.initialize(reg.mdGUI);
      txnw.isFocused = thisList.hasFocus();

      g.setColor(reg.mdGUI.getColors().defaultBackground);
      g.fillRect(0,0,bounds.width,bounds.height);
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                         UiUtil.TEXT_ANTIALIAS_HINT);

      // renderRect is the thing that moves down the y axis
      renderRect.x = 0; renderRect.y = 0; renderRect.width = bounds.width;
      renderRect.height = reg.registerInfo.rowHeight * reg.getRowsPerTxn();
      if (listModel == null) return;
      AbstractTxn infoTxn = showTxnInfo ? getTxnAtPoint(lastMousePoint) : null;
      long infoBalance = 0;
      Rectangle infoRect = null;
      int numItems = listModel.getSize();
      for (int i=firstIdx; i<numItems; i++) {
        listModel.getTxnAt(i, txnw);
        // Model slots with no transaction are skipped without advancing renderRect, so they take
        // no space.
        if (txnw.txn == null) continue;
        if (infoTxn != null && infoTxn == txnw.txn && reg.registerType.supportsHighlighting()) {
          infoRect = new Rectangle(renderRect);
          infoRect.height = reg.registerInfo.rowHeight * reg.registerType.getRowsPerTxn();
          infoBalance = txnw.balance;
        }
        boolean selected = reg.selectedTxns.containsKey(txnw.txn);

        // clip the graphics to the render rect so it doesn't spill over
        Shape oldClip = g.getClip();
        // The clip is narrowed to one transaction and restored after each row, so text from one
        // row never draws over the next.
        g.clipRect(renderRect.x, renderRect.y, renderRect.width, renderRect.height);

        txnw.row = i;
        // The row being edited is drawn unselected, since its editor covers it.
        txnw.isSelected = selected && reg.getEditingTxn() != txnw.txn;

        if (dragAwareTxn != null && txnw.txn.equals(dragAwareTxn)) {
          reg.registerType.renderTxn(g, reg.registerInfo, renderRect, txnw, false, true, false, DRAG_BG_COLOR);
          {
            g.setColor(Color.darkGray);

            Stroke currentStroke = g.getStroke();
            g.setStroke(DASHED);
            g.drawRect(renderRect.x, renderRect.y, renderRect.width - 1, renderRect.height - 1);
            g.setStroke(currentStroke);
          }
        } else {
          reg.registerType.renderTxn(g, reg.registerInfo, renderRect, txnw, false, false);
        }
        renderRect.y += renderRect.height;

        g.setClip(oldClip);

        // Drawing stops once the next row would start below the visible area. Rows that are only
        // partly visible are still drawn.
        if (renderRect.y > bounds.height) break;   
      }
      
      // if we're editing, then splay over the dimmed region
      if (reg.getEditingTxn() != null) {
        Paint paint = g.getPaint();
        g.setPaint(dimmedRegisterOverlay);
        g.fillRect(0, 0 ,bounds.width, bounds.height);
        g.setPaint(paint);
      }
        // splay over the box
      if (infoRect != null) {
        txnw.balance = infoBalance;
        txnw.txn = infoTxn;
        reg.registerType.renderTxn(g, reg.registerInfo, infoRect, txnw, false, true);
      }
    }  // end paint method
  } // end Renderer class

  /**
   * If necessary, ensures the transaction is visible in the register
   * @param txn a transaction to scroll to if necessary 
   */
  public void ensureTxnIsVisible(AbstractTxn txn) {
    if(listModel != null) {
      ensureIndexIsVisible(listModel.getTxnIndex(txn));
    }
  }

  /**
   * Get the transaction in the register list after the given transaction
   * @param txn a transaction whose 'next' should be returned
   * @return the next transaction in the register or null if there is none
   */
  public AbstractTxn getNextTxnAfter(AbstractTxn txn) {
    if(txn == null) {
      return null;
    }
    if (listModel == null) return null;

    int index = listModel.getTxnIndex(txn);
    if(index < 0) {
      return null;
    }

    index++;
    if(index >= listModel.getSize()) {
      return null;
    }

    return listModel.getTxnAt(index);
  }

  /**
   * Get the index of the transaction in the list model
   * @param txn a transaction to search for in the list
   * @return an index or -1 if no such transaction
   */
  public int getTxnIndex(AbstractTxn txn) {
    if (listModel == null) {
      return -1;
    } else {
      return listModel.getTxnIndex(txn);
    }
  }

  /**
   * Detaches from the model so that a discarded list no longer receives model events.
   */
  void goneAway() {
    if(listModel != null) {
      listModel.removeListDataListener(listDataListener);
    }
  }

  /* a special runnable for requesting focus on a 
    * component.
    * Instantiate with a component, a component and the index of
    * the child to focus, or a component and a point inside it. */
  private class FocusRunner implements Runnable {
    Component comp;
    int focusIdx;
    Point focusPnt;
    FocusRunner(Component comp) { this.comp = comp; focusIdx=-1; focusPnt=null; }
    FocusRunner(Component comp, int focusIdx) { 
      this.comp = comp; this.focusIdx=focusIdx; focusPnt=null; 
    }
    FocusRunner(Component comp, Point focusPnt) { 
      this.comp = comp; focusIdx=-1;
      this.focusPnt = focusPnt;
    }
    public void run() {
      if (comp instanceof JComponent) { 
        JComponent jcomp = (JComponent)comp;
        // The version number is compared as a single encoded integer. Older versions fall back to
        // focusing the component itself.
        if (PelnoviaGUI.javaVersion >= 100400000) {
          if (focusIdx == -1 && focusPnt == null) {
            Component firstComponent = jcomp.getFocusTraversalPolicy().getFirstComponent(jcomp);
            if (firstComponent != null) firstComponent.requestFocusInWindow();
          } else if (focusIdx != -1 && focusPnt == null) {
            Component focusedComponent = jcomp.getComponent(focusIdx);
            if (focusedComponent != null) focusedComponent.requestFocusInWindow();
          } else if (focusIdx == -1 && focusPnt != null) {
            // The point is shifted by the component's own y offset before hit-testing among its
            // children.
            Component c = jcomp.getComponentAt(focusPnt.x, focusPnt.y - jcomp.getY());
            if (c != null && c.isFocusTraversable() && c != jcomp) c.requestFocus();
          }
        } else {
          ((JComponent)comp).requestFocusInWindow();
        }
      } else comp.requestFocus(); 
    }
  }
}
