/*
 * Shared look-and-feel helpers: one set of border and flat button UI instances, tree walks that
 * set borders and opacity, popup placement, and factories for styled buttons and search fields.
 * Everything is static. updateLAFItems must run before the home page borders exist, and it
 * recolours the four shared filter bar UIs. Because those UI objects are shared, a recolour
 * reaches every button that applyFilterBarProperties or applyButtonBarProperties has given them.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.FlexLineBorder;
import com.pelnovia.util.Platform;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JRootPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

/** Shared look-and-feel borders, button UIs and component helpers */
public abstract class PelnoviaLAF {

	public static final Border lineBorder = new FlexLineBorder();
	public static final Border emptyBorder = new EmptyBorder(6,6,6,6);
	public static final Border zeroBorder = new EmptyBorder(0,0,0,0);
	/**
	 * Null until updateLAFItems first runs, which creates both home page borders.
	 */
	public static HomePageBorder homePageBorder;
	public static HomePageBorder homePageInsetBorder;
	public static final OvalBorder ovalBorder = new OvalBorder();

	/**
	 * One shared instance for each FlatButtonType; applyFilterBarProperties chooses among them by
	 * button position.
	 */
	public static final FlatButtonUI filterBarButtonUIBoth = new FlatButtonUI(FlatButtonUI.FlatButtonType.BOTH);
	public static final FlatButtonUI filterBarButtonUILeft = new FlatButtonUI(FlatButtonUI.FlatButtonType.LEFT);
	public static final FlatButtonUI filterBarButtonUIRight = new FlatButtonUI(FlatButtonUI.FlatButtonType.RIGHT);
	public static final FlatButtonUI filterBarButtonUIMiddle = new FlatButtonUI(FlatButtonUI.FlatButtonType.MIDDLE);

	

	public static void installUIRecursive(JComponent comp) {
		installUIRecursive(comp, false);
	}

	/**
	 * The outermost panel stays opaque and nested panels become transparent, so only the top panel
	 * paints a background. The walk goes only into JPanels, in reverse child order. Text fields
	 * and areas get the line border, while buttons, check boxes and combo boxes are made
	 * transparent.
	 */
	private static void installUIRecursive(JComponent comp, boolean isSubComp) {
		if (comp instanceof JPanel) {
			JPanel p = (JPanel)comp;
			p.setOpaque(!isSubComp);
			for (int i=comp.getComponentCount()-1; i>=0; i--) {
				Component subComp = comp.getComponent(i);
				if (subComp instanceof JComponent) {
					installUIRecursive((JComponent)subComp, true);
				}
			}
		} else if (comp instanceof JTextField) {
			setComponentLook(comp, lineBorder);
		} else if (comp instanceof JTextArea) {
			setComponentLook(comp, lineBorder);
 		} else if (comp instanceof JButton) {
			comp.setOpaque(false);
		} else if (comp instanceof JCheckBox) {
			comp.setOpaque(false);
		} else if (comp instanceof JComboBox) {
			JComboBox cb = (JComboBox)comp;
			cb.setOpaque(false);
			if (cb.isEditable()) {
			}
		}
	}

	private static void setComponentLook(JComponent comp, Border b) {
		comp.setBorder(b);
		// Text components are the only callers here, so in this file the result is always opaque.
		comp.setOpaque(!(comp instanceof JButton));
	}
	
	
	// ///////////////////
	// Mac Fix Support
	// ///////////////////
	
	public static JPanel fixForMac(JPanel p) {
	    return p;
	}
	
	/**
	 * Check boxes, radio buttons, sliders and text areas are made transparent on every platform,
	 * not only on Mac.
	 */
	public static JCheckBox fixForMac(JCheckBox jcb) {
	    jcb.setOpaque(false);
	    return jcb;
	}

	public static JComboBox fixForMac(JComboBox jcb) {
	    if(!Platform.isMac()) return jcb;
	    return jcb;
	}

	public static JButton fixForMac(JButton button) {
	    if(!Platform.isMac()) return button;
	    return button;
	}

	public static JRadioButton fixForMac(JRadioButton jcb) {
	    jcb.setOpaque(false);
	    return jcb;
	}

