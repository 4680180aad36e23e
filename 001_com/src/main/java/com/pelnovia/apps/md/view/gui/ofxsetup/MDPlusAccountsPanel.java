/*
 * Builds a Swing panel that lists each bank connection (Plaid item) of the current book, with the
 * online accounts under it, and lets the user link each online account to a local account.
 * updateMapTable builds the rows from the connection's items and the service's available accounts,
 * sorted by institution name and then by account display name, and feeds them to a list model that
 * the custom renderer draws. A mouse release on a row's clickable area opens a popup menu whose
 * actions refresh, disconnect or relink a connection, or set or clear an account mapping. Slow
 * work runs through callbacks on the plus controller, which hand UI updates back to the event
 * thread with invokeLater and toggle a progress spinner. A status checker task reports signup
 * status changes to setNewState, which rebuilds the table and the button states.
 */
package com.pelnovia.apps.md.view.gui.ofxsetup;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.AccountUtil;
import com.zaltaria.pelnovia.model.AcctFilter;
import com.zaltaria.pelnovia.model.OnlineAccountInfo;
import com.zaltaria.pelnovia.model.OnlineAccountMapping;
import com.zaltaria.pelnovia.model.OnlineService;
import com.zaltaria.pelnovia.model.OnlineTxnList;
import com.zaltaria.pelnovia.online.InstitutionInfo;
import com.zaltaria.tiksync.SyncRecord;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.MDPlus;
import com.pelnovia.apps.md.controller.MDPlus.MDPlusLicense;
import com.pelnovia.apps.md.controller.olb.plaid.PlaidConnection;
import com.pelnovia.apps.md.controller.olb.plaid.PlaidConnection.ItemAccessInfo;
import com.pelnovia.apps.md.view.gui.AccountTreeCellRenderer;
import com.pelnovia.apps.md.view.gui.DefaultOnlineUIProxy;
import com.pelnovia.apps.md.view.gui.MDAction;
import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.MDImages;
import com.pelnovia.apps.md.view.gui.MDStrings;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.OvalBorder;
import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;
import com.pelnovia.awt.JTextPanel;
import com.pelnovia.util.Platform;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.swing.AbstractListModel;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

public class MDPlusAccountsPanel extends JPanel
{
	/**
	 * Cap on entries at one menu level before further accounts overflow into a nested "More..."
	 * submenu. A level that already holds 25 entries (more than 24) gets a new submenu before the
	 * next account is added.
	 */
	private static final int MAX_ITEMS_IN_POPUP_MENU = 24;
	/**
	 * The overflow submenus are only built on platforms other than Mac.
	 */
	private static final boolean DO_LARGE_MENU_HACK = !Platform.isMac();

	private final PelnoviaGUI mdGUI;
	private final MDImages images;
	private final MDColors colors;
	private final MDStrings strings;
	private final OnlineService service;
	private final MDAction refreshAction;
	private final MDAction addLinkAction;

	private final AccountBook book;
	private final PlaidConnection plaidConnection;
	private final MappingTableData listData;
	private final OnlineAccountMapping mapping;
	private final JList<AccountMappingRow> accountList;
	private final ItemAccountRenderer renderer;
	private final MDPlusStatusCheckerTask statusChecker;
	private final JProgressBar progressBar;
	private final MDPlusLicense plusLicense;

	/**
	 * Matches only non-null accounts that are not themselves marked inactive. Account menus
	 * combine it with a type filter, so inactive accounts are never offered as link targets.
	 */
	private final AcctFilter activeAccountsFilter = new AcctFilter()
	{
		@Override
		public boolean matches(Account acct)
		{
			return acct != null && !acct.getAccountIsInactive();
		}

		@Override
		public String format(Account acct)
		{
			return acct.getFullAccountName();
		}
	};


