package com.pelnovia.apps.md.view.gui;

import com.zaltaria.pelnovia.model.Account;
import com.zaltaria.pelnovia.model.AccountBook;
import com.zaltaria.pelnovia.model.Budget;
import com.zaltaria.pelnovia.model.MDFileListener;
import com.pelnovia.apps.md.controller.PreferencesListener;
import com.pelnovia.apps.md.controller.io.AccountBookUtil;
import com.pelnovia.apps.md.view.gui.dashboard.Dashboard;
import com.pelnovia.util.Platform;
import com.pelnovia.util.StringUtils;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JTextField;

/** The main window that appears when you launch the program. */
public class MainFrame extends SecondaryFrame implements PreferencesListener, MDFileListener, SecondaryWindow {

	/** string that indicates to use the default workspace for this window, not a named one */
    public final static String DEFAULT_WORKSPACE = "mainwindow";

    private AccountBook   book;

    private AccountPanel currentPanel = null;


    /** construct the frame */
    public MainFrame(PelnoviaGUI mdGUI, AccountBook book) 
    {
        // The window title starts as the app name; setTitleBar replaces it once the book and panel
        // exist.
        super(mdGUI, mdGUI.getMain().getSourceInformation().getAppName());
        if(!Platform.isMac()) {
        	mdGUI.getImages();
			setIconImage( MDImages.getImage(mdGUI.getMain().getSourceInformation().getIconResource()) );
        }
        this.book = book;


        getContentPane().setLayout(new BorderLayout());

        enableEvents(AWTEvent.COMPONENT_EVENT_MASK|
                     AWTEvent.KEY_EVENT_MASK|
                     AWTEvent.WINDOW_EVENT_MASK|
                     AWTEvent.ACTION_EVENT_MASK);

        mdGUI.getColors().decorateFrame(this);

        // The panel must exist before selectAccount and setTitleBar run below, since both read
        // currentPanel.
        currentPanel = new AccountPanel(this);
        currentPanel.restoreWorkspace(DEFAULT_WORKSPACE);
        getContentPane().add(currentPanel, BorderLayout.CENTER);
        mainMenu.updateUndoMenu();
        // initialize the account panel
        selectAccount(book.getRootAccount());
        book.addFileListener(this);

        // Runs last so pack() and the saved window bounds see the fully built content pane; it
        // also restores the panel's workspace a second time.
        restoreWorkspace(DEFAULT_WORKSPACE);
    }

    public PelnoviaGUI getGUI() {
        return mdGUI;
    }
    
    public boolean shouldSetMenuBar() {
    	return true;
    }

    
    /** Implementation of the MDFileListener interface; called when book is modified */
    public void dirtyStateChanged(Account root) {
        // A dirty-state change for any other root means this frame no longer shows that book, so
        // it unregisters itself instead of retitling.
        if(book.getRootAccount() != root) {
            // not our book; stop listening
            book.removeFileListener(this);
            return;
        }
        setTitleBar();
    }

    
    
    /** called when a long operation is in progress; updates the status bar
        @param status a descriptive string of the work being done
        @param completed a fraction between 0.0 and 1.0 indicating progress
    */
    public void setStatus(String status, double completed) {
        // Status updates can arrive before the panel is built; they are dropped rather than
        // failing.
        if(currentPanel == null) return;
        currentPanel.setStatus(status, completed);
    }



    /** 
     * select the account to be displayed in the center of the window
     */
    public boolean selectAccount(Account account) {
        // try to open account in current window
        if(account!=null) {
            boolean result = currentPanel.selectAccount(account);
            // refresh the title bar and menus
            setTitleBar();
            mainMenu.updateEnabledMenus();
            return result;
        }
        return true;
    }

    public void showEmbeddedBudget(String subkey) {
        currentPanel.showEmbeddedBudget(subkey);
    }

    public void showEmbeddedBudget(Budget budget) {
        currentPanel.showEmbeddedBudget(budget);
    }

    public void showEmbeddedReminders() {
        currentPanel.showEmbeddedReminders();
    }

    public Dashboard getDashboard() {
        return currentPanel.getDashboard();
    }

    public JTextField getSearchField() {
        return currentPanel == null ? null : currentPanel.getSearchField();
    }