	public static JSlider fixForMac(JSlider jcb) {
	    jcb.setOpaque(false);
	    return jcb;
	}

	public static JTextArea fixForMac(JTextArea jcb) {
	    jcb.setOpaque(false);
	    return jcb;
	}

	/**
	 * Only on Mac is the toggle button stripped to its label or icon, with no fill and no border.
	 */
	public static JToggleButton fixForMac(JToggleButton button) {
	    if(!Platform.isMac()) return button;
            button.setOpaque(false);
            button.setContentAreaFilled(false);
            button.setBorderPainted(false);
            return button;
	}

	public static JTabbedPane fixForMac(JTabbedPane tabbedPane) {
	    if(!Platform.isMac()) return tabbedPane;
	    return tabbedPane;
	}

	/**
	 * The recursive walk does nothing off Mac. The default button is passed separately, because it
	 * need not sit inside a panel that the walk reaches.
	 */
	public static JDialog fixForMac(JDialog dialog) {
	    Container contentPane = dialog.getContentPane();
	    if (contentPane instanceof JComponent) {
	        fixForMacRecursive((JComponent) contentPane);
        }
	    JRootPane rootPane = dialog.getRootPane();
	    JButton defaultButton = rootPane == null ? null : rootPane.getDefaultButton();
	    if (defaultButton != null) fixForMac(defaultButton);
	    return dialog;
	}

	/**
	 * JCheckBox extends JToggleButton, so its branch must come before the toggle button branch.
	 * JRadioButton has no branch of its own and ends up in the JToggleButton branch.
	 */
	public static void fixForMacRecursive(JComponent comp) {
	    if(!Platform.isMac()) return;
	    
	    if(comp instanceof JPanel) {
	        JPanel p = (JPanel)comp;
	        fixForMac(p);
	        for(Component subComp : comp.getComponents()) {
				if(subComp instanceof JComponent) {
				    fixForMacRecursive((JComponent)subComp);
				}
			}
	    }
	    else if(comp instanceof JTextArea) {
	        fixForMac((JTextArea)comp);
	    }
	    else if(comp instanceof JCheckBox) {
	        fixForMac((JCheckBox)comp);
	    }
	    else if(comp instanceof JButton) {
	        fixForMac((JButton)comp);
	    }
        else if(comp instanceof JToggleButton) {
            fixForMac((JToggleButton)comp);
        }
	    else if(comp instanceof JComboBox) {
	        fixForMac((JComboBox)comp);
	    }
	    else if(comp instanceof JSlider) {
	        fixForMac((JSlider)comp);
	    }
	    else if(comp instanceof JTabbedPane) {
	        fixForMac((JTabbedPane)comp);
	    }
	}
	
	/**
	 * Determine the coordinates within the specified component
	 * where the supplied JPopupMenu should be drawn.
	 */
	public static Point getPopupDisplayPoint(JPopupMenu popup,
	                                         Component relativeComponent)
	{
	    // Packs first so the preferred size reflects the popup's current contents.
	    popup.pack();
	    return getPopupDisplayPoint(popup.getPreferredSize(), relativeComponent);
	}

