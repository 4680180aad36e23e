/*
 * Drives a JavaFX WebView and WebEngine as a scriptable browser for background threads. The
 * RobotWebSession returned by getSession turns each request into a WebTask, posts it to the FX
 * thread, and blocks the calling thread until the task finishes or the page stops loading.
 * Page-load state lives in isLoading, which load tasks set and the load worker's running listener
 * updates; waiters block on loadingLock. Element lookup uses XPath queries rewritten with an html
 * namespace prefix, and clicks and value changes go through the W3C HTML DOM interfaces or engine
 * scripts. HTTP responses reported by the stream handler factory are kept as collected pages or,
 * for downloads, may be written to temporary files, and engine events are forwarded to registered
 * WebBrowserListeners.
 */
package com.pelnovia.apps.md.view.gui.bot;

import com.zaltaria.util.IOUtils;
import com.zaltaria.util.StringUtils;
import com.pelnovia.apps.md.controller.bot.RobotWebNode;
import com.pelnovia.apps.md.controller.bot.RobotWebPage;
import com.pelnovia.apps.md.controller.bot.RobotWebSession;
import com.pelnovia.apps.md.controller.olb.HttpCollectionListener;
import com.pelnovia.apps.md.controller.olb.HttpCollector;
import com.pelnovia.apps.md.controller.olb.HttpCollectorSpec;
import com.pelnovia.apps.md.controller.olb.MoneybotURLStreamHandlerFactory;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.event.EventHandler;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.ScrollBar;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

import javax.swing.SwingUtilities;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.DocumentEvent;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventTarget;
import org.w3c.dom.html.HTMLAnchorElement;
import org.w3c.dom.html.HTMLButtonElement;
import org.w3c.dom.html.HTMLFormElement;
import org.w3c.dom.html.HTMLInputElement;
import org.w3c.dom.html.HTMLLinkElement;

/** attempting to do as much work as possible in the main 'background' thread; only dispatching
 * to foreground as necessary */
public class RobotBrowser {
  /** adds the html namespace prefix to element names in xpath queries */
  private static final boolean HTML_NAMESPACE_HACK = true; 
  /**
   * Used as a set: the values are unused, and clickNode matches the lowercased type attribute
   * against the keys. Inputs of these types get click(), and other non-submit inputs are selected
   * instead.
   */
  private static final Map<String,String> CLICKABLE_INPUT_TYPES = new HashMap<String, String>();
  static {
    CLICKABLE_INPUT_TYPES.put("button", "");
    CLICKABLE_INPUT_TYPES.put("checkbox", "");
    CLICKABLE_INPUT_TYPES.put("radio", "");
    CLICKABLE_INPUT_TYPES.put("reset", "");
    CLICKABLE_INPUT_TYPES.put("submit", "");
  }
  
  /**
   * Shared by every instance and incremented as each WebTask is built, so task numbers in log
   * lines count across all browsers.
   */
  private static int taskCounter = 0; // used for logging

  /**
   * Handler factory from initialize(true); WebBot registers its collection listener here when it
   * is not null, and that listener is how HTTP responses reach the collected pages.
   */
  private final MoneybotURLStreamHandlerFactory httpHandler;
  /**
   * Created on the FX thread in setupBrowser, so it stays null until that runs when the
   * constructor was called from another thread; getProgress guards for this, while most other uses
   * assume setup has already happened.
   */
  private WebEngine engine;
  private WebView webview;
  private final WebBot webbot;
  /**
   * Upper bound in seconds for the waits made by dispatch, dispatchAndWait and
   * waitForLoadCompletion; setImplicitWait clamps it to zero or more, and zero makes waitForResult
   * return at once.
   */
  private float implicitWaitSeconds = 120; /* how long engine will wait for load or result before timing out */
  private XPath xpathLocator = XPathFactory.newInstance().newXPath();
  /**
   * Set true by dispatch and WebTask.run before a load starts, then overwritten by the load
   * worker's running listener; waitForLoad and waitForResult read false as page done.
   */
  private boolean isLoading = false; /* true if loading a page, cleared once loading is complete */
  /**
   * Monitor that guards isLoading in waitForLoad and is notified by the running listener when a
   * load stops.
   */
  private final Object loadingLock = new Object(); /* used for synchronizing implicit waits */
  /**
   * log writes each line here and also to standard error; setLogWriter replaces only this
   * destination.
   */
  private PrintWriter logWriter; /* used for logging */
  /**
   * Called on the FX thread from the engine listeners, and on the dispatching thread from
   * dispatch, which sends the scripted form of each task to logEvent.
   */
  private List<WebBrowserListener> listeners = new ArrayList<WebBrowserListener>();
  /**
   * When set, each finished HTTP collection is offered here first, in WebBot's listener, before
   * the default download and collection handling.
   */
  private BrowserContext context;
  
  /**
   * Time-of-day stamp with milliseconds, prefixed to every log line.
   */
  private DateFormat logFmt = new SimpleDateFormat("HH:mm:ss.SSS");

  /** for use on the swing thread, this creates a webbot that can be retrieved and used in one of the background threads */
  public static RobotBrowser createBrowser() {
    // When called off the FX thread, construction queues the FX-side setup, so the engine may not
    // exist yet when this returns.
    return new RobotBrowser();
  }
  
  /** for use on the swing thread, this creates a webbot configured for display in the given panel */
  public static RobotBrowser createBrowser(JFXPanel addToPanel, final Runnable callback) {
    // addToPanel reposts itself to the FX thread, and Platform.runLater runs tasks in the order
    // they were posted. The setupBrowser queued by the constructor therefore runs first, and
    // webview exists when the scene is built.
    RobotBrowser browser = RobotBrowser.createBrowser();
    browser.addToPanel(addToPanel, callback);
    return browser;
  }

