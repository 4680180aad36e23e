/*
 * Loads image files from the classpath, can tint them with one color, pairs each with an "@2x"
 * high-resolution variant when one exists, and caches the results in two static maps. The static
 * getImage is the core: the instance icon methods build on it, and the static getMDIcon wrappers
 * reach them through a lazily created singleton whose constructor preloads a few glyphs. Both maps
 * share one key format, the resource path plus an optional color suffix, so a getImage call also
 * fills the icon cache. Account-type and cleared-status helpers map enum values to path constants
 * and then to cached images or icons. getPreviewForFile picks a preview generator from the file's
 * media type. Many failure paths return a small blank default image or icon instead of throwing.
 */
package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.AbstractTxn;
import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.MediaType;
import com.zaltaria.pelnovia.model.TxnUtil;
import com.pelnovia.apps.md.view.preview.DocumentPreviewGenerator;
import com.pelnovia.apps.md.view.preview.ImagePreviewGenerator;
import com.pelnovia.apps.md.view.preview.PreviewGenerator;
import com.pelnovia.apps.md.view.preview.VoidPreviewGenerator;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.BaseMultiResolutionImage;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Loads images and icons from resources and caches them in hash maps.
 */

public class MDImages {
  /**
   * Every constant is an absolute classpath resource path: the leading slash makes
   * Class.getResource resolve it from the classpath root rather than from this class's package. A
   * constant is used directly as its cache key.
   */
  public static final String HOME_ICON = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_summary.png";
  public static final String DOWN_TRIANGLE = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_triangle_down.png";
  public static final String TXN_STAT_RECONCILING = "/com/pelnovia/apps/md/view/gui/glyphs/txn_status_reconciling.png";
  public static final String TXN_STAT_CLEARED = "/com/pelnovia/apps/md/view/gui/glyphs/txn_status_cleared.png";
  public static final String TXN_STAT_UNCLEARED = "/com/pelnovia/apps/md/view/gui/glyphs/txn_status_uncleared.png";
  public static final String TREE_EXPANDED_ICON = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_tree_expanded.png";
  public static final String TREE_COLLAPSED_ICON = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_tree_collapsed.png";
  public static final String TXN_STAT_ONLINE = "/com/pelnovia/apps/md/view/gui/glyphs/txn_status_downloaded.png";
  public static final String TXN_STAT_NEW = "/com/pelnovia/apps/md/view/gui/glyphs/txn_status_unconfirmed.png";
  public static final String ACCT_STAT_NEW = "/com/pelnovia/apps/md/view/gui/glyphs/acct_status_unconfirmed.png";
  public static final String TXN_STAT_ADDRESS = "/com/pelnovia/apps/md/view/gui/glyphs/txn_status_hasaddress.png";
  public static final String TXN_STAT_SPLIT = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_split.png";
  public static final String TXN_STAT_ATTACHMENT = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_attachment.png";
  public static final String SELECTOR = "/com/pelnovia/apps/md/view/gui/glyphs/selector.png";
  public static final String SELECTOR_SMALL = "/com/pelnovia/apps/md/view/gui/glyphs/selector_sm.png";
  public static final String LEFT_TRIANGLE = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_triangle_left.png";
  public static final String RIGHT_TRIANGLE = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_triangle_right.png";
  public static final String GRIP_VERTICAL = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_grip_vertical.png";
  public static final String GRIP_HORIZONTAL = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_grip_horizontal.png";
  public static final String TAG_SELECTED = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_selected.png";
  public static final String TAG_UNSELECTED = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_unselected.png";
  public static final String REFRESH = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_refresh.png";


