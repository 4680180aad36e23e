package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.GridC;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Class to create a popover and give it contents.
 *
 * Simple usage: create it with its contents, then call showFromComponent or
 * showFromRect with the component or rectangle to anchor it to, then call
 * goAway to hide it, perhaps in actionPerformed of a JButton.
 *
 * More complex uses include subclassing and overriding methods like
 * goingAway and goneAway.
 */
public class Popover { 
	/** enum to describe which side of the anchor rect to draw the popover on */
	public enum PopoverAnchorPosition {
		/**
		 * Each anchor position carries the SwingConstants value that
		 * PopoverBorder.setAnchorPosition expects, so a side can be passed straight to the border.
		 */
		NORTH (SwingConstants.NORTH), SOUTH (SwingConstants.SOUTH),
		EAST (SwingConstants.EAST), WEST (SwingConstants.WEST),
		/** attempt to automatically position the popover so that it's visible */
		ANY (-1);

		/**
		 * ANY holds -1, which matches none of the border's cases, so the border would draw no
		 * triangle if ANY were ever passed through; setPopupLocation always resolves ANY to a real
		 * side first.
		 */
		private int swingConstant;
		PopoverAnchorPosition (int swingConstant) {
			this.swingConstant = swingConstant;
		}
		public int getSwingConstant() { return swingConstant; }
	}
	/** enum to describe how to show the popover */
	public enum Type {
		/** encase the popover in its own window */
		WINDOW,
		/** put the popover in a popup menu */
		POPUP,
		/** put the popover in a modeless dialog */
		DIALOG
	}
	private static final double OFFSET_Y = 55;
	private static final double OFFSET_X=40;

	private PelnoviaGUI mdGUI;
	private JComponent container;
	private Window parent;
	private PopoverAnchorPosition position = PopoverAnchorPosition.ANY;
	private PopoverBorder popoverBorder;
	private boolean allowFocusing = true;
	private boolean allowMoving = false;
	private boolean dontShowAnchor = false;
	// only one of these is set up at a time
	private PopupMenu popupMenu = null;
	/**
	 * The setupPopupAs* methods null the other two fields whenever they create one, so at most one
	 * of these is non-null and getPopupComponent returns that one.
	 */
	private PopupWindow popupWindow = null;
	private PopupDialog popupDialog = null;

	/** Find the popup component, if there is one.
	 * @return the currently set up PopupThingy, if there is one, or null */
	public PopupThingy getPopupComponent() {
		if (popupMenu!=null) {
			return popupMenu;
		}
		if (popupWindow!=null) {
			return popupWindow;
		}
		if (popupDialog!=null) {
			return popupDialog;
		}
		return null;
	}

	/** select where to position the popover relative to the anchor rect.
	 * By default {@link PopoverAnchorPosition#ANY}, the popover will choose a
	 * position where it fits on the screen, starting with below, then above,
	 * then the side with more room. */
	public void setAnchorPosition(PopoverAnchorPosition newAnchorPosition) {
		position = newAnchorPosition;
	}
	
	/** if true, do not dismiss the popup if clicked outside it. */
	private boolean sticky = false;
	public void setSticky(boolean newStickiness) {
		sticky = newStickiness;
	}

	/**
	 * Create a popover. The content component may be null and set later
	 * with setContentPane.
	 *
	 * Usage:
	 * <pre>
	 *		Popover popover = new Popover(mdGUI, this /* parent window * /,
	 *					      myContentComponent);
	 * </pre>
	 *
	 * @param theGUI a reference to the PelnoviaGUI context
	 * @param parent Either a <code>JFrame</code> or a <code>JDialog</code>,
	 * depending.
	 * @param contentPane The component we want to put into the popover.
	 */
	public Popover(PelnoviaGUI theGUI, Window parent, JComponent contentPane) {
		container = contentPane; // null ok for now
		this.parent = parent;
		mdGUI = theGUI;
		
		// The border starts anchored SOUTH; setPopupLocation resets it each time the popover is
		// placed.
		popoverBorder = new PopoverBorder(mdGUI, SwingConstants.SOUTH);

		if (container!=null) {
			setContentPane(container);
		}
	}
	