  public RobotBrowser() {
    // Keeps the FX runtime alive after its last window closes, so the browser keeps working even
    // when no view is shown.
    Platform.setImplicitExit(false);
    logWriter = new PrintWriter(System.err);
    // Makes the html prefix that itemsWithXPath inserts resolvable during evaluation.
    xpathLocator.setNamespaceContext(new MyNamespaceContext());
    this.webbot = new WebBot();

    MoneybotURLStreamHandlerFactory initHandler = null;
    // The result may be null; activate and cleanup check for that before touching listeners.
    initHandler = MoneybotURLStreamHandlerFactory.initialize(true);
    this.httpHandler = initHandler;
    // On the FX thread, setup happens now; from any other thread it is queued, and FX work posted
    // later from that thread runs after it.
    if (Platform.isFxApplicationThread()) {
      setupBrowser();
    } else {
      Platform.runLater(this::setupBrowser);
    }
  }
  
  
  
  
  private WebView setupBrowser() {
    // Creation happens once under this lock: a repeated call returns the existing view early and
    // registers no second set of handlers.
    synchronized(this) {
      if (webview != null) { return webview; }
      WebView newView = new WebView();
      engine = newView.getEngine();
      this.webview = newView;
      // These five handlers only log. The setOnStatusChanged further down replaces the one set
      // here, so status changes go to listeners instead of the log.
      engine.setOnError(event-> log("WebErrorEvent: "+ event));
      engine.setOnStatusChanged(event-> log("StatusChanged: "+ event));
      engine.setOnAlert(event-> log("Alert: "+ event));
      engine.setOnResized(event-> log("Resized: "+ event));
      engine.setOnVisibilityChanged(event-> log("Visibility changed: "+ event));
    }
    webview.setOnKeyTyped(event-> {
      for (WebBrowserListener listener : listeners) {
      }
    });
    // Diagnostic aid that works only with Alt held. It evaluates the element under the pointer
    // and, for a DOM node, sends listeners a report with XPaths built three ways, the ancestor
    // chain and the node's markup. Errors are logged and swallowed so the view keeps handling
    // events.
    webview.setOnMouseClicked(event-> {
      if (!event.isAltDown()) { return; }
      Object result = null;
      try {
        System.err.println("-------------------------------------------");
        // Screen coordinates plus the body scroll offsets are passed to elementFromPoint; the
        // scripts listed first print the scroll values so those offsets can be compared.
        double x = event.getScreenX();
        double y = event.getScreenY();
        ArrayList<String> scripts = new ArrayList<String>();
        scripts.add("document.body.scrollLeft");
        scripts.add("document.body.scrollTop");
        scripts.add("document.body.scrollLeft + "+x);
        scripts.add("document.body.scrollTop + "+y);
        scripts.add("window.pageXOffset");
        scripts.add("window.pageYOffset");
        scripts.add("window.scrollHeight");
        String script = "document.elementFromPoint( (document.body.scrollLeft + "+x+") , (document.body.scrollTop + "+y+") );";
        scripts.add(script);
        for (String scriptStr : scripts) {
          Object scriptResult = engine.executeScript(scriptStr);
          System.err.println("script: "+scriptStr+" >>> " + scriptResult);
        }

        result = engine.executeScript(script);
        System.err.println("evaluated: "+script);
        System.err.println("document.body.scrollLeft " + script);
        System.err.println("result:" + result);
        StringBuilder sb = new StringBuilder();
        sb.append("----------------= click on "+result+" =----------------\n");
        if (result instanceof org.w3c.dom.Node) {
          org.w3c.dom.Node node = (org.w3c.dom.Node) result;
          WebBotNode botNode = new WebBotNode(node);
          String contentPath = getTextContentXPath(node);
          String idPath = getIDXPath(node);
          // getTextContentXPath verifies its own result. The tag+position path is checked here by
          // running it and comparing its first match, and it comes back null if that check fails.
          String tagPosPath = verifyXPathAndNode(getTagnameAndPositionXPath(node), node);
          System.err.println("node info content: "+node.getTextContent());
          sb.append("xpath using content: "+contentPath).append("\n");
          sb.append("xpath using element IDs: "+idPath).append("\n");
          sb.append("xpath using tagname+position: "+tagPosPath).append("\n");
          sb.append("complete path to node: "+getHumanPath(node, null)).append("\n");
          sb.append("contents of node: "+botNode.toString()).append("\n");
          String logStr = sb.toString();
          for (WebBrowserListener l : listeners) { l.logEvent(logStr); }
        }
      } catch (Throwable t) { log("error handling click: "+t); t.printStackTrace(System.err); }
    });
    // Returning this same engine makes pages that open a new window load into this view instead.
    engine.setCreatePopupHandler(popupFeatures-> {
      return engine;
    });
    webview.setOnContextMenuRequested(new EventHandler<ContextMenuEvent>() {
      /** happens on button-3 press or fn-d */
      @Override public void handle(ContextMenuEvent e) {
        // Consuming the event suppresses WebView's default context menu; the rest prints the same
        // pointer diagnostics as the Alt-click handler, without the listener report.
        e.consume();
        Object result = null;
        System.err.println("------------------------------");
        System.err.println("a context menu was requested! ");
        System.err.println("------------------------------");
        ArrayList<String> scripts = new ArrayList<String>();
        scripts.add("document.body.scrollLeft");
        scripts.add("document.body.scrollTop");
        scripts.add("document.body.scrollLeft + "+e.getScreenX());
        scripts.add("document.body.scrollTop + "+e.getScreenY());
        scripts.add("window.pageXOffset");
        scripts.add("window.pageYOffset");
        scripts.add("window.scrollHeight");
        String script = "document.elementFromPoint( (document.body.scrollLeft + "+e.getScreenX()+") , (document.body.scrollTop + "+e.getScreenY()+") );";
        scripts.add(script);
        for (String scriptStr : scripts) {
          Object scriptResult = engine.executeScript(scriptStr);
          System.err.println("script: "+scriptStr+" >>> " + scriptResult);
        }

        result = engine.executeScript(script);
        System.err.println("result:" + result);
      }
    });

    // Title, location and progress changes are relayed to listeners on the FX thread.
    engine.titleProperty().addListener((observable,oldValue,newValue)-> {
      for (WebBrowserListener l : listeners) { l.titleChanged(newValue); }
    });
    // A WebEngine holds one onStatusChanged handler, so this replaces the logging handler set
    // earlier.
    engine.setOnStatusChanged(event->{
      String newStatus = event.getData();
      for (WebBrowserListener l : listeners) { l.statusChanged(newStatus); }
    });
    engine.locationProperty().addListener(
        (observable,oldValue,newValue)-> {
          System.err.println("new location: "+newValue);
          for (WebBrowserListener l : listeners) { l.locationChanged(newValue); }
        }
    );
    // Mirrors the load worker's running flag into isLoading. When a load stops for any reason
    // (success, failure or cancel), it wakes the threads blocked in waitForLoad.
    engine.getLoadWorker().runningProperty().addListener(
        (observable,wasRunning,isRunning)-> {
          synchronized(loadingLock) {
            isLoading = isRunning;
            if (!isRunning) {
              log("finished loading");
              loadingLock.notifyAll();
            }
          }
        }
    );
    engine.getLoadWorker().workDoneProperty().addListener(
        (observable, oldValue, newValue) -> {
          for (WebBrowserListener l : listeners) { l.progressUpdated(newValue); }
        }
    );
    engine.getLoadWorker().exceptionProperty().addListener(
        (observable, oldValue, newValue)-> {
          // The exception property can change in other states too, so listeners hear of an error
          // only when the worker is in the FAILED state, together with the current location.
          if (engine.getLoadWorker().getState() == Worker.State.FAILED) {
            for (WebBrowserListener l : listeners) { l.errorOccurred(engine.getLocation(), newValue); }
          }
        }
    );
    // Registers the HTTP collection listener once the engine exists.
    webbot.activate();
    return webview;
  }
  
  
  
  /**
   * Finds the WebView's scroll bars by their CSS style class and returns the value of the first
   * one with the given orientation, or 0 when none is found.
   */
  private double getScrollOffset(Orientation orientation) {
      Set<Node> scrolls = webview.lookupAll(".scroll-bar");

      for (Node scrollNode : scrolls) {
          if (scrollNode instanceof ScrollBar) {
              ScrollBar scroll = (ScrollBar) scrollNode;
              if (scroll.getOrientation() == orientation) {
                  return scroll.getValue();
              }
          }
      }
      System.err.println("No scrollbar found for orientation "+orientation);
      return 0;
  }
  
  /**
   * Building the scene needs the FX thread, so calls from other threads repost themselves. The
   * callback goes to the Swing event thread because the panel is a Swing component.
   */
  void addToPanel(JFXPanel jfxPanel, Runnable callback) {
    if (Platform.isFxApplicationThread()) {
      jfxPanel.setScene(new Scene(webview));
      if (callback != null) { SwingUtilities.invokeLater(callback); }
    } else {
      Platform.runLater(()-> {
        this.addToPanel(jfxPanel, callback);
      });
    }
  }
  
  public void setLogWriter(PrintWriter logWriter) { this.logWriter = logWriter; }
  /**
   * Each line is time-stamped and written both to logWriter and to standard error.
   */
  private void log(String logStr) {
    logWriter.println(logFmt.format(new Date())+" webbot:"+logStr);
    System.err.println(logFmt.format(new Date())+" webbot:"+logStr);
  }
  
  public void addListener(WebBrowserListener newListener) { this.listeners.add(newListener); }

  public void removeListener(WebBrowserListener oldListener) { this.listeners.remove(oldListener); }
  
  /**
   * Posts the load and sets isLoading but does not wait; the session's loadURL is the blocking
   * form.
   */
  public void loadURL(String url) {
    new WebTask(WebAction.LOAD_URL, null, url).dispatch();
  }
  
