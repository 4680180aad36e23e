/*
 * An abstract Swing form for creating or editing an account. Subclasses supply LabeledField rows
 * and implement saveEdits, and reloadFields lays those rows out in a two-column grid, followed by
 * fields from extension account editors that apply to the account. saveAccountInfo runs the
 * subclass save, then each external field's save, then syncs the account and runs post-save
 * actions, stopping early if the subclass save fails. CheckNumSettingsField lets the user keep the
 * default check number settings or edit account-specific ones in a dialog; these reach the account
 * only when saveSettings is called.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.CheckNumSettings;
import com.pelnovia.apps.md.extensionapi.AccountEditor;
import com.pelnovia.apps.md.extensionapi.EditorField;
import com.pelnovia.awt.GridC;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * An abstract panel that is used for creating/editing accounts.
 */
public abstract class AccountInfoPanel extends JPanel
{  
  protected Account editAccount;
  protected ArrayList<LabeledField> fields = new ArrayList<LabeledField>();
  /**
   * Rebuilt by reloadFields and saved by saveAccountInfo, so the fields from the latest layout are
   * the ones saved.
   */
  private List<EditorField> externalFields = new ArrayList<EditorField>();
  protected PelnoviaGUI mdGUI;
  private boolean isCreatingAccount = false;
  
  public AccountInfoPanel( PelnoviaGUI mdGUI_in, Account ac, boolean isCreating) {
    super( new GridBagLayout() );
    editAccount = ac;
    mdGUI = mdGUI_in;
    isCreatingAccount = isCreating;
  }

  protected void performPostSaveActions() {
  }
  
  protected CheckNumSettingsField createCheckNumberField() {
    return new CheckNumSettingsField();
  }
  
  /**
   * External fields save after the subclass edits and before syncItem, so the sync includes their
   * changes; a false result from saveEdits skips all of this and returns false.
   */
  public final boolean saveAccountInfo()  {
    if (!saveEdits()) {
      return false;
    }
    // save the edits for any external account editors provided by API
    for (EditorField field : externalFields) {
      field.saveEdits();
    }
    // sync the item after saving
    editAccount.syncItem();
    performPostSaveActions();
    return true;
  }

  public boolean isCreatingAccount() {
    return this.isCreatingAccount; 
  }
  
  /**
   * Extending classes will implement this method to save the edits
   * made in this panel to editAccount.
   * 
   * @return false if the edits could not be saved
   */
  public abstract boolean saveEdits();
  
  /**
   * Called when we're going away and it's time to close ourselves down
   */
  public abstract void goneAway();
  
  /**
   * Field for choosing default or account-specific check number settings
   */
  public class CheckNumSettingsField extends LabeledField {
    /**
     * Index 0 means default settings and index 1 means account-specific settings.
     */
    private JComboBox<String> checkNumChoice;
    private OKButtonWindow win = null;
    /**
     * Holds settings accepted in the dialog but not yet applied to the account; saveSettings
     * applies them.
     */
    private CheckNumSettings editedCheckSettings = null;
    
    public CheckNumSettingsField() {
      super(mdGUI.strings().check_num_settings_label, new JPanel(new GridBagLayout()));
      JPanel p = (JPanel)getFieldComponent();
      final MDStrings strings = mdGUI.strings();
      checkNumChoice = new JComboBox<String>(new String[]{
              strings.use_default_settings, 
              strings.account_specific_settings});
      // Index 1 is preselected when getCheckNumSettings(false) returns non-null settings for the
      // account.
      if(editAccount.getCheckNumSettings(false)!=null) {
        checkNumChoice.setSelectedIndex(1);
      } else {
        checkNumChoice.setSelectedIndex(0);
      }
      p.add(checkNumChoice, GridC.getc(0, 0).field());
      MDAction editAction = MDAction.make(strings.edit___).callback(e-> {
        // With default chosen, Edit opens the shared check number editor directly; otherwise a
        // dialog edits account-specific settings seeded from pending edits, then the account's
        // settings, then the resource defaults.
        if(checkNumChoice.getSelectedIndex()==0) {
          CheckNumbersEditor.editCheckNumbers(mdGUI, editAccount);
        } else {
          final CheckNumbersEditor editor = new CheckNumbersEditor(mdGUI, editAccount);
          CheckNumSettings checkSettings = editedCheckSettings != null? editedCheckSettings: editAccount.getCheckNumSettings();
          if(checkSettings==null) {
            editor.populateUI(mdGUI.getResources().getDefaultCheckNumberSettings());
          } else {
            editor.populateUI(checkSettings);
          }
          win = new OKButtonWindow(mdGUI, 
                                   AccountInfoPanel.this, 
                                   strings.check_num_settings_title, 
                                   answerCode -> {
                                     // Only OK stores the edited values in a fresh
                                     // CheckNumSettings; cancel leaves earlier pending edits
                                     // intact, and either answer hides the dialog.
                                     if (answerCode==JOptionPane.OK_OPTION) {
                                       editedCheckSettings = new CheckNumSettings();
                                       editor.saveEdits(editedCheckSettings);
                                     }
                                     win.setVisible(false);
                                   }, 3);
          win.setInputPanel(editor);
          win.setRememberSizeLocationKeys("checknum_settings", null, new Dimension(300,425));
          win.setVisible(true);
        }
      });
      p.add(new JButton(editAction), GridC.getc(1, 0));
    }
    