  public static final String ALERT_ICON = "/com/pelnovia/apps/md/view/gui/icons/alert16.png";
  public static final String LINK_ARROW = "/com/pelnovia/apps/md/view/gui/icons/link_arrow.png";
  public static final String PLUS = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_plus.png";
  public static final String MINUS = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_minus.png";
  public static final String SMALL_PLUS = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_small_plus.png";
  public static final String SMALL_MINUS = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_small_minus.png";
  public static final String ACTIONS = "/com/pelnovia/apps/md/view/gui/icons/actions.png";
  public static final String ACTIONS_SMALL = "/com/pelnovia/apps/md/view/gui/icons/actions_sm.png";
  public static final String BOTTOM_TOOLBAR_BG = "/com/pelnovia/apps/md/view/gui/icons/bottom_toolbar_bg.png";
  public static final String BOTTOM_STATUS_BG = "/com/pelnovia/apps/md/view/gui/icons/bottom_status_bg.png";
  public static final String BOTTOM_STATUS_BG_MAC = "/com/pelnovia/apps/md/view/gui/icons/bottom_status_bg_grey.png";
  public static final String BLUE_DOT = "/com/pelnovia/apps/md/view/gui/icons/bluedot.png";
  public static final String WHITE_DOT = "/com/pelnovia/apps/md/view/gui/icons/whitedot.png";
  public static final String RED_DOT = "/com/pelnovia/apps/md/view/gui/icons/reddot.png";
  public static final String YELLOW_DOT = "/com/pelnovia/apps/md/view/gui/icons/yellowdot.png";
  public static final String GREEN_DOT = "/com/pelnovia/apps/md/view/gui/icons/greendot.png";
  public static final String NO_DOT = "/com/pelnovia/apps/md/view/gui/icons/nodot.png";
  public static final String FILTER_BAR_BG = "/com/pelnovia/apps/md/view/gui/images/FilterBarBG.png";
  public static final String ACCT_CC_ICON = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_cc.png";
  /**
   * ACCT_STOCK_ICON and ACCT_INVEST_ICON name the same file, so they resolve to one cache entry
   * and the same Image object.
   */
  public static final String ACCT_STOCK_ICON = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_invest.png";
  public static final String ACCT_ASSET_ICON = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_assets.png";
  public static final String ACCT_LIABILITY_ICON = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_liability.png";
  public static final String ACCT_LOAN_ICON = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_loan.png";
  public static final String ACCT_BANK_ICON = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_bank.png";
  public static final String ACCT_INCOME_ICON = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_income.png";
  public static final String ACCT_EXPENSE_ICON = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_expense.png";
  public static final String ACCT_BANK_OL_ICON = "/com/pelnovia/apps/md/view/gui/images/md_tree_account_ol_icon.gif";
  public static final String ACCT_INVEST_ICON = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_invest.png";
  public static final String ACCT_DEFAULT_ICON = "/com/pelnovia/apps/md/view/gui/images/md_tree_uneditable_account_icon.gif";
  public static final String ACCT_DEFAULT_ICON_GRAY = "/com/pelnovia/apps/md/view/gui/images/md_tree_uneditable_account_icon_gray.gif";
  public static final String ACCT_RECONCILING_ICON = "/com/pelnovia/apps/md/view/gui/images/md_txn_reconciling_icon.gif";
  public static final String SB_GRAPH = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_graphs.png";
  public static final String SB_REPORT = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_reports.png";
  public static final String CLOSE_ICON_SMALL = "/com/pelnovia/apps/md/view/gui/icons/close_toolbar_14.png";
  public static final String CLOSE_ICON = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_close.png";
  public static final String VIEW_SOURCE = "/com/pelnovia/apps/md/view/gui/glyphs/browser_source_html.png";
  public static final String PYTHON_BUTTON = "/com/pelnovia/apps/md/view/gui/glyphs/browser_python.png";
  public static final String CLOSE_ICON_HIGHLIGHT_SMALL = "/com/pelnovia/apps/md/view/gui/icons/close_toolbar_hl_14.png";
  public static final String DELETE_ICON = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_delete.png";
  /**
   * DELETE_ICON_PRESSED points at the same file as DELETE_ICON, so both share one cached image.
   */
  public static final String DELETE_ICON_PRESSED = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_delete.png";
  public static final String GENERIC_FILE_ICON = "/com/pelnovia/apps/md/view/gui/icons/generic_file_icon.png";
  public static final String SPLIT_REGISER_ICON_DARK = "/com/pelnovia/apps/md/view/gui/icons/reg_split.png";
  public static final String UNSPLIT_REGISER_ICON_DARK = "/com/pelnovia/apps/md/view/gui/icons/reg_combined.png";
  public static final String SPLIT_REGISER_ICON_BRIGHT = "/com/pelnovia/apps/md/view/gui/icons/reg_split_bright.png";
  public static final String UNSPLIT_REGISER_ICON_BRIGHT = "/com/pelnovia/apps/md/view/gui/icons/reg_combined_bright.png";
  public static final String DARK_STONE_BACKGROUND = "/com/pelnovia/apps/md/view/gui/images/stone_background.png";
  public static final String BACKGROUND_HEADER = "/com/pelnovia/apps/md/view/gui/images/bg_tiled.png";
  public static final String LIGHT_STONE_BACKGROUND = "/com/pelnovia/apps/md/view/gui/images/light_stone_background.png";
  public static final String NOISE_OVERLAY = "/com/pelnovia/apps/md/view/gui/images/noise_overlay.png";
  public static final String VISIBILITY_ICON = "/com/pelnovia/apps/md/view/gui/icons/visibility_toggle.png";
  public static final String DROPBOX_ICON = "/com/pelnovia/apps/md/view/gui/images/dropbox_64.png";
  public static final String FOLDER_ICON = "/com/pelnovia/apps/md/view/gui/images/folder_64.png";
  public static final String BLANK_ICON = "/com/pelnovia/apps/md/view/gui/images/blank_64.png";
  public static final String CALCULATOR_ICON = "/com/pelnovia/apps/md/view/gui/icons/calculator_icon.png";
  public static final String APP_ICON_128 = "/com/pelnovia/apps/md/view/gui/glyphs/appicon_128.png";
  public static final String APP_ICON_512 = "/com/pelnovia/apps/md/view/gui/glyphs/appicon_512.png";
  public static final String APP_ICON_64 = "/com/pelnovia/apps/md/view/gui/glyphs/appicon_64.png";
  /**
   * DIALOG and APP_ICON_64 share a path, so they share one cache entry.
   */
  public static final String DIALOG = "/com/pelnovia/apps/md/view/gui/glyphs/appicon_64.png";
  public static final String RECESSED_AREA_BACKGROUND = "/com/pelnovia/apps/md/view/gui/images/recessed_bg.png";
  public static final String LCD_BACKGROUND = "/com/pelnovia/apps/md/view/gui/images/lcd_background.png";
  public static final String POPOVER_TITLE_BG = "/com/pelnovia/apps/md/view/gui/images/popover_title_bg.png";
  public static final String OUTER_SHADOW = "/com/pelnovia/apps/md/view/gui/images/outershadow.png";