  /**
   * Loads the string as page content through loadContent, also without waiting.
   */
  public void loadString(String content) {
    new WebTask(WebAction.LOAD_STRING, null, content).dispatch();
  }
  
  public String getURL() { return engine.getLocation(); }

  public RobotWebSession getSession() { return webbot; }
  
  public void setContext(BrowserContext context) { this.context = context; }
  /**
   * Load worker progress from 0 to 1, or -1 while it is indeterminate; 0 before the engine exists.
   */
  public double getProgress() { return engine == null ? 0 : engine.getLoadWorker().getProgress(); }
  
  /**
   * Serializes the live DOM through a script, so the result reflects changes made by page scripts.
   * executeScript needs the FX thread, which WebBot.getHTML arranges.
   */
  public String getHTML() { return String.valueOf(engine.executeScript("document.documentElement.outerHTML")); }
  
  /**
   * Wraps each non-null item. Every element of the result is a WebBotNode, which addToString
   * relies on when it casts children.
   */
  private List<RobotWebNode> getBotNodeList(NodeList nodes) {
    List<RobotWebNode> nodesFound = new ArrayList<RobotWebNode>();
    for (int i = 0;i < nodes.getLength();i++) {
      org.w3c.dom.Node n = nodes.item(i);
      if (n != null) { nodesFound.add(new WebBotNode(n)); }
    }
    return nodesFound;
  }
  
  private List<org.w3c.dom.Node> nodeListToList(NodeList nodes) {
    List<org.w3c.dom.Node> list = new ArrayList<>();
    for (int i = 0;i < nodes.getLength();i++) { list.add(nodes.item(i)); }
    return list;
  }
  
  /**
   * Map from attribute name to value, read from last to first. Because it is a HashMap, iteration
   * order is unspecified; null attributes, as on non-element nodes, give an empty map.
   */
  private Map attributesToMap(NamedNodeMap attributes) {
    HashMap<String, String> map = new HashMap<String, String>();
    if (attributes != null) {
      for (int i = attributes.getLength()-1;i >= 0;i--) {
        org.w3c.dom.Node node = attributes.item(i);
        map.put(node.getNodeName(), node.getNodeValue());
      }
    }
    return map;
  }
  
  private List<org.w3c.dom.Node> itemsWithXPath(String query) { return itemsWithXPath(query, null); }
  
  private List<org.w3c.dom.Node> itemsWithXPath(String query, org.w3c.dom.Node baseNode) {
    // With no base node, the search covers the whole document. If the document is absent too, the
    // query is not run and an empty list is returned.
    if (baseNode == null) { baseNode = engine.getDocument(); }
    else { System.err.println("searching under basenode: "+new WebBotNode(baseNode)); }
    // Prefixes each element step with html: so names resolve in the XHTML namespace through
    // MyNamespaceContext. Quoted text is skipped by tracking the open quote character, and steps
    // already starting with html: are left alone. Example: //div/span[@id='a/b'] becomes
    // //html:div/html:span[@id='a/b']. The first slash is followed by another slash, so only the
    // second one gets the prefix, and the slash inside quotes is ignored.
    if (HTML_NAMESPACE_HACK) {
      StringBuilder sb = new StringBuilder(query);
      char quote = 0;
      // Stops one character early because each slash looks at the character after it.
      for (int i = 0;i < sb.length()-1;i++) {
        char ch = sb.charAt(i);
        if (quote != 0) { if (ch == quote) { quote = 0; } continue; }
        if (ch == '\'' || ch == '"') { quote = ch; continue; }
        if (ch == '/') {
          if (Character.isLetter(sb.charAt(i+1)) && !sb.substring(i).startsWith("/html:")) {
            sb.insert(i+1, "html:");
            // Moves past the inserted text. With the loop's own increment, the next character read
            // is the colon of html:, which is not a slash.
            i += 4;
          }
        }
      }
      query = sb.toString();
    }
    List<org.w3c.dom.Node> matches = new ArrayList<org.w3c.dom.Node>();
    if (baseNode == null) {
      log("cannot retrieve path without a base node or root document");
      return matches;
    }
    log("XPATH:searching for'"+query+"'");
    NodeList nodes = null;
    // An evaluation error is printed and leaves matches empty, so a malformed query and a query
    // with no match give the same result.
    try {
      nodes = (NodeList)xpathLocator.evaluate(query, baseNode, XPathConstants.NODESET);
      for (int i = 0;i < nodes.getLength();i++) { matches.add(nodes.item(i)); }
    } catch (XPathExpressionException e) { e.printStackTrace(); }
    log("XPATH: "+query+"found "+matches.size()+" nodes");
    return matches;
  }
  
  private String verifyXPathAndNode(String xpath, org.w3c.dom.Node node) { return verifyXPathAndNode(xpath, node, false); }
  
  /**
   * Accepts an XPath only if its first match equals the node. isEqualNode compares structure
   * (name, attributes, children), not identity, so an identical-looking earlier element also
   * passes. A blank path, a null node or no match gives null.
   */
  private String verifyXPathAndNode(String xpath, org.w3c.dom.Node node, boolean truncateParents) {
    if (StringUtils.isBlank(xpath) || node == null) { return null; }
    List<org.w3c.dom.Node> nodes = itemsWithXPath(xpath);
    if (nodes==null || nodes.size() <= 0 || !node.isEqualNode(nodes.get(0))) { return null; }
    return xpath;
  }
  
  /**
   * Preference order: the ID-anchored path once re-verified, then the text-content path, then the
   * tag+position path, which is itself null when its verification failed.
   */
  private String getSimplestXPath(org.w3c.dom.Node node) {
    log("Getting simplest path to node: "+node);
    String contentPath = getTextContentXPath(node);
    String idPath = getIDXPath(node);
    String tagPosPath = verifyXPathAndNode(getTagnameAndPositionXPath(node), node);
    log("contentpath: "+contentPath);
    log("idPath: "+idPath);
    log("tagPosPath: "+tagPosPath);
    if (idPath != null) {
      String truncatedIDPath = verifyXPathAndNode(idPath, node, false);
      if (truncatedIDPath != null) { return truncatedIDPath; }
    }
    if (contentPath != null) {
      return contentPath;
    }
    log("  by name+pos: "+tagPosPath);
    return tagPosPath;
  }
  
  private String getTextContentXPath(org.w3c.dom.Node node) {
    if (node == null) { return null; }
    String textContent = node.getTextContent();
    if (StringUtils.isBlank(textContent)) { return null; }
    StringBuilder sb = new StringBuilder("//*[text()=\"").append(textContent).append("\"]");
    String path = verifyXPathAndNode(sb.toString(), node);
    if (path != null) { return path; }
    String tagnamePath = getTagnameAndPositionXPath(node);
    // replace * with tags that match
    sb.replace(0, 3, tagnamePath);
    return verifyXPathAndNode(sb.toString(), node, true);
  }
  
  /**
   * Renders the chain from the top of the tree, or from just below relativeToNode, down to the
   * node, one line per node with growing indent. Text nodes appear as their text, and other nodes
   * as an opening tag with attributes and any node value. Returns an empty string when the node is
   * relativeToNode itself.
   */
  private String getHumanPath(org.w3c.dom.Node node, org.w3c.dom.Node relativeToNode) {
    if (relativeToNode != null && relativeToNode.equals(node)) { return ""; }
    String r = "";
    StringBuilder sb = new StringBuilder();
    String indent = "";
    ArrayList<org.w3c.dom.Node> nodePath = new ArrayList<org.w3c.dom.Node>();
    // build up new path
    while (node != null && node != relativeToNode) {
      nodePath.add(0, node);
      node = node.getParentNode();
    }
    for (org.w3c.dom.Node pnode : nodePath) {
      sb.append(indent);
      if (pnode.getNodeType() == org.w3c.dom.Node.TEXT_NODE) { sb.append(pnode.getTextContent()); }
      else {
        sb.append(indent).append("<").append(pnode.getNodeName());
        Map atts = attributesToMap(pnode.getAttributes());
        if (atts.size() > 0) { sb.append(' '); sb.append(mapToAttributesString(atts)); }
        sb.append('>');
        String value = pnode.getNodeValue();
        if (!StringUtils.isBlank(value)) { sb.append(value); }
      }
      sb.append("\n");
      indent += "  ";
    }
    return sb.toString();
  }

