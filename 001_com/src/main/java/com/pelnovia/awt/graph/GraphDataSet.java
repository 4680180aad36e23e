package com.pelnovia.awt.graph;

import java.awt.Color;

/**
 * One named series of a graph, with the object it stands for (its reference), lines of
 * description for its balloon help and its colour. A data set given no colour takes the next one
 * of a palette shared by all graphs; {@link #resetColors()} starts that palette again.
 */
public abstract class GraphDataSet
{
  /**
   * Shared by every data set of every graph, so a data set built without a colour gets one that
   * depends on construction order across all graphs.
   */
  private static final ColorEnumerator sharedColors = new ColorEnumerator();

  private final String name;
  private final String[] description;
  private final Object reference;
  private final Color color;

  protected GraphDataSet(String name, String[] description, Object reference, Color color) {
    this.name = name;
    // Never null afterwards, so callers such as JPieGraph copy it without a check.
    this.description = (description == null) ? new String[0] : description;
    this.reference = reference;
    this.color = (color != null) ? color : nextSharedColor();
  }

  private static Color nextSharedColor() {
    // Locked so that constructors on several threads never use the palette at the same time.
    synchronized (sharedColors) {
      return sharedColors.nextColor();
    }
  }

  /** Starts the shared palette again from its first colour, so a new graph gets the same colours. */
  public static void resetColors() {
    synchronized (sharedColors) {
      sharedColors.reset();
    }
  }

  public String getName() {
    return name;
  }

  public String[] getDescription() {
    return description;
  }

  public Object getReference() {
    return reference;
  }

  public Color getColor() {
    return color;
  }

  public String toString() {
    // String.valueOf turns a null name into "null" instead of throwing.
    return String.valueOf(name);
  }
}