  public static final String TICK_MARK = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_tick.png";

  /**
   * These sit under a different package root but still load through MDImages.class.getResource,
   * which works because the paths are absolute.
   */
  public static final String POPOVER_CLOSE_ICON = "/com/pelnovia/awt/images/close.png";
  public static final String POPOVER_NEXT_ICON = "/com/pelnovia/awt/images/right_arrow.png";
  public static final String POPOVER_PREVIOUS_ICON = "/com/pelnovia/awt/images/left_arrow.png";

  public static final String CALENDAR_NEXT_ICON = "/com/pelnovia/apps/md/view/gui/glyphs/big_arrow_right.png";
  public static final String CALENDAR_PREV_ICON = "/com/pelnovia/apps/md/view/gui/glyphs/big_arrow_left.png";
  public static final String SEARCH_SMALL = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_search.png";

  public static final String REMINDERS_ICON = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_reminders.png";
  public static final String BUDGET_ICON = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_budget.png";

  /**
   * Fallbacks returned when a resource is missing, unreadable or fails to load, so callers usually
   * get a non-null 10x10 image rather than an exception.
   */
  private static ImageIcon DEFAULT_ICON;
  private static BufferedImage DEFAULT_IMAGE;

  static {
    // If building these fails, the error is only printed and both defaults stay null, so every
    // later fallback in this class would then return null.
    try {
      DEFAULT_IMAGE = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
      DEFAULT_ICON = new ImageIcon(DEFAULT_IMAGE);
    } catch(Exception exc) {
      System.err.println("Error loading default images: "+exc);
    }
  }

  private static Object singletonLock = new Object();
  /**
   * Created on first use by getSingletonImages; the static getMDIcon wrappers go through it.
   */
  private static MDImages singletonImages = null;

  private static HashMap<String, Image> images = new HashMap<String, Image>();
  /**
   * Uses the same key format as images. getImage stores an icon here as well, so a preloaded path
   * is also a preloaded icon.
   */
  private static HashMap<String, ImageIcon> icons = new HashMap<String, ImageIcon>();

  /**
   * Each preload fills both maps for its path, so first paints of these glyphs hit the cache.
   */
  MDImages() {
    // preload images that are needed at startup; all others are loaded on demand
    getImage(LEFT_TRIANGLE);
    getImage(DOWN_TRIANGLE);
    getImage(RIGHT_TRIANGLE);
    getImage(TXN_STAT_CLEARED);
    getImage(TXN_STAT_ONLINE);
    getImage(TXN_STAT_RECONCILING);
    getImage(SELECTOR);
    getImage(SELECTOR_SMALL);
    getImage(ALERT_ICON);
  }

