package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AddressBookEntry;
import com.zaltaria.pelnovia.model.CurrencyType;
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
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * List cell renderer for accounts. Handles rendering of accounts in the tree view and in lists. Draws itself in a single painting step - no subcomponents.
 */
public class AccountTreeCellRenderer extends DefaultTreeCellRenderer implements ListCellRenderer<Account>, TableCellRenderer {

  public static final String MAP_VALUE_KEY    = "value";
  public static final String MAP_EXPAND_STATUS = "expanded";

  private static final int INITIAL_SHIFT = 12;

  /**
   * The height of the icons. Default is 24.
   */
  public static int imageHeight    = 24;
  public static int preferredHeight= 38; 

  private final MDImages mdImages;
  private final MDColors colors;

  private PelnoviaGUI          pelnoviaGUI;

  private int             acctDepthIncrement= 14;                 // indent added for each account depth
  private boolean         showExpandStatus  = false;              // expand/contract
  private boolean         isExpanded        = false; // is the item we're rendering expanded? Only used if showing expander arrow
  private boolean         isTreeItem        = false;              // true if we're being invoked from a tree
  private boolean         isSelected        = false;
  private boolean         isEnabled         = true;
  private boolean         showFullAccountName = false;            // true if we should show the full account name
  private boolean         paintIcons          = true;             // true if to paint icons

  private Account         account             = null;
  private Object          listItem            = null;               // textual thing to display
  private String          acctName;                               // what to display (or note)
  private String          acctType;                               // short account type name for display
  private String          selectedAccountID   = null;             // uuid of a selected account, if set we draw selected based on that instead of from Java
  private int             leftMargin          = AccountTreeCellRenderer.INITIAL_SHIFT;
  private int             w, h;
  private int             acctDepth           = 0;
  private boolean         drawAcctType        = true;             // true if should draw account type to right of name
  private boolean         fillAllSpace        = false;            // true if our preferred width should fill all available space
  private Font            defaultFont         = null;
  private Font            smallFont           = null;
  private String          nullEntryLabel      = "";               // if the entry displayed is a null entry, use this to display
  private Color           nullEntryColor      = null;             // if the entry displayed is a null entry, use this color if set
  private boolean         showCurrency      = false; // whether to show currency instead of account type


  /**
   * Constructor
   */
  public AccountTreeCellRenderer(PelnoviaGUI mdGUI) {
    this.pelnoviaGUI = mdGUI;
    this.mdImages = mdGUI.getImages();
    this.colors = mdGUI.getColors();
    // use the height of our summary glyph as the image height
    Icon summaryIcon = mdGUI.getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_summary.png");
    // This writes a static field, so every renderer instance shares the height of the most
    // recently loaded glyph.
    imageHeight = summaryIcon.getIconHeight();
  }


  /**
   * Set the label to use for any null entries.
   * @param nullEntryLabel The null entry label.
   */
  public void setNullEntryLabel(String nullEntryLabel) {
    this.nullEntryLabel = nullEntryLabel;
  }


  /**
   * Set the color to use for any null entries
   * @param nullEntryColor The null entry color.
   */
  public void setNullEntryColor(Color nullEntryColor) {
    this.nullEntryColor = nullEntryColor;
  }


  private void initFont(Font font) {
    // Fonts are computed once and cached; updateUI clears them so a look-and-feel change
    // recomputes both fonts and preferredHeight.
    if (defaultFont == null) {
      // try to use the proper font, but fallback to the supplied value otherwise
      defaultFont = UIManager.getFont("Label.font");
      if (defaultFont == null)
        defaultFont = font;

      // calculate the our preferred height
      FontMetrics fm = getFontMetrics(defaultFont);
      // Adds 14 pixels of padding around the taller of icon and text, e.g. a 24-pixel icon and a
      // 17-pixel font give 38.
      preferredHeight = 14 + Math.max(imageHeight, fm.getHeight());

      // Accounts deeper than one level are drawn in this font, one point smaller than the default.
      smallFont = defaultFont.deriveFont(Font.PLAIN, defaultFont.getSize() - 1);
    }
  }


  @Override
  public void updateUI() {
    defaultFont = null;
    smallFont = null;
    super.updateUI();
  }


  /**
   * Set whether our preferred width should be large enough to fill all the available space. Default is false.
   *
   * @param filled True if to do fill.
   */
  public void setFillAllSpace(boolean filled) {
    fillAllSpace = filled;
  }


  public void setPaintIcons(boolean shouldPaint) { paintIcons = shouldPaint; }


  public void setDrawAccountTypes(boolean drawThem) {
    drawAcctType = drawThem;
  }


  /**
   * Set our background. This is only done as an override - it will be ignored on paint
   * when drawing state (selected etc) affects the color and when showing selections based on
   * our selectedAccountID.
   */
  public void setOverrideBackground(Color bgcolor) {
    super.setBackground(bgcolor);
  }


