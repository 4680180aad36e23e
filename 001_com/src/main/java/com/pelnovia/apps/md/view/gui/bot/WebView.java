/*
 * Shows HTML pages in a read-only JEditorPane inside a scrolling secondary window. openURL
 * resolves each URL against the last one it opened, shows a wait cursor and queues a LinkRetriever
 * on the event thread. The LinkRetriever loads the page and then restores the default cursor.
 * Activated links in the pane are followed directly: frame links are handed to the HTML document,
 * and other links replace the pane's page.
 */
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
 * Simple web view based on a subclass of JEditorPane.
 */
 @SuppressWarnings("serial")
 public class WebView extends SecondaryFrame implements HyperlinkListener {
	private PelnoviaGUI mdGUI;
	private JEditorPane htmlWidget;
	private URL contextURL = null;

	/**
	 * Creates a new Web View
	 */
	public WebView(PelnoviaGUI mdGUI) {
		super(mdGUI, mdGUI.getStr("web_view"));
		this.mdGUI = mdGUI;
		
		this.htmlWidget = new JEditorPane();
		this.htmlWidget.setEditable(false);
		this.htmlWidget.addHyperlinkListener(this);

		this.getContentPane().add(new JScrollPane(this.htmlWidget));
		this.htmlWidget.addHyperlinkListener(this);
		AwtUtil.setupWindow(this, 600, 500, 4);
	}

	/** Open the specified URL */
	public void openURL(String url) {
		try {
			if(this.contextURL==null)
				this.contextURL = new URL(url);
			else
				this.contextURL = new URL(this.contextURL, url);
			this.htmlWidget.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			// The load is queued with invokeLater, so openURL returns before it runs.
			SwingUtilities.invokeLater(new LinkRetriever(this.contextURL.toExternalForm()));
		}
		catch(Exception e) {
			this.mdGUI.showErrorMessage(this, String.valueOf(e));
		}
	}

	  /* Implementation of the HyperlinkListener interface */

    @Override
	public void hyperlinkUpdate(HyperlinkEvent e) {
		if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
			JEditorPane pane = (JEditorPane) e.getSource();
			if (e instanceof HTMLFrameHyperlinkEvent) {
				HTMLFrameHyperlinkEvent  evt = (HTMLFrameHyperlinkEvent)e;
				HTMLDocument doc = (HTMLDocument)pane.getDocument();
				doc.processHTMLFrameHyperlinkEvent(evt);
			} else {
				try {
					// A failure while loading a clicked link is only printed to the error stream.
					pane.setPage(e.getURL());
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	/**
	 * Class to load the html page from the link.
	 */
	class LinkRetriever implements Runnable {
		private String link;

		LinkRetriever(String link) {
			this.link = link;
		}

		@Override
		public void run() {
			try {
				htmlWidget.setContentType("text/html");
				htmlWidget.setPage(link);
			}
			catch(Exception err) {
				err.printStackTrace(System.err);
			}
			finally {
				// Runs whether or not setPage succeeded, so the wait cursor set by openURL never
				// stays behind.
				htmlWidget.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			}
		}
	}

}