    /**
     * With account-specific chosen, applies the pending edits or, if there are none, whatever
     * getCheckNumSettings(true) returns; with default chosen, clears the account's own settings.
     */
    public void saveSettings() {
      Account acct = editAccount;
      CheckNumSettings checkSettings = editedCheckSettings;
      if(checkNumChoice.getSelectedIndex()==1) {
        if(checkSettings==null) {
          checkSettings = acct.getCheckNumSettings(true);
        }
        acct.setCheckNumSettings(checkSettings);
      } else {
        acct.setCheckNumSettings(null);
      }
    }
  }
  
  public class LabeledField
  {
    Object label;
    JComponent labelComp = null;
    JComponent field;
    /**
     * A fixed 33-pixel strut in the label column of the row gives each row a minimum height, and
     * setVisible hides it together with the row.
     */
    private Component box = Box.createVerticalStrut(33);
    int panelNumber = 0;
    /**
     * When true, the field stretches to take spare vertical space and the label aligns to the top
     * right.
     */
    boolean fillHeight = false;

    public LabeledField(Object label_in, JComponent field_in) {
      label = label_in;
      field = field_in;
    }

    /**
     * Built once and cached: a JComponent label is used as is, and any other label becomes a
     * right-aligned JLabel of its string value; a null label gives no label component.
     */
    public JComponent getLabelComponent() {
      if (labelComp!=null) return labelComp; // already formed it
      if (label==null) {
        return null;
      }
      if (label instanceof JComponent) {
        labelComp = (JComponent)label;
      } else {
        labelComp = new JLabel(String.valueOf(label), JLabel.RIGHT);
      }
      return labelComp;
    }

    protected JComponent getFieldComponent() {
      return field;
    }

    public void setVisible(boolean v) {
      JComponent labelComp = getLabelComponent();
      if(labelComp!=null) labelComp.setVisible(v);
      if(field!=null) field.setVisible(v);
      box.setVisible(v);
    }

    // returns the number of rows added
    int addToPanel(JPanel panel, int row_in) {
      // Places the label in column 0 and the field in column 1 of row_in.
      JComponent labelComp = getLabelComponent();
      if (labelComp!=null) {
        if (fillHeight) {
          panel.add(labelComp, GridC.getc(0, row_in).label().northEast());
        } else {
          panel.add(labelComp, GridC.getc(0,row_in).label());
        }
      }
      if (field!=null) {
        if (fillHeight) {
          panel.add(field, GridC.getc(1, row_in).field().wy(1).fillboth());
        } else {
          panel.add(field, GridC.getc(1, row_in).field());      
        }
      }
      panel.add(box, GridC.getc(0, row_in));
      return 1;
    }
  }
  
  /**
   * Clears the panel and lays out the subclass fields from row 0, then adds one row for each field
   * of every external editor that applies to editAccount. External labels may be a component or a
   * string; other label types are reported on standard error, and the row keeps only its field.
   * Example: three own fields fill rows 0 to 2, so the first external field goes in row 3.
   */
  protected void reloadFields() {
    removeAll();
    int y = 0;
    for(LabeledField f : fields) {
      y += f.addToPanel(this, y);
    }
    // Add any fields from external account editors.
    externalFields.clear();
    for (AccountEditor ae : mdGUI.getMain().getExternalAccountEditors()) {
      if (!ae.applyToAccount(editAccount)) {
        continue;
      }
      for (EditorField field : ae.getEditorFields()) {
        externalFields.add(field);
        JComponent component = field.getField();
        Object lbl = field.getLabel();
        if (lbl != null) {
          if (lbl instanceof JComponent) {
            this.add((JComponent) lbl, GridC.getc(0, y).label());
          }  else if (lbl instanceof String) {
            this.add(new JLabel(String.valueOf(lbl)), GridC.getc(0, y).label());
          } else {
            System.err.println("Unrecognized account editor field object: "+field);
          }
        }
        if (component != null) {
          this.add(component, GridC.getc(1, y).field());
        }
        y++;
      }
    }
  }
}
