package com.pelnovia.awt;

import com.zaltaria.util.StringUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Static helpers for GridBag layout constraints, image loading, window
 * placement and simple drawing.
 */

public class AwtUtil {

    /// default insets for GridBagConstraints
    public static final int DEFAULT_INSET     = 0;
    /**
     * This constant is not used by the overloads in this class.
     */
    public static final int DEFAULT_X_INSET   = 2;

    public static GridBagConstraints getConstraints(final int x, final int y, final float weightx, 
        final float weighty, final int width, final int height,
        boolean fillx, boolean filly)
    {
        return getConstraints(x, y, weightx, weighty, width, height, fillx, filly, GridBagConstraints.CENTER, DEFAULT_INSET);
    }

    public static GridBagConstraints getConstraints(final int x, final int y, final float weightx, 
        final float weighty, final int width, final int height,
        boolean fillx, boolean filly, int align)
    {
        return getConstraints(x, y, weightx, weighty, width, height, fillx, filly, align, DEFAULT_INSET);
    }

    /**
     * One shared instance is handed out by every getConstraints and getC overload. Each call
     * overwrites the fields set by the previous one. Use it from the event thread only, and pass
     * it to add() before the next call.
     */
    private static GridBagConstraints c = null;

    /** 
     * Get customized grid bag constraints.  Note, the constraints object returned is always the same re-configured
     * instance so be sure to save the GridBagConstraints object between GridBagLayout constraints calls. 
     */
    public static GridBagConstraints getConstraints(final int x, final int y, final float weightx, 
        final float weighty, final int width, final int height,
        boolean fillx, boolean filly, int align, int inset)
    {
        return getConstraints(x, y, weightx, weighty, width, height, fillx, filly, align, inset, inset);
    }

    /** 
     * Get customized grid bag constraints.  Note, the constraints object returned is always the same re-configured
     * instance so be sure to save the GridBagConstraints object between GridBagLayout constraints calls.
     */
    public static GridBagConstraints getConstraints(final int x, final int y, final float weightx, 
        final float weighty, final int width, final int height,
        boolean fillx, boolean filly, int align, int xinset, int yinset)
    {
        // The yinset value becomes the top and bottom insets and xinset becomes the left and
        // right. For example, xinset 2 and yinset 0 give Insets(0, 2, 0, 2).
        return getConstraints(x, y, weightx, weighty, width, height, fillx, filly, align, yinset, xinset, yinset, xinset);
    }

    /** 
     * Get customized grid bag constraints.  Note, the constraints object returned is always the same re-configured
     * instance so be sure to save the GridBagConstraints object between GridBagLayout constraints calls. 
     */
    public static GridBagConstraints getConstraints(final int x, final int y, final float weightx, 
        final float weighty, final int width, final int height,
        boolean fillx, boolean filly, int topInset, int leftInset, int botInset, int rightInset)
    {
        return getConstraints(x, y, weightx, weighty, width, height, fillx, filly, GridBagConstraints.CENTER,
            topInset, leftInset, botInset, rightInset);
    }

    /** 
     * Get customized grid bag constraints.  Note, the constraints object returned is always the same re-configured
     * instance so be sure to save the GridBagConstraints object between GridBagLayout constraints calls. 
     */
    public static GridBagConstraints getConstraints(final int x, final int y, final float weightx, 
        final float weighty, final int width, final int height,
        int topInset, int leftInset, int botInset, int rightInset)
    {
        return getConstraints(x, y, weightx, weighty, width, height, true, true, GridBagConstraints.CENTER,
            topInset, leftInset, botInset, rightInset);
    }

    /** 
     * Get customized grid bag constraints.  Note, the constraints object returned is always the same re-configured
     * instance so be sure to save the GridBagConstraints object between GridBagLayout constraints calls. 
     */
    public static GridBagConstraints getConstraints(final int x, final int y, final float weightx, 
        final float weighty, final int width, final int height,
        boolean fillx, boolean filly, int align, int topInset, int leftInset, int botInset, int rightInset)
    {
        // This creates the shared instance lazily on first use.
        if(c==null) c = new GridBagConstraints();
        
        c.gridx = x;
        c.gridy = y;
        c.weightx = weightx;
        c.weighty = weighty;
        c.gridwidth = width;
        c.gridheight = height;

        c.anchor = align;
        // A new Insets object is made on each call, so the Insets held by earlier constraints are
        // never changed afterwards.
        c.insets = new Insets(topInset, leftInset, botInset, rightInset);
        // Padding is reset because getC with padx and pady may have left non-zero values on the
        // shared instance.
        c.ipadx = 0; c.ipady = 0;

        // The two flags map onto the four fill modes.
        if (fillx && filly)
            c.fill= GridBagConstraints.BOTH;
        else if (fillx)
            c.fill = GridBagConstraints.HORIZONTAL;
        else if (filly)
            c.fill = GridBagConstraints.VERTICAL;
        else 
            c.fill= GridBagConstraints.NONE;
        return c;
    }

