/*
 * Lets the user pair each account reported by an online service with a local account in the
 * current book. The constructor fills a combo box with the book's online services, plus a
 * catch-all entry for imported accounts. Every selection change calls updateMapTable, which
 * replaces the shared mapping field with a fresh OnlineAccountMapping and reloads the table
 * model's rows. The table model, the cell editor's extra actions and createNewAccount all read and
 * write whichever mapping was built last, so they follow the current selection. showInWindow keeps
 * a single dialog holding one such panel and reuses it while it is open.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.OnlineAccountInfo;
import com.zaltaria.pelnovia.model.OnlineAccountMapping;
import com.zaltaria.pelnovia.model.OnlineService;
import com.pelnovia.apps.md.view.gui.txnreg.AccountSelector;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JTextPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

/**
 * Panel for mapping bank accounts to their Pelnovia counterparts.
 */
public class OnlineAccountMapPanel extends JPanel {

    private final PelnoviaGUI mdGUI;
    private final MDStrings strings;
    private final AccountBook book;
    private final JComboBox<Object> serviceChoice;
    /**
     * Replaced on every service change rather than updated in place; the model and editor read
     * this field at call time, not a copy taken earlier.
     */
    private OnlineAccountMapping mapping;
    private MappingTableData mappingData;

    /**
     * The column 0 value for one online account. accountNumber holds the online ID and is the key
     * passed to the mapping's get and set calls. accountInfo, when present, decides which local
     * account types and filters are offered for it.
     */
    private class AccountMappingRow {
        final String accountName;
        final String accountNumber;
        final OnlineAccountInfo accountInfo; // may be null

        public AccountMappingRow(OnlineAccountMapping.NameAndID nameAndID) {
            accountName = nameAndID.accountName;
            accountNumber = nameAndID.accountID;
            accountInfo = nameAndID.getAccountInfo();
        }
    }

    public OnlineAccountMapPanel(PelnoviaGUI mdGUI, OnlineService service) {
        super(new GridBagLayout());
        this.mdGUI = mdGUI;
        strings = mdGUI.getStrings();
        book = mdGUI.getCurrentBook();

        // initialize the online service choice box
        mapping = new OnlineAccountMapping(book, service);
        // Collects the book's olsvc items into a set, so a service seen twice appears once; set
        // order is arbitrary, which the two sorts below make deterministic.
        List<Object> services = new ArrayList<>(this.book.getItemsWithType("olsvc").stream()
                .map(obj -> (obj instanceof OnlineService) ? (OnlineService) obj : null)
                .filter(svc -> {
                    // only include services which have at least one .getAvailableAccounts() item
                    return svc.getAvailableAccounts().size() > 0;
                })
                .filter(svc -> {
                    // Plaid services are not offered in the service choice box
                    final String tikSvcID = svc.getTIKServiceID();
                    return !"md:plaid".equals(tikSvcID);
                })
                .collect(Collectors.<OnlineService>toSet())
        );
        services = new ArrayList<>(services);
        // The requested service is appended even if the filters above dropped it for having no
        // available accounts or being a Plaid service, so it can still be preselected.
        if (service != null && !services.contains(service)) {
            services.add(service); // make sure the requested service is listed
        }
        // List.sort is stable, so this pass by display text becomes the tie-breaker for entries
        // that the compare pass below treats as equal.
        services.sort(Comparator.comparing(Object::toString));
        services.sort(this::compare);
        // Appended after sorting, so this string entry always sits last; because it is not an
        // OnlineService, choosing it makes updateMapTable build a mapping with a null service.
        services.add(mdGUI.strings().imported_ofx); // a catch-all option for imported accounts
        serviceChoice = new JComboBox<Object>(services.toArray(new Object[]{}));

        // put the default service in the combo box, if available
        if (service != null) {
            serviceChoice.setSelectedItem(service);
        }
        else if (serviceChoice.getItemCount() > 0) {
            // With no requested service, the last index is the imported-accounts entry appended
            // just above.
            serviceChoice.setSelectedIndex(services.size()-1); // default to the imported accounts entry

        }

        // initialize the mapping table
        mappingData = new MappingTableData();
        JTable mappingTable = new JTable(mappingData);

        // apply some nice styling to the account list
        AccountTreeCellRenderer accountCellRenderer = new AccountTreeCellRenderer(mdGUI);
        accountCellRenderer.setShowFullAccountName(true);
        accountCellRenderer.setShowCurrency(true);
        accountCellRenderer.setFillAllSpace(true);
        accountCellRenderer.setNullEntryLabel(strings.none);
        accountCellRenderer.setNullEntryColor(MDColors.getSingleton().secondaryTextFG);
        // Column classes select these defaults: column 1 (Account) uses the tree renderer, so an
        // unmapped row shows the none label in the secondary color instead of an empty cell.
        mappingTable.setDefaultRenderer(Account.class, accountCellRenderer);
        mappingTable.setDefaultRenderer(AccountMappingRow.class, new OnlineAccountCellRenderer());

        // Custom cell editor based off what's used to select the account for a transaction
        AccountSelector accountSelector = new AccountSelector(mdGUI, book, AcctFilter.VIEWABLE_ACCOUNTS_FILTER);
        accountSelector.setTypeable(true);
        AccountCellEditor editor = new AccountCellEditor(accountSelector);
        // A threshold of zero lets any mouse event pass AccountCellEditor.isCellEditable, so a
        // single click opens the selector instead of the default double click.
        editor.setClickCountToStart(0);
        mappingTable.setDefaultEditor(Account.class, editor);
        mappingTable.setRowHeight(AccountTreeCellRenderer.preferredHeight);
        mappingTable.getTableHeader().setDefaultRenderer(new MDHeaderRenderer(mdGUI));
        mappingTable.setColumnSelectionAllowed(false);
        mappingTable.setRowSelectionAllowed(true);
        mappingTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane scrollPane = new JScrollPane(mappingTable);
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        // assemble the display
        add(new JTextPanel(strings.account_map_desc), GridC.getc(0, 0).wx(1).fillx().insets(12,8,0,12));
        add(serviceChoice, GridC.getc(0, 1).wx(1).center().insets(8,12,8,12));
        add(scrollPane, GridC.getc(0, 2).wxy(1,1).fillboth());
        // Shares grid cell (0,2) with the scroll pane and contributes only its 300x300 size, which
        // keeps the table area from shrinking below that.
        add(Box.createRigidArea(new Dimension(300,300)), GridC.getc(0,2)); // clip minimum size so it looks nicer

        // set up event listeners
        serviceChoice.addItemListener(e -> updateMapTable());

        updateMapTable();
    }

