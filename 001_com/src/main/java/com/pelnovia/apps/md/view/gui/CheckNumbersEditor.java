/*
 * Edits one account's check-number settings in a panel. The panel has a one-column,
 * drag-reorderable table of popup strings, a choice of where recent numbers come from, a
 * maximum-recents choice and two checkboxes. The constructor builds the widgets and ends with
 * loadFromSettings, which fills them through populateUI from the account's settings or from
 * resource defaults. editCheckNumbers falls back to the root account when the account reports no
 * settings, then shows the panel in an OK-button window. Answer code 0 runs saveEdits, which reads
 * the widgets back into a CheckNumSettings, stores it on the account and syncs it.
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

public class CheckNumbersEditor extends JPanel {
  private final PelnoviaGUI mdGUI;
  private final AccountBook book;

  private final DefaultTableModel checkNumModel;
  private final JTable checkNumList;
  private final JComboBox<String> recentsChoice = new JComboBox<>();
  /**
   * The choices are fixed; populateUI selects by Integer value, so a stored maximum outside this
   * list leaves the earlier selection, which on a new panel is the first item, 0.
   */
  private final JComboBox<Integer> maxRecentsChoice = new JComboBox<>(new Integer[]{0,10,20,50,100,500});

  private MDAction addCheckNumAction;
  private MDAction delCheckNumAction;

  private JButton addCheckNumButton;
  private JCheckBox includeNextNumberBox;
  private JCheckBox includePrintMarkBox;

  /**
   * The account whose settings are read and written; editCheckNumbers may hand in the root account
   * instead of the one the user picked.
   */
  private Account account;

  CheckNumbersEditor(PelnoviaGUI mdGUI, Account account) {
    super(new GridBagLayout());
    this.mdGUI = mdGUI;
    this.book = account.getBook();
    this.account = account;
    MDStrings strings = mdGUI.strings();

    // DraggableTableModel implements ReorderableTable so that the TableRowTransferHandler
    // installed below can move rows by calling its reorder method.
    checkNumModel = new DraggableTableModel();
    checkNumModel.setColumnCount(1);
    checkNumList = new JTable(checkNumModel);
    // Rows are never shorter than 30 pixels, even if the look and feel's default height is
    // smaller.
    checkNumList.setRowHeight(Math.max(checkNumList.getRowHeight(),30));
    checkNumList.setTableHeader(null);
    checkNumList.setShowHorizontalLines(false);
    checkNumList.setShowVerticalLines(false);
    checkNumList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

    // add drag and drop
    checkNumList.setDragEnabled(true);
    // INSERT_ROWS makes a drop land between rows, which matches reorder's remove-then-insert
    // handling of the target index.
    checkNumList.setDropMode(DropMode.INSERT_ROWS);
    checkNumList.setTransferHandler(new TableRowTransferHandler(checkNumList));

    // add the editor
    JTextField editorField = new JTextField();
    // Selecting all text on focus lets the user type straight over a new placeholder entry such as
    // the untitled string.
    editorField.addFocusListener(new FocusAdapter() {
      @Override public void focusGained(FocusEvent e) {
        if(e.getSource() instanceof javax.swing.text.JTextComponent) {
          ((javax.swing.text.JTextComponent) e.getSource()).selectAll();
        }
      }
    });
    DefaultCellEditor amountEditor = new DefaultCellEditor(editorField);
    // The editor is set both as the default for the column class and on column 0 itself, so either
    // lookup JTable makes finds the same field.
    checkNumList.setDefaultEditor(checkNumModel.getColumnClass(0), amountEditor);
    checkNumList.getColumnModel().getColumn(0).setCellEditor(amountEditor);

    // add some padding on the left side
    DefaultTableCellRenderer renderer = new DefaultTableCellRenderer();
    // The 18-pixel left inset indents every entry; the renderer is registered for the column
    // class, as the editor is.
    renderer.setBorder(BorderFactory.createEmptyBorder(2, 18, 2, 8));
    checkNumList.setDefaultRenderer(checkNumModel.getColumnClass(0), renderer);

    includeNextNumberBox = new JCheckBox(strings.check_num_settings_show_nextnum);
    includePrintMarkBox = new JCheckBox(strings.check_num_settings_show_print);
    // The order of these three items is the index mapping used by saveEdits and populateUI: 0 is
    // GLOBAL, 1 is ACCOUNT, 2 is NONE.
    recentsChoice.addItem(strings.checknums_recents_all);
    recentsChoice.addItem(strings.checknums_recents_from_account);
    recentsChoice.addItem(strings.checknums_recents_none);

    addCheckNumAction = MDAction
        .make(mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_plus.png"))
        .callback(evt -> addCheckNumber(strings.untitled));
    // Removes the selected row; getSelectedRow returns -1 when nothing is selected, and the guard
    // then makes the action do nothing.
    delCheckNumAction = MDAction
            .make(mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_minus.png"))
            .callback(evt -> {
              int selIdx = checkNumList.getSelectedRow();
              if(selIdx>=0) {
                checkNumModel.removeRow(selIdx);
              }
            });
    addCheckNumButton = PelnoviaLAF.makePlainButton(addCheckNumAction);
    JButton delCheckNumButton = PelnoviaLAF.makePlainButton(delCheckNumAction);

    Font labelFont = mdGUI.getFonts().defaultText;
    JTextPane descText = new JTextPane();
    SimpleAttributeSet style = new SimpleAttributeSet();
    StyleConstants.setFontFamily(style, labelFont.getFamily());
    StyleConstants.setFontSize(style, labelFont.getSize());
    StyleConstants.setForeground(style, mdGUI.getColors().defaultTextForeground);
    // Passing true replaces the paragraph attributes, so the font and colour become the defaults
    // for the text set on the next line.
    descText.setParagraphAttributes(style, true  ); // set default attrs
    descText.setText(strings.check_num_settings);
    descText.setFocusable(false);
    descText.setEditable(false);
    descText.setBorder(PelnoviaLAF.emptyBorder);

    int y=0;
    Resources r = mdGUI.getResources();
    add(descText,                    GridC.getc(0,y++).colspan(3).fillx().bottomInset(12));
    // The rigid area shares the table's grid cell because y is not advanced here, giving the list
    // a minimum area of 100 by 150 pixels.
    add(Box.createRigidArea(new Dimension(100, 150)), GridC.getc(0,y).colspan(3).wxy(1,1));
    add(new JScrollPane(checkNumList),
                                     GridC.getc(0,y++).colspan(3).wxy(1,1).bottomInset(4).fillboth());
    add(addCheckNumButton,           GridC.getc(0,y).fillboth());
    add(delCheckNumButton,           GridC.getc(1,y).fillboth());
    // The add button's preferred width becomes the strut's height, so the button row keeps at
    // least that height.
    int buttonSize = addCheckNumButton.getPreferredSize().width;
    add(Box.createRigidArea(new Dimension(20, buttonSize)), GridC.getc(2,y++).wx(1));


    JPanel p = new JPanel(new GridBagLayout());
    p.add(new JLabel(r.labelify(strings.checknums_recents)),     GridC.getc(0,0).label());
    p.add(recentsChoice,             GridC.getc(1,0).field());
    p.add(new JLabel(r.labelify(strings.checknums_recents_max)), GridC.getc(0,1).label());
    p.add(maxRecentsChoice,          GridC.getc(1,1).field());
    p.add(includeNextNumberBox,      GridC.getc(1,2).field().topInset(8));
    p.add(includePrintMarkBox,       GridC.getc(1,3).field());
    add(p,                           GridC.getc(0,y++).colspan(3).fillx().topInset(12));

    setBorder(BorderFactory.createEmptyBorder(12,12,12,12));

    // create keyboard shortcuts
    getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_N, PelnoviaGUI.ACCELERATOR_MASK), "add_checknum");
    // The accelerator-N key bound just above works anywhere in the focused window and adds an
    // untitled entry, as the plus button does.
    getActionMap().put("add_checknum", MDAction.make().callback(evt->addCheckNumber(strings.untitled)));

    // Must come after all widgets exist, because populateUI writes into the table model,
    // checkboxes and both combo boxes.
    loadFromSettings();
  }

  private OKButtonWindow win = null;

  /**
   * The title gets the account's full name, or the default label when the account is null or the
   * root. Any answer hides the window, and only answer code 0 saves first.
   */
  private void showInOKButtonWindow(Container parentComponent) {
    String windowTitle = mdGUI.strings().check_num_settings_title;
    if(account!=null && account.getAccountType()!= Account.AccountType.ROOT) {
      windowTitle += ": " + account.getFullAccountName();
    } else {
      windowTitle += ": " + mdGUI.strings()._default;
    }


    win = new OKButtonWindow(mdGUI, parentComponent, windowTitle, answerCode -> {
      if (answerCode == 0) {
        saveEdits();
      }
      win.setVisible(false);
    }, 3);
    win.setInputPanel(this);
    // Size and location are remembered under the "checknum_settings" key, with 350 by 425 as the
    // starting size.
    win.setRememberSizeLocationKeys("checknum_settings", null, new Dimension(350, 425));
    win.setVisible(true);
  }

  /**
   * The row is appended and its cell goes straight into edit mode, so the new entry can be renamed
   * at once.
   */
  private void addCheckNumber(String newCheckNumber) {
    checkNumModel.addRow(new Object[]{newCheckNumber});

    // edit the value we just added so the user can edit
    checkNumList.editCellAt(checkNumModel.getRowCount()-1, 0);
  }

  /**
   * Builds a popup with a custom entry, a to-be-printed marker wrapped in braces and a next-number
   * marker wrapped in angle brackets. The popup opens just below the add button.
   */
  private void showAddChecknumMenu() {
    MDStrings strings = mdGUI.getStrings();
    JPopupMenu menu = new JPopupMenu();
    menu.add(MDAction.make(mdGUI.strings().custom).callback(e->addCheckNumber(strings.untitled)));
    menu.add(MDAction.make(strings.to_be_printed).callback(e->addCheckNumber("{" + strings.chknum_print + "}")));
    menu.add(MDAction.make(strings.next_check_num).callback(e->addCheckNumber("<" + strings.chknum_nextchecknum + ">")));
    menu.show(addCheckNumButton, 0, addCheckNumButton.getHeight());
  }

  /**
   * An existing settings object is reused so any fields the overload below does not write keep
   * their values. A new one is made only when the account has none. syncItem runs after the
   * settings are set on the account.
   */
  public void saveEdits() {
    CheckNumSettings checkSettings = account.getCheckNumSettings();
    checkSettings = checkSettings!=null ? checkSettings : new CheckNumSettings();
    saveEdits(checkSettings);
    account.setCheckNumSettings(checkSettings);
    account.syncItem();
  }

  public void saveEdits(CheckNumSettings checkSettings) {
    List<String> newTags = new ArrayList<>();

    // Stopping the editor commits text still being typed into the model; without it the last edit
    // would be missing from the saved list.
    if (checkNumList.isEditing()) {
      checkNumList.getCellEditor().stopCellEditing();
    }
    int numTags = checkNumModel.getRowCount();
    // Rows are read in table order, so a drag-and-drop reordering is what gets saved.
    for (int i = 0; i < numTags; i++) {
      newTags.add(String.valueOf(checkNumModel.getValueAt(i, 0)));
    }

    checkSettings.setPopupStrings(newTags);
    checkSettings.setIncludeNextCheckNumber(includeNextNumberBox.isSelected());
    checkSettings.setIncludePrintCheckMarker(includePrintMarkBox.isSelected());
    // An Integer item is stored directly. Any other value is stored only if it parses as an
    // integer; otherwise the maximum keeps its old value.
    Object selectedMax = maxRecentsChoice.getSelectedItem();
    if(selectedMax instanceof Integer) {
      checkSettings.setMaximumRecents((Integer)selectedMax);
    } else {
      String maxStr = String.valueOf(selectedMax);
      if(StringUtils.isInteger(maxStr) ) {
        checkSettings.setMaximumRecents(Integer.parseInt(maxStr));
      }
    }

    // An index of -1, meaning no selection, falls to the default case and leaves the recents
    // option unchanged.
    switch(recentsChoice.getSelectedIndex()) {
      case 0: checkSettings.setRecentsOption(CheckNumSettings.IncludeRecentsOption.GLOBAL); break;
      case 1: checkSettings.setRecentsOption(CheckNumSettings.IncludeRecentsOption.ACCOUNT); break;
      case 2: checkSettings.setRecentsOption(CheckNumSettings.IncludeRecentsOption.NONE); break;
      default: break;
    }
  }

  private void resetToDefault() {
    // Takes the root account's settings, falling back to the resource defaults, without saving
    // anything.
    CheckNumSettings settings = account.getRootAccount().getCheckNumSettings();
    if(settings==null) {
      settings = mdGUI.getResources().getDefaultCheckNumberSettings();
    }
    populateUI(settings);
  }

  private void loadFromSettings() {
    CheckNumSettings settings = account.getCheckNumSettings();
    if(settings==null) {
      settings = mdGUI.getResources().getDefaultCheckNumberSettings();
    }
    populateUI(settings);
  }

  public void populateUI(CheckNumSettings settings) {
    List<String> checkStrings = settings.getPopupStrings();
    Object[][] rows = new Object[checkStrings.size()][1];
    for (int i = 0; i < checkStrings.size(); i++) {
      rows[i] = new Object[]{checkStrings.get(i)};
    }
    // setDataVector replaces every row at once and keeps the existing column name.
    checkNumModel.setDataVector(rows, new Object[]{checkNumModel.getColumnName(0)});

   includeNextNumberBox.setSelected(settings.getIncludeNextCheckNumber());
   includePrintMarkBox.setSelected(settings.getIncludePrintCheckMarker());
   switch(settings.getRecentsOption()) {
     case GLOBAL:
       recentsChoice.setSelectedIndex(0);
       break;
     case NONE:
       recentsChoice.setSelectedIndex(2);
       break;
     // ACCOUNT and any option other than GLOBAL or NONE select index 1.
     default:
       recentsChoice.setSelectedIndex(1);
       break;
   }
   maxRecentsChoice.setSelectedItem(settings.getMaximumRecents());
  }

  private class DraggableTableModel extends DefaultTableModel implements ReorderableTable {
    /**
     * Removing the row first shifts later rows up by one, so a target beyond the source drops by
     * one. For example, in A,B,C,D, moving index 0 to index 3 removes A to get B,C,D, lowers the
     * target to 2, and inserts to get B,C,A,D. A null cell is not moved.
     */
    @Override
    public void reorder(int fromIndex, int toIndex) {
      System.err.println("Need to reorder index " + fromIndex + " to " + toIndex);
      Object objectToMove = getValueAt(fromIndex, 0);
      if(objectToMove!=null) {
        removeRow(fromIndex);
        if(fromIndex < toIndex) {
          toIndex--;
        }
        insertRow(toIndex, new Object[]{objectToMove});
      }
    }
  }

  /**
   * The window is opened with no parent component. Saving writes to whichever account the editor
   * ends up with, which is the root when the root-account fallback just below applies.
   */
  public static void editCheckNumbers(PelnoviaGUI mdGUI, Account account) {
    // The account is swapped for its root account whenever getCheckNumSettings(false) returns
    // null.
    if(account.getCheckNumSettings(false) == null) {
      // this account doesn't have settings, just use the root account
      account = account.getRootAccount();
    }
    CheckNumbersEditor editor = new CheckNumbersEditor(mdGUI, account);
    editor.showInOKButtonWindow(null);
  }
}
