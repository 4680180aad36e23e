/*
 * Loads GUI image resources from the classpath, optionally tints them, and caches them
 * process-wide in two static maps: one of BufferedImage and one of ImageIcon, both keyed by path
 * or by path plus tint. The synchronized static loaders share the class lock, and the instance
 * methods are reached through a lazily created singleton whose constructor preloads a few glyphs.
 * When the runtime has a multi-resolution image class, an "@2x" sibling is loaded and combined
 * with the base image by reflection. A missing or unreadable resource yields a small fallback
 * image that is not cached. The class also maps account types and cleared states to glyphs, and
 * picks a preview generator for a file by its media type.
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
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.HashMap;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/* Holds a set of singletons with all the images used in
   MD.  Also, it pre-loads the images */
public class MDImages {
	
	// /////////////////////////////////////////////
	// The images
	
	public static final String HOME_ICON           = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_summary.png";
	/**
	 * Each path is classpath-absolute and is resolved through getResource. The path string is also
	 * the cache key, so two constants holding the same path share one cache entry.
	 */
	public static final String DOWN_TRIANGLE       = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_triangle_down.png";
	public static final String TXN_STAT_RECONCILING= "/com/pelnovia/apps/md/view/gui/glyphs/txn_status_reconciling.png";
	public static final String TXN_STAT_CLEARED    = "/com/pelnovia/apps/md/view/gui/glyphs/txn_status_cleared.png";
	public static final String TXN_STAT_UNCLEARED  = "/com/pelnovia/apps/md/view/gui/glyphs/txn_status_uncleared.png";
	public static final String TXN_STAT_ONLINE     = "/com/pelnovia/apps/md/view/gui/glyphs/txn_status_downloaded.png";
	public static final String TXN_STAT_NEW        = "/com/pelnovia/apps/md/view/gui/glyphs/txn_status_unconfirmed.png";
	public static final String ACCT_STAT_NEW       = "/com/pelnovia/apps/md/view/gui/glyphs/acct_status_unconfirmed.png";
	public static final String TXN_STAT_ADDRESS    = "/com/pelnovia/apps/md/view/gui/glyphs/txn_status_hasaddress.png";
	public static final String TXN_STAT_SPLIT      = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_split.png";
	public static final String TXN_STAT_ATTACHMENT = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_attachment.png";
	public static final String SELECTOR            = "/com/pelnovia/apps/md/view/gui/glyphs/selector.png";
	public static final String SELECTOR_SMALL      = "/com/pelnovia/apps/md/view/gui/glyphs/selector_sm.png";
	public static final String LEFT_TRIANGLE       = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_triangle_left.png";
	public static final String RIGHT_TRIANGLE      = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_triangle_right.png";
	public static final String GRIP_VERTICAL       = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_grip_vertical.png";
	public static final String GRIP_HORIZONTAL     = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_grip_horizontal.png";
	public static final String TAG_SELECTED        = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_selected.png";
	public static final String TAG_UNSELECTED      = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_unselected.png";
	public static final String REFRESH             = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_refresh.png";
	public static final String ALERT_ICON          = "/com/pelnovia/apps/md/view/gui/icons/alert16.png";
	public static final String LINK_ARROW          = "/com/pelnovia/apps/md/view/gui/icons/link_arrow.png";
	public static final String PLUS                = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_plus.png";
	public static final String MINUS               = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_minus.png";
	public static final String SMALL_PLUS          = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_small_plus.png";
	public static final String SMALL_MINUS         = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_small_minus.png";
	public static final String ACTIONS             = "/com/pelnovia/apps/md/view/gui/icons/actions.png";
	public static final String ACTIONS_SMALL       = "/com/pelnovia/apps/md/view/gui/icons/actions_sm.png";
	public static final String BOTTOM_TOOLBAR_BG   = "/com/pelnovia/apps/md/view/gui/icons/bottom_toolbar_bg.png";
	public static final String BOTTOM_STATUS_BG    = "/com/pelnovia/apps/md/view/gui/icons/bottom_status_bg.png";
	public static final String BOTTOM_STATUS_BG_MAC= "/com/pelnovia/apps/md/view/gui/icons/bottom_status_bg_grey.png";
	public static final String BLUE_DOT            = "/com/pelnovia/apps/md/view/gui/icons/bluedot.png";
	public static final String WHITE_DOT           = "/com/pelnovia/apps/md/view/gui/icons/whitedot.png";
	public static final String RED_DOT             = "/com/pelnovia/apps/md/view/gui/icons/reddot.png";
	public static final String YELLOW_DOT          = "/com/pelnovia/apps/md/view/gui/icons/yellowdot.png";
	public static final String GREEN_DOT           = "/com/pelnovia/apps/md/view/gui/icons/greendot.png";
	public static final String NO_DOT              = "/com/pelnovia/apps/md/view/gui/icons/nodot.png";
	public static final String FILTER_BAR_BG       = "/com/pelnovia/apps/md/view/gui/images/FilterBarBG.png";
	public static final String ACCT_CC_ICON        = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_cc.png";
	public static final String ACCT_STOCK_ICON     = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_invest.png";
	public static final String ACCT_ASSET_ICON     = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_assets.png";
	public static final String ACCT_LIABILITY_ICON = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_liability.png";
	public static final String ACCT_LOAN_ICON      = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_loan.png";
	public static final String ACCT_BANK_ICON      = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_bank.png";
	public static final String ACCT_INCOME_ICON    = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_income.png";
	public static final String ACCT_EXPENSE_ICON   = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_expense.png";
	public static final String ACCT_BANK_OL_ICON   = "/com/pelnovia/apps/md/view/gui/images/md_tree_account_ol_icon.gif";
	public static final String ACCT_INVEST_ICON    = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_invest.png";
	public static final String ACCT_DEFAULT_ICON   = "/com/pelnovia/apps/md/view/gui/images/md_tree_uneditable_account_icon.gif";
	public static final String ACCT_DEFAULT_ICON_GRAY  = "/com/pelnovia/apps/md/view/gui/images/md_tree_uneditable_account_icon_gray.gif";
	public static final String ACCT_RECONCILING_ICON = "/com/pelnovia/apps/md/view/gui/images/md_txn_reconciling_icon.gif";
    public static final String SB_GRAPH            = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_graphs.png";
	public static final String SB_REPORT           = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_reports.png";
    public static final String CLOSE_ICON_SMALL    = "/com/pelnovia/apps/md/view/gui/icons/close_toolbar_14.png";
    public static final String CLOSE_ICON_HIGHLIGHT_SMALL = "/com/pelnovia/apps/md/view/gui/icons/close_toolbar_hl_14.png";
    public static final String DELETE_ICON         = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_delete.png";
    public static final String DELETE_ICON_PRESSED = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_delete.png";
    public static final String GENERIC_FILE_ICON   = "/com/pelnovia/apps/md/view/gui/icons/generic_file_icon.png";
    public static final String SPLIT_REGISER_ICON_DARK  = "/com/pelnovia/apps/md/view/gui/icons/reg_split.png";
    public static final String UNSPLIT_REGISER_ICON_DARK= "/com/pelnovia/apps/md/view/gui/icons/reg_combined.png";
    public static final String SPLIT_REGISER_ICON_BRIGHT = "/com/pelnovia/apps/md/view/gui/icons/reg_split_bright.png";
    public static final String UNSPLIT_REGISER_ICON_BRIGHT= "/com/pelnovia/apps/md/view/gui/icons/reg_combined_bright.png";
    public static final String DARK_STONE_BACKGROUND   = "/com/pelnovia/apps/md/view/gui/images/stone_background.png";
    public static final String BACKGROUND_HEADER   = "/com/pelnovia/apps/md/view/gui/images/bg_tiled.png";
    public static final String LIGHT_STONE_BACKGROUND   = "/com/pelnovia/apps/md/view/gui/images/light_stone_background.png";
    public static final String NOISE_OVERLAY       = "/com/pelnovia/apps/md/view/gui/images/noise_overlay.png";
    public static final String VISIBILITY_ICON     = "/com/pelnovia/apps/md/view/gui/icons/visibility_toggle.png";
    public static final String DROPBOX_ICON        = "/com/pelnovia/apps/md/view/gui/images/dropbox_64.png";
    public static final String FOLDER_ICON         = "/com/pelnovia/apps/md/view/gui/images/folder_64.png";
    public static final String BLANK_ICON          = "/com/pelnovia/apps/md/view/gui/images/blank_64.png";
    public static final String CALCULATOR_ICON     = "/com/pelnovia/apps/md/view/gui/icons/calculator_icon.png";
    public static final String APP_ICON_128        = "/com/pelnovia/apps/md/view/gui/glyphs/appicon_128.png";
    public static final String APP_ICON_512        = "/com/pelnovia/apps/md/view/gui/glyphs/appicon_512.png";
    public static final String APP_ICON_64         = "/com/pelnovia/apps/md/view/gui/glyphs/appicon_64.png";
    public static final String DIALOG              = "/com/pelnovia/apps/md/view/gui/glyphs/appicon_64.png";
    public static final String RECESSED_AREA_BACKGROUND = "/com/pelnovia/apps/md/view/gui/images/recessed_bg.png";
    public static final String LCD_BACKGROUND      = "/com/pelnovia/apps/md/view/gui/images/lcd_background.png";
    public static final String POPOVER_TITLE_BG    = "/com/pelnovia/apps/md/view/gui/images/popover_title_bg.png";
    public static final String OUTER_SHADOW        = "/com/pelnovia/apps/md/view/gui/images/outershadow.png";
    public static final String TICK_MARK           = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_tick.png";
    public static final String POPOVER_CLOSE_ICON  = "/com/pelnovia/awt/images/close.png";
    public static final String POPOVER_NEXT_ICON   = "/com/pelnovia/awt/images/right_arrow.png";
    public static final String POPOVER_PREVIOUS_ICON   = "/com/pelnovia/awt/images/left_arrow.png";
    public static final String REMINDERS_ICON       = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_reminders.png";
    public static final String BUDGET_ICON         = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_budget.png";