	/** set the title bar at the top of the Main Window.  To the left is
	    the name of the selection or book.  To the right is the file name.
	*/
	public void setTitleBar() {
        // With no book only the app name is shown; the document-file property and file suffix are
        // skipped.
        if(book==null) {
            setTitle(mdGUI.getMain().getSourceInformation().getAppName());
            return;
        }
        // set up the document file on MacOSX
        if(PelnoviaGUI.isMac) {
            getRootPane().putClientProperty("Window.documentFile", book.getRootFolder());
        }

        StringBuffer titleSB = new StringBuffer();
        Account selAcct = getSelectedAccount();
        // The root account stands for the whole book, so its book name is shown instead of a full
        // account path.
        String selectionStr = selAcct==null ? null : 
                            (selAcct.getAccountType()==Account.AccountType.ROOT ?
                                selAcct.getBook().getName() :
                                selAcct.getFullAccountName());
        // When nothing is selected, the visible panel's name is used, falling back to the app
        // name.
        if((selectionStr==null) && (currentPanel!=null)) {
            DisposablePanel panel = currentPanel.getVisiblePanel();
            if(panel!=null) {
                selectionStr = panel.getName();
            }
        }
        if(selectionStr==null) {
            titleSB.append(mdGUI.getMain().getSourceInformation().getAppName());
        }
        else {
            titleSB.append(selectionStr);
        }
        if(book!=null) {
            titleSB.append(" - ");
            // On the Mac, and for books kept in internal storage, only the book name is shown;
            // elsewhere the folder path is shown without its extension.
            if(PelnoviaGUI.isMac || AccountBookUtil.isWithinInternalStorage(book)) {
                titleSB.append(book.getName());                
            }
            else {
                titleSB.append(
                    StringUtils.stripExtension(book.getRootFolder().getAbsolutePath()));
            }
        }
        else {
            titleSB.append(" *");
        }
        setTitle(titleSB.toString());
	}


    /** return the selected account in the Main Window */
    public Account getSelectedAccount() {
        if(currentPanel!=null) {
            return currentPanel.getSelectedAccount();
        }
        return null;
    }

    /**
     * Returns null whenever the visible panel is not an account detail view.
     */
    public AccountDetailPanel getAccountPanel() {
        DisposablePanel dp = currentPanel.getVisiblePanel();
        if(dp instanceof AccountDetailPanel) {
            return (AccountDetailPanel)dp; 
        }
        return null;
    }
  
	public AccountPanel getMainPanel() {
		return currentPanel; 
	}
  

    /**
     * Returns false to veto closing; the panel gets the first chance to refuse.
     */
    public boolean goingAway() {
        if(currentPanel!=null && !currentPanel.goingAway()) {
            return false;
        }
		
        // if this is the last frame, check to see if we should 
        // save the current account
		if(mdGUI.getMainFrameCount()==1) {
			// Only the last main frame showing the current book saves it first, and only when the
			// book has logged changes; a failed save keeps the frame open.
			boolean needsPrompt = book.getRootAccount().equals(mdGUI.getCurrentAccount());
			if(needsPrompt && mdGUI.getCurrentBook().hasLoggedChanges() && !mdGUI.saveCurrentAccount()) {
				return false;
			}
		}
		
        // still here; call super method
        if(super.goingAway()) {
            // Saved only after the superclass agrees to close, so a cancelled close leaves the
            // stored layout alone.
            saveWorkspace(DEFAULT_WORKSPACE);
            return true;
        }

        return false;
    }

    public void goneAway() {
        if(currentPanel!=null) {
            currentPanel.goneAway();
        }
        // stop listening to the book
        book.removeFileListener(this);
    }

    public void saveWorkspace(String workspaceName) {
        mdGUI.storeWindowSettings(this, workspaceName);
        if(currentPanel!=null) {
            currentPanel.saveWorkspace(workspaceName);
        }      
    }

    void saveSizeAndLocation() {
        saveWorkspace(DEFAULT_WORKSPACE);
    }

    public Dimension getPreferredSize() {
        // Fixed default size that pack() uses before saved bounds are applied.
        return new Dimension(1150,650);
    }

    public void restoreWorkspace(String workspaceName) {
        try {
            // Packing first gives the window a real size in case adjustWindow finds no saved
            // bounds.
            pack();
        } catch (Exception e) {}							

        mdGUI.adjustWindow(this, null, null, workspaceName, null);

        if(currentPanel!=null) {
            currentPanel.restoreWorkspace(workspaceName);
        }

		// Maximized state is kept per workspace name and applied after the saved bounds.
		if(prefs.getBoolSetting("gui.is_maximized-"+workspaceName, false)) {
			setExtendedState(Frame.MAXIMIZED_BOTH);
		}
		// A window must never reopen minimized, so an iconified state is cleared.
		if ((getExtendedState() & Frame.ICONIFIED) != 0) {
		    System.err.println("un-minimizing iconified frame:"+this);
		    setExtendedState(Frame.NORMAL);
		}

    }

}
