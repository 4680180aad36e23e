/*
 * Static look-and-feel helpers and shared instances for the GUI. Shared borders and four flat
 * button UIs, one for each position in a filter bar, are created once; updateLAFItems repaints
 * every button that uses those UIs by recolouring them from the current colours. Recursive helpers
 * walk panel trees to set opacity and borders by component type. getPopupDisplayPoint places a
 * popup below a component, or above it when there is too little room below. Factory methods build
 * welcome and plain buttons.
 */
package com.pelnovia.apps.md.view.gui;

import com.pelnovia.awt.FlexLineBorder;

import java.awt.Color;
import java.awt.Component;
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
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;

public abstract class PelnoviaLAF {

  /**
   * Shared border instances, so every component using them gets the same object.
   */
  public static final Border lineBorder = new FlexLineBorder();
  public static final Border emptyBorder = new EmptyBorder(6, 6, 6, 6);
  public static final Border zeroBorder = new EmptyBorder(0,0,0,0);

  public static final HomePageBorder homePageBorder = new HomePageBorder();

  public static final OvalBorder ovalBorder = new OvalBorder();

  /**
   * Shared UI objects for filter-bar buttons at each position. Recolouring one changes every
   * button that uses it.
   */
  public static final FlatButtonUI filterBarButtonUIBoth = new FlatButtonUI(FlatButtonUI.FlatButtonType.BOTH);

  public static final FlatButtonUI filterBarButtonUILeft = new FlatButtonUI(FlatButtonUI.FlatButtonType.LEFT);

  public static final FlatButtonUI filterBarButtonUIRight = new FlatButtonUI(FlatButtonUI.FlatButtonType.RIGHT);

  public static final FlatButtonUI filterBarButtonUIMiddle = new FlatButtonUI(FlatButtonUI.FlatButtonType.MIDDLE);

  public static void installUIRecursive(JComponent comp) {
    installUIRecursive(comp, false);
  }

  /**
   * The top panel is made opaque and nested panels transparent. Text fields get a line border with
   * black text on white, text areas get a line border, and buttons, check boxes and combo boxes
   * are made transparent. Other component types are left unchanged.
   */
  private static void installUIRecursive(JComponent comp, boolean isSubComp) {
    if (comp instanceof JPanel) {
      JPanel p = (JPanel)comp;
        p.setOpaque(!isSubComp);
        // Children are visited from last to first; only Swing components are descended into.
        for (int i = comp.getComponentCount()-1; i >= 0; i--) {
          Component subComp = comp.getComponent(i);
          if (subComp instanceof JComponent) {
            installUIRecursive((JComponent)subComp, true);
          }
        }
    } else if (comp instanceof JTextField) {
      setComponentLook(comp, lineBorder);
      comp.setBackground(Color.white);
      comp.setForeground(Color.black);
    } else if (comp instanceof JTextArea) {
      setComponentLook(comp, lineBorder);
    } else if (comp instanceof JButton) {
      comp.setOpaque(false);
    } else if (comp instanceof JCheckBox) {
      comp.setOpaque(false);
    } else if (comp instanceof JComboBox) {
      JComboBox cb = (JComboBox)comp;
      cb.setOpaque(false);
      if(cb.isEditable()){
      }
    }
  }

  private static void setComponentLook(JComponent comp, Border b) {
    comp.setBorder(b);
    // Bordered components become opaque, except buttons.
    comp.setOpaque(!(comp instanceof JButton));
  }

  //
  // make components non-opaque
  //
  public static JPanel fixForMac(JPanel p) {
    p.setOpaque(false);
    return p;
  }

  public static JCheckBox fixForMac(JCheckBox jcb) {
    jcb.setOpaque(false);
    return jcb;
  }

  public static JComboBox fixForMac(JComboBox jcb) {
    jcb.setOpaque(false);
    return jcb;
  }

