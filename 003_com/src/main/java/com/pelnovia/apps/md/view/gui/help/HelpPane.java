/*
 * Browses HTML help pages in a read-only JEditorPane with back, forward and index buttons. Pages
 * are class-path resources under the help directory, and that directory's index.html is both the
 * base for resolving names and the index button's target. Two stacks hold the history. Each
 * successful new navigation pushes the previous page onto backStack and clears fwdStack. goBack
 * and goForward move a URL between the stacks only when its page loads. updateButtons follows
 * every stack change so that each button is enabled only while its stack is not empty.
 */
package com.pelnovia.apps.md.view.gui.help;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.awt.AwtUtil;

import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Stack;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

class HelpPane extends JPanel implements HyperlinkListener, ActionListener {

  private JEditorPane htmlArea;
  
  private URL currentURL = null;
  /**
   * Set once in the constructor and stays null if no index.html resource is found.
   */
  private URL indexURL = null;
  
  private JButton prevButton;
  private JButton nextButton;
  private JButton indexButton;
  
  /**
   * Raw stacks of URL, where the top is the page the matching button would load.
   */
  private Stack backStack =new Stack();
  private Stack fwdStack=new Stack();

  /** Creates a new instance of HelpPane */
  public HelpPane(PelnoviaGUI mdGUI, String helpDir, String section) {
    
    // resource lookups take a path without a leading slash
    if (helpDir!=null && helpDir.startsWith("/"))
      helpDir=helpDir.substring(1);

    setLayout(new GridBagLayout());
    
    // getClassLoader can return null, for example for bootstrap-loaded classes, so the system
    // resource lookup is used in that case.
    ClassLoader cl=getClass().getClassLoader();
    try {
      if (cl==null) {
        // no class loader: fall back to the system class loader
        currentURL = ClassLoader.getSystemResource(helpDir+"index.html");
      }
      else {
        currentURL=cl.getResource(helpDir+"index.html");
      }
      // Seeding currentURL lets the first section name resolve against the help directory, so
      // "begin.html" loads the begin.html beside index.html. If the resource is missing,
      // currentURL stays null and the section must be an absolute URL.
      indexURL=currentURL;
    }
    catch (Exception e) {
      e.printStackTrace(System.err);
    }
    
    nextButton=new JButton(mdGUI.getStr("forward"));
    prevButton=new JButton(mdGUI.getStr("back"));
    indexButton=new JButton(mdGUI.getStr("index"));
        
    htmlArea = new JEditorPane();
    htmlArea.setEditable(false);
    htmlArea.addHyperlinkListener(this);

    add(prevButton, AwtUtil.getConstraints(0, 0, 0.0F, 0.0F, 1, 1, true, true));
    add(nextButton, AwtUtil.getConstraints(1, 0, 0.0F, 0.0F, 1, 1, true, true));
    add(indexButton, AwtUtil.getConstraints(2, 0, 0.0F, 0.0F, 1, 1, true, true));
    // The scroll pane spans ten columns with weight 1.0 in both directions, so it takes all extra
    // space while the buttons keep their natural size.
    add(new JScrollPane(htmlArea), AwtUtil.getConstraints(0, 1, 1.0F, 1.0F, 10, 1, true, true));
    if (PelnoviaGUI.isMac) {
      add(Box.createVerticalStrut(15), AwtUtil.getConstraints(0, 2, 0.0F, 0.0F, 1, 1, false, false));
    }
    
    nextButton.addActionListener(this);
    prevButton.addActionListener(this);
    indexButton.addActionListener(this);
    // The first page goes through loadURL rather than gotoURL, so it adds no history and both
    // buttons start disabled.
    loadURL(section);
    updateButtons();
  }
  
  /**
  
  * Notification of a change relative to a 
  * hyperlink.
  */
  public void hyperlinkUpdate(HyperlinkEvent e) {
    // Only clicks are handled, so hover enter and exit events are ignored.
    if (e.getEventType()==HyperlinkEvent.EventType.ACTIVATED) {

      JEditorPane pane = (JEditorPane) e.getSource();
      // For frame links the HTML document updates the target frame itself, and then the link URL
      // is recorded in the history.
      if (e instanceof HTMLFrameHyperlinkEvent) {
        HTMLFrameHyperlinkEvent evt = (HTMLFrameHyperlinkEvent)e;
        HTMLDocument doc = (HTMLDocument)pane.getDocument();
        doc.processHTMLFrameHyperlinkEvent(evt);
        goneToURL(e.getURL()); 
      } else {
        try {
          // Every "%20" in the link is turned into a literal space before loading. This path calls
          // setPage directly rather than loadURL. On any Throwable the trace is printed and the
          // history is left unchanged.
          URL url = new URL(e.getURL().toString().replaceAll("%20", " "));
          pane.setPage(url);
          goneToURL(url);
        } catch (Throwable t) {
          t.printStackTrace();
        }
      }
    }
  }
  
