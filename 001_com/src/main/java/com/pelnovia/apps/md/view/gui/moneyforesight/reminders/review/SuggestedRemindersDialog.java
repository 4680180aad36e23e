/*
 * Builds a non-modal Swing dialog that lists suggested reminders in a sortable table, with a tick
 * box on each row for applying that suggestion. show sorts the rows by reminder name, loads them
 * into the inner table model and makes the dialog visible; callers then read the tick boxes
 * through anyUnappliedSuggestions or getUnappliedReminders. Selecting rows reports the category
 * ids of the selected rows to a CategorySelectionListener. The right-click menu either opens the
 * reminder through the FeatureModuleContext or deletes it, notifying a DeleteReminderListener
 * before the row is dropped. Because the table sorts itself, view row indexes are always mapped to
 * model indexes before a row is read.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.reminders.review;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.CurrencyUtil;
import com.zaltaria.pelnovia.model.Reminder;
import com.pelnovia.apps.md.controller.FeatureModuleContext;
import com.pelnovia.apps.md.view.gui.moneyforesight.prefs.PelnoviaDateFormatter;
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.TableColumnDescriptor;
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.UiComponentUtils;
import com.pelnovia.apps.md.view.gui.moneyforesight.util.AmountFormatter;
import com.pelnovia.util.UiUtil;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Presents the user with a list of suggested reminders and enables him to apply them.
 */
public class SuggestedRemindersDialog
{
    private final JDialog dialog;
    private final Action closeAction;
    private final PelnoviaDateFormatter pelnoviaDateFormatter;
    private final CurrencyType baseCurrency;
    private final CategorySelectionListener categorySelectionListener;
    private final DeleteReminderListener deleteReminderListener;
    private final FeatureModuleContext featureModuleContext;
    /**
     * The model and table are built in field initialisers, so both already exist when the
     * constructor calls createTable to configure them.
     */
    private final SuggestedReminderTableModel tableModel = new SuggestedReminderTableModel();
    private final JTable table = new JTable(tableModel);

    public SuggestedRemindersDialog(JFrame owner,
                                    WindowListener windowListener,
                                    Action closeAction,
                                    PelnoviaDateFormatter pelnoviaDateFormatter,
                                    CurrencyType baseCurrency,
                                    CategorySelectionListener categorySelectionListener,
                                    DeleteReminderListener deleteReminderListener,
                                    FeatureModuleContext featureModuleContext)
    {
        // false makes the dialog non-modal, so the owner frame stays usable while it is open.
        dialog = new JDialog(owner, false);
        this.closeAction = closeAction;
        this.pelnoviaDateFormatter = pelnoviaDateFormatter;
        this.baseCurrency = baseCurrency;
        this.categorySelectionListener = categorySelectionListener;
        this.deleteReminderListener = deleteReminderListener;
        this.featureModuleContext = featureModuleContext;
        dialog.setTitle("Foresight - Suggested Reminders (beta)");
        dialog.setBackground(Color.WHITE);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setResizable(false);
        dialog.setPreferredSize(new Dimension(1200, 1200));
        dialog.addWindowListener(windowListener);
        dialog.add(createCentrePanel(), BorderLayout.CENTER);
        dialog.add(createBottomPanel(), BorderLayout.SOUTH);
        // pack sizes the dialog from the panels just added; setLocationRelativeTo runs after it so
        // that centring on the owner uses the final size.
        dialog.pack();
        dialog.setLocationRelativeTo(owner);
    }

    private JPanel createCentrePanel()
    {
        JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        panel.add(createTable(), BorderLayout.CENTER);
        return panel;
    }

