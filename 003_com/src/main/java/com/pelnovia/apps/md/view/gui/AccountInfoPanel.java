/*
 * Edits an account's properties in a GridBagLayout form, with labels in column 0 and fields in
 * column 1. Subclasses fill `fields` with LabeledField rows and call reloadFields, which lays them
 * out and then appends the fields of every external AccountEditor that applies to the account.
 * saveAccountInfo runs the subclass's saveEdits first and stops if it fails; otherwise it saves
 * the external fields, syncs the account and runs the post-save hook. CheckNumSettingsField lets
 * the user choose between default and account-specific check-number settings.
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
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * <p>Base class for the panel in which a user can edit account properties</p>
 */
public abstract class AccountInfoPanel extends JPanel {

  protected Account editAccount;
  protected ArrayList<LabeledField>
            fields = new ArrayList<>();
  /**
   * Rebuilt by each reloadFields call and saved by saveAccountInfo.
   */
  private List<EditorField> externalFields = new ArrayList<>();
  protected PelnoviaGUI mdGUI;
  private boolean isCreatingAccount = false;

  public AccountInfoPanel(PelnoviaGUI mdgui,
                          Account account,
                          boolean creating) {
    super(new GridBagLayout());
    editAccount = account;
    mdGUI = mdgui;
    isCreatingAccount = creating;
  }

  public abstract boolean saveEdits();

   /**
    * A false result from saveEdits leaves external fields unsaved and the account unsynced. The
    * account is synced only once, after all edits are written.
    */
   public final boolean saveAccountInfo() {
    if (!saveEdits()) {
      return false;
    }
    for (EditorField field : externalFields) {
      field.saveEdits();
    }
    editAccount.syncItem();
    performPostSaveActions();
    return true;
  }

  public boolean isCreatingAccount() {
    return isCreatingAccount;
  }

  public abstract void goneAway();

  // subclasses can override this to carry out custom actions after the
  // account settings have been saved
  protected void performPostSaveActions() {
  }

  /**
   * One form row. The label may be a component used as is, any other object shown as text, or null
   * for no label.
   */
  public class LabeledField {
    Object label;
    JComponent labelComp = null;
    JComponent field;
    /**
     * A 33-pixel vertical strut in the label column gives each row a minimum height; it is hidden
     * together with the row.
     */
    private Component box = Box.createVerticalStrut(33);    
    int  panelNumber = 0;
    /**
     * When set, the label is anchored top-right and the field takes all spare vertical space and
     * fills both directions.
     */
    boolean fillHeight = false;

    public LabeledField(Object label, JComponent component) {
      this.label = label;
      field = component;
    }

    /**
     * Builds the label component once and caches it; non-component labels are turned into
     * right-aligned text through String.valueOf.
     */
    public JComponent getLabelComponent() {
      if (labelComp != null) { return labelComp; }
      if (label == null) { return null; }
      if (label instanceof JComponent) { return labelComp = (JComponent)label; }
      // label might not be a String object
      return labelComp = new JLabel(String.valueOf(label), SwingConstants.RIGHT);
    }
    protected JComponent getFieldComponent() { return field; }
    public void setVisible(boolean visible) {
      JComponent comp = getLabelComponent();
      if (comp != null) { comp.setVisible(visible); }
      if (field != null) { field.setVisible(visible); }
      box.setVisible(visible);      
    }

    /**
     * Returns the number of grid rows used, always 1, which reloadFields adds to its row counter.
     */
    int addToPanel(JPanel containerPanel, int row) {
      JComponent label = getLabelComponent();
      if (label != null) {
        if (fillHeight) {
          containerPanel.add(label,
                             GridC.getc(0, row).label().northEast());                            
        } else {
          containerPanel.add(label,
                             GridC.getc(0, row).label());
        }
      }

      if (field != null) {
        if (fillHeight) {
          containerPanel.add(field,
                             GridC.getc(1, row).field().wy(1.0F).fillboth());
        } else {
          containerPanel.add(field,
                             GridC.getc(1, row).field());
        }
      }
      containerPanel.add(box,
                         GridC.getc(0, row));
      return 1;
    }
  }

