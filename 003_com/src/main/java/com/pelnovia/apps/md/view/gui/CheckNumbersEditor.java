/*
 * A Swing panel that edits one account's check-number settings. These are an ordered list of popup
 * strings in a one-column table that can be reordered by dragging, a recents scope and maximum,
 * and two checkboxes. The constructor builds the widgets and ends with loadFromSettings, which
 * fills them through populateUI from the account's settings or the resource defaults.
 * editCheckNumbers picks the account, falling back to the root account, and opens the panel in an
 * OK-button window. OK runs saveEdits, which copies the widget state back into a CheckNumSettings,
 * stores it on the account and syncs it. populateUI and saveEdits must map the recents combo
 * indices the same way.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.CheckNumSettings;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.view.resources.Resources;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.ReorderableTable;
import com.pelnovia.awt.TableRowTransferHandler;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultCellEditor;
import javax.swing.DropMode;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

/** Panel for editing check number options */
public class CheckNumbersEditor extends JPanel {
  private final PelnoviaGUI mdGUI;
  private final AccountBook book;
  private final DefaultTableModel checkNumModel;
  private final JTable checkNumList;
  /**
   * Item order matters: index 0, 1 and 2 stand for GLOBAL, ACCOUNT and NONE in both populateUI and
   * saveEdits.
   */
  private final JComboBox<String> recentsChoice = new JComboBox<>();
  /**
   * The choices are fixed; populateUI selects by Integer value, so a stored maximum that is not
   * one of these values does not change the current selection.
   */
  private final JComboBox<Integer> maxRecentsChoice = new JComboBox<Integer>(
      new Integer[] { 0, 10, 20, 50, 100, 500 });

  private MDAction addCheckNumAction;
  private MDAction delCheckNumAction;
  private JButton addCheckNumButton;
  private JCheckBox includeNextNumberBox;
  private JCheckBox includePrintMarkBox;
  /**
   * The account that is read and written; editCheckNumbers may pass the root account here instead
   * of the one the user chose.
   */
  private Account account;

