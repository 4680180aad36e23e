/*
 * Renders each non-header sidebar row with one panel reused for every row.
 * getTreeCellRendererComponent loads a node's dot, tinted icon, text and right-hand text into
 * three labels and records the selection and focus state, which paintComponent then reads to draw
 * a vertical gradient behind selected rows. Values that are not SBTreeNode fall back to plain text
 * with the other labels cleared. Text colours come from the GUI's MDColors on every call, and the
 * gradient colours come from SideBarTreeUI constants.
 */
package com.pelnovia.apps.md.view.gui.sidebar;

import com.pelnovia.apps.md.view.gui.MDColors;
import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.sidebar.nodes.SBTreeNode;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;

/**
 * Draws one (non-header) row of the sidebar: the node's dot, its tinted icon and text, indented by
 * its depth, and its right-hand text (e.g. a balance) in the node's colour. Selected rows get the
 * sidebar selection gradient that SideBarTreeUI sets up.
 */
class SideBarTreeCellRenderer extends JPanel implements TreeCellRenderer {
  /**
   * Extra left padding in pixels for each level of depth, added to a fixed 12-pixel base.
   */
  private static final int INDENT = 12;

  private final PelnoviaGUI mdGUI;
  private final JLabel dotLabel = new JLabel();
  private final JLabel textLabel = new JLabel();
  private final JLabel rightLabel = new JLabel();
  /**
   * Recorded for the row being configured and read when that same component is painted.
   */
  private boolean selected;
  /**
   * Taken from the tree as a whole, not the hasFocus parameter, so every selected row switches to
   * the unfocused gradient together.
   */
  private boolean focused;

  SideBarTreeCellRenderer(PelnoviaGUI mdGUI, Font nodeFont) {
    super(new BorderLayout(4, 0));
    this.mdGUI = mdGUI;
    // Not opaque, so the panel's UI fills no background, and unselected rows show the tree behind
    // them while selected rows get the gradient from paintComponent.
    setOpaque(false);
    textLabel.setFont(nodeFont);
    rightLabel.setFont(nodeFont);
    textLabel.setIconTextGap(6);
    add(dotLabel, BorderLayout.WEST);
    add(textLabel, BorderLayout.CENTER);
    add(rightLabel, BorderLayout.EAST);
  }

  @Override
  public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                                                boolean leaf, int row, boolean hasFocus) {
    this.selected = selected;
    this.focused = tree.hasFocus();
    MDColors colors = mdGUI.getColors();
    // Labels are shared between rows, so each one is reset here so that nothing from the
    // previously rendered node shows.
    if (!(value instanceof SBTreeNode)) {
      textLabel.setText(String.valueOf(value));
      textLabel.setIcon(null);
      dotLabel.setIcon(null);
      rightLabel.setText(null);
      return this;
    }
    SBTreeNode node = (SBTreeNode) value;
    Color fg = selected ? colors.sidebarSelectedFG : colors.defaultTextForeground;
    // The secondary colour for inactive nodes applies only when unselected; a selected inactive
    // node keeps the selection colour.
    if (!selected && node.isInactive()) fg = colors.secondaryTextFG;

    Icon dot = node.getDot(selected);
    dotLabel.setIcon(dot);
    dotLabel.setToolTipText(node.getDotToolTipText());
    // Left inset is 12 plus 12 per depth level: depth 2 gives 36 pixels, and a negative depth is
    // clamped to 0, giving 12.
    dotLabel.setBorder(BorderFactory.createEmptyBorder(0, 12 + INDENT * Math.max(0, node.getIndentDepth()), 0, 0));

    String iconPath = node.getIconPath();
    // On a selected row the icon is tinted with the selection foreground so it matches the text on
    // the gradient.
    Color tint = selected ? colors.sidebarSelectedFG : node.getIconTint();
    textLabel.setIcon(iconPath == null ? null : mdGUI.getImages().getIconWithColor(iconPath, tint));
    textLabel.setText(node.getText());
    textLabel.setForeground(fg);

    rightLabel.setText(node.getRightHandText());
    Color rightFG = node.getRightHandTextColor();
    // The node's own right-hand colour is used only on unselected rows and only when it is set;
    // otherwise the text colour is used.
    rightLabel.setForeground(selected || rightFG == null ? fg : rightFG);
    rightLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 12));

    setToolTipText(node.getToolTipText());
    return this;
  }

  @Override
  protected void paintComponent(Graphics g) {
    if (selected) {
      Color c1 = focused ? SideBarTreeUI.SELECTED_BG1 : SideBarTreeUI.SELECTED_UNFOCUSED_BG1;
      Color c2 = focused ? SideBarTreeUI.SELECTED_BG2 : SideBarTreeUI.SELECTED_UNFOCUSED_BG2;
      // Without a first colour no gradient is drawn; without a second, c1 is used at both ends,
      // giving a solid fill from top (c2) to bottom (c1).
      if (c1 != null) {
        Graphics2D g2 = (Graphics2D) g;
        g2.setPaint(new GradientPaint(0, 0, c2 == null ? c1 : c2, 0, getHeight(), c1));
        g2.fillRect(0, 0, getWidth(), getHeight());
      }
    }
    // The fill comes first; the labels are painted afterwards as children, so they sit on top of
    // it.
    super.paintComponent(g);
  }
}
