/*
 * Loads GUI images from classpath resources and caches them in two static maps, one of Images and
 * one of ImageIcons, both keyed by the resource path or, for tinted variants, by the path plus
 * "::color=" and the colour's RGB int. getImage reads the resource, optionally recolours it to a
 * flat tint, pairs it with an "@2x" sibling as a multi-resolution image when one exists, and
 * stores both the image and a fully loaded icon. The icon methods read the icon map first and fall
 * back to getImage. The static synchronized entry points and the lazily built singleton all use
 * the class lock. The account, transaction status and file preview helpers map domain values to a
 * path constant, a tint or a preview generator.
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
import java.awt.RenderingHints;
import java.awt.image.BaseMultiResolutionImage;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Class for obtaining images used for the register/summary screens
 */
public class MDImages {

	/**
	 * Resource directory prepended to most constants below; the paths start with a slash, so
	 * Class.getResource resolves them from the classpath root rather than relative to this
	 * package.
	 */
	private static final String GLYPHS = "/com/pelnovia/apps/md/view/gui/glyphs/";
	public static final String HOME_ICON = GLYPHS+"glyph_summary.png";
	public static final String DOWN_TRIANGLE = GLYPHS+"glyph_triangle_down.png";
	public static final String UP_TRIANGLE = GLYPHS+"glyph_triangle_up.png";
	public static final String TXN_STAT_RECONCILING = GLYPHS+"txn_status_reconciling.png";
	public static final String TXN_STAT_CLEARED = GLYPHS+"txn_status_cleared.png";
	public static final String TXN_STAT_UNCLEARED = GLYPHS+"txn_status_uncleared.png";
	public static final String TREE_EXPANDED_ICON = GLYPHS+"glyph_tree_expanded.png";
	public static final String TREE_COLLAPSED_ICON = GLYPHS+"glyph_tree_collapsed.png";
	public static final String TXN_STAT_ONLINE =  GLYPHS+"txn_status_downloaded.png";
	public static final String TXN_STAT_MERGED =  GLYPHS+"txn_status_merged.png";
	public static final String TXN_STAT_NEW =  GLYPHS+"txn_status_unconfirmed.png";
	public static final String ACCT_STAT_NEW =  GLYPHS+"acct_status_unconfirmed.png";
	public static final String TXN_STAT_ADDRESS = GLYPHS+"txn_status_hasaddress.png";
	public static final String TXN_STAT_SPLIT = GLYPHS+"glyph_split.png";
	public static final String TXN_STAT_ATTACHMENT = GLYPHS+"glyph_attachment.png";
	public static final String SELECTOR = GLYPHS+"selector.png";
	public static final String SELECTOR_SMALL = GLYPHS+"selector_sm.png";
	public static final String LEFT_TRIANGLE = GLYPHS+"glyph_triangle_left.png";
	public static final String RIGHT_TRIANGLE = GLYPHS+"glyph_triangle_right.png";
	public static final String GRIP_VERTICAL = GLYPHS+"glyph_grip_vertical.png";
	public static final String GRIP_HORIZONTAL = GLYPHS+"glyph_grip_horizontal.png";
	public static final String TAG_SELECTED = GLYPHS+"glyph_selected.png";
	public static final String TAG_UNSELECTED = GLYPHS+"glyph_unselected.png";
	/**
	 * Same file as TAG_SELECTED; because the caches are keyed by the path string, both constants
	 * share one cached image and icon.
	 */
	public static final String ACTION_SELECTED = GLYPHS+"glyph_selected.png";
	public static final String ACTION_UNSELECTED = GLYPHS+"glyph_unselected.png";
	public static final String REFRESH = GLYPHS+"glyph_refresh.png";
	public static final String ALERT_ICON = "/com/pelnovia/apps/md/view/gui/icons/alert16.png";
	public static final String LINK_ARROW = "/com/pelnovia/apps/md/view/gui/icons/link_arrow.png";
	public static final String PLUS = GLYPHS+"glyph_plus.png";
	public static final String MINUS = GLYPHS+"glyph_minus.png";
	public static final String SMALL_PLUS = GLYPHS+"glyph_small_plus.png";
	public static final String SMALL_MINUS = GLYPHS+"glyph_small_minus.png";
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
	public static final String ACCT_CC_ICON = GLYPHS+"glyph_cc.png";
	/**
	 * Same path as ACCT_INVEST_ICON, so both names resolve to one cache entry.
	 */
	public static final String ACCT_STOCK_ICON = GLYPHS+"glyph_invest.png";
	public static final String ACCT_ASSET_ICON = GLYPHS+"glyph_assets.png";
	public static final String ACCT_LIABILITY_ICON = GLYPHS+"glyph_liability.png";
	public static final String ACCT_LOAN_ICON = GLYPHS+"glyph_loan.png";
	public static final String ACCT_BANK_ICON = GLYPHS+"glyph_bank.png";
	public static final String ACCT_INCOME_ICON = GLYPHS+"glyph_income.png";
	public static final String ACCT_EXPENSE_ICON = GLYPHS+"glyph_expense.png";
	public static final String ACCT_BANK_OL_ICON = "/com/pelnovia/apps/md/view/gui/images/md_tree_account_ol_icon.gif";
	public static final String ACCT_INVEST_ICON = GLYPHS+"glyph_invest.png";
	public static final String ACCT_DEFAULT_ICON = "/com/pelnovia/apps/md/view/gui/images/md_tree_uneditable_account_icon.gif";
	public static final String ACCT_DEFAULT_ICON_GRAY = "/com/pelnovia/apps/md/view/gui/images/md_tree_uneditable_account_icon_gray.gif";
	public static final String ACCT_RECONCILING_ICON = "/com/pelnovia/apps/md/view/gui/images/md_txn_reconciling_icon.gif";
	public static final String SB_GRAPH = GLYPHS+"glyph_graphs.png";
	public static final String SB_REPORT = GLYPHS+"glyph_reports.png";
	public static final String CLOSE_ICON_SMALL = "/com/pelnovia/apps/md/view/gui/icons/close_toolbar_14.png";
	public static final String CLOSE_ICON = GLYPHS+"glyph_close.png";
	public static final String VIEW_SOURCE = GLYPHS+"browser_source_html.png";
	public static final String PYTHON_BUTTON = GLYPHS+"browser_python.png";
	public static final String CLOSE_ICON_HIGHLIGHT_SMALL = "/com/pelnovia/apps/md/view/gui/icons/close_toolbar_hl_14.png";
	public static final String DELETE_ICON = GLYPHS+"glyph_delete.png";
	/**
	 * Identical to DELETE_ICON, so the pressed state shows the same glyph and shares its cache
	 * entry.
	 */
	public static final String DELETE_ICON_PRESSED = GLYPHS+"glyph_delete.png";
	public static final String GENERIC_FILE_ICON = "/com/pelnovia/apps/md/view/gui/icons/generic_file_icon.png";
	public static final String SPLIT_REGISTER_ICON_DARK = "/com/pelnovia/apps/md/view/gui/icons/reg_split.png";
	public static final String UNSPLIT_REGISTER_ICON_DARK = "/com/pelnovia/apps/md/view/gui/icons/reg_combined.png";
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
	 * Same resource as APP_ICON_64.
	 */
	public static final String DIALOG = "/com/pelnovia/apps/md/view/gui/glyphs/appicon_64.png";
	