  /**
   * Set our foreground. This is only done as an override - it will be ignored on paint
   * when drawing state (selected etc) affects the color and when showing selections based on
   * our selectedAccountID.
   */
  public void setOverrideForeground(Color fgcolor) {
    super.setForeground(fgcolor);
  }


  /**
   * Set whether we should show the full account name.
   * @param showFullAccountName Should we show the full account name.
   */
  public void setShowFullAccountName(boolean showFullAccountName) {
    this.showFullAccountName = showFullAccountName;
  }


  /**
   * @return whether should show the full account name.
   */
  public boolean getShowFullAccountName() {
    return showFullAccountName;
  }


  public boolean setSelectedAccount(Account selectedAccount) {
    String newSelAccount = selectedAccount == null ? null : selectedAccount.getUUID();
    // Returns true only when the selection changed, so callers can skip a repaint when it did not.
    boolean isDifferent = !StringUtils.areStringsIdentical(newSelAccount, selectedAccountID);
    if (isDifferent) selectedAccountID = newSelAccount;
    return isDifferent;
  }


  public Dimension getPreferredSize() {
    initFont(getFont());
    // The width is a fixed hint rather than measured text: 500 when filling, 300 with the type
    // column, otherwise 100.
    return new Dimension((fillAllSpace) ? 500 : ( drawAcctType ? 300 : 100), preferredHeight);
  }


  public Dimension getMinimumSize() {
    return new Dimension((fillAllSpace) ? 500 : 50, preferredHeight);
  }


  public void paintComponent(Graphics g) {
    if (g == null) return;
    Graphics2D g2d = (Graphics2D)g;
    g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

    // init the font and get our metrics
    initFont(g2d.getFont());
    FontMetrics fm = g2d.getFontMetrics();
    int textheight = fm.getMaxAscent();
    // Baseline that roughly centres the ascent vertically, e.g. h=38 and ascent 12 give y=25.
    int texty = (h / 2 + (textheight / 2));

    // determine colors
    Color bg = isSelected ? colors.sidebarSelectedBG : colors.defaultBackground;
    Color fg = isSelected ? (isEnabled ? colors.sidebarSelectedFG : colors.tertiaryTextFG  )
                          : colors.defaultTextForeground;
    Color altFG = isSelected ? (isEnabled ? colors.sidebarSelectedFG : colors.tertiaryTextFG  )
            : colors.tertiaryTextFG;

    // now draw background
    g2d.setColor(bg);
    // w and h come from setBounds; painting before bounds are set fills and centres against zero.
    g2d.fillRect(0, 0, w, h);
    g2d.setColor(fg);

    // if no account, draw textual value
    if (account == null) {
    	String label;
    	if(listItem == null) {
    		label = nullEntryLabel;
    		if (nullEntryColor != null ) fg = nullEntryColor;
    	} else if(listItem instanceof MDAction) {
    		label = ((MDAction)listItem).getName();
    	} else if(listItem instanceof AbstractTxn) {
    		label = ((AbstractTxn)listItem).getDescription();
    	} else if(listItem instanceof AddressBookEntry) {
        label = ((AddressBookEntry)listItem).getName();
      } else if(listItem instanceof Account) {
        label = showFullAccountName ? (((Account)listItem).getFullAccountName()) : listItem.toString();
      } else {
    		label = String.valueOf(listItem);
    	}
      g2d.drawString(label, AccountTreeCellRenderer.INITIAL_SHIFT, texty);
      return;
    }

    // init xloc
    int xshift = showFullAccountName ? leftMargin : (leftMargin + (Math.max(acctDepth-1, 0) * acctDepthIncrement));

    // add for image if a tree item as we will draw expander immediately before ours
    if (isTreeItem) {
      // make room for the expander image - drawing of the expander depends on showExpandStatus
      xshift += getExpandContractImg(isExpanded).getWidth(null);
    }

    // pick the icon for the account type
    final String iconPath = MDImages.getIconPathForAccountType(account.getAccountType());
    final Color iconTint = isSelected
            ? colors.sidebarSelectedFG
            : mdImages.getIconTintForAccountType(account.getAccountType());
    Icon icon = mdImages.getIconWithColor(iconPath, iconTint);

    // set foreground and font for the account
    if (account != null) {
      if (account.getAccountOrParentIsInactive()) {
        fg = isSelected ? (isEnabled ? colors.sidebarSelectedFG : colors.tertiaryTextFG  )
                        : colors.tertiaryTextFG;
        g2d.setColor(fg);
      }
      g2d.setFont(account.getDepth() > 1 ? smallFont : defaultFont);
    }

    // Metrics are read again because the font may have just changed to the small font for deep
    // accounts.
    fm = g2d.getFontMetrics();
    textheight = fm.getMaxAscent();
    texty = (h / 2 + (textheight / 2));

    // draw expander if so specified
    if (showExpandStatus) {
      // get expansion image
      Image expImg = getExpandContractImg(isExpanded);
      int imgWidth = expImg.getWidth(null);
      // The expander sits 4 pixels left of the icon column and is centred vertically.
      g2d.drawImage(expImg, xshift - imgWidth - 4, (h - expImg.getHeight(null)) / 2, null, null);
    }

    // draw the icon
    if ((icon != null) && paintIcons) {
      icon.paintIcon(this, g, xshift, (h - icon.getIconHeight()) / 2);
      xshift += (icon.getIconWidth() + 5);
    }

    // draw right side first as need to clip for left
    Shape oldClip = g2d.getClip();

    // determine whether we are drawing account type or currency on the right
    String rightText = null;
    if (drawAcctType && account != null) {
      rightText = acctType;
    }
    else if (showCurrency && account != null) {
      final CurrencyType curr = account.getCurrencyType();
      String currString = curr.getTickerSymbol();
      // Falls back to the currency ID when the ticker symbol is blank.
      if (StringUtils.isBlank(currString)) {
        currString = curr.getIDString();
      }
      rightText = currString;
    }

    // now draw
    if (rightText != null) {
      g2d.setPaint(altFG);
      int rightWidth = fm.stringWidth(rightText);
      g2d.drawString(rightText, w - rightWidth - AccountTreeCellRenderer.INITIAL_SHIFT, texty);

      // set clip
      oldClip = g2d.getClip();
      // Clips the name so it stops 2 pixels short of the right-hand text instead of overlapping
      // it.
      g2d.clipRect(0, 0, w - rightWidth - AccountTreeCellRenderer.INITIAL_SHIFT - 2, h);
      g2d.setPaint(fg);
    }

    // draw account name
    g2d.drawString(acctName, xshift, texty);

    // reset clip
    if (drawAcctType) {
      g2d.setClip(oldClip);
    }
    // Disposes the Graphics passed in by the caller, so nothing may draw with g after this method
    // returns.
    g2d.dispose();
  }


