package com.pelnovia.apps.md.view.gui.budget.view;

import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * A small button showing an arrow that points in one of four directions.
 */
public class ArrowButton extends BasicArrowButton {

  /**
   * Each constant carries the SwingConstants compass value that BasicArrowButton takes as its
   * direction.
   */
  public enum ArrowDirection {
    LEFT(SwingConstants.WEST), RIGHT(SwingConstants.EAST), UP(SwingConstants.NORTH), DOWN(SwingConstants.SOUTH);

    private final int swingDirection;

    ArrowDirection(int swingDirection) {
      this.swingDirection = swingDirection;
    }
  }

  public ArrowButton(ArrowDirection direction) {
    super(direction.swingDirection);
  }
}