  /** Standard Action Listener */
  public void actionPerformed(ActionEvent evt) {
    Object src=evt.getSource();
    if (src==nextButton)
      goForward();
    else if (src==prevButton)
      goBack();
    else if (src==indexButton) 
      gotoURL(indexURL);
  }
  
  /*
  * Go forward in the document
  */
  void goForward() {
    try {
      // peek rather than pop, so the entry stays if the load fails. On an empty stack peek throws,
      // which the catch absorbs.
      URL newURL=(URL)fwdStack.peek();
      URL oldURL=currentURL;
      if (loadURL(newURL)) {
        if (oldURL!=null)
          backStack.push(oldURL);
        fwdStack.pop();
      }
    }
    catch (Exception e) {
      System.err.println("Error moving forward: "+e);
      e.printStackTrace(System.err);
    }
    finally {
      // Runs even after an exception, so the buttons always match the stacks.
      updateButtons();
    }
  }
  
  /*
  * Go back in the document
  */
  
  void goBack() {
    try {
      URL newURL=(URL)backStack.peek();
      URL oldURL=currentURL;
      if (loadURL(newURL)) {
        if (oldURL!=null)
          fwdStack.push(oldURL);
        backStack.pop();
      }
    }
    catch (Exception e) {
      System.err.println("Error moving back: "+e);
      e.printStackTrace(System.err);
    }
    finally {
      updateButtons();
    }      
  }
  
  private void updateButtons() {
    prevButton.setEnabled(!backStack.empty());
    nextButton.setEnabled(!fwdStack.empty());
  }
  
  /**
   * Records a page that is already displayed without loading it, and always returns true. When
   * there was no previous page, nothing is pushed and fwdStack is not cleared.
   */
  public boolean goneToURL(URL url) {
    URL oldURL=null;
    if (currentURL!=null) {
      oldURL=currentURL;
    }
    currentURL = url;
    if (oldURL!=null) {
      fwdStack.removeAllElements();
      backStack.push(oldURL);
    }
    updateButtons();
    return true;
  }
  
  public boolean gotoURL(String url) {
    try {
      // With a null currentURL the string must be an absolute URL. Otherwise the constructor
      // throws and false is returned.
      return gotoURL(new URL(currentURL, url));
    }
    catch (Exception e) {
      System.err.println("Error: "+e);
      return false;
    }
  }
  
  /** Go to a new URL */
  public boolean gotoURL(URL url) {
    URL oldURL=currentURL;

    // The history changes only on success. A failed load beeps and leaves both stacks untouched.
    boolean success=loadURL(url);
    if (success) {
      if (oldURL!=null) {
        fwdStack.removeAllElements();
        backStack.push(oldURL);
      }
    }

    updateButtons();
    return success;
  }
  
  private boolean loadURL(String url) {
    URL newURL=null;
    try {
      // Relative names resolve against the current page. For example, "shortcuts.html" while a
      // page in the help directory is shown becomes the sibling file.
      newURL=currentURL!=null ? new URL(currentURL, url) : new URL(url);
      return loadURL(newURL);
    }
    catch (Exception e) {
      System.err.println("Exception converting string to URL: "+e);
      e.printStackTrace(System.err);
    }
    return false;
  }
  
  private boolean loadURL(URL newURL) {
    try {
      // The content type is set again before every load, so each page is read as HTML.
      htmlArea.setContentType("text/html; charset=UTF8");

      htmlArea.setPage(newURL);
      // Reached only if setPage did not throw, so currentURL always names the last page that
      // loaded.
      currentURL=newURL;
      return true;
    }
    catch (Exception e) {
      System.err.println("got exception: "+e);
      e.printStackTrace(System.err);
      getToolkit().beep();
      return false;
    }
  }
  
}
