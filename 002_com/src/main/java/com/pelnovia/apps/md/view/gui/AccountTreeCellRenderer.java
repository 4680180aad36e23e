/*
 * Paints one row for an account, or for another item, in Swing trees, lists and tables, using one
 * reused component. Each get...RendererComponent call stores the value, the selection and enabled
 * state, and a derived name, type label and depth in instance fields, then returns this. Swing
 * then calls reshape, which records the cell size, and paintComponent, which draws only from those
 * fields, so a paint reflects the latest get...Component call. Fonts and colors load lazily on the
 * first paint or size query, and updateUI clears them so they reload. A table value may be a Map
 * that carries the real value and an expand state.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AddressBookEntry;
import com.zaltaria.util.StringUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListCellRenderer;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;

public class AccountTreeCellRenderer extends DefaultTreeCellRenderer implements
		ListCellRenderer, TableCellRenderer {
	/**
	 * Keys read from a Map table value: "value" holds the item to show, and the presence of
	 * "expanded" turns on the expander triangle while its Boolean value picks its direction.
	 */
	public static final String MAP_VALUE_KEY = "value";
	public static final String MAP_EXPAND_STATUS = "expanded";

	/**
	 * Left inset in pixels before the icon; the expander triangle is drawn so that it ends 4
	 * pixels left of this point.
	 */
	private static final int INITIAL_SHIFT = 12;
	/**
	 * Static, so it is shared by every renderer: each constructor overwrites imageHeight with the
	 * summary glyph height, and initFont overwrites preferredHeight from it.
	 */
	public static int imageHeight = 24;
	public static int preferredHeight = 38;
	private final MDImages mdImages;
	private PelnoviaGUI pelnoviaGUI;

	/**
	 * Indent added per depth level below 1: with 14, a depth-3 account starts 28 pixels further
	 * right than a depth-1 account.
	 */
	private int acctDepthIncrement = 14;
	private boolean showExpandStatus = false;
	private boolean isExpanded = false;
	private boolean isListItem = false;
	private boolean isTreeItem = false;
	private boolean isTableItem = false;
	private boolean isSelected = false;
	private boolean isEnabled = true;
	private boolean showFullAccountName = false;
	@SuppressWarnings("unused")
	private boolean hasFocus = false;
	private Account account = null;
	private Object listItem = null;
	private String acctName;
	private String acctType;

	private Color overrideBG = null;
	private Color overrideFG = Color.black;
	private Color bg = Color.white;
	private Color fg = Color.black;
	private Color inactiveFG = Color.gray;
	private Color selBG = Color.blue;
	private Color selFG = Color.white;
	private Color disSelBG = Color.gray;
	private Color disSelFG = Color.black;

	/**
	 * UUID of an account that list and table rows treat as selected in place of the selection flag
	 * Swing passes.
	 */
	private String selectedAccountID = null;

	@SuppressWarnings("unused")
	private int x, y, w, h;
	private int acctDepth = 0;

	private boolean drawAcctType = true;
	private boolean fillAllSpace = false;

	private Font defaultFont = null;
	private Font smallFont = null;

	/**
	 * Text drawn when the value is null.
	 */
	private String nullEntryLabel = "";

	public AccountTreeCellRenderer(PelnoviaGUI mdGUI) {
		pelnoviaGUI = mdGUI;
		mdImages = mdGUI.getImages();
		imageHeight = mdGUI.getIcon(
				"/com/pelnovia/apps/md/view/gui/glyphs/glyph_summary.png")
				.getIconHeight();
	}

	public void setNullEntryLabel(String nullEntryLabel) {
		this.nullEntryLabel = nullEntryLabel;
	}

	/**
	 * Runs its body only while defaultFont is null, preferring the look-and-feel Label.font over
	 * the given font. preferredHeight becomes the larger of the icon height and the text height,
	 * plus 14: an icon of 24 and text of 17 give 38. smallFont is 2 points smaller and is used for
	 * subaccounts.
	 */
	private void initFont(Font font) {
		if (defaultFont == null) {
			defaultFont = UIManager.getFont("Label.font");
			if (defaultFont == null)
				defaultFont = font;
			preferredHeight = Math.max(imageHeight,
					getFontMetrics(defaultFont).getHeight()) + 14;
			smallFont = defaultFont.deriveFont(Font.PLAIN,
					defaultFont.getSize() - 2);
			UIDefaults uiDefaults = UIManager.getDefaults();
			bg = uiDefaults.getColor("List.background");
			bg = MDColors.TRANSPARENT;
			fg = uiDefaults.getColor("List.foreground");
			selBG = uiDefaults.getColor("List.selectionBackground");
			selFG = uiDefaults.getColor("List.selectionForeground");
			disSelBG = uiDefaults.getColor("control");
			disSelFG = uiDefaults.getColor("Label.disabledForeground");
		}
	}

	@Override
	public void updateUI() {
		// Nulling the fonts makes the next initFont reload fonts and colors from the new look and
		// feel.
		defaultFont = null;
		smallFont = null;
		super.updateUI();
	}

	public void setFillAllSpace(boolean fillAllSpace) {
		this.fillAllSpace = fillAllSpace;
	}

	public void setDrawAccountTypes(boolean drawThem) {
		drawAcctType = drawThem;
	}

	public void setOverrideBackground(Color bgcolor) {
		this.overrideBG = bgcolor;
		super.setBackground(bgcolor);
	}

	public void setOverrideForeground(Color fgcolor) {
		this.overrideFG = fgcolor;
		super.setForeground(fgcolor);
	}

	public boolean isShowFullAccountName() {
		return showFullAccountName;
	}

	public void setShowFullAccountName(boolean showFullAccountName) {
		this.showFullAccountName = showFullAccountName;
	}

	/**
	 * Compares by UUID and stores the new one only on a change; the result tells whether it
	 * changed, and passing null clears it.
	 */
	public boolean setSelectedAccount(Account selectedAccount) {
		String newSelAccount = selectedAccount == null ? null : selectedAccount
				.getUUID();
		boolean isDifferent = !StringUtils.areStringsIdentical(newSelAccount,
				selectedAccountID);
		if (isDifferent)
			selectedAccountID = newSelAccount;
		return isDifferent;
	}

	@Override
	public Dimension getPreferredSize() {
		initFont(getFont());
		// Width is 500 when filling all space, otherwise 300 with the type column or 100 without
		// it.
		return new Dimension(fillAllSpace ? 500 : drawAcctType ? 300 : 100,
				preferredHeight);
	}

	@Override
	public Dimension getMinimumSize() {
		return new Dimension(fillAllSpace ? 500 : 50, preferredHeight);
	}

	@Override
	public void paintComponent(Graphics g) {
		if (g == null)
			return;
		Graphics2D g2d = (Graphics2D) g;
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
				RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		initFont(g2d.getFont());

		FontMetrics fm = g2d.getFontMetrics();
		int textheight = fm.getMaxAscent();
		// Baseline that centers the ascent vertically: h 38 and ascent 14 give 26.
		int texty = h / 2 + textheight / 2;

		// Selected cells use the selection colors, or the disabled-selection pair when the
		// component is disabled.
		Color bg = isSelected ? (isEnabled ? selBG : disSelBG) : this.bg;
		Color fg = isSelected ? (isEnabled ? selFG : disSelFG) : this.fg;

		// draw border / background
		if (!isTreeItem) {
			// Tree cells skip this fill, so only lists and tables paint their own background.
			g2d.setColor(bg);
			g2d.fillRect(0, 0, w, h);
		}

		g2d.setColor(fg);
		// For a value that is not an account, the label is chosen by the value's type, drawn at
		// x=2, and painting ends.
		if (account == null) {
			String label = null;
			if (listItem == null)
				label = nullEntryLabel;
			else if (listItem instanceof MDAction)
				label = ((MDAction) listItem).getName();
			else if (listItem instanceof AbstractTxn)
				label = ((AbstractTxn) listItem).getDescription();
			else if (listItem instanceof AddressBookEntry)
				label = ((AddressBookEntry) listItem).getName();
			else if (listItem instanceof Account)
				label = showFullAccountName ? ((Account) listItem)
						.getFullAccountName() : listItem.toString();
			else
				label = String.valueOf(listItem);
			g2d.drawString(label, 2, texty);
			return;
		}

		// if it's an account
		int xshift = showFullAccountName ? INITIAL_SHIFT : INITIAL_SHIFT
				+ Math.max(acctDepth - 1, 0) * acctDepthIncrement;

		// find account icon
		String iconPath = MDImages.getIconPathForAccountType(account
				.getAccountType());
		// The indent is INITIAL_SHIFT plus one increment per level below 1 (depth 3 gives 12 +
		// 2*14 = 40) and stays flat when full names are shown; a selected row tints the icon
		// white, and other rows use the account type's tint.
		Color iconTint = isSelected ? Color.white : mdImages
				.getIconTintForAccountType(account.getAccountType());
		Icon icon = mdImages.getIconWithColor(iconPath, iconTint);

		if (account != null) {
			// now gray out the text
			if (account.getAccountOrParentIsInactive()) {
				g2d.setColor(inactiveFG);
			}

			// Use a smaller font for subaccounts
			g2d.setFont(account.getDepth() > 1 ? smallFont : defaultFont);
		}

		fm = g2d.getFontMetrics(); // refresh after changing fonts...
		textheight = fm.getMaxAscent();
		texty = h / 2 + textheight / 2;

		// The triangle sits left of the indent, 4 pixels before it and centered vertically;
		// isPointOnExpander tests the same horizontal span.
		if (showExpandStatus) {
			Image expImg = getExpandContractImg(isExpanded);
			int imgWidth = expImg.getWidth(null);
			g2d.drawImage(expImg, xshift - imgWidth - 4,
					(h - expImg.getHeight(null)) / 2, null, null);
		}

		if (icon != null) {
			icon.paintIcon(this, g, xshift, (h - icon.getIconHeight()) / 2);
			// The name starts 5 pixels past the icon's right edge.
			xshift += icon.getIconWidth() + 5;
		}

		Shape oldClip = g2d.getClip();
		// The type label is right-aligned 2 pixels from the edge, then the clip ends 2 pixels
		// before it, so a long name is cut off rather than drawn over the type.
		if (drawAcctType && (account != null)) {
			int typeWidth = fm.stringWidth(acctType);

			g2d.drawString(acctType, w - typeWidth - 2, texty);
			oldClip = g2d.getClip();
			g2d.clipRect(0, 0, w - typeWidth - 4, h);
		}

		g2d.drawString(acctName, xshift, texty);

		if (drawAcctType)
			g2d.setClip(oldClip);
		g2d.dispose();
	}

	public Icon getIconForAccount(Account account) {
		return pelnoviaGUI.getImages().getIconForAccount(account);
	}

	private Image getExpandContractImg(boolean isExpanded) {
		Image image;
		if (isExpanded)
			image = pelnoviaGUI
					.getImages()
					.getImage(
							"/com/pelnovia/apps/md/view/gui/glyphs/glyph_triangle_down.png");
		else
			image = pelnoviaGUI
					.getImages()
					.getImage(
							"/com/pelnovia/apps/md/view/gui/glyphs/glyph_triangle_right.png");
		return image;
	}

	/**
	 * Tests only the x coordinate, using the given account's depth and the width of the expanded
	 * image for both states. For depth 2 and a 10-pixel image: beginX = 12 - 10 - 4 + 14 = 12 and
	 * endX = 22, with both ends inclusive.
	 */
	public boolean isPointOnExpander(Point p, Account acct) {
		if (acct == null || p == null)
			return false;

		int xshift = INITIAL_SHIFT + (acctDepth - 1) * acctDepthIncrement;
		int imgWidth = getExpandContractImg(true).getWidth(null);
		int beginX = INITIAL_SHIFT - imgWidth - 4
				+ (acct.getDepth() - 1) * acctDepthIncrement;
		int endX = beginX + imgWidth;
		return (p.x >= beginX) && (p.x <= endX);
	}

	// -------------------------------------------------------------------------

	public void setAcctDepthIncrement(int acctDepthIncrement) {
		this.acctDepthIncrement = acctDepthIncrement;
	}

	// -------------------------------------------------------------------------

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int column) {
		// Table path: clears the list and tree flags, so paint fills the background and draws no
		// tree-specific layout.
		isListItem = false;
		isTreeItem = false;
		isTableItem = true;

		if (value instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) value;
			showExpandStatus = map.containsKey(MAP_EXPAND_STATUS);
			// isExpanded is true only when the stored value equals Boolean.TRUE; the key is known
			// to be present here, so map.get is not called for a missing key.
			isExpanded = showExpandStatus
					&& map.get(MAP_EXPAND_STATUS).equals(Boolean.TRUE);
			if (map.containsKey(MAP_VALUE_KEY)) {
				value = map.get(MAP_VALUE_KEY);
			}
		}

		listItem = value;
		// A String that names an account is replaced by that Account; other values pass through
		// unchanged.
		this.listItem = getAccountFromListItem(listItem);
		// When a selected UUID is stored, an account row's highlight follows it rather than the
		// table's selection.
		if (selectedAccountID != null && listItem instanceof Account) {
			this.isSelected = StringUtils.areStringsIdentical(
					((Account) listItem).getUUID(), selectedAccountID);
		} else
			this.isSelected = isSelected;
		isEnabled = table.isEnabled();

		if (listItem == null || !(listItem instanceof Account)) {
			this.account = null;
			this.acctDepth = 0;
			this.acctName = (listItem == null) ? "" : String.valueOf(listItem);
			this.acctType = "";
			return this;
		}

		account = (Account) listItem;
		acctDepth = account.getDepth();
		// The root row shows the localized "home" string rather than an account name.
		if (account.getAccountType() == Account.AccountType.ROOT)
			acctName = pelnoviaGUI.getStr("home");
		else
			acctName = showFullAccountName ? account.getFullAccountName()
					: account.getAccountName();
		// Short type text that paint right-aligns when type drawing is on.
		acctType = pelnoviaGUI.getResources().getShortAccountType(
				account.getAccountType());

		return this;
	}

	// ---------------------------------------------------------------------

	private Object getAccountFromListItem(final Object item) {
		// Looks the string up by name through the current account; a name with no match stays a
		// String and is later drawn as plain text.
		Object listItem = item;
		if ((listItem != null) && (listItem instanceof String)) {
			Account acct = pelnoviaGUI.getCurrentAccount().getAccountByName(
					(String) listItem);
			if (acct != null)
				listItem = acct;
		}

		return listItem;
	}

	// ---------------------------------------------------------------------

	@Override
	public Component getListCellRendererComponent(JList list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {

		// List path: like the table path, but the root row shows its book's name and no Map
		// unwrapping is done.
		this.isTableItem = false;
		this.isListItem = true;
		this.isTreeItem = false;

		this.listItem = value;

		this.listItem = getAccountFromListItem(listItem);

		if ((this.listItem == null) || !(this.listItem instanceof Account)) {
			this.account = null;
			this.acctDepth = 0;
			this.acctName = (this.listItem == null) ? "" : String
					.valueOf(this.listItem);
			this.acctType = "";
		} else {
			this.account = (Account) this.listItem;
			this.acctDepth = this.account.getDepth();
			if (this.account.getAccountType() == Account.AccountType.ROOT) {
				this.acctName = this.account.getBook().getName();
			} else {
				this.acctName = this.showFullAccountName ? this.account
						.getFullAccountName() : this.account.getAccountName();
			}
			this.acctType = pelnoviaGUI.getResources().getShortAccountType(
					this.account.getAccountType());
		}

		boolean originalSelected = isSelected;
		// The stored UUID overrides the list's selection flag only for account rows.
		if ((this.selectedAccountID != null) && (this.account != null)) {
			this.isSelected = StringUtils.areStringsIdentical(
					this.account.getUUID(), this.selectedAccountID);
		} else
			this.isSelected = isSelected;

		if (originalSelected && (this.account != null)
				&& (this.account.getAccountType() == Account.AccountType.ROOT)) {
		}

		this.isEnabled = list.isEnabled();
		return this;
	}

	@Override
	public void reshape(int x, int y, int w, int h) {
		// Swing sizes the renderer before painting, so saving the bounds here keeps paint's layout
		// in step with the cell.
		super.reshape(x, y, w, h);
		this.w = w;
		this.h = h;
		this.x = x;
		this.y = y;
	}

	// ---------------------------------------------------------------------

	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value,
			boolean selected, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {

		// Tree path: isSelected is always false here, so selection colors never apply, and the
		// stored UUID is not consulted. The root shows its own account name.
		isListItem = false;
		isTreeItem = true;
		isTableItem = false;

		listItem = value;
		account = null;
		isSelected = false;
		isEnabled = tree.isEnabled();
		this.hasFocus = hasFocus;

		listItem = this.getAccountFromListItem(listItem);

		if (listItem == null || !(listItem instanceof Account)) {
			acctDepth = 0;
			acctName = (listItem == null) ? "" : String.valueOf(listItem);
			acctType = "";
			return this;
		}

		account = (Account) listItem;
		acctDepth = account.getDepth();
		acctName = showFullAccountName ? account.getFullAccountName()
				: account.getAccountName();
		acctType = pelnoviaGUI.getResources().getShortAccountType(
				account.getAccountType());

		return this;
	}

}