  /**
   * Determine the coordinates within the specified component
   * where the Dimension described by the prefSize will be drawn
   */
  public static Point getPopupDisplayPoint(Dimension prefSize,
                                           Component relativeComponent)
  {
    Point relPoint = relativeComponent.getLocationOnScreen();
    // The default position is just below the component, measured from its top-left corner.
    Point popupPoint = new Point(0, relativeComponent.getHeight());
    
    // we are going to check for the case where the popup will project off the lower part of the current screen
    // get the relative screen bounds
    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    GraphicsDevice[] gd = ge.getScreenDevices();
    GraphicsConfiguration gconf = null;
    // Picks the first raster screen whose bounds contain the component's top-left corner on
    // screen.
    for (int i=0; i<gd.length; i++) {
        if (gd[i].getType() == GraphicsDevice.TYPE_RASTER_SCREEN) {
          GraphicsConfiguration defaultGraphicsConfiguration =
                  gd[i].getDefaultConfiguration();
          if (defaultGraphicsConfiguration.getBounds().contains(relPoint)) {
            gconf = defaultGraphicsConfiguration;
            break;
          }
        }
    }
    // If no screen contains that corner, the popup stays at the default position below the
    // component.
    if (gconf==null) {
        // no screen found, fall back to original behaviour
        return popupPoint;
    }
    Rectangle screenSize = gconf.getBounds();
    Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(gconf);
    // Usable area is the screen bounds minus the toolkit's screen insets.
    Rectangle usableScreen = new Rectangle(
        screenSize.x+screenInsets.left,
        screenSize.y+screenInsets.top,
        screenSize.width-screenInsets.left-screenInsets.right,
        screenSize.height-screenInsets.top-screenInsets.bottom);
    
    // does the popup rectangle exceed the bottom of the screen?
    if (relPoint.y+relativeComponent.getHeight()+prefSize.height > usableScreen.y+usableScreen.height) {
      popupPoint.y = -prefSize.height;
      // If flipping would pass the usable top, the popup is clamped to it. Example: relPoint.y
      // 100, popup 300, top 0 gives -200, so y becomes -100.
      if (popupPoint.y+relPoint.y < usableScreen.y) {
        popupPoint.y = -relPoint.y+usableScreen.y;
      }
    }

    return popupPoint;
  }

	/**
	 * Apply the debugging border, which is useful to diagnose view issues. Apply
	 * this to every component in a container, and compile and run to see clearly
	 * the extent of each of the JComponent areas. For JPanel, apply the border
	 * recursively.
	 * 
	 * @param debugComponent the component to outline
	 * @return the same component
	 */
	public static JComponent applyDebugBorder(JComponent debugComponent) {
		// Children get the green border first, then the component itself, and any border it had is
		// replaced.
		if (debugComponent instanceof JPanel) {
			JPanel panel = (JPanel) debugComponent;
			for (int i = panel.getComponentCount() - 1; i >= 0; i--) {
				Component subcomponent = panel.getComponent(i);
				if (subcomponent instanceof JComponent) {
					applyDebugBorder((JComponent) subcomponent);
				}
			}
		}

		debugComponent.setBorder(BorderFactory.createLineBorder(Color.green, 1));
		return debugComponent;
	}

	/**
	 * Create a button appearing like text content, showing the action's name
	 * and long description; its border is painted only while hovered.
	 */
	public static JButton makeWelcomeButton(MDAction action) {

		// The label is HTML with the action name in bold, then a line break, then the long
		// description.
		final JButton theButton = new JButton(
				"<html><p>" + "<b>" + action.getName() + "</b><br/>"
						+ action.getValue(Action.LONG_DESCRIPTION) + "</p></html>");

		// Not focusable, and the border stays hidden until the mouse enters; the listener below
		// toggles it.
		theButton.setFocusable(false);
		theButton.setBorderPainted(false);
		theButton.addActionListener(action);
		// Client-property hint read by the macOS Aqua look and feel.
		theButton.putClientProperty("JButton.buttonType", "square");

		MouseAdapter mouser = new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent mouseEvent) {
				theButton.setBorderPainted(true);
			}

