/*
 * Shows a content component as a floating panel anchored to a rectangle of another component,
 * hosted in one of three ways: a heavyweight Window, a JPopupMenu or an undecorated modeless
 * JDialog. showFromComponent builds the host and hooks move, resize, hide and window events on the
 * source so the panel follows it or closes with it. It then places the panel with setPopupLocation
 * and installs a global AWT listener that closes it on Escape, outside presses or window
 * deactivation. Every close path ends in goAwayNow, which removes those listeners, hides the host
 * and runs the goneAway hook; goAway first lets goingAway veto. The setup methods keep at most one
 * of the three host fields non-null.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.AwtUtil;
import com.pelnovia.awt.GridC;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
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
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class Popover {

  private static final double OFFSET_Y = 55.0;
  private static final double OFFSET_X = 40.0;
  
  private PelnoviaGUI mdGUI;
  private JComponent container;
  private Window parent;
  private PopoverAnchorPosition position = PopoverAnchorPosition.ANY;
  private PopoverBorder popoverBorder;

  private boolean allowFocusing = true;
  private boolean allowMoving = false;
  private boolean dontShowAnchor = false;
  
  private PopupMenu popupMenu = null;
  private PopupWindow popupWindow = null;
  private PopupDialog popupDialog = null;
  
  private boolean sticky = false;
  
  /**
   * ANY maps to -1 and never reaches the border, because setPopupLocation replaces it with a
   * concrete side before calling setAnchorPosition.
   */
  public enum PopoverAnchorPosition {
    NORTH(SwingConstants.NORTH), SOUTH(SwingConstants.SOUTH), EAST(SwingConstants.EAST), WEST(SwingConstants.WEST), ANY(-1);
    
	private int swingConstant;
    private PopoverAnchorPosition(final int cons) {
      this.swingConstant = cons;
    }
    
    public int getSwingConstant() {
      return swingConstant;
    }
  }

  /**
   * Returns whichever host currently exists, or null before the first show and after a window host
   * disposes itself.
   */
  public PopupThingy getPopupComponent() {
	if (popupMenu != null) {
	  return popupMenu;
	}
	if (popupWindow != null) {
      return popupWindow;
    }
	if (popupDialog != null) {
	  return popupDialog;
	}
	return null;
  }
	
  public void setAnchorPosition(final PopoverAnchorPosition newAnchorPosition) {
    position = newAnchorPosition;
  }
  
  public void setSticky(final boolean newStickiness) {
    sticky = newStickiness;
  }
  
  /**
   * A null content pane leaves container null, so setContentPane must be called before any show.
   */
  public Popover(final PelnoviaGUI theGUI, final Window parent, final JComponent contentPane) {
	container = contentPane;
	this.parent = parent;
	mdGUI = theGUI;
	
	popoverBorder = new PopoverBorder(mdGUI, 5);
    if (container != null) {
      setContentPane(container);
    }
  }

  /**
   * Wraps the content in a transparent GridBagLayout panel whose single cell has weight 1 and
   * fills both ways, so the content takes the whole area inside the border. The old hosts are
   * dropped so the next show builds a host around the new wrapper.
   */
  public void setContentPane(final JComponent contentPane) {
    JPanel p = new JPanel(new GridBagLayout());
    p.setOpaque(false);
    p.setBackground(MDColors.TRANSPARENT);
    
    p.add(contentPane, GridC.getc(0, 0).wxy(1, 1).fillboth());

    p.setBorder(popoverBorder);
    
    popupWindow = null;
    popupDialog = null;
    popupMenu = null;
    container = p;
  }

  /**
   * False when no host exists yet.
   */
  public boolean isVisible() {
    PopupThingy thingy = getPopupComponent();
    if (thingy == null) {
      return false;
    }
  	
    return thingy.getComponent().isVisible();
  }
  
  
  /**
   * Applies the new setting at once to an existing host; otherwise it is picked up when the next
   * host is shown.
   */
  public void setAllowFocusing(final boolean allowFocusing) {
    this.allowFocusing = allowFocusing;
    PopupThingy thingy = getPopupComponent();
    if (thingy != null) {
      thingy.updateFocusingStatus();
    }
  }
  
  public void setAllowMoving(final boolean allowMoving) {
    this.allowMoving = allowMoving;
  }
  
  public boolean isDontShowAnchor() {
    return dontShowAnchor;
  }

  public void setDontShowAnchor(final boolean dontShowAnchor) {
    this.dontShowAnchor = dontShowAnchor;
  }

  /**
   * the user (or someone, anyway) wants the popover to go away.
   * 
   * @return true if the popover went away, false if it didn't (perhaps it
   * cancelled in goingAway()
   */
  public final boolean goAway() {
	// An exception from the goingAway hook is printed and treated like a veto, so the popover
	// stays up.
	try {
	  if (!goingAway()) {
	    return false;
	  }
	} catch (final Exception e) {
	  e.printStackTrace(System.err);
	  return false;
	} // end catch
	goAwayNow();
	return true;
  } // end goAway
  
  /**
   * called when the Popover is about to go away
   * 
   * @return true if the popover can safely go away, false if goAway should be suppressed
   */
  public boolean goingAway() {
    return true;
  }
  
  public void goneAway() { }
  
  public void isNowVisible() { }
  
  /**
   * Reuses an existing window host. Otherwise it builds a new one, because PopupWindow.dispose
   * clears popupWindow after every close.
   */
  private PopupThingy setupPopupAsWindow() {
    if (popupWindow != null) {
      return popupWindow;
    }
    
    PopupWindow window = new PopupWindow(parent);
    
    window.add(container);
	container.setOpaque(false);
	popupDialog = null;
	popupMenu = null;
	popupWindow = window;
	return window;
  }
  
  private PopupThingy setupPopupAsPopup() {
	if (popupMenu != null) {
	  return popupMenu;
	}

	PopupMenu menu = new PopupMenu();
    menu.add(container, BorderLayout.CENTER);
    container.setOpaque(false);
    popupWindow = null;
    popupDialog = null;
    popupMenu = menu;
    return menu;
  }
  
  private PopupThingy setupPopupAsDialog() {
    if (popupDialog != null) {
      return popupDialog;
    }

    PopupDialog window = new PopupDialog(parent);
    
    window.setContentPane(container);
    popupWindow = null;
    popupMenu = null;
    popupDialog = window;
    return window;
  }
  
  public void showFromComponent(final JComponent comp) {
    showFromComponent(Type.WINDOW, comp, comp.getVisibleRect());
  }

  public void showFromComponent(final Type popoverType, final JComponent comp, final Rectangle subsection) {
    PopupThingy popup = switch(popoverType) {
      case WINDOW -> setupPopupAsWindow();
      case POPUP -> setupPopupAsPopup();
      case DIALOG -> setupPopupAsDialog();
    };

    // Runs before showing so the host's focusability matches allowFocusing.
    popup.updateFocusingStatus();
    
    // Lays out the source first so its bounds are current when the anchor rectangle is read.
    comp.validate();
    comp.doLayout();
    
    // Listens on both the source and its window. A resize only repositions; a move repositions and
    // calls showYourself again, which re-shows a menu host at its new location.
    ComponentAdapter repositionListener = new ComponentAdapter() {
      @Override
      public void componentResized(ComponentEvent e) {
        PopupThingy thingy = getPopupComponent();
        if (thingy == null || !thingy.getComponent().isVisible()) {
          return;
        }
        setPopupLocation(translateRect(comp, subsection));
      };

      @Override
      public void componentMoved(final ComponentEvent e) {
        PopupThingy thingy = getPopupComponent();
        if (thingy == null || !thingy.getComponent().isVisible()) {
          return;
        }
        setPopupLocation(translateRect(comp, subsection));
        // and move it.
        thingy.showYourself();
      }
      // Hiding the source closes the popover.
      @Override
      public void componentHidden(final ComponentEvent e) {
        goAwayNow();
      };
    };
    // Drops listeners from any earlier show first, so repeated shows do not stack listeners on the
    // same source.
    removeSourceListeners();
    comp.addComponentListener(repositionListener);
    listenedComp = comp;
    listenedAdapter = repositionListener;

    Window c = AwtUtil.getWindow(comp);
    if (c != null) {
      c.addComponentListener(repositionListener);
      listenedWindow = c;

      // Closing, iconifying or deactivating the source's window closes the popover.
      c.addWindowListener(listenedWindowAdapter = new WindowAdapter() {
        @Override
        public void windowClosed(WindowEvent e) {
          goAwayNow();
        }

        @Override
        public void windowIconified(WindowEvent e) {
          goAwayNow();
        }

        @Override
        public void windowDeactivated(WindowEvent e) {
          goAwayNow();
        }
      });
    }

    setPopupLocation(translateRect(comp, subsection));

    popup.showYourself();
    
    // The dismisser is installed on a later event-queue turn, so events already waiting in the
    // queue are dispatched before it listens. clearDismisser runs first so at most one global
    // listener is registered.
    SwingUtilities.invokeLater(new Runnable() {
      @Override
      public void run() {
        clearDismisser();
        final PopoverDismisser dismisser = new PopoverDismisser();
        popoverDismisser = dismisser;
        Toolkit.getDefaultToolkit().addAWTEventListener(dismisser, AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.WINDOW_EVENT_MASK);
      }
    });
  }
  
  /**
   * Global listener and source listeners that must be removed on every close;
   * removeSourceListeners and clearDismisser reset them to null.
   */
  private PopoverDismisser popoverDismisser = null;
  
  private JComponent listenedComp = null;
  private Window listenedWindow = null;
  private ComponentAdapter listenedAdapter = null;
  private WindowAdapter listenedWindowAdapter = null;
  
  private void removeSourceListeners() {
    if (listenedComp != null) {
      listenedComp.removeComponentListener(listenedAdapter);
    }
    if (listenedWindow != null) {
      listenedWindow.removeComponentListener(listenedAdapter);
      listenedWindow.removeWindowListener(listenedWindowAdapter);
    }
    listenedComp = null;
    listenedWindow = null;
    listenedAdapter = null;
    listenedWindowAdapter = null;
  }
  
  private synchronized void clearDismisser() {
    PopoverDismisser dismisser = popoverDismisser;
    if (dismisser != null) {
      Toolkit.getDefaultToolkit().removeAWTEventListener(dismisser);
      popoverDismisser = null;
    }
  }
  
  /**
   * Receives key, mouse and window events from the whole application, not only from the popover.
   */
  private class PopoverDismisser implements AWTEventListener {
    public void eventDispatched(final AWTEvent event) {
      switch (event.getID()) {
        case WindowEvent.WINDOW_DEACTIVATED:
        case WindowEvent.WINDOW_STATE_CHANGED:
          goAwayNow();
          break;
          
        case KeyEvent.KEY_PRESSED:
          KeyEvent keyEvent = (KeyEvent)event;
          if (keyEvent.getKeyCode() == KeyEvent.VK_ESCAPE &&
              isVisible()) {
            keyEvent.consume();
            goAwayNow();
          }
          break;
          
        // A press inside the host, or any press while sticky is set, keeps the popover open.
        // isAncestorOf only matches descendants of the host.
        case MouseEvent.MOUSE_PRESSED:
          Object src = event.getSource();
          if (src instanceof Container compSrc) {
		    PopupThingy thingy = getPopupComponent();
            if ((thingy != null && thingy.getComponent().isAncestorOf(compSrc)) || sticky) {
              return;
            }
            goAwayNow();
          }
          break;
        default:
          break;
      }
    }
  }
  
  private interface PopupThingy {
    void showYourself();
    Container getComponent();
    
    void superSetVisible(final boolean vis);
    void setLocation(final Point p);
    
    void updateFocusingStatus();
  }
  
  private Rectangle translateRect(final JComponent comp, final Point translation) {
    Rectangle rect = comp.getBounds();
    Point p = comp.getLocationOnScreen();
    rect.translate(p.x, p.y);
    return rect;
  }

  /**
   * Builds the anchor rectangle in screen coordinates. Example: visible rect (0,0,100,30) and
   * subsection (10,5,20,10) overlap in (10,5,20,10); with the component at screen (300,400) the
   * result is (310,405,20,10).
   */
  private Rectangle translateRect(final JComponent comp, final Rectangle subsection) {
    Rectangle rect = comp.getVisibleRect();
    if (subsection != null) {
      Rectangle overlap = rect.intersection(subsection);
      // An empty overlap falls back to the whole visible rect.
      if (!overlap.isEmpty()) {
        rect = overlap;
      }
    }
    
    Point p = comp.getLocationOnScreen();
    rect.translate(p.x, p.y);
    return rect;
  }
  
  /**
   * Positions and shows an existing host at a screen rectangle without installing any listeners;
   * does nothing visible when no host exists.
   */
  public void showFromRect(final Rectangle rect) {
    setPopupLocation(rect);
    PopupThingy thingy = getPopupComponent();
    if (thingy != null) {
      thingy.getComponent().setVisible(true);
    }
  }
  
  /**
   * Close path shared by goAway and every listener. It hides the host through superSetVisible
   * because the hosts' overridden setVisible(false) would call goAway again.
   */
  protected final void goAwayNow() {
    clearDismisser();
    removeSourceListeners();
    PopupThingy thingy = getPopupComponent();
    if (thingy == null) {
      return;
    }
    
    Container popupComp = thingy.getComponent(); 
    if (popupComp.isVisible()) {
      thingy.superSetVisible(false);
    }
    try {
      goneAway();
    } catch (final Throwable e) {
      e.printStackTrace(System.err);
    } // end catch
    // If the window was already hidden, superSetVisible was skipped above, so this still disposes
    // it. A window hidden above has already nulled popupWindow in dispose.
    if (popupWindow != null) {
      popupWindow.hideImmediately();
    }
  } // end goAwayNow
  
  /**
   * Sizes the host to its preferred size and picks a side of rect to place it on. It then clamps
   * the result into the usable area of the parent's screen and moves the host there.
   */
  private void setPopupLocation(final Rectangle rect) {
    PopupThingy thingy = getPopupComponent();
    if (thingy == null) {
      return;
    }

    Container popoverComponent = thingy.getComponent();
    
    popoverComponent.invalidate();
    
    Dimension prefSize = popoverComponent.getPreferredSize();

    popoverComponent.setSize(prefSize);


    Point p = rect.getLocation();
    Dimension compSz = rect.getSize();
    Toolkit tk = Toolkit.getDefaultToolkit();
    Dimension ssz = tk.getScreenSize();

    Rectangle unusedRect = new Rectangle();
    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();

    // parent must be non-null here; its screen's bounds minus taskbar-style insets give the usable
    // area.
    GraphicsConfiguration config = parent.getGraphicsConfiguration();

    Rectangle usableScreen = config.getBounds();
    Insets  screenInsets = tk.getScreenInsets(config);

    usableScreen.x += screenInsets.left;
    usableScreen.width -= (screenInsets.left + screenInsets.right);
    usableScreen.y += screenInsets.top;
    usableScreen.height -= (screenInsets.top + screenInsets.bottom);

    PopoverAnchorPosition pos = position;

    // m1 to m4 are the space left below, above, left and right of rect once the popover is placed
    // there, measured against the default toolkit's screen size. Below is tried first, then above,
    // then the wider of left and right.
    if (pos == PopoverAnchorPosition.ANY) {
      double m1 = ssz.getHeight() - p.getY() - compSz.getHeight() - prefSize.getHeight();
      double m2 = p.getY() - prefSize.getHeight();
      double m3 = p.getX() - prefSize.getWidth();
      double m4 = ssz.getWidth() - p.getX() - compSz.getWidth() - prefSize.getWidth();

      if (m1 >= 0) { 
        popoverBorder.setAnchorPosition(SwingConstants.NORTH);
        pos = PopoverAnchorPosition.NORTH;
      } else if (m2 >= 0) {
        pos = PopoverAnchorPosition.SOUTH;
      } else if (m3 >= 0 || m4 >= 0) {
        if (m3 >= m4) {
          pos = PopoverAnchorPosition.WEST;
        } else {
          pos = PopoverAnchorPosition.EAST;
        }
      } else {
        // When no side fits, the pick follows a chain starting from m1 with SOUTH and switches
        // only on a strictly larger margin. Example: m1=-10, m2=-30, m3=-5, m4=-50 keeps SOUTH
        // past m2, switches to WEST at m3 and stays WEST.
        double m = m1;
        pos = PopoverAnchorPosition.SOUTH;
        if (m2 > m) {
          m = m2;
          pos = PopoverAnchorPosition.NORTH;
        }
        if (m3 > m) {
          m = m3;
          pos = PopoverAnchorPosition.WEST;
        }
        if (m4 > m) {
          m = m4;
          pos = PopoverAnchorPosition.EAST;
        }
      }
    }

    popoverBorder.setAnchorPosition(pos.getSwingConstant());

    // Measured again after the anchor is set, so the offsets below use the size with that anchor
    // in place.
    popoverComponent.invalidate();
    prefSize = popoverComponent.getPreferredSize();
    popoverComponent.setSize(prefSize);
    
    // NORTH (default) centres the popover under rect, SOUTH centres it above, EAST puts it to the
    // right and WEST to the left. Example: rect (100,200) of size 80x20 with preferred size
    // 200x100 under NORTH gives (100+40-100, 200+20) = (40,220).
    switch (pos) {
      case SOUTH -> p.translate(compSz.width / 2 - prefSize.width / 2, -prefSize.height);
      case EAST -> p.translate(compSz.width, compSz.height / 2 - prefSize.height / 2);
      case WEST -> p.translate(-prefSize.width, compSz.height / 2 - prefSize.height / 2);
      default -> p.translate(compSz.width / 2 - prefSize.width / 2, compSz.height);
    }
    
    // Any clamp to the usable area sets the border anchor to CENTER, since the popover is no
    // longer centred on rect.
    if (p.x < usableScreen.x) {
      p.x = usableScreen.x;
      popoverBorder.setAnchorPosition(SwingConstants.CENTER);
    } else if (p.x + prefSize.width > usableScreen.x + usableScreen.width) {
      p.x = usableScreen.x + usableScreen.width - prefSize.width;
      popoverBorder.setAnchorPosition(SwingConstants.CENTER);
    }

    if (p.y < usableScreen.y) {
      p.y = usableScreen.y;
      popoverBorder.setAnchorPosition(SwingConstants.CENTER);
    } else if (p.y + prefSize.height > usableScreen.y + usableScreen.height) {
      p.y = usableScreen.y + usableScreen.height - prefSize.height;
      popoverBorder.setAnchorPosition(SwingConstants.CENTER);
    }
    
    if (dontShowAnchor) {
      popoverBorder.setAnchorPosition(SwingConstants.CENTER);
    }
    
    thingy.setLocation(p);
  }

  /**
   * Popup-menu host. setLightWeightPopupEnabled(false) makes Swing place it in a heavyweight popup
   * window.
   */
  private class PopupMenu extends JPopupMenu implements PopupThingy {
	private Point loc = null;
	  
    public PopupMenu() {
		System.err.println("setting up popupmenu");
		setLightWeightPopupEnabled(false);
		setBackground(MDColors.TRANSPARENT);
		setOpaque(false);
	}
	
	public void updateFocusingStatus() {
		setFocusable(allowFocusing);
	}
	
	/**
	 * Remembers the point for showYourself whether or not the menu is showing.
	 */
	public void setLocation(final Point p) {
	  if (isVisible()) {
		loc = p;
		super.setLocation(p);
	  } else {
	    loc = p;
	  }
	  super.setLocation(p);
	}
	
    /**
     * Shows with a null invoker, so p is used as screen coordinates, at the size setPopupLocation
     * gave it.
     */
    public void showYourself() {
      Point p = loc;
      if (p == null) {
        p = getLocation();
      }
      final Dimension sz = getSize();
      
      super.setPopupSize(sz);
	  super.show(null, p.x, p.y);
    }
    
    @Override
    public Container getComponent() {
      return this;
    }
    
    /**
     * Hides without going through goAway; used only by goAwayNow.
     */
    public void superSetVisible(final boolean vis) {
      super.setVisible(vis);
    }
    
    /**
     * A visible menu asked to hide goes through goAway so the goingAway and goneAway hooks run.
     * Showing also makes the enclosing heavyweight window transparent.
     */
    public void setVisible(final boolean vis) {
      if (vis) {
        super.setVisible(vis);
        final Window w = SwingUtilities.getWindowAncestor(this);
        if (w != null) {
		  w.setBackground(MDColors.TRANSPARENT);
	    }
      } else if (isVisible()) {
        goAway();
      }
    }
  }
  
  /**
   * Default host: an always-on-top, fully transparent-background Window owned by the parent.
   */
  private class PopupWindow extends Window implements PopupThingy {
	  
	public PopupWindow(final Window parent) {
	  super(parent);
	  
	  setAlwaysOnTop(true);
	  setBackground(new Color(0, 0, 0, 0));

	  // Drags move the window only when allowMoving is set. mouseMoved records the pointer's
	  // screen position, and each drag moves by the change since then. Example: last (500,300),
	  // drag to (510,296) moves the window by (+10,-4).
	  addMouseMotionListener(new MouseMotionListener() {
	    private int mx, my;
	    
	    @Override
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
		@Override
		public void mouseMoved(MouseEvent e) {
		  if (allowMoving) {
			mx = e.getXOnScreen();
			my = e.getYOnScreen();
		  }
		}
	  });
	}
	
	public void updateFocusingStatus() {
	  setFocusable(allowFocusing);
	  setFocusableWindowState(allowFocusing);
	}
	
	/**
	 * Hiding also disposes, which clears popupWindow so the next show creates a fresh window.
	 */
	public void superSetVisible(final boolean vis) {
	  super.setVisible(vis);	
	  if (!vis) {
	      dispose();
	  }
	}
	
	@Override
	public Container getComponent() {
	  return this;
	}
	
	/**
	 * Focus is requested on a later event-queue turn, after the window has been shown and brought
	 * to front, and only when focusing is allowed.
	 */
	public void showYourself() {
	  setVisible(true);
	  toFront();
	  if (allowFocusing) {
	    SwingUtilities.invokeLater(new Runnable() {
		  @Override
		  public void run() {
		    Container container = getComponent();
		    if (container != null) {
	          container.requestFocusInWindow();
		    }
		  }
	    });
	  }
	}
	/**
	 * Showing is skipped when already visible. Hiding a visible window goes through goAway so the
	 * hooks run and can veto.
	 */
	public void setVisible(final boolean vis) {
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
	  dispose();
	}
	
	/**
	 * Clears the owner's reference before disposing, so getPopupComponent stops returning a dead
	 * window.
	 */
	@Override
	public void dispose() {
	  popupWindow = null;
	  super.dispose();
	}
  }
  
  /**
   * Dialog host: undecorated and modeless, so other windows stay usable while it shows.
   */
  public class PopupDialog extends JDialog implements PopupThingy {

	public PopupDialog(final Window parent) {
	  super(parent, Dialog.ModalityType.MODELESS);
	  System.err.println("setting up popup dialog");
	  setUndecorated(true);
	  setBackground(null);
	}
	
	public void updateFocusingStatus() {
	  setFocusable(allowFocusing);
	  setFocusableWindowState(allowFocusing);
	}

    /**
     * As with the other hosts, hiding a visible dialog routes through goAway; superSetVisible is
     * the direct path.
     */
    @Override
    public void setVisible(final boolean vis) {
      if (vis) {
        super.setVisible(vis);
      } else if (isVisible()) {
        goAway();
      }
    }
    public void superSetVisible(final boolean vis) {
      super.setVisible(vis);
    }
    
    public void hideImmediately() {
      if (isVisible()) {
        super.setVisible(false);
      }
    }
    
    public void showYourself() {
      setVisible(true);
    }
    
    @Override
    public Container getComponent() {
      return this;
    }
  }
  
  /**
   * Selects the host built by showFromComponent; the one-argument overload uses WINDOW.
   */
  public enum Type {
	WINDOW,
    POPUP,
    DIALOG
  }

}