  /**
   * Clears the panel and lays out the rows again from row 0. External rows follow the last own
   * row: with three own fields, external rows start at row 3. An external label that is neither a
   * component nor a String is logged and skipped, but its field still takes a row.
   */
  protected void reloadFields() {
    removeAll();
    int y = 0;
    for (LabeledField field : fields) {
      y += field.addToPanel(this, y);
    }
    // Clearing stops fields from an earlier layout being saved again.
    externalFields.clear();
    // try our external component
    for (AccountEditor editor : mdGUI.getMain().getExternalAccountEditors()) {
      // check if it applies
      if (!editor.applyToAccount(editAccount)) {
        continue;
      }
      // ok, add its fields
      for (EditorField field : editor.getEditorFields()) {
        externalFields.add(field);
        JComponent comp  = field.getField();
        Object labelObj  = field.getLabel();
        if (labelObj != null) {
          if (labelObj instanceof JComponent) {
            add((JComponent) labelObj,
                GridC.getc(0, y).label());
          } else if (labelObj instanceof String) {
            add(new JLabel(String.valueOf(labelObj)),
                GridC.getc(0, y).label());
          } else { System.err.println("Unrecognized account editor field object: "+field); }
        }
        if (comp != null) {
          add(comp,
              GridC.getc(1, y).field());
        }
        y++;
      }
    }
  }

  /**
   * The combo box uses index 0 for default settings and 1 for account-specific settings. It starts
   * on 1 when the account already has its own settings.
   */
  public class CheckNumSettingsField extends LabeledField {
    private JComboBox<String> checkNumChoice;
    private OKButtonWindow win = null;
    private CheckNumSettings editedCheckSettings = null;

    public CheckNumSettingsField() {
      super(mdGUI.strings().check_num_settings_label, new JPanel(new GridBagLayout()));
      JPanel p = (JPanel)getFieldComponent();
      MDStrings strings = mdGUI.strings();
      checkNumChoice = new JComboBox<>(new String[] {strings.use_default_settings, strings.account_specific_settings});
      if (editAccount.getCheckNumSettings(false) != null) {
        checkNumChoice.setSelectedIndex(1);
      }
      p.add(checkNumChoice,
            GridC.getc(0,0).field());
      MDAction editAction = MDAction.make(strings.edit___)
          .callback(e -> {
            // With defaults selected, Edit opens the general check-number editor. With
            // account-specific selected, it opens a dialog filled from earlier unsaved edits, or
            // from the account's settings.
            if (checkNumChoice.getSelectedIndex() == 0) {
              CheckNumbersEditor.editCheckNumbers(mdGUI, editAccount);
            } else {
              CheckNumbersEditor acctEditor = new CheckNumbersEditor(mdGUI, editAccount);
              CheckNumSettings acctSettings = editedCheckSettings != null ? editedCheckSettings : editAccount.getCheckNumSettings();
              acctEditor.populateUI(acctSettings);
              win = new OKButtonWindow(mdGUI,
                  AccountInfoPanel.this,
                  strings.check_num_settings_title,
                  answerCode -> {
                    // Only answer code 0 saves the dialog, and it saves into the working copy, not
                    // the account. Every answer hides the window.
                    if (answerCode == 0) {
                      acctEditor.saveEdits(acctSettings);
                      this.editedCheckSettings = acctSettings;
                    }
                    win.setVisible(false);
                  }, 3);
              win.setInputPanel(acctEditor);
              win.setRememberSizeLocationKeys("checknum_settings", null, new Dimension(300, 425));
              win.setVisible(true);
            }
          });
      p.add(new JButton(editAction), GridC.getc(1, 0));
    }

    /**
     * Writes the choice to the account. Account-specific uses the edited settings, or
     * getCheckNumSettings(true) if they were never edited, while default clears them to null.
     * saveAccountInfo does not call this itself.
     */
    public void saveSettings() {
      Account acct = editAccount;
      CheckNumSettings acctSettings = editedCheckSettings;
      if (checkNumChoice.getSelectedIndex() == 1) {
        if (acctSettings == null) {
          acctSettings = acct.getCheckNumSettings(true);
        }
        acct.setCheckNumSettings(acctSettings);
      } else {
        acct.setCheckNumSettings(null);
      }
    }
  }

  /**
   * Subclasses can override this to supply their own check-number field.
   */
  protected CheckNumSettingsField createCheckNumberField() {
    return new CheckNumSettingsField();
  }

}
