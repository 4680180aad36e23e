/*
 * Acts as a small read-only HTML browser in a secondary frame. openURL resolves each address
 * against the last one it opened, shows a wait cursor and queues LinkRetriever on the Swing event
 * queue to do the load; the retriever restores the default cursor whether or not loading works.
 * Link clicks inside a page go through hyperlinkUpdate, which hands frame-targeted links to the
 * HTML document and loads the rest into the pane directly.
 */
package com.pelnovia.apps.md.view.gui.web;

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

public class WebView extends SecondaryFrame implements HyperlinkListener {
    private PelnoviaGUI mdGUI;
    private JEditorPane htmlWidget;
    /**
     * Only openURL changes this, so pages reached by clicking links do not become the base for
     * later relative addresses.
     */
    private URL contextURL = null;

    public WebView(PelnoviaGUI mdGUI) {
        super(mdGUI, mdGUI.getStr("web_view"));
        this.mdGUI = mdGUI;

        htmlWidget = new JEditorPane();
        htmlWidget.setEditable(false);
        htmlWidget.addHyperlinkListener(this);

        getContentPane().add(new JScrollPane(htmlWidget));
        AwtUtil.setupWindow(this, 600, 500, 4);
    }

    public void openURL(String url) {
        try {
            // The first address must be absolute; afterwards, a call with c.html made after
            // opening a page in folder a resolves to c.html in folder a.
            if (contextURL == null) {
                contextURL = new URL(url);
            } else {
                contextURL = new URL(contextURL, url);
            }

            htmlWidget.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            // Queuing the load runs it after the current event finishes, so the cursor change is
            // applied first.
            SwingUtilities.invokeLater(new LinkRetriever(contextURL.toExternalForm()));
        } catch (Exception e) {
            // If the URL cannot be built, the assignment never happens, so contextURL keeps its
            // previous base.
            mdGUI.showErrorMessage(this, String.valueOf(e));
        }
    }

    /**
     * Notification of a change relative to a hyperlink.
     */
    public void hyperlinkUpdate(HyperlinkEvent e) {
        // Only clicks are handled; the entered and exited events are ignored.
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            JEditorPane pane = (JEditorPane) e.getSource();
            // Frame-targeted links are passed to the document so that only the target frame
            // changes, not the whole pane.
            if (e instanceof HTMLFrameHyperlinkEvent) {
                HTMLFrameHyperlinkEvent evt = (HTMLFrameHyperlinkEvent) e;
                HTMLDocument doc = (HTMLDocument) pane.getDocument();
                doc.processHTMLFrameHyperlinkEvent(evt);
            } else {
	            try {
		            pane.setPage(e.getURL());
	            } catch(Throwable t) {
		            t.printStackTrace();
	            }
            }
        }
    }

    /**
     * Runnable, run on the Swing event thread, which loads an HTML document into the htmlWidget
     */
    class LinkRetriever implements Runnable {
        private String link;

        LinkRetriever(String link) {
            this.link = link;
        }

        public void run() {
            try {
                htmlWidget.setContentType("text/html");
                htmlWidget.setPage(link);
            } catch (Exception e) {
                e.printStackTrace(System.err);
            } finally {
                htmlWidget.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        }
    }

}
