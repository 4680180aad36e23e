/*
 * Builds and shows the account set window: a sortable table of account sets on top and, below it,
 * the selected set's accounts beside its savings goals. The constructor checks its collaborators
 * and prepares the accounts list. It then binds both tables, the accounts list and the enabled
 * state of six of the seven actions to the view model through BeanBinder. Last it assembles the
 * panels and packs the frame, and show makes the frame visible. The actions do all the editing:
 * both tables are read-only and the accounts list cannot be selected. Two inner table models
 * describe their columns through descriptors and paint cells with their own renderers.
 */
package com.pelnovia.apps.md.view.gui.moneyforesight.accountset;

import com.jgoodies.binding.adapter.AbstractTableAdapter;
import com.pelnovia.apps.md.view.gui.moneyforesight.common.NullArgumentException;
import com.pelnovia.apps.md.view.gui.moneyforesight.domain.CurrencyAmount;
import com.pelnovia.apps.md.view.gui.moneyforesight.prefs.PelnoviaDateFormatter;
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.TableColumnDescriptor;
import com.pelnovia.apps.md.view.gui.moneyforesight.ui.jgoodies.BeanBinder;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class AccountSetView {

    private final JFrame frame = new JFrame("Foresight - Account Sets (beta)");
    private final AccountSetsTableModel accountSetsTableModel = new AccountSetsTableModel();
    /**
     * Each JTable is built with its model, so it creates its TableColumns at once from the model's
     * column count (two); each model's configure later relies on those columns already existing.
     */
    private final JTable accountSetsTable = new JTable(accountSetsTableModel);
    private final SavingsGoalTableModel savingsGoalTableModel = new SavingsGoalTableModel();
    private final JTable savingsGoalTable = new JTable(savingsGoalTableModel);
    /**
     * Raw JList whose items come from the view model's accounts property; it only displays them.
     */
    private final JList accountsList = new JList();
    /**
     * The actions are supplied by the caller; this view only puts them on buttons and, except for
     * addAccountSetAction, lets the view model drive their enabled state.
     */
    private final Action addAccountSetAction;
    private final Action editAccountSetAction;
    private final Action editAccountListAction;
    private final Action removeAccountSetAction;
    private final Action addSavingsGoalAction;
    private final Action editSavingsGoalAction;
    private final Action removeSavingsGoalAction;
    private final PelnoviaDateFormatter pelnoviaDateFormatter;
    private final AccountSetViewModel accountSetViewModel;

    public AccountSetView(AccountSetViewModel accountSetViewModel,
                          Action addAccountSetAction,
                          Action editAccountSetAction,
                          Action removeAccountSetAction,
                          Action editAccountListAction,
                          Action addSavingsGoalAction,
                          Action editSavingsGoalAction,
                          Action removeSavingsGoalAction,
                          PelnoviaDateFormatter pelnoviaDateFormatter) {
        // Every argument is checked before any field is assigned, so a null fails construction at
        // once through NullArgumentException, named by its parameter.
        NullArgumentException.throwIfNull(accountSetViewModel, "accountSetViewModel");
        NullArgumentException.throwIfNull(addAccountSetAction,
                                          "addAccountSetAction");
        NullArgumentException.throwIfNull(editAccountSetAction,
                                          "editAccountSetAction");
        NullArgumentException.throwIfNull(removeAccountSetAction,
                                          "removeAccountSetAction");
        NullArgumentException.throwIfNull(editAccountListAction,
                                          "editAccountListAction");
        NullArgumentException.throwIfNull(addSavingsGoalAction,
                                          "addSavingsGoalAction");
        NullArgumentException.throwIfNull(editSavingsGoalAction,
                                          "editSavingsGoalAction");
        NullArgumentException.throwIfNull(removeSavingsGoalAction,
                                          "removeSavingsGoalAction");
        NullArgumentException.throwIfNull(pelnoviaDateFormatter,
                                          "pelnoviaDateFormatter");

        this.accountSetViewModel = accountSetViewModel;
        this.addAccountSetAction = addAccountSetAction;
        this.editAccountSetAction = editAccountSetAction;
        this.editAccountListAction = editAccountListAction;
        this.removeAccountSetAction = removeAccountSetAction;
        this.addSavingsGoalAction = addSavingsGoalAction;
        this.editSavingsGoalAction = editSavingsGoalAction;
        this.removeSavingsGoalAction = removeSavingsGoalAction;
        this.pelnoviaDateFormatter = pelnoviaDateFormatter;

        // Order matters: components are set up and bound first. Then createCenterPanel wraps them
        // in scroll panes and calls each model's configure, and pack sizes the frame from the
        // preferred viewport sizes set there (200x200 and 300x100).
        initComponents();
        initBindings();
        frame.add(createCenterPanel());
        frame.pack();
        // A null reference component centres the frame on the screen.
        frame.setLocationRelativeTo(null);
    }

    private void initComponents() {
        // Single selection, a selection model that swaps every requested interval for -1, and a
        // renderer that never paints selection together keep the accounts list display-only.
        accountsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        accountsList.setSelectionModel(new DisabledItemSelectionModel());
        accountsList.setCellRenderer(new DisabledItemListCellRenderer());
        // Header clicks sort account sets and columns can be dragged, so view and model indices
        // can differ; the renderers therefore map the view column back to a model column before
        // choosing how to paint.
        accountSetsTable.setAutoCreateRowSorter(true);
    }

    private void initBindings() {
        // One binder over the view model serves every binding below.
        final BeanBinder<AccountSetViewModel> beanBinder = new BeanBinder<>(accountSetViewModel);


        // Each table is paired with a list property that supplies its rows and a selection
        // property for its selected row.
        beanBinder.bindTable(AccountSetViewModel.PROPERTYNAME_ACCOUNT_SETS,
                             AccountSetViewModel.PROPERTYNAME_SELECTED_ACCOUNT_SET,
                             accountSetsTable);

        beanBinder.bindTable(AccountSetViewModel.PROPERTYNAME_SAVINGS_GOALS,
                             AccountSetViewModel.PROPERTYNAME_SELECTED_SAVINGS_GOAL,
                             savingsGoalTable);
        // The view model's flags are true only while a set, or for the last two savings-goal flags
        // a goal, is selected; addAccountSetAction is not bound and keeps the enabled state it was
        // given.
        beanBinder.connectAndUpdate(AccountSetViewModel.PROPERTYNAME_EDIT_ACCOUNT_SET_ACTION_ENABLED,
                                    editAccountSetAction,
                                    "enabled");
        beanBinder.connectAndUpdate(AccountSetViewModel.PROPERTYNAME_REMOVE_ACCOUNT_SET_ACTION_ENABLED,
                                    removeAccountSetAction,
                                    "enabled");
        beanBinder.connectAndUpdate(AccountSetViewModel.PROPERTYNAME_EDIT_ACCOUNTS_ACTION_ENABLED,
                                    editAccountListAction,
                                    "enabled");
        beanBinder.connectAndUpdate(AccountSetViewModel.PROPERTYNAME_ADD_SAVINGS_GOAL_ACTION_ENABLED,
                                    addSavingsGoalAction,
                                    "enabled");
        beanBinder.connectAndUpdate(AccountSetViewModel.PROPERTYNAME_EDIT_SAVINGS_GOAL_ACTION_ENABLED,
                                    editSavingsGoalAction,
                                    "enabled");
        beanBinder.connectAndUpdate(AccountSetViewModel.PROPERTYNAME_REMOVE_SAVINGS_GOAL_ACTION_ENABLED,
                                    removeSavingsGoalAction,
                                    "enabled");
        // The accounts property is null while no set is selected.
        beanBinder.bindList(AccountSetViewModel.PROPERTYNAME_ACCOUNTS, accountsList);

    }

    private JComponent createCenterPanel() {

        // With VERTICAL_SPLIT the left component becomes the top pane and the right component the
        // bottom pane.
        final JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        splitPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        splitPane.setLeftComponent(createAccountSetTablePanel());
        splitPane.setRightComponent(createAccountSetDetailPanel());

        return splitPane;
    }

    private JComponent createAccountSetTablePanel() {
        final JPanel panel = new JPanel(new BorderLayout());
        panel.add(new JLabel("Account Sets"), BorderLayout.NORTH);
        panel.add(createAccountSetTable(), BorderLayout.CENTER);
        panel.add(createAccountSetTableButtonPanel(), BorderLayout.SOUTH);
        return panel;
    }

    private JComponent createAccountSetTable() {
        // Lets the table fill the whole scroll pane even when it has few rows.
        accountSetsTable.setFillsViewportHeight(true);
        accountSetsTable.setPreferredScrollableViewportSize(new Dimension(200,
                                                                          200));
        // Installs the column renderers; this needs the TableColumns that the JTable constructor
        // already built from the model.
        accountSetsTableModel.configure(accountSetsTable);
        return new JScrollPane(accountSetsTable);
    }

    private JComponent createAccountSetTableButtonPanel() {
        final JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        // Each button takes its text and enabled state from its action, so it follows the bindings
        // set up in initBindings.
        panel.add(new JButton(addAccountSetAction));
        panel.add(new JButton(editAccountSetAction));
        panel.add(new JButton(removeAccountSetAction));
        return panel;
    }

    private JComponent createAccountSetDetailPanel() {
        // A default JSplitPane splits horizontally: accounts on the left, savings goals on the
        // right.
        final JSplitPane splitPane = new JSplitPane();
        splitPane.setLeftComponent(createAccountsListPanel());
        splitPane.setRightComponent(createSavingsGoalsPanel());
        return splitPane;
    }

    private JComponent createAccountsListPanel() {
        final JPanel panel = new JPanel(new BorderLayout());
        panel.add(new JLabel("Accounts"), BorderLayout.NORTH);
        panel.add(new JScrollPane(accountsList), BorderLayout.CENTER);
        panel.add(createAccountsListButtonPanel(), BorderLayout.SOUTH);
        return panel;
    }

    private JComponent createAccountsListButtonPanel() {
        final JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        panel.add(new JButton(editAccountListAction));
        return panel;
    }

    private JComponent createSavingsGoalsPanel() {
        final JPanel panel = new JPanel(new BorderLayout());
        panel.add(new JLabel("Savings Goals"), BorderLayout.NORTH);
        panel.add(createSavingsGoalsTable(), BorderLayout.CENTER);
        panel.add(createSavingsGoalButtonPanel(), BorderLayout.SOUTH);


        return panel;
    }

    private JComponent createSavingsGoalsTable() {
        savingsGoalTable.setFillsViewportHeight(true);
        savingsGoalTable.setPreferredScrollableViewportSize(new Dimension(300,
                                                                          100));
        savingsGoalTableModel.configure(savingsGoalTable);
        return new JScrollPane(savingsGoalTable);
    }

    private JComponent createSavingsGoalButtonPanel() {
        final JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        panel.add(new JButton(addSavingsGoalAction));
        panel.add(new JButton(editSavingsGoalAction));
        panel.add(new JButton(removeSavingsGoalAction));
        return panel;
    }

    /**
     * Kept apart from construction, so the frame is fully built before it appears.
     */
    public void show() {
        frame.setVisible(true);
    }

    /**
     * Package-private, so only classes in this package can reach the frame.
     */
    JFrame getFrame() {
        return frame;
    }


    /**
     * Adapts a list of AccountSetModel rows to a read-only table of two columns; headers and
     * classes come from columnDescriptors, whose index is the model column index that getValueAt
     * switches on.
     */
    private class AccountSetsTableModel extends AbstractTableAdapter<AccountSetModel> {

        private static final String NAME_COLUMN_NAME = "Name";
        private static final String DESCRIPTION_COLUMN_NAME = "Description";
        private final List<TableColumnDescriptor> columnDescriptors = new ArrayList<>();

        public AccountSetsTableModel() {
            // The names passed to the adapter are also kept in columnDescriptors, and the column
            // getters below read only the descriptors.
            super(NAME_COLUMN_NAME, DESCRIPTION_COLUMN_NAME);
            Renderer renderer = new Renderer();
            addColumn(NAME_COLUMN_NAME, String.class, renderer);
            addColumn(DESCRIPTION_COLUMN_NAME, Optional.class, renderer);
        }

        /**
         * Appends a descriptor, so call order fixes the column index: Name is 0 and Description is
         * 1, matching the cases in getValueAt. The name is used for both builder arguments, and a
         * null renderer leaves the column's default renderer in place.
         */
        private void addColumn(final String columnName,
                               final Class<?> columnClass,
                               final TableCellRenderer columnCellRenderer) {
            final TableColumnDescriptor.Builder builder = new TableColumnDescriptor.Builder(
                    columnName,
                    columnName);
            builder.columnClass(columnClass);
            if (columnCellRenderer != null) {
                builder.cellRenderer(columnCellRenderer);
            }
            columnDescriptors.add(builder.build());
        }

        @Override
        public String getColumnName(final int column) {
            // An index of 2 or more throws IndexOutOfBoundsException from the list.
            return columnDescriptors.get(column).getColumnLabel();
        }

        @Override
        public int getColumnCount() {
            return columnDescriptors.size();
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            // The row sorter uses this class: Name sorts as text with a Collator, while
            // Description, being neither String nor Comparable, sorts on each value's toString.
            return columnDescriptors.get(columnIndex).getColumnClass();
        }

        @Override
        public Object getValueAt(int rowIndex,
                                 int columnIndex) {
            // getRow reads from the list bound in initBindings; any column beyond the two known
            // ones yields null.
            AccountSetModel row = getRow(rowIndex);
            switch (columnIndex) {
                case 0:
                    return row.getName();
                case 1:
                    // This returns the raw Optional, not a String. The Renderer unwraps it.
                    return row.getDescription();
                default:
                    return null;
            }
        }

        @Override
        public boolean isCellEditable(int rowIndex,
                                      int columnIndex) {
            // Cells are never edited in place; all changes go through the actions.
            return false;
        }

        /**
         * Walks the descriptors by model index and copies each renderer and editor onto the
         * TableColumn at the same position, skipping nulls so defaults stay. It relies on view and
         * model order still matching, as they do before the user drags columns. A later structure
         * change would make the table build new TableColumns without these renderers.
         */
        public void configure(JTable table) {
            for (int columnIndex = 0; columnIndex < columnDescriptors.size(); columnIndex++) {
                final TableColumnDescriptor columnDescriptor = columnDescriptors.get(columnIndex);
                final TableColumn tableColumn = table.getColumnModel().getColumn(columnIndex);
                final TableCellRenderer cellRenderer = columnDescriptor.getCellRenderer();
                if (cellRenderer != null) {
                    tableColumn.setCellRenderer(cellRenderer);
                }
                final TableCellEditor cellEditor = columnDescriptor.getCellEditor();
                if (cellEditor != null) {
                    tableColumn.setCellEditor(cellEditor);
                }
            }
        }

        /**
         * One instance serves both columns. The superclass sets the label text from
         * value.toString(), so a description cell would show the Optional wrapper's own text
         * unless it is replaced here.
         */
        private class Renderer extends DefaultTableCellRenderer {

            @Override
            public Component getTableCellRendererComponent(JTable table,
                                                           Object value,
                                                           boolean isSelected,
                                                           boolean hasFocus,
                                                           int row,
                                                           int column) {
                final JLabel label = (JLabel) super.getTableCellRendererComponent(table,
                                                                                  value,
                                                                                  isSelected,
                                                                                  hasFocus,
                                                                                  row,
                                                                                  column);
                // This resolves the column through the enclosing model, after converting the
                // view's column index to a model index.
                final String columnName = getColumnName(table.convertColumnIndexToModel(column));
                // Example: a set described as "Rent" arrives as an Optional holding "Rent" and
                // shows Rent, while an empty Optional shows a blank cell; Name cells keep the
                // superclass text.
                if (DESCRIPTION_COLUMN_NAME.equals(columnName)) {
                    final Optional<String> descriptionOptional = (Optional<String>) value;
                    if (descriptionOptional.isPresent()) {
                        label.setText(descriptionOptional.get());
                    } else {
                        label.setText("");
                    }
                }
                return label;
            }
        }
    }

    /**
     * Same descriptor scheme for savings goals, with Date as model column 0 and Amount as column
     * 1.
     */
    private class SavingsGoalTableModel extends AbstractTableAdapter<SavingsGoal> {

        private static final String DATE_COLUMN_NAME = "Date";
        private static final String AMOUNT_COLUMN_NAME = "Amount";
        private final List<TableColumnDescriptor> columnDescriptors = new ArrayList<>();

        public SavingsGoalTableModel() {
            // Both columns share one Renderer, which formats each cell according to its model
            // column name.
            Renderer renderer = new Renderer();
            addColumn(DATE_COLUMN_NAME, String.class, renderer);
            addColumn(AMOUNT_COLUMN_NAME, String.class, renderer);
        }

        private void addColumn(final String columnName,
                               final Class<?> columnClass,
                               final TableCellRenderer columnCellRenderer) {
            final TableColumnDescriptor.Builder builder = new TableColumnDescriptor.Builder(
                    columnName,
                    columnName);
            builder.columnClass(columnClass);
            if (columnCellRenderer != null) {
                builder.cellRenderer(columnCellRenderer);
            }
            columnDescriptors.add(builder.build());
        }

        @Override
        public String getColumnName(final int column) {
            return columnDescriptors.get(column).getColumnLabel();
        }

        @Override
        public int getColumnCount() {
            return columnDescriptors.size();
        }

        @Override
        public Class<?> getColumnClass(int columnIndex) {
            return columnDescriptors.get(columnIndex).getColumnClass();
        }

        @Override
        public Object getValueAt(int rowIndex,
                                 int columnIndex) {
            SavingsGoal row = getRow(rowIndex);
            switch (columnIndex) {
                case 0:
                    // The date is returned as an Integer and formatted by pelnoviaDateFormatter
                    // only when it is rendered.
                    return row.getDate();
                case 1:
                    // Returns the CurrencyAmount itself; the renderer turns it into text.
                    return row.getCurrencyAmount();
                default:
                    return null;
            }
        }

        @Override
        public boolean isCellEditable(int rowIndex,
                                      int columnIndex) {
            // Read-only like the account set table; goals change only through the actions.
            return false;
        }

        /**
         * Same routine as the account set model's configure, applied to this model's descriptors.
         */
        public void configure(JTable table) {
            for (int columnIndex = 0; columnIndex < columnDescriptors.size(); columnIndex++) {
                final TableColumnDescriptor columnDescriptor = columnDescriptors.get(columnIndex);
                final TableColumn tableColumn = table.getColumnModel().getColumn(columnIndex);
                final TableCellRenderer cellRenderer = columnDescriptor.getCellRenderer();
                if (cellRenderer != null) {
                    tableColumn.setCellRenderer(cellRenderer);
                }
                final TableCellEditor cellEditor = columnDescriptor.getCellEditor();
                if (cellEditor != null) {
                    tableColumn.setCellEditor(cellEditor);
                }
            }
        }

        /**
         * DefaultTableCellRenderer returns the same label for every cell, so each branch sets its
         * alignment explicitly; otherwise the right alignment of an Amount cell would carry over
         * to the next Date cell painted.
         */
        private class Renderer extends DefaultTableCellRenderer {
            @Override
            public Component getTableCellRendererComponent(JTable table,
                                                           Object value,
                                                           boolean isSelected,
                                                           boolean hasFocus,
                                                           int row,
                                                           int column) {
                final JLabel label = (JLabel) super.getTableCellRendererComponent(table,
                                                                                  value,
                                                                                  isSelected,
                                                                                  hasFocus,
                                                                                  row,
                                                                                  column);
                final String columnName = getColumnName(table.convertColumnIndexToModel(column));
                if (AMOUNT_COLUMN_NAME.equals(columnName)) {
                    // Text comes from CurrencyAmount.toStringFormatted and is right-aligned.
                    final CurrencyAmount currencyAmount = (CurrencyAmount) value;
                    final String formattedAmount = currencyAmount.toStringFormatted();
                    label.setText(formattedAmount);
                    label.setHorizontalAlignment(SwingConstants.RIGHT);
                } else if (DATE_COLUMN_NAME.equals(columnName)) {
                    // The Integer goes unchanged to the date formatter, and a null date shows as
                    // an empty cell.
                    final Integer localDate = (Integer) value;
                    if (localDate == null) {
                        label.setText("");
                    } else {
                        label.setText(pelnoviaDateFormatter.format(localDate));
                    }
                    label.setHorizontalAlignment(SwingConstants.LEFT);
                }
                return label;
            }
        }
    }

    /**
     * Passing false for isSelected and cellHasFocus makes every item paint as unselected and
     * unfocused, so the list shows no highlight or focus border.
     */
    private class DisabledItemListCellRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList list,
                                                      Object value,
                                                      int index,
                                                      boolean isSelected,
                                                      boolean cellHasFocus) {
            // Disable the selected background painting
            return super.getListCellRendererComponent(list, value, index, false, false);
        }
    }

    /**
     * Every selection request, whether from a click or from code, is passed on as -1 to -1 instead
     * of the requested indices, so the requested items are not selected.
     */
    private class DisabledItemSelectionModel extends DefaultListSelectionModel {
        @Override
        public void setSelectionInterval(int index0, int index1) {
            // sets the selection range to -1
            super.setSelectionInterval(-1, -1);
        }
    }
}