    /** 
     * Get customized grid bag constraints.  Note, the constraints object returned is always the same re-configured
     * instance so be sure to save the GridBagConstraints object between GridBagLayout constraints calls. 
     */
    public static GridBagConstraints getC(final int x, final int y, final float weightx, 
        final float weighty, final int width, final int height,
        int padx, int pady, 
        int topInset, int leftInset, int botInset, int rightInset)
    {
    
        if(c==null) c = new GridBagConstraints();

        c.gridx = x;
        c.gridy = y;
        c.weightx = weightx;
        c.weighty = weighty;
        c.gridwidth = width;
        c.gridheight = height;

        c.anchor = GridBagConstraints.CENTER;
        c.insets = new Insets(topInset, leftInset, botInset, rightInset);
        // This overload always fills both ways and is centred.
        c.fill= GridBagConstraints.BOTH;
        c.ipadx = padx; c.ipady = pady;
        return c;
    }

    public static final Insets noInsets = new Insets(0, 0, 0, 0);
    public static final Insets tallInsets = new Insets(2, 0, 2, 0);

    /** 
     * Get customized grid bag constraints.  Note, the constraints object returned is always the same re-configured
     * instance so be sure to save the GridBagConstraints object between GridBagLayout constraints calls. 
     */
    public static GridBagConstraints getC(final int x, final int y, final float weightx, 
        final float weighty, final int width, final int height,
        boolean fillx, boolean filly, int align, Insets insets)
    {
        if(c==null) c = new GridBagConstraints();

        c.gridx = x;
        c.gridy = y;
        c.weightx = weightx;
        c.weighty = weighty;
        c.gridwidth = width;
        c.gridheight = height;

        c.anchor = align;
        // The caller's Insets object is stored by reference, not copied. This overload also leaves
        // ipadx and ipady at whatever the previous call set.
        c.insets = insets;

        if (fillx && filly)
            c.fill= GridBagConstraints.BOTH;
        else if (fillx)
            c.fill = GridBagConstraints.HORIZONTAL;
        else if (filly)
            c.fill = GridBagConstraints.VERTICAL;
        else 
            c.fill= GridBagConstraints.NONE;
        return c;
    }

    /** 
     * Load the specified imageFileName, resolved relative to the given class, and return
     * it as an image without waiting for it to load.  Returns null on any error.
     */

    public static Image loadImage(final Class base, String imageFileName)
    {
        // Any exception is converted to a null return.
        try {
            return loadImage(base, imageFileName, null);
        } catch (Exception e) {
            return null;
        }
    }

	/**
	 * Load an image resource.
	 * 
	 * @param imageFileName The resource to load.
	 * 
	 * @return The image loaded.
	 * 
	 */
	public static Image loadImage(String imageFileName) throws IOException {
        // The path is resolved relative to this class. Failures come back as null and are not
        // thrown as IOException.
        return loadImage(AwtUtil.class, imageFileName);
	}


    /** 
     * Load the specified imageFileName and return it as an image.
     * If comp is not null, this method will automatically wait for the
     * image to be loaded before returning.
     * 
     * Note: The image file path is resolved relative to the given class,
     * e.g. loadImage(getClass(), "resources/pickle.gif", comp).
     * Returns null if the resource is not found.
     */

    public static Image loadImage(final Class base, String imageFileName, Component comp) 
        throws IOException
    {
        URL url = base.getResource(imageFileName);
        if (url != null) {
            Image returnImage = Toolkit.getDefaultToolkit().getImage(url);
            if (comp != null) {
                MediaTracker mt = new MediaTracker(comp);
                mt.addImage(returnImage, 0);
                try {
                    // This waits until the image has loaded. An interruption is logged, and the
                    // possibly incomplete image is still returned.
                    mt.waitForAll ();
                } catch(Exception e) {
                    System.err.println("Image tracker error.");
                }
            }
            return returnImage;
        }
        return null;
    }


    /**
    * Returns the closest Frame ancestor of the component, or its
    * top-most parent if it has no Frame ancestor.
    */

