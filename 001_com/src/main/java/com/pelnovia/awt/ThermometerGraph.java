package com.pelnovia.awt;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.ItemSelectable;
import java.awt.RenderingHints;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

/**
 * A horizontal bar split into coloured segments, each as wide as its portion of the whole. Clicking
 * a segment selects it (clicking the selected one clears the selection) and tells the item
 * listeners.
 */
public class ThermometerGraph
  extends JComponent
  implements ItemSelectable
{
  /** The colours handed out by {@link #nextColor()}, in order; the theme sets them. */
  public static Color[] colors = {
    new Color(0x4e79a7), new Color(0xf28e2b), new Color(0xe15759), new Color(0x76b7b2),
    new Color(0x59a14f), new Color(0xedc948), new Color(0xb07aa1), new Color(0xff9da7),
    new Color(0x9c755f), new Color(0xbab0ac)
  };

  private static final int BAR_HEIGHT = 24;

  /** One part of the bar. */
  public class Segment
  {
    private final String label;
    private final double portion;
    private final Color color;
    private final Object target;

    Segment(String label, double portion, Color color, Object target) {
      this.label = label;
      this.portion = portion;
      this.color = color;
      this.target = target;
    }

    public String getLabel() { return label; }
    public Color getColor() { return color; }
    public Object getTarget() { return target; }
    public double getPortion() { return portion; }

    public String toString() { return label; }
  }

  private final List<Segment> segments = new ArrayList<>();
  private final List<ItemListener> itemListeners = new ArrayList<>();
  private Segment selected = null;
  private int colorIndex = 0;

  public ThermometerGraph() {
    setOpaque(true);
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        Segment seg = segmentAt(e.getX());
        setSelectedSegment(seg == selected ? null : seg);
      }
    });
  }

  /** Removes all segments and the selection, and starts the colours again from the first. */
  public void reset() {
    segments.clear();
    selected = null;
    colorIndex = 0;
    repaint();
  }

  /** The next colour of {@link #colors}, going round. */
  public Color nextColor() {
    Color[] c = colors;
    return c[colorIndex++ % c.length];
  }

  /**
   * @param portion the segment's share of the whole bar, 0 to 1
   * @param target the object the segment stands for
   */
  public Segment addSegment(String label, double portion, Color color, Object target) {
    Segment seg = new Segment(label, portion, color, target);
    segments.add(seg);
    repaint();
    return seg;
  }

  public int getNumSegments() {
    return segments.size();
  }

  public Segment getSegment(int i) {
    return segments.get(i);
  }

  public Segment getSelectedSegment() {
    return selected;
  }

  /** The target of the selected segment, or null when none is selected. */
  public Object getSelectedTarget() {
    Segment seg = selected;
    return seg == null ? null : seg.getTarget();
  }

  /** Selects the segment (null clears the selection); listeners hear of a change. */
  public void setSelectedSegment(Segment seg) {
    if (seg != null && !segments.contains(seg)) seg = null;
    if (seg == selected) return;
    Segment old = selected;
    selected = seg;
    repaint();
    ItemEvent evt = (seg != null)
      ? new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, seg, ItemEvent.SELECTED)
      : new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, old, ItemEvent.DESELECTED);
    for (ItemListener l : new ArrayList<>(itemListeners)) {
      l.itemStateChanged(evt);
    }
  }

  public Object[] getSelectedObjects() {
    Segment seg = selected;
    return seg == null ? null : new Object[] { seg };
  }

  public void addItemListener(ItemListener l) {
    itemListeners.add(l);
  }

  public void removeItemListener(ItemListener l) {
    itemListeners.remove(l);
  }

  private Segment segmentAt(int x) {
    int[] edges = segmentEdges();
    for (int i = 0; i < segments.size(); i++) {
      if (x >= edges[i] && x < edges[i + 1]) return segments.get(i);
    }
    return null;
  }

  /** The x position where each segment starts, plus the end of the last one. */
  private int[] segmentEdges() {
    int width = getWidth() - 2;
    int[] edges = new int[segments.size() + 1];
    double sum = 0;
    edges[0] = 1;
    for (int i = 0; i < segments.size(); i++) {
      sum += Math.max(0, segments.get(i).portion);
      edges[i + 1] = 1 + (int) Math.round(Math.min(1.0, sum) * width);
    }
    return edges;
  }

  @Override
  public Dimension getPreferredSize() {
    return isPreferredSizeSet() ? super.getPreferredSize() : new Dimension(200, BAR_HEIGHT);
  }

  @Override
  protected void paintComponent(Graphics g) {
    Graphics2D g2 = (Graphics2D) g.create();
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    if (isOpaque()) {
      g2.setColor(getBackground());
      g2.fillRect(0, 0, getWidth(), getHeight());
    }
    int h = getHeight() - 2;
    int[] edges = segmentEdges();
    for (int i = 0; i < segments.size(); i++) {
      Segment seg = segments.get(i);
      int x = edges[i], w = edges[i + 1] - edges[i];
      if (w <= 0) continue;
      g2.setColor(seg.color);
      g2.fillRect(x, 1, w, h);
      if (seg == selected) {
        g2.setColor(seg.color.darker().darker());
        g2.drawRect(x, 1, w - 1, h - 1);
        g2.drawRect(x + 1, 2, w - 3, h - 3);
      }
    }
    g2.setColor(Color.gray);
    g2.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
    g2.dispose();
  }
}