  public static JButton fixForMac(JButton jcb) {
    jcb.setOpaque(false);
    return jcb;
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
   * Makes a whole panel tree transparent, handling panels, text areas, check boxes, buttons, combo
   * boxes and sliders.
   */
  public static void fixForMacRecursive(JComponent comp) {
    if (comp instanceof JPanel) {
      JPanel p = (JPanel)comp;
      fixForMac(p);
      p.setOpaque(false);
      for (int i = comp.getComponentCount()-1; i >= 0; i--) {
        Component subComp = comp.getComponent(i);
        if (subComp instanceof JComponent) {
          fixForMacRecursive((JComponent)subComp);
        }
      }
    } else if (comp instanceof JTextArea) {
      fixForMac((JTextArea)comp);
    } else if (comp instanceof JCheckBox) {
      fixForMac((JCheckBox)comp);
    } else if (comp instanceof JButton) {
      fixForMac((JButton)comp);
    } else if (comp instanceof JComboBox) {
      fixForMac((JComboBox)comp);
    } else if (comp instanceof JSlider) {
      fixForMac((JSlider)comp);
    }
  }

  public static Point getPopupDisplayPoint(JPopupMenu popup, Component relativeComponent) {
    // You must first pack() the popup to get its size
    popup.pack();
    return getPopupDisplayPoint(popup.getPreferredSize(), relativeComponent);
  }

  /**
   * Returns an offset relative to the component, not a screen position. Example: usable screen
   * from y 25 to 400, component at y 300, 20 high, so 80 pixels remain below. A 200-high popup
   * gets y -200. A 350-high popup would start at screen y -50, so it is moved to -275, putting its
   * top at 25.
   */
  public static Point getPopupDisplayPoint(Dimension d, Component relativeComponent) {
    // first figure out what monitor the relativeComponent is located on

    final Point relPoint = relativeComponent.getLocationOnScreen();

    // by default, start the popup directly underneath the component
    Point popupPoint = new Point(0, relativeComponent.getHeight());

    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    GraphicsDevice gd[] = ge.getScreenDevices();

    // now which monitor is that on?
    GraphicsConfiguration gconf = null;

    for (int i = 0; i < gd.length; i++) {
      // Only raster screens are checked; the first one whose bounds contain the component's
      // top-left corner is chosen.
      if (gd[i].getType() == GraphicsDevice.TYPE_RASTER_SCREEN) {
        GraphicsConfiguration gc = gd[i].getDefaultConfiguration();
        if (gc.getBounds().contains(relPoint)) {
          gconf = gc;
          break;
        }
      }
    }
    // When no screen contains the component, the default position below it is used.
    if (gconf == null) {
      return popupPoint; // no screen found, show below the component
    }

    final Rectangle screenSize = gconf.getBounds();
    final Insets screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(gconf);

    // now, get the usable screen
    final Rectangle usableScreen = new Rectangle(
        screenSize.x + screenInsets.left, screenSize.y + screenInsets.top,
        screenSize.width - screenInsets.left - screenInsets.right,
        screenSize.height - screenInsets.top - screenInsets.bottom);

    // now what is below the relComp?
    final int spaceBelow = (usableScreen.y + usableScreen.height) - (relPoint.y + relativeComponent.getHeight());

    // is the space below enough?
    if (spaceBelow < d.height) {
      // no, update the location to display above
      popupPoint.y = -d.height;

      // however - make sure the top is in range
      if ((popupPoint.y + relPoint.y) < usableScreen.y) {
        popupPoint.y = -relPoint.y +usableScreen.y;
      }
    }

    return popupPoint;
  }

  /**
   * Replaces the border of the component and of every nested component with a one-pixel green
   * line, recursing only through panels.
   */
  public static JComponent applyDebugBorder(JComponent debugComponent) {
    Component subcomponent;
    if (debugComponent instanceof JPanel) {
      JPanel panel = (JPanel) debugComponent;
      for (int i = panel.getComponentCount() - 1; i >= 0; i--) {
        subcomponent = panel.getComponent(i);
        if (subcomponent instanceof JComponent) {
          applyDebugBorder((JComponent) subcomponent);
        }
      }
    }
    debugComponent.setBorder(BorderFactory.createLineBorder(Color.green, 1));
    return debugComponent;
  }

  /**
   * makeWelcomeButton will take an MDAction and:
   *    - build a HTML label based off of the name and long description
   *    - ensure focusable is FALSE
   *    - no border is drawn except on MouseEnter
   *    - buttonType is "square"
   */
  public static JButton makeWelcomeButton(final MDAction action) {
    // The label is HTML: the action's name in bold, with its long description on the next line.
    final JButton theButton = new JButton(
        "<html><p><b>" + action.getName() + "</b><br/>" + action.getValue(Action.LONG_DESCRIPTION) + "</p></html>");

    theButton.setFocusable(false);
    theButton.setBorderPainted(false);
    theButton.addActionListener(action);
    theButton.putClientProperty("JButton.buttonType", "square");
    // The border is painted only while the mouse is over the button.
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

  /**
   * A button with no fill and no border, so only its text and icon are drawn.
   */
  public static JButton makePlainButton(Action action) {
    JButton button = new JButton(action);
    button.setOpaque(false);
    button.setContentAreaFilled(false);
    button.setBorderPainted(false);
    return button;
  }

  /**
   * Applies the current colors to the shared FlatButtonUI instances.
   */
  public static void updateLAFItems(PelnoviaGUI mdGUI) {
    MDColors colors = mdGUI.getColors();
    // Every position's UI gets the same filter-bar background, selected background, foreground,
    // selected foreground and shadow from the current colours.
    for(FlatButtonUI filterBarButtonUI : new FlatButtonUI[]{filterBarButtonUIBoth, filterBarButtonUILeft, filterBarButtonUIRight, filterBarButtonUIMiddle}) {
      filterBarButtonUI.setBackgroundColor(colors.filterBarBtnBG);
      filterBarButtonUI.setSelectedBackgroundColor(colors.filterBarBtnSelBG);
      filterBarButtonUI.setForegroundColor(colors.filterBarFG);
      filterBarButtonUI.setSelectedForegroundColor(colors.filterBarSelFG);
      filterBarButtonUI.setShadowPaint(colors.filterBarShadowPaint);
    }
  }
}