    public final static Component getTopmostParent(Component c) {
        // Stops at the first Frame. Otherwise it climbs to the root of the hierarchy, and returns
        // null only for null input.
        while(c != null){
            if(c instanceof Frame)
                return(c);
            Component newc = c.getParent();
            if(newc == null)
                return(c);
            c = newc;
        }
        return(c);
    }

    /**
    *  Returns the closest Frame parent component found for this component, or null.
    */

    public final static Frame getFrame(Component c) {
        Component oldc = null;
        while (c != null && !(c instanceof Frame)) {
            oldc = c;
            c = c.getParent();
            // This guards against a component that reports itself as its own parent, which would
            // otherwise loop forever.
            if (oldc == c)
                return null;
        }
        return (Frame) c;
    }

    /**
    *  Returns the closest Frame or JDialog parent component found for this component,
    *  or its top-most parent if there is none.
    */

    public static Component getClosestFrameOrDialogAncestor(Component c) {
        while(c != null){
            if ((c instanceof Frame) || (c instanceof JDialog))
                return(c);
            Component newc = c.getParent();
            if(newc == null)
                return(c);
            c = newc;
        }
        // This is reached only when the input is null.
        return null;
    }

    /**
    *  Returns the closest JFrame parent component found for this component, or null.
    */

    public final static JFrame getJFrame(Component c) {
        Component oldc = null;
        while (c != null && !(c instanceof JFrame)) {
            oldc = c;
            c = c.getParent();
            if (oldc == c)
                return null;
        }
        return (JFrame) c;
    }

    /**
    *  Returns the closest Window ancestor of this component, or null if
    *  the component is null or not inside a Window.
    */

    public final static Window getWindow(Component c) {
        if(c == null)
            return null;
        return SwingUtilities.getWindowAncestor(c);
    }

    // codes used with setWindowPosition, centerWindow

    public static final int WINDOW_BOTTOM_RIGHT = 0;
    public static final int WINDOW_BOTTOM_LEFT = 1;
    public static final int WINDOW_TOP_LEFT = 2;
    public static final int WINDOW_TOP_RIGHT = 3;
    public static final int WINDOW_CENTER = 4;

    // Methods for setting up windows

    /** 
    * Center the window relative to the screen.
    */

    public final static void centerWindow(Window win) {
        setWindowPosition(win, WINDOW_CENTER);
    }

    public final static void setWindowPosition(Window win, int position) {
        Toolkit tk = Toolkit.getDefaultToolkit();
        // This fallback avoids dereferencing a missing toolkit.
        if (tk == null) {
            win.setLocation(20, 20);
            return;
        }
        Dimension ssz = tk.getScreenSize();
        Dimension sz = win.getSize();
        // shrink windows that are larger than the screen

        boolean resized = false;

        // A 30 px margin is kept, so a window wider or taller than the screen minus 30 is shrunk.
        // On a 1920x1080 screen the largest allowed window is 1890x1050.
        if (sz.width > ssz.width-30) {
            resized = true;
            sz.width = ssz.width-30;
        }
        if (sz.height > ssz.height-30) {
            resized = true;
            sz.height = ssz.height-30;
        }
        if (resized)
            win.setSize(sz);
       
        switch (position) {
        case WINDOW_BOTTOM_RIGHT:
            win.setLocation(Math.max(0, ssz.width - sz.width), Math.max(0, ssz.height - sz.height));
            break;

        case WINDOW_BOTTOM_LEFT:
            win.setLocation(0, Math.max(ssz.height - sz.height, 0));
            break;

        case WINDOW_TOP_LEFT:
            win.setLocation(0, 0);
            break;

        case WINDOW_TOP_RIGHT:
            win.setLocation(Math.max(0, ssz.width - sz.width), 0);
            break;

        case WINDOW_CENTER:
        // Unknown position codes fall back to centring.
        default:

            int x, y;
            // The 30 px back-off is used only if the centred window would overflow, which the
            // shrink above normally prevents.
            x = Math.max(0, ssz.width/2 - sz.width/2);
            if (x + sz.width > ssz.width)
                x = Math.max(0, ssz.width - sz.width - 30);
            
            y = Math.max(0, ssz.height/2 - sz.height/2);
            if (y + sz.height > ssz.height)
                y = Math.max(0, ssz.height - sz.height - 30);

            win.setLocation(x, y);
            break;
        }
    }

    /** 
    * Position this window child in a centered location relative to the 
    * specified parent component.
    */

