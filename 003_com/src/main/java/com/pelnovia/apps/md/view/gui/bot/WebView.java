package com.pelnovia.apps.md.view.gui.bot;

import com.pelnovia.apps.md.view.gui.PelnoviaGUI;
import com.pelnovia.apps.md.view.gui.SecondaryFrame;
import com.pelnovia.awt.AwtUtil;

import java.awt.Cursor;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLFrameHyperlinkEvent;

/**
 * A simple window that displays web pages in an HTML pane.
 */
public class WebView extends SecondaryFrame implements HyperlinkListener
{
	private PelnoviaGUI mdGUI;
	private JEditorPane htmlWidget;
    private URL contextURL = null;

    public WebView(PelnoviaGUI mdGUI) {
        super(mdGUI, mdGUI.getStr("web_view"));
        this.mdGUI = mdGUI;

        // build data structure for the UI
        htmlWidget = new JEditorPane();
        htmlWidget.setEditable(false);
        htmlWidget.addHyperlinkListener(this);
        // add to pane
        getContentPane().add(new JScrollPane(htmlWidget));
        // make links work
        htmlWidget.addHyperlinkListener(this);

        // show window
        AwtUtil.setupWindow(this, 600, 500, 4);      
    }

    public void openURL(String url) {
      try {
        // Later URLs resolve against the last one opened, so relative links work; an invalid URL
        // shows an error and keeps the previous context.
        if(contextURL == null)
            contextURL = new URL(url);
        else
            contextURL = new URL(contextURL, url);
        // The wait cursor is reset in LinkRetriever once loading ends, whether it succeeded or
        // not.
        htmlWidget.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // Loading is queued on the event thread because setPage changes the Swing component.
        javax.swing.SwingUtilities.invokeLater(
          new LinkRetriever(contextURL.toExternalForm()));
      }
      catch(Exception e) {
        mdGUI.showErrorMessage(this, String.valueOf(e));
      }
    }

    class LinkRetriever implements Runnable
    {
        private String link;

        LinkRetriever(String link)
        {
            this.link = link;
        }
        public void run()
        {
          try {
            // The content type is set before loading so the page is parsed as HTML.
            htmlWidget.setContentType("text/html");
            htmlWidget.setPage(link);
          } catch(Exception e) {
              e.printStackTrace(System.err);
          }
          finally {
              htmlWidget.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
          }
        }
    }

  public void hyperlinkUpdate(HyperlinkEvent e) {
      if (e.getEventType()==HyperlinkEvent.EventType.ACTIVATED) {
          JEditorPane pane = (JEditorPane)e.getSource();
          if (e instanceof HTMLFrameHyperlinkEvent) {
              // When the document has frames, JEditorPane (more specifically
              // HTMLEditorKit which JEditorPane uses) does not handle links
              // to frames. To get around this problem, HTMLFrameHyperlinkEvent
              // objects are retrieved and passed back to the HTMLDocument object.
              HTMLFrameHyperlinkEvent evt = (HTMLFrameHyperlinkEvent)e;
              HTMLDocument doc = (HTMLDocument)pane.getDocument();
              doc.processHTMLFrameHyperlinkEvent(evt);
          } else {
              // Handles ordinary hyperlinks.
              try {
              	// Ordinary links replace the page but do not update contextURL, so later relative
              	// openURL calls still resolve against the last openURL.
              	pane.setPage(e.getURL());
              } catch(Throwable t) {
              	t.printStackTrace();
              }
          }
      }
  }

}