  private String getIDXPath(org.w3c.dom.Node node) {
    org.w3c.dom.Node origNode = node;
    StringBuffer path = new StringBuffer();

    while (node != null) {
      NamedNodeMap atts = node.getAttributes();
      org.w3c.dom.Node idNode = atts==null ? null : atts.getNamedItem("id");
      if (idNode != null) {
        return "//*[@id='" + idNode.getNodeValue() + "']" + getTagnameAndPositionXPath(origNode, node);
      }
      node = node.getParentNode();
    }
    return null;
  }

  public String getTagnameAndPositionXPath(org.w3c.dom.Node node) { return getTagnameAndPositionXPath(node, null); }
  /**
   * Builds an absolute path of tag names with [n] indices only where same-named siblings exist,
   * stopping at relativeToNode or the document node. Text nodes add no step of their own.
   */
  public String getTagnameAndPositionXPath(org.w3c.dom.Node node, org.w3c.dom.Node relativeToNode) {
    // Example: for the second of three sibling td cells, the result is
    // /html/body/table/tbody/tr/td[2]; an element with no same-named sibling gets no index.
    if (relativeToNode != null && relativeToNode.equals(node)) { return ""; }
    String r = "";
    StringBuilder sb = new StringBuilder();
    int position = 0;
    // A text node gets no step, so the path ends at its parent element.
    if (node.getNodeType() != org.w3c.dom.Node.TEXT_NODE) {
      // only add position if needed
      position = getPosition(node);
      sb.append("/" + node.getNodeName() + ( (position == 0) ? "" : "[" + position + "]"));
    }
    org.w3c.dom.Node parent = node.getParentNode();
    // Stops below the document node, so the path begins at the root element.
    while (parent != null && parent != relativeToNode && !"#document".equals(parent.getNodeName())) {
      // only add position if needed
      position = getPosition(parent);
      sb.insert(0, "/" + parent.getNodeName() + ( (position == 0) ? "" : "[" + position + "]"));
      parent = parent.getParentNode();
    }
    r = sb.toString();
    // Lowercases the names and turns DOM pseudo-names into XPath node tests: #text becomes text()
    // and #comment becomes comment(). The regex takes each name up to the next / or [.
    r = r.toLowerCase().replaceAll("#([^/\\[]+)", "$1()");
    // xpath selectors use "text()" instead of #text
    r = r.replace("/html:text()", "/text()");
    // first element in doc is "html[1]" when we need just "html"
    r = r.replaceFirst("html\\[\\d+\\]", "html");
    return r;
  }

  /**
   * Returns 0 when the node has no same-named sibling, so callers omit the index; otherwise it
   * returns the node's 1-based place among same-named siblings. Example: with three li siblings,
   * the first gets 1 from the forward scan, and the third sees two earlier matches and gets 3.
   * Text nodes are named #text, so whitespace between elements never counts against an element
   * name.
   */
  private static int getPosition(org.w3c.dom.Node node) {
    int position = 0;
    org.w3c.dom.Node p = node.getPreviousSibling();
    while (p != null) {
      if (p.getNodeName().equals(node.getNodeName())) { position++; }
      p = p.getPreviousSibling();
    }
    // XPath indices start with 1, so need to increment if we've found any
    if (position > 0) { position++; }
    // only need to check forward if we have _not_ found any previous sibling
    p = node.getNextSibling();
    while (position == 0 && p != null) {
      if (p.getNodeName().equals(node.getNodeName())) { position++; }
      p = p.getNextSibling();
    }
    return position;
  }
  
  /**
   * Logs an indented tree of tags with their attributes. Each level adds three spaces, and
   * children are no longer visited once the prefix reaches nine characters, so output stops three
   * levels below the starting node.
   */
  private void dumpDOM(org.w3c.dom.Node node, String prefix) {
    StringBuilder attsStr = new StringBuilder();
    NamedNodeMap atts = node.getAttributes();
    if (atts != null) {
      for (int i = 0;i < atts.getLength();i++) {
        org.w3c.dom.Node att = atts.item(i);
        attsStr.append(att.getNodeName()).append('=').append(att.getNodeValue()).append(' ');
      }
    }
    log(prefix+"<"+node.getNodeName()+" "+attsStr.toString()+">");
    if (prefix.length() < 9) {
      NodeList children = node.getChildNodes();
      String subPrefix = prefix+"   ";
      for (int i = 0;children != null && i < children.getLength();i++) {
        dumpDOM(children.item(i), subPrefix);
      }
    }
    log(prefix+"</"+node.getNodeName()+">");
  }

  /**
   * Blocks the calling background thread until isLoading is false or maxSeconds pass, and returns
   * false on timeout. It is refused on the FX thread because the running listener that clears
   * isLoading runs there. The 500 ms timed wait re-checks the clock even without a notify.
   * Example: 2.5 gives a cutoff 2500 ms after entry; a negative value is made positive by abs.
   */
  public boolean waitForLoad(float maxSeconds) {
    if (Platform.isFxApplicationThread()) {
      log("Can't wait for webview load on the main application thread");
      return false;
    }
    long startTime = System.currentTimeMillis();
    long cutoffTime = startTime + Math.abs(Math.round(maxSeconds*1000));
    synchronized(loadingLock) {
      log("waitForLoad in bg thread [page="+(isLoading ? "loading" : "done")+"]");
      while(isLoading) {
        if (System.currentTimeMillis() >= cutoffTime) {
          log("waitForLoad cutoff time ("+maxSeconds+") expired");
          return false;
        }
        try {
          loadingLock.wait(500);
        } catch (InterruptedException e) {
          log("loadingLock interrupted");
          e.printStackTrace();
        }
      }
    }
    return true;
  }
  
  /**
   * Escapes a value for a quoted Python-style string in toEncodedString. Backslashes are doubled
   * first so the escapes added afterwards are not doubled again. Null becomes an empty string.
   */
  private String encodeForPython(String str) {
    if (str==null) { return ""; }
    return str.replace("\\", "\\\\").replace("\n", "\\n").replace("'", "\\'").replace("\t", "\\t").replace("\"", "\\\"");
  }
  
  /**
   * Returns the first node whose value could be set, or null; once one succeeds, later nodes are
   * not touched.
   */
  private RobotWebNode setText(List<org.w3c.dom.Node> nodes, String valueToSet) {
    for (org.w3c.dom.Node node : nodes) {
      WebBotNode wnode = new WebBotNode(node);
      if (wnode.setText(valueToSet)) { return wnode; }
    }
    return null;
  }
  
  /**
   * Returns the first node for which a click on it or on one of its ancestors succeeded, or null
   * if none did.
   */
  private org.w3c.dom.Node click(List<org.w3c.dom.Node> thingsToClick) {
    for (org.w3c.dom.Node node : thingsToClick) {
      if (new WebBotNode(node).click()) { return node; }
    }
    return null;
  }
  