	public static final String RECESSED_AREA_BACKGROUND = "/com/pelnovia/apps/md/view/gui/images/recessed_bg.png";
	public static final String LCD_BACKGROUND = "/com/pelnovia/apps/md/view/gui/images/lcd_background.png";
	public static final String POPOVER_TITLE_BG = "/com/pelnovia/apps/md/view/gui/images/popover_title_bg.png";
	public static final String OUTER_SHADOW = "/com/pelnovia/apps/md/view/gui/images/outershadow.png";
	
	public static final String TICK_MARK = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_tick.png";
	
	public static final String POPOVER_CLOSE_ICON = "/com/pelnovia/awt/images/close.png";
	public static final String POPOVER_NEXT_ICON = "/com/pelnovia/awt/images/right_arrow.png";
	public static final String POPOVER_PREVIOUS_ICON = "/com/pelnovia/awt/images/left_arrow.png";
	
	public static final String CALENDAR_NEXT_ICON = "/com/pelnovia/apps/md/view/gui/glyphs/big_arrow_right.png";
	public static final String CALENDAR_PREV_ICON = "/com/pelnovia/apps/md/view/gui/glyphs/big_arrow_left.png";
	
	public static final String SEARCH_SMALL = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_search.png";
	public static final String REMINDERS_ICON = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_reminders.png";
	public static final String BUDGET_ICON = "/com/pelnovia/apps/md/view/gui/glyphs/glyph_budget.png";
	
