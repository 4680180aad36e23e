package com.pelnovia.apps.md.view.gui.select;

import com.pelnovia.apps.md.view.gui.AccountTreeCellRenderer;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.awt.GridC;
import com.pelnovia.util.UiUtil;

import java.awt.Component;
import java.awt.Container;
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
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * The view element for an account list selector.
 */
class AccountSelectListView extends JPanel
                            implements PropertyChangeListener {

  /** Should be held for this table */
  private final AccountSelectListController _controller;

  /** Table associated with this content */
  private JTable _table;

  /** Account type label action for type submenu */
  private JComponent _typeLabel;

  /** Except-Account type label action for type submenu */
  private JComponent _exceptTypeLabel;

  /** Action to change the mode of the panel */
  private MDAction _modeAction;

  /**
   * Must be set through setSpecialDisplayToolTip before layoutViewUI, because setupTable hands its
   * value to the renderer once.
   */
  private String _specialToolTip = null;

  /** UI for panel that displays manipulation options */
  private ClickLabelListPanel _selectClickLabels;

  private PelnoviaGUI mdGUI;

  /**
   * Constructs a list for Account selection.
   *
   * @param controller Controller that owns the view
   */
  AccountSelectListView(AccountSelectListController controller) {
    setLayout(new GridBagLayout());
    _controller = controller;
    this.mdGUI = controller.getMDGUI();
  }


  /**
   * Construct the view list for an account selector instance
   */
  public void layoutViewUI() {
    MDResourceProvider resources = _controller.getResourceProvider();

    _selectClickLabels = new ClickLabelListPanel();

    _selectClickLabels.addLabel(UiUtil.getLabelText(resources, "select"));

    _selectClickLabels.addLabel(MDAction.makeKeyedAction(mdGUI, "accountfilter.all", "list_select_all", new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        _controller.selectAll();
        _table.requestFocusInWindow();
      }
    }));

    _selectClickLabels.addLabel(MDAction.makeKeyedAction(mdGUI, "none", "list_select_none", new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        _controller.selectNone();
        _table.requestFocusInWindow();
      }
    }));

    // Type menus and the mode toggle appear only when more than one type is allowed; with one
    // type, _modeAction stays null.
    if (_controller.getAllowedTypeCount()>1) {
      _typeLabel = _selectClickLabels.addLabel(MDAction.makeKeyedAction(mdGUI, "type", "type_menu_label", new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          _controller.showTypeMenu(_typeLabel, true);
          _table.requestFocusInWindow();
        }
      }).addIcon(mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_triangle_down.png")));

      _exceptTypeLabel = _selectClickLabels.addLabel(MDAction.makeKeyedAction(mdGUI, "except_type", "except_menu_label", new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          _controller.showTypeMenu(_exceptTypeLabel, false);
          _table.requestFocusInWindow();
        }
      }).addIcon(mdGUI.getImages().getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_triangle_down.png")));
    }

    if (_controller.getAllowedTypeCount()>1) {
      _selectClickLabels.addLabel(UiUtil.getLabelText(resources, "show"));

      AccountSelectListMode currentMode = _controller.getSelectionMode();
      String text;

      // The label names the mode the button switches to, not the current one.
      if (AccountSelectListMode.MODE_TYPE.equals(currentMode)) {
        text = getByIndividualText();
      } else {
        text = getByTypeText();
      }

      _modeAction = MDAction.makeNonKeyedAction(mdGUI, text, "mode_label", new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          toggleDisplayMode();
        }
      });
      _selectClickLabels.addLabel(_modeAction);
    }

    _selectClickLabels.layoutUI();

    add(_selectClickLabels, GridC.getc(0,0).west());

    // The table must exist before the column widths are set and before the scroll pane wraps it.
    setupTable();
    setupTableColumns();

    // The horizontal scrollbar is off, so the name column is squeezed to the viewport width.
    add(new JScrollPane(_table, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER), GridC.getc(0,1).wxy(1,1).fillboth());
  }


  @Override
  public void setVisible(boolean visible) {
    if (visible) {
      // re-apply the column widths when shown...
      setupTableColumns();
    }

    // Column widths are re-applied before the panel is shown.
    super.setVisible(visible);
  }


  /**
   * Toggles the mode of this view which will display a different set of information
   * below.<P>
   *
   * Use this method with care, as it fires-off a change in mode.
   */
  private void toggleDisplayMode() {
    // Any mode other than per-account, including all-accounts, toggles back to per-account.
    AccountSelectListMode currentMode = _controller.getSelectionMode();

    // switch mode...
    if (AccountSelectListMode.MODE_ACCOUNT.equals(currentMode)) {
      _controller.setSelectionMode(AccountSelectListMode.MODE_TYPE);
    } else {
      _controller.setSelectionMode(AccountSelectListMode.MODE_ACCOUNT);
    }

    // trigger enables...
    enableTable(true);
    _table.requestFocusInWindow();
  }


  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    // Requires layoutViewUI to have run first; otherwise _table is null.
    enableTable(enabled);

    // enable the header components explicitly as well
    if (_table.getTableHeader()!=null) {
      // The header is removed in setupTable, so this branch normally does not run.
      recurseEnable(_table.getTableHeader(), enabled);
    }
  }


  /**
   * This is responsible for receiving certain Model updates within this
   * control, such as the filter or mode changing
   *
   * @param evt Event triggered
   */
  public void propertyChange(PropertyChangeEvent evt) {
    String eventId = evt.getPropertyName();

    if ("filterChange".equals(eventId)) {
      // Both filter and mode changes only refresh the mode label; the table rows are not reloaded
      // here.
      updateModeLabel();
    }

    if ("selModeChange".equals(eventId)) {
      updateModeLabel();
    }
  }


  /**
   * Sets all of the controls related to this control to the enable state
   * given.
   *
   * @param enabled TRUE to enable the controls, FALSE to disable
   */
  private void enableTable(boolean enabled) {
    recurseEnable(_table, enabled);
    recurseEnable(_selectClickLabels, enabled);
  }


  /**
   * Use this method to enable all controls based on a container root...
   *
   * @param root Root of container
   * @param enable TRUE to enable, FALSE to disable
   */
  private static void recurseEnable(Component root, boolean enable) {
    root.setEnabled(enable);
    if (root instanceof Container) {
      // Recurses through every descendant so nested controls follow the same enabled state.
      for(Component c: ((Container)root).getComponents()) {
        recurseEnable(c, enable);
      }
    }
  }


  /**
   * Sets up the account list along with the table and model, based on the
   * current account filter and selection in the controller
   */
  @SuppressWarnings({"ConstantConditions"})
  private void setupTable() {
    TableColumnModel colModel = new DefaultTableColumnModel();

    //Create the columns.
    TableColumn col;

    // the default column
    col = new TableColumn(0);
    colModel.addColumn(col);

    col = new TableColumn(1);
    colModel.addColumn(col);

    _table = new JTable();
    // The renderer copies the special tooltip now; later calls to setSpecialDisplayToolTip do not
    // reach it.
    AccountListCellRenderer defaultRenderer = new AccountListCellRenderer(_controller.getMDGUI(), _specialToolTip);
    SelectCellRenderer selectColumnRenderer = new SelectCellRenderer();
    _table.setDefaultRenderer(String.class, defaultRenderer);
    _table.setDefaultRenderer(Boolean.class, selectColumnRenderer);
    _table.setColumnModel(colModel);

    FontMetrics fm = defaultRenderer.getFontMetrics(selectColumnRenderer.getFont());
    // Row height is 1.5 times the font height: a 16-pixel font gives 24-pixel rows.
    _table.setRowHeight((int)Math.round(fm.getHeight()*1.5));

    // now set-up the other components...
    AccountSelectListTableModel tableModel = new AccountSelectListTableModel(_controller);
    // The controller must hold the table model before loadData fills it.
    _controller.setTableModel(tableModel);
    _table.setModel(tableModel);
    // The table model also serves as the selection model, so selection state and checkbox state
    // are the same data.
    _table.setSelectionModel(tableModel);
    _controller.loadData();

    _table.setShowGrid(false);
    _table.setRowMargin(0);
    _table.setTableHeader(null);
    _table.addMouseListener(new SelectTableMouseListener());
  }



  /**
   * Sets up the table column properties (minimum widths, etc).
   */
  private void setupTableColumns() {
    // Column 0 holds the checkbox, kept between 24 and 36 pixels; column 1 takes the remaining
    // width.
    _table.getColumnModel().getColumn(0).setMinWidth(24);
    _table.getColumnModel().getColumn(0).setMaxWidth(36);
    _table.getColumnModel().getColumn(1).setPreferredWidth(250);
  }


  /**
   * For extra selectable items, the tooltip here is used for "special"
   * rows
   *
   * @param tooltip Tooltip to apply
   */
  public void setSpecialDisplayToolTip(String tooltip) {
    _specialToolTip = tooltip;
  }


  /**
   * Updates the text on the label for the mode
   */
  private void updateModeLabel() {
    if (_modeAction==null) {
      return;
    }

    AccountSelectListMode currentMode = _controller.getSelectionMode();

    if (AccountSelectListMode.MODE_TYPE.equals(currentMode)) {
      _modeAction.setNonKeyLabel(getByIndividualText());
    } else {
      _modeAction.setNonKeyLabel(getByTypeText());
    }

    // update the layout...
    _selectClickLabels.invalidate();
    _selectClickLabels.layoutUI();
    invalidate();
    revalidate();
  }


  /**
   * Gives the text used for showing individual account selections
   * 
   * @return Text to use
   */
  private String getByIndividualText() {
    MDResourceProvider resources = _controller.getResourceProvider();
    return resources.getStr("selby_acct_both");
  }


  /**
   * Gives the text used for showing by-type account selections
   * @return Text to use
   */
  private String getByTypeText() {
    MDResourceProvider resources = _controller.getResourceProvider();
    return resources.getStr("selby_type_both");
  }


  /**
   * Renderer that shows special entries in bold with their own tooltip
   */
  private class AccountListCellRenderer extends AccountTreeCellRenderer {
    private final Map<AttributedCharacterIterator.Attribute, Object> _specialSettings = new HashMap<AttributedCharacterIterator.Attribute, Object>();

    private final String _specialToolTip;

    AccountListCellRenderer(PelnoviaGUI mdGUI, String specialToolTip) {
      super(mdGUI);
      _specialToolTip = specialToolTip;

      _specialSettings.put(TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD);
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
      // The selection flag is passed as false so the base renderer never paints selection
      // highlighting; selection is shown by the checkbox and bold text instead.
      JComponent result = (JComponent)super.getTableCellRendererComponent(table, value, false, hasFocus, row, column);

      if (column==1) {
        // The tooltip is reset on every call because one renderer component is reused for all
        // rows.
        result.setToolTipText(_controller.getTooltip(row));
      }

      boolean special = _controller.isRowSpecial(row);
      boolean enabled = table.isEnabled();

      // Bold text and the special tooltip apply only to selected rows in an enabled table.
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
   * Check box renderer for the selection column
   */
  static class SelectCellRenderer extends JCheckBox implements TableCellRenderer {

    private static final Border noFocusBorder = new EmptyBorder(1, 1, 1, 1);

    public SelectCellRenderer() {
      setHorizontalAlignment(SwingConstants.CENTER);
      setBorderPainted(true);
    }


    /**
     * We customize the table renderer for this object.  Most aspects are
     * replicated from JTable default implementation.
     */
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

      // A null value renders as unchecked.
      setSelected(value!=null && ((Boolean)value));

      if (hasFocus) {
        setBorder( UIManager.getBorder("Table.focusCellHighlightBorder") );
      } else {
        setBorder( noFocusBorder );
      }

      return this;
    }
  }


  /**
   * Mouse adapter that handles mouse click events in the table
   */
  private class SelectTableMouseListener extends MouseAdapter {
    public void mousePressed(MouseEvent e) {
      if (SwingUtilities.isLeftMouseButton(e)) {
        // when the table is disabled, the user cannot interact with it
        if (!_table.isEnabled()) {
          return;
        }

        // make sure the click is within the known columns...
        int colIndex = _table.columnAtPoint( e.getPoint() );
        // Only the two known columns react to clicks.
        if (colIndex <0 || colIndex>1) {
          return;
        }

        int rowIndex = _table.rowAtPoint( e.getPoint() );

        // just to be safe...
        if (rowIndex <0 || rowIndex >= _controller.getTableModel().getRowCount()) {
          return;
        }

        int leadIndex = _table.getSelectionModel().getLeadSelectionIndex();

        // if we're shift-selecting, just cascade the selection across, but ONLY
        // if we have a lead item...
        if (e.isShiftDown()) {
          // A shift-click with no lead row, or on the lead row itself, does nothing.
          if (leadIndex<0) {
            return;
          }

          if (rowIndex==leadIndex) {
            return;
          }

          // The lead is not moved after a range select, so successive shift-clicks extend from the
          // same anchor.
          _controller.selectRowRange(leadIndex, rowIndex, true);

          return;
        }

        // here, we've got a normal, single row entry...
        AccountSelectListTableModel tableModel = _controller.getTableModel();

        // A plain click toggles the row's state.
        boolean nowSelected = !tableModel.isSelectedIndex(rowIndex);

        _controller.selectRow(rowIndex, nowSelected, true);

        // move the lead to the newly selected row and repaint the old lead
        if (nowSelected) {
          _table.getSelectionModel().setLeadSelectionIndex(rowIndex);

          if ( leadIndex>=0 ) {
            // The old lead row is repainted so its focus or bold state refreshes.
            tableModel.fireTableRowsUpdated(leadIndex, leadIndex);
          }
        }
      }
    }
  }
}
