/*
 * Static helpers for Swing layouts and windows: adding labelled fields to a container, finding the
 * root pane above a component, and fading windows in and out. The fades drive a Swing timer that
 * steps opacity by 0.25 per tick. setOpacity and getOpacity reach Window opacity by reflection and
 * ignore any failure, so where opacity can't be changed the fades just show or hide the window.
 */
package com.pelnovia.awt;

import com.pelnovia.apps.md.view.gui.SecondaryDialog;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Stroke;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Method;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JRootPane;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.Timer;

/**
 * Swing utility methods
 *
 */
public class SwingUtil
{
	/* Hud panel colors and strokes */
	
	public static Color hudBGColor = new Color(0.0F, 0.0F, 0.0F, 0.9F);
	/**
	 * Opaque white border and foreground, drawn over the 90 percent opaque black background above.
	 */
	public static Color hudBorderColor = new Color(1.0F, 1.0F, 1.0F, 1.0F);
	public static Color hudFGColor = new Color(1.0F, 1.0F, 1.0F, 1.0F);
	public static Stroke hudBorderStroke = new BasicStroke(2.0f);
	

	/**
	 * Adds a field, preceded by a label when a resource key is given, to the container
	 */
	public static final void addField(
		int x,
		int y,
		ResourceBundle res,
		Container cont,
		String resKey,
		Component comp)
	{
		// With a key, a right-aligned label reading the bundle string plus ": " goes in column x;
		// res must then be non-null, and a missing key throws MissingResourceException.
		if (resKey != null) {
			cont.add(
				new JLabel(res.getString(resKey) + ": ", SwingConstants.RIGHT),
				AwtUtil.getConstraints(x, y, 0.0F, 0.0F, 1, 1, true,
					true, 2, 2, 2, 0));
		}
		// The component always takes column x + 1 with the extra horizontal weight; one constraint
		// argument differs depending on whether a label was placed before it.
		cont.add(
			comp,
			AwtUtil.getConstraints(
				x + 1,
				y,
				1.0F,
				0.0F,
				1,
				1,
				true,
				true,
				2,
				resKey == null ? 2 : 0, 2, 2));
	}

	/**
	 * Tries to find the rootpane ancestor for the given component.  It
	 * checks for JRootPane, JFrame, JDialog and JWindow ancestors
	 * @param comp the component
	 * @return the root pane
	 */
	public static JRootPane getRootPane(Container comp) {
		if (comp == null) return null;
		// Walks up the parent chain and returns the first root pane found, either a JRootPane
		// itself or the one owned by a frame, dialog or window; returns null when none is an
		// ancestor.
		for (; comp != null; comp = comp.getParent()) {
			if (comp instanceof JRootPane) {
				return (JRootPane) comp;
			} else if (comp instanceof JFrame) {
				return ((JFrame) comp).getRootPane();
			} else if (comp instanceof JDialog) {
				return ((JDialog) comp).getRootPane();
			} else if (comp instanceof JWindow) {
				return ((JWindow) comp).getRootPane();
			}
		}
		return null;
	}
	
	/**
	 * Raises opacity by 0.25 every millis ms on the event thread, so the dialog reaches full
	 * opacity on the fourth tick, about 4 × millis after the call.
	 */
	public static void fadeIn(final SecondaryDialog dialog, int millis) {
		final Timer timer = new Timer(millis, null);
		timer.setRepeats(true);
		timer.addActionListener(new ActionListener() {
			private float opacity = 0.0F;
			public void actionPerformed(ActionEvent e) {
				opacity += 0.25F;
				setOpacity(dialog, Math.min(opacity, 1.0F));
				if (opacity >= 1.0F)
					timer.stop();
			}
		});
		// Opacity is set to zero before setVisible so the dialog does not first appear fully
		// opaque.
		setOpacity(dialog, 0.0F);
		timer.start();
		dialog.setVisible(true);
	}

	/**
	 * Lowers opacity in four 0.25 steps, one per millis ms, then hides the window and stops the
	 * timer on the tick that reaches zero.
	 */
	public static void fadeOut(final Window window, int millis) {
		final Timer timer = new Timer(millis, null);
		timer.setRepeats(true);
		timer.addActionListener(new ActionListener() {
			private float opacity = 1.0F;
			public void actionPerformed(ActionEvent e) {
				opacity -= 0.25F;
				setOpacity(window, Math.max(opacity, 0.0F));
				if (opacity <= 0.0F) {
					timer.stop();
					window.setVisible(false);
				}
			}
		});
		setOpacity(window, 1.0F);
		timer.start();
	}
	
	public static void setOpacity(Window window, float opacity) {
        Class cls = null;
		// Call if setOpacity has been implemented...
        try {
            float currentOpacity = getOpacity(window);
            // getOpacity returns -1 on failure, which never equals an opacity passed in the 0 to 1
            // range, so the setter is still attempted in that case.
            if (currentOpacity != opacity) {
                cls = Class.forName("java.awt.Window");
                Method met = cls.getMethod("setOpacity", new Class[]{float.class});
                met.invoke(window, new Object[]{opacity});
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Returns the window's opacity, or -1 if the reflective call fails.
     */
    public static float getOpacity(Window window) {
        Class cls = null;
        // Call if getOpacity has been implemented
        try {
            cls = Class.forName("java.awt.Window");
            Method met = cls.getMethod("getOpacity", new Class[]{});
            return (Float)met.invoke(window, new Object[]{});

        } catch (Throwable e) {
        }
        return -1.0F;
    }
}