    /**
     * These colours are passed as tints to getIconWithColor and getBufferedImage. new Color(int)
     * takes only the low 24 bits and sets alpha to 255, so a tinted glyph gets all of its
     * transparency from the glyph itself.
     */
    public static final Color HOME_ICON_TINT = new Color(0xbd67ef);
    public static final Color GRAPH_ICON_TINT = new Color(0xb8c13);
    public static final Color ACCOUNT_ICON_TINT = new Color(0xf9671e);
    public static final Color REMINDERS_ICON_TINT = new Color(0x0076ff);
    public static final Color REPORT_ICON_TINT = new Color(0xf4a536);
    public static final Color BUDGET_ICON_TINT = new Color(0xf9671e);
    
    /**
     * This fallback is returned when a lookup fails; getBufferedImage never stores it under the
     * failed key.
     */
    private static ImageIcon DEFAULT_ICON  = null;  //  gets initialized in the static block below
    private static BufferedImage DEFAULT_IMAGE = null;  //  gets initialized in the static block below!

    private static Object singletonLock = new Object();
    /**
     * Assigned only inside getSingletonImages, under the class lock.
     */
    private static MDImages singletonImages = null;
	
    // the table used to share the images across the application
    private static HashMap<String,BufferedImage> images=new HashMap<String,BufferedImage>();
    /**
     * Uses the same keys as the images map. getBufferedImage fills it beside each loaded image,
     * and getIcon and getIconWithColor also write to it.
     */
    private static HashMap<String,ImageIcon> icons = new HashMap<String,ImageIcon>();

