/*
 * Shows HTML help pages in a read-only editor pane with back, forward and index buttons and
 * browser-like history. The constructor finds index.html in the help resource directory, keeps it
 * as the index page, and then opens the requested section relative to it. Following a link or
 * calling gotoURL pushes the page being left onto the back stack and clears the forward stack.
 * Back and forward instead move one URL between the two stacks. currentURL is the base for
 * resolving relative page names, and the button states are recomputed from the stacks after each
 * move.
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

/** displays help information. Help pages are loaded as class path resources
 * from the help home directory, an mdGUI string which contains the resource path
 * to the help (a leading '/' char is ignored)
 */
class HelpPane extends JPanel implements HyperlinkListener, ActionListener {
	private JEditorPane htmlArea;
	/**
	 * Base for resolving relative page names; it changes only after a page loads or a link is
	 * followed.
	 */
	private URL currentURL = null;
	/**
	 * Page the index button returns to; it stays null if index.html is not found.
	 */
	private URL indexURL = null;
	
	private JButton prevButton;
	private JButton nextButton;
	private JButton indexButton;
	
	/**
	 * Raw stacks of URL: backStack holds pages to return to, most recent on top; fwdStack holds
	 * pages left by going back.
	 */
	private Stack backStack = new Stack();
	private Stack fwdStack = new Stack();

	public HelpPane(PelnoviaGUI mdGUI, String helpDir, String section) {
		// Class loader resource names take no leading slash, so "/help/" becomes "help/". The
		// directory is joined to "index.html" with no separator, so it has to end with '/'.
		if (helpDir!=null && helpDir.startsWith("/")) helpDir = helpDir.substring(1);
		this.setLayout(new GridBagLayout());

		ClassLoader cl = this.getClass().getClassLoader();
		
		//load the base document
		try{ 
			// A null loader stands for the bootstrap loader, so the system loader is asked
			// instead.
			if (cl==null){
				currentURL = ClassLoader.getSystemResource(helpDir+"index.html");
			}else{
				currentURL = cl.getResource(helpDir+"index.html");
			}
			indexURL = currentURL;
		}catch (Exception e){
			e.printStackTrace(System.err);
		}

		
		nextButton = new JButton(mdGUI.getStr("forward"));
		prevButton = new JButton(mdGUI.getStr("back"));
		indexButton = new JButton(mdGUI.getStr("index"));
		htmlArea = new JEditorPane();
		htmlArea.setEditable(false);
		htmlArea.addHyperlinkListener(this);
		this.add(prevButton, AwtUtil.getConstraints(0,0,0f,0f,1,1,true,true));
		this.add(nextButton, AwtUtil.getConstraints(1,0,0f,0f,1,1,true,true));
		this.add(indexButton, AwtUtil.getConstraints(2,0,0f,0f,1,1,true,true));
		// The scroll pane takes row 1 with both weights at 1, so it absorbs all extra space while
		// the buttons keep their natural size.
		this.add(new JScrollPane(htmlArea), AwtUtil.getConstraints(0,1,1f,1f,10,1,true,true));
		if (PelnoviaGUI.isMac) this.add(Box.createVerticalStrut(15), AwtUtil.getConstraints(0,2,0,0,1,1,false,false));
		nextButton.addActionListener(this);
		prevButton.addActionListener(this);
		indexButton.addActionListener(this);
		
		// The first page resolves against the index URL but is not put into the history, so both
		// buttons start disabled.
		loadURL(section);
		updateButtons();
	}
	
	public void hyperlinkUpdate(HyperlinkEvent e) {
		if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED){
			URL url;
			JEditorPane pane = (JEditorPane) e.getSource();
			if (e instanceof HTMLFrameHyperlinkEvent){
				HTMLFrameHyperlinkEvent  evt = (HTMLFrameHyperlinkEvent)e;
				HTMLDocument doc = (HTMLDocument)pane.getDocument();
				doc.processHTMLFrameHyperlinkEvent(evt);
				//the document loads the frame target itself, so only record it in the history
				goneToURL(e.getURL());
			} else {
				try {
					// Encoded spaces are turned back into literal spaces before loading, e.g.
					// "my%20page.html" becomes "my page.html".
					url = new URL(e.getURL().toString().replaceAll("%20", " "));
					pane.setPage(url);
					goneToURL(url);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			} // end else
		}
	}
	
