package com.pelnovia.apps.md.view.gui.txnreg;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.pelnovia.apps.md.view.gui.AccountDetailPanel;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.PelnoviaLAF;
import com.pelnovia.apps.md.view.gui.TxnModifier;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.LineBorder;

/**
 * Base class for editors for transactions for the transaction register. Implement
 * this class to provide a complete editor for transactions shown in registers.
 * @see TxnEditField
 */

public abstract class RegTxnEditor extends javax.swing.JComponent
{
  /**
   * Shared by every text field passed to applyEditorUI, so changing its values would change the
   * margin of all of them.
   */
  private static Insets defaultMargin = new Insets(2, 1, 1, 1);

  /** The PelnoviaGUI to use */
  protected PelnoviaGUI  mdGUI;

  /** The register info to use */
  protected RegisterInfo   regInfo;

  /**
   * Field definitions, filled in by init.
   * (@see getEditorField)
   */
  protected TxnEditField[][] fields = null;

  public RegTxnEditor(PelnoviaGUI mdGUI)
  {
    super();
    this.mdGUI = mdGUI;
    // Layout is absolute: field components are placed only by setFieldAlignment, never by a layout
    // manager.
    setLayout(null);
    setOpaque(true);
    // Top and bottom lines only; updateUI later replaces this with a full one-pixel box in the
    // same colour.
    setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, mdGUI.getColors().headerBorder));
  }

  /**
   * As a focus cycle root, Tab traversal cycles among the editor's own fields instead of leaving
   * the editor.
   */
  public boolean isFocusCycleRoot() { return true; }

  /** Height of this editor (sum of all rows) */
  private int editorHeight = 10;

  /** @return the preferred size of this editor */
  public Dimension getPreferredSize() {
    // Until init runs, editorHeight is still its initial 10.
    return new Dimension(500, editorHeight);
  }

  /** @return the minimum size of this editor */
  public Dimension getMinimumSize() {
    return new Dimension(200, editorHeight);
  }

  /** @return height of the editor when displayed */
  public synchronized int getEditorHeight() { return editorHeight; }

  /**
   * Get the field at a given row and column.
   *
   * Returning null is allowed and means there is no field in that cell.
   * The same instance should be returned each time for the same cell.
   *
   * @param row       row of the field
   * @param col       column of the field
   * @return a field at the specified row and column, or null
   */
  public abstract TxnEditField getEditorField(int row, int col);

  /**
   * A cell in the editor grid, addressed the same way as getEditorField.
   */
  public class GridCoordinates {
    public int row;
    public int column;
    public GridCoordinates(int r, int c)
    {
      row = r;
      column = c;
    }
  }

  /**
   * Look for a focus holder within this Editor
   */
  public GridCoordinates getFocusedFieldCoordinates()
  {
    // Returns the first field, scanning column by column, whose component contains the focus
    // owner. Returns null when nothing has focus or focus is outside every field. Requires init to
    // have set regInfo.
    java.awt.Component comp = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    if (comp == null)
      return null;

    int rows = getNumRowsUsed();
    int cols = regInfo.getRegisterType().getNumColumns();
    for(int col = 0; col < cols; col++)
      for(int row = 0; row < rows; row++) {
        TxnEditField field = getEditorField(row, col);
        if (field == null)
          continue;
        JComponent editComp = field.getComponent();
        if (editComp == null)
          continue;
        if (editComp == comp || editComp.isAncestorOf(comp))
          return new GridCoordinates(row, col);        
      }

    return null;
  }

  /**
   * Find a FocusOwner for the given field, and set focus
   */
  public void setFocusedField(GridCoordinates fieldLoc)
  {
    // fieldLoc must not be null, although getFocusedFieldCoordinates can return null. An empty
    // cell, a missing component or a non-focusable component leaves focus where it is.
    TxnEditField field = getEditorField(fieldLoc.row, fieldLoc.column);
    if (field == null)
      return;
    JComponent comp = field.getComponent();
    if (comp == null)
      return;
    if (comp.isFocusable())
      comp.requestFocus();
  }

  /** @return the number of rows of data that are in use by the editor */
  public int getNumRowsUsed() { return 2; }

  /**
   * Resets the editor's border to the register header border color.
   */
  public final void updateUI() {
    // Final, and called by Swing on look-and-feel changes. It resets the border to a full box.
    setBorder(new LineBorder(mdGUI.getColors().headerBorder, 1));
  }

  /**
   * Initializes the editor for the given register info, creating and adding
   * the field components. Only the first call has any effect.
   */
  public synchronized void init(RegisterInfo regInfo, boolean registerMode)
  {
    // we don't allow a re-init
    if (this.regInfo != null)
      return;

    // regInfo is set before anything else, so any later init call hits the guard above and
    // returns.
    this.regInfo = regInfo;
    TxnRegisterType regType = regInfo.getRegisterType();
    
    setBackground(Color.white);

    // For example, 2 rows at a rowHeight of 22 give an editor 44 pixels high.
    editorHeight = getNumRowsUsed() * regInfo.rowHeight;
    setPreferredSize(new Dimension(500, editorHeight));
    setMinimumSize(new Dimension(200, editorHeight));

        // Every cell is queried once here. Later code both reads this array and calls
        // getEditorField again, which is why each cell must return the same instance every time.
        TxnEditField[][] tmpFields = new TxnEditField[getNumRowsUsed()][regType.getNumColumns()];

    for(int i = 0; i < tmpFields.length; i++)
      for(int j = 0; j < tmpFields[i].length; j++) {
        tmpFields[i][j] = getEditorField(i, j);
        if (tmpFields[i][j] != null) {
          if (registerMode)
            tmpFields[i][j].configureForRegister(this);
          JComponent comp = tmpFields[i][j].getComponent();
          if (comp != null)
            add(comp);
        }
      }

    // fields stays null until init finishes. requestFocus, setFieldAlignment and therefore
    // setBounds dereference it and must not run earlier.
    fields = tmpFields;

    // Applies the current preferences to the components just added.
    preferencesUpdated();
  }

  /** Return the amount currently displayed by the editor */
  public abstract long getCurrentAmount();

  /**
   * Return the currency currently displayed by the editor.
   */
  public abstract CurrencyType getCurrentCurrency();

  /**
   * Return true if the data in an edited transaction needs to be saved,
   * false otherwise
   */
  public abstract boolean dataNeedsSaving(AbstractTxn txn);

  /**
   * Store the edited data into the given transaction - called from recordTxn
   * before the change is registered with the undo manager.
   *
   * @param txn   the currently edited transaction
   * @return true if the data was saved
   */
  protected abstract boolean saveTxn(AbstractTxn txn);
  
  /**
   * set the check number on the transaction currently being edited.
   */
  public abstract void setCheckNumber(String number);
  
  /**
   * set the payee on the transaction currently being edited.
   */
  public abstract void setPayee(String payee);
  
  /**
   * set the memo transaction currently being edited.
   */
  public abstract void setMemo(String memo);

  /**
   * Record the in-editor transaction.
   *
   * @param txn       transaction to record
   * @return true if the storage was successful.
   */
  public final boolean recordTxn(AbstractTxn txn){
    return recordTxnWithModifier(txn, null);
  }
  
  /**
   * Record the in-editor transaction. If the register type affects global
   * transactions, the edits are applied to a duplicate of the parent transaction
   * and the change is registered with the undo manager.
   *
   * @param txn       transaction to record
   * @param modifier  optional transaction modifier to make any desired changes to the
   *                  transaction after the edits have been saved, but before its committed
   *                  to the register
   * @return true if the storage was successful.
   */
  public final boolean recordTxnWithModifier(AbstractTxn txn, TxnModifier modifier) {
    // This is what the register is told about: the caller's txn, or for a new parent, the item
    // returned by the undo manager.
    AbstractTxn origTxn = txn;
    TxnRegisterType registerType = regInfo.getRegisterType();
    boolean nonLocalEdit = registerType.affectsGlobalTxns();

    if (nonLocalEdit) {
      // Two copies of the parent are made. preCommitTxn keeps the pre-edit state for undo, and
      // postCommitTxn receives the edits. The live transaction is left untouched until the undo
      // manager applies the change.
      ParentTxn preCommitTxn = txn.getParentTxn().duplicate();
      // A parent whose UUID is not yet in the book is added; otherwise it is modified.
      boolean newTxn = txn.getBook().getItemForID(preCommitTxn.getUUID()) == null;
      ParentTxn postCommitTxn = txn.getParentTxn().duplicate();
      // From here txn is the matching transaction inside the copy, so saveTxn and the modifier act
      // on the copy.
      txn = TxnUtil.getCorrespondingDuplicate(postCommitTxn, txn);

      // On failure nothing has reached the undo manager, and both copies are dropped.
      if (!saveTxn(txn)) {
        return false;
      }
      // The modifier runs after saveTxn and before the change is committed.
      if (modifier != null) {
        modifier.modifyTxn(txn);
      }
      if (newTxn) {
        origTxn =
                (ParentTxn) mdGUI.getUndoManager().addItem(txn.getParentTxn());
      } else {
        mdGUI.getUndoManager().modifyItem(preCommitTxn, txn.getParentTxn());
      }
      // Remembered only for register types that show a date column.
      if (!registerType.getSuppressDateColumn() && nonLocalEdit)
        AccountDetailPanel.lastTxnDate = txn.getDateInt();
      TxnRegister reg = regInfo.getRegister();
      if (reg != null)
        reg.txnRecorded(origTxn);

      // The sound plays only for global edits, and only when the preference is "y" or unset.
      if (mdGUI.getMain().getPreferences().getSetting("beep_on_transaction_change", "y").equals("y"))
        mdGUI.getSounds().playSound("cash_register.au");
    }
    else {
      // Local edits are written straight into txn with no undo registration and no sound.
      if (!saveTxn(txn)) {
        return false;
      }
      if (modifier != null) {
        modifier.modifyTxn(txn);
      }
      TxnRegister reg = regInfo.getRegister();
      if (reg != null)
        reg.txnRecorded(txn);
    }

    return true;
  }

  /**
   * Fill out this editor from a given transaction, used when the selected transaction changes)
   * And some editors may use this is to setup the initial contents.
   */
  public abstract void loadTxn(AbstractTxn txn);

  /**
   * Queries this editor to get an array of any additional actions the
   * editor is prepared to handle.
   */
  public abstract Action[] getExtraActions();
  
  /**
   * Request focus into the txn editor.
   */
  public void requestFocus()
  {
    // Gives focus to the first usable field in row-major order, or to the editor itself if there
    // is none.
    for (int i = 0; i < fields.length; i++)
      for (int j = 0; j < fields[i].length; j++) {
        TxnEditField field = fields[i][j];
        if (field == null)
          continue;
        JComponent comp = field.getComponent();
        if (comp == null)
          continue;
        // Focusability is checked only when javaVersion is at least 100400000. Below that, any
        // non-null component is taken.
        if (PelnoviaGUI.javaVersion >= 100400000 && !comp.isFocusable())
          continue;
        comp.requestFocus();
        return;
      }
    super.requestFocus();
  }

  public void setFieldAlignment()
  {
    // Columns are laid out for the current width first, so rowRectangles is filled before it is
    // read below.
    regInfo.checkColumns(getWidth());

    // Set up the editor fields
    Rectangle rect = new Rectangle(0, 1, regInfo.rowWidth, regInfo.rowHeight-1);

    // Each row advances y by height + 1 and shrinks height by 1. With a rowHeight of 20, row 0 is
    // at y=1 with h=19 and row 1 is at y=21 with h=18.
    for(int i = 0; i < fields.length; i++) {
      for(int j = 0; j < fields[i].length; j++) {

        TxnEditField field = fields[i][j];
        if (field == null)
          continue;
        JComponent comp = field.getComponent();
        if (comp == null)
          continue;

        // Editor column j sits in register column j. Both counts come from
        // regType.getNumColumns().
        Rectangle rowRect = regInfo.rowRectangles[j];
        rect.x = rowRect.x + 1;
        // One pixel is trimmed from each side of the column.
        rect.width = rowRect.width - 2;

          comp.setBounds(rect);
          comp.invalidate();
          rect.x -= 1;
      }
      rect.y += rect.height + 1;
      rect.height -= 1;
    }
  }

  /**
   * AWT's setBounds delegates to reshape, so both overrides run. The second layout pass finds the
   * width unchanged and returns early in checkColumns.
   */
  public void setBounds(int x, int y, int w, int h)
  {
    super.setBounds(x, y, w, h);
    setFieldAlignment();
    repaint();
  }

  public void reshape(int x, int y, int w, int h)
  {
    super.reshape(x, y, w, h);
    setFieldAlignment();
    repaint();
  }

  private Rectangle focusBounds = new Rectangle(0,0,0,0);

  public void paintComponent(Graphics g)
  {
    Rectangle bounds = getBounds();
    int numRows = getNumRowsUsed();

    // The whole area is painted register1, then the second row, starting at y=rowHeight, is
    // painted register2. The second band is painted only once init has run and at least two rows
    // are used.
    g.setColor(mdGUI.getColors().register1);
    g.fillRect(0, 0, bounds.width, bounds.height);
    if (numRows > 1 && regInfo != null) {
      g.setColor(mdGUI.getColors().register2);
      g.fillRect(0, regInfo.rowHeight, bounds.width, regInfo.rowHeight);
    }

    super.paintComponent(g);

    if (regInfo != null) {
      g.setColor(Color.lightGray);
      // Separator lines are drawn at the left edge of every column except the first.
      for(int i = regInfo.rowRectangles.length-1; i > 0; i--) {
        g.drawLine(regInfo.rowRectangles[i].x, 0, regInfo.rowRectangles[i].x, bounds.height);
      }
    }
    
    drawFocus(g);
  }

  /**
   * For editors, draw no focus
   */
  private void drawFocus(Graphics g)
  {
  }

  public void preferencesUpdated()
  {
    // Does nothing before init. After init, every non-null field gets mdGUI.
    if (regInfo == null)
      return;
    TxnRegisterType regType = regInfo.getRegisterType();

    for(int r = 0; r < getNumRowsUsed(); r++)
      for(int c = 0; c < regType.getNumColumns(); c++) {
        TxnEditField field = getEditorField(r, c);
        if (field != null)
          field.preferencesUpdated(mdGUI);
      }
  }

  /**
   * labelKey serves as the label key and as the key in both the input map and the action map, so
   * reusing a key replaces the earlier action. With a null ks, the action is registered without a
   * key binding.
   */
  protected MDAction addAction(String labelKey, KeyStroke ks, int context, ActionListener listener) {
    MDAction action = new MDAction(mdGUI, labelKey, labelKey, listener) {
      public void actionPerformed(ActionEvent evt) {
        super.actionPerformed(evt);
      }
    };

    if (ks != null) {
      getInputMap(context).put(ks, labelKey);
      action.putValue(Action.ACCELERATOR_KEY, ks);
    }

    getActionMap().put(labelKey, action);
    return action;
  }

  /**
   * Needs init to have run, because the font comes from regInfo.
   */
  public void applyEditorUI(JTextField field) {
    field.setBorder(PelnoviaLAF.zeroBorder);
    field.setMargin(defaultMargin);
    field.setFont(regInfo.listFont);
  }

}