			@Override
			public void mouseExited(MouseEvent mouseEvent) {
				theButton.setBorderPainted(false);
			}
		};

		theButton.addMouseListener(mouser);
		return theButton;
	}

	public static JButton makeCloseButton(final MDImages images) {
		// A transparent, borderless button where only the icon shows; one highlight icon serves
		// the rollover, pressed, selected and rollover-selected states.
		final JButton closeButton = new JButton(
				images.getIcon("/com/pelnovia/apps/md/view/gui/icons/close_toolbar_14.png"));
		closeButton.setOpaque(false);
		closeButton.setContentAreaFilled(false);
		closeButton.setBorderPainted(false);
		closeButton.setBorder(BorderFactory.createEmptyBorder());
		closeButton.setRolloverEnabled(true);
		closeButton.setRolloverIcon(images.getIcon("/com/pelnovia/apps/md/view/gui/icons/close_toolbar_hl_14.png"));
		closeButton.setPressedIcon(images.getIcon("/com/pelnovia/apps/md/view/gui/icons/close_toolbar_hl_14.png"));
		closeButton.setSelectedIcon(images.getIcon("/com/pelnovia/apps/md/view/gui/icons/close_toolbar_hl_14.png"));
		closeButton.setRolloverSelectedIcon(images.getIcon("/com/pelnovia/apps/md/view/gui/icons/close_toolbar_hl_14.png"));
		return (closeButton);
	}

	/**
	 * Gives a component the look of a register row: no border, the register background, text
	 * colour and font.
	 */
	public static void applyRegisterUI(JComponent comp) {
		// Colours and fonts come from the singletons, not from a GUI instance. The font is set
		// only when a fonts object with a register font exists.
		MDColors colors = MDColors.getSingleton();
		comp.setBorder(zeroBorder);
		comp.setBackground(colors.registerBG1);
		comp.setForeground(colors.registerTextFG);
		MDFonts fonts = MDFonts.getSingleton();
		if (fonts != null && fonts.register != null) comp.setFont(fonts.register);
		// The caret takes the text colour, so it stays visible against the register background.
		if (comp instanceof javax.swing.text.JTextComponent) {
			((javax.swing.text.JTextComponent) comp).setCaretColor(colors.registerTextFG);
		}
	}

	/**
	 * Shows a thin border around the component while the mouse is over it (added once, however
	 * often it is called).
	 */
	public static void addHoverBorder(final JComponent comp) {
		// The client property marks a component that already has the hover listener, so repeated
		// calls add no second listener.
		if (comp.getClientProperty("md.hoverBorder") != null) return;
		comp.putClientProperty("md.hoverBorder", Boolean.TRUE);
		// The 1-pixel empty border matches the 1-pixel line border shown on hover, so the
		// component's size does not change. Any earlier border is replaced.
		final Border idle = BorderFactory.createEmptyBorder(1, 1, 1, 1);
		comp.setBorder(idle);
		comp.addMouseListener(new MouseAdapter() {
			public void mouseEntered(MouseEvent e) {
				comp.setBorder(BorderFactory.createLineBorder(MDColors.getSingleton().headerBorder, 1));
			}
			public void mouseExited(MouseEvent e) {
				comp.setBorder(idle);
			}
		});
	}

	/**
	 * Draws the placeholder (guide text) in an empty text field that does not have the focus.
	 */
	public static void paintPlaceholder(java.awt.Graphics g, String placeholder, javax.swing.text.JTextComponent field) {
		// Draws nothing for a null or blank placeholder, for non-blank field text, or while the
		// field has focus. Text made only of spaces counts as empty.
		if (placeholder == null || placeholder.trim().isEmpty()) return;
		if (field.getText().trim().length() > 0 || field.isFocusOwner()) return;
		Color oldColor = g.getColor();
		g.setColor(MDColors.getSingleton().secondaryTextFG);
		Insets insets = field.getInsets();
		Insets margin = field.getMargin();
		// The baseline is the field height minus the font descent minus the bottom inset. Example:
		// height 24, descent 4, bottom inset 2 gives y 18.
		int x = insets.left + (margin == null ? 0 : margin.left);
		g.drawString(placeholder, x, field.getHeight() - g.getFontMetrics().getDescent() - insets.bottom);
		g.setColor(oldColor);
	}

	public static JButton makePlainButton(final Action action) {
		final JButton button = new JButton(action);
		button.setOpaque(false);
		button.setContentAreaFilled(false);
		button.setBorderPainted(false);
		return (button);
	}

	public static void updateLAFItems(final PelnoviaGUI mdGUI) {

		// The first call creates each border, and later calls refresh it through updateUI. The
		// inset variant adds 8 pixels left and right.
		if (homePageBorder == null) {
			homePageBorder = new HomePageBorder();
		} else {
			homePageBorder.updateUI();
		}

		if (homePageInsetBorder == null) {
			homePageInsetBorder = new HomePageBorder();
			homePageInsetBorder.setBorderInsets(new Insets(0, 8, 0, 8));
		} else {
			homePageInsetBorder.updateUI();
		}
	
		// --------
		// filter bar (styled borders)
		// --------

		MDColors colors = mdGUI.getColors();
		for (FlatButtonUI filterBarButtonUI : new FlatButtonUI[] { filterBarButtonUIBoth, filterBarButtonUILeft,
				filterBarButtonUIRight, filterBarButtonUIMiddle }) {
			// Disabled text uses a brighter shade of the button background.
			filterBarButtonUI.setDisabledTextColor(colors.filterBarBtnBG.brighter());
			filterBarButtonUI.setBackgroundColor(colors.filterBarBtnBG);
			filterBarButtonUI.setSelectedBackgroundColor(colors.filterBarSelBG);
			filterBarButtonUI.setForegroundColor(colors.filterBarFG);
			filterBarButtonUI.setSelectedForegroundColor(colors.filterBarSelFG);
			filterBarButtonUI.setShadowPaint(colors.filterBarShadow);
		}
	}


	/** This works only for toolbar and button bar buttons - with a transparent content area.
	 * Macs expect non-rectangular shaped buttons on toolbars.
	 */
	public static JButton makeToolbarButton(MDAction action) {
		final JButton button = new JButton(action);
		applyToolbarButtonProperties(button);
		return button;
	}

	/** This works only for toolbar and button bar buttons - with a transparent content area. */
	public static JButton makeButtonBarButton(javax.swing.AbstractAction action) {
		final JButton button = new JButton(action);
		applyButtonBarProperties(button);
		return button;
	}

	public static void applyFilterBarProperties(javax.swing.AbstractButton button) {
		applyFilterBarProperties(button, FlatButtonUI.FlatButtonType.BOTH);
	}

	public static void applyFilterBarProperties(javax.swing.AbstractButton button, FlatButtonUI.FlatButtonType buttonType) {
		// Buttons with null or blank text keep their own UI and get a 6-pixel empty border with no
		// fill. Only buttons with text get a shared flat UI.
		if (button.getText() == null || button.getText().trim().isEmpty()) {
			button.setBorder(emptyBorder);
			button.setContentAreaFilled(false);
		} else {
			// BOTH and any value not listed fall through to filterBarButtonUIBoth.
			switch (buttonType) {
				case LEFT:
					button.setUI(filterBarButtonUILeft);
					break;
				case RIGHT:
					button.setUI(filterBarButtonUIRight);
					break;
				case MIDDLE:
					button.setUI(filterBarButtonUIMiddle);
					break;
				case BOTH:
				default:
					button.setUI(filterBarButtonUIBoth);
					break;
			}
		}
	}

	/**
	 * Same as the BOTH case of applyFilterBarProperties. Toolbar buttons are routed here as well,
	 * so toolbar and button bar buttons look alike.
	 */
	public static void applyButtonBarProperties(javax.swing.AbstractButton button) {
		if (button.getText() == null || button.getText().trim().isEmpty()) {
			button.setBorder(emptyBorder);
			button.setContentAreaFilled(false);
		} else {
			button.setUI(filterBarButtonUIBoth);
		}
	}

	public static void applyToolbarButtonProperties(javax.swing.AbstractButton button) {
		applyButtonBarProperties(button);
	}

	/** A quick-search field showing the given placeholder (none when null) while it is empty. */
	public static JTextField makeSearchField(PelnoviaGUI mdGUI, String placeholder) {
		com.pelnovia.awt.QuickSearchField field = new com.pelnovia.awt.QuickSearchField();
		if (placeholder != null) field.setPlaceholderText(placeholder);
		return field;
	}

	/** Makes the component and everything inside it transparent, so the parent's background shows. */
	public static <T extends JComponent> T makeBackgroundsClear(T comp) {
		// Goes into every JComponent child, not only panels as installUIRecursive does. It returns
		// the argument with its own type, so calls can be chained.
		comp.setOpaque(false);
		for (Component child : comp.getComponents()) {
			if (child instanceof JComponent) makeBackgroundsClear((JComponent) child);
		}
		return comp;
	}

	/** Whether the component or anything inside it is a combo box. */
	public static boolean containsComboBox(Component comp) {
		// Depth-first search that stops at the first combo box found; a combo box's own children
		// are never searched.
		if (comp instanceof JComboBox) return true;
		if (comp instanceof Container) {
			for (Component child : ((Container) comp).getComponents()) {
				if (containsComboBox(child)) return true;
			}
		}
		return false;
	}
}
