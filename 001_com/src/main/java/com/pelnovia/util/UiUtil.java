/*
 * Static Swing and AWT helpers: layout gap constants, a text antialiasing hint chosen per platform
 * once at class load, and running work on the event dispatch thread with or without waiting.
 * Others clamp a point so a rectangle of a given size stays on the default screen, build label
 * text ending in the colon resource, and find a component's nearest opaque ancestor. No state is
 * kept beyond the static fields.
 */
package com.pelnovia.util;

import com.pelnovia.apps.md.view.resources.MDResourceProvider;
import com.pelnovia.apps.md.view.resources.Resources;

import java.awt.Component;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

public class UiUtil {
	public static final int HGAP = 8;
	public static final int VGAP = 4;
	public static final int DLG_HGAP = 10;
	public static final int DLG_VGAP = 8;

	
	public static final String LABEL_COLON = "labelColon";
	/**
	 * Public and non-final. After the static block it holds LCD HRGB on Windows and the plain
	 * antialias-on value elsewhere.
	 */
	public static Object TEXT_ANTIALIAS_HINT = RenderingHints.VALUE_TEXT_ANTIALIAS_ON;


	static {
		if (Platform.isWindows()) {
			// Any Throwable here is swallowed, leaving the default hint in place.
			try {
				TEXT_ANTIALIAS_HINT = RenderingHints.VALUE_TEXT_ANTIALIAS_LCD_HRGB;
				System.err.println("set antialiasing to HRGB");
			} catch (Throwable e) {
			}
		}

	}

	/**
	 * Calls {@link SwingUtilities#invokeLater(Runnable)} if not already on
	 * {@link java.awt.EventQueue} thread. Returns immediately. 
	 */
	public static void runOnUIThread(Runnable runnable) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(runnable);
		} else {
			// When already on the event thread, the runnable runs at once and synchronously, so
			// callers can't rely on it being deferred.
			runnable.run();
		}
	}

	/**
	 * Calls {@link SwingUtilities#invokeAndWait(Runnable)} if not already on
	 * {@link java.awt.EventQueue} thread. Blocks until runnable is called.
	 */
	public static void runOnUIThreadSync(Runnable runnable) {
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			try {
				// Checked failures become an unchecked RuntimeException; an exception thrown by
				// the runnable arrives wrapped in the InvocationTargetException inside it.
				SwingUtilities.invokeAndWait(runnable);
			} catch (InterruptedException | InvocationTargetException e) {
				throw new RuntimeException(e);
			}
		}
	}


	public static Point moveOnScreen(Point point, Rectangle rectangle) {
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice device = ge.getDefaultScreenDevice();
		GraphicsConfiguration gc = device.getDefaultConfiguration();
		Rectangle screenSize = gc.getBounds();
		Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
		
		// x is capped at screen width minus right inset minus rectangle width, then raised to at
		// least 0; y is handled the same way with height and bottom inset. E.g. with width 1920,
		// no inset and a rectangle 400 wide, x 1700 becomes 1520. Only the default screen is used,
		// and the given point is changed in place.
		int x = point.x;
		if (x+rectangle.width > screenSize.width-insets.right)
			x =  screenSize.width-insets.right-rectangle.width;
		if (x < 0)
			x = 0;
		int y = point.y;
		if (y+rectangle.height > screenSize.height-insets.bottom)
			y = screenSize.height-insets.bottom-rectangle.height;
		if (y < 0)
			y = 0;
		point.setLocation(x,y);
		return point;
	}
	

	public static String getLabelText(Resources resources, String resourceKey) {
		return UiUtil.addLabelSuffix(resources, resources.getString(resourceKey));		
	}

	public static String getLabelText(MDResourceProvider resources, String resourceKey) {
		return UiUtil.addLabelSuffix(resources.getResources(), resources.getStr(resourceKey));		
	}

    /**
     * <p>Adds the colon label suffix from the resources, unless the value already ends
     * with a colon, followed by a space.</p>
     * @param resources
     * @param value
     * @return value plus suffix
     *
     * @see MDResourceProvider
     */
    public static String addLabelSuffix(MDResourceProvider resources, String value) {
		// An empty value gets no colon but still the trailing space, giving " ". "Name" gets the
		// colon resource plus a space, and "Total:" gets just a space.
		StringBuffer result = new StringBuffer(value);
		if (result.length() > 0 && result.charAt(result.length()-1) != ':') {
			result.append(resources.getResources().getString(LABEL_COLON));
		}
		result.append(' ');
		return result.toString();
	}

	public static String addLabelSuffix(Resources resources, String value) {
		// Unlike the MDResourceProvider overload, this one adds no trailing space.
		StringBuffer result = new StringBuffer(value);
		if (result.length() > 0 && result.charAt(result.length()-1) != ':') {
			result.append(resources.strings().labelColon);
		}
		return result.toString();
	}


	public static Component getNearestOpaqueAncestor(Component component) {
		if (component == null) {
			return null;
		}
		Component parent;
		while (true) {
			// The search starts at the parent, so the component itself is never returned even when
			// it is opaque. Reaching the top without finding an opaque parent gives null.
			parent = component.getParent(); 
			if (parent == null) {
				return null;
			}
			if (parent.isOpaque()) {
				return parent;
			}
			component = parent;
		}
	}
}
