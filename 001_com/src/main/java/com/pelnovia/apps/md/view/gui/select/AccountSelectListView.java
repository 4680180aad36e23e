/*
 * Builds a Swing panel with a row of click labels above a borderless two-column checkbox table of
 * accounts, and leaves all data, selection and mode state to the AccountSelectListController it is
 * given. Call layoutViewUI after construction: it creates the labels, then setupTable builds the
 * table model, hands it to the controller and calls loadData, and then the table is added in a
 * scroll pane. Label actions and mouse clicks call controller methods and return focus to the
 * table. The property changes "filterChange" and "selModeChange" make updateModeLabel refresh the
 * mode button text, and enabling or disabling walks the table and label row recursively.
 */
package com.pelnovia.apps.md.view.gui.select;

import com.pelnovia.apps.md.view.gui.AccountTreeCellRenderer;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.UiUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.font.TextAttribute;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.AttributedCharacterIterator;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * <p/>
 * A selection panel used to choose accounts and account types to include or exclude in a filter.
 * <p/>
 * A list is displayed with checkboxes.  Items in the list are shown in one of two modes:
 * <ul><li>By type: items are account types.
 *     <li>By account: items are individual accounts.
 * </ul>
 * Which mode is in use is indicated by a button that allows the user to switch modes.
 * <p/>
 * There is also a static grouping of actions in the header. The panel can be set to disabled to prevent
 * changes to the mode, account type, or account selections.
 */

class AccountSelectListView extends JPanel implements PropertyChangeListener {
  /**
   * Owns the table model, the selection mode and row data; the view only reads from it and
   * forwards user actions to it.
   */
  private final AccountSelectListController _controller;
  private PelnoviaGUI mdGUI;
  /**
   * Null until layoutViewUI runs setupTable, so setEnabled and setVisible(true) need that call to
   * have happened first.
   */
  private JTable _table;
  /**
   * Button returned by the label row, kept so the type menu can be anchored under it; set only
   * when more than one account type is allowed.
   */
  private JComponent _typeLabel;
  private JComponent _exceptTypeLabel;
  /**
   * Null unless more than one account type is allowed, which is why updateModeLabel checks it
   * before use.
   */
  private MDAction _modeAction;
  /**
   * Read only once, when setupTable creates the cell renderer, so a value set after layoutViewUI
   * has no effect on the table.
   */
  private String _specialToolTip = null;
  private ClickLabelListPanel _selectClickLabels;

  AccountSelectListView(final AccountSelectListController controller) {
    setLayout(new GridBagLayout());
    _controller = controller;
    mdGUI = controller.getMDGUI();
    // Keeps room for the label row plus a few table rows when the surrounding layout shrinks the
    // panel.
    setMinimumSize(new Dimension(200, 88));
  }

