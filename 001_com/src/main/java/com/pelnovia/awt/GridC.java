package com.pelnovia.awt;

import java.awt.GridBagConstraints;
import java.awt.Insets;

/**
 * GridBagConstraints with chained setters, so that a constraint can be built in one expression:
 * {@code panel.add(comp, GridC.getc(1, 0).field().wx(1).insets(4, 8, 4, 8))}.
 * Every setter changes this object and returns it.
 */
public class GridC
  extends GridBagConstraints
{
  /** Insets around a label or a field in a form (see {@link #label()} and {@link #field()}). */
  public static final int TOP_FIELD_INSET    = 2;
  public static final int LEFT_FIELD_INSET   = 4;
  public static final int BOTTOM_FIELD_INSET = 2;
  public static final int RIGHT_FIELD_INSET  = 4;

  public GridC() {
    super();
    insets = new Insets(0, 0, 0, 0);
  }

  /** New constraints at cell (0, 0), no weight, no fill, centred, zero insets. */
  public static GridC getc() {
    return new GridC();
  }

  /** New constraints at cell (x, y). */
  public static GridC getc(int x, int y) {
    return new GridC().xy(x, y);
  }

  public GridC xy(int x, int y) {
    gridx = x;
    gridy = y;
    return this;
  }

  public GridC wx(float wx) {
    weightx = wx;
    return this;
  }

  public GridC wy(float wy) {
    weighty = wy;
    return this;
  }

  public GridC wxy(float wx, float wy) {
    weightx = wx;
    weighty = wy;
    return this;
  }

  public GridC colspan(int span) {
    gridwidth = span;
    return this;
  }

  public GridC rowspan(int span) {
    gridheight = span;
    return this;
  }

  public GridC pady(int pad) {
    ipady = pad;
    return this;
  }

  public GridC insets(int top, int left, int bottom, int right) {
    insets = new Insets(top, left, bottom, right);
    return this;
  }

  public GridC topInset(int top) {
    insets.top = top;
    return this;
  }

  public GridC leftInset(int left) {
    insets.left = left;
    return this;
  }

  public GridC bottomInset(int bottom) {
    insets.bottom = bottom;
    return this;
  }

  public GridC rightInset(int right) {
    insets.right = right;
    return this;
  }

  /** The same inset on the left and the right side. */
  public GridC sideInsets(int side) {
    insets.left = side;
    insets.right = side;
    return this;
  }

  public GridC fillx() {
    fill = HORIZONTAL;
    return this;
  }

  public GridC filly() {
    fill = VERTICAL;
    return this;
  }

  public GridC fillboth() {
    fill = BOTH;
    return this;
  }

  public GridC fillnone() {
    fill = NONE;
    return this;
  }

  public GridC center() {
    anchor = CENTER;
    return this;
  }

  public GridC north() {
    anchor = NORTH;
    return this;
  }

  public GridC south() {
    anchor = SOUTH;
    return this;
  }

  public GridC east() {
    anchor = EAST;
    return this;
  }

  public GridC west() {
    anchor = WEST;
    return this;
  }

  public GridC northEast() {
    anchor = NORTHEAST;
    return this;
  }

  public GridC northWest() {
    anchor = NORTHWEST;
    return this;
  }

  public GridC southWest() {
    anchor = SOUTHWEST;
    return this;
  }

  /** A form label: right-aligned against its field, no weight, the field insets. */
  public GridC label() {
    anchor = EAST;
    fill = NONE;
    weightx = 0;
    return insets(TOP_FIELD_INSET, LEFT_FIELD_INSET, BOTTOM_FIELD_INSET, RIGHT_FIELD_INSET);
  }

  /** A form field: takes the spare width, filled horizontally, the field insets. */
  public GridC field() {
    anchor = WEST;
    fill = HORIZONTAL;
    weightx = 1;
    return insets(TOP_FIELD_INSET, LEFT_FIELD_INSET, BOTTOM_FIELD_INSET, RIGHT_FIELD_INSET);
  }

  /** An independent copy (own insets), for constraints kept and reused. */
  public GridC copy() {
    return (GridC) clone();
  }
}