	public void actionPerformed(ActionEvent evt) {
		Object src = evt.getSource();
		if (src==nextButton) {
			goForward();
		} else if (src==prevButton) {
			goBack();
		} else if (src==indexButton) {
			gotoURL(indexURL);
		}
	}
	
	
	
	void goForward() {
		try {
			// peek rather than pop leaves both stacks unchanged when the load fails; only after a
			// successful load does the old page go to the back stack and the entry get popped. An
			// empty stack makes peek throw, which ends in the catch.
			URL newURL = (URL)fwdStack.peek();
			URL oldURL = currentURL;
			if (loadURL(newURL)) {
				if (oldURL!=null) backStack.push(oldURL);
				fwdStack.pop();
			}
		} catch (Exception e) {
			System.err.println("Error moving forward: "+e);
			e.printStackTrace(System.err);
		} finally {
			updateButtons();
		}		
	}
	
	void goBack() {
		try {
			// Mirror of goForward: the back entry is removed only if it loads, and the page being
			// left goes onto the forward stack.
			URL newURL = (URL)backStack.peek();
			URL oldURL = currentURL;
			if (loadURL(newURL)) {
				if (oldURL!=null) fwdStack.push(oldURL);
				backStack.pop();
			}
		} catch (Exception e) {
			System.err.println("Error moving forward: "+e);
			e.printStackTrace(System.err);
		} finally {
			updateButtons();
		}
	}
	
	private void updateButtons() {
		prevButton.setEnabled(!backStack.empty());
		nextButton.setEnabled(!fwdStack.empty());
	}
	
	/**
	 * Records a page that has already been displayed without loading it again; it always returns
	 * true.
	 */
	public boolean goneToURL(URL url) {
		URL oldURL = null;
		if (currentURL!=null) {
			oldURL = currentURL;
		}
		currentURL = url;
		if (oldURL!=null) {
			//when you follow a link, you clear the forward stack
			fwdStack.removeAllElements();
			backStack.push(oldURL);
		}
		updateButtons();
		return true;
	}
	
	public boolean gotoURL(String pageName) {
		try {
			// Resolves relative to the current page, e.g. current .../help/index.html with
			// "shortcuts.html" gives .../help/shortcuts.html. With no current page only an
			// absolute name parses; otherwise false is returned.
			return gotoURL(new URL(currentURL,pageName));
		} catch (Exception e) {
			System.err.println("Error: "+e);
		}
		return false;
	}
	
	public boolean gotoURL(URL url) {
		URL oldURL = currentURL;
		boolean success = loadURL(url);
		if (success && oldURL!=null) {
			//when you follow a link, you clear the forward stack
			fwdStack.removeAllElements();
			backStack.push(oldURL);
		}
		updateButtons();
		return success;
	}
	
	private boolean loadURL(String url) {
		URL newURL = null;
		try {
			// Called only for the first page, so it does not touch the history.
			return loadURL((currentURL!=null)?new URL(currentURL,url):new URL(url));
		} catch (Exception e) {
			System.err.println("Exception converting string to URL: "+e);
			e.printStackTrace(System.err);
		}
		return false;
	}
	
	private boolean loadURL(URL newURL) {
		try {
			// The content type is set again before every load so each page is parsed as UTF-8
			// HTML.
			htmlArea.setContentType("text/html; charset=UTF8");
			htmlArea.setPage(newURL);
			// currentURL changes only after setPage succeeds, so a failed load leaves the base and
			// history as they were and just beeps.
			currentURL = newURL;
			return true;
		} catch (Exception e) {
			System.err.println("got exception: "+e);
			e.printStackTrace(System.err);
			getToolkit().beep();
		}
		return false;
	}
}