  /**
   * Checks the icon cache first. On a miss it gets the image through getImage, which may already
   * have stored an icon under this key; the new icon built here then replaces it.
   */
  public Icon getIcon(String imgPath) {
    ImageIcon icon = (ImageIcon) icons.get(imgPath);
    if(icon!=null) {
      return icon;
    }
    Image img = getImage(imgPath);
    // getImage returns DEFAULT_IMAGE rather than null for missing files, so this branch is reached
    // only when a null was cached or the defaults failed to build.
    if(img==null) {
      return DEFAULT_ICON;
    }
    ImageIcon imgIcon = new ImageIcon(img);
    icon = imgIcon;
    // ImageIcon loads through a MediaTracker; spinning until the status leaves LOADING means the
    // icon cached below already knows its size.
    while(imgIcon.getImageLoadStatus() == MediaTracker.LOADING) {
      try {
        Thread.yield();
      }
      catch(Exception ex) {}
    }
    icons.put(imgPath, icon);
    return icon;
  }

  public Icon getIconWithColor(String imgPath, Color color) {
    // A null path returns null before any key is built, unlike the untinted getIcon, which has no
    // such check.
    if (imgPath == null) {
      return null;
    }

    // Builds the same key that getImage uses. For example, Color.RED has getRGB() of -65536, so
    // "/x.png" becomes "/x.png::color=-65536". With a null color the key is the bare path and is
    // shared with getIcon.
    String cacheKey = color == null ? imgPath : imgPath + "::color=" + color.getRGB();

    ImageIcon icon = (ImageIcon) icons.get(cacheKey);
    if(icon!=null) {
      return icon;
    }
    Image img = getImage(imgPath, color);
    if(img==null) {
      return DEFAULT_ICON;
    }
    ImageIcon imgIcon = new ImageIcon(img);
    icon = imgIcon;
    while(imgIcon.getImageLoadStatus() == MediaTracker.LOADING) {
      try {
        Thread.yield();
      }
      catch(Exception ex) {}
    }
    icons.put(cacheKey, icon);
    return icon;
  }

  /** Fetch an icon from the cache, may load the image if it hasn't been loaded already. */
  public static synchronized Icon getMDIcon(String imgPath) {
    return getSingletonImages().getIcon(imgPath);
  }

  public static synchronized Icon getMDIconWithColor(String imgPath, Color color) {
    return getSingletonImages().getIconWithColor(imgPath, color);
  }

  /**
   * Returns the path of the high-res version of an image: for "Image.png" this
   * is "Image@2x.png". Returns null if the path has no extension or is already
   * a high-res path.
   */
  public static final String get2xImagePath(final String imgPath) {
    int dotIdx = imgPath.lastIndexOf('.');
    if (dotIdx <= 0) {
      return null;
    }
    String part1 = imgPath.substring(0, dotIdx);
    String part2 = imgPath.substring(dotIdx);
    // The suffix check stops an @2x path from getting a second "@2x". Because of it, getImage
    // never looks for a variant of a variant.
    if (part1.endsWith("@2x")) {
      return null;
    }
    return part1 + "@2x" + part2;
  }

  /**
   * Loads and caches the image at the given resource path, combined with its
   * high-res "@2x" version when one exists.
   */
  public static synchronized Image getImage(final String imgPath) {
    // Passing a null color keeps the cache key equal to the bare path.
    return getImage(imgPath, null);
  }

