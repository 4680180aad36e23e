package com.pelnovia.apps.md.controller.bot;

import java.util.List;

/**
 * One node of the page that a robot web session shows, as scripts see it.
 */
public interface RobotWebNode {
  /** The child nodes, in document order. */
  List<RobotWebNode> subelements();

  /** The text content of this node and its children. */
  String getText();

  /** A readable path from the document root down to this node. */
  String getParentString();

  /** False for inputs and buttons that are read-only, disabled or hidden. */
  boolean isEnabled();
}