  public Icon getIconForAccount(Account account) {
    final MDImages mdImages = pelnoviaGUI.getImages();
    return mdImages.getIconForAccount(account);
  }


  /**
   * Get image used for expanding contracting tree nodes based on current status.
   */
  private Image getExpandContractImg(boolean isExpanded ) {
    return isExpanded
            ? MDImages.getImage("/com/pelnovia/apps/md/view/gui/glyphs/glyph_triangle_down.png",
                                pelnoviaGUI.getColors().defaultTextForeground)
            : MDImages.getImage("/com/pelnovia/apps/md/view/gui/glyphs/glyph_triangle_right.png",
                                pelnoviaGUI.getColors().defaultTextForeground);
  }


  /**
   * Determines whether the given point lies on the expander image for the given account.
   *
   * @return True if the point passed in specifies the expander image. Always returns
   * false if not rendering a tree item.
   */
  public boolean isPointOnExpander(Point p, Account acct) {
    if(acct != null && p != null && isTreeItem) {
      // get expansion image
      int imgWidth = getExpandContractImg(true).getWidth(null);
      // Mirrors the expander placement in paintComponent for a short name: leftMargin plus the
      // depth indent, shifted 4 pixels left. With defaults, depth 2 spans x=22 to 22 plus the
      // image width.
      int beginX = leftMargin - 4 + ((acct.getDepth() - 1) * acctDepthIncrement);
      int endX = beginX + imgWidth;

      // if we are on the expander, we can collapse
      return (p.x >= beginX && p.x <= endX);
    }
    return false;
  }


  public void setAcctDepthIncrement(int acctDepthIncrement) {
    this.acctDepthIncrement = acctDepthIncrement;
  }