	/** 
	 * given a JComponent, frame it and make this the content pane of this
	 * popover
	 * @param contentPane the JComponent we want to put into the popover
	 */
	public void setContentPane(JComponent contentPane) {
		// The content is wrapped in a transparent panel carrying the popover border, so only the
		// bubble and shadow that the border paints are visible.
		JPanel p = new JPanel(new GridBagLayout());
		p.setOpaque(false);
		p.setBackground(MDColors.TRANSPARENT);

		p.add(contentPane, GridC.getc(0, 0).wxy(1,1).fillboth());
		p.setBorder(popoverBorder);
		// A popup that is already set up keeps the old container, because the setupPopupAs*
		// methods return an existing popup without adding the new content.
		container = p;
	}

	/** @return true if the popover is currently visible */
	public boolean isVisible() {
		PopupThingy thingy = getPopupComponent();
		if (thingy==null) {
			return false;
		}
		return thingy.getComponent().isVisible();
	}

	/** default is to allow focusing, set to false to override */
	public void setAllowFocusing(boolean allowFocusing) {
		this.allowFocusing=allowFocusing;
		PopupThingy thingy = getPopupComponent();
		if (thingy!=null) {
			thingy.updateFocusingStatus();
		}
	}
	
	/** default is to not allow moving, set to true to override */
	public void setAllowMoving(boolean allowMoving) {
		this.allowMoving = allowMoving;
	}
	
	/** if you're certain there's no way to confuse the anchor, turn it off */
	public boolean isDontShowAnchor() {
		return dontShowAnchor;
	}
	/** if you're certain there's no way to confuse the anchor, turn it off */
	public void setDontShowAnchor(boolean dontShowAnchor) {
		this.dontShowAnchor = dontShowAnchor;
	}

	/* if goingAway is overridden and returns false, refuse to the user. */
	/**
	 * return true if you want the popover to go away. Default is true.
	 * Override to query the user ("do you really want to quit your app"?) if
	 * necessary.
	 * @return true if the popover can go away.
	 */
	public boolean goingAway() {
		return true;
	}