  CheckNumbersEditor(PelnoviaGUI mdGUI, Account contextAccount) {
    super(new GridBagLayout());
    this.mdGUI = mdGUI;
    book = contextAccount.getBook();
    account = contextAccount;
    MDStrings strings = mdGUI.strings();

    // we use a custom table model
    checkNumModel = new DraggableTableModel();
    // One column, one popup string per row.
    checkNumModel.setColumnCount(1);

    // create the table
    checkNumList = new JTable(checkNumModel);
    // Rows are never shorter than 30 pixels, but can be taller if the look and feel asks for more.
    checkNumList.setRowHeight(Math.max(checkNumList.getRowHeight(), 30));
    checkNumList.setTableHeader(null);
    checkNumList.setShowHorizontalLines(false);
    checkNumList.setShowVerticalLines(false);

    // add the drag and drop
    checkNumList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    checkNumList.setDragEnabled(true);
    // Drops land between rows rather than on them; the model below implements ReorderableTable
    // with a reorder method.
    checkNumList.setDropMode(DropMode.INSERT_ROWS);
    checkNumList.setTransferHandler(new TableRowTransferHandler(checkNumList));

    // setup the editor and renderer
    JTextField editorField = new JTextField();
    // Selecting all text when the editor gains focus lets typing replace a placeholder such as the
    // untitled text from addCheckNumber.
    editorField.addFocusListener(new FocusAdapter() {
      public void focusGained(FocusEvent evt) {
        if (evt.getSource() instanceof JTextComponent) {
          ((JTextComponent) evt.getSource()).selectAll();
        }
      }
    });
    DefaultCellEditor amountEditor = new DefaultCellEditor(editorField);
    // The same editor is registered for the column's class and also installed directly on the
    // table.
    checkNumList.setDefaultEditor(checkNumModel.getColumnClass(0), amountEditor);
    checkNumList.setCellEditor(amountEditor);
    DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
    // The 18-pixel left inset indents the rendered strings.
    renderer.setBorder(BorderFactory.createEmptyBorder(2, 18, 2, 8));
    checkNumList.setDefaultRenderer(checkNumModel.getColumnClass(0), renderer);

    // build the panel content
    includeNextNumberBox = new JCheckBox(strings.check_num_settings_show_nextnum);
    includePrintMarkBox = new JCheckBox(strings.check_num_settings_show_print);
    recentsChoice.addItem(strings.checknums_recents_all);
    recentsChoice.addItem(strings.checknums_recents_from_account);
    recentsChoice.addItem(strings.checknums_recents_none);

    // The plus action appends an untitled row and starts editing it.
    this.addCheckNumAction = MDAction.make(
        mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_plus.png"))
        .callback(evt -> addCheckNumber(strings.untitled));

    this.delCheckNumAction = MDAction.make(
        mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_minus.png"))
        .callback(evt -> {
          int selIdx = checkNumList.getSelectedRow();
              // With no selection getSelectedRow returns -1, so the minus action does nothing.
              if (selIdx >= 0) {
                checkNumModel.removeRow(selIdx);
              }
        });

    this.addCheckNumButton = PelnoviaLAF.makePlainButton(addCheckNumAction);
    JButton delCheckNumButton = PelnoviaLAF.makePlainButton(delCheckNumAction);
    Font labelFont = MDFonts.getSingleton().defaultSystemFont;

    // center the description
    JTextPane descText = new JTextPane();
    SimpleAttributeSet style = new SimpleAttributeSet();
    StyleConstants.setAlignment(style, StyleConstants.ALIGN_CENTER);
    StyleConstants.setFontFamily(style, labelFont.getFamily());
    StyleConstants.setFontSize(style, labelFont.getSize());
    StyleConstants.setForeground(style, mdGUI.getColors().defaultTextForeground);
    descText.setParagraphAttributes(style, true);
    descText.setText(strings.check_num_settings);
    descText.setEditable(false);

    int y = 0;
    Resources r = mdGUI.getResources();
    add(descText, GridC.getc(0, y++).colspan(3).fillx().insets(12, 12, 12, 12));
    add(new JScrollPane(checkNumList), GridC.getc(0, y++).colspan(3).wxy(1f, 1f).fillboth());
    add(addCheckNumButton, GridC.getc(0, y));
    add(delCheckNumButton, GridC.getc(1, y));
    add(Box.createHorizontalStrut(20), GridC.getc(2, y++).wx(1));

    // other misc panel
    JPanel p = new JPanel(new GridBagLayout());
    p.add(new JLabel(r.labelify(strings.checknums_recents)), GridC.getc(0, 0).label());
    p.add(recentsChoice, GridC.getc(1, 0).field());
    p.add(new JLabel(r.labelify(strings.checknums_recents_max)), GridC.getc(0, 1).label());
    p.add(maxRecentsChoice, GridC.getc(1, 1).field());
    p.add(includeNextNumberBox, GridC.getc(1, 2).field().topInset(8));
    p.add(includePrintMarkBox, GridC.getc(1, 3).field());
    add(p, GridC.getc(0, y++).colspan(3).fillx().insets(8, 8, 8, 8));

    // sizing
    Dimension d = delCheckNumButton.getPreferredSize();
    // Each button is made square from its larger side; for example, a preferred size of 20x24
    // becomes 24x24.
    delCheckNumButton
        .setPreferredSize(new Dimension(Math.max(d.width, d.height), Math.max(d.width, d.height)));
    d = addCheckNumButton.getPreferredSize();
    addCheckNumButton
        .setPreferredSize(new Dimension(Math.max(d.width, d.height), Math.max(d.width, d.height)));
    // The accelerator plus N anywhere in the window appends a row, the same as the plus button.
    getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
        .put(KeyStroke.getKeyStroke(KeyEvent.VK_N, PelnoviaGUI.ACCELERATOR_MASK), "add_checknum");
    getActionMap().put("add_checknum",
        MDAction.make().callback(evt -> addCheckNumber(strings.untitled)));
    // This runs last because populateUI writes into the model, checkboxes and combos created
    // above.
    loadFromSettings();
  }

  /**
   * Assigned in showInOKButtonWindow before the window is shown; the answer callback reads it to
   * hide the window.
   */
  private OKButtonWindow win = null;

  private void showInOKButtonWindow(Container parentComponent) {
    String windowTitle = mdGUI.strings().check_num_settings_title;
    // The title names the account, except for a null or root account, which gets the default
    // label.
    if (account != null && account.getAccountType() != Account.AccountType.ROOT) {
      windowTitle = windowTitle + ": " + account.getFullAccountName();
    } else {
      windowTitle = windowTitle + ": " + mdGUI.strings()._default;
    }
    // Answer code 0 saves the edits; every answer hides the window.
    win = new OKButtonWindow(mdGUI, parentComponent, windowTitle, answerCode -> {
      if (answerCode == 0) {
        saveEdits();
      }
      win.setVisible(false);
    }, 3);
    win.setInputPanel(this);
    // The size and location are remembered under this key, with 300x425 as the starting size.
    win.setRememberSizeLocationKeys("checknum_settings", null, new Dimension(300, 425));
    win.setVisible(true);
  }

  private void addCheckNumber(String newCheckNumber) {
    checkNumModel.addRow(new Object[] { newCheckNumber });
    // The new row is the last one, so editing starts at row count minus one.
    checkNumList.editCellAt(checkNumModel.getRowCount() - 1, 0);
  }

  /**
   * Three entries: a custom untitled row, a to-be-printed marker wrapped in braces, and a
   * next-number marker wrapped in angle brackets. The menu opens just below the add button.
   */
  private void showAddChecknumMenu() {
    MDStrings strings = mdGUI.getStrings();
    JPopupMenu menu = new JPopupMenu();
    menu.add(MDAction.make(mdGUI.strings().custom)
        .callback(e -> addCheckNumber(strings.untitled)));
    menu.add(MDAction.make(strings.to_be_printed)
        .callback(e -> addCheckNumber("{" + strings.chknum_print + "}")));
    menu.add(MDAction.make(strings.next_check_num).callback(
        e -> addCheckNumber("<" + strings.chknum_nextchecknum + ">")));
    menu.show(addCheckNumButton, 0, addCheckNumButton.getHeight());
  }

  public void saveEdits() {
    // Existing settings are updated in place when present; otherwise a fresh object is filled,
    // stored on the account and synced.
    CheckNumSettings checkSettings = account.getCheckNumSettings();
    checkSettings = (checkSettings != null ? checkSettings : new CheckNumSettings());
    saveEdits(checkSettings);
    account.setCheckNumSettings(checkSettings);
    account.syncItem();
  }

  public void saveEdits(CheckNumSettings checkSettings) {
    // An edit still in progress is committed first, so that the typed text is in the model before
    // the rows are read; otherwise the last edit would be lost.
    if (checkNumList.isEditing()) {
      checkNumList.getCellEditor().stopCellEditing();
    }
    // save off the check numbers popup strings
    List<String> newTags = new ArrayList<>();
    // The rows are saved in their on-screen order, so dragged reorderings carry over.
    int numTags = checkNumModel.getRowCount();
    for (int i = 0; i < numTags; i++) {
      newTags.add(String.valueOf(checkNumModel.getValueAt(i, 0)));
    }
    checkSettings.setPopupStrings(newTags);
    checkSettings.setIncludeNextCheckNumber(includeNextNumberBox.isSelected());
    checkSettings.setIncludePrintCheckMarker(includePrintMarkBox.isSelected());

    // The combo holds Integers, so the first branch is the usual one; any other item is parsed if
    // it reads as an integer, and otherwise the maximum is left unchanged.
    Object selectedMax = maxRecentsChoice.getSelectedItem();
    if (selectedMax instanceof Integer) {
      checkSettings.setMaximumRecents((Integer) selectedMax);
    } else {
      String maxStr = String.valueOf(selectedMax);
      if (StringUtils.isInteger(maxStr)) {
        checkSettings.setMaximumRecents(Integer.parseInt(maxStr));
      }
    }

    // With no selection the index is -1, which matches no case and leaves the recents option
    // unchanged.
    switch (recentsChoice.getSelectedIndex()) {
    case 0:
      checkSettings.setRecentsOption(CheckNumSettings.IncludeRecentsOption.GLOBAL);
      break;
    case 1:
      checkSettings.setRecentsOption(CheckNumSettings.IncludeRecentsOption.ACCOUNT);
      break;
    case 2:
      checkSettings.setRecentsOption(CheckNumSettings.IncludeRecentsOption.NONE);
      break;
    }
  }

  private void resetToDefault() {
    // Falls back to the root account's settings, then to the resource defaults.
    CheckNumSettings settings = account.getRootAccount().getCheckNumSettings();
    if (settings == null) {
      settings = mdGUI.getResources().getDefaultCheckNumberSettings();
    }
    populateUI(settings);
  }

  private void loadFromSettings() {
    CheckNumSettings settings = account.getCheckNumSettings();
    if (settings == null) {
      settings = mdGUI.getResources().getDefaultCheckNumberSettings();
    }
    populateUI(settings);
  }

  public void populateUI(CheckNumSettings settings) {
    List<String> checkStrings = settings.getPopupStrings();
    // This builds an n-by-1 array; setDataVector then replaces every row while keeping the
    // existing column name.
    Object data[][] = new Object[checkStrings.size()][1];
    for (int i = 0; i < checkStrings.size(); i++) {
      data[i] = new Object[] { checkStrings.get(i) };
    }
    checkNumModel.setDataVector(data, new Object[] { checkNumModel.getColumnName(0) });
    includeNextNumberBox.setSelected(settings.getIncludeNextCheckNumber());
    includePrintMarkBox.setSelected(settings.getIncludePrintCheckMarker());

    // Any option other than GLOBAL or NONE, including ACCOUNT, selects index 1.
    switch (settings.getRecentsOption()) {
    case GLOBAL:
      recentsChoice.setSelectedIndex(0);
      break;
    case NONE:
      recentsChoice.setSelectedIndex(2);
      break;
    default:
      recentsChoice.setSelectedIndex(1);
      break;
    }
    maxRecentsChoice.setSelectedItem(settings.getMaximumRecents());
  }

  public static void editCheckNumbers(PelnoviaGUI mdGUI, Account account) {
    // An account with no settings of its own is edited through its root account, so the window
    // title shows the default label.
    if (account.getCheckNumSettings(false) == null) {
      account = account.getRootAccount();
    }
    CheckNumbersEditor editor = new CheckNumbersEditor(mdGUI, account);
    editor.showInOKButtonWindow(null);
  }

  private class DraggableTableModel extends DefaultTableModel implements ReorderableTable {
    /**
     * The row is removed first, so a target past the source moves up by one. For example, with
     * five rows, moving row 1 to insertion point 4 removes it and inserts at 3, just before the
     * row that was at 4. A null cell leaves the table unchanged.
     */
    public void reorder(int fromIndex, int toIndex) {
      System.err.println("Need to reorder index " + fromIndex + " to " + toIndex);
      Object objectToMove = getValueAt(fromIndex, 0);
      if (objectToMove != null) {
        removeRow(fromIndex);
        if (fromIndex < toIndex) {
          toIndex--;
        }
        insertRow(toIndex, new Object[] { objectToMove });
      }
    }
  }
};