  /** a null tagName or tagContent will be treated as a wildcard. Must be called by the java FX thread. */
  private List<org.w3c.dom.Node> nodeSearch(String tagName, String tagContent, Map<String,String> attributes) {
    // Scans every element with the tag name (* for any). It keeps those whose full text content
    // equals the trimmed tagContent and whose attributes include every requested name with an
    // exactly equal value. The node's own text is not trimmed, so surrounding whitespace in the
    // page prevents a match.
    if (!Platform.isFxApplicationThread()) { throw new IllegalThreadStateException("Must invoke linksWithText on the main FX thread"); }
    tagName = tagName==null ? "*" : tagName.trim();
    if (tagContent != null) { tagContent = tagContent.trim(); }
    List<org.w3c.dom.Node> matchingNodes = new ArrayList<org.w3c.dom.Node>();
    List<org.w3c.dom.Node> nodes = nodeListToList(engine.getDocument().getElementsByTagName(tagName));
    for (org.w3c.dom.Node node : nodes) {
      if (tagContent != null && !node.getTextContent().equals(tagContent)) { continue; }
      if (attributes != null) {
        boolean attributesMatch = true;
        NamedNodeMap nodeAtts = node.getAttributes();
        if (nodeAtts == null) { continue; }
        for (String attKey : attributes.keySet()) {
          org.w3c.dom.Node nodeAtt = nodeAtts.getNamedItem(attKey);
          // a missing or differing attribute rejects the node
          if (nodeAtt != null && nodeAtt.getNodeValue().equals(attributes.get(attKey))) { continue; }
          attributesMatch = false;
        }
        if (!attributesMatch) { continue; }
      }
      matchingNodes.add(node);
    }
    if (matchingNodes.size() > 0) { return matchingNodes; }
    return matchingNodes;
  }
  
  /** must be called from the main java FX thread */
  private List<org.w3c.dom.Node> buttonsWithText(String buttonText) {
    // Candidates are submit inputs and all button elements. Matches on exact trimmed text are
    // returned if there are any; only when there are none is a case-insensitive pass tried, so Log
    // In is chosen over log in when both exist.
    if (!Platform.isFxApplicationThread()) { throw new IllegalThreadStateException("Must invoke buttonsWithText on the main FX thread"); }
    buttonText = buttonText.trim();
    List<org.w3c.dom.Node> nodes = new ArrayList<org.w3c.dom.Node>();
    HashMap<String,String> attSearchMap = new HashMap<String, String>();
    attSearchMap.put("type", "submit");
    nodes.addAll(nodeSearch("input", null, attSearchMap));
    nodes.addAll(nodeSearch("button", null, null));
    List<org.w3c.dom.Node> matchingButtons = new ArrayList<org.w3c.dom.Node>();
    for (org.w3c.dom.Node node : nodes) {
      String content = node.getTextContent();
      if (content.trim().equals(buttonText)) { matchingButtons.add(node); }
    }
    if (matchingButtons.size() > 0) {
      return matchingButtons;
    }
    for (org.w3c.dom.Node node : nodes) {
      String content = node.getTextContent();
      if (content.trim().equalsIgnoreCase(buttonText)) { matchingButtons.add(node); }
    }
    return matchingButtons;
  }
  
  public void quit() {
    // Stops page collection and cancels any current load.
    webbot.cleanup();
  }
  
  private static String toURL(String str) {
    str = str.trim();
    try{
      return new URL(str).toExternalForm();
    } catch(MalformedURLException exception){
      // urls like google.com, don't parse as valid URLs.  we want to be lenient, so try again
      // with https before giving up
      if (str.startsWith("http://") || str.startsWith("https://")) { return null; }
      return toURL("https://"+str);
    }
  }
  
  
  /**
   * Formats entries as name="value" pairs separated by spaces, in the map's iteration order; an
   * empty or null map gives an empty string.
   */
  private String mapToAttributesString(Map atts) {
    if (atts == null || atts.size() <= 0) { return ""; }
    StringBuilder sb = new StringBuilder();
    for (Object keyObj : atts.keySet()) {
      if (sb.length() > 0) { sb.append(' '); }
      sb.append(keyObj).append("=\"").append(atts.get(keyObj)).append("\"");
    }
    return sb.toString();
  }






  /**
   * The session handed to scripts. Each page operation wraps a WebTask and blocks the calling
   * background thread through dispatchAndWait, while the collector specs and the collected
   * responses are kept here and shared with the HTTP listener.
   */
  private class WebBot implements RobotWebSession {
    /**
     * When true, downloads that the context does not handle are written to temporary files and
     * shown in the desktop file browser instead of being kept as collected pages.
     */
    private boolean importKnownFiles = true;
    private List<HttpCollector> collections = new ArrayList<HttpCollector>();
    /**
     * Handed out live through getCollectionSpecs, so specs added by beginCollectingPages take
     * effect without re-registering the listener.
     */
    private List<HttpCollectorSpec> collectors = new ArrayList<HttpCollectorSpec>();
    private HttpCollectionListener connectionListener;
    
    void activate() {
      // Registers once: connectionListener stays set until cleanup clears it, so repeated calls do
      // not add duplicate listeners.
      if (connectionListener == null && httpHandler != null) {
        connectionListener = new HttpCollectionListener() {
          @Override public void collectionFinished(HttpCollector collection) {
            System.err.println("Finished collecting page/response: "+collection);
            // first, see if the context wants to handle the file download
            if (context == null || !context.handleDownloadedFile(collection)) {
              if (importKnownFiles && collection.isDownload()) {
                try {
                  // The collector's file name serves as the temp-file suffix, which keeps its
                  // extension.
                  File tmpFile = File.createTempFile("moneybot", collection.getFilename());
                  FileOutputStream fout = new FileOutputStream(tmpFile);
                  IOUtils.copyStream(collection.getPageStream(), fout);
                  System.err.println("saved intercepted file "+tmpFile.getAbsolutePath());
                  Desktop.getDesktop().browseFileDirectory(tmpFile);
                } catch (IOException e1) {
                  e1.printStackTrace();
                }
              } else {
                // The contains check keeps a collection that is reported twice from being listed
                // twice.
                if (!collections.contains(collection)) { collections.add(collection); }
              }
            }
          }
          @Override public List<HttpCollectorSpec> getCollectionSpecs() { return collectors; }
        };
        if (httpHandler != null) { httpHandler.addCollectionListener(connectionListener); }
      }
    }
    /**
     * Clears the specs and unregisters first so nothing further is collected. The load is
     * cancelled on the FX thread, queued when called from elsewhere, and nulling the listener lets
     * a later activate register a fresh one.
     */
    void cleanup() {
      collectors.clear();
      if (httpHandler != null) { httpHandler.removeCollectionListener(connectionListener); }
      if (Platform.isFxApplicationThread()) {
        if (engine != null) { engine.getLoadWorker().cancel(); }
        System.err.println("finished canceling webengine (sync)");
      } else {
        Platform.runLater(()-> {
          if (engine != null) {
            Worker loadWorker = engine.getLoadWorker();
            if (loadWorker != null && loadWorker.isRunning()) {
              loadWorker.cancel();
            }
          }
          System.err.println("finished canceling webengine (async)");
        });
      }
      connectionListener=null;
    }
    

    public void setImportKnownFiles( boolean importKnownFiles ) { this.importKnownFiles = importKnownFiles; }
    /**
     * Negative values are clamped to 0.
     */
    public void setImplicitWait( float secondsToWait ) { implicitWaitSeconds = Math.max(secondsToWait,0);  }
    public void reportError( String errorMessage ) { log("script report:"+errorMessage);  }

    /**
     * Sleeps the given time unconditionally, with negative times sleeping 0 ms, and then waits up
     * to the implicit wait for isLoading to clear.
     */
    public void waitForLoadCompletion( float secondsToWait ) {
      try {
        Thread.sleep(Math.max(0, Math.round(secondsToWait*1000))); // wait for page to update or else just stop waiting
      } catch( InterruptedException e ) {
        e.printStackTrace();
      }
      waitForLoad(implicitWaitSeconds);
    }

