/*
 * Draws accounts and other items (actions, transactions, address book entries, plain values) as
 * one custom-painted component shared by JTree, JList and JTable. Each get...RendererComponent
 * method copies the item's state into instance fields and returns this: the account, its display
 * name, short type, depth, selection and enabled state. paintComponent then draws from those
 * fields, so what is painted always reflects the most recent renderer call. Strings are first
 * resolved to accounts by name through the GUI's current account. Fonts and the shared preferred
 * height are computed lazily on the first size or paint request and rebuilt after updateUI.
 * setBounds records the width and height that painting lays out against.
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
import javax.swing.UIManager;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * A renderer for accounts + other non-account items in an  
 * Account combo box, Account menu, or Account Tree.
 * It can also render MDActions, transactions and address book entries.
 * 
 * To use as a TreeCellRenderer, just install it in a JTree. To use with
 * a JTable cell, call getTableCellRendererComponent 
 * to get a rendering component.
 */
public class AccountTreeCellRenderer
extends DefaultTreeCellRenderer
implements ListCellRenderer, TableCellRenderer
{
  /**
   * Left margin in pixels where the account icon starts; the expander glyph is drawn to the left
   * of this offset.
   */
  private final static int INITIAL_SHIFT = 12;

  /**
   * The KEY for the expand/contract status in the map containing data to be
   * rendered.
   */
  public final static String MAP_EXPAND_STATUS = "expanded";
  
  /**
   * The KEY for the object in the map containing data to be rendered at the cell.
   */
  public final static String MAP_VALUE_KEY = "value";
  
  /**
   * Static, so shared by every renderer; each constructor overwrites it with the summary glyph's
   * height.
   */
  public static int imageHeight=24; // height of image
  /**
   * Static and shared; initFont recomputes it as the larger of imageHeight and the font's line
   * height, plus 14. For example, an image of 24 and a line height of 16 give 38.
   */
  public static int preferredHeight=38;  // pref_height of this element

  private MDImages images;
  private PelnoviaGUI pelnoviaGUI;
  private MDColors colors;

  /**
   * Extra indentation in pixels for each account level beyond the first.
   */
  private int acctDepthIncrement=14;
  private boolean showExpandStatus = false;
  private boolean isExpanded = false;
  private boolean isTreeItem = false;
  private boolean isSelected= false; 
  private boolean isEnabled = true;
  private boolean showFullAccountName = false;
  private Account account=null;
  private Object listItem=null;
  private String acctName;
  private String acctType;
  /**
   * When non-null, the list and table renderers mark an account row selected by matching this UUID
   * instead of using the row's selection flag.
   */
  private String selectedAccountID=null;
  /**
   * Filled in by setBounds and used by paintComponent for the background fill, vertical centering
   * and the right-aligned type text.
   */
  private int w, h;
  private int acctDepth=0;
  private boolean drawAcctType=true;
  private boolean fillAllSpace=false;
  private Font defaultFont=null;
  private Font smallFont=null;

  private String nullEntryLabel = "";

  
  
  
  /**
   * Account Renderer construction.
   * 
   * @param mdGUI The top-level GUI object.
   */
  public AccountTreeCellRenderer(PelnoviaGUI mdGUI) {
    pelnoviaGUI = mdGUI;
    images = mdGUI.getImages();
    colors = mdGUI.getColors();
    imageHeight = mdGUI.getIcon("/com/pelnovia/apps/md/view/gui/glyphs/glyph_summary.png").getIconHeight();
  }

  /**
   * Sets the label drawn when a null item is rendered.
   */
  public void setNullEntryLabel(String label) {
    nullEntryLabel = label;    
  }
  
  /**
   * Does work only while defaultFont is null, so it runs once until updateUI clears the fonts. It
   * falls back to the given font when the look and feel has no Label.font. The small font is plain
   * and one point smaller.
   */
  private void initFont(Font font) {
    if(defaultFont==null) {
      defaultFont = UIManager.getFont("Label.font");
      if(defaultFont==null) {
        defaultFont = font;
      }
      preferredHeight =
        Math.max(imageHeight, getFontMetrics(defaultFont).getHeight())+14;
      smallFont = defaultFont.deriveFont(Font.PLAIN, defaultFont.getSize()-1);
    }
  }
  
  public void updateUI() {
    // Clearing both fonts makes the next initFont call re-read them after a look-and-feel change.
    defaultFont = null;
    smallFont = null;
    super.updateUI();
  }
  
  public void setFillAllSpace(boolean val) {
    fillAllSpace=val;
  }

  /**
   * set whether to draw the short account type or not
   */
  public void setDrawAccountTypes(boolean val) {
    drawAcctType=val;
  }
  
  public void setOverrideBackground(Color c) {
    super.setBackground(c);
  }
  
  public void setOverrideForeground(Color c) {
    super.setForeground(c);
  }
  
  /**
   * set whether to use the full account name or not when rendering
   */
  public void setShowFullAccountName(boolean val) {
    showFullAccountName=val;
  }

  /**
   * select this account in the list (won't apply to tree)
   * @param acct the account to select
   * @return TRUE if the selection has changed; otherwise, return FALSE
   */
  public boolean setSelectedAccount(Account acct) {
    // Passing null clears the stored ID; the method returns true only when the ID actually
    // changed.
    String acctID = (acct==null)? null : acct.getUUID();
    
    boolean isDifferent = !StringUtils.areStringsIdentical(acctID, selectedAccountID);
    if(isDifferent) {
      selectedAccountID=acctID;
    }
    return isDifferent;
  }
  
  public Dimension getPreferredSize() {
    initFont(this.getFont());

    // With fillAllSpace the width is 500. Otherwise it is 300 when account types are drawn and 100
    // when they are not.
    int w = fillAllSpace ? 500 : 100;
    if(!fillAllSpace && drawAcctType) w= 300;
    return new Dimension(w, preferredHeight);
  }
  
  public Dimension getMinimumSize() {
    int w = fillAllSpace ? 500 : 50;
    return new Dimension(w,preferredHeight);
  }
  
  public void paintComponent(Graphics g) {
    if(g==null) return;
    Graphics2D g2d = (Graphics2D) g;
    g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                         RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    initFont(g2d.getFont());
    FontMetrics fm = g2d.getFontMetrics();
    int textheight = fm.getMaxAscent();
    // Centers the text's maximum ascent vertically; with h = 38 and an ascent of 12 the baseline
    // is 19 + 6 = 25.
    int texty = h / 2 + textheight / 2;

    Color bg = isSelected ? colors.sidebarSelectedBG : colors.defaultBackground;
    Color fg = isSelected ? (isEnabled ? colors.sidebarSelectedFG : colors.tertiaryTextFG) : colors.defaultTextForeground;

    // Tree items skip the background fill, so the tree's own background shows through.
    if(!isTreeItem) {
      g2d.setColor(bg);
      g2d.fillRect(0,0,w,h);
    }
    g2d.setColor(fg);
    // Anything that is not an account draws a single label at x = 2 and returns before the icon,
    // indentation or type are drawn.
    if(account==null) {
      String label = "";
      if(listItem==null) {
        label=nullEntryLabel;
      } else if(listItem instanceof MDAction) {
        label=((MDAction)listItem).getName();
      } else if(listItem instanceof AbstractTxn) {
        label=((AbstractTxn)listItem).getDescription();
      } else if (listItem instanceof AddressBookEntry) {
        label=((AddressBookEntry)listItem).getName();
      } else if (listItem instanceof Account) {
        label=showFullAccountName ? ((Account)listItem).getFullAccountName() : listItem.toString();
      } else {
        label=String.valueOf(listItem);
      }
      g2d.drawString(label, 2, texty);
      return;
    }

    int xshift = INITIAL_SHIFT;

    // Full names are drawn without depth indentation. Otherwise depth 1 gets no extra indent, and
    // depth 3 with an increment of 14 starts at 12 + 28 = 40.
    if(!showFullAccountName) {
      xshift += Math.max((acctDepth-1), 0) * acctDepthIncrement; // pick the biggest number
    }

    String iconPath = MDImages.getIconPathForAccountType(account.getAccountType());
    Color iconTint = isSelected ? colors.sidebarSelectedFG : images.getIconTintForAccountType(account.getAccountType());
    Icon icon = images.getIconWithColor(iconPath, iconTint);

    if(account!=null) {
      if(account.getAccountOrParentIsInactive()) {
        g2d.setColor(colors.tertiaryTextFG);
      }
      // Accounts deeper than one level use the smaller font. The metrics and baseline are
      // recomputed below so the text stays centered in the new font.
      g2d.setFont(account.getDepth()>1?smallFont:defaultFont);
    }
    fm = g2d.getFontMetrics();
    textheight = fm.getMaxAscent();
    texty = h / 2 + textheight / 2;

    // The expander sits just left of the icon: its right edge is 4 pixels before xshift, and it is
    // centered vertically.
    if(showExpandStatus) {
      // if it's suppose to have an expand status, draw it first
      // by subtracting the imgw, we draw it at the start of the icon
      Image eimg = getExpandContractImg(isExpanded);
      int imgw = eimg.getWidth(null);
      // 4 is the empty filler border
      g2d.drawImage(eimg, xshift-imgw-4, (h-eimg.getHeight(null))/2, null, null);
    }

    if(icon!=null) {
      icon.paintIcon(this, g, xshift, (h-icon.getIconHeight())/2);
      // The account name starts 5 pixels after the icon.
      xshift += icon.getIconWidth()+5;
    }
    
    Shape oldClip = g2d.getClip();
    // The short type is right-aligned 2 pixels from the edge. The clip is then narrowed to end 4
    // pixels before it, so a long name is cut off instead of overlapping the type.
    if(drawAcctType && account!=null) {
      int typeWidth = fm.stringWidth(acctType);
      g2d.drawString(acctType, w-typeWidth-2, texty);
      oldClip = g2d.getClip();
      g2d.clipRect(0, 0, w-typeWidth-4, h);
    }
    
    g2d.drawString(acctName, xshift, texty);
    
    if(drawAcctType) {
      g2d.setClip(oldClip);
    }
    g2d.dispose();
  }
  
  public Icon getIconForAccount(Account a) {
    return pelnoviaGUI.getImages().getIconForAccount(a);
  }
  
  /**
   * get the expand/contract image
   */
  private Image getExpandContractImg(boolean expanded) {
    Image eimg = (expanded) ?
      MDImages.getImage("/com/pelnovia/apps/md/view/gui/glyphs/glyph_triangle_down.png",
                      pelnoviaGUI.getColors().defaultTextForeground) :
      MDImages.getImage("/com/pelnovia/apps/md/view/gui/glyphs/glyph_triangle_right.png",
                      pelnoviaGUI.getColors().defaultTextForeground);
    return eimg;                          
  }

  /**
   * Determines if the Point p is over the account acct expander,
   * which is added to the beginning of the indented text.
   */
  public boolean isPointOnExpander( Point p, Account acct ) {
    // Repeats the horizontal geometry used when painting the expander and tests only the x
    // coordinate. For example, an image 8 wide at depth 2 with an increment of 14 gives x1 = 12 -
    // 8 - 4 + 14 = 14 and x2 = 22.
    if(acct==null || p==null) return false;
    Image expImg = getExpandContractImg(true);
    int imgw = expImg.getWidth(null);

    int x1 = INITIAL_SHIFT - imgw - 4;
    x1 += (acct.getDepth()-1)*acctDepthIncrement;
    int x2 = x1+imgw;
    return p.x>=x1 && p.x<=x2;
  }

  public void setAcctDepthIncrement(int val) {
    acctDepthIncrement=val;
  }

  public Component getTableCellRendererComponent(JTable table, 
                                                 Object object, 
                                                 boolean isSelected, 
                                                 boolean hasFocus,
                                                 int row, 
                                                 int column) {
    isTreeItem=false;

    // A Map carries the expand flag and the real item under MAP_VALUE_KEY. Without that key, the
    // map itself becomes the item and is rendered with String.valueOf.
    if(object instanceof Map) {
      Map objMap = ((Map)object);
      showExpandStatus = objMap.containsKey(MAP_EXPAND_STATUS);
      // The row shows as expanded only when the stored value equals Boolean.TRUE; any other value
      // shows it collapsed.
      isExpanded = (showExpandStatus && (objMap.get(MAP_EXPAND_STATUS).equals(Boolean.TRUE)));
      if (objMap.containsKey(MAP_VALUE_KEY)) {
        object = objMap.get(MAP_VALUE_KEY);
      }    
    }
    
    listItem = object;

    isEnabled = table.isEnabled();
    
    listItem = getAccountFromListItem(listItem);
    if(listItem!=null && listItem instanceof Account) {
      account = (Account) listItem;
      acctDepth = account.getDepth();
      // In tables the root account is labelled with the localized "home" string; the list renderer
      // uses the book's name instead.
      if (account.getAccountType() == Account.AccountType.ROOT) {
        acctName = pelnoviaGUI.getStr("home");
      } else {
        if(showFullAccountName) {
          acctName = account.getFullAccountName();
        } else {
          acctName = account.getAccountName();
        }
      }
      acctType = pelnoviaGUI.getResources().getShortAccountType( account.getAccountType() );
    } else {
      account = null;
      acctDepth = 0;
      acctName = (listItem==null)?"":String.valueOf(listItem);
      acctType = "";
    }

    // A stored selected-account ID overrides the table's selection flag for account rows; other
    // rows use the flag passed in.
    if(selectedAccountID!=null && account!=null) {
      this.isSelected = StringUtils.areStringsIdentical(account.getUUID(), selectedAccountID);
    } else {
      this.isSelected = isSelected;
    }
    return this;
  }
  
  /**
   * A string is replaced by the account with that name when the current account finds one;
   * otherwise the string is kept unchanged.
   */
  private Object getAccountFromListItem(Object listItem) {
    // resolve an account name to the matching Account, if there is one
    if (listItem instanceof String) {
      Account a=pelnoviaGUI.getCurrentAccount().getAccountByName((String)listItem);
      if (a!=null) {
        listItem = a;
      }
    }
    return listItem;
  }

  /**
   * custom List renderer
   */
  public Component getListCellRendererComponent(JList list, 
                                                Object object, 
                                                int index, 
                                                boolean isSelected, 
                                                boolean cellHasFocus)
  {
    isTreeItem=false;
    listItem = object;
    listItem = getAccountFromListItem(listItem);
    if(listItem!=null && listItem instanceof Account) {
      account = (Account) listItem;
      acctDepth = account.getDepth();
      if (account.getAccountType() == Account.AccountType.ROOT) {
        // In lists the root account is shown by its book's name rather than an account name.
        acctName = account.getBook().getName();
      } else {
        acctName = showFullAccountName ? account.getFullAccountName() : account.getAccountName();
      }
      acctType =
        pelnoviaGUI.getResources().getShortAccountType(account.getAccountType());
    } else {
      account = null;
      acctDepth = 0;
      acctName = (listItem==null)?"":String.valueOf(listItem);
      acctType = "";
    }

    if(selectedAccountID!=null && account!=null) {
      this.isSelected = StringUtils.areStringsIdentical(account.getUUID(), selectedAccountID);
    } else {
      this.isSelected = isSelected;
    }
    isEnabled = list.isEnabled();
    return this;
  }
  
  /**
   * remember the size used for painting
   */
  public void setBounds(int x, int y, int ww, int hh) {
    // The width and height are kept in w and h because paintComponent lays out against them.
    super.setBounds(x, y, ww, hh);
    w=ww;
    h=hh;
  }

  /**
   * custom Tree renderer
   */
  public Component getTreeCellRendererComponent(JTree tree, 
                                                Object obj, 
                                                boolean selected, 
                                                boolean expanded,
                                                boolean leaf, 
                                                int row, 
                                                boolean hasFocus)
  {
    // In the tree path, isSelected is always false and selectedAccountID is ignored, so a tree row
    // never paints the selected colors.
    isTreeItem=true;
    listItem = obj;
    account = null;
    isSelected = false;
    isEnabled = tree.isEnabled();
    
    listItem = getAccountFromListItem(listItem);
    if(listItem!=null && listItem instanceof Account) {
      account = (Account) listItem;
      acctDepth = account.getDepth();
      if(showFullAccountName) {
        acctName = account.getFullAccountName();
      } else {
        acctName = account.getAccountName();
      }
      acctType =
        pelnoviaGUI.getResources().getShortAccountType(account.getAccountType());
    } else {
      acctDepth = 0;
      acctName = (listItem==null)?"":String.valueOf(listItem);
      acctType = "";
    }
    return this;
  }
  
}