  public static synchronized Image getImage(final String imgPath, final Color colorizedColor) {
    String cacheKey = colorizedColor == null ? imgPath : imgPath + "::color=" + colorizedColor.getRGB();

    // A cache hit returns the same object every time, so callers share one Image per key.
    Image img = (Image) images.get(cacheKey);
    if(img!=null) {
      return img;
    }
    try {
      // getResource returns null for a missing file, and ImageIO.read returns null when no reader
      // can decode the data. Both cases fall back to DEFAULT_IMAGE, which is then cached under
      // this key, so the lookup is not retried.
      URL url = MDImages.class.getResource(imgPath);
      img = url == null ? DEFAULT_IMAGE : ImageIO.read(url);
      if (img == null) {
        img = DEFAULT_IMAGE;
      }

      // The base image is tinted before it is combined with the high-resolution variant, so both
      // resolutions get the same color.
      img = colorizedImage(img, colorizedColor);

      String hiresPath = get2xImagePath(imgPath);
      if (hiresPath != null) {
        // The high-resolution variant is optional: a missing @2x file leaves the plain base image
        // in the cache.
        URL hiresURL = MDImages.class.getResource(hiresPath);
        if (hiresURL != null) {
          BufferedImage img2 = ImageIO.read(hiresURL);
          if (img2 != null) {

            // wait for images to load
            while (img.getWidth(null) < 0) {
              Thread.yield();
            }
            while (img2.getWidth(null) < 0) {
              Thread.yield();
            }
            // The @2x image is tinted on its own so its alpha mask keeps its full resolution.
            Image hiresImg = colorizedImage(img2, colorizedColor);

            // The base image goes first. Java2D then chooses the variant that best fits the scaled
            // destination, so HiDPI screens draw the @2x pixels.
            img = new BaseMultiResolutionImage(new Image[] {
                img,
                hiresImg
            });
          }
        }
      }

      // The image is cached before the icon is built, so a failure while building the icon does
      // not lose the image.
      images.put(cacheKey, img);
      try {
        ImageIcon imgIcon = new ImageIcon(img);
        while(imgIcon.getImageLoadStatus() == MediaTracker.LOADING) {
          try {
            Thread.yield();
          }
          catch(Exception ex) {}
        }
        icons.put(cacheKey, imgIcon);
      }
      catch(Exception exc) {
        System.err.println("Error (pre)loading image: "+exc+" image: "+imgPath);
      }
      return img;
    }
    catch(Exception exc) {
      System.err.println("Error loading image: '"+cacheKey+"' error="+exc);
      return DEFAULT_IMAGE;
    }
  }

  /**
   * Keeps only the source's alpha and paints it in the given color. For example, a
   * half-transparent source pixel (alpha 128) of any color under an opaque red tint becomes red at
   * alpha 128. An opaque source such as DEFAULT_IMAGE turns into a solid block of the tint.
   */
  private static Image colorizedImage(Image img, Color colorizedColor) {
    if (colorizedColor == null) {
      return img;
    }

    // If the size is still unknown (-1), the BufferedImage constructor throws
    // IllegalArgumentException, and getImage's outer catch turns that into DEFAULT_IMAGE.
    int width = img.getWidth(null);
    int height = img.getHeight(null);
    BufferedImage colorizedImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

    Graphics2D g = (Graphics2D) colorizedImg.getGraphics();
    g.setColor(colorizedColor);
    g.fillRect(0, 0, width, height);

    // DstIn keeps the destination color, the tint filled above, and multiplies its alpha by the
    // source alpha.
    g.setComposite(AlphaComposite.DstIn);
    // Equal source and destination rectangles give a 1:1 copy with no scaling.
    g.drawImage(img, 0, 0, width, height, 0, 0, width, height, null);

    return colorizedImg;
  }

  public static MDImages getSingletonImages() {
    // Fast path taken without the lock once the instance exists; the check inside the synchronized
    // block covers two threads racing on the first call.
    if(singletonImages!=null) {
      return singletonImages;
    }
    synchronized(MDImages.class) {
      if(singletonImages!=null) {
        return singletonImages;
      }
      // The constructor preloads images through the synchronized getImage, so the first call here
      // holds the class lock itself, the same lock those methods take.
      singletonImages = new MDImages();
      return singletonImages;
    }
  }

  /**
   * Returns the same object when it already is a BufferedImage. Otherwise it copies the image into
   * a new ARGB buffer sized from getWidth/getHeight(null), so the image must already know its
   * size.
   */
  public static BufferedImage toBufferedImage(Image img){
    if(img instanceof BufferedImage) {
      return (BufferedImage)img;
    }
    BufferedImage bimage = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
    // Draw the image on to the buffered image
    Graphics2D bGr = bimage.createGraphics();
    bGr.drawImage(img, 0, 0, null);
    bGr.dispose();
    // Return the buffered image
    return bimage;
  }