	public MDPlusAccountsPanel(PelnoviaGUI mdGUI)
	{
		super(new GridBagLayout());

		this.mdGUI = mdGUI;
		strings = mdGUI.getStrings();
		images = mdGUI.getImages();
		colors = mdGUI.getColors();
		book = mdGUI.getCurrentBook();
		service = PlaidConnection.getPlaidService(book);
		plaidConnection = new PlaidConnection(book, new DefaultOnlineUIProxy(mdGUI, book, null));
		mapping = new OnlineAccountMapping(book, service);
		listData = new MappingTableData();
		// Refresh starts disabled and is only enabled once updateButtons sees a subscribed or
		// activated status.
		refreshAction = MDAction.make(strings.refresh).enabled(false).callback(e -> refreshAllAccounts());
		addLinkAction = MDAction.make(strings.mdplus_signup_link_accounts).callback(e -> addAccounts());

		// The license lookup is held in a temporary so the final field is assigned exactly once.
		// Any exception leaves the license null, which later tasks check before use.
		MDPlusLicense plusLicenseTemp;
		try
		{
			plusLicenseTemp = MDPlus.singleton().getLicenseForBook(book, true);
		}
		catch(Exception ignored)
		{
			plusLicenseTemp = null;
		}
		plusLicense = plusLicenseTemp;

		// The 0..1000 range is never used because the bar is only shown in indeterminate mode,
		// while work is running.
		progressBar = new JProgressBar(JProgressBar.HORIZONTAL, 0, 1000);
		progressBar.setOpaque(false);
		progressBar.setBorder(new EmptyBorder(0, 0, 0, 0));
		// Look-and-feel client properties that ask for a small circular spinner instead of a bar.
		// Look and feels that do not know these keys ignore them.
		progressBar.putClientProperty("JProgressBar.style", "circular");
		progressBar.putClientProperty("JComponent.sizeVariant", "small");
		progressBar.setVisible(false);

		accountList = new JList<>(listData);
		AccountTreeCellRenderer accountCellRenderer = new AccountTreeCellRenderer(mdGUI);
		accountCellRenderer.setShowFullAccountName(true);
		accountCellRenderer.setShowCurrency(true);
		accountCellRenderer.setFillAllSpace(true);
		accountCellRenderer.setNullEntryLabel(strings.none);
		accountCellRenderer.setNullEntryColor(MDColors.getSingleton().secondaryTextFG);
		accountList.setCellRenderer(new ItemAccountRenderer());
		// A fixed height lets the list size its rows without asking the renderer for each row's
		// preferred size.
		accountList.setFixedCellHeight(AccountTreeCellRenderer.preferredHeight);
		accountList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		accountList.setVisibleRowCount(8);
		accountList.setCellRenderer(renderer = new ItemAccountRenderer());
		JScrollPane scrollPane = new JScrollPane(accountList);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

		add(new JTextPanel(strings.mdplus_table_desc), GridC.getc(0, 0).wx(1).fillx().insets(12, 12, 20, 12));

		JPanel buttonPanel = new JPanel(new GridBagLayout());
		// The spinner and the stretching strut share cell 0,0, so the strut's weight pushes both
		// buttons to the right edge.
		buttonPanel.add(progressBar, GridC.getc(0, 0).east());
		buttonPanel.add(Box.createHorizontalStrut(10), GridC.getc(0, 0).wx(1));
		buttonPanel.add(new JButton(refreshAction), GridC.getc(1, 0).leftInset(12));
		buttonPanel.add(new JButton(addLinkAction), GridC.getc(2, 0).leftInset(12));
		add(buttonPanel, GridC.getc(0, 1).wx(1).fillx().bottomInset(8));
		add(scrollPane, GridC.getc(0, 2).wxy(1, 1).fillboth());
		// Placed in the same grid cell as the scroll pane, this rigid area keeps that cell at
		// least 300x300.
		add(Box.createRigidArea(new Dimension(300, 300)), GridC.getc(0, 2));

		// Runs after every field it reads has been assigned above: the license, the connection,
		// the service, the list model and both actions.
		updateMapTable();

		accountList.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseReleased(MouseEvent e)
			{
				// A click that opened a popup is not passed on to the default handling.
				if(!handleClickOnRow(e))
				{
					super.mouseReleased(e);
				}
			}
		});

		// Each status change reported by the checker is passed to setNewState, which ignores
		// repeats of the current state.
		statusChecker = new MDPlusStatusCheckerTask(mdGUI.getPlusController(), (license, newStatus) ->
				setNewState(newStatus.getStatus()));
	}

	/**
	 * Only SUBSCRIBED and ACTIVATED enable refresh and adding links. A null status and every other
	 * status disable both actions.
	 */
	public void updateButtons(MDPlus.SignupStatus status)
	{
		// enable or disable the refresh and add accounts buttons
		if(status == null)
		{
			// disable buttons while status is unknown
			refreshAction.setEnabled(false);
			addLinkAction.setEnabled(false);
		}
		else
		{
			switch(status)
			{
				case SUBSCRIBED:
				case ACTIVATED:
					refreshAction.setEnabled(true);
					addLinkAction.setEnabled(true);
					break;

				default:
					refreshAction.setEnabled(false);
					addLinkAction.setEnabled(false);
					break;
			}
		}
	}

	/**
	 * Rebuilds every row of the list from the current connection data. Each item whose institution
	 * info is valid gets a header row followed by its accounts sorted by display name. Items are
	 * ordered by institution name, so institutions "Beta" and "Alpha" give Alpha's header, Alpha's
	 * accounts, then Beta's header and Beta's accounts.
	 */
	private void updateMapTable()
	{
		// get the latest signup status of the license
		try
		{
			// A failure here, including a missing license, is only printed. The buttons keep their
			// previous state and the rows are still rebuilt.
			updateButtons(plusLicense.getSignupStatusWithRefreshing());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		Map<String, ItemAccessInfo> allItems = plaidConnection.getAccessTokensByItemID();
		// A copy of the available accounts, streamed once for each item below.
		List<OnlineAccountInfo> accounts = new ArrayList<>(service.getAvailableAccounts());
		List<AccountMappingRow> rows = new ArrayList<>();

		// lookup the institution info for every item in advance of sorting
		Map<String,InstitutionInfo> itemsToBanks = new HashMap<>();
		for(String itemID : allItems.keySet())
		{
			// The item record's "inst" field holds the institution ID. A missing field gives an
			// empty ID, whose lookup must return valid info or the item is skipped.
			String fiID = plaidConnection.getItemInfo(itemID).getStr("inst", "");
			InstitutionInfo institutionInfo = plaidConnection.getInstitutionInfo(fiID);
			if(institutionInfo != null && institutionInfo.isValid())
			{
				itemsToBanks.put(itemID, institutionInfo);
			}
		}

		// sort items by InstitutionInfo.getName()
		List<String> sortedItemIDs = allItems.keySet().stream()
				.filter(itemsToBanks::containsKey)
				.sorted((o1, o2)-> {
					InstitutionInfo fi1 = itemsToBanks.get(o1);
                    InstitutionInfo fi2 = itemsToBanks.get(o2);
					return fi1.getName().compareTo(fi2.getName());
				})
				.collect(Collectors.toList());

		for(String itemID : sortedItemIDs)
		{
			ItemAccessInfo itemInfo = allItems.get(itemID);
			rows.add(new AccountMappingRow(itemInfo, null));
			// Only accounts whose Plaid item ID equals this item's ID are listed. An account that
			// belongs to no listed item never appears in the list.
			List<OnlineAccountInfo> itemAccounts = accounts.stream()
					.filter(olAccount->olAccount.getPlaidItemID().equals(itemID))
					.sorted((o1, o2)->{
						// Same-object and null checks run before display names are compared. A
						// null account sorts first.
						if(o1 == o2)
						{
							return 0;
						}
						if(o1 == null)
						{
							return -1;
						}
						if(o2 == null)
						{
							return 1;
						}
						return o1.getDisplayName().compareTo(o2.getDisplayName());
					})
					.collect(Collectors.toList());

			for(OnlineAccountInfo acctInfo : itemAccounts)
			{
				rows.add(new AccountMappingRow(itemInfo, acctInfo));
			}
		}

		// update the data for this list
		listData.setRows(rows);
	}

	/**
	 * Refreshes the set of accounts available from all plaid items (bank connections) for this book.
	 */
	private void refreshAllAccounts()
	{
		// Shows the spinner while the controller refreshes the accounts list. The callback
		// re-reads item info with a forced refresh, then hides the spinner and rebuilds the table
		// on the event thread.
		progressBar.setIndeterminate(true);
		progressBar.setVisible(true);
		mdGUI.getPlusController().refreshAccountsList(() ->
		{
			plaidConnection.refreshItemInfo(true);
			SwingUtilities.invokeLater(() ->
			{
				progressBar.setIndeterminate(false);
				progressBar.setVisible(false);
				updateMapTable();
			});
		});
	}

	/**
	 * Asks the controller to run a one-off task that opens the link URL for a new bank connection
	 * in the browser. The spinner is hidden in the finally block on every path: missing license,
	 * no URL, success or error.
	 */
	private void addAccounts()
	{
		progressBar.setIndeterminate(true);
		progressBar.setVisible(true);
		mdGUI.getPlusController().addOneOffTask((plusLicense, status) ->
		{
			try
			{
				if(plusLicense == null)
				{
					return; // cancel operation if license is missing
				}

				// A null URL opens nothing, and the task just ends.
				String linkPlaidURL = plusLicense.getOpenPlaidLinkURL();
				if(linkPlaidURL != null)
				{
					SwingUtilities.invokeLater(() ->
					{
						mdGUI.showInternetURL(linkPlaidURL); // open plaid link in user browser
						// Makes sure the status checker is running, so later status changes reach
						// setNewState and rebuild the table.
						statusChecker.updateTask(true); // ensure status task is running
						progressBar.setIndeterminate(false);
						progressBar.setVisible(false);
					});
				}
			}
			catch(Exception e)
			{
				mdGUI.reportError(strings.mdplus_unable_to_add_connection, e);
			}
			finally
			{
				SwingUtilities.invokeLater(() ->
				{
					progressBar.setIndeterminate(false);
					progressBar.setVisible(false);
				});
			}
		}, false);
	}

	/**
	 * Removes the item's connection in a controller task. On success, on a false result and on an
	 * exception alike, the finally block refreshes the accounts list and then rebuilds the table
	 * on the event thread.
	 */
	private void disconnectItem(AccountMappingRow row)
	{
		mdGUI.getPlusController().addOneOffTask((plusLicense, status) ->
		{
			try
			{
				if(!plaidConnection.removeItem(row.itemInfo))
				{
					mdGUI.showErrorMessage(strings.mdplus_unable_to_disconnect);
				}
			}
			catch(Exception e)
			{
				mdGUI.showErrorMessage(strings.mdplus_unable_to_disconnect, e);
			}
			finally
			{
				mdGUI.getPlusController().refreshAccountsList(() ->
				{
					SwingUtilities.invokeLater(this::updateMapTable);
				});
			}
		}, false);
	}

	/**
	 * Relinks an existing connection. An update link token is fetched for the item, turned into a
	 * relink URL by the license and opened in the browser. A null token shows an error and stops,
	 * and a missing license stops silently; the spinner is hidden in every case.
	 */
	private void refreshItem(AccountMappingRow row)
	{
		progressBar.setIndeterminate(true);
		progressBar.setVisible(true);
		mdGUI.getPlusController().addOneOffTask((plusLicense, status) ->
		{
			try
			{
				String linkToken = plaidConnection.getUpdateLinkToken(row.itemInfo.getItemID());
				if(linkToken == null)
				{
					mdGUI.showErrorMessage(strings.mdplus_error_refreshing, null);
					return;
				}

				if(plusLicense == null)
				{
					return; // cancel operation if license is missing
				}

				String relinkURL = plusLicense.getPlaidRelinkURL(linkToken);
				if(relinkURL != null)
				{
					mdGUI.showInternetURL(relinkURL);
					statusChecker.updateTask(true); // ensure status task is running
				}
			}
			catch(Exception e)
			{
				mdGUI.reportError(strings.mdplus_error_refreshing, e);
				e.printStackTrace();
			}
			finally
			{
				SwingUtilities.invokeLater(() ->
				{
					progressBar.setIndeterminate(false);
					progressBar.setVisible(false);
				});
			}
		}, false);
	}

	/**
	 * Clears the link by mapping the online account to a null local account.
	 */
	private void removeAccountMatch(OnlineAccountInfo acctToUnmatch)
	{
		setMatch(acctToUnmatch, null);
	}

	/**
	 * Mappings are keyed by the online account number, so setting a new local account replaces any
	 * earlier link for that number.
	 */
	private void setMatch(OnlineAccountInfo accountToMatch, Account localAccount)
	{
		mapping.setMapping(accountToMatch.getAccountNumber(), localAccount);
	}

	/**
	 * Returns true only when a popup menu was shown. Every other click returns false and falls
	 * through to the default mouse handling.
	 */
	private boolean handleClickOnRow(MouseEvent e)
	{
		Point clickPoint = e.getPoint();
		// locationToIndex returns the nearest cell even for a point below the last row, so the
		// bounds check below is still needed.
		int loc = accountList.locationToIndex(clickPoint);
		if(loc < 0)
		{
			return false; // not a valid location
		}
		Rectangle cellBounds = accountList.getCellBounds(loc, loc);
		if(!cellBounds.contains(clickPoint))
		{
			return false; // out of bounds
		}

		AccountMappingRow row = listData.getElementAt(loc);
		if(row == null)
		{
			return false;
		}

		// create a popup menu for the current row
		ItemAccountRenderer thisRenderer = (ItemAccountRenderer)renderer.getListCellRendererComponent(accountList, row, loc, true, true);
		if(!thisRenderer.shouldMouseEventTriggerPopup(e))
		{
			return false; // ensure that the click was in the correct cell (eg "unlink" or "Choose account")
		}
		Point popupPoint = thisRenderer.getPopupPoint();

		JPopupMenu menu = new JPopupMenu();
		JMenu acctMenu = null;

		if(row.isItemRow())
		{
			ItemAccessInfo item = row.itemInfo;

			SyncRecord itemInfo = plaidConnection.getItemInfo(row.itemInfo.getItemID());
			// An item whose institution info has no name is labelled "no name".
			InstitutionInfo institutionInfo = plaidConnection.getInstitutionInfo(itemInfo.getStr("inst", ""));
			String institutionName = institutionInfo.getName("no name");
			menu.setLabel(institutionName);

			menu.add(MDAction.make(strings.olb_refresh_connection).target(item).callback(ev -> refreshItem(row)));

			// An expiration of 0 means none is recorded, and no expiry entry is shown.
			long expiration = itemInfo.getLong("expdate", 0);
			if(expiration > 0)
			{
				String expirationStr = SimpleDateFormat.getDateTimeInstance().format(new Date(expiration));
				menu.add(MDAction.make(StringUtils.replaceAll(strings.mdplus_expires_x, "{x}", expirationStr)).enabled(false));
			}

			menu.addSeparator();

			String disconnectLabel = StringUtils.replaceAll(strings.mdplus_disconnect_x, "{x}", institutionName);
			menu.add(MDAction.make(disconnectLabel).target(itemInfo).callback(ev -> disconnectItem(row)));
		}
		else if(row.accountInfo != null)
		{
			OnlineAccountInfo acctInfo = row.accountInfo;

			menu.setLabel(acctInfo.getDisplayName());

			String accountNum = acctInfo.getAccountNumber();
			// Finds the local account currently linked to this online account, or null when it is
			// unlinked.
			Account localAccount = mapping.getAccountForOnlineID(acctInfo.getAccountNumber(), null, false);
			if(localAccount != null)
			{
				OnlineTxnList dlTxns = localAccount.getDownloadedTxns();
				// The last download time comes from the local account's downloaded transaction
				// list; a missing list counts as never downloaded.
				long lastDownload = (dlTxns == null) ? 0 : dlTxns.getOFXLastTxnUpdate(accountNum);
				if(lastDownload > 0)
				{
					// add the date last successfully downloaded
					String syncDateStr = SimpleDateFormat.getDateTimeInstance().format(new Date(lastDownload));
					menu.add(new JMenuItem(MDAction.make(StringUtils.replaceAll(strings.synced_as_of_x, "{x}", syncDateStr)).enabled(false)));
					// Clears the stored last-update date for this account number and syncs the
					// list, so the next download starts without that date.
					menu.add(new JMenuItem(MDAction.make(strings.reset_sync_date).callback(e1 ->
					{
						dlTxns.resetLastUpdateDate(accountNum);
						dlTxns.syncItem();
					})));
					menu.addSeparator();
				}
			}

			if(localAccount != null)
			{
				// allow the account to be unlinked from a local account if it's already linked
				menu.add(MDAction.make(strings.dont_download).target(acctInfo).callback(ev -> removeAccountMatch(acctInfo)));
				menu.addSeparator();
			}

			// Candidates must match the online account's type and be active themselves.
			AcctFilter filter = AcctFilter.compoundFilter(OnlineAccountMapping.filterForOnlineAccountType(acctInfo), activeAccountsFilter);
			List<Account> matchableAccounts = AccountUtil.allMatchesForSearch(book, filter);

			int foundAccounts = 0;
			for(Account acct : matchableAccounts)
			{
				// The filter checks only the account itself; this also drops accounts whose parent
				// is inactive.
				if(acct.getAccountOrParentIsInactive())
				{
					continue; // skip inactive accounts
				}

				// The size counts everything at the current level, including earlier status
				// entries and separators. Once the level holds 25 entries, a "More..." submenu is
				// added to it and becomes the target, so each further overflow nests one level
				// deeper.
				if(DO_LARGE_MENU_HACK && getSubmenuSize(menu, acctMenu) > MAX_ITEMS_IN_POPUP_MENU)
				{
					// when we have too many items, create a new submenu called "More..."
					JMenu newSubmenu = new JMenu(strings.more___);
					addSubmenuToMenu(menu, acctMenu, newSubmenu);
					acctMenu = newSubmenu;
				}
		
				// add an item to assign to this local account
				addMenuItemToMenu(menu, acctMenu, MDAction.make(acct.getIndentedName()).addIcon(images.getIconForAccount(acct)).callback(ev -> setMatch(acctInfo, acct)));
				foundAccounts++;
			}

			// The count covers only accounts that were actually added, after the inactive-parent
			// check.
			if(foundAccounts == 0)
			{
				menu.add(MDAction.make(strings.no_accounts_matching_type).enabled(false));
			}
		}

		// A heavyweight popup can draw outside the bounds of the window, which long account menus
		// may need.
		menu.setLightWeightPopupEnabled(false);
		// The popup point is relative to the cell, so the cell origin is added to place it in list
		// coordinates.
		menu.show(accountList, cellBounds.x + popupPoint.x, cellBounds.y + popupPoint.y);
		return true;
	}

	/**
	 * Counts the components of the top-level popup (separators included) when no submenu is
	 * active, otherwise the items of the submenu.
	 */
	private static int getSubmenuSize(final JPopupMenu popupMenu, final JMenu submenu)
	{
		return (submenu == null) ? popupMenu.getComponentCount() : submenu.getItemCount();
	}

	/**
	 * Adds to the active submenu when there is one, otherwise to the popup. When both are null
	 * nothing is added.
	 */
	private static void addMenuItemToMenu(final JPopupMenu popupMenu, final JMenu submenu, final Action action)
	{
		if(submenu != null)
		{
			submenu.add(action);
		}
		else if(popupMenu != null)
		{
			popupMenu.add(action);
		}
	}

	/**
	 * Nests a new overflow submenu inside the current level, using the same choice of target as
	 * addMenuItemToMenu.
	 */
	private static void addSubmenuToMenu(final JPopupMenu popupMenu, final JMenu submenu, final JMenu subsubMenu)
	{
		if(submenu != null)
		{
			submenu.add(subsubMenu);
		}
		else if(popupMenu != null)
		{
			popupMenu.add(subsubMenu);
		}
	}

	/**
	 * A header row has a null accountInfo; an account row carries both its item and its account.
	 */
	private static class AccountMappingRow
	{
		final ItemAccessInfo itemInfo;
		final OnlineAccountInfo accountInfo;

		public AccountMappingRow(ItemAccessInfo itemInfo, OnlineAccountInfo accountInfo)
		{
			this.itemInfo = itemInfo;
			this.accountInfo = accountInfo;
		}

		public boolean isItemRow()
		{
			return accountInfo == null && itemInfo != null;
		}

	}

	/**
	 * List model backed by a private row list that only setRows replaces.
	 */
	private static class MappingTableData extends AbstractListModel<AccountMappingRow>
	{
		private final List<AccountMappingRow> rows = new ArrayList<>();

		MappingTableData()
		{
		}

		void setRows(List<AccountMappingRow> newRows)
		{
			rows.clear();
			rows.addAll(newRows);
			// Reports a change with indices -1, -1 rather than a specific range, after all rows
			// have been replaced.
			fireContentsChanged(this, -1, -1);
		}

		@Override
		public int getSize()
		{
			return rows.size();
		}

		@Override
		public AccountMappingRow getElementAt(int rowIndex)
		{
			// An index outside 0..size-1 throws from the backing list.
			return rows.get(rowIndex);
		}
	}

	/**
	 * One instance is reused for every row. It keeps the last row it rendered in listItem, which
	 * the click handling reads back, so it must be rendered for the clicked row before it is asked
	 * about that click.
	 */
	private class ItemAccountRenderer extends JPanel implements ListCellRenderer<AccountMappingRow>
	{
		public int imageHeight;
		/**
		 * Used for the preferred size (five times this height) and for the vertical offset of the
		 * popup point.
		 */
		public int preferredHeight = 44;

		private AccountMappingRow listItem = null; // the item currently being rendered

		/**
		 * One border is shared by linkLabel and chooseAccountButton, so a single setOvalColor call
		 * recolors both.
		 */
		private final OvalBorder linkBorder = new OvalBorder();
		private final JLabel itemLabel;
		private final JLabel linkLabel;
		private final JLabel accountLabel;
		private final JLabel mappedAccountLabel;
		private final JLabel chooseAccountButton;
		private final JPanel itemPanel;
		private final JPanel acctPanel;

		public ItemAccountRenderer()
		{
			super(new GridBagLayout());
			setBorder(BorderFactory.createEmptyBorder(2, 8, 2, 8));

			itemPanel = new JPanel(new GridBagLayout());
			itemPanel.setOpaque(false);
			itemPanel.setBackground(null);
			// Two equal columns: the online account name on the left, and its linked account or
			// the choose prompt on the right.
			acctPanel = new JPanel(new GridLayout(1, 2, 12, 0));
			acctPanel.setOpaque(false);
			acctPanel.setBackground(null);

			// create for item row
			itemLabel = new JLabel(" ");
			itemLabel.setFont(mdGUI.getFonts().header.deriveFont(Font.BOLD));
			itemLabel.setIconTextGap(8);

			linkLabel = new JLabel(" ", SwingConstants.RIGHT);
			linkLabel.setFont(mdGUI.getFonts().mini);
			linkLabel.setBorder(linkBorder);

			// create for account row
			accountLabel = new JLabel(" ", SwingConstants.RIGHT);

			mappedAccountLabel = new JLabel(" ", SwingConstants.LEFT); // show instead of chooseAccountButton on mapping
			chooseAccountButton = new JLabel(strings.click_to_select_account);
			chooseAccountButton.setFont(mdGUI.getFonts().mini);
			chooseAccountButton.setBorder(linkBorder);

			// build a panel for item rows
			itemPanel.add(itemLabel, GridC.getc(0, 0).fillx().wx(1));
			itemPanel.add(linkLabel, GridC.getc(1, 0).wx(1).east());

			// build a panel for account rows
			acctPanel.add(accountLabel);
			JPanel acctSubPanel = new JPanel(new GridBagLayout());
			acctSubPanel.setOpaque(false);
			acctSubPanel.add(mappedAccountLabel, GridC.getc(0, 0).wx(1).fillx());
			// The mapped-account label and the choose prompt share one grid cell. Rendering makes
			// exactly one of the two visible.
			acctSubPanel.add(chooseAccountButton, GridC.getc(0, 0).wx(1).west());
			acctPanel.add(acctSubPanel);

			// add the two combined panels to display proper content for type of row
			add(itemPanel, GridC.getc(0, 0).wx(1).fillx());
			// The header panel and the account panel share one grid cell. Each render shows only
			// the panel that fits the row type.
			add(acctPanel, GridC.getc(0, 0).wx(1).fillx());

			// determine graphics metrics
			imageHeight = mdGUI.getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_summary.png").getIconHeight();

			// 320 wide by 5 x 44 = 220 high.
			setPreferredSize(new Dimension(320, preferredHeight * 5)); // account for graphics size plus margins
			setMinimumSize(new Dimension(100, preferredHeight));
		}

		/**
		 * Keyed by institution ID. Only icons that loaded successfully are stored, so an
		 * institution whose icon fails to load is decoded again on every render.
		 */
		private final Map<String, Icon> institutionIconCache = new HashMap<>();

		private Icon getIconForInstitution(InstitutionInfo institutionInfo)
		{
			Icon icon;

			// check the cache for an icon first
			String institutionID = institutionInfo.getID();
			icon = institutionIconCache.get(institutionID);
			if(icon != null)
			{
				return icon;
			}

			// load icon from bytes, scale to desired size, and cache for future use
			String encodedIcon = institutionInfo.getEncodedIcon();
			// A null or blank encoded icon gives no icon, and the label shows text only.
			if(encodedIcon != null && !StringUtils.isBlank(encodedIcon))
			{
				byte[] iconBytes = Base64.getDecoder().decode(encodedIcon);

				try
				{
					// Decoded bytes are scaled to 22x22 before wrapping. A load error is logged
					// and the method returns null.
					icon = new ImageIcon(MDImages.scaledMultiresImage(iconBytes, 22, 22));
					institutionIconCache.put(institutionID, icon);
					return icon;
				}
				catch(IOException e)
				{
					System.err.println("Unable to load institution (name=" + institutionInfo.getName(institutionID) + ") icon image: " + e);
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		public Component getListCellRendererComponent(JList<? extends AccountMappingRow> list, AccountMappingRow value, int index, boolean isSelected, boolean isFocused)
		{
			this.listItem = value; // keep track of current item to render

			// set visibility of item vs account row
			boolean isItemRow = listItem.isItemRow();
			itemPanel.setVisible(isItemRow);
			acctPanel.setVisible(!isItemRow);

			// set the default colors here (may be overridden if isSelected below)
			itemLabel.setForeground(colors.defaultTextForeground);
			linkLabel.setForeground(colors.defaultTextForeground);
			linkBorder.setOvalColor(colors.defaultTextForeground, getBackground());
			accountLabel.setForeground(colors.defaultTextForeground);
			mappedAccountLabel.setForeground(colors.defaultTextForeground);

			if(listItem.accountInfo != null)
			{
				// this is an account row, so show account info
				String currencyID = listItem.accountInfo.getCurrency();
				String accountName = listItem.accountInfo.getDisplayName();
				// With a base currency of USD, an account with currency USD shows as "Name (USD)",
				// while one with currency EUR shows only "Name".
				if(!StringUtils.isBlank(currencyID) && currencyID.equals(book.getCurrencies().getBaseType().getIDString()))
				{
					// only show the currency if it's the same as the dataset's
					accountName += " (" + currencyID + ")";
				}
				accountLabel.setText(accountName);

				mappedAccountLabel.setForeground(accountLabel.getForeground());
				chooseAccountButton.setForeground(accountLabel.getForeground());

				// The mapping decides which of the two labels is shown: the linked account's name
				// and icon, or the choose prompt.
				Account account = mapping.getAccountForOnlineID(listItem.accountInfo.getAccountNumber(), null, false);
				if(account != null)
				{
					// this account is matched to a local account, so show it
					Color iconTint = isSelected ? colors.sidebarSelectedFG : images.getIconTintForAccountType(account.getAccountType());
					String iconPath = MDImages.getIconPathForAccountType(account.getAccountType());
					mappedAccountLabel.setIcon(images.getIconWithColor(iconPath, iconTint));
					mappedAccountLabel.setText(account.getFullAccountName());
					chooseAccountButton.setVisible(false);
					mappedAccountLabel.setVisible(true);
				}
				else
				{
					// there is no match, so let the user know they can click to choose from a popup list
					chooseAccountButton.setVisible(true); // show prompt
					mappedAccountLabel.setVisible(false);
				}
			}
			else
			{
				// this is an item-level row, so show the item info and set icon
				SyncRecord itemInfo = plaidConnection.getItemInfo(value.itemInfo.getItemID());
				InstitutionInfo institutionInfo = plaidConnection.getInstitutionInfo(itemInfo.getStr("inst", ""));
				itemLabel.setText(institutionInfo.getName("no name"));
				itemLabel.setIcon(getIconForInstitution(institutionInfo));

				// An expiration of 0 or one more than two days away shows connected, a past one
				// shows expired, and one within the next 172,800,000 ms (two days) shows imminent.
				long expiration = itemInfo.getLong("expdate", 0);
				if(expiration == 0)
				{
					linkLabel.setText(strings.mdplus_item_status_connected);
				}
				else if(expiration < System.currentTimeMillis())
				{
					linkLabel.setText(strings.mdplus_item_status_expired);
				}
				else if(expiration < System.currentTimeMillis() + TimeUnit.DAYS.toMillis(2))
				{
					linkLabel.setText(strings.mdplus_item_status_expiration_imminent);
				}
				else
				{
					linkLabel.setText(strings.mdplus_item_status_connected);
				}
			}

			// A selected row uses listSelectionBG when it has focus and sidebarUFSelectedBG when
			// it does not; other rows use the list background.
			setBackground(isSelected
					? ((isFocused) ? colors.listSelectionBG : colors.sidebarUFSelectedBG)
					: colors.listBackground);

			// if this row is selected, set foreground colors accordingly
			if(isSelected)
			{
				itemLabel.setForeground(colors.sidebarSelectedFG);
				linkLabel.setForeground(colors.sidebarSelectedFG);
				accountLabel.setForeground(colors.sidebarSelectedFG);
				mappedAccountLabel.setForeground(colors.sidebarSelectedFG);
				chooseAccountButton.setForeground(colors.sidebarSelectedFG);
				linkBorder.setOvalColor(colors.sidebarSelectedFG, getBackground());
			}

			// Lays out the children after the visibility changes above, so component positions
			// match the row being rendered.
			validate();
			return this;
		}

		/**
		 * Indicates if the event should trigger a popup menu. Either this is a
		 * popup trigger event or the event occurred at or to the right of the
		 * clickable label of the current row.
		 */
		public boolean shouldMouseEventTriggerPopup(MouseEvent e)
		{
			// A platform popup trigger always opens the menu. Any other click opens it only when
			// its x is at or beyond the x of the clickable label for the current row type.
			if(AwtUtil.isPopupTrigger(e))
			{
				return true;
			}
			else
			{
				Point p = e.getPoint();
				JComponent clickable = (listItem == null)
						? null
						: (listItem.isItemRow())
						? linkLabel
						: mappedAccountLabel;
				return clickable != null && p.x >= clickable.getX();
			}
		}

		public Point getPopupPoint()
		{
			// Centers the popup horizontally in the list. Example: a list 400 wide with a label 16
			// high gives (200, 22 + 8) = (200, 30).
			JLabel clickLabel = listItem.isItemRow() ? linkLabel : mappedAccountLabel;
			Rectangle labelRect = clickLabel.getBounds();
			int listWidth = accountList.getWidth();
			return new Point(listWidth / 2, preferredHeight / 2 + labelRect.height / 2);
		}
	}

	/**
	 * Starts at UNKNOWN, so the first reported status that differs from it triggers a rebuild.
	 */
	private MDPlus.SignupStatus currentState = MDPlus.SignupStatus.UNKNOWN;
	private boolean isCanceled = false;

	/**
	 * Sets the canceled flag and stops the status checker, so status changes no longer reach
	 * setNewState through it.
	 */
	public void cancelOperations()
	{
		isCanceled = true;
		statusChecker.cancel();
	}

	/**
	 * Repeated reports of the same status do nothing. A real change rebuilds the rows, which
	 * fetches the status again, and then sets the buttons from the new state.
	 */
	private void setNewState(MDPlus.SignupStatus state)
	{
		if(state == currentState)
		{
			return;
		}

		MDPlus.SignupStatus oldState = currentState;
		currentState = state;
		System.err.println("setNewState: new=" + state + "  old=" + oldState);

		// update the UI
		updateMapTable();
		updateButtons(state);
	}
}