    private static boolean multiresAvailable=false;
    
    static {
    	try {
            // The fallback is built in the static initializer, so it exists before any lookup can
            // need it.
            DEFAULT_IMAGE = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB);
            DEFAULT_ICON  = new ImageIcon(DEFAULT_IMAGE);
        } catch(Exception e) {
        	System.err.println("Error loading default images: "+e);
        } 
        
    	try {
    		// Class.forName throws when the class is absent, which leaves the flag false and only
    		// prints a message. The flag is set only when the lookup succeeds.
    		Class c = Class.forName("sun.awt.image.MultiResolutionImage");
            if(c!=null) {
                multiresAvailable=true;
            }
    	} catch(Exception e) {
    		System.err.println("multires images not supported: "+e);
    	}
    }

    /**
     * Called from getSingletonImages while it holds the class lock. The synchronized static
     * getImage calls re-enter that same lock, and each one fills both caches for its path.
     */
    MDImages() {
    	// ///////////////////////
    	// pre-load all the images we will use
    	// this will cache them at the app level
        getImage(LEFT_TRIANGLE);
        getImage(DOWN_TRIANGLE);
        getImage(RIGHT_TRIANGLE);
        getImage(TXN_STAT_CLEARED);
        getImage(TXN_STAT_ONLINE);
        getImage(TXN_STAT_RECONCILING);
        getImage(SELECTOR);
        getImage(SELECTOR_SMALL);
        getImage(ALERT_ICON);
        
        System.err.println("multires images available: "+multiresAvailable);
    }

    /**
     * On a cache miss, getBufferedImage has already stored an icon under the same key (no tint).
     * The put below replaces that icon with this new one. For a missing resource, the uncached
     * fallback image comes back, and it gets wrapped and cached here under the path. Later getIcon
     * calls then stop retrying, while direct getBufferedImage calls still retry. The null branch
     * is reached only if the fallback image itself could not be built.
     */
    public Icon getIcon(String imgPath) {
        ImageIcon icon = icons.get(imgPath);
        if(icon!=null) {
            return icon;
        }
        BufferedImage img = getBufferedImage(imgPath);
        if(img == null) {
            return DEFAULT_ICON;
        }
        ImageIcon imgIcon = new ImageIcon(img);
        icon = imgIcon;
        
        // ImageIcon tracks loading with a MediaTracker. This loop yields until the status leaves
        // LOADING, so callers never receive a half-loaded icon.
        while(imgIcon.getImageLoadStatus()==MediaTracker.LOADING) {
            try {
                Thread.yield();
            } catch(Exception e) {
            }
        }
        icons.put(imgPath,icon);
        return icon;
    }
    
    public Icon getIconWithColor(String imgPath, Color color) {
        if (imgPath == null)
            return null;
        // The key appends the tint's packed ARGB int. For example, tint 0x0076ff with getRGB() =
        // 0xff0076ff gives "<path>::color=-16746753". With a null colour the key is the plain
        // path, so the entry is shared with getIcon.
        String cacheKey = color == null ? imgPath : imgPath+"::color="+color.getRGB();
        ImageIcon icon = icons.get(cacheKey);
        if (icon != null)
            return icon;
        // The tinted image is loaded and cached under the same cacheKey, so the image map and the
        // icon map stay aligned for each tint.
        BufferedImage img = getBufferedImage(imgPath, color);
        if (img == null) {
            return DEFAULT_ICON;
        }
        ImageIcon imgIcon = new ImageIcon(img);
        icon = imgIcon;
        
        while(imgIcon.getImageLoadStatus()==MediaTracker.LOADING) {
            try {
                Thread.yield();
            } catch(Exception e) {
            }
        }
        icons.put(cacheKey, icon);
        return icon;
    }
    
    /**
     * Takes the class lock, then getSingletonImages locks MDImages.class again. Java locks are
     * reentrant, so this cannot deadlock, and it serializes this path with all other static loads.
     */
    public synchronized static Icon getMDIcon(String imgPath) {
        return getSingletonImages().getIcon(imgPath);
    }
	
	public final static String get2xImagePath(String imgPath) {
		// insert "@2x" before the file extension, unless it is already there
    	int dotIdx = imgPath.lastIndexOf('.');
		// lastIndexOf returns -1 when there is no dot, and 0 for a leading dot. Both cases give
		// null, which tells the caller to skip the high-resolution lookup.
		if (dotIdx<=0) {
			return null;
		}
		String part1 = imgPath.substring(0, dotIdx);
		String part2 = imgPath.substring(dotIdx);
		if (part1.endsWith("@2x")) {
			return null;
		}
		return part1+"@2x"+part2;
	}
    
    public synchronized static BufferedImage getBufferedImage(String imgPath) {
        return getBufferedImage(imgPath, null);
    }
    
    public synchronized static BufferedImage getBufferedImage(String imgPath, Color colorizedColor) {
    	String cacheKey = colorizedColor == null ? imgPath : imgPath+"::color="+colorizedColor.getRGB();
        BufferedImage img=images.get(cacheKey);
        if(img != null) {
            return img;
        }
        try {
            // The path must start with "/" because Class.getResource resolves it from the
            // classpath root; the lookup goes through MDImages' class. A missing resource returns
            // DEFAULT_IMAGE without caching it, so the lookup is retried on every later call.
            URL url = MDImages.class.getResource(imgPath);
            if(url == null) {
                return DEFAULT_IMAGE;
            }
            img = ImageIO.read(url);
            if(img == null) {
                return DEFAULT_IMAGE;
            }
            boolean gotMultires=false;
            
            // The high-resolution branch is only a bonus. If the sibling is absent or unreadable,
            // or the reflective call fails, gotMultires stays false and the plain path below is
            // used.
            if (multiresAvailable) {
            	String hiresPath=get2xImagePath(imgPath);
                if (hiresPath!=null) {
                    URL hiresURL=MDImages.class.getResource(hiresPath);
                    if (hiresURL!=null) {
                        BufferedImage img2=ImageIO.read(hiresURL);
                        if (img2!=null) {

                        	// wait on these guys to be loaded
                        	while(img.getWidth(null)<0) {
                        		Thread.yield();
                        	}
                        	while(img2.getWidth(null)<0) {
                        		Thread.yield();
                        	}
                        	
                            try {
                            	// build a multi-resolution image from the colorized low and high resolution versions
                            	Class c = Class.forName("com.pelnovia.awt.MultiResBufferedImage");
                            	// Both resolutions are tinted with the same colour before they are
                            	// joined, so the two sizes look alike. The reflective result must
                            	// be a BufferedImage, or the cast throws and the catch below falls
                            	// back.
                            	img = (BufferedImage) c.getMethod("makeMultiresImage", new Class[] { BufferedImage.class, BufferedImage.class}).invoke(null, colorizedImage(img, colorizedColor), colorizedImage(img2, colorizedColor));
                                gotMultires=true;
                            } catch(Exception e) {
                                System.err.println("error getting multires image.  How can it be?  "+e);
                            }
                        }
                    }
                }
            }
            // Without a multi-resolution image, only the single base image is tinted; a null tint
            // returns it unchanged.
            if (!gotMultires) {
            	img = colorizedImage(img, colorizedColor);
            }
            // The final image is cached before the icon is built. A failure while building the
            // icon is only logged, and the image stays cached and is still returned.
            images.put(cacheKey,img);
            try {
                ImageIcon imgIcon = new ImageIcon(img);
                // the imageIcon constructor uses MediaTracker to make sure the images
                // are loaded
                while(imgIcon.getImageLoadStatus()==MediaTracker.LOADING) {
                    try {
                        Thread.yield();
                    } catch(Exception e) {}
                }
                // Stored under the same key as the image, so a later getIcon or getIconWithColor
                // call finds it without rebuilding.
                icons.put(cacheKey,imgIcon);
            } catch(Exception e){
            	System.err.println("Error (pre)loading image: "+e+" image: "+imgPath);
            }
            return img;
        } catch(Exception e) {
        	System.err.println("Error loading image: '"+cacheKey+"' error="+e);
            return DEFAULT_IMAGE;
        }
    }
    
    /**
     * Replaces every pixel's colour with the tint and keeps the glyph's alpha. For example, a
     * source pixel with alpha 0 stays transparent, and one with alpha 255 becomes the solid tint,
     * whatever its original RGB was. A null tint returns the same object that was passed in.
     */
    private static BufferedImage colorizedImage(BufferedImage img, Color colorizedColor) {
        if (colorizedColor == null)
            return img;
        int width = img.getWidth();
        int height = img.getHeight();
        // An ARGB canvas is needed so the alpha taken from the glyph survives. The canvas has the
        // source's own size, and the drawImage call maps identical source and destination
        // rectangles, so it copies 1:1 without scaling.
        BufferedImage colorizedImg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = (Graphics2D)colorizedImg.getGraphics();
        g.setColor(colorizedColor);
        g.fillRect(0, 0, width, height);
        g.setComposite(AlphaComposite.DstIn);
        // This multiplies the alpha to supply a mask so that we now use whatever alpha we got in the new image we just drew above
        // We do not modify the RGB
        g.drawImage(img, 0, 0, width, height, 0, 0, width, height, null);
        return colorizedImg;
    }
    
    /**
     * Double-checked creation under the class lock. The field is not volatile, so the
     * unsynchronized first check depends on the constructor finishing before the reference is seen
     * by other threads.
     */
    public static MDImages getSingletonImages() {
        if(singletonImages!=null) {
            return singletonImages;
        }
        synchronized(MDImages.class) {
            if(singletonImages!=null) {
                return singletonImages;
            }
            // The constructor's preloading runs here, once, while the class lock is held.
            singletonImages = new MDImages();
            return singletonImages;
        }
    }
    
    /**
     * Returns the cached image for the given resource path, loading it if needed.
     */
    public synchronized static Image getImage(String imgPath) {
        return getBufferedImage(imgPath);
    }
    
    // return the appropriate icon
    public Icon getIconForAccount(Account acct){
    	// Unlike getIconForAccountType, every type is tinted here: ROOT gets the home tint and all
    	// others get the account tint. If the account's type is null, the path lookup returns null
    	// and getIconWithColor returns null as well.
    	if (acct == null)
    		return DEFAULT_ICON;
    	return getIconWithColor(getIconPathForAccountType(acct.getAccountType()), getIconTintForAccountType(acct.getAccountType()));
    }
    
    /**
     * The only special case is ROOT. Every other type, and a null type, gets ACCOUNT_ICON_TINT.
     */
    public Color getIconTintForAccountType(Account.AccountType accountType) {
        if(accountType==null) {
            return ACCOUNT_ICON_TINT;
        }
        switch(accountType)
        {
            case ROOT:          return HOME_ICON_TINT;
        }
        return ACCOUNT_ICON_TINT;
    }
    
    /**
     * Only ROOT is tinted in this method. Every other type gets the untinted glyph for its path,
     * and any type not listed falls to the default account icon. A null type logs a message and
     * returns null instead of the fallback icon.
     */
    public Icon getIconForAccountType(Account.AccountType acctType){
    	if (acctType == null) {
    		System.err.println("account type is null");
    		return null;
    	}
		
		switch(acctType)
		{
			case ROOT:          return getIconWithColor(HOME_ICON, HOME_ICON_TINT);
			case BANK:          return getIcon(ACCT_BANK_ICON);
			case CREDIT_CARD:   return getIcon(ACCT_CC_ICON);
			case INVESTMENT:    return getIcon(ACCT_INVEST_ICON);
			case SECURITY:      return getIcon(ACCT_STOCK_ICON);
			case ASSET:         return getIcon(ACCT_ASSET_ICON);
			case LIABILITY:     return getIcon(ACCT_LIABILITY_ICON);
			case LOAN:          return getIcon(ACCT_LOAN_ICON);
			default:            return getIcon(ACCT_DEFAULT_ICON);
		}
	}
	
	/**
	 * A null status returns the fallback image. CLEARED and RECONCILING each have their own glyph,
	 * and every other status shows the uncleared glyph.
	 */
	public Image getStatusImage(AbstractTxn.ClearedStatus status) {
	    if(status==null)
	        return DEFAULT_IMAGE;
		switch(status)
		{
			case CLEARED: return getImage(TXN_STAT_CLEARED);
			case RECONCILING: return getImage(TXN_STAT_RECONCILING);
			default: return getImage(TXN_STAT_UNCLEARED);
		}
	}
	
	/**
	 * Uses the same mapping as getIconForAccountType but returns only the path, so callers can
	 * choose a tint. ACCT_INVEST_ICON and ACCT_STOCK_ICON hold the same path, so INVESTMENT and
	 * SECURITY resolve to one resource.
	 */
	public static String getIconPathForAccountType(Account.AccountType acctType){
    	if (acctType == null) {
    		System.err.println("account type is null");
    		return null;
    	}
		
		switch(acctType)
		{
			case ROOT:          return HOME_ICON;
			case BANK:          return ACCT_BANK_ICON;
			case CREDIT_CARD:   return ACCT_CC_ICON;
			case INVESTMENT:    return ACCT_INVEST_ICON;
			case SECURITY:      return ACCT_STOCK_ICON;
			case ASSET:         return ACCT_ASSET_ICON;
			case LIABILITY:     return ACCT_LIABILITY_ICON;
			case LOAN:          return ACCT_LOAN_ICON;
			default:            return ACCT_DEFAULT_ICON;
		}		
	}

	
	/**
	 * <p>Returns a preview image for the given file, or the default
	 * image if no preview can be generated.
	 */
	public Image getPreviewForFile(File previewFile, Dimension size)
	{
		// Every Throwable is swallowed and the fallback image is returned, including a null file,
		// a null media type, or a generator error. A null result from the generator is returned as
		// it is, not replaced by the fallback.
		try{
			
		    // The media type is chosen from the file name alone; the file's contents are not read
		    // here.
		    MediaType mt = TxnUtil.mediaTypeForFilename(previewFile.getName());
		    PreviewGenerator previewGenerator = generatorForMediaType(mt);
	        
	        Image preview = previewGenerator.generate(previewFile, size);	        
	                
			return preview;
		
		}catch(Throwable t){
		}
		//if all else fails return the default
		return DEFAULT_IMAGE;
	}

    /**
     * <p>Return a PreviewGenerator of the appropriate class for the MediaType provided.
     */
    private PreviewGenerator generatorForMediaType(MediaType mt) {
        // Image is checked before document, so a type that reports both gets the image generator.
        // A new generator is built on every call, and anything else gets the void generator.
        if (mt.isImage()) {
            return new ImagePreviewGenerator();
        }
        if (mt.isDocument()) {
            return new DocumentPreviewGenerator();
        }
        return new VoidPreviewGenerator();
    }
	
}
