package com.pelnovia.apps.md.view.gui.txnreg;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.MediaType;
import com.pelnovia.apps.md.view.gui.DropTargetDelegate;
import com.pelnovia.apps.md.view.gui.GenericDropTargetListener;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.RegTxnListModel;
import com.pelnovia.apps.md.view.gui.TxnWrapper;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.StringUtils;
import com.pelnovia.util.UiUtil;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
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
import java.util.UUID;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class TxnRegisterList extends JPanel implements MDScrollable,
                                                       DropTargetDelegate
{

  /**
   * This is white at 30% opacity.
   */
  private static final Color dimmedRegisterOverlay = new Color(1.0f, 1.0f, 1.0f, 0.3f);

  private JPanel emptyPanel;

  // the scroll bar for the register
  private JScrollBar  scrollbar;
  // the register
  private TxnRegister reg;
  // the renderer
  private Renderer    txnListRenderer;
  // first index to use
  private int firstIdx = 0;
  // list model
  private RegTxnListModel listModel;
  
  private Point lastMousePoint = null;
  
  private boolean showTxnInfo = false;
  
  private ListDataListener listDataListener;
  
  public boolean debug = false;

  private TxnRegisterList thisList;

  private AbstractTxn lastPointedTransaction;

  private final GenericDropTargetListener<TxnRegisterList> dropTargetListener;
  private AbstractTxn dragAwareTxn;

  public TxnRegisterList(TxnRegister register, RegTxnListModel model)
  {
    // There is no layout manager; doLayout places both children.
    super(null);
    reg = register;
    // init the scroll bar
    scrollbar = new JScrollBar(JScrollBar.VERTICAL, 0, 0, 0, 0);
    // create the renderer
    txnListRenderer = new Renderer();
    
    listModel = model;
    
    setOpaque(true);
    setBackground(Color.white);
    
    thisList = this;
    
    add(txnListRenderer, GridC.getc(0,0).wxy(1,1).fillboth());
    add(scrollbar, GridC.getc(1,0).wxy(0,1).fillboth());

    emptyPanel = new JPanel();
    emptyPanel.setLayout(new BorderLayout());
    emptyPanel.add(new JLabel("jello"));
    emptyPanel.setBackground(Color.pink);
    emptyPanel.setPreferredSize(new Dimension(500,250));
    emptyPanel.setVisible(true);
    
    // listen to the scroll bar
    scrollbar.addAdjustmentListener(new AdjustmentListener() {
      public void adjustmentValueChanged (AdjustmentEvent evt) {
        // Dragging the scrollbar sets firstIdx directly. Editors are repositioned before the
        // repaint so they track their rows.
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
    
    // Every model change only re-clamps firstIdx and the scrollbar, through positionChanged.
    listDataListener = new ListDataListener() {

      @Override
      public void contentsChanged(ListDataEvent evt) {
        positionChanged(false);
      }

      @Override
      public void intervalAdded(ListDataEvent evt) {
        positionChanged(false);                
      }

      @Override
      public void intervalRemoved(ListDataEvent evt) {
        positionChanged(false);                
      }
      
    };

    // listModel is already set, so the remove call finds nothing and the listener ends up
    // registered exactly once.
    setNewModel(listModel); // adds a listener to listModel
  }

  public void doLayout()
  {
    super.doLayout();
    // position the scrollbar at the x and y, to the right, stretched to the heigth
    Dimension d = getSize();
    Dimension scrollSz = scrollbar.getPreferredSize();
    // The scrollbar takes its preferred width at the right edge, and the renderer gets the
    // remaining width.
    scrollbar.setBounds(d.width-scrollSz.width, 0, scrollSz.width, d.height);
    // position the render bounds
    txnListRenderer.setBounds(0,0, d.width-scrollSz.width, d.height);
    reg.positionEditors();
  }
  
  public void scrollBlocks(int numBlocks) {
    // One block is one page of visible rows. positionChanged clamps the result.
    firstIdx += numBlocks * txnListRenderer.getNumVisibleRows();
    positionChanged(false);
  }
    
  public void scrollUnits(int numUnits) {
    firstIdx += numUnits;
    positionChanged(false);
  }
  
  public Component getComponent() {
    return txnListRenderer;
  }
  
  public JScrollBar getScrollBar() {
    return scrollbar;
  }

  public boolean isAtBottom()
  {
    // Because of the one-row slack, this becomes true once the last transaction is in view.
    return (firstIdx+txnListRenderer.getNumVisibleRows() >=
            listModel.getSize());
  }
  
  public boolean isAtTop() {
    return (firstIdx <= 0);
  }

  public int getFirstVisibleIndex() {
    return firstIdx;
  }

  public void setNewModel(RegTxnListModel newModel)
  {
    if (listModel != null) {
      // The listener is detached from the old model so it no longer drives this list.
      listModel.removeListDataListener(listDataListener);
    }
    listModel = newModel;
    if (newModel != null) {
      newModel.addListDataListener(listDataListener);
    }
  }

  /**
   * Returns true if the editor should be visible.
   */
  public boolean placeEditor(RegTxnEditor editor, AbstractTxn forTxn)
  {
    Rectangle editR = new Rectangle(0, 0, 0, 0);

    boolean shouldBeVisible = getEditorBounds(forTxn, editor, editR);
    if(!shouldBeVisible) {
      txnListRenderer.removeAll();    
    } else {
    
      if (!txnListRenderer.isAncestorOf(editor)) {
        txnListRenderer.add(editor);
      }
      // this allow the editor to resize and recalc
      editor.setBounds(editR);
    }
    
    // calculate the visible rows
    txnListRenderer.calcNumVisibleRows();
    // validate the components now
    txnListRenderer.validate();
    return shouldBeVisible;
  }

  /**
   * Get the bounds for a transaction -- or the place we would want to put it,
   * whether it is visible or not. If you pass in an editor we base off of its
   * size, otherwise we do it off some computations. Returns true if the txn is
   * visible and false otherwise.
   */
  public boolean getEditorBounds(AbstractTxn   txn,
                                 RegTxnEditor  editor,
                                 Rectangle      rect)
  {
    if(txn==null) { return false; }
    // determine the index of the editing transaction
    int givenTxnIndex = (listModel==null)?(-1):listModel.getTxnIndex(txn);
    // no match or not found
    if (givenTxnIndex<0) {
      return false;
    }
    // Transactions above the view are parked 300 pixels above the top. Width and height are still
    // filled in so the caller can size the editor.
    if(givenTxnIndex<firstIdx) {
      rect.x = 0;
      rect.y = -300;
      rect.width = txnListRenderer.getWidth();
      rect.height = (editor==null)?(reg.registerInfo.rowHeight * reg.getRowsPerTxn()):editor.getEditorHeight();
      return false;
    }
    // determine editor coordinates
    int rowHeight = reg.registerInfo.rowHeight * reg.getRowsPerTxn();
    givenTxnIndex -= firstIdx;
    int editorY = givenTxnIndex * rowHeight;
    // position or make "invisible"
    if (editorY <= getHeight()) {
      rect.x = 0;
      rect.y = editorY;
      rect.width = txnListRenderer.getWidth();
      rect.height = (editor==null)?(reg.registerInfo.rowHeight * reg.getRowsPerTxn()):editor.getEditorHeight();
      return true;
    }
    else {
      rect.x = 0;
      rect.y = -300;
      rect.width = txnListRenderer.getWidth();
      rect.height = (editor==null)?(reg.registerInfo.rowHeight * reg.getRowsPerTxn()):editor.getEditorHeight();
      return false;
    }
  }
  
  public AbstractTxn getTxnAtPoint(Point p)
  {
    if (p==null || firstIdx < 0) {
      return null;
    }
    AbstractTxn clickedTxn = null;

    // determine the txn index of the clicked on transaction
    int y = p.y, txnIdx = firstIdx;
    int rowHeight = reg.registerInfo.rowHeight * reg.getRowsPerTxn();
    // This walks row tops from firstIdx, and the last row whose top is above y wins. With y=95 and
    // rowHeight 40, tops 0, 40 and 80 pass, giving firstIdx+2. y=0 returns null. A point below the
    // last transaction returns the last transaction.
    for (int txnY = 0; txnY < y && txnIdx < listModel.getSize();
         txnY += rowHeight)
    {
      // get the txn at that index
      clickedTxn = (AbstractTxn) listModel.getElementAt(txnIdx++);
      // no transaction -- stop looking
      if (clickedTxn == null) {
        break;
      }
    }
    return clickedTxn;
  }
  
  public synchronized boolean selectNextNewTxn(int afterIdx)
  {
    // The search starts at afterIdx inclusive, with negative values clamped to 0. It stops at the
    // first new transaction, even when selecting it is refused.
    for(int i=Math.max(0, afterIdx); i < listModel.getSize(); i++) {
      // find the first New transaction (moving downward)
      AbstractTxn txn = listModel.getTxnAt(i);
      if (txn.isNew()) {
        // then update the editor with it
        if (reg.setSelectedTransaction(txn, true)) {
          ensureIndexIsVisible(i);
          return true;
        }
        else {
          return false;
        }
      }
    }
    // With no new transaction at or after afterIdx, the selection is cleared.
    reg.setSelectedTransaction(null);
    return false;
  }

  public synchronized void ensureIndexIsVisible(int idx) {
    this.ensureIndexIsVisible(idx, false);
  }

  private synchronized void ensureIndexIsVisible(int idx, boolean forEditing)
  {
    if (idx < 0) {
      return;
    }
    // if the index is above top, scroll up to it
    if (idx < firstIdx) {
      firstIdx = idx; // this will cause a limit to the idx
      positionChanged(false);
    }
    // if it's too far down, need to move firstIdx so it's at the bottom
    else if (idx > firstIdx + txnListRenderer.getNumVisibleRows() - 2) {
      if (forEditing) {
        // When editing, one extra row is kept below the target.
        idx++;
      }
      firstIdx = Math.max(0, Math.min(listModel.getSize() - 1, idx - txnListRenderer.getNumVisibleRows() + 1));
      positionChanged(false);
    }
  }
  
  public synchronized void scrollToBottom() {
    positionChanged(true); // this will cause firstIdx to be set correctly
  }
  
  public synchronized void scrollToTop() {
    firstIdx = 0;
    positionChanged(false);
  }
  
  public void setPosition(String position) {
    // scroll to the top or bottom if it's those
    if (position.equals("top")) {
      scrollToTop();
    }
    else if (position.equals("bottom")) {
      scrollToBottom();
    }
    else {
      // try parsing the index
      try {
        int first = Integer.parseInt(position);
        // An index is applied only if it lies inside the list and the register type restores
        // scroll positions. Unparsable text is ignored.
        if (first >= 0 && first < listModel.getSize()
           && reg.registerType.restoreScrollPosition())
        {
          firstIdx = first;
          positionChanged(false);
        }
      }
      catch (Exception e) {}
    }
  }

  void goneAway() {
    // The listener is detached so the model stops calling positionChanged on a discarded list.
    if (listModel != null) {
      listModel.removeListDataListener(listDataListener);
    }
  }

  void positionChanged(boolean scrollToEnd)
  {
    if(listModel == null) { 
      // not yet setup
      return;
    }
    // allow scrolling one row past the end
    if (scrollToEnd) {
      // Scrolling to the end leaves one blank row below the last transaction. For example, 50
      // transactions and 20 visible rows give firstIdx 31, showing rows 31 to 49 plus one empty
      // slot. A short list goes negative here and is raised to 0 below.
      firstIdx = listModel.getSize() - txnListRenderer.getNumVisibleRows()+1;
    }
    else {
      // This only ever lowers firstIdx, using the same one-row slack, so scrollUnits, scrollBlocks
      // or setPosition cannot leave the view scrolled past the end.
      firstIdx = Math.min(firstIdx, listModel.getSize() - txnListRenderer.getNumVisibleRows()+1);
    }

    if (firstIdx < 0) firstIdx = 0;
    // The extent is never larger than the list, so a list shorter than the view fills the whole
    // scrollbar track.
    int newExtent = Math.min(listModel.getSize(),
                       txnListRenderer.getNumVisibleRows());
    int newMax = listModel.getSize();

    // Changing the scrollbar model can fire the adjustment listener, which copies the value back
    // into firstIdx. So firstIdx must already be clamped before this call.
    scrollbar.setValues(firstIdx, newExtent, 0, newMax);

    reg.positionEditors();
    txnListRenderer.repaint();
  }
  
  public synchronized void sortFieldUpdated()
  { 
    // The edited transaction is remembered only if it was on screen before the sort. After
    // sorting, the view is scrolled so it stays visible.
    AbstractTxn eTxn = reg.getEditingTxn();
    if (eTxn!=null) {
      int idx = listModel.getTxnIndex(eTxn);
      if (idx < firstIdx) { 
        eTxn = null;
      }
      else if (idx > firstIdx+txnListRenderer.getNumVisibleRows()) {
        eTxn = null;
      }
    }
    boolean ascending = reg.registerType.getColumnSortAscending(reg.registerInfo.getSortColumn(),
                                                reg.registerInfo.getSortAscending());

    if (listModel != null) {
      listModel.sortTransactions(reg.registerInfo.getSortID(), ascending);
    }
    
    if (eTxn!=null) {
      int idx = (listModel==null)?(-1):listModel.getTxnIndex(eTxn);
      // A transaction no longer in the list gives -1 here. positionChanged then raises firstIdx
      // back to 0.
      if (idx < firstIdx) {
        firstIdx = idx;
      }
      else if (idx >= firstIdx+txnListRenderer.getNumVisibleRows()) {
        firstIdx = Math.max(0, idx-txnListRenderer.getNumVisibleRows()+1);
      }
    }

    positionChanged(false);
    repaint();
  }
  
  private void keyboardUpPressed()
  {
    if (listModel == null) {
      return;
    }
    reg.updateFocusIdx(reg.getTxnEditor());
    AbstractTxn[] txns = reg.getSelectedTxns();
    // sometimes our editor knows something we don't
    AbstractTxn selectedTxn = (txns!=null&&txns.length>0)?(txns[0]):reg.getEditingTxn();
    boolean editing = ((selectedTxn != null)
                       && (selectedTxn == reg.getEditingTxn()));
    if (selectedTxn != null) {
      // find the index
      int idx = listModel.getTxnIndex(selectedTxn);
      // An idx of 0 (top row) or -1 (not in list) means there is nothing above to move to.
      if ( idx > 0 && idx-1 < listModel.getSize() ) {
        AbstractTxn newTxn = listModel.getTxnAt(idx-1);
        // if these should actually be selected (not just previewed in the editor)
        if (!editing) reg.setSelectedTransaction(newTxn);
        reg.lastSelectedTxn = newTxn;


        // make the view scroll if necessary
        if (firstIdx > idx-1) firstIdx = idx-1;

        // if we are editing, this triggers that logic
        if (editing) reg.beginEditing(newTxn);

        positionChanged(false);
      }
    }
  }

  private void keyboardDownPressed()
  {
    if (listModel == null) {
      return;
    }
    reg.updateFocusIdx(reg.getTxnEditor());
    AbstractTxn[] txns = reg.getSelectedTxns();
    // sometimes our editor knows something we don't
    AbstractTxn selectedTxn = (txns!=null&&txns.length>0)?(txns[0]):reg.getEditingTxn();
    boolean editing = ((selectedTxn != null)
                       && (selectedTxn == reg.getEditingTxn()));
    if (selectedTxn != null) {
      // find the index
      int idx = listModel.getTxnIndex(selectedTxn);

      // The focus owner is captured before beginEditing, which may move focus. It is restored
      // later via invokeLater so it runs after the editor's own focus changes.
      Component fc = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
      if (idx >= 0 && idx+1 < listModel.getSize()) {
        AbstractTxn newTxn = listModel.getTxnAt(idx+1);
        // if these should actually be selected (not just previewed in the editor)
        if (!editing) reg.setSelectedTransaction(newTxn);
        reg.lastSelectedTxn = newTxn;

        // now make sure it's visible
        while (firstIdx + txnListRenderer.getNumVisibleRows() - 2 <= idx) {
          firstIdx++;
        }

        // if we are editing, this triggers that logic
        if (editing) {
          reg.beginEditing(newTxn);

          // Focus is restored only when it was inside this list but not on the list panel itself.
          if (fc!=null&&this!=fc&&isAncestorOf(fc)) {
            SwingUtilities.invokeLater(new FocusRunner(fc));
          }
        }

        // update the editors and scrollbar etc.
        positionChanged(false);
      }
    }
  }

  public void ensureTxnIsVisible(AbstractTxn txn) {
    if(listModel!=null) {
      ensureIndexIsVisible(listModel.getTxnIndex(txn), false);
    }
  }

  public AbstractTxn getNextTxnAfter(AbstractTxn txn)
  {
    if(txn==null) return null;
    if(listModel==null) return null;
    int index = listModel.getTxnIndex(txn);
    if (index<0) return null;
    index++;
    if(index >= listModel.getSize()) return null;
    return listModel.getTxnAt(index);
  }

  public int getTxnIndex(AbstractTxn txn) {
    if(listModel==null) return -1;
    return listModel.getTxnIndex(txn);
  }

  private class FocusRunner implements Runnable {

    Component comp;
    int focusIdx;
    Point focusPnt;    
    FocusRunner(Component comp) {
      this.comp = comp;
      this.focusIdx = -1;
      this.focusPnt = null;
    }
    FocusRunner(Component comp, int focusIdx) {
      this.comp = comp;
      this.focusIdx = focusIdx;
      this.focusPnt = null;
    }
    FocusRunner(Component comp, Point focusPnt) {
      this.comp = comp;
      this.focusIdx = -1;
      this.focusPnt = focusPnt;
    }

    /**
     * There are three modes: the first focusable child, the child at an index, or the child at a
     * point.
     */
    public void run()
    {
      if (comp instanceof JComponent) {
        JComponent jcomp = (JComponent) comp;

        // before Java 1.4 just focus the component itself
        if ( PelnoviaGUI.javaVersion < 100400000 )
        {
          ( (JComponent) comp ).requestFocusInWindow();
        }
        else
        if ( focusIdx == -1 && focusPnt == null ) {
          Component firstComponent = jcomp.getFocusTraversalPolicy().getFirstComponent( jcomp );
          if ( firstComponent != null ) firstComponent.requestFocusInWindow();
        } else
        if ( focusIdx != -1 && focusPnt == null ) {
          Component focusedComponent = jcomp.getComponent( focusIdx );
          if ( focusedComponent != null ) focusedComponent.requestFocusInWindow();
        } else
        if ( focusIdx == -1 && focusPnt != null ) {
          // The point is in list coordinates, so the component's y offset is subtracted.
          Component c = jcomp.getComponentAt(focusPnt.x, focusPnt.y-jcomp.getY());
          if (c!=null&&c.isFocusTraversable()&&c!=jcomp) {
            c.requestFocus();
          }

        }
      }
      else {
        comp.requestFocus();
      }
    }

  }

  private class RegMouseListener implements MouseListener, KeyListener, FocusListener, MouseMotionListener
  {
    public synchronized void keyPressed(KeyEvent evt)
    {
      switch (evt.getKeyCode()) {
        // Holding Alt shows the info overlay. Releasing any key hides it.
        case KeyEvent.VK_ALT :
          {
            showTxnInfo = true;
            txnListRenderer.repaint();
          }
          break;
      }
    }

    public synchronized void keyReleased(KeyEvent evt)
    {
      if (showTxnInfo) {
        showTxnInfo = false;
        txnListRenderer.repaint();
      }
    }

    public void keyTyped(KeyEvent evt)
    {
    }

    public void focusGained(FocusEvent evt)
    {
      txnListRenderer.repaint();
    }
    public void focusLost(FocusEvent evt)
    {
      txnListRenderer.repaint();
    }

    public void mouseMoved(MouseEvent evt)
    {
      AbstractTxn txn = getTxnAtPoint(evt.getPoint());
      lastPointedTransaction = txn;
      lastMousePoint = evt.getPoint();

      // Mouse movement also tracks the Alt state, so the overlay follows the modifier even without
      // key events.
      if (evt.isAltDown()) {
        showTxnInfo = true;
      }
      else if (showTxnInfo) {
        showTxnInfo = false;
      }
      txnListRenderer.repaint();
    }


    public void mouseDragged(MouseEvent evt)
    {
      lastMousePoint = evt.getPoint();
      if (showTxnInfo) {
        txnListRenderer.repaint();
      }
    }
    
    public void mousePressed(MouseEvent evt) {
      emptyPanel.setVisible(false);
      boolean acceleratorClick = (evt.getModifiers() & PelnoviaGUI.ACCELERATOR_MASK) != 0;
      // If we don't have focus, take it
      Component fc = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
      // Focus is taken only when it is outside both the register and the renderer, so clicking
      // into an open editor keeps its focus.
      if (fc == null || (reg != fc && !txnListRenderer.isAncestorOf(fc))) {
        thisList.requestFocus();
      }

      // get the clicked-on transaction
      AbstractTxn clickedTxn = getTxnAtPoint(evt.getPoint());
      if (clickedTxn == null) {
        return;
      }
      // if the transaction is already being edited, there is nothing to do
      if (reg.getEditingTxn() == clickedTxn) {
        return;
      }

      // if it's a popup, we display a context menu

      boolean popup = evt.isPopupTrigger();
      // On platforms other than Mac, an Alt-click or Meta-click also opens the context menu.
      popup = popup || ((!PelnoviaGUI.isMac)
                        && ((evt.getModifiers() & InputEvent.ALT_MASK) != 0
                            || (evt.getModifiers() & InputEvent.META_MASK) != 0));
      if (popup) {
        // then if the selected transactions map is empty, select it
        if (reg.selectedTxns.size() <= 0) {
          // try to set the selected transaction, if we are allowed
          if (reg.addToSelectedTransactions(clickedTxn)) {
            reg.showContextMenu(evt.getComponent(),
                                evt.getPoint());
          }
        }
        // if it's part of the selected transactions, show context menu
        else if (reg.selectedTxns.containsKey(clickedTxn)) {
          reg.showContextMenu(evt.getComponent(), evt.getPoint());
        }
        // something else is selected, select this then show context menu
        else {
          if (reg.setSelectedTransaction(clickedTxn)) {
            reg.showContextMenu(evt.getComponent(),
                                evt.getPoint());
          }
        }
      } else if (acceleratorClick) {
        if (reg.selectedTxns.containsKey(clickedTxn)) {
          reg.removeFromSelectedTransactions(clickedTxn);
        } else {
          reg.addToSelectedTransactions(clickedTxn);
        }
      } else if (evt.isShiftDown()) {
        // shift-click... selection rules here.
        if (reg.lastSelectedTxn!=null) {
          int lastIdx = listModel.getTxnIndex(reg.lastSelectedTxn);
          if (lastIdx >=0) {
            int idx = listModel.getTxnIndex(clickedTxn);
            if (idx < 0) {
              return;
            }
            // The indices are swapped so idx is the lower end. The range includes both ends and is
            // added to the existing selection. For example, an anchor of 7 and a click on 3 adds
            // rows 3 to 7.
            if ( lastIdx <= idx ) {
              int tmp = lastIdx;
              lastIdx = idx;
              idx = tmp;
            }
            ArrayList<AbstractTxn> txnsToAdd = new ArrayList<AbstractTxn>();
            while (idx <= lastIdx) {
              txnsToAdd.add((AbstractTxn) listModel.getElementAt(idx++));
            }
            reg.addToSelectedTransactions(txnsToAdd);
          }
        }
      } else {  // normal click
        // save changes once we know it's just a click on a new txn
        if (!reg.saveEditsIfDifferentFrom(clickedTxn)) {
          return;
        }

        reg.cancelEdits();
        reg.mouseClickedOnTxn(clickedTxn);

      }
      // Every other branch records this row as the anchor for shift-click and shift-arrow
      // selection.
      reg.lastSelectedTxn = clickedTxn;
      repaint();
    }
    
    public void mouseEntered(MouseEvent evt)
    {
    }

    public void mouseExited(MouseEvent evt)
    {
      lastPointedTransaction = null;
    }

    public void mouseClicked(MouseEvent evt) {
      // The click point is stored on the register before beginEditing so the editor can use it.
      // Read-only registers fire an action instead.
      if (evt.getClickCount() >= 2) {
        if (reg.isEditable()) {
          reg.focusPnt = evt.getPoint();
          AbstractTxn clickedTxn = getTxnAtPoint(evt.getPoint());
          reg.beginEditing(clickedTxn);
        } else {
          // pass the double-click on to any listeners
          ActionEvent aevt = new ActionEvent(reg,
                                                                               ActionEvent.ACTION_PERFORMED,
                                                                               "doubleclick", evt.getModifiers());
          reg.fireActionEvent(aevt);
        }
      }
    }
    
    public void mouseReleased(MouseEvent evt)
    {
    }
  }
  
  public void handleUpAction(ActionEvent evt) {
    if (listModel == null) {
      return;
    }
    AbstractTxn[] txns = reg.getSelectedTxns();
    // sometimes our editor knows something we don't
    AbstractTxn selectedTxn = (txns!=null&&txns.length>0)?(txns[0]):reg.getEditingTxn();
    int txnIdx = (selectedTxn==null)?(-1):listModel.getTxnIndex(selectedTxn);
    // With the accelerator held, or with no selected row in the list, the arrow key scrolls one
    // row instead of moving the selection.
    if (txnIdx >= 0 && (evt.getModifiers() & PelnoviaGUI.ACCELERATOR_MASK) == 0) {
      keyboardUpPressed();
    }
    else {
      scrollUnits(-1);
    }
  }
  
  public void handleDownAction(ActionEvent evt) {
    if (listModel == null) {
      return;
    }
    AbstractTxn[] txns = reg.getSelectedTxns();
    // sometimes our editor knows something we don't
    AbstractTxn selectedTxn = (txns!=null&&txns.length>0)?(txns[0]):reg.getEditingTxn();
    int txnIdx = (selectedTxn==null)?(-1):listModel.getTxnIndex(selectedTxn);
    // This applies the same rule as handleUpAction, scrolling downward.
    if (txnIdx >= 0 && (evt.getModifiers() & PelnoviaGUI.ACCELERATOR_MASK) == 0) {
      keyboardDownPressed();
    }
    else {
      scrollUnits(1);
    }
  }

  public void handleShiftUpAction()
  {
    if (listModel == null) {
      return;
    }
    if (reg.lastSelectedTxn == null) {
      return;
    }
    int lastIdx = listModel.getTxnIndex(reg.lastSelectedTxn);

    if (lastIdx <= 0) {
      return;
    }
    AbstractTxn txn = listModel.getTxnAt(lastIdx-1);
    if (txn !=null) {
      // If the row above is already selected, the move shrinks the range by deselecting the
      // current anchor. Otherwise it extends the range to that row.
      if (reg.selectedTxns.containsKey(txn)) {
        reg.removeFromSelectedTransactions(reg.lastSelectedTxn);
      }
      else {
        reg.addToSelectedTransactions(txn);
      }
      ensureIndexIsVisible(lastIdx-1);
      reg.lastSelectedTxn = txn;
      repaint();
     }
    }

  public void handleShiftDownAction() {
    if (listModel == null) {
      return;
    }
    if (reg.lastSelectedTxn == null) {
      return;
    }
    int lastIdx = listModel.getTxnIndex(reg.lastSelectedTxn);

    if (lastIdx < 0 || lastIdx+1 >= listModel.getSize()) {
      return;
    }
    AbstractTxn txn = listModel.getTxnAt(lastIdx+1);
    if (txn !=null) {
      // This applies the same shrink-or-extend rule as shift-up, moving downward.
      if (reg.selectedTxns.containsKey(txn)) {
        reg.removeFromSelectedTransactions(reg.lastSelectedTxn);
      }
      else {
        reg.addToSelectedTransactions(txn);
      }
      reg.lastSelectedTxn = txn;
      ensureIndexIsVisible(lastIdx+1);
      repaint();
     }
   }
  
  private class Renderer extends JComponent
  {
    private final Color DRAG_BG_COLOR = new Color(210,210,210);

    /**
     * The outline is dashed with 4-pixel dashes and 2-pixel gaps.
     */
    private final Stroke DASHED = new BasicStroke(1.0f, BasicStroke.CAP_BUTT,
                                             BasicStroke.JOIN_BEVEL, 2.0f, new float[]{4.0f, 2.0f}, 0.0f);
    private Rectangle bounds;
    private Rectangle renderRect;
    
    private int numVisibleRows = 0;
    
    Renderer() {
      bounds = new Rectangle(0, 0, 18, 500);
      renderRect = new Rectangle(0,0,0,0);
      
      setFocusable(true);
      
      calcNumVisibleRows();
    }
    
    public void setBounds(int x, int y, int w, int h) {
      super.setBounds(x, y, w, h);
      
      // Paint and calcNumVisibleRows read this copy of the bounds.
      bounds.x = x;
      bounds.y = y;
      bounds.width = w;
      bounds.height = h;
      
      calcNumVisibleRows();
      
      // The block increment is one row less than a page, so one row stays in view when paging; 12
      // visible rows give 11. The guard keeps the increment at 1 or more.
      if (numVisibleRows > 1) {
        scrollbar.setBlockIncrement(numVisibleRows-1);
      }
      
      positionChanged(false);
      reg.positionEditors();
    }
    
    
    public void calcNumVisibleRows() {
      int rowHeight = reg.registerInfo.rowHeight * reg.getRowsPerTxn();
      if (listModel == null) {
        numVisibleRows = 0;
        return;
      }
      // how many visible regions we want depends whether or not we are editing
      // if we are NOT editing, we want to display the # of items that fit in
      // the visible area. However, if we ARE editing, then we want to exclude
      // the rows where the editor is because we can't see them. Instead, we
      // leave a hole that is put directly "under" the editor.
      
      // suppose we can display N items in a individual manner, then if we are
      // displaying an editor, which starts at a new record, then we will cover N
      // rows and leave a hole
      int rows = bounds.height / rowHeight;
      
      // we are editing if the editor is visible
      if (getEditorBounds(reg.getEditingTxn(), reg.getTxnEditor(), new
                          Rectangle(0, 0, 0, 0))) {
        // if we are editing, we reduce by the number of rows in an editor
        // however, we keep room as the last row, because that where we'd
        // insert the next record, should we want to 
        rows -= reg.getTxnEditor().getNumRowsUsed();
        rows++; // this is the last row we'd insert a new record into
      }
      numVisibleRows = rows;
    }
    
    public int getNumVisibleRows() {
      return numVisibleRows;
    }
    
    public void paintComponent(Graphics graphics) {
      Graphics2D g = (Graphics2D) graphics; 

      TxnWrapper txnw = new TxnWrapper();

      if(reg.customDecorator!=null) {
        txnw.decorator = reg.customDecorator;
      }
      txnw.decorator.initialize(reg.mdGUI);
      txnw.isFocused = thisList.hasFocus();

      // clear the canvas
      g.setColor(getBackground());
      // The background is cleared even when there is no model, so an empty register paints blank.
      g.fillRect(0, 0, bounds.width, bounds.height);

      // antialiasing text!!!
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, UiUtil.TEXT_ANTIALIAS_HINT);

      // set up the rectangle for the first row
      renderRect.x = 0;
      renderRect.y = 0;
      renderRect.width = bounds.width;
      renderRect.height = reg.registerInfo.rowHeight * reg.getRowsPerTxn();
      
      if(listModel == null) {
        return;
      }

      // The info transaction exists only while showTxnInfo is set, that is, while Alt is held.
      AbstractTxn infoTxn = (showTxnInfo)?(getTxnAtPoint(lastMousePoint)):null;
      long infoBalance = 0;
      Rectangle infoRect = null;

      int numItems = listModel.getSize();
      int i = firstIdx;

      Shape oldClip = g.getClip();
      while (i < numItems) {
        listModel.getTxnAt(i, txnw);
        // Null entries are skipped without advancing renderRect.y, so they leave no gap.
        if(txnw.txn == null) {
          i++;
          continue;
        }
        if (infoTxn != null
            && infoTxn == txnw.txn
            && reg.registerType.supportsHighlighting()) {
          // if it's the infoTxn, ensure it's rendered LAST
          infoRect = new Rectangle(renderRect);
          infoRect.height = reg.registerInfo.rowHeight * reg.registerType.getRowsPerTxn();
          infoBalance = txnw.balance;
        }
        boolean selected = reg.selectedTxns.containsKey(txnw.txn);
        // Each row is clipped to its own rectangle, and the clip is restored after drawing, so a
        // renderer cannot paint into neighbouring rows.
        g.clipRect(renderRect.x, renderRect.y, renderRect.width, renderRect.height);
        txnw.row = i;
        txnw.isSelected = selected && reg.getEditingTxn()!=txnw.txn;

        // if it's during a drag action we may show it differently
        if (dragAwareTxn!=null && txnw.txn.equals(dragAwareTxn)) {
          reg.registerType.renderTxn(g, reg.registerInfo, renderRect, txnw,
                                     false, true, false, DRAG_BG_COLOR);
          // we draw a dotted outline rectangle over the top of the transaction
          g.setColor(Color.darkGray);
          Stroke currentStroke = g.getStroke();
          g.setStroke(DASHED);
          g.drawRect(renderRect.x, renderRect.y, renderRect.width-1, renderRect.height-1);   
          g.setStroke(currentStroke);
        }
        else {
          reg.registerType.renderTxn(g, reg.registerInfo, renderRect, txnw,
                                     false, false);
        }
        renderRect.y += renderRect.height;
        i++;
        g.setClip(oldClip);
        // if it would go off the "paint" range (the screen) then stop and return
        if (renderRect.y > bounds.height) {
          break;
        }
      }

      // While a transaction is edited, every row behind the editor is washed with the translucent
      // white overlay.
      if (reg.getEditingTxn()!=null) {
        Paint paint = g.getPaint();
        g.setPaint(dimmedRegisterOverlay);
        g.fillRect(0,0,bounds.width,bounds.height);
        g.setPaint(paint);
      }
      
      // The Alt-hover transaction is drawn last, after the dimming overlay, so it appears on top
      // and undimmed.
      if (infoRect != null) {
        txnw.balance = infoBalance;
        txnw.txn = infoTxn;
        reg.registerType.renderTxn(g, reg.registerInfo, infoRect, txnw, false, true);
      }      
    }
  }

  public boolean isAcceptableFile(File f)
  {
    String extension = StringUtils.getExtensionFromFilename(f.getName());
    MediaType givenFileMediaType = MediaType.withExtension(extension);

    // Only document and image media types are accepted for dropping.
    if (givenFileMediaType.equals(MediaType.DOCUMENT) ||
            givenFileMediaType.equals(MediaType.IMAGE)) {
      return true;
    }
    else {
      return false;
    }
  }
  
  public void droppedFile(final File attachmentFile)
  {
    // the transaction under the pointer is found here on the event thread, before the worker starts
    final AbstractTxn txn = getTxnAtPoint(lastMousePoint);
    SwingWorker swingWorker = new SwingWorker<Void,Void>() {

      @Override
      protected Void doInBackground() throws Exception {
        // attach the dropped file to the transaction under the pointer
        if (txn != null) {
          // A random tag name lets repeated drops on one transaction add attachments rather than
          // replace one.
          String tagName = "reg_attach_" + UUID.randomUUID().toString();
          txn.setAttachmentTag(tagName, attachmentFile);
          reg.mdGUI.getCurrentBook().getTransactionSet().txnModified(txn);
        }
        return null;
      }

      @Override
      protected void done() {
        dragAwareTxn = null;
      }

    };
    swingWorker.execute();
  }

  public void dragExited() {
    dragAwareTxn = null;
    repaint();
  }

  @Override
  public void dragEntered() {
    // no-op
  }

  @Override
  public void dragOver(Point point) {
    // This records the drag point for droppedFile and highlights the row under it.
    lastMousePoint = point;
    AbstractTxn txnAtPoint = getTxnAtPoint(lastMousePoint);
    dragAwareTxn = txnAtPoint;
    repaint();    
  }

}