    /**
     * Orders the non-service item first, then Pelnovia+ services, then the rest by FI name. Two
     * Pelnovia+ services both return -1, so their relative order is not consistent.
     */
    private int compare(Object o1, Object o2) {
        // Non-service entries, such as the imported-accounts string, become null here; two of them
        // compare equal and either one sorts before every service.
        OnlineService s1 = (o1 instanceof OnlineService) ? (OnlineService) o1 : null;
        OnlineService s2 = (o2 instanceof OnlineService) ? (OnlineService) o2 : null;
        if (s1 == s2) {
            return 0;
        }
        if (s1 == null) {
            return -1;
        }
        if (s2 == null) {
            return 1;
        }
        if (s1.isPelnoviaPlusService()) {
            return -1;
        }
        if (s2.isPelnoviaPlusService()) {
            return 1;
        }
        return s1.getFIName().compareTo(s2.getFIName());
    }


    /**
     * Orders purely by FI name. The constructor's this::compare sorts a list of Object, so only
     * the private Object overload applies there, not this one.
     */
    public int compare(OnlineService s1, OnlineService s2) {
        return s1.getFIName().compareTo(s2.getFIName());
    }

    private void updateMapTable() {
        Object selectedObject = serviceChoice.getSelectedItem();
        OnlineService newService = (selectedObject instanceof OnlineService) ? (OnlineService) selectedObject : null;
        // The field is swapped before the rows are set, so when fireTableDataChanged repaints the
        // table, getValueAt reads mappings from the newly selected service.
        mapping = new OnlineAccountMapping(book, newService);
        mappingData.setRows(mapping.getKnownOnlineAccounts().stream().map(AccountMappingRow::new).collect(Collectors.toList()));
    }

    private String getServiceName(OnlineService service) {
        if (service == null) {
            return strings.other;
        }
        if (service.isPelnoviaPlusService()) {
            return strings.mdplus_setup;
        }
        return service.getFIName();
    }

    private class MappingTableData extends AbstractTableModel {

        private final List<AccountMappingRow> rows = new ArrayList<>();

        MappingTableData() {

        }

        /**
         * Copies into the model's own list and sorts by online account name; for example, rows
         * Savings then Checking end up as Checking, Savings. Then it notifies the table so every
         * row is redrawn.
         */
        void setRows(List<AccountMappingRow> newRows) {
            rows.clear();
            rows.addAll(newRows);
            rows.sort(Comparator.comparing(o -> o.accountName));
            fireTableDataChanged();
        }

        @Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Column 0 holds the online account and stays read-only; only the local account column
            // reaches the editor and setValueAt.
            return (columnIndex == 1); // only the account is editable
        }

