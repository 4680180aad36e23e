package com.pelnovia.apps.md.view.gui.txnreg;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.ParentTxn;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.pelnovia.apps.md.view.gui.AccountDetailPanel;
import com.pelnovia.apps.md.view.gui.CheckNumbersEditor;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.MDColors;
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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.border.LineBorder;

/**
 * Provides the component that is used to enter transactions in the Transaction
 * Registers.
 */
public abstract class RegTxnEditor extends JComponent {

  /**
   * Shared by every editor's text fields through applyEditorUI, so changing it changes all
   * registers at once.
   */
  private static Insets defaultMargin = new Insets(2, 1, 1, 1);

  protected PelnoviaGUI mdGUI;
  protected RegisterInfo regInfo;
  protected TxnEditField[][] fields = null;
  private int editorHeight = 10;

  public RegTxnEditor(PelnoviaGUI mdGUI) {
    this.mdGUI = mdGUI;
    // Null layout: setFieldAlignment places every child by hand from the register's column
    // rectangles, so nothing else positions them.
    setLayout(null);
    setOpaque(true);
    setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, mdGUI.getColors().headerBorder));
  }

  /* (non-Javadoc)
   * @see java.awt.Component#isFocusCycleRoot()
   */
  public boolean isFocusCycleRoot() {
    // Being a focus cycle root keeps Tab traversal within this editor's fields, so it does not
    // leave into the register.
    return true;
  }

  public Dimension getPreferredSize() {
    return new Dimension(500, editorHeight);
  }

  public Dimension getMinimumSize() {
    return new Dimension(200, editorHeight);
  }

  /**
   * Synchronized with init, which rewrites editorHeight from the row count and row height.
   */
  public synchronized int getEditorHeight() {
    return editorHeight;
  }

  public abstract TxnEditField getEditorField(int row, int col);

  public class GridCoordinates {
    public int row;
    public int column;

    public GridCoordinates(int r, int c) {
      row = r;
      column = c;
    }
  }

  /**
   * Popup spec for check numbers that adds an "edit list" option
   * to the popup list.
   */
  protected class CheckNumPopupSpec extends PopupEntrySpec {

    private List<String> cachedChecknums = null;
    private Account account;

    protected CheckNumPopupSpec(PelnoviaGUI mdGUI, Account a) {
      super(mdGUI);
      account = a;
    }

    public Account getAccount() {
      return account;
    }

    public void setAccount(Account a) {
      account = a;
      cachedChecknums = null;
    }

    /**
     * Each call builds a new list: the cached check-number tags followed by an "edit list" action.
     * After that action, the cache is cleared so the next popup reloads the edited list.
     */
    public Iterator getPopupElements(TxnTextField field) {
      JTextField textField = field.getTextField();
      textField.getText().trim().toLowerCase();
      List<Object> elements = new ArrayList<>(getCheckNumTags());
      elements.add(MDAction.make(mdGUI.strings().edit_list).callback(e -> {
        CheckNumbersEditor.editCheckNumbers(mdGUI, account);
        cachedChecknums = null;
      }));
      return elements.iterator();
    }

    public void entryWasSelected(TxnTextField field, Object entry) {
      if (account == null) {
        return;
      }
      // A tag starting with "<" is turned into the account's next check number, except in
      // scheduling mode, where the tag text itself is kept.
      if (entry instanceof String &&
          !regInfo.getRegisterType().isInSchedulingMode() &&
          entry != null && ((String) entry).startsWith("<")) {
        String nextCheckStr = String.valueOf(account.getNextCheckNumber());
        field.setText(nextCheckStr);
        field.hidePopup();
        super.entryWasSelected(field, nextCheckStr);
      } else {
        super.entryWasSelected(field, entry);
      }
    }

    /**
     * Loaded once per account and reused until setAccount or the edit-list action clears it.
     */
    public List<String> getCheckNumTags() {
      List<String> tags = cachedChecknums;
      if (tags == null) {
        tags = mdGUI.getResources().getCheckNumberList(account);
        cachedChecknums = tags;
      }
      return tags;
    }

  }

  /**
   * Columns are scanned in the outer loop, so the search goes column by column. The first field
   * whose component contains the focus owner wins. Returns null when nothing has focus or the
   * focus is outside the editor.
   */
  public GridCoordinates getFocusedFieldCoordinates() {
    Component comp = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    if (comp == null) {
      return null;
    }

    int rows = getNumRowsUsed();
    int cols = regInfo.getRegisterType().getNumColumns();
    for (int col = 0; col < cols; col++) {
      for (int row = 0; row < rows; row++) {
        TxnEditField field = getEditorField(row, col);
        if (field != null) {
          JComponent editComp = field.getComponent();
          if (editComp != null && (editComp == comp || editComp.isAncestorOf(comp))) {
            return new GridCoordinates(row, col);
          }
        }
      }
    }
    return null;
  }

  /**
   * Does nothing if the cell has no field or component, or if the component cannot take focus.
   */
  public void setFocusedField(GridCoordinates fieldLoc) {
    TxnEditField field = getEditorField(fieldLoc.row, fieldLoc.column);
    if (field == null) {
      return;
    }

    JComponent comp = field.getComponent();
    if (comp == null) {
      return;
    }

    if (comp.isFocusable()) {
      comp.requestFocus();
    }
  }

  /**
   * Subclasses that lay out a different number of rows override this. The field grid, editorHeight
   * and the second background band all depend on it.
   */
  public int getNumRowsUsed() {
    return 2;
  }

  public final void updateUI() {
    setBorder(new LineBorder(mdGUI.getColors().headerBorder, 1));
  }

  /**
   * Called by the framework to initialize the editor fields and anything else that
   * must be done once at the beginning.
   *
   * @param regInfo
   * @param registerMode
   */
  public synchronized void init(RegisterInfo regInfo, boolean registerMode) {
    // only initialize once
    if (this.regInfo != null) {
      return;
    }

    this.regInfo = regInfo;
    TxnRegisterType regType = regInfo.getRegisterType();
    setBackground(Color.white);
    // For example, 2 rows with rowHeight 22 gives an editor 44 pixels tall.
    editorHeight = getNumRowsUsed() * this.regInfo.rowHeight;
    setPreferredSize(new Dimension(500, editorHeight));
    setMinimumSize(new Dimension(200, editorHeight));
    TxnEditField[][] tmpFields = new TxnEditField[getNumRowsUsed()][regType.getNumColumns()];
    for (int i = 0; i < tmpFields.length; i++) {
      for (int j = 0; j < tmpFields[i].length; j++) {
        tmpFields[i][j] = getEditorField(i, j);
        // some registers may not have any fields on some rows,
        // so this cell may stay blank...
        if (tmpFields[i][j] != null) {
          if (registerMode) {
            tmpFields[i][j].configureForRegister(this);
          }
          JComponent comp = tmpFields[i][j].getComponent();
          if (comp != null) {
            this.add(comp);
          }
        }
      }
    }
    // The grid must be assigned before preferencesUpdated runs, so fields are configured only
    // after they are complete.
    fields = tmpFields;
    preferencesUpdated();
  }

  /**
   * Returns the amount currently entered in the editor.
   */
  public abstract long getCurrentAmount();

  /**
   * Returns the currency currently used by the editor.
   */
  public abstract CurrencyType getCurrentCurrency();

  /**
   * Called by the framework to find out whether the editor is in a state where it
   * needs to be saved.  For instance, if an edit of a transaction has been made,
   * and the editor has not yet been saved, it would not be useful to move to a
   * different transaction, before the current one is saved.
   *
   * @param txn
   */
  public abstract boolean dataNeedsSaving(AbstractTxn txn);

  protected abstract boolean saveTxn(AbstractTxn txn);

  public abstract void setCheckNumber(String checkNumber);

  public abstract void setPayee(String payee);

  public abstract void setMemo(String memo);

  /**
   * Returns false, changing nothing further, when saveTxn rejects the edit. For registers that
   * affect global transactions, the edit goes into a private duplicate of the parent. The pre-edit
   * copy and the edited parent are then given to the undo manager, as an added item if the book
   * has no item with that ID, otherwise as a modification. Other registers save in place with no
   * undo point.
   */
  public final boolean recordTxnWithModifier(AbstractTxn editedTxn, TxnModifier modifier) {
    TxnRegisterType registerType = regInfo.getRegisterType();
    boolean nonLocalEdit = registerType.affectsGlobalTxns();
    AbstractTxn origTxn = editedTxn;

    if (nonLocalEdit) {
      // This snapshot is taken before any change and is used as the "before" state of the undo
      // point.
      ParentTxn preCommitTxn = editedTxn.getParentTxn().duplicate();
      boolean newTxn = (editedTxn.getBook().getItemForID(preCommitTxn.getUUID()) == null);

      // grab a private copy of the txn so that users can't see changes
      ParentTxn postCommitTxn = editedTxn.getParentTxn().duplicate();

      // this is a bit of subtlety.  We need to generate a txn, which may be a child-txn, that has all of the
      // values the user edited in, but when we're done modifying its been set up so that we can add all the
      // changes to an undo point. So we need to find the right child txn in our defensive-copy of the
      // postCommitTxn tree, so that we can commit the txn to that tree, so that we then snapshot its
      // state in the postCommitTxn parent and add that to the undo point
      editedTxn = TxnUtil.getCorrespondingDuplicate(postCommitTxn, editedTxn);

      // do the save, then apply any modifiers to this txn
      if (!saveTxn(editedTxn)) {
        return false;
      }

      if (modifier != null) {
        modifier.modifyTxn(editedTxn);
      }

      // ok, now we snapshot the post-commit state
      if (newTxn) {
        origTxn = (ParentTxn) editedTxn.getBook().getUndoManager()
            .addItems(Collections.singletonList(editedTxn.getParentTxn())).get(0);
      } else {
        editedTxn.getBook().getUndoManager().modifyItems(Collections.singletonList(preCommitTxn), Collections.singletonList(editedTxn.getParentTxn()));
      }

      // now that the edit is done, update static lastTxnDate.
      if (!registerType.getSuppressDateColumn() && nonLocalEdit) {
        AccountDetailPanel.lastTxnDate = editedTxn.getDateInt();
      }
      TxnRegister reg = regInfo.getRegister();
      if (reg != null) {
        reg.txnRecorded(editedTxn);
      }

      // make a neat little sound
      if (mdGUI.getMain().getPreferences().getSetting("beep_on_transaction_change", "y").equals("y")) {
        mdGUI.getSounds().playSound("cash_register.wav");
      }

    } else {
      // local edit: save directly without an undo point
      if (!saveTxn(editedTxn)) {
        return false;
      }

      if (modifier != null) {
        modifier.modifyTxn(editedTxn);
      }
      TxnRegister reg = regInfo.getRegister();
      if (reg != null) {
        reg.txnRecorded(editedTxn);
      }
    }
    return true;
  }

  public abstract void loadTxn(AbstractTxn txn);

  /**
   * Any actions that should appear in the right-click menu of the Transaction Entry Panel
   *
   */
  public abstract Action[] getExtraActions();

  /**
   * Sets focus to the first logical editor field available
   */
  public void requestFocus() {
    // Focuses the first non-null component, scanning row by row. On Java versions below the
    // threshold the focusable check is skipped. If no field qualifies, focus falls back to the
    // editor itself.
    for (int i = 0; i < fields.length; i++) {
      for (int j = 0; j < fields[i].length; j++) {
        TxnEditField field = fields[i][j];
        if (field != null) {
          JComponent comp = field.getComponent();
          if (comp != null) {
            if (PelnoviaGUI.javaVersion < 100400000 || comp.isFocusable()) {
              comp.requestFocus();
              return;
            }
          }
        }
      }
    }
    super.requestFocus();
  }

  public void setFieldAlignment() {
    // Refits the column rectangles to the current width before the fields are placed from them.
    regInfo.checkColumns(this.getWidth());
    Rectangle rect = new Rectangle(0, 1, regInfo.rowWidth, regInfo.rowHeight - 1);
    for (int i = 0; i < fields.length; i++) {
      for (int j = 0; j < fields[i].length; j++) {
        TxnEditField field = fields[i][j];
        if (field != null) {
          JComponent comp = field.getComponent();
          if (comp != null) {
            // Column j's rectangle gives the x and width. One pixel is trimmed on each side so the
            // grid lines drawn in paintComponent stay visible.
            Rectangle rowRect = regInfo.rowRectangles[j];
            rect.x = rowRect.x + 1;
            rect.width = rowRect.width - 2;
            comp.setBounds(rect);
            comp.invalidate();
            rect.x--;
          }
        }

      }
      // The next row starts 1 pixel lower and is 1 pixel shorter. With rowHeight 18, row 0 is at
      // y=1 with height 17, and row 1 is at y=19 with height 16.
      rect.y += rect.height + 1;
      rect.height--;
    }
  }

  /**
   * Both setBounds and reshape re-lay the fields, so a resize through either path keeps the fields
   * aligned to the columns.
   */
  public void setBounds(int x, int y, int w, int h) {
    super.setBounds(x, y, w, h);
    setFieldAlignment();
    repaint();
  }

  public void reshape(int x, int y, int w, int h) {
    super.reshape(x, y, w, h);
    setFieldAlignment();
    repaint();
  }

  private Rectangle focusBounds = new Rectangle(0, 0, 0, 0);

  public void paintComponent(Graphics g) {
    Rectangle bounds = this.getBounds();
    int numRows = getNumRowsUsed();
    MDColors colors = mdGUI.getColors();
    g.setColor(colors.registerBG1);
    g.fillRect(0, 0, bounds.width, bounds.height);
    // The second row gets the alternate background colour. This needs regInfo for the row height,
    // and paint can run before init.
    if (numRows > 1 && regInfo != null) {
      g.setColor(colors.registerBG2);
      g.fillRect(0, regInfo.rowHeight, bounds.width, regInfo.rowHeight);
    }

    super.paintComponent(g);

    if (regInfo != null) {
      // draw grid lines dividing the columns
      g.setColor(colors.registerGrid);
      // Lines are drawn at each column's left edge, skipping column 0, which sits at the border.
      for (int i = regInfo.rowRectangles.length - 1; i > 0; i--) {
        g.drawLine(regInfo.rowRectangles[i].x, 0, regInfo.rowRectangles[i].x, bounds.height);
      }
    }

    drawFocus(g);
  }

  private void drawFocus(Graphics g) {
  }

  /**
   * Does nothing before init, because the field grid and register type depend on regInfo.
   */
  public void preferencesUpdated() {
    if (regInfo == null) {
      return;
    }
    TxnRegisterType regType = regInfo.getRegisterType();
    for (int r = 0; r < getNumRowsUsed(); r++) {
      for (int c = 0; c < regType.getNumColumns(); c++) {
        TxnEditField field = getEditorField(r, c);
        if (field != null) {
          field.preferencesUpdated(mdGUI);
        }
      }
    }
  }

  protected MDAction addAction(String labelKey, KeyStroke ks, int context, ActionListener listener) {
    MDAction action = new MDAction(mdGUI, labelKey, labelKey, listener) {
      public void actionPerformed(ActionEvent evt) {
        super.actionPerformed(evt);
      }
    };
    if (ks != null) {
      // The key stroke is bound under labelKey in the given input-map context, and the action is
      // stored under the same key.
      getInputMap(context).put(ks, labelKey);
      action.putValue("AcceleratorKey", ks);
    }
    getActionMap().put(labelKey, action);
    return action;
  }

  public void applyEditorUI(JTextField field) {
    field.setBorder(PelnoviaLAF.zeroBorder);
    field.setMargin(defaultMargin);
    // Must be called after init, because it reads regInfo's font.
    field.setFont(regInfo.listFont);
  }

}
