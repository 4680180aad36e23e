/*
 * Callbacks a drop target hands its owner: a per-file acceptance test, the dropped files, and drag
 * enter, exit and position.
 */
package com.pelnovia.apps.md.view.gui;

import java.awt.Point;
import java.io.File;
import java.util.List;

public abstract interface DropTargetDelegate
{
  public abstract boolean isAcceptableFile(File file);

  public abstract void droppedFiles(List<File> files);

  public abstract void dragEntered();

  public abstract void dragExited();

  public abstract void dragOver(Point point);
}
