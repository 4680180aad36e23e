/*
 * Shows the accounts of one account book as an indented tree table, narrowed by the mode's account
 * types, a quick-search field and a show-inactive toggle. The constructor builds a JTable over the
 * inner COATableModel, which flattens the book's account tree into a row list by walking it
 * through currentSearch and skipping rows under collapsed parents. Expand and collapse state is
 * kept per account in the book's local storage, and each change rebuilds the search filter and
 * reloads the rows. The model listens for account and preference changes until goneAway
 * unregisters it. AccountsPrinter prints the same rows with the table's own cell renderers, and
 * the window's size and position are saved under prefPrefix keys.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.Account.AccountType;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountListener;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.CurrencyTable;
import com.zaltaria.pelnovia.model.CurrencyType;
import com.zaltaria.pelnovia.model.LocalStorage;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.MDActionContext;
import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.controller.UserPreferences;
import com.pelnovia.apps.md.view.gui.print.MDPrintable;
import com.pelnovia.apps.md.view.gui.print.MDPrinter;
import com.pelnovia.apps.md.view.resources.Resources;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ActionMap;
import javax.swing.Box;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class COAWindow extends SecondaryFrame {
	/**
	 * Pixel gap between printed columns; it is used only by AccountsPrinter and plays no part in
	 * the on-screen layout.
	 */
	private final int COLUMN_SPACING = 4;
	/**
	 * The book is held weakly so this window does not keep it alive, so every use calls get() and
	 * handles a null result.
	 */
	private final WeakReference<AccountBook> book;
	private final LocalStorage storage;
	private final JTable acctTable;
	/**
	 * Base filter taken from the list mode; the quick-search filter and the inactive rule are
	 * applied on top of it.
	 */
	private final AcctFilter acctSearch;
	/**
	 * Null whenever the search field is blank, meaning no search restriction.
	 */
	private AcctFilter filteredSearch;
	/**
	 * The filter that decides which rows are visible and whether the remembered selection still
	 * counts.
	 */
	private AcctFilter currentSearch = new CurrentSearchFilter();
	private final COATableModel tableModel;
	private final JTextField searchField;
	private final JButton extraButton;
	/**
	 * Prefix for the stored window geometry keys ("w", "h", "x", "y"), also returned as the
	 * printer's settings key.
	 */
	private String prefPrefix = "gui.acct_win_";
	private boolean showBalances = true;
	private final MDAction newAction;
	private final MDAction editAction;
	private final MDAction deleteAction;
	private final MDAction printAction;
	private final MDAction expandAllAction;
	private final MDAction collapseAllAction;
	private final MDAction expandAllMenuAction;
	private final MDAction collapseAllMenuAction;
	/**
	 * Last account selected in the table; it may since have been filtered out, so
	 * getSelectedAccount re-checks it against currentSearch.
	 */
	private Account selectedAccount = null;
	private final AccountTreeCellRenderer cellRenderer;
	private final Frame thisWindow;
	private final AccountListType accountListMode;
	private final MDAction toggleInactiveAction = MDAction.make("__toggle_inactive__").callback((e) -> toggleShowInactiveAccounts());
	/**
	 * Initial value comes from the "coa.show_inactive" setting, defaulting to showing inactive
	 * accounts.
	 */
	private boolean showInactiveAccounts = prefs.getBoolSetting("coa.show_inactive", true);

	public COAWindow(PelnoviaGUI pelnoviaGUI, AccountBook book, String prefix, boolean showBalances, AccountListType mode) {
		super(pelnoviaGUI, mode.windowTitle(pelnoviaGUI.strings()));
		this.prefPrefix = prefix;
		this.book = new WeakReference<>(book);
		this.storage = book.getLocalStorage();
		this.accountListMode = mode;
		this.acctSearch = mode.getAccountTypesToShow();
		this.showBalances = showBalances;
		this.thisWindow = this;
		this.tableModel = new COATableModel();
		this.acctTable = new JTable(this.tableModel);
		this.acctTable.setBackground(mdGUI.getColors().defaultBackground);
		this.acctTable.setGridColor(mdGUI.getColors().headerBorder);
		this.acctTable.getTableHeader().setDefaultRenderer(new MDHeaderRenderer(mdGUI));
		this.acctTable.setCellSelectionEnabled(false);
		MDHeaderRenderer renderer = new MDHeaderRenderer(mdGUI);
		renderer.setHorizontalAlignment(SwingConstants.RIGHT);
		// Columns 2 and 3 exist only when balances are shown, because getColumnCount returns 4 in
		// that case and 2 otherwise.
		if (showBalances) {
			this.acctTable.getColumnModel().getColumn(2).setHeaderRenderer(renderer);
			this.acctTable.getColumnModel().getColumn(3).setHeaderRenderer(renderer);
		}
		this.acctTable.createDefaultColumnsFromModel();
		this.acctTable.setShowHorizontalLines(true);
		this.acctTable.setShowVerticalLines(false);
		this.cellRenderer = new AccountTreeCellRenderer(mdGUI);
		this.cellRenderer.setFillAllSpace(true);
		this.cellRenderer.setDrawAccountTypes(false);
		// Each tree level indents the name cell by a further 20.
		this.cellRenderer.setAcctDepthIncrement(20);
		this.cellRenderer.setShowCurrency(true);
		this.acctTable.getColumnModel().getColumn(0).setCellRenderer(this.cellRenderer);

		if (showBalances) {
			DefaultTableCellRenderer balanceRenderer = new DefaultTableCellRenderer();
			balanceRenderer.setHorizontalTextPosition(SwingConstants.RIGHT);
			balanceRenderer.setHorizontalAlignment(SwingConstants.RIGHT);

			this.acctTable.getColumnModel().getColumn(2).setCellRenderer(balanceRenderer);
			this.acctTable.getColumnModel().getColumn(3).setCellRenderer(balanceRenderer);
		}

		// The row height follows the tree renderer so its icons and expander fit.
		this.acctTable.setRowHeight(AccountTreeCellRenderer.preferredHeight);
		this.acctTable.setRowSelectionAllowed(true);
		this.acctTable.setColumnSelectionAllowed(false);
		// Single selection keeps selectedAccount and the edit and delete actions tied to one row.
		this.acctTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		this.newAction = MDAction
				.make()
				.icon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_plus.png", colors.defaultTextForeground)
				.tooltip(mode.tooltipForCreate(strings))
				.callback((e) -> newButtonPressed());
		this.deleteAction = MDAction
				.make()
				.icon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_minus.png", colors.defaultTextForeground)
				.tooltip(mode.tooltipForDelete(strings))
				.callback((e) -> deletePressed());
		this.editAction = MDAction
				.make(strings.edit)
				.callback((e) -> editPressed())
				.tooltip(mode.tooltipForEdit(strings));
		this.printAction = MDAction
				.make(strings.report_print)
				.command("print")
				.callback((e) -> printAccounts());
		this.expandAllAction = MDAction
				.make(
						mdGUI.getImages().getIconWithColor(
								"/com/pelnovia/apps/md/view/gui/glyphs/vertical-expand.png",
								colors.defaultTextForeground)
				)
				.tooltip(strings.expand_all_tooltip)
				.callback((e) -> tableModel.expandAll());
		this.collapseAllAction = MDAction
				.make(
						mdGUI.getImages().getIconWithColor(
								"/com/pelnovia/apps/md/view/gui/glyphs/vertical-compress.png",
								colors.defaultTextForeground)
				)
				.tooltip(strings.collapse_all_tooltip)
				.callback((e) -> tableModel.compressAll());
		this.expandAllMenuAction = MDAction.make(strings.expand_all_tooltip).callback((e) -> tableModel.expandAll());
		this.collapseAllMenuAction = MDAction.make(strings.collapse_all_tooltip).callback((e) -> tableModel.compressAll());
		
		this.searchField = PelnoviaLAF.makeSearchField(mdGUI, strings.coa_quick_search_placeholder);
		// Every edit of the search text, including deletions, rebuilds the filter and reloads the
		// rows immediately.
		this.searchField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				updateSearch();
			}
			
			@Override
			public void removeUpdate(DocumentEvent e) {
				updateSearch();
			}
			
			@Override
			public void changedUpdate(DocumentEvent e) {
				updateSearch();
			}
		});

		this.extraButton = makeButton(MDAction
				.make()
				.icon("/com/pelnovia/apps/md/view/gui/glyphs/context_menu_icon.png", colors.defaultTextForeground)
				.callback((e) -> showExtraMenu()));

		// The vertical scrollbar is always shown, so the column layout stays the same whether or
		// not the list overflows.
		JScrollPane coaScrollPane = new JScrollPane(this.acctTable, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		int y = 0;
		coaScrollPane.setBackground(mdGUI.getColors().defaultBackground);

		// layout window with a panel and buttons
		JPanel p = new JPanel(new GridBagLayout());
		p.add(coaScrollPane, GridC.getc(0, y++).wxy(1f, 1f).fillboth());

		JPanel buttonP = new JPanel(new GridBagLayout());
		int bx = 0;
		buttonP.add(this.extraButton, GridC.getc(bx++, 0).rightInset(10).fillboth());
		buttonP.add(makeButton(this.newAction), GridC.getc(bx++, 0).fillboth());
		buttonP.add(makeButton(this.deleteAction), GridC.getc(bx++, 0).rightInset(16).fillboth());
		buttonP.add(makeButton(this.editAction), GridC.getc(bx++, 0).rightInset(10));
		buttonP.add(makeButton(this.printAction), GridC.getc(bx++, 0));
		// The strut takes all spare width (weight 1), keeping the action buttons at the left and
		// the search field at the right.
		buttonP.add(Box.createHorizontalStrut(10), GridC.getc(bx++, 0).wx(1f));
		buttonP.add(this.searchField, GridC.getc(bx++, 0).fillx().fillboth());
		buttonP.setBorder(PelnoviaLAF.emptyBorder);
		p.add(buttonP, GridC.getc(0, y++).wx(1f).fillx());
		p.setBorder(PelnoviaLAF.zeroBorder);

		setContentPane(p);
		
		// add listener to watch for double-clicks on entries in the table
		this.acctTable.addMouseListener((new MouseAdapter() {
			public void mouseReleased(MouseEvent e) {
				Account acct = tableModel.getValueAtRow(acctTable.rowAtPoint(e.getPoint()));
				if (acct == null)
					return;
				handleMouse(e, acct);
			}

			public void mousePressed(MouseEvent e) {
				Account acct = tableModel.getValueAtRow(acctTable.rowAtPoint(e.getPoint()));
				if (acct == null)
					return;
				handleMouse(e, acct);
			}
			
			void handleMouse(MouseEvent e, Account acct) {
				if (acct == null)
					return;

				if (AwtUtil.isPopupTrigger(e)) {
					showPopupMenu(acct, e);
				} else if ((e.getID() == MouseEvent.MOUSE_RELEASED) && (e.getClickCount() == 2)) {
					// A double-click runs the same edit action as the Edit button, passing the
					// click's modifier flags along.
					editAction.actionPerformed(new ActionEvent(acctTable, 0, editAction.getCommand(), e.getModifiersEx()));
				} else if (e.getID() == MouseEvent.MOUSE_RELEASED && acct.getSubAccountCount() > 0) {
					// A single click toggles expansion only on a parent account and only when it
					// lands on the expander icon; the event is then consumed.
					if (cellRenderer.isPointOnExpander(e.getPoint(), acct)) {
						tableModel.toggleExpandedStatus(acct);
						e.consume();
					}
				}
			}
		}));

		this.acctTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// When the selection is cleared, getSelectedRow gives -1, so selectedAccount
				// becomes null and edit and delete are disabled.
				selectedAccount = tableModel.getValueAtRow(acctTable.getSelectedRow());
				selectionChanged();
			}
		});

		// set up a listener for the backspace and delete keys, so they behave like the delete button
		InputMap inputMap = getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		ActionMap actionMap = getRootPane().getActionMap();
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0), deleteAction.getCommand());
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0), deleteAction.getCommand());
		actionMap.put(deleteAction.getCommand(), deleteAction);

		// handle command+n to do a new account
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_N, PelnoviaGUI.ACCELERATOR_MASK), newAction.getCommand());
		actionMap.put(newAction.getCommand(), newAction);

		// handle enter to do an edit
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), editAction.getCommand());
		actionMap.put(editAction.getCommand(), editAction);

		// handle command+f to focus the search field
		MDAction findAction = MDAction.make().command("begin_find").callback((evt) -> searchField.requestFocusInWindow());
		inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_F, PelnoviaGUI.ACCELERATOR_MASK), findAction.getCommand());
		actionMap.put(findAction.getCommand(), findAction);

		acctTable.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);

		// Geometry is restored before the enable state and the inactive-toggle label are set up,
		// with no row selected yet.
		restoreFrameInfo();
		
		selectionChanged();

		updateShowInactiveAccounts();
	}

	private JButton makeButton(MDAction action) {
		return PelnoviaLAF.makeButtonBarButton(action);
	}

	/**
	 * Get the account that is currently selected in the table, if it passes the current filter.
	 */
	@Override
	public Account getSelectedAccount() {
		Account account = this.selectedAccount;
		// An account that the current filters now hide, such as an inactive one after hiding
		// inactive accounts, counts as no selection.
		if (account != null && currentSearch.matches(account)) {
			return account;
		}
		return null;
	}
	
	/**
	 * If the currently-selected account changes, call this method to update
	 * the interface.
	 */
	private void selectionChanged() {
		Account selectedAcct = getSelectedAccount();
		editAction.setEnabled(selectedAcct != null);
		deleteAction.setEnabled(selectedAcct != null);
	}

	private class CurrentSearchFilter implements AcctFilter {
		@Override
		public boolean matches(@Nullable Account acct) {
			if (acct == null) return false;
			if (!acctSearch.matches(acct)) return false;
			// The filter is read into a local once, so the null check and the call use the same
			// object even if updateSearch replaces the field in between.
			AcctFilter filter = filteredSearch;
			if (filter != null && !filter.matches(acct)) return false;
			if (!showInactiveAccounts && acct.getAccountIsInactive()) return false;
			return true;
		}

		@Override
		public @Nullable String format(@NotNull Account acct) {
			return acctSearch.format(acct);
		}
	}

	private void updateSearch() {
		// The text is trimmed and lowercased once here; AccountSearchFilter splits it into words.
		String searchString = searchField.getText().trim().toLowerCase();
		if (StringUtils.isBlank(searchString)) {
			this.filteredSearch = null;
		} else {
			this.filteredSearch = new AccountSearchFilter(searchString);
		}
		this.tableModel.reloadAccounts();
	}

	/**
	 * One search word, with the currencies and account types it refers to worked out in advance,
	 * so that matching an account needs only set lookups and one substring test.
	 */
	private static class Token {
		String lowerToken;
		HashSet<CurrencyType> currencies = new HashSet<>();
		HashSet<AccountType> accountTypes = new HashSet<>();

		public Token(String lowerToken, Set<CurrencyType> currencies, Set<AccountType> accountTypes) {
			this.lowerToken = lowerToken;
			this.currencies.addAll(currencies);
			this.accountTypes.addAll(accountTypes);
		}

		/**
		 * The tests are alternatives. For example, the word "check" matches an account named
		 * "Checking" of any type, and also any account whose type label contains "check".
		 */
		boolean matches(Account account) {
			if (account.getAccountName().toLowerCase().contains(lowerToken)) {
				return true;
			}
			if (accountTypes.contains(account.getAccountType())) {
				return true;
			}
			if (currencies.contains(account.getCurrencyType())) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Every space-separated word must match (AND across words), while each word may match by name,
	 * type or currency (OR within a word). For example, "bank gold" keeps only accounts that
	 * satisfy both "bank" and "gold".
	 */
	private class AccountSearchFilter implements AcctFilter {
		private final String searchString;

		private final List<Token> tokens = new ArrayList<>();

		AccountSearchFilter(String searchString) {
			this.searchString = searchString;
			searchStringUpdated();
		}

		/**
		 * Tokens are built once when the filter is created. If the book has been released, the
		 * token list stays empty, so matches accepts any account that passes acctSearch.
		 */
		private void searchStringUpdated() {
			tokens.clear();

			AccountBook book = COAWindow.this.book.get();
			if (book == null) return;

			CurrencyTable currencyTable = book.getCurrencies();
			Resources res = COAWindow.this.mdGUI.getResources();
			for (String stringToken : StringUtils.splitIntoList(searchString, ' ')) {
				String lowerToken = stringToken.trim().toLowerCase();
				if (StringUtils.isBlank(lowerToken)) continue;

				HashSet<CurrencyType> currencies = new HashSet<>();

				// A word can name a currency directly by its ID string, and it can also match any
				// security whose ticker contains it.
				CurrencyType currency = currencyTable.getCurrencyByIDString(lowerToken);
				if (currency != null) { currencies.add(currency); }

				for (CurrencyType c : currencyTable.getAllCurrencies()) {
					if (c.getCurrencyType() != CurrencyType.Type.SECURITY) continue;
					String ticker = c.getTickerSymbol();
					if (StringUtils.isBlank(ticker)) continue;
					if (ticker.toLowerCase().contains(lowerToken)) {
						currencies.add(c);
					}
				}

				HashSet<AccountType> accountTypes = new HashSet<>();
				// Account types whose short localized label contains the word are matched, so a
				// partial word can select several types.
				Arrays.stream(AccountType.values())
						.filter(type -> res.getShortAccountType(type).toLowerCase().contains(lowerToken))
						.forEach(type -> { accountTypes.add(type); });

				tokens.add(new Token(lowerToken, currencies, accountTypes));
			}
		}

		@Override
		public boolean matches(@Nullable Account acct) {
			if (!acctSearch.matches(acct)) return false;
			if (acct == null) return false;

			// An empty token list, when the text held only spaces, lets every account through.
			for (Token token : tokens) {
				if (!token.matches(acct)) return false;
			}
			return true;
		}

		@Override
		public @Nullable String format(@NotNull Account acct) {
			return acctSearch.format(acct);
		}
	}
	
	private void deletePressed() {
		Account acct = getSelectedAccount();
		if (acct != null) {
			// The row index is remembered so that, after the deletion, the row now at that
			// position is selected. The bounds check covers the case where the deleted row was
			// last and the index is past the end.
			int selRow = this.acctTable.getSelectedRow();
			mdGUI.deleteAccount(acct, thisWindow);
			SwingUtilities.invokeLater(()-> {
				if (selRow >= 0 && selRow < acctTable.getRowCount())
					acctTable.getSelectionModel().setSelectionInterval(selRow, selRow);
			});
		}
	}
	
	private void newButtonPressed() {
		AccountBook book = this.book.get();
		Account acct = getSelectedAccount();
		if (book != null)
			mdGUI.createAccount(acct == null ? book.getRootAccount() : acct, this.accountListMode.getNewAccountTypesArray(), thisWindow);
	}
	
	private void editPressed() {
		Account acct = getSelectedAccount();
		if (acct != null)
			mdGUI.editAccount(acct, thisWindow);
	}
	
	private void printAccounts() {
		// The print action stays disabled while the print job runs and is re-enabled in the
		// finally block even when printing throws.
		this.printAction.setEnabled(false);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					MDPrinter printer = MDPrinter.createPrinter(mdGUI);
					printer.print(new AccountsPrinter(), thisWindow);
				}
				finally {
					printAction.setEnabled(true);
				}
			}
		});
	}
	
	private void setColumnWidths() {
		TableColumnModel colMod = this.acctTable.getColumnModel();
		// Preferred widths only set the ratio of 200:50 (plus 40:50 with balances);
		// sizeColumnsToFit then scales them to the table's width.
		colMod.getColumn(0).setPreferredWidth(200);
		colMod.getColumn(1).setPreferredWidth(50);
		if (this.showBalances) {
			colMod.getColumn(2).setPreferredWidth(40);
			colMod.getColumn(3).setPreferredWidth(50);			
		}
		this.acctTable.sizeColumnsToFit(-1);
	}
	
	/**
	 * Guards against nested calls to setSelectedAccount while it is changing the table selection.
	 */
	private boolean selecting = false;
	
	public void setSelectedAccount(final Account acct) {
		// tableModel is still null while COATableModel's constructor runs reloadAccounts, so the
		// reselect it triggers during construction is skipped here.
		if (selecting || tableModel == null)
			return;

		selecting = true;

		try {
			// Row -1 means the account is not visible, because it is filtered out or under a
			// collapsed parent. The selection then stays cleared, and the selection listener sets
			// selectedAccount to null.
			int row = this.tableModel.getRowForValue(acct);
			this.acctTable.clearSelection();
			if (row >= 0) {
				this.acctTable.getSelectionModel().setSelectionInterval(row, row);
				this.selectedAccount = acct;
			}
		} finally {
			selecting = false;
		}
		acctTable.repaint();
	}
	
	@Override
	public void goneAway() {
		this.tableModel.goneAway();
	}
	
	// show the popup menu
	private void showPopupMenu(Account acct, MouseEvent e) {
		if (acct == null)
			return;
		
		// then show the popup menu
		setSelectedAccount(acct);
		JPopupMenu accountPopup = new JPopupMenu();
		MDActionContext context = new MDActionContext(mdGUI,
				this.accountListMode.getActionContextType(),
				List.of(acct),
				e.getComponent(),
				null,
				null);
		mdGUI.getActions().addStandardActions(accountPopup, context);
		accountPopup.show(e.getComponent(), e.getX(), e.getY());
	}
	
	/* TABLE MODEL WORK */
	
	/** Class that handles the display of accounts filtered through a search AcctFilter */
	public class COATableModel extends AbstractTableModel implements AccountListener, PreferencesListener {
		/**
		 * Visible rows in depth-first order, with each parent before its descendants; the row
		 * index equals the list index.
		 */
		private final ArrayList<Account> accts = new ArrayList<>();
		/**
		 * Decimal separator used when formatting balances, refreshed on each preferences change.
		 */
		private char dec = '.';
		
		COATableModel() {
			// dec is set before the first reload so balances are formatted with the user's
			// separator from the start.
			preferencesUpdated();
			AccountBook book = COAWindow.this.book.get();
			if (book != null)
				book.addAccountListener(this);
			COAWindow.this.mdGUI.getPreferences().addListener(this);
			
			// generate our list of accounts
			reloadAccounts();
			fireTableDataChanged();
		}
		
		void goneAway() {
			AccountBook book = COAWindow.this.book.get();
			if (book != null) {
				book.removeAccountListener(this);
				// Clearing the reference makes later get() calls return null, so any further
				// reload yields an empty list and new-account requests do nothing.
				COAWindow.this.book.clear();
			}
			COAWindow.this.mdGUI.getPreferences().removeListener(this);
		}

		/**
		 * Synchronized with getValueAtRow and getRowForValue so they never see the list half
		 * rebuilt.
		 */
		public synchronized void reloadAccounts() {
			accts.clear();
			AccountBook book = COAWindow.this.book.get();
			if (book != null)
				addMatchingSubAccts(book.getRootAccount(), false);
			// The selection is captured before fireTableDataChanged, because that call clears the
			// JTable selection and the selection listener then sets selectedAccount to null.
			Account toSelect = selectedAccount;
			fireTableDataChanged();
			// after a reload, reselect the account.
			setSelectedAccount(toSelect);
		}

		private boolean isExpandedInTree(Account acct) {
			if (acct == null)
				return false;

			// The root is always treated as expanded, so its children are always candidates for
			// display.
			if (acct.getAccountType() == AccountType.ROOT)
				return true;

			// Accounts with no stored state default to expanded. The key is the account UUID plus
			// "::expand_in_coa".
			return COAWindow.this.storage.getBoolean(acct.getUUID()+"::expand_in_coa", true);
		}

		private void setExpandedInTree(Account acct, boolean expanded) {
			if (acct == null)
				return;

			if (acct.getAccountType() == AccountType.ROOT)
				return;

			COAWindow.this.storage.put(acct.getUUID()+"::expand_in_coa", expanded);
		}

		/**
		 * Returns true when the account or any descendant matches. A matching visible account is
		 * added at once; a non-matching non-root one records its would-be index and is inserted
		 * there only if a descendant matched, so ancestors appear as context. Example with search
		 * "gas": Expenses records index 0, Auto records 0, Gas is added giving [Gas], then Auto is
		 * inserted giving [Auto, Gas], then Expenses giving [Expenses, Auto, Gas].
		 */
		private boolean addMatchingSubAccts(Account acct, boolean parentIsCollapsed) {
			AcctFilter search = COAWindow.this.currentSearch;
			// if this account passes the search, add it
			boolean matchesFilter = search.matches(acct);
			// Collapsed state passes down to every descendant. Hidden accounts still recurse so
			// they can report matches, which keeps a collapsed parent listed when only its
			// children match.
			boolean accountIsCollapsed = parentIsCollapsed || !isExpandedInTree(acct);
			int acctIndex = -1;
			if (matchesFilter && !parentIsCollapsed)
				accts.add(acct);
			else {
				if(acct.getAccountType() != AccountType.ROOT)
					acctIndex = accts.size();
			}

			// check all our subaccounts as well. If they pass, add this account to our list else remove.
			for(Account subacct : acct.getSubAccounts())
				if(addMatchingSubAccts(subacct, accountIsCollapsed))
					matchesFilter = true;

			// if an account passes the filter, add it to the position recorded above
			if (matchesFilter) {
				if (acctIndex >= 0 && !parentIsCollapsed) {
					accts.add(acctIndex, acct);
				}
			}
			return matchesFilter;
		}
		
		/**
		 * One map is reused for every name cell, so its contents change with the next call; the
		 * renderer has to read it before then.
		 */
		private final HashMap map = new HashMap();
		
		private Map mapForAccount(Account account) {
			map.put("value", account);
			// The "expanded" key is present only for accounts that have subaccounts, which lets
			// the renderer tell leaves from parents.
			if(account.getSubAccountCount()>0) {
				map.put("expanded", isExpandedInTree(account) ? Boolean.TRUE : Boolean.FALSE);
			} else {
				map.remove("expanded");
			}
			return map;
		}

		public void expandAll() {
			// Only accounts currently listed are changed. Descendants hidden under collapsed rows
			// keep their own stored state until a later call lists them.
			List<Account> accountsToExpand = this.accts.stream().filter((acct) -> !isExpandedInTree(acct)).toList();
			for (Account acct : accountsToExpand) {
				setExpandedInTree(acct, true);
			}
			// Rebuilding the search reloads the rows with the new expansion state.
			COAWindow.this.updateSearch();
		}

		public void compressAll() {
			List<Account> accountsToCompress = this.accts.stream().filter((acct) -> isExpandedInTree(acct)).toList();
			for (Account acct : accountsToCompress) {
				setExpandedInTree(acct, false);
			}
			COAWindow.this.updateSearch();
		}

		public void toggleExpandedStatus(Account account) {
			if(account==null)
				return;
			setExpandedInTree(account, !isExpandedInTree(account));
			COAWindow.this.updateSearch();
		}

		/* ---- Account Listener ---- */
		
		@Override
		public void accountModified(Account account) {
			// Only the affected row is redrawn, and only if it is currently visible.
			int row = getRowForValue(account);
			if (row >= 0)
				fireTableRowsUpdated(row, row);
		}

		@Override
		public void accountBalanceChanged(Account account) {
			int row = getRowForValue(account);
			if (row >= 0)
				fireTableRowsUpdated(row, row);
		}

		@Override
		public void accountDeleted(Account parentAccount, Account deletedAccount) {
			// The row is looked up before the reload because, once reloaded, the deleted account
			// is no longer in the list.
			int row = getRowForValue(deletedAccount);
			reloadAccounts();
			if (row >= 0)
				fireTableRowsDeleted(row, row);
		}

		@Override
		public void accountAdded(Account parentAccount, Account newAccount) {
			// Here the reload comes first, so the new account's row can be found.
			reloadAccounts();
			int row = getRowForValue(newAccount);
			if (row >= 0)
				fireTableRowsInserted(row, row);
		}

		/* ---- Helper methods ---- */
		
		public synchronized Account getValueAtRow(int row) {
			if (row >= 0 && row < accts.size())
				return accts.get(row);
			return null;
		}
		
		public synchronized int getRowForValue(Object obj) {
			if (obj == null)
				return -1;
			// Compares by identity, not equals, scanning from the last row.
			for (int i = accts.size()-1; i >= 0; i--)
				if (obj == accts.get(i))
					return i;
			return -1;
		}
		
		/* ---- Table Model methods ---- */

		@Override
		public int getColumnCount() {
			return showBalances ? 4 : 2;
		}

		@Override
		public String getColumnName(int col) {
			switch (col) {
				case 0:
					return strings.name;
				case 1:
					return strings.type;
				case 2:
					return strings.balance;
				case 3:
					return strings.total;
			}
			// Any other column index gets a blank header.
			return " ";
		}

		@Override
		public int getRowCount() {
			return this.accts.size();
		}

		@Override
		public Object getValueAt(int row, int col) {
			if (row >= 0 && row < this.accts.size()) {
				Account acct = this.accts.get(row);
				switch (col) {
					case 0:
						return mapForAccount(acct);
					case 1:
						return getAccountTypeDisplay(acct);
					case 2:
						return acct.getCurrencyType().formatSemiFancy(
								acct.getUserBalance(), dec);
					case 3:
						// The total column is blank unless the account has at least one direct
						// subaccount passing the mode filter; otherwise it shows the balance
						// including subaccounts.
						return getChildCount(acct) > 0 ? acct.getCurrencyType()
								.formatSemiFancy(
										acct.getRecursiveUserBalance(), dec)
								: "";
				}
			}
			// Out-of-range rows or columns show "?".
			return "?";
		}
		
		private String getAccountTypeDisplay(Account acct) {
			String str = mdGUI.getResources().getShortAccountType(acct.getAccountType());
			return(acct.isTaxRelated() ? str + " - "+mdGUI.getStr("tax_related") : str);
		}
		
		/**
		 * Counts only direct subaccounts that pass the mode's type filter, ignoring the search
		 * text and the inactive setting.
		 */
		public int getChildCount(Account acct) {
			int i = 0;
			for (int j = 0; j < acct.getSubAccountCount(); j++) {
				if (acctSearch.matches(acct.getSubAccount(j))) i++;
			}
			return i;
		}

		@Override
		public void preferencesUpdated() {
			dec = COAWindow.this.mdGUI.getPreferences().getDecimalChar();
		}
	}

	/*********************************************************
	 * Saving / Loading
	 *********************************************************/

	@Override
	public String getWindowName() {
		return accountListMode.windowTitle(strings);
	}

	public void saveFrameInfo() {
		// Nothing is saved while hidden, at a negative screen position, or at a size of 10 or less
		// in either dimension, so a bad geometry never overwrites the stored one.
		if (isVisible()) {
			Dimension winsz = getSize();
			Point loc = getLocation();
			if (loc.x < 0 || loc.y < 0)
				return; // don't save positions < 0
			if (winsz.width <= 10 || winsz.height <= 10)
				return;
			prefs.setSetting(prefPrefix + "w", winsz.width);
			prefs.setSetting(prefPrefix + "h", winsz.height);
			prefs.setSetting(prefPrefix + "x", loc.x);
			prefs.setSetting(prefPrefix + "y", loc.y);
		}
	}

	private void restoreFrameInfo() {
		// Packing first gives a preferred size, raised to at least 350 by 400, which is used when
		// no size has been stored; the position defaults to (10, 10).
		pack();
		
		Dimension dim = getPreferredSize();
		dim.width = Math.max(dim.width, 350);
		dim.height = Math.max(dim.height, 400);
		int w = prefs.getIntSetting(prefPrefix + "w", dim.width);
		int h = prefs.getIntSetting(prefPrefix + "h", dim.height);
		int x = prefs.getIntSetting(prefPrefix + "x", 10);
		int y = prefs.getIntSetting(prefPrefix + "y", 10);
		AwtUtil.setupWindow(this, w, h, x, y, null);
		// Column widths are fitted after the window is sized so they scale to the final table
		// width.
		setColumnWidths();
	}

	@Override
	public boolean goingAway() {
		saveFrameInfo();
		// Returning true lets the window close once its geometry has been saved.
		return true; // allow this window to go away
	}

	/*********************************************************
	 * MDPrintable
	 *********************************************************/

	private class AccountsPrinter implements MDPrintable {

		private final DefaultTableCellRenderer defaultRenderer = new DefaultTableCellRenderer();
		Font headerFont, normalFont;
		int lineHeight, headerHeight, linesPerPage;
		int[] columnWidths;

		@Override
		public boolean usesWholePage() {
			return false;
		}

		@Override
		public String getTitle() {
			return thisWindow.getTitle();
		}

		@Override
		public boolean isLandscape() {
			return false;
		}

		@Override
		public boolean printPage(Graphics2D g, int pageIndex, double width, double height, int resolution) {
			// get ready for printing
			int leftX = 0, topY = 0;
			// Fonts, line height and column widths are computed on the first page only and reused
			// for later pages.
			calculateInfo(g, height, width);
			int currentX, currentY = topY;
			// start printing
			g.setColor(Color.black);
			int lineNum = 0, lineOnPage = 0;
			int rowCount = tableModel.getRowCount();
			int numCols = tableModel.getColumnCount();
			// skip to the page we want
			for (int i = 0; i < pageIndex; i++) {
				lineNum += linesPerPage;
			}
			// check that we can print
			if (lineNum >= rowCount) {
				// A page index past the last row prints nothing.
				return false;
			}
			int linesOnPage = linesPerPage;
			// print the headers for each column
			g.setFont(headerFont);
			FontMetrics fm = g.getFontMetrics();
			currentY += headerHeight;
			g.setColor(Color.lightGray);
			// The header is a light-gray band across the full printable width, outlined in black.
			g.fillRect(leftX, currentY - headerHeight, (int) width - 1, headerHeight - 1);
			g.setColor(Color.black);
			g.drawRect(leftX, currentY - headerHeight, (int) width - 1, headerHeight - 1);
			currentX = leftX;
			TableColumnModel colModel = acctTable.getColumnModel();
			for (int i = 0; i < colModel.getColumnCount(); i++) {
				TableColumn col = colModel.getColumn(i);
				Object colHdrObj = col.getHeaderValue();
				String colName = colHdrObj == null?"":String.valueOf(colHdrObj);
				g.setClip(currentX, currentY - headerHeight, columnWidths[i], headerHeight);
				if(colName!=null && colName.length()>0) {
					// Each header is centered in its column and clipped to the column's width.
					g.drawString(colName, currentX + (columnWidths[i] / 2) - (fm.stringWidth(colName) / 2), currentY
							- fm.getMaxDescent() - 1);
				}
				currentX += columnWidths[i] + COLUMN_SPACING;
			}
			g.setClip(null);
			// now draw the accounts
			currentY += lineHeight + 1;
			g.setFont(normalFont);
			fm = g.getFontMetrics();
			int descent = fm.getMaxDescent() + 1;
			while (lineOnPage < linesOnPage && lineNum < rowCount) {
				currentX = leftX;
				// print each column
				for (int c = 0; c < numCols; c++) {
					// render the cell's component
					try {
						TableColumn col = colModel.getColumn(c);
						TableCellRenderer renderer = col.getCellRenderer();
						if (renderer == null)
							renderer = this.defaultRenderer;
						// The table's own renderers are reused so printed rows look like the
						// screen. A failure in one cell is logged and printing continues with the
						// next cell.
						Component rc = renderer.getTableCellRendererComponent(acctTable, tableModel.getValueAt(lineNum, c), false, false, lineNum, c);
						rc.setBounds(0, 0, columnWidths[c], lineHeight);
						g.translate(currentX, currentY - lineHeight);
						rc.print(g);
						g.translate(-currentX, -(currentY - lineHeight));
						currentX += columnWidths[c] + COLUMN_SPACING;
					} catch (Exception e) {
						e.printStackTrace(System.err);
					}
				}
				// continue
				lineNum++;
				lineOnPage++;
				currentY += lineHeight;
			}
			// see if we need a new page
			return lineNum < tableModel.getRowCount();
		}

		int numPages = 0;
		boolean infoCalculated = false;

		private synchronized void calculateInfo(Graphics g, double height, double width) {
			if (infoCalculated)
				return;
			UserPreferences prefs = mdGUI.getMain().getPreferences();
			Font f = g.getFont();
			String fontName = prefs.getSetting("print.font_name", f.getName());
			int fontSize = prefs.getIntSetting("print.font_size", 10);
			headerFont = new Font(fontName, Font.BOLD, fontSize + 2);
			normalFont = new Font(fontName, Font.PLAIN, fontSize);
			// Lines are at least as tall as the account icons and 4 taller than the font's line
			// height.
			lineHeight = Math.max(AccountTreeCellRenderer.imageHeight, g.getFontMetrics(normalFont).getHeight() + 4);
			headerHeight = g.getFontMetrics(headerFont).getHeight() + 6;
			// At least 5 lines per page. For example, a height of 700, a header of 20 and lines of
			// 17 give floor(680 / 17) = 40.
			linesPerPage = Math.max(5, (int) Math.floor((height - headerHeight) / (lineHeight)));
			// how many pages will we need?
			for (int numRows = tableModel.getRowCount(); numRows > 0; numRows -= linesPerPage)
				numPages++;
			// calculate the width for each column
			columnWidths = new int[tableModel.getColumnCount()];
			// The space left for columns is the page width minus one gap between each pair of
			// adjacent columns.
			double totalSize = width - (Math.max(0, columnWidths.length - 1) * COLUMN_SPACING);
			int totalColWidth = 0;
			TableColumnModel colModel = acctTable.getColumnModel();
			for (int i = 0; i < columnWidths.length; i++)
				totalColWidth += colModel.getColumn(i).getWidth();
			// Each column is scaled from its on-screen width so the columns fill the page width
			// less the spacing. For example, screen widths of 200 and 50 on a 504-wide page give
			// 400 and 100.
			double colMult = totalSize / totalColWidth;
			for (int i = 0; i < columnWidths.length; i++)
				columnWidths[i] = (int) (colModel.getColumn(i).getWidth() * colMult);
			infoCalculated = true;
		}

		@Override
		public String getSettingsKey() {
			return prefPrefix;
		}
		
	} // AccountsPrinter

	// show and hide inactive accounts
	// ----------------------------------------------------------------

	private void toggleShowInactiveAccounts() {
		// The new state is saved, the menu label is updated, and the rows are reloaded so the
		// change shows at once.
		this.showInactiveAccounts = !this.showInactiveAccounts;
		this.prefs.setSetting("coa.show_inactive", this.showInactiveAccounts);
		this.updateShowInactiveAccounts();
		this.updateSearch();
	}

	private void updateShowInactiveAccounts() {
		// The label names the action the toggle will perform next, so "hide" is offered while
		// inactive accounts are shown.
		String newTitle = this.showInactiveAccounts ? accountListMode.hideInactiveTitle(strings) : accountListMode.showInactiveTitle(strings);
		this.toggleInactiveAction.name(newTitle);
	}

	private void showExtraMenu() {
		// show the popup menu
		JPopupMenu extraMenu = new JPopupMenu();
		extraMenu.add(this.toggleInactiveAction);
		extraMenu.addSeparator();
		extraMenu.add(this.expandAllMenuAction);
		extraMenu.add(this.collapseAllMenuAction);
		// The menu opens just below the extra button's lower-left corner.
		extraMenu.show(this.extraButton, 0, this.extraButton.getHeight());
	}
}
