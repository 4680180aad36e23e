/*
 * Shows HTML help pages, loaded as class path resources, in a read-only editor pane with back,
 * forward and index buttons above it. Button presses, link clicks and outside section requests all
 * end in loadURL or goneToURL, which set currentURL. A successful new visit pushes the old page on
 * the back stack and clears the forward stack, while back and forward move pages between the two
 * stacks. updateButtons runs after each move, so each button is enabled only while its stack holds
 * a page.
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
  /**
   * Page shown now; relative page names are resolved against it.
   */
  private URL currentURL = null;
  private URL indexURL = null;
  private JButton prevButton;
  private JButton nextButton;
  private JButton indexButton;
  private Stack backStack = new Stack();
  private Stack fwdStack = new Stack();

  public HelpPane(PelnoviaGUI mdGUI, String helpDir, String section) {
    // Strip a leading slash so the path can be used as a class loader resource name
    if (helpDir != null && helpDir.startsWith("/")) {
      helpDir = helpDir.substring(1);
    }

    setLayout(new GridBagLayout());

    ClassLoader cl = this.getClass().getClassLoader();

    // The index page is looked up as helpDir plus "index.html". A null class loader means the
    // bootstrap loader, so the system loader is asked instead. If nothing is found, both URLs stay
    // null.
    try {
      if(cl == null) {
        this.currentURL = ClassLoader.getSystemResource(helpDir + "index.html");
      } else {
        this.currentURL = cl.getResource(helpDir + "index.html");
      }

      this.indexURL = this.currentURL;
    } catch(Exception e) {
      e.printStackTrace(System.err);
    }

    this.nextButton = new JButton(mdGUI.getStr("forward"));
    this.prevButton = new JButton(mdGUI.getStr("back"));
    this.indexButton = new JButton(mdGUI.getStr("index"));
    this.htmlArea = new JEditorPane();
    this.htmlArea.setEditable(false);
    this.htmlArea.addHyperlinkListener(this);
    add(this.prevButton, AwtUtil.getConstraints(0, 0, 0.0F, 0.0F, 1, 1, true, true));
    add(this.nextButton, AwtUtil.getConstraints(1, 0, 0.0F, 0.0F, 1, 1, true, true));
    add(this.indexButton, AwtUtil.getConstraints(2, 0, 0.0F, 0.0F, 1, 1, true, true));
    add(new JScrollPane(this.htmlArea), AwtUtil.getConstraints(0, 1, 1.0F, 1.0F, 10, 1, true, true));
    if(PelnoviaGUI.isMacOSX) {
      add(Box.createVerticalStrut(15), AwtUtil.getConstraints(0, 2, 0.0F, 0.0F, 1, 1, false, false));
    }

    this.nextButton.addActionListener(this);
    this.prevButton.addActionListener(this);
    this.indexButton.addActionListener(this);
    // Loaded directly rather than through gotoURL, so the first page leaves no back entry. For
    // example, "shortcuts.html" next to a found index resolves to the shortcuts page in the same
    // directory.
    this.loadURL(section);
    this.updateButtons();
  }

  public void hyperlinkUpdate(HyperlinkEvent e) {
    if(e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
      JEditorPane pane = (JEditorPane)e.getSource();
      if(e instanceof HTMLFrameHyperlinkEvent) {
        HTMLFrameHyperlinkEvent evt = (HTMLFrameHyperlinkEvent)e;
        HTMLDocument doc = (HTMLDocument)pane.getDocument();
        // The document loads frame links into their target frame; only the history is updated
        // here.
        doc.processHTMLFrameHyperlinkEvent(evt);
        this.goneToURL(e.getURL());
      } else {
        try {
          // Decode encoded spaces before loading the link
          URL url = new URL(e.getURL().toString().replaceAll("%20", " "));
          pane.setPage(url);
          this.goneToURL(url);
        } catch (Throwable t) {
          t.printStackTrace();
        }
      }
    }

  }

  public void actionPerformed(ActionEvent evt) {
    Object src = evt.getSource();
    if(src == this.nextButton) {
      this.goForward();
    } else if(src == this.prevButton) {
      this.goBack();
    } else if(src == this.indexButton) {
      this.gotoURL(this.indexURL);
    }

  }

  /**
   * The target is only peeked at first and popped after a successful load, so a page that fails to
   * load stays on the forward stack. An empty stack makes peek throw, which is caught, and the
   * buttons are refreshed either way.
   */
  void goForward() {
    try {
      URL newURL = (URL)this.fwdStack.peek();
      URL oldURL = this.currentURL;
      if(this.loadURL(newURL)) {
        if(oldURL != null) {
          this.backStack.push(oldURL);
        }

        this.fwdStack.pop();
      }
    } catch (Exception e) {
      System.err.println("Error moving forward: " + e);
      e.printStackTrace(System.err);
    } finally {
      this.updateButtons();
    }

  }

  /**
   * Mirror of goForward: the current page moves to the forward stack only after the earlier page
   * has loaded.
   */
  void goBack() {
    try {
      URL newURL = (URL)this.backStack.peek();
      URL oldURL = this.currentURL;
      if(this.loadURL(newURL)) {
        if(oldURL != null) {
          this.fwdStack.push(oldURL);
        }

        this.backStack.pop();
      }
    } catch (Exception e) {
      System.err.println("Error moving forward: " + e);
      e.printStackTrace(System.err);
    } finally {
      this.updateButtons();
    }

  }

  private void updateButtons() {
    this.prevButton.setEnabled(!this.backStack.empty());
    this.nextButton.setEnabled(!this.fwdStack.empty());
  }

  /**
   * Records a page the editor already displays, without loading it again. The previous page goes
   * on the back stack and forward history is dropped, as after any new visit. Always returns true.
   */
  public boolean goneToURL(URL url) {
    URL oldURL = null;
    if(this.currentURL != null) {
      oldURL = this.currentURL;
    }

    this.currentURL = url;
    if(oldURL != null) {
      this.fwdStack.removeAllElements();
      this.backStack.push(oldURL);
    }

    this.updateButtons();
    return true;
  }

  /**
   * Resolves pageName against the current page, so "index.html" seen from a page in the help
   * directory names the index there. A malformed name prints an error and returns false.
   */
  public boolean gotoURL(String pageName) {
    try {
      return this.gotoURL(new URL(this.currentURL, pageName));
    } catch (Exception e) {
      System.err.println("Error: " + e);
      return false;
    }
  }

  public boolean gotoURL(URL url) {
    URL oldURL = this.currentURL;
    boolean success = this.loadURL(url);
    if(success && oldURL != null) {
      this.fwdStack.removeAllElements();
      this.backStack.push(oldURL);
    }

    this.updateButtons();
    return success;
  }

  private boolean loadURL(String url) {
    URL newURL = null;

    try {
      if(this.currentURL != null) {
        newURL = new URL(this.currentURL, url);
      } else {
        newURL = new URL(url);
      }

     return this.loadURL(newURL);
    } catch (Exception e) {
      System.err.println("Exception converting string to URL: " + e);
      e.printStackTrace(System.err);
      return false;
    }
  }

  /**
   * currentURL changes only when setPage succeeds, so after a failure it still names the page on
   * screen; a failure beeps and returns false.
   */
  private boolean loadURL(URL newURL) {
    try {
      this.htmlArea.setContentType("text/html; charset=UTF8");
      this.htmlArea.setPage(newURL);
      this.currentURL = newURL;
      return true;
    } catch (Exception e) {
      System.err.println("got exception: " + e);
      e.printStackTrace(System.err);
      this.getToolkit().beep();
      return false;
    }
  }
}
