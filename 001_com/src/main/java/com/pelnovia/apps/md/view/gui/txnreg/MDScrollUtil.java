package com.pelnovia.apps.md.view.gui.txnreg;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

/** Connects the mouse wheel to an MDScrollable. */
public class MDScrollUtil {

  /**
   * Scrolls the given item by the wheel's units (or by blocks when the wheel scrolls by blocks)
   * whenever the wheel turns over its component.
   */
  public static void addScrolling(final MDScrollable scrollable) {
    scrollable.getComponent().addMouseWheelListener(new MouseWheelListener() {
      public void mouseWheelMoved(MouseWheelEvent e) {
        int rotation = e.getWheelRotation();
        // Small movements can report a rotation of 0; these are ignored and the event is not
        // consumed.
        if (rotation == 0) return;
        if (e.getScrollType() == MouseWheelEvent.WHEEL_BLOCK_SCROLL) {
          scrollable.scrollBlocks(rotation);
        } else {
          // At least one unit per notch. Example: rotation 2 with a scroll amount of 3 scrolls 6
          // units.
          scrollable.scrollUnits(rotation * Math.max(1, e.getScrollAmount()));
        }
        e.consume();
      }
    });
  }

}
