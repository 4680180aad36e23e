/*
 * Lays out an account-editing form as a two-column grid of labels and fields, followed by fields
 * from registered extension editors that apply to the edited account. Subclasses fill fields with
 * LabeledField entries and call reloadFields to rebuild the grid. saveAccountInfo then runs the
 * subclass's saveEdits, saves the extension fields gathered by the last reload, syncs the account
 * and finally calls performPostSaveActions.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.pelnovia.apps.md.extensionapi.AccountEditor;
import com.pelnovia.apps.md.extensionapi.EditorField;
import com.pelnovia.awt.GridC;

import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/* Base class for editing account info panels
 */
public abstract class AccountInfoPanel extends JPanel {

  protected Account editAccount;
  /**
   * List order is row order: the entry at index i lands in grid row i, ahead of any extension
   * rows.
   */
  protected ArrayList fields = new ArrayList();  /* Element is LabeledField */
  /**
   * Replaced on every reloadFields call, so saveAccountInfo saves only the extension fields shown
   * by the most recent layout; before any reload it is empty.
   */
  private ArrayList externalFields = new ArrayList();  /* Element is EditorField */
  protected PelnoviaGUI mdGUI;
  private boolean isCreatingAccount = false;
  
  /** Class constructor */
  public AccountInfoPanel(PelnoviaGUI mdGUI, Account account, boolean isCreating) {
    super(new GridBagLayout());
    editAccount = account;
    this.mdGUI = mdGUI;
    this.isCreatingAccount = isCreating;
  }
  
  
  /** Sub-classes can override this method to perform post-save actions like
   * initializing accounts, replacing accounts, etc.
   */
  protected void performPostSaveActions() {
    ;
  }

  /** Save the account information */
  public final boolean saveAccountInfo() {
    // A failed subclass save returns false at once, before any extension field is saved or the
    // account synced.
    if (!saveEdits())
      return false;
    /* Save any fields added through the extension API */
    for (Iterator iter=externalFields.iterator(); iter.hasNext();) {
      EditorField field = (EditorField) iter.next();
      field.saveEdits();
    }
    /* Save the account itself */
    editAccount.syncItem();
    // Runs only after syncItem, so overrides see the account already saved.
    performPostSaveActions();
    return true;
  }
  
  public boolean isCreatingAccount() {
    return isCreatingAccount;
  }
  
  public class LabeledField {
    Object label;
    JComponent labelComp = null;
    JComponent field;
    int panelNumber = 0;
    boolean fillHeight = false;
    
    /** Constructor  */
    public LabeledField(Object label, JComponent field) {
      this.label=label;
      this.field=field;
    }
    
    /** Gets the label component if it should be displayed */
    public JComponent getLabelComponent() {
      // The label component is built once and cached: a JComponent label is used as is, and any
      // other non-null object becomes a right-aligned JLabel of its string form. A null label
      // gives no component and leaves column 0 empty.
      if (labelComp != null)
        return labelComp;
      if (label == null)
        return null;
      if (label instanceof JComponent) {
        labelComp = (JComponent) label;
        return labelComp;
      }
      labelComp = new JLabel(String.valueOf(label),JLabel.RIGHT);
      return labelComp;
    }
    
    public void setVisible(boolean visible) {
      JComponent comp = getLabelComponent();
      if (comp != null) comp.setVisible(visible);
      if (field != null) field.setVisible(visible);
    }
    
  }

  public abstract boolean saveEdits();

  public abstract void goneAway();


  protected void reloadFields() {
    // Clearing first keeps repeated reloads from stacking duplicate components in the grid.
    removeAll();
    int y = 0;
    for (int i = 0; i < fields.size(); i++) {
      LabeledField lf = (LabeledField) fields.get(i);
      JComponent label = lf.getLabelComponent();
      JComponent field = lf.field;
      if (label != null) {
        // Rows marked fillHeight anchor the label to the top-right and give the field vertical
        // weight 1 with fill in both directions, so it takes up extra height.
        if (lf.fillHeight)
          add(label, GridC.getc(0,y).northEast().label());
        else
          add(label, GridC.getc(0,y).east().label());
      }
      if (field != null) {
        if (lf.fillHeight)
          add(field,GridC.getc(1,y).field().wy(1).fillboth());
        else
          add(field,GridC.getc(1,y).field());
      }
      // The row counter advances even when both label and field are null, which leaves a blank
      // row.
      y++;
    }
    
    // Get all registered account edit panels
    externalFields = new ArrayList();
    // Extension rows continue from the row after the last built-in field; editors whose
    // applyToAccount rejects this account add nothing.
    for (Iterator iter = mdGUI.getMain().getExternalAccountEditors(); iter.hasNext();) {
      AccountEditor editor = (AccountEditor) iter.next();
      if (!editor.applyToAccount(editAccount)) {
        continue;
      }
      // Now insert each field
      for (Iterator fields = editor.getEditorFields(); fields.hasNext();) {
        Object fieldObj = fields.next();
        /* If it's a GUI element then display the field */
        if (fieldObj instanceof EditorField) {
          EditorField field = (EditorField) fieldObj;
          externalFields.add(field);
          JComponent comp = field.getField();
          Object labelObj = field.getLabel();
          if (labelObj != null) {
            // A label that is neither a component nor a String is only logged; its field is still
            // placed in column 1.
            if (labelObj instanceof JComponent)
              add(((JComponent)labelObj),GridC.getc(0,y).label());
            else if (labelObj instanceof String) {
              add(new JLabel(String.valueOf(labelObj)),GridC.getc(0,y).label());
            } else
              System.err.println("Unrecognized account editor field object: "+fieldObj);
          }
          if (null != comp) add(comp,GridC.getc(1,y).field());
          y++;
        }
      }
    }
  }
}