	/**
	 * goAway() is called to get the popover to go away from the user's
	 * screen. To do that, it calls goingAway. If that returns true, then it
	 * calls goAwayNow to do the hard work, which in turn calls goneAway() to
	 * do any related work after the popover is hidden.
	 * @return true if the popover goes away, false if goingAway refused or
	 * failed.
	 */
	public final boolean goAway() {
		// A goingAway override that throws is treated like a refusal: the trace is printed and the
		// popover stays up.
		try {
			if (!goingAway()) {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace(System.err);
			return false;
		}
		// goAwayNow is reached only after goingAway has returned true.
		goAwayNow();
		return true;
	}

	/**
	 * Subclasses can override this to get control after the popover has
	 * been hidden.
	 */
	public void goneAway() { }

	/** Hook for subclasses; does nothing by default. */
	public void isNowVisible() { }

	private PopupThingy setupPopupAsWindow() {
		// Reusing the existing window keeps the contents and listeners it already has.
		if (popupWindow!=null) {
			return popupWindow; // just return it, it's already set up
		}
		PopupWindow window = new PopupWindow(parent);
		window.setContentPane(container);
		popupDialog = null;
		popupMenu = null;
		popupWindow = window;
		return window;
	}

	private PopupThingy setupPopupAsPopup() {
		if (popupMenu!=null) {
			return popupMenu; // just return it, it's already set up
		}
		PopupMenu menu = new PopupMenu();
		menu.add(container, BorderLayout.CENTER);
		popupWindow = null;
		popupDialog = null;
		popupMenu = menu;
		return menu;
	}

	private PopupThingy setupPopupAsDialog() {
		if (popupDialog!=null) {
			return popupDialog; // just return it, it's already set up
		}
		PopupDialog window = new PopupDialog(parent);
		window.setContentPane(container);
		popupWindow = null;
		popupMenu = null;
		popupDialog = window;
		return window;
	}

	public void showFromComponent(final JComponent comp) {
		// With no type given, this defaults to POPUP and anchors to the component's whole visible
		// area.
		showFromComponent(Type.POPUP, comp, comp.getVisibleRect());
	}

	public void showFromComponent(Type popoverType, final JComponent comp,
				final Rectangle subsection) {
		PopupThingy thingy = null;
		switch (popoverType) {
			case WINDOW:
				thingy = setupPopupAsWindow();
				break;
			case POPUP:
				thingy = setupPopupAsPopup();
				break;
			case DIALOG:
				thingy = setupPopupAsDialog();
				break;
		}
		// we need to keep the focusability status up to date in case the
		// user has changed allowFocusing
		thingy.updateFocusingStatus();

		comp.validate();
		comp.doLayout();
		// A new listener is added on every call and never removed, so each one keeps following the
		// component and calls goAwayNow when the component is hidden.
		comp.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				// Moves and resizes only reposition a popover that is showing, because
				// translateRect calls getLocationOnScreen, which needs the component on screen.
				if (!getPopupComponent().getComponent().isVisible()) {
					return;
				}
				setPopupLocation(translateRect(comp, subsection));
			}
			public void componentMoved(ComponentEvent e) {
				if (!getPopupComponent().getComponent().isVisible()) {
					return;
				}
				setPopupLocation(translateRect(comp, subsection));
			}
			public void componentHidden(ComponentEvent e) {
				goAwayNow();
			}
		});
		setPopupLocation(translateRect(comp, subsection));
		getPopupComponent().showYourself();

		// The dismisser is installed on a later event turn, so events still queued from the click
		// that opened the popover do not close it straight away.
		SwingUtilities.invokeLater(new Runnable(){
			public void run() {
				// arrange to watch for user actions as long as the popup is showing
				clearDismisser();
				PopoverDismisser dismisser = new PopoverDismisser();
				// Only the latest dismisser is kept here, so clearDismisser can remove just that
				// one.
				popoverDismisser = dismisser;
				Toolkit.getDefaultToolkit().addAWTEventListener(
						dismisser, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.WINDOW_EVENT_MASK);
			}
		});
	}
	private PopoverDismisser popoverDismisser = null;
	/**
	 * It is synchronized so two callers cannot both remove the same listener and null the field;
	 * calling it when no dismisser is set does nothing.
	 */
	synchronized private void clearDismisser() {
		PopoverDismisser dismisser = popoverDismisser;
		if (dismisser!=null) {
			Toolkit.getDefaultToolkit().removeAWTEventListener(dismisser);
			popoverDismisser = null;
		}
	}

	private class PopoverDismisser implements AWTEventListener {
		public void eventDispatched(AWTEvent event) {
			if (event instanceof MouseEvent) {
				Object src = event.getSource();
				if (src instanceof JComponent) {
					JComponent compSrc = (JComponent)src;
					PopupThingy thingy = getPopupComponent();
					// A click outside the popover, or any click while no popup is set up, counts
					// as outside. Only a MOUSE_CLICKED event dismisses it, and not while it is
					// sticky.
					if (thingy==null || !thingy.getComponent().isAncestorOf(compSrc)) {
						// the click does not come from the popup. Get rid of the popup.
						MouseEvent m = (MouseEvent)event;
						if (m.getID() == MouseEvent.MOUSE_CLICKED && !sticky) {
							goAwayNow();
						}
					}
				}
			} else if (event instanceof KeyEvent) {
				KeyEvent keyEvent = (KeyEvent)event;
				// Escape is consumed so it is not passed on to the parent window once the popover
				// handles it.
				if (keyEvent.getKeyCode()==KeyEvent.VK_ESCAPE && isVisible()) {
					keyEvent.consume();
					goAwayNow();
				}
			} else if (event instanceof WindowEvent) {
				WindowEvent we = (WindowEvent)event;
				// Losing window activation to a window other than the popover, or a change in
				// window state, such as being minimised, hides the popover. This bypasses
				// goingAway, just as the clicks and Escape above do.
				PopupThingy thingy = getPopupComponent();
				Window opposite = we.getOppositeWindow();
				boolean toPopover = opposite!=null && thingy!=null && opposite==thingy.getComponent();
				if ((we.getID() == WindowEvent.WINDOW_DEACTIVATED && !toPopover) || we.getID() == WindowEvent.WINDOW_STATE_CHANGED) {
					goAwayNow();
				}
			}
		}
	}

	private interface PopupThingy {
		/** make this popup appear the way it wants to */
		void showYourself();
		/** get this thingy's component */
		Container getComponent();
		
		/** call down to super's version of setVisible */
		void superSetVisible(boolean vis);
		/** set the location of this popup. In some cases (menus) you want to save it for later */
		void setLocation(Point p);
		
		/** update this thingy's focusing status */
		void updateFocusingStatus();
	}

	private class PopupMenu
	extends JPopupMenu
	implements PopupThingy
	{
		private Point loc = null;
		public PopupMenu() {
			System.err.println("setting up popupmenu");
			// A heavyweight popup gets its own native window, which the transparent background in
			// setVisible relies on.
			setLightWeightPopupEnabled(false);
			setBackground(MDColors.TRANSPARENT);
			setOpaque(false);
		}
		public void updateFocusingStatus() {
			setFocusable(allowFocusing);
		}
		/** set the location of this popup. In some cases (menus) you want to save it for later */
		public void setLocation(Point p) {
			// While hidden, the point is also saved in loc, because showYourself passes it to
			// show() and show() sets the final position.
			if (isVisible()) {
				super.setLocation(p);
			} else {
				loc = p;
			}
			super.setLocation(p);
		}
		public void showYourself() {
			Point p = loc;
			if (p==null) {
				p = getLocation();
			}
			Dimension sz = getSize();
			super.setPopupSize(sz);
			// A null invoker means p is read as screen coordinates, which is what setPopupLocation
			// computes.
			super.show(null, p.x, p.y);
		}
		/** get this thingy's component */
		public Container getComponent() {
			return this;
		}
		/** call down to super's version of setVisible */
		public void superSetVisible(boolean vis) {
			super.setVisible(vis);
		}
		/** we override setVisible() so that hiding goes through goAway();
		    use superSetVisible to call the superclass version directly. */
		public void setVisible(boolean vis) {
			if (vis) {
				super.setVisible(vis);
				Window w = SwingUtilities.getWindowAncestor(this);
				if (w!=null) {
					w.setBackground(MDColors.TRANSPARENT);
				}
			} else if (isVisible()) {
				goAway();
			}
		}
	}
	private class PopupWindow
	extends JWindow
	implements PopupThingy
	{
		/**
		 * Popups are owned by the parent window, so they stay above it and follow it when it is
		 * minimised.
		 */
		public PopupWindow(Window parent) {
			super(parent);
			try {
				setBackground(MDColors.TRANSPARENT);
			} catch (java.lang.UnsupportedOperationException e) {
				// setting a transparent background on a JWindow can throw;
				// log it and carry on.
				System.err.println("Java threw an unreasonable exception: "+e);
			}
			addMouseMotionListener(new MouseMotionListener() {
				private int mx, my;
				public void mouseMoved(MouseEvent e) {
					// mx and my remember the last pointer position on screen; each drag moves the
					// window by the change since that position and then updates it.
					if (allowMoving) {
						mx = e.getXOnScreen();
						my = e.getYOnScreen();
					}
				}
				public void mouseDragged(MouseEvent e) {
					if (allowMoving) {
						Point p = getLocation();
						p.x += e.getXOnScreen() - mx;
						p.y += e.getYOnScreen() - my;
						mx = e.getXOnScreen();
						my = e.getYOnScreen();
						setLocation(p);
					}
				}
			});
		}
		public void updateFocusingStatus() {
			setFocusable(allowFocusing);
			setFocusableWindowState(allowFocusing);
		}
		/** call down to super's version of setVisible */
		public void superSetVisible(boolean vis) {
			super.setVisible(vis);
		}
		/** get this thingy's component */
		public Container getComponent() {
			return this;
		}
		/** make this popup appear the way it wants to */
		public void showYourself() {
			setVisible(true);
		}
		/**
		 * Showing an already visible window does nothing, so the window is not brought forward
		 * again.
		 */
		public void setVisible(boolean vis) {
			if (vis) {
				if (!isVisible()) {
					super.setVisible(vis);
				}
			} else if (isVisible()) {
				goAway();
			}
		}
		public void hideImmediately() {
			if (isVisible()) {
				super.setVisible(false);
			}
		}
	}

	public class PopupDialog
	extends JDialog
	implements PopupThingy
	{
		public PopupDialog(Window parent) {
			super(parent, ModalityType.MODELESS);
			System.err.println("setting up popup dialog");
			setUndecorated(true);
			setBackground(null);
		}
		public void updateFocusingStatus() {
			setFocusable(allowFocusing);
			setFocusableWindowState(allowFocusing);
		}
		public void setVisible(boolean vis) {
			if (vis) {
				super.setVisible(vis);
			} else if (isVisible()) {
				goAway();
			}
		}
		/** call down to super's version of setVisible */
		public void superSetVisible(boolean vis) {
			super.setVisible(vis);
		}
		public void hideImmediately() {
			if (isVisible()) {
				super.setVisible(false);
			}
		}
		/** make this popup appear the way it wants to */
		public void showYourself() {
			setVisible(true);
		}
		/** get this thingy's component */
		public Container getComponent() {
			return this;
		}
	}

	/**
	 * translate the bounds of a component to screen coordinates.
	 * @param comp e.g. the button your user clicked on, from which the
	 * dialog appears to spring.
	 * @param translation not used
	 * @return translated rect.
	 */
	private Rectangle translateRect(JComponent comp, Point translation) {
		// getBounds is in the parent's coordinates, and the screen location of comp is added to
		// it, so a component not at (0,0) in its parent is shifted twice.
		Rectangle rect = comp.getBounds();
		// locationOnScreen only works when we're displayed. We need to be displayed
		// in order to show a popover!
		Point screenLoc = comp.getLocationOnScreen();
		rect.translate(screenLoc.x, screenLoc.y);
		return rect;
	}

	/** translate the intersection of the component's visible portion and
	 * the given subsection into screen coordinates.
	 * @param comp e.g. the button your user clicked on, from which the
	 * dialog appears to spring.
	 * @param subsection the portion of the component from which to compute
	 * the translated rect.
	 * @return translated rect.
	 */
	private Rectangle translateRect(JComponent comp, Rectangle subsection) {
		Rectangle rect = comp.getVisibleRect();
		// intersect the subsection with the visible portion of the component
		Rectangle intersection = subsection==null ? rect : rect.intersection(subsection);
		if (!intersection.isEmpty()) {
			rect = intersection;
		}
		// locationOnScreen only works when we're displayed. We need to be displayed
		// in order to show a popover!
		Point screenLoc = comp.getLocationOnScreen();
		rect.translate(screenLoc.x, screenLoc.y);
		return rect;
	}

	/**
	 * Show the popover from a given rectangle
	 * @param rect The rectangle from which it is to spring
	 */
	public void showFromRect(Rectangle rect) {
		// Calling this before any showFromComponent sets up a popup menu, as the default
		// showFromComponent does.
		if (getPopupComponent()==null) {
			setupPopupAsPopup();
		}
		getPopupComponent().updateFocusingStatus();
		setPopupLocation(rect);
		getPopupComponent().getComponent().setVisible(true);
		installDismisser();
	}

	private void installDismisser() {
		SwingUtilities.invokeLater(new Runnable(){
			public void run() {
				clearDismisser();
				PopoverDismisser dismisser = new PopoverDismisser();
				popoverDismisser = dismisser;
				Toolkit.getDefaultToolkit().addAWTEventListener(
						dismisser, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.WINDOW_EVENT_MASK);
			}
		});
	}

	/**
	 * The popover will disappear now! Doesn't call any accept methods, so if
	 * you or the user might want to get some data out of the popover, you
	 * need to do that first.
	 */
	protected final void goAwayNow() {
		// The event listener is removed before hiding, so events during teardown cannot call back
		// into goAwayNow.
		clearDismisser();
		PopupThingy thingy = getPopupComponent();
		if (thingy==null) {
			return;
		}
		Container popupComp = thingy.getComponent();
		if (popupComp.isVisible()) {
			// superSetVisible hides the popup without going through the overridden setVisible,
			// which would call goAway again and re-ask goingAway.
			thingy.superSetVisible(false);
		}
		// An exception in a subclass's goneAway is logged and ignored, so the rest of the teardown
		// still runs.
		try {
			goneAway();
		} catch (Throwable e) {
			e.printStackTrace(System.err);
		}
		if (popupWindow!=null) {
			popupWindow.hideImmediately();
		}
	}
	
	/**
	 * Set up the location for the popup given the rectangle (location+size)
	 * of the anchor item.
	 * 
	 * @param rect The rectangle from which it is to spring
	 */
	private void setPopupLocation(Rectangle rect) {
		PopupThingy thingy = getPopupComponent();
		Container popoverComponent = thingy.getComponent();
		// make sure its size is up to date
		popoverComponent.invalidate();
		Dimension prefSize = popoverComponent.getPreferredSize();
		popoverComponent.setSize(prefSize);

		Point p = rect.getLocation();
		Dimension compSz = rect.getSize();
		Toolkit tk = Toolkit.getDefaultToolkit();
		Dimension ssz = tk.getScreenSize();

		Rectangle usableScreen = new Rectangle(0, 0, 0, 0);
		GraphicsEnvironment environ = GraphicsEnvironment.getLocalGraphicsEnvironment();
		
		GraphicsConfiguration config = parent.getGraphicsConfiguration();

		usableScreen = config.getBounds();
		Insets screenInsets = tk.getScreenInsets(config);

		usableScreen.x += screenInsets.left;
		usableScreen.width -= screenInsets.left + screenInsets.right;
		usableScreen.y += screenInsets.top;
		usableScreen.height -= screenInsets.top + screenInsets.bottom;
		
		PopoverAnchorPosition pos = position;
		if (pos==PopoverAnchorPosition.ANY) {
			// figure out which position fits best for the special case
			double bottomMargin = ssz.getHeight() - p.getY() - compSz.getHeight() - prefSize.getHeight();
			double topMargin    = p.getY() - prefSize.getHeight();
			double westMargin   = p.getX() - prefSize.getWidth();
			double eastMargin   = ssz.getWidth() - p.getX() - compSz.getWidth() - prefSize.getWidth();
			if (bottomMargin >= 0) {
				// This call is overridden at the next setAnchorPosition below, which uses pos.
				popoverBorder.setAnchorPosition(SwingConstants.NORTH);
				pos = PopoverAnchorPosition.NORTH;
			} else if (topMargin >= 0) {
				pos = PopoverAnchorPosition.SOUTH;
			} else if (westMargin >= 0 || eastMargin >= 0) {
				if (westMargin >= eastMargin) {
					pos = PopoverAnchorPosition.WEST;
				} else {
					pos = PopoverAnchorPosition.EAST;
				}
			} else {
				// When no side fits, the side with the largest margin is chosen, even though that
				// margin is negative.
				double maxMargin = bottomMargin;
				pos = PopoverAnchorPosition.SOUTH;
				if (topMargin > maxMargin) {
					maxMargin = topMargin;
					pos = PopoverAnchorPosition.NORTH;
				}
				if (westMargin > maxMargin) {
					maxMargin = westMargin;
					pos = PopoverAnchorPosition.WEST;
				}
				if (eastMargin > maxMargin) {
					maxMargin = eastMargin;
					pos = PopoverAnchorPosition.EAST;
				}
			}
		}
		// The side changes the border insets, and therefore the preferred size, so the size is
		// measured again after this.
		popoverBorder.setAnchorPosition(pos.getSwingConstant());

		// we need to make sure the popup frames its anchor correctly, so for
		// now let's just make it the right size for its content plus the
		// border.
		// invalidate it so its width isn't fixed
		popoverComponent.invalidate();
		prefSize = popoverComponent.getPreferredSize();
		popoverComponent.setSize(prefSize);

		switch (pos) {
		    case EAST:
			// EAST and WEST centre the popover vertically on the anchor, and NORTH and SOUTH
			// centre it horizontally. The pointer side is named after the border, so SOUTH places
			// the bubble above the anchor.
			p.translate(compSz.width, compSz.height/2 - prefSize.height/2);
			break;
		    case WEST:
			p.translate(-prefSize.width, compSz.height/2 - prefSize.height/2);
			break;
		    case SOUTH:
			p.translate(compSz.width/2 - prefSize.width/2, -prefSize.height);
			break;
		    default:
			p.translate(compSz.width/2 - prefSize.width/2, compSz.height);
			break;
		}

		// Clamping into the usable screen area means the triangle would no longer point at the
		// anchor, so the border drops it by using CENTER.
		if (p.x < usableScreen.x) {
			p.x = usableScreen.x;
			popoverBorder.setAnchorPosition(SwingConstants.CENTER);
		} else if (p.x + prefSize.width > usableScreen.x+usableScreen.width) {
			p.x = (usableScreen.x+usableScreen.width-prefSize.width);
			popoverBorder.setAnchorPosition(SwingConstants.CENTER);
		}
		if (p.y < usableScreen.y) {
			p.y = usableScreen.y;
			popoverBorder.setAnchorPosition(SwingConstants.CENTER);
		} else if (p.y + prefSize.height > usableScreen.y+usableScreen.height) {
			p.y = (usableScreen.y+usableScreen.height-prefSize.height);
			popoverBorder.setAnchorPosition(SwingConstants.CENTER);
		}
		// shouldn't set this until the last minute
		if (dontShowAnchor) {
			popoverBorder.setAnchorPosition(SwingConstants.CENTER);
		}
		
		thingy.setLocation(p);
	}


}