    private JScrollPane createTable()
    {
        table.setFillsViewportHeight(true);
        // This installs the row sorter that getRowInModel relies on; without it, getRowSorter
        // would return null and every row lookup would throw.
        table.setAutoCreateRowSorter(true);
        table.setPreferredScrollableViewportSize(new Dimension(1200, 1500));
        // configure fetches columns by index from the column model, which at this point still
        // follows model order because the user cannot have moved any columns yet.
        tableModel.configure(table);
        initPopupMenu();
        table.getSelectionModel().addListSelectionListener(e ->
        {
            // Skipping adjusting events means a drag-selection reports its categories once, when
            // it ends, rather than once for every intermediate row.
            if (!e.getValueIsAdjusting())
            {
                fireCategoriesSelected();
            }
        });

        return new JScrollPane(table);
    }

    private void initPopupMenu()
    {
        JPopupMenu popupMenu = new JPopupMenu();
        popupMenu.add(createPopupMenuEditItem());
        popupMenu.add(createPopupMenuDeleteItem());
        addPopupMenuListener(popupMenu);
        table.setComponentPopupMenu(popupMenu);
    }

    private void addPopupMenuListener(JPopupMenu popupMenu)
    {
        popupMenu.addPopupMenuListener(new PopupMenuListener()
        {
            public void popupMenuWillBecomeVisible(PopupMenuEvent e)
            {
                UiUtil.runOnUIThread(() ->
                {
                    // Converts the popup's top-left corner into table coordinates to find the row
                    // the menu opened over, so a right-click on an unselected row selects that row
                    // before Edit or Delete act on it.
                    int rowAtPoint =
                            table.rowAtPoint(SwingUtilities.convertPoint(popupMenu, new Point(0, 0), table));
                    // rowAtPoint returns -1 when the point is below the last row; the existing
                    // selection is then left as it is.
                    if (rowAtPoint > -1)
                    {
                        table.setRowSelectionInterval(rowAtPoint, rowAtPoint);
                    }
                });
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
            {
            }

            public void popupMenuCanceled(PopupMenuEvent e)
            {
            }
        });
    }

    private JMenuItem createPopupMenuDeleteItem()
    {
        JMenuItem deleteItem = new JMenuItem("Delete");
        deleteItem.addActionListener(e ->
        {
            int selectedRow = table.getSelectedRow();
            // With no selected row, getSelectedRow gives -1 and there is nothing to delete.
            if (selectedRow < 0)
            {
                return;
            }
            // The listener is told first and the row is removed afterwards; deleteRow(row) removes
            // by equals, which here is object identity because the row class does not override it.
            SuggestedReminderTableRow row = getRowInModel(selectedRow);
            deleteReminderListener.deleteReminder(row.getReminder());
            tableModel.deleteRow(row);
        });
        return deleteItem;
    }

    private JMenuItem createPopupMenuEditItem()
    {
        JMenuItem editItem = new JMenuItem("Edit...");
        editItem.addActionListener(e ->
        {
            int selectedRow = table.getSelectedRow();
            if (selectedRow < 0)
            {
                return;
            }
            SuggestedReminderTableRow row = getRowInModel(selectedRow);
            // The reminder UUID is placed straight into the showobj URL along with edit=y.
            String reminderId = row.getReminder().getUUID();

            if (featureModuleContext.getBuild() >= 1862)
            {
                // open the single reminder for editing
                featureModuleContext.showURL("pelnovia:showobj?id=" + reminderId + "&edit=y");
            }
            else
            {
                // revert to the old way
                featureModuleContext.showURL("pelnovia:editreminders");
            }
        });
        return editItem;
    }

    private void fireCategoriesSelected()
    {
        categorySelectionListener.onCategoriesSelected(getSelectedCategoryIds());
    }

    /**
     * getSelectedRows gives view indexes, so each one is mapped to the model first. Collecting
     * into a set merges rows that share a category, and an empty selection gives an empty set, so
     * the listener also learns when the selection is cleared.
     */
    private Set<String> getSelectedCategoryIds()
    {
        int[] selectedRows = table.getSelectedRows();
        return Arrays.stream(selectedRows)
                .mapToObj(row -> getRowInModel(row))
                .map(node -> node.getCategoryId())
                .collect(Collectors.toSet());
    }

    private SuggestedReminderTableRow getRowInModel(int rowIndexInTable)
    {
        // Clicking a column header re-sorts the view, so a view index and a model index can
        // differ; for example, view row 0 may hold model row 3.
        int rowIndexInModel = table.getRowSorter().convertRowIndexToModel(rowIndexInTable);
        return tableModel.getRow(rowIndexInModel);
    }

    private JComponent createBottomPanel()
    {
        // Escape on the layered pane and the Close button trigger the same closeAction, so both
        // ways of closing behave the same.
        UiComponentUtils.bindCloseActionToEscForPane(closeAction, dialog.getLayeredPane());
        JButton closeButton = new JButton(closeAction);
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        panel.add(closeButton);
        panel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 5));
        return panel;
    }

    public void show(List<SuggestedReminderTableRow> suggestedReminders)
    {
        // The rows are sorted into a new list and the caller's list is left as it was; clicking a
        // column header can still re-sort the view afterwards.
        List<SuggestedReminderTableRow> rows = suggestedReminders.stream()
                .sorted(Comparator.comparing(v -> v.getReminderName()))
                .collect(Collectors.toList());
        // Replaces any rows from an earlier show, so calling show again does not append to the
        // previous list.
        tableModel.setRows(rows);
        dialog.setVisible(true);
    }

    public void close()
    {
        dialog.dispose();
    }

    public Component getFrame()
    {
        return dialog;
    }

    public boolean anyUnappliedSuggestions()
    {
        // Returns true as soon as one row is unticked, and false for an empty table, since
        // anyMatch on an empty stream gives false.
        return tableModel.rows.stream().anyMatch(row -> !row.getCommit());
    }

    public Set<Reminder> getUnappliedReminders()
    {
        // The result holds the reminders of every unticked row, read straight from the model's row
        // list in model order.
        return tableModel.rows.stream()
                .filter(row -> !row.getCommit())
                .map(row -> row.getReminder())
                .collect(Collectors.toSet());
    }

    public void removeReminder(Reminder reminder)
    {
        // Matching is by UUID rather than object identity, so a different Reminder instance for
        // the same reminder still matches; only the first matching row is removed.
        tableModel.rows.stream()
                .filter(row -> row.getReminder().getUUID().equals(reminder.getUUID()))
                .findFirst()
                .ifPresent(row -> tableModel.deleteRow(row));
    }

    /**
     * Backs the table with an ordered list of rows and column descriptors. getValueAt, setValueAt
     * and isCellEditable use hard-coded column indexes, so they depend on the order of the
     * addColumn calls in the constructor.
     */
    public class SuggestedReminderTableModel extends AbstractTableModel
    {
        private static final String NAME_COLUMN_NAME = "Name";
        private static final String ACCOUNT_COLUMN_NAME = "Account";
        private static final String FREQUENCY_DESCRIPTION_COLUMN_NAME = "Frequency";
        private static final String INITIAL_DATE_COLUMN_NAME = "Initial Date";
        private static final String AMOUNT_COLUMN_NAME = "Amount";
        private static final String APPLY_SUGGESTION_COLUMN_NAME = "Apply Suggestion";

        /**
         * The order in which columns are added is their model index, from 0 for Name to 5 for
         * Apply Suggestion.
         */
        private final List<TableColumnDescriptor> columnDescriptors = new ArrayList<>();
        private final List<SuggestedReminderTableRow> rows = new ArrayList<>();

        public SuggestedReminderTableModel()
        {
            // A single renderer instance is shared by the first five columns, so any state it sets
            // on its label carries over from one cell to the next.
            Renderer renderer = new Renderer();

            addColumn(NAME_COLUMN_NAME, String.class, renderer, 300);
            addColumn(ACCOUNT_COLUMN_NAME, String.class, renderer, 180);
            addColumn(FREQUENCY_DESCRIPTION_COLUMN_NAME, String.class, renderer, 150);
            // A null width skips setPreferredWidth in configure, so the column keeps JTable's
            // default width.
            addColumn(INITIAL_DATE_COLUMN_NAME, Date.class, renderer, null);
            addColumn(AMOUNT_COLUMN_NAME, Double.class, renderer, null);
            // With no custom renderer, JTable draws this Boolean column with its default Boolean
            // renderer, a check box.
            addColumn(APPLY_SUGGESTION_COLUMN_NAME, Boolean.class, null, null);
        }

        private void addColumn(String columnName,
                               Class<?> columnClass,
                               TableCellRenderer columnCellRenderer,
                               Integer preferredColumnWidth)
        {
            // The column name is passed twice to the builder, and getColumnName later reads it
            // back as the column label.
            TableColumnDescriptor.Builder builder =
                    new TableColumnDescriptor.Builder(columnName, columnName);
            builder.columnClass(columnClass);

            if (columnCellRenderer != null)
            {
                builder.cellRenderer(columnCellRenderer);
            }

            builder.preferredColumnWidth(preferredColumnWidth);
            columnDescriptors.add(builder.build());
        }

        @Override
        public String getColumnName(int column)
        {
            return columnDescriptors.get(column).getColumnLabel();
        }

        @Override
        public int getRowCount()
        {
            return rows.size();
        }

        @Override
        public int getColumnCount()
        {
            return columnDescriptors.size();
        }

        public SuggestedReminderTableRow getRow(int rowIdx)
        {
            return rows.get(rowIdx);
        }

        @Override
        public Class<?> getColumnClass(int columnIndex)
        {
            return columnDescriptors.get(columnIndex).getColumnClass();
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex)
        {
            SuggestedReminderTableRow row = rows.get(rowIndex);
            switch (columnIndex)
            {
                case 0:
                    return row.getReminderName();
                case 1:
                    return row.getAccountName();
                case 2:
                    return row.getFrequencyDescription();
                case 3:
                    // Holds the date int, which the renderer formats through the Pelnovia date
                    // formatter.
                    return row.getInitialDate();
                case 4:
                    return row.getAmount();
                case 5:
                    return row.getCommit();
            }
            // Any column index outside 0 to 5 yields null.
            return null;
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex)
        {
            // Only the apply column, index 5, accepts edits, which matches isCellEditable; the new
            // value arrives as a Boolean from the check box editor.
            if (columnIndex == 5)
            {
                SuggestedReminderTableRow row = getRow(rowIndex);
                row.setCommit((Boolean) aValue);
            }
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex)
        {
            return columnIndex == 5;
        }

        public void clear()
        {
            rows.clear();
            // fireTableDataChanged tells the table and its sorter that every row may have changed,
            // so the view is rebuilt.
            fireTableDataChanged();
        }

        public void configure(JTable table)
        {
            for (int columnIndex = 0; columnIndex < columnDescriptors.size(); columnIndex++)
            {
                TableColumnDescriptor columnDescriptor = columnDescriptors.get(columnIndex);
                // getColumn takes a view index here, which matches the model index only because
                // this runs before any columns are moved.
                TableColumn tableColumn = table.getColumnModel().getColumn(columnIndex);
                TableCellRenderer cellRenderer = columnDescriptor.getCellRenderer();

                if (cellRenderer != null)
                {
                    tableColumn.setCellRenderer(cellRenderer);
                }

                if (columnDescriptor.getPreferredColumnWidth() != null)
                {
                    tableColumn.setPreferredWidth(columnDescriptor.getPreferredColumnWidth());
                }

                TableCellEditor cellEditor = columnDescriptor.getCellEditor();

                if (cellEditor != null)
                {
                    tableColumn.setCellEditor(cellEditor);
                }
            }
        }

        public void setRows(List<SuggestedReminderTableRow> tableRows)
        {
            rows.clear();
            rows.addAll(tableRows);
            fireTableDataChanged();
        }

        public void deleteRow(int rowIdx)
        {
            rows.remove(rowIdx);
            fireTableDataChanged();
        }

        public void deleteRow(SuggestedReminderTableRow row)
        {
            // Removes the first row equal to the given one; if it is not present the list is
            // unchanged, but the table is still notified.
            rows.remove(row);
            fireTableDataChanged();
        }

        private class Renderer extends DefaultTableCellRenderer
        {
            @Override
            public Component getTableCellRendererComponent(JTable table,
                                                           Object value,
                                                           boolean isSelected,
                                                           boolean hasFocus,
                                                           int row,
                                                           int column)
            {
                JLabel label = (JLabel) super.getTableCellRendererComponent(table, value,
                        isSelected, hasFocus, row, column);
                // The cell's column is looked up by its model name, so moving a column does not
                // change how its cells are formatted.
                String columnName = getColumnName(table.convertColumnIndexToModel(column));

                if (AMOUNT_COLUMN_NAME.equals(columnName))
                {
                    // the amount is shown in the account currency
                    String formattedAmount = getFormattedAmount(table, row, (Double) value);
                    // The cached base-currency amount is converted back into the row's account
                    // currency before it is formatted.
                    label.setText(formattedAmount);
                    label.setHorizontalAlignment(SwingConstants.RIGHT);
                }
                else if (INITIAL_DATE_COLUMN_NAME.equals(columnName))
                {
                    // A null date shows as an empty cell instead of being passed to the formatter.
                    Integer localDateOrNull = (Integer) value;

                    if (localDateOrNull != null)
                    {
                        label.setText(pelnoviaDateFormatter.format(localDateOrNull));
                    }
                    else
                    {
                        label.setText("");
                    }
                }
                else
                {
                    // Because the label is shared, left alignment is set explicitly here so that
                    // the right alignment set for an amount cell does not carry over.
                    label.setHorizontalAlignment(SwingConstants.LEFT);
                }

                return label;
            }

            private String getFormattedAmount(JTable table,
                                              int row,
                                              Double amountInBaseCurrencyAsDouble)
            {
                CurrencyType accountCurrencyType = getAccountCurrencyType(table, row);
                double amountInAccountCurrencyAsDouble =
                        convertToAccountCurrency(amountInBaseCurrencyAsDouble, accountCurrencyType);
                return AmountFormatter.getFormattedAmount(amountInAccountCurrencyAsDouble, accountCurrencyType);
            }

            private CurrencyType getAccountCurrencyType(JTable table, int row)
            {
                // The renderer is given a view row, so it is mapped to the model row before the
                // rows list is indexed.
                int modelRowIndex = table.convertRowIndexToModel(row);
                SuggestedReminderTableRow tableRow = rows.get(modelRowIndex);
                Account account = tableRow.getAccount();
                return account.getCurrencyType();
            }

            private double convertToAccountCurrency(Double amountInBaseCurrencyAsDouble,
                                                    CurrencyType accountCurrencyType)
            {
                // Round-trips the amount: the base-currency double becomes a base long,
                // CurrencyUtil.convertValue turns that into an account-currency long, and the
                // account currency turns it back into a double for AmountFormatter.
                long amountInBaseCurrencyAsLong = baseCurrency.getLongValue(amountInBaseCurrencyAsDouble);
                long amountInAccountCurrencyAsLong =
                        CurrencyUtil.convertValue(amountInBaseCurrencyAsLong, baseCurrency, accountCurrencyType);
                return accountCurrencyType.getDoubleValue(amountInAccountCurrencyAsLong);
            }
        }
    }

    public interface CategorySelectionListener
    {
        /**
         * Receives the category ids of the current selection each time it settles; the set may be
         * empty.
         */
        void onCategoriesSelected(Set<String> categoryIds);
    }

    public interface DeleteReminderListener
    {
        /**
         * Called before the dialog removes the reminder's row from its table.
         */
        void deleteReminder(Reminder reminder);
    }
}
