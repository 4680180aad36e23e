/*
 * Callbacks a file drop target uses to accept files and track drag movement.
 */
package com.pelnovia.apps.md.view.gui;

import java.awt.Point;
import java.io.File;

public interface DropTargetDelegate {
  boolean isAcceptableFile(File file);
  void droppedFile(File file);
  void dragEntered();
  void dragExited();
  void dragOver(Point p);
}
