package com.pelnovia.awt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.awt.GridBagConstraints;
import java.awt.Insets;

import org.junit.jupiter.api.Test;

/** The chained constraints that every form layout is built from. */
class GridCTest {

  @Test
  void chainedSettersGiveTheConstraintsAndCopiesAreIndependent() {
    GridC c = GridC.getc(2, 3).field().wx(0).colspan(2).topInset(12);
    assertEquals(2, c.gridx);
    assertEquals(3, c.gridy);
    assertEquals(2, c.gridwidth);
    assertEquals(0.0, c.weightx);
    assertEquals(GridBagConstraints.HORIZONTAL, c.fill);
    assertEquals(new Insets(12, GridC.LEFT_FIELD_INSET, GridC.BOTTOM_FIELD_INSET, GridC.RIGHT_FIELD_INSET), c.insets);

    GridC label = GridC.getc(0, 3).label();
    assertEquals(GridBagConstraints.EAST, label.anchor);
    assertEquals(GridBagConstraints.NONE, label.fill);

    GridC kept = GridC.getc(0, 0).wxy(1f, 1f).fillboth().copy();
    kept.leftInset(5);
    GridC other = kept.copy().leftInset(9);
    assertNotSame(kept.insets, other.insets);
    assertEquals(5, kept.insets.left);
    assertEquals(GridBagConstraints.BOTH, other.fill);
  }
}