  public void layoutViewUI() {
    MDResourceProvider resources = _controller.getResourceProvider();

    _selectClickLabels = new ClickLabelListPanel();
    _selectClickLabels.addLabel(UiUtil.getLabelText(resources, "select"));
    _selectClickLabels.addLabel(MDAction.makeKeyedAction(mdGUI, "all", "list_select_all", new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent evt) {
        _controller.selectAll();
        _table.requestFocusInWindow();
      }
    }));
    _selectClickLabels.addLabel(MDAction.makeKeyedAction(mdGUI, "none", "list_select_none", new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent evt) {
        _controller.selectNone();
        _table.requestFocusInWindow();
      }
    }));

    // The include-type and except-type menus use the same controller call; the boolean is true for
    // the type label and false for the except label, and each passes its own button as the menu
    // anchor.
    if (_controller.getAllowedTypeCount() > 1) {

      _typeLabel = _selectClickLabels.addLabel(MDAction.makeKeyedAction(mdGUI, "type", "type_menu_label", new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent evt2) {
              _controller.showTypeMenu(_typeLabel, true);
              _table.requestFocusInWindow();
            }
          }
      ).addIcon(mdGUI.getImages().getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/glyph_triangle_down.png", mdGUI.getColors().defaultTextForeground)));

      _exceptTypeLabel = _selectClickLabels.addLabel(MDAction.makeKeyedAction(mdGUI, "except_type", "except_menu_label", new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent evt2) {
              _controller.showTypeMenu(_exceptTypeLabel, false);
              _table.requestFocusInWindow();
            }
          }
      ).addIcon(mdGUI.getImages().getIconWithColor("/com/pelnovia/apps/md/view/gui/glyphs/glyph_triangle_down.png", mdGUI.getColors().defaultTextForeground)));


    }

    // The mode button names the mode the user would switch to, not the current one: in MODE_TYPE
    // it shows the by-account text, and in any other mode it shows the by-type text.
    if (_controller.getAllowedTypeCount() > 1) {
      _selectClickLabels.addLabel(UiUtil.getLabelText(resources, "show"));
      AccountSelectListMode currentMode = _controller.getSelectionMode();

      String text;
      if (AccountSelectListMode.MODE_TYPE.equals(currentMode)) {
        text = getByIndividualText();
      } else {
        text = getByTypeText();
      }
      _modeAction = MDAction.make(text).command("mode_label").callback(evt -> toggleDisplayMode());
      _selectClickLabels.addLabel(_modeAction);
    }
    // Labels are only placed on screen here, so this must come after every addLabel call.
    _selectClickLabels.layoutUI();
    add(_selectClickLabels, GridC.getc(0, 0).west());
    // setupTable must run first, because setupTableColumns sizes columns in the table it creates;
    // the table then fills all spare space below the labels, with no horizontal scrollbar.
    setupTable();
    setupTableColumns();
    add(new JScrollPane(_table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER), GridC.getc(0, 1).wxy(1f, 1f).fillboth());

  }

  @Override
  public void setVisible(final boolean isVisible) {
    if (isVisible) {
      setupTableColumns();  // reapply the column widths before showing
    }
    super.setVisible(isVisible);
  }

  /**
   * Switches between the two modes: MODE_ACCOUNT becomes MODE_TYPE, and any other mode becomes
   * MODE_ACCOUNT.
   */
  private void toggleDisplayMode() {
    AccountSelectListMode currentMode = _controller.getSelectionMode();

    if (AccountSelectListMode.MODE_ACCOUNT.equals(currentMode)) {
      _controller.setSelectionMode(AccountSelectListMode.MODE_TYPE);
    } else {
      _controller.setSelectionMode(AccountSelectListMode.MODE_ACCOUNT);
    }
    // Re-enables the table and labels whatever their earlier state was.
    enableTable(true);
    _table.requestFocusInWindow();
  }

  @Override
  public void setEnabled(final boolean enabled) {
    super.setEnabled(enabled);
    enableTable(enabled);
    // setupTable removes the header, so this branch runs only if a header is set again later.
    if (_table.getTableHeader() != null) {
      recurseEnable(_table.getTableHeader(), enabled);
    }
  }

  /**
   * Both event names lead to the same label refresh, so the mode text follows both filter and mode
   * changes.
   */
  @Override
  public void propertyChange(PropertyChangeEvent event) {
    String eventId = event.getPropertyName();
    if ("filterChange".equals(eventId)) {
      updateModeLabel();
    }
    if ("selModeChange".equals(eventId)) {
      updateModeLabel();
    }
  }

  private void enableTable(boolean enabled) {
    recurseEnable(_table, enabled);
    recurseEnable(_selectClickLabels, enabled);
  }

  /**
   * Depth-first: sets the flag on the component, then on every descendant container and component
   * below it.
   */
  private static void recurseEnable(Component parent, boolean enabled) {
    parent.setEnabled(enabled);
    if (parent instanceof Container) {
      for (Component child : ((Container) parent).getComponents()) {
        recurseEnable(child, enabled);
      }
    }
  }

  /**
   * Sets up the table data model, column model, and select action.
   */
  private void setupTable() {
    // Column 0 holds the checkbox and column 1 the account name; cells get their renderer by the
    // column class that the model reports, Boolean or String.
    TableColumnModel columnModel = new DefaultTableColumnModel();
    TableColumn column = new TableColumn(0);
    columnModel.addColumn(column);
    column = new TableColumn(1);
    columnModel.addColumn(column);
    _table = new JTable();
    AccountListCellRenderer defaultRenderer = new AccountListCellRenderer(_controller.getMDGUI(), _specialToolTip);
    SelectCellRenderer selectColumnRenderer = new SelectCellRenderer();
    _table.setDefaultRenderer(String.class, defaultRenderer);
    _table.setDefaultRenderer(Boolean.class, selectColumnRenderer);
    _table.setColumnModel(columnModel);
    // Rows are 1.5 times the font height, so a font height of 16 pixels gives rows 24 pixels high.
    FontMetrics fm = defaultRenderer.getFontMetrics(selectColumnRenderer.getFont());
    _table.setRowHeight((int) Math.round(fm.getHeight()*1.5));
    // The same model serves as both table model and selection model, so a row's checkbox state and
    // its table selection are one piece of state.
    AccountSelectListTableModel tableModel = new AccountSelectListTableModel(_controller);
    _controller.setTableModel(tableModel);
    _table.setModel(tableModel);
    _table.setSelectionModel(tableModel);
    // Runs only after the model is attached to both the controller and the table, so the loaded
    // rows reach the displayed table.
    _controller.loadData();
    _table.setShowGrid(false);
    _table.setRowMargin(0);
    _table.setTableHeader(null);
    _table.addMouseListener(new SelectTableMouseListener());
  }

  /**
   * Handles only left clicks on an enabled table. A selection-extension click selects the rows
   * from the lead row to the clicked row, and a plain click toggles the clicked row.
   */
  private class SelectTableMouseListener extends MouseAdapter {
    @Override
    public void mousePressed(MouseEvent event) {
      if (SwingUtilities.isLeftMouseButton(event)) {
        if (!_table.isEnabled()) {
          return;
        }
        // bail if not in a valid column
        int colIndex = _table.columnAtPoint(event.getPoint());
        if (colIndex < 0 || colIndex > 1) return;
        // bail if not over a valid row
        int rowIndex = _table.rowAtPoint(event.getPoint());
        // Ignores clicks below the last row, where rowAtPoint returns -1.
        if (rowIndex < 0 || rowIndex >= _controller.getTableModel().getRowCount()) return;

        int leadIndex = _table.getSelectionModel().getLeadSelectionIndex();

        // an extend-selection click
        if (AwtUtil.isSelectionExtensionEvent(event)) {
          // extend selection
          if (leadIndex >= 0 && rowIndex != leadIndex) {
            _controller.selectRowRange(leadIndex, rowIndex, true);
          }
        }
        // just a normal click
        else {
          // toggle this checkbox then set it
          AccountSelectListTableModel tableModel = _controller.getTableModel();
          // For example, clicking unchecked row 3 calls selectRow(3, true) and makes row 3 the
          // lead; unchecking a row leaves the lead where it was.
          boolean nowSelected = !tableModel.isSelectedIndex(rowIndex);
          _controller.selectRow(rowIndex, nowSelected, true);
          // set lead
          if (nowSelected) {
            _table.getSelectionModel().setLeadSelectionIndex(rowIndex);
            if (leadIndex >= 0) {
              // Repaints the previous lead row so that it is drawn again without the lead state.
              tableModel.fireTableRowsUpdated(leadIndex, leadIndex);
            }
          }
        }
      }
    }
  }


  /**
   * Account cell renderer that shows special rows in bold with a special tooltip when they are selected.
   */
  private class AccountListCellRenderer extends AccountTreeCellRenderer {
    /**
     * Attribute map that makes deriveFont return a bold version of the current font for special
     * rows.
     */
    private final Map<AttributedCharacterIterator.Attribute, Object> _specialSettings = new HashMap<AttributedCharacterIterator.Attribute, Object>();
    private final String _specialToolTip;

    AccountListCellRenderer(final PelnoviaGUI mdGUI, final String specialToolTip) {
      super(mdGUI);
      _specialToolTip = specialToolTip;
      _specialSettings.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      // Passes false for isSelected, so the base renderer never paints the usual selection
      // highlight; selected rows are marked only by the font and tooltip changes below.
      JComponent result = (JComponent) super.getTableCellRendererComponent(table, value, false, hasFocus, row, column);
      if (column == 1) {
        result.setToolTipText(_controller.getTooltip(row));
      }
      boolean special = _controller.isRowSpecial(row);
      boolean enabled = table.isEnabled();
      // In a selected, enabled row a special row gets bold text and the special tooltip, and any
      // other row loses its tooltip, including the one column 1 just received.
      if (isSelected && enabled) {
        if (special) {
          setFont(getFont().deriveFont(_specialSettings));
          result.setToolTipText(_specialToolTip);
        } else {
          result.setToolTipText(null);
        }
      }
      result.setEnabled(enabled);
      return result;
    }
  }

  /**
   * Checkbox renderer for the selection column of the table.
   */
  static class SelectCellRenderer extends JCheckBox implements TableCellRenderer {
    /**
     * Reserves one pixel on each side when the cell has no focus.
     */
    private static final Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

    public SelectCellRenderer() {
      this.setHorizontalAlignment(JCheckBox.CENTER);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      boolean enabled = table.isEnabled();
      setEnabled(enabled);
      if (enabled) {
        setForeground(table.getForeground());
        setBackground(table.getBackground());
      } else {
        setForeground(UIManager.getColor("Label.disabledForeground"));
        setBackground(UIManager.getColor("control"));
      }
      setSelected(value != null && (Boolean) value);

      if (hasFocus) {
        setBorder(UIManager.getBorder("Table.focusCellHighlightBorder"));
      } else {
        setBorder(noFocusBorder);
      }
      return this;
    }
  }


  /**
   * Sets the pixel widths of the columns.
   */
  private void setupTableColumns() {
    // The checkbox column stays between 24 and 36 pixels wide, so extra width goes to the name
    // column.
    _table.getColumnModel().getColumn(0).setMinWidth(24);
    _table.getColumnModel().getColumn(0).setMaxWidth(36);
    // We aren't setting a max on the NAME column
    _table.getColumnModel().getColumn(1).setPreferredWidth(250);
  }

  /**
   * Affects only a renderer created after this call, that is, when it is called before
   * layoutViewUI.
   */
  public void setSpecialDisplayToolTip(String toolTip) {
    _specialToolTip = toolTip;
  }

  /**
   * Does nothing when the mode button was not created. Otherwise it resets the button text from
   * the current mode, then lays out the label row again, because the new text can change the
   * button's width.
   */
  private void updateModeLabel() {
    if (_modeAction == null) {
      return;
    }
    AccountSelectListMode currentMode = _controller.getSelectionMode();
    if (AccountSelectListMode.MODE_TYPE.equals(currentMode)) {
      _modeAction.setNonKeyLabel(getByIndividualText());
    } else {
      _modeAction.setNonKeyLabel(getByTypeText());
    }
    _selectClickLabels.invalidate();
    _selectClickLabels.layoutUI();
    invalidate();
    revalidate();

  }

  private String getByIndividualText() {
    MDResourceProvider resources = _controller.getResourceProvider();

    return resources.getStr("selby_acct_both");
  }

  private String getByTypeText() {
    MDResourceProvider resources = _controller.getResourceProvider();

    return resources.getStr("selby_type_both");
  }
}