	public static final String CONTEXT_MENU_ICON = GLYPHS+"context_menu_icon.png";
	
	public static final String CHEVRON_CIRCLE_DOWN = "/com/pelnovia/apps/md/view/gui/glyphs/chevron-circle-down.png";

	public static final String VERTICAL_COMPRESS = "/com/pelnovia/apps/md/view/gui/glyphs/vertical-compress.png";
	public static final String VERTICAL_EXPAND = "/com/pelnovia/apps/md/view/gui/glyphs/vertical-expand.png";

	public static final String HORIZONTAL_COMPRESS = GLYPHS+"horizontal-compress.png";
	public static final String HORIZONTAL_EXPAND = GLYPHS+"horizontal-expand.png";

	public static final String RIGHT_ARROW = GLYPHS+"horizontal-right.png";
	public static final String LEFT_ARROW = GLYPHS+"horizontal-left.png";
	public static final String UP_ARROW = GLYPHS+"vertical-up.png";
	public static final String DOWN_ARROW = GLYPHS+"vertical-down.png";

	public static final String RESET = GLYPHS+"reset.png";



	/** dummy image returned when we are unable to read the image */
	private static ImageIcon DEFAULT_ICON;
	
	/**
	 * A 10x10 placeholder returned when a resource is missing, unreadable or fails to load.
	 * TYPE_INT_RGB has no alpha channel and new pixels start at zero, so it paints as an opaque
	 * black square.
	 */
	private static BufferedImage DEFAULT_IMAGE;
	
	static {
		try {
			DEFAULT_IMAGE = new BufferedImage(10,10,BufferedImage.TYPE_INT_RGB);
			// The icon wraps the placeholder, so the icon lookups and account helpers can return
			// this one object without another load.
			DEFAULT_ICON = new ImageIcon(DEFAULT_IMAGE);
		} catch(Exception e) {
			System.err.println("Error loading default images: "+e);
		}
	}

	/** use a singleton image manager to cache all images used by the GUI */
	private static Object singletonLock = new Object();
	private static MDImages singletonImages = null;
	/**
	 * Image cache. Entries are never removed, so every distinct path and tint stays in memory. A
	 * missing resource is stored as DEFAULT_IMAGE, or as its tinted copy, under its key, so that
	 * lookup is not repeated.
	 */
	private static HashMap<String,Image> images = new HashMap<String,Image>();
	/**
	 * Icon cache using the same keys as images; getImage fills it too, so a later getIcon for the
	 * same key returns directly.
	 */
	private static HashMap<String,ImageIcon> icons = new HashMap<String,ImageIcon>();
	