        public String getColumnName(int column) {
            if (column == 0) {
                return strings.match_online_name;
            }
            else if (column == 1) {
                return strings.match_local_account;
            }

            return "";
        }

        public Class getColumnClass(int column) {
            switch (column) {
                case 0:     return AccountMappingRow.class;
                case 1:     return Account.class;
                default:    return String.class;
            }
        }

        public int getRowCount() {
            return rows.size();
        }

        public int getColumnCount() { return 2; }

        public Object getValueAt(int rowIndex, int columnIndex) {
            AccountMappingRow row = rows.get(rowIndex);
            switch (columnIndex) {
            case 0: // online account name / id
                return row;
            case 1: // local account
                // Looked up live from the current mapping on every call, so the row itself never
                // caches which local account is mapped.
                return mapping.getAccountForOnlineID(row.accountNumber, null);
            default:
                return null;
            }
        }

        @Override
        public void setValueAt(Object value, int rowIndex, int columnIndex) {
            AccountMappingRow row = rows.get(rowIndex);
            if (columnIndex != 1) {
                return;
            }
            // A null value, from a cleared selection or the editor's none action, removes the
            // mapping. Any non-account value only beeps and leaves the mapping unchanged.
            if (value == null) {
                mapping.setMapping(row.accountNumber, null);
            }
            else if (value instanceof Account) {
                Account a = (Account)value;
                mapping.setMapping(row.accountNumber, a);
            }
            else {
                mdGUI.beep();
            }
        }
    }

    /**
     * Holds the one open mapping dialog. It is reset to null when that dialog closes, so the next
     * showInWindow call builds a fresh panel for whatever service it is given.
     */
    private static SecondaryDialog cachedMapWindow = null;

    /**
     * Displays an online account mapping panel in a separate window. There is only one
     * instance of this window. Subsequent calls to this method with different services will
     * bring the original window to the foreground, but it will not update its contents to show
     * the requested service.
     */
    public static SecondaryDialog showInWindow(PelnoviaGUI mdGUI, Frame parentFame, OnlineService service) {
        if (cachedMapWindow != null) {
            cachedMapWindow.setVisible(true);
            cachedMapWindow.toFront();
            return cachedMapWindow;
        }
        OnlineAccountMapPanel mapPanel = new OnlineAccountMapPanel(mdGUI, service);
        // The instance initializer runs during construction of this anonymous subclass, so the
        // remembered size and location keys and the content pane are in place before setVisible is
        // called.
        SecondaryDialog win = new SecondaryDialog(mdGUI, parentFame, mdGUI.strings().match_online_accounts) {
            {
                setRememberSizeLocationKeys("ol_acct_map_win.sz", "ol_acct_map_win.loc", new Dimension(400,400));
                setContentPane(mapPanel);
            }
        };
        cachedMapWindow = win;
        // Clears the cache only on windowClosed; a dialog that is merely hidden stays cached and
        // is shown again by the next call.
        win.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                cachedMapWindow = null;
            }
        });
        win.setVisible(true);
        return win;
    }

    /**
     * One panel instance is reused for every column 0 cell, so font, colors and text are reset on
     * each call. Only the online account name is shown; the right label is always set to a blank.
     */
    public class OnlineAccountCellRenderer extends JPanel implements TableCellRenderer {

        private final JLabel leftLabel, rightLabel;
        private final MDColors colors;

        OnlineAccountCellRenderer() {
            super(new BorderLayout());
            colors = MDColors.getSingleton();
            leftLabel = new JLabel(" ");
            rightLabel = new JLabel(" ");
            setBorder(BorderFactory.createEmptyBorder(4, 14, 4, 4));
            add(leftLabel, BorderLayout.CENTER);
            add(rightLabel, BorderLayout.EAST);
            leftLabel.setOpaque(false);
            rightLabel.setOpaque(false);
            leftLabel.setBackground(null);
            rightLabel.setBackground(null);
            rightLabel.setHorizontalAlignment(SwingConstants.RIGHT);
        }

        @Override
        public Component getTableCellRendererComponent(
                JTable table, Object value, boolean isSelected, boolean hasFocus, int rowIndex, int columnIndex)
        {
            AccountMappingRow row = (AccountMappingRow) value;

            leftLabel.setFont(MDFonts.getSingleton().defaultText);
            leftLabel.setForeground(isSelected ? colors.registerSelectedFG : colors.defaultTextForeground);
            rightLabel.setForeground(isSelected ? colors.registerSelectedFG : colors.secondaryTextFG);
            setBackground(isSelected ? colors.sidebarSelectedBG : colors.defaultBackground);

            leftLabel.setText(row.accountName);
            rightLabel.setText(" ");

            return this;
        }
    }

    /**
     * Opens the account wizard under the book's root, prefilled with the online account name and
     * limited to the local types that fit its account info. When the wizard completes, the new
     * account is mapped to this row's ID and the table is rebuilt from a fresh mapping.
     */
    public void createNewAccount(AccountMappingRow accountRow) {
        Account rootAccount = book.getRootAccount();
        List<Account.AccountType> types = OnlineAccountMapping.localTypesForOnlineAccountType(accountRow.accountInfo);
        CreateAccountWizard createWin = new CreateAccountWizard(
                AwtUtil.getFrame(this), rootAccount, mdGUI, accountRow.accountName, types.toArray(new Account.AccountType[] {}));
        createWin.addCompletionCallback(e -> {
            Account newAccount = createWin.getNewAccount();
            mapping.setMapping(accountRow.accountNumber, newAccount);
            updateMapTable();
        });
        createWin.setVisible(true);
        createWin.toFront();
    }

    /**
     * Edits column 1 with one shared AccountSelector, reconfigured for each row. JTable passes the
     * value from getCellEditorValue, the selector's selected account, into the model's setValueAt.
     */
    public class AccountCellEditor extends AbstractCellEditor implements TableCellEditor {

        private int clickCountToStart = 2;
        private AccountSelector selector;

        AccountCellEditor(AccountSelector selector) {
            this.selector = selector;
            this.selector.setOpaque(false);
            this.selector.setBackground(null);
            selector.setNullSelectionAllowed(true);
        }

        @Override
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
            // The view row indexes the model's rows list directly; this matches only because the
            // table has no row sorter or filter.
            AccountMappingRow rowData = mappingData.rows.get(row);
            // Picks the extra menu action: an unmapped row with account info offers create, a
            // mapped row offers none, and an unmapped row without info gets no extra action.
            if (value == null && rowData.accountInfo != null) {
                // if the account is unmapped, include a "create new" menu option
                selector.setExtraActions(new MDAction[] {
                        MDAction.make(strings.create_acct).callback(e -> {
                            selector.getCategorySuggestionsPanel().dismiss();
                            // Editing is cancelled before the wizard opens, so the editor's
                            // current value is not written back over the mapping that the wizard's
                            // callback sets.
                            cancelCellEditing();
                            // create new account and set as mapping

                            createNewAccount(rowData);
                        })
                });
            } else if (value != null) {
                selector.setExtraActions(new MDAction[]{
                        MDAction.make(strings.none).callback(e -> {
                            selector.getCategorySuggestionsPanel().dismiss();
                            cancelCellEditing();
                            // remove mapping for this account
                            mappingData.setValueAt(null, row, column);
                            // Rebuilds the mapping and reloads the rows, so the cleared cell is
                            // redrawn with the none label.
                            updateMapTable();
                        })
                });
            } else {
                selector.setExtraActions(new MDAction[]{});
            }

            // filter accounts based on the type of account we're mapping
            selector.setAccountFilter(
                    AccountUtil.getFilterExcludingInactiveAccounts(
                        OnlineAccountMapping.filterForOnlineAccountType(rowData.accountInfo)), null);

            // style the selector to match the table rows
            MDColors colors = MDColors.getSingleton();
            // Colors follow the row's selection state, so the editor matches the renderers it
            // temporarily replaces.
            selector.setForeground(isSelected ? colors.registerSelectedFG : colors.secondaryTextFG);
            selector.setBackground(isSelected ? colors.sidebarSelectedBG : colors.defaultBackground);

            // Values come from getValueAt, so they are normally null or an Account. A String is
            // matched by name, and anything else is logged and treated as unmapped.
            if (value == null) {
                selector.setSelectedAccount(null, false);
            } else if (value instanceof String) {
                selector.setSelectedAccountByName((String)value);
            } else if (value instanceof Account) {
                selector.setSelectedAccount((Account)value, true);
            }
            else {
                System.err.println("Warning: unknown value for acct=" + value + "; " +
                        "class=" + String.valueOf(value.getClass()));
                selector.setSelectedAccount(null, false);
            }
            return selector;
        }

        public void setClickCountToStart(int clickCount) {
            clickCountToStart = clickCount;
        }

        /**
         * Mouse events need at least clickCountToStart clicks; keyboard and other events fall back
         * to AbstractCellEditor's default, which allows editing.
         */
        public boolean isCellEditable(EventObject e) {
            if (e instanceof MouseEvent) {
                return ((MouseEvent)e).getClickCount() >= getClickCountToStart();
            } else {
                return super.isCellEditable(e);
            }
        }

        public int getClickCountToStart() {
            return clickCountToStart;
        }

        @Override
        public Object getCellEditorValue() {
            return selector.getSelectedAccount();
        }
    }
}