    public com.pelnovia.apps.md.controller.bot.RobotWebNode getRootNode() {
      // Wraps the document node itself, so the engine must already exist.
      return new WebBotNode(engine.getDocument());
    }

    public List<RobotWebNode> nodesForXPath(String xpath) { return nodesForXPath(null, xpath); }
    public List<RobotWebNode> nodesForXPath( RobotWebNode rootNode, String xpath ) {
      // A root that is null or not a WebBotNode searches the whole document. If the task has not
      // run within the implicit wait, foundNodes is still null and an empty list is returned.
      org.w3c.dom.Node baseNode = rootNode instanceof WebBotNode ? ((WebBotNode)rootNode).baseNode : null;
      List<RobotWebNode> nodes = new ArrayList<RobotWebNode>();
      WebTask task = new WebTask(WebAction.FIND_NODES, xpath, null, baseNode);
      task.dispatchAndWait();
      List<org.w3c.dom.Node> found = task.foundNodes;
      if (found == null) { return nodes; }
      for (org.w3c.dom.Node node : found) {
        nodes.add(new WebBotNode(node));
      }
      return nodes;
    }

    public RobotWebNode nodeForXPath( String xpath ) { return nodeForXPath(null, xpath); }
    public RobotWebNode nodeForXPath( RobotWebNode rootNode, String xpath ) {
      // Runs the full search and keeps the first match, or null.
      return nodesForXPath(rootNode, xpath).stream().findFirst().orElse(null);
    }

    public String getHTML() {
      // Off the FX thread, the script runs through a FutureTask on that thread, and this thread
      // blocks on get() with no timeout; errors are printed and give null.
      if (Platform.isFxApplicationThread()) { return RobotBrowser.this.getHTML(); }
      FutureTask<String> task = new FutureTask<String>(RobotBrowser.this::getHTML);
      Platform.runLater(task);
      try {
        return task.get();
      } catch (InterruptedException | ExecutionException e) {
        e.printStackTrace();
        return null;
      }
    }
    public void loadURL( String url ) { 
        // Posts the load and waits for isLoading to clear, since load tasks finish on page state
        // rather than on task completion. The boolean is ignored because load tasks leave result
        // null.
        new WebTask(WebAction.LOAD_URL,null,url).dispatchAndWait();
    }
    
    public boolean clickItemWithXPath( String xpath ) {
        // Waits for any current load before running, then clicks the first match, or its nearest
        // clickable ancestor, that can be clicked.
        return new WebTask(WebAction.CLICK_ITEM, xpath).dispatchAndWait(); 
    }
    
    public boolean setValueForXPath( String xpath, String value ) {
        return new WebTask(WebAction.SET_VALUE, xpath, value).dispatchAndWait();
    }
    
    public boolean setValueForNode( RobotWebNode node, String value ) {
      // Only nodes made by this browser carry a DOM node; null and other implementations are
      // refused with a log line. The task then sets the value on that node directly, without an
      // XPath.
      if( node == null ) {
          log("moneybot asked to set value for null node");
          return false; 
      }
      WebBotNode botNode = node instanceof WebBotNode ? (WebBotNode)node : null;
      if( botNode == null ) {
          log("moneybot asked to set value for non-native web node: " + node); 
          return false; 
      }
      return new WebTask(WebAction.SET_VALUE, null, value, botNode.baseNode).dispatchAndWait();
    }

    public boolean clickItemWithLinkText( String linkText ) {
        // Matches any element with a direct text node exactly equal to linkText, not only links;
        // the click then walks up to the nearest clickable ancestor.
        return new WebTask(WebAction.CLICK_ITEM, "//*[text()='" + linkText + "']").dispatchAndWait(); 
    }
    
    public boolean clickButtonWithText( String buttonText ) {
        // True only when one of the matched buttons was clicked, because this task's result is the
        // clicked node or null.
        return new WebTask(WebAction.CLICK_BUTTON_WITH_TEXT, null, buttonText).dispatchAndWait(); 
    }

    public void beginCollectingPages( String mimeType, String domain, String path, boolean download ) {
      // Appended to the list the HTTP listener hands out through getCollectionSpecs; cleanup
      // clears it.
      collectors.add(new HttpCollectorSpec(mimeType, domain, path, download));
    }

    public List<RobotWebPage> getCollectedPages() {
      List<RobotWebPage> pages = new ArrayList<RobotWebPage>();
      // Wraps each collection kept so far in a BotPage that reads from it when asked.
      for (HttpCollector collector : collections) { pages.add(new BotPage(collector)); }
      return pages;
    }

  } // end java bot definitions
  
  private class BotPage implements RobotWebPage {
    private HttpCollector collector;

    BotPage(HttpCollector collector) { this.collector = collector; }
    public String getPageContents() {
      try {
        // Reads the whole response stream and decodes it with the collector's reported encoding;
        // an I/O error yields an empty string.
        byte[] buf = IOUtils.readFully(collector.getPageStream());
        return new String(buf, collector.getStreamEncoding());
      } catch( IOException e ) {
        System.err.println("exception converting page contents to string");
        e.printStackTrace();
      }
      return "";

    }
    public String getPageURL() { return collector.getUrl().toString();  }
    public Map<String,List<String>> getHeaders() { return collector.getHeaders().copyToMap(); }
    
  }
  
  private class WebBotNode implements RobotWebNode {
    private org.w3c.dom.Node baseNode; // will be same doc as WebView, should be read-only

    WebBotNode(org.w3c.dom.Node baseNode) { this.baseNode=baseNode; }
    
    org.w3c.dom.Node getBaseNode() { return baseNode; }
    
    public List<RobotWebNode> subelements() { return getBotNodeList(baseNode.getChildNodes()); }
    public String getText() { return baseNode.getTextContent(); }
    
    public void addToString(StringBuilder sb, String indent) {
      // Renders the node as indented pseudo-markup. A node with no value and no children is
      // written self-closed, text children are inlined, and element children start on new lines
      // with two more spaces of indent. Example: a link with text Go prints as <a href="x">Go</a>,
      // and an empty br prints as <br/>.
      sb.append(indent).append("<").append(baseNode.getNodeName());
      Map atts = attributesToMap(baseNode.getAttributes());
      if (atts.size() > 0) { sb.append(' '); sb.append(mapToAttributesString(atts)); }
      List<RobotWebNode> kids = subelements();
      String value = baseNode.getNodeValue();
      boolean empty = true;
      boolean closedTag = false;
      if (StringUtils.isBlank(value) && kids.size() <= 0) {
        closedTag = true;
        sb.append("/>");
      } else {
        sb.append('>');
      }
      if (!StringUtils.isBlank(value)) { sb.append(value); empty = false; }
      if (kids.size() > 0) {
        empty=false;
        indent = indent+"  ";
        for (RobotWebNode node : kids) {
          // The cast holds because getBotNodeList creates a WebBotNode for every child.
          WebBotNode wnode = (WebBotNode)node;
          if (wnode.baseNode.getNodeType() == org.w3c.dom.Node.TEXT_NODE) { sb.append(wnode.baseNode.getTextContent()); }
          else {
            sb.append('\n');
            wnode.addToString(sb, indent);
          }
        }
      }
      if (!closedTag) { sb.append("</").append(baseNode.getNodeName()).append(">"); }
    }
    public String toString() {
      StringBuilder sb = new StringBuilder();
      addToString(sb, "");
      return sb.toString();
    }
    
    /**
     * Shows the full ancestor chain down to this node, as getHumanPath renders it.
     */
    public String getParentString() { return getHumanPath(baseNode, null); }
    