    public final static void setWindowPosition(Window child, Component parent) {
    
        // The child is centred on the parent's window when there is one, otherwise on the
        // component itself.
        Component parentComp = getWindow(parent);
        if (parentComp == null)
            parentComp = parent;

        try {
            Point pLoc;
            Dimension pSz;
        
            if (parentComp == null) {
                pLoc = new Point(0,0);
                pSz = Toolkit.getDefaultToolkit().getScreenSize();
            }
            else {
                // A hidden parent has no reliable screen position, and getLocationOnScreen throws
                // for components not showing, so the window is centred on the screen instead.
                if (!parentComp.isVisible()) {
                    setWindowPosition(child, WINDOW_CENTER);
                    return;
                }
                pLoc = parentComp.getLocationOnScreen();
                pSz = parentComp.getSize();
            }
            Dimension cSz = child.getSize();
            // The top edge is kept at least 20 px down, so the title bar stays reachable.
            child.setLocation(Math.max(0, pLoc.x+pSz.width/2-cSz.width/2), Math.max(20, pLoc.y+pSz.height/2-cSz.height/2));
        }
        catch (Exception e) {
            e.printStackTrace(System.err);
            setWindowPosition(child, WINDOW_CENTER);
        }
    }

    /** 
     * Size the child window using its preferred size.
     */

    public final static void setupWindow(Window child) {
        child.pack();
        Dimension sz = child.getPreferredSize();
        setupWindow(child, sz.width, sz.height);
    }

    /** 
     * Size the child window using its preferred size and place it at the given position code.
     */

    public final static void setupWindow(Window child, int position) {
        setupWindow(child);
        setWindowPosition(child, position);
    }

    /** 
     * Size the child window using its preferred size and center it on the parent,
     * or on the screen if there is no parent.
     */

    public final static void setupWindow(Window child, Component parent) {
        setupWindow(child);
        if (parent != null) {
            setWindowPosition(child, parent);
        }
        else
            setWindowPosition(child, WINDOW_CENTER);
    }


    /** 
     * Size the child window to the given size, limited by the screen size and the window's minimum size.
     */

    public final static void setupWindow(Window child, int width, int height) {
        Toolkit tk = Toolkit.getDefaultToolkit();
        Dimension sz = tk.getScreenSize();
        
        // defend against tiny or zero reported screen sizes
        sz.width = Math.max(640, sz.width);
        // The 20 px taken from the height leaves room for desktop bars. The minimums stop a tiny
        // reported screen from producing an unusable window.
        sz.height = Math.max(480, sz.height-20);
        
        child.pack();
        
        // Sizes of 5 or less mean "use the preferred size", with a floor of 250 px on each side.
        if(width <= 5 || height <= 5)  {
        	Dimension tmpSz = child.getPreferredSize();
        	width = Math.max(250, tmpSz.width);
        	height = Math.max(250, tmpSz.height);
        }
        
        final Dimension minSize = child.getMinimumSize();
        	
        final Dimension winSize = new Dimension(Math.min(sz.width, width), Math.min(sz.height, height));
        // The minimum size takes priority over the screen limit, so a window can still end up
        // larger than the screen.
        winSize.width = Math.max(winSize.width, minSize.width);
        winSize.height = Math.max(winSize.height, minSize.height);
        child.setSize(winSize);
        child.setMinimumSize(minSize);
    }

    /** 
     * Size the child window and place it at the given position code.
     */

    public final static void setupWindow(Window child, int width, int height, int position) {
        setupWindow(child, width, height);
        setWindowPosition(child, position);
    }

    /** 
     * Size the child window and place it at (x, y) if both are non-zero, otherwise
     * center it on the parent, or on the screen if there is no parent.
     */

    public final static void setupWindow(Window child, int width, int height, int x, int y, Component parent) {
        // A zero in either coordinate means "no position given", even if the other coordinate is
        // non-zero.
        if (x != 0 && y != 0) 
            setupWindow(child, width, height, x, y);
        else if (parent != null) 
            setupWindow(child, width, height, parent);
        else
            setupWindow(child, width, height, WINDOW_CENTER);
    }


    /* Size the child window and place it at the given screen location.
     */
    
    public final static void setupWindow(Window child, int width, int height, int x, int y) {
        setupWindow(child, width, height);
        child.setLocation(x, y);
    }

    /* Size the child window and center it relative to the given parent component.
     */

    public final static void setupWindow(Window child, int width, int height, Component parent) {
        setupWindow(child, width, height);
        setWindowPosition(child, parent);
    }

    /**
     * Dump sizing information about this component and its children to the given stream.
     */