  public Icon getIconForAccount(Account acct) {
    // A null account gets DEFAULT_ICON. An account whose type is null gets null instead: the path
    // lookup logs and returns null, and getIconWithColor returns null for a null path.
    if(acct==null) {
      return DEFAULT_ICON;
    }

    // Both the path and the tint come from the account type, so the icon is cached under a tinted
    // key separate from the untinted icons of getIconForAccountType.
    return getIconWithColor(
      getIconPathForAccountType(acct.getAccountType()),
      getIconTintForAccountType(acct.getAccountType())
    );
  }

  /**
   * Only ROOT gets homeIconTint; every other type, and null, gets accountIconTint from the
   * MDColors singleton.
   */
  public Color getIconTintForAccountType(Account.AccountType accountType) {
    if(accountType == null) {
      return MDColors.getSingleton().accountIconTint;
    }

    switch(accountType) {
      case ROOT:
        return MDColors.getSingleton().homeIconTint;
      default:
        return MDColors.getSingleton().accountIconTint;
    }
  }

  /**
   * Returns untinted icons, with a mapping that must stay in step with getIconPathForAccountType.
   * INVESTMENT and SECURITY share one glyph, and any type not listed gets the default account gif.
   */
  public Icon getIconForAccountType(Account.AccountType acctType) {
    if(acctType==null) {
      System.err.println("account type is null");
      return null;
    }

    switch (acctType) {
      case ROOT:
        return getIcon(HOME_ICON);
      case BANK:
        return getIcon(ACCT_BANK_ICON);
      case CREDIT_CARD:
        return getIcon(ACCT_CC_ICON);
      case INVESTMENT:
        return getIcon(ACCT_INVEST_ICON);
      case SECURITY:
        return getIcon(ACCT_INVEST_ICON);
      case ASSET:
        return getIcon(ACCT_ASSET_ICON);
      case LIABILITY:
        return getIcon(ACCT_LIABILITY_ICON);
      case LOAN:
        return getIcon(ACCT_LOAN_ICON);
      default:
        return getIcon(ACCT_DEFAULT_ICON);
    }
  }

  /**
   * A null status gives DEFAULT_IMAGE; CLEARED and RECONCILING have their own glyphs, and every
   * other status gets the uncleared glyph.
   */
  public Image getStatusImage(AbstractTxn.ClearedStatus status) {
    if (status == null) {
      return DEFAULT_IMAGE;
    }

    switch (status) {
      case CLEARED:
        return getImage(TXN_STAT_CLEARED);
      case RECONCILING:
        return getImage(TXN_STAT_RECONCILING);
      default:
        return getImage(TXN_STAT_UNCLEARED);
    }
  }

  /*
  * Get a path to an icon for the account type.
  * */
  public static String getIconPathForAccountType(Account.AccountType acctType) {
    if(acctType==null) {
      System.err.println("account type is null");
      return null;
    }

    switch (acctType) {
      case ROOT:
        return HOME_ICON;
      case BANK:
        return ACCT_BANK_ICON;
      case CREDIT_CARD:
        return ACCT_CC_ICON;
      case INVESTMENT:
        return ACCT_INVEST_ICON;
      case SECURITY:
        return ACCT_INVEST_ICON;
      case ASSET:
        return ACCT_ASSET_ICON;
      case LIABILITY:
        return ACCT_LIABILITY_ICON;
      case LOAN:
        return ACCT_LOAN_ICON;
      default:
        return ACCT_DEFAULT_ICON;
    }
  }

  /**
   * Catching Throwable makes any failure return DEFAULT_IMAGE: a null file, a null media type
   * dereferenced in generatorForMediaType, or an error thrown inside a generator. A generator that
   * returns null passes that null through.
   */
  public Image getPreviewForFile(File previewFile, Dimension size) {
    try {
      MediaType mt = TxnUtil.mediaTypeForFilename(previewFile.getName());
      PreviewGenerator previewGenerator = generatorForMediaType(mt);

      Image preview = previewGenerator.generate(previewFile, size);
      return preview;

    } catch (Throwable t) {
      // something went wrong, fall back to the default image
      return DEFAULT_IMAGE;
    }
  }

  /**
   * isImage is tested before isDocument, so a type that answers true to both gets the image
   * generator. A new generator is created on every call and nothing is cached.
   */
  private PreviewGenerator generatorForMediaType(MediaType mt) {
    if (mt.isImage()) {
      return new ImagePreviewGenerator();
    }

    if (mt.isDocument()) {
      return new DocumentPreviewGenerator();
    }

    return new VoidPreviewGenerator();
  }
}