    /** attempts to click on the node represented by this object, and
     * if that is not clickable then attempts to click on ancestors 
     * until a successful click is made. */
    boolean click() {
      // Trying the node first and then each ancestor means a click on text inside a link or button
      // reaches the element that handles it.
      if (clickNode(baseNode)) { return true; }
      org.w3c.dom.Node parentNode = baseNode.getParentNode();
      while (parentNode != null) {
        if (clickNode(parentNode)) { return true; }
        parentNode = parentNode.getParentNode();
      }
      log("unable to click on node (or any parent): "+this);
      return false;
    }

    /** tries to determine whether or not this node is enabled, based on readonly or
     * disabled properties.  As a start, only checks input or button elements. */
    public boolean isEnabled() {
      // Hidden inputs count as disabled, and for buttons the type string is compared as well. Any
      // other element, including links, is reported enabled.
      if (baseNode instanceof HTMLInputElement) {
        HTMLInputElement inputNode = (HTMLInputElement)baseNode;
        if (inputNode.getReadOnly()) { return false; }
        if (inputNode.getDisabled()) { return false; }
        if (inputNode.getType().equalsIgnoreCase("hidden")) { return false; }
      } else if (baseNode instanceof HTMLButtonElement) {
        HTMLButtonElement buttonNode = (HTMLButtonElement)baseNode;
        if (buttonNode.getDisabled()) { return false; }
        if (buttonNode.getType().equalsIgnoreCase("hidden")) { return false; }
      }
      return true;
    }

    private boolean clickNode(org.w3c.dom.Node node) {
      // Returns true only when some action was taken. Anchors and link elements run their onclick
      // script if present, or else load their href. Enabled inputs submit their form, are clicked,
      // or are selected depending on type, and enabled buttons need a form. Anything else returns
      // false so click() moves on to the parent.
      if (node instanceof HTMLAnchorElement) {
        log("found anchor element: "+node);
        HTMLAnchorElement link = (HTMLAnchorElement)node;
        // The onclick attribute text runs as a script in the page rather than as a dispatched DOM
        // event, and the href is then not followed.
        String clickJS = link.getAttribute("onclick");
        if (!StringUtils.isBlank(clickJS)) { engine.executeScript(clickJS); return true; }
        String href = link.getHref();
        if (!StringUtils.isBlank(href)) { engine.load(href); return true; }
      } else if (node instanceof HTMLInputElement && !((HTMLInputElement)node).getDisabled()) {
        log("found input element: "+node);
        HTMLInputElement inputNode = (HTMLInputElement)node;
        HTMLFormElement form = inputNode.getForm();
        // A submit input inside a form submits the form directly; a submit input with no form
        // falls to the next branch, where submit is a clickable type and gets click().
        if (inputNode.getType().equalsIgnoreCase("submit") && form != null) {
          form.submit();
        } else if (CLICKABLE_INPUT_TYPES.containsKey(inputNode.getType().toLowerCase())) {
          inputNode.click();
        } else {
          // Other input types are selected instead of clicked, and that still counts as success.
          inputNode.select();
        }
        return true;
      } else if (node instanceof HTMLButtonElement && !((HTMLButtonElement)node).getDisabled()) {
        log("found button element: "+node);
        HTMLButtonElement button = (HTMLButtonElement)node;
        HTMLFormElement form = button.getForm();
        // For a button with a form: reset resets the form, type button gets a synthetic bubbling,
        // cancelable click event so page handlers run, and any other type, submit or unspecified,
        // submits the form.
        if (form != null) {
          String type = button.getType();
          if ("reset".equalsIgnoreCase(type)) {
            form.reset();
          } else if ("button".equalsIgnoreCase(type)) {
            Event clickEvent = ((DocumentEvent)button.getOwnerDocument()).createEvent("HTMLEvents");
            clickEvent.initEvent("click", true, true);
            ((EventTarget)button).dispatchEvent(clickEvent);
          } else {
            form.submit();
          }
          return true;
        }
        log("encountered button with no associated form; cannot click: "+button);
      } else if (node instanceof HTMLLinkElement && !((HTMLLinkElement)node).getDisabled()) {
        // An HTMLLinkElement is a link tag; it is handled like an anchor but skipped when
        // disabled.
        HTMLLinkElement link = (HTMLLinkElement)node;
        String clickJS = link.getAttribute("onclick");
        if (!StringUtils.isBlank(clickJS)) { engine.executeScript(clickJS); return true; }
        String href = link.getHref();
        if (!StringUtils.isBlank(href)) { engine.load(href); return true; }
      }
      return false;
    }
    
    /** attempts to set the value of the node represented by this object, returns true if something was set */
    private boolean setText(String value) {
      // Only input elements change; the value is written to the value property and also as text
      // content and node value. Anything else returns false, so setText over a list tries the next
      // node.
      if (baseNode instanceof HTMLInputElement) {
        HTMLInputElement input = (HTMLInputElement)baseNode;
        input.setValue(value);
        input.setTextContent(value);
        baseNode.setNodeValue(value);
        return true;
      }
      log("unable to set node value for '"+baseNode+"'");
      return false;
    }
    
  } // end java web bot node implementation creation

  /**
   * actionFromString maps lowercase names to actions and falls back to LOAD_URL for anything
   * unrecognised; stringValue gives a name for each action, with both load actions giving load.
   */
  private enum WebAction {
    LOAD_URL,LOAD_STRING,FIND_NODES,CLICK_ITEM,CLICK_BUTTON_WITH_TEXT,SET_VALUE,WAIT_FOR_LOAD;
    static WebAction actionFromString(String actionStr) {
      actionStr = actionStr.toLowerCase();
      if (actionStr.equals("findnodes")) { return FIND_NODES; }
      if (actionStr.equals("click")) { return CLICK_ITEM; }
      if (actionStr.equals("clickbtntxt")) { return CLICK_BUTTON_WITH_TEXT; }
      if (actionStr.equals("setvalue")) { return SET_VALUE; }
      if (actionStr.equals("wait")) { return WAIT_FOR_LOAD; }
      return LOAD_URL;
    }
    public String stringValue() {
      switch(this) {
        case FIND_NODES: return "findnodes";
        case CLICK_ITEM: return "click";
        case CLICK_BUTTON_WITH_TEXT: return "clickbtntext";
        case SET_VALUE: return "setvalue";
        case WAIT_FOR_LOAD: return "wait";
      }
      return "load";
    }
    public boolean isLoadAction() {
      // Load actions count as done when the page stops loading rather than when run() returns, and
      // dispatch does not hold them back behind a pending load.
      return this == LOAD_URL || this == LOAD_STRING;
    }
  }

  /** called on the java FX thread */
  private class WebTask implements Runnable {
    /**
     * Inputs are action, xPath, value and an optional actionNode. run() on the FX thread fills
     * foundNodes, result and error, then flags actionFinished and notifies threads waiting on the
     * task.
     */
    WebAction action;
    String xPath;
    String value;
    org.w3c.dom.Node actionNode;
    List<org.w3c.dom.Node> foundNodes = null;
    Object result = null;
    Throwable error = null;
    /**
     * Written by run on the FX thread and read by waitForResult on the waiting thread; the 500 ms
     * timed wait re-checks it.
     */
    private boolean actionFinished = false;

    /** builds a webtask for any action that doesn't set a value */
    WebTask(WebAction action, String xPath) {
      this.action=action;
      this.xPath=xPath;
    }

    /** builds a webtask for an action that sets a value */
    WebTask(WebAction action, String xPath, String value) {
      this.action=action;
      this.xPath=xPath;
      this.value=value;
    }
    
    /** builds a webtask for an action that sets a value */
    WebTask(WebAction action, String xPath, String value, org.w3c.dom.Node actionNode) {
      this.action=action;
      this.xPath=xPath;
      this.value=value;
      this.actionNode=actionNode;
    }

    public WebTask(WebAction action) { this(action,null); }
    