	/**
	 * Runs only from getSingletonImages, under the class lock; each getImage call below re-enters
	 * that lock, which Java monitors allow.
	 */
	MDImages() {
		// force the key images to be cached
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
	 * Untinted lookup keyed by the bare path, which is the same key that getImage(path, null)
	 * uses.
	 */
	public Icon getIcon(String imgPath) {
		ImageIcon icon = icons.get(imgPath);
		if(icon!=null) {
			return icon;
		}
		// On a cache miss, getImage has already stored an icon under this key, but this method
		// builds its own icon and replaces that entry.
		Image img = getImage(imgPath);
		if(img==null) {
			return DEFAULT_ICON;
		}
		ImageIcon imgIcon = new ImageIcon(img);
		icon = imgIcon;
		// Spins, yielding the thread, until the icon's MediaTracker status leaves LOADING, so the
		// cached icon has either finished loading or failed before any caller sees it.
		while(imgIcon.getImageLoadStatus()==MediaTracker.LOADING) {
			try {
				Thread.yield();
			} catch(Exception e) {}
		}
		icons.put(imgPath, icon);
		return icon;
	}

	/**
	 * override color for the icon. this is used for tinting the account icons.
	 */
	public Icon getIconWithColor(String imgPath,java.awt.Color color) {
		// basic sanity check
		if(imgPath==null)
			return null;
		// first check if we have a cached image
		String cacheKey = (color==null ? imgPath : imgPath+"::color="+color.getRGB());
		// The key format must match getImage exactly; for example, opaque red has getRGB() of
		// -65536, so the key is the path plus "::color=-65536".
		ImageIcon icon = icons.get(cacheKey);
		if(icon!=null)
			return icon;
		// otherwise, get the image and convert to an icon
		Image img = getImage(imgPath,color);
		if(img==null) {
			return DEFAULT_ICON;
		}
		// and convert to an ImageIcon
		ImageIcon imgIcon = new ImageIcon(img);
		icon = imgIcon;
		// Same wait as in getIcon, so the tinted icon is not cached while it is still loading.
		while(imgIcon.getImageLoadStatus()==MediaTracker.LOADING) {
			try {
				Thread.yield();
			} catch(Exception e) {}
		}
		// Stored under the tinted key, so the untinted icon for the same path is left untouched.
		icons.put(cacheKey, icon);
		// and return it
		return icon;
	}

	/** static method for obtaining icon caches */
	public static synchronized Icon getMDIcon(String imgPath) {
		// Holds the class lock while the instance method reads and writes the shared maps; this is
		// the same monitor used by getImage and getSingletonImages.
		return getSingletonImages().getIcon(imgPath);
	}
	
	/** static method for obtaining icon caches that try to produce a correct tinted icon */
	public static synchronized Icon getMDIconWithColor(String imgPath,java.awt.Color color) {
		// Tinted counterpart of getMDIcon, under the same class lock.
		return getSingletonImages().getIconWithColor(imgPath,color);
	}
	
	/**
	 * returns the path "$filename@2x.$ext" for "$filename.$ext". If the path does not match the expected
	 * pattern, null is returned.
	 * 
	 * Paths whose name already ends in "@2x" also return null.
	 */
	public static final String get2xImagePath(String imgPath) {
		int dotIdx = imgPath.lastIndexOf('.');
		if(dotIdx<=0) {
			// no extension, or the path starts with the only dot
			return null;
		}
		String part1 = imgPath.substring(0,dotIdx);
		String part2 = imgPath.substring(dotIdx);
		if(part1.endsWith("@2x")) {
			return null;
		}
		return part1+"@2x"+part2;
	}

	/**
	 * Load an image from the Pelnovia bundle, caching it to avoid repeat loads
	 */
	public static synchronized Image getImage(String imgPath) {
		return getImage(imgPath,null);
	}

	/**
	 * Load an image from the Pelnovia bundle, optionally tinted with the given color,
	 * caching it to avoid repeat loads.
	 * 
	 * A matching ImageIcon is cached as well.
	 */
	public static synchronized Image getImage(String imgPath, Color colorizedColor) {
		// Tinted and untinted loads of one path get separate entries, so a tinted request never
		// returns the plain image.
		String cacheKey = colorizedColor == null ? imgPath : imgPath + "::color=" + colorizedColor.getRGB();
		Image img = images.get(cacheKey);
		if (img != null) {
			return img;
		}
		try {
			URL url = MDImages.class.getResource(imgPath);
			// Class.getResource returns null when the path is absent, and ImageIO.read returns
			// null when no reader recognises the data; both cases fall back to the placeholder.
			img = (url == null ? DEFAULT_IMAGE : ImageIO.read(url));
			if (img == null) {
				img = DEFAULT_IMAGE;
			}

			// Tinting happens before the multi-resolution wrap, so each resolution is tinted
			// separately with the same colour.
			img = colorizedImage(img, colorizedColor);

			// When a readable "@2x" sibling exists, the result becomes a BaseMultiResolutionImage
			// whose base variant is the 1x image, which lets Java2D pick the 2x pixels on high-DPI
			// displays.
			String hiresPath = get2xImagePath(imgPath);
			if (hiresPath != null) {
				URL hiresURL = MDImages.class.getResource(hiresPath);
				if (hiresURL != null) {
					BufferedImage img2 = ImageIO.read(hiresURL);
					if (img2 != null) {
						// wait until both images report their width
						while(img.getWidth(null)<0) {
							Thread.yield();
						}
						while(img2.getWidth(null)<0) {
							Thread.yield();
						}
						Image hiresImg = colorizedImage(img2, colorizedColor);
						// Argument order matters: the first image is the base variant, whose size
						// getWidth and getHeight report to layout code.
						img = new BaseMultiResolutionImage(img, hiresImg);
					}
				}
			}

			// Stored before the icon is built, so a failure while building the icon still leaves
			// the image cached and returned.
			images.put(cacheKey, img);

			try {
				ImageIcon imgIcon = new ImageIcon(img);
				while (imgIcon.getImageLoadStatus() == MediaTracker.LOADING) {
					try {
						Thread.yield();
					} catch (Exception e) {
					}
				}
				// Stored under the same key as the image, so getIcon and getIconWithColor find it
				// without loading again.
				icons.put(cacheKey, imgIcon);
			} catch (Exception e) {
				System.err.println("Error (pre)loading image: " + e + " image: " + imgPath);
			}
			return img;
		} catch (Exception e) {
			// Failures from ImageIO or tinting land here; the placeholder is returned but not
			// cached, so the next call for this key retries the load.
			System.err.println("Error loading image: '" + cacheKey + "' error=" + e);
			return DEFAULT_IMAGE;
		}
	}

	/**
	 * Produces a flat silhouette. The canvas is filled with the tint, then DstIn scales each
	 * canvas pixel by the source pixel's alpha, so opaque parts become the tint colour and
	 * transparent parts stay transparent; the source colours are discarded. The image must already
	 * report its size, because a -1 width makes the BufferedImage constructor throw, and getImage
	 * catches that.
	 */
	private static Image colorizedImage(Image img, Color colorizedColor) {
		if(colorizedColor == null) {
			return img;
		}
		int width = img.getWidth(null);
		int height = img.getHeight(null);
		// ARGB is required so that the alpha taken from the source image can survive in the
		// result.
		BufferedImage colorizedImg = new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
		// draw the image
		Graphics2D g = (Graphics2D)colorizedImg.getGraphics();
		g.setColor(colorizedColor);
		g.fillRect(0, 0, width, height);
		g.setComposite(AlphaComposite.DstIn);
		g.drawImage(img, 0, 0, width, height, 0, 0, width, height, null);
		return colorizedImg;
	}
	
	/**
	 * Decodes the bytes and renders two ARGB copies, one at the target size and one at twice that
	 * size; for example, 40x30 gives 40x30 and 80x60 variants, wrapped so the base variant is the
	 * target size. Read errors surface to the caller as IOException.
	 */
	public static Image scaledMultiresImage(byte [] imageBytes, int targetWidth, int targetHeight) throws IOException {
			BufferedImage originalImage = ImageIO.read(new ByteArrayInputStream(imageBytes));
			Map<RenderingHints.Key, Object> hints = new HashMap<>();
			hints.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			hints.put(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			hints.put(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			// scaled version
			BufferedImage loresImage = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = loresImage.createGraphics();
			// The Src composite makes fillRect overwrite every pixel, alpha included, with the
			// graphics' current colour before the image is drawn over it.
			g.setComposite(AlphaComposite.Src);
			g.fillRect(0, 0, targetWidth, targetHeight);
			// Quality, bilinear and antialiasing hints smooth the resampling when the source is
			// scaled to a size other than its own.
			g.addRenderingHints(hints);
			// drawImage stretches the decoded image to exactly the target box and does not keep
			// its aspect ratio.
			g.drawImage(originalImage, 0, 0, targetWidth, targetHeight, null);
			g.dispose();
			
			// hi def version
			BufferedImage hiresImage = new BufferedImage(targetWidth*2, targetHeight*2, BufferedImage.TYPE_INT_ARGB);
			g = hiresImage.createGraphics();
			g.setComposite(AlphaComposite.Src);
			g.fillRect(0, 0, targetWidth*2, targetHeight*2);
			g.addRenderingHints(hints);
			g.drawImage(originalImage, 0, 0, targetWidth*2, targetHeight*2, null);
			g.dispose();
			// return the multiresolution version
			return new BaseMultiResolutionImage(loresImage,hiresImage);
	}
	
	/**
	 * Double-checked creation on the class lock. The field is not volatile, so the unlocked first
	 * read relies only on the constructor's effects being visible to other threads.
	 */
	public static MDImages getSingletonImages() {
		// The first check runs without a lock, so repeat calls skip lock contention.
		if(singletonImages!=null)
			return singletonImages;
		// The class lock is the same monitor taken by the static synchronized methods, so creating
		// the singleton cannot interleave with getImage.
		synchronized(MDImages.class) {
			if(singletonImages!=null)
				return singletonImages;
			// The constructor preloads a fixed set of glyphs into the static caches before the
			// instance is published.
			singletonImages = new MDImages();
			return singletonImages;
		}
	}
	
	/**
	 * Any non-BufferedImage input is drawn once into a new ARGB buffer of its reported size. That
	 * size must already be known, because a -1 width or height makes the BufferedImage constructor
	 * throw. For a BaseMultiResolutionImage, the reported size is that of its base variant.
	 */
	public static BufferedImage toBufferedImage(Image img) {
		if (img instanceof BufferedImage)
			return (BufferedImage) img;
		BufferedImage bimage = new BufferedImage(img.getWidth(null),img.getHeight(null), BufferedImage.TYPE_INT_ARGB);
		Graphics2D bGr = bimage.createGraphics();
		bGr.drawImage(img, 0, 0, null);
		bGr.dispose();
		return bimage;
	}

	/**
	 * Combines the path and tint for the account's type and goes through the tinted cache. If the
	 * account's type is null, the path lookup yields null, and getIconWithColor then returns null
	 * rather than the default icon.
	 */
	public Icon getIconForAccount(Account acct) {
		if(acct==null)
			return DEFAULT_ICON;
		return getIconWithColor(getIconPathForAccountType(acct.getAccountType()),getIconTintForAccountType(acct.getAccountType()));
	}
	
	/**
	 * Only ROOT, INCOME and EXPENSE get their own tints; every other type, including null and any
	 * unlisted type, gets accountIconTint. MDColors' singleton is read on each call.
	 */
	public java.awt.Color getIconTintForAccountType(Account.AccountType at) {
		if(at==null)
			return MDColors.getSingleton().accountIconTint;
		switch (at) {
		case ROOT: 
			return MDColors.getSingleton().homeIconTint;
		case INCOME: 
			return MDColors.getSingleton().incomeIconTint;
		case EXPENSE: 
			return MDColors.getSingleton().expenseIconTint;
		case CREDIT_CARD: 
		case BANK: 
		case INVESTMENT: 
		case ASSET: 
		case LIABILITY: 
		case LOAN: 
			return MDColors.getSingleton().accountIconTint;
		default:
			return MDColors.getSingleton().accountIconTint;
		}
	}
	
	/**
	 * Returns untinted icons. Unlike getIconPathForAccountType, this method has no INCOME or
	 * EXPENSE case, so those types fall through to ACCT_DEFAULT_ICON here; a null type prints a
	 * message and returns null.
	 */
	public Icon getIconForAccountType(Account.AccountType acctType) {
		if(acctType==null) {
			System.err.println("account type is null");
			return null;
		}
		switch (acctType) {
		case ROOT: 
			return getIcon(MDImages.HOME_ICON);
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
	 * Maps a cleared status to its glyph through the static cache; any status other than CLEARED
	 * or RECONCILING shows the uncleared glyph, and null gives the placeholder.
	 */
	public Image getStatusImage(AbstractTxn.ClearedStatus status) {
		if(status==null) {
			return DEFAULT_IMAGE;
		}
		switch(status) {
		case CLEARED:
			return MDImages.getImage(TXN_STAT_CLEARED);
		case RECONCILING:
			return MDImages.getImage(TXN_STAT_RECONCILING);
		default:
			return MDImages.getImage(TXN_STAT_UNCLEARED);
		}
	}
	
	/**
	 * Static path table used by getIconForAccount. INCOME and EXPENSE get their own glyphs,
	 * SECURITY shares the investment glyph, and unlisted types fall through to ACCT_DEFAULT_ICON.
	 */
	public static String getIconPathForAccountType(Account.AccountType acctType) {
		if(acctType==null) {
			System.err.println("account type is null");
			return null;
		}
		switch (acctType) {
		case ROOT: 
			return HOME_ICON;
		case INCOME: 
			return ACCT_INCOME_ICON;
		case EXPENSE: 
			return ACCT_EXPENSE_ICON;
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
	 * Obtain the preview image for the given file at the given size
	 * @param previewFile the file to preview
	 * @param size the size of the preview
	 * @return the preview image, or a dummy image if the preview could not be generated
	 */
	public Image getPreviewForFile(File previewFile,Dimension size) {
		// Catching Throwable covers a null file, a null media type and any failure inside the
		// generator; each yields the placeholder instead of propagating.
		try {
			MediaType mt = TxnUtil.mediaTypeForFilename(previewFile.getName());
			PreviewGenerator previewGenerator = generatorForMediaType(mt);
			return previewGenerator.generate(previewFile,size);
		} catch(Throwable t) {
			return DEFAULT_IMAGE;
		}
	}
	
	/**
	 * The image check comes first, so a type that reports both image and document gets the image
	 * generator. A new generator is built on each call, and none is cached.
	 */
	private PreviewGenerator generatorForMediaType(MediaType mt) {
		if(mt.isImage()) {
			return new ImagePreviewGenerator();
		}
		if(mt.isDocument()) {
			return new DocumentPreviewGenerator();
		}
		return new VoidPreviewGenerator();
	}

}