  /**
   * Determines rendering component based on current account being rendered. Account is determined by value, which may be a Map,
   * which must have an entry of type MAP_VALUE_KEY, the value of which may be an Account, MDAction or object. Note that toString
   * is invoked on any non-Account object to determine the displayed string.
   *
   * @param table       Our table.
   * @param value       The object we are rendering, may be a Map as described.
   * @param isSelected  True if rendering selected.
   * @param hasFocus    Whether the table currently has the focus.
   * @param row         The row we are rendering.
   * @param column      The column we are rendering.
   * @return The component here, set up to render the requested item.
   */
  public Component getTableCellRendererComponent(JTable table,
                                          Object value,
                                          boolean isSelected,
                                          boolean hasFocus,
                                          int row,
                                          int column) {
    // init not-tree value
    isTreeItem = false;

    // special handling for items in a list
    // will be a map or similar if this is a list
    if(value instanceof Map map) {
      // if item is a map, need to strip the renderer info and use it
      showExpandStatus = map.containsKey(MAP_EXPAND_STATUS);
      // Only Boolean.TRUE counts as expanded; the key being present with a null value would throw
      // here.
      isExpanded = showExpandStatus && map.get(MAP_EXPAND_STATUS).equals(Boolean.TRUE);
      isTreeItem = true; // this is a list stored in a tree

      if (map.containsKey(MAP_VALUE_KEY)) { // should always be there in a tree
        value = map.get(MAP_VALUE_KEY);
      }
    }

    // init our state
    listItem = value;
    this.isEnabled = table.isEnabled();

    // A String value is looked up as an account name under the current root and replaced by that
    // account when found.
    listItem = getAccountFromListItem(listItem);
    if (listItem != null && listItem instanceof Account accountItem) {
      this.account = accountItem;
      acctDepth = account.getDepth();
      // In tables the root shows the localised "home" label; the list renderer shows the book name
      // instead.
      if (account.getAccountType() == Account.AccountType.ROOT)
        acctName = pelnoviaGUI.getStr("home");
      else
        acctName = showFullAccountName ? account.getFullAccountName() : account.getAccountName();
      acctType = pelnoviaGUI.getResources().getShortAccountType(account.getAccountType());
    } else {
      // isn't an account but we need to clear some account related stuff
      this.account = null;
      acctDepth = 0;
      acctName = listItem == null ? "" : String.valueOf(listItem);
      acctType="";
    }

    // state of being selected
    if (this.selectedAccountID != null && account != null)
      this.isSelected = StringUtils.areStringsIdentical(account.getUUID(), this.selectedAccountID);
    else
      this.isSelected = isSelected;

    return this;
  }


  // given a "root based" account name, returns the account said name describes
  private Object getAccountFromListItem(Object listItem) {
    if (listItem instanceof String) {
      final String listItemString = (String) listItem;
      Account acct = pelnoviaGUI.getCurrentAccount().getAccountByName(listItemString);
      if (acct != null) {
        listItem = acct;
      }
    }

    return listItem;
  }

  public Component getListCellRendererComponent(JList<? extends Account> list, Account value, int index, boolean isSelected, boolean cellHasFocus) {
    // init not-tree value
    isTreeItem = false;

    // init our state
    listItem = value;
    listItem = getAccountFromListItem(listItem);

    if (listItem != null && listItem instanceof Account) {
      account = (Account)listItem;
      acctDepth = account.getDepth();
      if (account.getAccountType() == Account.AccountType.ROOT)
        acctName = account.getBook().getName();
      else
        acctName = showFullAccountName ? account.getFullAccountName() : account.getAccountName();
      acctType = pelnoviaGUI.getResources().getShortAccountType(account.getAccountType());
    } else {
      // isn't an account but we need to clear some account related stuff
      account = null;
      acctDepth = 0;
      acctName = listItem == null ? "" : String.valueOf(listItem);
      acctType="";
    }

    // state of being selected
    if (this.selectedAccountID != null && account != null)
      this.isSelected = StringUtils.areStringsIdentical(account.getUUID(), this.selectedAccountID);
    else
      this.isSelected = isSelected;

    // are we enabled
    this.isEnabled = list.isEnabled();

    return this;
  }

  public void setBounds(int x, int y, int w, int h) {
    super.setBounds(x, y, w, h);

    // The cached size is what paintComponent uses for the background, centring and right
    // alignment.
    this.w = w;
    this.h = h;
  }


  public Component getTreeCellRendererComponent(JTree tree,
                                                Object value,
                                                boolean selected,
                                                boolean expanded,
                                                boolean leaf,
                                                int row,
                                                boolean hasFocus) {
    isTreeItem = true;
    this.listItem = value;
    // init our stuff - this also clears any previous account
    this.account = null;
    // Tree rows never draw as selected here, and selectedAccountID is not consulted.
    isSelected = false;
    this.isEnabled = tree.isEnabled();

    this.listItem = getAccountFromListItem(listItem);
    if(this.listItem != null && this.listItem instanceof Account) {
      account = (Account)listItem;
      acctDepth = account.getDepth();
      acctName = showFullAccountName ? (account.getFullAccountName()) : account.getAccountName();
      acctType = pelnoviaGUI.getResources().getShortAccountType(account.getAccountType());
    } else {
      acctDepth = 0;
      acctName = listItem == null ? "" : String.valueOf(listItem);
      acctType="";
    }
    return this;
  }

  /**
   * Set whether we show the currency to the right. The account type takes precedence when it is drawn.
   */
  public void setShowCurrency(boolean showCurrency) {
    this.showCurrency = showCurrency;
  }

  /**
   * @return whether set to show currency.
   */
  public boolean getShowCurrency() {
    return showCurrency;
  }
}