    /**
     * Renders the task as one line of Python-style calls on a bot object, which dispatch sends to
     * listeners' logEvent. A node-based SET_VALUE prints the placeholder NODE because a DOM node
     * has no text form.
     */
    public String toEncodedString() {
      switch(action) {
        case FIND_NODES: return "nodes = bot.nodesForXPath('"+encodeForPython(xPath)+"')";
        case CLICK_ITEM: return "bot.clickItemWithXPath('"+encodeForPython(xPath)+"')";
        case CLICK_BUTTON_WITH_TEXT: return "bot.clickButtonWithText('"+encodeForPython(value)+"')";
        case SET_VALUE: 
          if (actionNode != null) {
            return "bot.setValueForNode( NODE, '"+encodeForPython(value)+"')";
          }
          return "bot.setValueForXPath('"+encodeForPython(xPath)+"', '"+encodeForPython(value)+"')";
        case WAIT_FOR_LOAD: return "bot.waitForLoad(2) # wait two seconds";
        case LOAD_URL: return "bot.loadURL('"+encodeForPython(value)+"')";
        case LOAD_STRING: return "bot.loadString('"+encodeForPython(value)+"')";
      }
      return "# webaction: "+action+": xpath="+encodeForPython(xPath)+"; value="+encodeForPython(value);
    }

    @Override public void run() {
      // Runs on the FX thread, where DOM and engine calls happen. Any exception is kept in error,
      // and the finally block marks the task finished and wakes waiters even after a failure.
      log ("running action on " + loadStatus() + " main thread "+toString());
      try {
        switch(action) {
        case FIND_NODES:
          foundNodes = itemsWithXPath(xPath, actionNode);
          result = foundNodes;
          break;
        case CLICK_ITEM:
          foundNodes = itemsWithXPath(xPath);
          result = foundNodes;
          click(foundNodes);
          break;
        case CLICK_BUTTON_WITH_TEXT:
          foundNodes = buttonsWithText(value);
          // Here result is the clicked node, or null when nothing could be clicked.
          result = RobotBrowser.this.click(foundNodes);
          break;
        case SET_VALUE:
          if (actionNode == null) {
            foundNodes = itemsWithXPath(xPath);
          } else {
            // A node-based request skips the XPath search.
            foundNodes = Arrays.asList(actionNode);
          }
          result = RobotBrowser.this.setText(foundNodes, value);
          break;
        case WAIT_FOR_LOAD:
          result = "waited";
          break;
        case LOAD_URL:
          {
            String url = toURL(value);
            // Cancelling fires the running listener, which clears isLoading. Setting it again
            // before load keeps waiters from taking the cancelled load's end as this load's
            // completion. A URL that cannot be parsed skips the load.
            engine.getLoadWorker().cancel();
            if (url != null) {
              isLoading = true;
              engine.load(url);
            }
          }
          break;
        case LOAD_STRING:
          {
            String pageContent = value;
            engine.getLoadWorker().cancel();
            isLoading = true;
            // The engine held by webview is the same object as engine.
            webview.getEngine().loadContent(pageContent);
          }
          break;
        }
      } catch (Throwable e) {
        error = e;
        e.printStackTrace();
      } finally {
        actionFinished=true;
        log("finished webtask "+taskNum+" "+loadStatus()+" "+toString());
        synchronized(this) { notifyAll(); }
      }
    }

    private int taskNum = taskCounter++;
    private void waitForResult(float maxWaitSeconds) {
      // Load actions are finished once isLoading is false, and others once run() has set
      // actionFinished. The check outside the lock skips waiting entirely. Inside, the wait is
      // timed because page-load completion notifies loadingLock, not this task, so only polling
      // sees it. Example: 120 seconds allows up to 240 waits of 500 ms, and a timeout is only
      // logged.
      final long waitIncrementMs = 500;
      boolean isFinished = action.isLoadAction() ? !isLoading : actionFinished;
      if (maxWaitSeconds <= 0 || isFinished) { return; }
      
      long expirationTime = System.currentTimeMillis() + Math.round(maxWaitSeconds*1000);
      synchronized(this) {
        isFinished = action.isLoadAction() ? !isLoading : actionFinished;
        while (!isFinished && System.currentTimeMillis() < expirationTime) {
          try {
            this.wait(waitIncrementMs);
          } catch (InterruptedException e) {
            e.printStackTrace();
          }
          isFinished = action.isLoadAction() ? !isLoading : actionFinished;
        }
        if (!isFinished) {
          log("timed out! "+taskNum+" "+loadStatus());
        }
      }
    }

    private String loadStatus() {
      // Snapshot of page and task state for log lines.
      return "[page="+(isLoading ? "loading" : "done")+" action="+(actionFinished ? "finished" : "working")+"]";
    }

    private void dispatch() {
      // Load actions set isLoading before posting, so a wait started right after cannot see the
      // previous page as done. On the FX thread the task runs inline. Elsewhere, non-load actions
      // first block until any current load ends, up to the implicit wait, and the task is then
      // queued with runLater.
      if (action.isLoadAction()) { isLoading=true; }
      // Listeners get the script form before the task runs.
      for (WebBrowserListener l : listeners) { l.logEvent(toEncodedString()); }
      if (Platform.isFxApplicationThread()) {
        log("dispatching action on "+loadStatus()+" main thread "+toString());
        this.run();
      } else {
        log("dispatching action on "+loadStatus()+" background thread, after waiting for load "+toString());
        if (!action.isLoadAction()) {
          waitForLoad(implicitWaitSeconds);
        }
        Platform.runLater(this);
      }
    }
    boolean dispatchAndWait() {
      // Off the FX thread this waits up to the implicit wait. On the FX thread run() has already
      // happened inline, and waiting would only stall the thread that does the page work. Returns
      // whether run() produced a non-null result; load tasks leave result null and so return
      // false.
      dispatch();
      if (!Platform.isFxApplicationThread()) {
        waitForResult(implicitWaitSeconds);
      } else {
        log("cannot wait on main thread for result "+this);
      }
      return result != null;
    }

    public String toString() {
      StringBuilder sb = new StringBuilder("webtask:");
      sb.append(action);
      if (xPath!=null) { sb.append("xpath=").append(xPath).append(";"); }
      if (value!=null) { sb.append("val=").append(value).append(";"); }
      if (actionNode!=null) { sb.append("node=non-null").append(";"); }
      // Found nodes, result and error are shown only once the task has finished.
      if (actionFinished) {
        sb.append(" -> ");
        if (foundNodes != null) { sb.append("nodes:").append(foundNodes).append(" "); }
        if (result != null) { sb.append("result:").append(result).append(" "); }
        if (error != null) { sb.append("error:").append(error).append(" "); }
      }
      return sb.toString();
    }
    

  }
  
  private class MyNamespaceContext implements NamespaceContext {
    /**
     * Resolves prefixes for xpathLocator. html maps to the XHTML namespace so the html: steps
     * added by itemsWithXPath match the page's HTML elements. The empty prefix maps to the
     * document's default namespace, and any other prefix to what the document declares, with the
     * current document read on each lookup.
     */
    public String getNamespaceURI(String prefix) {
      switch(prefix) {
        case "":
          log("getNamespaceURI('"+prefix+"')");
          return webview.getEngine().getDocument().lookupNamespaceURI(null);
          
        case "html":
          return "http://www.w3.org/1999/xhtml";
      }
      log("getNamespaceURI('"+prefix+"')");
      return webview.getEngine().getDocument().lookupNamespaceURI(prefix);
    } 
    public String getPrefix(String namespaceURI) {
      return webview.getEngine().getDocument().lookupPrefix(namespaceURI);
    }
    public Iterator<String> getPrefixes(String namespaceURI) {
      // Lists the two prefixes this context resolves by name, whatever URI is asked for.
      return Arrays.asList("","html").iterator();
    }
  };
}