    public static void dumpSizingInformation(PrintStream out, String prefix, Component c, int depthLimit) {
        if (c == null)
            return;

        if (prefix == null) {
            prefix = "";
        }

        Dimension min = c.getMinimumSize();
        Dimension prefSz = c.getPreferredSize();
        out.println(prefix + c.getClass().getSimpleName() + ":" + c.getName() + ":min=(" + min.width + "," + min.height + ");:pref=(" +  prefSz.width + "," + prefSz.height + ");");

        if (depthLimit <= 0)
            return;

        if (c instanceof Container) {

            // Decrementing once per level limits the recursion. A depthLimit of 0 prints only this
            // component.
            depthLimit--;
            final Container container = (Container) c;
            for (final Component subcomp : container.getComponents())
                dumpSizingInformation(out, prefix + "  ", subcomp, depthLimit);
        }
    }

    /**
     * Apply the desktop font rendering hints if available, otherwise turn on
     * text anti-aliasing.
     */

    public static void enableAntiAliasing(final Graphics g)
    {
        try {
            if (g instanceof Graphics2D) {
                final Graphics2D g2 = (Graphics2D) g;
                Toolkit tk = Toolkit.getDefaultToolkit();
                // These are the platform's desktop text hints. The plain anti-alias hint is used
                // where they are absent.
                @SuppressWarnings("unchecked")
                final Map map = (Map) tk.getDesktopProperty("awt.font.desktophints");

                if (map != null)
                    g2.addRenderingHints(map);
                else  {
                        g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                    }
            }
        }
        catch (final NoSuchMethodError err) {
            System.err.println("error invoking rendering hint: " + err);
        }
    }

    /** Draw a hash pattern over the given rectangle. */
    public static void drawHashOverArea(final Graphics2D g, final int x, final int y, int width, int height)
    {
        final int slashW = 2;
        // Each slash is a parallelogram 2 px wide that leans right by two thirds of the height.
        // For example, a height of 30 gives a 20 px lean.
        final int slashShift = height * 2 / 3;

        final int[] xpoints = {x, x + slashW, x + slashShift + slashW, x + slashShift, x};
        final int[] ypoints = {y, y,          y + height,              y + height,     y + 0};

        final Shape prevClip = g.getClip();
        g.clipRect(x, y, width, height);

        // Slashes are spaced 5 px apart. The cast truncates each step, which is exact only because
        // 2 * 2.5 is whole.
        final double slashIncrement = slashW * 2.5;
        // The first slash starts a full height to the left, so slashes that cross the left edge
        // still appear inside the clip.
        for (int i = 0; i < xpoints.length; i++)
        xpoints[i] -= height;

        while (xpoints[0] <= x + width) {
            g.fillPolygon(xpoints, ypoints, 4);
            for (int i = 0; i < xpoints.length; i++)
                xpoints[i] = (int) (xpoints[i] + slashIncrement);
        }
        // The earlier clip is restored because clipRect only narrows the clip that was already
        // set.
        g.setClip(prevClip);
    }

    /**
     * Get a color object for the input hex string.
     * @param colorString a color spec starting with "#" or "0x"
     * @return the color, or null if the string is blank or invalid
     */
    public static Color colorFromHexString(String colorString) {
        if(StringUtils.isBlank(colorString))
            return null;
        if(colorString.startsWith("#"))
            colorString = "0x"+colorString.substring(1);
        if(colorString.startsWith("0x")) {
            try {
                return Color.decode(colorString.trim());
            }
            catch(NumberFormatException nfe) {
                System.err.println("Invalid color specification: '"+colorString+"': "+nfe);
            }
        }
        return null;
    }

    /**
     * Get the hex string for the given color
     * @param c the color
     * @return the hex string color spec
     */
    public static String hexStringForColor(Color c) {
        if (c == null) {
            return "";
        }
        // The output has no "#" or "0x" prefix and drops alpha, so colorFromHexString will not
        // read it back directly.
        return String.format("%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
    }

    /**
     * True if the mouse event should open a context menu. Listeners check it on both press and
     * release, since platforms raise the trigger on one or the other.
     */
    public static boolean isPopupTrigger(MouseEvent e) {
        return e.isPopupTrigger();
    }

    /** True for the second click of a left-button double click. */
    public static boolean isDoubleClick(MouseEvent e) {
        return e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e);
    }

    /** True if the event extends a selection as a range (shift held), rather than replacing it. */
    public static boolean isSelectionExtensionEvent(InputEvent e) {
        return e.isShiftDown();
    }
}
