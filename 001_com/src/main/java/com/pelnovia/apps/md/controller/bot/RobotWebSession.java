package com.pelnovia.apps.md.controller.bot;

import java.util.List;

/**
 * The web browser that a Python script drives (the "moneybot" web bot): load pages, find nodes by
 * XPath, fill in and click, and collect the pages or downloads that go past.
 * Each call waits on the calling thread until the browser has done the action.
 */
public interface RobotWebSession {
  /** Whether downloaded files of known kinds are handed on for import instead of being collected. */
  void setImportKnownFiles(boolean importKnownFiles);

  /** How long each action waits for a page load or result, in seconds. */
  void setImplicitWait(float secondsToWait);

  void reportError(String errorMessage);

  /** Waits the given time, then until the current page has loaded. */
  void waitForLoadCompletion(float secondsToWait);

  RobotWebNode getRootNode();

  List<RobotWebNode> nodesForXPath(String xpath);

  /**
   * Like nodesForXPath(String), but the XPath is evaluated from rootNode.
   */
  List<RobotWebNode> nodesForXPath(RobotWebNode rootNode, String xpath);

  /** The first node that the XPath finds, or null. */
  RobotWebNode nodeForXPath(String xpath);

  /**
   * Like nodeForXPath(String), but the XPath is evaluated from rootNode.
   */
  RobotWebNode nodeForXPath(RobotWebNode rootNode, String xpath);

  /** The HTML of the page now shown. */
  String getHTML();

  void loadURL(String url);

  /**
   * These actions wait, like every call here, until the browser has acted.
   */
  boolean clickItemWithXPath(String xpath);

  boolean setValueForXPath(String xpath, String value);

  boolean setValueForNode(RobotWebNode node, String value);

  boolean clickItemWithLinkText(String linkText);

  boolean clickButtonWithText(String buttonText);

  /** Starts collecting the responses of the given type, domain and path (blank matches any). */
  void beginCollectingPages(String mimeType, String domain, String path, boolean download);

  /**
   * The responses gathered since beginCollectingPages; what counts as a match is set by its
   * arguments.
   */
  List<RobotWebPage> getCollectedPages();
}
